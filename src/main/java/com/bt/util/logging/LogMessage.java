/*
 * Holds the fields of one log entry, and computes several of them lazily on the first get, then
 * caches them. The UMI is built from projectID, component and messageID. The text is passed once
 * through a shared MessageFilter. E2E data is built from PCK and callerID, or parsed back into
 * them. Host and server details come from test parameters or ApplicationServer, and the location
 * comes from CodeLoc. Each new instance is recorded as the current thread's last message in a
 * store chosen by the static initializer. The static state is the lastMsg store, the lazily
 * created messageFilter and the oracle flag.
 */
package com.bt.util.logging;

public class LogMessage implements ILogMessage {

  /**
   * UMISet false means getUMI must rebuild UMI from its three parts; each part setter clears it,
   * while setUMI sets it so a directly supplied UMI is returned unchanged.
   */
  private String UMI;           private boolean UMISet = false;
  private String projectID;
  private String component;
  private String messageID;

  /**
   * getText filters the text at most once, and setText resets doneFiltering so replacement text is
   * filtered again.
   */
  private String text;		private boolean doneFiltering = false;
  private String E2EData;	// If set, supplies PCK and callerID when they are not set directly

  /**
   * PCKSet and callerIDSet record a direct set, so setPCKandCallerID never overwrites a value
   * supplied by the caller with one parsed from E2EData.
   */
  private String PCK;		private boolean PCKSet = false;
  private String callerID;	private boolean callerIDSet = false;
  private String machineName;
  private String serverName;
  private String serverAddress;
  private String serverPort;

  private String location;
  private String epoch;     // seconds since the epoch (1.1.1970), with three decimal places
  private boolean retry;	// true for re-try entries; false for first attempts
  private String tier;
  private String appContext;
  private boolean startInboundMsg;
  private boolean endInboundMsg;
  private boolean startOutboundMsg;
  private boolean endOutboundMsg;
  private boolean startTimingPeriodMsg;
  private boolean endTimingPeriodMsg;
  private boolean failed, aborted;

  /**
   * Only when newAPI is true do getPCK and getCallerID fall back to parsing E2EData.
   */
  private boolean newAPI;
  private String APIName = DEFAULT_API_NAME;

  /**
   * Stays null if the store class cannot be created; the static last-message methods and the
   * constructor then do nothing with it.
   */
  private static ThreadSafeLastMessageStore lastMsg = null;

  static {
    // The property must equal "true" exactly, case-sensitively, unlike the oracle flag, which
    // ignores case.
    final boolean dotNetMode =
      LoggingFrameworkProperties.get("dotNet", "false").equals("true");

    final String lastMessageStoreClassName =
      dotNetMode ?
      "com.bt.dotnet.logging.ThreadStaticLastMessageStore" :
      "com.bt.util.logging.ThreadLocalLastMessageStore";

    // The chosen class is loaded by name. Any failure to load, instantiate or cast it is logged
    // through ApplicationServer instead of being thrown, which leaves lastMsg null.
    try {
      lastMsg =
        (ThreadSafeLastMessageStore)
          Class.forName(lastMessageStoreClassName).newInstance();
    } catch (Exception e) {
      ApplicationServer.getInstance().log(
        "Can't create an instance of ThreadSafeLastMessageStore implementation "
        + "class '" + lastMessageStoreClassName + "'.",
        e);
    }

     DEFAULT_API_NAME =
       dotNetMode ? "BPTM Microsoft .NET API" : "BPTM Java API";
  }


  /**
   * The default (current) value for APIName. This may be over-ridden by calling
   * setAPIName().
   */

  private static final String DEFAULT_API_NAME;


  public LogMessage() {
    if (lastMsg != null) {
      // Each new LogMessage replaces the previous one as the current thread's last message.
      lastMsg.set(this);
    }
    // The epoch is stamped at construction, so it records creation time rather than the time the
    // message is logged.
    epoch = formatEpoch();
  }


  public String getProjectID() {
    return projectID;
  }


  public void setProjectID(String ID) {
    projectID = ID;  	UMISet = false;
  }


  public String getComponent() {
    return component;
  }


  public void setComponent(String component) {
             this.component = component;
             UMISet = false;
  }


  public String getMessageID() {
    return messageID;
  }


