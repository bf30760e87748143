package com.bt.util.logging;

import java.io.Serializable;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

/**
* Class to contain PCK, this is responsible for storing and printing
* User/System/Location/Sequence values which go in to make the PCK.
* 
* <p>
* <b>PCK Summary</b>
* 
* <pre>
* 	<ul>
* 	<li>Version 0 - original PCK: colon separated userid, systemid, location id and sequence fields</li>
* 	<li>Version 1 - fixed length fields preceded by the PCKTAG PCK&lt;01069</li>
* 	<li>Version 2 - length is 69, fixed length fields preceded by the PCKTAG PCK002069</li>
* 	</ul>
* </pre>
* </p>
* <p>
* <b>PCK programming guidelines</b>
* 
* <pre>
* 	<ul>
* 	<li>System, User, Sequence and Location fields are truncated to 16,12,16,16 characters</li>
* 	<li>The tag will either be the empty string for version0 of the PCK, if the string starts with PCK&lt;01069 then it is version 1, if starts PCK002069 then version 2</li>
* 	<li>Constructors allow tag values to be set, if a 4-arg constructor is used then the tag is PCK002069</li>
* 	</ul>
* </pre>
* </p>
*/

public class PCK implements Serializable {

    /** This is the old style of PCK for backwards compatibility */
    public static final String PCKTAG_V0 = "";

    /** Original fixed length version of PCK */
    public static final String PCKTAG_V1 = "PCK<01069";

    /**
     * This has fixed lengths for all fields
     */
    public static final String PCKTAG_V2 = "PCK002069";

    /**
     * V1 layout: 9-character tag plus fields of 16 + 12 + 16 + 16 = 60 characters gives 69, the
     * "069" at the end of the tag. Changing a width breaks parsing of existing strings.
     */
    public static final int PCKTAG_V1_SYSLEN = 16;
    public static final int PCKTAG_V1_USRLEN = 12;
    public static final int PCKTAG_V1_SEQLEN = 16;
    public static final int PCKTAG_V1_LOCLEN = 16;

    /**
     * V2 uses the same widths as V1, so a V2 string is also exactly 9 + 60 = 69 characters long.
     */
    public static final int PCKTAG_V2_SYSLEN = 16;
    public static final int PCKTAG_V2_USRLEN = 12;
    public static final int PCKTAG_V2_SEQLEN = 16;
    public static final int PCKTAG_V2_LOCLEN = 16;

    /**
     * Set only when a V1 or V2 string of exactly 69 characters was parsed. toString then returns
     * it unchanged. In every other case it is null and toString builds the text from the fields.
     */
    private String pckString = null;

    /** User Id (or Product Id when vanilla logging) with associated PCKTAG */
    private String userId;

    /** System Id or Message Trigger id with associated PCKTAG */
    private String systemId;

    /** Location Id within a system or Disambiguator for multiple triggers with associated PCKTAG */
    private String locationId;

    /** Sequence number of the PCK */
    private String sequence;

    /** Version of the input string with number of valid values, the field order etc */
    private String pckTag = PCKTAG_V2;

    /** Constructor Default */
    public PCK() {
        /* EMPTY */
    }

