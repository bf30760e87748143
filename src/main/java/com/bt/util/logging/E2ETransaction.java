/*
 * Keeps an end-to-end transaction context as a map of name/value pairs (the workstrings), parses
 * it from an inbound comma-separated E2EData string, rewrites it as a component moves through
 * inbound, outbound, proxy and timing-period calls, and writes it back out both for downstream
 * systems and for every log record. Construction parses the data, fills in PCK and business-key
 * defaults and builds a thread-ID stack of numbered entries. Inside
 * startInboundCall/endInboundCall, at most one startOutboundCall/endOutboundCall or
 * startProxyMessage/endProxyMessage pair may be open at a time, and toString is called between
 * them to get the value to send. Slaves made by createSlave copy the master's inbound state and
 * forward their shared counters, flags and business-key updates to the master. An instance can be
 * saved to and restored from a compact string, which also backs Java serialisation, and every
 * reported problem goes through handleError, which logs it and, in strict mode, throws.
 */
package com.bt.util.logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

//------------------------------------------------------------------------------
//
// PURPOSE:
//  Implement support functions for end to end transaction data
//
//------------------------------------------------------------------------------

public class E2ETransaction implements Serializable
{
    // Set on simulated transactions so that they never log:

    private boolean loggingDisabled = false;
    
    //
    // INSTANCE FIELDS:
    //

    private transient boolean checkedForExistingTransactionDetails;

    /**
     * Cached answer from checkAndUpdateE2EData to whether an originator, process type or
     * transaction type was already set before the current parse. It is only meaningful while
     * checkedForExistingTransactionDetails is true, and parseE2EData clears that flag at the start
     * of every parse.
     */
    private transient boolean existingTransactionDetails;

    // Base subtracted from the current time when generating unique values:
    private static final long timeStampBase = 1103760000000L;

    /**
     * Counter used only by getUniqueValue in DEBUG mode to produce predictable IDs such as "ID1",
     * "ID2". It is static, so every instance in the JVM draws from the same sequence.
     */
    private static int id = 0;

    /**
     * The live name/value map. Keys are short-form names such as "13" or stack slots such as
     * "1.3", plus any user-supplied names that were passed through unchanged. toString renders
     * this map, and initWorkstrings creates it as a WorkstringMap.
     */
    protected Map workstrings;

    /**
     * This field and the saved fields that follow hold values captured from the inbound E2EData
     * when the object is built. endInboundCall and endOutbound copy them back into the workstrings
     * after an outbound or proxy call has changed them.
     */
    private String savedInboundCompTxnName;

    private String savedInboundCompTxnID;

    private String savedInboundGraphID;

    private String savedInboundBusTxnStage;

    /**
     * Thread ID that is put into the workstrings while the inbound start and end messages are
     * logged, and while any message is logged outside an outbound or proxy call.
     */
    private String savedInboundThreadID;

    /**
     * Thread ID restored after inbound logging and after each outbound call. For a reply it comes
     * from the popped stack entry; for a new request it becomes the inbound thread ID at
     * startInboundCall.
     */
    private String savedRevertedThreadID;

    /**
     * Inbound from and to values. When the two are equal the message is treated as intra-tier.
     * logMessage also puts them back into the workstrings while rendering a record outside an
     * outbound call.
     */
    private String savedInboundFrom;

    private String savedInboundTo;

    private String savedInboundBusTxnInfo;

    /**
     * Application info set by this component through setApplicationInfo. revertBusTxnInfo joins it
     * after the inbound value with ':' before each outbound or proxy call.
     */
    private String currentBusTxnInfo;
    
    // Set if restored from an old saved object format (version 1, 2 or 3),
    // where the current applicationInfo value is not present:
    private transient boolean deserialisedOldObjectWithNoCurrentBusTxnInfo;

    /**
     * Inbound test trace with "I(project:component)" appended. Outbound and proxy calls build
     * their O(...) or P(...) entry from this value rather than from the current one, so repeated
     * calls do not stack up on each other.
     */
    private String savedInboundTestTrace;

    private String projectID;

    private String component;

    /**
     * Tier looked up from projectID at construction. It is the first field of every thread-ID
     * stack entry this object writes, and projectID is used in its place when it is null.
     */
    private String tier;

    /**
     * Destination with "_" appended, for example "BILLING_". It prefixes the ArmStartOutbound and
     * ArmEndOutbound message IDs of the current call.
     */
    private String destinationSystem;

    /**
     * Set by systemError, or by a slave's systemError on its master. It makes endInboundCall log
     * the end message as failed, with aborted=true.
     */
    private boolean systemErrorFlag;

    /**
     * Set by downstreamError, or when "18" (aborted) comes back in the updated E2EData.
     * logEndOutbound turns it into the aborted flag on the end-outbound message, and each start of
     * an outbound or proxy call clears it.
     */
    private boolean downstreamErrorFlag;

    /**
     * Makes endInboundCall log the inbound as aborted. It is set by downstreamError, by an aborted
     * value returned from a call, or by any slave whose own flag is set.
     */
    private boolean inboundAborted;
    
    /**
     * Slaves created from this master, kept in one flat list because slaves forward createSlave to
     * their master. Every method that reads or changes it is synchronized on the master.
     */
    private List slaves = null;

    /**
     * Name ("1.n") of the stack slot this object writes. getThreadIDStackNVPairName picks it
     * lazily as the first unused slot, so it stays null until an entry is first needed.
     */
    private String threadIDStackNVPairName;

    /**
     * Name of the slot just below the first free slot when the stack name is first chosen, that
     * is, the top of the stack as received. checkReflected reads it; it is "1.0", which never
     * exists, when the received stack was empty.
     */
    private transient String threadIDStackTopNVPairName;
    
    /**
     * Handler that receives each LogMessage. When it is null, logMessage uses the static default
     * handler and stores that default here for later messages.
     */
    private IMessageHandler messageHandler;
    
    /**
     * Value this object's stack slot held before pushThreadID overwrote or removed it for an
     * outbound call. undoPushThreadID puts it back and clears it.
     */
    private String threadIDStackNVPairValue = null;
    
    private boolean outboundRetry = false;
    
    private boolean inboundRetry = false;

    /**
     * Snapshot of inboundAborted taken when a non-retry outbound call starts. A retried call
     * restores it, so an abort caused by the attempt being retried no longer counts against the
     * inbound.
     */
    private boolean inboundAbortedBeforeRetry = false;

    /**
     * Number of outbound and proxy calls made so far, used to number graph IDs. Slaves increment
     * their master's count instead of their own.
     */
    private int outboundCallCount = 0;

    /**
     * Once either of these two flags is set, the other kind of call is refused. Only init resets
     * them, so the rule covers the object's whole life and, through forwarding, every slave of the
     * master.
     */
    private boolean doneOutboundCall = false;

    private boolean doneProxyCall = false;
    
    /**
     * Maps a timing-period name to the compTxnID used for its start message, so the end message
     * can log under the same ID.
     */
    private HashMap timingPeriodTable = null;

    /**
     * This flag and the five that follow are true only while logMessage is writing the matching
     * framework message. They are copied onto the LogMessage and decide which retry flag it
     * carries.
     */
    private boolean startInboundMsg = false;

    private boolean endInboundMsg = false;

    private boolean startOutboundMsg = false;

    private boolean endOutboundMsg = false;

    private boolean startTimingPeriodMsg = false;

    private boolean endTimingPeriodMsg = false;
    
    /**
     * Set only around the end-inbound or end-outbound message and cleared in its finally block, so
     * they never leak onto later messages.
     */
    private boolean failed = false;

    private boolean aborted = false;

    private String appContext;

    private boolean inAnInboundCall = false;

    private boolean inAnOutboundCall = false;

    private boolean inAProxyCall = false;

    /**
     * Set on a master while one of its slaves without nested outbounds is inside an outbound or
     * proxy call. It blocks the master and the other slaves from starting one.
     */
    private boolean slaveInAnOutboundCall = false;

    /**
     * Set when an outbound or proxy call starts and cleared by toString() or getPCK(). In strict
     * mode, endOutboundCall and endProxyMessage warn if it is still set.
     */
    private boolean toStringPending = false;

    /**
     * Handler data read from a saved object whose handler prefix is ===CMH=== or ===OMH===.
     * saveObject writes it back unchanged in place of the Java handler, so a save after a restore
     * keeps it.
     */
    protected transient String ignoredCMessageHandlerData = null;

    protected transient String ignoredOracleMessageHandlerData = null;

    /**
     * Ensures warnIfIgnoredForeignMessageHandler reports at most once per object.
     */
    private transient boolean alreadyWarnedAboutIgnoredForeignMessageHandler = false;

    //
    // STATIC FIELDS
    //

    // Values for messageType parameters:

    public static final String vREQ = "REQ";

    public static final String vACK = "ACK";

    public static final String vNOT = "NOT";

    public static final String vRES = "RES";

    public static final String vRCT = "RCT";

    // List of valid NV pair name/value chars, used in input validation:

    private static final String vValidNameChars =
        "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM" +
        "1234567890_-.;:()<>#@/";

    /**
     * Lookup table indexed by character code, true for each allowed name character. Its length is
     * the highest allowed code plus one, so a code at or above the length is rejected without
     * indexing the array.
     */
    private static final boolean[] vValidNameCharVector;

    private static final int vValidNameCharVectorLength;

    private static final String vValidValueChars =
        "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM" +
        "1234567890_-.;:()<>#@/= ";

    private static final boolean[] vValidValueCharVector;

    private static final int vValidValueCharVectorLength;

    /**
     * Builds the name and value lookup tables. The highest code in both sets is 'z' (122), so both
     * tables have length 123; '=' and ' ' are allowed only in values.
     */
    static
    {
        char[] nameChars = vValidNameChars.toCharArray();

        int nameMax = 0;

        for (int i = 0; i < nameChars.length; i++)

            if (nameChars[i] > nameMax)
            {
                nameMax = nameChars[i];
            }

        // Any character whose code is 123 or more, including every non-ASCII character, falls
        // outside the table and is treated as invalid.
        vValidNameCharVectorLength = nameMax + 1;

        vValidNameCharVector = new boolean[vValidNameCharVectorLength];

        for (int i = 0; i < nameChars.length; i++)

            vValidNameCharVector[nameChars[i]] = true;

        char[] valueChars = vValidValueChars.toCharArray();

        int valueMax = 0;

        for (int i = 0; i < valueChars.length; i++)

            if (valueChars[i] > valueMax)
            {
                valueMax = valueChars[i];
            }

        vValidValueCharVectorLength = valueMax + 1;

        vValidValueCharVector = new boolean[vValidValueCharVectorLength];

        for (int i = 0; i < valueChars.length; i++)

            vValidValueCharVector[valueChars[i]] = true;
    }

    // Random number generator for unique ids

    private static final long vRandomSeed = System.currentTimeMillis();

    /**
     * Seeded with the class-load time and shared by all instances. getUniqueValue adds one draw
     * from it to each timestamp-based ID.
     */
    private static final Random rand = new Random(vRandomSeed);

    private static final String vReservedPrefix = "E2E.";

    /**
     * Length limits: 20 for user names and 50 for values by default (checkNVPairValueLength raises
     * this for some names). Stack depth is capped at 70 entries, graph IDs are extended only while
     * 300 characters or shorter, and inbound plus local applicationInfo may total at most 500.
     */
    private static final int vMaxNameLen = 20;

    private static final int vMaxValueLen = 50;

    /**
     * shuffleThreadIDStack keeps the stack one below this depth, so the entry updateThreadID
     * pushes afterwards brings it to 70 at most.
     */
    private static final int vMaxThreadIDStackDepth = 70;

    private static final int vMaxGraphIDLen = 300;

    private static final int vMaxApplicationInfoLen = 500;
    
    /**
     * Long-form base names. Prefixed with "E2E." they are the long-form output names; unprefixed
     * they are alternative input names, which parseE2EData stores under these keys and later moves
     * into the short-form slots.
     */
    private static final String iBusProcType= "busProcType";   

    private static final String iBusProcID= "busProcID";   

    private static final String iBusProcOriginator= "busProcOriginator";   

    private static final String iBusTxnType= "busTxnType";  

    private static final String iBusTxnHdr= "busTxnHdr";  

    private static final String iBusTxnSys= "busTxnSys";  

    private static final String iBusTxnLoc= "busTxnLoc";  

    private static final String iBusTxnUsr= "busTxnUsr";  

    private static final String iBusTxnSeq= "busTxnSeq";

    private static final String iPCK = "PCK";

    private static final String iCallerID = "callerID";

    private static final String iHI_WORKSTRING_TYPE = "HI_WORKSTRING_TYPE";

    private static final String iHI_WORKSTRING_TYPE_INSTANCE=
        "HI_WORKSTRING_TYPE_INSTANCE";

    private static final String iHI_WORKSTRING_ORIGINATOR=
        "HI_WORKSTRING_ORIGINATOR";

    private static final String iHI_WORKSTRING_SUB_TYPE =
        "HI_WORKSTRING_SUB_TYPE";

    private static final String iHI_PCK_EYE = "HI_PCK_EYE";

    private static final String iHI_PCK_VER = "HI_PCK_VER";

    private static final String iHI_PCK_LEN = "HI_PCK_LEN";

    private static final String iHI_PCK_SYS = "HI_PCK_SYS";

    private static final String iHI_PCK_LOC = "HI_PCK_LOC";

    private static final String iHI_PCK_USR = "HI_PCK_USR";

    private static final String iHI_PCK_SEQ = "HI_PCK_SEQ";

    private static final String iHI_CLIENT_CALLERID =
        "HI_CLIENT_CALLERID";

    // Short form names used in E2EData:

    private static final String vBusProcType= "2";

    private static final String vBusProcID= "3";

    private static final String vBusProcOriginator= "4";

    private static final String vBusTxnType= "5";

    private static final String vBusTxnHdr= "6";

    private static final String vBusTxnSys= "7";

    private static final String vBusTxnLoc= "8";

    private static final String vBusTxnUsr= "9";

    private static final String vBusTxnSeq= "10";

    private static final String vBusTxnStage= "11";

    private static final String vBusTxnInfo= "12";

    private static final String vCompTxnName= "13";

    private static final String vCompTxnID= "14";

    /**
     * "1" is both the current thread ID's name and, through vThreadIDStackNVPairNamePrefix, the
     * root of the stack slot names "1.1", "1.2" and so on.
     */
    private static final String vThreadID= "1";

    private static final String vFrom= "15";

    private static final String vTo= "16";

    private static final String vBusError= "17";

    private static final String vAborted= "18";

    private static final String vGraphID= "19";

    private static final String vTestTrace= "20";
    
    private static final String vInboundThreadID= "21";

    /**
     * Stack slot names are "1." followed by a position counted from 1. The static tables below
     * pre-register positions 1 to 500.
     */
    private static final String vThreadIDStackNVPairNamePrefix =
        vThreadID + ".";

    // Mappings from short form names to long form names:
    
    private static HashMap hLongFormNVPairs;

    /**
     * Maps each short-form name to its long form: "E2E." plus the base name, for example "13" to
     * "E2E.compTxnName" and "1.4" to "E2E.threadID.4". toString uses it when rendering in long
     * form.
     */
    static
    {       
        hLongFormNVPairs = new HashMap();

        hLongFormNVPairs.put(vBusProcType, vReservedPrefix + iBusProcType);   
        hLongFormNVPairs.put(vBusProcID, vReservedPrefix + iBusProcID);   
        hLongFormNVPairs.put(vBusProcOriginator,
            vReservedPrefix + iBusProcOriginator);   
        hLongFormNVPairs.put(vBusTxnType, vReservedPrefix + iBusTxnType);  
        hLongFormNVPairs.put(vBusTxnHdr, vReservedPrefix + iBusTxnHdr);  
        hLongFormNVPairs.put(vBusTxnSys, vReservedPrefix + iBusTxnSys);  
        hLongFormNVPairs.put(vBusTxnLoc, vReservedPrefix + iBusTxnLoc);  
        hLongFormNVPairs.put(vBusTxnUsr, vReservedPrefix + iBusTxnUsr);  
        hLongFormNVPairs.put(vBusTxnSeq, vReservedPrefix + iBusTxnSeq);  
        hLongFormNVPairs.put(vBusTxnStage, vReservedPrefix + "busTxnStage");
        hLongFormNVPairs.put(vBusTxnInfo, vReservedPrefix + "busTxnInfo");
        hLongFormNVPairs.put(vCompTxnName, vReservedPrefix + "compTxnName");
        hLongFormNVPairs.put(vCompTxnID, vReservedPrefix + "compTxnID");
        hLongFormNVPairs.put(vThreadID, vReservedPrefix + "threadID");
        hLongFormNVPairs.put(vFrom, vReservedPrefix + "from");
        hLongFormNVPairs.put(vTo, vReservedPrefix + "to");
        hLongFormNVPairs.put(vBusError, vReservedPrefix + "busError");
        hLongFormNVPairs.put(vAborted, vReservedPrefix + "aborted");
        hLongFormNVPairs.put(vGraphID, vReservedPrefix + "graphID");
        hLongFormNVPairs.put(vTestTrace, vReservedPrefix + "testTrace");
        hLongFormNVPairs.put(vInboundThreadID,
            vReservedPrefix + "inboundThreadID");

        // Pre-populate thread id stack entries:

        for (int n = 1; n < 501; n++)

            hLongFormNVPairs.put(vThreadIDStackNVPairNamePrefix + n,
                vReservedPrefix + "threadID." + n);
    }

    // Names accepted in the input E2EData value (uppercased), mapped to the
    // name used internally:

    private static HashMap hRecognisedNVPairs;

    /**
     * Keys are uppercased input names. Digits and dots are unchanged by uppercasing, so short
     * names map to themselves; long forms map to their short name, and alternative names map to a
     * long-form base name. For example "e2e.compTxnID" uppercases to "E2E.COMPTXNID", which maps
     * to "14".
     */
    static
    {
        hRecognisedNVPairs = new HashMap();
        
        hRecognisedNVPairs.put(vBusProcType, vBusProcType);

        hRecognisedNVPairs.put(vBusProcID, vBusProcID);

        hRecognisedNVPairs.put(vBusProcOriginator, vBusProcOriginator);

        hRecognisedNVPairs.put(vBusTxnType, vBusTxnType);

        hRecognisedNVPairs.put(vBusTxnHdr, vBusTxnHdr);

        hRecognisedNVPairs.put(vBusTxnSys, vBusTxnSys);

        hRecognisedNVPairs.put(vBusTxnLoc, vBusTxnLoc);

        hRecognisedNVPairs.put(vBusTxnUsr, vBusTxnUsr);

        hRecognisedNVPairs.put(vBusTxnSeq, vBusTxnSeq);

        hRecognisedNVPairs.put(vBusTxnStage, vBusTxnStage);

        hRecognisedNVPairs.put(vBusTxnInfo, vBusTxnInfo);

        hRecognisedNVPairs.put(vCompTxnName, vCompTxnName);

        hRecognisedNVPairs.put(vCompTxnID, vCompTxnID);

        hRecognisedNVPairs.put(vThreadID, vThreadID);

        hRecognisedNVPairs.put(vFrom, vFrom);

        hRecognisedNVPairs.put(vTo, vTo);

        hRecognisedNVPairs.put(vBusError, vBusError);

        hRecognisedNVPairs.put(vAborted, vAborted);

        hRecognisedNVPairs.put(vGraphID, vGraphID);

        hRecognisedNVPairs.put(vTestTrace, vTestTrace);
        
        hRecognisedNVPairs.put(vInboundThreadID, vInboundThreadID);

        // Pre-populate thread id stack entries:

        for (int n = 1; n < 501; n++)

            hRecognisedNVPairs.put(vThreadIDStackNVPairNamePrefix + n,
                vThreadIDStackNVPairNamePrefix + n);

        // Long form names map to their short form:

        Iterator i = hLongFormNVPairs.keySet().iterator();

        while (i.hasNext())
        {
            String shortFormName = (String)i.next();

            String longFormName = (String)hLongFormNVPairs.get(shortFormName);

            // Registering uppercased long forms lets long-form output from another system be read
            // back as short-form keys, whatever the case of the input.
            hRecognisedNVPairs.put(longFormName.toUpperCase(), shortFormName);
        }

        // Alternative names:
        
        hRecognisedNVPairs.put(iBusProcType.toUpperCase(), iBusProcType);   
        hRecognisedNVPairs.put(iBusProcID.toUpperCase(), iBusProcID);   
        hRecognisedNVPairs.put(iBusProcOriginator.toUpperCase(),
            iBusProcOriginator);   
        hRecognisedNVPairs.put(iBusTxnType.toUpperCase(), iBusTxnType);  
        hRecognisedNVPairs.put(iBusTxnHdr.toUpperCase(), iBusTxnHdr);  
        hRecognisedNVPairs.put(iBusTxnSys.toUpperCase(), iBusTxnSys);  
        hRecognisedNVPairs.put(iBusTxnLoc.toUpperCase(), iBusTxnLoc);  
        hRecognisedNVPairs.put(iBusTxnUsr.toUpperCase(), iBusTxnUsr);  
        hRecognisedNVPairs.put(iBusTxnSeq.toUpperCase(), iBusTxnSeq);   
        hRecognisedNVPairs.put(iPCK.toUpperCase(), iPCK);  
        // callerID and HI_CLIENT_CALLERID map straight to the short compTxnID slot "14" rather
        // than to an alternative slot. HI_WORKSTRING_* and HI_PCK_* fields map to the same
        // alternative slots as the busProc and busTxn names.
        hRecognisedNVPairs.put(iCallerID.toUpperCase(), vCompTxnID);  
        hRecognisedNVPairs.put(iHI_WORKSTRING_TYPE.toUpperCase(), iBusProcType);
        hRecognisedNVPairs.put(iHI_WORKSTRING_TYPE_INSTANCE.toUpperCase(),
            iBusProcID);
        hRecognisedNVPairs.put(iHI_WORKSTRING_ORIGINATOR.toUpperCase(),
            iBusProcOriginator);
        hRecognisedNVPairs.put(iHI_WORKSTRING_SUB_TYPE.toUpperCase(),
            iHI_WORKSTRING_SUB_TYPE);
        hRecognisedNVPairs.put(iHI_PCK_EYE.toUpperCase(), iHI_PCK_EYE);
        hRecognisedNVPairs.put(iHI_PCK_VER.toUpperCase(), iHI_PCK_VER);
        hRecognisedNVPairs.put(iHI_PCK_LEN.toUpperCase(), iHI_PCK_LEN);
        hRecognisedNVPairs.put(iHI_PCK_SYS.toUpperCase(), iBusTxnSys);
        hRecognisedNVPairs.put(iHI_PCK_LOC.toUpperCase(), iBusTxnLoc);
        hRecognisedNVPairs.put(iHI_PCK_USR.toUpperCase(), iBusTxnUsr);
        hRecognisedNVPairs.put(iHI_PCK_SEQ.toUpperCase(), iBusTxnSeq);
        hRecognisedNVPairs.put(iHI_CLIENT_CALLERID.toUpperCase(), vCompTxnID);
    }

