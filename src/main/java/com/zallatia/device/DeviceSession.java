package com.zallatia.device;

/**
 * A session with a reader; IDT_Device only holds a reference to one.
 */
public class DeviceSession {
}
