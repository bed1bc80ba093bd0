/*
 * Turns swiped or tapped card data into an upper-case hex "fast EMV" string and reports swipe
 * outcomes to a listener. processFastEMV for MSR data either hex-encodes raw track data or decodes
 * contactless TLV into an EMV object and defers to the EMV overload. That overload pulls result
 * tags from the device and merges them with tags already held. It moves three tags to the front,
 * renames the rest through updateTag and encodes them. The Runnable callbacks re-enable swiping
 * through the static readyForCardSwipe flag before calling the listener; the static _isFastEMV
 * flag gates both builders.
 */
package com.zallatia.device;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class IDT_Device {

	private OnReceiverListener m_recListener;

	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;

	private IDTMSRData cardData;

	private boolean readyForNextCommand = true;
	private int timeout = 30;

	/**
	 * Static, so one swipe-ready flag and one fast EMV switch are shared by every instance; each
	 * callback below sets readyForCardSwipe back to true before notifying the listener.
	 */
	public static boolean readyForCardSwipe = true;
	public static boolean _isFastEMV = false;

	/**
	 * Read when runnableSwipeError runs, so the listener gets whatever value is stored at that
	 * moment, not when the runnable was created.
	 */
	private int cardSwipeErrorCode = 0;

	private Runnable runnableStartMSRSwipe = new Runnable() {
		public void run() {
			_msr_startSwipeCard();
		}
	};
	
	/**
	 * Delivers the stored cardData after optionally attaching its fast EMV string; processFastEMV
	 * checks _isFastEMV again itself.
	 */
	private Runnable runnableStartMSRSwipe_3in1 = new Runnable() {
		public void run() {
			readyForCardSwipe = true;
			if (_isFastEMV)
				processFastEMV(cardData);
			m_recListener.swipeMSRData(cardData);
		}
	};
	/**
	 * Reports a timeout with the fixed code 24; runnableSwipeFailed below does the same with code
	 * 10.
	 */
	private Runnable runnableSwipeTimeOut = new Runnable() {
		public void run() {
			readyForCardSwipe = true;
			m_recListener.timeout(24);
		}
	};
	private Runnable runnableSwipeFailed = new Runnable() {
		public void run() {
			readyForCardSwipe = true;
			m_recListener.timeout(10);
		}
	};
	
	private Runnable runnableSwipeError = new Runnable() {
		public void run() {
			readyForCardSwipe = true;
			m_recListener.timeout(cardSwipeErrorCode);
		}
	};
	
	/**
	 * Builds the fast EMV string of swiped card data. Contactless data is decoded
	 * as TLV and handed to the EMV variant; other data is sent as its raw track data.
	 */
	public void processFastEMV(IDTMSRData cData)
	{
		// When fast EMV is off, any earlier fastEMV string is cleared so stale data is not passed
		// on.
		if(!_isFastEMV) 
		{
			if(cData != null)
				cData.fastEMV = null;
			return;
		}
		
		if(cData != null)
		{
			if(cData.isCTLS)
			{
				// At least two bytes are needed because the first is skipped; a one-byte array
				// would leave an empty TLV buffer.
				if(cData.cardData != null && cData.cardData.length > 1)
				{
					IDTEMVData emvData = new IDTEMVData();
					emvData.msr_cardData = new IDTMSRData();
					
					// Skip the first byte of the card data, the rest is TLV
					byte[] tlv = new byte[cData.cardData.length - 1];
					System.arraycopy(cData.cardData, 1, tlv, 0, tlv.length);
					
					// The parsed result is read under the three keys "tags", "encrypted" and
					// "masked"; on a null result the emvData tag maps stay unset.
					Map<String, Map<String, byte[]>> TLVDict= Common.processTLV(tlv);
					if (TLVDict!=null){
						emvData.unencryptedTags=TLVDict.get("tags");
						emvData.encryptedTags=TLVDict.get("encrypted");
						emvData.maskedTags=TLVDict.get("masked");
				
					}
			
					// The EMV overload writes its string into emvData.msr_cardData, so it is
					// copied back onto the original swipe data here.
					processFastEMV(emvData);
					cData.fastEMV = emvData.msr_cardData.fastEMV;
				}
				else
				{
					if(cData != null)
						cData.fastEMV = null;
					return;
				}
			}
			else if(cData.rawTrackData != null && cData.rawTrackData.length > 0)
			{
				// Non-contactless swipes skip tag processing entirely and send the raw track bytes
				// as hex.
				cData.fastEMV = Common.base16Encode(cData.rawTrackData);
			}
			else
			{
				if(cData != null)
					cData.fastEMV = null;
				return;
			}
		}
	}
	
	/**
	 * Builds the fast EMV string of EMV data and stores it in cData.msr_cardData.fastEMV.
	 */
	public void processFastEMV(IDTEMVData cData)
	{
		if(!_isFastEMV)
		{
			if (cData.msr_cardData != null)
				cData.msr_cardData.fastEMV = null;
			return;
		}
		
		// Fast path: no ICC, raw track data present and result 17 means the track data alone
		// becomes the fast EMV string, and no tags are fetched.
		if (cData != null && cData.msr_cardData != null && !cData.msr_cardData.iccPresent && cData.msr_cardData.rawTrackData != null && cData.msr_cardData.rawTrackData.length > 0 && cData.result == 17)
		{
			// Raw track data already framed as STX, 2-byte length, data, ..., ETX is sent as it is
			if(cData.msr_cardData.rawTrackData.length > 6 && cData.msr_cardData.rawTrackData[0] == 0x02 && cData.msr_cardData.rawTrackData[cData.msr_cardData.rawTrackData.length - 1] == 0x03 && ((cData.msr_cardData.rawTrackData[2] & 0xFF) << 8 | (cData.msr_cardData.rawTrackData[1] & 0xFF)) == (cData.msr_cardData.rawTrackData.length - 6))
			{
				cData.msr_cardData.fastEMV = Common.base16Encode(cData.msr_cardData.rawTrackData);
			}
			else
			{
				// Unframed track data is hex-encoded, wrapped by makeCommand, and the resulting
				// bytes are hex-encoded again.
				byte[] cmd = Common.makeCommand(Common.base16Encode(cData.msr_cardData.rawTrackData));
				cData.msr_cardData.fastEMV =Common.getHexStringFromBytes(cmd);
			}
			return;
		}

		// Filled by emv_retrieveTransactionResult; only its "tags", "masked" and "encrypted"
		// entries are used below, and any that are missing become empty maps.
		Map<String, Map<String, byte[]>> retrievedTags = new HashMap<String, Map<String, byte[]>>();
		if(cData != null && cData.msr_cardData != null && cData.msr_cardData.rawTrackData != null && cData.msr_cardData.rawTrackData.length > 0)
		{
			readyForNextCommand = true;
			// Retrieve the transaction result tags
			emv_retrieveTransactionResult(
				Common.getByteArray(
					"4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A"
					 + "9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5B"
					 + "DFEF5D"
				),
				retrievedTags
			);
		}
		else
		{
			// Without raw track data, a fresh IDTMSRData gives the final assignment an object to
			// write into. DFEE23 is also requested from the device, because the local DFEE23 step
			// further down only runs when raw track data exists.
			cData.msr_cardData = new IDTMSRData();
			readyForNextCommand = true;
			// Retrieve the transaction result tags, including DFEE23
			emv_retrieveTransactionResult(
				Common.getByteArray(
					"4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A"
					 + "9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5B"
					 + "DFEF5DDFEE23"
				),
				retrievedTags
			);
		}
		
		Map<String, byte[]> unencryptedTags = retrievedTags.get("tags");
		Map<String, byte[]> maskedTags = retrievedTags.get("masked");
		Map<String, byte[]> encryptedTags = retrievedTags.get("encrypted");
		
		Map<String, byte[]> finalTags = new HashMap<String, byte[]>();
		
		if(unencryptedTags == null)
		{
			unencryptedTags = new HashMap<String, byte[]>();
		}
		if(maskedTags == null)
		{
			maskedTags = new HashMap<String, byte[]>();
		}
		if(encryptedTags == null)
		{
			encryptedTags = new HashMap<String, byte[]>();
		}
		
		//  Overwrite the retrieved tags with the tags already held in cData
		if(cData.unencryptedTags != null && !cData.unencryptedTags.isEmpty())
		{
			Set<String> keys = cData.unencryptedTags.keySet();
			for(String key : keys)
			{
				if(unencryptedTags.containsKey(key))
				{
					unencryptedTags.remove(key);
				}
				unencryptedTags.put(key, cData.unencryptedTags.get(key));
			}
		}
		if(cData.maskedTags != null && !cData.maskedTags.isEmpty())
		{
			Set<String> keys = cData.maskedTags.keySet();
			for(String key : keys)
			{
				if(maskedTags.containsKey(key))
				{
					maskedTags.remove(key);
				}
				maskedTags.put(key, cData.maskedTags.get(key));
			}
		}
		if(cData.encryptedTags != null && !cData.encryptedTags.isEmpty())
		{
			Set<String> keys = cData.encryptedTags.keySet();
			for(String key : keys)
			{
				if(encryptedTags.containsKey(key))
				{
					encryptedTags.remove(key);
				}
				encryptedTags.put(key, cData.encryptedTags.get(key));
			}
		}
		
		//  Encrypted tags replace the unencrypted tags of the same name
		if(encryptedTags != null && !encryptedTags.isEmpty())
		{
			Set<String> keys = encryptedTags.keySet();
			for(String key : keys)
			{
				if(unencryptedTags.containsKey(key))
				{
					unencryptedTags.remove(key);
				}
				unencryptedTags.put(key, encryptedTags.get(key));
			}
		}
		
		//  Keep only tags that have a value
		if(unencryptedTags != null && !unencryptedTags.isEmpty())
		{
			Set<String> keys = unencryptedTags.keySet();
			for(String key : keys)
			{
				byte[] value = unencryptedTags.get(key);
				if(value != null && value.length > 0)
				{
					finalTags.put(key, value);
				}
			}
		}
		
		//  Masked 57 and 5A tags are also sent as DFEF5D and DFEF5B
		if(maskedTags.containsKey("57"))
		{
			byte[] value = maskedTags.get("57");
			if(value != null && value.length > 0)
			{
				if(!finalTags.containsKey("DFEF5D"))
				{
					finalTags.put("DFEF5D", value);
				}
			}
		}
		if(maskedTags.containsKey("5A"))
		{
			byte[] value = maskedTags.get("5A");
			if(value != null && value.length > 0)
			{
				if(!finalTags.containsKey("DFEF5B"))
				{
					finalTags.put("DFEF5B", value);
				}
			}
		}
		
		//  Include raw track data as DFEE23
		if(cData != null && cData.msr_cardData != null && cData.msr_cardData.rawTrackData != null && cData.msr_cardData.rawTrackData.length > 0 && !finalTags.containsKey("DFEE23"))
		{
			// The three tests all require bit 0x80, so this branch is taken exactly when the first
			// byte has its top bit set. For example, 0x85 is wrapped with makeCommand, while 0x02
			// is stored as it is.
			if((cData.msr_cardData.rawTrackData[0] & 0xFF & 0x80) == 0x80 || (cData.msr_cardData.rawTrackData[0] & 0xFF & 0x90) == 0x90 || (cData.msr_cardData.rawTrackData[0] & 0xFF & 0xC0) == 0xC0)
			{
				finalTags.put("DFEE23", Common.makeCommand(Common.base16Encode(cData.msr_cardData.rawTrackData)));
			}
			else
			{
				finalTags.put("DFEE23", cData.msr_cardData.rawTrackData);
			}
		}
		
		//  Handling for 25, 26, and 12 tags - will be sent as TLV formatted at start of message
		StringBuilder sb = new StringBuilder();
		
		// DFEE25, DFEE26 and DFEE12 are written first, in that order, as tag, one length byte and
		// value. Each is then removed so it is not encoded a second time below. A 3-byte value
		// gives "DFEE25" + "03" + six hex characters. The single length byte keeps only the low
		// eight bits of lengths above 255.
		if(finalTags.containsKey("DFEE25"))
		{
			sb.append("DFEE25");
			byte[] value = finalTags.get("DFEE25");
			byte[] len = new byte[1];
			len[0] = (byte)value.length;
			sb.append(Common.getHexStringFromBytes(len));
			sb.append(Common.getHexStringFromBytes(value));
			
			finalTags.remove("DFEE25");
		}
		if(finalTags.containsKey("DFEE26"))
		{
			sb.append("DFEE26");
			byte[] value = finalTags.get("DFEE26");
			byte[] len = new byte[1];
			len[0] = (byte)value.length;
			sb.append(Common.getHexStringFromBytes(len));
			sb.append(Common.getHexStringFromBytes(value));
			
			finalTags.remove("DFEE26");
		}
		if(finalTags.containsKey("DFEE12"))
		{
			sb.append("DFEE12");
			byte[] value = finalTags.get("DFEE12");
			byte[] len = new byte[1];
			len[0] = (byte)value.length;
			sb.append(Common.getHexStringFromBytes(len));
			sb.append(Common.getHexStringFromBytes(value));
			
			finalTags.remove("DFEE12");
		}
		
		//  Template for remaining tags
		Map<String, String> strTags = new LinkedHashMap<String, String>();
		Set<String> keys = finalTags.keySet();
		for(String key : keys)
		{
			byte[] value = finalTags.get(key);
			// The value is fetched under the original key before renaming. DF02 and FFEE1F both
			// map to DFEE02, so if both are present only the one iterated last remains in strTags.
			key = updateTag(key);
			if(value != null && value.length != 0)
			{
				strTags.put(key, Common.getHexStringFromBytes(value));
			}
			else
			{
				strTags.put(key, "");
			}
		}
		
		String processedString = Common.getHexStringFromBytes(Common.encodeTags(strTags, 30));
		// The first byte (two hex characters) of the encodeTags output is dropped before the rest
		// is appended after the leading tags.
		sb.append(processedString.substring(2));
		
		// Locale.US keeps the upper-casing independent of the device's default locale.
		cData.msr_cardData.fastEMV = sb.toString().toUpperCase(Locale.US);
	}
	
	/**
	 * Maps a tag name to the name used in the fast EMV string; unknown tags keep their name.
	 */
	public String updateTag(String oldKey)
	{
		// The table is rebuilt on every call. Lookups are exact and case-sensitive string matches:
		// "DF15" becomes "DFEE04", "FFEE12" becomes "DFEE12", and "9F02" is not listed, so it is
		// returned unchanged.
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

		if(tagsTable.containsKey(oldKey))
		{
			return tagsTable.get(oldKey);
		}
		else
		{
			return oldKey;
		}
	}

	
	/**
	 * Contactless cancel goes through the same call as the MSR swipe cancel and returns its result
	 * code unchanged.
	 */
	public int ctls_cancelTransaction(){
		return msr_cancelMSRSwipe();
	}
	
}
