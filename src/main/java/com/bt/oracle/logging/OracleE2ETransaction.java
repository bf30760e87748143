/*
 * Adapts the shared E2E transaction for code running inside the Oracle database. It names the
 * Oracle API and saves a PipeLogger as a marker followed by its messages file name, instead of the
 * superclass's form. A transaction later restored with no handler can then rebuild a PipeLogger on
 * the same file. Any other handler is saved and restored by the superclass.
 */
package com.bt.oracle.logging;

import com.bt.util.logging.IMessageHandler;

import java.io.IOException;

/**
 * A {@link com.bt.util.logging.E2ETransaction} that reports the Oracle API name
 * and saves its {@link PipeLogger} in the Oracle form: the messages file name.
 */
class OracleE2ETransaction extends com.bt.util.logging.E2ETransaction
{
  private static final String SAVED_OBJECT_ORACLE_MESSAGE_HANDLER_ID = "===OMH===";

  OracleE2ETransaction(String E2EData, String projectID, String component,
                        IMessageHandler messageHandler)
  {
    super(E2EData, projectID, component, messageHandler);
  }

  protected String getAPIName()
  {
    return "BPTM Oracle API";
  }

  protected String saveMessageHandler(String prefix,
                                      IMessageHandler messageHandler)
    throws IOException
  {
    // Example: a PipeLogger on msgs.properties is saved as ===OMH===msgs.properties; the prefix
    // argument is not used on this path.
    if (messageHandler instanceof PipeLogger)
      return SAVED_OBJECT_ORACLE_MESSAGE_HANDLER_ID +
             ((PipeLogger)messageHandler).getMessagesFileName();

    return super.saveMessageHandler(prefix, messageHandler);
  }

  protected void restoreMessageHandler(IMessageHandler messageHandler,
                                       String serialisedMsgHandler)
    throws IOException, ClassNotFoundException
  {
    // With no messages file given, continue with the saved one

    if (messageHandler == null &&
        serialisedMsgHandler.startsWith(SAVED_OBJECT_ORACLE_MESSAGE_HANDLER_ID) &&
        serialisedMsgHandler.length() > SAVED_OBJECT_ORACLE_MESSAGE_HANDLER_ID.length())
      messageHandler = new PipeLogger(serialisedMsgHandler.substring(
                         SAVED_OBJECT_ORACLE_MESSAGE_HANDLER_ID.length()));

    super.restoreMessageHandler(messageHandler, serialisedMsgHandler);
  }

  protected static boolean isStrict()
  {
    return com.bt.util.logging.E2ETransaction.isStrict();
  }
}
