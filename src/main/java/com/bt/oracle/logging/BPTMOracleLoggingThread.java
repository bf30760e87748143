package com.bt.oracle.logging;

import com.bt.util.logging.IMessageHandler;
import com.bt.util.logging.LogMessage;
import com.bt.util.logging.LoggingException;
import com.bt.util.logging.LoggingFramework;
import com.bt.util.logging.MessagesFile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
* The listener class {@link BPTMOracleLoggingThread} gets logging messages from the
* Oracle database and passes them to the message handlers.<BR>
* <BR>
* Any messages created by this thread (for example, due to an
* internal error) are formatted by the {@link PipeListenerLogger} class.<BR>
* <BR>
* @see PipeListenerLogger
* @see E2ETransaction
*/

public class BPTMOracleLoggingThread implements Runnable
{
  /**
   * Constructor. The hashtable provided holds the message handlers, keyed by
   * messages file name. Other handlers may be added as the program runs.
   */

  BPTMOracleLoggingThread(Hashtable messageHandlers, Connection connection)
  {
    // The DEBUG method checks debug itself; this outer check only avoids building the string. The
    // flag is read once, from the DEBUG system property, when the class loads.
    if (debug)
      { DEBUG("BPTMOracleLoggingThread(" + messageHandlers + ", " +
                                                    connection + ")"); }
    // The table is shared, not copied. Handlers that run() adds for new messages files are seen by
    // the caller and by pll.
    this.messageHandlers = messageHandlers;
    this.connection = connection;
    // pll gets the same table, so this thread's own error and info messages go through the same
    // handlers as database messages.
    pll = new PipeListenerLogger(messageHandlers);
  }

  /**
   * Entry point for the listener thread. It gets a callable statement ready,
   * and then enters a loop calling E2ETransactionListener.getLogInfo. When
   * this gets statements, they are logged.
   */

  public void run()
  {
    if (debug)
      { DEBUG("run()"); }

    // ###################
    // Prepare callable statements
    // ###################

    try
    {
      // Prepared once and executed again on every pass of the main loop. If this fails, the thread
      // ends before reading any message.
      cs = connection.prepareCall(
              "{? = call E2ETransactionListener.getLogInfo()}");
      // The result is one Oracle object. Attribute 0 is a numeric return code and attribute 1 is
      // the collection of log entries.
      cs.registerOutParameter(1, Types.STRUCT, "E2EGETLOGINFOTYPE");
    } catch (Exception ex)
    {
      pll.err("StartupError", "Can't start listener thread - " +
                "prepare statement failed", ex);
      // System.exit does not return, so in standalone mode the connection close below is never
      // reached.
      if (standaloneListener)
      {
        pll.err("StandaloneListenerExit", "");
        System.exit(1);
      }
      try
      {
        // Close errors are ignored because the thread is ending anyway.
        connection.close();
      } catch (Exception e) {}
      return;
    }

    // ######################################
    // Main loop
    // Call getLogInfo, process results, etc
    // ######################################

    try
    {
      // Get the details of the current Oracle instance

      getOracleInstanceDetails();

      // getOracleInstanceDetails runs first. A version mismatch throws, so the listener stops
      // before this start message is written.
      writeInitMsg("Main Listener Started");

      // The only way out of this loop is an exception. It reaches the catch below, and the finally
      // block then closes the statement and the connection.
      while (true)
      {
        Object[] attributes;
        Object[] logArray;
        Struct struct;

        // ######################################
        // Get details from Oracle database
        // ######################################

        // Get the messages to log
        cs.execute();

        // struct and attributes are reused: first for the outer result, then for each entry in the
        // loop below.
        struct = (Struct) cs.getObject(1);
        attributes = struct.getAttributes();

        // The Oracle number arrives as a BigDecimal. Any non-zero code ends the listener through
        // the catch below.
        int returnCode = ((BigDecimal) attributes[0]).intValue();

        if (returnCode != 0) throw new LoggingException(
                "ERROR RETURNED FROM E2ETRANSACTIONLISTENER.GETLOGINFO: " +
                "Return code=" + returnCode);

        Array logList = (Array) attributes[1];

        // An empty collection gives a zero-length array, so the loop just calls getLogInfo again.
        logArray = (Object[]) logList.getArray();

        for (int i=0 ; i < logArray.length ; i++)
        {
          // Each entry's attributes come in a fixed order, indexes 0 to 16. The casts and indexes
          // below must match the database type.
          struct = (Struct) logArray[i];
          attributes = struct.getAttributes();

          // ###########################
          // Create a logging object
          // ###########################

          // Get the messages file name
          String messagesFileName = ((String) attributes[0]);

          // Retrieve the corresponding logging object
          IMessageHandler mh = (IMessageHandler)
                               (messageHandlers.get(messagesFileName));

          // If it didn't exist yet, create it (from the first message for
          // this messages file)
          if (mh == null)
          {
            // Announce creation of a messages file
            pll.info("Creating MessagesFile \"" + messagesFileName + "\"");

            // A handler created here stays in the table. Later entries naming the same messages
            // file reuse it.
            mh = new MessagesFile(messagesFileName);

            messageHandlers.put(messagesFileName, mh);
          }

          LogMessage logMessage = new LogMessage();

          logMessage.setNewAPI();
          logMessage.setUMI((String)attributes[1]);
          String text = (String)attributes[2];
          // Only the text gets a default. Flag attributes 4 and 7 to 14 must not be null: equals
          // on a null throws, which ends the listener.
          logMessage.setText((text == null)?"":text);
          logMessage.setE2EData((String)attributes[3]);
          // A flag is true only for the exact string "1". Any other value, including "0", gives
          // false.
          logMessage.setRetry(((String)attributes[4]).equals("1"));
          logMessage.setTier((String)attributes[5]);
          logMessage.setAppContext((String)attributes[6]);
          logMessage.setStartInboundMsg(((String)attributes[7]).equals("1"));
          logMessage.setEndInboundMsg(((String)attributes[8]).equals("1"));
          logMessage.setStartOutboundMsg(((String)attributes[9]).equals("1"));
          logMessage.setEndOutboundMsg(((String)attributes[10]).equals("1"));
          logMessage.setStartTimingPeriodMsg(((String)attributes[11]).equals("1"));
          logMessage.setEndTimingPeriodMsg(((String)attributes[12]).equals("1"));
          logMessage.setFailed(((String)attributes[13]).equals("1"));
          logMessage.setAborted(((String)attributes[14]).equals("1"));
          logMessage.setEpoch((String)attributes[15]);
          // Machine, server name and address describe the database instance rather than the entry,
          // so they are the same for every message. The port is always "UNKNOWN".
          logMessage.setMachineName(oracleInstanceHostName);
          logMessage.setLocation((String)attributes[16]);
          logMessage.setServerName(oracleInstanceName);
          logMessage.setServerAddress(oracleInstanceIPAddress);
          logMessage.setServerPort("UNKNOWN");
          logMessage.setAPIName("BPTM Oracle API");

          // An exception thrown by a handler also leaves the loop and ends the listener.
          mh.log(logMessage);
        }
      }
    } catch(Exception ex)
    {
      // Also reached on a version mismatch, a non-zero return code or a failed cast.
      pll.err("Exit", "Listener thread exit due to an exception", ex);
      if (standaloneListener)
      {
        pll.err("StandaloneListenerExit", "");
        System.exit(1);
      }
    } finally
    {
      // Close connection to Oracle
      closeQuietly(cs);
      // The statement is closed before its connection.
      try
      {
        connection.close();
      } catch (Exception ex) {}
    }
  }

