/*
 * Never calls initialise; it names the log handling file through a property, then logs one message
 * and expects that message to initialise the framework and reach the named file in the configured
 * field list.
 */
package com.bt.util.logging;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An application that never initialises the framework: its first message does. */
public class ImplicitInitTest
{
  /**
   * An instance rule, so the folder is created fresh for the test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void theFirstMessageInitialisesFromTheLogHandlingFileNamed() throws Exception
  {
    File log = new File(tmp.getRoot(), "implicit.log");
    File lh = TestFiles.write(tmp.getRoot(), "implicit.properties",
        "A=com.bt.util.logging.TextFileLogDriver," + log + ",0,0,%MESSAGE_ID %TEXT\ntier=T1\n");
    // Only this property points at the handling file; this class never calls initialise itself.
    LoggingFramework.setProperty("logHandlingFileName", lh.getPath());

    new LogManagerProxy(TestFiles.write(tmp.getRoot(), "messages.properties", "PRJ_COMP_0001=A, INFO, Created\n").getPath())
        .log("PRJ_COMP_0001", "first", null, null);

    assertTrue(LogDirector.isInitialised());
    assertTrue(TestFiles.read(log), TestFiles.read(log).equals("PRJ_COMP_0001 Created : first\n"));
  }
}
