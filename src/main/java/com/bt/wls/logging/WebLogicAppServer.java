/*
 * Supplies the application server name, listen port and address to the logging framework, and
 * writes fallback messages to a WebLogic logger. The constructor first asks the local MBean home
 * for the ServerConfig MBean whose name matches the weblogic.Name system property. It then fills
 * any value still missing from a resource bundle property and then from a system property. Results
 * go into LoggingFrameworkProperties, and port and address are also kept in static fields shared
 * by all instances.
 */
package com.bt.wls.logging;

import com.bt.util.logging.AppServerConfig;
import com.bt.util.logging.AppServerLogging;
import com.bt.util.logging.DefaultAppServerClass;
import com.bt.util.logging.LogDirector;
import com.bt.util.logging.LoggingFrameworkProperties;

import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;

import weblogic.logging.NonCatalogLogger;
import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;

public class WebLogicAppServer extends DefaultAppServerClass
        implements AppServerLogging, AppServerConfig
{

    private NonCatalogLogger logger = new NonCatalogLogger("BPTM");
    
    
    // cache those properties obtained from the MBean Server

    private static String mBeanServerAddress;
    /**
     * Once set, a later instance skips the port fallback below, since the static value is no
     * longer null.
     */
    private static String mBeanServerPort;

	
		public WebLogicAppServer()
    {
        String serverName = null;
        try {
            serverName = System.getProperty("weblogic.Name");
            // After one complete pass the lookup is skipped; doneMBeanLookup is only set after the
            // loop, so an exception before then leaves it false and the next instance tries again.
            if (serverName != null && !doneMBeanLookup)
            {
              LoggingFrameworkProperties.putProgrammatic("appServerName", serverName);
    
              Context ctx = new InitialContext();
              MBeanHome home = (MBeanHome) ctx.lookup("weblogic.management.home.localhome");
              Set allServerConfigMBeans = home.getMBeansByType("ServerConfig");

              Iterator iterator = allServerConfigMBeans.iterator();
              while (iterator.hasNext())
              {
                WebLogicMBean serverConfigMBean = (WebLogicMBean) iterator.next();
                if (serverConfigMBean.getName().equals(serverName))
                {
                  serverConfigMBean.getMBeanInfo().getAttributes();
                  mBeanServerPort = serverConfigMBean.getAttribute("ListenPort").toString();
                  LoggingFrameworkProperties.putProgrammatic("appServerPort", mBeanServerPort);
    
                  Object mBeanServerAddressObj = serverConfigMBean.getAttribute("ListenAddress");
                  if (mBeanServerAddressObj != null)
                  {
                    String address = mBeanServerAddressObj.toString();
                    // An empty ListenAddress is not stored, so appServerAddress stays unset.
                    if (!address.equals(""))
                    {
                      mBeanServerAddress = address;
                      LoggingFrameworkProperties.putProgrammatic("appServerAddress", mBeanServerAddress);
                    }
                  }
                }
              }
              // Set even if no MBean matched the server name.
              doneMBeanLookup = true;
            }
          } catch (Exception e) {}

          // Each fallback treats "-1" as the bundle's not-found marker; with no bundle entry and
          // no weblogic.ListenPort system property, the port becomes "unobtainable".
          if (mBeanServerPort == null)
          {
            mBeanServerPort = LogDirector.getResourceBundleProperty("weblogic.ListenPort", "-1");
            if (mBeanServerPort.equals("-1"))
            {
              mBeanServerPort = System.getProperty("weblogic.ListenPort", "unobtainable");
            }
            LoggingFrameworkProperties.putProgrammatic("appServerPort", mBeanServerPort);
          }
          // Only null when the weblogic.Name system property was unset at the start, so unless the
          // bundle has the name it ends as "unobtainable".
          if (serverName == null)
          {
            serverName = LogDirector.getResourceBundleProperty("weblogic.Name", "-1");
            if (serverName.equals("-1"))
            {
              serverName = System.getProperty("weblogic.Name", "unobtainable");
            }
            LoggingFrameworkProperties.putProgrammatic("appServerName", serverName);
          }
  }


  /**
   * Used as a last chance to save call debugging data, written to the WebLogic log as an error.
   *
   * @param s a description of the activity to be reported
   */
  public void fallbackLog(String s)
  {
    logger.error(s);
  }

  /**
   * Used as a last chance to save info data, written to the WebLogic log as information.
   *
   * @param s a description of the activity to be reported
   */
  public void fallbackInfo(String s)
  {
    logger.info(s);
  }


  private static boolean doneMBeanLookup = false;

}
