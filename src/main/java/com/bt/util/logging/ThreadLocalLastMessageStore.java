/*
 * Stores the last log message per thread in a static ThreadLocal shared by every instance.
 */
package com.bt.util.logging;

public class ThreadLocalLastMessageStore implements ThreadSafeLastMessageStore {
	
	public void set(ILogMessage anILogMessageLO) {
		lastMsg.set(anILogMessageLO);
	}
	public ILogMessage get() {
		return (ILogMessage)lastMsg.get();
	}
	private static ThreadLocal lastMsg = new ThreadLocal();
}
