package net.almevan.frp.config.browser;

/**
 * Checked exception thrown by FrpNodeRemoteBrowser when connecting or listing a remote directory
 * fails. Its message names the server.
 */
public class RemoteBrowseException extends Exception	{
	/**
	 * Create a RemoteBrowserException instance without message.
	 */
	public RemoteBrowseException()
	{
	}

	/**
	 * Create a RemoteBrowserException instance with a message.
	 *
	 * @param msg the exception message
	 */
	public RemoteBrowseException(String msg)
	{
		super(msg);
	}

	/**
	 * Create a RemoteBrowserException instance with encapsulated
	 * exception and without message.
	 *
	 * @param exc the encapsulated exception
	 */
	public RemoteBrowseException(Throwable exc)
	{
		super(exc);
	}

	/**
	 * Create a RemoteBrowserException instance with a message and
	 * encapsulated exception.
	 *
	 * @param msg the exception message
	 * @param exc the encapsulated exception
	 */
	public RemoteBrowseException(String msg, Throwable exc)
	{
		super(msg, exc);
	}
}
