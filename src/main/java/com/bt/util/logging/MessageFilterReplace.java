package com.bt.util.logging;

import java.util.StringTokenizer;

/**
 * This class implements a very simple message filter that replaces
 * every occurrence of a text with another text.
 */
public class MessageFilterReplace implements IMessageFilter
{  
	// the text to replace and the replacement text
	private String target = "";
	private String characters = "";
	
	/**
	 * the constructor is empty because there should not	
	 * be any need to get an instance of this object before
	 * it is initialised.	
	 */
	
	public void init(StringTokenizer params)
	{
		// Without a second token the replacement stays empty, so the target is deleted.
		if (params.hasMoreTokens()) target = params.nextToken();
		if (params.hasMoreTokens()) characters = params.nextToken();
	}
	
	public String filter(String input)
	{
		// an empty target would match forever
		if( target.length() < 1 ) return input;
		int pos = 0;
		while (-1 != (pos = input.indexOf( target, pos )))
		{
			input = input.substring(0, pos) + characters +
				input.substring(pos+target.length());
			// Searching resumes after the inserted text, so a replacement that contains the target
			// does not loop.
			pos += characters.length();
		}
		return input;
	}
	
}
