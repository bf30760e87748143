/*
 * Builds one XML log record string with "L:"-prefixed elements from a log entry and its message,
 * appending fields in a fixed order into a single buffer. It relies on the XMLEscape, date and
 * time helpers it calls, escaping free-text values and leaving the epoch, severity and status
 * words unescaped. Optional elements (APP_CONTEXT, STATUS, RETRY, TIER) are written only when
 * their conditions hold, and the record always ends with a version element.
 */
package com.bt.util.logging;

import java.util.Date;

public class XML3FileLogDriver extends XML2FileLogDriver
{
	/**
	 * Escaped once at class load; the leading space separates the version from the API name when
	 * both are joined into API_VER below.
	 */
	private static final String ESCAPED_API_VERSION = XMLEscape(" " + LoggingFramework.VERSION);
	private static final String RECORD_VERSION = "3.1";

	public String buildLogString(LogEntry anEntry, ILogMessage logMessage)
	{
		StringBuffer l = new StringBuffer();

		l.append("<L:RECORD>");
		String epoch = logMessage.getEpoch();
		// The epoch is parsed once so that DATE and TIME describe the same instant as the EPOCH
		// element.
		Date now = dateFromEpoch(epoch);
		l.append("<L:EPOCH>" + epoch + "</L:EPOCH>");
		l.append("<L:DATE>" + formatDateYYYYMMDD(now) + "</L:DATE>");
		l.append("<L:TIME>" + formatTimeHHMMSSMMM(now) + "</L:TIME>");
		l.append("<L:HOST>" + XMLEscape(logMessage.getMachineName()) + "</L:HOST>");
		l.append("<L:IP>" + XMLEscape(logMessage.getServerAddress()) + "</L:IP>");
		l.append("<L:SERVER>" + XMLEscape(logMessage.getServerName()) + "</L:SERVER>");
		l.append("<L:PORT>" + XMLEscape(logMessage.getServerPort()) + "</L:PORT>");
		l.append("<L:MESSAGEID>" + XMLEscape(logMessage.getUMI()) + "</L:MESSAGEID>");
		l.append("<L:CATEGORY>" + XMLEscape(anEntry.getCategory().getId()) + "</L:CATEGORY>");
		l.append("<L:SEVERITY>" + anEntry.getSeverity().toString() + "</L:SEVERITY>");

		//Start the end-to-end data section now
		l.append("<L:E2EDATA>");

		//E2E data
		l.append(XMLEscape(logMessage.getE2EData()));

		//Done with end-to-end data
		l.append("</L:E2EDATA>");

		//the text field
		//check for empties
		String text1 = anEntry.getMessage();
		// Empty strings count as absent, so the " : " separator only appears between two non-empty
		// parts: message "A" with text "" gives "A", while "A" and "B" give "A : B".
		if (text1 != null && text1.equals(""))
			text1 = null;
		String text2 = logMessage.getText();
		if (text2 != null && text2.equals(""))
			text2 = null;

		//<L:TEXT>
		l.append("<L:TEXT>");

		if (text1 != null)
			l.append(XMLEscape(text1));
		if (text1 != null && text2 != null)
		   l.append(" : ");
		if (text2 != null)
			l.append(XMLEscape(text2));

		//</L:TEXT>
		l.append("</L:TEXT>");

		String appContext = logMessage.getAppContext();
		// A null context omits the element entirely, but an empty string still produces an empty
		// APP_CONTEXT element.
		if (appContext != null)
		{
			//<L:APP_CONTEXT>
			l.append("<L:APP_CONTEXT>");

			l.append(XMLEscape(appContext));

			//</L:APP_CONTEXT>
			l.append("</L:APP_CONTEXT>");
		}

		l.append("<L:API_VER>" + XMLEscape(logMessage.getAPIName()) + ESCAPED_API_VERSION + "</L:API_VER>");

		l.append("<L:LOCATION>");
		l.append(XMLEscape(logMessage.getLocation()));
		l.append("</L:LOCATION>");

		//Only create a STATUS element if it is on an END message
		if (logMessage.isEndOutboundMsg() || logMessage.isEndInboundMsg())
		{
			l.append("<L:STATUS>");

			// Aborted is tested before failed, so a message flagged as both reports ABORTED.
			if (logMessage.isAborted())
				l.append("ABORTED");
			else if (logMessage.isFailed())
				l.append("FAILED");
			else
				l.append("OK");

			l.append("</L:STATUS>");
		}

		//RETRY
		if (logMessage.isRetry())
			l.append("<L:RETRY />");

		//TIER
		String tier = logMessage.getTier();
		// Like the context, a null tier omits the element, while an empty tier yields an empty
		// one.
		if (tier != null)
		{
			l.append("<L:TIER>");

			l.append(XMLEscape(tier));

			l.append("</L:TIER>");
		}

		l.append("<L:RECORD_VER>" + RECORD_VERSION + "</L:RECORD_VER>");

		//Close the record
		l.append("</L:RECORD>");

		return l.toString();
	}
}
