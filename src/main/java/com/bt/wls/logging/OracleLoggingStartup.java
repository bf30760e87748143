/*
 * Startup class that builds an OracleLoggingController from the file named by the
 * OracleConnectionConfig argument and reports it ready.
 */
package com.bt.wls.logging;

import com.bt.oracle.logging.OracleLoggingController;

import java.util.Hashtable;

import weblogic.common.T3ServicesDef;
import weblogic.common.T3StartupDef;

public class OracleLoggingStartup implements T3StartupDef
{
  private T3ServicesDef services;

  public void setServices(T3ServicesDef serv)
  {
    services = serv;
  }

  public String startup(String name, Hashtable args)
  {
   // A missing argument yields null, which is passed on unchecked.
   String oracleConnectionConfigFilename = (String) args.get("OracleConnectionConfig");
   new OracleLoggingController(oracleConnectionConfigFilename);
   
   return "Ready to process Oracle log messages";
  }
}
