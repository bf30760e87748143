package com.bt.util.logging;

/**
 * This class can be used to provide the implicit initialisation function for the E2E Logging Framework.
 */
public class ImplicitInitManager implements IImplicitInitManager
{
  protected static boolean triedInit = false;
  
  /**
   * This method will work with the method <code>implicitInitStatic</code> to ensure that logging framework
   * implicit initialisation is performed appropriately.
   */
  public void implicitInit(String s)
  {
    implicitInitStatic(s);
  }

  /**
   * This method will do nothing if implicit initialisation has already been tried or the logging framework is
   * already 'initialised'; otherwise it will perform implicit initialisation.
   */
  protected static void implicitInitStatic(String s)
  {
    // triedInit is read and written only under this monitor, so concurrent first calls load the
    // file at most once.
    synchronized (InitLock.class)
    {
      if (triedInit || LogDirector.isInitialised())
      {
        return;
      }
      // Set before loading, so a load that fails or throws is never attempted again by this class.
      triedInit = true;
      
      String logHandlingFileName = LoggingFrameworkProperties.get("logHandlingFileName", "logHandling.properties");
      ApplicationServer.getInstance().info(s + ", initialising implicitly from file \"" + logHandlingFileName + "\".");
      
      LogDirector.updateLogHandlingFromPropertiesFile(logHandlingFileName);
    }
  }
}
