package com.bt.util.logging;

import java.util.StringTokenizer;

/**
 * A Message Filter.  Classes that implement this interface
 * can be added to a Message Handler Wrapper to filter messages before they
 * are passed on to the internal message handler.  Some examples of its use
 * would be for use with masking, truncation, etc.
 *
 */
public interface IMessageFilter {

    /**
     * Allows the filter to be given key=value parameters from the config file
     *
     * @param st  StringTokenizer for key=value pair
     */
    public void init(StringTokenizer st);

    /**
     * The filter method to be called by the filter wrapper
     * @param text  The current message text
     * @return      The new message text
     */
    public String filter(String text);

}
