package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A port as CommPortIdentifier.open returns it. The identifier links itself in through id, so that
 * close ends the ownership.
 */
public abstract class CommPort
{
	protected String name;
	/**
	 * Set only by the identifier; when null, close just clears name.
	 */
	CommPortIdentifier id;

	public abstract String getName();

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	/**
	 * The tests expect a read to wait for this many bytes unless the timeout passes first.
	 */
	public abstract void enableReceiveThreshold(int thresh);

	public abstract void disableReceiveThreshold();

	public abstract boolean isReceiveThresholdEnabled();

	public abstract int getReceiveThreshold();

	/**
	 * In milliseconds; in the tests a read that receives nothing then gives -1.
	 */
	public abstract void enableReceiveTimeout(int thresh);

	public abstract void disableReceiveTimeout();

	public abstract boolean isReceiveTimeoutEnabled();

	public abstract int getReceiveTimeout();

	/**
	 * A read ends just after this byte, leaving the rest for the next read.
	 */
	public abstract void enableReceiveFraming(int delim);

	public abstract void disableReceiveFraming();

	public abstract boolean isReceiveFramingEnabled();

	public abstract int getReceiveFramingByte();

	public abstract void setInputBufferSize(int size);

	public abstract int getInputBufferSize();

	public abstract void setOutputBufferSize(int size);

	public abstract int getOutputBufferSize();

	/**
	 * Clears name, then tells the identifier, which ends the ownership and so an open() waiting
	 * for this port.
	 */
	public void close()
	{
		name = null;
		if (id != null)
		{
			// Closing from inside an ownership callback or on another thread must both reach this.
			id.closeNotification();
		}
	}
}
