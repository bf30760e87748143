package com.bt.util.logging;

/**
 * This class represents a log entry to the logging double queue.
 * It contains both a LogEntry and a ILogMessage.
 */
public class QueueLogEntry {

    /** LogEntry reference */
    private LogEntry logEntryLR;

    /** LogMessage reference */
    private ILogMessage logMessage;

    /**
     * Pairs the entry with its message so the queue consumer can pass both to LogDirector.logAsync
     * in one object.
     */
    public QueueLogEntry(LogEntry anEntry, ILogMessage logMessage) {
        this.logEntryLR = anEntry;
        this.logMessage = logMessage;
    }

    public LogEntry getLogEntry() {
        return this.logEntryLR;
    }

    public ILogMessage getLogMessage() {
        return this.logMessage;
    }
}
