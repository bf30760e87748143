/*
 * Routes log entries to the drivers configured for their category, and rebuilds that routing from
 * a key=value properties file or stream. log drops entries by disabled message id and by the
 * category's minimum severity, then either hands the entry to a queue manager or delivers it at
 * once through logAsync, which walks the category's driver list. updateLogHandling, reached
 * through the public and protected update methods while holding the InitLock class monitor, parses
 * the whole source into fresh collections first. It then shuts down the old drivers, installs the
 * new maps and properties, initialises each new driver and rebuilds the queue. All state is static
 * and shared: configuration changes happen under InitLock, while the log path reads the fields
 * without taking it, and the status methods render the current mapping as text or HTML.
 */
package com.bt.util.logging;

import com.bt.components.doubleQueue.QueueManager;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Log Director which assigns messages to the appropriate logging drivers.
 *
 * @see com.bt.util.logging.LoggingFramework
 */
public class LogDirector {

    /**
     * Queue that log entries are handed to; null means each entry is delivered synchronously
     * through logAsync on the caller's thread. readMessageQueueingProperties closes and rebuilds
     * it on every non-validating reload.
     */
    private static QueueManager queueManager;

    /**
     * Maps each LogCategory to an ArrayList of GenericLogDriver instances, in the order their
     * lines appear in the source. It is null until the first successful load and is replaced as a
     * whole on each reload, never edited in place.
     */
    private static HashMap currentDrivers;
    /**
     * Holds each driver instance once, even when one line maps it to several categories, so that
     * init and resetDriver run once per instance rather than once per category.
     */
    private static ArrayList aCurrentDriverList;
    /**
     * File name as passed to the last file-based load, stored before path resolution; the
     * no-argument update method reloads it, and a stream-based load leaves it unchanged.
     */
    private static String lastFileName;

    /**
     * Message ids collected from disabled_messages lines; null until the first successful load,
     * and log skips the check while it is null.
     */
    private static HashSet ignoredMessages = null;

    /**
     * Set only at the end of a successful non-validating load; logAsync drops entries while this
     * is false and implicit initialisation has not set it.
     */
    private static boolean initialised = false;
    /**
     * True while a reload swaps the old drivers for the new ones, or after beginShutdown; only a
     * reload that gets through queue setup sets it back to false.
     */
    private static boolean shuttingDown = false;
    /**
     * Directory prefix for relative properties file names, resolved on the first file load and
     * then cached, so later changes to rootDir or root_dir have no effect on it.
     */
    private static String rootDir = null;
    /**
     * Ensures the version message and the shutdown class run only on the first non-validating
     * load, not on each reload.
     */
    private static boolean doneAddShutdownHook = false;

    /**
     * Applied when queuing is enabled but maxQueueLength is -1 or absent while the interval was
     * given.
     */
    private static final int DEFAULT_QUEUE_LENGTH = 100;
    /**
     * Applied in milliseconds (times 1000, giving 10000) when the interval is -1 or absent while
     * the length was given.
     */
    private static final int DEFAULT_FLUSH_INTERVAL_SECS = 10;

    protected static boolean isInitialised()
    {
        return initialised;
    }

    protected static boolean isShuttingDown()
    {
        return shuttingDown;
    }

    /**
     * Only sets the flag; nothing here stops the drivers or the queue, and the flag stays set
     * until a reload reaches its end.
     */
    protected static void beginShutdown()
    {
        shuttingDown = true;
    }

    /**
     * Log a message to the logs.
     *
     * @param anEntry      contains information about the log message to be written.
     * @param logMessage   contains Message Id and replacement values.
     *
     */
    public static void log(LogEntry anEntry, ILogMessage logMessage)
    {
        //Check if this message has been disabled in the properties.
        if(ignoredMessages!=null && ignoredMessages.contains(logMessage.getUMI()))
        {
            return;
        }
        // Entries whose severity ordinal is below the category's minimum are dropped; the minimum
        // comes from min_severity lines. For example, an entry with ordinal 2 in a category whose
        // minimum has ordinal 3 gives 2 < 3, so nothing is logged or queued.
        if (anEntry.getSeverity().ord < anEntry.getCategory().getMinSeverity().ord)
        {
            return;
        }
        logMessage.getLocation();
        // With no queue manager the entry is delivered right away on this thread; otherwise it is
        // wrapped in a QueueLogEntry and added to the queue instead.
        if (queueManager == null)
        {
            logAsync(anEntry, logMessage);
        }
        else
        {
            try
            {
                queueManager.add(
                    new QueueLogEntry(anEntry, logMessage));
            }
            catch (Exception ex)
            {
                // A failure to enqueue is reported to the application server log and the entry is
                // lost; the exception never reaches the caller.
                ApplicationServer.getInstance().log(
                    "In LogDirector when trying to pass the log to the queue manager.",
                    ex);
            }
        }
    }