  public void setMessageID(String ID) {
              messageID = ID;
              UMISet = false;
  }


  /**
   * Missing parts become empty strings: projectID "P", component null and messageID "42" give
   * "P__42", and all parts null give "__".
   */
  public String getUMI() {
    if (!UMISet) {
      StringBuffer buff = new StringBuffer();
      if (projectID != null) {
        buff.append(projectID);
      }
      buff.append("_");
      if (component != null) {
        buff.append(component);
      }
      buff.append("_");
      if (messageID != null) {
        buff.append(messageID);
      }
      UMI = buff.toString();
      UMISet = true;
    }
    return UMI;
  }


  /**
   * Splits the UMI only at its first two underscores. "A_B_C_D" gives projectID "A", component "B"
   * and messageID "C_D". "A_B" gives projectID "A" and messageID "B". "X" sets only messageID. The
   * stored UMI stays "X" even though rebuilding from these parts would give "__X".
   */
  public void setUMI(String aUMI) {
              UMI = aUMI;  UMISet = true;
              // and now unpack it
              messageID = projectID = component = null;  // in case of null
              if (aUMI==null) return;                    // in case of null
              int pos1 = aUMI.indexOf("_");
              if (pos1 == -1) messageID = aUMI;
              else {
                projectID = aUMI.substring(0, pos1);
                int pos2 = aUMI.indexOf("_", pos1+1);
                if (pos2 == -1) messageID = aUMI.substring(pos1+1);
                else {
                  component = aUMI.substring(pos1+1, pos2);
                  messageID = aUMI.substring(pos2+1);
                } } }


  public String getText() {
    // Filtering is skipped entirely when the oracle property is true. Otherwise messageFilter is
    // created on first use with a double-checked lock on the class, which relies on the field
    // being volatile.
    if (!oracle && !doneFiltering) {
      doneFiltering = true;
      if (messageFilter == null) {
        synchronized (LogMessage.class) {
          if (messageFilter == null) messageFilter = new MessageFilter(); }
      }
      // getUMI is null only after setUMI(null), so this normally depends on text alone.
      if (getUMI() != null && text != null) {
        text = messageFilter.filter(getUMI(), text);
      }
    }
    return text;
  }


  public void setText(String aText) {
    text = aText;
    doneFiltering = false;
  }


  public String getE2EData() {
    // Built only once, when no E2EData was set. A PCK expands into five E2E.busTxn pairs, and a
    // callerID of "c1" adds ",E2E.compTxnID=c1", or adds it without the comma if it stands alone.
    // With both null an empty string is cached, so a later setPCK does not change the result.
    if (E2EData == null) {
      StringBuffer NVPairs = new StringBuffer();
      boolean first = true;
      if (PCK != null) {
        first = false;
        com.bt.util.logging.PCK pck = new com.bt.util.logging.PCK(PCK);
        NVPairs.append("E2E.busTxnHdr=");
        NVPairs.append(pck.getHeader());
        NVPairs.append(",E2E.busTxnSys=");
        NVPairs.append(pck.getSystemId());
        NVPairs.append(",E2E.busTxnUsr=");
        NVPairs.append(pck.getUserID());
        NVPairs.append(",E2E.busTxnSeq=");
        NVPairs.append(pck.getSequenceString());
        NVPairs.append(",E2E.busTxnLoc=");
        NVPairs.append(pck.getLocationId());
      }
      if (callerID != null) {
        if (!first) {
          NVPairs.append(',');
        }
        NVPairs.append("E2E.compTxnID=");
        NVPairs.append(callerID);
      }
      E2EData = NVPairs.toString();
    }
    return E2EData;
  }


  public void setE2EData(String NVPairs) {
              E2EData = NVPairs;
  }


  public String getPCK() {
    // Because setPCKandCallerID does not set PCKSet, E2EData is parsed again on every call until
    // setPCK is used.
    if (!PCKSet && newAPI && E2EData != null) {
      setPCKandCallerID();
    }
    return PCK;
  }

  public void setPCK(String PCK) {
              this.PCK = PCK;  PCKSet = true;
  }

  //***********************************************************************

  public String getCallerID() {
    if (!callerIDSet && newAPI && E2EData != null) {
      setPCKandCallerID();
    }
    return callerID;
  }

  public void setCallerID(String callerID) {
              this.callerID = callerID;  callerIDSet = true;
  }

