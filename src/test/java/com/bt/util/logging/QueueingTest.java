/*
 * Sets message queueing in code before initialise, then logs through a proxy and reads the file to
 * see when queued text arrives: when the queue length is passed, after the interval, on reload and
 * at shutdown. A second test drives QueueManager directly with a client that records processed
 * objects, checking that null is refused and that a purge completes.
 */
package com.bt.util.logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bt.components.doubleQueue.DoubleQueueClient;
import com.bt.components.doubleQueue.QueueManager;

/** Message queueing set in code: messages are written at the queue length, every interval, on reload and at shutdown. */
public class QueueingTest
{
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void queuedMessagesAreWrittenAtTheLengthTheIntervalAReloadAndShutdown() throws Exception
  {
    File dir = tmp.getRoot();
    File log = new File(dir, "queued.log");
    // Queue length 2 and interval 2, set before initialise so they take effect.
    LoggingFramework.setMessageQueueing(2, 2);
    LoggingFramework.initialise(TestFiles.write(dir, "lh.properties",
        "tier=T1\nA=com.bt.util.logging.TextFileLogDriver," + log + ",0,0,%TEXT\n").getPath());
    LogManagerProxy lm = new LogManagerProxy(TestFiles.write(dir, "m.properties", "PRJ_COMP_0001=A, INFO, M\n").getPath());

    lm.log("PRJ_COMP_0001", "1", null, null);
    lm.log("PRJ_COMP_0001", "2", null, null);
    assertEquals("", TestFiles.read(log));
    // The third message goes past the length of two, so the two held messages are written and "3"
    // stays queued.
    lm.log("PRJ_COMP_0001", "3", null, null);
    assertEquals("M : 1\nM : 2\n", TestFiles.read(log));
    // 18 is three lines "M : n\n" of 6 characters each; polls up to 40 times at 100 ms for the
    // interval write.
    for (int i = 0; i < 40 && TestFiles.read(log).length() < 18; i++) Thread.sleep(100);
    assertEquals("M : 1\nM : 2\nM : 3\n", TestFiles.read(log));

    lm.log("PRJ_COMP_0001", "4", null, null);
    // The reload writes the held "4" before it returns.
    LogDirector.updateLogHandlingFromPropertiesFile();
    assertEquals("M : 1\nM : 2\nM : 3\nM : 4\n", TestFiles.read(log));
    lm.log("PRJ_COMP_0001", "5", null, null);
    // Calling run directly runs the shutdown work without ending the JVM, flushing "5".
    new ShutdownThread().run();
    assertEquals("M : 1\nM : 2\nM : 3\nM : 4\nM : 5\n", TestFiles.read(log));
  }

  /**
   * The timeout fails the test if the purge never ends.
   */
  @Test(timeout = 10000)
  public void aNullObjectIsRefusedAndThePurgeEnds() throws Exception
  {
    final List processed = new ArrayList();
    QueueManager qm = new QueueManager(new DoubleQueueClient() {
      public void beginPurge() {}
      public void process(Object o) { processed.add(o); }
      public void endPurge() {}
      public void queueError(Exception e) {}
    }, 10, 10, 0);
    try
    {
      // Caught if thrown; the check that matters is that the queue still works afterwards.
      qm.add(null);
    }
    catch (IllegalArgumentException e) {}
    qm.add("queued");
    qm.purgeQueue();
    // Only the non-null item reaches process.
    assertEquals("[queued]", processed.toString());
  }
}
