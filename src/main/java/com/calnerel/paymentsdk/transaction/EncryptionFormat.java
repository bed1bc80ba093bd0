/*
 * Sent lower-cased, as "idtech" or "idtech_emv".
 */
package com.calnerel.paymentsdk.transaction;

/**
 * How the card data in a payload is encrypted; its lower-case name is sent as e_format.
 */
public enum EncryptionFormat {
	IDTECH,
	IDTECH_EMV
}