    /**
     * Names whose value length parseE2EData does not check: every short name, every stack slot and
     * every uppercased long form. Alternative names such as busProcID are still checked.
     */
    private static HashSet hGeneratedNames;

    static
    {
        hGeneratedNames = new HashSet();

        hGeneratedNames.add(vBusProcType);   
        hGeneratedNames.add(vBusProcID);   
        hGeneratedNames.add(vBusProcOriginator);   
        hGeneratedNames.add(vBusTxnType);  
        hGeneratedNames.add(vBusTxnHdr);  
        hGeneratedNames.add(vBusTxnSys);  
        hGeneratedNames.add(vBusTxnLoc);  
        hGeneratedNames.add(vBusTxnUsr);  
        hGeneratedNames.add(vBusTxnSeq);  
        hGeneratedNames.add(vBusTxnStage);
        hGeneratedNames.add(vBusTxnInfo);
        hGeneratedNames.add(vCompTxnName);
        hGeneratedNames.add(vCompTxnID);
        hGeneratedNames.add(vThreadID);
        hGeneratedNames.add(vFrom);
        hGeneratedNames.add(vTo);
        hGeneratedNames.add(vBusError);
        hGeneratedNames.add(vAborted);
        hGeneratedNames.add(vGraphID);
        hGeneratedNames.add(vTestTrace);
        hGeneratedNames.add(vInboundThreadID);
        
        // Pre-populate thread id stack entries:

        for (int n = 1; n < 501; n++)

            hGeneratedNames.add(vThreadIDStackNVPairNamePrefix + n);

        // Same as long form NV pair names:

        Iterator i = hLongFormNVPairs.keySet().iterator();

        while (i.hasNext())
        {
            String shortFormName = (String)i.next();

            String longFormName = (String)hLongFormNVPairs.get(shortFormName);

            hGeneratedNames.add(longFormName.toUpperCase());
        }      
    }

    /**
     * Names that parseE2EData writes with a plain put, so a later occurrence overwrites an earlier
     * one; every other recognised name goes through setValue, where the first value wins. For
     * example busTxnSys beats HI_PCK_SYS whatever their order, because both target "busTxnSys" but
     * only busTxnSys overwrites.
     */
    private static HashSet hPreferredNames;

    static
    {
        hPreferredNames = new HashSet();

        Iterator i = hGeneratedNames.iterator();
        
        while (i.hasNext())
        
            hPreferredNames.add(i.next());

        hPreferredNames.add(iBusProcType.toUpperCase());
        hPreferredNames.add(iBusProcID.toUpperCase());
        hPreferredNames.add(iBusProcOriginator.toUpperCase());
        hPreferredNames.add(iBusTxnType.toUpperCase());
        hPreferredNames.add(iBusTxnHdr.toUpperCase());
        hPreferredNames.add(iBusTxnSys.toUpperCase());
        hPreferredNames.add(iBusTxnLoc.toUpperCase());
        hPreferredNames.add(iBusTxnUsr.toUpperCase());
        hPreferredNames.add(iBusTxnSeq.toUpperCase());
    }

    // Names that may be updated from the E2EData returned by an outbound
    // or proxy call:

    private static HashSet hUpdateableNames;

    /**
     * Only these names are applied from the data returned by a call, and each is applied under the
     * rules in checkAndUpdateE2EData. Every other returned name except aborted and testTrace is
     * dropped.
     */
    static
    {
        hUpdateableNames = new HashSet();

        hUpdateableNames.add(vBusTxnInfo);
        hUpdateableNames.add(vBusError);
        hUpdateableNames.add(vBusProcOriginator);
        hUpdateableNames.add(vBusProcType);
        hUpdateableNames.add(vBusProcID);
        hUpdateableNames.add(vBusTxnType);
    }

    // Valid message types for startOutboundCall() etc.:

    private static final HashSet hValidMessageTypes = new HashSet(4);
    
    static
    {
        hValidMessageTypes.add(vREQ);

        hValidMessageTypes.add(vRES);

        hValidMessageTypes.add(vACK);

        hValidMessageTypes.add(vNOT);

        hValidMessageTypes.add(vRCT);
    }

    // Fields to store property values:

    private static String host = null;

    private static String user = null;

    /**
     * Default handler used when an instance has none. defaultMessageHandlerSet records that
     * loading was attempted, so a failed reflective load is not retried until updateProperties
     * clears the flag.
     */
    private static IMessageHandler defaultMessageHandler = null;

    private static boolean defaultMessageHandlerSet = false;

    /**
     * For each lazily read setting, the *Set flag records that a value is present and the
     * programmatically* flag records that a setter supplied it. A programmatic value is never
     * replaced by a property reload.
     */
    private static boolean programmaticallySetDefaultMessageHandler = false;
    
    private static boolean strict = false;

    private static boolean strictSet = false;
    
    private static boolean programmaticallySetStrict = false;

    private static boolean testing = false;

    private static boolean testingSet = false;
    
    private static boolean programmaticallySetTesting = false;

    /**
     * Read from the framework properties with a default of "true", so toString() produces
     * short-form output unless it is configured otherwise.
     */
    private static boolean sendShortFormE2EData = false;

    private static boolean sendShortFormE2EDataSet = false;

    private static boolean convertReflectedE2EData = false;

    private static boolean convertReflectedE2EDataSet = false;

    /**
     * DEBUG switches to counter-based IDs and a fixed output order. DEBUG_LOCATION attaches the
     * caller's code location to every log record.
     */
    private static final boolean DEBUG = Boolean.getBoolean("E2E_DEBUG");

    private static final boolean DEBUG_LOCATION = 
    	Boolean.getBoolean("E2E_DEBUG_LOCATION");
    
    private static final String DEBUG_ID_PREFIX =
        System.getProperty("E2E_DEBUG_ID_PREFIX","ID");

    static
    {
        if (DEBUG)    System.out.println(
            "======== E2ETransaction DEBUG MODE ========");
    }

    /**
     * Used as both projectID and component for the receiver built in getSimulatedReply.
     * parseE2EData skips the "-default" originator for it and for the two placeholder keys below.
     */
    private static final String GET_SIMULATED_REPLY_KEY = "GETSIMULATEDREPLY";
    
    private static final String NO_PROJECT_ID_KEY = "NO PROJECTID";
    
    private static final String BLANK_PROJECT_ID_KEY = "BLANK PROJECTID";

    /**
     * Prefix that marks a saveObject string. init recognises it and restores the saved object
     * instead of parsing the string as E2EData.
     */
    private static final String SAVED_OBJECT_ID = "===E2ETX===";

    private static final String SAVED_OBJECT_VERSION = "5";

    private static final String SAVED_OBJECT_JAVA_MESSAGE_HANDLER_ID = "===JMH===";

    private static final int SAVED_OBJECT_JAVA_MESSAGE_HANDLER_ID_LEN =
        SAVED_OBJECT_JAVA_MESSAGE_HANDLER_ID.length();

    private static final String SAVED_OBJECT_ORACLE_MESSAGE_HANDLER_ID = "===OMH===";

    private static final int SAVED_OBJECT_ORACLE_MESSAGE_HANDLER_ID_LEN =
        SAVED_OBJECT_ORACLE_MESSAGE_HANDLER_ID.length();
    
    private static final String SAVED_OBJECT_C_MESSAGE_HANDLER_ID = "===CMH===";

    private static final int SAVED_OBJECT_C_MESSAGE_HANDLER_ID_LEN =
        SAVED_OBJECT_C_MESSAGE_HANDLER_ID.length();

    private static final String C_NOMSGFILESET = "<No Messages File Set>";

    /**
     * Handler data equal to this marker is never kept as ignored foreign data on restore.
     */
    private static final String SAVED_OBJECT_C_NO_MESSAGE_HANDLER_ID =
        SAVED_OBJECT_C_MESSAGE_HANDLER_ID + "MF" + C_NOMSGFILESET;

    // Used to pad PCK fields:

    private static final String spaces = "                    ";
    
    //
    // FUNCTION MEMBERS:
    //

    public E2ETransaction(String E2EData, String projectID, String component)
    {
        // initWorkstrings has to run first because init reads and writes the map. Both
        // constructors go straight to the six-argument init as a real, non-recursive construction.
        initWorkstrings();
        
        init(E2EData, projectID, component, null, false, false);  
    }

    public E2ETransaction(String E2EData, String projectID, String component,
        IMessageHandler messageHandler)
    {
        initWorkstrings();
        
        init(E2EData, projectID, component, messageHandler, false, false);
    }

    // Resets all fields and re-initialises the object:

    protected void init(String E2EData, String projectID, String component,
        IMessageHandler messageHandler)
    {
        // Reinitialises an object that has already been used: it warns if data is present, resets
        // every per-transaction field to its default and then runs the normal initialisation.
        if (!workstrings.isEmpty())
        {
            handleError("WARNING: Object being re-initialised.");
        }

        // Clearing the map here also means a second init builds a fresh thread-ID stack rather
        // than adding to the old one.
        workstrings.clear();

        savedInboundCompTxnName = null;

        savedInboundCompTxnID = null;

        savedInboundGraphID = null;

        savedInboundBusTxnStage = null;

        savedInboundThreadID = null;

        savedRevertedThreadID = null;

        savedInboundFrom = null;

        savedInboundTo = null;

        savedInboundBusTxnInfo = null;

        currentBusTxnInfo = null;
        
        deserialisedOldObjectWithNoCurrentBusTxnInfo = false;

        savedInboundTestTrace = null;

        this.projectID = null;

        this.component = null;

        tier = null;

        destinationSystem = null;

        systemErrorFlag = false;

        downstreamErrorFlag = false;

        inboundAborted = false;

        slaves = null;

        threadIDStackNVPairName = null;

        threadIDStackTopNVPairName = null;

        this.messageHandler = null;

        threadIDStackNVPairValue = null;

        outboundRetry = false;

        inboundRetry = false;

        inboundAbortedBeforeRetry = false;

        outboundCallCount = 0;

        doneOutboundCall = false;

        doneProxyCall = false;
        
        timingPeriodTable = null;

        startInboundMsg = false;

        endInboundMsg = false;

        startOutboundMsg = false;

        endOutboundMsg = false;

        startTimingPeriodMsg = false;

        endTimingPeriodMsg = false;

        failed = false;
        
        aborted = false;

        appContext = null;

        inAnInboundCall = false;

        inAnOutboundCall = false;

        inAProxyCall = false;

        slaveInAnOutboundCall = false;

        toStringPending = false;
        
        init(E2EData, projectID, component, messageHandler, false, false);
    }

    protected void init(String E2EData, String projectID, String component,
        IMessageHandler messageHandler, boolean simulating, boolean recursive)
    {
        // A null E2EData is reported but not rejected; parseE2EData treats null as no pairs, so
        // only defaults are set.
        checkMandatory("E2ETransaction", 1, "String E2EData", E2EData);
        
        if (E2EData != null && E2EData.startsWith(SAVED_OBJECT_ID))
        {
            // The projectID, component and handler passed in are used only if restoring fails;
            // otherwise the saved values are restored.
            restoreObject(E2EData, projectID, component, messageHandler);

            return;
        }

        checkMandatory("E2ETransaction", 2, "String projectID", projectID);
        
        checkMandatory("E2ETransaction", 3, "String component", component);

        // Passing "" as the name applies the default 50-character limit and strips any characters
        // not allowed in values.
        projectID = checkNVPairValue("E2ETransaction", 2, "String projectID",
            "", projectID);

        projectID = checkUnderscore("E2ETransaction", 2, "String projectID",
            projectID);

        component = checkUnderscore("E2ETransaction", 3, "String component",
            component);
        
        // checkMandatory has already reported a null; the placeholder keeps later string
        // operations safe and stops parseE2EData from deriving a "-default" originator from it.
        if (projectID == null)

            projectID = NO_PROJECT_ID_KEY;

        if (projectID.length() == 0)
        {
            handleError("Empty value for parameter 2 (String projectID) in call to method " +
                E2ETransaction.class.getName() +
                ".E2ETransaction(). A projectID value is expected.");

            projectID = BLANK_PROJECT_ID_KEY;
        }

        this.projectID = projectID;

        if (component == null)

            component = "NO COMPONENT";

        if (component.length() == 0)
        {
            handleError("Empty value for parameter 3 (String component) in call to method " +
                E2ETransaction.class.getName() +
                ".E2ETransaction(). A component value is expected.");

            component = "BLANK COMPONENT";
        }

        this.component = component;

        this.messageHandler = messageHandler;

        // projectID cannot be null here because of the substitution above. Simulated receivers
        // skip the tier lookup; a reply takes its tier from the stack further down.
        if (!simulating && projectID != null)
        {
            tier = TierTable.getTier(projectID);
        
            if (isStrict() && tier == null)
            {
                handleError("No tier matching projectID \"" + projectID +
                    "\". Ensure default tier and/or tier mappings for each " +
                    "projectID are configured via log handling properties " +
                    "file, resource bundle com/bt/util/logging/Logging.properties" +
                    " or java system properties.");
            }
        }

        // Don't do this until we've read the tier:

        parseE2EData(E2EData, false, "E2ETransaction");

        // A fresh compTxnID replaces the inbound one before it is captured, so
        // savedInboundCompTxnID holds this component's own ID, which endInboundCall and
        // endOutbound restore.
        setNewCompTxnID();

        savedInboundCompTxnName = (String)workstrings.get(vCompTxnName);

        savedInboundCompTxnID = (String)workstrings.get(vCompTxnID);

        savedInboundGraphID = (String)workstrings.get(vGraphID);

        savedInboundBusTxnStage = (String)workstrings.get(vBusTxnStage);

        savedInboundThreadID = savedRevertedThreadID =
            (String)workstrings.get(vThreadID);

        savedInboundBusTxnInfo = (String)workstrings.get(vBusTxnInfo);

        savedInboundFrom = (String)workstrings.get(vFrom);

        // "to" is removed here because it only appears in the workstrings during an outbound or
        // proxy call; savedInboundTo keeps the inbound destination.
        savedInboundTo = (String)workstrings.remove(vTo);

        // When simulating, act as the system the message was sent to:

        if (simulating)
        {
            // The receiver takes the destination of the outbound message as its project.
            this.projectID = savedInboundTo;
        }

        String proj = getProjectID();

        // With no "to" in the inbound data, the message is treated as addressed to this project,
        // which makes savedInboundFrom equal to savedInboundTo whenever the sender is also this
        // project.
        if (savedInboundTo == null)
        {
            savedInboundTo = proj;
        }

        // From here on, outbound data names this project as sender.
        workstrings.put(vFrom, proj);

        // For a simulated reply, the tier comes from the last stack entry: it is the text before
        // that entry's second-to-last ':', for example "T1" from "T1:abc:xyz". An entry whose only
        // ':' is at index 0, such as ":abc", leaves the tier unchanged.
        if ( simulating && savedInboundBusTxnStage != null && 
            !savedInboundBusTxnStage.equals(vREQ) &&
            !savedInboundBusTxnStage.equals(vRCT) )
        {
            // Take the tier from the top of the thread ID stack:
        
            tier = null;
        
            int n = 1;

            while (true)
            {
                String stackEntry = (String)workstrings.get(vThreadIDStackNVPairNamePrefix + n);
                if (stackEntry == null)
                break;

                int pos1 = stackEntry.lastIndexOf(':');
                int pos2 = stackEntry.lastIndexOf(':',pos1-1);
                if (pos2 == -1) pos2 = pos1;
                if (pos2 > 0)
                        tier = stackEntry.substring(0,pos2);
                n++;
            }
        }

        updateThreadID();

        // Applies only when the message came from another project. A reply stores the inbound
        // thread ID under "21", or "0" when there is none, so a later RCT can address it. A
        // request drops "21", and an inbound RCT is relabelled ACK.
        if ( savedInboundFrom == null || !savedInboundFrom.equals(this.projectID) )    
        {
            if (savedInboundBusTxnStage != null &&
                    !savedInboundBusTxnStage.equals(vREQ) &&
                    !savedInboundBusTxnStage.equals(vRCT))
            {
                workstrings.put(vInboundThreadID,
                    savedInboundThreadID == null ? "0" : savedInboundThreadID);
            }
            else
            {
                workstrings.remove(vInboundThreadID);

                if (savedInboundBusTxnStage != null &&
                    savedInboundBusTxnStage.equals(vRCT))  
                    workstrings.put(vBusTxnStage, vACK);
            }
        }

        // The test trace is extended when testing is configured or when the inbound data already
        // carries one, so one enabled hop switches tracing on for every later hop.
        String testValue = (String)workstrings.get(vTestTrace);

        if ( isTesting() || testValue != null )
        {
            savedInboundTestTrace = (testValue == null ? "" :
                testValue + ";") + "I(" + projectID + ":" + component + ")";
            
            workstrings.put(vTestTrace, savedInboundTestTrace);
        }

        // Convert a reflected request into a notification and start again:

        if ( !recursive && 
            isConvertReflectedE2EData() && 
            checkReflected(true, false, vNOT) )
        {
            // The conversion runs only when the data is a request or RCT whose top stack entry
            // belongs to this tier. It rebuilds the data as a NOT reply and runs init once more
            // with recursive=true, so the conversion cannot repeat.
            String convertedE2EData = getSimulatedReply(E2EData, vNOT, "reflectedRequest");

            workstrings.clear();

            // Clearing the slot names makes the second pass pick stack slots afresh from the
            // converted data.
            threadIDStackNVPairName = null;
            threadIDStackTopNVPairName = null;
            threadIDStackNVPairValue = null;

            init(convertedE2EData, projectID, component, messageHandler, false, true);

            return;
        }
    }

    /**
     * Builds only an empty map. getSimulatedReply and slaves fill the fields themselves rather
     * than going through init.
     */
    protected E2ETransaction()
    {
        initWorkstrings();
    }

