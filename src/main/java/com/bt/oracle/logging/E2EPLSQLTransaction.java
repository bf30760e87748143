package com.bt.oracle.logging;

import com.bt.util.logging.ApplicationServer;
import com.bt.util.logging.LoggingException;

import java.util.Hashtable;

/**
* <B>A wrapper around the E2ETransaction class for PL/SQL callers</B><BR><BR>
* Transactions are held in this class and referred to by Integer IDs,
* which are passed to each of the static methods.<BR>
* <BR>
* @see E2ETransaction
*/

public class E2EPLSQLTransaction

{
  /**
   * Sets the file containing message text.
   */

  public static void setMessagesFile(String messagesFileName)
  {
    E2ETransaction.setMessagesFile(messagesFileName, false);
  }

  /**
   * Sets 'strict' mode - mode in which incorrect usages of calls generate
   * exceptions in the calling code.
   */

  public static void setStrict()
  {
    // Kept here as well, because getE2ETx reads this field when deciding whether to throw.
    strict = true;
    E2ETransaction.setStrict(strict, false);
  }

  /**
   * Resets strict mode. This is the default behaviour.
   */

  public static void resetStrict()
  {
    // After this, bad IDs are logged and ignored rather than thrown.
    strict = false;
    E2ETransaction.setStrict(strict, false);
  }

  /**
   * True if the E2EPLSQLTransaction class has been set to strict mode.
   */

  private static boolean strict;

  /**
   * Initialise all variables. The value returned from this method is used in
   * all subsequent calls to the BPTM methods.
   */

  public static Integer initialise(String E2EData, String projectID,
                                   String component, String messagesFileName)
  {
    // Create a new E2ETransaction - in non-slave mode
    E2ETransaction E2ETx = new E2ETransaction(E2EData, projectID, component,
                                              messagesFileName, false);

    // IDs start at 0 and rise by one for every initialise and createSlave. They are never reused.
    // Past Integer.MAX_VALUE the int wraps to negative values.
    Integer E2ETransactionID;

    // Find next E2ETransactionID and store the newly created object

    synchronized (E2ETransactions)
    {
      // The lock keeps the increment and the put together. Hashtable's own locking covers only the
      // put, not the counter.
      E2ETransactionID = new Integer(lastE2ETransactionID++);
      E2ETransactions.put(E2ETransactionID, E2ETx);
    }

    // Return E2ETransaction ID
    return E2ETransactionID;
  }

  /**
   * Free up memory occupied by an E2EPLSQLTransaction object. This method should
   * be called to allow garbage collection of E2EPLSQLTransaction objects.
   */

  public static void remove(Integer E2ETransactionID)
  {
    // A null ID is only logged, even in strict mode. An unknown ID is removed without any message.
    if (E2ETransactionID == null)
    {
      ApplicationServer.getInstance().log("CALL TO REMOVE METHOD IGNORED: " +
                    "OBJECT ALREADY REMOVED OR NEVER INITIALISED.");
    } else E2ETransactions.remove(E2ETransactionID);
  }

  /**
   * Get a readable representation of an E2EPLSQLTransaction object. This
   * is used for debug purposes only.
   */

  public static String toString(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);

    // Also null when the ID is unknown in non-strict mode. In strict mode getE2ETx throws instead.
    if (E2ETx == null) return null;

