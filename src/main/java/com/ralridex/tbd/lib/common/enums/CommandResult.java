/*
 * Gives a two-valued outcome for a command: SUCCESS or ERROR.
 */
package com.ralridex.tbd.lib.common.enums;

public enum CommandResult {
    SUCCESS, ERROR
}
