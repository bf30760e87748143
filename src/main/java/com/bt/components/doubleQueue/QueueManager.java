package com.bt.components.doubleQueue;

import com.bt.components.queue.SimpleQueue;

/**
 * Two SimpleQueues swap roles. add() fills inQueue, and purgeQueue() swaps them and drains the
 * other queue to the client.
 */
public class QueueManager {
	
	// live queues
	private SimpleQueue inQueue;
	private SimpleQueue outQueue;

	// possible queues to link
	private SimpleQueue queueA;
	private SimpleQueue queueB;
	
	private DoubleQueueReaderThread readerThread;
	
	private boolean aIsInQueue; // aIsInQueue is set to false when queueA is pointing to outQueue
	private int startThreadThreshold = 10; // inQueue length above which the reader thread purges
	private int maxQueueThreshold = 1000; // maximum queue length before forcibly swapping queues
	private long threadSleepTime = 10L;

	// diagnostic data:
	private int diagLargestQueue=Integer.MIN_VALUE;
	private long diagInCount = 0L;
	private long diagOutCount = 0L;
	private long diagLostCount = 0L;
	private long diagPurgeCount = 0L;
	private long diagStallCount = 0L;
	private long diagStartTime = System.currentTimeMillis();
	
	
	public long diagGetInCount() {return diagInCount;} // total count of messages received
	public long diagGetOutCount() {return diagOutCount;} // total count of messages passed to the client
	public long diagGetPurgeCount() {return diagPurgeCount;} // total count of purges processed
	public long diagGetLostCount() {return diagLostCount;} // count of messages lost
	public long diagGetStallCount() {return diagStallCount;} // count of detected stalls
	
	public int diagGetLargestQueue() {return diagLargestQueue;} // largest message queue size seen
	public String diagToString(){
		long secs = (System.currentTimeMillis() - diagStartTime)/1000;
		// Clamped to 1 so the rates never divide by zero. Division is integer: 2999 ms gives 2 s,
		// and 2500 messages then read as in/s[1250].
		if (secs < 1) secs = 1;
		StringBuffer diagString =  new StringBuffer();
		diagString.append("Size[");diagString.append(getSize());diagString.append("] ");
		diagString.append("maxSize[");diagString.append(diagLargestQueue);diagString.append("] ");
		diagString.append("in/s[");diagString.append(diagInCount/secs);diagString.append("] ");
		diagString.append("out/s[");diagString.append(diagOutCount/secs);diagString.append("] ");
		diagString.append("lost[");diagString.append(diagLostCount);diagString.append("] ");
		diagString.append("purges[");diagString.append(diagPurgeCount);diagString.append("] ");
		diagString.append("stalls[");diagString.append(diagStallCount);diagString.append("]");
		return diagString.toString();		
	}
	public void diagReset(){
		diagLargestQueue=Integer.MIN_VALUE;
		diagInCount = 0L;
		diagOutCount = 0L;
		diagLostCount = 0L;
		diagPurgeCount = 0L;
		diagStartTime = System.currentTimeMillis();
	}
	
	
	private DoubleQueueClient client;

	public QueueManager(DoubleQueueClient cl, int startThreshold, int maxThreshold, long sleepTime) {
		this(startThreshold, maxThreshold, sleepTime);
		setClient(cl);
	}
	
	public QueueManager(int startThreshold, int maxThreshold, long sleepTime) {
		startThreadThreshold = startThreshold;
		maxQueueThreshold = maxThreshold;
		threadSleepTime = sleepTime;
		queueA = new SimpleQueue();
		queueB = new SimpleQueue();
		inQueue = queueA;
		outQueue = queueB;
		aIsInQueue = true;
		// When sleepTime <= 0 there is no reader thread. Purges then happen only from add() at
		// maxThreshold or from direct purgeQueue() calls.
		if (sleepTime > 0) readerThread = new DoubleQueueReaderThread(this, threadSleepTime);
		diagReset();
	}
	
	public void setClient(DoubleQueueClient cl) {client = cl;}
	public DoubleQueueClient getClient(){return client;}
	
	public int getSize() {return inQueue.getSize()+outQueue.getSize();}

	/**
	 * Strictly greater: with a threshold of 10, the reader purges at 11 queued items.
	 */
	public boolean isAtThreshold() {return inQueue.getSize()>startThreadThreshold;}
	
	public synchronized void add(Object o) throws Exception{
		// a null object would read as the end of the queue
		if (o == null) throw new IllegalArgumentException("A null object can't be queued.");
		// Uses >=, so inQueue never holds more than maxQueueThreshold items. The purge runs on the
		// caller's thread, and add() blocks until the client has processed the whole backlog.
		if (inQueue.getSize()>=maxQueueThreshold) purgeQueue();
		inQueue.add(o);
		diagInCount++;
		if (inQueue.getSize()>diagLargestQueue) diagLargestQueue = inQueue.getSize();
	}
	
	/**
	 * A client must be set before the first purge. Because this shares add()'s lock, producers
	 * wait while the client works.
	 */
	public synchronized void purgeQueue() {
		diagPurgeCount ++;
		// The previous purge emptied the out queue, so after the swap new items go into an empty
		// queue.
		if (aIsInQueue) {
			inQueue = queueB;
			outQueue = queueA;
			aIsInQueue = false;
		} else {
			inQueue = queueA;
			outQueue = queueB;
			aIsInQueue = true;			
		}
		client.beginPurge();
		// A failing process() goes to queueError and the loop continues. The item was already
		// removed and counted, so it is never retried.
		while (outQueue.getSize()>0) {
			try {
				Object o = outQueue.remove();
				diagOutCount ++;
				client.process(o);
			} catch (Exception ex) {
				client.queueError(ex);
			}
		}
		client.endPurge();
	}

	public void close() {
		// no reader thread is created when sleepTime <= 0
		if (readerThread != null) readerThread.close();
	}
	
}
