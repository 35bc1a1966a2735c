package javax.comm;

/**
 * The port could not be opened: it is owned by currentOwner, or the driver failed.
 */
public class PortInUseException extends Exception
{
	public String currentOwner;

	/**
	 * This constructor leaves currentOwner null.
	 */
	public PortInUseException(String message)
	{
		super(message);
	}

	public PortInUseException(String message, String owner)
	{
		super(message);
		currentOwner = owner;
	}
}
