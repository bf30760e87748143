/*
 * Checks the text file driver by reloading the framework from a new handling file in each test.
 * reload makes a numbered directory, sets rootDir to it or clears it, and puts an LFERROR mapping
 * and tier T7 before the test's own lines. Tests that need files in place beforehand predict the
 * next directory from n+1. Results are read back from that directory, including rotated files
 * found by name pattern and gzip files counted line by line.
 */
package com.bt.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The text file driver as configured in log handling files, each test reloading the framework
 * with its own file. Log file names are relative to a relative rootDir, as users often set it.
 */
public class TextFileLogDriverTest
{
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A relative path under the working directory, with a timestamp so separate runs do not share
   * files.
   */
  private static final String ROOT = "target/textfiles/" + System.currentTimeMillis();
  private static final String DRIVER = "=com.bt.util.logging.TextFileLogDriver";
  /**
   * Counts reloads; reload n uses directory t<n> under the root.
   */
  private static int n;
  private LogManagerProxy lm;

  @Before
  public void messages() throws Exception
  {
    lm = new LogManagerProxy(TestFiles.write(tmp.getRoot(), "messages.properties",
        "PRJ_COMP_0001=A, INFO, Created\nPRJ_COMP_0002=B, MAJOR, Failed\n").getPath());
  }

  /** Reloads the framework from a log handling file with these lines, under the given root directory. */
  private static File reload(String root, String lines) throws Exception
  {
    File dir = new File(root, "t" + (++n));
    dir.mkdirs();
    // For ROOT, rootDir is this reload's directory; any other root clears the property so another
    // source decides.
    LoggingFramework.setProperty("rootDir", root.equals(ROOT) ? dir.getPath() : null);
    File lh = TestFiles.write(tmp.getRoot(), "lh" + n + ".properties",
        "LFERROR" + DRIVER + ",lferror.log\ntier=T7\n" + lines);
    LogDirector.updateLogHandlingFromPropertiesFile(lh.getAbsolutePath());
    return dir;
  }

  private static String read(File dir, String name) throws Exception
  {
    return TestFiles.read(new File(dir, name));
  }

  private static int lines(File f, boolean gzip) throws Exception
  {
    // Gzip files are read with MultiMemberGZIPInputStream because they can hold several appended
    // members, like the one a test builds.
    LineNumberReader r = new LineNumberReader(new InputStreamReader(gzip
        ? new MultiMemberGZIPInputStream(new java.io.FileInputStream(f)) : new java.io.FileInputStream(f)));
    while (r.readLine() != null);
    r.close();
    // Once the reader has reached the end, getLineNumber is the number of lines read.
    return r.getLineNumber();
  }