    /**
     * Clears toStringPending so the end-of-call strict warning is not issued. The form follows the
     * sendShortFormE2EData setting.
     */
    public String toString()
    {
        toStringPending = false;

        return toString(!isSendShortFormE2EData());
    }

    /**
     * Moves a key from the copy h into the ordered list l if it is present. The return value lets
     * the stack loop stop at the first missing slot.
     */
    private boolean transfer(String key, HashMap h, List l)
    {
        if (h.remove(key) != null)
        {
            l.add(key);
            return true;
        }

        return false;
    }

    /**
     * Renders the workstrings as "name=value,name=value". Some values are removed before rendering
     * and put back afterwards, so the map is unchanged on return. logMessage always asks for long
     * form, so log records keep every field.
     */
    protected String toString(boolean useLongFormNames)
    {
        String compTxnID = null;
        
        String threadID = null;

        String inboundThreadID = null;

        String from = (String)workstrings.get(vFrom);

        String to = (String)workstrings.get(vTo);

        if (to != null && from != null && !from.equals(to))
        {
            // When from and to differ, that is, during a call to another system, "21" is left out
            // of the output.
            inboundThreadID = (String)workstrings.remove(vInboundThreadID);
        }

        if (!useLongFormNames)
        {
            // Short form always drops compTxnID and, for a call to another system, the current
            // thread ID too. For example, a call from A to B sends its stack entries "1.n" but
            // neither "14", "1" nor "21".
            compTxnID = (String)workstrings.remove(vCompTxnID);

            if (to != null && from != null && !from.equals(to))
            {
                threadID = (String)workstrings.remove(vThreadID);
            }
        }

        StringBuffer buff = new StringBuffer();

        boolean first = true;

        Iterator i;

        // Impose a fixed ordering in debug mode only:

        if (DEBUG)
        {
            // In DEBUG mode the output is made reproducible: known names come first in a fixed
            // order, then stack slots 1.1, 1.2 and so on up to the first gap, then any remaining
            // names in map order.
            HashMap h = new HashMap(workstrings);
            
            List l = new ArrayList();
            
            transfer(vBusProcType, h, l);
            transfer(vBusProcID, h, l);
            transfer(vBusProcOriginator, h, l);
            transfer(vBusTxnType, h, l);
            transfer(vBusTxnHdr, h, l);
            transfer(vBusTxnSys, h, l);
            transfer(vBusTxnLoc, h, l);
            transfer(vBusTxnUsr, h, l);
            transfer(vBusTxnSeq, h, l);
            transfer(vBusTxnStage, h, l);
            transfer(vBusTxnInfo, h, l);
            transfer(vCompTxnName, h, l);
            transfer(vCompTxnID, h, l);

            transfer(vThreadID, h, l);

            transfer(vFrom, h, l);
            transfer(vTo, h, l);
            transfer(vBusError, h, l);
            transfer(vAborted, h, l);
            transfer(vGraphID, h, l);
            transfer(vTestTrace, h, l);
            transfer(vInboundThreadID, h, l);

            for (int n = 1; n < 501; n++)
            {
                if ( !transfer(vThreadIDStackNVPairNamePrefix + n, h, l) )
                {
                    break;
                }
            }

            i = h.keySet().iterator();

            while (i.hasNext())
            {
                l.add(i.next());
            }

            i = l.iterator();
        }
        else
        {
            i = workstrings.keySet().iterator();
        }

        while (i.hasNext())
        {
            String name = (String)i.next();

            if (first)
            {
                first = false;
            }
            else
            {
                buff.append(",");
            }

            // Only recognised short names are expanded; user-supplied names are written as they
            // were received.
            if (useLongFormNames)
            {
                String longFormName = (String)hLongFormNVPairs.get(name);

                if (longFormName == null)
                {
                    buff.append(name);
                }
                else
                {
                    buff.append(longFormName);
                }
            }
            else
            {
                buff.append(name);
            }

            buff.append('=');

            buff.append(workstrings.get(name));
        }

        // Put back what was removed above:

        if (compTxnID != null)

            workstrings.put(vCompTxnID, compTxnID);
        
        if (threadID != null)

            workstrings.put(vThreadID, threadID);

        if (inboundThreadID != null)

            workstrings.put(vInboundThreadID, inboundThreadID);

        return buff.toString();
    }

    public void startInboundCall()
    {
        startInboundCall(false);
    }
    
    /**
     * Nesting is refused, as is starting while an outbound or proxy call, the object's own or a
     * slave's, is open. With retry=true, retryInboundCall runs first and succeeds because no
     * inbound call is open yet.
     */
    public void startInboundCall(boolean retry)
    {
        if (inAnInboundCall)
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.startInboundCall()" +
                " IGNORED: NESTED INBOUND CALLS ARE NOT ALLOWED");

