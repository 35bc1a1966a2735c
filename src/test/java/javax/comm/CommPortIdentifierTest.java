/*
 * Tests listing, finding, opening, owning and closing ports through CommPortIdentifier's static
 * methods, with port names taken from serial.ports or its COM1,COM2 default. Owner records every
 * ownership notice it hears on one identifier, and it can close its port when asked to release it.
 * The open helper records each port it opens. After each test, release unregisters every Owner and
 * closes every recorded port, so a test that fails midway still gives up its ports.
 */
package javax.comm;

import static javax.comm.CommPortOwnershipListener.PORT_OWNED;
import static javax.comm.CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED;
import static javax.comm.CommPortOwnershipListener.PORT_UNOWNED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1 to 4: listing, finding, opening, owning and closing ports, through the default driver and
 * the loopback stand-in.
 */
public class CommPortIdentifierTest
{
	private final List<CommPort> opened = new ArrayList<>();
	private final List<Owner> owners = new ArrayList<>();

	/** An ownership listener that records what it hears, and closes its port when asked to. */
	private class Owner implements CommPortOwnershipListener
	{
		final CommPortIdentifier id;
		final boolean releases;
		final List<Integer> heard = new ArrayList<>();
		CommPort port;
		boolean releasesFromAnotherThread;

		Owner(CommPortIdentifier id, boolean releases)
		{
			this.id = id;
			this.releases = releases;
			id.addPortOwnershipListener(this);
			owners.add(this);
		}

		public void ownershipChange(int type)
		{
			heard.add(type);
			// releasesFromAnotherThread is checked first and so takes precedence over releases;
			// the close then runs on a new thread, so this callback returns before the port is
			// released.
			if (type == PORT_OWNERSHIP_REQUESTED && releasesFromAnotherThread)
			{
				new Thread(port::close).start();
			}
			else if (type == PORT_OWNERSHIP_REQUESTED && releases)
			{
				port.close();
			}
		}
	}

	private CommPort open(CommPortIdentifier id, String app, int timeout) throws PortInUseException
	{
		CommPort port = id.open(app, timeout);
		opened.add(port);
		return port;
	}

	@After
	public void release()
	{
		for (Owner owner : owners)
		{
			// Listeners are removed first, so no Owner stays registered on its identifier after
			// the test.
			owner.id.removePortOwnershipListener(owner);
		}
		Collections.reverse(opened);
		for (CommPort port : opened)
		{
			port.close();
		}
	}

	@Test
	public void listsThePortsTheDriverGives()
	{
		List<String> names = new ArrayList<>();
		for (Object id : Collections.list(CommPortIdentifier.getPortIdentifiers()))
		{
			names.add(((CommPortIdentifier) id).getName());
		}
		// The check uses containsAll rather than equality, because addPortName calls in other
		// tests can add more names to the list.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("COM1", "COM2")));
	}

	@Test
	public void registersNoListWhenListingFails() throws Exception
	{
		// An empty serial.ports makes SerialPortLocal.getPortList throw IOException. Clearing the
		// property in finally restores the COM1,COM2 default for later tests.
		System.setProperty("serial.ports", "");
		try
		{
			CommPortIdentifier.jspDriver.initialize();
		}
		finally
		{
			System.clearProperty("serial.ports");
		}
		// After the failed listing, the test expects a port named No List to be registered.
		assertEquals("No List", CommPortIdentifier.getPortIdentifier("No List").getName());
	}

	@Test
	public void findsAndAddsPortsByName() throws Exception
	{
		CommPortIdentifier com1 = CommPortIdentifier.getPortIdentifier("COM1");
		assertEquals("COM1", com1.getName());
		assertEquals(CommPortIdentifier.PORT_SERIAL, com1.getPortType());

		CommPortIdentifier.addPortName("ttyAdded", CommPortIdentifier.PORT_SERIAL, null);
		assertEquals("ttyAdded", CommPortIdentifier.getPortIdentifier("ttyAdded").getName());
		// Lookup is case-sensitive, yet after TTYADDED is added, ttyAdded is no longer found, so
		// the new name replaces one that differs only in case.
		CommPortIdentifier.addPortName("TTYADDED", CommPortIdentifier.PORT_PARALLEL, null);
		assertEquals(CommPortIdentifier.PORT_PARALLEL, CommPortIdentifier.getPortIdentifier("TTYADDED").getPortType());
		assertNoSuchPort("ttyAdded");
	}

	@Test
	public void matchesExactlyOrATwiceAsLongNameThatBeginsWithIt() throws Exception
	{
		// Trace: usb0 has 4 characters. usb0tail has 8 and begins with it, so it matches, while
		// usb0usb has 7 and does not. USB0 fails on case, and usb finds no 6-character name that
		// begins with it.
		CommPortIdentifier.addPortName("usb0usb", CommPortIdentifier.PORT_SERIAL, null);
		CommPortIdentifier.addPortName("usb0tail", CommPortIdentifier.PORT_SERIAL, null);
		assertEquals("usb0tail", CommPortIdentifier.getPortIdentifier("usb0").getName());
		assertNoSuchPort("USB0");
		assertNoSuchPort("usb");
	}

