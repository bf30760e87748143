/*
 * Formats log records as XML text with un-prefixed elements and writes them through the text file
 * driver under an XML charset name. buildLogString appends each field in a fixed order, remapping
 * some categories, expanding or substituting the PCK block, and adding ARM start or end markers
 * for certain categories. XMLEscape performs the escaping through a lookup table that the static
 * initializer fills at class load with XML meta-character entities and markers for illegal control
 * characters. main times that escaping on a fixed string.
 */
package com.bt.util.logging;

import java.util.Date;

public class XMLFileLogDriver extends TextFileLogDriver
{
	/**
	 * Used when the message has no PCK string, so every record still carries a PCK element with
	 * empty children.
	 */
	private final static String PCKDummy = "<PCK><USR></USR><SYS></SYS><LOC></LOC><SEQ></SEQ></PCK>";
	private final static String XMLHead = "<RECORD>";
	/**
	 * Resolved once at class load: the "dotNet" property set to "true" selects "UTF8", and any
	 * other value selects "UTF-8". The constructor passes this name to the superclass.
	 */
	private static String xmlCharsetName = ((LoggingFrameworkProperties.get("dotNet","false")).equals("true") ? "UTF8" : "UTF-8" ) ;

	public XMLFileLogDriver()
	{
		super(XMLFileLogDriver.xmlCharsetName);
	}

	public String buildLogString(LogEntry anEntry, ILogMessage logMessage)
	{
    	StringBuffer l = new StringBuffer();
    	String epoch = logMessage.getEpoch();
		Date now = dateFromEpoch(epoch);

    	l.append(XMLHead);
    	l.append("<API_VER>" + XMLEscape(logMessage.getAPIName()) + " " + LoggingFramework.VERSION + "</API_VER>");
		l.append("<DATE>" + formatDateYYYYMMDD(now) + "</DATE>");
		l.append("<TIME>" + formatTimeHHMMSSMMM(now) + "</TIME>");
		l.append("<HOST>" + XMLEscape(logMessage.getMachineName()) + "</HOST>");
		l.append("<IP>" + XMLEscape(logMessage.getServerAddress()) + "</IP>");
		l.append("<PORT>" + XMLEscape(logMessage.getServerPort()) + "</PORT>");
		l.append("<SERVER>" + XMLEscape(logMessage.getServerName()) + "</SERVER>");
		l.append("<MESSAGEID>" + XMLEscape(logMessage.getUMI()) + "</MESSAGEID>");
		l.append("<LOCATION>");
		l.append(XMLEscape(logMessage.getLocation()));
		l.append("</LOCATION>");
		l.append("<CATEGORY>");

		// PS and PE entries are written under the ids of PSI and PEI, and those ids are appended
		// without escaping.
		if (anEntry.getCategory() == LogCategory.PS)
			l.append(LogCategory.PSI.getId());
		else if (anEntry.getCategory() == LogCategory.PE)
			l.append(LogCategory.PEI.getId());
		else
			l.append(XMLEscape(anEntry.getCategory().getId()));

		l.append("</CATEGORY>");
		l.append("<SEVERITY>" + anEntry.getSeverity().toString() + "</SEVERITY>");

		//PCK section
		String pckStr = logMessage.getPCK();

		// String.valueOf turns a null PCK part into the text "null" rather than an empty element.
		if (pckStr!=null)
		{
			PCK pck = new PCK(pckStr);

			l.append("<PCK><USR>");
			l.append(XMLEscape(String.valueOf(pck.getUserId())));
			l.append("</USR><SYS>");
			l.append(XMLEscape(String.valueOf(pck.getSystemId())));
			l.append("</SYS><LOC>");
			l.append(XMLEscape(String.valueOf(pck.getLocationId())));
			l.append("</LOC><SEQ>");
			l.append(XMLEscape(String.valueOf(pck.getSequenceString())));
			l.append("</SEQ></PCK>");
		}
		else
			l.append(PCKDummy);


		// Start the Element text
		l.append("<TEXT>");
		// Failed is tested before aborted here. When either flag is set, the entry and message
		// texts are dropped and only the status marker is written.
		if (logMessage.isFailed())
			l.append("TRANS_STATUS=FAILED;");
		else if (logMessage.isAborted())
			l.append("TRANS_STATUS=ABORTED;");
		else
		{
			String text1 = anEntry.getMessage();
			if (text1 != null && text1.equals(""))
				text1 = null;
			String text2 = logMessage.getText();
			if (text2 != null && text2.equals(""))
				text2 = null;

			if (text1 != null)
			{
				l.append(XMLEscape(text1));
			}
			if (text1 != null && text2 != null)
			   l.append(" : ");
			if (text2 != null)
				l.append(XMLEscape(text2));
		}

		// Close the Element text
	    l.append("</TEXT>");

		// A null caller ID is written as the literal text "null".
		l.append("<CALLER_ID>" + XMLEscape(String.valueOf(logMessage.getCallerID())) + "</CALLER_ID>");

		//ARM marking
		if (anEntry.getCategory() == LogCategory.PSI || anEntry.getCategory() == LogCategory.PSO || anEntry.getCategory() == LogCategory.PS)
			//Start marking
			l.append("<ARM_START>" + epoch + "000</ARM_START>");
		else if (anEntry.getCategory() == LogCategory.PEI || anEntry.getCategory() == LogCategory.PEO || anEntry.getCategory() == LogCategory.PE)
			//End marking
			l.append("<ARM_END>" + epoch + "000</ARM_END>");

		//Terminate the record
		l.append("</RECORD>");

		return l.toString();
	}