  //***********************************************************************

  public String getMachineName() {
    if (machineName == null) {
      // Test parameters override the real host name. The value is cached after the first call.
      if (LoggingFrameworkTestParams.hostNameSet()) {
        machineName = LoggingFrameworkTestParams.getHostName();
      } else {
        machineName = CurrentHost.getInstance().getMachineName();
      }
    }
    return machineName;
  }


  public void setMachineName(String machineName) {
              this.machineName =  machineName;
  }

  //***********************************************************************

  public String getServerName() {
    if (serverName == null) {
      // Same pattern as the machine name: the test override comes first, then ApplicationServer,
      // and the result is cached.
      if (LoggingFrameworkTestParams.serverSet()) {
        serverName = LoggingFrameworkTestParams.getServer();
      } else {
        serverName = ApplicationServer.getInstance().getServerName();
      }
    }
    return serverName;

  }

  public void setServerName(String serverName) {
              this.serverName =  serverName;
  }

  //***********************************************************************

  /**
   * Returns the network address of the application server.
   */

  public String getServerAddress() {
    if (serverAddress == null) {
      serverAddress = ApplicationServer.getInstance().getServerAddress();
    }
    return serverAddress;
  }

  public void setServerAddress(String address) {
    serverAddress = address;
  }

  //***********************************************************************

  /**
   * Returns the port number of the application server.
   */

  public String getServerPort() {
    if (serverPort == null) {
      serverPort = ApplicationServer.getInstance().getServerPort();
    }
    return serverPort;
  }
  public void setServerPort(String port) {
    serverPort = port;
  }

  //*************************************************************

  public String getLocation() {
    if (location == null) {
      // Boundary messages for the inbound, outbound and timing flags get "-". Other messages
      // capture the code location at the first getLocation call, not at construction.
      if (startInboundMsg ||
          endInboundMsg ||
          startOutboundMsg ||
          endOutboundMsg ||
          startTimingPeriodMsg ||
          endTimingPeriodMsg)
      {
        location = "-";
      } else {
        location = CodeLoc.here(false);
      }
    }
    return location;
  }

  public void setLocation(String loc) {
    location = loc;
  }

  //*************************************************************

  /**
   * Returns time elapsed since 1 January 1970, in UTC.
   */

  public String getEpoch() {
    if (epoch == null) {
      epoch = formatEpoch();
    }
    return epoch;
  }

  public void setEpoch(String epoch) {
    this.epoch = epoch;
  }

  //*************************************************************

  public boolean isRetry() {
    return retry;
  }

  public void setRetry(boolean retry) {
    this.retry = retry;
  }

  //*************************************************************

  public String getTier() {
    // The test override is checked on every call and is never cached into tier.
    if (LoggingFrameworkTestParams.tierSet()) {
      return LoggingFrameworkTestParams.getTier();
    } else {
      return tier;
    }
  }

  public void setTier(String tier) {
    this.tier = tier;
  }

  //*************************************************************

  public String getAppContext() {
    return appContext;
  }

  public void setAppContext(String appContext) {
    this.appContext = appContext;
  }

  //*************************************************************

  public boolean isStartInboundMsg() {
    return startInboundMsg;
  }

  public void setStartInboundMsg(boolean startInboundMsg) {
    this.startInboundMsg = startInboundMsg;
  }

  //*************************************************************

  public boolean isEndInboundMsg() {
    return endInboundMsg;
  }

  public void setEndInboundMsg(boolean endInboundMsg) {
    this.endInboundMsg = endInboundMsg;
  }

  //*************************************************************

  public boolean isStartOutboundMsg() {
    return startOutboundMsg;
  }

  public void setStartOutboundMsg(boolean startOutboundMsg) {
    this.startOutboundMsg = startOutboundMsg;
  }

  //*************************************************************

  public boolean isEndOutboundMsg() {
    return endOutboundMsg;
  }

  public void setEndOutboundMsg(boolean endOutboundMsg) {
    this.endOutboundMsg = endOutboundMsg;
  }

  //*************************************************************

  public boolean isStartTimingPeriodMsg() {
    return startTimingPeriodMsg;
  }

  public void setStartTimingPeriodMsg(boolean startTimingPeriodMsg) {
    this.startTimingPeriodMsg = startTimingPeriodMsg;
  }

