package com.bt.util.logging;

import java.util.Date;

/**
 * This class is an implementation of a Logging Driver.<BR>
 * This Log Driver Implements it's Primary Log Entry Published
 * on <I>ILogDriver</I>
 * @see ILogDriver
 */
public class StubLogDriver extends GenericLogDriver {
	
	/**
	 * The property is ignored, so there is nothing to configure.
	 */
	public void init(String aProperty)  {
	}
	
	public void log(LogEntry anEntry, ILogMessage logMessage) {
		// Need to show basic fields in the logging, and some text.
		Date timestamp = dateFromEpoch(logMessage.getEpoch());
		// Empty texts count as absent. " : " appears only when both are present, so "a" and ""
		// print just "a".
		String text1 = anEntry.getMessage();
		if (text1 != null && text1.equals("")) text1 = null;
	   	String text2 = logMessage.getText();
	   	if (text2 != null && text2.equals("")) text2 = null;
	   	String text;
	   	if (text1 != null && text2 != null) {
	   		text = text1 + " : " + text2;
	   	}else if (text1 != null) {
	   		text = text1;
	   	}else if (text2 != null) {
	   		text = text2;
	   	}else {
	   		text = "";
	   	}
		System.out.println("BPTM: " + timestamp.toString() + ": STUB: " + logMessage.getUMI() + " " + text);
	}
	
	public void resetDriver() {}
}
