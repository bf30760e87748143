package com.bt.util.logging;

import java.io.InputStream;
import java.util.Map;

/**
 *  Validates log handling properties read from a stream.
 */
public class LHPChecker
{

	/**
	 * @param is stream containing the log handling properties
	 * @param appsvr application server used for reporting
	 */
	public Map validate(InputStream is, IApplicationServer appsvr)
	{
    // Wraps appsvr in a new ApplicationServer for this call only and returns the director's
    // result.
    return LogDirector.validateLogHandlingFromStream(is, new ApplicationServer(appsvr));
	}
}
