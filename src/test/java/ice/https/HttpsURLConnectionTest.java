/*
 * Runs HTTPS fetches against an in-process HttpsServer that always answers "hello". They go
 * directly, through a local CONNECT proxy thread, and over a socket the caller supplies. Static
 * fields carry state between the server, the proxy thread, the Authenticator and the tests: the
 * server port, the request line the proxy last saw, and the password the Authenticator hands out.
 */
package ice.https;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import ice.net.Authentication;
import ice.net.HttpURLConnectionSettings;
import ice.net.SimpleSocket;
import ice.net.proxy.Proxy;
import java.io.*;
import java.net.*;
import javax.net.ssl.SSLContext;
import org.junit.*;

public class HttpsURLConnectionTest
{
	static InetAddress localhost = InetAddress.getLoopbackAddress();
	static int port;
	static URL url;
	static String password, connect;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The keystore and truststore name the same file, so the client trusts the certificate the
		// server presents.
		for (String p : new String[] { "keyStore", "trustStore" })
		{
			System.setProperty("javax.net.ssl." + p, "src/test/resources/localhost.p12");
			System.setProperty("javax.net.ssl." + p + "Password", "changeit");
		}
		// Port 0 lets the system choose a free port, which is read back once the server starts.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(localhost, 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", x -> {
			x.sendResponseHeaders(200, 5);
			x.getResponseBody().write("hello".getBytes());
			x.close();
		});
		server.start();
		port = server.getAddress().getPort();
		url = new URL("https://127.0.0.1:" + port + "/");
		// The password is read at each request, so proxyChallenge can change it between
		// connections, and a null password gives no credentials.
		Authenticator.setDefault(new Authenticator()
		{
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return password == null ? null : new PasswordAuthentication("u", password.toCharArray());
			}
		});
	}

	static String fetch(HttpsURLConnection c) throws IOException
	{
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes());
	}

	/** A CONNECT proxy that wants Basic u:p and pipes to the server. */
	static Proxy startProxy() throws IOException
	{
		ServerSocket proxy = new ServerSocket(0, 50, localhost);
		new Thread(() -> {
			try
			{
				while (true)
				{
					Socket client = proxy.accept();
					DataInputStream in = new DataInputStream(client.getInputStream());
					String line, auth = null;
					// Records the request line, so throughProxy can check that the CONNECT named
					// the server's address and port.
					connect = in.readLine();
					// Only the last header line is kept as the credentials to compare.
					while ((line = in.readLine()).length() > 0)
						auth = line;
					OutputStream out = client.getOutputStream();
					if (!"Proxy-Authorization: Basic dTpw".equals(auth))
						out.write("HTTP/1.0 407 No\r\nProxy-Authenticate: Basic\r\n\r\n".getBytes());
					else
					{
						Socket server = new Socket(localhost, port);
						// After the 200 reply, bytes flow both ways on separate threads, so the
						// TLS handshake passes straight through to the server.
						out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
						pipe(in, server.getOutputStream());
						pipe(server.getInputStream(), out);
					}
				}
			}
			catch (IOException e) {}
		}).start();
		return new Proxy("127.0.0.1", proxy.getLocalPort());
	}

	static void pipe(InputStream in, OutputStream out)
	{
		new Thread(() -> {
			try { in.transferTo(out); out.close(); }
			catch (IOException e) {}
		}).start();
	}

	@Test
	public void direct() throws Exception
	{
		// Nagle is off here, so createSocket must turn TCP_NODELAY on and apply the 4321 timeout.
		// This is checked on a plain socket from the overridden getSocket.
		HttpURLConnectionSettings settings = new HttpURLConnectionSettings(null, 4321, false);
		assertEquals("hello", fetch(new HttpsURLConnection(url, settings)));
		Socket s = new HttpsURLConnection(url, settings)
		{
			protected Socket getSocket(InetAddress host, int port) throws IOException
			{
				return new Socket(host, port);
			}
		}.createSocket(localhost, port);
		assertEquals(4321, s.getSoTimeout());
		assertTrue(s.getTcpNoDelay());
		s.close();
	}

	@Test
	public void throughProxy() throws Exception
	{
		Proxy proxy = startProxy();
		connect = null;
		// The credentials are set in advance, so the first CONNECT already carries them.
		proxy.setAuthentication(new Authentication("u", "p"));
		assertEquals("hello", fetch(new HttpsURLConnection(url, new HttpURLConnectionSettings(proxy, 5000, true))));
		assertEquals("CONNECT 127.0.0.1:" + port + " HTTP/1.0", connect);
	}

	@Test
	public void proxyChallenge() throws Exception
	{
		Proxy proxy = startProxy();
		HttpURLConnectionSettings settings = new HttpURLConnectionSettings(proxy, 5000, true);
		// The proxy has no credentials, so the 407 reply must lead to the Authenticator. The
		// credentials it yields are then expected to be stored on the proxy.
		password = "p";
		assertEquals("hello", fetch(new HttpsURLConnection(url, settings)));
		assertEquals("Basic dTpw", proxy.getAuthentication().getAuthString());
		// A wrong password and no password must both fail with this message. The stored
		// credentials are cleared each round so the Authenticator is asked again.
		for (String wrong : new String[] { "x", null })
		{
			password = wrong;
			proxy.setAuthentication(null);
			try
			{
				new HttpsURLConnection(url, settings).connect();
				fail();
			}
			catch (IOException e) { assertEquals("Proxy refused the connection", e.getMessage()); }
		}
	}

	@Test
	public void overCallersSocket() throws Exception
	{
		// Port 1 in the URL is never dialled. The fetch succeeds only through the already-open TLS
		// socket passed in.
		assertEquals("hello", fetch(new HttpsURLConnection(new URL("https://127.0.0.1:1/"), new SimpleSocket(new ice.ssl.SSLSocket(localhost, port)))));
	}

	@Test(expected = ConnectException.class)
	public void refused() throws Exception
	{
		// Binding and closing a socket leaves a port with no listener, so the connection is
		// refused.
		ServerSocket free = new ServerSocket(0, 1, localhost);
		free.close();
		new HttpsURLConnection(new URL("https://127.0.0.1:" + free.getLocalPort() + "/")).connect();
	}
}
