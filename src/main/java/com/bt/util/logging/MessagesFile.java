/*
 * Sends each message to the LogManager registered under this handler's name in LogManagerHome, or
 * builds one under a lock on LogManager.class. The log file path is resolved against a root
 * directory read once from LoggingFrameworkProperties. When serialized, the handler is replaced by
 * SF, which holds only the name.
 */
package com.bt.util.logging;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

public class MessagesFile implements IMessageHandler 
{
	private String logManagerName = null;

	/**
	 * Static cache, set on the first manager creation inside the lock; it is either empty or ends
	 * with File.separator.
	 */
	private static String rootDir = null;
	
	public MessagesFile(String fileName)
	{
		logManagerName = fileName;
	}

	public void log(ILogMessage logMessage)
	{
		getLogManager().log(logMessage);
	}

	private LogManager getLogManager()
	{
		LogManager lm = LogManagerHome.getLogManager(logManagerName);
		if (lm != null) return lm;
		synchronized(LogManager.class)
		{
			lm = LogManagerHome.getLogManager(logManagerName);
			if (lm != null) return lm;
			// Example: rootDir "logs" becomes "logs/" on Unix, so "app.log" resolves to
			// "logs/app.log"; with neither property set it stays "app.log".
			if (rootDir == null)
			{
				rootDir = LoggingFrameworkProperties.get("rootDir");
				// check alternative name for 'rootDir'
				if ( rootDir==null ) rootDir = LoggingFrameworkProperties.get("root_dir");
				
				if (rootDir == null)
					rootDir = "";
				else
					rootDir = rootDir + File.separator;
			}
			String fileName;
			// Absolute paths and names starting with "." (such as "./app.log") are used unchanged,
			// ignoring rootDir.
			if ((new File(logManagerName)).isAbsolute() || logManagerName.startsWith("."))
				fileName = logManagerName;
			else
				fileName = rootDir + logManagerName;
			// The unresolved name stays the manager's key, while fileName is the resolved path.
			lm = new LogManager(logManagerName, fileName);
			return lm;
		}
	}

	private Object writeReplace() throws ObjectStreamException
	{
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
			// Only the name is restored, so the path is resolved again against the receiving JVM's
			// rootDir.
			return new MessagesFile(logManagerName);
		}

	}

}
