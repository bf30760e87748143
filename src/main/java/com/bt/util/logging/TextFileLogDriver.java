package com.bt.util.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
* TextFileLogDriver
*
* Text file logging driver implementation.
*
* <p>The class is synchronised for multi-threaded use and uses buffering. </p>
*
* <p>LogDriver arguments (comma separated) are as follows:</p>
*
* <dl>
*     <dt>1st</dt><dd>Output file name.  Unless the path is absolute or starts with '.', the root_dir is
*                      prefixed to the file name.  '%HOST' can be included
*                      in the path and will be replaced with the name of the machine
*                      running the application.  '%SERVER' can be included
*                      and will be replaced with the name of the server.</dd>
*     <dt>2nd</dt><dd>Maximum number of lines in log file (0 to disable).</dd>
*     <dt>3rd</dt><dd>Rotation interval in minutes (0 to disable). Optionally preceded by
*                      a starting time e.g. 14:15+60 means file rotation will start
*                      at 14:15 and occur every 60 minutes thereafter.</dd>
*     <dt>Remaining</dt><dd>Field list (optional, may contain commas).  Defaults to the following for the old API:
*                     <br/><tt>%DATE %TIME %HOST_NAME %SERVER_ADDRESS %SERVER_PORT %SERVER_NAME %MESSAGE_ID [%LOCATION] %CATEGORY %SEVERITY %STATUS %TEXT %PCK %CALLER_ID</tt>
*                     <br/>and to the following for the new API:
*                     <br/><tt>%DATE %TIME %HOST_NAME %SERVER_ADDRESS %SERVER_PORT %SERVER_NAME %MESSAGE_ID [%LOCATION] %CATEGORY %SEVERITY %STATUS %TEXT %E2EDATA</tt>
*                     <br/>The possible field names are:
*                     <br/><tt>EPOCH, DATE, TIME, HOST_NAME, SERVER_ADDRESS, SERVER_PORT,
*                              SERVER_NAME, MESSAGE_ID, LOCATION, CATEGORY, SEVERITY, STATUS,
*                              TEXT, PCK, CALLER_ID, E2EDATA, APP_CONTEXT, PROJECT_ID, COMPONENT, TIER, RETRY</tt>
*                     <br/>Note that a space character is not inserted between fields, so any
*                     separating text (e.g. the space between DATE and TIME in the defaults) must
*                     be given in the field list.</dd>
* </dl>
*/
// Note that we use buffering.
// This results in the following:
//   (a) We must remember to close the file otherwise we will lose the buffered strings.
public class TextFileLogDriver extends GenericLogDriver
{
  // Output log file name
  private String                 outputFileName;
  // Output file name with added timestamp
  private String                 stampedFileName;
  // Output stream
  private OutputStreamWriter     out;

  /**
   * Returns the file name of the real logfile generated. It is used for testing purposes only.
   *
   * @return The actual output file name string, potentially with run-time vars replaced.
   */
  public String getOutputFileName() { return outputFileName; }

  /**
   * Method which returns <tt>true</tt> if this LogDriver supports regular rotation of the
   * logfile according to a timer or a certain number of records having been logged.
   * Used currently to restrict the types of LogDriver which may be attached to a
   * <tt>LFAUDIT</tt> or <tt>LFERROR</tt> log mapping that the Logging Framework will start.
   * We need to do this because if a LogDriver which does not support rotation is used for these
   * mappings, the logfile would become eternally huge.
   *
   * @return <tt>true</tt> to indicate support for rotation; <tt>false</tt> otherwise.
   *
   */
  public boolean hasRotation()
  {
    // Rotation is available either by line count or through a rotation thread, which exists even
    // when it was only created for validation.
    return maxLines > 0 || rotateLogThread != null;
  }

  // Number of lines currently in log file.
  protected long                 noOfLines     = 0;

  // Maximum file size in lines before the file is rotated.
  // If this is 0 then there is no max file size (i.e. it is rotated solely
  // by maxminutes).
  private long                   maxLines      = 0;
  // Fields in each log line.  null if the default list is used.
  private Vector                 fieldList     = null;

  // If we have been configured to rotate the log after a certain amount of time,
  // this holds a reference to the thread which does so.
  private RotateLog              rotateLogThread;

  // Are we in closeEachTime mode?
  // This means that the output file is opened, appended to and closed
  // for EVERY record logged, so recently written strings reach the disk
  // with minimal loss.
  // However, the drawback to closeEachTime is that disk access will be
  // much slower - i.e. we literally write to disk on every log statement.
  // This is switched on with keepFilesOpen=false or, if keepFilesOpen is not set, with
  // com.bt.util.logging.TextFileLogDriver.close=true
  private static boolean         closeEachTime = false;

  /**
  * Are we giving each log file a unique file name?
  */
  private static boolean         uniqueFileNames;

  /**
  * The root directory under which all log files are written.
  * If this is set then '<root_dir>/' is prefixed to the value of outputFileName.
  *
  */
  private static String          rootDir;

  /**
  * The interval (in writes) at which IO statistics are dumped.
  * If 0 then no IO statistics are dumped.
  */
  private static long            IOStatsInterval = 0;

  /**
  * Indicates whether we have performed static initialisation.
  * This is done once, at the first initialisation that is not a validation.
  */
  private static boolean         doneStaticInit = false;

  // String encoding - null for the platform default.
  private String                 encoding;
  // Total number of writes since we last output the average
  private long totalWrites;
  // Total of write times since we last output the average
  private long totalWriteTime;
  /**
   * Sum of write times measured from before the lock in writeMessageGuts is taken, so it includes
   * time waiting for that lock.
   */
  private long totalWriteTimeIncludingWaitForLock;

  /**
  * Time that we last gave a log driver a new timestamped name.
  * Ensure we differ by at least one second - no need to have two log files for the same driver and second.
  */
  private long lastRotationTimestamp = -1;

  private boolean duplicateFileName = false;

  public boolean hasDuplicateFileName() {
    return duplicateFileName;
  }

  public  TextFileLogDriver() { encoding = null; }
  public  TextFileLogDriver(String encoding) { this.encoding = encoding; }

