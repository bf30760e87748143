package com.bt.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.StringTokenizer;

/** Represents an application server.
 * This class needs to be told what the server name, port number and 
 * IP address are. This is used to identify the particular server where the errors
 * occur. It allows the logging system to distinguish between problems
 * occurring on different servers.
 * 	
 * <p>The information obtained by this class is used to identify the server 
 * where the error occurred.
  * 
 * */
public class ApplicationServer {
	
	/**
	 * When realAppServerLog is null, logging goes here; when realAppServerConfig is null, server
	 * details come from here. The property-driven constructor keeps at least one of each pair
	 * non-null.
	 */
	private IApplicationServer realApplicationServer = null;
	private AppServerLogging realAppServerLog = null;
	private AppServerConfig realAppServerConfig = null;
	
	/**Singleton pattern.
	 */
	public static synchronized ApplicationServer getInstance(){
		if(theInstance==null)
			theInstance = new ApplicationServer();
		return theInstance;
	}
	
	/** Creates a class instance. The class named by the appServerClassName property is used if set.
	 * Otherwise the classes named by the appServerLogClassName and appServerConfigClassName properties are used,
	 * and if either of these is not set, com.bt.util.logging.DefaultAppServerClass is used.
	 * BasicAppServerClass is used if a class cannot be created.
	 */
	private ApplicationServer() {

	    
	    // Verbose output is switched off while the properties are read and turned back on at the
	    // end.
	    LoggingFrameworkProperties.setVerbose(false);
		
		String appServerClassName
		= LoggingFrameworkProperties.get("appServerClassName");
		
		
		if (appServerClassName != null) {
			//The logging framework is given the class to use
			try {
				// Set up the IApplicationServer interface
				realApplicationServer= (IApplicationServer) Class.forName(appServerClassName).newInstance();
			} catch (Exception myException) {
				// This must be assigned before log(), which writes through realApplicationServer
				// while realAppServerLog is still null.
				realApplicationServer= new BasicAppServerClass(); // Use basic server class
				log("When initialising the class ApplicationServer using the classname "+appServerClassName+
					". Reverting to basic app server class." , myException);
			}
		} else {// No classname given so use the separate logging and configuration classes,
				// or the default at: com.bt.util.logging.DefaultAppServerClass
		
			String appServerLogClassName = null;
			String appServerConfigClassName = null;
	
			appServerLogClassName = LoggingFrameworkProperties.get("appServerLogClassName");
			appServerConfigClassName = LoggingFrameworkProperties.get("appServerConfigClassName");

			// Set up the IApplicationServer interface
			if (appServerLogClassName==null || appServerConfigClassName==null) {
				try {
					realApplicationServer= (IApplicationServer) Class.forName("com.bt.util.logging.DefaultAppServerClass").newInstance();
				} catch (Exception myException) {
					realApplicationServer= new BasicAppServerClass(); // Use basic server class
					log("When initialising the class ApplicationServer using the classname com.bt.util.logging.DefaultAppServerClass. Reverting to basic app server class." , myException);
				}
			}
			
			// If logging is supplied then get that class instance
			if (appServerLogClassName!=null) {		
			    // Set up the AppServerLogging interface
				try {
					realAppServerLog = (AppServerLogging) Class.forName(appServerLogClassName).newInstance();
				} catch (Exception myException) {
					realAppServerLog = null;
					// When both class names are set, the default class was never loaded, so a
					// fallback is needed here before log() can write.
					if (realApplicationServer==null) {
						realApplicationServer = new BasicAppServerClass();
					}
					log("When initialising the class ApplicationServer using the classname "+appServerLogClassName+
						". Reverting to basic app server class." , myException);
				}
			}

			if (appServerConfigClassName!=null) {
			    // Set up the AppServerConfig interface
				try {
					realAppServerConfig = (AppServerConfig) Class.forName(appServerConfigClassName).newInstance();
				} catch (Exception myException) {
					realAppServerConfig = null;
					if (realApplicationServer==null) {
						realApplicationServer = new BasicAppServerClass();
					}
					log("When initialising the class ApplicationServer using the classname "+appServerConfigClassName+
						". Reverting to basic app server class." , myException);
				}
			}
			
			
	
		}
		
		
		// This is static, so it outlives reset(). Log calls made earlier in this constructor still
		// see the value left by any previous instance.
		oracle = LoggingFrameworkProperties.get("oracle", "false").equalsIgnoreCase("true");
		LoggingFrameworkProperties.setVerbose(true);
		
	}
	
	/**Replaces the instance with one wrapping the given application server.
	 * After this, reset() no longer clears the instance.
	 * Concurrent calls to this and the getInstance may result in undefined behaviour.
	 * @param applicationServer the application server to use
	 */
	protected static synchronized void setApplicationServer(IApplicationServer applicationServer){
		// This constructor reads no properties and leaves oracle as it was. With no separate log
		// or config classes, every call goes to applicationServer.
		theInstance=new ApplicationServer(applicationServer);
		programmaticallySet=true;
	}
	
