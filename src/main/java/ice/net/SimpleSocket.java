package ice.net;

import java.net.Socket;

/**
 * An open socket that a connection sends its request over.
 */
public class SimpleSocket
{
	/**
	 * Used as given; disconnect on the connection closes it.
	 */
	private Socket socket;

	/** Wraps an open socket. */
	public SimpleSocket(Socket socket)
	{
		this.socket = socket;
	}

	/** Returns the socket. */
	public Socket getSocket()
	{
		return socket;
	}
}