  /**
   * Validates the configuration of this log driver without opening the log file
   * or starting the rotation thread.
   *
   * @param appServer The application server context for the check.
   */
  public void validate(IApplicationServer appServer)
  {
    // Duplicate names are checked against the validation map set up by beginValidation(), not the
    // live map.
    init(getLogArgs(), new ApplicationServer(appServer), true, hFirstValidatedDriverForFileName);
  }

  protected static void beginValidation()
  {
    // A fresh map per validation run keeps duplicate checks apart from the drivers that are
    // already running.
    hFirstValidatedDriverForFileName = new HashMap();
  }

  /**
   * Initializes the logging system.
   *
   * @param logArgs Initialisation arguments of this Log Driver.
   */
  public void init(String logArgs)
  {
    init(logArgs, ApplicationServer.getInstance(), false, hFirstDriverForFileName);
  }

  /**
   * Initializes the logging system.
   *
   * @param logArgs Initialisation arguments of this Log Driver.
   * @param appServer The application server context for the initialisation.
   * @param validateMode <tt>true</tt> if we are validating, in which case we leave things such as the opening of the log file for real initialisation; <tt>false</tt> otherwise.
   * @param hFirstDriverForFileName The first driver registered for each file name.
   */
  private synchronized void init(String logArgs, ApplicationServer appServer, boolean validateMode, HashMap hFirstDriverForFileName)
  {
    // Static settings are read only once, on the first real init. Validation does not need them,
    // because the root directory is only applied outside validate mode.
    if (!validateMode && !doneStaticInit) {
      staticInit();
      doneStaticInit = true;
    }

    super.init(logArgs);

    appServer.info("LogDriver initializing...");

    // Delimiters are returned as tokens, so each value is followed by a "," token that has to be
    // skipped, and the commas inside the trailing field list can be put back.
    StringTokenizer args = new StringTokenizer(logArgs, ",", true);

    // Get filename
    outputFileName = args.hasMoreTokens() ? args.nextToken(",") : null;
    if (outputFileName == null)
    {
      appServer.log("No file name provided to LogDriver.  Using 'server.log'.");
      outputFileName = "server.log";
    }

    // A driver may re-register its own name, which happens when rotation calls init again. Only a
    // different driver using the same name is treated as a duplicate.
    if (!hFirstDriverForFileName.containsKey(outputFileName)) {
      hFirstDriverForFileName.put(outputFileName, this);
    }
    else if (hFirstDriverForFileName.get(outputFileName) != this) {
      appServer.log("Duplicate file name '" + outputFileName + "' - all but the first entry for this file will be ignored.");
      duplicateFileName = true;
      // A duplicate driver stops here in real use, so it never opens a file or registers itself,
      // and log() and resetDriver() do nothing for it.
      if (!validateMode) {
        // When validating we carry on, so that all the remaining checks are still performed.
        return;
      }
    }

    // Prefix the root directory to relative names, expand %HOST and %SERVER and make the name unique if configured.
    if (!validateMode) {
      // Names starting with '.' (e.g. "./x.log" or "../x.log") are left relative to the working
      // directory. rootDir already ends with a separator, or is empty.
      if (!new File(outputFileName).isAbsolute() && !outputFileName.startsWith(".")) {
        outputFileName = rootDir + outputFileName;
      }
      expandHostAndServer();
      makeFileNameUnique();
    }

    if (args.hasMoreTokens()) {
      // Skip the delimiter.
      args.nextToken(",");
    }
    if (args.hasMoreTokens()) {
      // Parameter 1: maximum number of lines.  Parsed at validation time too so that the user sees an error at app-server start time.
      String maxRecords = args.nextToken(",");
      // The value is not trimmed, so a space around it, or any non-numeric text, makes
      // Long.valueOf throw NumberFormatException out of init.
      maxLines = Long.valueOf(maxRecords);
    }
    if (args.hasMoreTokens()) {
      // Skip the delimiter.
      args.nextToken(",");
    }

    if (args.hasMoreTokens()) {
      // Parameter 2: rotation interval.  Parsed at validation time too so that the user sees an error at app-server start time.
      String maxTime = args.nextToken(",");
      // Now determine the format and parse into minutes.
      int pos1 = maxTime.indexOf("+");
      long now = 0;
      long initialDelay = 0;
      if (pos1 != -1) {
        // We have a start time, which has the following format: "HH:mm+XXXX"
        String startTime = maxTime.substring(0, pos1);
        // Ensure a well formated start time format e.g. 01:00 .. 16:59 ..
        int pos2 = startTime.indexOf(":");
        if (pos2 == -1) {
          appServer.log("File '" + outputFileName + "': Invalid start time '" + startTime + "' passed in parameter 2 value '" + maxTime + "' to log driver. File rotation will start immediately.");
        }
        else {
          int hour = Integer.parseInt(startTime.substring(0, pos2));
          int minute = Integer.parseInt(startTime.substring(pos2 + 1));
          // Calendar is lenient by default, so an out-of-range hour or minute rolls over into the
          // next hour or day instead of failing. A non-numeric hour or minute makes
          // Integer.parseInt throw NumberFormatException.
          Calendar cal = GregorianCalendar.getInstance();
          now = cal.getTime().getTime(); // Get the current time.
          cal.set(Calendar.HOUR_OF_DAY, hour);
          cal.set(Calendar.MINUTE, minute);
          cal.set(Calendar.SECOND, 0);
          cal.set(Calendar.MILLISECOND, 0);
          // Example: at 15:00 with a start time of 14:15 the difference is -45 minutes, and adding
          // a day gives 23 h 15 min (83,700,000 ms).
          initialDelay = cal.getTime().getTime() - now; // Subtract now to get delay from start.
          // Add a day if the start time has already been reached.
          if (initialDelay < 0) {
            initialDelay += (24 * 60 * 60 * 1000);
          }
        }
        // Now set maxTime to only include the rotation frequency.
        maxTime = maxTime.substring(pos1 + 1);
      }

      // The same rule applies here: only the digits after any "+" are parsed, and 0 turns timed
      // rotation off.
      long maxMinutes = Long.valueOf(maxTime);
      if (maxMinutes != 0) {
        if (initialDelay != 0) {
          appServer.info("File '" + outputFileName + "': File rotation will start at " + (new Date(now + initialDelay)).toString() + " and occur every " + maxMinutes + " minutes thereafter.");
        }
        else {
          appServer.info("File '" + outputFileName + "': File rotation will occur every " + maxMinutes + " minutes.");
        }
      }

      // Only a positive interval creates the thread. In validate mode it is created but not
      // started, so hasRotation() still reports rotation after validation alone.
      if (maxMinutes > 0) {
        appServer.info("File '" + outputFileName + "': LogDriver maxMinutes = " + maxMinutes);
        appServer.info("File '" + outputFileName + "': Creating RotateLog thread");
        rotateLogThread = new RotateLog(initialDelay, maxMinutes, this, outputFileName, hasLFAUDITOrLFERRORMapping);
        if (!validateMode) {
          rotateLogThread.start();
        }
      }
    }

    if (validateMode) {
      // If we are only doing init because we are validating the LF config, don't go any further.
      return;
    }

    if (args.hasMoreTokens()) {
      // Skip the delimiter.
      args.nextToken(",");
    }

    String fieldListString = "";
    // nextToken() keeps "," as the delimiter and commas still come back as tokens, so
    // "%DATE,%TIME" arrives as "%DATE", ",", "%TIME" and is rebuilt as "%DATE,%TIME".
    while (args.hasMoreTokens()) {
      // All remaining tokens, including any commas, form the field list.
      fieldListString += args.nextToken();
    }
    if (fieldListString.length() > 0) {
      fieldList = parseFieldList(fieldListString);
    }

    // The stamped name is worked out when the file is opened, so a rotated file is named after the
    // time its writing began, not the time it was rotated.
    Date now = new Date();

    // Ensure that no two log files created less than 1 second apart have the exact same name, as they will overwrite each other.
    long rotationTimestamp = now.getTime();
    // Successive stamps are kept at least one second apart, e.g. with the last stamp at
    // 10:00:00.500 and now at 10:00:00.900 the stamp becomes 10:00:01.500. The initial -1 lets the
    // first call through unchanged.
    if (rotationTimestamp - lastRotationTimestamp < 1000) {
      rotationTimestamp = lastRotationTimestamp + 1000;
      now.setTime(rotationTimestamp);
    }
    lastRotationTimestamp = rotationTimestamp;

    // This returns us the '.' before '.log' if the filename is '***.log'.
    int dot = getDotPosition(outputFileName);

    // Keep the same path and add a timestamp before '.log'.
    if (dot < 0) {
      // With no extension the stamp goes at the end, e.g. "app" becomes "app_<YYYYMMDDHHMMSS>".
      stampedFileName = outputFileName + "_" + formatDateYYYYMMDDHHMMSS(now);
    }
    else {
      // The stamp goes before the extension, e.g. "app.log" becomes "app_<YYYYMMDDHHMMSS>.log" and
      // "app.log.gz" becomes "app_<YYYYMMDDHHMMSS>.log.gz".
      stampedFileName = outputFileName.substring(0, dot) + "_" + formatDateYYYYMMDDHHMMSS(now) + outputFileName.substring(dot);
    }

    // When rotating by line count, we count the number of lines in the existing logfile every
    // time we initialise this LogDriver - this handles the case where logfiles were not
    // rotated due to server crashes etc.
    if (0 != maxLines && !uniqueFileNames) { // uniqueFileNames==true implies we always start a new file anyway
      // Counting the existing lines lets a file that was not rotated before a restart still rotate
      // at maxLines. With unique names the file is always new, so counting is skipped.
      countLines();
    }

    // In closeEachTime mode, we do NOT open the file at this point.
    // The file is opened before writing and closed immediately after every single
    // logging operation.
    if (!closeEachTime) {
      openFile();
    }

    // Register ourselves with the static list so that all files may be opened, flushed or closed together.
    addToList(this);

  }


