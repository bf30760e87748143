package com.bt.oracle.logging;

import com.bt.util.logging.ApplicationServer;
import com.bt.util.logging.LoggingFramework;
import com.bt.util.logging.MessagesBundle;
import com.bt.util.logging.TierTable;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.driver.OracleDriver;

/**
 * Reads a connection configuration file and, for each configured connection,
 * starts a BPTMOracleLoggingThread and a BPTMOracleAppServerLoggingThread,
 * each with its own database connection.
 */
public class OracleLoggingController
{
	/**
	 * Message handlers by name, shared with the logger and with every thread started below. Only
	 * the "Default" entry is put in here.
	 */
	private Hashtable messageHandlers = new Hashtable() ;
	private PipeListenerLogger pll = null ;

	/**
	 * Read once when the class loads, from the system property DEBUG, for example -DDEBUG=true.
	 */
	private static boolean debug = Boolean.getBoolean( "DEBUG" ) ;
	private final static SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd HH:mm:ss.S" ) ;

	//----------------------------------------------------------------------------------

	public OracleLoggingController( String oracleConnectionConfigFilename )
	{
		if ( debug ) DEBUG( "OracleLoggingController(" + oracleConnectionConfigFilename + ")" ) ;
		
		// Create the Default msg bundle
		try
		{
			// If this fails, "Default" stays absent and the logger prints everything it is given
			// to System.out instead.
			MessagesBundle messagesBundle = new MessagesBundle( "PipeListenerLogMessages" ) ;
			messageHandlers.put( "Default", messagesBundle ) ;
		}
		catch ( Exception e )
		{
			ApplicationServer.getInstance().log( "ERROR: Unable to load ResourceBundle PipeListenerLogMessages.properties " +
												"for default MessagesBundle, MessagesBundle ignored" ) ;
		}
		pll = new PipeListenerLogger( messageHandlers ) ;				
		pll.info( "Created MessagesBundle \"Default\" using ResourceBundle \"PipeListenerLogMessages\"" ) ;		
	
		// Read the OracleConnectionConfig file for connections
		pll.info( "Reading OracleConnectionConfig from " + oracleConnectionConfigFilename ) ;		
		PropertyResourceBundle propertyResourceBundle ;	
		InputStream inputStream = null ;
		try
		{
			inputStream = new FileInputStream( oracleConnectionConfigFilename ) ;
			propertyResourceBundle = new PropertyResourceBundle( inputStream ) ;
		}
		catch ( Exception e )
		{
			pll.err( "InvalidConfigIgnored", "Exception whilst trying to read pipe listener " +
							"configuration from file '" + oracleConnectionConfigFilename + "'", e ) ;
			return ; // Can't proceed without configuration
		}		
		finally
		{
			// Closing is best effort. The bundle has already read the whole stream, so a failure
			// to close does not affect the configuration.
			try { if ( inputStream != null ) inputStream.close() ; } catch ( Exception e ) {}
		}
		
		// Keys come back in no defined order, so connections are opened in no particular order. An
		// empty file starts no threads.
		Enumeration enumeration = propertyResourceBundle.getKeys() ;
		String key ;
		Runnable r ;
		while ( enumeration.hasMoreElements() )
		{
			key = ( String ) enumeration.nextElement() ;					
			Connection c1 = getConnection( propertyResourceBundle, key ) ;
			// A failed first connection also skips the app server thread for this key.
			if ( c1 == null ) continue ; // No connection could be made
			r = new BPTMOracleLoggingThread( messageHandlers, c1 ) ;				
			new Thread( r ).start() ;
			
			// Open a separate connection for the app server logging thread
			Connection c2 = getConnection( propertyResourceBundle, key ) ;
			if ( c2 == null ) continue ; // No connection could be made
			r = new BPTMOracleAppServerLoggingThread( messageHandlers, c2 ) ;				
			new Thread( r ).start() ;
		}

		if ( debug ) DEBUG( "OracleLoggingController constructor finished" ) ;
	}
	
	//--------------------------------------------------------------------------------------
	
	/**
	 * Parse the connection parameter string and either connect to a URL, or connect to
	 * a Datasource. If the key in the propertyResourceBundle is DataSource.X, the value
	 * should be DATASOURCE=x . If the key is Connection.X, the value 
	 * should be URL=x,USER=x,PASSWORD=x where x is the value.
	 * @param propertyResourceBundle
	 * @param key
	 * @return a valid connection, or null if no connection could be made
	 */
	private Connection getConnection( ResourceBundle propertyResourceBundle, String key )
	{
		Connection connection = null ;
		// Prefixes are matched case-sensitively. The text after the dot only keeps keys distinct.
		if ( key.startsWith( "DataSource." ) )
		{
			String parameters = propertyResourceBundle.getString( key ) ;
			connection = getConnectionFromDataSource( parameters ) ;
		}
		else if ( key.startsWith( "Connection." ) )
		{
			String parameters = propertyResourceBundle.getString( key ) ;
			connection = getConnection( parameters ) ;			
		}
		else
		{
			pll.err( "InvalidConfigIgnored", "Ignoring unknown key type: " + key ) ;
			return null ;
		}
		return connection ;
	}
	
