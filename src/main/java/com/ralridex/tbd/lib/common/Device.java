package com.ralridex.tbd.lib.common;

/**
 * A reader as the v1 BaseConnection API names it (connectDevice/disconnectDevice). That API has no
 * implementation, so nothing is read from it.
 */
public class Device {
}
