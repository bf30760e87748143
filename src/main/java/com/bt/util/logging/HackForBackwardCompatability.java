package com.bt.util.logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A class to provide backwards compatibility with message handlers written against older logging interfaces.
 */
public class HackForBackwardCompatability implements IHackForBackwardCompatability { 
	
	/**
	 * Tries log(LogMessage), then log(ClientLoggerDetails), then log(String, String,
	 * E2ETransaction). The first one found is invoked, and failures from the older steps also land
	 * in the catches below.
	 */
	public void log(
		E2ETransaction E2ETx,
		IMessageHandler messageHandler,
		ILogMessage logMessage,
		AbstractMethodError AMEx)
	{
		try {
			Method m = null;
			
			//Try a log(LogMessage) method
			try {
			    // getMethod finds public methods only, with exactly this parameter type.
			    m = messageHandler.getClass().getMethod("log", new Class[] { 
			        LogMessage.class
			    });
			} catch (NoSuchMethodException e) {
			    //Ignore this - try the older interfaces instead
			}

			if (m == null) { //No log(LogMessage) method
				tryPre_V3_2_6_0_Interface(E2ETx, messageHandler, logMessage, AMEx);
				return;
			}

			//Allow invocation on handler classes that are not public
			m.setAccessible(true); 
							
			// logMessage must be a LogMessage here; otherwise invoke throws
			// IllegalArgumentException, which is not caught.
			m.invoke(messageHandler, logMessage);
		} catch (IllegalAccessException e) {
			// Access failures and checked exceptions from the handler both resurface as the
			// original AbstractMethodError. Unchecked causes are rethrown as they are.
			throw AMEx;
		} catch (InvocationTargetException e) {
			// the handler's own failure, not a missing method
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
			if (e.getCause() instanceof Error) throw (Error)e.getCause();
			throw AMEx;
		}
	}
	
	/**
	 * For message handlers predating V3.2.6.0 that provide log(ClientLoggerDetails)
	 */
	private void tryPre_V3_2_6_0_Interface(E2ETransaction E2ETx, IMessageHandler messageHandler, ILogMessage logMessage, AbstractMethodError AMEx) 
    	throws IllegalAccessException, InvocationTargetException
	{
		Method m = null;
				
		//Try a log(ClientLoggerDetails) method
		try {
		    m = messageHandler.getClass().getMethod("log", new Class[] { 
                ClientLoggerDetails.class
            });
		} catch (NoSuchMethodException e) {
		    //Ignore this - try the oldest interface instead
		}
		
		if (m == null) { //No log(ClientLoggerDetails) method
			tryPre_V1_0_0_0_Interface(E2ETx, messageHandler, logMessage, AMEx);
			return;
		}
		
		//Allow invocation on handler classes that are not public
		m.setAccessible(true); 
		
		// Needs logMessage to be a LogMessage; any other ILogMessage fails the cast.
		ClientLoggerDetails cld = new ClientLoggerDetails((LogMessage)logMessage);	
		m.invoke(messageHandler, cld);	
	}
	
	/**
	 * For message handlers predating V1.0.0.0 that provide log(String, String, E2ETransaction)
	 */
	private void tryPre_V1_0_0_0_Interface(E2ETransaction E2ETx, IMessageHandler messageHandler, ILogMessage logMessage, AbstractMethodError AMEx) 
		throws IllegalAccessException, InvocationTargetException
	{
		Method m = null;
				
		//Try a log(String, String, E2ETransaction) method
		try {
		    m = messageHandler.getClass().getMethod("log", new Class[] { 
		        String.class, 
		        String.class, 
		        E2ETransaction.class 
		    });
		} catch (NoSuchMethodException e) {
		    //No known interface matches - rethrow the original error
		    throw AMEx;
		}
		
		//Allow invocation on handler classes that are not public
		m.setAccessible(true); 
		// Only the UMI and text reach these handlers; the other fields are dropped.
		m.invoke(messageHandler, logMessage.getUMI(), logMessage.getText(), E2ETx);	
	}
}
