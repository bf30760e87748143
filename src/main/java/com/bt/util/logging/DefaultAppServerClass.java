package com.bt.util.logging;

/**
 * A BasicAppServerClass that is aware of the 'current' BPTM-specific mappings and will use them if they are available
 * and fall back to the basic implementation otherwise.
 *
 */
public class DefaultAppServerClass extends BasicAppServerClass {

    /**
     * {@inheritDoc}
     *
     * Mapped to LFERROR / WARN (but falls back if no mapping available).
     */
    public void log(String message) {
        // A non-zero counter means a mapped write is already in progress, possibly on another
        // thread. A log call made during that write goes to the basic log rather than back into
        // LogDirector.
        if (writeToLogDisabled == 0 && usesMappingForLFERROR()) {
            int lastIndexOfLocation = message.lastIndexOf(" Location: ");
            String locationString;
            if (lastIndexOfLocation == -1) {
                locationString = null;
            } else {
                // 11 is the length of " Location: ". E.g. "timeout Location: A.b(A.java:9)" gives
                // text "timeout" and location "A.b(A.java:9)". The last occurrence is used.
                locationString = message.substring(lastIndexOfLocation + 11).replace('\n', ' ').replace('\r', ' ');
                message = message.substring(0, lastIndexOfLocation);
            }

            // The finally restores the counter even if writeLog throws; otherwise mapped logging
            // would stay off for good.
            try {
                disableWriteToLog();
                writeLog(
                    "BPTM_LoggingFramework_Error",
                    LogCategory.LFERROR, LogSeverity.WARNING,
                    message.replace('\n', ' ').replace('\r', ' '),
                    locationString);
            } finally {
                enableWriteToLog();
            }
        } else {
            fallbackLog(message);
        }
    }

    /**
     * The basic implementation of 'log'.
     * @param message
     */
    protected void fallbackLog(String message) {
        super.log(message);
    }

    /**
     * {@inheritDoc}
     *
     * Mapped to LFAUDIT / INFO (but falls back if there is no mapping available).
     */
    public void info(String message){
        if (writeToLogDisabled == 0 && usesMappingForLFAUDIT()) {
            try {
                DefaultAppServerClass.disableWriteToLog();
                writeLog(
                    "BPTM_LoggingFramework_Info",
                    LogCategory.LFAUDIT, LogSeverity.INFO,
                    message.replace('\n', ' ').replace('\r', ' '),
                    null);
            } finally {
                DefaultAppServerClass.enableWriteToLog();
            }
        } else {
            fallbackInfo(message);
        }
    }

    /**
     * The basic implementation of 'info'.
     * @param message
     */
    protected void fallbackInfo(String message) {
        super.info(message);
    }

    /**
     * A wrapper around {@link LogDirector} 'log' that deals with temporary changes to the last message logged and log
     * entry.
     *
     * @param UMI
     * @param category
     * @param severity
     * @param text
     * @param location
     */
    protected void writeLog(String UMI, LogCategory category, LogSeverity severity, String text, String location) {
        LogEntry entry = new LogEntry("LF", category, severity, null);
        // The last message is saved and restored so these internal entries never replace the
        // application's own last message.
        ILogMessage lastLogMsg = LogMessage.getLastMsg();
        LogMessage message = new LogMessage();
        message.setUMI(UMI);
        message.setText(text);
        message.setAPIName(getAPIName());
        if (null != location) {
            message.setLocation(location);
        }

        try {
            LogDirector.log(entry, message);
        } finally {
            LogMessage.setLastMsg(lastLogMsg);
        }
    }

    /**
     * @return true if logging is initialised and the logging mappings include an LFAUDIT mapping, else false.
     */
    private boolean usesMappingForLFAUDIT() {
        // Also false once shutdown has begun, so no mapped writes reach drivers that are being
        // shut down.
        return (
            LogDirector.isInitialised()
            && (! LogDirector.isShuttingDown())
            && LogDirector.hasMappingForCategory(LogCategory.LFAUDIT)
        );
    }

    /**
     * @return true if logging is initialised and the logging mappings include an LFERROR mapping, else false.
     */
    private boolean usesMappingForLFERROR(){
        return (
            LogDirector.isInitialised()
            && (! LogDirector.isShuttingDown())
            && LogDirector.hasMappingForCategory(LogCategory.LFERROR)
        );
    }

    /**
     * A hook to create the APIName for the warning and error logging constructed when 'log' or 'info' is called.
     *
     * @return the APIName to be used - typically a Class string plus a Method string
     */
    protected String getAPIName() {
        // Null unless a subclass overrides it.
        return null;
    }

    // How many callers have disabled writing to the log and not yet re-enabled it
    private static volatile int writeToLogDisabled = 0;
    /**
     * Synchronized because ++ and -- on a volatile field are not atomic. Every enable must follow
     * a matching disable.
     */
    protected static synchronized void enableWriteToLog() {
        writeToLogDisabled--;
    }
    protected static synchronized void disableWriteToLog() {
        writeToLogDisabled++;
    }
}
