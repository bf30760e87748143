/*
 * Fallback IApplicationServer that prints log and info lines to standard output with a timestamp
 * and level tag, and reads the server name, port and address from LoggingFrameworkProperties. Each
 * getter prefers the appServer* property and uses the shorter-named property only when the first
 * is unset.
 */
package com.bt.util.logging;

import java.util.Date;

/** The fallback appserver class.
 * It simply logs messages (and errors) to System.out and reads the server details from the
 * {@link com.bt.util.logging.LoggingFrameworkProperties} class.
 */
public class BasicAppServerClass implements IApplicationServer {


	public void log(String s){
		s="BPTM: "+new Date().toString()+": ERROR: "+ s;
		System.out.println(s);
		// Flushed after every line so output is not held in a buffer.
		System.out.flush();
	}

	public void info(String s){
		s="BPTM: "+new Date().toString()+": INFO: "+ s;
		System.out.println(s);
		System.out.flush();
	}

	public String getServerName(){
		String serverName1 = LoggingFrameworkProperties.get("appServerName");
		String serverName2 = LoggingFrameworkProperties.get("server");
		// When appServerName is unset, the value of "server" is returned, which may itself be
		// null.
		if (serverName1 == null) {
			return serverName2;
		} else if (serverName2 != null) {
			// For example, appServerName "a" and server "b" returns "a" and logs an error-level
			// note that "b" is ignored; this happens on every call.
			log("Value \""+serverName2+"\" for property \"server\" will not be used"+
			" because value \""+serverName1+"\" is set for property \"appServerName\".");
		}
		return serverName1; 
	}
	
	public  String getServerPort(){
		String serverPort1 = LoggingFrameworkProperties.get("appServerPort");
		String serverPort2 = LoggingFrameworkProperties.get("port");
		if (serverPort1 == null) {
			return serverPort2;
		} else if (serverPort2 != null) {
			log("Value \""+serverPort2+"\" for property \"port\" will not be used"+
			" because value \""+serverPort1+"\" is set for property \"appServerPort\".");
		}
		return serverPort1; 

	}
	
	public  String getServerAddress(){

		
		String serverAddress1 = LoggingFrameworkProperties.get("appServerAddress");
		String serverAddress2 = LoggingFrameworkProperties.get("IP");
		// Same rule as the name and port getters: appServerAddress wins, and "IP" is used only
		// when it is unset.
		if (serverAddress1 == null) {
			return serverAddress2;
		} else if (serverAddress2 != null) {
			log("Value \""+serverAddress2+"\" for property \"IP\" will not be used"+
			" because value \""+serverAddress1+"\" is set for property \"appServerAddress\".");
		}
		return serverAddress1; 
	}
}
