package com.bt.oracle.logging;

import com.bt.util.logging.BasicAppServerClass;
import com.bt.util.logging.CodeLoc;
import com.bt.util.logging.LoggingException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

/**
* <B>Application server implementation that writes messages through the
* Oracle E2ETransactionHelper.writeAppServerPipe procedure.</B><BR>
*/

public class OracleAppServer extends BasicAppServerClass
{

  public void log(String message)
  {
    writeAppServerPipe("log", message);
  }

  public void info(String message)
  {
    writeAppServerPipe("info", message);
  }

  /**
   * Write a message via the Oracle application server pipe.
   */

  private void writeAppServerPipe(String method, String message)
  {
    // The flag is set before preparing, so a failed prepare is never retried. Every later call
    // then finds cs null.
    if (!donePrepareCall)
    {
      donePrepareCall = true;
      prepareCall();
    }

    try
    {
      // In non-strict mode this exception is swallowed below, and the message is dropped without
      // notice.
      if (cs == null) throw new SQLException("CALL TO " +
        "OracleAppServer.writeAppServerPipe IGNORED: " +
        "STATEMENT HAS NOT BEEN PREPARED");

      // Normally the method name is passed to this method - but if we were
      // called by PipeLogger, replace with the string 'pipe'

      if (calledFromPipeLogger) method = "pipe";

      // Set parameters further along the chain

      cs.setString(2, method);
      cs.setString(3, message);

      // Convert time of day in ms to a BPTM-format timestamp
      String epoch = System.currentTimeMillis() + "";
      int len = epoch.length();
      // 12345678 ms becomes "12345.678".
      epoch = epoch.substring(0, len-3) + "." + epoch.substring(len-3);
      cs.setString(4, epoch);

      // Java code passes location if needed

      if (calledFromJava)
      {
        // Ask CodeLoc for the writer program's location, telling it
        // whether this is a log method (rather than an info).

        cs.setString(5, CodeLoc.here(!method.equals("info")));
      } else cs.setString(5, null);

      // Write string to the application server pipe

      cs.execute();

      // Return code 1 means a timeout writing to the pipe.
      int returnCode = cs.getInt(1);

      // In strict mode, report any error

      if (returnCode != 0)
      {
        // In non-strict mode any non-zero code is dropped without notice.
        if (E2ETransaction.isStrict())
        {
          String msg;
          if (returnCode == 1) msg = "TIMEOUT WRITING TO ORACLE APPSERVER " +
                                      "PIPE, DATA LOST";
          else msg = "ERROR RETURNED FROM " +
                    "E2ETRANSACTIONHELPER.WRITEAPPSERVER " +
                    "PIPE: Return code=" + returnCode;

          throw new LoggingException(msg);
        }
      }

    } catch (SQLException ex)
    {
      // If not in strict mode, ignore any exceptions.

      if (E2ETransaction.isStrict())
      {
        String msg = "EXCEPTION EXECUTING CALL TO " +
                     "E2ETRANSACTIONHELPER.WRITEAPPSERVERPIPE";

        throw new LoggingException(msg + ": " + ex.toString());
      }
    }
  }

  /**
   * This flag indicates that the method was called from Java code, and
   * information on the Java writer code added to the output.
   */

  protected static void setCalledFromJava(boolean calledFromJava)
  {
    // This flag is static, so it applies to every caller in the JVM until it is set again.
    OracleAppServer.calledFromJava = calledFromJava;
  }

  /**
   * This flag indicates that the method was called by PipeLogger as
   * the error reporting mechanism.
   */

  protected static void setCalledFromPipeLogger(boolean calledFromPipeLogger)
  {
    OracleAppServer.calledFromPipeLogger = calledFromPipeLogger;
  }

  /**
   * True if called from Java code, in which case information
   * on the Java writer code is added to the output.
   */

  private static boolean calledFromJava = false;

  /**
   * True if called by PipeLogger, in which case the method is passed
   * as 'pipe'.
   */

  private static boolean calledFromPipeLogger = false;

  /**
   * Whether the statement has been prepared, and the callable statement
   * used to write a message.
   */

  private static boolean donePrepareCall = false;
  /**
   * Shared by all instances and kept open for the life of the class.
   */
  private static CallableStatement cs;

  /**
   * Prepare the callable statement used to write to the application server.
   */

  private static void prepareCall()
  {
    try
    {
      // The default connection of the database session the Java code runs inside.
      Connection connection = DriverManager.getConnection(
          "jdbc:default:connection:");

      cs = connection.prepareCall(
              "{?=call E2ETransactionHelper.writeAppServerPipe(?,?,?,?)}");

      // Parameters 2 to 5 are set on each call. Only the return value is registered, once.
      cs.registerOutParameter(1, Types.INTEGER);

    } catch (SQLException ex)
    {
      // If not in strict mode, ignore any exceptions.

      if (E2ETransaction.isStrict())
      {
        String msg = "EXCEPTION PREPARING CALL TO " +
                     "E2ETRANSACTIONHELPER.WRITEAPPSERVERPIPE";

        // This escapes through writeAppServerPipe to whoever logged. Because donePrepareCall is
        // already true, no later call retries.
        throw new LoggingException(msg + ": " + ex.toString());
      }
    }
  }
}
