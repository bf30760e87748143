package com.bt.util.logging;

import java.util.StringTokenizer;

/**
 * Replaces everything between the keyword and the next end marker with one replacement character
 * per character replaced.
 */
public class MessageFilterReplaceAfterKeywordUntil implements IMessageFilter
{  
	// the keyword, the text that ends the replaced part and
	// the replacement character
	private String target = "";
	private String until = "";
	private String character = "X";
	/**
	 * the constructor is empty because there should not	
	 * be any need to get an instance of this object before
	 * it is initialised.	
	 */
	
	public void init(StringTokenizer params)
	{
		if (params.hasMoreTokens()) target = params.nextToken();
		if (params.hasMoreTokens()) until = params.nextToken();
		if (params.hasMoreTokens()) character = params.nextToken();
	}
	
	public String filter(String input)
	{
		// an empty target would match forever
		if( target.length() < 1 ) return input;
		int pos = 0;
		while (-1 != (pos = input.indexOf( target, pos ))) // skip to pos at start of target (if target exists)
		{
			int endOfTarget = pos+target.length();
			// An empty end marker is found right at endOfTarget, so nothing is replaced.
			int untilPos = input.indexOf( until, endOfTarget );
			// without an end marker the rest of the text is replaced
			if( untilPos == -1 ) untilPos = input.length();
			String obscure = "";
			for( int i = 0 ; i < untilPos- endOfTarget ; i++ )
			{
				obscure += character;
			}
			// Example: target "<password>", until "<", "X" turns "pass1234" into "XXXXXXXX".
			input = input.substring(0, pos+target.length()) + obscure +
				input.substring(untilPos);
			pos += (target.length()+obscure.length());
		}
		return input;
	}
}