  /** The file that name.suffix was rotated to: name_TIMESTAMP.suffix */
  private static File rotated(File dir, String name, String suffix)
  {
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++)
      if (files[i].getName().matches(name + "_\\d+" + suffix.replace(".", "\\."))) return files[i];
    return null;
  }

  @Test
  public void defaultAndCustomFieldListsAndHostAndServerInTheFileName() throws Exception
  {
    // A and the inbound E2E categories use the default field list; B uses a custom list and %HOST
    // and %SERVER in its file name.
    File dir = reload(ROOT, "appServerName=srvX\nA" + DRIVER + ",old.log\nPSI,PEI" + DRIVER + ",e2e.log\n"
        + "B" + DRIVER + ",%HOST_%SERVER.log,0,0,%CATEGORY|%SEVERITY|%TEXT|%TIER|%PROJECT_ID\n");
    lm.log("PRJ_COMP_0001", "id 1", new PCK("usr", "sys", "loc", 5L), "caller9");
    lm.log("PRJ_COMP_0002", "id 2", null, null);
    E2ETransaction e2e = new E2ETransaction("", "PRJ", "COMP", lm);
    e2e.startInboundCall();

    // Default layout: date, time, three fields, server name, UMI, bracketed field, category,
    // severity, two spaces, text, PCK string and caller.
    assertTrue(read(dir, "old.log").matches(
        "\\d{4}-\\d\\d-\\d\\d [\\d:.]+ \\S+ \\S+ \\S+ srvX PRJ_COMP_0001 \\[.*\\] A INFO  Created : id 1 PCK002069sys.*caller9\\s*\n"));
    assertTrue(read(dir, "e2e.log").matches("(?s).* srvX PRJ_COMP_ArmStartInbound \\[-\\] PSI INFO   E2E\\.threadID=.*"));
    // %HOST_%SERVER is replaced by the machine name, an underscore and srvX.
    assertEquals("B|MAJOR|Failed : id 2|T7|PRJ\n",
        read(dir, CurrentHost.getInstance().getMachineName() + "_srvX.log"));
  }

  @Test
  public void linesAlreadyInTheFileCountAndARotatedDriverGoesOnWritingToItsName() throws Exception
  {
    // The directory the next reload will use, so files can be placed there before the drivers open
    // them.
    File dir = new File(ROOT, "t" + (n + 1));
    dir.mkdirs();
    // The two lines already in each file count towards the limit of 3.
    TestFiles.write(dir, "rot.log", "old 1\nold 2\n");
    // Each pass appends a separate gzip member, giving a file with two members and two lines.
    for (int i = 1; i <= 2; i++)
    {
      OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "rot.log.gz"), true));
      out.write(("old " + i + "\n").getBytes());
      out.close();
    }
    // Limit 3: 2 existing lines plus "third" make 3, so each file is rotated to a timestamped
    // name, and "fourth" starts a new rot.log.
    reload(ROOT, "A" + DRIVER + ",rot.log,3\nB" + DRIVER + ",rot.log.gz,3\n");
    lm.log("PRJ_COMP_0001", "third", null, null);
    lm.log("PRJ_COMP_0002", "third", null, null);
    lm.log("PRJ_COMP_0001", "fourth", null, null);

    assertEquals(3, lines(rotated(dir, "rot", ".log"), false));
    assertEquals(3, lines(rotated(dir, "rot", ".log.gz"), true));
    // After rotation the driver keeps writing under its configured name.
    assertTrue(read(dir, "rot.log").matches("[^\n]*Created : fourth\\s*\n"));
  }

  @Test
  public void aFileIsRotatedAtTheTimeOfDayGiven() throws Exception
  {
    Calendar next = Calendar.getInstance();
    next.add(Calendar.MINUTE, 1);
    // One minute from now, written as hour:minute.
    String at = next.get(Calendar.HOUR_OF_DAY) + ":" + next.get(Calendar.MINUTE);
    File dir = reload(ROOT, "A" + DRIVER + ",timed.log,0," + at + "+1440\n");
    lm.log("PRJ_COMP_0001", "before", null, null);
    // Polls up to 130 times at 500 ms, about 65 seconds, for the rotated file to appear.
    for (int i = 0; i < 130 && rotated(dir, "timed", ".log") == null; i++) Thread.sleep(500);
    lm.log("PRJ_COMP_0001", "after", null, null);

    assertTrue(TestFiles.read(rotated(dir, "timed", ".log")).contains("Created : before"));
    assertTrue(read(dir, "timed.log").matches("[^\n]*Created : after\\s*\n"));
  }

  @Test
  public void withKeepFilesOpenFalseEachMessageOpensTheFileAgain() throws Exception
  {
    File dir = reload(ROOT, "keepFilesOpen=false\nA" + DRIVER + ",closed.log\n");
    lm.log("PRJ_COMP_0001", "first", null, null);
    // The deletion succeeds and the next message creates the file again, because it is reopened
    // for each message.
    assertTrue(new File(dir, "closed.log").delete());
    lm.log("PRJ_COMP_0001", "second", null, null);

    assertTrue(read(dir, "closed.log").matches("[^\n]*Created : second\\s*\n"));
  }

  @Test
  public void uniqueFileNamesLeaveAnExistingFileAlone() throws Exception
  {
    // Created for the next reload before unique file names are loaded, so it already exists.
    File dir = new File(ROOT, "t" + (n + 1));
    dir.mkdirs();
    TestFiles.write(dir, "unique.log", "kept\n");
    reload(ROOT, "uniqueFileNames=true\nA" + DRIVER + ",unique.log\n");
    lm.log("PRJ_COMP_0001", "unique", null, null);

    assertEquals("kept\n", read(dir, "unique.log"));
    File[] files = dir.listFiles();
    String written = "";
    for (int i = 0; i < files.length; i++)
      if (files[i].getName().matches("unique\\d+\\.log")) written += TestFiles.read(files[i]);
    assertTrue(written, written.contains("Created : unique"));
  }

  @Test
  public void aSecondDriverOnTheSameFileIsIgnoredAndADriverWithoutArgumentsWritesServerLog() throws Exception
  {
    final File[] dir = new File[1];
    // Standard output is captured during the reload because the duplicate file name is reported
    // there.
    String reported = TestFiles.stdout(() -> {
      try
      {
        // B names the same file after A, so B is ignored; PSI has no arguments and writes
        // server.log.
        dir[0] = reload(ROOT, "A" + DRIVER + ",same.log\nB" + DRIVER + ",same.log\nPSI" + DRIVER + "\n");
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    });
    lm.log("PRJ_COMP_0001", "first driver", null, null);
    lm.log("PRJ_COMP_0002", "second driver", null, null);
    new E2ETransaction("", "PRJ", "COMP", lm).startInboundCall();

    String same = read(dir[0], "same.log");
    // The B message must not appear, because B's driver was ignored.
    assertTrue(same, same.contains("Created : first driver") && !same.contains("second driver"));
    assertTrue(reported, reported.contains("Duplicate file name"));
    assertTrue(read(dir[0], "server.log").contains("PRJ_COMP_ArmStartInbound"));
  }

  @Test
  public void theRootDirectoryCanBeASystemProperty() throws Exception
  {
    File root = tmp.newFolder("sysroot");
    // reload is given an empty root and so clears rootDir, leaving this system property to set the
    // root.
    System.setProperty("E2E_rootDir", root.getPath());
    try
    {
      reload("", "A" + DRIVER + ",sys.log\n");
      lm.log("PRJ_COMP_0001", "rooted", null, null);
    }
    finally
    {
      // Cleared in finally so later tests do not inherit this root.
      System.clearProperty("E2E_rootDir");
    }
    assertTrue(TestFiles.read(new File(root, "sys.log")).contains("Created : rooted"));
  }
}
