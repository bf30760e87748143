package com.bt.wli8.logging;

import com.bt.util.logging.IMessageHandler;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Wraps one com.bt.util.logging.E2ETransaction and tracks parallel groups around it. Misuse never
 * throws from here: each method reports through ErrorHandler and ignores the call, and getters
 * return null.
 */
public class E2ETransaction implements Serializable
{
	// the underlying com.bt.util.logging.E2ETransaction
	private com.bt.util.logging.E2ETransaction  E2ETx;
	/**
	 * These are kept so that resumeWorkflow() and ParallelGroup.resumeBranch() can build new
	 * contexts with the same project, component and handler.
	 */
	private String projectID;
	private String component;
	private IMessageHandler messageHandler;
	// set true whenever startInboundCall*() is called on E2ETx
	private boolean inAnInboundCall=false; 
	/**
	 * Created on first use and holding nested groups only. The top-level group is reached through
	 * defaultGroup.
	 */
	private Hashtable hParallelGroups=null; // hashtable of parallel groups, indexed by groupID;
	private ParallelGroup currentGroup=null;
	private ParallelGroup defaultGroup=null;
	/**
	 * A single flag shared by all groups. Each group saves it at construction and at the join, and
	 * restores it in endInboundOrSuspendParent() and endParallel().
	 */
	private boolean currentBranchSuspendedAndResumed; // whether we are in a branch of a parallel group
	// that was initialised with E2EData other than the one that started the parallel
	// group

	/* Creates a new E2ETransaction object ...
	* @param      String E2EData       End-to-End Data
	* @param     String projectID       The project ID string
	* @param   String component       The component string
	* @param  IMessageHandler messageHandler  Handler that receives the logged messages.
	*/
	public void initialise(String E2EData, String projectID, String component, IMessageHandler messageHandler){
		this.projectID=projectID;
		this.component=component;
		this.messageHandler=messageHandler;
		// This replaces any current context without ending it.
		E2ETx=new WorkflowE2ETransaction(E2EData, projectID, component, messageHandler);
	}

	/* 
	* Marks the start of an inbound conversation ...
	* This is done by receiving an inbound message from a JAVA class 
	*/
	public void startInboundCall(){
		// With no context, the error is reported and the call becomes a no-op.
		if (E2ETx==null){nullE2ETx("startInboundCall()");return;}

		
		E2ETx.startInboundCall();
		inAnInboundCall=true;
	}

	/* 
		  * Marks the start of an inbound conversation ...
		  * This is done by receiving an inbound message from a JAVA class 
		  */
	public void startInboundCall(boolean retry){
		if (E2ETx==null){nullE2ETx("startInboundCall()");return;}
		
		E2ETx.startInboundCall(retry);
		inAnInboundCall=true;
	}


	/* 
		  * Marks the end of the workflow, ending the inbound conversation if one is active.
		  */
	public void endWorkflow() {
		
		if (E2ETx==null){nullE2ETx("endWorkflow()");return;}	
		
		// The inbound call is only ended if some start call opened one.
		if (inAnInboundCall)E2ETx.endInboundCall();
		// After this, every method except initialise() and resumeWorkflow() reports "No message
		// context" and does nothing.
		E2ETx = null;
	}

	/* 
	 * Marks the end of an inbound conversation ...
	 * This is done when an outbound message is sent back to the JAVA class chain that originated the inbound call. 
	 */
	 public void endInboundCall() {
		if (E2ETx==null){nullE2ETx("endInboundCall()"); return;}
		

		E2ETx.endInboundCall();
		
		// This also drops the context, so a workflow ended this way needs resumeWorkflow() or
		// initialise() before logging again.
		E2ETx = null;
	}




/* 
	 * called when a Business error needs to be logged
	 */
	public void businessError() {
		if (E2ETx==null){nullE2ETx("businessError()");return;}
		E2ETx.businessError();
		}

	/* 
		 * called when a Business error needs to be logged
		 * 
		 */
	public void businessErrorLog(String messageID, String messageText) {
		if (E2ETx==null){nullE2ETx("businessError()");return;}
		E2ETx.businessError(messageID,messageText);
		}
	/** 
		 * called when a System error needs to be logged
		 */	
		 public void systemError(String messageID, String messageText) {
		 	if (E2ETx==null){nullE2ETx("systemError()");return;}
			E2ETx.systemError(messageID,messageText);
		}
		/** 
		* Marks the start of an outbound conversation ...
		* This is done by sending an outbound message from a JAVA class 
		* @param   messageType      The type of message being sent e.g. SOAP
		*/
		public void startOutboundCall(String destinationSystem, String messageType, String messageLabel) {
			if (E2ETx==null){nullE2ETx("startOutboundCall()");return;}
			E2ETx.startOutboundCall(destinationSystem, messageType, messageLabel);
			
		}

