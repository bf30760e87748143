package com.bt.util.logging;

import java.io.InputStream;

/**
 * This is the "main" class for the logging framework.
 *  
 *  Initialisation: Call the static LoggingFramework.initialise() method, optionally giving it a log handling properties file.
 */

public class LoggingFramework
{
	/**
	 * Static-only entry point; the private constructor prevents instances.
	 */
	private LoggingFramework() {}
	
	/**
	 * Set only by the two initialise methods, under the InitLock.class lock, and never cleared.
	 * Settings guarded by it are therefore fixed after the first successful initialise.
	 */
	private static boolean initialised = false;
	
	/** Initialise the logging framework.
	 *
	 * <P> Calls made after the framework has been initialised are ignored.
	 *
	 * @param logHandlingPropertiesFile the log handling properties file
	 */

	public static void initialise(String logHandlingPropertiesFile)
	{
		// Every configuration method locks InitLock.class, so the initialised check and the update
		// it guards happen as one step for concurrent callers.
		synchronized(InitLock.class)
		{
			if (initialised)
			{
				ApplicationServer.getInstance().log("Call to \"LoggingFramework.initialise(String logHandlingPropertiesFile)\" ignored, " +
				    "logging framework is already initialised.");
				    
				return;
			}
			
			// initialised is set only after this returns. If it throws, the flag stays false and a
			// later initialise call runs again.
			LogDirector.updateLogHandlingFromPropertiesFile(logHandlingPropertiesFile);
			
			initialised = true;
		}		
	}
	
	/** 
	 *
	 * Initialise the logging framework.
	 *
	 * <P> Calls made after the framework has been initialised are ignored.
	 *
	 * @param logHandlingPropertiesStream the log handling properties stream, a null stream causes the call to be ignored.
	 */

	public static void initialise(InputStream logHandlingPropertiesStream)
	{
		synchronized(InitLock.class)
		{
			if (initialised)
			{
				ApplicationServer.getInstance().log("Call to \"LoggingFramework.initialise" +
					"(InputStream logHandlingPropertiesStream)\" ignored, logging framework is already initialised.");
					
				return;
			}
			
			// A null stream is ignored without marking the framework initialised, so a later call
			// with a file or stream still takes effect.
			if (logHandlingPropertiesStream == null)
			{
				ApplicationServer.getInstance().log("Call to \"LoggingFramework.initialise" +
					"(InputStream logHandlingPropertiesStream)\" ignored, InputStream passed to method is null.");
					
				return;				
			}
	
			LogDirector.updateLogHandlingFromStream(logHandlingPropertiesStream);
			
			initialised = true;
		}		
	}
	
	/** 
	 * 
	 * Set a logging framework property programmatically.
	 * 
	 * <P> Property value can be null - this is the same as not setting the property but allows
	 *     framework users to "reset" a property programmatically back to the default value.
	 *
	 * @param key the property name.
	 * @param value the property value, null documented above.
	 */

	public static void setProperty(String key, String value)
	{
		// Unlike the other setters, this is not refused after initialisation. A null value removes
		// the programmatic setting, so lower-priority sources apply again.
		synchronized(InitLock.class)
		{
			LoggingFrameworkProperties.putProgrammatic(key, value);
		}
	}
	
	/** 
	 * Refresh the LogManager for a given messages bundle name.
	 * 
	 * <P>A LogManager holds the messages for a given messages bundle for a given locale.
	 *
	 * <P>Calling this method will cause the latest version of the messages file to be used for subsequent messages.
	 * 
	 * @param messagesBundleName the messages bundle name.
	 */

	public static void refreshMessagesBundle(String messagesBundleName)
	{
		synchronized(InitLock.class)
		{
			// Discards the LogManager held under this name, so subsequent messages use the latest
			// messages file.
			LogManagerHome.removeLogManager(messagesBundleName);
		}
	}
	
	/** 
	 * Refresh the LogManager for a given localised messages bundle name.
	 * 
	 * <P>A LogManager holds the messages for a given messages bundle for a given locale.
	 *
	 * <P>Calling this method will cause the latest version of the messages file to be used for subsequent messages.
	 * 
	 * @param logManagerName the LogManager name, for example <tt>WrapperMessages_en_au</tt>.
	 */

