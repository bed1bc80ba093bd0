/*
 * Common.encodeType turns the swipe body's first byte into a constant: 80 ISOABA, 81 AAMVA, 83
 * Other, 84 Raw, 85 Jis_I, 86 Jis_II, C0 Contactless_Others, anything else UNKNOWN, which makes
 * parseEnhanced reject the body. parseClear always uses ISOABA, and nothing shown produces the
 * remaining constants.
 */
package com.ralridex.tbd.lib.common.enums;

/**
 * Capture encoding kinds: the track format of a swipe, or the contactless scheme of a tap.
 */
public enum CaptureEncodeType {
    CAPTURE_ENCODE_TYPE_UNKNOWN,
    CAPTURE_ENCODE_TYPE_ISOABA,
    CAPTURE_ENCODE_TYPE_AAMVA,
    CAPTURE_ENCODE_TYPE_Manual_Entry_Enhanced_Mode,
    CAPTURE_ENCODE_TYPE_Other,
    CAPTURE_ENCODE_TYPE_Raw,
    CAPTURE_ENCODE_TYPE_Jis_I,
    CAPTURE_ENCODE_TYPE_JisI_II,
    CAPTURE_ENCODE_TYPE_Jis_II,
    CAPTURE_ENCODE_TYPE_Jis_II_Security,
    CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel1,
    CAPTURE_ENCODE_TYPE_Contactless_Visa_Kernel3,
    CAPTURE_ENCODE_TYPE_Contactless_MasterCard,
    CAPTURE_ENCODE_TYPE_Contactless_Discover,
    CAPTURE_ENCODE_TYPE_Contactless_AmericanExpress,
    CAPTURE_ENCODE_TYPE_Contactless_JCB,
    CAPTURE_ENCODE_TYPE_Contactless_UnionPay,
    CAPTURE_ENCODE_TYPE_Contactless_Others
}