		/** 
		  * Marks the start of an outbound conversation ...
		  * This is done by sending an outbound message from a JAVA class 
		  * @param   messageType      The type of message being sent e.g. SOAP
		  */
		public void startOutboundCall(String destinationSystem, String messageType, String messageLabel, boolean retry) {
			if (E2ETx==null){nullE2ETx("startOutboundCall()");return;}
			E2ETx.startOutboundCall(destinationSystem, messageType, messageLabel, retry);
			
		}

		public String asString(){
			// Returns null when there is no context, after reporting it.
			if (E2ETx==null){nullE2ETx("asString()");return null;}
			return E2ETx.toString();
		}

		/** 
		 * Marks the end of an outbound conversation ...
		  * This is done when a reply is received back into the JAVA class from a remote system 
		  * @param   String    updatedE2EData    the End-to-End data to propogate.
		  */
		public void endOutboundCall(String updatedE2EData) {
			if (E2ETx==null){nullE2ETx("endOutboundCall()");return;}
			
			E2ETx.endOutboundCall(updatedE2EData);
			
		}

		/** 
		  * Marks the start of a Proxy Message ...
		  * @param   destinationSystem      The system the message is destined for
		  */
		public void startProxyMessage(String destinationSystem) {
			if (E2ETx==null){nullE2ETx("startProxyMessage()");return;}
			E2ETx.startProxyMessage(destinationSystem);
		}

		 /** 
		  * Marks the start of a Proxy Message ...
		  * @param   destinationSystem      The system the message is destined for
		  */
		public void startProxyMessage(String destinationSystem, boolean retry) {
			if (E2ETx==null){nullE2ETx("startProxyMessage()");return;}
			E2ETx.startProxyMessage(destinationSystem, retry);
		}

		/** 
		  * Marks the end of a Proxy Message ...
		  * @param   String    updatedE2EData    the End-to-End data to propogate.
		  */
		public void endProxyMessage(String updatedE2EData) {
			if (E2ETx==null){nullE2ETx("endProxyMessage()");return;}
			
			E2ETx.endProxyMessage(updatedE2EData);
			
		}

		/** 
		  * Marks the occurence of a downstream Error ...
		  */
		public void downstreamError(String messageID, String messageText) {
			if (E2ETx==null){nullE2ETx("downstreamError()");return;}
			E2ETx.downstreamError(messageID, messageText);
			
		}
	/**
		 * Marks a retry of the outbound call.
		 */
		 public void retryOutboundCall() {
			if (E2ETx==null){nullE2ETx("retryOutboundCall()");return;}
			E2ETx.retryOutboundCall();
		}
		/**
		 * Marks a retry of the inbound call.
		 */
		 public void retryInboundCall() {
			if (E2ETx==null){nullE2ETx("retryInboundCall()");return;}
			E2ETx.retryInboundCall();
		}
		
		/** 
		 * Sets the Application Information for the message context. 
		 */
		 public void setApplicationInfo(String appInfo) {
		 	if (E2ETx==null){nullE2ETx("setApplicationInfo()");return;}
			E2ETx.setApplicationInfo(appInfo);
		}

		/** 
		 * Sets the Business Process ID for the message context. 
		 */
		public void setBusProcID(String busProcID){
			if (E2ETx==null){nullE2ETx("setBusProcID()");return;}
			E2ETx.setBusProcID(busProcID);
		}

/** 
		 * Sets the Application Context for the message context. 
		 */
		 public void setAppContext(String appContext) {
		 	if (E2ETx==null){nullE2ETx("setAppContext()");return;}
			E2ETx.setAppContext(appContext);
		}


		/**
		 * log details about the message.
		 */
		 public void logMessage(String messageID, String messageText) {
			if (E2ETx==null){nullE2ETx("logMessage()");return;}
			E2ETx.logMessage(messageID,messageText);
		}

		/** 
		 * Marks the start of a timing period ...
		 */
		 public void startTimingPeriod(String timingPeriodName) {
		 	if (E2ETx==null){nullE2ETx("startTimingPeriod()");return;}
			E2ETx.startTimingPeriod(timingPeriodName);
		}

