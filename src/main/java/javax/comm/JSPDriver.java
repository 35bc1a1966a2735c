/*
 * Default serial driver. At initialization it asks SerialPortLocal for the available port names
 * and registers each one as a serial port with a null driver, which resolves to this default one.
 * getCommPort opens a SerialPortImpl for serial requests and returns null otherwise, keeping an
 * IOException's message for getLastErrMsg.
 */
package javax.comm;

import Serialio.SerialPortLocal;

import java.io.IOException;
import java.util.Vector;

public class JSPDriver implements CommDriver 
{
	private Vector portList;
	String          errMsg;

	JSPDriver(Vector portList) 
	{
		this.portList  = portList;
	}
	
	public String getLastErrMsg() 
	{
		return errMsg;
	}
	
	public void initialize() 
	{
		System.out.println("javax.comm.SerialPort implementation: version 3.8" + "\r\n" + 
			"Copyright (c) 1998-2009 portvendor.example, All Rights Reserved."); 
		String[] list;
		try 
		{
			list = SerialPortLocal.getPortList();
		}
		catch (IOException e) 
		{
			// If listing fails, a single placeholder entry stands in for the list and is
			// registered like a real port name.
			list = new String[1];
			list[0] = "No List";
			e.printStackTrace();
		}
        for (int i = 0; i < list.length; i++) 
        {
        	CommPortIdentifier.addPortName(list[i], CommPortIdentifier.PORT_SERIAL, null);
        }
    }
    
    public CommPort getCommPort(String name, int type) 
    {
    	CommPort cp = null;
  
        if (type != CommPortIdentifier.PORT_SERIAL) 
        {
        	System.out.println(this.getClass().getName() + " only supports serial ports");
        }
	    else 
	    {
	        try 
	        {
                cp = new SerialPortImpl(name); 
			} 
			catch (IOException e) 
			{
				errMsg = e.getMessage();
			}
		}
		return cp;
	}
}
