/*
 * Enumerates battery levels LOW, NORMAL and FULL, plus UNKNOWN as a fourth value.
 */
package com.ralridex.tbd.lib.common.enums;

public enum BatteryStatus {
    LOW,
    NORMAL,
    FULL,
    UNKNOWN
}
