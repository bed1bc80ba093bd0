/*
 * Represents a two-state power setting, either ON or OFF.
 */
package com.ralridex.tbd.lib.common.enums;

public enum PowerState {
    ON,
    OFF
}