		/** 
		 * Marks the end of a timing period (start of which should have been marked 
		 * by a call to startTimingPeriod()) ...
		 */
		 public void endTimingPeriod(String timingPeriodName) {
		 	if (E2ETx==null){nullE2ETx("endTimingPeriod()");return;}
			E2ETx.endTimingPeriod(timingPeriodName);
		}

		/**
		 * return the PCK value of the message context.
		 */
		 public String getPCK() {
		 	if (E2ETx==null){nullE2ETx("getPCK()");return null;}
			return E2ETx.getPCK();
		}

		/**
		 * return the CallerID of the message that's been propagated.
		 */
		 public String getCallerID() {
		 	if (E2ETx==null){nullE2ETx("getCallerID()");return null;}
			return E2ETx.getCallerID();
		}

		/** 
		              * Simulates a reply to an outbound call.
		              */
		public static String getSimulatedReply(String outboundE2EData, String messageType, String messageLabel){

			// Static and independent of any context, so it works before initialise().
			return com.bt.util.logging.E2ETransaction.getSimulatedReply(outboundE2EData, messageType, messageLabel);
		}
	
	
/* 
* Suspends an inbound conversation ...
* ends the inbound call, if any, and clears the message context
*/
	public void suspendWorkflow(){
		if (E2ETx==null){nullE2ETx("suspendWorkflow()");return;}

		// if inside parallel block, ignore
		if (currentGroup!=null){
			// Inside a parallel group, the branches' contexts are held by the group. Ending E2ETx
			// here would bypass its counters, so the call is refused.
			ErrorHandler.handleError("Parallel group active in call to method "
				+E2ETransaction.class.getName()
				+".suspendWorkflow(), call ignored. Please use method \"suspendBranch()\" and/or"
				+" \"suspendBranchNested()\" to suspend a branch of a parallel group.");
			return;
		}

		
		if (inAnInboundCall)E2ETx.endInboundCall();
		E2ETx = null;
	}
	/* 
	* Resumes an previously suspended inbound conversation ...
	* creates a new message context and starts a new inbound call.
	* @param   String    E2EData    the End-to-End id of the previous workflow
	*/
	public void resumeWorkflow(String E2EData){

		if (currentGroup!=null){
			ErrorHandler.handleError("Parallel group active in call to method "
				+E2ETransaction.class.getName()
				+".resumeWorkflow(), call ignored. Please use method \"resumeBranch()\" and/or"
				+" \"resumeBranchNested()\" to resume a branch of a parallel group.");
			return;
		}

		// Unlike the other methods, this needs no existing context. It always builds a new one
		// from E2EData and opens an inbound call, so a later endWorkflow() or suspendWorkflow()
		// will end it.
		E2ETx = new WorkflowE2ETransaction(E2EData, projectID, component, messageHandler);
		// start the new workflow
		E2ETx.startInboundCall();
		inAnInboundCall=true;

	}

	/* 
	* Starts a module of several parallel branches.
	* Remember context in case it is used subsequently as parent
	* context of any of the parallel branches
	*/
	public void startParallel(int nBranches, boolean joinConditionIsOr){

		if (currentGroup!=null){
			ErrorHandler.handleError("Parallel group already active in call to method "
				+E2ETransaction.class.getName()
				+".startParallel(), call ignored. Please use method \"startParallelNested()\" to"
				+" instrument nested parallel groups.");
			return;
		}

		// There is only one top-level group at a time. defaultGroup keeps it so startBranch() and
		// resumeBranch() can return to it from inside a nested group.
		currentGroup=defaultGroup=new ParallelGroup(null,nBranches,joinConditionIsOr,null);
	}


	/* 
	* Ends a parallel module.
	* Check that enough branches were ended and restore the
	* message context left by the joining branch.
	*/
	public void endParallel(){

		// make sure that the call is in a parallel block context
		if (currentGroup==null){noCurrentGroup("endParallel()");return;}
		
		currentGroup.endParallel();
		defaultGroup = null;
		currentGroup=null;

	}




	/* 
	* Marks the start of a branch of the top level parallel group ...
	* restores the message context recorded when the parallel group started.
	*/
	public void startBranch(){
		
		// make sure that the call is in a parallel block context
		if (currentGroup==null){noCurrentGroup("startBranch()");return;}
		// startBranch() always targets the top-level group, even when a nested group is current.
		// Nested branches must use startBranchNested().
		currentGroup=defaultGroup;
		if (currentGroup==null){notFound("startBranch()");return;}

		// currentBranchSuspendedAndResumed is reset in ParallelGroup.startBranch()
		currentGroup.startBranch();
	}

