/*
 * Contract for setting and reading a last log message.
 */
package com.bt.util.logging;

public interface ThreadSafeLastMessageStore {
	void set(ILogMessage anILogMessageLO);
	ILogMessage get();
}
