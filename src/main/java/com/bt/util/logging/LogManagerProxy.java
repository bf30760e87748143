package com.bt.util.logging;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p> Logging manager proxy. Use of this class avoids having to make formal
 * references to the framework's classes by the BPTM application and allows the
 * application to use the services of the logging framework through the
 * ILogging and IBPMLogging interfaces.
 * The class is implemented as a proxy that obtains and accesses an actual
 * LogManager for each application resource bundle (component/project).
 * </p>
 */

public class LogManagerProxy implements ILogging, IBPMLogging {

  /**
   * Used as the LogManagerHome key, as the bundle or file name, and as the key into
   * resourceBundleTable.
   */
  private String logManagerName = null;
  /**
   * Resolved once on first need and then shared by every proxy; it is either empty or ends with a
   * separator.
   */
  private static String rootDir = null;
  /**
   * Static and shared by all proxies, keyed by name, so two proxies with the same name share one
   * bundle entry.
   */
  private static Map resourceBundleTable = Collections.synchronizedMap(new HashMap());
  private static final int CONSTRUCTOR_STRING = 1;
  private static final int CONSTRUCTOR_RSB    = 2;

  /**
   * Stays 0 only until a constructor runs; every constructor ends by setting it to 1 or 2.
   */
  private int constructorType = 0;


  /**
   * Creates a new LogManagerProxy using the supplied name. The log manager is
   * created later, on demand. The parameter may be (a) a name suitable for use
   * with ResourceBundle.getBundle() - typically project_component -
   * or (b) the pathname of the logging.properties file.
   *
   * @param resourceBundleOrFileName the name used to obtain a resource bundle
   *   or the name of the logging.properties file
   */

  public LogManagerProxy(String resourceBundleOrFileName) {
    logManagerName = resourceBundleOrFileName;
    constructorType = CONSTRUCTOR_STRING;
  }


  /**
   * Creates a new LogManagerProxy using the supplied names. The log manager is
   * created later, on demand. The second parameter may be (a) a name suitable
   * for use with ResourceBundle.getBundle() - typically
   * project_component - or (b) the pathname of the
   * logging.properties file.
   *
   * @param logManagerName a short name for the LogManagerProxy (ignored)
   * @param resourceBundleOrFileName the name used to obtain a resource bundle
   *   or the name of the logging.properties file
   */

  public LogManagerProxy(String logManagerName, String resourceBundleOrFileName) {
    this(resourceBundleOrFileName);
  }


  /**
   * Creates a new LogManagerProxy using the supplied names. The log manager is
   * created later, on demand. The second parameter may be (a) a name suitable
   * for use with ResourceBundle.getBundle() - typically
   * project_component - or (b) the pathname of the
   * logging.properties file.
   *
   * @param logManagerName a short name for the LogManagerProxy (ignored)
   * @param resourceBundleOrFileName the name used to obtain a resource bundle
   *   or the name of the logging.properties file
   * @param componentVersion version of the code being asserted (ignored)
   */

  public LogManagerProxy(String logManagerName,
                         String resourceBundleOrFileName,
                         String componentVersion)
  {
    this(resourceBundleOrFileName);
  }


  /**
   * Creates a new LogManagerProxy using the supplied LogManager name and a
   * resource bundle. The resource bundle is stored locally for subsequent use
   * when the log manager is first instantiated.
   *
   * @param resourceBundleName the name used to reference the resource bundle
   * @param rsb resource bundle containing the framework's configuration data
   */

  public LogManagerProxy(String resourceBundleName, ResourceBundle rsb) {
    logManagerName = resourceBundleName;
    // Replaces any bundle already stored under this name, including one stored by another proxy.
    resourceBundleTable.put(logManagerName, rsb);
    constructorType = CONSTRUCTOR_RSB;
  }


  /**
   * Creates a new LogManagerProxy using the supplied LogManager name and a
   * resource bundle. The resource bundle is stored locally for subsequent use
   * when the log manager is first instantiated. The component version is
   * ignored.
   *
   * @param resourceBundleName the name used to reference the resource bundle
   * @param rsb resource bundle containing the framework's configuration data
   * @param componentVersion version of the code being asserted
   */

  public LogManagerProxy(String resourceBundleName,
                         ResourceBundle rsb, String componentVersion)
  {
    this(resourceBundleName, rsb);
  }


