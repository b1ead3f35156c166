/*
 * Fetches the HTTPS URL given as the first argument and prints its status code, then copies its
 * body to standard output. A HOST:PORT second argument routes it through a proxy, and a user and
 * password become the default java.net.Authenticator.
 */
import ice.https.HttpsURLConnection;
import ice.net.HttpURLConnectionSettings;
import ice.net.proxy.Proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Prints the status and body of an HTTPS URL:
 * java -cp target/classes examples/Fetch.java URL [PROXYHOST:PORT [USER PASSWORD]]
 */
public class Fetch
{
	public static void main(final String[] args) throws Exception
	{
		Proxy proxy = null;
		if (args.length > 1)
		{
			// Splits at the last colon, so "proxy:8080" gives host "proxy" and port 8080.
			int i = args[1].lastIndexOf(':');
			proxy = new Proxy(args[1].substring(0, i), Integer.parseInt(args[1].substring(i + 1)));
		}
		if (args.length > 3)
			Authenticator.setDefault(new Authenticator()
			{
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return new PasswordAuthentication(args[2], args[3].toCharArray());
				}
			});
		// The read timeout is 30000 milliseconds, and Nagle's algorithm is on.
		HttpsURLConnection connection = new HttpsURLConnection(new URL(args[0]), new HttpURLConnectionSettings(proxy, 30000, true));
		System.out.println(connection.getResponseCode());
		connection.getInputStream().transferTo(System.out);
	}
}
