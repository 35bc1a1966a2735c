package javax.comm;

import java.util.EventListener;

/**
 * The single listener of a serial port's events.
 */
public interface SerialPortEventListener extends EventListener
{
	/**
	 * The tests collect events in a CopyOnWriteArrayList, as this may run on another thread.
	 */
	public void serialEvent(SerialPortEvent ev);
}
