/*
 * Holds the SDK version string reported to callers and written to logs.
 */
package com.zallatia.device.audiojack;

/**
 * SDK Version information
 */
public class SDKVersionInfo {
    static final String SDK_VER_STRING = 
        "IDTech Universal SDK Ver 1.00.137";
}
