package com.bt.util.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Applies the rules in MessageFilter.properties to log text, chosen by message id. Each rule is a
 * line "id,className,params..." and gets one filter instance, kept for reuse.
 */
public class MessageFilter
{
	// set message filters		//
	// refer to design docs for formatting
	private Rules rules = null;
	// the class instances
	private Hashtable rulesHash = new Hashtable();
	/** Constructor */
	protected MessageFilter() { rules = new Rules(); }
	/**
	 * Has no effect once rules have been read, including rules found on the classpath when this
	 * object was built.
	 */
	protected void load(String logHandlingPropertiesFileName)
	{
		rules.load(logHandlingPropertiesFileName);
	}
	/**
	 * This filters the spcecified text according to rules set up in 	
	 * some configuration file. The rules may be set up at initialisation and 
	 * there probably should be a mechanism to properly reset them.
	 * 
	 * <p>If no rules are set up this method returns the 	
	 * parameters message unchanged.
	 * 
	 * @param id the id of the log message, eg. "com.btexact.avalanche.IXT_00002".
	 * @param input the string to filter.
	 * @return the filtered string.
	 */
	public String filter(String id, String input)
	{
		// Are there any rules for this message id?	//
		// if not, return input text unchanged	//
		if ( !rules.contains(id) ) return input;
		// filter the text according to every   //
		// matching rule in turn
		
		String result = input;
		
		// Rules run in the order they appear in the file, and each one works on the output of the
		// one before.
		Enumeration e = rules.getKeys(id);
		while (e.hasMoreElements())
		{
			String rule = (String)e.nextElement();
			
			IMessageFilter filter = null;	
					
			// do we have an instance of this rule?	//
			if ( rulesHash.containsKey( rule ) )
			{
				filter = (IMessageFilter)rulesHash.get(rule);
			}
			else
			{
				// A rule that fails to load is not cached, so it is tried again, and its failure
				// logged again, on every call.
				filter = loadFilter(rule);
				// keep the filter so the rule is only  //
				// parsed once
				if (null != filter) rulesHash.put( rule, filter );
			}
			// apply the rule to the text	//
			// if there were any problems	//
			// filter is null and the text	//
			// is left unaltered		//
			if (null != filter)result = filter.filter(result);								
		}
		return result;
	}
	
	/**
	 * Returns null when the line has no class name or the class cannot be created or initialised.
	 * Tokens after the class name are left in the tokenizer for init().
	 */
	private IMessageFilter loadFilter(String rule)
	{
		// create a tokeniser so we can get the
		// class name and parse the params
		StringTokenizer st = new StringTokenizer( rule, "," );
		// the first token should be the text ID
		// so if there aren't any more tokens, we
		// should bottle out
		if (!st.hasMoreTokens()) return null;
		// we are expecting the first token to be
		// the text ID but don't particularly
		// care about it so we can go onto the
		// next token
		st.nextToken();
		// we need to create a filter
		// find the name of the class	//
		// bottle out if there are no tokens left	//
		if ( !st.hasMoreTokens() ) return null;
		// StringTokenizer skips empty tokens, so ",," counts as a single separator and a parameter
		// can never be empty.
		String className = st.nextToken();
		// instantiate an instance of the rule	//
		
		try
		{
			// get the class
			Class c = Class.forName(className);	//
			// create an instance with its default	//
			// constructor	//
			IMessageFilter result = (IMessageFilter)c.newInstance();
			// we initialise the filter and tell it	//
			// to parse the parameters passed to it	//
			result.init(st);
			return result;
		}
		catch (Exception e)
		{
			// The caller treats null as "leave the text unchanged".
			ApplicationServer.getInstance().log(
				"When trying to instantiate message filter class '" + className + "'", e);
		}
		return null;
	}
	/**
	 * Maps each message id to a Vector of its full rule lines, in file order.
	 */
	static class Rules
	{
		private Hashtable ids = new Hashtable();
		private boolean loaded = false;
		/**
		 * The classpath copy takes priority, and finding it ends the search. If there is none, the
		 * file is looked for under rootDir, then root_dir, then the current directory.
		 */
		protected Rules()
		{
			String rootDir;
			InputStream inputStream;
			
			// read rules from file 
			// if the file doesn't exist then return quietly
			
			//Look at the classpath first for "MessageFilter.properties" file.
    		inputStream = ClassLoader.getSystemResourceAsStream(RULES_FILE_NAME); 
    		if (inputStream != null)
    		{
    			ApplicationServer.getInstance().info("Reading file \"" + RULES_FILE_NAME +
				"\" from the classpath.");
				load(inputStream);
				return;
    		}
    		else
    		{
				ApplicationServer.getInstance().info("No file \"" + RULES_FILE_NAME + 
						"\" on the classpath.");
    		}
    		String name;
    		// Now try to read from the standard os location e.g. rootDir
			// check alternative name for 'rootDir'
			rootDir = LoggingFrameworkProperties.get("rootDir");
			// default is the current directory
			if ( rootDir==null ) rootDir = LoggingFrameworkProperties.get("root_dir", ".");
			
    		// For example, rootDir "/opt/app" gives "/opt/app/MessageFilter.properties" on Unix.
    		name = rootDir + File.separator + RULES_FILE_NAME;
    		
			if (!(new File(name)).canRead())
			{
				ApplicationServer.getInstance().info("No file \"" + RULES_FILE_NAME + 
						"\" in current/E2E root directory \"" + rootDir + "\".");
				return;
			}
    		try
    		{
    			inputStream = new FileInputStream(name);
			}
			catch (IOException e)
			{
				ApplicationServer.getInstance().log("Opening message filters file '" +
				 	name + "'.", e);
				return;
			}
			ApplicationServer.getInstance().info("Reading message filters from file '" + name + "'.");
			load(inputStream);
		}

