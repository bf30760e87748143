package com.bt.util.logging;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class is used to store Log information. In conjuction with the LogEntry class
 * it holds the LMS message definitions of a component.
 */

public class LogManager {
	// records which constructor was used, modifies properties behaviour
	public final static int CONSTRUCTOR_DEFAULT = 0; // default/no-args
	public final static int CONSTRUCTOR_STANDARD_FILE = 1; // properties from
															// (named) file
	public final static int CONSTRUCTOR_RSB = 3; // properties from resource
													// bundle

	// thread safe hold on to map reference
	private Hashtable currentMessages = new Hashtable();
	private int constructorTypeInd = 0; // records which constructor was used,
										// {0 = default/no-args, 1 =
										// properties from file, 3 =
										// properties from RSB}
	private String constructorFileName = null;
	private String constructorRSBName = null;
	@SuppressWarnings("unused")
	private String constructorEntryName = null;
	private boolean loadedOK = false;
	private boolean initialised = false;
	private ResourceBundle constructorRSB = null; // resource bundle used by
													// constructor
	private static volatile LogManager commonMessages = null;

	/**
	 *  Constructor. Default mode.
	 */
	public LogManager(String myName) {
		super();

		constructorTypeInd = CONSTRUCTOR_DEFAULT;

		// Registering replaces any manager already held under myName.
		LogManagerHome.addLogManager(myName, this);
	}

	/**
	 *  With this constructor the log entries are built by parsing the records in a
	 * file. The file name is provided by the aFileName parameter.
	 *  
	 */
	public LogManager(String myName, String aFileName) {
		super();

		constructorTypeInd = CONSTRUCTOR_STANDARD_FILE;
		constructorFileName = aFileName;
				
		LogManagerHome.addLogManager(myName, this);
	}

	/**
	 *  With this constructor the log entries are built by parsing the records in a
	 * resource bundle. The resource bundle is provided by the aResourceBundle parameter.
	 *  
	 */
	public LogManager(String myName, ResourceBundle aResourceBundle)
	{
		super();
		constructorTypeInd = CONSTRUCTOR_RSB;
		// Stores the manager name, not the bundle's name; error text and the "NullLogMessages"
		// check use it.
		constructorRSBName = myName;
		constructorRSB = aResourceBundle;
		
		LogManagerHome.addLogManager(myName, this);
	}
	
	/**
	 * Attempt to initialise from the constructor's arguments.
	 */
	synchronized private void initialise()
	{
		if (initialised)
		{
			return;
		}
		if (constructorTypeInd == CONSTRUCTOR_STANDARD_FILE)
		{
			init(constructorFileName);
		}
		else if (constructorTypeInd == CONSTRUCTOR_RSB)
		{
			Properties constructorProps = new Properties();
			if (constructorRSB != null)
			{
				Enumeration keysEnum = constructorRSB.getKeys();
				while (keysEnum.hasMoreElements())
				{
					String key = (String)keysEnum.nextElement();
					String value = constructorRSB.getString(key);					
					constructorProps.put(key, value);
				}
			}

			// Runs even with no bundle. The empty load sets loadedOK to true, so the check below
			// must come after it.
			updateLogMsgsFromProperties(constructorProps);
			
			if (constructorRSB == null)
			{
				loadedOK = false;
			}
		}
		
		// Set even when loading failed, so a failed file load is only retried through reload.
		initialised = true;
	}
	

	public void setComponentVersion(String componentVersion)
	{

	}


