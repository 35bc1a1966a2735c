/*
 * Tests a COM1 port that is opened before each test and closed after it, covering line settings,
 * flow control, modem lines, read rules, buffer sizes, events and status messages. What a test
 * writes comes back into the port's own receive buffer, so each test reads or watches its own
 * data. Events land in events, and the test thread polls for them; CommPortIdentifierTest also
 * uses taskOf and waitFor.
 */
package javax.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 5 to 12: a port opened through CommPortIdentifier, cast to SerialPort, on the loopback
 * stand-in.
 */
public class SerialPortImplTest
{
	private SerialPort port;
	/**
	 * The list is copy-on-write because the event task adds to it while the test thread streams
	 * over it.
	 */
	private final List<SerialPortEvent> events = new CopyOnWriteArrayList<>();

	@Before
	public void openPort() throws Exception
	{
		port = (SerialPort) CommPortIdentifier.getPortIdentifier("COM1").open("Test", 0);
	}

	@After
	public void closePort()
	{
		port.close();
	}

	/** Polls until done, failing after a few seconds. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** The running event task of a port. */
	static SerialPortEventTask taskOf(CommPort port)
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t instanceof SerialPortEventTask && ((SerialPortEventTask) t).spx == port)
			{
				return (SerialPortEventTask) t;
			}
		}
		throw new AssertionError("no event task for " + port);
	}

	private SerialPortEvent waitForEvent(int type) throws InterruptedException
	{
		waitFor("event " + type, () -> events.stream().anyMatch(ev -> ev.getEventType() == type));
		return events.stream().filter(ev -> ev.getEventType() == type).findFirst().get();
	}

	private void write(String text) throws Exception
	{
		port.getOutputStream().write(text.getBytes("US-ASCII"));
	}

	private String read(int len) throws Exception
	{
		byte[] buf = new byte[len];
		// This is a single read call, so the string holds whatever that one read returns, which is
		// not necessarily len bytes.
		return new String(buf, 0, port.getInputStream().read(buf), "US-ASCII");
	}

	@Test
	public void setsLineSettingsAndKeepsTheModemLinesOverTheReopen() throws Exception
	{
		assertEquals(9600, port.getBaudRate());
		port.setDTR(true);
		port.setRTS(true);
		// SerialPortLocal.open sets DTR and RTS to false. DSR and CTS still being true here shows
		// the lines were set again after any reopen the new settings caused.
		port.setSerialPortParams(19200, 7, 2, 2);
		assertEquals(19200, port.getBaudRate());
		assertEquals(7, port.getDataBits());
		assertEquals(2, port.getStopBits());
		assertEquals(2, port.getParity());
		assertTrue(port.isDSR());
		assertTrue(port.isCTS());
	}

	@Test
	public void accepts50And75BaudAndRefusesUnsupportedValues() throws Exception
	{
		port.setSerialPortParams(50, 8, 1, 0);
		assertEquals(50, port.getBaudRate());
		port.setSerialPortParams(75, 8, 1, 0);
		assertEquals(75, port.getBaudRate());
		int[][] refused = {{1234, 8, 1, 0}, {9600, 9, 1, 0}, {9600, 8, 3, 0}, {9600, 8, 1, 5}};
		for (int[] p : refused)
		{
			try
			{
				port.setSerialPortParams(p[0], p[1], p[2], p[3]);
				fail("accepted " + Arrays.toString(p));
			}
			catch (UnsupportedCommOperationException e)
			{
			}
		}
	}

	@Test
	public void mapsFlowControlBitsBothWays() throws Exception
	{
		port.setFlowControlMode(0x05);
		assertEquals(0x05, port.getFlowControlMode());
		port.setFlowControlMode(0x0A);
		assertEquals(0x0A, port.getFlowControlMode());
		port.setFlowControlMode(0x30);
		assertEquals(0, port.getFlowControlMode());
	}

	@Test
	public void drivesTheModemLinesThroughTheLoopback() throws Exception
	{
		assertFalse(port.isCTS() || port.isDSR() || port.isCD() || port.isRI());
		// The loopback reports RTS as CTS, and DTR as DSR, CD and RI, so each set shows on the
		// matching inputs at once.
		port.setRTS(true);
		assertTrue(port.isRTS());
		assertTrue(port.isCTS());
		assertFalse(port.isDSR());
		port.setDTR(true);
		assertTrue(port.isDTR());
		assertTrue(port.isDSR() && port.isCD() && port.isRI());
		port.setDTR(false);
		assertFalse(port.isDSR() || port.isCD() || port.isRI());

		port.addEventListener(events::add);
		port.notifyOnBreakInterrupt(true);
		// sendBreak sleeps 20 ms and then sets the flag that sigBreak returns and clears; a BI
		// event is expected to follow.
		port.sendBreak(20);
		waitForEvent(SerialPortEvent.BI);
	}

	@Test
	public void readsBackWhatWasWritten() throws Exception
	{
		write("hello");
		assertEquals("hello", read(16));
	}

	@Test
	public void thresholdTimeoutAndFramingShapeARead() throws Exception
	{
		InputStream in = port.getInputStream();
		// With nothing received, the 100 ms timeout ends the wait, and the one-byte read returns
		// -1.
		port.enableReceiveTimeout(100);
		assertTrue(port.isReceiveTimeoutEnabled());
		assertEquals(100, port.getReceiveTimeout());
		assertEquals(-1, in.read());
		// Trace: wanted is min(3, 16) = 3, but only x arrives, so after 100 ms the read returns
		// the 1 byte that is there.
		port.enableReceiveThreshold(3);
		write("x");
		assertEquals("x", read(16));

		// With no timeout, the read waits for 3 bytes. ab is already there, and c arrives 50 ms
		// later from the other thread, so abc comes back.
		port.disableReceiveTimeout();
		assertFalse(port.isReceiveTimeoutEnabled());
		assertTrue(port.isReceiveThresholdEnabled());
		assertEquals(3, port.getReceiveThreshold());
		write("ab");
		new Thread(() -> {
			try
			{
				Thread.sleep(50);
				write("c");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}).start();
		assertEquals("abc", read(16));

		port.enableReceiveFraming('\n');
		assertTrue(port.isReceiveFramingEnabled());
		assertEquals('\n', port.getReceiveFramingByte());
		// Trace: 4 bytes meet the threshold of 3, and the framing byte at index 1 cuts n to 2,
		// giving d and a newline; ef stays for the next read.
		write("d\nef");
		assertEquals("d\n", read(16));
		port.disableReceiveFraming();
		port.disableReceiveThreshold();
		assertFalse(port.isReceiveFramingEnabled() || port.isReceiveThresholdEnabled());
		assertEquals("ef", read(16));
	}

	@Test
	public void inputBufferSizeBoundsTheReceiveBuffer() throws Exception
	{
		port.setInputBufferSize(8);
		port.setOutputBufferSize(16);
		assertEquals(8, port.getInputBufferSize());
		assertEquals(16, port.getOutputBufferSize());
		port.addEventListener(events::add);
		port.notifyOnOverrunError(true);
		// Trace: 10 bytes go into an 8-byte buffer, so bytes 0 to 7 are kept, 8 and 9 are lost and
		// the overrun flag is set. An OE event follows, and 8 bytes are available.
		write("0123456789");
		waitForEvent(SerialPortEvent.OE);
		assertEquals(8, port.getInputStream().available());
		assertEquals("01234567", read(16));
	}

	@Test
	public void tellsTheOneListenerOfWatchedEvents() throws Exception
	{
		((SerialPortImpl) port).setCheckInterval(5);
		port.addEventListener(events::add);
		try
		{
			port.addEventListener(ev -> {});
			fail("took a second listener");
		}
		catch (TooManyListenersException e)
		{
		}
		port.notifyOnCTS(true);
		port.notifyOnDSR(true);
		port.notifyOnCarrierDetect(true);
		port.notifyOnRingIndicator(true);
		port.notifyOnDataAvailable(true);
		port.notifyOnOutputEmpty(true);
		port.notifyOnParityError(true);
		port.notifyOnFramingError(true);
		// Through the loopback, RTS raises CTS and DTR raises DSR, CD and RI, each going from
		// false to true. The write gives data available, and because nothing waits to be sent,
		// output empty as well.
		port.setRTS(true);
		port.setDTR(true);
		write("z");
		for (int type : new int[] {SerialPortEvent.CTS, SerialPortEvent.DSR, SerialPortEvent.CD, SerialPortEvent.RI})
		{
			SerialPortEvent ev = waitForEvent(type);
			assertEquals(port, ev.getSource());
			assertFalse(ev.getOldValue());
			assertTrue(ev.getNewValue());
		}
		waitForEvent(SerialPortEvent.DATA_AVAILABLE);
		waitForEvent(SerialPortEvent.OUTPUT_BUFFER_EMPTY);

		// A pause ended before the task reaches its wait must not leave the task paused.
		SerialPortEventTask task = taskOf(port);
		// While holding the task's monitor, the test starts a pause, waits until the task is
		// BLOCKED, and ends the pause before letting the monitor go. The data event that follows
		// shows the task carried on.
		synchronized (task)
		{
			task.begPause();
			waitFor("the task to reach its pause", () -> task.getState() == Thread.State.BLOCKED);
			task.endPause();
		}
		// The list is cleared so the wait below needs a new DATA_AVAILABLE, not the one left from
		// writing z.
		events.clear();
		write("y");
		waitForEvent(SerialPortEvent.DATA_AVAILABLE);

		// Removing the listener frees the single slot, so the add below does not throw
		// TooManyListenersException.
		port.removeEventListener();
		port.addEventListener(events::add);
	}

	@Test
	public void passesStatusMessagesToTheAcceptor() throws Exception
	{
		List<String> messages = new CopyOnWriteArrayList<>();
		((SerialPortImpl) port).setStatusAcceptor(messages::add);
		// The assertion has no wait, so the message must reach the acceptor before statusMsg
		// returns.
		taskOf(port).statusMsg("line idle");
		assertEquals(Arrays.asList("line idle"), messages);
	}
}