	private static void assertNoSuchPort(String name)
	{
		try
		{
			CommPortIdentifier.getPortIdentifier(name);
			fail(name + " was found");
		}
		catch (NoSuchPortException e)
		{
			assertEquals(name + ": not found in port list.", e.getMessage());
		}
	}

	@Test
	public void opensAndOwnsAPort() throws Exception
	{
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("COM1");
		Owner first = new Owner(id, false);
		CommPort port = open(id, "First", 0);
		assertTrue(port instanceof SerialPort);
		assertEquals("COM1", port.getName());
		assertTrue(id.isCurrentlyOwned());
		// The owner string is the application name, a colon and the name of the thread that opened
		// the port.
		String owner = "First:" + Thread.currentThread().getName();
		assertEquals(owner, id.getCurrentOwner());
		assertEquals(Arrays.asList(PORT_OWNED), first.heard);

		// With no listener left to ask for a release, the second open is expected to fail at once,
		// well within its 5000 ms, and to name the current owner.
		id.removePortOwnershipListener(first);
		long start = System.currentTimeMillis();
		try
		{
			open(id, "Second", 5000);
			fail("opened an owned port");
		}
		catch (PortInUseException e)
		{
			assertEquals(owner, e.currentOwner);
			assertEquals("COM1 is owned by " + owner, e.getMessage());
		}
		assertTrue("did not fail at once", System.currentTimeMillis() - start < 2000);
	}

	@Test
	public void passesThePortOnlyWhenTheOwnerReleases() throws Exception
	{
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("COM2");
		Owner keeper = new Owner(id, false);
		keeper.port = open(id, "Keeper", 0);
		try
		{
			// The keeper hears the request but does not close the port, so this open fails when
			// its 200 ms run out.
			open(id, "Second", 200);
			fail("opened a port its owner kept");
		}
		catch (PortInUseException e)
		{
			assertEquals("Keeper:" + Thread.currentThread().getName(), e.currentOwner);
		}
		assertEquals(Arrays.asList(PORT_OWNED, PORT_OWNERSHIP_REQUESTED), keeper.heard);
		id.removePortOwnershipListener(keeper);

		// This Owner closes keeper.port when asked, so the third open succeeds long before its
		// 10000 ms limit. The Owner hears only the request and then Third's ownership.
		Owner releaser = new Owner(id, true);
		releaser.port = keeper.port;
		long start = System.currentTimeMillis();
		CommPort third = open(id, "Third", 10000);
		assertTrue("waited after the owner let go", System.currentTimeMillis() - start < 5000);
		assertEquals("Third:" + Thread.currentThread().getName(), id.getCurrentOwner());
		assertEquals(Arrays.asList(PORT_OWNERSHIP_REQUESTED, PORT_OWNED), releaser.heard);
		id.removePortOwnershipListener(releaser);

		// This Owner releases from another thread after its callback returns, so the fourth open
		// must wait for that close rather than see it happen during the request.
		Owner lateReleaser = new Owner(id, true);
		lateReleaser.port = third;
		lateReleaser.releasesFromAnotherThread = true;
		open(id, "Fourth", 5000);
		assertEquals("Fourth:" + Thread.currentThread().getName(), id.getCurrentOwner());
	}

	@Test
	public void driverFailureGivesCouldNotOpen() throws Exception
	{
		// NODEV is not among the serial.ports names, and LPT1 is added as a parallel port. Each
		// open is expected to fail with a Could not open message and to leave the port unowned.
		CommPortIdentifier.addPortName("NODEV", CommPortIdentifier.PORT_SERIAL, null);
		CommPortIdentifier.addPortName("LPT1", CommPortIdentifier.PORT_PARALLEL, null);
		for (String name : Arrays.asList("NODEV", "LPT1"))
		{
			CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(name);
			try
			{
				open(id, "App", 0);
				fail("opened " + name);
			}
			catch (PortInUseException e)
			{
				assertTrue(e.getMessage(), e.getMessage().startsWith("Could not open " + name + " "));
			}
			assertFalse(id.isCurrentlyOwned());
		}
	}

	@Test(timeout = 10000)
	public void closeReleasesThePortAndStopsTheEventTask() throws Exception
	{
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier("COM1");
		Owner owner = new Owner(id, false);
		CommPort port = open(id, "Closer", 0);
		// The task is looked up before close, because taskOf finds only threads that are still
		// running.
		SerialPortEventTask task = SerialPortImplTest.taskOf(port);
		port.close();
		assertFalse(id.isCurrentlyOwned());
		assertNull(id.getCurrentOwner());
		assertEquals(Arrays.asList(PORT_OWNED, PORT_UNOWNED), owner.heard);
		SerialPortImplTest.waitFor("the event task to stop", () -> !task.isAlive());
		task.waitDone(false);
	}
}
