package com.bt.example;

import com.bt.util.logging.E2ETransaction;
import com.bt.util.logging.LogManagerProxy;
import com.bt.util.logging.LoggingFramework;

/**
 * The README example: an application initialises the framework from a log handling file,
 * logs messages defined in its messages file, and runs one end-to-end transaction
 * with an outbound call inside it. The lines land in target/.
 */
public class LoggingExample
{
  public static void main(String[] args)
  {
    LoggingFramework.initialise("examples/logHandling.properties");

    LogManagerProxy lm = new LogManagerProxy("examples/ExampleMessages.properties");

    lm.log("EXAMPLE_ORDERS_0001", "order 42", null, null);
    lm.log("EXAMPLE_ORDERS_0002", "order 43 has no lines", null, null);

    // The empty first argument means there is no received E2E data to continue.
    E2ETransaction e2e = new E2ETransaction("", "EXAMPLE", "ORDERS", lm);
    e2e.startInboundCall();
    e2e.startOutboundCall("BILLING", "REQ", "CreateBill");
    // This data is taken between the start and end of the outbound call: it is what goes to
    // BILLING, and the reply is built from it.
    String outboundE2EData = e2e.toString();
    System.out.println("E2E data sent to BILLING: " + outboundE2EData);
    e2e.endOutboundCall(E2ETransaction.getSimulatedReply(outboundE2EData, "RES", "BillCreated"));
    e2e.endInboundCall();
  }
}
