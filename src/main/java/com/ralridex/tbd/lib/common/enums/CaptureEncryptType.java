/*
 * Enumerates capture encryption kinds, from unknown and none to the TDES and AES ciphers.
 */
package com.ralridex.tbd.lib.common.enums;

public enum CaptureEncryptType {
    CAPTURE_ENCRYPT_TYPE_UNKNOWN,
    CAPTURE_ENCRYPT_TYPE_TDES,
    CAPTURE_ENCRYPT_TYPE_AES,
    CAPTURE_ENCRYPT_TYPE_NONE,
    CAPTURE_ENCRYPT_TRANS_ARMOUR
}
