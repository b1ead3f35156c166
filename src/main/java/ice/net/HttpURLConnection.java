package ice.net;

import ice.debug.Debug;
import ice.net.proxy.Proxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

/**
 * An HTTP/1.0 URLConnection that opens its own socket, to the server or to a proxy.
 */
public class HttpURLConnection extends java.net.HttpURLConnection
{
	/** The URL's host. */
	protected String host;
	/** The connection settings. */
	protected HttpURLConnectionSettings connectionManager;
	/**
	 * Static: one manager serves every connection.
	 */
	private static AuthenticationManager authenticationManager = new AuthenticationManager();
	private SimpleSocket simpleSocket;
	private Socket socket;
	private InputStream in;
	/**
	 * Raw header lines in arrival order; element 0 is the status line.
	 */
	private Vector headers = new Vector();

	/** Creates a connection for the url, with no proxy. */
	public HttpURLConnection(URL url)
	{
		this(url, (SimpleSocket) null);
	}

	/** Creates a connection for the url with the settings. */
	public HttpURLConnection(URL url, HttpURLConnectionSettings settings)
	{
		this(url, settings, null);
	}

	/** Creates a connection for the url that uses the socket, if not null. */
	public HttpURLConnection(URL url, SimpleSocket connectionPool)
	{
		// Default settings: no proxy, no read timeout, Nagle on.
		this(url, new HttpURLConnectionSettings(null, 0, true), connectionPool);
	}

	/** Creates a connection for the url with the settings that uses the socket, if not null. */
	public HttpURLConnection(URL url, HttpURLConnectionSettings settings, SimpleSocket connectionPool)
	{
		super(url);
		host = url.getHost();
		connectionManager = settings;
		simpleSocket = connectionPool;
	}

	/** Returns the manager shared by all connections. */
	public static AuthenticationManager getGlobalAuthenticationManager()
	{
		return authenticationManager;
	}

	/** Returns the proxy, or null for none. */
	public Proxy getProxy()
	{
		return connectionManager.getProxy();
	}

	/** Gets the default port for the connection. */
	protected int getDefaultPort()
	{
		return 80;
	}

	/** Creates a new socket for the host. */
	protected Socket getSocket(InetAddress host, int port) throws IOException
	{
		return new Socket(host, port);
	}

	/** Creates a new socket for the host with the timeout and Nagle settings. */
	protected Socket createSocket(InetAddress host, int port) throws IOException
	{
		Socket socket = getSocket(host, port);
		socket.setSoTimeout(connectionManager.getSoTimeout());
		// TCP_NODELAY is the inverse of the Nagle flag.
		socket.setTcpNoDelay(!connectionManager.isNagleEnabled());
		return socket;
	}

	/** Sends the request and reads the reply's header. */
	public void connect() throws IOException
	{
		// Repeated calls return at once and keep the headers of the first reply.
		if (connected)
			return;
		Proxy proxy = getProxy();
		// A caller's socket wins over a proxy, and a proxy over a direct socket. A caller's socket
		// gets no timeout or Nagle setting. Port -1 means the URL names none.
		if (simpleSocket != null)
			socket = simpleSocket.getSocket();
		else if (proxy != null)
			socket = createSocket(InetAddress.getByName(proxy.getHost()), proxy.getPort());
		else
			socket = createSocket(InetAddress.getByName(host), url.getPort() == -1 ? getDefaultPort() : url.getPort());
		// The request is HTTP/1.0 with only a Host header and no body.
		socket.getOutputStream().write((method + " " + url.getFile() + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes());
		DataInputStream data = new DataInputStream(socket.getInputStream());
		String line;
		// Reads up to the first blank line or end of stream. The body is then read from this same
		// stream.
		while ((line = data.readLine()) != null && line.length() > 0)
			headers.addElement(line);
		in = data;
		connected = true;
	}

	/** Returns the reply's body. */
	public InputStream getInputStream() throws IOException
	{
		connect();
		return in;
	}

	/** Returns the value of the nth header line; line 0 is the status line. */
	public String getHeaderField(int n)
	{
		// An n past the last line gives null; a negative n throws.
		if (n >= headers.size())
			return null;
		String line = (String) headers.elementAt(n);
		// "Content-Length: 5" gives "5"; a line without a colon comes back whole.
		return n == 0 ? line : line.substring(line.indexOf(':') + 1).trim();
	}

	/** Closes the socket. */
	public void disconnect()
	{
		try
		{
			// Before connect there is no socket, so nothing happens. A caller's socket is closed
			// too.
			if (socket != null)
				socket.close();
		}
		catch (IOException e) { Debug.ex(e); }
	}

	/** Returns whether the connection goes through a proxy. */
	public boolean usingProxy()
	{
		// True whenever the settings name a proxy, even when a caller's socket was used.
		return getProxy() != null;
	}
}
