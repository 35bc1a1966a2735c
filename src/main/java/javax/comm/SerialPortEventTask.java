package javax.comm;

import Serialio.SerialPortLocal;

import java.io.IOException;
import java.util.TooManyListenersException;

/**
 * Polling thread: every period ms it checks each watched event and passes a SerialPortEvent to the
 * single listener.
 */
public class SerialPortEventTask extends Thread implements SerialPortEventListener  
{
	protected SerialPortEventListener speListener;
	protected SerialPortLocal jsp;
	protected SerialPort spx;
	private EventWatch evWatch;
	private volatile boolean abortTask;
	private boolean abortTaskDone;
	private boolean done;
	private volatile boolean paused;
	private volatile boolean pauseTask;
	protected StatusAcceptor sa;
	   
	public SerialPortEventTask(SerialPort spx, SerialPortLocal jsp)
	{
		super();
		this.jsp = jsp;
		this.spx = spx;
		evWatch = new EventWatch();
		abortTaskDone   = false;
		abortTask       = false;
		done            = false;
		pauseTask       = false;
		paused          = false;
	}

	public void setWatchEvent(int event, boolean set)
	{
	    // Event numbers absent from type are ignored. Unsupported ones print a message and stay
	    // off.
	    for (int i=0; i<evWatch.length; i++) 
	    {
	    	if (evWatch.type[i]==event) 
	    	{
	    		if (evWatch.isSupported[i]) 
	    		{
		    		evWatch.notify[i] = set;
		    	}
		    	else 
		    	{
	    			String errStr = "Unsupported event type: " +evWatch.evNames[i] +
	    				": Some notifyOnXXX methods SHOULD be defined to throw " +
	    				"UnsupportedCommOperationException (this is a javax.comm design flaw)";
	    			System.out.println(errStr);
		    	}
			}
	    }
	}

   	public void addEventListener(SerialPortEventListener listener)
   						throws TooManyListenersException 
	{
   		// Only one listener at a time; a second add throws until removeEventListener.
   		if (speListener != null) 
   		{
   			throw new TooManyListenersException("Sun limits listeners to one");
        }
        speListener = listener;
	}
     
    public void removeEventListener()
    {
    	speListener = null;
    }

    public void serialEvent(SerialPortEvent ev)
    {
    	System.out.println("SerialPortEventTask: no registered listeners");
    }

    public void setCheckPeriod(int period)
    {
    	this.period = period;
    }

	public void setStatusAcceptor(StatusAcceptor sa)
	{
	    this.sa = sa;
	}

	public void statusMsg(String s)
	{
	    if (sa != null) 
	    {
	        sa.statusMsg(s);
	    }
	}

    /**
     * Requests a pause and checks every 50 ms for the task to report paused. Throws if timeOut ms
     * pass or abort was requested first.
     */
    public void waitPause(int timeOut) throws IOException
    {
    	long t0 = System.currentTimeMillis();
        long t = t0;
        long tLimit = t0 + timeOut;
        int sleepInterval = 50;

		begPause();  // start the pause; destination of flag is this thread
	    while (t < tLimit && !abortTask) 
	    {
	        if (paused) 
	        {
	        	return;
	        }
    		try 
    		{
            	Thread.sleep(sleepInterval);
        	}
    		catch (InterruptedException e) 
    		{
    		}
	        t = System.currentTimeMillis();
	    }
		throw new IOException(getClass().getName() + ": Task not paused before timeout");
    }
    
    public void begPause() 	// async; returns immed, not waiting for response
    						// signals thread to pause
    {
		pauseTask = true;
	}

	public boolean isPaused()
	{
	    return paused;
	}

    public void endPause()  // releases the paused thread
    {
		pauseTask = false;
		// pauseTask is cleared before the notify so the loop does not pause again on its next
		// sweep.
		synchronized (this) { notify(); }
	}

	int period = 10;   /* check buffers every 10 ms by default */
	SerialPortEvent se;


	public void run()
	{
		// Nothing is polled until the port reports open. An interrupt ends this wait early.
		while (!jsp.isOpen()) 
		{
			try 
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e) 
			{
				break;
			}
		}