	/* 
	* Marks the start of an inbound investigation branch ...
	* make sure to initiate with passed in E2EData
	*/
	public void resumeBranch(String E2EData){

		// make sure that the call is in a parallel block context
		if (currentGroup==null){noCurrentGroup("resumeBranch()");return;}
		
		currentGroup=defaultGroup;
		if (currentGroup==null){notFound("resumeBranch()");return;}

		
		currentGroup.resumeBranch(E2EData);
	}




	/* 
	* Ends an inbound investigation branch ...
	* Make sure that we are in a branch context and
	* save context to parallel block top level context.
	*/
	public void endBranch(){
		// The top-level and nested variants share one path, because branch ending uses
		// currentGroup and takes no groupID.
		endBranchNested();
	}

	/* 
	* Suspends an inbound investigation branch ...
	* Make sure that we are in a branch context and
	* save context to parallel block top level context.
	*/
	public void suspendBranch(){
		suspendBranchNested();
	}

	/* 
	* Starts a module of several nested parallel branches.
	* Remember context in case it is used subsequently as parent
	* context of any of the parallel branches
	*/
	public void startParallelNested(  String groupID, int nBranches, boolean joinConditionIsOr){

		// ParallelGroup does not accept groupID==null as parameter
		if (groupID==null){nullGroupID("startParallelNested()");return;}

		// make sure that the call is in a parallel block context
		if (currentGroup==null){noCurrentGroup("startParallelNested()");return;}

		// The nested group records currentGroup as its parent and the current E2ETx as its
		// starting context. Putting a groupID that is already registered replaces the earlier
		// group.
		currentGroup=new ParallelGroup(groupID,nBranches,joinConditionIsOr,currentGroup);
		if (hParallelGroups==null){
			hParallelGroups=new Hashtable();
		}

		hParallelGroups.put(groupID,currentGroup);
	}


	/* 
	* Ends a nested parallel module.
	* Check that enough branches were ended, restore the
	* message context left by the joining branch and return
	* to the parent group.
	*/
	public void endParallelNested( String groupID){

		// ParallelGroup does not accept groupID==null as parameter
		if (groupID==null){nullGroupID("endParallelNested()");return;}
		// make sure that the call is in a parallel block context
		if (currentGroup==null){noCurrentGroup("endParallelNested()");return;}

		if (hParallelGroups==null){hParallelGroups=new Hashtable();}

		// remove group with groupID from parallel groups
		// default value is null, if none, this is interpreted as a call error
		ParallelGroup group=(ParallelGroup)hParallelGroups.remove(groupID);
		if (group==null){notFound("endParallelNested()");return;}
		currentGroup=group;
		currentGroup.endParallel();
		// Control returns to the enclosing group, so later branch calls act on the parent.
		currentGroup=currentGroup.getParent();
	}


	/* 
	* Marks the start of a branch of a nested parallel group ...
	* restores the message context recorded when the parallel group started.
	*/
	public void startBranchNested(String groupID){

		// ParallelGroup does not accept groupID==null as parameter
		if (groupID==null){nullGroupID("startBranchNested()");return;}

		// make sure that the call is in a parallel block context
		if (currentGroup==null){noCurrentGroup("startBranchNested()");return;}
		if (hParallelGroups==null){hParallelGroups=new Hashtable();}

		// get the group with the right ID - do not remove, we have to have access to
		// it also at the end of the parallel branch
		ParallelGroup group=(ParallelGroup)hParallelGroups.get(groupID);
		if (group==null){notFound("startBranchNested()");return;}
		currentGroup=group;
			
		currentGroup.startBranch();
	}


	/* 
	* Ends an inbound investigation branch ...
	* Make sure that we are in a branch context and
	* save context to parallel block top level context.
	*/
	public void endBranchNested(){
		if (E2ETx==null){nullE2ETx("endBranch() or endBranchNested()");return;}
		
		// make sure that the call is in a parallel block context
		if (currentGroup==null){noCurrentGroup("endBranch() or endBranchNested()");return;}

		// This acts on currentGroup, which is whichever group the last start/resume call selected.
		// That may be a nested group.
		currentGroup.endBranch();
	}




