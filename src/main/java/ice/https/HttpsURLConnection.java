package ice.https;

import com.dassault_systemes.catweb.tools.browser.BrowserServices;

import ice.debug.Debug;
import ice.net.Authentication;
import ice.net.HttpURLConnection;
import ice.net.HttpURLConnectionSettings;
import ice.net.SimpleSocket;
import ice.net.proxy.Proxy;
import ice.util.Defs;
import ice.util.ICEException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * An HTTPS version of ice.net.HttpURLConnection
 * @see		java.net.URL
 * @see		java.net.URLConnection
 * @see		java.net.HttpURLConnection
 */
public class HttpsURLConnection extends HttpURLConnection
{
	/**
	 * Create a URLConnection for the <code>url</code>.
     * @param url an URL
	 */
	public HttpsURLConnection(URL url)
	{
		super(url);
	}

	/**
	 * Create a URLConnection for the <code>url</code>.
     * @param url an URL
     * @param settings the connection settings
	 */
	public HttpsURLConnection(URL url, HttpURLConnectionSettings settings)
	{
		super(url, settings);
	}

	/**
	 * Create a URLConnection for the <code>url</code>.
     * @param url an URL
     * @param settings the connection settings
	 * @param connectionPool a socket passed to the base connection
	 */
	public HttpsURLConnection(URL url, HttpURLConnectionSettings settings, SimpleSocket connectionPool)
	{
		super(url, settings, connectionPool);
	}

	/**
	 * Create a URLConnection for the <code>url</code>.
     * @param url an URL
	 * @param connectionPool a socket passed to the base connection
	 */
	public HttpsURLConnection(URL url, SimpleSocket connectionPool)
	{
		super(url, connectionPool);
	}

	/**
	 * Gets the default port for the connection.
	 * @return the default port
	 */
	protected int getDefaultPort()
	{
		return 443;
	}

	/**
	 * Creates a new socket tunnel for the host.
	 * @param tunnel a valid socket
	 * @param host the target host name
	 * @return the socket tunnel
	 */
	protected Socket getSocketTunnel(Socket tunnel, String host) throws IOException
	{
		Socket socket = null;
		// SSLSocket is loaded by name, so this returns null when that class is not available.
		Class clazz = Defs.getClass("ice.ssl.SSLSocket") ;
		if (clazz != null)
		{
			Class[] classes = {
				Socket.class,
				String.class
			};
			Object[] objs = { tunnel, host };
			try
			{
				Constructor constructor = clazz.getConstructor(classes);
				socket = (Socket) constructor.newInstance(objs);
			}
			catch (Exception e) {
				throw new ICEException(1, 3, 8);
			}
		}
		return socket;
	}

	/**
	 * Creates a new socket for the host.
	 * <br>
	 * The socket is an <code>ice.ssl.SSLSocket</code>.
	 * @param host a host address
	 * @param port a socket port
	 * @return a new socket
	 */
	protected Socket getSocket(InetAddress host, int port) throws IOException
	{
		Socket socket = null;
		Constructor constructor = getSSLSocketConstructor();
		if (constructor != null)
		{
            Object[] objs = { host, new Integer(port) };
			try { socket = (Socket) constructor.newInstance(objs);}
			catch (InvocationTargetException e) {
                // The IOException thrown by the SSLSocket constructor is passed on unwrapped.
                throw (IOException) e.getTargetException();
            }
			catch (Exception e) {
                Debug.ex (e);
				throw new ICEException(1, 3, 8);
			}
		}
		return socket;
	}

	/**
	 * Returns a <code>Constructor</code> object for a <code>SSLSocket</code>.
	 * @return a SSLSocket Constructor
	 */
	private Constructor getSSLSocketConstructor()
	{
		// The constructor is cached in a static field, and the lookup is repeated on each call
		// while it is still null.
		if (sslSocketConstructor == null)
		{
			Class clazz = Defs.getClass("ice.ssl.SSLSocket") ;
			if (clazz != null)
			{
				try
				{
					sslSocketConstructor =
						clazz.getConstructor(
							new Class[] {
								InetAddress.class,
								int.class } );
				}
			    catch (NoSuchMethodException e) { Debug.ex(e); }
			}
		}
		return sslSocketConstructor;
	}

