/*
 * Checks that LogAdminStartup refuses to start when no services were set or when no
 * logHandlingFileName argument is given. It also checks that, with WebLogicAppServer chosen, the
 * port comes from the weblogic.ListenPort property when the server has no config MBean.
 */
package com.bt.wls.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

import com.bt.example.WebLogicExample;
import com.bt.util.logging.ApplicationServer;
import com.bt.util.logging.LoggingFrameworkProperties;

/** The startup class's refusals, and a server whose management home has no MBean for it. */
public class WebLogicStartupTest
{
  @Test
  public void theStartupClassRefusesAStartWithoutServicesOrWithoutALogHandlingFile() throws Exception
  {
    try
    {
      // Calling startup directly skips setServices, which a server calls first, so the refusal
      // must call the call unexpected.
      new LogAdminStartup().startup("BPTM", new Hashtable());
      fail("started without services");
    }
    catch (IllegalStateException e)
    {
      assertTrue(e.getMessage().contains("Unexpected call"));
    }
    try
    {
      WebLogicExample.startup(new LogAdminStartup(), "BPTM", new Hashtable());
      fail("started without a log handling file");
    }
    catch (Exception e)
    {
      assertTrue(e.getMessage().contains("logHandlingFileName"));
    }
  }

  @Test
  public void withoutAServerConfigMBeanTheListenPortPropertyGivesTheServerDetails()
  {
    System.setProperty("weblogic.Name", "srv2");
    System.setProperty("weblogic.ListenPort", "7011");
    // Chooses the server class and resets ApplicationServer so that getInstance answers from the
    // system properties set just above.
    LoggingFrameworkProperties.putProgrammatic("appServerClassName", "com.bt.wls.logging.WebLogicAppServer");
    ApplicationServer.reset();

    assertEquals("7011", ApplicationServer.getInstance().getServerPort());
    assertEquals("srv2", ApplicationServer.getInstance().getServerName());
  }
}
