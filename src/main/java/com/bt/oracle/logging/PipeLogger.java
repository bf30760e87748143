package com.bt.oracle.logging;

import com.bt.util.logging.ApplicationServer;
import com.bt.util.logging.ILogMessage;
import com.bt.util.logging.IMessageHandler;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;

/**
 * The message handler of code running inside the Oracle database: each message
 * is written as one record on the log pipe, through
 * E2ETransactionHelper.writeLogPipe, for the pipe listener
 * ({@link BPTMOracleLoggingThread}) to log through the named messages file.
 */
public class PipeLogger implements IMessageHandler
{
  public PipeLogger(String messagesFileName)
  {
    this.messagesFileName = messagesFileName;
  }

  public String getMessagesFileName()
  {
    return messagesFileName;
  }

  /**
   * Write the message to the log pipe, in the order the listener reads it.
   * A failure is reported through {@link OracleAppServer} as a pipe error.
   */

  public void log(ILogMessage logMessage)
  {
    CallableStatement cs = null;

    try
    {
      // The server-side default connection: the session the Java code is running in inside the
      // database.
      Connection connection = DriverManager.getConnection(
          "jdbc:default:connection:");

      // This takes 17 arguments plus the return code, and their order must match the one the
      // listener reads.
      cs = connection.prepareCall(
          "{?=call E2ETransactionHelper.writeLogPipe(" +
          "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

      // A nonzero return means the record was not written.
      cs.registerOutParameter(1, Types.INTEGER);
      cs.setString(2, messagesFileName);
      cs.setString(3, logMessage.getUMI());
      cs.setString(4, logMessage.getText());
      cs.setString(5, logMessage.getE2EData());
      // Booleans go as "1" or "0".
      cs.setString(6, flag(logMessage.isRetry()));
      cs.setString(7, logMessage.getTier());
      cs.setString(8, logMessage.getAppContext());
      cs.setString(9, flag(logMessage.isStartInboundMsg()));
      cs.setString(10, flag(logMessage.isEndInboundMsg()));
      cs.setString(11, flag(logMessage.isStartOutboundMsg()));
      cs.setString(12, flag(logMessage.isEndOutboundMsg()));
      cs.setString(13, flag(logMessage.isStartTimingPeriodMsg()));
      cs.setString(14, flag(logMessage.isEndTimingPeriodMsg()));
      cs.setString(15, flag(logMessage.isFailed()));
      cs.setString(16, flag(logMessage.isAborted()));
      cs.setString(17, logMessage.getEpoch());
      cs.setString(18, logMessage.getLocation());

      cs.execute();

      int returnCode = cs.getInt(1);

      // A failed record is reported and dropped, never retried.
      if (returnCode != 0) reportError("ERROR RETURNED FROM " +
        "E2ETRANSACTIONHELPER.WRITELOGPIPE: Return code=" + returnCode +
        ", message UMI=" + logMessage.getUMI() + " lost");

    } catch (Exception ex)
    {
      // Nothing is thrown to the caller, so a failed write never stops the transaction.
      reportError("EXCEPTION WRITING MESSAGE UMI=" + logMessage.getUMI() +
        " TO THE LOG PIPE: " + ex.toString());
    } finally
    {
      // The statement is closed even when the call fails.
      BPTMOracleLoggingThread.closeQuietly(cs);
    }
  }

  private static String flag(boolean b)
  {
    return b ? "1" : "0";
  }

  /**
   * Report through the Oracle app server, marked as coming from here.
   */

  private static void reportError(String msg)
  {
    // Holding the instance's lock confines the flag to this one report, for callers that lock the
    // same instance.
    synchronized (ApplicationServer.getInstance())
    {
      OracleAppServer.setCalledFromPipeLogger(true);
      try
      {
        ApplicationServer.getInstance().log(msg);
      } finally
      {
        // Reset in finally, so a failing log leaves later reports unmarked.
        OracleAppServer.setCalledFromPipeLogger(false);
      }
    }
  }

  private String messagesFileName;

  private static final long serialVersionUID = 1L;
}
