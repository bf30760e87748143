/*
 * Checks drivers and routing rules by reloading the framework from a new log handling file in each
 * test. reload numbers every file it writes and prefixes every log file it names with the same
 * number, and read uses the current number, so each test sees only files from its own reload. A
 * single proxy and message filter file are shared by all tests; their messages span categories A,
 * B, X and Y at several severities. Further checks use an in-process HTTP server, a standard
 * output capture and LHPChecker validation.
 */
package com.bt.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Drivers and routing rules as configured in log handling files; each test reloads the framework with its own file. */
public class DriversAndRoutingTest
{
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Follows a category list: the text file driver class, then the comma before its file argument.
   */
  private static final String TEXT = "=com.bt.util.logging.TextFileLogDriver,";
  private static File dir;
  private static LogManagerProxy lm;
  /**
   * Counts reloads; it must change on each reload so that log files from earlier tests are never
   * read again.
   */
  private static int n;

  @BeforeClass
  public static void messagesAndFilters() throws Exception
  {
    dir = tmp.getRoot();
    lm = new LogManagerProxy(TestFiles.write(dir, "messages.properties",
        "PRJ_COMP_0001=A, INFO, Created\nPRJ_COMP_0002=B, MAJOR, Failed\nPRJ_COMP_0003=A, WARNING, Late\n"
        + "PRJ_COMP_0004=X, INFO, Masked\nOTHER_COMP_0001=A, INFO, Other\nPRJ_COMP_0005=Y, INFO, Quiet\n"
        + "PRJ_COMP_0006=Y, WARNING, Loud\nPRJ_COMP_0007=X, INFO, Unfiltered\n").getPath());
    // The rule for PRJ_COMP_0007 names a class that cannot be loaded; the filter test counts the
    // error this produces.
    TestFiles.write(dir, "MessageFilter.properties", "# rules: UMI,filter class,arguments\n"
        + "PRJ_COMP_0004,com.bt.util.logging.MessageFilterReplace,secret,******\n"
        + "PRJ_COMP_0004,com.bt.util.logging.MessageFilterReplaceAfterKeyword,card=,4,#\n"
        + "PRJ_COMP_0004,com.bt.util.logging.MessageFilterReplaceAfterKeywordUntil,pin=,;,*\n"
        + "PRJ_COMP_0004,com.bt.util.logging.MessageFilterReplaceTLV,acct,X\n"
        + "PRJ_COMP_0007,com.bt.util.logging.NoSuchFilter,x,y\n");
  }

  /** Reloads the framework from a log handling file with these lines; log files are named in the temp folder. */
  private static File reload(String lines) throws Exception
  {
    // Each "@" becomes the folder plus "n_"; on the third reload, for example, "@a.log" names
    // 3_a.log, which read("a.log") then opens.
    File lh = TestFiles.write(dir, "lh" + (++n) + ".properties", lines.replace("@", dir + File.separator + n + "_"));
    LogDirector.updateLogHandlingFromPropertiesFile(lh.getAbsolutePath());
    return lh;
  }

  private static String read(String name) throws Exception
  {
    // Uses the current n, so it reads files of the latest reload only.
    return TestFiles.read(new File(dir, n + "_" + name));
  }


  @Test
  public void eachXMLDriverWritesOneWellFormedRecordAMessage() throws Exception
  {
    String[] drivers = {"XMLFileLogDriver", "XML2FileLogDriver", "XML3FileLogDriver", "BufferedXMLFileLogDriver"};
    String lines = "";
    for (int i = 0; i < drivers.length; i++) lines += "A=com.bt.util.logging." + drivers[i] + ",@" + i + ".xml\n";
    reload(lines);
    // XML special characters in the text show that each record escapes them and still parses.
    lm.log("PRJ_COMP_0001", "a <b> & c", new PCK("u", "s", "l", 1L), null);
    // The buffered driver at index 3 has written nothing yet; the reload below is what makes its
    // record appear.
    assertEquals("", read("3.xml"));
    // Kept because the next reload increments n and read would then look under the new prefix.
    int keep = n;
    reload("A" + TEXT + "@other.log\n");

    for (int i = 0; i < drivers.length; i++)
    {
      String xml = TestFiles.read(new File(dir, keep + "_" + i + ".xml"));
      // One line per file means exactly one record for the one message.
      assertEquals(drivers[i], 1, xml.split("\n").length);
      // Parsing fails if the record is not well-formed, and the text content must hold the
      // unescaped text.
      String text = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement().getTextContent();
      assertTrue(drivers[i] + ": " + text, text.contains("Created : a <b> & c"));
    }
  }

