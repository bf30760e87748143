package com.bt.util.logging;

import java.util.Date;

/**
 * This class is an implementation of the Logging Driver.
 * The following format is implemented.<BR>
 * <table border=1>
 * <tr><td>L:RECORD</td><td></tr>
 * <tr><td>L:EPOCH</td><td></tr>
 * <tr><td>L:DATE</td><td></tr>
 * <tr><td>L:TIME</td><td></tr>
 * <tr><td>L:HOST</td><td></tr>
 * <tr><td>L:IP</td><td></tr>
 * <tr><td>L:SERVER</td><td></tr>  
 * <tr><td>L:PORT</td><td></tr>  
 * <tr><td>L:MESSAGEID</td><td></tr>
 * <tr><td>L:CATEGORY</td><td></tr>
 * <tr><td>L:SEVERITY</td><td></tr>
 * <tr><td>L:PCK</td><td></tr>
 * <tr><td>L:CALLER_ID</td><td></tr>
 * <tr><td>L:TEXT</td><td></tr>
 * <tr><td>L:API_VER</td><td></tr>
 * <tr><td>L:LOCATION</td><td></tr>
 * </table>
 */
public class XML2FileLogDriver extends XMLFileLogDriver {

	/**
	 * Build the Log Entry
	 */
	public String buildLogString(LogEntry anEntry, ILogMessage logMessage) {

		// Elements are written in a fixed order matching the class table. Changing the order
		// changes the record format.
		StringBuffer l = new StringBuffer();

		// START TAG
		//
		l.append("<L:RECORD>");
			   
		// EPOCH Time and Date
		//
		Date now = null;
		// One epoch value drives EPOCH, DATE and TIME, so the three always agree.
		String epoch = logMessage.getEpoch();
		now = dateFromEpoch(epoch);
		l.append("<L:EPOCH>" + epoch + "</L:EPOCH>");

		// DATE
		//
		l.append("<L:DATE>" + formatDateYYYYMMDD(now) + "</L:DATE>");

		// TIME
		//
		l.append("<L:TIME>" + formatTimeHHMMSSMMM(now) + "</L:TIME>");

		// MACHINE
		//
		l.append("<L:HOST>" + XMLEscape(logMessage.getMachineName()) + "</L:HOST>");

		// IP ADDRESS
		//
		l.append("<L:IP>" + XMLEscape(logMessage.getServerAddress()) + "</L:IP>");
		
		// SERVER NAME
		//
		l.append("<L:SERVER>" + XMLEscape(logMessage.getServerName()) + "</L:SERVER>");
		
		// SERVER PORT
		//
		l.append("<L:PORT>" + XMLEscape(logMessage.getServerPort()) + "</L:PORT>");

		// UMI
		//
		l.append("<L:MESSAGEID>" + XMLEscape(logMessage.getUMI()) + "</L:MESSAGEID>");

		// CATEGORY
		//
		l.append("<L:CATEGORY>");
		// PS and PE are written as the ids of PSI and PEI. All other categories use their own
		// escaped id.
		if (anEntry.getCategory() == LogCategory.PS) {
			l.append(LogCategory.PSI.getId());
		} else if (anEntry.getCategory() == LogCategory.PE) {
			l.append(LogCategory.PEI.getId());
		} else {
			l.append(XMLEscape(anEntry.getCategory().getId()));
		}
		l.append("</L:CATEGORY>");
		
		// SEVERITY
		//
		l.append("<L:SEVERITY>" + anEntry.getSeverity().toString() + "</L:SEVERITY>");		

		// PCK
		// 
		String PCK = logMessage.getPCK();
		// When there is no PCK the element is omitted entirely, unlike the other elements.
		if (PCK != null) {
			 l.append("<L:PCK>");
			 l.append(XMLEscape(PCK));
			 l.append("</L:PCK>");
		}
		
		// CALLER ID
		//
		l.append("<L:CALLER_ID>" + XMLEscape(logMessage.getCallerID()) + "</L:CALLER_ID>");
		
		// TEXT
		//
		// particular fields in use
        // TRANS_STATUS=FAILED;
        // TRANS_STATUS=ABORTED;
		l.append("<L:TEXT>");
		// A failed or aborted status replaces the message text completely. Failed takes precedence
		// over aborted.
		if (logMessage.isFailed()) {
			l.append("TRANS_STATUS=FAILED;");
		} else if (logMessage.isAborted()) {
			l.append("TRANS_STATUS=ABORTED;");			
		} else {
			// Empty texts count as absent. " : " is written only between two non-empty texts.
			String text1 = anEntry.getMessage();
			if (text1 != null && text1.equals("")) text1 = null;
			String text2 = logMessage.getText();
			if (text2 != null && text2.equals("")) text2 = null;
			if (text1 != null) {
				l.append(XMLEscape(text1));
			}
			if (text1 != null && text2 != null) {
				l.append(" : ");
			}
			if (text2 != null) {
				l.append(XMLEscape(text2));
			}
		}
		l.append("</L:TEXT>");		
		
		// API_VER
		//
		l.append("<L:API_VER>" + XMLEscape(logMessage.getAPIName()) + " " + LoggingFramework.VERSION + "</L:API_VER>");		
		
		// LOCATION
		//
		l.append("<L:LOCATION>");
		l.append(XMLEscape(logMessage.getLocation()));
		l.append("</L:LOCATION>");
		
		// END TAG
		//
		l.append("</L:RECORD>");
		
		return l.toString();
		
	}
	
}
