package com.bt.util.logging;

/**
 * A log driver that discards every entry.
 */
public class NullLogDriver extends GenericLogDriver
{
	/**
	 * get a null logdriver instance
	 */
	public NullLogDriver() {}
	/**
	 * Log nothing please.
	 */
	public void log(com.bt.util.logging.LogEntry anEntry, com.bt.util.logging.ILogMessage logMessage) {}
}