	public static void refreshLogManager(String logManagerName)
	{
		// Takes the locale-specific name, for example WrapperMessages_en_au, rather than the
		// bundle name.
		LogManagerHome.removeLogManager(logManagerName);
	}

	/** 
	 * Set an optional custom IApplicationServer implementation.
	 *
	 * <p>This method cannot be called after the logging framework is initialised.
	 *
	 * @param applicationServer a parent logger for the logging framework.
	 */

	public static void setApplicationServer(IApplicationServer applicationServer)
	{
		synchronized(InitLock.class)
		{
			if (initialised)
			{
				// Logged through the server already in place, which stays unchanged.
				ApplicationServer.getInstance().log("Call to \"LoggingFramework.setApplicationServer()\" ignored, " +
				    "logging framework is already initialised.");
				    
				return;
			}
			
			// The confirmation below is logged through the server just installed.
			ApplicationServer.setApplicationServer(applicationServer);
			
			ApplicationServer.getInstance().info("Setting application server.");
		}
	}	

	/** 
	 * Enable message queueing.
	 *
	 * <p>This method has the same effect as calling {@link #setMessageQueueing(int) setMessageQueueing(int)}
	 * with a <tt>maxQueueLength</tt> of <b><tt>-1</tt></b>, which leaves the queue length to the framework default.
	 * <p>This method cannot be called after the logging framework is initialised.
	 * <p>There is no <I>reset</I> method for this property, use the {@link #setProperty(java.lang.String, java.lang.String) setProperty(String,String)} method.
	 * @see #setMessageQueueing(int) setMessageQueueing(int)
	 * @see #setMessageQueueing(int,int) setMessageQueueing(int,int)
	 * @see #setProperty(java.lang.String, java.lang.String) setProperty(String,String)
	 */

	public static void setMessageQueueing()
	{
		synchronized(InitLock.class)
		{
			// Passing -1 leaves both queue length and flush interval at their defaults.
			// Re-entering the InitLock.class monitor in the nested calls is allowed, since Java
			// monitors are reentrant.
			setMessageQueueing(-1);
		}
	}

	/** 
	 * Enable message queueing.
	 *
	 * <p>The <tt>maxQueueLength</tt> parameter specifies the maximum queue length.
	 * <p>A <tt>maxQueueLength</tt> of zero causes the call to be ignored.
	 *
	 * <p><tt>maxQueueLength</tt> can be passed a value of <b><tt>-1</tt></b> which has the same effect
	 * as calling {@link #setMessageQueueing() setMessageQueueing}.
	 *
	 * <p>This method cannot be called after the logging framework is initialised.
	 * <p>There is no <I>reset</I> method for this property, use the {@link #setProperty(java.lang.String, java.lang.String) setProperty(String,String)} method.
	 * @param maxQueueLength the max queue length, a -1 value selects the default.
	 * @see #setMessageQueueing() setMessageQueueing()
	 * @see #setMessageQueueing(int,int) setMessageQueueing(int,int)
	 * @see #setProperty(java.lang.String, java.lang.String) setProperty(String,String)
	 */

	public static void setMessageQueueing(int maxQueueLength)
	{
		synchronized(InitLock.class)
		{
			// -1 leaves the flush interval at its default.
			setMessageQueueing(maxQueueLength, -1);
		}
	}

	/** 
	 * Enable message queueing.
	 *
	 * <p>The <tt>maxQueueLength</tt> parameter specifies the maximum queue length.
	 * <p>A <tt>maxQueueLength</tt> of zero causes the call to be ignored.
	 *
	 * <p><tt>maxQueueLength</tt> can be passed a value of <b><tt>-1</tt></b> which has the same effect
	 * as calling {@link #setMessageQueueing() setMessageQueueing()}.
	 *
	 * <p>The <tt>flushIntervalSeconds</tt> parameter specifies the interval at which message queues are flushed.
	 *
	 * <p><tt>flushIntervalSeconds</tt> can be passed a value of <b><tt>-1</tt></b> which has the same effect
	 * as not setting this parameter.
	 *
	 * <p>This method cannot be called after the logging framework is initialised.
	 * <p>There is no <I>reset</I> method for these properties, use the {@link #setProperty(java.lang.String, java.lang.String) setProperty(String,String)} method.
	 * @param maxQueueLength the max queue length, a -1 value selects the default.
	 * @param flushIntervalSeconds specifies flush interval, a -1 value selects the default.
	 */

