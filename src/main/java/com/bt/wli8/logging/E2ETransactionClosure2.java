package com.bt.wli8.logging;

import com.bt.util.logging.IMessageHandler;

class E2ETransactionClosure2 extends com.bt.util.logging.E2ETransaction
{
  private final E2ETransaction outer;

  E2ETransactionClosure2(E2ETransaction e2e,
                         String anE2ETransactionId,
                         String anE2ETransactionName,
                         String anE2ETransactionType,
                         IMessageHandler handler)
  {
    super(anE2ETransactionId, anE2ETransactionName, anE2ETransactionType, handler);
    this.outer = e2e;
  }
  
  protected String getAPIName()
  {
    return "BPTM Weblogic Integration API";
  }
}
