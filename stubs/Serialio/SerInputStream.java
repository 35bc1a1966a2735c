/*
 * Stand-in for the native serial-port layer's input stream.
 */
package Serialio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads the port's receive buffer, with a receive threshold (1 = off), a timeout in ms (0 = off)
 * and a framing byte (-1 = off).
 */
public class SerInputStream extends InputStream
{
	private SerialPortLocal port;
	private int rcvThreshold = 1;
	private int rcvTimeout = 0;
	private int rcvFrameChar = -1;

	public SerInputStream(SerialPortLocal port)
	{
		this.port = port;
	}

	public int getRcvThreshold()
	{
		return rcvThreshold;
	}

	public void setRcvThreshold(int rcvThreshold)
	{
		this.rcvThreshold = rcvThreshold;
	}

	public int getRcvTimeout()
	{
		return rcvTimeout;
	}

	public void setRcvTimeout(int rcvTimeout)
	{
		this.rcvTimeout = rcvTimeout;
	}

	public int getRcvFrameChar()
	{
		return rcvFrameChar;
	}

	public void setRcvFrameChar(int rcvFrameChar)
	{
		this.rcvFrameChar = rcvFrameChar;
	}

	/**
	 * Returns -1 when the timeout passes with nothing received.
	 */
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		if (read(b, 0, 1) < 1)
		{
			return -1;
		}
		return b[0] & 0xFF;
	}

	/**
	 * Waits until min(threshold, len) bytes are there, at least one, or the framing byte has
	 * arrived, or the timeout has passed; then returns what is there, up to and including a
	 * framing byte.
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		int wanted = Math.max(1, Math.min(rcvThreshold, len));
		long end = System.currentTimeMillis() + rcvTimeout;
		synchronized (port)
		{
			while (port.rxReadyCount() < wanted && port.indexOf(rcvFrameChar) < 0)
			{
				long left = end - System.currentTimeMillis();
				if (rcvTimeout > 0 && left <= 0)
				{
					break;
				}
				try
				{
					port.wait(rcvTimeout > 0 ? left : 0);
				}
				catch (InterruptedException e)
				{
					throw new InterruptedIOException();
				}
			}
			int n = Math.min(len, port.rxReadyCount());
			int frame = port.indexOf(rcvFrameChar);
			if (frame >= 0 && frame < n)
			{
				n = frame + 1;
			}
			return port.take(b, off, n);
		}
	}

	public int available() throws IOException
	{
		return port.rxReadyCount();
	}
}
