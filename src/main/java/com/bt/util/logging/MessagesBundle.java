/*
 * Sends each message to the LogManager registered under this handler's name in LogManagerHome. If
 * none is found, one is built under a lock on LogManager.class, using a bundle registered through
 * the two-argument constructor or else one loaded with ResourceBundle.getBundle. When serialized,
 * the handler is replaced by SF, which holds only the name.
 */
package com.bt.util.logging;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class MessagesBundle implements IMessageHandler 
{
	private String logManagerName = null;

	/**
	 * Static and shared by every instance, keyed by manager name; the synchronized wrapper covers
	 * puts from constructors racing with gets in getLogManager, and entries are never removed.
	 */
	private static Map resourceBundleTable = Collections.synchronizedMap(new HashMap());

	public MessagesBundle(String resourceBundleName)
	{
		logManagerName = resourceBundleName;
	}

	public MessagesBundle(String resourceBundleName, ResourceBundle resourceBundle)
	{
		logManagerName = resourceBundleName;
		// A bundle registered here is used instead of ResourceBundle.getBundle when the manager is
		// first built; registering the same name again replaces the earlier bundle.
		resourceBundleTable.put(logManagerName, resourceBundle);
	}

	public void log(ILogMessage logMessage)
	{	
		getLogManager().log(logMessage);
	}

	private LogManager getLogManager()
	{
		LogManager lm = LogManagerHome.getLogManager(logManagerName);
		if (lm != null) return lm;
		// Only one handler is needed for each name.
		synchronized(LogManager.class)
		{
			// The lookup is repeated after taking the lock, so a thread that was waiting finds any
			// manager registered by another thread meanwhile.
			lm = LogManagerHome.getLogManager(logManagerName);
			if (lm != null) return lm;
			ResourceBundle resourceBundle = (ResourceBundle)resourceBundleTable.get(logManagerName);
			if (resourceBundle == null)
			{
				try
				{
					// If loading throws, the error is logged and resourceBundle stays null, and
					// that null is still passed to LogManager.
					resourceBundle = ResourceBundle.getBundle(logManagerName);
				}
				catch (Exception e)
				{
					ApplicationServer.getInstance().log("Loading messages from resource bundle " +
						logManagerName + ".", e);
				}
			}
			lm = new LogManager(logManagerName, resourceBundle);
			return lm;
		}
	}

	private Object writeReplace() throws ObjectStreamException
	{
		// Only the name goes into the stream, never the bundle itself.
		return new SF(logManagerName);
	}

	private static class SF implements Externalizable
	{
		/* Serialized form of the handler; only the log manager name is
		 * written.  Never change the names of this object's attributes.
		 */
		
		private String logManagerName;
		private static final long serialVersionUID = 1L;
		
		public SF() {}
		
		private SF(String logManagerName)
		{
			this.logManagerName = logManagerName;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeObject(logManagerName);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			logManagerName = (String)in.readObject();
		}
		
		private Object readResolve() throws ObjectStreamException
		{
			// The rebuilt handler has only the name, so its bundle comes from the receiving JVM's
			// static table or from getBundle.
			return new MessagesBundle(logManagerName);
		}

	}

}
