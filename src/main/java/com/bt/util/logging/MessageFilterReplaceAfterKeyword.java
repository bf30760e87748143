package com.bt.util.logging;

import java.util.StringTokenizer;

/**
 * Keeps the keyword and overwrites the next length characters with length copies of the
 * replacement character.
 */
public class MessageFilterReplaceAfterKeyword implements IMessageFilter
{  
	// the text to replace, the number of characters to replace and
	// the replacement character
	private String target = "";
	private int length = 0;
	private String character = "X";
	private String obscure = "";
	/**
	 * the constructor is empty because there should not	
	 * be any need to get an instance of this object before
	 * it is initialised.	
	 */
	
	public void init(StringTokenizer params)
	{
		if (params.hasMoreTokens()) target = params.nextToken();
		if (params.hasMoreTokens()) {
			String temp = params.nextToken();
			try {
				// A length that is not a number gives 0, which makes the filter leave the text
				// unchanged.
				length = Integer.parseInt(temp);
			} catch(Exception e) {
				length = 0;
			}
		}
		if (params.hasMoreTokens()) character = params.nextToken();

		for (int i=0; i<length; i++)
		{
			obscure += character;
		}
		
	}
	
	public String filter(String input)
	{
		// an empty target would match forever
		if( target.length() < 1 ) return input;
		int pos = 0;
		while (-1 != (pos = input.indexOf( target, pos ))) // skip to pos at start of target (if target exists)
		{
			// the text after the keyword may be shorter than length
			int end = Math.min(input.length(), pos+target.length()+length);
			// Example: target "PASSWD;", length 6, "X" turns "PASSWD;SECRET;" into
			// "PASSWD;XXXXXX;".
			input = input.substring(0, pos+target.length()) + obscure +
				input.substring(end);

			pos += target.length()+length;
		}
		return input;
	}
}
