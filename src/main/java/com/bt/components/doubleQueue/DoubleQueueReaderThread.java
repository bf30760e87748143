/*
 * Daemon thread that sleeps delay milliseconds, then asks its QueueManager to purge if the
 * in-queue has passed its start threshold.
 */
package com.bt.components.doubleQueue;

public class DoubleQueueReaderThread extends Thread {
		
	private long delay = 1000L; // default delay: 1 second
	private QueueManager queueManager;
	private volatile boolean canRun;
	
	public DoubleQueueReaderThread(QueueManager qm, long sleepTime) {
		super();
		delay = sleepTime;
		queueManager = qm;
		canRun = true;
		this.setDaemon(true);
		this.start();
	}
	
	public void run() {
		while (canRun) {
			try {
				Thread.sleep(delay);
			} catch (Exception ex) {}
			if (queueManager.isAtThreshold()) queueManager.purgeQueue();
		}
	}
	
	/**
	 * Sets a flag that the loop only checks after its current sleep, so stopping can lag by one
	 * delay.
	 */
	public void close() {canRun = false;}
			
}
