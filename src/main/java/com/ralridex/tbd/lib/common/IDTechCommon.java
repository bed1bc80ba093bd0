/*
 * Thin pass-through to the device library's Common helpers, so other code can parse TLV data or
 * hex-encode bytes without importing that library directly.
 */
package com.ralridex.tbd.lib.common;

import com.zallatia.device.Common;

import java.util.Map;

public class IDTechCommon
{
    public static Map<String, Map<String,byte[]>> processTLV(byte[] prms)
    {
        return Common.processTLV(prms);
    }

    public static Map<String, byte[]> processTLVUnencrypted(byte[] prms)
    {
        return Common.processTLVUnencrypted(prms);
    }

    public static String bytesToHex(byte[] bytes)
    {
        return Common.bytesToHex(bytes);
    }
}
