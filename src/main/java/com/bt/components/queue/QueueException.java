/*
 * Checked exception that SimpleQueue.remove throws on an empty queue; EHRootException stores its
 * message and cause.
 */
package com.bt.components.queue;

import com.bt.csec.components.EHExceptionHandling.EHRootException;

public class QueueException extends EHRootException {

	public QueueException() {}
	protected QueueException(String message) {super(message);}
	protected QueueException(String message, Exception cause) {super(message, cause);}
	
}