	public static void setMessageQueueing(int maxQueueLength, int flushIntervalSeconds)
	{
		synchronized(InitLock.class)
		{
			if (initialised)
			{
				ApplicationServer.getInstance().log("Call to \"LoggingFramework.setMessageQueueing()\" ignored, " +
				    "logging framework is already initialised.");

				return;
			}

			// Only zero is rejected; -1 and every other value, including negatives, are stored as
			// given.
			if (maxQueueLength == 0)
			{
				ApplicationServer.getInstance().log("Call to \"LoggingFramework.setMessageQueueing()\" ignored: " +
					"maxQueueLength is zero.");

				return;				
			}

			// Example: (-1, 30) logs "maxQueueLength=<Default>, flushIntervalSeconds=30.".
			ApplicationServer.getInstance().info("Setting message queueing properties " +
				"maxQueueLength=" + (maxQueueLength == -1 ? "<Default>" : (maxQueueLength + "")) + ", " +
				"flushIntervalSeconds=" + (flushIntervalSeconds == -1 ? "<Default>" : (flushIntervalSeconds + "")) + ".");
			
			// maxQueueLength is always written, so -1 is stored as the string "-1".
			LoggingFrameworkProperties.putProgrammatic("maxQueueLength", maxQueueLength + "");

			// For the flush interval, -1 becomes null, which removes any programmatic value
			// instead of storing "-1".
			LoggingFrameworkProperties.putProgrammatic("queueFlushIntervalSeconds",
				flushIntervalSeconds == -1 ? null : flushIntervalSeconds + "");
		}
	}

	/** 
	 * Set keepFilesOpen property.
	 *
	 * <p>This method cannot be called after the logging framework is initialised.
	 * <p>There is no <I>reset</I> method for this property, use the {@link #setProperty(java.lang.String, java.lang.String) setProperty(String,String)} method.
	 */

	public static void setKeepFilesOpen(boolean keepFilesOpen)
	{
		synchronized(InitLock.class)
		{
			if (initialised)
			{
				ApplicationServer.getInstance().log("Call to \"LoggingFramework.setKeepFilesOpen()\" ignored, " +
				    "logging framework is already initialised.");

				return;
			}

			ApplicationServer.getInstance().info("Setting keepFilesOpen property to " + (keepFilesOpen ? "true." : "false."));

			// Stored as the string "true" or "false", which is the form get() hands back to
			// readers.
			LoggingFrameworkProperties.putProgrammatic("keepFilesOpen", keepFilesOpen ? "true" : "false");
		}
	}
	
	/** 
	 * Set uniqueFileNames property.
	 *
	 * <p>This method cannot be called after the logging framework is initialised.
	 * <p>There is no <I>reset</I> method for this property, use the {@link #setProperty(java.lang.String, java.lang.String) setProperty(String,String)} method.
	 */

	public static void setUniqueFileNames(boolean uniqueFileNames)
	{
		synchronized(InitLock.class)
		{
			if (initialised)
			{
				ApplicationServer.getInstance().log("Call to \"LoggingFramework.setUniqueFileNames()\" ignored, " +
				    "logging framework is already initialised.");

				return;
			}
			
			ApplicationServer.getInstance().info("Setting uniqueFileNames property to " + (uniqueFileNames ? "true." : "false."));

			LoggingFrameworkProperties.putProgrammatic("uniqueFileNames", uniqueFileNames ? "true" : "false");
		}
	}

	/**
	 * Release version of the logging framework.
	 */

	public final static String VERSION = "v3.3.9.3";
}