    /**
     *  Passes the entry to the drivers mapped to its category.
     *
     * @param anEntry e2e entry
     * @param logMessage message
     */
    static void logAsync(LogEntry anEntry, ILogMessage logMessage)
    {
        // The flag is tested twice: once to decide whether to try
        // ImplicitInitManager.implicitInitStatic, and again after that call, since only a flag
        // that is then true lets the entry through.
        if (!initialised)
        {
            ImplicitInitManager.implicitInitStatic(
                "Writing a log but logging framework is not initialised");
        }
        if (!initialised)
        {
            //Cannot initialise implicitly
            ApplicationServer.getInstance().log(
                "LOGGING FRAMEWORK NOT INITIALISED, CALL IGNORED. " +
                "CONFIGURE WLS STARTUP CLASS 'com.bt.wls.logging.LogAdminStartup' " +
                "OR CALL 'LoggingFramework.initialise(String logHandlingFileName)'.");
            return;
        }
        try
        {
            ArrayList aDrivers = null;
            // A category with no mapping, or no map at all, falls through to a NullLogDriver
            // created for this one call.
            if (currentDrivers != null)
            {
                aDrivers = (ArrayList) currentDrivers.get(anEntry.getCategory());
            }
            if (aDrivers == null)
            {
                new NullLogDriver().log(anEntry, logMessage);
            }
            else
            {
                // Drivers run in list order, which is the order of their lines in the source.
                // Because the loop sits inside the try, an exception from one driver skips the
                // remaining drivers for this entry and is reported below.
                Iterator iDrivers = aDrivers.iterator();
                while (iDrivers.hasNext())
                {
                    GenericLogDriver driver = (GenericLogDriver) (iDrivers.next());
                    driver.log(anEntry, logMessage);
                }
            }
        }
        catch (Exception ex)
        {
            ApplicationServer.getInstance().log(
                "In LogDirector when trying to pass the log to the correct driver(s).",
                ex);
        }
    }

    /**
     * Get a property from the current properties.
     * @param key the name of the property (as key in Hashtable)
     * @param def a default value if the key does not exist in the properties
     * @return the property (or default) as string
     */
    public static String getResourceBundleProperty(String key, String def)
    {
        String ret = "";
        // Reads while holding the InitLock monitor, so a lookup never runs while a reload holds
        // the lock to install a new property set.
        synchronized(InitLock.class)
        {
            ret = LoggingFrameworkProperties.get(key, def);
        }
        return ret;
    }

    /**
     * Set a property.
     * @param key name of the property to set
     * @param value value to set
     */
    public static void setProperty(String key, String value)
    {
        // Stored as a programmatic value. For most named settings the parser checks
        // containsProgrammatic and skips the file's line when one is present, so a value set here
        // before a load, such as appServerName, takes precedence over the file.
        synchronized(InitLock.class)
        {
            LoggingFrameworkProperties.putProgrammatic(key,value);
        }
    }

    /**
     * Update log handling from the previous properties file.
     */
    public static void updateLogHandlingFromPropertiesFile()
    {
        synchronized(InitLock.class)
        {
            // Reloads the file stored by the last file-based load; before any file load
            // lastFileName is null and the call only reports that.
            if (lastFileName != null)
            {
                updateLogHandlingFromPropertiesFile(lastFileName);
            }
            else
            {
                ApplicationServer.getInstance().log("Could not load log handling properties because " +
                                                            "the filename is null");
            }
        }
    }

    /**
     * Update log handling from specified properties file.
     *
     * @param logHandlingPropertiesFileName e.g. C:/.../logHandling.properties or "Logging.properties"
     */
    public static void updateLogHandlingFromPropertiesFile(
        String logHandlingPropertiesFileName)
    {
        synchronized(InitLock.class)
        {
            // Installs the file's configuration, reporting progress and errors to the current
            // ApplicationServer instance.
            updateLogHandling(logHandlingPropertiesFileName, null, ApplicationServer.getInstance(),false);
        }
    }

    /**
     * Same as the file update but reads an InputStream; the stream is closed when parsing ends,
     * because closing the wrapping InputStreamReader closes it too.
     */
    protected static void updateLogHandlingFromStream(
        InputStream logHandlingPropertiesStream)
    {
        synchronized(InitLock.class)
        {
            updateLogHandling(null, logHandlingPropertiesStream, ApplicationServer.getInstance(),false);
        }

    }

    /**
     * Parses the stream in validation mode. Drivers are created and given their arguments but not
     * initialised, minimum severities and the live mapping are left alone, and the
     * category-to-driver map that would have been installed is returned. It returns null if
     * parsing fails.
     */
    protected static HashMap validateLogHandlingFromStream(
        InputStream logHandlingPropertiesStream, ApplicationServer appServer)
    {
        synchronized(InitLock.class)
        {
            HashMap pseudoDrivers = updateLogHandling(null, logHandlingPropertiesStream, appServer,true);
            return pseudoDrivers;
        }

    }

