package com.bt.wli8.logging;

import com.bt.util.logging.IMessageHandler;

class E2ETransactionParallelGroupClosure extends com.bt.util.logging.E2ETransaction
{
  private final E2ETransaction.ParallelGroup group;
  
  E2ETransactionParallelGroupClosure(E2ETransaction.ParallelGroup pg, 
                                     String targetSystemCode, 
                                     String businessProcessName, 
                                     String transactionStartDateTime, 
                                     IMessageHandler handler)
  {
    super(targetSystemCode, businessProcessName, transactionStartDateTime, handler);
    group = pg;
  }
  
  protected String getAPIName()
  {
    return "BPTM Weblogic Integration API";
  }
}