	/**
	 * Create a new socket for the host by calling all necessary configurations.
	 * @param host a host address
	 * @param port a socket port
        * @return a socket
	 */
	protected Socket createSocket(InetAddress host, int port)
		throws java.io.IOException
	{
		Socket socket = null;

		if (getProxy() != null)
		{
			InputStream in = null;
			OutputStream out = null;
			Socket s = null;
			boolean loop = false;
			// At most two CONNECT attempts are made: one plain, and one after a 407 or 403 reply.
			for (int i = 0 ; i < 2 ; i++)
			{
				loop = false;
				// The socket goes to host and port, while the CONNECT line names the URL's host
				// and port.
				s = BrowserServices.get().newSocket(host,port);
				out = s.getOutputStream();
				in = s.getInputStream();
				int targetPort = url.getPort();
				// With no port in the URL, the tunnel target is 443.
				if (targetPort == -1) targetPort = getDefaultPort();
				String authHeader = null;
				Authentication auth = null;
				Proxy proxy = getProxy();
				if (proxy != null)
				{
					auth = proxy.getAuthentication();
					if (auth != null)
						authHeader = "Proxy-Authorization: " + auth.getAuthString();
				}
				String header = null;
				if (authHeader == null)
				{
					header = "CONNECT " + url.getHost() + ":" + targetPort + " HTTP/1.0\r\n\r\n";
				}
				else
				{
					header = "CONNECT " + url.getHost() + ":" + targetPort + " HTTP/1.0\r\n" +
							    authHeader + "\r\n\r\n";
				}				
				out.write(header.getBytes());
				char last = ' ';
				char last1 = last ;
				char last2 = ' ';
				char last3 = last;
				boolean endHeader = false;
				int count = 0;
				// read the proxy reply up to the empty line ending its header
				while (!endHeader)
				{
					last3 = last2;
					last2 = last1;
					last1 = last;
					int read = in.read();
					if (read == -1) throw new IOException("Proxy closed the connection");
				    last = (char) read;
					count++;
					// The four chars hold the last bytes read, oldest in last3, and they start as
					// spaces so nothing matches until real bytes arrive. The header ends at the
					// first CRLF CRLF.
					if (last1 == '\r' && last == '\n' && last3 == '\r' && last2 == '\n') endHeader = true;
					// The status code is bytes 10 to 12, after "HTTP/1.x ". On 403 this attempt is
					// discarded and retried, but the header is still read to its end first.
					if (count == 12 && last2 == '4' && last1 == '0' && last == '3') loop = true;
					// On "407" the header scan stops at once, and the rest of the reply is taken
					// from a single read of up to 8000 bytes, which must hold the
					// Proxy-Authenticate line.
					if (count == 12 && last2 == '4' && last1 == '0' && last == '7')
					{
						loop = true;
						endHeader = true;
						byte [] b = new byte[8000];
						in.read(b);
						String response = new String(b);
						int hPosition = response.indexOf("Proxy-Authenticate");
      							hPosition = response.indexOf(":",hPosition);
						int eolPosition = response.indexOf("\r\n",hPosition);
						String authPrefix = response.substring(hPosition+1, eolPosition);
						authPrefix = authPrefix.trim();							
                        // The credentials built from the challenge are stored on the proxy, so the
                        // second pass sends them in a Proxy-Authorization line.
                        auth = getGlobalAuthenticationManager().extractAuthentication(new URL("https", this.host, targetPort, "/"), null, authPrefix);
						proxy.setAuthentication(auth);
					}
				}
				if (loop)
				{
					s.close();
					continue;
				}
				else
				{
					break;
				}
			}		
			if (loop) throw new IOException("Proxy refused the connection");
			 // The SSL layer is wrapped around the already tunnelled socket, so the handshake runs
			 // through the proxy.
			 socket = getSocketTunnel(s, getURL().getHost());
		}
		else
		 	socket = getSocket(host, port);
		if (socket == null) throw new ICEException(1, 3, 8);
		// The timeout and Nagle settings apply to both the proxied and the direct socket.
		socket.setSoTimeout(connectionManager.getSoTimeout());
		socket.setTcpNoDelay(!connectionManager.isNagleEnabled());
		return socket;
	}

	private static Constructor sslSocketConstructor;
}
