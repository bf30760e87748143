package com.bt.oracle.logging;

/**
* <B>The E2E transaction of code running inside the Oracle database</B><BR><BR>
* Wraps a {@link com.bt.util.logging.E2ETransaction} whose messages are
* written to the log pipe by a {@link PipeLogger}, for the pipe listener to log.
* The trailing boolean of the calls tells whether the caller is Java code.
*/

public class E2ETransaction
{
  /**
   * Creates a transaction, logging through the given messages file, or the
   * one set by setMessagesFile when none is given.
   */

  public E2ETransaction(String E2EData, String projectID, String component,
                        String messagesFileName, boolean calledFromJava)
  {
    // The flag is set before the transaction is made, so it is in place for anything reported
    // while that happens.
    OracleAppServer.setCalledFromJava(calledFromJava);
    E2ETx = new OracleE2ETransaction(E2EData, projectID, component,
                                     pipeLogger(messagesFileName));
  }

  /**
   * Wraps an existing transaction for createSlave; no calledFromJava flag is set here.
   */
  private E2ETransaction(com.bt.util.logging.E2ETransaction E2ETx)
  {
    this.E2ETx = E2ETx;
  }

  /**
   * Sets the messages file used when a transaction is given none.
   */

  public static void setMessagesFile(String messagesFileName,
                                     boolean calledFromJava)
  {
    OracleAppServer.setCalledFromJava(calledFromJava);
    // Static: it applies to every later transaction and slave in this JVM that is given no file.
    E2ETransaction.messagesFileName = messagesFileName;
  }

  /**
   * Sets or resets strict mode.
   */

  public static void setStrict(boolean strict, boolean calledFromJava)
  {
    OracleAppServer.setCalledFromJava(calledFromJava);
    // Strict mode is static on the base class, so it applies to every transaction, not only to
    // this one.
    com.bt.util.logging.E2ETransaction.setStrict(strict);
  }

  /**
   * Static, so it hides rather than overrides; the class named at the call decides which version
   * runs.
   */
  protected static boolean isStrict()
  {
    return OracleE2ETransaction.isStrict();
  }

  public static String getSimulatedReply(String outboundE2EData,
                                         String messageType,
                                         String messageLabel,
                                         boolean calledFromJava)
  {
    OracleAppServer.setCalledFromJava(calledFromJava);
    return com.bt.util.logging.E2ETransaction.getSimulatedReply(
             outboundE2EData, messageType, messageLabel);
  }

  /**
   * The slave gets a pipe logger of its own. A null file falls back to the default from
   * setMessagesFile, and no calledFromJava flag is set.
   */
  public E2ETransaction createSlave(String projectID, String component,
                                    String messagesFileName)
  {
    return new E2ETransaction(E2ETx.createSlave(projectID, component,
                                                pipeLogger(messagesFileName)));
  }

  /**
   * The E2E data of the transaction, as sent with an outbound call.
   */
  public String toString()                 { return E2ETx.toString(); }

  public void startInboundCall()           { E2ETx.startInboundCall(); }

  public void startInboundCall(boolean retry)
  {
    E2ETx.startInboundCall(retry);
  }

  public void endInboundCall()             { E2ETx.endInboundCall(); }

  public void businessError()              { E2ETx.businessError(); }

  public void businessError(String messageID, String messageText)
  {
    E2ETx.businessError(messageID, messageText);
  }

  public void systemError(String messageID, String messageText)
  {
    E2ETx.systemError(messageID, messageText);
  }

  public void startOutboundCall(String destinationSystem, String messageType,
                                String messageLabel)
  {
    E2ETx.startOutboundCall(destinationSystem, messageType, messageLabel);
  }

  public void startOutboundCall(String destinationSystem, String messageType,
                                String messageLabel, boolean retry)
  {
    E2ETx.startOutboundCall(destinationSystem, messageType, messageLabel,
                            retry);
  }

  public void endOutboundCall(String updatedE2EData)
  {
    E2ETx.endOutboundCall(updatedE2EData);
  }

  public void startProxyMessage(String destinationSystem)
  {
    E2ETx.startProxyMessage(destinationSystem);
  }

  public void startProxyMessage(String destinationSystem, boolean retry)
  {
    E2ETx.startProxyMessage(destinationSystem, retry);
  }

  public void endProxyMessage(String updatedE2EData)
  {
    E2ETx.endProxyMessage(updatedE2EData);
  }

  public void downstreamError(String messageID, String messageText)
  {
    E2ETx.downstreamError(messageID, messageText);
  }

  public void retryOutboundCall()          { E2ETx.retryOutboundCall(); }

  public void retryInboundCall()           { E2ETx.retryInboundCall(); }

  public void setApplicationInfo(String appInfo)
  {
    E2ETx.setApplicationInfo(appInfo);
  }

  public void setBusProcID(String busProcID)
  {
    E2ETx.setBusProcID(busProcID);
  }

  public void setAppContext(String appContext)
  {
    E2ETx.setAppContext(appContext);
  }

  public void logMessage(String messageID, String messageText)
  {
    E2ETx.logMessage(messageID, messageText);
  }

  public void startTimingPeriod(String timingPeriodName)
  {
    E2ETx.startTimingPeriod(timingPeriodName);
  }

  public void endTimingPeriod(String timingPeriodName)
  {
    E2ETx.endTimingPeriod(timingPeriodName);
  }

  public String getPCK()                   { return E2ETx.getPCK(); }

  public String getCallerID()              { return E2ETx.getCallerID(); }

  /**
   * The returned string, given back as E2EData, restores the transaction; a PipeLogger is saved as
   * its messages file name.
   */
  public String saveObject()               { return E2ETx.saveObject(); }

  /**
   * The pipe logger for the given messages file, else for the default one;
   * null when neither is set.
   */

  private static PipeLogger pipeLogger(String messagesFileName)
  {
    // The default is read at call time, so setMessagesFile affects only transactions made
    // afterwards.
    if (messagesFileName == null) messagesFileName =
                                    E2ETransaction.messagesFileName;

    // A null handler is what lets OracleE2ETransaction.restoreMessageHandler fall back to the file
    // name saved in the E2E data.
    return (messagesFileName == null) ? null : new PipeLogger(messagesFileName);
  }

  // The underlying com.bt.util.logging.E2ETransaction

  private com.bt.util.logging.E2ETransaction E2ETx;

  // The messages file set by setMessagesFile

  private static String messagesFileName;
}
