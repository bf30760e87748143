package com.bt.wli8.logging;

import com.bt.util.logging.IMessageHandler;

/**
 * A {@link com.bt.util.logging.E2ETransaction} that reports the WebLogic Integration API name.
 */
class E2ETransactionClosure extends com.bt.util.logging.E2ETransaction
{
  // holds a reference to the outer E2E object
  private final E2ETransaction outer;

  E2ETransactionClosure(E2ETransaction e2e,
                        String anE2ETransactionId,
                        String anE2ETransactionName,
                        String anE2ETransactionType,
                        IMessageHandler messageHandler)
  {
    super(anE2ETransactionId, anE2ETransactionName, anE2ETransactionType, messageHandler);
    outer = e2e;
  }
  
  protected String getAPIName()
  {
    return "BPTM Weblogic Integration API";
  }
}
