/*
 * Lists every port name the identifier enumeration gives and opens the port named by the first
 * argument, or else the first one listed. It sets that port to 19200 baud, 8 data bits, 1 stop bit
 * and parity 0, writes the text, and waits up to 2 seconds for a data-available event. It then
 * reads back up to as many bytes as were sent, with a 500 ms receive timeout, and closes the port
 * in every case.
 */
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.SerialPort;

/**
 * Lists the ports, sends a line through one and prints what comes back.
 * After the build: java -cp target/classes example/PortExample.java [port] [text]
 */
public class PortExample
{
	public static void main(String[] args) throws Exception
	{
		String first = null;
		Enumeration ids = CommPortIdentifier.getPortIdentifiers();
		while (ids.hasMoreElements())
		{
			String name = ((CommPortIdentifier) ids.nextElement()).getName();
			System.out.println("Port: " + name);
			if (first == null)
			{
				first = name;
			}
		}
		CommPortIdentifier id;
		try
		{
			id = CommPortIdentifier.getPortIdentifier(args.length > 0 ? args[0] : first);
		}
		catch (NoSuchPortException e)
		{
			System.out.println(e.getMessage());
			System.exit(1);
			// System.exit never returns, but the compiler needs this return to treat id as
			// assigned below.
			return;
		}
		SerialPort port = (SerialPort) id.open("PortExample", 2000);
		try
		{
			port.setSerialPortParams(19200, 8, 1, 0);
			CountDownLatch arrived = new CountDownLatch(1);
			port.addEventListener(ev -> {
				// only data available is watched
				System.out.println("Event: data available, type " + ev.getEventType());
				arrived.countDown();
			});
			port.notifyOnDataAvailable(true);
			String text = args.length > 1 ? args[1] : "Hello through the serial port";
			System.out.println("Sent on " + port.getName() + " at " + port.getBaudRate() + " baud: " + text);
			port.getOutputStream().write(text.getBytes());
			// The result of await is ignored, so the read below runs even when no event came
			// within 2 seconds.
			arrived.await(2, TimeUnit.SECONDS);

			port.enableReceiveTimeout(500);
			byte[] buf = new byte[text.getBytes().length];
			int got = port.getInputStream().read(buf, 0, buf.length);
			System.out.println("Received: " + new String(buf, 0, got));
		}
		finally
		{
			port.close();
		}
	}
}
