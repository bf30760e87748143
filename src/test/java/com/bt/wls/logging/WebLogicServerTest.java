/*
 * Acts as a WebLogic server starting the BPTM startup class once for the whole class, and then
 * checks what applications log through it. startServer binds a management home for server srv1 on
 * wlshost port 7005 and a jdbc/ORCL data source into JNDI, and writes a messages file with UMIs
 * 0001 to 0005 at five severities in category E plus 0006 in category A. Its handling file sends A
 * and LFAUDIT to text files and E to T3ServiceLogDriver, and LogAdminStartup is started with it
 * and tier T9. All tests share that started framework, the proxy lm and the folder, and they read
 * the server log from captured standard output.
 */
package com.bt.wls.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Hashtable;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bt.example.WebLogicExample;
import com.bt.util.logging.LogManagerProxy;
import com.bt.util.logging.PCK;
import com.bt.util.logging.TestFiles;

/** A WebLogic server, as the example plays it, starts the BPTM startup classes; applications then log. */
public class WebLogicServerTest
{
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  private static File dir;
  private static String status;
  private static LogManagerProxy lm;

  @BeforeClass
  public static void startServer() throws Exception
  {
    dir = tmp.getRoot();
    InitialContext ctx = new InitialContext();
    // Host wlshost, port 7005 and name srv1 from this home appear in every logged line checked
    // below.
    ctx.rebind("weblogic.management.home.localhome", new WebLogicExample.ManagementHome("srv1", "7005", "wlshost"));
    // A data source on the jdbc:standin:oracle driver whose database is the folder ORCL; the
    // Oracle test looks it up by this JNDI name.
    ctx.rebind("jdbc/ORCL", WebLogicExample.dataSource("jdbc:standin:oracle:" + new File(dir, "ORCL")));
    System.setProperty("weblogic.Name", "srv1");
    lm = new LogManagerProxy(TestFiles.write(dir, "messages.properties",
        "PRJ_COMP_0001=E, CRITICAL, Down\nPRJ_COMP_0002=E, MAJOR, Failed\nPRJ_COMP_0003=E, MINOR, Slow\n"
        + "PRJ_COMP_0004=E, WARNING, Retrying\nPRJ_COMP_0005=E, INFO, Done\nPRJ_COMP_0006=A, INFO, Created\n").getPath());
    File lh = TestFiles.write(dir, "logHandling.properties",
        "A=com.bt.util.logging.TextFileLogDriver," + new File(dir, "app.log") + "\n"
        + "E=com.bt.wls.logging.T3ServiceLogDriver\n"
        + "LFAUDIT=com.bt.util.logging.TextFileLogDriver," + new File(dir, "lfaudit.log") + "\n");
    Hashtable args = new Hashtable();
    args.put("logHandlingFileName", lh.getPath());
    args.put("tier", "T9");
    // The returned status string is kept for the first test, which reads the handling table and
    // tier from it.
    status = WebLogicExample.startup(new LogAdminStartup(), "BPTM", args);
  }


  @Test
  public void startupInitialisesTheFrameworkWithTheServersDetailsAndRefusesASecondStart() throws Exception
  {
    // The status shows category E, two tabs and its driver class, plus the tier given in args.
    assertTrue(status, status.contains("E\t\tcom.bt.wls.logging.T3ServiceLogDriver"));
    assertTrue(status, status.contains("tier=T9"));

    // An undefined UMI does not fail the caller; it is reported as an Error on the server log
    // under BPTM.
    String log = TestFiles.stdout(() -> {
      lm.log("PRJ_COMP_0006", "order 1", null, null);
      lm.log("PRJ_COMP_0099", "undefined", null, null);
    });
    String app = TestFiles.read(new File(dir, "app.log"));
    assertTrue(app, app.contains(" wlshost 7005 srv1 PRJ_COMP_0006 "));
    assertTrue(log, log.contains("<Error> <BPTM> <No message found with UMI=\"PRJ_COMP_0099\""));

    try
    {
      // A second start throws IllegalStateException, even with empty args, because the class
      // already ran in startServer.
      WebLogicExample.startup(new LogAdminStartup(), "BPTM", new Hashtable());
      fail("second start accepted");
    }
    catch (IllegalStateException e)
    {
      assertTrue(e.getMessage().contains("already run"));
    }
  }

