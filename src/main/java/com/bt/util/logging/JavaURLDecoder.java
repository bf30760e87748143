package com.bt.util.logging;

import java.io.ByteArrayOutputStream;

public class JavaURLDecoder {

    private JavaURLDecoder() {}

    /**
     * Translates x-www-form-urlencoded text back into the bytes that
     * {@link JavaURLEncoder#encode(byte[])} was given: '+' becomes a space and
     * '%HH' the byte HH.
     */
	public static byte[] decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if(c == '+') {
				out.write(' ');
			}
			else if(c == '%') {
				// The two hex digits after '%' become one byte, e.g. "%2F" gives 0x2F. A '%' near
				// the end throws StringIndexOutOfBoundsException, and bad hex throws
				// NumberFormatException.
				out.write(Integer.parseInt(s.substring(i+1, i+3), 16));
				i += 2;
			}
			else {
				// Only the low byte of the char is written, so only single-byte characters come
				// back unchanged.
				out.write(c);
			}
		}
		return out.toByteArray();
	}
}
