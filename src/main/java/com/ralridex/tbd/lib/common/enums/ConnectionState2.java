/*
 * A smaller connection state set that adds USB_DETACHED to connecting, connected and disconnected.
 */
package com.ralridex.tbd.lib.common.enums;

public enum ConnectionState2 {
    CONNECTING, CONNECTED, DISCONNECTED, USB_DETACHED,
}
