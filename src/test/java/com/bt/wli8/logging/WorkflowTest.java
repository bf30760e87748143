/*
 * Drives the WebLogic Integration E2ETransaction wrapper through inbound, outbound, parallel and
 * branch calls, and checks what its handler receives. The handler records each entry's UMI without
 * the PRJ_FLOW_ prefix, together with its PCK. assertEntries compares the recorded order and
 * requires every entry to share the first entry's PCK, so all entries belong to one transaction
 * even across a suspend and resume. The expected lists show that suspending ends the inbound call
 * and resuming starts a new one. Strict mode is static state and is reset after each test.
 */
package com.bt.wli8.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.bt.util.logging.ILogMessage;
import com.bt.util.logging.IMessageHandler;
import com.bt.util.logging.LoggingException;

/** A WebLogic Integration workflow calls the wrapper; its handler receives the entries. */
public class WorkflowTest
{
  /**
   * Entries in the order the handler received them; for example, PRJ_FLOW_A_ArmStartOutbound is
   * recorded as A_ArmStartOutbound.
   */
  private final List entries = new ArrayList();
  private final List pcks = new ArrayList();

  private final IMessageHandler handler = new IMessageHandler() {
    public void log(ILogMessage m)
    {
      entries.add(m.getUMI().substring("PRJ_FLOW_".length()));
      pcks.add(m.getPCK());
      // Every entry handed to the handler must name this API.
      assertEquals("BPTM Weblogic Integration API", m.getAPIName());
    }
  };

  private final E2ETransaction workflow = new E2ETransaction();

  @After
  public void lenient()
  {
    // Strict mode lives on the util E2ETransaction class and is shared by all tests, so it is
    // switched back off after each test in case one turned it on.
    com.bt.util.logging.E2ETransaction.setStrict(false);
  }

  private void outbound(String system)
  {
    workflow.startOutboundCall(system, "REQ", "Order");
    // The simulated reply is built from the workflow's current serialised state, with RES and
    // Done.
    workflow.endOutboundCall(E2ETransaction.getSimulatedReply(workflow.asString(), "RES", "Done"));
  }

  private void assertEntries(String expected)
  {
    assertEquals(expected, entries.toString());
    // Each PCK must equal the first; with zero or one entry the loop checks nothing.
    for (int i = 1; i < pcks.size(); i++) assertEquals(pcks.get(0), pcks.get(i));
  }

  @Test
  public void aWorkflowSuspendedAndResumedContinuesTheSameTransaction()
  {
    workflow.initialise("", "PRJ", "FLOW", handler);
    workflow.startInboundCall();
    outbound("A");
    // The state saved before suspending is what resumeWorkflow is given; afterwards a second
    // ArmStartInbound/ArmEndInbound pair is expected.
    String saved = workflow.asString();
    workflow.suspendWorkflow();
    workflow.resumeWorkflow(saved);
    workflow.endWorkflow();

    assertEntries("[ArmStartInbound, A_ArmStartOutbound, A_ArmEndOutbound, ArmEndInbound, ArmStartInbound, ArmEndInbound]");
  }

  @Test
  public void aParallelGroupEndsTheInboundCallWhenItsBranchesAreSuspendedAndResumesOne()
  {
    workflow.initialise("", "PRJ", "FLOW", handler);
    workflow.startInboundCall();
    workflow.startParallel(2, false);
    workflow.startBranch();
    outbound("A");
    workflow.endBranch();
    workflow.startBranch();
    // Saved inside the second branch: suspending it ends the inbound call after branch A, and
    // resuming starts a new inbound call for branch B's outbound pair.
    String saved = workflow.asString();
    workflow.suspendBranch();
    workflow.resumeBranch(saved);
    outbound("B");
    workflow.endBranch();
    workflow.endParallel();
    workflow.endWorkflow();

    assertEntries("[ArmStartInbound, A_ArmStartOutbound, A_ArmEndOutbound, ArmEndInbound, "
        + "ArmStartInbound, B_ArmStartOutbound, B_ArmEndOutbound, ArmEndInbound]");
  }

  @Test
  public void nestedGroupsAreFoundByTheirIDAndCallsOutOfSequenceThrowInStrictMode()
  {
    workflow.initialise("", "PRJ", "FLOW", handler);
    workflow.startInboundCall();
    workflow.startParallel(1, false);
    workflow.startBranch();
    // The nested group is found by its ID G in each startBranchNested and in endParallelNested.
    // The expected list holds a single inbound pair, so nested branches add only their outbound
    // entries.
    workflow.startParallelNested("G", 2, false);
    workflow.startBranchNested("G");
    outbound("A");
    workflow.endBranchNested();
    workflow.startBranchNested("G");
    outbound("B");
    workflow.endBranchNested();
    workflow.endParallelNested("G");
    workflow.endBranch();
    workflow.endParallel();
    workflow.endWorkflow();
    assertEntries("[ArmStartInbound, A_ArmStartOutbound, A_ArmEndOutbound, "
        + "B_ArmStartOutbound, B_ArmEndOutbound, ArmEndInbound]");

    // Once strict mode is on, a branch of the already ended group G must throw, with a message
    // naming startBranchNested().
    com.bt.util.logging.E2ETransaction.setStrict(true);
    try
    {
      workflow.startBranchNested("G");
      fail("branch of an ended group accepted");
    }
    catch (LoggingException e)
    {
      assertEquals(true, e.getMessage().contains("startBranchNested()"));
    }
  }
}
