/*
 * Stand-in for the host browser's BrowserServices, which this library does not hold:
 * only the members that it calls, giving plain sockets.
 */
package com.dassault_systemes.catweb.tools.browser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class BrowserServices
{
	private static BrowserServices services = new BrowserServices();

	/** Returns the browser's services. */
	public static BrowserServices get()
	{
		return services;
	}

	/** Opens a plain socket to the host and port. */
	public Socket newSocket(InetAddress host, int port) throws IOException
	{
		return new Socket(host, port);
	}
}