  @Test
  public void entriesReachTheWebLogicLogAtTheLevelOfTheirSeverity()
  {
    // One PCK is used for all five entries, so its location id LOC4567890123456 must appear in
    // each line.
    final PCK pck = new PCK("user", "sys", "LOC4567890123456", 42L);
    String log = TestFiles.stdout(() -> {
      for (int i = 1; i <= 5; i++) lm.log("PRJ_COMP_000" + i, "t" + i, pck, null);
    });
    // Expected mapping from severity to WebLogic level: CRITICAL gives Critical, MAJOR and MINOR
    // both give Error, WARNING gives Warning and INFO gives Info. For example, PRJ_COMP_0003
    // (MINOR, Slow) must give an <Error> <BPTM> line ending "Slow : t3".
    String[] levels = {"Critical", "Error", "Error", "Warning", "Info"};
    String[] texts = {"Down", "Failed", "Slow", "Retrying", "Done"};
    for (int i = 0; i < 5; i++)
      assertTrue(log, log.matches("(?s).*<" + levels[i] + "> <BPTM> <[^\n]* wlshost 7005 srv1 PRJ_COMP_000" + (i + 1)
          + " .*LOC4567890123456[^\n]* " + texts[i] + " : t" + (i + 1) + " .*"));
  }

  @Test
  public void aPCKIsMadeFromAServletRequest()
  {
    // With no remote user the user id is anonymous and, when the second value is unknown, the
    // system id is the server name. Fields are trimmed before comparing, and two requests must get
    // different sequence strings.
    PCK anonymous = PCKUtilityClass.getPCKFromServletRequest(
        WebLogicExample.request(null, "unknown", "192.0.2.1", "www.example.com"));
    PCK known = PCKUtilityClass.getPCKFromServletRequest(
        WebLogicExample.request("alice", "client7", "192.0.2.7", "www.example.com"));

    assertEquals("anonymous", anonymous.getUserId().trim());
    assertEquals("www.example.com", anonymous.getSystemId().trim());
    assertEquals("192.0.2.1", anonymous.getLocationId().trim());
    assertEquals("alice", known.getUserId().trim());
    assertEquals("client7", known.getSystemId().trim());
    assertFalse(anonymous.getSequenceString().equals(known.getSequenceString()));
  }

  @Test
  public void theOracleStartupClassStartsTheListenerOnANamedDataSource() throws Exception
  {
    // Names data source ORCL at JNDI name jdbc/ORCL, which startServer bound.
    File config = TestFiles.write(dir, "oracle.properties", "DataSource.ORCL=DATASOURCE=jdbc/ORCL\n");
    Hashtable args = new Hashtable();
    args.put("OracleConnectionConfig", config.getPath());
    assertEquals("Ready to process Oracle log messages",
        WebLogicExample.startup(new OracleLoggingStartup(), "BPTMOracle", args));

    String audit = "";
    // The startup may return before the listener has logged its start, so lfaudit.log is polled
    // every 100 ms for up to 100 tries, about ten seconds.
    for (int i = 0; i < 100 && !audit.contains("Main Listener Started"); i++)
    {
      Thread.sleep(100);
      audit = TestFiles.read(new File(dir, "lfaudit.log"));
    }
    assertTrue(audit, audit.contains("Connecting to datasource: jdbc/ORCL"));
    // BPTM_OraclePipeListener_Info is the message that the driver's writeInitMsg puts into the log
    // pipe.
    assertTrue(audit, audit.matches("(?s).*Oracle_ORCL BPTM_OraclePipeListener_Info .*Main Listener Started.*"));
  }
}
