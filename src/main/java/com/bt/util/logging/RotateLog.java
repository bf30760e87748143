/*
 * Runs a daemon thread that, after an optional initial delay, asks a TextFileLogDriver to rotate
 * its log every intervalMinutes until looping is cleared. For audit or error files the rotation is
 * done while holding the ApplicationServer instance lock, with log writing disabled around it.
 */
package com.bt.util.logging;

/**
 * This class represents a thread that periodically calls a TextFileLogDriver
 * to rotate the log file.
 */
public class RotateLog extends Thread {

    private long intervalMinutes;
    private long initialDelayMilliseconds;
    private TextFileLogDriver driver;
    private boolean LFAUDITOrLFERRORFile;

    public boolean looping = true;

    /**
     * Constructor
     */
    RotateLog(long initialDelayMilliseconds, long intervalMinutes, TextFileLogDriver driver, String fileName, boolean LFAUDITOrLFERRORFile) {

            // Keeps only the base file name, cutting after the last '/' or '\\', so the thread
            // name omits the directory.
            int pos = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
            if (pos != -1) {
                fileName = fileName.substring(pos + 1);
            }

            // sets the thread name
            super.setName("RotateLogThread_" + fileName);

            ApplicationServer.getInstance().info(
                "RotateLog initializing...");

            this.intervalMinutes = intervalMinutes;
            this.initialDelayMilliseconds = initialDelayMilliseconds;
            this.driver = driver;
            this.LFAUDITOrLFERRORFile = LFAUDITOrLFERRORFile;

        ApplicationServer.getInstance().info(
            "RotateLog initialDelay=" 
            + (initialDelayMilliseconds / 60 / 1000) 
            + " minutes, intervalMinutes = " 
            + intervalMinutes 
            + " minutes.");

        ApplicationServer.getInstance().info(
            "...RotateLog initialized");

        // As a daemon thread it does not keep the JVM alive.
        setDaemon(true);

    }

    /**
     * The body of the thread
     *
     */
    public void run() {

        ApplicationServer.getInstance().info("RotateLog thread started");

        boolean first = true;

        // A zero or negative interval skips the loop, so no rotation ever runs; looping is
        // rechecked on each pass.
        while (intervalMinutes > 0 && looping) {
            try {

                // The initial sleep and rotation happen once; a zero delay goes straight to the
                // regular interval.
                if (first && initialDelayMilliseconds != 0) {
                    ApplicationServer.getInstance().info(
                        "...Sleeping for initial delay of " 
                        + (initialDelayMilliseconds / 1000 / 60) 
                        + " minutes");
                    Thread.sleep(initialDelayMilliseconds);
                    ApplicationServer.getInstance().info("Waking...");
                    rotateLog();
                    first = false;
                }

                ApplicationServer.getInstance().info(
                    "...Sleeping for " 
                    + intervalMinutes 
                    + " minutes");
                // Minutes are converted to milliseconds, e.g. 60 gives 3,600,000.
                Thread.sleep(intervalMinutes * 1000 * 60);
                ApplicationServer.getInstance().info("Waking...");
                rotateLog();

            } catch (InterruptedException e) {
                // An interrupt cuts the current sleep short without rotating; the loop then
                // carries on unless looping is false.
                ApplicationServer.getInstance().info(
                    "RotateLog thread interrupted");
            }
        }

        ApplicationServer.getInstance().info("RotateLog thread finished");
    }

    /**
     * Log Rotation Code
     */
    private void rotateLog() {
    	if (LFAUDITOrLFERRORFile) {
    		/**
			 * For the audit or error file regular logging is disabled while the log is rotated.
			 */
			synchronized (ApplicationServer.getInstance()) {
				try {
					DefaultAppServerClass.disableWriteToLog();
	            	driver.rotateLog();	            	
	            } finally {
		            // Runs even when rotation throws, so writing is re-enabled.
		            DefaultAppServerClass.enableWriteToLog();
				}
			}

    	} else {    		
        	driver.rotateLog();  	

    	}
    }
}
