/*
 * Resolves named configuration strings from four sources in fixed priority: values set through
 * putProgrammatic, the map installed by putLogHandling, Java system properties prefixed "E2E_",
 * and the com.bt.util.logging.Logging resource bundle. The bundle is loaded lazily on the first
 * get or name listing and never reloaded. The lookup, put and listing methods are synchronized on
 * the class. When verbose is on, get reports which source supplied a value and which
 * lower-priority values it shadowed, each distinct message once. getPropertyNamesIterator gathers
 * every known name, and the two status methods render each name with its resolved value.
 */
package com.bt.util.logging;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeSet;

/**
 * Logging framework properties, looked up from programmatic settings, the log handling properties,
 * "E2E_" system properties and the com.bt.util.logging.Logging resource bundle.
 */

public class LoggingFrameworkProperties
{
	/**
	 * Checks only the programmatic map, so a key that has a value from any other source still
	 * returns false.
	 */
	public static synchronized boolean containsProgrammatic(String key)
	{
		return programmaticProps.containsKey(key);
	}
	
	public static synchronized String get(String key)
	{
		return get(key, null);
	}	
	
	/**
	 * Returns def when key is null or no source has a value; def is never stored.
	 */
	public static synchronized String get(String key, String def)
	{
		if (key == null)
		{
			return def;
		}
		
		String programmaticProp = (String)programmaticProps.get(key);
		
		// All four sources are read before choosing one, so the lower-priority values are known
		// for the shadowing messages below.
		String logHandlingProp = (String)logHandlingProps.get(key);
		
		// Check for a system property, for example if key is "windir" then check for "E2E_windir" then "E2E_WINDIR".

		String systemPropertyName = "E2E_" + key;

		String systemProp = System.getProperty(systemPropertyName);

		if (systemProp == null)
		{
			// The uppercase name is tried only when the exact-case one is absent, and
			// systemPropertyName keeps whichever name was tried last, which the messages below
			// quote.
			systemPropertyName = "E2E_" + key.toUpperCase();
			systemProp = System.getProperty(systemPropertyName);
		}

		// Read values from ResourceBundle.

		if (!loadedResourceBundle) loadResourceBundle();
		
		String bundleProp = null;
		
		if (rsb != null)
		{
			try
			{
				// A key absent from the bundle throws MissingResourceException rather than
				// returning null, hence the catch.
				bundleProp = rsb.getString(key);
			}
			catch(MissingResourceException mre)
			{
				bundleProp = null;
			}
		}
		
		// Run through the 4 values and return the first one that is non-null, in priority order, and issue WARNINGs for all non-null values of lower priority. The priority order is:
		
		// programmaticProp
		// logHandlingProp
		// systemProp
		// bundleProp

		if (programmaticProp != null)
		{
			// Messages go through errorMsg, which suppresses repeats, so calling get many times
			// for the same key reports each conflict only once.
			if (verbose && systemProp != null) errorMsg("Value \"" + systemProp + "\" for property \"" + key + "\" from system property \"" + systemPropertyName + "\" will not be used because value \"" + programmaticProp + "\" is already set.");
			if (verbose && bundleProp != null) errorMsg("Value \"" + bundleProp + "\" for property \"" + key + "\" from resource bundle \"Logging.properties\" will not be used because value \"" + programmaticProp + "\" is already set.");
			
			return programmaticProp;
		}

		if (logHandlingProp != null)
		{
			if (verbose && systemProp != null) errorMsg("Value \"" + systemProp + "\" for property \"" + key + "\" from system property \"" + systemPropertyName + "\" will not be used because value \"" + logHandlingProp + "\" is already set.");
			if (verbose && bundleProp != null) errorMsg("Value \"" + bundleProp + "\" for property \"" + key + "\" from resource bundle \"Logging.properties\" will not be used because value \"" + logHandlingProp + "\" is already set.");

			return logHandlingProp;
		}

		// Example: with no programmatic or log handling value, E2E_keepFilesOpen=true set and the
		// bundle holding false, this returns "true" and reports the bundle value as unused.
		if (systemProp != null)
		{
			if (verbose) infoMsg("Read value \"" + systemProp + "\" for property \"" + key + "\" from system property \"" + systemPropertyName + "\".");

			if (verbose && bundleProp != null) errorMsg("Value \"" + bundleProp + "\" for property \"" + key + "\" from resource bundle \"Logging.properties\" will not be used because value \"" + systemProp + "\" is already set.");
			
			return systemProp;
		}

		if (bundleProp != null)
		{
			if (verbose) infoMsg("Read value \"" + bundleProp + "\" for property \"" + key + "\" from resource bundle \"Logging.properties\".");
			return bundleProp;
		}

		// Value not found.
			
		return def;
	}
	
	public static synchronized void putProgrammatic(String key, String value)
	{
		// A null value removes the key so lookup falls through to the lower-priority sources,
		// which is how a property is reset to its default.
		if (value == null) programmaticProps.remove(key); else programmaticProps.put(key, value);
	}
	
	public static synchronized void putLogHandling(java.util.HashMap props)
	{
		// Replaces the whole log handling map with the caller's map rather than merging, so keys
		// from an earlier call are gone.
		logHandlingProps = props;
	}
	
