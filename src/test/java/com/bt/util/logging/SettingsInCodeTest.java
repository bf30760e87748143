/*
 * Makes settings in code before initialise and checks them against a log handling file that sets
 * the same properties differently. An application server set in code collects the framework's log
 * and info calls, which show which file lines were applied and which were overridden. Log entries,
 * unique file names and a deleted file show the effective tier, server name and file-keeping
 * settings.
 */
package com.bt.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Settings made in code before initialise take precedence over the log handling file. */
public class SettingsInCodeTest
{
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void settingsMadeInCodeWinAndAPropertyResetToNullLeavesTheFileItsSay() throws Exception
  {
    File dir = tmp.getRoot();
    final List messages = new ArrayList();
    // Collects what the framework reports so the assertions can check how it treated each file
    // line.
    LoggingFramework.setApplicationServer(new BasicAppServerClass() {
      public void log(String s) { messages.add("log: " + s); }
      public void info(String s) { messages.add("info: " + s); }
    });
    LoggingFramework.setProperty("appServerName", "fromCode");
    // Set and then reset to null, so the file's appServerName=fromFile applies.
    LoggingFramework.setProperty("appServerName", null);
    // T5 from code overrides the file's T1; tier.OTH is set and then reset, so OTH also gets T5.
    LoggingFramework.setProperty("tier", "T5");
    LoggingFramework.setProperty("tier.OTH", "T7");
    LoggingFramework.setProperty("tier.OTH", null);
    // False in code overrides the file's keepFilesOpen=true; deleting the file below and logging
    // again depends on this.
    LoggingFramework.setKeepFilesOpen(false);
    LoggingFramework.setUniqueFileNames(true);
    // With unique file names this existing file must be left as it is.
    TestFiles.write(dir, "settings.log", "kept\n");
    LoggingFramework.initialise(TestFiles.write(dir, "lh.properties", "keepFilesOpen=true\nappServerName=fromFile\ntier=T1\n"
        + "A=com.bt.util.logging.TextFileLogDriver," + new File(dir, "settings.log") + ",0,0,%SERVER_NAME %TIER %TEXT\n").getPath());
    LogManagerProxy lm = new LogManagerProxy(TestFiles.write(dir, "m.properties", "PRJ_COMP_0001=A, INFO, Created\nOTH_COMP_0001=A, INFO, Other\n").getPath());
    lm.log("PRJ_COMP_0001", "one", null, null);
    lm.log("OTH_COMP_0001", "other", null, null);

    // Unique names insert digits between the base name and ".log".
    File[] written = dir.listFiles((d, name) -> name.matches("settings\\d+\\.log"));
    assertEquals("kept\n", TestFiles.read(new File(dir, "settings.log")));
    assertEquals(1, written.length);
    assertEquals("fromFile T5 Created : one\nfromFile T5 Other : other\n", TestFiles.read(written[0]));
    assertTrue(written[0].delete());
    lm.log("PRJ_COMP_0001", "two", null, null);
    // The file is created again for the next message, as happens when files are not kept open.
    assertEquals("fromFile T5 Created : two\n", TestFiles.read(written[0]));

    String said = messages.toString();
    // The server name line is reported through info, while the overridden keepFilesOpen line is
    // reported through log.
    assertTrue(said, said.contains("info: Setting appServerName property from line \"appServerName=fromFile\""));
    assertTrue(said, said.contains("log: Line \"keepFilesOpen=true\""));
    // ApplicationServer's instance passes calls on to the server set in code.
    ApplicationServer.getInstance().log("handed on");
    assertTrue(messages.toString(), messages.toString().contains("log: handed on"));
  }
}