    return E2ETx.toString();
  }

  /**
   * Mark the start of an inbound call.
   */

  public static void startInboundCall(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    // Every wrapper below follows this pattern. It resolves the ID through getE2ETx and does
    // nothing on null, so a bad ID is ignored unless strict mode is on.
    if (E2ETx != null) E2ETx.startInboundCall();
  }

  /**
   * Mark the start of an inbound call. Call with retry detection.
   */

  public static void startInboundCallWithRetry(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    // Passes true to ask for retry detection. The NoRetry variant passes false, and the plain
    // variant leaves the choice to E2ETransaction.
    if (E2ETx != null) E2ETx.startInboundCall(true);
  }

  /**
   * Mark the start of an inbound call. Call without retry detection.
   */

  public static void startInboundCallNoRetry(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.startInboundCall(false);
  }

  /**
   * Mark the end of an inbound call.
   */

  public static void endInboundCall(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.endInboundCall();
  }

  /**
   * Report a business error.
   */

  public static void businessError(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.businessError();
  }

  /**
   * Report a business error.
   */

  public static void businessError(Integer E2ETransactionID, String messageID,
                                   String messageText)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    // This overload carries a message ID and text. The one above reports the error without them.
    if (E2ETx != null) E2ETx.businessError(messageID, messageText);
  }

  /**
   * Report a system error.
   */

  public static void systemError(Integer E2ETransactionID, String messageID,
                                 String messageText)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.systemError(messageID, messageText);
  }

  /**
   * Send an outbound call.
   */

  public static void startOutboundCall(Integer E2ETransactionID,
                                       String destinationSystem,
                                       String messageType, String messageLabel)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.startOutboundCall(destinationSystem, messageType,
                               messageLabel);
  }

  /**
   * Send an outbound call. The call has been requested to be sent with retry
   * detection.
   */

  public static void startOutboundCallWithRetry(Integer E2ETransactionID,
                 String destinationSystem, String messageType, String messageLabel)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.startOutboundCall(destinationSystem, messageType,
                                               messageLabel, true);
  }

  /**
   * Send an outbound call. The call has been requested to be sent without retry
   * detection.
   */

  public static void startOutboundCallNoRetry(Integer E2ETransactionID,
                 String destinationSystem, String messageType, String messageLabel)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.startOutboundCall(destinationSystem, messageType,
                                               messageLabel, false);
  }

  /**
   * Call returned from an outbound call.
   */

  public static void endOutboundCall(Integer E2ETransactionID,
                                     String updatedE2EData)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    // updatedE2EData is the end-to-end data returned by the called system.
    if (E2ETx != null) E2ETx.endOutboundCall(updatedE2EData);
  }

  /**
   * Proxy a request.
   */

  public static void startProxyMessage(Integer E2ETransactionID,
                                       String destinationSystem)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.startProxyMessage(destinationSystem);
  }

  /**
   * Proxy a request. Call with retry.
   */

  public static void startProxyMessageWithRetry(Integer E2ETransactionID,
                         String destinationSystem)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.startProxyMessage(destinationSystem, true);
  }

  /**
   * Proxy a request. Call without retry.
   */

  public static void startProxyMessageNoRetry(Integer E2ETransactionID,
                         String destinationSystem)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.startProxyMessage(destinationSystem, false);
  }

  /**
   * Response to a proxied message.
   */

  public static void endProxyMessage(Integer E2ETransactionID,
                                     String updatedE2EData)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.endProxyMessage(updatedE2EData);
  }

  /**
   * Report a downstream error.
   */

  public static void downstreamError(Integer E2ETransactionID,
                                     String messageID, String messageText)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.downstreamError(messageID, messageText);
  }

  /**
   * Report a retry of an outbound call.
   */

  public static void retryOutboundCall(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.retryOutboundCall();
  }

  /**
   * Report a retry of an inbound call.
   */

  public static void retryInboundCall(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.retryInboundCall();
  }

  /**
   * Create a slave E2EPLSQLTransaction object and send back the new
   * E2ETransactionID to the calling code.<BR>
   * <BR>
   * A slave transaction allows multiple threads to run within a single outer
   * E2E transaction.
   */

  public static Integer createSlave(Integer E2ETransactionID,
                                    String projectID, String component,
                                    String messagesFileName)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);

    // A null parent ID gives a null slave ID, so the PL/SQL caller must check for it.
    if (E2ETx == null) return null;

    // Create a new E2ETransaction in slave mode from the original one

    E2ETx = E2ETx.createSlave(projectID, component, messagesFileName);

    Integer slaveID;

    // Find next E2ETransactionID and store the newly created object

    synchronized (E2ETransactions)
    {
      // The slave gets its own ID from the same counter. Removing the parent does not remove the
      // slave, and each must be removed separately.
      slaveID = new Integer(lastE2ETransactionID++);
      E2ETransactions.put(slaveID, E2ETx);
    }

    // Return E2ETransaction ID
    return slaveID;
  }

  /**
   * Methods to be called by user (Java) code. Set the applicationInfo field
   * of the transaction.
   */

  public static void setApplicationInfo(Integer E2ETransactionID,
                                        String appInfo)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.setApplicationInfo(appInfo);
  }

  /**
   * Set the business process ID of the transaction to a value given
   * by the calling application.
   */

  public static void setBusProcID(Integer E2ETransactionID, String busProcID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.setBusProcID(busProcID);
  }

  /**
   * Set the application context of the transaction to a value given
   * by the calling application.
   */

  public static void setAppContext(Integer E2ETransactionID,
                                   String appContext)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.setAppContext(appContext);
  }

  /**
   * Methods to be called by user (Java) code. Send a message to the log
   * file.
   */

  public static void logMessage(Integer E2ETransactionID,
                                String messageID, String messageText)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.logMessage(messageID, messageText);
  }

  /**
   * Methods to be called by user (Java) code. Mark the start of a timing period.
   */

  public static void startTimingPeriod(Integer E2ETransactionID,
                                       String timingPeriodName)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.startTimingPeriod(timingPeriodName);
  }

  /**
   * Methods to be called by user (Java) code. Mark the end of a timing period.
   */

  public static void endTimingPeriod(Integer E2ETransactionID,
                                     String timingPeriodName)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx != null) E2ETx.endTimingPeriod(timingPeriodName);
  }

  /**
   * Returns the Process Context Key as a String.
   */

  public static String getPCK(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx == null) return null;
    return E2ETx.getPCK();
  }

  /**
   * Returns the Caller ID as a String.
   */

  public static String getCallerID(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx == null) return null;
    return E2ETx.getCallerID();
  }

  /**
   * Save the state of this E2E transaction.
   */

  public static String saveObject(Integer E2ETransactionID)
  {
    E2ETransaction E2ETx = getE2ETx(E2ETransactionID);
    if (E2ETx == null) return null;
    // Returns null when the ID cannot be resolved, which the caller cannot tell apart from an
    // empty saved state.
    return E2ETx.saveObject();
  }

  /**
   * Generate a fake succesful reply with fake end-to-end data.
   */

  public static String getSimulatedReply(String outboundE2EData,
                                         String messageType,
                                         String messageLabel)
  {
    // Static, so no transaction ID is needed.
    return E2ETransaction.getSimulatedReply(outboundE2EData, messageType,
                                            messageLabel, false);
  }

  /**
   * Last issued transaction ID, and the live transactions keyed by ID.
   */

  private static int lastE2ETransactionID = 0;
  /**
   * Entries stay until remove is called with their ID. Otherwise they build up for the life of the
   * class.
   */
  private static Hashtable E2ETransactions = new Hashtable();

  /**
   * Get the E2EPLSQLTransaction object belonging to the E2ETransactionID
   * passed as a parameter.
   */

  private static E2ETransaction getE2ETx(Integer E2ETransactionID)
  {
    // Perform the normal check for NOT_INITIALISED warning
    if (E2ETransactionID == null)
    {
      String msg = "ATTEMPT TO CALL A METHOD ON AN E2ETRANSACTION OBJECT " +
                   "WHICH HAS BEEN REMOVED OR HAS NEVER BEEN INITIALISED.";

      // In strict mode both bad-ID cases throw to the caller. In non-strict mode the message is
      // sent to the application server log.
      if (strict) throw new LoggingException(msg);

      ApplicationServer.getInstance().log("CALL IGNORED: " + msg);

      return null;
    }

    // Retrieve the E2ETransaction to find the object itself
    E2ETransaction E2ETx =
        (E2ETransaction)(E2ETransactions.get(E2ETransactionID));

    if (E2ETx == null)
    {
      String msg = "CAN'T FIND E2ETRANSACTION WITH ID='" +
                   E2ETransactionID + "' - E2ETRANSACTIONID " +
                   "FIELD CONTAINS UNRECOGNISED VALUE.";

      if (strict) throw new LoggingException(msg);

      ApplicationServer.getInstance().log("CALL IGNORED: " + msg);
      // E2ETx is null here, so the caller ignores the call.
      return E2ETx;
    }

    return E2ETx;
  }

}
