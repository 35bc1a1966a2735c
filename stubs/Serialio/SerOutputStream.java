/*
 * Stand-in for the native serial-port layer's output stream.
 */
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes its bytes to the port.
 */
public class SerOutputStream extends OutputStream
{
	private SerialPortLocal port;

	public SerOutputStream(SerialPortLocal port)
	{
		this.port = port;
	}

	public void write(int b) throws IOException
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		port.write(b, off, len);
	}
}
