package com.bt.components.queue;

/**
 * Doubly linked node. Null contents mark the sentinel, so a stored null would read as an empty
 * queue.
 */
public class SimpleElement {
	
	protected SimpleElement next;
	protected SimpleElement prev;
	protected Object contents;
	
	// convenience function
	public String toString(){
		if (contents==null) return "<Empty>";
		return contents.toString();
	}

	// for testing : returns current state of this element - all modification goes through SimpleQueue methods
	public Object[] getTestData() {
		Object[]se = new Object[3];
		se[0] = prev;
		se[1] = next;
		se[2] = contents;
		return se;
	}	

}