  //*************************************************************

  public boolean isEndTimingPeriodMsg() {
    return endTimingPeriodMsg;
  }

  public void setEndTimingPeriodMsg(boolean endTimingPeriodMsg) {
    this.endTimingPeriodMsg = endTimingPeriodMsg;
  }

  //*************************************************************

  public boolean isFailed() {
    return failed;
  }

  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  //*************************************************************

  public boolean isAborted() {
    return aborted;
  }

  public void setAborted(boolean aborted) {
    this.aborted = aborted;
  }

  //*************************************************************

  public boolean isNewAPI() {
    return newAPI;
  }

  public void setNewAPI() {
    newAPI = true;
  }

  //*************************************************************

  public void setAPIName(String APIName) {
    // Passing null restores the default API name.
    this.APIName = APIName == null ? DEFAULT_API_NAME : APIName;
  }

  //*************************************************************

  public String getAPIName() {
    return APIName;
  }

  //*************************************************************

  /**
   * Returns the last ILogMessage created for the current Thread of execution.
   *
   * @return the last ILogMessage
   * @see com.bt.util.logging.ThreadSafeLastMessageStore
   */

  public static ILogMessage getLastMsg() {
    // Returns null when no store could be created, as well as when the thread has no last message.
    if (lastMsg == null) {
      return null;
    }
    return lastMsg.get();
  }

  //*************************************************************

  /**
   * For the current Thread of execution, accepts the supplied message as the
   * new 'last' ILogMessage.
   *
   * @param lastMessage the Object to be treated as the most recent
   *   LogMessage for the current Thread of execution
   */

  public static void setLastMsg(ILogMessage lastMessage) {
    if (lastMsg == null) {
      return;
    }
    lastMsg.set(lastMessage);
  }

  //*************************************************************

  /**
   * For the current Thread of execution, clears the current ILogMessage (if it
   * exists).
   *
   * @see com.bt.util.logging.ThreadSafeLastMessageStore
   */

  public static void clearCurrentMessage() {
    if (lastMsg != null) {
      lastMsg.set(null);
    }
  }

  //*************************************************************

  /**
   * Load the (global) message filter with rules from the specified properties
   * file, creating the message filter first if it does not exist yet.
   *
   * @param logHandlingPropertiesFileName name of the properties file that
   *   specifies (per UMI) which text within the message is to be confidential
   */

  protected static synchronized void initMessageFilter(String logHandlingPropertiesFileName)
  {
    // Synchronized on the class, which is the same lock getText uses when it creates the filter
    // lazily.
    if (messageFilter == null) {
      messageFilter = new MessageFilter();
    }
    messageFilter.load(logHandlingPropertiesFileName);
  }

  //*************************************************************

  /*[:Utilities:]*/

  private void setPCKandCallerID() {
    // E2ETransaction parses E2EData into a message, and only the fields not set directly are
    // copied from it.
    ILogMessage pckAndCallerID = E2ETransaction.getPCKAndCallerID(E2EData);
    if (!PCKSet) {
      PCK      = pckAndCallerID.getPCK();
    }
    if (!callerIDSet) {
      callerID = pckAndCallerID.getCallerID();
    }
  }

  /**
   * Returns the current time as seconds since the epoch, with the
   * milliseconds as three decimal places.
   */

  private String formatEpoch() {
    long time;
    if (LoggingFrameworkTestParams.timeSet()) {
      time = LoggingFrameworkTestParams.getTime();
    } else {
      time = System.currentTimeMillis();
    }
    String timeStr = time + "";
    // Inserts a point before the last three digits of the millisecond count: 12345678 becomes
    // "12345.678" seconds.
    String timestamp = timeStr.substring(0, timeStr.length() - 3) + "." +
                       timeStr.substring(timeStr.length() - 3);
    return timestamp;
  }

  public String getIPAddress() {
    // Same value as getServerAddress, including its lazy lookup and cache.
    return getServerAddress();
  }


  /*[:Static Variables:]*/

  private static volatile MessageFilter messageFilter = null;
  /**
   * Read once at class initialisation, so changing the property later has no effect on filtering.
   */
  private static boolean oracle = LoggingFrameworkProperties.get("oracle", "false").equalsIgnoreCase("true");

}