    /**
     * Update log handling from specified properties file.
     *
     * @param logHandlingPropertiesFileName e.g. C:/.../logHandling.properties or "Logging.properties"
     */
    private static HashMap updateLogHandling(
        String logHandlingPropertiesFileName, InputStream logHandlingPropertiesStream

        , ApplicationServer appServer, boolean isValidate)
    {
        synchronized(InitLock.class)
        {
            // Records that an initialisation attempt happened before any parsing, even for
            // validation or for a load that later fails.
            ImplicitInitManager.triedInit = true;
            // Validation switches TextFileLogDriver into its validation mode and never reaches the
            // shutdown hook; only the first real load prints the version line and creates the
            // shutdown class.
            if (isValidate)
            {
                TextFileLogDriver.beginValidation();
            }
            else if(!doneAddShutdownHook)
            {
                //Add shutdown hook and log blurb.
                appServer.info("BPTM Multi Platform API " + LoggingFramework.VERSION + ".");
                addShutdownHook();
                doneAddShutdownHook = true;
            }

            // Used in every report below, so messages say whether the named file or the stream was
            // at fault.
            String logHandlingPropertiesDisplayName = null;
            if (logHandlingPropertiesFileName != null)
            {
                // Stored before resolution, so a later reload resolves the same name again against
                // the cached rootDir.
                lastFileName = logHandlingPropertiesFileName;
                // Resolved only once. For example rootDir=/opt/app becomes /opt/app/ with the
                // platform separator appended, and root_dir is tried only when rootDir is absent.
                // With neither set, the prefix is the empty string and names are used as given.
                if(rootDir == null)
                {
                    rootDir = LoggingFrameworkProperties.get("rootDir");
                    if (rootDir == null)
                    {
                        rootDir = LoggingFrameworkProperties.get("root_dir");
                    }
                    if (rootDir == null)
                    {
                        rootDir = "";
                    }
                    else
                    {
                        rootDir = rootDir + File.separator;
                    }
                }
                // Both slash kinds become the platform separator, so a name written for Windows or
                // Unix resolves on either. A name that is neither absolute nor starting with '.'
                // gets rootDir in front: conf/Logging.properties with rootDir /opt/app/ becomes
                // /opt/app/conf/Logging.properties. ./conf/Logging.properties stays relative to
                // the working directory.
                logHandlingPropertiesFileName = logHandlingPropertiesFileName.replace('/' ,File.separatorChar).replace('\\',File.separatorChar);
                if (!new File(logHandlingPropertiesFileName).isAbsolute() &&
                    !logHandlingPropertiesFileName.startsWith("."))
                {
                    logHandlingPropertiesFileName = rootDir + logHandlingPropertiesFileName;
                }
                logHandlingPropertiesDisplayName =
                "file \"" + logHandlingPropertiesFileName + "\"";
                // The message filter is set up from the resolved path only for file loads; a
                // stream load skips this step.
                LogMessage.initMessageFilter(logHandlingPropertiesFileName);
            }
            else
            {
                logHandlingPropertiesDisplayName = "log handling properties InputStream";
            }

            appServer.info(
                "Reading properties from " +
                logHandlingPropertiesDisplayName + ".");
            // Declared outside the try so the catch block can quote the line being processed when
            // a failure occurs.
            String line = null;
            Reader reader = null;
            try
            {
                // The driver map, disabled ids, driver list and properties are built in fresh
                // collections, and the live fields are not touched until the whole source has
                // parsed. A failure partway leaves them in force, except for min_severity lines,
                // which are applied to their category as they are read.
                HashMap newDrivers = new HashMap();
                HashSet newIgnoredMessages = new HashSet();
                ArrayList aNewDriverList = new ArrayList();
                //Save the LoggingFrameworkProperties-related items for init
                HashMap newLoggingFrameworkProps = new HashMap();
                if (logHandlingPropertiesFileName != null)
                {
                    reader = new FileReader(logHandlingPropertiesFileName);
                }
                else
                {
                    reader = new InputStreamReader(logHandlingPropertiesStream);
                }
                BPTMBufferedReader bufferedReader = new BPTMBufferedReader(reader);
                while (true)
                {
                    line = bufferedReader.readLine();
                    if (line == null)
                    {
                        break;
                    }
                    line = line.trim();
                    // Lines are trimmed and split at the first '='. A line without '=' is skipped
                    // silently, as is one whose key starts with '#'. Key and value are trimmed
                    // again, so "a = b" gives key a and value b.
                    int eqPos = line.indexOf("=");
                    if (eqPos == -1)
                    {
                        continue;
                    }
                    String fileCategoryKey = line.substring(0, eqPos).trim();
                    if (fileCategoryKey.startsWith("#"))
                    {
                        //Line is commented out
                        continue;
                    }
                    String fileDriverValue = line.substring(eqPos + 1).trim();
                    // Every accepted key and value is echoed to the info log before any check on
                    // it, including lines later rejected.
                    appServer.info(
                        fileCategoryKey + ":" + fileDriverValue);
                    // indexOf equal to 0 only means the key starts with min_severity. The key is
                    // split on dots and the second token is the category id:
                    // min_severity.PS=WARNING gives PS. A key with no dot makes the second
                    // nextToken throw, which ends the whole load in the outer catch.
                    if (fileCategoryKey.indexOf("min_severity") == 0)
                    {
                        //Assuming the property contains one dot
                        StringTokenizer st = new StringTokenizer(fileCategoryKey, ".");
                        st.nextToken();
                        String categoryKey = st.nextToken();

                        //Check if category id matches one of the predefined ones, or assume
                        //it's a new user category
                        LogCategory cat = LogCategory.logCategoryWithId(categoryKey, true);
                        // An unknown severity name gives null, so only this line's severity is
                        // skipped; the category id check below still runs. Outside validation the
                        // severity is set on the category at once and stays set even if a later
                        // line fails the load.
                        LogSeverity sev = LogSeverity.logSeverityWithId(fileDriverValue);
                        if(sev==null)
                        {
                            appServer.log("Line \"" +
                                    line +
                                    "\" in " +
                                    logHandlingPropertiesDisplayName +
                                    " has invalid severity value \"" +
                                    fileDriverValue +
                                    "\" and will be ignored.");
                        }
                        else if (!isValidate)
                        {
                            cat.setMinSeverity(sev);
                        }

                        // The lookup can return a category whose id differs from the one written.
                        // The line is still applied to the returned category, and the substitution
                        // is reported.
                        if (!cat.getId().equals(categoryKey))
                        {
                            appServer.log("Line \"" +
                                    line +
                                    "\" in " +
                                    logHandlingPropertiesDisplayName +
                                    " has category value \"" +
                                    categoryKey +
                                    "\" but value \"" +
                                    cat.getId() +
                                    "\" will be assumed.");
                        }
                    }
                    else if (fileCategoryKey.startsWith("disabled_messages")){
                        // Each comma-separated id is added to the new set, and several
                        // disabled_messages lines accumulate. These prefix tests, like those for
                        // tier and sysID., are case-sensitive, while the named settings below
                        // match their keys ignoring case.
                        StringTokenizer st = new StringTokenizer(fileDriverValue,",");
                        while (st.hasMoreTokens()){
                            String messageId = st.nextToken();
                            appServer.info("Ignoring Message ID: " + messageId);
                            newIgnoredMessages.add(messageId);
                        }
                    }
                    else if (fileCategoryKey.startsWith("tier")){
                        //Save into the LoggingFrameworkProperties-related items for init
                        newLoggingFrameworkProps.put(fileCategoryKey, fileDriverValue);
                    }
                    else if (fileCategoryKey.startsWith("sysID.")){
                        //Save into the LoggingFrameworkProperties-related items for init
                        newLoggingFrameworkProps.put(fileCategoryKey, fileDriverValue);
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("appServerName"))
                    {
                        // Each named setting follows the same rule: a value already set
                        // programmatically wins, so the file line is reported and skipped.
                        // Otherwise the file value is kept for the single putLogHandling call made
                        // after parsing.
                        if (LoggingFrameworkProperties.containsProgrammatic("appServerName"))
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "value appServerName=" +
                                LoggingFrameworkProperties.get("appServerName") +
                                " is already set.");
                            continue;
                        }
                        else
                        {
                            appServer.info(
                                "Setting appServerName property from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("appServerName", fileDriverValue);
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("appServerAddress"))
                    {
                        if (LoggingFrameworkProperties.containsProgrammatic("appServerAddress"))
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "value appServerAddress=" +
                                LoggingFrameworkProperties.get("appServerAddress") +
                                " is already set.");
                            continue;
                        }
                        else
                        {
                            appServer.info(
                                "Setting appServerAddress property from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("appServerAddress", fileDriverValue);
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("appServerPort"))
                    {
                        if (LoggingFrameworkProperties.containsProgrammatic("appServerPort"))
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "value appServerPort=" +
                                LoggingFrameworkProperties.get("appServerPort") +
                                " is already set.");
                            continue;
                        }
                        else
                        {
                            appServer.info(
                                "Setting appServerPort property from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("appServerPort", fileDriverValue);
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("strict"))
                    {
                        // strict, testing and messagesFileName ask E2ETransaction about a
                        // programmatic setting instead of LoggingFrameworkProperties. These
                        // branches have no continue, with the same effect, since nothing follows
                        // the if-else chain in the loop.
                        if (E2ETransaction.hasProgrammaticStrictSetting())
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "value \"" +
                                E2ETransaction.isStrict() +
                                "\" is already set.");
                        }
                        else
                        {
                            appServer.info(
                                "Setting strict property from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("strict", fileDriverValue);
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("keepFilesOpen"))
                    {
                        if (LoggingFrameworkProperties.containsProgrammatic("keepFilesOpen"))
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "value keepFilesOpen=" +
                                LoggingFrameworkProperties.get("keepFilesOpen") +
                                " is already set.");
                            continue;
                        }
                        else
                        {
                            appServer.info(
                                "Setting keepFilesOpen property from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("keepFilesOpen", fileDriverValue);
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("uniqueFileNames"))
                    {
                        if (LoggingFrameworkProperties.containsProgrammatic("uniqueFileNames"))
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "value uniqueFileNames=" +
                                LoggingFrameworkProperties.get("uniqueFileNames") +
                                " is already set.");
                            continue;
                        }
                        else
                        {
                            appServer.info(
                                "Setting uniqueFileNames property from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("uniqueFileNames", fileDriverValue);
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("messageQueueing"))
                    {
                        // A programmatic value for either queue setting blocks the whole line, so
                        // the file cannot set one while code has set the other.
                        if (LoggingFrameworkProperties.containsProgrammatic("maxQueueLength")
                            || LoggingFrameworkProperties.containsProgrammatic("queueFlushIntervalSeconds"))
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "values maxQueueLength=" +
                                LoggingFrameworkProperties.get("maxQueueLength") +
                                ", queueFlushIntervalSeconds=" +
                                LoggingFrameworkProperties.get("queueFlushIntervalSeconds") +
                                " are already set.");
                            continue;
                        }
                        else
                        {
                            appServer.info(
                                "Setting message queueing properties from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Two tokens:
                            //maxQueueLength, queueFlushIntervalSeconds
                            StringTokenizer st = new StringTokenizer(fileDriverValue,",");
                            // The value holds maxQueueLength then queueFlushIntervalSeconds,
                            // separated by commas: 50,5 stores 50 and 5. A single token sets only
                            // the length, and a third token is reported and dropped. Both are
                            // parsed later by readMessageQueueingProperties.
                            if (st.hasMoreTokens())
                            {
                                //Save into the LoggingFrameworkProperties-related items for init
                                newLoggingFrameworkProps.put("maxQueueLength", st.nextToken());
                            }
                            if (st.hasMoreTokens())
                            {
                                //Save into the LoggingFrameworkProperties-related items for init
                                newLoggingFrameworkProps.put("queueFlushIntervalSeconds", st.nextToken());
                            }
                            if (st.hasMoreTokens()){
                                appServer.log(
                                    "Line \"" +
                                    line +
                                    "\": Extra data at end of line ignored: \"" +
                                    st.nextToken() +
                                    "\".");
                            }
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("testing"))
                    {
                        if (E2ETransaction.hasProgrammaticTestingSetting())
                        {
                            appServer.log(
                                "Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "value \"" +
                                E2ETransaction.isTesting() +
                                "\" is already set.");
                        }
                        else
                        {
                            appServer.info("Setting testing property from line \"" +
                                           line +
                                           "\" in " +
                                           logHandlingPropertiesDisplayName +
                                           ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("testing", fileDriverValue);
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("messagesFileName"))
                    {
                        if (E2ETransaction.hasProgrammaticDefaultMessageHandler())
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in file " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because a " +
                                "default message handler is already set.");
                        }
                        else
                        {
                            appServer.info(
                                "Setting messagesFileName property from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("messagesFileName", fileDriverValue);
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("sendShortFormE2EData"))
                    {
                        if (LoggingFrameworkProperties.containsProgrammatic("sendShortFormE2EData"))
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "value sendShortFormE2EData=" +
                                LoggingFrameworkProperties.get("sendShortFormE2EData") +
                                " is already set.");
                            continue;
                        }
                        else
                        {
                            appServer.info(
                                "Setting sendShortFormE2EData property from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("sendShortFormE2EData", fileDriverValue);
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("convertReflectedE2EData"))
                    {
                        if (LoggingFrameworkProperties.containsProgrammatic("convertReflectedE2EData"))
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "value convertReflectedE2EData=" +
                                LoggingFrameworkProperties.get("convertReflectedE2EData") +
                                " is already set.");
                            continue;
                        }
                        else
                        {
                            appServer.info(
                                "Setting convertReflectedE2EData property from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("convertReflectedE2EData", fileDriverValue);
                        }
                    }
                    else if (fileCategoryKey.equalsIgnoreCase("IOStatsInterval"))
                    {
                        if (LoggingFrameworkProperties.containsProgrammatic("IOStatsInterval"))
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "value IOStatsInterval=" +
                                LoggingFrameworkProperties.get("IOStatsInterval") +
                                " is already set.");
                            continue;
                        }
                        else
                        {
                            appServer.info(
                                "Setting IOStatsInterval property from line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                ".");
                            //Save into the LoggingFrameworkProperties-related items for init
                            newLoggingFrameworkProps.put("IOStatsInterval", fileDriverValue);
                        }
                    }
                    else
                    {
                        // Any other key is a driver mapping, with a comma list of category ids on
                        // the left and a driver class plus arguments on the right. This first pass
                        // only classifies the ids: LFAUDIT and LFERROR may share a line with each
                        // other but not with any other category, and a mixed line is reported and
                        // skipped.
                        boolean mappingIncludesLFAUDITorLFERROR = false;
                        boolean mappingIncludesNonLFAUDITorLFERROR = false;
                        StringTokenizer keys = new StringTokenizer(fileCategoryKey, ",");
                        while (keys.hasMoreTokens())
                        {
                            String key = keys.nextToken();
                            LogCategory lc = LogCategory.logCategoryWithId(key,
                                    false);
                            if (lc == LogCategory.LFAUDIT ||
                                lc == LogCategory.LFERROR)
                            {
                                mappingIncludesLFAUDITorLFERROR = true;
                            }
                            else
                            {
                                mappingIncludesNonLFAUDITorLFERROR = true;
                            }
                        }
                        if (mappingIncludesLFAUDITorLFERROR &&
                            mappingIncludesNonLFAUDITorLFERROR)
                        {
                            appServer.log("Line \"" +
                                line +
                                "\" in " +
                                logHandlingPropertiesDisplayName +
                                " will not be used because " +
                                "LFAUDIT and LFERROR must have their own files - " +
                                "cannot share the same log file as other categories.");
                            continue;
                        }
                        // With returnDelims true and the delimiter switched per call, the value
                        // splits into class, comma and untouched rest. For PS,PE =
                        // com.bt.util.logging.textFileLogDriver, logs/e2e.log the class is renamed
                        // to TextFileLogDriver and the comma is discarded. nextToken with an empty
                        // delimiter set then returns the rest, giving arguments
                        // false,logs/e2e.log. An empty value makes the first nextToken throw and
                        // ends the load.
                        StringTokenizer tokens = new StringTokenizer
                                (fileDriverValue, ",",
                                true);
                        String ignore = null;
                        // The argument string always starts with true or false, telling the driver
                        // whether this line maps LFAUDIT or LFERROR; any configured arguments
                        // follow after a comma.
                        String newLogDriverArgs = mappingIncludesLFAUDITorLFERROR + "";
                        String newLogDriverClass = tokens.nextToken(",").trim();

                        //Allow various different ways of spelling these classes
                        if (newLogDriverClass.equals(
                            "com.bt.util.logging.textFileLogDriver"))
                        {
                            newLogDriverClass =
                                "com.bt.util.logging.TextFileLogDriver";
                        }
                        if (newLogDriverClass.equals(
                            "com.bt.util.logging.stubLogDriver"))
                        {
                            newLogDriverClass =
                                "com.bt.util.logging.StubLogDriver";
                        }
                        if (newLogDriverClass.equals(
                            "com.bt.util.logging.SocketLogDriver"))
                        {
                            // A line naming SocketLogDriver gets an HTTPLogDriver instance, and
                            // the lower-case spellings above load the capitalised classes.
                            newLogDriverClass = "com.bt.util.logging.HTTPLogDriver";
                        }
                        //ignore comma
                        if (tokens.hasMoreElements())
                        {
                            ignore = tokens.nextToken(",");
                        }
                        if (tokens.hasMoreElements())
                        {
                            newLogDriverArgs = newLogDriverArgs + "," +
                                               tokens.
                                               nextToken("").trim();
                        }
                        GenericLogDriver driver = null;
                        try
                        {
                            // The class is loaded by name; it needs a no-argument constructor and
                            // must be a GenericLogDriver. Any failure is reported with the class
                            // name and rethrown, so the outer catch ends the whole load instead of
                            // skipping just this line.
                            Class driverClass = Class.forName(newLogDriverClass);
                            driver = (GenericLogDriver) driverClass.newInstance();
                            driver.setLogArgs(newLogDriverArgs);
                        }
                        catch (Exception ex)
                        {
                            appServer.log("Creating class [" + newLogDriverClass + "] " +
                                          ex.getClass().getName() +
                                          " " +
                                          ex.getMessage());
                            throw ex;
                        }
                        // One driver instance per line: every category on the line shares it, and
                        // it joins the init and reset list exactly once.
                        aNewDriverList.add(driver);
                        // The ids are looked up again with the flag used in the min_severity
                        // branch, which by that branch's comment takes an unknown id as a new user
                        // category. A category named on several lines collects one driver per
                        // line, in file order.
                        keys = new StringTokenizer(fileCategoryKey, ",");
                        while (keys.hasMoreTokens())
                        {
                            String key = keys.nextToken();
                            LogCategory lc = LogCategory.logCategoryWithId(key, true);
                            if (!lc.getId().equals(key))
                            {
                                appServer.log("Line \"" +
                                    line +
                                    "\" in " +
                                    logHandlingPropertiesDisplayName +
                                    " has category value \"" +
                                    key +
                                    "\" but value \"" +
                                    lc.getId() +
                                    "\" will be assumed.");
                            }
                            ArrayList aDrivers = (ArrayList) newDrivers.get(lc);
                            if (aDrivers == null)
                            {
                                aDrivers = new ArrayList();
                                newDrivers.put(lc, aDrivers);
                            }
                            aDrivers.add(driver);
                        }
                    }
                }
                if(!isValidate)
                {
                    // Properties have all been read and now we want to patch up the
                    // LogCategory.E2E/PS and LogCategory.E2E/PE mappings.
                    if (!newDrivers.containsKey(LogCategory.PS) && newDrivers.containsKey(LogCategory.PSI))
                    {
                        // PS then shares the same list object as PSI, so both are served by the
                        // same drivers and both show in status output. An explicit PS mapping is
                        // left as it is; the PE and PEI pair below follows the same rule.
                        newDrivers.put(LogCategory.PS, newDrivers.get(LogCategory.PSI));
                    }
                    if (!newDrivers.containsKey(LogCategory.PE) && newDrivers.containsKey(LogCategory.PEI))
                    {
                        newDrivers.put(LogCategory.PE, newDrivers.get(LogCategory.PEI));
                    }

                    //Wait for any writes to complete then shutdown the driver before switching in the new ones
                    shuttingDown = true;
                    // Entries still queued are purged and each old driver reset while shuttingDown
                    // is true, before any new property or driver is installed.
                    shutdownDrivers();

                    //Draw in the new set of properties
                    LoggingFrameworkProperties.putLogHandling(newLoggingFrameworkProps);

                    // The live fields are replaced by reference, and log and logAsync read them
                    // without taking InitLock.
                    currentDrivers = newDrivers;
                    ignoredMessages = newIgnoredMessages;
                    aCurrentDriverList = aNewDriverList;

                    //Ensure that textFileLogDriver is initialised first
                    TextFileLogDriver.staticInit();
                    // Runs after the new properties are installed and after
                    // TextFileLogDriver.staticInit, ahead of any driver's init.
                    ApplicationServer.reset();

                    // Each new driver is initialised in file order. One that throws is reported
                    // while the rest still initialise, and it stays in the mapping.
                    Iterator iNewDriverList = aNewDriverList.iterator();
                    while (iNewDriverList.hasNext())
                    {
                        GenericLogDriver driver = (GenericLogDriver) (iNewDriverList.next());
                        try
                        {
                            driver.init();
                        }
                        catch (Exception ex)
                        {
                            appServer.log("During init() of driver class " +
                                          driver.getClass().getName() +
                                          ".", ex);
                            //The other drivers, the queue and the framework's own logging go on
                        }
                    }

                    //Read properties that define how to handle queued messages
                    readMessageQueueingProperties();

                    // Reached only when the queue settings parse, since
                    // readMessageQueueingProperties must follow putLogHandling to read the new
                    // values. A bad number there ends the load in the catch below with
                    // shuttingDown still true and initialised unchanged. TierTable and
                    // E2ETransaction refresh only after the flags are set.
                    initialised = true;
                    shuttingDown = false;
                    TierTable.load();
                    E2ETransaction.updateProperties();
                    // A real load returns null; only validation returns the map it built.
                    return null;
                }
                else
                {
                    return newDrivers;
                }
            }
            catch (Exception e)
            {
                // Any exception from reading, parsing, driver creation or queue setup lands here.
                // It is reported with the last line read, and the method falls through to return
                // null.
                String msg = "Loading properties from " + logHandlingPropertiesDisplayName;
                if (line != null)
                {
                    msg = msg + ", processing line \"" + line + "\"";
                }
                appServer.log(msg + ".", e);
            }
            finally
            {
                if (reader != null)
                {
                    // Closing the reader also closes a caller's stream; errors on close are
                    // ignored.
                    try { reader.close(); } catch (Exception e) {}
                }
            }
            return null;
        }
    }