	/* 
	* Suspends an inbound investigation branch ...
	* Make sure that we are in a branch context and
	* save context to parallel block top level context.
	*/
	public void suspendBranchNested(){
		if (E2ETx==null){nullE2ETx("suspendBranch() or suspendBranchNested()");return;}
		
		// make sure that the call is in a parallel block context
		if (currentGroup==null){noCurrentGroup("suspendBranch() or suspendBranchNested()");return;}

		currentGroup.suspendBranch();
	}




	/* 
	* Marks the start of an inbound investigation branch ...
	* make sure to initiate with passed in E2EData
	*/
	public void resumeBranchNested(String groupID, String E2EData){

		// ParallelGroup does not accept groupID==null as parameter
		if (groupID==null){nullGroupID("resumeBranchNested()");return;}

		// make sure that the call is in a parallel block context
		if (currentGroup==null){noCurrentGroup("resumeBranchNested()");return;}
		if (hParallelGroups==null){hParallelGroups=new Hashtable();}

		// get the group with the right ID, call to startParallelNested() should have
		// set up this group
		ParallelGroup group=(ParallelGroup)hParallelGroups.get(groupID);
		if (group==null){notFound("resumeBranchNested()");return;}
		currentGroup=group;
		currentGroup.resumeBranch(E2EData);
	}


	private void nullGroupID(String methodName){
		ErrorHandler.handleError("Missing value for mandatory parameter 1 (groupID)"
			+" in call to method "
			+E2ETransaction.class.getName()
			+"."
			+methodName+", call ignored.");
	}

	private void noCurrentGroup(String methodName){
		ErrorHandler.handleError("No active parallel group in call to method "
			+E2ETransaction.class.getName()
			+"."
			+methodName+", call ignored. Ensure methods are called in the"
			+" proper sequence, \"startParallel()\" or \"startParallelNested()\" before any of \"startBranch()\","
			+" \"startBranchNested()\", \"suspendBranch()\", \"suspendBranchNested()\", \"resumeBranch()\", \"resumeBranchNested()\","
			+" \"endBranch()\", \"endBranchNested()\", \"endParallel()\", \"endParallelNested()\".");
	}

	private void notFound(String methodName){
		ErrorHandler.handleError("Unrecognised value for parameter 1 (groupID) in call"
			+" to method "
			+E2ETransaction.class.getName()
			+"."
			+methodName+", call ignored. Ensure methods are called in the"
			+" proper sequence, \"startParallel()\" or \"startParallelNested()\" before \"startBranch()\","
			+" \"startBranchNested()\", \"resumeBranch()\", \"resumeBranchNested()\"."
			+" Ensure consistent use of groupID values between \"startParallelNested()\", \"startBranchNested()\" and \"resumeBranchNested()\".");
	}

	
	private void currNotFound(String methodName){
		ErrorHandler.handleError("No matching active parallel group in call to method "
			+E2ETransaction.class.getName()
			+"."
			+methodName+", call ignored. Ensure methods are called in the"
			+" proper sequence, \"startParallel()\" or \"startParallelNested()\" before \"startBranch()\","
			+" \"startBranchNested()\", \"resumeBranch()\", \"resumeBranchNested()\"."
			+" Ensure consistent use of groupID values between \"startParallelNested()\", \"startBranchNested()\" and \"resumeBranchNested()\".");
	}

	
	private void nullE2ETx(String methodName){
		ErrorHandler.handleError("No message context in call to method "
			+E2ETransaction.class.getName()
			+"."
			+methodName+", call ignored. Another inbound message was"
			+" expected before the workflow proceeded. This is most"
			+" likely a consequence of an earlier parallel group"
			+" problem, check for other error messages and verify that"
			+" correct nesting has been used for methods \"suspendWorkflow()\","
			+" \"resumeWorkflow\", \"startParallel()\", \"startParallelNested()\","
			+" \"startBranch()\", \"startBranchNested()\", \"suspendBranch()\", \"suspendBranchNested()\","
			+" \"resumeBranch()\", \"resumeBranchNested()\", \"endBranch()\", \"endBranchNested()\","
			+" \"endParallel()\", \"endParallelNested()\".");
	}
	

	/**
	 * This is an inner, non-static class. It reads and overwrites the enclosing object's E2ETx,
	 * currentBranchSuspendedAndResumed and inAnInboundCall, so a group only works on the
	 * E2ETransaction that created it.
	 */
	class ParallelGroup implements Serializable{

