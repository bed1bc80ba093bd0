/*
 * Enumerates five reader variants of one model, told apart by their name suffixes.
 */
package com.ralridex.tbd.lib.common.enums;

public enum DeviceType {
    VP3300_AJ,
    VP3300_BLUETOOTH,
    VP3300_AJ_USB,
    VP3300_BT_USB,
    VP3300_USB,
}