	/**
	 * Parse the connection parameter string and connect to a Datasource. The string should
	 * contain DATASOURCE=x . 
	 * @param connectionParameters
	 * @return a connection, or null if no connection could be made
	 */
	private Connection getConnectionFromDataSource( String connectionParameters )
	{
		if ( debug ) DEBUG( "getConnectionFromDataSource(" + connectionParameters + ")" ) ;		
		Hashtable parms = parseParameters( connectionParameters ) ;
		
		// A missing DATASOURCE entry returns null without logging a reason.
		if ( !parms.containsKey( "DATASOURCE" ) ) return null ;
		String dataSourceName = ( String ) parms.get( "DATASOURCE" ) ;		
		pll.info( "Connecting to datasource: " + dataSourceName ) ;		
		try
		{
			// Look up the DataSource in the JNDI context by name
			Context context = new InitialContext() ;
			DataSource dataSource = ( DataSource ) context.lookup( dataSourceName ) ;		
			return dataSource.getConnection() ;		
		}
		catch ( Exception e )
		{
			pll.err( "ConnectionFailed", "Failed to connect to datasource " + dataSourceName, e ) ;
			return null ;
		}	
	}

	/**
	 * Parse the connection parameter string and connect to a URL. The string should
	 * be URL=x,USER=x,PASSWORD=x . 
	 * @param connectionParameters
	 * @return a connection, or null if no connection could be made
	 */
	private Connection getConnection( String connectionParameters )
	{
		if ( debug ) DEBUG( "getConnection()" ) ;
		Hashtable parms = parseParameters( connectionParameters ) ;
		
		// All three names are required. If any is missing, null is returned without logging.
		if ( !parms.containsKey( "URL" ) || !parms.containsKey( "USER" ) || !parms.containsKey( "PASSWORD" ) ) return null ;
		pll.info( "Connecting to URL: " + parms.get( "URL" ) ) ;
		try
		{
			return DriverManager.getConnection( ( String ) parms.get( "URL" ),
												( String ) parms.get( "USER" ),
												( String ) parms.get( "PASSWORD" ) ) ;
		}
		catch ( Exception e )
		{
			pll.err( "ConnectionFailed", "Failed to connect to URL " + parms.get( "URL" ), e ) ;
			return null ;
		}
	}
	
	/**
	 * Parse a string containing comma separated name=value tokens and return a Hashtable
	 * @param parameters
	 * @return the name/value pairs
	 */
	private Hashtable parseParameters( String parameters )
	{
		if ( debug ) DEBUG( "parseParameters()" ) ;
		Hashtable result = new Hashtable() ;
		// Values cannot contain commas. Names and values are not trimmed, so "URL=a, USER=b"
		// yields the name " USER". A repeated name keeps its last value.
		StringTokenizer st = new StringTokenizer( parameters, "," ) ;
		while ( st.hasMoreTokens() )
		{
			String pair = st.nextToken() ;
			// Only the first '=' splits, so "URL=jdbc:x=1" gives the name URL and the value
			// "jdbc:x=1".
			int equals = pair.indexOf( "=" ) ;
			if ( equals < 0 ) continue ; // Ignore invalid tokens
			String name = pair.substring( 0, equals ) ;
			String value = pair.substring( equals + 1 ) ;
			result.put( name, value ) ;
		}
		return result ;
	}
	
	private void DEBUG( String message )
	{
		if ( debug )
		{
			Date date = new Date() ;
			System.out.println( sdf.format( date ) + " OracleLoggingController> " + message ) ;
		}
	}
	

	/**
	 * @param args Standalone is run with two arguments:<br> args[0] is
	 *            passed to LoggingFramework.initialise<br>
	 *            args[1] is the OracleConnectionConfig properties file to use.
	 */
	public static void main( String[] args )
	{	
		TierTable.setOracleListener() ;
		BPTMOracleLoggingThread.setStandaloneListener() ;
		// Both arguments are required. With none, this line throws ArrayIndexOutOfBoundsException.
		LoggingFramework.initialise( args[ 0 ] ) ;							

		try
		{
			// DriverManager.getConnection only finds a driver that has been registered, so this
			// must come before the constructor. A caller that builds the controller directly needs
			// the driver registered some other way.
			DriverManager.registerDriver( new OracleDriver() ) ;
		}
		catch ( SQLException e )
		{
			ApplicationServer.getInstance().log( "Can't register JDBC driver", e ) ;
			System.exit( 1 ) ;
		}
		// The constructor returns once the threads are started. They are non-daemon threads, so
		// the JVM keeps running after main ends.
		new OracleLoggingController( args[ 1 ] ) ;				
	}
}