    /**
     * Delegates to the one-argument form while holding the same lock; the boolean is not read.
     */
    public static void updateLogHandlingFromPropertiesFile(
        String logHandlingPropertiesFileName, boolean ignored){
        synchronized(InitLock.class)
        {
            updateLogHandlingFromPropertiesFile(
                logHandlingPropertiesFileName);
        }
    }

    /**
     * Closes any existing queue, then builds a new one from the installed properties. -999 marks
     * an absent key: maxQueueLength falls back to queue.maxThreshold, and
     * queueFlushIntervalSeconds to queue.queueIdleTime. The fallback interval is used as
     * milliseconds as it stands, while queueFlushIntervalSeconds is converted from seconds.
     */
    private static void readMessageQueueingProperties() throws Exception
    {
        if (queueManager != null)
        {
            queueManager.close();
        }
        int maxQueueLength;
        long flushIntervalMilliseconds;
        try
        {
            maxQueueLength = Integer.parseInt(getResourceBundleProperty(
                "maxQueueLength", "-999"));

            if (maxQueueLength == -999)
            {
                maxQueueLength = Integer.parseInt(getResourceBundleProperty(
                    "queue.maxThreshold", "-999"));
            }

            flushIntervalMilliseconds = Long.parseLong(
                getResourceBundleProperty(
                    "queueFlushIntervalSeconds", "-999"));

            if (flushIntervalMilliseconds == -999)
            {
                flushIntervalMilliseconds = Long.parseLong(
                    getResourceBundleProperty(
                        "queue.queueIdleTime", "-999"));
            }
            else
            {
                //Convert from seconds to milliseconds
                if (flushIntervalMilliseconds != -1)
                {
                    // -1 is kept unconverted so the default check below still recognises it; 5
                    // seconds becomes 5000 milliseconds.
                    flushIntervalMilliseconds *= 1000;
                }

            }
        }
        catch (NumberFormatException nfe)
        {
            // A value that is not a number leaves no queue and ends the reload through the
            // caller's catch; the old queue was already closed above.
            queueManager = null;
            throw new Exception(
                "Invalid format in queue parameter in file Logging.properties.");
        }

        //A maxQueueLength of zero disables queuing
        if (maxQueueLength == 0)
        {
            // Zero disables queuing whatever the interval, so entries then go straight to
            // logAsync.
            queueManager = null;
            ApplicationServer.getInstance().log("Message queueing parameters ignored: maxQueueLength is zero.");

        }
        else
        {

            //If either value is specified as -1, apply the default values.
            // If neither parameter is mentioned, the value -999 will still be in place.
            if (
                (maxQueueLength > -999 || flushIntervalMilliseconds > -999))
            {
                // Reached only when at least one value was given. Traces: messageQueueing=50,5
                // gives 50 messages and 5000 ms; a length of -1 alone gives the defaults 100 and
                // 10000 ms. With neither key both stay -999, this block is skipped and no queue is
                // built.
                if (maxQueueLength == -1 || maxQueueLength == -999)
                {
                    ApplicationServer.getInstance().info(
                        "No value provided for maxQueueLength, using default value " +
                        DEFAULT_QUEUE_LENGTH + " messages.");
                    maxQueueLength = DEFAULT_QUEUE_LENGTH;
                }
                if (flushIntervalMilliseconds == -1 ||
                    flushIntervalMilliseconds == -999)
                {
                    ApplicationServer.getInstance().info(
                        "No value provided for queueFlushIntervalSeconds, using default value " +
                                                    DEFAULT_FLUSH_INTERVAL_SECS
                                                    + " seconds.");
                    flushIntervalMilliseconds = DEFAULT_FLUSH_INTERVAL_SECS *
                                                1000;
                }
            }


            // Only a positive length builds a queue. A negative length other than -1, such as -5,
            // passes the default block unchanged and so turns queuing off. The reported interval
            // divides the milliseconds back to seconds using integer division.
            if (maxQueueLength > -1)
            {
                queueManager = new QueueManager(
                    new QueueManagerAdaptor(), 0,
                    maxQueueLength, flushIntervalMilliseconds);
                ApplicationServer.getInstance().info(
                    "Logging framework is queuing messages: maxQueueLength=" +
                    maxQueueLength + ", queueFlushIntervalSeconds=" +
                    (flushIntervalMilliseconds / 1000) + ".");
            }
            else
            {
                queueManager = null;
                ApplicationServer.getInstance().info(
                    "Logging framework is not queuing messages.");

            }
        }
    }

