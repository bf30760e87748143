package com.bt.wls.logging;

import com.bt.util.logging.GenericLogDriver;
import com.bt.util.logging.ILogMessage;
import com.bt.util.logging.LogCategory;
import com.bt.util.logging.LogEntry;
import com.bt.util.logging.LogSeverity;

import java.util.Date;

import weblogic.logging.NonCatalogLogger;

/**
 * Allows logentries to be written to the standard log handling when running in the WebLogic environment.
 * Each log entry is formatted as a single line and passed to a WebLogic logger at a level matching its severity.
 */
public class T3ServiceLogDriver extends GenericLogDriver
{

    private NonCatalogLogger logger;

    public T3ServiceLogDriver()
    {
        super();
        logger = new NonCatalogLogger("BPTM");
    }

    /**
     * Log an entry by building its text and writing it at the level matching its severity
     */

    public void log(LogEntry anEntry, ILogMessage logMessage)
    {
        // MAJOR and MINOR both go to error level. Any severity not listed here, including null, is
        // logged as info.
        String logText = buildLogString(anEntry, logMessage);
        LogSeverity sev = anEntry.getSeverity();
        if (sev == LogSeverity.CRITICAL)
        {
            logger.critical(logText);
        }
        else if (sev == LogSeverity.MAJOR)
        {
            logger.error(logText);
        }
        else if (sev == LogSeverity.MINOR)
        {
            logger.error(logText);
        }
        else if (sev == LogSeverity.WARNING)
        {
            logger.warning(logText);
        }
        else
        {
            logger.info(logText);
        }
    }

    /**
     * Writes out the log entry
     *
     * @param anEntry the log entry to be written
     * @param logMessage the message details accompanying the entry
     * @return the log entry as a string for write out to the log
     */

    public String buildLogString(LogEntry anEntry, ILogMessage logMessage)
    {
        StringBuffer l = new StringBuffer();

        String epoch = logMessage.getEpoch();
        Date now = dateFromEpoch(epoch);
        l.append(formatDateYYYYMMDD(now) + " ");
        l.append(formatTimeHHMMSSMMM(now) + " ");
        l.append(logMessage.getMachineName() + " ");
        l.append(logMessage.getIPAddress() + " ");
        l.append(logMessage.getServerPort() + " ");
        l.append(logMessage.getServerName() + " ");
        l.append(logMessage.getUMI() + " ");
        l.append("[" + logMessage.getLocation() + "] ");

        // next we log the category
        l.append(anEntry.getCategory().getId() + " ");

        // next we log the severity
        l.append(anEntry.getSeverity().toString() + " ");

        if (logMessage.getPCK() != null)
        {
            l.append(logMessage.getPCK() + " ");
        }
        else
        {
            // Writing "null" keeps the same number of fields before the message text.
            l.append("null" + " ");
        }

        String text1 = anEntry.getMessage();
        // An empty message counts as absent. The ": " separator is added only when both texts are
        // present.
        if (text1 != null && text1.equals(""))
        {
            text1 = null;
        }
        if (text1 != null) l.append(text1 + " ");

        String text2 = logMessage.getText();
        if (text2 != null && text2.equals(""))
        {
            text2 = null;
        }
        if (text1 != null && text2 != null) l.append(": ");
        if (text2 != null) l.append(text2 + " ");

        // The caller ID is always written, so a null caller appears as the text "null".
        l.append(logMessage.getCallerID() + " ");

        // add ARM markers for the process start and end categories
        if (anEntry.getCategory() == LogCategory.PSI ||
                anEntry.getCategory() == LogCategory.PSO ||
                anEntry.getCategory() == LogCategory.PEI ||
                anEntry.getCategory() == LogCategory.PEO)
        {

            // Start categories (PSI, PSO) get ARM_START and end categories (PEI, PEO) get ARM_END.
            // Other categories get neither marker.
            if (anEntry.getCategory() == LogCategory.PSI ||
                    anEntry.getCategory() == LogCategory.PSO)
            {
                // Three zeros are appended as text, so an epoch of "1234" is written as "1234000".
                l.append("ARM_START: " + epoch + "000 ");
            }

            else if (anEntry.getCategory() == LogCategory.PEI ||
                    anEntry.getCategory() == LogCategory.PEO)
            {
                l.append("ARM_END: " + epoch + "000 ");
            }
        }

        // next we log the contents of the E2E object, if required
        if (logMessage.isNewAPI())
        {
            // E2E data is appended only for messages built with the new API.
            l.append(logMessage.getE2EData() + " ");
        }

        return l.toString();
    }

}
