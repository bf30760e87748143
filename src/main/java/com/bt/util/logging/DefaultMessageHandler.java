package com.bt.util.logging;

import java.io.ObjectStreamException;

/**
 * DefaultMessageHandler - allows one to use the default resource bundle mechanism.
 *
 */
public class DefaultMessageHandler implements IMessageHandler {

    private IMessageHandler mh;

    public DefaultMessageHandler() {

        // Set up resource bundle to use
        String messagesFileName = LoggingFrameworkProperties.get("messagesFileName");

        // Without the property the "NullLogMessages" bundle is used, so a handler always exists.
        if (messagesFileName == null) {
            ApplicationServer.getInstance().info(
            	"No message handler set and property \"messagesFileName\" not set. " +
			    "Using empty resource bundle as default message handler");
            mh = new MessagesBundle("NullLogMessages");
        } else {
            ApplicationServer.getInstance().info(
				"No message handler set. Using file \"" + messagesFileName + "\" as default message handler");
            mh = new MessagesFile(messagesFileName);
        }
	}
	
	public void log(ILogMessage logMessage) {
		mh.log( logMessage );
	}

    /**
     * When serializing an object of this class, write the
     * wrapped message handler in its place.
     */
    private Object writeReplace() throws ObjectStreamException {
    	// Serializing writes only the wrapped handler, so deserializing yields that handler and
    	// the property lookup is not repeated.
    	return mh;
    }

}
