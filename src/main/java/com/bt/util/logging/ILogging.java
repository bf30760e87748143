package com.bt.util.logging;

/*
	  * Logging interface 
	  */
public interface ILogging {

	/*
	 * For backwards compatability. Back in the early days IProcLogging and
	 * ILogMsgHandler contained the logging methods which are now deprecated
	 *
	 * 'Category' and 'message' are concatenated together
	 * and logged in one string.
	 */
	void log(String UMI, String category, PCK pck, String message);

}