		while (!abortTask) 
	    {
			try 
			{	
       	        if (speListener != null)
       	        {   
	       	        try 
	                {  
						/*
						 *  Continuing event checks:
	     			     *     CD, CTS, DSR, RING signal changes,
	     			     *     break, framing, overrun and parity errors,
	     			     *     data available and output buffer empty
						 */
		                int i, n = evWatch.length;  // 10, "type"=event number
		                for (i=0; i<n; i++) 
			        	{
			            	// notify gates delivery. isEvent also refreshes eVal.
			            	if (evWatch.notify[i] && evWatch.isEvent(i)) 
							{
		    					se = new SerialPortEvent(spx, evWatch.type[i], evWatch.valPrev[i], evWatch.eVal);
				    		    speListener.serialEvent(se);
								// valPrev is updated only after delivery, so the next change is
								// measured from what the listener last saw.
								evWatch.valPrev[i] = evWatch.eVal;
	     			    	}
		                }
					}
		            catch (IOException e) 
		            {
		            	// IOExceptions while aborting, pausing or after close are not printed.
		            	if (!abortTask && !pauseTask && jsp.isOpen()) 
		            	{
    						e.printStackTrace(); 
    					}
					}
					catch (Exception e) 
					{   // e.g. a null pointer exception when jsp closed
						e.printStackTrace();   	      
					}
				}
	            // Pauses fall between full sweeps, never in the middle of one.
	            if (pauseTask) doPause(); 	//  check for destination of SIG
	            Thread.sleep(period);
			} 
		    catch (InterruptedException e) 
		    {    
    		}
		}
		// Wakes threads blocked in waitDone(false).
		waitDone(true);
	}  // notify waiters of thread termination

    private void doPause() 
    {
	    synchronized (this) 
	    {  	// release by endPause
    		try 
    		{
    			// Set before wait so waitPause can return. Cleared after endPause's notify.
    			paused = true;
                while (pauseTask) wait();
    		}
    		catch (InterruptedException e)
    		{
    			e.printStackTrace();
    		}
    		paused = false;
    	}
   	}

 	public void abort()
 	{
 		// The flag is set before the interrupt so the woken thread leaves the loop.
 		abortTask = true;
 		this.interrupt();
	}

	public synchronized void waitDone(boolean bNotify)
    {
		/*
		 *  Thread terminated: wake waiters.
 		 */
 		if (bNotify) 
	 	{
          		abortTaskDone = true;
          		notifyAll();
      		return;
      }
      	/*
      	 *  Otherwise wait unless the task is already done
      	 */
		try 
		{
			if (!abortTaskDone) 
			{
				wait();
			}
		}
		catch (InterruptedException e)
		{
		}
    }
	   
	/**
	 * type, evNames, notify and valPrev share one index, 0 to 9. isEvent's cases follow the same
	 * order.
	 */
	class EventWatch 
	{
		protected EventWatch()
		{
			for (int i=0; i<length; i++) 
			{
				notify[i] = false;
				isSupported[i] = true;
			}
			for (int i=0; i<evNames.length; i++) 
			{
				// An index the port reports unsupported can never be switched on.
				if (!jsp.isSupported(evNames[i])) 
				{
					isSupported[i] = false;
		    	}
			}
		}

		protected int[] type  =      {SerialPortEvent.CD, SerialPortEvent.CTS, SerialPortEvent.DSR, SerialPortEvent.RI,
				SerialPortEvent.BI, SerialPortEvent.FE, SerialPortEvent.OE, SerialPortEvent.PE,
				SerialPortEvent.DATA_AVAILABLE, SerialPortEvent.OUTPUT_BUFFER_EMPTY};
		protected boolean[] isSupported = new boolean[type.length];
       	protected String[] evNames =    {"sigCD",        "sigCTS",         "sigDSR",         "sigRing",        "sigBreak",   "sigFrameErr",     "sigOverrun",      "sigParityErr", "rxReadyCount", "txBufCount"};
		protected int length = 10;
		protected boolean[] notify = new boolean[length];
		protected boolean[] valPrev = new boolean[length];
		boolean eVal;
        boolean sendSinceTxBufEmpty, readSinceRxBufCheck;
		int cnt; // current queue count
		int prevTxQue = 0;
		int prevRxQue = 0;
		
		/**
		 * Cases 0 to 3 report a change from valPrev. Cases 4 to 7 return the error flag itself.
		 * Cases 8 and 9 track queue counts.
		 */
		protected boolean isEvent(int eventOffset) throws IOException
		{
			switch (eventOffset) 
			{
				case 0:
		   			eVal = jsp.sigCD();    // CD (carrier detect) change, present true/false change
		   			return (eVal!=valPrev[eventOffset]);  
		   		case 1:
 		   	 		eVal = jsp.sigCTS();   // CTS (clear to send) change, present true/false change
   		 			return (eVal!=valPrev[eventOffset]);  
   			case 2:
	   				eVal = jsp.sigDSR();   // DSR (data set ready) change, present true/false change
		   			return (eVal!=valPrev[eventOffset]);
  		 		case 3:
   		    		eVal = jsp.sigRing();  // Ring change, present true/false change
	   		 		return (eVal!=valPrev[eventOffset]);
   		 		case 4:
	   		 		eVal = jsp.sigBreak();
	   		 		return eVal;   
	   		 	case 5:
	   	 			eVal = jsp.sigFrameErr();
	   	 			return eVal;
	   			case 6:
	   	 	   		eVal = jsp.sigOverrun();
	   	 	   		return eVal;
 		   		case 7:
	 		   		eVal = jsp.sigParityErr();
	 		   		return eVal;
 			   	case 8:     // new data has arrived
                    readSinceRxBufCheck = jsp.readSinceRxBufCheck();  // read since last q check
		   			cnt = jsp.rxReadyCount();                // check # chars in Rx fifo queue
		   			// A read since the last check also counts, e.g. a count of 5 both times with
		   			// data read in between.
		   			if (cnt != prevRxQue || readSinceRxBufCheck) 
		   			{                 // if new data has arrived or read since last q check
		   				prevRxQue = cnt;
       	               	eVal = false;
       	               	jsp.clearReadSinceRxBufCheck();   
		                readSinceRxBufCheck = false;
                        // Fires only while data is still queued.
                        return cnt > 0;
		   			} 
		   			return false;
   			case 9:   // data fully output	
                    // there could be back to back write(s) re sendSinceTxBufEmpty logic in jsp
                    //  so avoid clearing the true state of sendSinceTxBufEmpty results		
		   			sendSinceTxBufEmpty |= jsp.sendSinceTxBufEmpty(); 
		   			cnt = jsp.txBufCount();
		   			// transmit complete after a send
		   			if (cnt == 0 && sendSinceTxBufEmpty) 
		   			{
                       	eVal = false;   
                       	// 'Tx q checked'
                       	jsp.clearSendSinceTxBufEmpty();	
                       	sendSinceTxBufEmpty = false;												
		   				return true;
		   			}
		   			return false;
				default:
					// Offsets above 9 are invalid.
					throw new IOException("Invalid event");
			}
		}
	}
}
