package com.bt.util.logging;

import com.bt.util.logging.base64.BASE64Encoder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

/*
 * This class logs to HTTP.
 * Currently only supports one failover URI.
 *
 */
public class HTTPLogDriver extends GenericLogDriver {

    private static final String DEFAULT_URL = "http://localhost:8001/LogServlet";

    private String PrimaryUrlString = "";
    private String PrimaryUserName = null;
    private String PrimaryPassword = null;

    private String FailoverUrlString = "";
    private String FailoverUserName = null;
    private String FailoverPassword = null;

    /**
     * Once a failover post succeeds, later entries go straight to the failover URL until one fails
     * there.
     */
    private boolean onFailoverURL = false;

    /**
     * Initialize the Driver with arguments passed in from configuration
     * (delimited in a string by a comma "," as follows):
     *
     *  PrimaryURL, PrimaryUsername, PrimaryPassword, FailoverURL, FailoverUsername, FailoverPassword
     *
     * @param logargs (Csv)
     */
    public void init(String logargs) {
        super.init(logargs);
        ApplicationServer.getInstance().info("HTTPLogDriver initializing...");

        // When reached via init(), this is what setLogArgs left after removing the leading flag.
        if ((logargs == null)) {
            logargs = "";
        }
        // StringTokenizer skips empty fields, so "url,,pass" makes "pass" the primary username and
        // shifts the later values. No value can contain a comma.
        StringTokenizer st = new StringTokenizer(logargs, ",");

        //Get the Primary URL from provide args
        if (st.hasMoreTokens()) {
            PrimaryUrlString = st.nextToken();
        } else {
            ApplicationServer.getInstance().log("No Primary URL provided to HTTPLogDriver.  Using " + DEFAULT_URL);
            PrimaryUrlString = DEFAULT_URL;
        }

        //Get the Primary username from provide args
        if (st.hasMoreTokens()) {
            PrimaryUserName = st.nextToken();
        }

        //Get the Primary password from provide args
        if (st.hasMoreTokens()) {
            PrimaryPassword = st.nextToken();
        }

        //Get the Failover URL from provide args
        if (st.hasMoreTokens()) {
            // The failover URL stays "" unless a fourth value is given, and an empty one disables
            // failover below.
            FailoverUrlString = st.nextToken();
        }

        //Get the Failover username from provide args
        if (st.hasMoreTokens()) {
            FailoverUserName = st.nextToken();
        }

        //Get the Failover password from provide args
        if (st.hasMoreTokens()) {
            FailoverPassword = st.nextToken();
        }
    } //init