  /**
   * Called once to get details of the Oracle instance to which it is connected.
   * These details are used in log messages to identify the Oracle
   * database.
   */

  protected void getOracleInstanceDetails()
  {
    Statement stmt = null;
    // This local cs hides the field of the same name, so the field's statement prepared in run()
    // is not touched here.
    CallableStatement cs = null;

    // Get the name of the current database

    try
    {
      stmt = connection.createStatement();

      ResultSet rset = stmt.executeQuery(
        "select sys_context('USERENV', 'DB_NAME') from dual");

      // The result of next() is not checked. If there is no row, getString throws and the fallback
      // name is used.
      rset.next();

      // For example, a DB_NAME of ORCL gives "Oracle_ORCL".
      oracleInstanceName = "Oracle_" + rset.getString(1);

      rset.close();
    } catch (Exception ex)
    {
      // Each of the three lookups falls back to its own placeholder on failure. Logging then
      // carries on with partial identity rather than stopping.
      oracleInstanceName = "UNKNOWN DATABASE";
      pll.err("InitError", "Exception thrown in " +
        "BPTMOraclLoggingThread.getOracleInstanceDetails", ex);
    } finally
    {
      closeQuietly(stmt);
    }

    // Get the name of the host on which the Oracle database is running

    try
    {
      cs =
          connection.prepareCall("{? = call UTL_INADDR.GET_HOST_NAME()}");

      cs.registerOutParameter(1, Types.VARCHAR);

      cs.executeUpdate();

      oracleInstanceHostName = cs.getString(1);
    } catch (Exception e)
    {
      oracleInstanceHostName = "UNKNOWN HOST";
      pll.err("InitError", "Exception thrown in " +
        "BPTMOraclLoggingThread.getOracleInstanceDetails", e);
    } finally
    {
      closeQuietly(cs);
    }

    // Get the IP address of the host on which the Oracle database is running

    try
    {
      cs =
          connection.prepareCall("{? = call UTL_INADDR.GET_HOST_ADDRESS()}");

      cs.registerOutParameter(1, Types.VARCHAR);

      cs.executeUpdate();

      oracleInstanceIPAddress = cs.getString(1);
    } catch (Exception e)
    {
      oracleInstanceIPAddress = "UNKNOWN ADDRESS";
      pll.err("InitError", "Exception thrown in " +
        "BPTMOraclLoggingThread.getOracleInstanceDetails", e);
    } finally
    {
      closeQuietly(cs);
    }

    // Get the version number and check that it matches the client application
    // version number. In case the oracle E2ETransactionHelper package comes
    // from v3.3.2.0 or earlier, where the getVersion method was not available,
    // we have to provide for an exception and a version of v3.3.2.0

    String version;

    // Any failure here is treated as a server package without getVersion. The placeholder text is
    // then compared below like a real version.
    try
    {
      cs =
          connection.prepareCall("{? = call E2ETransactionHelper.getVersion()}");

      cs.registerOutParameter(1, Types.VARCHAR);

      cs.executeUpdate();

      version = cs.getString(1);
    } catch (Exception e) { version = "v3.3.2.0 or earlier"; }
    finally
    {
      closeQuietly(cs);
    }

    // Throw an exception if the server and client package versions do not
    // match.

    if (!version.equals(LoggingFramework.VERSION))
    {
      String msg = "Version mismatch between client and server packages of " +
                   "the BPTM API. Client version is " + LoggingFramework.VERSION + ", server " +
                   "version is " + version + ".";

      // Thrown out to run(), where it ends the listener, and in standalone mode the process.
      throw new LoggingException(msg);
    }
  }

