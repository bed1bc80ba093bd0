/*
 * Checked exception that carries only a message string, passed on to Exception.
 */
package com.ralridex.tbd.lib.exception;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }

}
