package com.bt.util.logging;

//
// This class manages properties used for controlled testing of the logging framework.
//
// No public static declarations so javadoc does not generate documentation for this internal class.
//
// The getter methods return the values for time, host name, server and tier set up using the setter methods below.
//

class LoggingFrameworkTestParams
{
	/**
	 * These flags only report whether a setter ran; getTime and the other getters do not consult
	 * them.
	 */
	protected static boolean timeSet() { return timeSet; }
	protected static boolean hostNameSet() { return hostNameSet; }
	protected static boolean serverSet() { return serverSet; }
	protected static boolean tierSet() { return tierSet;  }
	
	//
	// Fixes the time returned by getTime() at the given epoch, moved on only by incrementEpochForTesting.
	// A value of zero makes getTime() return the current time again.
	//
	
	protected static void setAbsoluteEpochForTesting(long absoluteEpochForTesting)
	{
		// Clearing the other two fields discards earlier increments and initial-epoch settings. A
		// non-zero value here then takes precedence in getTime.
		LoggingFrameworkTestParams.absoluteEpochForTesting = absoluteEpochForTesting;
		initialEpochForTesting = 0;
		epochDeltaForTesting = 0;
		
		// Once this method is called the facility is always turned on.
		
		timeSet = true;
	}
	
	//
	// Sets the time returned by getTime() to the given epoch, after which time is allowed to flow in the normal way.
	// To move time on artificially use the incrementEpochForTesting method.
	//
	
	protected static void setInitialEpochForTesting(long initialEpochForTesting)
	{
		// Must be zero, because a non-zero absolute epoch would take precedence in getTime.
		absoluteEpochForTesting = 0;
		LoggingFrameworkTestParams.initialEpochForTesting = initialEpochForTesting;
		// Storing minus the current clock makes getTime return initialEpochForTesting plus the
		// time elapsed since this call. Example: initial 1000 set at clock 50000 and read at clock
		// 50200 gives 1200.
		epochDeltaForTesting = - System.currentTimeMillis();
		
		// Once this method is called the facility is always turned on.
		
		timeSet = true;		
	}
	
	//
	// Use this method to artificially set time forwards when testing the logging framework.
	//
	
	protected static void incrementEpochForTesting(long increment)
	{
		// Adds to whichever mode is active. With neither mode set, getTime returns the current
		// time plus the accumulated increments.
		epochDeltaForTesting += increment;
		
		// Once this method is called the facility is always turned on.
		
		timeSet = true;			
	}

	//
	// Use this method to set the host name for controlled testing of the logging framework.
	//
	
	protected static void setHostName(String hostName)
	{
		LoggingFrameworkTestParams.hostName = hostName;
		
		// The flag becomes true even for a null host name.
		hostNameSet = true;
	}		

	//
	// Use this method to set the server for controlled testing of the logging framework.
	//
	
	protected static void setServer(String server)
	{
		LoggingFrameworkTestParams.server = server;
		
		serverSet = true;
	}		

	//
	// Use this method to set the tier for controlled testing of the logging framework.
	//
	
	protected static void setTier(String tier)
	{
		LoggingFrameworkTestParams.tier = tier;
		
		tierSet = true;
	}
	
	protected static long getTime()
	{
		// Example: absolute 1000 plus increments totalling 500 gives 1500, whatever the clock
		// reads.
		if (absoluteEpochForTesting != 0)
		{
			// Normal testing with fixed date-time for messages.
				
			return absoluteEpochForTesting + epochDeltaForTesting;
		}
		else
		{
			return initialEpochForTesting + epochDeltaForTesting + System.currentTimeMillis();			
		}
	}

	protected static String getHostName()
	{
		return hostName;
	}

	protected static String getServer()
	{
		return server;
	}

	protected static String getTier()
	{
		return tier;
	}

	//
	// See setInitialEpochForTesting.
	//
	
	protected static long initialEpochForTesting = 0;

	//
	// See setAbsoluteEpochForTesting.
	//
	
	protected static long absoluteEpochForTesting = 0;
	
	//
	// See setAbsoluteEpochForTesting and incrementEpochForTesting.
	//
	
	protected static long epochDeltaForTesting = 0;

	//
	// The host name set using the setHostName method.
	//
	
	protected static String hostName;
	
	//
	// The server set using the setServer method.
	//
	
	protected static String server;
	
	//
	// The tier set using the setTier method.
	//
	
	protected static String tier;
	
	// 
	// Once set to true these flags remain true.
	//
	
	protected static boolean timeSet = false;
	protected static boolean hostNameSet = false;
	protected static boolean serverSet = false;
	protected static boolean tierSet = false;
}
