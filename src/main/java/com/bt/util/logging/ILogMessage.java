package com.bt.util.logging;

/**
 * This interface holds logging message details
 *
 */
public interface ILogMessage {
	/**
	 * @return Message identifier to give product and category
	 */
	public String getUMI();

	/**
	 * @return The Project ID when using new API.
	 * See {@link #getPCK} and {@link #getCallerID} for old-API case.
	 */
	public String getProjectID();

	/**
	 * @return The Component when using new API.
	 * See {@link #getPCK} and {@link #getCallerID} for old-API case.
	 */
	public String getComponent();

	/**
	 * @return the message ID
	 */
	public String getMessageID();

	/**
	 * @return Actual message text
	 */
	public String getText();

	/**
	 * @return ":" separated "Correlation ID : Component : User ID"
	 */
	public String getE2EData();

	/**
	 * @return ":" separated "Project ID : Component : Correlation ID"
	 */
	public String getPCK();

	/**
	 * @return "Project ID : Component"
	 */
	public String getCallerID();

	/**
	 * To make application server independent
	 */
	public String getMachineName();

	/**
	 * To make application server independent
	 */
	public String getServerName();

	/**
	 * To make application server independent
	 */
	public String getServerAddress();

	/**
	 * To make application server independent
	 */
	public String getServerPort();

	/**
	 * @return Code location (class:filename:line number) or
	 * optional location appended with "~location" format
	 */
	public String getLocation();

	/**
	 * @return time in epoch format
	 * (number of seconds since epoch, 1 January 1970 GMT, with optional ".nnnn" fractions.
	 * e.g. "948293472.0001")
	 */
	public String getEpoch();

	/**
	 * Log information held for this ILogMessage is of a retry attempt
	 * for a previously logged message.
	 * E.g. if unable to connect to database, the Logging Framework can
	 * log information for the message and "retry" again based on the logging mappings.
	 */
	public boolean isRetry();

	/**
	 * The end to end data's Tier element.
	 *
	 * @return tier (or null)
	 */
	public String getTier();

	/**
	 * The iPlanet application context
	 *
	 * @return application context essentially iPlanet application name
	 */
	public String getAppContext();

	/**
	 * @return true if to be formatted as Start Inbound
	 */
	public boolean isStartInboundMsg();

	/**
	 * @return true if to be formatted as End Inbound
	 */
	public boolean isEndInboundMsg();

	/**
	 * @return true if to be formatted as Start Outbound
	 */
	public boolean isStartOutboundMsg();

	/**
	 * @return true if to be formatted as End Outbound
	 */
	public boolean isEndOutboundMsg();

	/**
	 * @return true if to be formatted as the first 'Start Timing' in a series
	 */
	public boolean isStartTimingPeriodMsg();

	/**
	 * @return true if to be formatted as the first 'End Timing'
	 * after at least one 'Start Timing'
	 */
	public boolean isEndTimingPeriodMsg();

	/**
	 * @return true if the failed tag should be added
	 */
	public boolean isFailed();

	/**
	 * @return true if the aborted tag should be added
	 */
	public boolean isAborted();

	/**
	 * @return true if logged with non-legacy Logging API
	 */
    public boolean isNewAPI();

	/* ********************************************************************
	 * These methods are only called during implicit initialisation, so
	 * can throw UnsupportedOperationException when new API not in use
	 */

    /**
     * @return code loc (if set to do so)
     */
    public String getAPIName();

    /**
     * Only called during implicit initialisation.  This method returns
     * the address of the client of the api
     *
     * @return remote address
     */
    public String getIPAddress();

}