            return;
        }

        if ( inAnOutboundCall || inAProxyCall || slaveInAnOutboundCall )
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.startInboundCall()" +
                " IGNORED: CAN'T START AN INBOUND CALL WHEN AN OUTBOUND/PROXY CALL IS" +
                " IN PROGRESS");

            return;
        }

        if (retry)
            retryInboundCall();

        inAnInboundCall = true;

        // For a request from another tier, this sets the reverted thread ID to the inbound ID and
        // writes this tier's stack entry before anything is logged.
        rewriteInboundThreadIDStackEntry();
    
        // The start message is logged under the inbound thread ID; the reverted ID is put back
        // straight afterwards for later outbound calls.
        workstrings.put(vThreadID, savedInboundThreadID);

        try
        {
            startInboundMsg = true;

            logMessage("ArmStartInbound", "");
        }
        finally
        {
            startInboundMsg = false;
        }

        workstrings.put(vThreadID, savedRevertedThreadID);

        // Errors reported before the inbound started are discarded, so only those raised during
        // the call affect the end message.
        systemErrorFlag = false;

        inboundAborted = false;
    }

    /**
     * Closes the inbound: any open outbound or proxy call is ended as aborted, the inbound
     * identifiers are restored, slave aborts are collected, and the end message is logged as
     * failed, aborted or normal. A systemError takes precedence over an abort.
     */
    public void endInboundCall()
    {
        if (!inAnInboundCall)
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.endInboundCall()" +
                " IGNORED: CAN'T END AN INBOUND CALL WITHOUT STARTING ONE");

            return;
        }

        if (slaveInAnOutboundCall)
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.endInboundCall()" +
                " IGNORED: CAN'T END AN INBOUND CALL WHEN A SLAVE IS DOING AN" +
                " OUTBOUND/PROXY CALL");

            return;
        }

        if (inAnOutboundCall || inAProxyCall)
        {
            if (inAnOutboundCall)
            {
                if (isStrict())
                {
                    ApplicationServer.getInstance().log(
                        "WARNING: Implicitly ending an outbound call, " +
                        "assuming it ABORTED");
                }

                // Passing "18=true" as the returned data lets the normal update parse set
                // inboundAborted and downstreamErrorFlag, so the end-outbound message is logged as
                // aborted.
                endOutboundCall(vAborted + "=true");
            }
            else
            {
                if (isStrict())
                {
                    ApplicationServer.getInstance().log(
                        "WARNING: Implicitly ending a proxy call, " +
                        "assuming it ABORTED");
                }

                endProxyMessage(vAborted + "=true");
            }
        }
        
        inAnInboundCall = false;

        workstrings.put(vCompTxnName, savedInboundCompTxnName);

        workstrings.put(vCompTxnID, savedInboundCompTxnID);

        workstrings.put(vGraphID, savedInboundGraphID);

        workstrings.put(vBusTxnStage, savedInboundBusTxnStage);

        workstrings.put(vThreadID, savedInboundThreadID);

        // Pick up the aborted status of any slaves:

        if (!inboundAborted)

            inboundAborted = getSlaveInboundAborted();

        // vAborted stays set in the workstrings after the end message, and the finally block also
        // clears inboundRetry, so a retry flag applies to one inbound only.
        try
        {
            if ( systemErrorFlag )
            {
                workstrings.put(vAborted, "true");

                failed = true;
            }
            else
            {
                if ( inboundAborted )
                {
                    workstrings.put(vAborted, "true");
            
                    aborted = true;
                }
            }

            endInboundMsg = true;

            logMessage("ArmEndInbound", "");
        }
        finally
        {
            endInboundMsg = false;

            inboundRetry = false;

            aborted = false;

            failed = false;
        }

        // The inbound thread ID was put in only so the end message carries it; the reverted ID is
        // restored for anything logged afterwards.
        workstrings.put(vThreadID, savedRevertedThreadID);
    }

    /**
     * True if any slave reported an abort. It is synchronized with the other code that reads or
     * changes the slave list.
     */
    private synchronized boolean getSlaveInboundAborted()
    {
        if (slaves == null)
        {
            return false;
        }

        Iterator iSlaves = slaves.iterator();
      
        while (iSlaves.hasNext())
        {
            E2ETransaction slave = (E2ETransaction)iSlaves.next();

            if (slave.inboundAborted)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * In strict mode this only warns when called inside an outbound or proxy call, then carries
     * on. The flag is set before logging so a handler that throws still leaves the inbound marked
     * as failed.
     */
    public void systemError(String messageID, String messageText)
    {
        if (inAnOutboundCall || inAProxyCall)
        {
            if (isStrict())
            {
                ApplicationServer.getInstance().log(
                    "WARNING: Calling \"systemError()\" whilst in an " +
                    "outbound/proxy call, use \"downStreamError()\"");
            }
        }

        checkMandatory("systemError", 1, "String messageID", messageID);

        checkMandatory("systemError", 2, "String messageText", messageText);

        systemErrorFlag = true;

        logMessage(messageID, messageText);
    }

    /**
     * Only records that the next inbound is a retry. The flag goes onto inbound and timing-period
     * messages and is cleared when endInboundCall finishes.
     */
    public void retryInboundCall()
    {
        if (inAnInboundCall)
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.retryInboundCall()" +
                " IGNORED: INBOUND CALL IS ALREADY IN PROGRESS");

            return;
        }

        inboundRetry = true;
    }

    /**
     * Writes busError=true into the master and every slave, so all later outbound data and log
     * records carry it.
     */
    public void businessError()
    {
        putMasterAndSlaves(vBusError, "true");
    }

    public void businessError(String messageID, String messageText)
    {
        putMasterAndSlaves(vBusError, "true");

        logMessage(messageID, messageText);
    }
    
    /**
     * The sync and async variants behave identically; both delegate to startOutboundCall.
     */
    public void startOutboundSyncCall(String destinationSystem,
        String messageType, String messageLabel)
    {
        startOutboundCall(destinationSystem, messageType, messageLabel);
    }

    public void startOutboundAsyncCall(String destinationSystem,
        String messageType, String messageLabel)
    {
        startOutboundCall(destinationSystem, messageType, messageLabel);
    }

    public void startOutboundCall(String destinationSystem,
        String messageType, String messageLabel)
    {
        startOutboundCall(destinationSystem, messageType, messageLabel, false);
    }
    
    /**
     * Starts one outbound call. The order is: check nesting and mixing, validate arguments, apply
     * retry, give the call a new compTxnID and graph ID, settle RCT handling, push a stack entry,
     * set "to", extend the test trace, reset applicationInfo, then log ArmStartOutbound.
     */
    public void startOutboundCall(String destinationSystem,
        String messageType, String messageLabel, boolean retry)
    {
        if ( inAnOutboundCall || inAProxyCall || slaveInAnOutboundCall )
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.startOutboundCall()" +
                " IGNORED: NESTED OUTBOUND/PROXY CALLS ARE NOT ALLOWED");

            return;
        }

        // This check also records that an outbound call was made, so a later proxy call from this
        // master or any slave is refused even if this call fails validation in non-strict mode.
        if (!canStartOutboundCall())
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.startOutboundCall()" +
                " IGNORED: CAN'T DO A MIXTURE OF PROXY AND OUTBOUND CALLS IN THE" +
                " SAME INBOUND");

            return;
        }
        
        checkMandatory("startOutboundCall", 1, "String destinationSystem", destinationSystem);

        checkMandatory("startOutboundCall", 2, "String messageType", messageType);

        // A null or empty destination becomes "NO DESTINATION" or "BLANK DESTINATION", so
        // destinationSystem is never null after this call.
        destinationSystem = checkDestinationSystem("startOutboundCall", destinationSystem);

        messageType = checkMessageType("startOutboundCall",
                2, "String messageType", messageType);

        messageLabel = checkNVPairValue("startOutboundCall",
                3, "String messageLabel", "", messageLabel);

        if (retry)
        {
            retryOutboundCall();
        }

        inAnOutboundCall = true;

        toStringPending = true;

        // Must run before anything is logged: a retry restores the pre-retry abort state, while a
        // first attempt records it.
        setInboundAbortedStatus();
        
        setNewCompTxnID();

        setNewGraphID();

        // checkMessageType returns null for an invalid type; the stage then keeps its current
        // value and pushThreadID treats the call as a request.
        if (messageType != null && messageType.equals(vRCT))

            messageType = setMessageTypeAndThreadIDForRCT(messageType, destinationSystem);
            
        if (messageType != null)
        
            workstrings.put(vBusTxnStage, messageType);

        if (messageLabel != null)
        
            workstrings.put(vCompTxnName, messageLabel);

        // Pushed after any RCT rewrite, so the stack entry reflects the type actually sent.
        pushThreadID(messageType, destinationSystem);

        workstrings.put(vTo, destinationSystem);
        
        if (destinationSystem != null)

            this.destinationSystem = destinationSystem + "_";

        else

            this.destinationSystem = "_";

        // The trace is rebuilt from the inbound trace, so two calls give "...;O(A)" and "...;O(B)"
        // rather than "...;O(A);O(B)".
        String testValue;

        if (savedInboundTestTrace == null)

            testValue = (String)workstrings.get(vTestTrace);

        else

            testValue = savedInboundTestTrace;
        
        if (testValue != null)
        {
            workstrings.put(vTestTrace, testValue +
                ";O(" + destinationSystem + ")");
        }

        // Resets busTxnInfo to inbound plus local info, discarding any extension a previous call's
        // reply added.
        revertBusTxnInfo();
 
        try
        {
            startOutboundMsg = true;

            logMessage(this.destinationSystem + "ArmStartOutbound", "");
        }
        finally
        {
            startOutboundMsg = false;
        }

        // Read in endOutboundCall() and endProxyMessage():

        downstreamErrorFlag = false;
    }

    /**
     * For inbound "a" and local "b" the result is "a:b"; with only one of them set, that one is
     * used, and with neither, null. Objects restored from save versions 1 to 3 keep their existing
     * value because their local info was not saved.
     */
    private void revertBusTxnInfo()
    {
        if (deserialisedOldObjectWithNoCurrentBusTxnInfo)
            return;

        String busTxnInfo;

        if (currentBusTxnInfo == null)
        
            busTxnInfo = savedInboundBusTxnInfo;
        
        else if (savedInboundBusTxnInfo == null)
        
            busTxnInfo = currentBusTxnInfo;
        
        else
        
            busTxnInfo = savedInboundBusTxnInfo + ":" + currentBusTxnInfo;

        workstrings.put(vBusTxnInfo, busTxnInfo);
    }

    // An RCT without an inbound thread ID is sent as an ACK:

    private String setMessageTypeAndThreadIDForRCT(String messageType,
        String destinationSystem)
    {
        // An RCT needs the inbound thread ID recorded by init for a reply from another tier.
        String inboundThreadID = (String)workstrings.get(vInboundThreadID);

        boolean intraTier;

        if ( destinationSystem != null && destinationSystem.equals(getProjectID()) )

            intraTier = true;

        else

            intraTier = false;

        // With no thread ID to answer, the RCT goes out as an ACK, which pushThreadID treats as a
        // reply.
        if (inboundThreadID == null)
        {
            messageType = vACK;
        }
        else if (!intraTier)
        {
            // For another tier, the thread ID sent is the inbound one; "0" was recorded when the
            // inbound reply had none, and becomes no thread ID here.
            workstrings.put(vThreadID,
                inboundThreadID.equals("0") ? null : inboundThreadID);
        }
        
        return messageType;
    }

    /**
     * Slaves answer with their master's project so tier checks and "from" values stay the
     * master's.
     */
    protected String getProjectID()
    {
        return projectID;
    }

    protected boolean isInboundRetry()
    {
        return inboundRetry;
    }

    /**
     * Graph-ID numbering is shared across master and slaves through this synchronized counter; the
     * slave override forwards here.
     */
    protected synchronized int incrementOutboundCallCount()
    {
        return ++outboundCallCount;
    }

    /**
     * Returns true and records the outbound call unless a proxy call has already been made. Slaves
     * forward to their master, so a master and all its slaves use either outbound calls or proxy
     * calls, never both.
     */
    protected synchronized boolean canStartOutboundCall()
    {
        if (!doneProxyCall)

            return doneOutboundCall = true;
        else
            return false;
    }

    /**
     * The mirror of canStartOutboundCall: returns true and records the proxy call unless an
     * outbound call has already been made.
     */
    protected synchronized boolean canStartProxyCall()
    {
        if (!doneOutboundCall)
            
            return doneProxyCall = true;
        else
            return false;
    }

    /**
     * For a retry, inboundAborted goes back to the value saved before the first attempt; for a
     * first attempt, the current value is saved.
     */
    private void setInboundAbortedStatus()
    {
        if ( outboundRetry )

            inboundAborted = inboundAbortedBeforeRetry;
        else
            inboundAbortedBeforeRetry = inboundAborted;    
    }

    public void endOutboundSyncCall(String updatedE2EData)
    {
        endOutboundCall(updatedE2EData);
    }

    public void endOutboundAsyncCall(String updatedE2EData)
    {
        endOutboundCall(updatedE2EData);
    }        

    /**
     * The sync and async end variants delegate here. The update parse applies returned values
     * before the end message is logged, so that message reflects any abort or business error from
     * the reply.
     */
    public void endOutboundCall(String updatedE2EData)
    {
        if (!inAnOutboundCall)
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.endOutboundCall()" +
                " IGNORED: CAN'T END AN OUTBOUND CALL WITHOUT STARTING ONE");

            return;
        }

        if (toStringPending && isStrict())
        {
            ApplicationServer.getInstance().log(
                "WARNING: No call to \"toString()\" was made during an" +
                " outbound call. Please call \"toString()\" between" +
                " \"startOutboundCall()\" and \"endOutboundCall()\" to" +
                " obtain the E2EData value to send to a downstream" +
                " system.");
        }

        endOutbound(updatedE2EData, "endOutboundCall");

        inAnOutboundCall = false;
    }

    /**
     * Shared ending for outbound and proxy calls. Only updateable names, aborted and testTrace are
     * taken from the returned data; the other per-call values are then restored to their inbound
     * state.
     */
    private void endOutbound(String updatedE2EData, String methodName)
    {
        parseE2EData(updatedE2EData, true, methodName);

        logEndOutbound();

        undoPushThreadID();

        workstrings.put(vCompTxnName, savedInboundCompTxnName);

        workstrings.put(vCompTxnID, savedInboundCompTxnID);

        workstrings.put(vGraphID, savedInboundGraphID);

        // An inbound RCT from another system keeps the ACK stage that init gave it; every other
        // stage goes back to the saved inbound value.
        if ( savedInboundBusTxnStage != null &&
            savedInboundBusTxnStage.equals(vRCT) &&
            (savedInboundFrom == null ||
                savedInboundTo == null ||
                !savedInboundFrom.equals(savedInboundTo)) )
        {  
            workstrings.put(vBusTxnStage, vACK);
        }
        else
        
            workstrings.put(vBusTxnStage, savedInboundBusTxnStage);

        workstrings.put(vThreadID, savedRevertedThreadID);

        // Removing "to" makes from and to differ no longer, so later output includes the thread ID
        // and "21" again.
        workstrings.remove(vTo);
    }

    /**
     * The aborted flag for the end message comes from downstreamErrorFlag.
     */
    private void logEndOutbound()
    {
        try
        {
            if ( downstreamErrorFlag )
                aborted = true;

            endOutboundMsg = true;

            logMessage(destinationSystem + "ArmEndOutbound", "");
        }
        finally
        {
            // Clearing outboundRetry in finally limits a retry mark to the one call it was set
            // for, even if logging throws.
            outboundRetry = false;

            aborted = false;

            endOutboundMsg = false;
        }
    }

    public void startProxyMessage(String destinationSystem)
    {
        startProxyMessage(destinationSystem, false);
    }

    /**
     * Like startOutboundCall, except the message keeps the inbound stage and has no label. An RCT
     * stage is settled by setMessageTypeAndThreadIDForRCT and written back before the stack push.
     */
    public void startProxyMessage(String destinationSystem, boolean retry)
    {
        if ( inAnOutboundCall || inAProxyCall || slaveInAnOutboundCall )
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.startProxyMessage()" +
                " IGNORED: NESTED OUTBOUND/PROXY CALLS ARE NOT ALLOWED");

            return;
        }
    
        if (!canStartProxyCall())
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.startProxyMessage()" +
                " IGNORED: CAN'T DO A MIXTURE OF PROXY AND OUTBOUND CALLS IN THE" +
                " SAME INBOUND");

            return;
        }
        
        checkMandatory("startProxyMessage", 1, "String destinationSystem", destinationSystem);

        destinationSystem = checkDestinationSystem("startProxyMessage", destinationSystem);

        if (retry)

            retryOutboundCall();

        inAProxyCall = true;

        toStringPending = true;

        setInboundAbortedStatus();

        setNewCompTxnID();

        setNewGraphID();

        // A proxied message keeps its inbound message type:

        String messageType = (String)workstrings.get(vBusTxnStage);

        if (messageType != null && messageType.equals(vRCT))
        {
            messageType = setMessageTypeAndThreadIDForRCT(messageType, destinationSystem);

            workstrings.put(vBusTxnStage, messageType);
        }

        // With an inbound reply stage (ACK, RES or NOT), no new stack entry is pushed; this
        // object's own slot is only removed until the call ends.
        pushThreadID(messageType, destinationSystem);

        workstrings.put(vTo, destinationSystem);
        
        if (destinationSystem != null)

            this.destinationSystem = destinationSystem + "_";

        else

            this.destinationSystem = "_";

        String testValue;

        if (savedInboundTestTrace == null)

            testValue = (String)workstrings.get(vTestTrace);

        else

            testValue = savedInboundTestTrace;

        if (testValue != null)
        {
            workstrings.put(vTestTrace, testValue +
                ";P(" + destinationSystem + ")");
        }

        revertBusTxnInfo();

        try
        {
            startOutboundMsg = true;

            logMessage(this.destinationSystem + "ArmStartOutbound", "");
        }
        finally
        {
            startOutboundMsg = false;
        }

        downstreamErrorFlag = false;
    }

    /**
     * endOutbound parses returned values and restores the inbound state exactly as it does for
     * outbound calls.
     */
    public void endProxyMessage(String updatedE2EData)
    {
        if (!inAProxyCall)
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.endProxyMessage()" +
                " IGNORED: CAN'T END A PROXY CALL WITHOUT STARTING ONE");

            return;
        }

        if (toStringPending && isStrict())
        {
            ApplicationServer.getInstance().log(
                "WARNING: No call to \"toString()\" was made during a proxy" +
                " call. Please call \"toString()\" between" +
                " \"startProxyMessage()\" and \"endProxyMessage()\" to obtain" +
                " the E2EData value to send to a downstream system.");
        }
        
        endOutbound(updatedE2EData, "endProxyMessage");

        inAProxyCall = false;
    }

    /**
     * Outside a call it only warns, and only in strict mode. Setting inboundAborted makes the
     * inbound end as aborted unless a retried outbound call later restores the saved state.
     */
    public void downstreamError(String messageID, String messageText)
    {
        if (!inAnOutboundCall && !inAProxyCall)
        {
            if (isStrict())
            {
                ApplicationServer.getInstance().log(
                    "WARNING: Calling \"downstreamError()\" whilst not in an " +
                    "outbound/proxy call. If you are not making an outbound " +
                    "call, use \"systemError()\" To remove this warning, " +
                    "instrument outbound calls with start/endOutboundCall() or " +
                    "start/endProxyMessage().");
            }
        }

        checkMandatory("downstreamError", 1, "String messageID", messageID);

        checkMandatory("downstreamError", 2, "String messageText", messageText);

        downstreamErrorFlag = true;

        logMessage(messageID, messageText);

        // Set after logging, so the message itself is not affected; only endInboundCall and the
        // next call's retry handling read it.
        inboundAborted = true;
    }

    /**
     * Marks the next outbound or proxy call as a retry. It is refused while any call, including a
     * slave's, is open.
     */
    public void retryOutboundCall()
    {
        if (!inAnOutboundCall && !inAProxyCall && 
            !slaveInAnOutboundCall)
        {
            outboundRetry = true;

            return;
        }

        handleError("CALL TO method com.bt.util.logging.E2ETransaction.retryOutboundCall()" +
            " IGNORED: OUTBOUND/PROXY CALL IS ALREADY IN PROGRESS");
    }

    /**
     * Returns a slave for the same project, component and handler that may make outbound calls
     * while the master or other slaves are in one.
     */
    public E2ETransaction startAsyncThread()
    {
        return createSlave(projectID, component, messageHandler, true);
    }

    public E2ETransaction createSlave(String projectID, String component,
        IMessageHandler messageHandler)
    {
        return createSlave(projectID, component, messageHandler, false);
    }
    
    /**
     * Synchronized because it adds to the shared slave list. Arguments go through the same value
     * and underscore checks as the constructor.
     */
    protected synchronized E2ETransaction createSlave(String projectID,
        String component, IMessageHandler messageHandler,
        boolean allowNestedOutbounds)
    {
        checkMandatory("createSlave", 1, "String projectID", projectID);

        checkMandatory("createSlave", 2, "String component", component);
        
        projectID = checkNVPairValue("createSlave", 1, "String projectID",
            "", projectID);

        projectID = checkUnderscore("createSlave", 1, "String projectID",
            projectID);

        component = checkUnderscore("createSlave", 2, "String component",
            component);

        SlaveE2ETransaction slave = new SlaveE2ETransaction(this, projectID,
            component, messageHandler, allowNestedOutbounds);

        // The list is created on first use; slaves forward createSlave here, so every slave of
        // every slave ends up on the master's list.
        if (slaves == null)

            slaves = new ArrayList();

        slaves.add(slave);

        return slave;
    }
   
    /**
     * Writes the pair into the master and every slave under the master's lock. Slaves override
     * this to forward to their master, so a value set on any slave reaches the whole group.
     */
    protected synchronized void putMasterAndSlaves(String name, String value)
    {
        workstrings.put(name, value);

        if (slaves != null)
        {
            Iterator iSlaves = slaves.iterator();

            while (iSlaves.hasNext())
            {
                E2ETransaction slave = (E2ETransaction)iSlaves.next();

                slave.workstrings.put(name, value);
            }
        }
    }

    /**
     * Appends local info to the inbound info. "" clears the local part; a combined length over 500
     * is refused and the local part dropped. For example, inbound of 480 characters plus ':' plus
     * 30 new characters gives 511, which is refused. Each value is limited to 100 characters by
     * the name passed here.
     */
    public void setApplicationInfo(String appInfo)
    {
        checkMandatory("setApplicationInfo", 1, "String appInfo", appInfo);

        appInfo = checkNVPairValue("setApplicationInfo",
                1, "String appInfo", vBusTxnInfo, appInfo);
        
        if (appInfo != null)
        {
            // An empty value clears the local part; with inbound info present, busTxnInfo falls
            // back to the inbound value alone.
            if (appInfo.equals(""))

                appInfo = null;

            currentBusTxnInfo = appInfo;
    
            if (savedInboundBusTxnInfo != null)
            {
                if (appInfo == null)
                {
                    appInfo = savedInboundBusTxnInfo;
                }
                else
                {
                    int newAppInfoLen = savedInboundBusTxnInfo.length() + 
                        1 + appInfo.length();

                    if (newAppInfoLen > vMaxApplicationInfoLen)
                    {
                        handleError("WARNING: Total applicationInfo length (" + 
                            newAppInfoLen + ") exceeds limit of " +
                            vMaxApplicationInfoLen + " after adding value \"" +
                            appInfo + "\". Value \"" + appInfo + "\" will not be " +
                            "added.");

                        currentBusTxnInfo = null;

                        return;
                    }

                    appInfo = savedInboundBusTxnInfo + ":" + appInfo;
                }
            }

            putMasterAndSlaves(vBusTxnInfo, appInfo);
        }
    }

    /**
     * First value wins: a busProcID already present in this object, from the inbound data or an
     * earlier call, is kept.
     */
    public void setBusProcID(String busProcID)
    {
        checkMandatory("setBusProcID", 1, "String busProcID", busProcID);

        busProcID = checkNVPairValue("setBusProcID",
            1, "String busProcID", iBusProcID, busProcID);
        
        if (busProcID != null)
        {
            // Only set if not already present:
            
            if (!workstrings.containsKey(vBusProcID))

                putMasterAndSlaves(vBusProcID, busProcID);
        }
    }

    public void setAppContext(String appContext)
    {
        checkMandatory("setAppContext", 1, "String appContext", appContext);
        
        this.appContext = appContext;
    }

    /**
     * Builds a LogMessage from this object's state and passes it to the instance handler or the
     * default one. The workstrings are adjusted only while the E2EData text is rendered and are
     * put back before the method leaves.
     */
    public void logMessage(String messageID, String messageText)
    {    
        // Set only on simulated receivers, which therefore never produce log records.
        if (loggingDisabled) return;
        
        checkMandatory("logMessage", 1, "String messageID", messageID);

        checkMandatory("logMessage", 2, "String messageText", messageText);

        LogMessage logMessage = new LogMessage();

        try
        {
            logMessage.setNewAPI();

            logMessage.setProjectID(projectID);

            logMessage.setComponent(component);

            logMessage.setMessageID(messageID);

            logMessage.setText(messageText);

            logMessage.setAPIName(getAPIName());

            boolean threadIDChanged = false;

            // Inbound and timing-period messages carry the inbound retry flag; anything inside an
            // outbound or proxy call carries the outbound flag.
            if (startInboundMsg || endInboundMsg ||
                startTimingPeriodMsg || endTimingPeriodMsg)
            {
                logMessage.setRetry(isInboundRetry());
            }
            else if (startOutboundMsg || endOutboundMsg ||
                inAnOutboundCall || inAProxyCall)
            {
                logMessage.setRetry(outboundRetry);
            }
            else
            {
                logMessage.setRetry(isInboundRetry());

                // An application message outside a call is logged under the inbound thread ID,
                // then the reverted ID is put back below.
                threadIDChanged = true;

                workstrings.put(vThreadID, savedInboundThreadID);
            }

            // Outside an outbound/proxy call, log with the inbound from, to
            // and message type:

            String currMsgType = (String)workstrings.get(vBusTxnStage);

            // Outside a call the record shows the inbound from, to and stage, not this object's
            // outbound-facing values, which are restored right after rendering.
            if (!inAnOutboundCall && !inAProxyCall)
            {
                workstrings.put(vFrom, savedInboundFrom);

                workstrings.put(vTo, savedInboundTo);

                workstrings.put(vBusTxnStage, savedInboundBusTxnStage);
            }

            logMessage.setE2EData(toString(true));

            if (!inAnOutboundCall && !inAProxyCall)
            {
                workstrings.put(vFrom, getProjectID()); 

                workstrings.remove(vTo);

                workstrings.put(vBusTxnStage, currMsgType);
            }    

            if (threadIDChanged)

                workstrings.put(vThreadID, savedRevertedThreadID);

            // The PCK and caller ID are read after rendering, so they reflect the per-call
            // compTxnID during outbound calls and timing periods.
            logMessage.setPCK(getPCKGuts());

            logMessage.setCallerID(getCallerID());

            logMessage.setTier(tier);
        
            logMessage.setAppContext(appContext);

            logMessage.setStartInboundMsg(startInboundMsg);
            logMessage.setEndInboundMsg(endInboundMsg);
            logMessage.setStartOutboundMsg(startOutboundMsg);
            logMessage.setEndOutboundMsg(endOutboundMsg);
            logMessage.setStartTimingPeriodMsg(startTimingPeriodMsg);
            logMessage.setEndTimingPeriodMsg(endTimingPeriodMsg);
            logMessage.setFailed(failed);
            logMessage.setAborted(aborted);

            if (DEBUG_LOCATION)

                logMessage.setLocation(CodeLoc.here(false));

            warnIfIgnoredForeignMessageHandler();

            // Resolution order is the instance handler, then the static default, then
            // DefaultMessageHandler loaded reflectively once. With none available the message is
            // reported and dropped.
            if (messageHandler == null)
            {
                if (!defaultMessageHandlerSet)
                {
                    try
                    {
                        defaultMessageHandler =
                            (IMessageHandler)Class.forName(
                            "com.bt.util.logging.DefaultMessageHandler").newInstance();
                    }
                    catch (Exception e)
                    {
                        ApplicationServer.getInstance().log("Whilst trying to " +
                            "instantiate class com.bt.util.logging.DefaultMessageHandler", e);
                    }
                
                    // Marked as attempted even when loading fails, so a missing class is not
                    // retried on every message.
                    defaultMessageHandlerSet = true;
                }

                if (defaultMessageHandler == null)
                {
                    handleError("NO MESSAGE HANDLER. CONSTRUCT " +
                        "E2ETransaction WITH A MessageHandler AS PARAMETER 4 " +
                        "OR ELSE CALL E2ETransaction.setMessageHandler() " +
                        "BEFORE CALLING ANY OTHER E2ETransaction METHODS.");

                    return; 
                }

                // The default is stored on the instance, so later changes to the default do not
                // reach this object.
                messageHandler = defaultMessageHandler;

                messageHandler.log(logMessage);

                return;
            }

            messageHandler.log(logMessage);

            return;
        }
        catch (AbstractMethodError e)
        {
            // Message handler built against an older interface:

            try
            {
                ((IHackForBackwardCompatability)Class.forName(
                "com.bt.util.logging.HackForBackwardCompatability").newInstance()).log(
                    this, messageHandler, logMessage, e);
            }
            catch (Exception ex)
            {
                ApplicationServer.getInstance().log("Whilst trying to " +
                    "instantiate class HackForBackwardCompatability", ex);

                throw e;
            }
        }
        finally
        {
            // Runs on every path, including early returns, so the per-thread current message never
            // outlives this call.
            LogMessage.clearCurrentMessage();
        }
    }

    /**
     * Logs "<name>_ArmStartInbound" under a fresh compTxnID, then restores the previous ID. The
     * fresh ID is kept under the name so endTimingPeriod can log under it.
     */
    public void startTimingPeriod(String timingPeriodName)
    {
        checkMandatory("startTimingPeriod", 1, "String timingPeriodName", 
            timingPeriodName);

        timingPeriodName = checkUnderscore("startTimingPeriod",
                1, "String timingPeriodName", timingPeriodName);

        // A name rejected by the checks leaves null, which gives "_ArmStartInbound".
        String UMI = (timingPeriodName == null ? "" : timingPeriodName) +
            "_" + "ArmStartInbound";

        // The timing period is logged with its own compTxnID, which is reused
        // by endTimingPeriod():

        String keepCompTxnID = (String)workstrings.get(vCompTxnID);
        
        String newValue = getUniqueValue();
        
        try
        {
            workstrings.put(vCompTxnID, newValue);
            
            startTimingPeriodMsg = true;

            logMessage(UMI, "");
        }
        finally
        {
            workstrings.put(vCompTxnID, keepCompTxnID);
            
            startTimingPeriodMsg = false;
        }

        if (timingPeriodTable == null)

            timingPeriodTable = new HashMap();

        // Starting the same name twice overwrites the stored ID, so only the latest start can be
        // ended.
        timingPeriodTable.put(timingPeriodName, newValue);
    }

    /**
     * Logs "<name>_ArmEndInbound" under the ID stored by the matching start. Removing the entry
     * means each start can be ended only once.
     */
    public void endTimingPeriod(String timingPeriodName)
    {
        checkMandatory("endTimingPeriod", 1, "String timingPeriodName", 
            timingPeriodName);

        timingPeriodName = checkUnderscore("endTimingPeriod",
                1, "String timingPeriodName", timingPeriodName);

        String UMI = (timingPeriodName == null ? "" : timingPeriodName) +
            "_" + "ArmEndInbound";

        String startValue;

        if (timingPeriodTable == null)

            startValue = null;

        else
        {
            startValue = (String)timingPeriodTable.remove(timingPeriodName);
        }

        if (startValue == null)
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction.endTimingPeriod()" +
                " IGNORED: CAN'T END TIMING PERIOD \"" + timingPeriodName +
                "\" WITHOUT STARTING IT");

            return;
        }

        String keepCompTxnID = (String)workstrings.get(vCompTxnID);

        try
        {
            workstrings.put(vCompTxnID, startValue);
            
            endTimingPeriodMsg = true;

            logMessage(UMI, "");
        }
        finally
        {
            workstrings.put(vCompTxnID, keepCompTxnID);
            
            endTimingPeriodMsg = false;
        }
    }

    /**
     * The current compTxnID: this component's own ID, or, during a call or timing period, that
     * call's ID.
     */
    public String getCallerID()
    {
        return (String)workstrings.get(vCompTxnID);
    }

    /**
     * Clears toStringPending because fetching the PCK also counts as getting the value to send.
     */
    public String getPCK()
    {
        toStringPending = false;

        return getPCKGuts();
    }

    /**
     * Builds the fixed-width PCK: header, then sys padded or cut to 16, usr to 12, seq to 16 and
     * loc to 16. With the 9-character default header this totals 69, matching the offsets
     * parseE2EData uses to split a PCK. For example sys "ABC" is written as "ABC" followed by 13
     * spaces.
     */
    private String getPCKGuts()
    {
        StringBuffer buff = new StringBuffer(69);

        // The header is appended as it is; parseE2EData only builds 9-character headers, from
        // HI_PCK_EYE(4)+HI_PCK_VER(2)+HI_PCK_LEN(3), a PCK's first 9 characters, or the default.
        buff.append(workstrings.get(vBusTxnHdr));

        String sys = (String)workstrings.get(vBusTxnSys);

        // The four fields are read without null checks; parseE2EData always gives them defaults.
        if (sys.length() > 16)

            sys = sys.substring(0, 16);

        buff.append(sys);

        if (sys.length() < 16)
        
            buff.append(spaces.substring(0, 16 - sys.length()));

        String usr = (String)workstrings.get(vBusTxnUsr);

        if (usr.length() > 12)

            usr = usr.substring(0, 12);

        buff.append(usr);

        if (usr.length() < 12)
        
            buff.append(spaces.substring(0, 12 - usr.length()));

        String seq = (String)workstrings.get(vBusTxnSeq);

        if (seq.length() > 16)

            seq = seq.substring(0, 16);

        buff.append(seq);

        if (seq.length() < 16)
        
            buff.append(spaces.substring(0, 16 - seq.length()));

        String loc = (String)workstrings.get(vBusTxnLoc);

        if (loc.length() > 16)

            loc = loc.substring(0, 16);
        
        buff.append(loc);

        if (loc.length() < 16)

            buff.append(spaces.substring(0, 16 - loc.length()));
        
        return buff.toString();
    }

    /**
     * Builds the E2EData a downstream system would send back for the given outbound data. It plays
     * the receiver: it parses as that system, checks the data is a REQ or RCT from another tier,
     * then makes a silent outbound call of the requested type back to the sender. On any refusal
     * the input comes back unchanged.
     */
    public static String getSimulatedReply(String outboundE2EData,
        String messageType, String messageLabel)
    {
        checkMandatory("getSimulatedReply",
                1, "String outboundE2EData", outboundE2EData);

        checkMandatory("getSimulatedReply", 2, "String messageType", messageType);

        messageLabel = checkNVPairValue("getSimulatedReply",
                3, "String messageLabel", "", messageLabel);

        if (messageType == null)
            
            return outboundE2EData;

        messageType = checkMessageType("getSimulatedReply",
                2, "String messageType", messageType);

        if (messageType == null)
            
            return outboundE2EData;

        // Built with the bare constructor and a simulating init, so there is no tier lookup, no
        // reflected conversion and the projectID becomes the outbound data's "to".
        E2ETransaction simulatedRemoteTxn = new E2ETransaction();

        simulatedRemoteTxn.init(outboundE2EData, GET_SIMULATED_REPLY_KEY,
            GET_SIMULATED_REPLY_KEY, null, true, true); 
        
        // displayError is true here, so the reason for each refusal is reported.
        if (!simulatedRemoteTxn.checkReflected(false, true, messageType))
        {
            return outboundE2EData;
        }

        // Logging is disabled before the outbound call below, so simulation produces no log
        // records.
        simulatedRemoteTxn.disableLogging();
        
        simulatedRemoteTxn.workstrings.put(vFrom,
                simulatedRemoteTxn.savedInboundTo.equals(GET_SIMULATED_REPLY_KEY)
                        ? null : simulatedRemoteTxn.savedInboundTo);

        // The reply goes back to the original sender; pushThreadID and the RCT rules then decide
        // the stack and thread ID it carries.
        simulatedRemoteTxn.startOutboundCall(simulatedRemoteTxn.savedInboundFrom,
            messageType, messageLabel);
        
        String replyE2EData = simulatedRemoteTxn.toString();            
        
        return replyE2EData;
    }

    private void disableLogging()
    {
        loggingDisabled = true;
    }

    // Parses E2EData into workstrings. When update is true only updateable
    // values returned by an outbound/proxy call are applied:

    private void parseE2EData(String E2EData, boolean update, String methodName)
    {
        // Tokenises on ',' and splits each token at its first '='. In update mode only updateable
        // names are applied; otherwise preferred names overwrite, other recognised names are
        // first-wins, and unknown names are kept after their limits are checked. A full parse then
        // folds alternative names into short-form slots and fills defaults.
        if (E2EData != null)
        {
            // Resets the once-per-parse business-key check in checkAndUpdateE2EData.
            checkedForExistingTransactionDetails = false;
            
            StringTokenizer t = new StringTokenizer(E2EData,",");

            while (t.hasMoreTokens())
            {
                String NVPair = t.nextToken();

                // Values may contain '=', so "a=b=c" gives name "a" and value "b=c".
                int eqPos = NVPair.indexOf('=');

                if (eqPos == -1)
                {
                    handleError("Invalid name/value pair \"" + NVPair +
                        "\" - \"<name1>=<value1>,<name2>=<value2>,...\"" +
                        " expected.");

                    continue;
                }

                String name = NVPair.substring(0, eqPos);

                String value = NVPair.substring(eqPos + 1);

                value = checkNVPairValueValidChars(value, "name/value pair \"" +
                    NVPair + "\"");

                // Empty values are skipped, so a field cannot be cleared through E2EData; "13="
                // simply leaves compTxnName as it was.
                if (value.length() == 0)

                    continue;

                String upperCasedName = name.toUpperCase();

                String recognisedName =
                    (String)hRecognisedNVPairs.get(upperCasedName);

                // An unrecognised name is cleaned and looked up again; for example "E2E.comp
                // TxnID" loses its space and then matches "E2E.COMPTXNID".
                if (recognisedName == null)
                {
                    int oldLen = name.length();

                    name = checkNVPairNameValidChars(name, "name/value pair \"" +
                        NVPair + "\"");

                    int newLen = name.length();
                    
                    // A name made only of invalid characters, or an empty name as in "=x", is
                    // dropped; this also ensures later code never sees an empty name.
                    if (newLen == 0)

                        continue;

                    if (newLen != oldLen)
                    {
                        upperCasedName = name.toUpperCase();

                        recognisedName =
                            (String)hRecognisedNVPairs.get(upperCasedName);
                    }
                }

                if (recognisedName != null)
                {
                    // In update mode nothing goes into the map directly: updateable names go
                    // through checkAndUpdateE2EData, aborted sets both abort flags, testTrace gets
                    // "R(project:component)" appended, and anything else is ignored.
                    if (update)
                    {
                        if (hUpdateableNames.contains(recognisedName))
                        {
                            checkAndUpdateE2EData(recognisedName,
                                value, methodName);

                            continue;
                        }

                        if (recognisedName.equals(vAborted))
                        {
                            inboundAborted = true;

                            downstreamErrorFlag = true;

                            continue;
                        }

                        if (recognisedName.equals(vTestTrace))

                            workstrings.put(vTestTrace, value +
                                ";R(" + projectID + ":" + component + ")");

                        continue;
                    }

                    if (hPreferredNames.contains(upperCasedName))
                    {
                        workstrings.put(recognisedName, value);
                    }
                    else
                    {
                        setValue(recognisedName, value);
                    }

                    // Alternative names have their length checked here; for example a busProcID up
                    // to 100 characters and a PCK up to 69 pass.
                    if (!hGeneratedNames.contains(upperCasedName))
                    {
                        NVPair = name + "=" + value;

                        checkNVPairValueLength(name, value, "name/value pair \""
                            + NVPair + "\"");
                    }

                    continue;
                }

                // Unrecognised names are kept only on a full parse; returned data cannot add new
                // names.
                if (!update)
                {
                    NVPair = name + "=" + value;
            
                    checkNVPairValueLength(name, value, "name/value pair \"" +
                        NVPair + "\"");

                    // An over-long name is reported but still stored, unless strict mode throws.
                    if (name.length() > vMaxNameLen)

                        handleError("Invalid name/value pair \"" + NVPair +
                            "\" - name \"" + name + "\" is too long" +
                            " (max is " + vMaxNameLen + ")");

                    workstrings.put(name, value);

                    // Stored before this check, so in non-strict mode a reserved-looking name is
                    // kept along with the report.
                    if (name.startsWith(vReservedPrefix)
                        || Character.isDigit(name.charAt(0)))
                    {
                        handleError("Invalid name/value pair \"" + NVPair +
                            "\" uses a reserved name. User-supplied NV pairs" +
                            " cannot commence with a digit or \"" +
                            vReservedPrefix + "\".");
                    }

                    if (isStrict())
                    {
                        ApplicationServer.getInstance().log(
                            "WARNING: name/value pair \"" + NVPair +
                            "\" is not one of the predefined set. Ignore this" +
                            " message if this is an additional NVPair, otherwise" +
                            " check spelling of name.");
                    }
                }
            }
        }
        
        // Update mode stops here; the folding and defaults below apply only when E2EData is first
        // read.
        if (update)

            return;

        // Split HI_WORKSTRING_SUB_TYPE into transaction type and message type:

        String value = (String)workstrings.remove(iHI_WORKSTRING_SUB_TYPE);

        if (value != null)
        {
            // Split at the last '_': "ORDER_NEW_REQ" gives transaction type "ORDER_NEW" and stage
            // "REQ". An invalid suffix is reported and the stage left unset, while the type is
            // still taken.
            int suffixPos = value.lastIndexOf('_');

            if (suffixPos == -1)
            {  
                handleError("Invalid " + iHI_WORKSTRING_SUB_TYPE + " value \"" +
                    value + "\" - " + "\"<transaction type>_[" +
                    vREQ + "|" + vRES + "|" + vACK + "|" + vNOT + "|" +
                    vRCT + "]\" expected.");
            }
            else
            {
                // setValue keeps any explicitly supplied type or stage over the split values.
                setValue(iBusTxnType, value.substring(0, suffixPos));

                String suffix = value.substring(suffixPos + 1);

                suffix = checkMessageType(suffix, iHI_WORKSTRING_SUB_TYPE +
                    " value \"" + value + "\"");

                if (suffix != null)

                    setValue(vBusTxnStage, suffix);
            }
        }

        String eye = (String)workstrings.remove(iHI_PCK_EYE);

        String ver = (String)workstrings.remove(iHI_PCK_VER);

        String len = (String)workstrings.remove(iHI_PCK_LEN);

        if (eye != null || ver != null || len != null)
        {
            // All three must be present with lengths 4, 2 and 3, forming the 9-character header;
            // any missing or wrong-length part means no header from these fields.
            if (eye != null && ver != null && len != null)
            {
                if (eye.length() != 4)
                {
                    handleError("Invalid " + iHI_PCK_EYE + " value \"" +
                        eye + "\" - must be of length 4.");
                }
                else if (ver.length() != 2)
                {
                    handleError("Invalid " + iHI_PCK_VER + " value \"" +
                        ver + "\" - must be of length 2.");
                }
                else if (len.length() != 3)
                {
                    handleError("Invalid " + iHI_PCK_LEN + " value \"" +
                        len + "\" - must be of length 3.");
                }
                else
                {
                    setValue(iBusTxnHdr, eye + ver + len);
                }
            }
            else
            {
                handleError(iHI_PCK_EYE + ", " + iHI_PCK_VER + " and " +
                    iHI_PCK_LEN + " fields should be present as a set" +
                    " or not at all.");
            }
        }

        // A 69-character PCK is split at the same offsets getPCKGuts writes. setValue means
        // explicitly supplied alternative names win over the parts of a PCK.
        String PCK = (String)workstrings.remove(iPCK);

        if (PCK != null)
        {
            if (PCK.length() != 69)
            {
                handleError("Invalid " + iPCK + " value \"" +
                    PCK + "\" - must be of length 69.");
            }
            else
            {
                setValue(iBusTxnHdr, PCK.substring(0, 9));
                setValue(iBusTxnSys, PCK.substring(9, 25).trim());
                setValue(iBusTxnUsr, PCK.substring(25, 37).trim());
                setValue(iBusTxnSeq, PCK.substring(37, 53).trim());
                setValue(iBusTxnLoc, PCK.substring(53, 69).trim());
            }
        }

        // Use the alternative PCK field names only if no short form PCK
        // fields are present:

        if ( workstrings.containsKey(iBusTxnHdr) ||
            workstrings.containsKey(iBusTxnSys) || 
            workstrings.containsKey(iBusTxnLoc) || 
            workstrings.containsKey(iBusTxnUsr) ||
            workstrings.containsKey(iBusTxnSeq) )
        {
            // The alternative PCK fields are used as a set only when no short-form PCK field is
            // present; otherwise all of them are dropped, so the two sources are never mixed.
            if ( !workstrings.containsKey(vBusTxnHdr) &&
                !workstrings.containsKey(vBusTxnSys) &&
                !workstrings.containsKey(vBusTxnLoc) &&
                !workstrings.containsKey(vBusTxnUsr) &&
                !workstrings.containsKey(vBusTxnSeq) )
            {
                workstrings.put(vBusTxnHdr, workstrings.remove(iBusTxnHdr));
                workstrings.put(vBusTxnSys, workstrings.remove(iBusTxnSys));
                workstrings.put(vBusTxnLoc, workstrings.remove(iBusTxnLoc));
                workstrings.put(vBusTxnUsr, workstrings.remove(iBusTxnUsr));
                workstrings.put(vBusTxnSeq, workstrings.remove(iBusTxnSeq));
            }
            else
            {
                workstrings.remove(iBusTxnHdr);
                workstrings.remove(iBusTxnSys);
                workstrings.remove(iBusTxnLoc);
                workstrings.remove(iBusTxnUsr);
                workstrings.remove(iBusTxnSeq);
            }
        }

        // An originator ending in "-default" was generated below, so it counts as absent when
        // deciding whether to take other keys.
        String originator = (String)workstrings.get(vBusProcOriginator);

        boolean gotOriginator;

        if (originator == null)

            gotOriginator = false;

        else if (originator.endsWith("-default"))

            gotOriginator = false;
            
        else

            gotOriginator = true;

        // With no alternative business keys, the sysID mapping fills all three only if none is
        // already set. With alternative keys and no short ones, the alternatives move across;
        // otherwise they are discarded.
        if ( !workstrings.containsKey(iBusProcOriginator) &&
            !workstrings.containsKey(iBusProcType) &&
            !workstrings.containsKey(iBusTxnType) )
        {
            // Derive business keys from the sysID mapping if none are set:

            if ( !gotOriginator &&
                !workstrings.containsKey(vBusProcType) &&
                !workstrings.containsKey(vBusTxnType) )
            {
                String sysID = (String)workstrings.get(vBusTxnSys);

                if (sysID != null)
                {   
                    MappedBusinessKeys mappedBusinessKeys =
                        SysIDMappingTable.getMappedBusinessKeys(sysID);

                    if (mappedBusinessKeys != null)
                    {
                        workstrings.put(vBusProcOriginator,
                            mappedBusinessKeys.getOriginator());

                        workstrings.put(vBusProcType,
                            mappedBusinessKeys.getProcess());

                        workstrings.put(vBusTxnType,
                            mappedBusinessKeys.getTransaction());
                    }
                }
            }
        }
        else if ( !gotOriginator &&
                !workstrings.containsKey(vBusProcType) &&
                !workstrings.containsKey(vBusTxnType) )
        {
            workstrings.put(vBusProcOriginator,
                workstrings.remove(iBusProcOriginator));

            workstrings.put(vBusProcType,
                workstrings.remove(iBusProcType));

            workstrings.put(vBusTxnType,
                workstrings.remove(iBusTxnType));
        }
        else
        {
            workstrings.remove(iBusProcOriginator);
            workstrings.remove(iBusProcType);
            workstrings.remove(iBusTxnType);
        }

        // A short-form busProcID wins over the alternative one.
        if ( workstrings.containsKey(iBusProcID) )
        {
            if ( workstrings.containsKey(vBusProcID) )

                workstrings.remove(iBusProcID);

            else

                workstrings.put(vBusProcID, workstrings.remove(iBusProcID));
        }

        // Defaults for values not supplied:

        setValue(vBusTxnHdr, "PCK002069");

        setValue(vBusTxnLoc, "UNKNOWN");

        // Defaults apply through setValue, so supplied values always win. The default sys is built
        // from originator and transaction type: neither gives the host name; one alone gives its
        // first 16 characters; both give the originator's first 4, '_' and the type, cut to 16, so
        // "SALESPORTAL" and "PLACEORDER" give "SALE_PLACEORDER".
        StringBuffer busTxnSys = new StringBuffer();

        String busProcOriginator = (String)workstrings.get(vBusProcOriginator);

        String busTxnType = (String)workstrings.get(vBusTxnType);

        if (busProcOriginator == null || busProcOriginator.length() == 0)
        {
            if (busTxnType == null || busTxnType.length() == 0)
            
                busTxnSys.append(getHost());
            else if (busTxnType.length() > 16)
            
                busTxnSys.append(busTxnType.substring(0, 16));
            else
                busTxnSys.append(busTxnType);
        }
        else
        {
            if (busTxnType == null || busTxnType.length() == 0)
            {
                if (busProcOriginator.length() > 16)
                
                    busTxnSys.append(busProcOriginator.substring(0, 16));
                else
                    busTxnSys.append(busProcOriginator);
            }
            else
            {
                if (busProcOriginator.length() > 4)
                
                busTxnSys.append(busProcOriginator.substring(0, 4));
                else
                    busTxnSys.append(busProcOriginator);

                busTxnSys.append('_');

                busTxnSys.append(busTxnType);

                if (busTxnSys.length() > 16)
                     
                    busTxnSys.setLength(16);
            }
        }
                
        setValue(vBusTxnSys, busTxnSys.toString());

        // User and host are cut to 12 and 16 characters to fit their PCK fields.
        setValue(vBusTxnUsr, getUser());

        // A missing seq gets a fresh unique value, so each transaction started without one has its
        // own sequence.
        setValue(vBusTxnSeq, getUniqueValue());

        // The originator defaults to projectID plus "-default", with projectID cut to 42
        // characters so the total stays within the 50-character value limit.
        if ( !projectID.equals(NO_PROJECT_ID_KEY) &&
            !projectID.equals(BLANK_PROJECT_ID_KEY) &&
            !projectID.equals(GET_SIMULATED_REPLY_KEY) )
        {
            if (projectID.length() > 42)
            {
                setValue(vBusProcOriginator, projectID.substring(0,42) +
                    "-default");
            }
            else
            {
                setValue(vBusProcOriginator, projectID + "-default");
            }
        }
    }

    /**
     * Applies one updateable value returned by a call. Business keys, originator, process type and
     * transaction type, are accepted together only if none was set before this parse. busTxnInfo
     * must extend the current value. busError and busProcID may only be set when absent. Refusals
     * are reported and the current value is kept.
     */
    private void checkAndUpdateE2EData(String recognisedName,
        String value, String methodName)
    {
        if ( recognisedName.equals(vBusProcOriginator) ||
            recognisedName.equals(vBusProcType) ||
            recognisedName.equals(vBusTxnType) )
        {
            // The check is made once per parse and cached, so all three keys from one reply are
            // accepted even after the first has been stored.
            if (!checkedForExistingTransactionDetails)
            {
                String currentOriginator =
                    (String)workstrings.get(vBusProcOriginator);

                String currentProcess =
                    (String)workstrings.get(vBusProcType);

                String currentTransaction =
                    (String)workstrings.get(vBusTxnType);

                if (currentOriginator != null && 
                    currentOriginator.endsWith("-default"))
                {
                    currentOriginator = null;
                }

                if ( currentOriginator == null &&
                    currentProcess == null &&
                    currentTransaction == null )
                {
                    existingTransactionDetails = false;
                }
                else
                {
                    existingTransactionDetails = true;
                }

                checkedForExistingTransactionDetails = true;
            }

            // An identical value is accepted without report. A "-default" originator counts as
            // unset in the message, which then names the other keys as the reason.
            if (existingTransactionDetails)
            {
                String currentValue =
                    (String)workstrings.get(recognisedName);

                if (!value.equals(currentValue))
                {
                    if ( recognisedName.equals(vBusProcOriginator) && 
                        currentValue != null &&
                        currentValue.endsWith("-default") )
                    {
                        currentValue = null;
                    }

                    String longFormName = (String)hLongFormNVPairs.get(recognisedName);

                    longFormName = longFormName.substring(vReservedPrefix.length());

                    if (currentValue == null)
                    {
                        handleError("ERROR: Value '" + value + 
                            "' passed in field '" + longFormName +
                            "' in parameter 1 (String updatedE2EData) in call" +
                            " to method " + E2ETransaction.class.getName() + 
                            "." + methodName + "() ignored because one or more of" +
                            " '" + iBusProcOriginator + "', '" + iBusProcType +
                            "' and '" + iBusTxnType + "' are already set.");
                    }
                    else
                    {
                        handleError("ERROR: Value '" + value + 
                            "' passed in field '" + longFormName +
                            "' in parameter 1 (String updatedE2EData) in call" +
                            " to method " + E2ETransaction.class.getName() + 
                            "." + methodName + "() ignored because value '" + 
                            currentValue + "' is already set.");
                    }
                }
            }
            else
            {
                putMasterAndSlaves(recognisedName, value);
            }
        }
        else if (recognisedName.equals(vBusTxnInfo))
        {
            // The new value must extend the current one:

            String currentAppInfo = (String)workstrings.get(vBusTxnInfo);

            // For example, current "a:b" accepts "a:b:c" but refuses "x".
            if (currentAppInfo == null)
            {
                putMasterAndSlaves(recognisedName, value);
            }
            else if (value.startsWith(currentAppInfo))
            {
                putMasterAndSlaves(recognisedName, value);
            }
            else
            {
                handleError("ERROR: Value '" + value + "' passed in" +
                    " field 'busTxnInfo' in parameter 1" +
                    " (String updatedE2EData) in call to method " +
                    E2ETransaction.class.getName() + "." + methodName + "() ignored" +
                    " because value '" + currentAppInfo + "' is already set" +
                    " and is not included in the new value.");
            }
        }
        else if (!workstrings.containsKey(recognisedName))
        {
            // Values accepted from a reply go to the master and every slave.
            putMasterAndSlaves(recognisedName, value);
        }
        else
        {
            String currentValue = (String)workstrings.get(recognisedName);

            if (!value.equals(currentValue))
            {
                String longFormName = (String)hLongFormNVPairs.get(recognisedName);

                longFormName = longFormName.substring(vReservedPrefix.length());

                handleError("ERROR: Value '" + value + 
                    "' passed in field '" + longFormName +
                    "' in parameter 1 (String updatedE2EData) in call to method " +
                    E2ETransaction.class.getName() + "." + methodName +
                    "() ignored because value '" + currentValue + 
                    "' is already set.");
            }
        }
    }

    /**
     * First value wins; parseE2EData relies on this so explicit fields override derived defaults.
     */
    private void setValue(String name, String value)
    {
        if (!workstrings.containsKey(name))

            workstrings.put(name, value);
    }

    /**
     * Writes this object's entry for an outbound or proxy call. Requests, RCTs and invalid types
     * push an entry; replies do not. In every case this object's existing slot value is removed
     * and saved first, so the data sent carries the stack only up to the caller's entry.
     */
    private void pushThreadID(String messageType, String destinationSystem)
    {
        if (threadIDStackNVPairName != null)
        
            threadIDStackNVPairValue = (String)workstrings.remove(threadIDStackNVPairName);
        
        if (messageType != null &&
            !messageType.equals(vREQ) &&
            !messageType.equals(vRCT))

            return;

        // Each entry has the form "tier:reverted:thread", where tier falls back to projectID and
        // then to "".
        String tierEntry = this.tier;

        if (tierEntry == null)

            tierEntry = getProjectID();

        if (tierEntry == null) tierEntry = "";

        String revertedThreadID = savedRevertedThreadID;

        if (revertedThreadID == null)
        
            revertedThreadID = "";

        // An intra-tier call records no thread ID after the last ':', and the current thread ID is
        // left unchanged.
        if (destinationSystem != null && destinationSystem.equals(getProjectID()))
        {
            workstrings.put(getThreadIDStackNVPairName(), tierEntry + ":" +
                revertedThreadID + ":");
        }
        else if (messageType != null &&
            messageType.equals(vRCT))
        {
            // Only RCTs that still need an inbound thread ID reach here, so the value is present;
            // "0" is written as an empty field.
            String inboundThreadID = (String)workstrings.get(vInboundThreadID);

            workstrings.put(getThreadIDStackNVPairName(), tierEntry + ":" +
                revertedThreadID + ":" + (inboundThreadID.equals("0") ?
                    "" : inboundThreadID));
        }
        else
        {
            // A call to another system gets a new thread ID, which also becomes the current "1";
            // for tier "T1" and reverted "abc" the entry is "T1:abc:<new>".
            workstrings.put(getThreadIDStackNVPairName(), tierEntry + ":" +
                revertedThreadID + ":" + setNewThreadID());
        }
    }

    /**
     * Restores the slot value saved by pushThreadID, or removes the slot if it had none. Without
     * this, a call's entry would remain in the data after the call ended.
     */
    private void undoPushThreadID()
    {
        if (threadIDStackNVPairName != null)
        {
            if (threadIDStackNVPairValue == null)

                workstrings.remove(threadIDStackNVPairName);
            else
                workstrings.put(threadIDStackNVPairName,
                    threadIDStackNVPairValue);
        }

        threadIDStackNVPairValue = null;
    }

    /**
     * Sets up thread IDs for a freshly parsed inbound. An intra-tier request only finds this
     * tier's slot. A reply from another tier pops back to this tier's entry. A request from
     * another tier gets a new thread ID and a new "tier::" entry on top of the stack.
     */
    private void updateThreadID()
    {
        String busTxnStage = (String)workstrings.get(vBusTxnStage);

        String tierEntry = this.tier;

        if (tierEntry == null)

            tierEntry = getProjectID();

        if (tierEntry == null) tierEntry = "";

        // Intra-tier message: only locate this tier's stack entry:

        if ( savedInboundFrom != null &&
            savedInboundFrom.equals(savedInboundTo) )
        {
            // An intra-tier request takes this tier's highest entry as its slot, so its calls
            // rewrite that slot instead of growing the stack.
            if ( busTxnStage == null ||
                busTxnStage.equals(vREQ) ||
                busTxnStage.equals(vRCT) )
            {
                StackEntry se = findThreadIDStackNVPairValue(tierEntry);

                if (se != null)
                {
                    threadIDStackNVPairName = vThreadIDStackNVPairNamePrefix + se.getPos();
                }
            }

            return;
        }

        // A reply: pop back to this tier's stack entry:

        if ( busTxnStage != null &&
            !busTxnStage.equals(vREQ) &&
            !busTxnStage.equals(vRCT) )
        {
            // A reply looks for the most recent entry this tier pushed; anything above it belongs
            // to downstream tiers.
            StackEntry se = findThreadIDStackNVPairValue(tierEntry);

            if (se == null)
            {
                // With no entry for this tier and short form configured, the thread ID is dropped
                // entirely; in long form the inbound values stay.
                if (isSendShortFormE2EData())
                {
                    workstrings.remove(vThreadID);

                    savedInboundThreadID = null;

                    savedRevertedThreadID = null;
                }
                
                return;
            }

            // For "T1:abc:xyz" the reverted ID is "abc" and the inbound ID "xyz"; for "T1::" both
            // are null. For an entry with a single ':', such as ":abc", only the reverted ID is
            // set.
            String NVPairVal = se.getValue();

            // Entry format is <tier>:<reverted thread ID>:<inbound thread ID>:

            int pos2 = NVPairVal.lastIndexOf(':');

            int pos1 = NVPairVal.lastIndexOf(':', pos2 - 1);

            if (pos1 == -1)

                pos1 = pos2;

            pos1++;

            // Equal positions mean the entry had a single ':', so everything after it is the
            // reverted ID.
            if (pos1 == ++pos2)
            {
                if (pos1 == NVPairVal.length())
                {
                    savedRevertedThreadID = null;
                }
                else
                {
                    savedRevertedThreadID = NVPairVal.substring(pos1);
                }
            }
            else
            {
                if (pos1 == pos2 - 1)
                {
                    savedRevertedThreadID = null;
                }
                else
                {
                    savedRevertedThreadID = NVPairVal.substring(pos1, pos2 - 1);
                }

                if (pos2 == NVPairVal.length())
                {
                    savedInboundThreadID = null;
                }
                else
                {
                    savedInboundThreadID = NVPairVal.substring(pos2);
                }
            }

            // The popped entry and every entry above it are removed, so the reply continues with
            // the stack as it was when this tier sent the request.
            workstrings.put(vThreadID, savedRevertedThreadID);

            // Discard this entry and everything above it:

            for (int n = se.getPos(); ; n++)
            {
                NVPairVal = (String)workstrings.remove(vThreadIDStackNVPairNamePrefix + n);

                if (NVPairVal == null)

                    return;
            }
        }

        // Keeps the stack within its depth limit before another entry is added.
        shuffleThreadIDStack();

        // In long form the incoming thread ID is also kept as a ":id" entry in the next free slot;
        // resetting the slot name makes the entry below go into the slot after it.
        if (!isSendShortFormE2EData())
        {    
            String currentThreadID = (String)workstrings.get(vThreadID);

            if (currentThreadID == null)

                currentThreadID = "";

            workstrings.put(getThreadIDStackNVPairName(), ":" +
                currentThreadID);

            threadIDStackNVPairName = null;
        }

        // A request gets a new thread ID with no reverted ID yet; rewriteInboundThreadIDStackEntry
        // fills that in at startInboundCall.
        savedInboundThreadID = setNewThreadID();

        savedRevertedThreadID = null;

        workstrings.put(getThreadIDStackNVPairName(), 
            tierEntry + "::");
    }

    /**
     * At startInboundCall for a request from another tier, this sets the reverted ID to the
     * inbound thread ID and rewrites this tier's entry as "tier:inboundID:" in the master and
     * every slave.
     */
    private void rewriteInboundThreadIDStackEntry()
    {
        // Intra-tier messages and replies keep their existing entries.
        if ( savedInboundFrom != null &&
            savedInboundFrom.equals(savedInboundTo) )
            return;

        if ( savedInboundBusTxnStage == null ||
            savedInboundBusTxnStage.equals(vREQ) ||
            savedInboundBusTxnStage.equals(vRCT) )
        {
            String tierEntry = this.tier;

            if (tierEntry == null)

                tierEntry = getProjectID();

            if (tierEntry == null) tierEntry = "";

            savedRevertedThreadID = savedInboundThreadID;

            workstrings.put(getThreadIDStackNVPairName(), 
                tierEntry + ":" + savedRevertedThreadID + ":");

            if (slaves == null)

                return;

            // Slaves get the master's slot name and reverted ID so their calls push entries under
            // the same inbound thread.
            synchronized (this)
            {
                Iterator iSlaves = slaves.iterator();
            
                while (iSlaves.hasNext())
                {
                    E2ETransaction slave = (E2ETransaction)iSlaves.next();

                    slave.workstrings.put(getThreadIDStackNVPairName(), 
                        tierEntry + ":" + savedRevertedThreadID + ":");

                    slave.savedRevertedThreadID = savedRevertedThreadID;
                }
            }
        }
    }

    // Discards the oldest entries if the thread ID stack is too deep:

    private void shuffleThreadIDStack()
    {
        // Short form allows 69 entries before the push, long form 68 because it also adds a ":id"
        // entry, so the pushed result never exceeds 70.
        int maxThreadIDStackEntries = vMaxThreadIDStackDepth - 1;

        if (!isSendShortFormE2EData())

            maxThreadIDStackEntries--;

        // A shuffle is only needed when the slot just past the limit exists.
        if ( workstrings.containsKey(
            vThreadIDStackNVPairNamePrefix + (maxThreadIDStackEntries + 1)) )
        {
            int n = maxThreadIDStackEntries + 2;

            while (workstrings.containsKey(
                vThreadIDStackNVPairNamePrefix + n))
            {
                n++;
            }

            n--;

            // For example, short form with 72 entries: nDeletes is 3, slots 1 to 69 take the
            // values from 4 to 72, and slots 70 to 72 are removed. The oldest entries are the ones
            // dropped.
            int nDeletes = n - maxThreadIDStackEntries;

            handleError("WARNING: ThreadID stack depth (" + n +
                ") exceeds limit of " + maxThreadIDStackEntries + ". " +
                nDeletes + " stack entries will be discarded.");

            for (n = 1; n <= maxThreadIDStackEntries; n++)
            {
                workstrings.put(vThreadIDStackNVPairNamePrefix + n,
                    workstrings.get(vThreadIDStackNVPairNamePrefix +
                        (n + nDeletes)));
            }

            n = maxThreadIDStackEntries + 1;

            while (workstrings.remove(
                vThreadIDStackNVPairNamePrefix + n) != null)
            {
                n++;
            }

            return;
        }
    }

    // Finds the highest thread ID stack entry belonging to the given tier:

    private StackEntry findThreadIDStackNVPairValue(String tier)
    {
        // Scans slots from 1 up to the first gap and keeps the last match. With "T1::", "T2:a:b",
        // "T1:c:d", tier "T1" gives position 3.
        String NVPairName = null;

        String NVPairVal = null;

        int NVPairPos = 0;

        int n = 1;

        while (true)
        {
            NVPairName = vThreadIDStackNVPairNamePrefix + n;

            String value = (String)workstrings.get(NVPairName);

            if (value == null)
            {
                if (NVPairVal == null)

                    return null;

                return new StackEntry(NVPairPos, NVPairVal);
            }

            if (matchesTier(value, tier))
            {
                NVPairVal = value;

                NVPairPos = n;
            }
            
            n++;
        }
    }

    /**
     * Chooses the first unused slot the first time it is needed and keeps it until undo or reset.
     * It also records the slot below as the received stack top, but only the first time.
     */
    private String getThreadIDStackNVPairName()
    {
        if (threadIDStackNVPairName == null)
        {
            int n = 1;

            // Use the first unused stack entry:

            while (true)
            {
                threadIDStackNVPairName =
                    vThreadIDStackNVPairNamePrefix + n;
    
                if (!workstrings.containsKey(threadIDStackNVPairName))
                {
                    if (threadIDStackTopNVPairName == null)
    
                        threadIDStackTopNVPairName =
                            vThreadIDStackNVPairNamePrefix + (n - 1);
                    
                    break;
                }
    
                n++;
            }
        }

        return threadIDStackNVPairName;
    }

    // Checks whether the current E2EData can be reflected as a reply:
    
    private boolean checkReflected(boolean checkTier, boolean displayError,
        String messageType)
    {
        // Decides whether parsed data is a request from another tier that this object can answer.
        // REQ replies, data with no destination, intra-tier data, and data not of type REQ or RCT
        // are rejected; with checkTier, the top stack entry must also belong to this tier.
        if ( messageType.equals(vREQ) )
        {
            if (displayError)
                handleError("Message type value given as parameter 2 " +
                    "in call to method com.bt.util.logging.E2ETransaction." +
                    "getSimulatedReply() is \"" + vREQ +
                    "\". Simulation of REQ messages is not supported. " +
                    "Given outbound E2E value will be returned unchanged.");

            return false;
        }
        
        if (savedInboundTo == null)
        {
            if (displayError)
                handleError("Outbound E2EData value given as parameter 1 " +
                    "in call to method com.bt.util.logging.E2ETransaction." +
                    "getSimulatedReply() is from an uninstrumented outbound " +
                    "message. Simulation of asynchronous replies to " +
                    "uninstrumented outbound messages is not supported " +
                    "since the destination cannot be determined. " +
                    "Given outbound E2E value will be returned unchanged.");

            return false;
        }

        if ( savedInboundFrom != null &&
            savedInboundFrom.equals(savedInboundTo) )
        {
            if (displayError)
                handleError("Outbound E2EData value given as parameter 1 " +
                    "in call to method com.bt.util.logging.E2ETransaction." +
                    "getSimulatedReply() is from an intra-tier message. " +
                    "Simulation of asynchronous replies to intra-tier messages " +
                    "is not supported. " +
                    "Given outbound E2E value will be returned unchanged.");

            return false;
        }
       
        // The data must be a REQ or RCT, or carry no stage, and must have a "from". A requested
        // RCT reply also needs a "from".
        if ( messageType.equals(vRCT) ||
            savedInboundBusTxnStage == null ||
            savedInboundBusTxnStage.equals(vREQ) ||
            savedInboundBusTxnStage.equals(vRCT) )
        {
            if (savedInboundFrom == null)
            {
                if (displayError)
                    handleError("Outbound E2EData value given as parameter 1 " +
                        "in call to method com.bt.util.logging.E2ETransaction." +
                        "getSimulatedReply() is not consistent with an outbound" +
                        " message - was not produced using method " +
                        "com.bt.util.logging.E2ETransaction.startOutboundCall() " +
                        "or method com.bt.util.logging.E2ETransaction.startProxyMessage()" +
                        " and method com.bt.util.logging.E2ETransaction.toString()." +
                        " Given outbound E2E value will be returned unchanged.");

                return false;
            }
        }
        else
        {
            if (displayError)
                handleError("Outbound E2EData value given as parameter 1 " +
                    "in call to method com.bt.util.logging.E2ETransaction." +
                    "getSimulatedReply() is of type \"" + 
                    (savedInboundBusTxnStage == null ?
                        vREQ : savedInboundBusTxnStage) +
                    "\". Type \"" + vREQ + "\" or \"" + vRCT +
                    "\" is expected when simulating an inbound \"" +
                    vACK + "\", \"" + vNOT + "\" or \"" + vRES +
                    "\". Given outbound E2E value will be returned " +
                    "unchanged.");

            return false;
        }
       
        // getSimulatedReply skips the tier test because its receiver has no tier of its own.
        if (!checkTier)

            return true;

        String threadIDStackTopNVPairValue = 
            (String)workstrings.get(threadIDStackTopNVPairName);

        String tier = this.tier;

        if (tier == null)

            tier =  getProjectID();

        if ( threadIDStackTopNVPairValue != null &&
            matchesTier(threadIDStackTopNVPairValue, tier) )
        {    
            return true;
        }

        if (displayError)
        {
            int pos1 = threadIDStackTopNVPairValue.lastIndexOf(':');

            int pos2 = threadIDStackTopNVPairValue.lastIndexOf(':', pos1 - 1);

            if (pos2 == -1)

                pos2 = pos1;

            handleError("Outbound E2EData value given as parameter 1 " +
                "in call to method com.bt.util.logging.E2ETransaction." +
                "getSimulatedReply() is not consistent with the current tier - " +
                "was sent from tier \"" + threadIDStackTopNVPairValue.substring(
                    0, pos2) + "\". Given outbound E2E value will be returned " +
                "unchanged.");       
        }

        return false;
    }

    /**
     * The tier is the text before the second-to-last ':', so tiers containing ':' still work:
     * "a:b:c:d" has tier "a:b". A value with no ':' matches no tier.
     */
    private boolean matchesTier(String NVPairVal, String tier)
    {
        int pos2 = NVPairVal.lastIndexOf(':');

        int pos1 = NVPairVal.lastIndexOf(':', pos2 - 1);

        if (pos1 == -1)

            pos1 = pos2;

        if (pos1 == -1)
        {
            return false;
        }

        return NVPairVal.substring(0, pos1).equals(tier);
    }

    /**
     * Sets "1" to a new unique value and returns it so pushThreadID can put the same value in the
     * stack entry.
     */
    private String setNewThreadID()
    {
        String threadID = getUniqueValue();

        workstrings.put(vThreadID, threadID);

        return threadID;
    }

    protected void setNewCompTxnID()
    {
        String compTxnID = getUniqueValue();

        workstrings.put(vCompTxnID, compTxnID);
    }

    /**
     * Graph IDs nest per call: no inbound ID gives "1", "2"..., while inbound "3" gives "3.1",
     * "3.2"... Over 300 characters, the current value is left as it is.
     */
    private void setNewGraphID()
    {
        if (savedInboundGraphID == null)
        {
            workstrings.put(vGraphID, "" + incrementOutboundCallCount());
        }
        else if (savedInboundGraphID.length() <= vMaxGraphIDLen)
        {
            workstrings.put(vGraphID, savedInboundGraphID + "." +
                incrementOutboundCallCount());
        }
        else
        {
            handleError("WARNING: GraphID length (" + savedInboundGraphID.length() +
                ") exceeds limit of " + vMaxGraphIDLen + ". " +
                "Value will not be changed.");
        }
    }

    /**
     * Returns (ms since timeStampBase) × 1000 plus a random 0–998, in base 36. For example 1 ms
     * with random 0 gives 1000, written "rs". In DEBUG mode it returns the prefix plus a counter
     * instead.
     */
    protected String getUniqueValue()
    {
        long l = (System.currentTimeMillis() - timeStampBase);

        if (DEBUG)
        
            return DEBUG_ID_PREFIX + (++id);
        else
            // Milliseconds since the base time plus a random component,
            // in base 36:
            return Long.toString(l * 1000 + rand.nextInt(999), 36);
    }

    /**
     * Adds the method and parameter to the description before checking length and characters; the
     * name picks the length limit.
     */
    private static String checkNVPairValue(String methodName, int paramNumber,
        String paramName, String NVPairName, String paramValue)
    {
        return checkNVPairValue(NVPairName, paramValue, "parameter " +
            paramNumber + " (" + paramName + ") in call to method " +
            E2ETransaction.class.getName() + "." + methodName + "()");
    }

    /**
     * Length is checked first and only reported; the characters are then cleaned and the result
     * returned.
     */
    private static String checkNVPairValue(String name, String value,
        String description)
    {
        checkNVPairValueLength(name, value, description);
        
        return checkNVPairValueValidChars(value, description);
    }

    private static String checkNVPairNameValidChars(String s, String description)
    {
        return checkNVPairValidChars(s, description, vValidNameChars,
            vValidNameCharVector, vValidNameCharVectorLength);
    }
    
    private static String checkNVPairValueValidChars(String s, String description)
    {
        return checkNVPairValidChars(s, description, vValidValueChars,
            vValidValueCharVector, vValidValueCharVectorLength);
    }

    // Removes invalid characters, reporting each one:

    private static String checkNVPairValidChars(String s, String description,
        String vValidChars, boolean[] vValidCharVector, int vValidCharVectorLength)
    {
        // Null passes through unchanged.
        if (s == null)
            return null;

        // Invalid characters are removed in place by shifting the valid ones left. Each is
        // reported, and strict mode throws on the first one. For example "ab$c" becomes "abc".
        char[] ca = s.toCharArray();

        int nSkipped = 0;

        int len = ca.length;

        for (int i = 0; i < len; i++)
        {
            int ch = ca[i];

            if (ch < vValidCharVectorLength && vValidCharVector[ch])
            {
                if (nSkipped != 0)

                    ca[i - nSkipped] = ca[i];
            }
            else
            {
                handleError("Invalid character \"" + ca[i] + "\" in value" +
                    " \"" + s + "\" in " + description + ". Valid characters" +
                    " are \"" + vValidChars + "\". Invalid characters will" +
                    " be removed.");

                nSkipped++;
            }
        }

        if (nSkipped == 0)
            return s;

        return new String(ca, 0, ca.length - nSkipped);
    }

    /**
     * Replaces each '_' with '-', reporting each one; "my_proj" becomes "my-proj". '_' is what
     * joins destination and period names to the Arm... message IDs.
     */
    private static String checkUnderscore(String methodName, int paramNumber,
        String paramName, String paramValue)
    {
        return checkUnderscore(paramValue, "parameter " + paramNumber + " (" +
            paramName + ") in call to method " +
            E2ETransaction.class.getName() + "." + methodName + "()");
    }

    private static String checkUnderscore(String s, String description)
    {
        if (s == null)
            return s;

        char[] ca = s.toCharArray();

        boolean changed = false;

        for (int i = 0; i < ca.length; i++)
        {
            if (ca[i] == '_')
            {
                handleError("Invalid character \"" + ca[i] + "\" in value" +
                    " \"" + s + "\" in " + description + ". Underscores are not" +
                    " allowed and will be changed to hyphens.");

                ca[i] = '-';

                changed = true;
            }
        }

        if (changed)
        
            return new String(ca);
        else
            return s;
    }
    
    /**
     * Limits are 69 for PCK, 100 for busProcID and for "12", and 50 otherwise, with the name
     * compared ignoring case. An over-long value is reported but not cut.
     */
    private static void checkNVPairValueLength(String name,
        String value, String description)
    {
        if (value == null)
            return;

        int maxLen;
        
        if (name.equalsIgnoreCase(iPCK))

            maxLen= 69;

        else if (name.equalsIgnoreCase(iBusProcID))

            maxLen = 100;

        else if (name.equalsIgnoreCase(vBusTxnInfo))

            maxLen = 100;

        else

            maxLen = vMaxValueLen;

        if (value.length() > maxLen)
        {
            handleError("Value \"" + value + "\" in " + description + " is too" +
                " long (max is " + maxLen + ")");
        }
    }

    /**
     * Only reports a null; outside strict mode the caller carries on, so each caller also handles
     * null itself.
     */
    private static void checkMandatory(String methodName, int paramNumber,
        String paramName, String paramValue)
    {
        if (paramValue == null)
        {
            handleError("Missing value for mandatory parameter " + paramNumber +
                " (" + paramName + ") in call to method " +
                E2ETransaction.class.getName() + "." + methodName + "()");
        }
    }
    
    private static String checkMessageType(String methodName, int paramNumber,
        String paramName, String messageType)
    {
        return checkMessageType(messageType, "value for parameter " +
            paramNumber + " (" + paramName + ") in call to method " +
            E2ETransaction.class.getName() + "." + methodName + "()");
    }
    
    /**
     * Returns the type if it is one of REQ, RES, ACK, NOT or RCT; otherwise reports it and returns
     * null, which callers treat as no type.
     */
    private static String checkMessageType(String messageType, String description)
    {
        if (messageType == null)
            return null;

        if (hValidMessageTypes.contains(messageType))

            return messageType;

        handleError("Invalid message type \"" + messageType + "\" in " +
            description + " - \"" + vREQ + "\", \"" + vRES + "\", \"" +
            vACK + "\", \"" + vNOT + "\" or \"" + vRCT + "\" expected.");

        return null;
    }

    /**
     * Cleans the destination and substitutes the placeholders for null or empty, so callers always
     * get a non-null name.
     */
    private static String checkDestinationSystem(String methodName,
        String destinationSystem)
    {
        destinationSystem =
            checkNVPairValue(methodName, 1, "String destinationSystem",
            "", destinationSystem);

        destinationSystem = checkUnderscore(methodName, 1,
            "String destinationSystem", destinationSystem);
            
        if (destinationSystem == null)

            return "NO DESTINATION";

        if (destinationSystem.length() == 0)
        {
            handleError("Empty value for parameter 1 (String destinationSystem)" +
                " in call to method " + E2ETransaction.class.getName() + "." +
                methodName + "(). A destination value is expected.");

            return "BLANK DESTINATION";
        }

        return destinationSystem;
    }

    // Logs the error and throws it in strict mode:

    protected static void handleError(String msg)
    {        
        // Every validation in this class goes through here: it is always logged, and in strict
        // mode the LoggingException aborts the public call that triggered it.
        msg = "Error detected by E2ETransaction class: " + msg;

        ApplicationServer.getInstance().log(msg);

        if (isStrict())

            throw new LoggingException(msg);
    }

    /**
     * Slaves create their own map the same way, so it may be replaced before anything is parsed
     * into it.
     */
    protected void initWorkstrings()
    {
        workstrings = new WorkstringMap();
    }

    /**
     * Read once and cached; the 16-character cut matches the PCK sys field.
     */
    private static void initHost()
    {
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            host = "UNABLE TO GET HOST NAME";
        }

        if (host.length() > 16)

            host = host.substring(0, 16);
    }

    /**
     * Sets the host without the 16-character cut; getPCKGuts still trims anything longer when
     * writing.
     */
    protected static void initHost(String host)
    {
        E2ETransaction.host = host;
    }

    private String getHost()
    {
        if (host == null)

            initHost();

        return host;
    }

    /**
     * Read from the user.name property; the 12-character cut matches the PCK usr field.
     */
    private static void initUser()
    {
        user = System.getProperty("user.name");

        if (user.length() > 12)

            user = user.substring(0, 12);
    }
    
    protected static void initUser(String user)
    {
        E2ETransaction.user = user;
    }

    private String getUser()
    {
        if (user == null)

            initUser();

        return user;
    }

    /**
     * Sets the default handler for instances that have none, and announces it only the first time.
     * updateProperties cannot later undo this.
     */
    public static void setMessageHandler(IMessageHandler messageHandler)
    {
        if (!programmaticallySetDefaultMessageHandler)

            ApplicationServer.getInstance().info("Setting default message handler.");

        defaultMessageHandler = messageHandler;

        defaultMessageHandlerSet = true;

        programmaticallySetDefaultMessageHandler = true;
    }

    /**
     * Same as setMessageHandler; the IBPMLogging argument is stored directly as the default
     * handler.
     */
    public static void setLogManager(IBPMLogging lm)
    {
        if (!programmaticallySetDefaultMessageHandler)

            ApplicationServer.getInstance().info("Setting default message handler.");

        defaultMessageHandler = lm;

        defaultMessageHandlerSet = true;

        programmaticallySetDefaultMessageHandler = true;
    }

    /**
     * Lets logMessage retry loading DefaultMessageHandler on the next message, unless a default
     * was set programmatically.
     */
    private static void resetDefaultMessageHandler()
    {
        if (!programmaticallySetDefaultMessageHandler)

            defaultMessageHandlerSet = false;
    }

    protected static boolean hasProgrammaticDefaultMessageHandler()
    {
        return programmaticallySetDefaultMessageHandler;
    }

    /**
     * A programmatic value wins over the "strict" property from then on; handleError reads it
     * through isStrict.
     */
    public static void setStrict(boolean strict)
    {
        if (!programmaticallySetStrict)

            ApplicationServer.getInstance().info("Setting strict to " + strict + ".");

        E2ETransaction.strict = strict;

        strictSet = true;

        programmaticallySetStrict = true;
    }

    /**
     * Reads the "strict" property, default false, unless a setter has already decided it.
     */
    private static void updateStrict()
    {
        if (!programmaticallySetStrict)
        {
            strict = LoggingFrameworkProperties.get("strict", "false")
                .equalsIgnoreCase("true");
                    
            strictSet = true;
        }
    }

    protected static boolean hasProgrammaticStrictSetting()
    {
        return programmaticallySetStrict;
    }
    
    /**
     * Loads the property on first use, so strictness cannot be known before the framework
     * properties are readable.
     */
    protected static boolean isStrict()
    {
        if (!strictSet)

            updateStrict();

        return strict;
    }

    /**
     * As setStrict, for the testing setting that switches on test traces.
     */
    public static void setTesting(boolean testing)
    {
        if (!programmaticallySetTesting)

            ApplicationServer.getInstance().info("Setting testing to " + testing + ".");

        E2ETransaction.testing = testing;

        testingSet = true;

        programmaticallySetTesting = true;
    }

    private static void updateTesting()
    {
        if (!programmaticallySetTesting)
        {
            testing = LoggingFrameworkProperties.get("testing", "false")
                .equalsIgnoreCase("true");
                    
            testingSet = true;
        }
    }

    protected static boolean hasProgrammaticTestingSetting()
    {
        return programmaticallySetTesting;
    }
    
    protected static boolean isTesting()
    {
        if (!testingSet)

            updateTesting();

        return testing;
    }

    /**
     * Re-reads the setting unconditionally, since it has no setter.
     */
    private static void updateSendShortFormE2EData()
    {
        sendShortFormE2EData = LoggingFrameworkProperties.get(
            "sendShortFormE2EData", "true").equalsIgnoreCase("true");
            
        sendShortFormE2EDataSet = true;
    }
    
    protected static boolean isSendShortFormE2EData()
    {
        if (!sendShortFormE2EDataSet)

            updateSendShortFormE2EData();

        return sendShortFormE2EData;
    }

    private static void updateConvertReflectedE2EData()
    {
        convertReflectedE2EData = LoggingFrameworkProperties.get(
            "convertReflectedE2EData", "false").
            equalsIgnoreCase("true");
            
        convertReflectedE2EDataSet = true;
    }
    
    /**
     * Off by default; when on, init turns a reflected request into a NOT reply.
     */
    protected static boolean isConvertReflectedE2EData()
    {
        if (!convertReflectedE2EDataSet)

            updateConvertReflectedE2EData();

        return convertReflectedE2EData;
    }

    /**
     * Reloads every lazily read setting that was not set programmatically, and rebuilds the sysID
     * table.
     */
    protected static void updateProperties()
    {
        updateStrict();

        updateTesting();

        resetDefaultMessageHandler();

        updateSendShortFormE2EData();

        updateConvertReflectedE2EData();

        SysIDMappingTable.load();
    }

    public E2ETransaction(String E2EData, String projectID,
        String compType, IBPMLogging lm)
    {
        // The cast picks the IMessageHandler constructor; without it this call would resolve to
        // itself.
        this(E2EData, projectID, compType, (IMessageHandler)lm);
    }

    public E2ETransaction createSlave(String projectID, String component,
                                      IBPMLogging lm)
    {
        return createSlave(projectID, component, lm, false);
    }

    /**
     * Parses E2EData into a throwaway transaction and returns its PCK and compTxnID. The map is
     * recreated after construction so only the given data and the defaults count; "DUMMY" supplies
     * a "DUMMY-default" originator when none is present.
     */
    protected static ILogMessage getPCKAndCallerID(String E2EData)
    {
        E2ETransaction e = new E2ETransaction("", "DUMMY", "DUMMY");
        
        e.initWorkstrings();

        e.parseE2EData(E2EData, false, null);

        LogMessage ret = new LogMessage();
        
        ret.setPCK(e.getPCK());

        ret.setCallerID(e.getCallerID());

        return ret;
    }

    protected String getAPIName()
    {
        return null;
    }

    ////////////////////////////////// SAVED OBJECT STUFF

    public String saveObject()
    {
        // Writes the version, the workstrings, then every field in a fixed order. restoreObject
        // reads in exactly this order, so any new field must be appended at the end and given a
        // version check there.
        Writer w = new Writer();

        try
        {
            // Strings are written as "length:text" or 'N' for null, integers as "n:", and booleans
            // as 'T'/'F'; for example "abc" becomes "3:abc". Lengths start with a digit, so 'N' is
            // never ambiguous.
            w.writeString(SAVED_OBJECT_VERSION);

            int entries = workstrings.size();

            w.writeInt(entries);

            Iterator i = workstrings.keySet().iterator();

            while (i.hasNext())
            {
                String name = (String)i.next();

                String value = (String)workstrings.get(name);

                w.writeString(name);

                w.writeString(value);
            }

            w.writeString(savedInboundCompTxnName);

            w.writeString(savedInboundCompTxnID);

            w.writeString(savedInboundGraphID);

            w.writeString(savedInboundBusTxnStage);

            w.writeString(savedInboundThreadID);

            w.writeString(savedRevertedThreadID);

            w.writeString(savedInboundFrom);

            w.writeString(savedInboundTo);

            w.writeString(savedInboundBusTxnInfo);

            w.writeString(projectID);

            w.writeString(component);

            w.writeString(tier);

            w.writeString(destinationSystem);

            w.writeBoolean(systemErrorFlag);

            w.writeBoolean(downstreamErrorFlag);

            w.writeBoolean(inboundAborted);

            w.writeString(threadIDStackNVPairName);

            // Keep any foreign message handler data unchanged:

            if (ignoredCMessageHandlerData != null)

                w.writeString(ignoredCMessageHandlerData);

            else if (ignoredOracleMessageHandlerData != null)

                w.writeString(ignoredOracleMessageHandlerData);
            
            else
                w.writeString(saveMessageHandler(SAVED_OBJECT_JAVA_MESSAGE_HANDLER_ID,
                    messageHandler));

            w.writeString(threadIDStackNVPairValue);

            w.writeBoolean(outboundRetry);

            w.writeBoolean(inboundAbortedBeforeRetry);

            w.writeInt(outboundCallCount);

            w.writeBoolean(doneOutboundCall);

            w.writeBoolean(doneProxyCall);

            // A null timing table is written as zero entries and restored as null.
            entries = timingPeriodTable == null ? 0 : timingPeriodTable.size();

            w.writeInt(entries);

            if (entries > 0)
            {
                i = timingPeriodTable.keySet().iterator();

                while (i.hasNext())
                {
                    String name = (String)i.next();

                    String value = (String)timingPeriodTable.get(name);

                    w.writeString(name);

                    w.writeString(value);
                }
            }

            w.writeBoolean(startInboundMsg);

            w.writeBoolean(endInboundMsg);

            w.writeBoolean(startOutboundMsg);

            w.writeBoolean(endOutboundMsg);

            w.writeBoolean(startTimingPeriodMsg);

            w.writeBoolean(endTimingPeriodMsg);
            
            w.writeBoolean(failed);
            
            w.writeBoolean(aborted);
            
            w.writeString(appContext);

            w.writeBoolean(inAnInboundCall);

            w.writeBoolean(inAnOutboundCall);

            w.writeBoolean(inAProxyCall);

            w.writeBoolean(slaveInAnOutboundCall);

            // A slave saves its master's inbound retry flag through the override.
            w.writeBoolean(isInboundRetry());

            w.writeString(savedInboundTestTrace);

            w.writeString(currentBusTxnInfo);

            w.writeBoolean(toStringPending);
        }
        catch (IOException ex)
        {
            ApplicationServer.getInstance().log("Can't save object", ex);

            return null;
        }

        // Returns null if writing the handler fails; the prefix is what init uses to recognise the
        // string.
        return SAVED_OBJECT_ID + w.getData();
    }

    /**
     * Writes the prefix plus the URL-encoded Java serialisation of the handler, or the prefix
     * alone when there is none, which restoreMessageHandler reads back as no handler.
     */
    protected String saveMessageHandler(String prefix,
        IMessageHandler messageHandler)
        throws IOException
    {
        if (messageHandler == null)

            return prefix;

        ByteArrayOutputStream buff = new ByteArrayOutputStream();

        ObjectOutputStream out = new ObjectOutputStream(buff);

        out.writeObject(messageHandler);

        out.close();

        return prefix + JavaURLEncoder.encode(buff.toByteArray());
    }

    /**
     * Restores the fields written by saveObject, accepting versions 1 to 5. Any failure reports
     * the problem and falls back to an empty init with the given project and component.
     */
    private void restoreObject(String savedObject, String projectID,
        String component, IMessageHandler messageHandler)
    {
        Reader r = new Reader(savedObject, SAVED_OBJECT_ID.length()); 

        try
        {
            String savedObjectVersion = r.readString();

            // An unknown version is reported and the object is initialised as if empty data had
            // been passed.
            if ( !savedObjectVersion.equals("5") &&
                    !savedObjectVersion.equals("4") &&
                    !savedObjectVersion.equals("3") &&
                    !savedObjectVersion.equals("2") &&
                    !savedObjectVersion.equals("1") )
            {
                handleError("Unexpected version \"" + savedObjectVersion +
                    "\" in saved object, was expecting \"1\", \"2\", \"3\", " +
                    "\"4\" or \"" + SAVED_OBJECT_VERSION + "\".");

                init("", projectID, component, messageHandler);

                return;
            }

            int entries = r.readInt();

            for (int i = 0; i < entries; i++)
            {
                String key = r.readString();

                String value = r.readString();

                workstrings.put(key, value);
            }

            savedInboundCompTxnName = r.readString();

            savedInboundCompTxnID = r.readString();

            savedInboundGraphID = r.readString();

            savedInboundBusTxnStage = r.readString();

            savedInboundThreadID = r.readString();

            savedRevertedThreadID = r.readString();

            savedInboundFrom = r.readString();

            savedInboundTo = r.readString();

            savedInboundBusTxnInfo = r.readString();

            this.projectID = r.readString();

            this.component = r.readString();

            tier = r.readString();

            destinationSystem = r.readString();

            systemErrorFlag = r.readBoolean();

            downstreamErrorFlag = r.readBoolean();

            inboundAborted = r.readBoolean();

            threadIDStackNVPairName = r.readString();

            // A handler passed to the constructor takes precedence, but foreign handler data is
            // still read and kept.
            String serialisedMsgHandler = r.readString();

            restoreMessageHandler(messageHandler, serialisedMsgHandler);

            threadIDStackNVPairValue = r.readString();

            outboundRetry = r.readBoolean();

            inboundAbortedBeforeRetry = r.readBoolean();

            outboundCallCount = r.readInt();

            doneOutboundCall = r.readBoolean();

            doneProxyCall = r.readBoolean();
            
            entries = r.readInt();

            if (entries > 0)
            {
                timingPeriodTable = new HashMap();

                for (int i = 0; i < entries; i++)
                {
                    String key = r.readString();

                    String value = r.readString();

                    timingPeriodTable.put(key, value);
                }
            }

            startInboundMsg = r.readBoolean();

            endInboundMsg = r.readBoolean();

            startOutboundMsg = r.readBoolean();

            endOutboundMsg = r.readBoolean();

            startTimingPeriodMsg = r.readBoolean();

            endTimingPeriodMsg = r.readBoolean();
            
            failed = r.readBoolean();
            
            aborted = r.readBoolean();
            
            appContext = r.readString();

            inAnInboundCall = r.readBoolean();

            inAnOutboundCall = r.readBoolean();

            inAProxyCall = r.readBoolean();

            slaveInAnOutboundCall = r.readBoolean();

            // Fields below are absent from older saved object versions:

            if (savedObjectVersion.equals("1"))

                inboundRetry = false;
            else
                inboundRetry = r.readBoolean();

            // Test trace arrived in version 3, local applicationInfo in 4, and toStringPending in
            // 5.
            if ( savedObjectVersion.equals("1") ||
                    savedObjectVersion.equals("2") )
                savedInboundTestTrace = null;
            else
                savedInboundTestTrace = r.readString();

            if ( savedObjectVersion.equals("1") ||
                    savedObjectVersion.equals("2") ||
                    savedObjectVersion.equals("3") )
            {
                // Marks the local info as unknown, so revertBusTxnInfo leaves busTxnInfo untouched
                // for this object.
                deserialisedOldObjectWithNoCurrentBusTxnInfo = true;

                currentBusTxnInfo = null;
            }
            else
                currentBusTxnInfo = r.readString();

            if ( savedObjectVersion.equals("1") ||
                    savedObjectVersion.equals("2") ||    
                    savedObjectVersion.equals("3") ||    
                    savedObjectVersion.equals("4") )
                toStringPending = false;
            else
                toStringPending = r.readBoolean();
        }
        catch (IllegalArgumentException ex)
        {
            // Reader's end-of-input errors and bad numbers, since NumberFormatException is an
            // IllegalArgumentException, land here. The map is cleared first so init does not warn
            // about re-initialisation.
            handleError("Can't restore object: " + ex.getMessage());

            workstrings.clear();

            init("", projectID, component, messageHandler);
        }
        catch (Exception ex)
        {
            // Handler deserialisation failures, including rejected classes, land here and also
            // fall back to an empty object.
            ApplicationServer.getInstance().log("Can't restore object", ex);

            workstrings.clear();

            init("", projectID, component, messageHandler);
        }
    }

    /**
     * Decides how the saved handler field is used. ===CMH=== and ===OMH=== data are kept only when
     * this object uses the default messages file. Java data is deserialised only when no handler
     * was passed in.
     */
    protected void restoreMessageHandler(IMessageHandler messageHandler,
        String serialisedMsgHandler) throws IOException, ClassNotFoundException
    {
        if (messageHandler != null)

            this.messageHandler = messageHandler;
        
        if (serialisedMsgHandler.startsWith(SAVED_OBJECT_C_MESSAGE_HANDLER_ID))
        {
            // The ===CMH=== "no messages file" marker and a bare prefix carry nothing to keep.
            if ( serialisedMsgHandler.length() > 
                    SAVED_OBJECT_C_MESSAGE_HANDLER_ID_LEN &&
                    !serialisedMsgHandler.equals(
                        SAVED_OBJECT_C_NO_MESSAGE_HANDLER_ID) &&
                    isUsingDefaultMessagesFile() )
            {
                ignoredCMessageHandlerData = serialisedMsgHandler;
            }
        }
        else if (serialisedMsgHandler.startsWith(
            SAVED_OBJECT_ORACLE_MESSAGE_HANDLER_ID))
        {
            if ( serialisedMsgHandler.length() > 
                    SAVED_OBJECT_ORACLE_MESSAGE_HANDLER_ID_LEN &&
                    isUsingDefaultMessagesFile() )
            {
                ignoredOracleMessageHandlerData = serialisedMsgHandler;
            }
        }
        else if (messageHandler == null)
        {
            // Older saves may lack the Java prefix, so it is stripped only if present; an empty
            // remainder means no handler.
            if (serialisedMsgHandler.startsWith(
                SAVED_OBJECT_JAVA_MESSAGE_HANDLER_ID))
            {
                serialisedMsgHandler = serialisedMsgHandler.substring(
                    SAVED_OBJECT_JAVA_MESSAGE_HANDLER_ID_LEN);
            }

            if (!serialisedMsgHandler.equals(""))
            {
                ByteArrayInputStream buff = new ByteArrayInputStream(
                    JavaURLDecoder.decode(serialisedMsgHandler));

                // Only message handlers and their serialized forms are read
                ObjectInputStream in = new ObjectInputStream(buff)
                {
                    // Each class descriptor in the stream, including those of objects the handler
                    // refers to, must be a message handler or a class nested inside one.
                    protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException
                    {
                        Class c = super.resolveClass(desc);

                        if ( !IMessageHandler.class.isAssignableFrom(c) &&
                                (c.getEnclosingClass() == null ||
                                !IMessageHandler.class.isAssignableFrom(
                                    c.getEnclosingClass())) )

                            throw new InvalidClassException(desc.getName(),
                                "not a message handler");

                        return c;
                    }
                };

                // Replaces any default; a handler deserialised here wins over the default.
                this.messageHandler = (IMessageHandler)in.readObject();
                
                in.close();
            }
        }
    }

    /**
     * True only when this object has no handler or the default one, the default was not set
     * programmatically, and no messagesFileName property is set.
     */
    private boolean isUsingDefaultMessagesFile()
    {
        if (messageHandler != defaultMessageHandler && messageHandler != null)
        {
            return false;
        }

        if (programmaticallySetDefaultMessageHandler)
        {
            return false;
        }

        if (LoggingFrameworkProperties.get("messagesFileName") == null)
        {
            return true;
        }

        return false;
    }
    
    /**
     * The ===OMH=== text is returned whenever no ===CMH=== data is held.
     */
    protected String getMessageHandlerWarningMessage()
    {
        if (ignoredCMessageHandlerData == null)
        {
            return "WARNING: No message handler or default message handler" +
                " is set for a java object loaded from a saved Oracle object" +
                " that had an associated messages file. To make the restored" +
                " java object behave like the saved Oracle object, supply an" +
                " equivalent java messages bundle on construction or set an" +
                " equivalent default java messages bundle.";
        }
        else
        {
            return "WARNING: No message handler or default message handler" +
                " is set for a java object loaded from a saved C/C++ object" +
                " that had a C/C++ message handler. To make the restored" +
                " java object behave like the saved C/C++ object, supply an" +
                " equivalent java message handler on construction or set an" +
                " equivalent default java message handler.";
        }
    }

    // Warns once, and not for the framework's own start/end messages:

    private void warnIfIgnoredForeignMessageHandler()
    {
        // Nothing is reported unless foreign handler data is held.
        if (ignoredCMessageHandlerData == null && 
            ignoredOracleMessageHandlerData == null)
        {
            return;
        }

        if (alreadyWarnedAboutIgnoredForeignMessageHandler)
        {
            return;
        }

        // The framework's own start and end messages never trigger the warning, so it comes with
        // the first application message.
        if (startInboundMsg)
        {
            return;
        }

        if (endInboundMsg)
        {
            return;
        }
        
        if (startTimingPeriodMsg)
        {
            return;
        }

        if (endTimingPeriodMsg)
        {
            return;
        }
        
        if (startOutboundMsg)
        {
            return;
        }

        if (endOutboundMsg)
        {
            return;
        }

        // In strict mode this throws out of logMessage before the handler is called, and the flag
        // below is not set.
        handleError(getMessageHandlerWarningMessage());

        alreadyWarnedAboutIgnoredForeignMessageHandler = true;
    }

    // Serialised in saved object form:

    private Object writeReplace() throws ObjectStreamException
    {
        // Java serialisation writes the saveObject string instead of the fields; SF rebuilds the
        // object through the string constructor.
        return new SF(saveObject());
    }

    /**
     * Carries only the saved string through Java serialisation.
     */
    private static class SF implements Externalizable
    {
        public SF()
        {
            // no-arg constructor required by Externalizable
        }

        private SF(String savedObject)
        {
            this.savedObject = savedObject;
        }

        public void writeExternal(ObjectOutput out) throws IOException
        {
            out.writeObject(savedObject);
        }

        public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException
        {
            savedObject = (String)in.readObject();
        }

        /**
         * The constructor sees the saved-object prefix and restores from it, passing null project
         * and component, which only matter if restoring fails.
         */
        private Object readResolve() throws ObjectStreamException
        {
            return new E2ETransaction(savedObject, null, null);
        }

        private String savedObject;

        private static final long serialVersionUID = 1L;
    }

    /**
     * Reads saveObject's format starting just past the prefix; every read throws
     * IllegalArgumentException when the data runs out.
     */
    private static class Reader
    {
        protected Reader(String data, int pos)
        {
            this.data = data.toCharArray();

            this.pos = pos;
        }

        protected String readString()
        {
            if (pos >= data.length)
            {
                throw new IllegalArgumentException("End of input reached.");
            }

            // 'N' marks a null string; otherwise a length and ':' come first.
            if (data[pos] == 'N')
            {
                pos++;

                return null;
            }

            int len = readInt();

            if (pos + len > data.length)
            {
                throw new IllegalArgumentException("End of input reached.");
            }

            String ret = new String(data, pos, len);

            pos += len;

            return ret;
        }

        /**
         * Collects characters up to ':' and parses them; a missing ':' is end of input, and
         * non-digits throw NumberFormatException.
         */
        protected int readInt()
        {
            String val = "";

            while (pos < data.length && data[pos] != ':')
            {
                val += data[pos];

                pos++;
            }

            if (pos >= data.length)
            {
                throw new IllegalArgumentException("End of input reached.");
            }

            pos++;

            return Integer.parseInt(val);
        }

        protected boolean readBoolean()
        {
            if (pos >= data.length)
            {
                throw new IllegalArgumentException("End of input reached.");
            }

            // Any character other than 'T' reads as false.
            boolean ret = (data[pos] == 'T');

            pos++;

            return ret;
        }

        private char[] data;

        private int pos;
    }

    /**
     * Writes the format that Reader reads, into a single growing buffer.
     */
    private static class Writer
    {
        protected void writeString(String str)
        {
            if (str == null)
            {
                buff.append('N');
            }
            else
            {
                writeInt(str.length());
                buff.append(str);
            }
        }

        protected void writeInt(int i)
        {
            buff.append(i + ":");
        }

        protected void writeBoolean(boolean b)
        {
            buff.append(b ? "T" : "F");
        }

        protected String getData()
        {
            return buff.toString();
        }

        private StringBuffer buff = new StringBuffer();
    }

    // Business keys mapped from sysID.<sysID> properties:

    private static class SysIDMappingTable
    {
        /**
         * Builds a new table from properties named "sysID.<id>", with the prefix matched ignoring
         * case, then swaps it in. Readers see either the old table or the complete new one, never
         * a partly built one. For example "sysID.ABC=ORIG,PROC,TXN" maps "ABC" to those three
         * keys.
         */
        private static void load()
        {
            // The lock is shared through the InitLock class object.
            synchronized (InitLock.class)
            { 
                HashMap newTable = new HashMap();

                Iterator i = LoggingFrameworkProperties.getPropertyNamesIterator();
    
                if (i != null)
                {
                    while (i.hasNext())
                    {
                        String key = (String)i.next();
        
                        if (key.toUpperCase().startsWith(SYSID.toUpperCase() + "."))
                        {
                            String mappedBusinessKeys =
                                LoggingFrameworkProperties.get(key);
            
                            // The sysID keeps its case from the property name, and lookups compare
                            // it exactly.
                            int pos = SYSID.length();
    
                            String sysID = key.substring(pos + 1);
    
                            MappedBusinessKeys mbk =
                                new MappedBusinessKeys(sysID, mappedBusinessKeys);
    
                            if (mbk.isValid())
                            {
                                newTable.put(sysID, mbk);
                            }
                        }
                    }
                }
    
                table = newTable;

                loaded = true;
            }
        }

        /**
         * Loads on first use; later reloads come only from updateProperties.
         */
        private static MappedBusinessKeys getMappedBusinessKeys(String sysID)
        {
            if (!loaded)
            {
                load();
            }

            return (MappedBusinessKeys)table.get(sysID);
        }

        /**
         * Volatile so threads looking up see the reference load most recently stored.
         */
        private static volatile HashMap table = new HashMap();

        private static boolean loaded = false;

        private static final String SYSID = "sysID";
    }

    // Parses "<originator>,<process>,<transaction>", any of which may be empty:

    private static class MappedBusinessKeys
    {
        /**
         * Parses "originator,process,transaction", where each part may be empty or missing.
         * Tokenising with delimiters returned tells an empty part (a "," token) from a value. For
         * example "O,,T" gives O, null and T, and ",P" gives null, P and null.
         */
        private MappedBusinessKeys(String sysID, String mappedBusinessKeys)
        {
            if (sysID.length() == 0)
            {
                handleError("PCK SysID mapping for business keys \"" +
                    mappedBusinessKeys + "\" has no sysID following \"sysID.\"," +
                    " record will not be used.");

                valid = false;

                return;
            }

            // A record is invalid only when the sysID or the whole value is empty; ",," is valid
            // with all three keys null.
            if (mappedBusinessKeys.length() == 0)
            {
                handleError("PCK SysID mapping for sysID \"" + sysID + "\"" +
                    " has no business keys value, record will not be used.");

                valid = false;

                return;
            }

            valid = true;

            StringTokenizer t = new StringTokenizer(mappedBusinessKeys, ",", true);

            // The value is known to be non-empty, so there is at least one token.
            String token = t.nextToken();

            if (!token.equals(","))
            {
                originator =
                    checkNVPairValue(iBusProcOriginator, token,
                    "sysID mapping value \"" + mappedBusinessKeys + "\""  +
                    " for sysID \"" + sysID + "\", " + iBusProcOriginator +
                    " value");

                if (originator.length() == 0)

                    originator = null;

                if (t.hasMoreTokens())

                    t.nextToken();
            }

            // Each value has invalid characters stripped and is length-checked against the
            // 50-character default; a value left empty becomes null.
            if (t.hasMoreTokens())
            {
                token = t.nextToken();

                if (!token.equals(","))
                {
                    process =
                        checkNVPairValue(iBusProcType, token,
                        "sysID mapping value \"" + mappedBusinessKeys + "\""  +
                        " for sysID \"" + sysID + "\", " + iBusProcType +
                        " value");

                    if (process.length() == 0) 
                    
                        process = null;

                    if (t.hasMoreTokens())

                        t.nextToken();
                }

                if (t.hasMoreTokens())
                {
                    token = t.nextToken();

                    if (!token.equals(","))
                    {
                        transaction =
                            checkNVPairValue(iBusTxnType, token,
                            "sysID mapping value \"" + mappedBusinessKeys + "\""  +
                            " for sysID \"" + sysID + "\", " + iBusTxnType +
                            " value");

                        if (transaction.length() == 0) 
                        
                            transaction = null;
                    }
                }
            }
        }

        private String getOriginator()
        {
            return originator;
        }

        private String getProcess()
        {
            return process;
        }

        private String getTransaction()
        {
            return transaction;
        }
        
        private boolean isValid()
        {
            return valid;
        }

        private String originator;

        private String process;

        private String transaction;

        private boolean valid;
    }

    /**
     * A stack slot position paired with its value, as returned by findThreadIDStackNVPairValue.
     */
    private static class StackEntry
    {
        public StackEntry(int pos, String value)
        {
            this.pos = pos;

            this.value = value;
        }

        public int getPos()
        {
            return pos;
        }

        public String getValue()
        {
            return value;
        }

        private int pos;

        private String value;
    }

    // A transaction sharing its master's inbound context:

    protected static class SlaveE2ETransaction extends E2ETransaction
    {
        /**
         * Copies the master's map, then resets per-call values to the master's inbound ones, so a
         * slave made during an outbound call starts from the inbound state. Per-call flags start
         * cleared; shared counters and the call-mixing rule are reached through the master.
         */
        protected SlaveE2ETransaction(E2ETransaction master, String projectID,
            String component, IMessageHandler messageHandler,
            boolean allowNestedOutbounds)
        {
            workstrings = new WorkstringMap();

            // Start from the master's inbound state:

            workstrings.putAll(master.workstrings);

            workstrings.put(vCompTxnName, master.savedInboundCompTxnName);

            workstrings.put(vCompTxnID, master.savedInboundCompTxnID);

            workstrings.put(vGraphID, master.savedInboundGraphID);

            workstrings.put(vBusTxnStage, master.savedInboundBusTxnStage);

            workstrings.put(vThreadID, master.savedRevertedThreadID);

            workstrings.remove(vTo);

            // If the master is mid-call, undoing the push in the slave's copy restores the
            // master's slot to its value before the call.
            super.threadIDStackNVPairName = master.threadIDStackNVPairName;

            super.threadIDStackNVPairValue = master.threadIDStackNVPairValue;

            if (master.inAnOutboundCall || master.inAProxyCall)
            {
                super.undoPushThreadID();
            }

            super.savedInboundCompTxnName = master.savedInboundCompTxnName;

            super.savedInboundCompTxnID = master.savedInboundCompTxnID;
            
            super.savedInboundGraphID = master.savedInboundGraphID;
            
            super.savedInboundBusTxnStage = master.savedInboundBusTxnStage;
            
            super.savedInboundThreadID = master.savedInboundThreadID;
            
            super.savedRevertedThreadID = master.savedRevertedThreadID;
            
            super.savedInboundFrom = master.savedInboundFrom;
            
            super.savedInboundTo = master.savedInboundTo;
            
            super.savedInboundBusTxnInfo = master.savedInboundBusTxnInfo;

            super.currentBusTxnInfo = master.currentBusTxnInfo;

            super.deserialisedOldObjectWithNoCurrentBusTxnInfo =
                master.deserialisedOldObjectWithNoCurrentBusTxnInfo;

            super.savedInboundTestTrace = master.savedInboundTestTrace;

            super.appContext = master.appContext;

            super.tier = master.tier;

            // The slave logs under its own project and component, but tier, thread IDs and
            // business values come from the master.
            super.projectID = projectID;

            super.component = component;

            super.messageHandler = messageHandler;

            super.destinationSystem = null;

            super.systemErrorFlag = false;

            super.downstreamErrorFlag = false;

            super.inboundAborted = false;

            super.outboundRetry = false;

            super.inboundAbortedBeforeRetry = false;

            super.timingPeriodTable = null;

            super.startInboundMsg = false;

            super.endInboundMsg = false;

            super.startOutboundMsg = false;

            super.endOutboundMsg = false;

            super.startTimingPeriodMsg = false;

            super.endTimingPeriodMsg = false;
            
            super.failed = false;
            
            super.aborted = false;

            super.inAnInboundCall = false;

            super.inAnOutboundCall = false;
            
            super.inAProxyCall = false;

            super.toStringPending = false;

            super.slaveInAnOutboundCall = false;

            super.slaves = null;

            this.master = master;

            this.allowNestedOutbounds = allowNestedOutbounds;
        }

        /**
         * Inbound calls belong to the master; these are refused with a report, or a throw in
         * strict mode.
         */
        public void startInboundCall(boolean retry)
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction." +
                "startInboundCall() IGNORED: METHOD NOT SUPPORTED ON SLAVE OBJECT.");
        }

        public void endInboundCall()
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction." +
                "endInboundCall() IGNORED: METHOD NOT SUPPORTED ON SLAVE OBJECT.");
        }

        public void retryInboundCall()
        {
            handleError("CALL TO method com.bt.util.logging.E2ETransaction." +
                "retryInboundCall() IGNORED: METHOD NOT SUPPORTED ON SLAVE OBJECT.");
        }

        /**
         * A slave without nested outbounds may start only when neither the master nor another
         * slave is in a call, and it marks the master for the duration. The finally block clears
         * the mark if the base method refused the call.
         */
        public void startOutboundCall(String destinationSystem, 
            String messageType, String messageLabel, boolean retry)
        {
            if (!allowNestedOutbounds)
            {
                // Not allowed while the master or another slave is in an
                // outbound/proxy call:

                if ( master.inAnOutboundCall || master.inAProxyCall ||
                    master.slaveInAnOutboundCall )
                {
                    handleError("CALL TO method com.bt.util.logging.E2ETransaction." +
                        "startOutboundCall() IGNORED: NESTED OUTBOUND/PROXY CALLS" +
                        " ARE NOT ALLOWED");

                    return;
                }

                master.slaveInAnOutboundCall = true;
            }

            try
            {
                super.startOutboundCall(destinationSystem, messageType,
                    messageLabel, retry);
            }
            finally
            {
                // The base method may refuse the call:

                if (!allowNestedOutbounds && !super.inAnOutboundCall)
                    master.slaveInAnOutboundCall = false;
            }
        }

        /**
         * The mark is cleared even when the base method refuses because no call was open.
         */
        public void endOutboundCall(String updatedE2EData)
        {
            super.endOutboundCall(updatedE2EData);

            if (!allowNestedOutbounds)
            {
                master.slaveInAnOutboundCall = false;
            }
        }

        /**
         * Same guard and cleanup as startOutboundCall, applied to proxy calls.
         */
        public void startProxyMessage(String destinationSystem,
            boolean retry)
        {
            if (!allowNestedOutbounds)
            {
                // Not allowed while the master or another slave is in an
                // outbound/proxy call:

                if ( master.inAnOutboundCall || master.inAProxyCall ||
                    master.slaveInAnOutboundCall )
                {
                    handleError("CALL TO method com.bt.util.logging.E2ETransaction." +
                        "startProxyMessage() IGNORED: NESTED OUTBOUND/PROXY CALLS" +
                        " ARE NOT ALLOWED");

                    return;
                }

                master.slaveInAnOutboundCall = true;
            }

            try
            {
                super.startProxyMessage(destinationSystem, retry);
            }
            finally
            {
                if (!allowNestedOutbounds && !super.inAProxyCall)
                    master.slaveInAnOutboundCall = false;
            }
        }

        public void endProxyMessage(String updatedE2EData)
        {
            super.endProxyMessage(updatedE2EData);

            if (!allowNestedOutbounds)
            {
                master.slaveInAnOutboundCall = false;
            }
        }

        /**
         * The error also marks the master, so the master's inbound ends as failed.
         */
        public void systemError(String messageID, String messageText)
        {
            super.systemError(messageID, messageText);

            master.systemErrorFlag = true;
        }

        /**
         * The new slave belongs to the master, keeping one flat slave list.
         */
        protected E2ETransaction createSlave(String projectID,
            String component, IMessageHandler messageHandler,
            boolean allowNestedOutbounds)
        {
            return master.createSlave(projectID, component, messageHandler,
                allowNestedOutbounds);
        }

        /**
         * This is how every slave-originated shared update reaches the master and all its slaves.
         */
        protected void putMasterAndSlaves(String name, String value)
        {
            master.putMasterAndSlaves(name, value);
        }

        protected String getProjectID()
        {
            return master.getProjectID();
        }

        /**
         * Slaves report the master's inbound retry state on their messages.
         */
        protected boolean isInboundRetry()
        {
            return master.inboundRetry;
        }

        protected int incrementOutboundCallCount()
        {
            return master.incrementOutboundCallCount();
        }

        /**
         * The call-mixing rule and graph numbering are enforced once per master across all its
         * slaves.
         */
        protected boolean canStartOutboundCall()
        {
            return master.canStartOutboundCall();
        }

        protected boolean canStartProxyCall()
        {
            return master.canStartProxyCall();
        }

        private E2ETransaction master = null;

        private boolean allowNestedOutbounds = false;
    }
}
