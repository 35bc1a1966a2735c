/*
 * Stand-in for the native serial-port layer: no serial hardware is reached. Every port behaves as
 * if a loopback plug were on it: bytes written are received, RTS drives CTS, and DTR drives DSR, CD
 * and RI. The ports are the names in the system property serial.ports.
 */
package Serialio;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.List;

/**
 * One serial port: its settings, modem lines, receive buffer and error flags. The event thread and
 * the user's thread call it at once, so every access holds its monitor.
 */
public class SerialPortLocal
{
	private static final List<String> FEATURES = Arrays.asList("sigCD", "sigCTS", "sigDSR", "sigRing",
		"sigBreak", "sigFrameErr", "sigOverrun", "sigParityErr", "rxReadyCount", "txBufCount", "setDTR", "setRTS");

	private SerialConfig config = new SerialConfig();
	private String portName;
	private boolean open;

	private int bitRate = 9600;
	private int dataBits = 3;   // code for 8 data bits
	private int stopBits = 0;   // code for 1 stop bit
	private int parity = 0;
	private int handshake = 0;

	private boolean dtr;
	private boolean rts;
	private boolean breakFlag;
	private boolean overrun;
	private boolean readSinceRxBufCheck;
	private boolean sendSinceTxBufEmpty;

	private byte[] rxBuf = new byte[0];
	private int rxCount;

	/**
	 * The comma-separated names in serial.ports, "COM1,COM2" when it is unset.
	 */
	public static String[] getPortList() throws IOException
	{
		String list = System.getProperty("serial.ports", "COM1,COM2").trim();
		if (list.length() == 0)
		{
			throw new IOException("serial.ports lists no port");
		}
		return list.split("\\s*,\\s*");
	}

	public SerialConfig getConfig()
	{
		return config;
	}

	public synchronized void setPortName(String portName)
	{
		this.portName = portName;
	}

	public synchronized String getPortName()
	{
		return portName;
	}

	public synchronized void open() throws IOException
	{
		if (!Arrays.asList(getPortList()).contains(portName))
		{
			throw new IOException(portName + " is no serial device");
		}
		rxBuf = new byte[config.getRxLen()];
		rxCount = 0;
		dtr = false;
		rts = false;
		breakFlag = false;
		overrun = false;
		open = true;
	}

	public synchronized void close()
	{
		open = false;
		notifyAll();
	}

	public synchronized boolean isOpen()
	{
		return open;
	}

	/**
	 * Closes and opens again with the current settings.
	 */
	public synchronized void reset() throws IOException
	{
		close();
		open();
	}

	public synchronized int getBitRate()
	{
		return bitRate;
	}

	public synchronized void setBitRate(int bitRate)
	{
		this.bitRate = bitRate;
	}

	public synchronized int getDataBits()
	{
		return dataBits;
	}

	public synchronized void setDataBits(int dataBits)
	{
		this.dataBits = dataBits;
	}

	public synchronized int getStopBits()
	{
		return stopBits;
	}

	public synchronized void setStopBits(int stopBits)
	{
		this.stopBits = stopBits;
	}

	public synchronized int getParity()
	{
		return parity;
	}

	public synchronized void setParity(int parity)
	{
		this.parity = parity;
	}

	public synchronized int getHandshake()
	{
		return handshake;
	}

	public synchronized void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	/**
	 * A loopback sends at once, so nothing waits to be sent.
	 */
	public int getTimeoutTx()
	{
		return 0;
	}

	/**
	 * The receive timeout is the input stream's, not the port's.
	 */
	public int getTimeoutRx()
	{
		return 0;
	}

	public boolean isSupported(String feature)
	{
		return FEATURES.contains(feature);
	}

	public synchronized void setDTR(boolean dtr) throws IOException
	{
		checkOpen();
		this.dtr = dtr;
	}

	public synchronized void setRTS(boolean rts) throws IOException
	{
		checkOpen();
		this.rts = rts;
	}

	public synchronized boolean sigCTS() throws IOException
	{
		checkOpen();
		return rts;
	}

	public synchronized boolean sigDSR() throws IOException
	{
		checkOpen();
		return dtr;
	}

	public synchronized boolean sigCD() throws IOException
	{
		checkOpen();
		return dtr;
	}

	public synchronized boolean sigRing() throws IOException
	{
		checkOpen();
		return dtr;
	}

	/**
	 * Holds the break for ms, then the break is seen on the receiving side.
	 */
	public void sendBreak(int ms) throws IOException
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new InterruptedIOException();
		}
		synchronized (this)
		{
			checkOpen();
			breakFlag = true;
		}
	}

	/**
	 * Returns and clears the break flag.
	 */
	public synchronized boolean sigBreak() throws IOException
	{
		checkOpen();
		boolean b = breakFlag;
		breakFlag = false;
		return b;
	}

	/**
	 * Returns and clears the overrun flag.
	 */
	public synchronized boolean sigOverrun() throws IOException
	{
		checkOpen();
		boolean b = overrun;
		overrun = false;
		return b;
	}

	/**
	 * Frame errors never happen on a loopback.
	 */
	public synchronized boolean sigFrameErr() throws IOException
	{
		checkOpen();
		return false;
	}

	/**
	 * Parity errors never happen on a loopback.
	 */
	public synchronized boolean sigParityErr() throws IOException
	{
		checkOpen();
		return false;
	}

	public synchronized int rxReadyCount() throws IOException
	{
		checkOpen();
		return rxCount;
	}

	/**
	 * A loopback sends at once, so no byte waits to be sent.
	 */
	public synchronized int txBufCount() throws IOException
	{
		checkOpen();
		return 0;
	}

	public synchronized boolean readSinceRxBufCheck()
	{
		return readSinceRxBufCheck;
	}

	public synchronized void clearReadSinceRxBufCheck()
	{
		readSinceRxBufCheck = false;
	}

	public synchronized boolean sendSinceTxBufEmpty()
	{
		return sendSinceTxBufEmpty;
	}

	public synchronized void clearSendSinceTxBufEmpty()
	{
		sendSinceTxBufEmpty = false;
	}

	/**
	 * Loops the bytes back into the receive buffer; those that find it full are lost and set the
	 * overrun flag.
	 */
	synchronized void write(byte[] b, int off, int len) throws IOException
	{
		checkOpen();
		int n = Math.min(len, rxBuf.length - rxCount);
		System.arraycopy(b, off, rxBuf, rxCount, n);
		rxCount += n;
		if (n < len)
		{
			overrun = true;
		}
		sendSinceTxBufEmpty = true;
		notifyAll();
	}

	/**
	 * The position of byte c in the receive buffer, or -1.
	 */
	synchronized int indexOf(int c) throws IOException
	{
		checkOpen();
		for (int i = 0; i < rxCount; i++)
		{
			if ((rxBuf[i] & 0xFF) == c)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the first n received bytes into b.
	 */
	synchronized int take(byte[] b, int off, int n) throws IOException
	{
		checkOpen();
		System.arraycopy(rxBuf, 0, b, off, n);
		rxCount -= n;
		System.arraycopy(rxBuf, n, rxBuf, 0, rxCount);
		if (n > 0)
		{
			readSinceRxBufCheck = true;
		}
		return n;
	}

	private void checkOpen() throws IOException
	{
		if (!open)
		{
			throw new IOException(portName + " is not open");
		}
	}
}