    /**
    * Constructor
    *
    * @param aPckString PCK string
    *
    */
    public PCK(String aPckString) {

        // Keep the string as given
        pckString = aPckString;

        // if we have a PCKTAG_V1 style of PCK string then process
        if (aPckString.startsWith(PCKTAG_V1)) {

            // lengths compared in advance of parsing
            int STARTSYSSTRING = PCKTAG_V1.length();
            // Field offsets after the 9-character tag: system 9-25, user 25-37, sequence 37-53,
            // location 53-69. The order in the string is system, user, sequence, location, not the
            // constructor's argument order.
            int ENDSYSSTRING = STARTSYSSTRING + PCKTAG_V1_SYSLEN;
            int STARTUSRSTRING = ENDSYSSTRING;
            int ENDUSRSTRING = STARTUSRSTRING + PCKTAG_V1_USRLEN;
            int STARTSEQSTRING = ENDUSRSTRING;
            int ENDSEQSTRING = STARTSEQSTRING + PCKTAG_V1_SEQLEN;
            int STARTLOCSTRING = ENDSEQSTRING;
            int ENDLOCSTRING = STARTLOCSTRING + PCKTAG_V1_LOCLEN;
            // The length must be exactly 69. Any other length leaves all fields null, but the tag
            // is still recorded as V1.
            if (aPckString.length() == ENDLOCSTRING) {

                // trim removes the blank padding that toString adds, so values come back without
                // trailing spaces. Leading spaces are removed too.
                systemId = aPckString.substring(STARTSYSSTRING, ENDSYSSTRING).trim();
                userId = aPckString.substring(STARTUSRSTRING, ENDUSRSTRING).trim();
                sequence = aPckString.substring(STARTSEQSTRING, ENDSEQSTRING).trim();
                locationId = aPckString.substring(STARTLOCSTRING, ENDLOCSTRING).trim();
            } else {

                // failed to parse, take null field values
                userId = null;
                systemId = null;
                locationId = null;
                sequence = null;
                // With pckString cleared, toString rebuilds the text from the null fields rather
                // than echoing the input.
                pckString = null; // unknown input string format
            }
            // set tag to correct value
            pckTag = PCKTAG_V1;
        } else if (aPckString.startsWith(PCKTAG_V2)) {

            // lengths compared in advance of parsing
            int STARTSYSSTRING = PCKTAG_V2.length();
            // The offsets are the same as for V1: system 9-25, user 25-37, sequence 37-53,
            // location 53-69.
            int ENDSYSSTRING = STARTSYSSTRING + PCKTAG_V2_SYSLEN;
            int STARTUSRSTRING = ENDSYSSTRING;
            int ENDUSRSTRING = STARTUSRSTRING + PCKTAG_V2_USRLEN;;
            int STARTSEQSTRING = ENDUSRSTRING;
            int ENDSEQSTRING = STARTSEQSTRING + PCKTAG_V2_SEQLEN;
            int STARTLOCSTRING = ENDSEQSTRING;
            int ENDLOCSTRING = STARTLOCSTRING + PCKTAG_V2_LOCLEN;
            if (aPckString.length() == ENDLOCSTRING) {

                systemId = aPckString.substring(STARTSYSSTRING, ENDSYSSTRING).trim();
                userId = aPckString.substring(STARTUSRSTRING, ENDUSRSTRING).trim();
                sequence = aPckString.substring(STARTSEQSTRING, ENDSEQSTRING).trim();
                locationId = aPckString.substring(STARTLOCSTRING, ENDLOCSTRING).trim();;
            } else {

                // failed to parse, take null field values
                userId = null;
                systemId = null;
                locationId = null;
                sequence = null;
                pckString = null; // unknown input string format
            }
            // set tag to correct value
            pckTag = PCKTAG_V2;
        } else {

            // ###########################################################
            //       Older Vanilla PCK string parsing
            // ###########################################################
            //
            StringTokenizer st = new StringTokenizer(aPckString, ":");

            // The following tests for size compatibility.
            if (st.countTokens() != 4) {
                // A string without a recognised tag needs exactly four tokens. With any other
                // count all fields are null.
                userId = null;
                systemId = null;
                locationId = null;
                sequence = null;
            } else {
                // StringTokenizer treats a run of ':' as one delimiter. So both "u:s:l:q" and the
                // "u::s::l::q" written by toString give four tokens. An empty field is dropped, so
                // "u::l:q" has three tokens and is rejected.
                userId = st.nextToken();
                systemId = st.nextToken();
                locationId = st.nextToken();
                sequence = st.nextToken();
            }

            // The untagged form never keeps its input, so toString always rebuilds it with "::"
            // separators.
            pckString = null;
            // this is the old style of PCK without a PCKTAG
            pckTag = PCKTAG_V0;

        }
    }

    /** 
    * Constructor with numeric sequence, the tag is PCKTAG_V2
    *
    * @param aUserId A user identifier.
    * @param aSystemId A system identifier.
    * @param aLocationId A location identifier
    * @param aSeq Numeric sequence, e.g. 123456-999999999
    */
    public PCK(String aUserId, String aSystemId, String aLocationId, long aSeq) {
           this(aUserId, aSystemId, aLocationId, aSeq, PCKTAG_V2);
    }

    /**
     * Constructor - use if have a sequence and want a non-standard tag at same time
     * @param aUserId
     * @param aSystemId
     * @param aLocationId
     * @param aSeq
     * @param aTag
     */
    public PCK(
            String aUserId,
            String aSystemId,
            String aLocationId,
            long aSeq,
            String aTag) {

        // Values are stored as given, without truncation or padding. They are cut to field width
        // only in toString for V1 and V2.
        userId = aUserId;
        systemId = aSystemId;
        locationId = aLocationId;
        // A negative sequence keeps its '-' sign, e.g. -5 becomes "-5".
        sequence = Long.toString(aSeq);
        // Any tag is accepted. toString recognises only exact PCKTAG_V1 and PCKTAG_V2 and writes
        // the colon form for anything else. The header getters return null unless the tag has 9
        // characters.
        pckTag = aTag;
    }

