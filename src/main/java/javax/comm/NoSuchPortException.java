package javax.comm;

/**
 * No listed port has the name asked for.
 */
public class NoSuchPortException extends Exception
{
	/**
	 * The tests expect name + ": not found in port list." as the message.
	 */
	public NoSuchPortException(String message)
	{
		super(message);
	}
}
