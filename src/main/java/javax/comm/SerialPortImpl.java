package javax.comm;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPortImpl extends SerialPort
{
   private SerialConfig cfg = null;
   private SerialPortLocal jsp = null;
   private SerInputStream inpStream = null;

   /**
    *   Software copies of DTR and RTS, returned by isDTR() and isRTS().
    */
   private boolean softDTR;
   private boolean softRTS;
   private boolean portOpen = false; 
   private SerialPortEventTask seTask;

   /** We use the value of the os.name Java system property. */
   private String osName = System.getProperty("os.name");

   protected StatusAcceptor sa;

   // Local defines for the local serial port implementation's different values
   private static final int[] BitRate = {110, 150, 300, 600, 1200, 2400, 4800,
                                  9600, 19200, 38400, 57600, 115200, 230400, 
                                  460800, 921600};

   private static final int[] jspDataBits = {0, 1, 2, 3};
   private static final int[] jxDataBits  = {5, 6, 7, 8};
   
   private static final int[] jspStopBits = {0, 1};
   private static final int[] jxStopBits  = {1, 2};
   
   private static final int[] jspParity = {0, 1, 2, 3, 4};
   private static final int[] jxParity =  {0, 1, 2, 3, 4};
   
   private static final int[] jspFlow =   {0, 1, 2, 3};

   public SerialPortImpl(String pName)  throws IOException {
       jsp = new SerialPortLocal ();
       cfg = jsp.getConfig();
       jsp.setPortName(pName);       
       jsp.open();
       // One input stream is created per port and getInputStream() returns this same object every
       // time, while getOutputStream() creates a new stream on each call.
       inpStream = new SerInputStream (jsp);
       portOpen = true;
       name = pName;
       // seTask is always null in a new object, so the event task is always created and started
       // after the port opens.
       if (seTask == null) {
           seTask = new SerialPortEventTask( this, jsp);
           seTask.start();
      }       
   }

   // SerialPort API Methods //
  
   /** Returns the baud rate.  */
   public int getBaudRate() {
       // getBitRate() returns an index into BitRate; a value past the table end is passed through
       // unchanged, e.g. 50 or 75 set by setSerialPortParams.
       int idx = jsp.getBitRate();
       if (idx < BitRate.length)
           return BitRate[idx];
       return idx;
   }
   
   /** 
    * Returns an int indicating the number of data bits per character
    * @return result int indicating the number of data bits (8 is most common).
    */
   public int getDataBits() {
       int bits = jsp.getDataBits();
       int result = -1;
       for (int i = 0; i < jspDataBits.length;  i++)
           if (bits ==  jspDataBits[i])
               result = jxDataBits[i];
       return result;
   }
     
   /** 
    * Returns an int indicating the number of stop bits per character
    * @return result int indicating the number of stop bits  (1 is most common)
    */
   public int getStopBits() {
       int bits = jsp.getStopBits();
       int result = -1;
       for (int i = 0; i < jspStopBits.length;  i++)
           if (bits ==  jspStopBits[i])
               result =  jxStopBits[i];
       return result;
   }
    
   /** 
    * Returns an int indicating the type of parity
    * @return result int of the type of parity currently set (1 means odd parity,
    * 2 means even parity, etc.).
    */
   public int getParity() {
       int parity = jsp.getParity();
       int result = -1;
       for (int i = 0; i < jspParity.length;  i++) {
           if (parity ==  jspParity[i])
               result =  jxParity[i];
       }
       return result;
   }
    
   /**  
    * Returns an int indicating current flow control mode
    * @return result bits indicate current FlowControl parameters
    */
    public int getFlowControlMode() {
        // Always true, so the single-value branch below is never taken.
        boolean newStyle = true;
        int fc = jsp.getHandshake();
        int result = 0;
        if (newStyle) {
             // Maps local handshake bits to javax.comm flags: 0x40 to 0x04, 0x80 to 0x08, 0x10 to
             // 0x01, 0x20 to 0x02; e.g. 0xC0 gives 0x0C. setFlowControlMode applies the inverse
             // mapping.
             if ((fc & 0x40) == 0x40)
                 result |= 0x04;
             if ((fc & 0x80) == 0x80)
                 result |= 0x08;
             if ((fc & 0x10) == 0x10)
                 result |= 0x01;
             if ((fc & 0x20) == 0x20)
                 result |= 0x02;
             return result;
        }
        else  {
            final int HARD  = 12;
            final int XONXOFF = 3;
            if (fc == 0)
                result = 0;
            else if (fc == 1)
                result = HARD;
            else
                result = XONXOFF;          
            return result;
        }
    }
    
    /**  
    * Sets the flow control mode
    * @param fc int indicating the flow control mode
    * @throws UnsupportedCommOperationException
    */
    public void setFlowControlMode(int fc)  throws UnsupportedCommOperationException
    {
        // Always true, so the single-value branch is never taken and no exception is thrown for an
        // unknown mode; unknown bits are simply dropped.
        boolean newStyle = true;
        // bit-mask style
        if (newStyle) {
            int fcMask = 0;
            if ((fc & 0x04) == 0x04)
                 fcMask |= 0x40;
            if ((fc & 0x08) == 0x08) 
                 fcMask |= 0x80;
            if ((fc & 0x01) == 0x01) 
                 fcMask |= 0x10;
            if ((fc & 0x02) == 0x02) 
                 fcMask |= 0x20;
            jsp.setHandshake(fcMask);
        } 
        // older single-value style
        else  { 
            int XONXOFF = 1;
            int XONXOFFin = 2;
            int hard = 4;
            int  hardIn = 8;
            if (fc == 0)
            	jsp.setHandshake(0);
            else if (((fc & hard) == hard) || ((fc & hardIn) == hardIn))
                jsp.setHandshake(1);
            else if (((fc & XONXOFF) == XONXOFF) || 
                    ((fc & XONXOFFin) == XONXOFFin))
                jsp.setHandshake(2);
            else 
                throw new  UnsupportedCommOperationException(
                        "FlowControl not supported: " + fc);
        }
       // The new handshake mask is applied only when the port is reopened.
       reOpen();
    }
 
    /**
     * Send a break signal for certain amount of time.
     * @param duration  time (in milliseconds) to hold break signal 
     */
    public void sendBreak(int duration) {
        try {
            jsp.sendBreak(duration);
        } catch (IOException ex)  {
            throw new RuntimeException("sendBreak failed");
        }
    }

    /** 
     * Set the parameters for this serial port connection.
     *   Does not change flow control mode.
     * @param bitRate  desired serial communications bit rate.
     * @param  dataBits   desired number of data bits per character.(5, 6, 7, or 8)
     * @param  stopBits   desired number of stop bits per character.
     * @param parity desired type of parity (1 means odd parity, 2 means even 
     * parity, etc.).
     * @throws UnsupportedCommOperationException
     */
    public void setSerialPortParams(int bitRate, 
                                    int dataBits, 
                                    int stopBits, 
                                    int parity) 
                                throws UnsupportedCommOperationException {
        // The rate itself, not its table index, is passed to setBitRate; 50 and 75 are accepted
        // even though they are not in BitRate.
        boolean found = false;
        for (int i =0; i < BitRate.length;  i++) {
            if (bitRate == BitRate[i]) {
                found = true;
                break;
            }
        }
        if (found)
             jsp.setBitRate(bitRate);
       
        // Settings applied before a later throw stay in jsp, but reOpen() is not reached, so they
        // take effect only at the next reopen.
        if (!found) 
            if (bitRate == 50 || bitRate == 75 )
                jsp.setBitRate(bitRate);
            else 
                throw new  UnsupportedCommOperationException(
                        "Unsupported bitrate");

        // Data bits 5 to 8 map by position to local codes 0 to 3, e.g. 7 becomes 2; anything else
        // throws before stop bits or parity are touched.
        found = false;
        for (int i =0; i < jxDataBits.length;  i++)
            if (dataBits == jxDataBits[i]) {
                 jsp.setDataBits(jspDataBits[i]);
                 found = true;
            }
        if (!found)
           throw new  UnsupportedCommOperationException("Unsupported dataBits");

        // Stop bits 1 and 2 map to local codes 0 and 1.
        found = false;
        for (int i =0; i < jxStopBits.length;  i++)
            if (stopBits == jxStopBits[i]) {
                 jsp.setStopBits(jspStopBits[i]);
                 found = true;
            }
        if (!found)
           throw new  UnsupportedCommOperationException("Unsupported stopBits");

        // Parity values 0 to 4 are passed through unchanged because both tables are identical.
        found = false;
        for (int i =0; i < jxParity.length;  i++)
            if (parity == jxParity[i]) {     
                jsp.setParity(jspParity[i]);
                found = true;
           }
       if (!found)
           throw new  UnsupportedCommOperationException("Unsupported parity");
        reOpen(); 
    }

   // modem control lines
   private  String rightWayMsg = "The correct thing to do is to throw " +
     "an UnsupportedCommOperationException however Sun's API does not define " +
     "this. For source code compatability with Sun's API we can not do it the "+
     "correct way. You should contact Sun and encourage them to fix their API. " +
     "(We suggested they do this in early 1998)";
      
   /**
   * Sets the DTR (data terminal ready) line.
   */
   public void setDTR(boolean dtr) {
        // The software copy is updated even when the platform cannot set the line, so isDTR()
        // reports the requested state rather than the hardware state.
        softDTR = dtr;
        if ( !jsp.isSupported("setDTR")) {
             String  eMsg = "Warning: setting DTR is not supported on this " + 
                    "platform. " + rightWayMsg;
             System.out.println(eMsg);
             return;        
        }
       try {
            jsp.setDTR(dtr);
        } catch (IOException ex)  {
            throw new RuntimeException("setDTR failed");
        }
    }
    
    /**
     * Checks the current status of the DTR (data terminal ready) line.
     * The state is the local copy kept by setDTR().
     * @returns boolean true indicates that DTR is currently true
     */
    public boolean isDTR() {
        return softDTR;
    }
 
    /**
     *  Sets the RTS (request to send) line.
     */
    public void setRTS(boolean rts) {
        // As with DTR, softRTS records the request even when the line cannot be driven.
        softRTS = rts;
        if ( !jsp.isSupported("setRTS")) {
             String  eMsg = "Warning: setting RTS is not supported on this " + 
                    "platform. " + rightWayMsg;
            System.out.println(eMsg);
            return;         
        }
       try {
            jsp.setRTS(rts);
        } catch (IOException ex)  {
            throw new RuntimeException("setRTS failed");
        }
     }
     
   /** 
    *  Checks the current status of the RTS (request to send) line.
    * The state is the local copy kept by setRTS().
    * @returns boolean true indicates that RTS is currently true
    */
    public boolean isRTS() {
        return softRTS;
    }
       
   /** 
    * Checks the current status of the CTS (clear to send) line.
    * @return boolean true indicates that CTS is currently true
    */
    public boolean isCTS()  {
        try {
            return jsp.sigCTS();
        } catch (IOException ex)  {
            throw new RuntimeException("isCTS failed");
        }
    }

   /**
    * Checks the current status of the DSR (data set ready) line.
    * @return boolean true indicates that DSR is currently true
    */
    public boolean isDSR() {
        try {
            return jsp.sigDSR();
        } catch (IOException ex)  {
            throw new RuntimeException("isDSR failed");
        }
    }
    
   /**
    * Checks the current status of the RI (ring indicator) line.
    * @return boolean true indicates that RI is currently true
    */
    public boolean isRI() {
        try {
            return jsp.sigRing();
        } catch (IOException ex)  {
            throw new RuntimeException("isRI failed");
        }
    }
    
   /**
    * Checks the current status of the CD (carrier detect) line.
    * @return boolean true indicates that CD is currently true
    */
    public boolean isCD()  {
        try {
            return jsp.sigCD();
        } catch (IOException ex)  {
            throw new RuntimeException("isCD failed");
        }
    }

   /**
    * Add an EventListener to the SerialPort
    * @param lsnr SerialPortEventListener
    * @exception TooManyListenersException 
    */
    public void addEventListener(SerialPortEventListener lsnr)
                                 throws TooManyListenersException {
       seTask.addEventListener (lsnr);
    }

   /**
    * Remove the EventListener from the SerialPort
      */
    public void removeEventListener() {
       seTask.removeEventListener();
    }
    
   /**
    * Ask the SerialPort to notifyOnDataAvailable.
    * and generate a SerialPortEvent when data has arrived and is ready
    * to be read.
    * @param  enable
    */
    public void notifyOnDataAvailable (boolean enable) {
        seTask.setWatchEvent (SerialPortEvent.DATA_AVAILABLE, enable);
    }

  /**
   * Ask the SerialPort to notifyOnOutputEmpty.
   * @param enable
   */
    public void notifyOnOutputEmpty (boolean enable) {
        seTask.setWatchEvent (SerialPortEvent.OUTPUT_BUFFER_EMPTY, enable);
    }
    
  /**
   * Ask the SerialPort to notifyonCTS.
   * @param enable
   */
    public void notifyOnCTS(boolean enable) {
        seTask.setWatchEvent (SerialPortEvent.CTS, enable);
    }

  /**
   * Ask the SerialPort to notifyOnDSR.
   * @param enable
   */
    public void notifyOnDSR (boolean enable) {
        seTask.setWatchEvent (SerialPortEvent.DSR, enable);
    }

  /**
   * Ask the SerialPort to notifyOnRingIndicator.
   * @param enable
   */
    public void notifyOnRingIndicator (boolean enable) {
        seTask.setWatchEvent (SerialPortEvent.RI, enable);
    } 
    public void notifyOnCarrierDetect(boolean enable) {
        seTask.setWatchEvent (SerialPortEvent.CD, enable);
    }
    public void notifyOnOverrunError(boolean enable) {
        seTask.setWatchEvent (SerialPortEvent.OE, enable);
    }
    public void notifyOnParityError(boolean enable) {
        seTask.setWatchEvent (SerialPortEvent.PE, enable);
    } 
    public void notifyOnFramingError (boolean enable) {
        seTask.setWatchEvent (SerialPortEvent.FE, enable);
    }
    public void notifyOnBreakInterrupt (boolean enable) {
        seTask.setWatchEvent (SerialPortEvent.BI, enable);
    }
   /**
    *  Opens an InputStream to a SerialPort.
    */
    public InputStream getInputStream() throws IOException {
        return inpStream;
    }

  /**
   * Opens an OutputStream to a SerialPort.
   */
    public OutputStream getOutputStream()  throws IOException
    {
          return new SerOutputStream (jsp);
    }

  /**
   * Get the serial port name.
   * @return  port name
   */
    public String getName()
    {
          return (jsp.getPortName());
    }
    
   /**
    * Closes an opened serial port connection which was  made with CommPortIdentifier.open().
    */
    public void close() {  
	try {
	    if (seTask != null)
                seTask.abort();
            // On EPOC the close waits for the event task to finish, up to the larger of the Tx and
            // Rx timeouts plus 5000 ms.
            if (osName.equals("EPOC")) {                 
                int timeout = jsp.getTimeoutTx();
                int timeout2 = jsp.getTimeoutRx();
                if (timeout > timeout2) timeout2 = timeout;
                seTask.join(timeout2 + 5000);
            }  
	    if (jsp != null) {
			jsp.close();
        }
            // Cleared after close, so a later addEventListener, notifyOn call or reOpen will fail
            // with a NullPointerException.
            seTask = null;
	    super.close();
	    portOpen = false;
	}  catch (Exception ex)  {
            ex.printStackTrace();
            throw new RuntimeException(getClass().getName() + 
		": Close failed: " + ex.getMessage());
	}
    }

   /**
    *  Set the size of the input buffer.
    * @param size buffer size in bytes. 
    */
    public void setInputBufferSize(int size) {
        // A new receive buffer size is applied by reopening the port.
        cfg.setRxLen(size);
        reOpen();
    }

   /**
    * Get the size of the input buffer.
    * @return buffer size in bytes. 
    */
    public int getInputBufferSize() {
        return cfg.getRxLen();
    }

   /**
    *  Set the size of the local serial port output buffer.
    * @param size buffer size in bytes. 
    */
    public void setOutputBufferSize(int size) {
       // A new transmit buffer size is applied by reopening the port.
       cfg.setTxLen(size);
       reOpen();
    }
  
   /**
    * Get the size of the local serial port output buffer.
    * @return buffer size in bytes. 
    */
    public int getOutputBufferSize() {
        return cfg.getTxLen();
    }
    
   /**
    * Reopen the serial port so that changed settings take effect,
    * restoring DTR and RTS afterwards.
    */
    public void reOpen() {
         try {
             boolean dtr = isDTR();
             boolean rts = false;
             // While handshake mode 2 is set, RTS is left off after the reset even if softRTS is
             // true; mode 2 is what the single-value style below uses for XON/XOFF.
             if (jsp.getHandshake() != 2)
                rts = isRTS();
             // The event task is paused before reset() so it does not poll jsp while the port is
             // being reopened, and endPause() resumes it only after DTR and RTS are restored.
             seTask.begPause();             
             // Default wait of 3000 ms for the event task to reach its pause; on EPOC the larger
             // of the Tx and Rx timeouts plus 5000 ms is used instead, e.g. Tx 2000 and Rx 4000
             // give 9000.
             int timeout = 3000;
             if (osName.equals("EPOC")) {                 
                int timeout1 = jsp.getTimeoutTx();
                int timeout2 = jsp.getTimeoutRx();
                if (timeout1 > timeout2)
                    timeout2 = timeout1;
                timeout = timeout2 + 5000;
            }
            seTask.waitPause(timeout);
            // Settings written to jsp or cfg take effect only here, which is why every setter that
            // changes the line configuration ends with reOpen().
            jsp.reset();
            // The reset may drop the modem lines, so the saved copies are written back; DTR is
            // always rewritten, RTS only when it was on.
            setDTR (dtr);
            if (rts) setRTS (true);           
            seTask.endPause();           
        } catch (Exception ex) {
            ex.printStackTrace();
            if (seTask != null) seTask.endPause();
            throw new RuntimeException("reOpen failed: " + ex.getMessage());
       }
    }
      
     /**
      * Stops the background event task.
      */
     protected void finalize() { 
            // Fails with a NullPointerException if close() has already cleared seTask.
            seTask.abort();
     }  
     
    /**
     * Creates a textual representation of the SerialPort
     * @return String
     */
    public String toString()  {
      StringBuffer sb = new StringBuffer(getClass().getName());
      sb.append("[");   
      sb.append("]");
      return  sb.toString();
    }
 
   // Receive Threshold
    /**
     * Enables the receive threshold.
     * @param thresh threshold value in bytes
     */
    public void enableReceiveThreshold(int thresh) {
       inpStream.setRcvThreshold(thresh);
    }
    
    /**
     * Disables the receive threshold.
     */
    public void disableReceiveThreshold() {
       // A threshold of 1 counts as disabled; isReceiveThresholdEnabled() is true only above 1.
       inpStream.setRcvThreshold(1);
    }
    
   /**
    * Returns true if the receive threshold is enabled.
    * @return true if the threshold is greater than 1
    */
    public boolean isReceiveThresholdEnabled() {
        if (inpStream.getRcvThreshold() > 1)
           return true;
        return false;
    }
  
   /** 
    *  Gets the current threshold value.
    * @return receive threshold value in bytes
    */
    public int getReceiveThreshold() {
        return inpStream.getRcvThreshold();
    }
    
   // Receive Timeout
   /** 
    * Enables read timeout for the InputStream.
    * @param thresh read timeout threshold value in milliseconds
    */
    public void enableReceiveTimeout(int thresh) {
        inpStream.setRcvTimeout(thresh);
    }

   /**
    * Disables the receive timeout.
    */
    public void disableReceiveTimeout() {
        // A timeout of 0 counts as disabled.
        inpStream.setRcvTimeout(0);
    }

   /**
    * Returns true is read  timeout is enabled
    * @return boolean true if enabled
    */
    public boolean isReceiveTimeoutEnabled() {
        if (inpStream.getRcvTimeout() > 0)
            return true;
        return false;
    }

   /**
    * Gets the current read timeout threshold.
    * @return read timeout threshold in milliseconds
    */
    public int  getReceiveTimeout() {
       return inpStream.getRcvTimeout();
    }
    
   /**
    * Enables input byte framing for InputStream.
    * @param delim framing byte
    */
    public void enableReceiveFraming(int delim) {
        inpStream.setRcvFrameChar(delim);
    }
 
   /**
    * Disables input byte framing.
    */
    public void disableReceiveFraming() {
        // A framing character of -1 counts as disabled, so any byte value 0 to 255 can be a
        // delimiter.
        inpStream.setRcvFrameChar(-1);
    }
  
   /**
    *  Returns true if input byte framing is enabled.
    */
    public boolean isReceiveFramingEnabled() {
        if (inpStream.getRcvFrameChar() != -1)
            return true;
        return false;
    }

   /**
    * Gets the current byte framing delimiter.
    * @return byte framing character
    */
    public int  getReceiveFramingByte() {
      return inpStream.getRcvFrameChar();
    }

   /**
    * Set the callback object to which <TT>statusMsg()</TT> messages are sent.
    */
    public void setStatusAcceptor(StatusAcceptor sa) {
        // The acceptor is kept here and also handed to the event task while it exists.
        this.sa = sa;
        if (seTask != null)
            seTask.setStatusAcceptor(sa);
     }
    
    /**
     * Set the background thread pause time in milliseconds.
     * @param msecPeriod
     */
    public void setCheckInterval(int msecPeriod)
    {
        // The check period is ignored once the port is closed.
        if (seTask != null)
            seTask.setCheckPeriod(msecPeriod);
    }    
}
