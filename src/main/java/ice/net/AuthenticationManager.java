package ice.net;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Finds the credentials for an authentication challenge.
 */
public class AuthenticationManager
{
	/** Asks the java.net.Authenticator for the challenge's credentials; null when there are none. */
	public Authentication extractAuthentication(URL url, InetAddress address, String challenge)
	{
		// The scheme is the challenge's first word, so "Basic realm=x" gives "Basic". The request
		// is always of PROXY type, and a null challenge throws.
		PasswordAuthentication password = Authenticator.requestPasswordAuthentication(url.getHost(), address,
			url.getPort(), url.getProtocol(), challenge, challenge.split(" ")[0], url, Authenticator.RequestorType.PROXY);
		return password == null ? null : new Authentication(password.getUserName(), new String(password.getPassword()));
	}
}
