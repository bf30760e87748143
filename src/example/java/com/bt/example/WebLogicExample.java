package com.bt.example;

import com.bt.util.logging.LogManagerProxy;
import com.bt.util.logging.PCK;
import com.bt.wls.logging.LogAdminStartup;
import com.bt.wls.logging.OracleLoggingStartup;
import com.bt.wls.logging.PCKUtilityClass;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import weblogic.common.T3ServicesDef;
import weblogic.common.T3StartupDef;
import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;

/**
 * Does WebLogic's part and no more: a naming service (src/test/resources/jndi.properties) holding the management home and a data source,
 * the server's name, and the start of the BPTM startup classes. Then an application in the server logs through
 * the framework, a WebLogic Integration workflow runs, and the Oracle pipe listener starts as a startup class.
 */
public class WebLogicExample
{
  public static void main(String[] args) throws Exception
  {
    InitialContext ctx = new InitialContext();
    // Bound under WebLogic's name for the local management home. The port is given as text and
    // getAttribute parses it.
    ctx.bind("weblogic.management.home.localhome", new ManagementHome("ExampleServer", "7005", "localhost"));
    // Connections from this data source go through DriverManager to this URL.
    ctx.bind("jdbc/BPTMOracle", dataSource("jdbc:standin:oracle:target/WLSORADB"));
    // This is the system property a WebLogic server sets to its own name.
    System.setProperty("weblogic.Name", "ExampleServer");

    Hashtable startArgs = new Hashtable();
    startArgs.put("logHandlingFileName", "examples/weblogic/logHandling.properties");
    // Started before anything logs, with the log handling file as its argument.
    System.out.println("LogAdminStartup: " + startup(new LogAdminStartup(), "BPTMLogAdmin", startArgs));

    // an application in the server, serving a web request
    LogManagerProxy lm = new LogManagerProxy("examples/ExampleMessages.properties");
    // The remote user is null; any request method other than the four answered throws
    // UnsupportedOperationException.
    PCK pck = PCKUtilityClass.getPCKFromServletRequest(request(null, "unknown", "192.0.2.10", "www.example.com"));
    lm.log("EXAMPLE_ORDERS_0001", "order 45 from the web", pck, null);
    lm.log("EXAMPLE_ORDERS_0002", "order 46 has no lines", pck, null);
    lm.log("EXAMPLE_ORDERS_0099", "a message with no definition", null, null);

    // a WebLogic Integration workflow with two parallel branches
    com.bt.wli8.logging.E2ETransaction workflow = new com.bt.wli8.logging.E2ETransaction();
    workflow.initialise("", "EXAMPLE", "WORKFLOW", lm);
    workflow.startInboundCall();
    // The count 2 matches the branches the loop opens, so keep systems.length equal to it.
    workflow.startParallel(2, false);
    String[] systems = {"BILLING", "SHIPPING"};
    for (int i = 0; i < systems.length; i++)
    {
      workflow.startBranch();
      workflow.startOutboundCall(systems[i], "REQ", "Order");
      // asString is taken inside the branch after startOutboundCall, so the reply answers that
      // branch's call.
      workflow.endOutboundCall(com.bt.wli8.logging.E2ETransaction.getSimulatedReply(workflow.asString(), "RES", "Done"));
      workflow.endBranch();
    }
    workflow.endParallel();
    workflow.endWorkflow();
    workflow.endWorkflow();   // out of sequence: reported in the WebLogic log

    Hashtable oracleArgs = new Hashtable();
    oracleArgs.put("OracleConnectionConfig", "examples/weblogic/OracleConnectionConfig.properties");
    System.out.println("OracleLoggingStartup: " + startup(new OracleLoggingStartup(), "BPTMOracleListener", oracleArgs));
    // Three seconds for the listener to start and log. System.exit then stops the JVM, listener
    // threads included.
    Thread.sleep(3000);
    System.exit(0);
  }

  /** A startup class's start, as WebLogic does it for a configured startup class. */
  public static String startup(T3StartupDef startupClass, String name, Hashtable args) throws Exception
  {
    // Services are set before startup, in the order WebLogic uses.
    startupClass.setServices(new T3ServicesDef() {});
    return startupClass.startup(name, args);
  }

  /** A data source whose connections go to the given JDBC URL. */
  public static DataSource dataSource(final String url)
  {
    return (DataSource) proxy(DataSource.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) throws Exception
      {
        // Methods are matched by name only, so getConnection(user, password) also connects to the
        // url and ignores both arguments. equals and hashCode throw.
        if (m.getName().equals("getConnection")) return DriverManager.getConnection(url);
        if (m.getName().equals("toString")) return "DataSource " + url;
        throw new UnsupportedOperationException(m.getName());
      }
    });
  }

  /** A servlet request from the given remote user, host and address, to the given server name. */
  public static HttpServletRequest request(String user, String host, String address, String serverName)
  {
    final Map answers = new HashMap();
    answers.put("getRemoteUser", user);
    answers.put("getRemoteHost", host);
    answers.put("getRemoteAddr", address);
    answers.put("getServerName", serverName);
    return (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args)
      {
        // containsKey rather than get, so a null answer such as the remote user is returned
        // instead of throwing.
        if (!answers.containsKey(m.getName())) throw new UnsupportedOperationException(m.getName());
        return answers.get(m.getName());
      }
    });
  }

  private static Object proxy(Class type, InvocationHandler handler)
  {
    return Proxy.newProxyInstance(WebLogicExample.class.getClassLoader(), new Class[] {type}, handler);
  }

  /** WebLogic's management home, holding the ServerConfig MBean of one server. */
  public static class ManagementHome implements MBeanHome
  {
    private final WebLogicMBean serverConfig;

    public ManagementHome(final String name, final String listenPort, final String listenAddress)
    {
      serverConfig = new WebLogicMBean() {
        public String getName() { return name; }

        public MBeanInfo getMBeanInfo()
        {
          // Both attributes are readable and not writable.
          return new MBeanInfo("ServerConfig", "the configuration of server " + name, new MBeanAttributeInfo[] {
            new MBeanAttributeInfo("ListenPort", "java.lang.Integer", "listen port", true, false, false),
            new MBeanAttributeInfo("ListenAddress", "java.lang.String", "listen address", true, false, false)}, null, null, null);
        }

        public Object getAttribute(String attribute)
        {
          // The port is parsed on each read; a port that is not a number throws
          // NumberFormatException.
          if (attribute.equals("ListenPort")) return Integer.valueOf(listenPort);
          if (attribute.equals("ListenAddress")) return listenAddress;
          throw new IllegalArgumentException("No attribute " + attribute);
        }
      };
    }

    public Set getMBeansByType(String type)
    {
      // Only "ServerConfig" yields the one MBean; any other type gives the empty set.
      return type.equals("ServerConfig") ? Collections.singleton(serverConfig) : Collections.EMPTY_SET;
    }
  }
}