  /**
  * Gets the position of the dot before the extension of a file name.
  * If the file name ends in '.gz' then the dot before the preceding extension is returned
  * where there is one (e.g. the dot before 'log' in 'x.log.gz').
  *
  * @param filename Name of logfile.
  * @return Index of the dot before the extension, or -1 if there is none.
  */
  private int getDotPosition(String filename) {
    // Examples: "app.log" gives 3, "app.log.gz" gives 3, "app.gz" gives 3 because there is no
    // earlier dot, and "app" gives -1.
    int dot = filename.lastIndexOf(".");
    if (dot > -1) {
      if (filename.substring(dot).equals(".gz")) {
        int dot2 = filename.substring(0, dot).lastIndexOf(".");
        if (dot2 > -1) {
          dot = dot2;
        }
      }
    }
    return dot;
  }

  /**
  * Static initialisation.
  * Determines whether closeEachTime mode and unique file names are on, the root directory
  * and the IO statistics interval.
  *
  * The default value for closeEachTime mode is OFF.
  */
  protected static synchronized void staticInit() {
    closeEachTime = false;

    String temp = LoggingFrameworkProperties.get("keepFilesOpen");

    // If keepFilesOpen is set it wins, and any value other than TRUE (any case) turns
    // close-each-time on. Otherwise the ".close" property, in either spelling, turns it on only
    // when TRUE. E.g. keepFilesOpen=false gives close-each-time, and keepFilesOpen unset with
    // close=true gives close-each-time.
    if (temp == null) {
      temp = LoggingFrameworkProperties.get("com.bt.util.logging.TextFileLogDriver.close");
      if (temp == null) {
        temp = LoggingFrameworkProperties.get("com.bt.util.logging.textFileLogDriver.close", "false");
      }
      if (temp.toUpperCase().equals("TRUE")) {
        closeEachTime = true;
      }
    }
    else {
      if (!temp.toUpperCase().equals("TRUE")) {
        closeEachTime = true;
      }
    }

    uniqueFileNames = false;
    temp = LoggingFrameworkProperties.get("uniqueFileNames");
    if (temp == null) {
      temp = LoggingFrameworkProperties.get("com.bt.util.logging.TextFileLogDriver.uniqueFileNames");
    }
    if (temp == null) {
      temp = LoggingFrameworkProperties.get("com.bt.util.logging.textFileLogDriver.uniqueFileNames", "false");
    }
    if (temp.toUpperCase().equals("TRUE")) {
      uniqueFileNames = true;
    }

    rootDir = LoggingFrameworkProperties.get("rootDir");
    if (rootDir == null) {
      rootDir = LoggingFrameworkProperties.get("root_dir");
    }
    if (rootDir == null) {
      rootDir = "";
    }
    else {
        // The separator is added here so that rootDir + name forms a path. With no root directory,
        // names stay relative to the working directory.
        rootDir = rootDir + File.separator;
    }

    // We default to not show IO stats.
    IOStatsInterval = Long.parseLong(LoggingFrameworkProperties.get("IOStatsInterval", "0"));

    // This starts a new map, so any earlier file-name registrations are forgotten.
    hFirstDriverForFileName = new HashMap();
  }

