package com.bt.util.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This mandatory class is inherited by all logging drivers
 *
 */
public abstract class GenericLogDriver {

    /**
     * Null until setLogArgs runs, so init() may pass null to init(String).
     */
    private String driverArgs = null;

    /**
     * the following boolean is set internally
     * when 'setLogArgs' (or 'init') is called
     */
    protected boolean hasLFAUDITOrLFERRORMapping;

    /**
     * Main log method needing to be overwritten
     */
    public abstract void log(LogEntry entry, ILogMessage message);

    /**
     * Something (e.g. socket) went wrong.  
     * Do anything (null by default)
     */
    public void resetDriver() {
    }

    /**
     * Initialise with passed in Args.  (default empty method)
     */
    public void init(String logargs) {
    }

    /**
     * Initalise with logargs saved from set or instantiation
     */
    public void init() {
        init(driverArgs);
    }

    /**
     * @return Logging Driver arguments
     */
    public String getLogArgs() {
        return driverArgs;
    }

    /**
     * Sets the Logging Driver arguments
     * @param args Logging Driver arguments
     */
    public void setLogArgs(String args) {
        // E.g. "true,host,99" sets the flag and leaves "host,99". "true" alone sets it and leaves
        // "". Any other comma-free value clears the flag and drops everything. Matching is
        // case-sensitive.
        if (args == null) {
            args = "";
        }

        int separatorPos = args.indexOf(",");
        if (separatorPos == -1) {
            hasLFAUDITOrLFERRORMapping = (args.equals("true")); // backwards-compatible support for boolean 1st arg
            driverArgs = "";
        } else {
            hasLFAUDITOrLFERRORMapping = (args.startsWith("true,")); // 1st comma-delimited arg is boolean
            driverArgs = args.substring(separatorPos+1); // chop off 1st arg
        }
    }

    /**
    * @return Date object for number of seconds (+.nnn milliseconds)
    * since epoch (01 January 1970 GMT).
    * e.g. "948293472.001"
    */
	protected static Date dateFromEpoch(String epochTime) {
		long millis; 
		int millisFrac = 0;
		// epochTime must not be null; a null would fail here, outside the catch.
		int decimalPointPos = epochTime.indexOf(".");

		try {
			if (decimalPointPos > -1) {
				// Digits after the point are added as whole milliseconds: "948293472.001" gives
				// 948293472001, but ".5" adds 5, not 500.
				millisFrac = Integer.parseInt(epochTime.substring(decimalPointPos + 1));
				millis = Long.parseLong(epochTime.substring(0, decimalPointPos));
				millis = (millis * 1000) + millisFrac;
			} else {
				millis = Long.parseLong(epochTime);
				millis = (millis * 1000);
			}
		} catch (NumberFormatException e) {
			// Unparseable input is reported and replaced by the current time rather than failing
			// the log call.
			ApplicationServer.getInstance().log(
					"Reading Epoch time (" + epochTime + "), " +
					"will use local time");
			return new Date();
		}

		return new Date(millis);
	}

	private SimpleDateFormat formatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");

    protected String formatDateYYYYMMDD(Date dateToFormat) {
		String formatted;
		// SimpleDateFormat is not thread-safe, so each formatter is locked while in use. Formats
		// use the JVM default time zone.
		synchronized (formatYYYYMMDD) {
			formatted = formatYYYYMMDD.format(dateToFormat);
		}
		return formatted;
	}

	private SimpleDateFormat formatHHMMSSMMM = new SimpleDateFormat("HH:mm:ss.SSS");

	protected String formatTimeHHMMSSMMM(Date dateToFormat) {
		String formatted;
		synchronized (formatHHMMSSMMM) {
			formatted = formatHHMMSSMMM.format(dateToFormat);
		}
		return formatted;
	}
	
	private SimpleDateFormat formatYYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss");

	protected String formatDateYYYYMMDDHHMMSS(Date dateToFormat) {
		String formatted;
		synchronized (formatYYYYMMDDHHMMSS) {
			formatted = formatYYYYMMDDHHMMSS.format(dateToFormat);
		}
		return formatted;
	}

    /**
     * For debugging
     */
    public static void main(String[] args) {
		GenericLogDriver gd = new GenericLogDriver() {
			public void log(LogEntry anEntry, ILogMessage logMessage) {	}
		};
		System.out.println("formatDateYYYYMMDD(new Date())=" + gd.formatDateYYYYMMDD(new Date()));
		System.out.println("formatTimeHHMMSSMMM(new Date())=" + gd.formatTimeHHMMSSMMM(new Date()));
		System.out.println("formatDateYYYYMMDDHHMMSS(new Date())=" + gd.formatDateYYYYMMDDHHMMSS(new Date()));
    }
    
}