		// groupID may be null, in which case this denotes a top level group with
		// parent==null
		public ParallelGroup(String groupID, int nBranches, boolean joinConditionIsOr, ParallelGroup parent){
			this.groupID=groupID;
			this.nBranches=nBranches;
			this.joinConditionIsOr=joinConditionIsOr;
			this.parent=parent;
			
			// Snapshot taken at construction. Each branch restarts from the context that was
			// active when startParallel() or startParallelNested() ran. If that context was null,
			// startBranch() keeps whatever E2ETx holds at that moment.
			initialE2ETx = E2ETx;
			initialBranchSuspendedAndResumed=currentBranchSuspendedAndResumed;
		}

		// starts a branch from the message context recorded when the group started
		public void startBranch(){
			// Extra branches are reported but still started. The flag is cleared because a fresh
			// branch starts from the group's original context, not from resumed E2EData.
			startedBranchCount++;
			if (startedBranchCount>nBranches){tooManyStarted();}
			currentBranchSuspendedAndResumed=false;
			if (initialE2ETx!=null){E2ETx=initialE2ETx;}
		}

		/**
		 * Runs once at the join. It hands over the context left by the branches, or keeps the
		 * current E2ETx if no branch recorded one. It also clears finalE2ETx so a later call
		 * cannot reuse it.
		 */
		public void endParallel(){

			// make sure the final E2ETx is only set at the end of a parallel task.
			if (finalE2ETx!=null){E2ETx=finalE2ETx;}
			currentBranchSuspendedAndResumed=finalBranchSuspendedAndResumed;
			finalE2ETx=null;

			// if the parallel block was suspended, decrease top level
			// suspended-branch counter
			if (suspendedParent){
				// This matches parent.suspendBranch() in endInboundOrSuspendParent(). A negative
				// count means more resumes than suspends in the parent.
				parent.suspendedBranchCount--;
				if (parent.suspendedBranchCount<0){parent.tooManyResumed();}
			}


			//check that enough branches ended
			if (!joinConditionIsOr){
				if (completedBranchCount<nBranches){notEnoughEnded();}
			}

			
		}

		// could be called before the last branch has ended
		public void endBranch(){
		
			// Counters are raised before the limit checks, so after an overflow error they stay
			// above nBranches.
			completedBranchCount++;

			// if current branch is a resumption of a branch with context
			// other than the first one of the parallel block, decrease
			// the everSuspendedBranch counter to compensate for the
			// increase made when that branch was first suspended
			if (currentBranchSuspendedAndResumed){everSuspendedBranchCount--;}


			if (completedBranchCount>nBranches){tooManyEnded();return;}
			if (suspendedBranchCount+completedBranchCount>nBranches){tooManyEndedOrSuspended();return;}


			// all remaining branches are suspended but not all have completed:
			// end the inbound call or suspend the parent
			if (
				(!currentBranchSuspendedAndResumed)
				&&
				((!joinConditionIsOr)
					&&
					(everSuspendedBranchCount+completedBranchCount==nBranches)
					&&
					(completedBranchCount!=nBranches))
					){

						endInboundOrSuspendParent();
			}

			// if this is a resumed branch, then the E2ETx was assigned in resumeBranch()
			// using E2EData from the calling workflow. In this case,
			// terminate the current message context (if necessary)
			// and keep E2ETx at the value that it has at the end of the branch
			if (currentBranchSuspendedAndResumed){

				if (joinConditionIsOr){
							// join condition not met yet?
							if ((everSuspendedBranchCount+completedBranchCount!=nBranches)){
								// endInboundOrSuspendParent() resets E2ETx to the group's initial
								// context, or to null, and clears the flag. The resumed branch's
								// own context is saved first and put back afterwards, so it can
								// still become finalE2ETx below.
								com.bt.util.logging.E2ETransaction currE2ETx=E2ETx;
								endInboundOrSuspendParent();
								currentBranchSuspendedAndResumed=true;
								E2ETx=currE2ETx;
							}
				}else{
					// end the resumed branch's message context when not last branch in the join
					if (completedBranchCount!=nBranches){
						// In an AND join, a resumed branch that is not the last to complete closes
						// its own context. Only the last completing branch hands its context to
						// the join.
						E2ETx.endInboundCall();
						E2ETx=null;
					}
					// when the last branch of the join condition is
					// reached , retain current E2ETx
				}			
			}

			// For an OR join, every branch that ends overwrites finalE2ETx, so the last one ended
			// before endParallel() wins. For an AND join, only the branch that brings
			// completedBranchCount to nBranches sets it.
			if (joinConditionIsOr||(completedBranchCount==nBranches)){
				// remember the message context to be used after the join
				finalE2ETx=E2ETx;
				finalBranchSuspendedAndResumed=currentBranchSuspendedAndResumed;
			}
		}