  @Test
  public void theHTTPDriverPostsWithBasicAuthenticationAndMovesToTheFailoverURL() throws Exception
  {
    final List received = new ArrayList();
    // Single-element arrays let the test switch each endpoint up or down while the handler lambda
    // reads them.
    final boolean[] primaryUp = {true}, failoverUp = {true};
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Any path other than /primary is treated as the failover endpoint.
      boolean ok = path.equals("/primary") ? primaryUp[0] : failoverUp[0];
      // Only accepted requests are recorded, so received lists what each endpoint actually took.
      if (ok) received.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
          + exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
      // Length -1 sends the status with no response body.
      exchange.sendResponseHeaders(ok ? 200 : 500, -1);
      exchange.close();
    });
    server.start();
    try
    {
      String base = "http://localhost:" + server.getAddress().getPort();
      // Driver arguments: primary URL, user and password, then failover URL, user and password.
      reload("A=com.bt.util.logging.SocketLogDriver," + base + "/primary,user,pw," + base + "/failover,fuser,fpw\n");
      lm.log("PRJ_COMP_0001", "one", null, null);
      // With the primary down, "two" is expected to reach the failover.
      primaryUp[0] = false;
      lm.log("PRJ_COMP_0001", "two", null, null);
      primaryUp[0] = true;
      // With the failover now down, "three" is expected to be lost and "four" to reach the primary
      // again.
      failoverUp[0] = false;
      lm.log("PRJ_COMP_0001", "three", null, null);
      lm.log("PRJ_COMP_0001", "four", null, null);
    }
    finally
    {
      // Stopped in finally so the port is released even when logging throws.
      server.stop(0);
    }
    // The expected Authorization values differ between the two endpoints, so each entry shows
    // which credentials were sent.
    assertEquals(received.toString(), 3, received.size());
    assertTrue((String) received.get(0), ((String) received.get(0)).matches(
        "/primary Basic dXNlcjpwdw== POST UMI=PRJ_COMP_0001&Category=A&Severity=INFO&StdText=Created&Text=one&.*"));
    assertTrue((String) received.get(1), ((String) received.get(1)).matches(
        "/failover Basic ZnVzZXI6ZnB3 POST UMI=PRJ_COMP_0001.*&Text=two&.*"));
    assertTrue((String) received.get(2), ((String) received.get(2)).matches("/primary .*&Text=four&.*"));
  }

  @Test
  public void entriesAreRoutedByCategorySeverityAndMessageID() throws Exception
  {
    // Y and B go to yb.log, B also goes to b.log and the stub, the inbound E2E categories go to
    // e2e.log, A goes to a.log, and X is unmapped. The info-level Y message falls below WARNING
    // and the two listed IDs are disabled. The PRJ project should get tier T2 instead of T1.
    reload("Y,B" + TEXT + "@yb.log,0,0,%MESSAGE_ID %CATEGORY %TIER\n"
        + "B" + TEXT + "@b.log,0,0,%MESSAGE_ID\n"
        + "B=com.bt.util.logging.StubLogDriver\n"
        + "PSI,PEI" + TEXT + "@e2e.log,0,0,%MESSAGE_ID %CATEGORY\n"
        + "A" + TEXT + "@a.log,0,0,%MESSAGE_ID %TIER\n"
        + "min_severity.Y=WARNING\ndisabled_messages=OTHER_COMP_0001,PRJ_COMP_0003\ntier=T1\ntier.PRJ=T2\n");
    // The stub driver prints to standard output, which is captured here.
    String stub = TestFiles.stdout(() -> {
      lm.log("PRJ_COMP_0005", "info is below WARNING", null, null);
      lm.log("PRJ_COMP_0006", "warning", null, null);
      lm.log("PRJ_COMP_0002", "major", null, null);
      lm.log("OTHER_COMP_0001", "disabled", null, null);
      lm.log("PRJ_COMP_0003", "disabled too", null, null);
      lm.log("PRJ_COMP_0001", "not disabled", null, null);
      lm.log("PRJ_COMP_0004", "category X is not mapped", null, null);
      E2ETransaction e2e = new E2ETransaction("", "PRJ", "COMP", lm);
      e2e.startInboundCall();
      e2e.startTimingPeriod("lookup");
      e2e.endTimingPeriod("lookup");
      e2e.endInboundCall();
    });

    // Only the WARNING Y message and the MAJOR B message reach yb.log, in the order they were
    // logged.
    assertEquals("PRJ_COMP_0006 Y T2\nPRJ_COMP_0002 B T2\n", read("yb.log"));
    assertEquals("PRJ_COMP_0001 T2\n", read("a.log"));
    assertEquals("PRJ_COMP_0002\n", read("b.log"));
    assertTrue(stub, stub.matches("(?s).*STUB: PRJ_COMP_0002 Failed : major\n.*"));
    // The timing period entries land in the same file, with the period name in the ID and
    // categories PS and PE.
    assertTrue(read("e2e.log"), read("e2e.log").matches("PRJ_COMP_ArmStartInbound PSI\nPRJ_COMP_lookup_ArmStartInbound PS\n"
        + "PRJ_COMP_lookup_ArmEndInbound PE\nPRJ_COMP_ArmEndInbound PEI\n"));
  }

  @Test
  public void theFrameworksOwnMessagesGoToLFAUDITAndLFERROR() throws Exception
  {
    // Only the framework's own categories are mapped.
    reload("LFAUDIT" + TEXT + "@audit.log\nLFERROR" + TEXT + "@error.log\n");
    // An undefined UMI makes the framework report a warning under LFERROR.
    lm.log("PRJ_COMP_0999", "undefined", null, null);
    // ApplicationServer's info goes to LFAUDIT under the framework's info ID.
    ApplicationServer.getInstance().info("audit note");

    assertTrue(read("audit.log").matches("(?s).*BPTM_LoggingFramework_Info .* LFAUDIT INFO  audit note.*"));
    assertTrue(read("error.log").matches("(?s).*BPTM_LoggingFramework_Error .* LFERROR WARNING  No message found with UMI=\"PRJ_COMP_0999\".*"));
  }

  @Test
  public void theReloadOfTheLastFileAndValidationByLHPChecker() throws Exception
  {
    File lh = reload("A" + TEXT + "@before.log,0,0,%TEXT\n");
    // Overwrites the loaded file so it maps only B; the call with no argument then reads that last
    // file again.
    TestFiles.write(dir, lh.getName(), ("B" + TEXT + "@after.log,0,0,%TEXT\n").replace("@", dir + File.separator + n + "_"));
    LogDirector.updateLogHandlingFromPropertiesFile();
    lm.log("PRJ_COMP_0001", "A is no longer mapped", null, null);
    lm.log("PRJ_COMP_0002", "B is", null, null);
    // A is no longer mapped after the second load, so before.log stays empty.
    assertEquals("", read("before.log"));
    assertEquals("Failed : B is\n", read("after.log"));

    // Both drivers name checked.log, and the name has no folder prefix, so it is relative to the
    // working directory.
    String checked = "A" + TEXT + "checked.log,10,5\nB" + TEXT + "checked.log\nmin_severity.B=CRITICAL\n";
    final List problems = new ArrayList();
    BasicAppServerClass reporter = new BasicAppServerClass() {
      public void log(String s) { problems.add(s); }
      public void info(String s) {}
    };
    // Captured before validation to show that validating a file leaves the running minimum
    // severity unchanged.
    LogSeverity running = LogCategory.B.getMinSeverity();
    // The result maps each category to its list of drivers.
    Map drivers = new LHPChecker().validate(new ByteArrayInputStream(checked.getBytes()), reporter);
    // Called before the drivers' own validate calls, which are then expected to report the shared
    // file name.
    TextFileLogDriver.beginValidation();
    ((TextFileLogDriver) ((List) drivers.get(LogCategory.A)).get(0)).validate(reporter);
    ((TextFileLogDriver) ((List) drivers.get(LogCategory.B)).get(0)).validate(reporter);

    assertEquals(2, drivers.size());
    assertTrue(problems.toString(), problems.toString().contains("Duplicate file name 'checked.log'"));
    assertEquals(running, LogCategory.B.getMinSeverity());
    // Validation must not create the file it checks.
    assertFalse(new File("checked.log").exists());
  }

  @Test
  public void messageFiltersMaskTheTextOfMatchingMessages() throws Exception
  {
    // LFERROR is mapped so the failure to load the missing filter class can be counted.
    reload("X" + TEXT + "@x.log,0,0,%TEXT\nLFERROR" + TEXT + "@error.log\n");
    lm.log("PRJ_COMP_0007", "x stays", null, null);
    lm.log("PRJ_COMP_0004", "secret card=12345678 pin=9876; acct;3;abcdef", null, null);
    lm.log("PRJ_COMP_0004", "acct;9;abc", null, null);

    // "secret" becomes six stars; after "card=" 4 chars become "#", so 12345678 becomes ####5678;
    // "9876" before ";" becomes ****; in "acct;3;abcdef" length 3 masks "abc". In "acct;9;abc" the
    // length runs past the end, so only "abc" is masked.
    assertEquals("Unfiltered : x stays\nMasked : ****** card=####5678 pin=****; acct;3;XXXdef\nMasked : acct;9;XXX\n", read("x.log"));
    // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
    // occurrences; exactly one is expected.
    assertEquals(read("error.log"), 1, read("error.log").split("When trying to instantiate message filter class "
        + "'com.bt.util.logging.NoSuchFilter'", -1).length - 1);
  }

  @Test
  public void theStatusDescribesMappingsSeveritiesAndDisabledMessages() throws Exception
  {
    reload("A,B" + TEXT + "@s.log\nmin_severity.B=MAJOR\ndisabled_messages=PRJ_COMP_0003\n");
    String text = LogDirector.getStatusAsText();
    String html = LogDirector.getStatusAsHTML();

    // The text status has one line per category, with tab-separated driver class, file and minimum
    // severity, followed by the disabled IDs.
    assertTrue(text, text.matches("(?s).*\nB\t\tcom.bt.util.logging.TextFileLogDriver\t[^\t]*s.log\tMAJOR\n.*Disabled Message IDs=\\[PRJ_COMP_0003\\].*"));
    assertTrue(html, html.contains("com.bt.util.logging.TextFileLogDriver") && html.contains("MAJOR") && html.contains("PRJ_COMP_0003"));
  }

  @Test
  public void messageQueueingFromTheFileHoldsMessagesUntilTheInterval() throws Exception
  {
    // One message is under the queue length of 5, so it is written only when the interval runs
    // out.
    reload("messageQueueing=5,1\nA" + TEXT + "@q.log,0,0,%TEXT\n");
    lm.log("PRJ_COMP_0001", "held", null, null);
    assertEquals("", read("q.log"));
    // Polls up to 30 times at 100 ms and stops as soon as the file has content.
    for (int i = 0; i < 30 && read("q.log").length() == 0; i++) Thread.sleep(100);
    assertEquals("Created : held\n", read("q.log"));
  }
}