	/**
	 * Returns a sorted iterator over the names, or null rather than an empty iterator when no
	 * source has any.
	 */
	public static synchronized Iterator getPropertyNamesIterator()
	{
		TreeSet t = new TreeSet();
		
		// Uppercase copies let the system property pass skip an E2E_ name that matches an already
		// collected name in any case.
		TreeSet tUpperCase = new TreeSet();
		
		Iterator i = programmaticProps.keySet().iterator();
		
		while (i.hasNext())
		{
			String prop = (String)i.next();			
			t.add(prop);
			tUpperCase.add(prop.toUpperCase());
		}

		i = logHandlingProps.keySet().iterator();
		
		while (i.hasNext())
		{
			String prop = (String)i.next();
			t.add(prop);
			tUpperCase.add(prop.toUpperCase());
		}

		if (!loadedResourceBundle) loadResourceBundle();
		
		if (rsb != null)
		{
			Enumeration e = rsb.getKeys();
			
			while (e.hasMoreElements())
			{
				String prop = (String)e.nextElement();
				t.add(prop);
				tUpperCase.add(prop.toUpperCase());
			}
		}
		
		// When the oracle property resolves to true, E2E_ system properties are left out of the
		// listing, though get still reads them.
		if (!get("oracle", "false").equalsIgnoreCase("true"))
		{

			Enumeration e = System.getProperties().keys();

			while (e.hasMoreElements())
			{
				String prop = (String)e.nextElement();

				if (prop.startsWith("E2E_"))
				{
					// Example: with bundle key keepFilesOpen, E2E_KEEPFILESOPEN is not listed
					// again, while E2E_foo adds foo.
					if (!tUpperCase.contains(prop.substring(4).toUpperCase()))
					{
						t.add(prop.substring(4));
					}
				}
			}
		}
		
		if (t.isEmpty())
		{
			return null;
		}
		else
		{
			return t.iterator();
		}
	}
	
	protected static synchronized void loadResourceBundle()
	{
		// The flag is set before the attempt, so a missing bundle is tried only once and rsb stays
		// null from then on.
		loadedResourceBundle = true;
		
		try
		{
			rsb = ResourceBundle.getBundle("com.bt.util.logging.Logging");
		}
		catch(MissingResourceException mre)
		{
			infoMsg("WARNING: Missing ResourceBundle: com.bt.util.logging.Logging.properties");
		}
	}	
	
	private static HashMap programmaticProps = new HashMap();
	private static HashMap logHandlingProps = new HashMap();
	private static ResourceBundle rsb = null;
	private static boolean loadedResourceBundle = false;
	
    	/**
    	 * Uppercased texts of the messages already emitted by infoMsg and errorMsg; entries are
    	 * only ever added.
    	 */
    	private static HashSet hAlreadyReported = new HashSet();

	protected static void setVerbose(boolean verbose)
	{
		LoggingFrameworkProperties.verbose = verbose;
	}
	
        /**
         * Defaults to true; when false, get emits no source or shadowing messages, though the
         * missing bundle warning is still issued.
         */
        private static boolean verbose = true;
	
	//
	// Return HTML code that describes the logging framework properties. 
	//
	
	protected static String getStatusAsHTML()
	{
		StringBuffer page = new StringBuffer();

		page.append("<H2>Logging Framework Properties</H2>");
 
		page.append("<P>These properties have been set programmatically and/or read from the log handling properties file and/or resource bundle com.bt.util.logging.Logging.properties and/or system properties commencing \"E2E_\".");

		Iterator i = getPropertyNamesIterator();
				
		if (i == null)
		{
			page.append("<P>No properties set");
		}
		else
		{
			page.append("<P><TABLE>");
				
			page.append("<P><TR><TD><B>Property Name</B></TD><TD><B>Value</B></TD></TR>");
				
			while (i.hasNext())
			{
				String name = (String)i.next();
				// Each value is resolved through get, so it is the winning value and may itself
				// emit verbose messages.
				String value = get(name);					
				
				page.append("<TR>");
				page.append("<TD>"); page.append(name); page.append("</TD>");
				page.append("<TD>"); page.append(value); page.append("</TD>");
				page.append("</TR>");
			}
				
			page.append("</TABLE>");
		}
		
		return page.toString();
	}

	//
	// Return text that describes the logging framework properties. 
	//
	
	protected static String getStatusAsText()
	{
		StringBuffer page = new StringBuffer();

		page.append("Logging Framework Properties: ");
 
		Iterator i = getPropertyNamesIterator();
				
		if (i == null)
		{
			page.append("<P>No properties set");
		}
		else
		{
			boolean first = true;
			
			while (i.hasNext())
			{
				String name = (String)i.next();
				String value = get(name);					
				
				if (first)
					first = false;
				else
					page.append(",");
				
				// Entries are comma-separated and the list ends with a period, for example
				// a=1,b=2.
				page.append(name); page.append("="); page.append(value);
			}
				
			page.append(".");
		}
		
		return page.toString();
	}
	
	/**
	 * infoMsg goes to the application server's info method and errorMsg to its log method; both
	 * share one suppression set.
	 */
	private static void infoMsg(String msg)
	{
		// The check ignores case, so two messages differing only in case are reported once.
		if (!hAlreadyReported.contains(msg.toUpperCase()))
		{
			ApplicationServer.getInstance().info(msg);
			hAlreadyReported.add(msg.toUpperCase());
		}
	}

	private static void errorMsg(String msg)
	{
		if (!hAlreadyReported.contains(msg.toUpperCase()))
		{
			ApplicationServer.getInstance().log(msg);
			hAlreadyReported.add(msg.toUpperCase());
		}
	}
}