  /**
   * Writes a BPTM-style init message into the log.
   */

  protected void writeInitMsg(String msg)
  {
    CallableStatement cs = null;

    try
    {
      // Create prepared statement
      cs =
             connection.prepareCall(
             "{? = call E2ETransactionListener.writeInitMsg(?,?,?)}");

      cs.registerOutParameter(1, Types.INTEGER);
      cs.setString(2, msg);

      // Convert time of day in ms to a BPTM-format timestamp
      String epoch = System.currentTimeMillis() + "";
      int len = epoch.length();
      // Puts a point three digits from the end, giving seconds with milliseconds: 12345678 becomes
      // "12345.678". This needs at least four digits.
      epoch = epoch.substring(0, len-3) + "." + epoch.substring(len-3);

      cs.setString(3, epoch);

      // Get a stack trace of the code calling the logger. This involves
      // creating an exception and writing its stack trace to a string.

      StringWriter sw = new StringWriter();
      // The trace is made here, so its first "at " frame is writeInitMsg itself.
      new Exception().printStackTrace(new PrintWriter(sw));
      String str = sw.toString();

      // Extract the relevant part of the stack trace

      int pos = str.indexOf("at ");
      str = str.substring(pos+3);
      pos = str.indexOf(")");
      // Keeps the text from after the first "at " up to and including the first ")". That is one
      // frame, such as "pkg.Cls.m(Cls.java:10)".
      str = str.substring(0, pos+1).trim();

      cs.setString(4, str);

      cs.execute();

      // A non-zero code is only reported. The listener still goes on to the main loop.
      int returnCode = cs.getInt(1);

      // Report any error

      if (returnCode != 0) pll.err("InitMsgError",
        "Error returned from BPTMOraclLoggingThread.writeInitMsg: " +
        "Return code=" + returnCode);

    } catch (Exception ex)
    {
      // Failures are only logged, because the start message is not needed for listening.
      pll.err("InitMsgError",
          "Exception thrown in BPTMOraclLoggingThread.writeInitMsg", ex);
    } finally
    {
      closeQuietly(cs);
    }
  }

  // Closes a statement, ignoring any error

  static void closeQuietly(Statement stmt)
  {
    try
    {
      // Null is accepted so finally blocks can pass statements that were never created.
      if (stmt != null) stmt.close();
    } catch (Exception ex) {}
  }

  /**
   * Marks the listener as running as a standalone application, so that a
   * fatal error ends the process.
   */

  public static void setStandaloneListener()
  {
    // This is static, so it applies to every listener in the JVM, and nothing resets it.
    standaloneListener = true;
  }

  /**
   * True if the logger is running as a standalone application.
   */

  protected static boolean standaloneListener = false;

  // How much detail to output?
  protected static boolean debug = Boolean.getBoolean("DEBUG");

  // Format for DEBUG messages
  private final SimpleDateFormat sdf = new SimpleDateFormat(
                                             "yyyyMMdd HH:mm:ss.S");

  // The accumulated messages handlers
  private Hashtable messageHandlers = null;

  // Pipe listener logger
  protected PipeListenerLogger pll = null;

  // Connection to the Oracle logging database
  protected Connection connection = null;

  /**
   * Prepared in run() and closed in its finally block.
   */
  protected CallableStatement cs;
  protected String oracleInstanceName;
  protected String oracleInstanceHostName;
  protected String oracleInstanceIPAddress;

//---------------------------------------------------------------------------
// ******************** PRIVATE & PROTECTED METHODS ************************
//---------------------------------------------------------------------------

  /**
   * Outputs a debug message when debugging is enabled.
   */

  protected void DEBUG(String message)
  {
    if (debug)
    {
      Date date = new Date();
      System.out.println(sdf.format(date) + " BPTMOracleLoggingThread(" +
        this + "): " + message);
    }
  }

}