	public String getComponentVersion()
	{
		return "NOT SUPPORTED";
	}

	
	private void init(String aFileName) {
		// Cleared first, so a missing or unreadable file leaves loadedOK false and keeps the
		// previous messages.
		loadedOK = false;
		InputStream in = null;

		try {
			in = new FileInputStream(aFileName);
						
			updateLogMsgsFromPropertiesFile(aFileName, in);
		} catch (Exception ex) {
			ApplicationServer
				.getInstance()
				.log("Loading messages from file " + aFileName + ".", ex);
		} finally {
			// Close errors are ignored; by this point the messages are loaded or the failure has
			// been reported.
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
	}


	/**
	 *  This reloads log information from the messages file, if this log manager
	 * was constructed with one.
	 */
	public void reload() {
		
		// Only file mode can reload; bundle and default managers do nothing here.
		switch (constructorTypeInd) {
			case CONSTRUCTOR_STANDARD_FILE :
				init(constructorFileName);
				break;

			default :		
				break;
		}
	}

	/**
	 *  This is used to log a non-standard message.
	 */									
	public void testLog(String UMI, LogSeverity severity, String s){
		// Unlike log, this never loads or looks up message definitions, and the entry carries no
		// text.
		LogEntry anEntry = new LogEntry(UMI, LogCategory.T, severity, null);		
		ILogMessage logMessage = null;
		try
		{
			logMessage = legacyLogMessage(UMI, s, null, null);
			LogDirector.log(anEntry, logMessage);
		}
		finally
		{
			// Runs even when building or logging the message throws.
			LogMessage.clearCurrentMessage();
		}
	}
	
	/**
	 *  This is used to log a debug messages.
	 */	
	public void debugLog(String UMI, String s){
		LogEntry anEntry = new LogEntry(UMI, LogCategory.D, LogSeverity.INFO, null);		
		ILogMessage logMessage = null;
		try
		{
			logMessage = legacyLogMessage(UMI, s, null, null);
			LogDirector.log(anEntry, logMessage);
		}
		finally
		{
			LogMessage.clearCurrentMessage();
		}
	}	


	/**
	 * This is used to log a message identified by its UMI, with optional text, PCK and caller ID.
	 */
	public void log(String UMI, String text, PCK pck, String callerID)
	{	
		if (!initialised)
		{
			initialise();
		}
		ILogMessage logMessage = null;
		try
		{
			logMessage = legacyLogMessage(UMI, text, pck, callerID);
			log(logMessage);
		}
		finally
		{
			LogMessage.clearCurrentMessage();
		}
	}
	
	/**
	 *  This is used to log a message object. The message definition is looked up
	 * by UMI, then by project ID and message ID, then in the common messages bundle.
	 */
	public void log(ILogMessage logMessage) {
		String UMI = logMessage.getUMI();
		
		LogEntry anEntry = null;
		
		// Timing markers skip initialisation and lookup and are always logged at INFO.
		if (logMessage.isStartInboundMsg())
		{
			anEntry = new LogEntry(UMI, LogCategory.PSI, LogSeverity.INFO, null);	
		}
		else if (logMessage.isStartOutboundMsg())
		{
			anEntry = new LogEntry(UMI, LogCategory.PSO, LogSeverity.INFO, null);	
		}
		else if (logMessage.isStartTimingPeriodMsg())
		{
			anEntry = new LogEntry(UMI, LogCategory.PS, LogSeverity.INFO, null);	
		}
		else if (logMessage.isEndInboundMsg())            
		{
			anEntry = new LogEntry(UMI, LogCategory.PEI, LogSeverity.INFO, null);	
		}
		else if (logMessage.isEndOutboundMsg())            
		{
			anEntry = new LogEntry(UMI, LogCategory.PEO, LogSeverity.INFO, null);	
		}
		else if (logMessage.isEndTimingPeriodMsg())            
		{
			anEntry = new LogEntry(UMI, LogCategory.PE, LogSeverity.INFO, null);	
		}
		else if (UMI != null)
		{
			if (!initialised)
			{
				initialise();
			}
			anEntry = (LogEntry) currentMessages.get(UMI);
			if (anEntry == null) // support for a messages prefix (project ID)
			{
				String messageID = logMessage.getMessageID();
				String projectID = logMessage.getProjectID();
				if ((projectID != null) && (messageID != null))
				{
					// The fallback key joins the two parts: project "ABC" and message "123" give
					// "ABC_123".
					anEntry = (LogEntry) currentMessages.get(projectID + "_" + messageID);
				}
			}
			if (anEntry == null)
			{
				// no message found for UMI - look in Common messages bundle
				if (commonMessages == null)
				{
					// Double-checked creation; commonMessages is volatile, so all threads see the
					// one instance. getBundle throws MissingResourceException if
					// "CommonLogMessages" is absent, and that exception escapes log.
					synchronized (LogManager.class)
					{
						if (commonMessages == null)
						{
							commonMessages = new LogManager("E2E Logging Framework Common Messages", ResourceBundle.getBundle("CommonLogMessages"));
						}
					}
				}
				String messageID = logMessage.getMessageID();
				if (messageID != null)
				{
					// Common messages are looked up by message ID alone, not by UMI.
					commonMessages.initialise();
					anEntry = (LogEntry) commonMessages.currentMessages.get(messageID);
				}
			}
		}
		// An unknown UMI is reported to the application server and dropped; nothing is thrown.
		if (anEntry == null)
		{
			// null message: pass this information up the chain
			ApplicationServer
					.getInstance()
					.log(
							"No message found with UMI=\"" + UMI 
							+ "\""
							+ (	constructorTypeInd == CONSTRUCTOR_STANDARD_FILE 
								? (" in messages file \"" + constructorFileName + "\"" + (loadedOK ? "" : " (messages file failed to load)")) 
								: (	constructorTypeInd == CONSTRUCTOR_RSB 
									? (" in resource bundle \"" + (constructorRSBName.equals("NullLogMessages") ? "<No Messages Bundle Set>" : constructorRSBName) + "\"" + (loadedOK ? "" : " (resource bundle failed to load)")) 
									: "")) 
								+ ": Call ignored.");
			return;
		}
		else
		{
			try
			{
				LogDirector.log(anEntry, logMessage);
			}
			catch (RuntimeException re)
			{
				// Runtime failures in the director are reported, not rethrown, so log never passes
				// them to the caller.
				ApplicationServer
				.getInstance()
				.log("When the log manager calls the log director.", re);
			}
		}
		return;
	}
	
	private ILogMessage legacyLogMessage(String UMI, String text, PCK pck, String callerID)
	{
		LogMessage logMessage = new LogMessage();
		
		logMessage.setUMI(UMI);
		
		// Read back after setUMI; a null project ID leaves the tier unset.
		String projectID = logMessage.getProjectID();
		
		if (projectID != null)
		{
			logMessage.setTier(TierTable.getTier(projectID));
		}
		
		if (UMI != null)
		{
			// At most one of these suffixes can match a given UMI.
			if( UMI.endsWith( "ArmStartInbound" ) )
			{
				logMessage.setStartInboundMsg( true );
			}
			if( UMI.endsWith( "ArmEndInbound" ) )
			{
				logMessage.setEndInboundMsg( true );
			}
			if( UMI.endsWith( "ArmStartOutbound" ) )
			{
				logMessage.setStartOutboundMsg( true );
			}
			if( UMI.endsWith( "ArmEndOutbound" ) )
			{
				logMessage.setEndOutboundMsg( true );
			}
		}	
		// now handle ABORTS and FAILS
		if (text != null && text.equals("TRANS_STATUS=ABORTED;")) 
		{
			logMessage.setAborted(true);
			
			text = ""; // clear the text as it is not to be logged
		}
		else if (text != null && text.equals("TRANS_STATUS=FAILED;")) 
		{
			logMessage.setFailed(true);
			
			text = ""; // clear the text as it is not to be logged
		}

		logMessage.setText(text);
		logMessage.setPCK(pck == null ? null : pck.toString());
		logMessage.setCallerID(callerID);

		return logMessage;
	}
	

	/**
	 *  This method calls <code>updateLogMsgsFromProperties(Properties)</code>
	 * having first loaded message definitions into a <code>Properties</code>
	 * object from the stream that is passed in as a parameter.
	 */
	synchronized public void updateLogMsgsFromPropertiesFile(String aFileName, InputStream in)
	{
		// An unreadable stream returns here and leaves the previous messages in place.
		loadedOK = false;
		Properties fileProperties = new Properties();
		try {
			fileProperties.load(in);
		} catch (IOException e) {
					ApplicationServer
				.getInstance()
				.log("Loading messages from file " + aFileName + ".", e);
			return;
		}
		updateLogMsgsFromProperties(fileProperties);
	}

	/**
	 *  Parses the content of a {@link Properties} object and loads the
	 * LMS Message entries contained therein.
	 *  
	 */
	synchronized public void updateLogMsgsFromProperties(Properties aMessages) {

		loadedOK = false;
		String propertyLogKey = null;
		String propertyLogValue = null;
		// Built aside and swapped in at the end, so readers never see a half-filled map.
		Hashtable newMessages = new Hashtable();
		try {
			Enumeration keysEnum = aMessages.propertyNames();
			String newLogCategory = "";
			String newLogSeverity = "";
			String newLogMessage = "";
			while (keysEnum.hasMoreElements()) {
				propertyLogKey = (String) keysEnum.nextElement();
				propertyLogValue = aMessages.getProperty(propertyLogKey);
				StringTokenizer parts = new StringTokenizer(propertyLogValue, ",");
				// An empty value makes nextToken throw, which aborts the whole load through the
				// catch below.
				newLogCategory = parts.nextToken(",").trim();
				newLogSeverity = parts.hasMoreTokens() ? parts.nextToken(",").trim() : "";
				newLogMessage = "";
				if (parts.hasMoreTokens()) {
					// The value format is "category, severity, text". For "A, sev, Disk full,
					// retry", nextToken("") returns ", Disk full, retry" and substring(1) drops
					// the comma, so commas inside the text survive.
					newLogMessage = parts.nextToken("").substring(1).trim();
				}
				// An unknown category id creates a new global user-defined category.
				LogCategory lc = LogCategory.logCategoryWithId(newLogCategory, true);
				LogSeverity ls = LogSeverity.logSeverityWithId(newLogSeverity);
				if (null == ls)
				{
						// warn of invalid severity value, i.e message id will not be added to the store
						ApplicationServer
								.getInstance()
								.log(getErrorFileName() + "Record with UMI=\"" + propertyLogKey + "\" has invalid severity value \"" + newLogSeverity + "\", record will not be used");
						// A bad severity drops only this record; the rest still load.
						continue;
				}

				// now place the new value into the current messages list
				newMessages.put(propertyLogKey, new LogEntry(propertyLogKey, lc, ls, newLogMessage));
			}
			// thread safe 'lock in' of reference
			currentMessages = newMessages;
			loadedOK = true;

		} catch (Exception e) {
			ApplicationServer
				.getInstance()
				.log("When the LogManager was reading in from the log messages properties.");
			ApplicationServer
				.getInstance()
				.log(getErrorFileName() + "The key equals " + propertyLogKey + " and the properties = " + propertyLogValue, e) ;
		}

	}

	/**
	 * Return the prefix to be used before error messages, indicating the file or resource bundle that contained the messages.
	 */
	private String getErrorFileName()
	{
			return constructorTypeInd == CONSTRUCTOR_STANDARD_FILE 
					? ("Error reading messages file \"" + constructorFileName + "\": ") 
					: (	constructorTypeInd == CONSTRUCTOR_RSB 
						? ("Error reading resource bundle \"" + constructorRSBName + "\": ") 
						: "");
	}
	/**
	 *  Method to return an ordered set of MessageIDs.
	 *  
	 */
	public Iterator getSortedMessageIDIterator() {
		// Copies the keys as they are at call time, sorted in String order.
		LinkedList l = new LinkedList();
		Enumeration e = currentMessages.keys();
				while (e.hasMoreElements()) {
			l.add(e.nextElement());
		}
		Collections.sort(l);
		return l.iterator();
	}


	/**
	 * Get the LogEntry record corresponding to the LMS Message Id.
	 * 
	 * @param messageID
	 */
	public LogEntry getMessage(String messageID) {
		return (LogEntry) currentMessages.get(messageID);
	}
	
	
	/**
	 * Return a string describing details of how this log manager has been constructed.
	 */
	public String getConstructionDetails()
	{
		StringBuffer details = new StringBuffer();
		details.append("Constructed ");

		// The constructors only ever set 0, 1 or 3.
		switch (constructorTypeInd)
		{
			case CONSTRUCTOR_DEFAULT: // default/no-args
				details.append("using default constructor");
				break;

			case CONSTRUCTOR_STANDARD_FILE: // properties from (named) file
				details.append("using file ");
				details.append(constructorFileName);
				break;

			case CONSTRUCTOR_RSB: // properties from RSB
				details.append("using ResourceBundle");
				break;

		}		
		return details.toString();
	}
	
	/**
	 * Return an integer describing how this log manager has been constructed.
	 */
	public int getConstructionType()
	{
		return constructorTypeInd;		
	}

}
