package com.bt.util.logging;

/**
 * This class is used to store Log information: the message id, category, severity and text.
 */

public class LogEntry {

  /**
   *  The unique id of the LogEntry.
   *
   */
  private String logId;

  /**
   *  The text component of the LogEntry.
   *
   */
  private String logMsg;
  private LogCategory logCategory;
  private LogSeverity logSeverity;

  /**
   * LogManager passes null text for its timing, test and debug entries, so logMsg may be null.
   */
  public LogEntry(String anId, LogCategory lc, LogSeverity ls, String aLogMsg) {
    logId = anId;
    logCategory = lc;
    logSeverity = ls;
    logMsg = aLogMsg;
  }

  public LogSeverity getSeverity() 
  {
    return logSeverity;
  }

  public LogCategory getCategory()
  {
    return logCategory;
  }
  
  public String getMessage()
  {
    return logMsg;
  }

  public String toString()
  {
    return "<Msg Id>  " + logId + "<Category>  " + logCategory + "<Severity>  " + logSeverity + "<Message>  " + logMsg;
  }
  
  //  used for internal changes to message severity
  void setSeverity(LogSeverity severity)
  {
    logSeverity = severity;
  }
  
  
  /**
   * Fields are appended as they are, with no escaping; category and severity print their toString
   * text.
   */
  String getXML()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<MESSAGE_ID>" + logId + "</MESSAGE_ID>");
    sb.append("<MESSAGE_TEXT>" + logMsg + "</MESSAGE_TEXT>");
    sb.append("<MESSAGE_SEVERITY>" + logSeverity + "</MESSAGE_SEVERITY>");
    sb.append("<MESSAGE_CATEGORY>" + logCategory + "</MESSAGE_CATEGORY>");    
    return  sb.toString();
  }
}
