/*
 * Enumerates four transport kinds: BT, SERIAL, SOCKET and AUDIO.
 */
package com.ralridex.tbd.lib.common.enums;

public enum ConnectionType {
    BT, SERIAL, SOCKET, AUDIO
}