		// could be called before the last branch has ended
		public void suspendBranch(){

			// suspendedBranchCount counts branches that are currently suspended, and
			// resumeBranch() lowers it again. everSuspendedBranchCount counts branches suspended
			// from the group's original context, and it only drops when such a branch ends after
			// resuming.
			suspendedBranchCount++;

			if (suspendedBranchCount>nBranches){tooManySuspended();return;}
			if (suspendedBranchCount+completedBranchCount>nBranches){tooManyEndedOrSuspended();return;}


			// A resumed branch was already counted in everSuspendedBranchCount when first
			// suspended, so here it only closes its own context and never triggers the join-wide
			// end.
			if (currentBranchSuspendedAndResumed){
				// a resumed branch is suspended again: just end its message context
				E2ETx.endInboundCall();
				E2ETx=null;
			}else{
				everSuspendedBranchCount++;

				// Example with nBranches=2. Suspending A gives a sum of 1. Suspending B gives 2,
				// and every branch is now parked.
				if (everSuspendedBranchCount+completedBranchCount==nBranches){
					// all branches participating in the join condition
					// now have either been suspended or completed:
					// end the inbound call or suspend the parent
					endInboundOrSuspendParent();
				}

			}
		}


		private void tooManyStarted(){
			String msg="More branches started ("+startedBranchCount
				+") than were declared in call to ";
			if (groupID==null){
				msg+="startParallel ("+nBranches
					+") in top level parallel group."
					+" Please check that the value of parameter \"nBranches\""
					+" passed to \"startParallel()\" matches the number of branches.";
			}else{
				msg+="startParallelNested ("+nBranches
					+") in nested parallel group with groupID \""
					+groupID+"\"."
					+" Please check that the value of parameter \"nBranches\""
					+" passed to \"startParallelNested()\" matches the number of branches"
					+" in the nested group,"
					+" that a unique groupID is used for"
					+" each nested parallel group and that the groupID for a given nested parallel"
					+" group is not used for branches of other nested parallel groups.";
			}
			ErrorHandler.handleError(msg);
		}

		private void tooManyEnded(){
			String msg="More branches ended ("+completedBranchCount
				+") than were declared in call to ";
			if (groupID==null){
				msg+="startParallel ("+nBranches
					+") in top level parallel group."
					+" Please check that the value of parameter \"nBranches\""
					+" passed to \"startParallel()\" matches the number of branches.";
			}else{
				msg+="startParallelNested ("+nBranches
					+") in nested parallel group with groupID \""
					+groupID+"\"."
					+" Please check that the value of parameter \"nBranches\""
					+" passed to \"startParallelNested()\" matches the number of branches"
					+" in the nested group,"
					+" that a unique groupID is used for"
					+" each nested parallel group and that the groupID for a given nested parallel"
					+" group is not used for branches of other nested parallel groups.";
			}
			ErrorHandler.handleError(msg);
		}


		private void tooManySuspended(){
			String msg="More branches suspended ("+suspendedBranchCount
				+") than were declared in call to ";
			if (groupID==null){
				msg+="startParallel ("+nBranches
					+") in top level parallel group."
					+" Please check that the value of parameter \"nBranches\""
					+" passed to \"startParallel()\" matches the number of branches.";
			}else{
				msg+="startParallelNested ("+nBranches
					+") in nested parallel group with groupID \""
					+groupID+"\"."
					+" Please check that the value of parameter \"nBranches\""
					+" passed to \"startParallelNested()\" matches the number of branches"
					+" in the nested group,"
					+" that a unique groupID is used for"
					+" each nested parallel group and that the groupID for a given nested parallel"
					+" group is not used for branches of other nested parallel groups.";
			}
			ErrorHandler.handleError(msg);
		}


		private void tooManyEndedOrSuspended(){
			String msg="More branches ended ("+completedBranchCount
				+") and suspended ("+suspendedBranchCount
				+") than were declared in call to ";
			if (groupID==null){
				msg+="startParallel ("+nBranches
					+") in top level parallel group."
					+" Please check that the value of parameter \"nBranches\""
					+" passed to \"startParallel()\" matches the number of branches.";
			}else{
				msg+="startParallelNested ("+nBranches
					+") in nested parallel group with groupID \""
					+groupID+"\"."
					+" Please check that the value of parameter \"nBranches\""
					+" passed to \"startParallelNested()\" matches the number of branches"
					+" in the nested group,"
					+" that a unique groupID is used for"
					+" each nested parallel group and that the groupID for a given nested parallel"
					+" group is not used for branches of other nested parallel groups.";
			}
			ErrorHandler.handleError(msg);
		}

