/*
 * Runs once as a WebLogic startup class to bring up the logging framework. The server hands in its
 * services through setServices before startup is called. startup then picks the log handling
 * properties file and makes WebLogicAppServer the default application server class for both
 * logging and config. It creates the application server instance, copies the startup arguments
 * into the framework properties and initialises the framework from the chosen file.
 */
package com.bt.wls.logging;

import com.bt.util.logging.ApplicationServer;
import com.bt.util.logging.LogDirector;
import com.bt.util.logging.LoggingFramework;
import com.bt.util.logging.LoggingFrameworkProperties;

import java.util.Enumeration;
import java.util.Hashtable;

import weblogic.common.T3ServicesDef;
import weblogic.common.T3StartupDef;

public class LogAdminStartup implements T3StartupDef
{
  private T3ServicesDef services;
  /**
   * Static, so it is shared by all instances: a second startup call fails even on a new object.
   */
  private static boolean alreadyStarted = false;

  public void setServices(T3ServicesDef serv)
  {
    services = serv;
  }

  public String startup(String name, Hashtable args) throws Exception
  {
    
    if (services == null) {
      throw new IllegalStateException("Unexpected call to BPTM startup class.");
    }

    if (alreadyStarted) {
      throw new IllegalStateException("BPTM startup class has already run in this server.");
    }

    // Set before any of the work below, so if a later step throws, the flag stays set and a retry
    // is refused too.
    alreadyStarted = true;

    // Chosen in order: the startup argument, then the system property, then bt.wls_app_home plus a
    // fixed name; with only bt.wls_app_home=/apps/x set, the file is
    // /apps/x/logHandling.properties.
    String logHndFileName;
    if (args.containsKey("logHandlingFileName")) {
      logHndFileName = (String) args.get("logHandlingFileName");
    }
    else {
      logHndFileName = System.getProperty("bt.logging.logHandlingFileName");
      if (logHndFileName == null) {
        String dir = System.getProperty("bt.wls_app_home");
        if (dir == null) {
          throw new Exception("Unable to read either argument logHandlingFileName, System Property bt.logging.logHandlingFileName or System Property bt.wls_app_home");
        }
        logHndFileName = dir + "/logHandling.properties";
      }
    }


    // these must be set before obtaining the application server instance
    if (LoggingFrameworkProperties.get("appServerLogClassName") == null) {
      LoggingFrameworkProperties.putProgrammatic("appServerLogClassName", "com.bt.wls.logging.WebLogicAppServer");
      ApplicationServer.reset();
    }

    if (LoggingFrameworkProperties.get("appServerConfigClassName") == null) {
      LoggingFrameworkProperties.putProgrammatic("appServerConfigClassName", "com.bt.wls.logging.WebLogicAppServer");
      ApplicationServer.reset();
    }

    // this initialises the application server instance
    ApplicationServer.getInstance();

    // store all incoming properties using the program specific option
    Enumeration e = args.keys();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();

      // dont save the location of the log handling properties file
      if (!key.equals("logHandlingFileName")) {
        LoggingFrameworkProperties.putProgrammatic(key, (String) args.get(key));
      }
    }

    // this makes available the framework for program use
    LoggingFramework.initialise(logHndFileName);

    return LogDirector.getStatusAsText();
  }
}
