/*
 * Sends informational and error messages through the IMessageHandler found under the key "Default"
 * in the handler table given at construction, or prints them to standard output when no such
 * handler exists. Each message becomes a LogMessage tagged with the API name "BPTM Oracle API" and
 * a UMI prefixed with "BPTM_OraclePipeListener_". Every err overload ends in the four-argument
 * form.
 */
package com.bt.oracle.logging;

import com.bt.util.logging.IMessageHandler;
import com.bt.util.logging.LogMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 * Utility class providing standardised error handling and logging
 */
public class PipeListenerLogger
{
	private IMessageHandler mh = null ;	
	
	PipeListenerLogger( Hashtable messageHandlers )
	{
		// Read once here, so a "Default" entry added to the table later is never used by this
		// logger.
		mh = ( IMessageHandler ) messageHandlers.get( "Default" ) ;
	}
	
	/**
	 * Handle an informational message via the default logging handler
	 */
	public void info( String msg )
	{
		if ( mh == null )
		{
			System.out.println( "NO DEFAULT MESSAGE HANDLER, CAN'T LOG LISTENER " +
								"INFO MESSAGE: '" + msg + "'" ) ;
			return ;
		}
		LogMessage logMessage = new LogMessage() ;			
		logMessage.setUMI( "BPTM_OraclePipeListener_Info" ) ;
		logMessage.setText( msg ) ;
		logMessage.setAPIName( "BPTM Oracle API" ) ;
		mh.log( logMessage ) ;		
	}
	
	/**
	 * Handle an error via the default logging handler
	 */
	public void err( String messageID, String errorMsg, Throwable t )
	{
		StringWriter sr = new StringWriter() ;
		// The full stack trace text is passed on as the location argument, not as message text.
		t.printStackTrace( new PrintWriter( sr ) ) ;
		err( null, messageID, errorMsg, sr.toString() ) ;		
	}

	public void err( String messageID, String errorMsg )
	{
		err( null, messageID, errorMsg, null ) ;		
	}

	public void err( LogMessage logMessage, String messageID, String errorMsg )
	{
		err( logMessage, messageID, errorMsg, null ) ;		
	}

	public void err( LogMessage logMessage, String messageID, String errorMsg, String location )
	{
		if ( mh == null )
		{
			System.out.println( "NO DEFAULT MESSAGE HANDLER, CAN'T LOG LISTENER " +
								"ERROR MESSAGE: '" + errorMsg + "'" ) ;
			return ;
		}
		// A caller's existing LogMessage is reused and its UMI, text and API name are overwritten.
		if ( logMessage == null )
		{
			logMessage = new LogMessage() ;
		}				
		// For example, messageID "ConnectionFailed" gives the UMI
		// "BPTM_OraclePipeListener_ConnectionFailed".
		logMessage.setUMI( "BPTM_OraclePipeListener_" + messageID ) ;
		logMessage.setText( errorMsg ) ;
		if ( location != null )
			logMessage.setLocation( location.replace( '\n', ' ' ).replace( '\r', ' ' ) );		
		logMessage.setAPIName( "BPTM Oracle API" ) ;
		mh.log( logMessage ) ;		
	}
}