    // Replaces XML meta characters and illegal control characters; returns s itself if nothing needs escaping
    protected static String XMLEscape(String s) {
        // Scans once, with pos marking the start of the run not yet copied. The buffer is created
        // at the first character that needs replacing, so input with nothing to escape is returned
        // as the same instance: "a<b" gives "a&lt;b", while "ab" returns s itself.
        if (s == null) return s;
        char [] ca = s.toCharArray();
        int pos = 0;
        StringBuffer buff = null;
        for (int i = 0, lca = ca.length; i < lca; i++) {
            int ch = ca[i];
            // Characters at or beyond the table length (63, one past '>') are never replaced, so
            // non-ASCII text passes through unchanged.
            if (ch < vEscapedMetaCharsVectorLength && vEscapedMetaCharsVector[ch] != null) {
                if (pos == 0) buff = new StringBuffer();
                buff.append(ca, pos, i - pos);
                buff.append(vEscapedMetaCharsVector[ch]);
                pos = i + 1;
            }
        }
        if (pos == 0) return s;
        buff.append(ca, pos, ca.length - pos);
        return buff.toString();
    }

    /**
     * Index i of this array is the replacement for character i of vMetaChars, so the two must stay
     * in the same order.
     */
    private final static String [] vEscapedMetaChars = new String [] {
        "&amp;", "&lt;", "&gt;", "&apos;", "&quot;"
    };

    private final static String vMetaChars = "&<>\'\"";

	//Map XML meta characters to their escaped forms
    private final static String [] vEscapedMetaCharsVector;
    private final static int vEscapedMetaCharsVectorLength;
    static {
        char [] chars = vMetaChars.toCharArray();
        // Starting at 31 guarantees that the table covers all control characters 0 to 31, whatever
        // the meta characters are.
        int max = 31;


        for (int i = 0; i < chars.length; i++)
            if (chars[i] > max)
                max = chars[i];
        vEscapedMetaCharsVectorLength = max + 1;
        vEscapedMetaCharsVector = new String[vEscapedMetaCharsVectorLength];
        for (int i = 0; i < chars.length; i++)
            vEscapedMetaCharsVector[chars[i]] = vEscapedMetaChars[i];
        // look for illegal XML characters
        for (int i = 0; i < 32; i++) {
            // tab 0x09, LF 0x0A and CR 0x0D are legal
            if (i == 9 || i == 10 || i == 13) continue;
            // Each remaining control character becomes a readable marker, so 0x01 becomes
            // "[Illegal XML character 0x01]" and 0x1F becomes "[Illegal XML character 0x1F]".
            vEscapedMetaCharsVector[i] = "[Illegal XML character 0x" + (i<16?"0":"")
                                         + Integer.toString(i, 16).toUpperCase() + "]";
        }
    }

    /**
     * Escapes a fixed mixed string one million times and prints the last result along with the
     * elapsed milliseconds.
     */
    public static void main(String args[])
    {
    	String s1 = "\u00ac!\"\u00a3$%^&*()_+`1234567890-=QWERTYUIOP{}qwertyuiop[]ASDFGHJKL:@~asdfghjkl;\'#|ZXCVBNM<>?\\zxcvbnm,./";
    	String s2 = null;

    	long t1 = System.currentTimeMillis();
    	for (int i=0;i<1000000;i++)
    	{
    		s2 = XMLEscape(s1);
    	}
    	long t2 = System.currentTimeMillis();

    	System.out.println("s2=" + s2 + ", time=" + (t2-t1) + " millisecs.");
    }
}
