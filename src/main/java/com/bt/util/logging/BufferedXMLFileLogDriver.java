package com.bt.util.logging;

/***
 * XML file log driver that buffers log entries and writes them out
 * every 20 seconds or when the file's line limit is reached.
 * 
 */
public class BufferedXMLFileLogDriver extends XMLFileLogDriver implements Runnable
{
	private StringBuffer myBuffer = new StringBuffer();
	private long linesInBuffer;
	private Thread flushThread;
	
	/**
	 * Constructor, starts the flush thread.
	 */
	BufferedXMLFileLogDriver()
	{

    	
		// check for two files with same name
        if (hasDuplicateFileName()) return;


		// Skipped when the file name is a duplicate. log() then drops every entry, so nothing is
		// ever buffered.
		flushThread = new Thread(this);
		// As a daemon thread, it does not keep the JVM alive.
		flushThread.setDaemon(true);
		flushThread.start();
	}
	
	public void run() {
	    // Always true while this loop runs, since flushThread is the thread running it.
	    while(flushThread.isAlive()) {
	        try {
	            Thread.sleep(20000);
	        } catch (Exception e) {
	            // An interrupt cuts the wait short and clears the flag. The buffer is flushed
	            // early and waiting resumes.
	            Thread.interrupted();
	        } 
	        flush();
	    }
	}
	
	/**
	 * Flushes the buffer and resets the driver
	 */
	public void resetDriver() {

	    if (hasDuplicateFileName()) return;
	    // Pending entries are written before the inherited reset runs.
	    flush();
	    super.resetDriver();
	}
	
	
	/**
	 * Writes out the current buffer to the log file.
	 */
	private synchronized void flush()
	{
		String stringToWrite = "";
		long linesToWrite = 0;
	
		if (linesInBuffer>0) {
			stringToWrite = myBuffer.toString();
			linesToWrite = linesInBuffer;
			
			// The write happens while the lock is still held, so entries logged meanwhile wait and
			// then go into the new buffer.
			myBuffer = new StringBuffer();
			linesInBuffer=0;
		}
		try
	    {
			if (linesToWrite>0) writeMessage(stringToWrite, linesToWrite) ;
	    }
	    catch(Exception e)
	    {
	      	ApplicationServer.getInstance().log( "When writing the log entry to the text file.", e ) ;
	    }


	}


	/**
	 * Put it in a new line in the log file.
	 */
	public void log(LogEntry anEntry, ILogMessage logMessage)
	{
  
        // check for two files with same name
        if (hasDuplicateFileName()) return;

        String logText = buildLogString(anEntry, logMessage);  
                
		log(logText + System.getProperty("line.separator"));
	}		

	/**
	 * Puts the logged message in the buffer, if the buffer is full then flush
	 */
	private synchronized void log(String message)
	{
	    myBuffer.append(message);
    	// Counts one per call, even if the text holds several line breaks.
    	linesInBuffer++;
    	
    	long maxLines = getMaxLines();
    	if (maxLines>0) {
    		// Flushes as the file reaches its limit. For example, with maxLines 1000 and 990 lines
    		// already written, the 10th buffered entry triggers a flush. A maxLines of 0 or less
    		// means no limit.
    		if (noOfLines + linesInBuffer >= maxLines) {
    			flush();
    		}
    	}
	}
}
