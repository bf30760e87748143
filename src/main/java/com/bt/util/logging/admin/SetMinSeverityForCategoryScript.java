package com.bt.util.logging.admin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is used to run a servlet remotely via HTTP when logging
 * configuration changes have been made.
 */
public class SetMinSeverityForCategoryScript 
{
	/**
	 * This script can be run from the command line to call the corresponding servlet
	 * 
	 * @param args is the array of parameters for calling the servlet
	 */
	public static void main(String[] args) 
	{
		new SetMinSeverityForCategoryScript().setMinSeverityForCategory(args);
	}
	
	/**
	 * Call the set minimum severity servlet
	 * 
	 * @param args the parameters for the servlet call
	 */
	private void setMinSeverityForCategory(String[] args)
	{
		// Arguments beyond the fourth are ignored.
		if(args.length < 4)
		{
			System.out.println("Parameters are <host> <port> <category> <severity>");
		}
		else
		{
			HttpURLConnection conn = null;
			try
			{
				String hostName = args[0];
				String portNumber = args[1];
				String category = args[2];
				String severity = args[3];
				
				// Category and severity go into the query string without URL encoding, so they
				// must already be URL-safe.
				String servletUrl = "http://" + hostName + ":" + portNumber 
				+ "/LoggingAdmin/SetMinSeverityForCategory?category=" 
				+ category + "&severity=" + severity;
								
				URL servletURL = new URL(servletUrl);
				conn = (HttpURLConnection)servletURL.openConnection();
			
				// Calling getInputStream sends the GET request. A non-2xx response throws here.
				// The response body is never read.
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				
				rd.close();
			}
			catch (Exception e)
			{
				// Failures are only printed, and main still returns normally.
				System.out.println(e.toString());
			}			
			finally
			{
				// Runs even when the request failed.
				if (conn != null) conn.disconnect();
			}
		}		
	}			
}
