/*
 * A public-field result holder: result, cardType and encryptionMode are ints, and the three tag
 * maps are keyed by String. They stay null until filled, and msr_cardData carries any card-read
 * data.
 */
package com.zallatia.device;

import java.util.Map;

/**
 * The result of an EMV transaction step, with the tags the reader returned.
 */
public class IDTEMVData {
	public int result;
	public int cardType;
	public int encryptionMode;
	public IDTMSRData msr_cardData;
	public Map<String, byte[]> unencryptedTags;
	public Map<String, byte[]> encryptedTags;
	public Map<String, byte[]> maskedTags;
	public boolean emv_hasAdvise;
	public boolean emv_hasReversal;
}
