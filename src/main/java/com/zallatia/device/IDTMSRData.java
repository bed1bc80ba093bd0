/*
 * Holds one card read in public fields, and the two nested enums say what kind of report it is and
 * how its data was encrypted. A new instance reports EVENT_MSR_CARD_DATA; every other field starts
 * as zero, false or null until the parser sets it. Track text, track length and encrypted track
 * bytes come in parallel sets of three, one set per track, while the tag maps and the DE055 and
 * TLV blocks carry the tap or EMV parts.
 */
package com.zallatia.device;

import com.ralridex.tbd.lib.common.enums.CaptureEncodeType;

import java.util.Map;

/**
 * Card data from a swipe, a tap or an EMV fallback, as parsed from the reader's reply.
 */
public class IDTMSRData {
	/** What a swipeMSRData report carries. */
	public enum EVENT_MSR {
		EVENT_MSR_UNKNOWN,
		EVENT_MSR_CARD_DATA,
		EVENT_MSR_CANCEL_KEY,
		EVENT_MSR_BACKSPACE_KEY,
		EVENT_MSR_ENTER_KEY,
		EVENT_MSR_DATA_ERROR
	}

	/** How the card data was encrypted. */
	public enum CAPTURE_ENCRYPT_TYPE {
		CAPTURE_ENCRYPT_TYPE_UNKNOWN,
		CAPTURE_ENCRYPT_TYPE_TDES,
		CAPTURE_ENCRYPT_TYPE_AES,
		CAPTURE_ENCRYPT_TYPE_NONE,
		CAPTURE_ENCRYPT_TRANS_ARMOR
	}

	public int result;
	// The SDK fills an IDTMSRData only with card data, so that is what a new one reports.
	public EVENT_MSR event = EVENT_MSR.EVENT_MSR_CARD_DATA;
	public byte[] cardData;
	public byte[] rawTrackData;
	public String fastEMV;
	public boolean iccPresent;
	public boolean isCTLS;
	public CAPTURE_ENCRYPT_TYPE captureEncryptType;
	/**
	 * A CaptureEncodeType from the common library, unlike the int cardType of IDTEMVData.
	 */
	public CaptureEncodeType cardType;
	public String track1;
	public String track2;
	public String track3;
	public int track1Length;
	public int track2Length;
	public int track3Length;
	public byte[] encTrack1;
	public byte[] encTrack2;
	public byte[] encTrack3;
	public byte[] KSN;
	public byte cardDataFlag;
	public byte t1DecodeStatus;
	public byte t2DecodeStatus;
	public byte t3DecodeStatus;
	public byte[] serialNumber;
	public byte[] optionalBytes;
	public byte captureEncodeStatus;
	public byte hasDE055;
	public int DE055Len;
	public byte[] DE055Data;
	public int TLVLen;
	public byte[] TLVData;
	public Map<String, byte[]> unencryptedTags;
	public Map<String, byte[]> encryptedTags;
	public Map<String, byte[]> maskedTags;
}