	/**
	 * For each LogEntry that is to be written create a HTTP Post in the URL provided
	 */
	public void log(LogEntry anEntry, ILogMessage logMessage) {
		StringBuffer postData = new StringBuffer();
		
		// The single-argument encode uses the platform default charset and rejects null, so the
		// UMI, location, machine, server and epoch values must be non-null.
		postData.append("UMI=" + URLEncoder.encode(logMessage.getUMI()));
		postData.append("&Category=" + URLEncoder.encode(anEntry.getCategory().getId()));
		postData.append("&Severity=" + anEntry.getSeverity().toString());

		postData.append("&StdText=");
		String stdText = anEntry.getMessage();
		if (stdText != null) {
			postData.append(URLEncoder.encode(stdText));
		}
		postData.append("&Text=");
		String additionalText = logMessage.getText();
		if (null != additionalText  &&  additionalText.length() > 0) {
			postData.append(URLEncoder.encode(additionalText));
		}
		
		if (logMessage.isNewAPI()) {
			// Under the new API the E2E data is encoded without a null check, so it must not be
			// null.
			String e2eData = logMessage.getE2EData();
			postData.append("&E2EData=");
			postData.append(URLEncoder.encode(e2eData));
		} else { // old API
			String pck = logMessage.getPCK();
			if (pck != null) {
				postData.append("&PCK=");
				postData.append(URLEncoder.encode(pck));
			}
			String callerID = logMessage.getCallerID();
			if (callerID != null) {
				callerID = URLEncoder.encode(callerID);
				postData.append("&CallerId=" + callerID);
			}
		}
		
		postData.append("&Location=" + URLEncoder.encode(logMessage.getLocation()));
		postData.append("&MachineName=" + URLEncoder.encode(logMessage.getMachineName()));
		postData.append("&ServerAddress=" + URLEncoder.encode(logMessage.getServerAddress()));
		postData.append("&ServerPort=" + URLEncoder.encode(logMessage.getServerPort()));
		postData.append("&ServerName=" + URLEncoder.encode(logMessage.getServerName()));
		postData.append("&Epoch=" + URLEncoder.encode(logMessage.getEpoch()));
		postData.append("&Retry=" + (logMessage.isRetry() ? "TRUE" : "FALSE"));

		String tier = logMessage.getTier();
		if (tier != null) {
			postData.append("&Tier=" + URLEncoder.encode(tier));
		}

		String appContext = logMessage.getAppContext();
		if (appContext != null) {
			postData.append("&AppContext=" + URLEncoder.encode(appContext));
		}

		if (logMessage.isStartInboundMsg()) {
			postData.append("&StartInboundMsg=TRUE");
		}
		if (logMessage.isEndInboundMsg()) {
			postData.append("&EndInboundMsg=TRUE");
		}
        
		if (logMessage.isStartOutboundMsg()) {
			postData.append("&StartOutboundMsg=TRUE");
		}
		if (logMessage.isEndOutboundMsg()) {
			postData.append("&EndOutboundMsg=TRUE");
		}

        if (logMessage.isStartTimingPeriodMsg()) {
            postData.append("&StartTimingPeriodMsg=TRUE");
        }
        if (logMessage.isEndTimingPeriodMsg()) {
            postData.append("&EndTimingPeriodMsg=TRUE");
        }

        if (logMessage.isFailed()) {
            postData.append("&Failed=TRUE");
        }
        if (logMessage.isAborted()) {
            postData.append("&Aborted=TRUE");
        }

        //Log the call
        try {

            // postToFailoverURL catches its own errors, so the catch below only sees primary
            // failures.
            if (onFailoverURL) {
                postToFailoverURL(postData.toString(), FailoverUrlString, FailoverUserName, FailoverPassword);
            } else {
                postLogMessage(postData.toString(), PrimaryUrlString, PrimaryUserName, PrimaryPassword);
            }

        }
        //Resort to Failover URL (if specified) or any other failure
        catch (Exception primaryError) {

            //Log the primary failure error
            ApplicationServer.getInstance().log("When writing the log entry to Primary URL " + PrimaryUrlString + ": " + primaryError.toString());

            //if failover params are supplied then use them else log the entry
            if (FailoverUrlString.length() > 0) {
                ApplicationServer.getInstance().info("Trying Failover URL " + FailoverUrlString + "...");
                // If this also fails, the entry goes to the server log and the next entry retries
                // the primary.
                postToFailoverURL(postData.toString(), FailoverUrlString, FailoverUserName, FailoverPassword);
            } else {
                ApplicationServer.getInstance().log("Entry: " + postData.toString());
            }
        }
    }//log


    /**
     * Abstraction the posting to failover URL
     *
     * @param postData      The data to post
     * @param urlString     The url to use
     * @param userName      user name
     * @param password      password
     */
    private void postToFailoverURL(String postData, String urlString, String userName, String password) {
        //Log the call
        try {
            postLogMessage(postData, urlString, userName, password);
            // Switched only after the post succeeds.
            onFailoverURL = true;
        } catch (Exception failoverError) {
            //Log the failover error
            ApplicationServer.getInstance().log("When writing the log entry to Failover URL " + urlString + ": " + failoverError.toString());
            ApplicationServer.getInstance().log("Entry: " + postData);
            //Try the Primary URL again with the next entry
            onFailoverURL = false;
        }
    }


    /**
     * Full abstraction of the HTTP Post
     *
     * @param message   The encoded data to post
     * @param urlString The url to call
     * @param userName  user name
     * @param password  password
     */
    private void postLogMessage(String message, String urlString, String userName, String password) throws Exception {
        // The data travels in the query string; nothing is written to the request body.
        URL url = new URL(urlString + "?" + message);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");

        //Setup authentication (username and password) if set
        if (userName != null && userName.length() > 0) {
            //Note: This uses our own BASE64 encoder
            String userPassword = userName + ":" + password;
            // getBytes uses the default charset, and a null password is sent as the text "null".
            String userPassEncoding = new BASE64Encoder().encode(userPassword.getBytes());
            connection.setRequestProperty("Authorization", "Basic " + userPassEncoding);
        }

        //Fire off the call.
        try {
            // Reading the response sends the request. HttpURLConnection throws here for error
            // statuses, which triggers failover. The response body is discarded.
            connection.getInputStream().close();
        } finally {
            connection.disconnect();
        }
    }

}//HTTPlogDriver
