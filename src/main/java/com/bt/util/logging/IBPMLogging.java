package com.bt.util.logging;

/**
 * Marker interface for BPM message handlers.
 *
 */
public interface IBPMLogging extends IMessageHandler {
}
