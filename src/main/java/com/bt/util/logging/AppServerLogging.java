package com.bt.util.logging;

/** This is a way for any application to supply the means for the logging framework to log error messages.
 *  Any class which implements this interface can be used by the LoggingFramework (as specified in the property appServerLogClassName) to provide logging facilities to an application.
 * */
public interface AppServerLogging
{
	/** Write the details of an error to some log file.
	 * @param s log entry
	 */	
	public void log(String s);
	/** Write details of an aspect of the application to some log file.
	 * Lesser importance than error messages. 
	 * @param s log entry
	 */	
	public void info(String s);
}
