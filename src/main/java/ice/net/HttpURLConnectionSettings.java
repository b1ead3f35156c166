package ice.net;

import ice.net.proxy.Proxy;

/**
 * The settings of a connection: its proxy, socket timeout and Nagle flag.
 */
public class HttpURLConnectionSettings
{
	/**
	 * null connects directly.
	 */
	private Proxy proxy;
	/**
	 * Milliseconds; 0 lets reads block without limit.
	 */
	private int soTimeout;
	/**
	 * true leaves TCP_NODELAY off.
	 */
	private boolean nagleEnabled;

	/** Creates the settings; proxy null for none, soTimeout in milliseconds, 0 for none. */
	public HttpURLConnectionSettings(Proxy proxy, int soTimeout, boolean nagleEnabled)
	{
		this.proxy = proxy;
		this.soTimeout = soTimeout;
		this.nagleEnabled = nagleEnabled;
	}

	/** Returns the proxy, or null for none. */
	public Proxy getProxy()
	{
		return proxy;
	}

	/** Returns the socket timeout in milliseconds. */
	public int getSoTimeout()
	{
		return soTimeout;
	}

	/** Returns whether Nagle's algorithm is on. */
	public boolean isNagleEnabled()
	{
		return nagleEnabled;
	}
}