	/**Whether the ApplicationServer has been set through setApplicationServer. 
	 */
	protected static boolean isSet(){
		return programmaticallySet;
	}
	
	/** Clears the instance, unless it was set through setApplicationServer.
	 */
	public static synchronized void reset(){
		// A later getInstance() builds a fresh instance, which re-reads the properties and
		// resolves the server details again.
		if (!programmaticallySet)theInstance=null;
	}
	
	protected ApplicationServer(IApplicationServer applicationServer){
		realApplicationServer = applicationServer;
	}
	
	/** Gets the name of the server being used in to identify this particular server in error reports.
	 * @return String containing the server name 
	 */
	public String getServerName() {
		// Resolved once per instance and then cached. A null from the source becomes "NONE".
		if(serverName==null){
			synchronized(this){
				if(serverName==null){		
					if (realAppServerConfig==null) {
						serverName = realApplicationServer.getServerName();
					} else {
						serverName = realAppServerConfig.getServerName();
					}
					if(serverName==null)
						serverName="NONE";
					}
			}
		}
		return serverName;
	}
	/** Gets The port number of the server being used in to identify this particular server in error reports.
	 * @return String containing the port number, usually the HTTP port number.
	 */	
	public  String getServerPort() {
		if(serverPort==null){
			synchronized(this){
				if(serverPort==null){		
					if (realAppServerConfig==null) {
						serverPort = realApplicationServer.getServerPort();
					} else {
						serverPort = realAppServerConfig.getServerPort();
					}
					if(serverPort==null)
						serverPort="NONE";
					}
				}
			}
		 return serverPort;
		}
	/** Gets The IP address of the server being used in to identify this particular server in error reports.
	 * @return String containing the IP address.
	 */	
	public String getServerAddress() {
		if(serverAddress==null){
			synchronized(this){
				if(serverAddress==null){				
					if (realAppServerConfig==null) {
						try {
							serverAddress = realApplicationServer.getServerAddress();
						} catch (AbstractMethodError e) {
							serverAddress = new BasicAppServerClass().getServerAddress();
						}
					} else {
						serverAddress = realAppServerConfig.getServerAddress();
					}
					
					if (serverAddress==null) {
						try {
							InetAddress lt = InetAddress.getLocalHost();
							StringTokenizer st = new StringTokenizer(lt.toString(),"/");
							st.nextToken();
							serverAddress = st.nextToken();
						} catch (Exception e) {
							serverAddress = "Unobtainable";
						}
					}
				}
			}
		}
		
		return serverAddress;
	}
	
	/** Writes the details of an error to some log file.
	 * @param s log entry
	 */
	public synchronized  void log(String s) {
		s=addCurrentLogMessage(s);
		// The code location is left out when the oracle property is true.
		if (!(oracle)) {
			s += " Location: "+CodeLoc.here(true);
		}
		if (realAppServerLog==null) {
			realApplicationServer.log(s);
		} else {
			realAppServerLog.log(s);
		}
	   
	}

	/** Writes details of an aspect of the application to some log file.
	 * Lesser importance than error messages. 
	 * @param s log entry
	 */
	public synchronized  void info(String s) {
		if (realAppServerLog==null) {
			realApplicationServer.info(s);
		} else {
			realAppServerLog.info(s);
		}
	   
	}
	
	/** Writes the details of an error to some log file and generates a stack trace.
	 * Allows you to provide your own error message and to add an exception/throwable to try and help
	 * you identify the error.
	 * @param s String containing your message
	 * @param t Exception or Throwable you are trying to log
	 */
	public synchronized  void log(String s, Throwable t) {
		s=addCurrentLogMessage(s);
		StringWriter sr = new StringWriter();
    	// Read on every call. Only the exact lower-case "true" enables it, unlike the
    	// case-insensitive oracle property.
    	boolean dotNet = LoggingFrameworkProperties.get("dotNet", "false").equals("true");
    	
		if (dotNet) {
			// This replaces the throwable's recorded stack with the current one, so the trace
			// shows this call site rather than where it was thrown.
			t.fillInStackTrace();
		}
		t.printStackTrace(new PrintWriter(sr));
	    s += " Exception=["+sr.toString()+"]";
		if (realAppServerLog==null) {
			realApplicationServer.log(s);
		} else {
			realAppServerLog.log(s);
		}
	}
	
    private String addCurrentLogMessage(String s) {
        // Only the check trims, not the message: "Failed" becomes "Failed." and "Done. " is left
        // unchanged. A null message throws NullPointerException.
        if (!(s.trim().endsWith("."))) s+=".";
        ILogMessage currentLogMessage = LogMessage.getLastMsg();
        if (currentLogMessage!=null) {
            s += " Current log message UMI=\""+currentLogMessage.getUMI()+"\", text=\""+currentLogMessage.getText()+"\".";
        }
        return s;
    }
	
	
	private String serverName = null;
	private String serverPort = null;
	private String serverAddress = null;
	
	private static ApplicationServer theInstance;
	private static boolean programmaticallySet;
	
	private static boolean oracle;
	
	
}
