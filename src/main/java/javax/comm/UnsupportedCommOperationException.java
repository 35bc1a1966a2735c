package javax.comm;

/**
 * The port does not support the value or operation asked for.
 */
public class UnsupportedCommOperationException extends Exception
{
	/**
	 * Thrown for line settings or flow control the port refuses.
	 */
	public UnsupportedCommOperationException(String message)
	{
		super(message);
	}
}
