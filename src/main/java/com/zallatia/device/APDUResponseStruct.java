/*
 * Only public mutable fields with no logic; the code that parses a reply fills them directly.
 */
package com.zallatia.device;

/**
 * A card's reply to an APDU: the data, the status words and, when encrypted, the KSN.
 */
public class APDUResponseStruct {
	public byte[] response;
	public byte SW1;
	public byte SW2;
	public boolean hasKSN;
	public byte[] ksn;
	public boolean hasEncryption;
}
