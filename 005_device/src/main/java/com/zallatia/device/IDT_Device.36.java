/*
 * Builds a hex "Fast EMV" string from a card read and also provides cancel shortcuts and a
 * swipe-error callback. The IDTMSRData overload hex-encodes raw track data directly; for
 * contactless reads it parses the card data as TLV and sends it through the IDTEMVData overload.
 * That overload either hex-encodes fallback swipe data as it is, or retrieves a fixed tag list
 * from the reader, merges it with the tags already on the transaction and serializes the result.
 * The static flags _isFastEMV, readyForCardSwipe and _timeout are shared by every instance, so
 * changing one affects all device objects.
 */
package com.zallatia.device;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class IDT_Device{

	/**
	 * Called by runnableSwipeError without a null check, so it must be set before that runnable is
	 * run.
	 */
	private OnReceiverListener m_recListener;
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;


	/**
	 * Static, so the value of 3 that the EMV overload writes here is seen by every instance, not
	 * just the one that ran the retrieval.
	 */
	static int _timeout = 0; 

	/**
	 * Set to true just before each emv_retrieveTransactionResult call in the EMV overload.
	 */
	private boolean readyForNextCommand = true;




	private int timeout = 30;
	public static boolean readyForCardSwipe = true;
	/**
	 * Gates both processFastEMV overloads: when false, each clears any existing fastEMV value and
	 * returns without reading tags.
	 */
	public static boolean _isFastEMV = false;
	/**
	 * Read by runnableSwipeError, which passes it to the listener and uses it to decide whether
	 * swipes are re-enabled.
	 */
	private int cardSwipeErrorCode = 0;

	/**
	 * Reports the current cardSwipeErrorCode to the listener's timeout callback.
	 */
	private Runnable runnableSwipeError = new Runnable() {
		@Override
		public void run() {
			// Only the two listed codes leave readyForCardSwipe unchanged; every other code,
			// including 0, makes the reader ready for another swipe before the listener is
			// notified.
			if (cardSwipeErrorCode != 61088 && cardSwipeErrorCode != 61168) {
				readyForCardSwipe = true;
			}

			m_recListener.timeout(cardSwipeErrorCode);
		}
	};
	
	/**
	 * Delegates to the boolean overload with false.
	 */
	public int msr_cancelMSRSwipe() {
		return msr_cancelMSRSwipe(false);
	}


	/**
	 * Contactless cancel uses the same path as the swipe cancel, so both return the same result.
	 */
	public int ctls_cancelTransaction() {
		return msr_cancelMSRSwipe();
	}



	/**
	Builds the Fast EMV string of the card data: from the TLV data in cardData for contactless reads,
	otherwise from the raw track data. Clears it when Fast EMV is off.

	@param cData IDTMSRData
	*/
	public void processFastEMV(IDTMSRData cData) {
		// Returns early even when cData is null; a null cData with Fast EMV on is also a no-op,
		// because every later step sits inside the null check.
		if (!_isFastEMV) {
			if (cData != null)
				cData.fastEMV = null;
			return;
		}

		if (cData != null) {
			if (cData.isCTLS) {

				// A length of 1 is rejected as well, because the first byte is stripped before
				// parsing and nothing would be left.
				if (cData.cardData == null || cData.cardData.length <= 1) {
					if (cData != null)
						cData.fastEMV = null;
				
					return;
				}

				IDTEMVData emvData = new IDTEMVData();
				emvData.msr_cardData = new IDTMSRData();

				// Drops the first byte of cardData and parses the rest as TLV; for a 20-byte
				// cardData, 19 bytes go to processTLV.
				byte[] tlv = new byte[cData.cardData.length - 1];
				System.arraycopy(cData.cardData, 1, tlv, 0, tlv.length);

				// If processTLV returns null, the new IDTEMVData keeps whatever tag maps its
				// constructor sets.
				Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(tlv);
				if (TLVDict != null) {
					emvData.unencryptedTags = TLVDict.get("tags");
					emvData.encryptedTags = TLVDict.get("encrypted");
					emvData.maskedTags = TLVDict.get("masked");
				} 

				// Reuses the EMV overload so contactless data is serialized the same way as EMV
				// data, then copies the result back onto the caller's object.
				processFastEMV(emvData);
				cData.fastEMV = emvData.msr_cardData.fastEMV;
			} else {

				if (cData.rawTrackData == null || cData.rawTrackData.length <= 0) {
					if (cData != null)
						cData.fastEMV = null;
					return;
				}

				// Contact or swipe reads need no TLV work: the raw track bytes are hex-encoded as
				// they are.
				cData.fastEMV = Common.base16Encode(cData.rawTrackData);
			}
		}
	}


	/**
	 * Builds the Fast EMV string of the EMV data and stores it in cData.msr_cardData.fastEMV.
	 * The tags retrieved from the reader are merged with the tags of cData, which replace
	 * tags of the same name.
	 *
	 * @param cData
	 */
	public void processFastEMV(IDTEMVData cData) {
		if (!_isFastEMV) {
			if (cData.msr_cardData != null)
				cData.msr_cardData.fastEMV = null;
			return;
		}


		// Applies only to a non-chip read with raw track data and a result code of 17; in that
		// case no tags are retrieved from the reader.
		if (cData != null && cData.msr_cardData != null && !cData.msr_cardData.iccPresent && cData.msr_cardData != null && cData.msr_cardData.rawTrackData != null && cData.msr_cardData.rawTrackData.length > 0 && cData.result == 17) {
			// Checks for a framed packet: 0x02 first, 0x03 last, and bytes 1–2 holding a
			// little-endian length equal to the total minus 6. For example, 10 bytes starting 02
			// 04 00 and ending 03 pass, since 0x0004 equals 10 − 6.
			if (cData.msr_cardData.rawTrackData.length > 6 && cData.msr_cardData.rawTrackData[0] == 0x02 && cData.msr_cardData.rawTrackData[cData.msr_cardData.rawTrackData.length - 1] == 0x03 && (((cData.msr_cardData.rawTrackData[2] & 0xFF) << 8) | (cData.msr_cardData.rawTrackData[1] & 0xFF)) == cData.msr_cardData.rawTrackData.length - 6) {
				cData.msr_cardData.fastEMV = Common.base16Encode(cData.msr_cardData.rawTrackData);
			} else {
				// Unframed data is passed through Common.makeCommand as hex, and the hex of that
				// call's result is stored.
				byte[] cmd = Common.makeCommand(Common.base16Encode(cData.msr_cardData.rawTrackData));
				cData.msr_cardData.fastEMV = Common.getHexStringFromBytes(cmd);
			}
			return;
		}


		Map<String, Map<String, byte[]>> retrievedTags = new HashMap<String, Map<String, byte[]>>();


		_timeout = 3;

		// With raw track data present, the tag request omits DFEE23; otherwise msr_cardData is
		// replaced and DFEE23 is added to the request so it can come from the reader.
		if (cData != null && cData.msr_cardData != null && cData.msr_cardData.rawTrackData != null && cData.msr_cardData.rawTrackData.length > 0) {
			readyForNextCommand = true;
			emv_retrieveTransactionResult(Common.getByteArray("4F50575A5F205F245F2A5F305F348284" +
					"8A959A9B9C9F029F039F069F079F09" +
					"9F0D9F0E9F0F9F109F129F1A9F1E9F" +
					"219F269F279F339F349F359F369F37" +
					"9F399F409F419F539F7CDFEE12DFEE" +
					"25DFEE26DFEF57DFEF5BDFEF5D"), retrievedTags);

		} else { 
			cData.msr_cardData = new IDTMSRData();
			readyForNextCommand = true;
			emv_retrieveTransactionResult(Common.getByteArray("4F50575A5F205F245F2A5F305F348284" +
					"8A959A9B9C9F029F039F069F079F09" +
					"9F0D9F0E9F0F9F109F129F1A9F1E9F" +
					"219F269F279F339F349F359F369F37" +
					"9F399F409F419F539F7CDFEE12DFEE" +
					"25DFEE26DFEF57DFEF5BDFEF5DDFEE23"), retrievedTags);

		} 

		Map<String, byte[]>	unencryptedTags = retrievedTags.get("tags");
		Map<String, byte[]> maskedTags = retrievedTags.get("masked");
		Map<String, byte[]> encryptedTags = retrievedTags.get("encrypted");
		Map<String, byte[]> finalTags = new HashMap<String, byte[]>();

		// Any missing group becomes an empty map, so the merge loops below need no null checks.
		if (unencryptedTags == null)
			unencryptedTags = new HashMap<String, byte[]>();

		if (maskedTags == null)
			maskedTags = new HashMap<String, byte[]>();

		if (encryptedTags == null)
			encryptedTags = new HashMap<String, byte[]>();


		// Tags already on cData override the values retrieved from the reader under the same key;
		// the masked and encrypted groups below follow the same rule.
		if (cData.unencryptedTags != null && !cData.unencryptedTags.isEmpty()) {
			Set<String> keys = cData.unencryptedTags.keySet();
			for (String key : keys) {
				if (unencryptedTags.containsKey(key))
					unencryptedTags.remove(key);

				unencryptedTags.put(key, cData.unencryptedTags.get(key));
			}
		}

		if (cData.maskedTags != null && !cData.maskedTags.isEmpty()) {
			Set<String> keys = cData.maskedTags.keySet();
			for (String key : keys) {
				if (maskedTags.containsKey(key))
					maskedTags.remove(key);

				maskedTags.put(key, cData.maskedTags.get(key));
			}
		}

		if (cData.encryptedTags != null && !cData.encryptedTags.isEmpty()) {
			Set<String> keys = cData.encryptedTags.keySet();
			for (String key : keys) {
				if (encryptedTags.containsKey(key))
					encryptedTags.remove(key);

				encryptedTags.put(key, cData.encryptedTags.get(key));
			}
		}


		// Encrypted values replace plain values under the same key, so from here on
		// unencryptedTags holds the encrypted form wherever one exists.
		if (encryptedTags != null && !encryptedTags.isEmpty()) {
			Set<String> keys = encryptedTags.keySet();
			for (String key : keys) {
				if (unencryptedTags.containsKey(key))
					unencryptedTags.remove(key);

				unencryptedTags.put(key, encryptedTags.get(key));
			}
		}

		// Only non-empty values reach finalTags; keys whose value is null or zero-length are
		// dropped.
		if (unencryptedTags != null && !unencryptedTags.isEmpty()) {
			Set<String> keys = unencryptedTags.keySet();
			for (String key : keys) {
				byte[] value = unencryptedTags.get(key);

				if (value != null && value.length > 0) {
					
					finalTags.put(key, value);
				}
			}
		}


		// When 57 was masked, its merged value (the encrypted one if 57 was also encrypted) is
		// added as DFEF5D, unless DFEF5D is already present. The 5A block below does the same for
		// DFEF5B.
		if (maskedTags.containsKey("57")) {
			byte[] value = unencryptedTags.get("57");
			if (value != null && value.length > 0)
				if (!finalTags.containsKey("DFEF5D"))
					finalTags.put("DFEF5D", value);
		}

		if (maskedTags.containsKey("5A")) {
			byte[] value = unencryptedTags.get("5A");
			if (value != null && value.length > 0)
				if (!finalTags.containsKey("DFEF5B"))
					finalTags.put("DFEF5B", value);
		}

		if (cData != null && cData.msr_cardData != null && cData.msr_cardData.rawTrackData != null && cData.msr_cardData.rawTrackData.length > 0)
			if (!finalTags.containsKey("DFEE23")) {
				// Every mask here includes bit 0x80, so in effect the first byte's top bit
				// decides: 0x85 is sent through makeCommand, while 0x02 is stored raw.
				if (((cData.msr_cardData.rawTrackData[0] & 0x80) == 0x80) || ((cData.msr_cardData.rawTrackData[0] & 0x90) == 0x90) || ((cData.msr_cardData.rawTrackData[0] & 0xC0) == 0xC0))
					finalTags.put("DFEE23", Common.makeCommand(Common.base16Encode(cData.msr_cardData.rawTrackData)));
				else
					finalTags.put("DFEE23", cData.msr_cardData.rawTrackData);
			}

		
		StringBuilder sb = new StringBuilder();
		
		// DFEE25, DFEE26 and DFEE12 are written first, in that fixed order, each as tag, one
		// length byte and value. Each is then removed so it is not encoded a second time below.
		if (finalTags.containsKey("DFEE25")) {
			sb.append("DFEE25");
			byte[] value = finalTags.get("DFEE25");
			byte[] len = new byte[1];
			// Only the low 8 bits of the length are kept, so a 300-byte value gets a length byte
			// of 2C.
			len[0] = (byte)value.length;

			sb.append(Common.getHexStringFromBytes(len));
			sb.append(Common.getHexStringFromBytes(value));
			finalTags.remove("DFEE25");
		}
		
		if (finalTags.containsKey("DFEE26")) {
			sb.append("DFEE26");
			byte[] value = finalTags.get("DFEE26");
			byte[] len = new byte[1];
			len[0] = (byte)value.length;

			sb.append(Common.getHexStringFromBytes(len));
			sb.append(Common.getHexStringFromBytes(value));
			finalTags.remove("DFEE26");
		}

		if (finalTags.containsKey("DFEE12")) {
			sb.append("DFEE12");
			byte[] value = finalTags.get("DFEE12");
			byte[] len = new byte[1];
			len[0] = (byte)value.length;

			sb.append(Common.getHexStringFromBytes(len));
			sb.append(Common.getHexStringFromBytes(value));
			finalTags.remove("DFEE12");
		}

		// Insertion order here follows finalTags' HashMap iteration, so the order of the remaining
		// tags is not fixed.
		Map<String , String > strTags = new LinkedHashMap<String , String >();

		
		Set<String> keys = finalTags.keySet();
		for (String key : keys) {
			byte[] value = finalTags.get(key);
			// Two keys can rename to the same tag, such as DF02 and FFEE1F both becoming DFEE02;
			// the one iterated later overwrites the other in strTags.
			String newKey = updateTag(key);

			
			if (value == null || value.length == 0) {
				strTags.put(newKey, "");
			} else {
				strTags.put(newKey, Common.getHexStringFromBytes(value));
			}
		}


		if (strTags.size() > 0) {
			
			// The first byte of encodeTags' output, that is its first two hex characters, is
			// dropped before appending.
			sb.append((Common.getHexStringFromBytes(Common.encodeTags(strTags, 30)).substring(2)));
		}
		
		// Uses a fixed locale so upper-casing does not depend on the device's default locale.
		cData.msr_cardData.fastEMV = sb.toString().toUpperCase(Locale.US);
	}



	/**
	 * Maps an old tag name to its new one; tags without a mapping are returned unchanged.
	 */
	public String updateTag(String oldKey) {
		
		// The table is rebuilt on every call, and lookups are exact, case-sensitive string
		// matches. For example, DF15 returns DFEE04, while 9F02 or lower-case df15 come back
		// unchanged.
		Map<String, String> tagsTable = new LinkedHashMap<String, String>();
		tagsTable.put("DF01", "DFED26");
		tagsTable.put("DF02", "DFEE02");
		tagsTable.put("DF10", "DFEE10");
		tagsTable.put("DF11", "DFEE11");
		tagsTable.put("DF13", "DFEE13");
		tagsTable.put("DF14", "DFEE14");
		tagsTable.put("DF15", "DFEE04");
		tagsTable.put("DF17", "DFEE05");
		tagsTable.put("DF18", "DFEE06");
		tagsTable.put("DF19", "DFEE07");
		tagsTable.put("DF1F", "DFEE09");
		tagsTable.put("DF21", "DFEE0B");
		tagsTable.put("DF22", "DFEE0D");
		tagsTable.put("DF25", "DFEE0E");
		tagsTable.put("DF26", "DFEE0F");
		tagsTable.put("DF27", "DFEE3E");
		tagsTable.put("DF28", "DFEE28");
		tagsTable.put("DF29", "DFEE29");
		tagsTable.put("DF2A", "DFEE2A");
		tagsTable.put("DF2B", "DFEE2B");
		tagsTable.put("DF2C", "DFEE2C");
		tagsTable.put("DF30", "DFEE30");
		tagsTable.put("DF31", "DFEE31");
		tagsTable.put("DF32", "DFEE32");
		tagsTable.put("DF33", "DFEE33");
		tagsTable.put("DF40", "DFEE40");
		tagsTable.put("DF41", "DFEE41");
		tagsTable.put("DF42", "DFEE42");
		tagsTable.put("DF43", "DFEE43");
		tagsTable.put("DF45", "DFEE45");
		tagsTable.put("DF46", "DFEE46");
		tagsTable.put("DF47", "DFEE47");
		tagsTable.put("DF48", "DFEE48");
		tagsTable.put("DF49", "DFEE49");
		tagsTable.put("DF4E", "DFEE4E");
		tagsTable.put("DF50", "DFEE50");
		tagsTable.put("DF52", "DFEE52");
		tagsTable.put("DF55", "DFEE55");
		tagsTable.put("DF56", "DFEE56");
		tagsTable.put("DF57", "DFEE57");
		tagsTable.put("DF58", "DFEE58");
		tagsTable.put("DF5A", "DFEE5A");
		tagsTable.put("DF5B", "DFEE5B");
		tagsTable.put("DF5C", "DFEE5C");
		tagsTable.put("DF5D", "DFEE5D");
		tagsTable.put("DF5E", "DFEE5E");
		tagsTable.put("DF5F", "DFEE5F");
		tagsTable.put("DF60", "DFEE60");
		tagsTable.put("DF61", "DFEE61");
		tagsTable.put("DF62", "DFEE62");
		tagsTable.put("DF63", "DFEE63");
		tagsTable.put("DF64", "DFEE64");
		tagsTable.put("DF65", "DFEE65");
		tagsTable.put("DF66", "DFEE66");
		tagsTable.put("DF68", "DFEE68");
		tagsTable.put("DF69", "DFEE69");
		tagsTable.put("DF6A", "DFEE6A");
		tagsTable.put("DF6C", "DFEE6C");
		tagsTable.put("DF6D", "DFEE6D");
		tagsTable.put("DF6E", "FFEE09");
		tagsTable.put("DF6F", "DFEE6F");
		tagsTable.put("DF70", "DFEE70");
		tagsTable.put("DF71", "DFEE71");
		tagsTable.put("DF72", "DFEE72");
		tagsTable.put("DF73", "DFEE73");
		tagsTable.put("DF74", "DFEE74");
		tagsTable.put("DF75", "DFEE75");
		tagsTable.put("DF76", "DFEE76");
		tagsTable.put("DF77", "DFEE77");
		tagsTable.put("DF78", "DFEE78");
		tagsTable.put("DF79", "DFEE79");
		tagsTable.put("DF7A", "DFEE7A");
		tagsTable.put("DF7B", "DFEE7B");
		tagsTable.put("DF7C", "DFEE7C");
		tagsTable.put("DF7D", "DFEE7D");
		tagsTable.put("DF7F", "DFEE7F");
		tagsTable.put("FF69", "FFEE69");
		tagsTable.put("FF70", "DFEF09");
		tagsTable.put("FF71", "DFEF14");
		tagsTable.put("FF74", "DFEF0F");
		tagsTable.put("FF75", "DFEF10");
		tagsTable.put("FF76", "DFEF11");
		tagsTable.put("FF77", "DFEF15");
		tagsTable.put("FF78", "DFEF1B");
		tagsTable.put("FF79", "DFEF03");
		tagsTable.put("FF7A", "DFEF1D");
		tagsTable.put("FF7B", "DFEE03");
		tagsTable.put("FF7C", "DFEF12");
		tagsTable.put("FF7D", "DFEF13");
		tagsTable.put("FFE0", "DFEE4A");
		tagsTable.put("FFE1", "DFEE4B");
		tagsTable.put("FFE2", "DFEE4C");
		tagsTable.put("FFE3", "DFEE4D");
		tagsTable.put("FFE4", "DFEE2D");
		tagsTable.put("FFE5", "DFEE2E");
		tagsTable.put("FFE6", "DFEE2F");
		tagsTable.put("FFE7", "DFEE4F");
		tagsTable.put("FFE8", "DFEE53");
		tagsTable.put("FFE9", "DFEE54");
		tagsTable.put("FFEA", "DFEE59");
		tagsTable.put("FFEE12", "DFEE12");
		tagsTable.put("FFEE13", "DFEF17");
		tagsTable.put("FFEE14", "DFEF18");
		tagsTable.put("FFEE1C", "DFEF19");
		tagsTable.put("FFEE1D", "DFEE1D");
		tagsTable.put("FFEE1E", "DFEE0A");
		tagsTable.put("FFEE1F", "DFEE02");
		tagsTable.put("FFEE20", "DFEE5C");
		tagsTable.put("FFF0", "DFEE67");
		tagsTable.put("FFF1", "DFEE34");
		tagsTable.put("FFF2", "DFEE6B");
		tagsTable.put("FFF3", "DFEE44");
		tagsTable.put("FFF4", "DFEE35");
		tagsTable.put("FFF6", "DFEE6E");
		tagsTable.put("FFF7", "DFEE7E");
		tagsTable.put("FFF8", "DFEE37");
		tagsTable.put("FFF9", "DFEE1C");
		tagsTable.put("FFFA", "DFEF29");
		tagsTable.put("FFFB", "DFEE38");
		tagsTable.put("FFFC", "DFEE39");

		if (tagsTable.containsKey(oldKey)) {
			return tagsTable.get(oldKey);
		}
		return oldKey;
	}
}
