/*
 * Offers two encryption modes to choose between: TDES and AES.
 */
package com.ralridex.tbd.lib.common.enums;

public enum EncryptionMode {
    TDES,
    AES
}
