package com.bt.oracle.logging;

import com.bt.util.logging.ApplicationServer;
import com.bt.util.logging.DefaultAppServerClass;
import com.bt.util.logging.IApplicationServer;
import com.bt.util.logging.LogCategory;
import com.bt.util.logging.LogDirector;
import com.bt.util.logging.LogEntry;
import com.bt.util.logging.LogMessage;
import com.bt.util.logging.LogSeverity;
import com.bt.util.logging.LoggingException;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Struct;
import java.sql.Types;
import java.util.Date;
import java.util.Hashtable;

/**
 * This is a background thread which polls a call to
 * E2eTransactionListener.getAppServerLogInfo and logs any info which
 * has been returned.
 */
public class BPTMOracleAppServerLoggingThread extends BPTMOracleLoggingThread {
	// These are stored in the class, rather than the method because they need
	// to be visible to the anonymous class bespokeAppServer, which in turn needs
	// to know values set up in the polling loop.
	private String epoch;
	private String location;

	/**
	 * Package-private.
	 */
	BPTMOracleAppServerLoggingThread(Hashtable messageHandlers, Connection connection) {
		super(messageHandlers, connection);
	}

	public void run() {
		if (debug) DEBUG("run()");

		// Get statements to call E2ETransactionListener 
		try {
			// Prepared once and reused on every pass of the polling loop.
			cs = connection.prepareCall("{?=call E2ETransactionListener.getAppServerLogInfo()}");
			cs.registerOutParameter(1, Types.STRUCT, "E2EGETAPPSERVERLOGINFOTYPE");
		} catch (Exception e){
			// A standalone listener exits the JVM with status 1. Otherwise the connection is
			// closed and the thread ends.
			pll.err("AppServerStartupError", "Can't start app server listener thread - prepare statement failed",e);
			if (standaloneListener) {
				pll.err("StandaloneListenerExit", "");
				System.exit(1);
			}
			try {
				connection.close();
			} catch (Exception ce) {
			}
			return;
		}

		// Bespoke app server class, used for logging with specific
		// timestamps and other details.
		IApplicationServer bespokeAppServer = new DefaultAppServerClass() {
			// Location, epoch and instance details come from the outer fields set for the current
			// row. The location argument is not read.
			protected void writeLog(String UMI, LogCategory cat, LogSeverity sev, String message, String location) {

				// Log the message
				LogEntry le = new LogEntry("LF", cat, sev, null);
				LogMessage logMessage = new LogMessage();

				//Build the LogMessage
				logMessage.setUMI(UMI);
				logMessage.setText(message);
				// Strip any CR/LFs from the location string, thereby converting
				// the location string to a single line.
				logMessage.setLocation(BPTMOracleAppServerLoggingThread.this.location.replace('\n', ' ').replace('\r', ' '));
				logMessage.setMachineName(BPTMOracleAppServerLoggingThread.this.oracleInstanceHostName);
				logMessage.setServerName(BPTMOracleAppServerLoggingThread.this.oracleInstanceName);
				logMessage.setServerAddress(BPTMOracleAppServerLoggingThread.this.oracleInstanceIPAddress);
				logMessage.setServerPort("UNKNOWN");
				logMessage.setEpoch(BPTMOracleAppServerLoggingThread.this.epoch);
				logMessage.setAPIName("BPTM Oracle API");

				try {
					LogDirector.log(le, logMessage);
				} finally {
					// Runs even when LogDirector.log throws.
					LogMessage.clearCurrentMessage();
				}
			}
			protected void fallbackInfo(String s) {
				int len = BPTMOracleAppServerLoggingThread.this.epoch.length();
				// Drops the fourth character from the end: "1234567890.123" becomes
				// "1234567890123" ms. The epoch needs at least four characters and exactly three
				// digits after the separator, or substring or parseLong throws.
				String epoch = BPTMOracleAppServerLoggingThread.this.epoch.substring(0, len-4) + BPTMOracleAppServerLoggingThread.this.epoch.substring(len-3); // discard decimal (or comma)
				ApplicationServer.getInstance().info("FROM DB '" + BPTMOracleAppServerLoggingThread.this.oracleInstanceName + "' " + "ON HOST '" + BPTMOracleAppServerLoggingThread.this.oracleInstanceHostName + " (" + BPTMOracleAppServerLoggingThread.this.oracleInstanceIPAddress + ") ON " + new Date(Long.parseLong(epoch)).toString() + ": " + s);
			}
			protected void fallbackLog(String s) {
				int len = BPTMOracleAppServerLoggingThread.this.epoch.length();
				String epoch = BPTMOracleAppServerLoggingThread.this.epoch.substring(0, len-4) + BPTMOracleAppServerLoggingThread.this.epoch.substring(len-3); // discard decimal (or comma)
				ApplicationServer.getInstance().log("FROM DB '" + BPTMOracleAppServerLoggingThread.this.oracleInstanceName + "' " + "ON HOST '" + BPTMOracleAppServerLoggingThread.this.oracleInstanceHostName + " (" + BPTMOracleAppServerLoggingThread.this.oracleInstanceIPAddress + ") ON " + new Date(Long.parseLong(epoch)).toString() + ": " + s + " Oracle location: " + BPTMOracleAppServerLoggingThread.this.location.replace('\n', ' ').replace('\r', ' '));
			}
		};

		try {
			getOracleInstanceDetails();

			// Log initial message.
			writeInitMsg("AppServer Listener Started");

			// Infinite loop calling the stored procedure
			// getAppServerLogInfo() and logging each item it returns.
			while (true) {
				// The loop itself never sleeps between calls.
				cs.execute();

				// Extract the struct returned by the procedure.
				Struct struct = (Struct) cs.getObject(1);
				Object[] attributes = struct.getAttributes();

				// Any non-zero code ends the thread through the catch below.
				int returnCode = ((BigDecimal) attributes[0]).intValue();
				if (returnCode != 0) {
					throw new LoggingException("ERROR RETURNED FROM E2ETRANSACTIONLISTENER.GETAPPSERVERLOGINFO: " + "Return code=" + returnCode);
				}

				// Extract the arraylist
				Array logList = (Array) attributes[1];

				// Extract the array
				Object[] logArray = (Object[]) logList.getArray();

				// Iterate over the array
				for (int i = 0; i < logArray.length; i++) {
					// Row attributes in order are method, message, epoch and location. epoch and
					// location are stored in fields so the bespokeAppServer callbacks see this
					// row's values.
					struct = (Struct) logArray[i];
					attributes = struct.getAttributes();
					String method = (String) attributes[0];
					String message = (String) attributes[1];
					epoch = (String) attributes[2];
					location = (String) attributes[3];

					// Use the bespoke app server class so that we can
					// change the timestamp in the generated message.
					if (method.equals("info")) {
						synchronized (ApplicationServer.getInstance()) {
							bespokeAppServer.info(message);
						}
					} else if (method.equals("log")) {
						synchronized (ApplicationServer.getInstance()){
							bespokeAppServer.log(message);
						}
					} else if (method.equals("pipe")) {
						LogMessage logMessage = new LogMessage();
						logMessage.setMachineName(oracleInstanceHostName);
						logMessage.setServerName(oracleInstanceName);
						logMessage.setServerAddress(oracleInstanceIPAddress);
						logMessage.setServerPort("UNKNOWN");
						logMessage.setEpoch(epoch);
						logMessage.setAPIName("BPTM Oracle API");
						pll.err(logMessage, "PipeError", message, location);
					} else {
						// An unknown method is logged rather than thrown, so polling continues.
						message = "Unknown app server method '" + method + "' in call to Oracle app server thread. " + "Message is '" + message + "'.";
						bespokeAppServer.log(message);
					}

				} // end of for loop 

			} // end of infinite loop

		} catch (Exception e) {
			// Log the exception.
			pll.err("AppServerExit", "App server listener thread exit due to an exception", e);
			// System.exit does not return, so the finally block below never runs on this path.
			if (standaloneListener) {
				pll.err("StandaloneListenerExit", "");
				System.exit(1);
			}
		} finally {
			// Abandon gracefully
			closeQuietly(cs);
			// Close failures are ignored so that closing the connection cannot raise a second
			// exception.
			try {
				connection.close();
			} catch (Exception e) {
			}
		}

	} // end of run

}