		private void tooManyResumed(){
			String msg="More branches resumed than suspended in ";
			if (groupID==null){
				msg+="top level parallel group."
					+" Please ensure correct pairing"
					+" of calls \"suspendBranch()\" and"
					+" \"resumeBranch()\".";
			}else{
				msg+="nested parallel group with groupID \""
					+groupID+"\"."
					+" Please ensure correct pairing of calls"
					+" \"suspendBranchNested()\" and"
					+" \"resumeBranchNested()\","
					+" that a unique groupID is used for"
					+" each nested parallel group and that the groupID for a given nested parallel"
					+" group is not used for branches of other nested parallel groups.";
			}
			ErrorHandler.handleError(msg);
		}

		// resumes a suspended branch with a new message context built from E2EData
		public void resumeBranch(String E2EData){
			// The same over-count rule applies here: a negative count is reported, and the branch
			// is still resumed with a new context that starts its own inbound call.
			suspendedBranchCount--;
			if (suspendedBranchCount<0){tooManyResumed();}
			E2ETx=new WorkflowE2ETransaction(E2EData, projectID, component, messageHandler);
			E2ETx.startInboundCall();
			inAnInboundCall=true;
			currentBranchSuspendedAndResumed=true;
		}

		private void notEnoughEnded(){
			String msg="Not as many branches ended ("
				+completedBranchCount
				+") as were declared in call to ";
			if (groupID==null){
				msg+="startParallel ("+nBranches
					+") in top level parallel group."
					+" Please check that the values of parameters \"nBranches\""
					+" and \"joinConditionIsOr\""
					+" passed to method \"startParallel()\""
					+" match the number of branches and the"
					+" join condition.";
			}else{
				msg+="startParallelNested ("+nBranches
					+") in nested parallel group with groupID \""
					+groupID+"\"."
					+" Please check that the values of parameters \"nBranches\""
					+" and \"joinConditionIsOr\""
					+" passed to method \"startParallelNested()\""
					+" match the number of branches and the"
					+" join condition of the nested group,"
					+" that a unique groupID is used for"
					+" each nested parallel group and that the groupID for a given nested parallel"
					+" group is not used for branches of other nested parallel groups.";
			}
			ErrorHandler.handleError(msg);
		}


		/**
		 * Called once every branch in the join is either suspended or waiting. The group's
		 * starting context and flag come back before the inbound call is ended (top level) or the
		 * parent branch is suspended (nested).
		 */
		private void endInboundOrSuspendParent(){

			// restore the message context recorded when the parallel group started
			currentBranchSuspendedAndResumed=initialBranchSuspendedAndResumed; //get status value from Parallel group initialisation
			if (initialE2ETx!=null){E2ETx=initialE2ETx;}

			// if the current parallel group is a top level, then end the call otherwise suspend the parent
			if (parent==null){
				if(inAnInboundCall)E2ETx.endInboundCall();
				E2ETx=null;
			}else{
				// A nested group counts as one suspended branch of its parent. The flag below
				// makes endParallel() undo that count when the nested group finally ends.
				parent.suspendBranch();
				// the parent's suspended-branch counter is decreased again in endParallel()
				suspendedParent=true;
			}

		}

		public String getGroupID(){return groupID;}
		public ParallelGroup getParent(){return parent;}

		// instance variables
		private int startedBranchCount=0;
		private int suspendedBranchCount=0;
		private int everSuspendedBranchCount=0;
		private int completedBranchCount=0;
		private ParallelGroup parent=null;
		private String groupID=null;
		//instance values set in constructor
		private int nBranches;
		private boolean joinConditionIsOr;
		private com.bt.util.logging.E2ETransaction initialE2ETx=null;
		private boolean initialBranchSuspendedAndResumed;
		// other instance values
		private com.bt.util.logging.E2ETransaction  finalE2ETx=null;
		private boolean finalBranchSuspendedAndResumed;
		private boolean suspendedParent = false;
	};

	/**
	 * Extending the base class gives access to its protected static handleError() from this
	 * package.
	 */
	private static class ErrorHandler extends com.bt.util.logging.E2ETransaction{
		protected static void handleError(String msg){
			com.bt.util.logging.E2ETransaction.handleError(msg);
		}		
	};

	private static final long serialVersionUID = 1L;
}
