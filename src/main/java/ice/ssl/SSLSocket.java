package ice.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS socket, by the JDK's JSSE, layered over a connected socket.
 */
public class SSLSocket extends Socket
{
	/**
	 * Only the methods overridden here reach this socket. Other Socket methods act on the
	 * unconnected base socket.
	 */
	private javax.net.ssl.SSLSocket ssl;

	/** Opens a TLS connection to the host and port. */
	public SSLSocket(InetAddress host, int port) throws IOException
	{
		// The host name is passed to TLS as the peer's name.
		this(new Socket(host, port), host.getHostName());
	}

	/** Opens a TLS connection for the host over the connected socket, such as a proxy tunnel. */
	public SSLSocket(Socket tunnel, String host) throws IOException
	{
		// tunnel.getPort() is the tunnel's remote port. With autoClose true, closing this socket
		// closes the tunnel too.
		ssl = (javax.net.ssl.SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(tunnel, host, tunnel.getPort(), true);
		// Handshaking here makes TLS failures surface in the constructor, not on first read.
		ssl.startHandshake();
	}

	/** Returns the decrypted input. */
	public InputStream getInputStream() throws IOException
	{
		return ssl.getInputStream();
	}

	/** Returns the output to encrypt. */
	public OutputStream getOutputStream() throws IOException
	{
		return ssl.getOutputStream();
	}

	/** Sets the read timeout in milliseconds. */
	public void setSoTimeout(int timeout) throws SocketException
	{
		ssl.setSoTimeout(timeout);
	}

	/** Turns TCP_NODELAY on or off. */
	public void setTcpNoDelay(boolean on) throws SocketException
	{
		ssl.setTcpNoDelay(on);
	}

	/** Closes the TLS connection and its socket. */
	public void close() throws IOException
	{
		ssl.close();
	}
}
