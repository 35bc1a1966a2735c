/*
 * Keeps a shared, static registry of named communication ports and tracks which application owns
 * each one. A static initializer builds the default driver over the shared list, and that driver
 * registers the ports it finds through addPortName. Lookups then search the same list by name.
 * open asks the registered ownership listeners to give up a held port, polls until the port is
 * released or the timeout passes, then has the port's driver create the CommPort and links it back
 * to this identifier. closeNotification clears ownership and tells listeners, unless it runs
 * inside an ownership-request callback.
 */
package javax.comm;

import java.io.FileDescriptor;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier 
{

	/**
	 * port type constant for serial (RS232) communications
	 */
	public static final int PORT_SERIAL = 1;

	/**
	 * port type constant for parallel communications
	 */
	public static final int PORT_PARALLEL = 2;

    private String cpoAppName;
	private CommPort cp;
	/**
	 * Ownership flag read by getCurrentOwner and isCurrentlyOwned; open polls it while waiting for
	 * the holder to let go.
	 */
	private boolean isOpen;
	private Vector cpoListenerList;
	/**
	 * True only while open is calling a listener with PORT_OWNERSHIP_REQUESTED, so a close made
	 * from inside that call clears ownership without sending PORT_UNOWNED.
	 */
	private boolean inCallback = false;

	protected String cpName;
	protected int    cpType;
	protected CommDriver cpDriver;

	protected static Vector portList = new Vector();
    /**
     * Field initializers run in declaration order, so portList already exists when the driver
     * receives it.
     */
    protected static CommDriver jspDriver = new JSPDriver(portList);

	static{
    // Runs once at class load. Ports registered with a null driver fall back to jspDriver, which
    // is already assigned by now.
    jspDriver.initialize();
	}

    private CommPortIdentifier(String name, int type, CommDriver cpDriver)
    {
        cpName = name;
        cpType = type;
        this.cpDriver = cpDriver;
        cpoListenerList = new Vector();
    }
    
    /**
     * Drops an entry whose name equals portName ignoring case, then appends the new one. A null
     * driver means the default driver.
     */
    public static void addPortName(String portName, int type, CommDriver cpDriver)	
    {
        if (cpDriver == null) 
        {
        	cpDriver = jspDriver;
        }
        // Names compare case-insensitively here, so "com1" replaces an existing "COM1" entry
        // instead of adding a second one.
        Enumeration enumeration = portList.elements();
        while (enumeration.hasMoreElements())
        {
            CommPortIdentifier id = (CommPortIdentifier)enumeration.nextElement();
            if(id.getName().equalsIgnoreCase(portName)) 
            {
            	portList.removeElement(id);
            }
        }
        portList.addElement(new CommPortIdentifier(portName,type,cpDriver));
    }
    
    public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException 
    {
        String name; // port name in port list
        // Entries are tried in list order and the first match wins. Exact matching is
        // case-sensitive, unlike addPortName; for example, "COM1" also matches any listed
        // eight-character name that starts with "COM1".
        for(int i = 0; i < portList.size(); i++) 
        {
        	CommPortIdentifier id = (CommPortIdentifier)portList.elementAt(i);
            name = id.getName();      
            if (name.equals(portName)) {
            	return id;
            }
            // also accept a listed name of twice the length that begins with portName
            if (name.length() == 2 * portName.length()) 
            {        
                char[] chName = name.toCharArray();
                char[] chPortName = portName.toCharArray();
                int i2 = 0;
                for ( i2 = 0; i2 < portName.length(); i2++) {
                    if (chName[i2] != chPortName[i2]) {
                    	break;
                    }
                }
                // The loop ran to the end, so all portName.length() leading characters matched.
                if (i2 == portName.length()) {
                    return id;
                }
            }
        }
        throw new NoSuchPortException(portName + ": not found in port list.");
    }
    
    public synchronized CommPort open(String cpoAppName, int timeout) throws PortInUseException
    {
        long time = 0;
        int sleepInterval = 100;

		if(isOpen) 
		{
	        // Deadline for the wait loop below. With a timeout of 250 it waits in 100 ms steps,
	        // about three of them, before giving up.
	        time = System.currentTimeMillis() + timeout;

		 	// With no listeners there is nobody to ask to release the port, so it fails at once
		 	// without waiting.
		 	if (cpoListenerList.size() == 0) {
	            throw new PortInUseException(cpName + " is owned by " + this.cpoAppName, this.cpoAppName);
			}
			for(int i = 0; i < cpoListenerList.size(); i++) 
			{
		 		CommPortOwnershipListener cpoListener = (CommPortOwnershipListener) cpoListenerList.elementAt(i);
		 		// ask the current owner to give up the port
		 		inCallback = true;
		 		cpoListener.ownershipChange(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
		 		inCallback = false;
			}
	 		// give the current owner time to close the port
	 		do {
				try {
                    // wait releases this object's monitor, so a synchronized closeNotification
                    // from another thread can clear isOpen meanwhile. Nothing here relies on a
                    // notify; the loop rechecks every 100 ms.
                    wait(sleepInterval);
                 }
    			catch (InterruptedException e) {}
		 	} while (isOpen && System.currentTimeMillis() < time);
			if (isOpen) {
			
	            throw new PortInUseException(cpName + " is owned by " + this.cpoAppName, this.cpoAppName);
	        }
        }
        // The owner label joins the caller's name and the thread name, for example "App:main".
        // getCurrentOwner and the in-use messages report it.
        this.cpoAppName = cpoAppName + ":" + Thread.currentThread().getName();
        cp = cpDriver.getCommPort(cpName,cpType);
        // A null port means the driver failed; its last error text goes into the exception and
        // ownership stays unchanged.
        if(cp == null) 
        {
            String msg = "Could not open " + cpName + " " + cpDriver.getLastErrMsg();
            throw new PortInUseException(msg);
        }
		// Links the port back so its close can reach closeNotification.
		cp.id = this;
		cp.name = cpName;
        isOpen = true;
		for(int i = 0; i < cpoListenerList.size(); i++) 
		{
		 	((CommPortOwnershipListener)cpoListenerList.elementAt(i)).ownershipChange(CommPortOwnershipListener.PORT_OWNED);
		}
        return cp;
    }
    
    protected synchronized void closeNotification()
    {
    	// Reached when a listener closes the port during the ownership request in open; only the
    	// flag is cleared there.
    	if (inCallback) 
    	{
    		isOpen = false;
			return;
        }
		isOpen = false;
		for(int i = 0; i < cpoListenerList.size(); i++) 
		{
	 		((CommPortOwnershipListener) cpoListenerList.elementAt(i)).ownershipChange(CommPortOwnershipListener.PORT_UNOWNED);
        }
    }

    public String getName()
    {
        return cpName;
    }
    
    public int getPortType()
    {
        return cpType;
    }
    
    public static Enumeration getPortIdentifiers()
    {
        return portList.elements();
    }
    
    public String getCurrentOwner()
    {
        // Returns null when the port is unowned, even though cpoAppName still holds the last
        // owner's label.
        if(isOpen) 
        {
        	return cpoAppName;
        }
        return null;
    }
    
    public boolean isCurrentlyOwned()
    {
        return isOpen;
    }
    
    public void addPortOwnershipListener(CommPortOwnershipListener cpoListener)
    {
    	// Duplicates are refused with a console message, so each listener is called at most once
    	// per event.
    	if(cpoListenerList.contains(cpoListener)) 
    	{
			System.out.println("addPortOwnershipListener: lsnr already in list");
			return;
		}
		cpoListenerList.addElement(cpoListener);
    }
    
    public void removePortOwnershipListener(CommPortOwnershipListener cpoListener)
    {
		if (!cpoListenerList.removeElement(cpoListener)) 
		{
			System.out.println("removePortOwnershipListener: lsnr not found");
		}
    }
    
    //NOT IMPLEMENTED
    public static CommPortIdentifier getPortIdentifier(CommPort commport) throws NoSuchPortException
    {
        System.out.println("CommPortIdentifier.getPortIdentifier(CommPort port)");
        System.out.println("Not currently implemented");
        throw new NoSuchPortException("Not currently implemented");
    }

    //NOT IMPLEMENTED
    public CommPort open(FileDescriptor fd) throws UnsupportedCommOperationException
    {
        System.out.println("CommPortIdentifier.open(FileDescriptor fd)");
        System.out.println("Not currently implemented");
        throw new UnsupportedCommOperationException("Not currently implemented");
    }
}
