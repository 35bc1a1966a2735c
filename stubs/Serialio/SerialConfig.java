/*
 * Stand-in for the native serial-port layer's configuration: only the buffer lengths the library
 * sets and reads.
 */
package Serialio;

/**
 * Receive and transmit buffer lengths, applied when the port is opened or reset.
 */
public class SerialConfig
{
	private int rxLen = 4096;
	private int txLen = 4096;

	public int getRxLen()
	{
		return rxLen;
	}

	public void setRxLen(int rxLen)
	{
		this.rxLen = rxLen;
	}

	public int getTxLen()
	{
		return txLen;
	}

	public void setTxLen(int txLen)
	{
		this.txLen = txLen;
	}
}
