package com.bt.components.queue;

/**   An implementation of a simple queue class.  Elements are added at the head of the queue and taken from the tail.<br>
 *   Synchronisation is provided by the SimpleQueue method queue; the add() and remove() methods themselves are not synchronized.<br>
 *   
 *   The SimpleQueue does not provide processing Threads. 
 *
 */
public class SimpleQueue {
	
	/** the queue in element */
	protected SimpleElement qIn;
	/** the queue out element */
	protected SimpleElement qOut;
	/** the queue sentinel */
	protected SimpleElement sentinal = new SimpleElement();
	/** current element count */
	protected int count;
	
	/** Constructs a blank queue with a blank sentinal SimpleElement. */
	public SimpleQueue() {
		// Empty queue: qIn and qOut both point at the sentinel.
		qIn = sentinal;
		qOut = sentinal;
		sentinal.contents = null;
		sentinal.next = null;
		sentinal.prev = null;
	}
	
	/** Synchronised method for passing to the add(Object o) and remove() methods.
	 * @param o the Object to add. This is always passed to the method but ignored for removals
	 * @param add : add if true, remove if false
	 * @return the Object added or removed */
	public synchronized Object queue(Object o, boolean add) throws QueueException {
		if (add) {add(o); return o;}
		return remove();
	}
	
	/** Adds an element at the head of the queue. There is no QueueException at present for a full queue so no checks for full are performed (i.e. no maximum size is defined).
	 * @param o the Object to add. Successfully added objects become SimpleElement.contents */
	public void add(Object o) {
		// The current sentinel becomes the new element: it receives o, and a fresh empty sentinel
		// is linked in front of it. qOut does not move, so adding to an empty queue fills the
		// element qOut already points at.
		SimpleElement oldSentinal = sentinal;
		sentinal = new SimpleElement();
		sentinal.contents = null;
		sentinal.prev = null;
		sentinal.next = oldSentinal;
		oldSentinal.prev = sentinal;
		qIn = sentinal;
		oldSentinal.contents = o;
		count++;
	}
	
	/** Removes the next element at the tail of the queue. 
	 * @return the Object removed from the queue
	 * @throws QueueException if the queue is empty */
	public Object remove() throws QueueException {
		// Emptiness is read from null contents, not from count.
		if (qOut.contents==null) throw new QueueException("Queue is empty");
		Object o = qOut.contents; // save the contents
		// next is cut to unlink the removed element. After the last item goes, qOut rests on the
		// sentinel, whose null contents mean empty.
		if (qOut.prev==null) {qOut.contents = null;} // leave sentinal as it is if the prev is null - i.e. the last element
		else { qOut = qOut.prev; qOut.next = null;} 
		count--;
		return o;
	}
  
	/** Transforms the queue to a <code>String</code> by listing all members in the queue. The queue is not modified.
	 * @return <code>SimpleQueue:</code>[<code>SimpleElement.toString()</code><em>x</em>size] */
	public String toString(){
		// Walks from qOut towards the head and stops at the sentinel. Items are not separated, so
		// "a","b" gives "SimpleQueue:ab".
		StringBuffer sb = new StringBuffer();
		sb.append("SimpleQueue:");				
		try {
			SimpleElement se = qOut;
			Object o = se.contents;
			while(o!=null) {
				sb.append(o.toString()); // append the toString values
				se = se.prev;
				o = se.contents;
			}						
		} catch (Exception ex) {}
		return sb.toString();
	}
  
	
	/**
	 * Kept in step by add() and remove(); it equals the number of non-sentinel elements.
	 */
	public int getSize(){
	  return count;
	}	
	
	// return internal pointers for testing modification to these via SimpleQueue methods alone
	public SimpleElement[] getTestData() {
		SimpleElement[]se = new SimpleElement[3];
		se[0] = qIn;
		se[1] = qOut;
		se[2] = sentinal;
		return se;
	}	

}