    /** 
    * Constructor with alphanumeric sequence, the tag is PCKTAG_V2
    *
    * @param aUserId A user identifier.
    * @param aSystemId A system identifier.
    * @param aLocationId A location identifier
    * @param aSeq An alphanumeric sequence, e.g. ABC001-ABC999
    */
    public PCK(String aUserId, String aSystemId, String aLocationId, String aSeq) {
        this(aUserId, aSystemId, aLocationId, aSeq, PCKTAG_V2);
    }

    /** 
    * Constructor - use if have a sequence and want a non-standard tag at same time
    * @param aUserId
    * @param aSystemId
    * @param aLocationId
    * @param aSeq
    * @param aTag
    */
    public PCK(
            String aUserId,
            String aSystemId,
            String aLocationId,
            String aSeq,
            String aTag) {

        userId = aUserId;
        systemId = aSystemId;
        locationId = aLocationId;
        sequence = aSeq;
        pckTag = aTag;
    }

    /** @deprecated equivalent to getUserId() */
    public String getUserID() {
        return userId;
    }

    /** @return The userId part of the PCK.*/
    public String getUserId() {
        return userId;
    }

    /** @return The systemId part of the PCK.*/
    public String getSystemId() {
        return systemId;
    }

    /** @return The locationId part of the PCK.*/
    public String getLocationId() {
        return locationId;
    }

    /** 
     * Get the sequence as held
     * @return The sequence part of the PCK as a string.
     */
    public String getSequenceString() {
           return sequence;
    }


    /** Get the sequence number
     * @return The sequence part of the PCK as a number, or 0 when it is not numeric.
     */
    public long getSequence() {

        // Long.parseLong also throws NumberFormatException for null. So a null, alphanumeric
        // ("ABC123") or overlong sequence gives 0, the same as a real zero.
        long result = 0;
        try {
            result = Long.parseLong(sequence);
        } catch (NumberFormatException e) {
               result = 0l;
        }
        return result;

    }

    /** @return the header string
     */
    public String getHeader() {
        return pckTag;
    }

    /**
     * @return The PCK tag eye catcher, e.g. "PCK<" or "PCK0", or null when the tag is not 9 characters
     */
    public String getHeaderEyeCatcher() {

        // Tag layout is 4-character eye catcher, 2-digit version, 3-digit length. "PCK002069"
        // splits as "PCK0", "02", "069". The empty V0 tag gives null from all three getters.
        if (pckTag.length() == 9)
            return pckTag.substring(0, 4);
        else
            return null;
    }

    /**
     * @return The PCK tag version, e.g. "01" or "02", or null when the tag is not 9 characters
     */
    public String getHeaderVersion() {
        if (pckTag.length() == 9)
            return pckTag.substring(4, 6);
        else
            return null;
    }

    /**
     * @return The PCK tag length, e.g. "069", or null when the tag is not 9 characters
     */
    public String getHeaderLength() {
        if (pckTag.length() == 9)
            return pckTag.substring(6, 9);
        else
            return null;
    }

    /**
    * This is to return a string in an attempt to conform to 
    * XML Log format.
    *
    * @return XML PCK fragment of the log.
    */
    public String getXMLLogFormat() {

        // Field values are appended as they are. A null field appears as the text null.
        StringBuffer l = new StringBuffer();

        // START PCK TAG
        //
        l.append("<PCK>");

        // USER ID
        //
        l.append("<USR>" + userId + "</USR>");

        // SYSTEM ID
        //
        l.append("<SYS>" + systemId + "</SYS>");

        // LOCATION ID
        //
        l.append("<LOC>" + locationId + "</LOC>");

        // SEQUENCE ID
        //
        l.append("<SEQ>" + sequence + "</SEQ>");

        // END PCK TAG
        //
        l.append("</PCK>");

        return l.toString();
    }

