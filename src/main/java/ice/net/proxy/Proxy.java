package ice.net.proxy;

import ice.net.Authentication;

/**
 * An HTTP proxy and the credentials that it was last given.
 */
public class Proxy
{
	/**
	 * Resolved by name each time a connection connects through it.
	 */
	private String host;
	private int port;
	/**
	 * null until setAuthentication is called; each call replaces it, and null clears it.
	 */
	private Authentication authentication;

	/** Creates a proxy at the host and port. */
	public Proxy(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/** Returns the proxy's host. */
	public String getHost()
	{
		return host;
	}

	/** Returns the proxy's port. */
	public int getPort()
	{
		return port;
	}

	/** Returns the credentials for the proxy, or null for none. */
	public Authentication getAuthentication()
	{
		return authentication;
	}

	/** Sets the credentials for the proxy. */
	public void setAuthentication(Authentication authentication)
	{
		this.authentication = authentication;
	}
}
