/*
 * Enumerates connection progress and failure states, including device-not-found and
 * name-not-provided cases.
 */
package com.ralridex.tbd.lib.common.enums;

public enum ConnectionState {
    READING, CONNECTING, CONNECTION_FAILED, CONNECTED, DISCONNECTED, DISCONNECT_FAILED, CONNECT_DEVICE_NOT_FOUND, CONNECT_DEVICE_NAME_NOT_PROVIDED, DISCONNECTED_ALREADY,
}
