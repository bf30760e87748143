package com.bt.util.logging;

/**
 * This class represents a thread to shutdown the logging driver cleanly.
 */
 public class ShutdownThread extends Thread {
 
  	/**
 * Constructor - registers this thread as a shutdown hook.
 */
ShutdownThread() {

   	// sets the thread name
   	super("LoggingShutdownThread");
   	
   	ApplicationServer.getInstance().info("Logging shutdown thread initialized");
   	try {
   		// As a shutdown hook, run executes once while the JVM exits. NoSuchMethodError is caught
   		// separately to report a runtime without shutdown hooks.
   		Runtime.getRuntime().addShutdownHook(this);
   	} catch(NoSuchMethodError e) {
   		ApplicationServer.getInstance().log("Failed to add a shutdown hook, usual cause is running on old JDK (pre 1.3.x).");
   	} catch(Throwable t) {
   		ApplicationServer.getInstance().log("In LogDirector when trying to add a shutdown hook.", t);
    }
   		
}

	public void run() {  		
		// LogDirector is told shutdown has begun before the drivers are shut down.
		LogDirector.beginShutdown();
   		ApplicationServer.getInstance().info("Logging shutdown thread started");  	
		LogDirector.shutdownDrivers();
   		ApplicationServer.getInstance().info("Logging shutdown thread finished");
 	}
 }
