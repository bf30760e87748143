/*
 * Runs the admin scripts against a live application and checks their effect in the log files.
 * startApplication runs once for the class: it writes a handling file, initialises
 * LoggingFramework from it and serves LoggingAdminExample, and all tests share that server, the
 * framework and app.log. Each test writes its own messages file, logs through a LogManagerProxy,
 * runs one script with host and port, logs again and checks which lines reached the log. Every
 * test looks only for text that it logs itself.
 */
package com.bt.util.logging.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bt.example.LoggingAdminExample;
import com.bt.util.logging.LogManagerProxy;
import com.bt.util.logging.LoggingFramework;
import com.bt.util.logging.TestFiles;

/** The admin scripts, run against the LoggingAdmin servlets of a running application. */
public class AdminScriptsTest
{
  /**
   * As a class rule, one folder serves every test; it is created before startApplication runs and
   * deleted after stopApplication.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  private static File dir, logHandling, log;
  private static Server server;
  private static String port;

  @BeforeClass
  public static void startApplication() throws Exception
  {
    dir = tmp.getRoot();
    log = new File(dir, "app.log");
    // The key A,B maps both categories to one TextFileLogDriver writing app.log, which is why the
    // B test and the A test both read the same file.
    logHandling = TestFiles.write(dir, "logHandling.properties",
        "A,B=com.bt.util.logging.TextFileLogDriver," + log + "\ntier=T1\n");
    LoggingFramework.initialise(logHandling.getPath());
    // Given port 0, Jetty binds a free port; the actual port is read back from the first connector
    // so that the scripts can be pointed at it.
    server = LoggingAdminExample.serve(0);
    port = String.valueOf(((ServerConnector) server.getConnectors()[0]).getLocalPort());
  }

  @AfterClass
  public static void stopApplication() throws Exception
  {
    server.stop();
  }


  /**
   * Writes a messages file under the given name in the shared folder and returns a proxy built
   * from it, so each test defines its own UMIs.
   */
  private static LogManagerProxy messages(String name, String text) throws Exception
  {
    return new LogManagerProxy(TestFiles.write(dir, name, text).getPath());
  }

  @Test
  public void afterUpdateLogHandlingAMappingAddedToTheFileIsInForce() throws Exception
  {
    LogManagerProxy lm = messages("e.properties", "PRJ_COMP_0001=E, MAJOR, Rejected\n");
    lm.log("PRJ_COMP_0001", "before", null, null);
    // Appends category E, written to e.log, to the handling file the framework was initialised
    // from. The "before" line was logged earlier, and assertFalse shows it never reached e.log.
    TestFiles.write(dir, "logHandling.properties", TestFiles.read(logHandling)
        + "E=com.bt.util.logging.TextFileLogDriver," + new File(dir, "e.log") + "\n");

    // Only host and port are passed; the new mapping must be in force afterwards without
    // restarting the application.
    UpdateLogHandlingScript.main(new String[] {"localhost", port});
    lm.log("PRJ_COMP_0001", "after", null, null);

    String text = TestFiles.read(new File(dir, "e.log"));
    assertFalse(text, text.contains("Rejected : before"));
    assertTrue(text, text.contains("E MAJOR  Rejected : after"));
  }

  @Test
  public void afterUpdateLogMessagesTheChangedTextIsLogged() throws Exception
  {
    LogManagerProxy lm = messages("b.properties", "PRJ_COMP_0002=B, INFO, Old text\n");
    lm.log("PRJ_COMP_0002", "first", null, null);
    // Overwrites b.properties, the file lm was built from, with new text for the same UMI. The
    // "Old text" line was already logged, so both texts must end up in app.log.
    File messagesFile = TestFiles.write(dir, "b.properties", "PRJ_COMP_0002=B, INFO, New text\n");

    UpdateLogMessagesScript.main(new String[] {"localhost", port, messagesFile.getPath()});
    lm.log("PRJ_COMP_0002", "second", null, null);

    String text = TestFiles.read(log);
    assertTrue(text, text.contains("Old text : first"));
    assertTrue(text, text.contains("New text : second"));
  }

  @Test
  public void setMinSeverityStopsLesserMessagesAndAnUnknownSeverityChangesNothing() throws Exception
  {
    LogManagerProxy lm = messages("a.properties", "PRJ_COMP_0003=A, INFO, Created\n");
    lm.log("PRJ_COMP_0003", "before", null, null);

    SetMinSeverityForCategoryScript.main(new String[] {"localhost", port, "A", "MAJOR"});
    lm.log("PRJ_COMP_0003", "after MAJOR", null, null);
    // INFO is below MAJOR, so both "after" lines are dropped, and the assertion on "Created :
    // after" covers both. An unknown severity must leave the minimum at MAJOR, and the script's
    // output must show the servlet's HTTP 400.
    String refused = TestFiles.stdout(() -> SetMinSeverityForCategoryScript.main(new String[] {"localhost", port, "A", "LOUD"}));
    lm.log("PRJ_COMP_0003", "after LOUD", null, null);

    String text = TestFiles.read(log);
    assertTrue(text, text.contains("Created : before"));
    assertFalse(text, text.contains("Created : after"));
    assertTrue(refused, refused.contains("HTTP response code: 400"));
  }
}
