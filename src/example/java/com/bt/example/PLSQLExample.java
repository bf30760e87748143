package com.bt.example;

import com.bt.oracle.logging.E2EPLSQLTransaction;
import com.bt.util.logging.LoggingFramework;

/**
 * Plays the PL/SQL code inside the Oracle database (the stand-in named by -Dstandin.oracle.dir):
 * it calls E2EPLSQLTransaction as PL/SQL would. Its records and the framework's own messages go
 * through the database pipes to the pipe listener (OracleLoggingController), which logs them.
 */
public class PLSQLExample
{
  public static void main(String[] args)
  {
    // what the database's Logging.properties would set
    LoggingFramework.setProperty("oracle", "true");
    LoggingFramework.setProperty("appServerClassName", "com.bt.oracle.logging.OracleAppServer");
    LoggingFramework.setProperty("tier", "T2");

    // Every later call names the transaction by this ID.
    Integer id = E2EPLSQLTransaction.initialise("", "EXAMPLE", "ORDERS", "examples/ExampleMessages.properties");
    E2EPLSQLTransaction.startInboundCall(id);
    E2EPLSQLTransaction.logMessage(id, "0001", "order 44 from PL/SQL");
    E2EPLSQLTransaction.startOutboundCall(id, "BILLING", "REQ", "CreateBill");
    // The data is taken after startOutboundCall, so the reply carries the outbound call.
    String reply = E2EPLSQLTransaction.getSimulatedReply(E2EPLSQLTransaction.toString(id), "RES", "BillCreated");
    E2EPLSQLTransaction.endOutboundCall(id, reply);
    E2EPLSQLTransaction.businessError(id, "0002", "order 44 has no lines");
    E2EPLSQLTransaction.endInboundCall(id);
    System.out.println("PCK: " + E2EPLSQLTransaction.getPCK(id));
    System.out.println("Saved object: " + E2EPLSQLTransaction.saveObject(id));
    // saveObject must come first; the saved string can start the transaction again through
    // initialise. After remove, the ID names no transaction.
    E2EPLSQLTransaction.remove(id);

    // a call on the removed ID: reported through the app server pipe
    E2EPLSQLTransaction.startInboundCall(id);
  }
}