    /**
     * Calls purgeQueue on a non-empty queue, then resetDriver once for each driver in the current
     * list, doing nothing to drivers before the first load. currentDrivers is left as it is, so
     * the caller swaps in new mappings itself.
     */
    protected static void shutdownDrivers()
    {
        //Purge the queue manager
        if (queueManager != null && queueManager.getSize() > 0)
        {
            queueManager.purgeQueue();
        }
        if (aCurrentDriverList == null)
        {
            return;
        }
        Iterator e = aCurrentDriverList.iterator();
        while (e.hasNext())
        {
            GenericLogDriver driver = (GenericLogDriver) e.next();
            driver.resetDriver();
        }
    }
    /**
     * Chooses the ShutdownThread class by the dotNet property, which must equal true exactly, and
     * only constructs it. The instance is discarded, so whatever the class does happens in its
     * constructor. A failure is reported and does not stop the load.
     */
    private static void addShutdownHook()
    {
        String shutdownClassName;

        boolean dotNetMode = LoggingFrameworkProperties.get("dotNet","false").equals("true");
        if (dotNetMode)
        {
            shutdownClassName = "com.bt.dotnet.logging.ShutdownThread";
        }
        else
        {
            shutdownClassName = "com.bt.util.logging.ShutdownThread";
        }
        try
        {
            Class.forName(shutdownClassName).newInstance();
        }
        catch (Exception e)
        {
            ApplicationServer.getInstance().log(
                "Creating class [" + shutdownClassName + "] "
                , e);
        }
    }

