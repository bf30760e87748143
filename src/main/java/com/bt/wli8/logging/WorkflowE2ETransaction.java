/*
 * Adapts the shared E2E transaction only to report the WebLogic Integration API name; construction
 * and everything else pass unchanged to the superclass.
 */
package com.bt.wli8.logging;

import com.bt.util.logging.IMessageHandler;

/**
 * A {@link com.bt.util.logging.E2ETransaction} that reports the WebLogic Integration API name.
 */
class WorkflowE2ETransaction extends com.bt.util.logging.E2ETransaction
{
  WorkflowE2ETransaction(String E2EData,
                         String projectID,
                         String component,
                         IMessageHandler messageHandler)
  {
    super(E2EData, projectID, component, messageHandler);
  }
  
  protected String getAPIName()
  {
    return "BPTM Weblogic Integration API";
  }
}