    /** @return String parsable into PCK using PCK(String aPckString) constructor.
    * The format depends on the PCKTAG: fixed length padded fields for PCKTAG_V1 and PCKTAG_V2,
    * "user::system::location::sequence" otherwise.
    */
    public String toString() {

        // A parsed V1 or V2 string round-trips exactly, including any padding it had.
        if (null != pckString)
            return pckString;

        // Each fixed field is padded by appending 16 blanks (the widest field) and cutting to
        // width. A 7-character user id in the 12-wide field gets 5 trailing spaces. A 20-character
        // system id keeps only its first 16 characters. A null field is written as "null" plus
        // padding. The result is always 69 characters.
        StringBuffer l = new StringBuffer();

        // if we are looking at old style version 1 PCK
        if (pckTag.equals(PCKTAG_V1)) {
            // blank string
            String blanks = "                ";

            // START VERSION 1 TAG
            //
            l.append(PCKTAG_V1);

            // SYSTEM ID PADDING
            l.append(new String(systemId + blanks).substring(0, PCKTAG_V1_SYSLEN));

            // USER ID PADDING
            l.append(new String(userId + blanks).substring(0, PCKTAG_V1_USRLEN));

            // SEQUENCE ID PADDING
            l.append(new String(sequence + blanks).substring(0, PCKTAG_V1_SEQLEN));

            // LOCATION ID PADDING
            l.append(new String(locationId + blanks).substring(0, PCKTAG_V1_LOCLEN));

        } else if (pckTag.equals(PCKTAG_V2)) {
            // blank string
            String blanks = "                ";

            // START VERSION 2 TAG
            //
            l.append(PCKTAG_V2);

            // SYSTEM ID PADDING
            l.append(new String(systemId + blanks).substring(0, PCKTAG_V2_SYSLEN));

            // USER ID PADDING
            l.append(new String(userId + blanks).substring(0, PCKTAG_V2_USRLEN));

            // SEQUENCE ID PADDING
            l.append(new String(sequence + blanks).substring(0, PCKTAG_V2_SEQLEN));

            // LOCATION ID PADDING
            l.append(new String(locationId + blanks).substring(0, PCKTAG_V2_LOCLEN));
        } else {

            // ###########################################################
            //       Older string building VANILLA 
            // ###########################################################
            //
            // USER ID
            //
            l.append(userId + "::");

            // SYSTEM ID
            //
            l.append(systemId + "::");

            // LOCATION ID
            //
            l.append(locationId + "::");

            // SEQUENCE ID
            //
            l.append(sequence);
        }

        return l.toString();
    }

    /**
     * Helper for main: prints every form of the PCK.
     */
    private static void displayPCK(PCK pck) {
        System.out.println(pck.getXMLLogFormat());
        System.out.println(pck.toString());
        System.out.println("sequence: " + pck.getSequence());
        System.out.println("sequence(string): " + pck.getSequenceString());
        System.out.println("==================================================================");
    }

    /**
     * generate sequence string to be passed to constructor
     */
    public static String generateSequenceString() {
            // the sequence is the last ten digits of the current time followed by
            // the last six characters of a random number

            // generate random number for flow sequence
            Random randomSuffix = new Random();

            // takes last six digits returned (including minus sign if present)
            //
            String seq1 = new String("" + randomSuffix.nextInt());

            // takes last ten digits returned from epoch time
            //
            String seq2 = new String("" + new Date().getTime());
            // Keeps the last ten digits of the millisecond clock. The value must have at least ten
            // digits or substring throws.
            seq2 = seq2.substring(seq2.length() - 10, seq2.length());

            // pad so that there are always at least 6 characters
            if (seq1.length() < 6) {
            // nextInt may be negative or short. Prefixing five zeros guarantees at least six
            // characters: 42 becomes "000042" and -42 becomes "000-42". The result is 10 + 6 = 16
            // characters, the sequence field width. A '-' in it makes getSequence return 0.
            seq1 = "00000" + seq1;
            }
                // extract the last 6 characters
                //
               seq1 = seq1.substring(seq1.length() - 6, seq1.length());

                // concat the two
               return (seq2 + seq1);
    }

    /**
    * main routine for adhoc testing
    */
    public static void main(String[] args) throws Exception {

        // VERSION 1 TAG
        //--------------------------------------------------------------
        String s = "PCK<01069a.example SS01ND1234567890200107190000223344usr0002 im011111";
        System.out.println(s);
        // The input is exactly 69 characters, so the fields are split by position.
        PCK p = new PCK(s);
        displayPCK(p);
        //--------------------------------------------------------------
        //
        // VERSION 2 TAG
        //--------------------------------------------------------------
        s = "PCK002069a.example SS01ND1234567890200107190000223344usr0002 im011111";
        System.out.println(s);
        p = new PCK(s);
        displayPCK(p);
        //--------------------------------------------------------------
        //
        //Ex: Constructor construction from alphanumeric sequence
        p = new PCK("usr0001", "DemoPC", "ZZ99 9ZZ", "123456");
        displayPCK(p);
        //
        //Ex: Constructor construction from long sequence
        p = new PCK("usr0001", "DemoPC", "ZZ99 9ZZ", (long) 123456);
        displayPCK(p);
        //
        //Ex: Constructor construction from alphanumeric sequence
        p = new PCK("usr0001", "DemoPC", "ZZ99 9ZZ", "ABC123");
        displayPCK(p);
        // PCK Constructor :: old style colon separated string, i.e no PCK<...> tag on
        s = "usr0001:DemoPC:ZZ99 9ZZ:123456";
        System.out.println(s);
        // Four colon-separated tokens. toString prints this back with "::" separators.
        p = new PCK(s);
        displayPCK(p);
        // PCK Constructor :: version 1 tag on the front.
        s = "PCK<01069a.example         usr0003    123                usr05       ";
        System.out.println(s);
        p = new PCK(s);
        displayPCK(p);
    }
}