    /**
     * Null when queuing is off or before any load has configured it; log uses the same null check
     * to choose synchronous delivery.
     */
    public static QueueManager getQueueManager()
    {
        return queueManager;
    }

    public static void close()
    {
    }

    /**
     * Lists one row per category and driver pair, with categories sorted by LogCategory's natural
     * order. A driver shared by several categories, or PS reusing PSI's list, shows on each of
     * those rows. Before the first load only the two header lines come back, without disabled ids
     * or properties.
     */
    public static String getStatusAsText()
    {
        synchronized(InitLock.class)
        {
            StringBuffer page = new StringBuffer();
            page.append("Category to Driver Config\n");
            page.append("Category\tDriver\t\t\t\t\tArguments\t\tSeverity\n");
            if (currentDrivers == null)
            {
                return page.toString();
            }
            Iterator i = currentDrivers.keySet().iterator();
            LinkedList sortedCategories = new LinkedList();
            while (i.hasNext())
            {
                LogCategory lc = (LogCategory) i.next();
                sortedCategories.add(lc);
            }
            Collections.sort(sortedCategories);
            Iterator iCategories = sortedCategories.iterator();
            while (iCategories.hasNext())
            {
                LogCategory cat = (LogCategory) iCategories.next();
                String catName = cat.getId();
                LogSeverity sev = cat.getMinSeverity();
                String sevName = sev.toString();
                ArrayList aDrivers = (ArrayList) currentDrivers.get(cat);
                Iterator iDrivers = aDrivers.iterator();
                while (iDrivers.hasNext())
                {
                    GenericLogDriver gld = (GenericLogDriver) iDrivers.next();
                    String driverName = gld.getClass().getName();
                    String args = gld.getLogArgs();
                    page.append(catName);
                    page.append("\t\t");
                    page.append(driverName);
                    page.append("\t");
                    page.append(args);
                    page.append("\t");
                    page.append(sevName);
                    page.append("\n");
                }
            }
            if (ignoredMessages != null)
            {
                page.append("Disabled Message IDs=" +
                    ignoredMessages);
                page.append("\n");
            }
            page.append(LoggingFrameworkProperties.getStatusAsText() + "\n");
            return page.toString();
        }
    }

