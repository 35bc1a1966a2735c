package javax.comm;

/**
 * Lists its ports at initialize and opens them for CommPortIdentifier.
 */
public interface CommDriver
{
	public void initialize();

	/**
	 * Returns null when the port cannot be opened, the reason kept for getLastErrMsg().
	 */
	public CommPort getCommPort(String name, int type);

	/**
	 * The reason for the last null from getCommPort.
	 */
	public String getLastErrMsg();
}
