/*
 * An abstract RS232 port built on CommPort. Line settings are set together and read back one at a
 * time, and flow control is a single bit mask. Modem lines are set or read one by one. Events go
 * to a single listener, and each event type is switched on by its own notifyOn method.
 */
package javax.comm;

import java.util.TooManyListenersException;

/**
 * An RS232 port: line settings, flow control, modem lines and serial events.
 */
public abstract class SerialPort extends CommPort
{
	/**
	 * Throws UnsupportedCommOperationException when any of the four values is not supported; the
	 * tests refuse 1234 baud, 9 data bits, 3 stop bits and parity 5.
	 */
	public abstract void setSerialPortParams(int bitRate, int dataBits, int stopBits, int parity)
		throws UnsupportedCommOperationException;

	public abstract int getBaudRate();

	public abstract int getDataBits();

	public abstract int getStopBits();

	public abstract int getParity();

	public abstract void setFlowControlMode(int fc) throws UnsupportedCommOperationException;

	public abstract int getFlowControlMode();

	public abstract void sendBreak(int duration);

	public abstract void setDTR(boolean dtr);

	public abstract boolean isDTR();

	public abstract void setRTS(boolean rts);

	public abstract boolean isRTS();

	public abstract boolean isCTS();

	public abstract boolean isDSR();

	public abstract boolean isRI();

	public abstract boolean isCD();

	public abstract void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException;

	public abstract void removeEventListener();

	public abstract void notifyOnDataAvailable(boolean enable);

	public abstract void notifyOnOutputEmpty(boolean enable);

	public abstract void notifyOnCTS(boolean enable);

	public abstract void notifyOnDSR(boolean enable);

	public abstract void notifyOnRingIndicator(boolean enable);

	public abstract void notifyOnCarrierDetect(boolean enable);

	public abstract void notifyOnOverrunError(boolean enable);

	public abstract void notifyOnParityError(boolean enable);

	public abstract void notifyOnFramingError(boolean enable);

	public abstract void notifyOnBreakInterrupt(boolean enable);
}
