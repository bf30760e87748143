package com.bt.util.logging;

import java.util.StringTokenizer;

/**
 * Masks type-length-value text such as "PASSWD;6;SECRET;", keeping the type and length: that one
 * becomes "PASSWD;6;XXXXXX;".
 */
public class MessageFilterReplaceTLV implements IMessageFilter
{  
	// the keyword and the replacement character
	private String target = "";
	private String character = "X";
	/**
	 * the constructor is empty because there should not	
	 * be any need to get an instance of this object before
	 * it is initialised.	
	 */
	
	public void init(StringTokenizer params)
	{
		if (params.hasMoreTokens()) target = params.nextToken();
		if (params.hasMoreTokens()) character = params.nextToken();
	}
	
	public String filter(String input)
	{
		if( target.length() < 1 ) return input; 
		
		int pos = 0;
		while (-1 != (pos = input.indexOf( target, pos ))) // skip to pos at start of target (if target exists)
		{
			//look for ';' after target to say start of length number
			int endOfTarget = pos+target.length();
			// Skips the single separator after the keyword, whatever character it is.
			endOfTarget ++;
			int length = 0;
			int endOfLength = input.indexOf( ";", endOfTarget );
			// not a type-length-value entry
			if( endOfLength == -1 ) break;
			String lenStr = input.substring( endOfTarget, endOfLength );
			try
			{
				// A length that is not a number gives 0, which leaves the value unchanged.
				length = Integer.parseInt(lenStr);
			}
			catch( Exception e )
			{
				length = 0;
			}
			// a value cut short keeps only what is left of the input
			if( length > input.length() - endOfLength - 1 ) length = input.length() - endOfLength - 1;
			String obscure = "";
			for( int i = 0 ; i < length ; i++ )
			{
				obscure += character;
			}
			// keep the type and length, replace only the value
			int endOfFirst = pos+target.length() + 1 + lenStr.length() + 1;
			input = input.substring(0, endOfFirst) + obscure +
				input.substring(endOfFirst+length);
			// Resumes after the masked value.
			pos = endOfFirst + length;
		}
		return input;
	}
}
