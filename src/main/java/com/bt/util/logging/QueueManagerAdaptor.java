package com.bt.util.logging;

import com.bt.components.doubleQueue.DoubleQueueClient;

/**
 * This is the Log Writer's communication from the Queuing engine.
 */
public class QueueManagerAdaptor implements DoubleQueueClient {

    /**
     * Signals the start of a queue purge to the text file log driver.
     */
    public void beginPurge() {
        TextFileLogDriver.beginPurgeQueue();
    }
    
    /**
     * Successful delivery of a Queue entry results in this call.
     * @param anQueueEntryLO this is a QueueLogEntry
     * @see LogDirector
     */
    public void process(Object anQueueEntryLO) {
        // Anything queued other than a QueueLogEntry fails here with ClassCastException.
        QueueLogEntry anQueueLogEntryLO = (QueueLogEntry)anQueueEntryLO;
        // The message is recorded as the last one before it is handed to the drivers.
        LogMessage.setLastMsg(anQueueLogEntryLO.getLogMessage());
        LogDirector.logAsync(anQueueLogEntryLO.getLogEntry(),anQueueLogEntryLO.getLogMessage());
    }
    
    /**
     * Signals the end of a queue purge to the text file log driver.
     */
    public void endPurge() {
        TextFileLogDriver.endPurgeQueue();
    }
    
    /**
     * Queue errors result in this call.
     * @param anExceptionLO the <b>Exception</b> that occurred. 
     */
    public void queueError(Exception anExceptionLO) {
       // Queue errors are only reported here. Nothing is rethrown to the queue.
       ApplicationServer.getInstance().log("In LogDirector QueueManager.", anExceptionLO);
    }
}
