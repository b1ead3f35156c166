package ice.net;

import java.util.Base64;

/**
 * Basic credentials.
 */
public class Authentication
{
	private String authString;

	/** Creates Basic credentials for the user and password. */
	public Authentication(String user, String password)
	{
		// Uses the platform charset; user "u" and password "p" give "Basic dTpw".
		authString = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
	}

	/** Returns the value of an Authorization line. */
	public String getAuthString()
	{
		return authString;
	}
}
