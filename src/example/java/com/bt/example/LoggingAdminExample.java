package com.bt.example;

import com.bt.util.logging.LogManagerProxy;
import com.bt.util.logging.LoggingFramework;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * A running application that the admin scripts can change: it initialises the framework from
 * examples/admin/logHandling.properties, serves the /LoggingAdmin web application (src/main/webapp)
 * in Jetty on a localhost port (8080, or the one given), and logs two messages every two seconds.
 */
public class LoggingAdminExample
{
  public static void main(String[] args) throws Exception
  {
    // The framework is initialised before the web application starts, so the admin servlets act on
    // this configuration.
    LoggingFramework.initialise("examples/admin/logHandling.properties");
    Server server = serve(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    // The connector added in serve is the only one; getLocalPort gives the port actually bound,
    // which differs from the argument when 0 is given.
    System.out.println("LoggingAdmin served on localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
        + "; logging to target/admin_app.log every 2 seconds");

    LogManagerProxy lm = new LogManagerProxy("examples/ExampleMessages.properties");
    // There is no end condition: it runs until the process is stopped, so each admin change shows
    // in the next pair of messages.
    for (int n = 1; ; n++)
    {
      lm.log("EXAMPLE_ORDERS_0001", "order " + n, null, null);
      lm.log("EXAMPLE_ORDERS_0002", "order " + n + " has no lines", null, null);
      Thread.sleep(2000);
    }
  }

  /** Serves the LoggingAdmin web application on the given localhost port (0: a free one). */
  public static Server serve(int port) throws Exception
  {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("localhost");
    connector.setPort(port);
    server.addConnector(connector);
    WebAppContext app = new WebAppContext();
    app.setContextPath("/LoggingAdmin");
    app.setResourceBase("src/main/webapp");
    // Parent-first loading makes the servlets use the same framework classes, and so the same
    // static state, as main.
    app.setParentLoaderPriority(true);
    server.setHandler(app);
    server.start();
    return server;
  }
}
