package com.bt.util.logging;

import java.io.Serializable;

/**
 * This interface is provided by custom message handler classes.
 * <br>Your message handler must implement this interface
 * when you use {@link LogDirector#setMessageHandler}
 */
public interface IMessageHandler extends Serializable {
    
    /**
     * This is the method that receives logging request from
     * {@link LogDirector}
     * @param logMessage logging parameters
     */
    void log(ILogMessage logMessage);
}
