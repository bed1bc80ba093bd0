package com.ralridex.tbd.lib.log;

/**
 * Handles the log messaging provided by the SDK.
 * <p>
 * Implement this interface to log the SDK events into your file or the server
 */
public interface ILogger {
    /**
     * Receives each message as one string; no log level is passed.
     */
    void log(String message);
}
