/*
 * Lists the two reader models handled over a USB connection.
 */
package com.ralridex.tbd.lib;

public enum ControllerUSBSupportedDevice    { 
    VP3300_BT_USB,
    VP3350_COMPOSITE
}