  /**
   * Count lines in the log file.
   */
  private void countLines()
  {
    noOfLines = 0;
    try
    {
      BPTMBufferedReader in;
      if (outputFileName.endsWith(".gz")) {
        // Each openFile() on a '.gz' name wraps an append-mode stream in a new GZIPOutputStream,
        // so the file becomes a series of concatenated gzip members, which is why the line count
        // reads it with MultiMemberGZIPInputStream.
        InputStreamReader f = new InputStreamReader(new MultiMemberGZIPInputStream(new FileInputStream(outputFileName)));
        in = new BPTMBufferedReader(f);
      }
      else {
        FileReader f = new FileReader(outputFileName);
        in = new BPTMBufferedReader(f);
      }
      while (in.readLine() != null)
      {
        noOfLines++;
      }
      in.close();
    }
    catch (FileNotFoundException e)
    {
      // The log file doesn't exist yet, so it has no lines.
    }
    catch (IOException e)
    {
      ApplicationServer.getInstance().log("File '" + outputFileName + "': Whilst counting lines of logfile", e);
    }
  } // private void countLines()

  /**
  * Open output file.
  * The file may be a normal file or a compressed file.
  */
  private synchronized void openFile()
  {
    // Open/create output file.
    // Appending is indicated by the true parameter to the stream/writer CTOR.
    try
    {
      if (outputFileName.endsWith(".gz")) {
        // A null encoding means the platform default.
        if (encoding == null) {
          out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outputFileName, true)));
        } else {
          out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outputFileName, true)), encoding);
        }
      }
      else {
        if (encoding == null) {
          out = new FileWriter(outputFileName, true);
        } else {
          out = new OutputStreamWriter(new FileOutputStream(outputFileName, true), encoding);
        }
      }
    }
    catch (Exception e)
    {
      // On failure out keeps its previous value. A failure on the first open leaves it null, which
      // writeMessageGuts checks.
      ApplicationServer.getInstance().log("File '" + outputFileName + "': When opening the log file.", e);
    }
  }

  /**
   * Close output file.
   */
  private synchronized void closeFile()
  {
    if (out == null) {
      ApplicationServer.getInstance().log("File '" + outputFileName + "': File is not open, attempt to close file ignored.");
      return;
    }
    try
    {
      out.close();
    }
    catch (Exception e)
    {
      ApplicationServer.getInstance().log("File '" + outputFileName + "': When closing the log file.", e);
    }
  }

  /**
   * Flush output file.
   */
  private synchronized void flushFile()
  {
    if (out == null) {
      ApplicationServer.getInstance().log("File '" + outputFileName + "': File is not open, attempt to flush file ignored.");
      return;
    }
    try
    {
      out.flush();
    }
    catch (Exception e)
    {
      ApplicationServer.getInstance().log("File '" + outputFileName +"': When flushing the log file.", e);
    }
  }

  /**
   * Checks to see whether max line size of this file has been reached, and if it has then performs log rotation.
   *
   * @param linesToAdd Number of lines to add to the noOfLines value for the log.
   * @throws Exception
   */
  private void checkForRotation(long linesToAdd) throws Exception
  {
    noOfLines+=linesToAdd;
    // With maxLines 1000, the write that brings the count to 1000 triggers rotation after it is
    // written. A value of 0 never rotates.
    if ((noOfLines >= maxLines) & (maxLines != 0))
    {
      rotateLog();
    }
  }

  /**
   * Writes the msg to the file. Always calls checkForRotation() to determine whether it is time to rotate the log.
   *
   * @param message: Message to write.
   * @throws Exception
   */
  public void writeMessage(String message) throws Exception
  {
    // A message always counts as one line, whatever it contains.
    writeMessage(message, 1);
  }


  /**
   * Writes the msg to the file. Always calls checkForRotation() to determine whether it is time to rotate the log.
   *
   * @param message Message to write.
   * @param linesToAdd Number of lines of text in message
   * @throws Exception
   */
  protected void writeMessage(String message, long linesToAdd) throws Exception
  {
    long startTime = 0l;
    if (IOStatsInterval > 0) {
      // Note the start time; the time taken is added afterwards, under the lock.
      startTime = System.currentTimeMillis();
    }

    writeMessageGuts(message, linesToAdd);

    // startTime is taken before the lock in writeMessageGuts is acquired, so this total also
    // covers time spent waiting for it. E.g. start 100, lock held from 130, write done at 150:
    // totalWriteTime grows by 20, this total by 50, and the reported lock wait is 30.
    if (IOStatsInterval > 0) synchronized (this) {
      // Add the time taken, then count the write and dump the values if we have hit our limit.
      totalWriteTimeIncludingWaitForLock += System.currentTimeMillis() - startTime;
      totalWrites++;
      if (totalWrites >= IOStatsInterval) {
        ApplicationServer.getInstance().info("File '" + outputFileName + "': IO Statistics for last " + IOStatsInterval + " writes: total write time=" + totalWriteTime + " ms (average " + (((float) totalWriteTime / (float) totalWrites)) + " ms), total lock wait time=" + (totalWriteTimeIncludingWaitForLock - totalWriteTime) + " ms (average " + ((float) (totalWriteTimeIncludingWaitForLock - totalWriteTime) / (float) totalWrites) + " ms)");
        totalWriteTimeIncludingWaitForLock = 0l;
        totalWriteTime = 0l;
        totalWrites = 0l;
      }
    }
  }

  /**
   * Writes the msg to the file. Always calls checkForRotation() to determine whether it is time to rotate the log.
   *
   * @param message: Message to write.
   * @param linesToAdd: Number of lines of text in message
   * @throws Exception
   */
  private synchronized void writeMessageGuts(String message, long linesToAdd) throws Exception
  {
    // The start time is subtracted now and the end time added later, so totalWriteTime gains only
    // the elapsed time. Rotation at the end runs after the end time is added and is not counted.
    if (IOStatsInterval > 0) {
      // Subtract the start time; the end time is added afterwards.
      totalWriteTime -= System.currentTimeMillis();
    }
    // In close-each-time mode every write opens, writes and closes the file.
    if (closeEachTime) {
      // Open the file, write to it, then close it.
      openFile();
    }
    if (out == null) {
      // Even if not closeEachTime we could get here if openFile() failed for some reason.
      ApplicationServer.getInstance().log("File '" + outputFileName + "': File is not open, attempt to write to file ignored.");
      if (IOStatsInterval > 0) {
        // Without this, the earlier subtraction would leave totalWriteTime off by a whole clock
        // value.
        totalWriteTime += System.currentTimeMillis(); // Balance the subtraction above.
      }
      return;
    }
    out.write(message);
    if (closeEachTime) {
      closeFile();
    } else if (!noFlush) {
      out.flush();
    }
    if (IOStatsInterval > 0) {
      totalWriteTime += System.currentTimeMillis();
    }
    checkForRotation(linesToAdd);
  }

  /**
   * Write the LogEntry to the file.
   *
   * @param anEntry the LogEntry
   * @param logMessage Log message object containing all log data.
   */
  public void log(LogEntry anEntry, ILogMessage logMessage) {
    if (duplicateFileName) {
      return;
    }
    String logText = buildLogString(anEntry, logMessage);
    try {
      // The line separator is appended here, so each entry is counted as one line.
      writeMessage(logText + System.getProperty("line.separator"));
    } catch (Exception e) {
      ApplicationServer.getInstance().log("File '" + outputFileName + "': When writing the log entry to the text file.", e);
    }
  }

  /**
  * Return a string representation using the specified fields.
  * Each field is represented as a substring.
  *
  * @param anEntry the LogEntry object to be printed (note that this is a legacy log entry and is used where the application has used the old API).
  * @param logMsg data to write.
  * @return String The log entry formatted as specified.
  *
  */
  public String buildLogString(LogEntry anEntry, ILogMessage logMsg)
  {
    // A local copy is used so that the default list is chosen per message without changing the
    // configured list.
    Vector fieldList = this.fieldList;
    if (fieldList== null)
    {
      if (logMsg.isNewAPI()) {
        fieldList = DEFAULT_FIELD_LIST_NEW_API;
      }
      else {
        fieldList = DEFAULT_FIELD_LIST_OLD_API;
      }
    }

    StringBuffer l = new StringBuffer();

    Enumeration eFieldList = fieldList.elements();
    while (eFieldList.hasMoreElements()) {
      FieldInfo fi = (FieldInfo) eFieldList.nextElement();
      l.append(fi.getData(anEntry, logMsg));
    }

    return l.toString();
  }

  /**
  * Rotate the logfile
  *
  * <p>This method is called from checkForRotation() whenever the logfile has reached maxLines.</p>
  */
  public void rotateLog()
  {
    rotateOrRename(true);
  }

  /**
   * Renames the log file to its timestamped name and, if requested, reinitialises and reopens it.
   *
   * @param openIt <tt>true</tt> to start a new log file after renaming.
   */
  private synchronized void rotateOrRename(boolean openIt)
  {
    // When no writer is held, or in close-each-time mode before anything has been written, opening
    // and closing in append mode makes sure the file exists so there is something to rename.
    if (null == out || (noOfLines < 1 && closeEachTime)) {
      openFile();
      closeFile();
    }
    ApplicationServer.getInstance().info("File '" + outputFileName + "': Rotating log to: " + stampedFileName);
    try  {
      // Closing first pushes the buffered text into the file before it is renamed.
      if (!closeEachTime) {
        closeFile();
      }
      // Rename the log file.
      File oldFileName = new File(outputFileName);
      File newFileName = new File(stampedFileName);
      // renameTo reports failure by returning false rather than throwing. In that case the driver
      // carries on with the same file name.
      if (!oldFileName.renameTo(newFileName)) {
        ApplicationServer.getInstance().log("File '" + outputFileName + "': Failed to rename file");
      }
      if (openIt) {
        // Reinitialise to get a new timestamped name and reopen the file.
        init(new File(outputFileName).getAbsolutePath(), ApplicationServer.getInstance(), false, hFirstDriverForFileName);
        // Reset noOfLines.
        noOfLines = 0;
      }
    }
    catch (Exception e) {
      ApplicationServer.getInstance().log("File '" + outputFileName + "': When rotating the log file", e);
    }
  }

  /**
   * Stops the rotation thread and closes the log file, as part of shutting down the Log Driver object.
   */
  public synchronized void resetDriver()
  {
    if (duplicateFileName) {
      return;
    }

    if (rotateLogThread != null) {
      // The loop flag is cleared and the thread interrupted so that it stops rotating once the
      // file is closed.
      rotateLogThread.looping = false;
      rotateLogThread.interrupt();
    }

    if (!closeEachTime) {
      closeFile();
    }

    // If we are using unique file names and the logfile is rotated, we now rename it to its timestamped name.
    if (uniqueFileNames && (maxLines > 0 || rotateLogThread != null)) {
      rotateOrRename(false);
    }

    removeFromList(this);
  } // public void resetDriver()

  /**
   * Method which returns the parameter <tt>maxlines</tt> for this text driver.
   *
   * @return The maxlines paramter.
   */
   public long getMaxLines()
   {
     return maxLines;
   }

  // Used to track whether the file name has yet been made unique (in case we are multi-inited).
   private boolean doneUniqueFileName = false;
   /**
   * Modifies the outputFileName variable to ensure we get a unique filename.
   *
   * If unique file names are switched on and we are delivered a log filename of 'X.log', the log file generated for this instance of the log driver is named 'X&lt;number&gt;.log', where the file did not exist before.
   */
   private void makeFileNameUnique() {
    // init runs again on every rotation; without this guard each rotation would reserve yet
    // another unique file.
    if (doneUniqueFileName) {
      return;
    }
    if (uniqueFileNames) {
      File f = new File(outputFileName);

      // The unique file must be created in the directory where we expect the final file to go.
      File absoluteFile = new File(f.getAbsolutePath());
      File parentDir = new File(absoluteFile.getParent());


      String name = f.getName();
      String prefix;
      String suffix;

      int dot = getDotPosition(name);
      if (dot < 0) {
        prefix = name;
        suffix = "";
      }
      else {
        prefix = name.substring(0, dot);
        suffix = name.substring(dot);
      }

      // We use our own createTempFile() so that the suffix is kept as given (no ".tmp" for an empty suffix).
      try {
        // The file is created empty to reserve its name and is later opened in append mode.
        File uniqueFile = createTempFile(prefix, suffix, parentDir);
        String parent = f.getParent();
        // The directory part is kept as it was given, relative or absolute, and only the file name
        // is replaced.
        if (parent == null) {
          outputFileName = uniqueFile.getName();
        }
        else {
          outputFileName = f.getParent() + File.separator + uniqueFile.getName();
        }
      }
      catch (IOException e) {
        // Keep the original file name.
      }
    }

    doneUniqueFileName = true;
  }

  /**
  * Expands the filename if it has %HOST or %SERVER variables it.
  * These vars are expanded into 'host name' and 'server name'.
  */
  private void expandHostAndServer() {

    int pos = outputFileName.indexOf("%HOST");
    while (pos != -1)  {
      // 5 is the length of "%HOST".
      outputFileName = outputFileName.substring(0, pos) + CurrentHost.getInstance().getMachineName() + outputFileName.substring(pos + 5);
      pos = outputFileName.indexOf("%HOST");
    }

    pos = outputFileName.indexOf("%SERVER");
    while (pos != -1) {
      // 7 is the length of "%SERVER".
      outputFileName = outputFileName.substring(0, pos) + ApplicationServer.getInstance().getServerName() + outputFileName.substring(pos + 7);
      pos = outputFileName.indexOf("%SERVER");
    }
  }

  /**
  * Creates an empty file with a unique filename in the given directory (or in the current directory if the directory is null), and returns a File object referring to that file (which will not be null).
  * This is used to get a file with a unique file name, by generating the file but never adding anything to it.
  *
  * @param prefix The prefix of the file name (at least 3 characters).
  * @param suffix The suffix (file extension) of the file name; ".tmp" if null.
  * @param directory The directory in which the file will end up.
  * @throws IOException		If a file could not be created.
  * @return The File object encapsulating the file on the file system.
  */
  public static File createTempFile(String prefix, String suffix, File directory) throws IOException
  {
    if (prefix == null) {
      throw new NullPointerException();
    }
    // Prefixes shorter than three characters are rejected with IllegalArgumentException, e.g. the
    // file "ab.log" gives the prefix "ab".
    if (prefix.length() < 3) {
      throw new IllegalArgumentException("Prefix string too short");
    }
    String s = suffix == null ? ".tmp" : suffix;

    File f;
    // The lock guards the shared counter. Names are tried in turn until checkAndCreate finds one
    // that does not exist yet.
    synchronized (tmpFileLock) {
      do {
        f = generateFile(prefix, s, directory);
      }
      while(!checkAndCreate(f));
    }

    return f;
  }

  private static final Object tmpFileLock = new Object();
  private static int counter = -1;
  /**
  * Generates a temporary file name.
  */
  private static File generateFile(String prefix, String suffix, File dir) throws IOException
  {
    // The counter starts at a random value in 0..65535 and then goes up by one per name, e.g.
    // prefix "app", suffix ".log" and counter 41 give "app42.log".
    if (counter == -1) {
      counter = new Random().nextInt() & 0xffff;
    }
    counter++;
    return new File(dir, prefix + Integer.toString(counter) + suffix);
  }


  private static synchronized boolean checkAndCreate(File f) throws IOException
  {
    if (f.exists()) {
      return false;
    }
    // Creating the empty file is what reserves the name for the caller.
    new FileWriter(f).close();
    return true;
  }

  // Queue purging: we save the current value of closeEachTime and the current log message, keep files open and unflushed, then restore them afterwards.
  private static boolean keepCloseEachTime;
  private static ILogMessage keepCurrentLogMsg;

  /**
  * Starts queue purge: remembers whether we are in close-each-time mode and the currently-logged item; in close-each-time mode opens all files and disables close-each-time mode; disables flushing.
  */
  protected static synchronized void beginPurgeQueue() {
    // The mode and last message are saved here and restored in endPurgeQueue().
    keepCloseEachTime = closeEachTime;
    keepCurrentLogMsg = LogMessage.getLastMsg();
    if (closeEachTime) {
      // Files are opened before close-each-time is switched off, so every driver holds a writer
      // for the purge. endPurgeQueue() closes them again if the mode comes back on.
      openAll();
      closeEachTime = false;
    }

    // With noFlush set, writes during the purge stay buffered until endPurgeQueue() flushes or
    // closes them.
    noFlush = true;
  }

  /**
  * Ends queue purge: restores whether we are in close-each-time mode, the currently-logged item, and now flushes all files (or closes them if we are in close-each-time mode).
  */
  protected static synchronized void endPurgeQueue() {
    closeEachTime = keepCloseEachTime;
    if (closeEachTime) {
      closeAll();
    }
    else{
      flushAll();
    }
    LogMessage.setLastMsg(keepCurrentLogMsg);

    noFlush = false;
  }

  /**
   * Called only from beginPurgeQueue() and endPurgeQueue(), which hold the class lock, as
   * addToList() and removeFromList() do, so the set does not change during the iteration.
   */
  private static void openAll() {
    Iterator eAllTextFileLogDrivers = hAllTextFileLogDrivers.iterator();
    while (eAllTextFileLogDrivers.hasNext()) {
      TextFileLogDriver next = (TextFileLogDriver) eAllTextFileLogDrivers.next();
      next.openFile();
    }
  }

  private static void closeAll() {
    Iterator eAllTextFileLogDrivers = hAllTextFileLogDrivers.iterator();
    while (eAllTextFileLogDrivers.hasNext()) {
      TextFileLogDriver next = (TextFileLogDriver) eAllTextFileLogDrivers.next();
      next.closeFile();
    }
  }

  private static void flushAll() {
    Iterator eAllTextFileLogDrivers = hAllTextFileLogDrivers.iterator();
    while (eAllTextFileLogDrivers.hasNext()) {
      TextFileLogDriver next = (TextFileLogDriver) eAllTextFileLogDrivers.next();
      next.flushFile();
    }
  }

  /**
  * Class to hold information about each field.
  */
  private class FieldInfo
  {
    // Keyword (null for none) e.g. "DATE".
    private String fieldName;
    // Any text between the previous keyword and this keyword
    private String textBefore;

    /**
    * Constructor.
    * @param fieldName Keyword (without the %) for the field data, contained in this log text.
    * @param textBefore Any text to insert directly before the log text.
    *
    */
    public FieldInfo(String fieldName, String textBefore)
    {
      this.fieldName = fieldName;
      this.textBefore = textBefore;
    }

    /**
    * Returns the data corresponding to this keyword from log object.
    * @param logEntry Old legacy style log API object.
    * @param logMessage Log message object containing all log data (new API) or emulated new data (old API).
    * @return The field name's data.
    */
    public String getData(LogEntry logEntry, ILogMessage logMessage)
    {
      // textBefore is always written, even when the field value is empty, so separators stay in
      // place.
      StringBuffer b = new StringBuffer();
      b.append(textBefore);

      // Deal with the special case where there is text but no field after it.
      if (fieldName == null) {
        return b.toString();
      }

      if (fieldName.equals("EPOCH")){
        b.append(logMessage.getEpoch());
      }
      else if (fieldName.equals("DATE")) {
        String epoch = logMessage.getEpoch();
        Date now = GenericLogDriver.dateFromEpoch(epoch);
        b.append(formatDateYYYYMMDD(now));
      }
      else if (fieldName.equals("TIME")) {
        String epoch = logMessage.getEpoch();
        Date now = GenericLogDriver.dateFromEpoch(epoch);
        b.append(formatTimeHHMMSSMMM(now));
      }
      else if (fieldName.equals("HOST_NAME")) {
        b.append(logMessage.getMachineName());
      }
      else if (fieldName.equals("SERVER_ADDRESS")) {
        b.append(logMessage.getServerAddress());
      }
      else if (fieldName.equals("SERVER_PORT")) {
        b.append(logMessage.getServerPort());
      }
      else if (fieldName.equals("SERVER_NAME")) {
        b.append(logMessage.getServerName());
      }
      else if (fieldName.equals("MESSAGE_ID")) {
        b.append(logMessage.getUMI());
      }
      else if (fieldName.equals("LOCATION")) {
        b.append(logMessage.getLocation());
      }
      else if (fieldName.equals("CATEGORY")) {
        b.append(logEntry.getCategory().getId());
      }
      else if (fieldName.equals("SEVERITY")) {
        b.append(logEntry.getSeverity().toString());
      }
      else if (fieldName.equals("STATUS")) {
        // Return status (OK / FAILED / ABORTED) if category is PEI or PEO or PE.
        LogCategory category = logEntry.getCategory();
        // For any other category STATUS adds nothing but its leading text.
        if (category == LogCategory.PEI || category == LogCategory.PEO || category == LogCategory.PE) {
          if (logMessage.isFailed()) {
            b.append("FAILED");
          }
          else if (logMessage.isAborted()) {
            b.append("ABORTED");
          }
          else {
            b.append("OK");
          }
        }
      }
      else if (fieldName.equals("TEXT")) {
        // Append the old API text and the new API text, ignoring empty ones.
        String text1 = logEntry.getMessage();
        // Empty strings are treated like null, so " : " appears only when both texts are present.
        if (text1 != null && text1.equals("")) {
          text1 = null;
        }
        String text2 = logMessage.getText();
        if (text2 != null && text2.equals("")) {
          text2 = null;
        }
        if (text1 != null) {
          if (text2 != null) { // old text followed by new
            b.append(text1 + " : " + text2);
          }
          else { // old text only
            b.append(text1);
          }
        }
        else if (text2 != null) { // new text only
          b.append(text2);
        }
      }
      else if (fieldName.equals("PCK")) {
        // This field is only output if it is not null.
        String PCK = logMessage.getPCK();
        if (PCK != null) {
          b.append(PCK);
        }
      }
      else if (fieldName.equals("CALLER_ID")) {
        // This field is only output if it is not null.
        String callerID = logMessage.getCallerID();
        if (callerID != null) {
          b.append(callerID);
        }
      }
      else if (fieldName.equals("E2EDATA")) {
        b.append(logMessage.getE2EData());
      }
      else if (fieldName.equals("APP_CONTEXT")) {
        // This field is only output if it is not null.
        String appContext = logMessage.getAppContext();
        if (appContext != null) {
          b.append(appContext);
        }
      }
      else if (fieldName.equals("PROJECT_ID")) {
        b.append(logMessage.getProjectID());
      }
      else if (fieldName.equals("COMPONENT")) {
        b.append(logMessage.getComponent());
      }
      else if (fieldName.equals("TIER")) {
        String tier = logMessage.getTier();
        if (tier != null) {
          b.append(tier);
        }
      }
      else if (fieldName.equals("RETRY")) {
        // This appends "true" or "false".
        b.append(logMessage.isRetry());
      }

      return b.toString();
    }

    public String toString()
    {
      return "[" + fieldName + ", " + textBefore + "]";
    }
  } // private class FieldInfo

  /**
  * findKeyword - look for a keyword at the start of the string and return it, or return null.
  * A leading %EPOCH or %DATE, %TIME etc (in any case) is returned as EPOCH or DATE etc.
  *
  * @param s String to examine, preceeded by a '%' marker.
  *
  */
  private static String findKeyword(String s)
  {
    // Upper-casing makes the field keywords case-insensitive. %HOST and %SERVER in the file name
    // are matched case-sensitively.
    s = s.toUpperCase();
    if (s.startsWith("%EPOCH")) {
      return "EPOCH";
    }
    else if (s.startsWith("%DATE")) {
      return "DATE";
    }
    else if (s.startsWith("%TIME")) {
      return "TIME";
    }
    else if (s.startsWith("%HOST_NAME")) {
      return "HOST_NAME";
    }
    else if (s.startsWith("%SERVER_ADDRESS")) {
      return "SERVER_ADDRESS";
    }
    else if (s.startsWith("%SERVER_PORT")) {
      return "SERVER_PORT";
    }
    else if (s.startsWith("%SERVER_NAME")) {
      return "SERVER_NAME";
    }
    else if (s.startsWith("%MESSAGE_ID")) {
      return "MESSAGE_ID";
    }
    else if (s.startsWith("%LOCATION")) {
      return "LOCATION";
    }
    else if (s.startsWith("%CATEGORY")) {
      return "CATEGORY";
    }
    else if (s.startsWith("%SEVERITY")) {
      return "SEVERITY";
    }
    else if (s.startsWith("%STATUS")) {
      return "STATUS";
    }
    else if (s.startsWith("%TEXT")) {
      return "TEXT";
    }
    else if (s.startsWith("%PCK")) {
      return "PCK";
    }
    else if (s.startsWith("%CALLER_ID")) {
      return "CALLER_ID";
    }
    else if (s.startsWith("%E2EDATA")) {
      return "E2EDATA";
    }
    else if (s.startsWith("%APP_CONTEXT")) {
      return "APP_CONTEXT";
    }
    else if (s.startsWith("%PROJECT_ID")) {
      return "PROJECT_ID";
    }
    else if (s.startsWith("%COMPONENT")) {
      return "COMPONENT";
    }
    else if (s.startsWith("%TIER")) {
      return "TIER";
    }
    else if (s.startsWith("%RETRY")) {
      return "RETRY";
    }
    // Didn't find any valid keywords.
    return null;
  }

  /**
  * Parse a list of fields into a list of FieldInfo objects.
  * Any text before each field is kept with that field; '%' characters not followed by a keyword are kept as text.
  * @param s String containing one or more fields (e.g. "%DATE %TIME %HOST_NAME")
  * @return fieldList.
  */
  private Vector parseFieldList(String s)
  {
    Vector fieldList = new Vector();

    int pos = 0; // Current position in string
    int len = s.length(); // Total length of string
    String textBefore = ""; // Any text BEFORE the current keyword

    // Example: "%DATE [%LOCATION]%x" gives (DATE, ""), then (LOCATION, " ["), then (null, "]%x"),
    // because a '%' without a keyword stays in the text.
    while (pos < len)
    {
      int pos1 = s.indexOf("%", pos); // Position of start of keyword
      if (pos1 != -1) {
        // Found a '%' - try and get a field name.
        String keyword = findKeyword(s.substring(pos1));
        if (keyword == null)
        {
          // There is no keyword here.  Include the '%' in textBefore and advance to the next character.
          textBefore += s.substring(pos, pos1 + 1);
          pos = pos1 + 1;
          if (pos >= len) {
            // last character of field is '%'.  Loop ends.
            pos1 = -1;
          }
        }
        else { // Found keyword.
          // Keep any plain text immediately before this keyword with the field.
          textBefore += s.substring(pos, pos1);

          fieldList.addElement(new FieldInfo(keyword, textBefore));
          textBefore = "";

          // Advance past the keyword.
          pos = pos1 + 1 + keyword.length();
        }
      }
      if (pos1 == -1)
      {
        // No more fieldnames.  Append any plain text at the end.
        textBefore += s.substring(pos);
        if (textBefore != "") {
          fieldList.addElement(new FieldInfo(null, textBefore));
        }
        break;
      }
    } // while

    return fieldList;
  } // private Vector parseFieldList(String s)

  /**
   * Registers with the static list.
   *
   * @param d Individual driver object to add.
   */
  private static synchronized void addToList(TextFileLogDriver d)
  {
    // It is a set, so re-registering the same driver on each rotation adds nothing.
    hAllTextFileLogDrivers.add(d);
  }

  /**
   * Removes self from the static list.
   *
   * @param d Individual driver object to remove.
   */
  private static synchronized void removeFromList(TextFileLogDriver d)
  {
    hAllTextFileLogDrivers.remove(d);
  }

  // Contains all initialised TextFileLogDrivers.
  private static HashSet hAllTextFileLogDrivers = new HashSet();

  // The first driver registered for each file name (during initialisation and during validation).
  private static HashMap hFirstDriverForFileName;
  private static HashMap hFirstValidatedDriverForFileName;

  /**
  * Whether flushing after each write is suppressed (during a queue purge).
  */
  private static boolean noFlush;

  // Default field lists, used when no field list is configured.
  private final Vector DEFAULT_FIELD_LIST_OLD_API = parseFieldList("%DATE %TIME %HOST_NAME %SERVER_ADDRESS %SERVER_PORT %SERVER_NAME %MESSAGE_ID [%LOCATION] %CATEGORY %SEVERITY %STATUS %TEXT %PCK %CALLER_ID");

  private final Vector DEFAULT_FIELD_LIST_NEW_API = parseFieldList("%DATE %TIME %HOST_NAME %SERVER_ADDRESS %SERVER_PORT %SERVER_NAME %MESSAGE_ID [%LOCATION] %CATEGORY %SEVERITY %STATUS %TEXT %E2EDATA");
}
