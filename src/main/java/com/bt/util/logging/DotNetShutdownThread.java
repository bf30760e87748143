/*
 * Shuts logging down: shutdown() flags LogDirector as shutting down before stopping its drivers,
 * reporting start and finish via the application server.
 */
package com.bt.util.logging;

public class DotNetShutdownThread {

	protected DotNetShutdownThread() {
		ApplicationServer.getInstance().info(".NET Logging shutdown thread initialized");
	}
    	
	protected void shutdown() {
		LogDirector.beginShutdown();
		
  		ApplicationServer.getInstance().info(".NET Logging shutdown thread started"); 		
  		LogDirector.shutdownDrivers();
  		ApplicationServer.getInstance().info(".NET Logging shutdown thread finished");
  	}
  	
}
