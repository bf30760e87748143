/*
 * Checked exception that chains to an earlier exception kept in its own field rather than the
 * standard cause. getFirstException walks that chain to its root, and toString prints a framed
 * description followed by the chained text.
 */
package com.bt.csec.components.EHExceptionHandling;

public class EHRootException extends Exception{

	Exception previousException = null;
	/**
	 *Default constructor
	 */

	protected EHRootException() {super("");}
	protected EHRootException(String s) {super(s);}
	protected EHRootException(String s,Exception e){
		super(s);
		setPreviousException(e);
	}
	
	public String getExceptionDescription(){
		return "Exception: " + getClass().getName() + System.getProperty("line.separator") + getMessage(); 
	}


	public Exception getPreviousException(){
		return previousException;
	}

	public void setPreviousException(Exception e){
		previousException =e;
	}

	public Exception getFirstException(){
		Exception  previous = getPreviousException();
		// Recurses through nested EHRootExceptions until it reaches another exception type. With
		// no previous exception, this one is the root.
		if(previous != null ) 
			if(previous instanceof EHRootException) return ((EHRootException)previous).getFirstException();
			else return previous;
				
		else return this; 
	}
	public final String toString(){
		String returnValue = 
			"============================================================" +
			System.getProperty("line.separator") +
			getExceptionDescription() +
			System.getProperty("line.separator") +
			"============================================================" +
			System.getProperty("line.separator");
		// A chained EHRootException prints its own frame here, so each level of the chain gets one
		// frame.
		if(previousException !=null)  returnValue = returnValue + getPreviousException().toString();
		return returnValue;
	}
	
	
}