    /**
     * Builds the same table as getStatusAsText in HTML. With no mapping yet it still closes the
     * table and appends the properties section.
     */
    public static String getStatusAsHTML()
    {
        synchronized(InitLock.class)
        {
            StringBuffer page = new StringBuffer();
            page.append("<H1>");
            page.append("Logging Framework Config");
            page.append("</H1>");
            page.append("<TABLE>");
            page.append(
                "<TR><TD><B>Category</B></TD><TD><B>Driver</B></TD><TD><B>Arguments</B></TD><TD><B>Severity</B></TD></TR>");

            if (currentDrivers != null)
            {
                Iterator i = currentDrivers.keySet().iterator();
                LinkedList sortedCategories = new LinkedList();
                while (i.hasNext())
                {
                    LogCategory lc = (LogCategory) i.next();
                    sortedCategories.add(lc);
                }
                Collections.sort(sortedCategories);
                Iterator iCategories = sortedCategories.iterator();
                while (iCategories.hasNext())
                {
                    LogCategory cat = (LogCategory) iCategories.next();
                    String catName = cat.getId();
                    LogSeverity sev = cat.getMinSeverity();
                    String sevName = sev.toString();
                    ArrayList aDrivers = (ArrayList) currentDrivers.get(cat);
                    Iterator iDrivers = aDrivers.iterator();
                    while (iDrivers.hasNext())
                    {
                        GenericLogDriver gld = (GenericLogDriver) iDrivers.next();
                        String driverName = gld.getClass().getName();
                        String args = gld.getLogArgs();
                        page.append("<TR>");
                        page.append("<TD>");
                        page.append(catName);
                        page.append("</TD>");
                        page.append("<TD>");
                        page.append(driverName);
                        page.append("</TD>");
                        page.append("<TD>");
                        page.append(args);
                        page.append("</TD>");
                        page.append("<TD>");
                        page.append(sevName);
                        page.append("</TD>");
                        page.append("</TR>");
                    }
                }
            }
            page.append("</TABLE>");
            if (ignoredMessages != null)
            {
                page.append("<h2>Disabled Message IDs</h2>");
                page.append("<table border=\"0\">");
                page.append("<tr>");
                Iterator iterator = ignoredMessages.iterator();
                int col = 0;
                while (iterator.hasNext())
                {
                    // Disabled ids are laid out eight to a row; the set is a HashSet, so their
                    // order is not fixed between calls.
                    if (col == 8)
                    {
                        page.append("</tr><tr>");
                        col = 0;
                    }
                    page.append("<td>" + iterator.next() + "</td>");
                    col++;
                }
                page.append("</tr>");
                page.append("</table>");
            }
            page.append(LoggingFrameworkProperties.getStatusAsHTML());
            return page.toString();
        }

    }
    /**
     * False before the first load; true for PS or PE when they were filled from PSI or PEI, since
     * those copies are real keys in the map.
     */
    protected static boolean hasMappingForCategory(LogCategory cat)
    {
        if (currentDrivers == null)
        {
            return false;
        }
        else
        {
            return currentDrivers.containsKey(cat);
        }
    }
}
