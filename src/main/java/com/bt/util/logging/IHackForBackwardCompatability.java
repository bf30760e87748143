package com.bt.util.logging;

/**
 * Interface defining an implemenation for a class to provide backwards compatibility 
 * with message handlers written against older logging interfaces.
 *
 */
public interface IHackForBackwardCompatability {
    
	/**
	 * Should simply call the logging interface provided by the message handler in use.
	 * Called when an AbstractMethodError is caught from calling {@link IMessageHandler#log(ILogMessage)}.
	 * 
	 * @param E2ETx     Giving current E2ETransaction
	 * @param mh        The MessageHandler that is being used
	 * @param message   The ILogMessage to be logged
	 * @param AMEx		The AbstractMethodError that caused the call to this to be called
	 * @throws AbstractMethodError    Rethrown if no matching log method can be used
	 */
	void log(
		E2ETransaction E2ETx,
		IMessageHandler mh,
		ILogMessage message,
		AbstractMethodError AMEx);
}