  /**
   * Logs the message described by the given parameters (if it is severe enough
   * to be logged).
   * @param id the message id
   * @param message the message to be logged
   * @param PCK the transaction key for end-to-end tracing
   * @param callerId id of the message sender
   */

  public void log(String id, String message, PCK PCK, String callerId) {
    getLogManager().log(id, message, PCK, callerId);
  }


  /**
   * Logs the given log message (if it is severe enough to be logged).
   * @param logMessage the message to log
   */

  public void log(ILogMessage logMessage) {
    getLogManager().log(logMessage);
  }


  /**
   * Obtains the requested LogManager. If the LogManager does not already exist
   * it is created here.
   * @return LogManager
   */

  private LogManager getLogManager() {
    // Unlocked fast path; the repeat lookup inside the lock stops two threads from both creating a
    // manager for one name.
    LogManager lm = LogManagerHome.getLogManager(logManagerName);
    if (lm != null)
      return lm;

    synchronized (LogManager.class) {
      lm = LogManagerHome.getLogManager(logManagerName);
      if (lm != null)
        return lm;

      /***
       *** See whether logManagerName names a resource bundle; an exception
       *** is thrown if it does not, in which case a LogManager referencing
       *** the properties file of that name is created instead.
       ***/

      ResourceBundle resourceBundle = null;

      if (constructorType == CONSTRUCTOR_STRING) {
        try {
          // Names that resolve as bundles take priority; only a MissingResourceException leads to
          // the file path branch.
          resourceBundle = ResourceBundle.getBundle(logManagerName);
          lm = new LogManager(logManagerName, resourceBundle);
        } catch (MissingResourceException e) {
          // "rootDir" is tried before "root_dir"; if neither is set, names are used without a
          // prefix.
          if (rootDir == null) {
            rootDir = LoggingFrameworkProperties.get("rootDir");
            if (rootDir == null) {
              rootDir = LoggingFrameworkProperties.get("root_dir");
            }
            if (rootDir == null) {
              rootDir = "";
            } else {
              rootDir = rootDir + File.separator;
            }
          }
          String fileName;
          // Absolute names and names starting with "." are used as given; others get rootDir in
          // front, so "cfg.properties" under rootDir "/app" becomes "/app/cfg.properties".
          if (new File(logManagerName).isAbsolute() ||
              logManagerName.startsWith("."))
          {
            fileName = logManagerName;
          } else {
            fileName = rootDir + logManagerName;
          }
          lm = new LogManager(logManagerName, fileName);
        }
      } else {
        // Takes the latest bundle stored under this name; the map yields null if no bundle
        // constructor ran for it in this JVM.
        resourceBundle = (ResourceBundle)resourceBundleTable.get(logManagerName);
        lm = new LogManager(logManagerName, resourceBundle);
      }
    }

    return lm;
  }


  /**
   * Serialises the proxy as an SF holding only its name and constructor type.
   * @return LogManagerProxy.SF
   */

  private Object writeReplace() throws ObjectStreamException {
       // Only the name and type are written, not the ResourceBundle, so a deserialised bundle
       // proxy depends on this JVM's table.
       return new SF(logManagerName, constructorType);
  }


  /**
   * Serial form of LogManagerProxy; readResolve turns it back into a proxy on reading.
   */
  private static class SF implements Externalizable {
    private String logManagerName;
    private int constructorType;

    private static final long serialVersionUID = 1L;

    /**
     * Externalizable needs a public no-argument constructor to create the instance before
     * readExternal.
     */
    public SF() {
    }

    private SF(String logManagerName, int constructorType) {
      this.logManagerName = logManagerName;
      this.constructorType = constructorType;
    }

    public void writeExternal(ObjectOutput out) throws IOException{
      // Write order must match the read order in readExternal.
      out.writeObject(logManagerName);
      out.writeInt(constructorType);
    }


    public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
    {
      logManagerName = (String)in.readObject();
      constructorType = in.readInt();
    }

    /**
     * Rebuilds a LogManagerProxy from the deserialised name and constructor type.
     * @return Object
     */

    private Object readResolve() throws ObjectStreamException {
      LogManagerProxy lmp = new LogManagerProxy(logManagerName);
      // Set after construction because the String constructor always sets CONSTRUCTOR_STRING.
      lmp.constructorType = constructorType;
      return lmp;
    }
  }
}
