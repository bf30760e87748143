/*
 * Initialises the framework once for the class from a log handling file that sends categories A
 * and E to an application log and the four end-to-end categories to a separate file, then reads
 * those files back. All tests log through one shared proxy built from a messages file. The
 * transaction tests drive an E2ETransaction through its calls, rebuild it from its E2E data string
 * and from its saved object, and check the order of the logged entries. The last test swaps the
 * serialised handler inside a saved object for another serialisable class.
 */
package com.bt.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An application initialises the framework, logs messages and runs an end-to-end transaction. */
public class CoreLoggingTest
{
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  private static File appLog, e2eLog;
  private static LogManagerProxy lm;

  @BeforeClass
  public static void initialise() throws Exception
  {
    File dir = tmp.getRoot();
    appLog = new File(dir, "app.log");
    e2eLog = new File(dir, "e2e.log");
    // A category list before the equals sign shares one driver, here a text file driver with its
    // file as the argument.
    File lh = TestFiles.write(dir, "logHandling.properties",
        "A,E=com.bt.util.logging.TextFileLogDriver," + appLog + "\n"
        + "PSI,PEI,PSO,PEO=com.bt.util.logging.TextFileLogDriver," + e2eLog + "\ntier=T1\n");
    File messages = TestFiles.write(dir, "messages.properties",
        "PRJ_COMP_0001=A, INFO, Customer record created\nPRJ_COMP_0002=A, INFO, Customer record kept, not billed\n");
    // The framework is initialised before the proxy is built and used for logging.
    LoggingFramework.initialise(lh.getPath());
    lm = new LogManagerProxy(messages.getPath());
  }

  @Test
  public void messagesFromTheMessagesFileAndTheCommonBundleReachTheLogFile() throws Exception
  {
    lm.log("PRJ_COMP_0001", "id 7", null, null);
    // This UMI is not in the messages file, yet its entry is expected with the standard text
    // "Common message".
    lm.log("PRJ_COMP_0900", "found by message ID", null, null);
    lm.log("PRJ_COMP_0002", "id 8", null, null);

    String log = TestFiles.read(appLog);
    // An entry is expected as: UMI, a bracketed field, category, severity, two spaces, standard
    // text, " : " and the caller's text.
    assertTrue(log, log.matches("(?s).*PRJ_COMP_0001 \\[.*\\] A INFO  Customer record created : id 7.*"));
    assertTrue(log, log.matches("(?s).*PRJ_COMP_0900 \\[.*\\] A INFO  Common message : found by message ID.*"));
    assertTrue(log, log.matches("(?s).*PRJ_COMP_0002 \\[.*\\] A INFO  Customer record kept, not billed : id 8.*"));
  }

  @Test
  public void aTransactionLogsItsCallsAndIsContinuedFromItsE2EDataAndItsSavedObject() throws Exception
  {
    // An empty first argument starts a new transaction, while a non-empty one continues from the
    // E2E data it holds.
    E2ETransaction e2e = new E2ETransaction("", "PRJ", "COMP", lm);
    e2e.startInboundCall();
    e2e.startOutboundCall("DEST", "REQ", "CreateBill");
    // Taken after startOutboundCall, so the E2E data describes the outbound call being made.
    String sent = e2e.toString();
    e2e.endOutboundCall(E2ETransaction.getSimulatedReply(sent, "RES", "BillCreated"));
    // Saved after the outbound call ends but before the inbound call ends, so the restored object
    // ends the inbound call.
    String saved = e2e.saveObject();

    // The E2E data must have no unset field, which would print as "null".
    assertFalse(sent, sent.contains("null"));
    E2ETransaction remote = new E2ETransaction(sent, "DEST", "SVC", lm);
    assertEquals(e2e.getPCK(), remote.getPCK());

    // No proxy is given here, yet endInboundCall below still logs, so the handler comes back from
    // the saved form.
    E2ETransaction restored = new E2ETransaction(saved, "PRJ", "COMP");
    assertEquals(e2e.getPCK(), restored.getPCK());
    restored.endInboundCall();

    String log = TestFiles.read(e2eLog);
    // Each of the four entries carries a header built from the first nine characters of the PCK
    // string.
    String hdr = "E2E.busTxnHdr=" + e2e.getPCK().substring(0, 9);
    // The entries must appear in this order; the outbound IDs add the destination between
    // component and action.
    assertTrue(log, log.matches("(?s).*PRJ_COMP_ArmStartInbound .* PSI INFO .*" + hdr + ".*"
        + "PRJ_COMP_DEST_ArmStartOutbound .* PSO INFO .*" + hdr + ".*"
        + "PRJ_COMP_DEST_ArmEndOutbound .* PEO INFO .*" + hdr + ".*"
        + "PRJ_COMP_ArmEndInbound .* PEI INFO .*" + hdr + ".*"));
  }

  @Test
  public void aSavedObjectRestoresOnlyAMessageHandler() throws Exception
  {
    E2ETransaction e2e = new E2ETransaction("", "PRJ", "COMP", lm);
    e2e.startInboundCall();
    String saved = e2e.saveObject();
    // Built the same way the saved object stores the handler: "===JMH===" plus the encoded bytes,
    // prefixed by their length and a colon.
    String handler = "===JMH===" + serialised(lm);
    String other = "===JMH===" + serialised(new NotAHandler());
    // The length prefix is rewritten along with the data, so the saved form stays consistent apart
    // from the class inside it.
    String changed = saved.replace(handler.length() + ":" + handler, other.length() + ":" + other);
    // Proves the handler string was actually found; otherwise the final assertion would pass
    // without testing anything.
    assertFalse(saved.equals(changed));

    // Restoring must reject the foreign class before its fields are read, so its readObject never
    // sets the flag.
    new E2ETransaction(changed, "PRJ", "COMP");
    assertFalse(NotAHandler.read);
  }

  /**
   * Java serialisation followed by JavaURLEncoder, matching the encoding used inside the saved
   * object.
   */
  private static String serialised(Object o) throws IOException
  {
    ByteArrayOutputStream buff = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(buff);
    out.writeObject(o);
    out.close();
    return JavaURLEncoder.encode(buff.toByteArray());
  }

  /**
   * A serialisable class that is not a message handler; the static flag records whether
   * deserialisation ever reached it.
   */
  static class NotAHandler implements Serializable
  {
    static boolean read;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
      in.defaultReadObject();
      read = true;
    }
  }
}
