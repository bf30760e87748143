package com.bt.util.logging;

public class JavaURLEncoder {
	/**
	 * Bytes are signed, so adding 128 maps -128..127 onto 0..255; for example 'a' (97) sits at
	 * 225.
	 */
	static boolean[] dontNeedEncoding = new boolean[256];	// indexed by byte value + 128; true if not to be encoded
	
	static {
		int i;
		for(i=0; i<256; i++) {
			dontNeedEncoding[i] = false;
		}
		for(i='a'; i<='z'; i++) {
			dontNeedEncoding[i+128] = true;
    	}
		for(i='A'; i<='Z'; i++) {
			dontNeedEncoding[i+128] = true;
    	}
		for(i='0'; i<='9'; i++) {
			dontNeedEncoding[i+128] = true; 
		}
    	dontNeedEncoding[' '+128] = true; // space is written as '+'
    	dontNeedEncoding['-'+128] = true;
		dontNeedEncoding['_'+128] = true;
		dontNeedEncoding['.'+128] = true;
		dontNeedEncoding['*'+128] = true;
	}

	final static int caseDiff = ('a' - 'A');

    private JavaURLEncoder() {} 

    /**
     * Translates bytes into x-www-form-urlencoded format, using upper case hex digits.
     * Spaces in the given array are replaced by '+'.
     */
	public static String encode(byte[] b) {
		StringBuffer out = new StringBuffer(b.length*3);
		char ch;
		for(int i=0; i<b.length; i++) {
			if(dontNeedEncoding[b[i]+128]) {
				// This writes '+' back into the caller's array, so the input bytes are changed.
				if(b[i] == ' ') b[i] = '+';
				out.append((char)b[i]);
			}
			else {
				out.append('%');
				// Shift and mask give 0..15 even for negative bytes, so -1 (0xFF) encodes as
				// "%FF".
				ch = Character.forDigit((b[i]>>4) & 0xF, 16);
				// forDigit returns lower case letters; subtracting caseDiff makes them upper case.
				if(Character.isLetter(ch)) ch -= caseDiff; 
				out.append(ch);
				ch = Character.forDigit(b[i] & 0xF, 16);
				if(Character.isLetter(ch)) ch -= caseDiff;
				out.append(ch);
			}
		}
		return out.toString();
	}
}