		/**
		 * Reads from the directory of the given file only. A bare name such as
		 * "logHandling.properties" has no parent, so nothing is read for it.
		 */
		protected void load(String logHandlingPropertiesFileName)
		{
			//If already loaded then return
			if( loaded )
			{
				return;
			}
					
			InputStream inputStream;
			//Get parent directory of logHandlingPropertiesFileName
			String logHandlingFileDir = (new File(logHandlingPropertiesFileName)).getParent();
			
			String name = null;
			inputStream = null;
			
			if(logHandlingFileDir != null )
			{
				// Now try to read from the directory of the log handling properties file
    			name = logHandlingFileDir + File.separator + RULES_FILE_NAME;
    
				if ((new File(name)).canRead())
				{
    				try
    				{
    					inputStream = new FileInputStream(name);
					}
					catch (IOException e)
					{
						ApplicationServer.getInstance().log("Opening message filters file '" +
					 		name + "'.", e);
						return;
					}
					ApplicationServer.getInstance().info("Reading message filters from file '" + name + "'.");
					load(inputStream);
				}
				else
				{
					ApplicationServer.getInstance().info("No file \"" + RULES_FILE_NAME + 
							"\" in same directory as log handling properties file \"" + 
							logHandlingPropertiesFileName + "\".");
				}
			}
		}

		/**
		 * The whole line is stored, id included, because loadFilter skips the first token itself.
		 * Repeated ids add more rules. After a read error, the rules read so far are kept and
		 * loaded is still set.
		 */
		private void load(InputStream inputStream)
		{
			String line;
			// create a buffered reader to read the file with
			BPTMBufferedReader bufferedReader = new BPTMBufferedReader(new InputStreamReader(inputStream));
			try
			{
				while(null != (line = bufferedReader.readLine())) 
				{
    				// Trimming first means an indented '#' still marks a comment. Spaces inside
    				// the line are kept, so "TEST001 ,..." has the id "TEST001 ".
    				line = line.trim();
    				// ignore lines beginning with '#'
    				// i.e. a 'comment'
					if( line.startsWith("#") ) continue;
					// ignore blank lines
					if( line.length() < 1 ) continue;
					// ignore lines with no rule after the id
					if( line.indexOf(",") < 0 ) continue;
		 
		 			// get the id of the current rule
		 			String messageId = line.substring(0, line.indexOf(","));
		 			Vector items;
		 			items = (Vector)ids.get(messageId);
		 			if (items == null)
		 			{
		 				items = new Vector();
		 				ids.put(messageId, items);
		 			}
		   			items.addElement(line);
    		
				}
			}
			catch( IOException e )
			{
				ApplicationServer.getInstance().log("Reading message filters file.", e);
			}
			finally
			{
				try { bufferedReader.close(); } catch( IOException e ) {}
			}
			loaded = true;
		}


		public boolean contains(String id)
		{
			return ids.containsKey(id);
		}
		/**
		 * Only call this after contains(id) returns true; for an unknown id the Vector is null.
		 */
		public Enumeration getKeys(String id)
		{
			Vector v = (Vector)ids.get(id);
			// sorry for breaking last law of demeter
			return v.elements(); 
		}
		private static String lastFileRead = null;
		private static final String RULES_FILE_NAME = "MessageFilter.properties";
	}


	// here for debugging
	public static void main(String[] args) throws Exception
	{
		MessageFilter messageFilter = new MessageFilter();
		messageFilter.load("logHandling.properties");

		String line0 = "This line should not be altered";
		System.out.println(messageFilter.filter("TEST001", line0));

		String line1 = "jane does password=fredbloggs";
		System.out.println(messageFilter.filter("TEST001", line1));

		String line2 = "jane does password=fredbloggs";
		System.out.println(messageFilter.filter("TEST002", line2));

		String line3 = "blahblahPASSWD;6;SECRET;blahblah";
		System.out.println(messageFilter.filter("TEST003", line3));
		System.out.println(messageFilter.filter("TEST004", line3));

		String line4 = "blahblahPASSWD;8;QWERTYUI;blahblah";
		System.out.println(messageFilter.filter("TEST004", line4));
		
		String line5 = "GMIProxy request : operation=getCustomerDetails&service=com.btexact.cisp.api.CispApiEJB&bindingStyle=document-literal&typeNamespace=com.btexact.cisp.api.CispApiEJBtype%2F&/getCustomerDetails/requestHeader/pck=PCK%3C01069DirectDebit12345US12345678902001071912345678ABCDEFGHIJKLMNOP&/getCustomerDetails/requestHeader/callerid=callerid&/getCustomerDetails/emailName=hello&/getCustomerDetails/password=findthis&";
		System.out.println(messageFilter.filter("TEST005", line5));
		
		String line6 = "<emailName>usr00000000001</emailName><password>pass1234</password></getCustomerDetails></theGMIProxyRequest>";
		System.out.println(messageFilter.filter("STAA_00997", line6));
	}
}
