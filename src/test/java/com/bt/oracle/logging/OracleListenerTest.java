/*
 * Starts OracleLoggingController as a separate process, then drives the PL/SQL API from this JVM
 * and polls the listener's text logs for the expected lines. The listener gets a log handling file
 * routing categories to four files, and two connections of which one cannot connect. All tests
 * share the one process and temporary folder, set up once for the class.
 */
package com.bt.oracle.logging;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bt.util.logging.ApplicationServer;
import com.bt.util.logging.LoggingFramework;
import com.bt.util.logging.TestFiles;

/**
 * The pipe listener runs in a process of its own against the Oracle database stand-in;
 * this JVM plays the code inside the database, calling the PL/SQL API.
 */
public class OracleListenerTest
{
  /**
   * As a class rule the folder exists before startListener and is deleted only after stopListener.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  private static Process listener;
  private static File dir, messages;

  @BeforeClass
  public static void startListener() throws Exception
  {
    dir = tmp.getRoot();
    File db = new File(dir, "ORCL");
    messages = TestFiles.write(dir, "messages.properties",
        "PRJ_COMP_0001=A, INFO, Order received\nPRJ_COMP_0002=E, MAJOR, Order rejected\n");
    // A and E go to app.log, the four E2E kinds to e2e.log, and the framework's audit and error
    // messages to their own files; awaitLine reads each by name.
    File lh = TestFiles.write(dir, "listener.properties",
        "A,E=com.bt.util.logging.TextFileLogDriver," + new File(dir, "app.log") + "\n"
        + "PSI,PEI,PSO,PEO=com.bt.util.logging.TextFileLogDriver," + new File(dir, "e2e.log") + "\n"
        + "LFAUDIT=com.bt.util.logging.TextFileLogDriver," + new File(dir, "lfaudit.log") + "\n"
        + "LFERROR=com.bt.util.logging.TextFileLogDriver," + new File(dir, "lferror.log") + "\n");
    // BAD has no driver for its URL, so its failure is logged; GOOD names the same db directory
    // that standin.oracle.dir is set to below, so the listener and this JVM use one database.
    File config = TestFiles.write(dir, "connections.properties",
        "Connection.BAD=URL=jdbc:nodriver:ORCL,USER=u,PASSWORD=p\n"
        + "Connection.GOOD=URL=jdbc:standin:oracle:" + db + ",USER=u,PASSWORD=p\n");
    // The child uses this JVM's java and classpath; its merged output goes to listener.out.
    listener = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"),
        "com.bt.oracle.logging.OracleLoggingController", lh.getPath(), config.getPath())
        .redirectErrorStream(true).redirectOutput(new File(dir, "listener.out")).start();

    System.setProperty("standin.oracle.dir", db.getPath());
    LoggingFramework.setProperty("oracle", "true");
    LoggingFramework.setProperty("appServerClassName", "com.bt.oracle.logging.OracleAppServer");
    LoggingFramework.setProperty("tier", "T2");
    // Blocks until the listener reports it has started, so no test writes before it reads.
    awaitLine("lfaudit.log", "(?s).*Main Listener Started.*");
  }

  @AfterClass
  public static void stopListener()
  {
    listener.destroy();
  }

  /**
   * Polls every 100 ms up to 200 times, about 20 seconds, rereading the whole file; the (?s) in
   * callers' patterns lets . span lines.
   */
  private static String awaitLine(String file, String regex) throws Exception
  {
    String text = "";
    for (int i = 0; i < 200 && !text.matches(regex); i++)
    {
      Thread.sleep(100);
      text = TestFiles.read(new File(dir, file));
    }
    assertTrue(file + ":\n" + text, text.matches(regex));
    return text;
  }

  @Test
  public void recordsWrittenThroughThePLSQLAPIAreLoggedByTheListener() throws Exception
  {
    Integer id = E2EPLSQLTransaction.initialise("", "PRJ", "COMP", messages.getPath());
    E2EPLSQLTransaction.startInboundCall(id);
    E2EPLSQLTransaction.logMessage(id, "0001", "order 44");
    // The first nine characters of the PCK are expected after E2E.busTxnHdr= in both logs.
    String pck = E2EPLSQLTransaction.getPCK(id).substring(0, 9);
    String saved = E2EPLSQLTransaction.saveObject(id);
    E2EPLSQLTransaction.remove(id);

    // With a null messages file, the restored transaction depends on the saved form to rebuild its
    // PipeLogger.
    Integer restored = E2EPLSQLTransaction.initialise(saved, "PRJ", "COMP", null);
    E2EPLSQLTransaction.businessError(restored, "0002", "no lines");
    E2EPLSQLTransaction.endInboundCall(restored);

    awaitLine("app.log", "(?s).*PRJ_COMP_0001 .* A INFO  Order received : order 44 .*E2E.busTxnHdr=" + pck
        + ".*PRJ_COMP_0002 .* E MAJOR  Order rejected : no lines .*E2E.busError=true.*");
    awaitLine("e2e.log", "(?s).*Oracle_ORCL PRJ_COMP_ArmStartInbound .* PSI .*T2:.*"
        + "PRJ_COMP_ArmEndInbound .* PEI .*E2E.busTxnHdr=" + pck + ".*");
  }

  @Test
  public void theDatabasesOwnMessagesReachTheAppServerListener() throws Exception
  {
    ApplicationServer.getInstance().info("database info");
    ApplicationServer.getInstance().log("database error");
    // ID 999 was never initialised, so the call is reported as ignored.
    E2EPLSQLTransaction.startInboundCall(Integer.valueOf(999));

    awaitLine("lfaudit.log", "(?s).*Oracle_ORCL BPTM_LoggingFramework_Info .* LFAUDIT INFO  database info.*");
    awaitLine("lferror.log", "(?s).*Oracle_ORCL BPTM_LoggingFramework_Error .* LFERROR .*database error.*"
        + "CALL IGNORED: CAN'T FIND E2ETRANSACTION WITH ID='999'.*");
  }

  @Test
  public void aConnectionThatFailsIsReportedAndTheOthersRun() throws Exception
  {
    awaitLine("lferror.log", "(?s).*BPTM_OraclePipeListener_ConnectionFailed .*Failed to connect to URL jdbc:nodriver:ORCL.*");
    awaitLine("lfaudit.log", "(?s).*AppServer Listener Started.*");
  }

  @Test
  public void aRecordThatCannotBeWrittenIsReportedAsAPipeError() throws Exception
  {
    ApplicationServer.getInstance().info("app server pipe open");
    Integer id = E2EPLSQLTransaction.initialise("", "PRJ", "COMP", messages.getPath());
    String db = System.getProperty("standin.oracle.dir");
    // Naming a file here makes the pipe write fail, which PipeLogger reports as a pipe error; the
    // info call above is made while the property still names the database.
    System.setProperty("standin.oracle.dir", messages.getPath());   // a file, not a database
    try
    {
      E2EPLSQLTransaction.logMessage(id, "0001", "lost");
    }
    finally
    {
      System.setProperty("standin.oracle.dir", db);
    }
    awaitLine("lferror.log", "(?s).*Oracle_ORCL BPTM_OraclePipeListener_PipeError .* LFERROR MAJOR .*"
        + "EXCEPTION WRITING MESSAGE UMI=PRJ_COMP_0001 TO THE LOG PIPE.*");
  }
}
