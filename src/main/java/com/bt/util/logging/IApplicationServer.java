package com.bt.util.logging;

/**
 * Application Server functionality to log messages
 */
public interface IApplicationServer {

    /**
     * To make applications server independent
     */
    String getServerName();

    /**
     * @return server address the logging is being used on
     */
    String getServerAddress();

    /**
     * @return server port the logging is being used on
     */
    String getServerPort();

    /**
     * To make applications server independent
     */
    void log(String message);

    /**
     * To make applications server independent
     */
    void info(String message);
}
