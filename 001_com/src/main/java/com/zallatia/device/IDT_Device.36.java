package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.BluetoothController;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class IDT_Device {

	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private IDTechBluetooth bluetooth = null;
	private OnReceiverListenerLCD lcdListener;
	private ReaderSession readerSession = null;
	private boolean emvMode = false;

	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	public static int maxLoopNum = 1;
	private static int tagRetrieveMode = 0;

	public static boolean readyForNextCommand = true;
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	private static boolean fastEmvEnabled = false;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Fills msr_cardData.fastEMV as an upper-case hex string. It is cleared when fast EMV is off.
	 * A swipe-only result 17 gives the raw track data. Otherwise DFEE25, DFEE26 and DFEE12 come
	 * first, followed by the remaining tags as TLV.
	 */
	private void buildFastEmv(IDTEMVData msrEMVData) {
		if (!fastEmvEnabled) {
			if (msrEMVData.msr_cardData != null) {
				msrEMVData.msr_cardData.fastEMV = null;
			}
			return;
		}
		if (msrEMVData.msr_cardData != null
				&& !msrEMVData.msr_cardData.iccPresent
				&& msrEMVData.msr_cardData.rawTrackData != null
				&& msrEMVData.msr_cardData.rawTrackData.length > 0
				&& msrEMVData.result == 17) {
			// A frame counts as complete when it starts with 0x02, ends with 0x03, and the
			// little-endian length in bytes 1 and 2 equals the total length minus 6. For example,
			// a 10-byte frame needs bytes 04 00. Such a frame is emitted as plain hex; anything
			// else goes through makeCommand first.
			if (msrEMVData.msr_cardData.rawTrackData.length > 6
					&& msrEMVData.msr_cardData.rawTrackData[0] == 2
					&& msrEMVData.msr_cardData.rawTrackData[msrEMVData.msr_cardData.rawTrackData.length - 1] == 3
					&& ((msrEMVData.msr_cardData.rawTrackData[2] & 0x00FF) << 8
					| msrEMVData.msr_cardData.rawTrackData[1] & 0x00FF) == msrEMVData.msr_cardData.rawTrackData.length - 6) {
				msrEMVData.msr_cardData.fastEMV = Common
						.base16Encode(msrEMVData.msr_cardData.rawTrackData);
				return;
			}
			byte[] rbh = null;
			rbh = Common.makeCommand(Common
					.base16Encode(msrEMVData.msr_cardData.rawTrackData));
			msrEMVData.msr_cardData.fastEMV = Common
					.getHexStringFromBytes(rbh);
			return;
		}
		byte[] bdog = null;
		Map<String, Map<String, byte[]>> tdc = new HashMap<String, Map<String, byte[]>>();
		tagRetrieveMode = 3;
		// Without raw track data a fresh IDTMSRData is created, so msr_cardData is never null at
		// the end. This request list differs from the other only by DFEE23 at its end.
		if (msrEMVData.msr_cardData == null
				|| msrEMVData.msr_cardData.rawTrackData == null
				|| msrEMVData.msr_cardData.rawTrackData.length <= 0) {
			msrEMVData.msr_cardData = new IDTMSRData();
			readyForNextCommand = true;
			emv_retrieveTransactionResult(Common
					.getByteArray("4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5BDFEF5DDFEE23"), tdc);
		} else {
			readyForNextCommand = true;
			emv_retrieveTransactionResult(Common
					.getByteArray("4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5BDFEF5D"), tdc);
		}
		Map<String, byte[]> tdcTags = tdc.get("tags");
		Map<String, byte[]> tdcMaskedTags = tdc.get("masked");
		Map<String, byte[]> tdcEncryptedTags = tdc.get("encrypted");
		Map<String, byte[]> fullTagsMap = new HashMap<String, byte[]>();
		if (tdcTags == null) {
			tdcTags = new HashMap<String, byte[]>();
		}
		if (tdcMaskedTags == null) {
			tdcMaskedTags = new HashMap<String, byte[]>();
		}
		if (tdcEncryptedTags == null) {
			tdcEncryptedTags = new HashMap<String, byte[]>();
		}
		// Values carried in msrEMVData replace those returned by the reader for the same tag.
		if (msrEMVData.unencryptedTags != null
				&& !msrEMVData.unencryptedTags.isEmpty()) {
			Set<String> keys = msrEMVData.unencryptedTags.keySet();
			for (String key : keys) {
				if (tdcTags.containsKey(key)) {
					tdcTags.remove(key);
				}
				tdcTags.put(key, msrEMVData.unencryptedTags.get(key));
			}
		}
		if (msrEMVData.maskedTags != null && !msrEMVData.maskedTags.isEmpty()) {
			Set<String> keys = msrEMVData.maskedTags.keySet();
			for (String key : keys) {
				if (tdcMaskedTags.containsKey(key)) {
					tdcMaskedTags.remove(key);
				}
				tdcMaskedTags.put(key, msrEMVData.maskedTags.get(key));
			}
		}
		if (msrEMVData.encryptedTags != null
				&& !msrEMVData.encryptedTags.isEmpty()) {
			Set<String> keys = msrEMVData.encryptedTags.keySet();
			for (String key : keys) {
				if (tdcEncryptedTags.containsKey(key)) {
					tdcEncryptedTags.remove(key);
				}
				tdcEncryptedTags.put(key, msrEMVData.encryptedTags.get(key));
			}
		}
		// Encrypted values replace plain ones under the same tag, so tdcTags holds the encrypted
		// form wherever one exists.
		if (tdcEncryptedTags != null && !tdcEncryptedTags.isEmpty()) {
			Set<String> keys = tdcEncryptedTags.keySet();
			for (String key : keys) {
				if (tdcTags.containsKey(key)) {
					tdcTags.remove(key);
				}
				tdcTags.put(key, tdcEncryptedTags.get(key));
			}
		}
		// Tags with null or empty values are dropped here.
		if (tdcTags != null && !tdcTags.isEmpty()) {
			Set<String> keys = tdcTags.keySet();
			for (String key : keys) {
				bdog = null;
				bdog = tdcTags.get(key);
				if (bdog != null && bdog.length > 0) {
					fullTagsMap.put(key, bdog);
				}
			}
		}
		// DFEF5D and DFEF5B are filled from tdcTags, which by now holds the encrypted value of 57
		// or 5A when there is one. An existing entry is not overwritten.
		if (tdcMaskedTags.containsKey("57")) {
			bdog = tdcTags.get("57");
			if (bdog != null && bdog.length > 0
					&& !fullTagsMap.containsKey("DFEF5D")) {
				fullTagsMap.put("DFEF5D", bdog);
			}
		}
		if (tdcMaskedTags.containsKey("5A")) {
			bdog = tdcTags.get("5A");
			if (bdog != null && bdog.length > 0
					&& !fullTagsMap.containsKey("DFEF5B")) {
				fullTagsMap.put("DFEF5B", bdog);
			}
		}
		if (msrEMVData.msr_cardData != null
				&& msrEMVData.msr_cardData.rawTrackData != null
				&& msrEMVData.msr_cardData.rawTrackData.length > 0
				&& !fullTagsMap.containsKey("DFEE23")) {
			// Any first byte with bit 7 set (0x80 to 0xFF) goes through makeCommand; below 0x80
			// the raw bytes are stored.
			if ((msrEMVData.msr_cardData.rawTrackData[0] & 0x0080) == 0x80
					|| (msrEMVData.msr_cardData.rawTrackData[0] & 0x0090) == 0x90
					|| (msrEMVData.msr_cardData.rawTrackData[0] & 0x00C0) == 0x00C0) {
				fullTagsMap.put("DFEE23", Common.makeCommand(Common
						.base16Encode(msrEMVData.msr_cardData.rawTrackData)));
			} else {
				fullTagsMap.put("DFEE23", msrEMVData.msr_cardData.rawTrackData);
			}
		}
		StringBuilder fastEMVBuilder = new StringBuilder();

		if (fullTagsMap.containsKey("DFEE25")) {
			fastEMVBuilder.append("DFEE25");
			byte[] tmpBytes = fullTagsMap.get("DFEE25");
			// The length is one byte, so it is only right for values under 256 bytes; a 200-byte
			// value is written as C8. Each of these three tags is removed afterwards so the TLV
			// section below does not repeat it.
			byte[] bLen = { (byte) tmpBytes.length };
			fastEMVBuilder.append(Common.getHexStringFromBytes(bLen));
			fastEMVBuilder.append(Common.getHexStringFromBytes(tmpBytes));
			fullTagsMap.remove("DFEE25");
		}
		if (fullTagsMap.containsKey("DFEE26")) {
			fastEMVBuilder.append("DFEE26");
			byte[] tmpBytes = fullTagsMap.get("DFEE26");
			byte[] bLen = { (byte) tmpBytes.length };
			fastEMVBuilder.append(Common.getHexStringFromBytes(bLen));
			fastEMVBuilder.append(Common.getHexStringFromBytes(tmpBytes));
			fullTagsMap.remove("DFEE26");
		}
		if (fullTagsMap.containsKey("DFEE12")) {
			fastEMVBuilder.append("DFEE12");
			byte[] tmpBytes = fullTagsMap.get("DFEE12");
			byte[] bLen = { (byte) tmpBytes.length };
			fastEMVBuilder.append(Common.getHexStringFromBytes(bLen));
			fastEMVBuilder.append(Common.getHexStringFromBytes(tmpBytes));
			fullTagsMap.remove("DFEE12");
		}
		byte[] tmpBytes;
		Map<String, String> tlvMap = new LinkedHashMap<String, String>();
		Set<String> keys = fullTagsMap.keySet();
		// Iteration follows HashMap order, not tag order. Two source tags can translate to the
		// same tag (DF02 and FFEE1F both give DFEE02), and the later one wins.
		for (String key : keys) {
			tmpBytes = fullTagsMap.get(key);
			String newTag = translateTag(key);
			if (tmpBytes != null && tmpBytes.length != 0) {
				tlvMap.put(newTag, Common.getHexStringFromBytes(tmpBytes));
			} else {
				tlvMap.put(newTag, "");
			}
		}
		if (tlvMap.size() > 0) {
			tmpBytes = Common.encodeTags(tlvMap, 0x1E);
			String tlv = Common.getHexStringFromBytes(tmpBytes);
			// Drops the first encoded byte, which is two hex characters.
			tlv = tlv.substring(2);
			fastEMVBuilder.append(tlv);
		}
		// Locale.US keeps the upper-casing independent of the device locale.
		msrEMVData.msr_cardData.fastEMV = fastEMVBuilder.toString()
				.toUpperCase(Locale.US);
	}

	/**
	 * Returns the mapped tag, or the input unchanged when it has no entry. The map is rebuilt on
	 * each call.
	 */
	private static String translateTag(String inTag) {
		Map<String, String> tagMap = new LinkedHashMap<String, String>();
		tagMap.put("DF01", "DFED26");
		tagMap.put("DF02", "DFEE02");
		tagMap.put("DF10", "DFEE10");
		tagMap.put("DF11", "DFEE11");
		tagMap.put("DF13", "DFEE13");
		tagMap.put("DF14", "DFEE14");
		tagMap.put("DF15", "DFEE04");
		tagMap.put("DF17", "DFEE05");
		tagMap.put("DF18", "DFEE06");
		tagMap.put("DF19", "DFEE07");
		tagMap.put("DF1F", "DFEE09");
		tagMap.put("DF21", "DFEE0B");
		tagMap.put("DF22", "DFEE0D");
		tagMap.put("DF25", "DFEE0E");
		tagMap.put("DF26", "DFEE0F");
		tagMap.put("DF27", "DFEE3E");
		tagMap.put("DF28", "DFEE28");
		tagMap.put("DF29", "DFEE29");
		tagMap.put("DF2A", "DFEE2A");
		tagMap.put("DF2B", "DFEE2B");
		tagMap.put("DF2C", "DFEE2C");
		tagMap.put("DF30", "DFEE30");
		tagMap.put("DF31", "DFEE31");
		tagMap.put("DF32", "DFEE32");
		tagMap.put("DF33", "DFEE33");
		tagMap.put("DF40", "DFEE40");
		tagMap.put("DF41", "DFEE41");
		tagMap.put("DF42", "DFEE42");
		tagMap.put("DF43", "DFEE43");
		tagMap.put("DF45", "DFEE45");
		tagMap.put("DF46", "DFEE46");
		tagMap.put("DF47", "DFEE47");
		tagMap.put("DF48", "DFEE48");
		tagMap.put("DF49", "DFEE49");
		tagMap.put("DF4E", "DFEE4E");
		tagMap.put("DF50", "DFEE50");
		tagMap.put("DF52", "DFEE52");
		tagMap.put("DF55", "DFEE55");
		tagMap.put("DF56", "DFEE56");
		tagMap.put("DF57", "DFEE57");
		tagMap.put("DF58", "DFEE58");
		tagMap.put("DF5A", "DFEE5A");
		tagMap.put("DF5B", "DFEE5B");
		tagMap.put("DF5C", "DFEE5C");
		tagMap.put("DF5D", "DFEE5D");
		tagMap.put("DF5E", "DFEE5E");
		tagMap.put("DF5F", "DFEE5F");
		tagMap.put("DF60", "DFEE60");
		tagMap.put("DF61", "DFEE61");
		tagMap.put("DF62", "DFEE62");
		tagMap.put("DF63", "DFEE63");
		tagMap.put("DF64", "DFEE64");
		tagMap.put("DF65", "DFEE65");
		tagMap.put("DF66", "DFEE66");
		tagMap.put("DF68", "DFEE68");
		tagMap.put("DF69", "DFEE69");
		tagMap.put("DF6A", "DFEE6A");
		tagMap.put("DF6C", "DFEE6C");
		tagMap.put("DF6D", "DFEE6D");
		tagMap.put("DF6E", "FFEE09");
		tagMap.put("DF6F", "DFEE6F");
		tagMap.put("DF70", "DFEE70");
		tagMap.put("DF71", "DFEE71");
		tagMap.put("DF72", "DFEE72");
		tagMap.put("DF73", "DFEE73");
		tagMap.put("DF74", "DFEE74");
		tagMap.put("DF75", "DFEE75");
		tagMap.put("DF76", "DFEE76");
		tagMap.put("DF77", "DFEE77");
		tagMap.put("DF78", "DFEE78");
		tagMap.put("DF79", "DFEE79");
		tagMap.put("DF7A", "DFEE7A");
		tagMap.put("DF7B", "DFEE7B");
		tagMap.put("DF7C", "DFEE7C");
		tagMap.put("DF7D", "DFEE7D");
		tagMap.put("DF7F", "DFEE7F");
		tagMap.put("FF69", "FFEE69");
		tagMap.put("FF70", "DFEF09");
		tagMap.put("FF71", "DFEF14");
		tagMap.put("FF74", "DFEF0F");
		tagMap.put("FF75", "DFEF10");
		tagMap.put("FF76", "DFEF11");
		tagMap.put("FF77", "DFEF15");
		tagMap.put("FF78", "DFEF1B");
		tagMap.put("FF79", "DFEF03");
		tagMap.put("FF7A", "DFEF1D");
		tagMap.put("FF7B", "DFEE03");
		tagMap.put("FF7C", "DFEF12");
		tagMap.put("FF7D", "DFEF13");
		tagMap.put("FFE0", "DFEE4A");
		tagMap.put("FFE1", "DFEE4B");
		tagMap.put("FFE2", "DFEE4C");
		tagMap.put("FFE3", "DFEE4D");
		tagMap.put("FFE4", "DFEE2D");
		tagMap.put("FFE5", "DFEE2E");
		tagMap.put("FFE6", "DFEE2F");
		tagMap.put("FFE7", "DFEE4F");
		tagMap.put("FFE8", "DFEE53");
		tagMap.put("FFE9", "DFEE54");
		tagMap.put("FFEA", "DFEE59");
		tagMap.put("FFEE12", "DFEE12");
		tagMap.put("FFEE13", "DFEF17");
		tagMap.put("FFEE14", "DFEF18");
		tagMap.put("FFEE1C", "DFEF19");
		tagMap.put("FFEE1D", "DFEE1D");
		tagMap.put("FFEE1E", "DFEE0A");
		tagMap.put("FFEE1F", "DFEE02");
		tagMap.put("FFEE20", "DFEE5C");
		tagMap.put("FFF0", "DFEE67");
		tagMap.put("FFF1", "DFEE34");
		tagMap.put("FFF2", "DFEE6B");
		tagMap.put("FFF3", "DFEE44");
		tagMap.put("FFF4", "DFEE35");
		tagMap.put("FFF6", "DFEE6E");
		tagMap.put("FFF7", "DFEE7E");
		tagMap.put("FFF8", "DFEE37");
		tagMap.put("FFF9", "DFEE1C");
		tagMap.put("FFFA", "DFEF29");
		tagMap.put("FFFB", "DFEE38");
		tagMap.put("FFFC", "DFEE39");

		if (tagMap.containsKey(inTag)) {
			return tagMap.get(inTag);
		}
		return inTag;
	}

	public int ctls_cancelTransaction() {
		return msr_cancelMSRSwipe();
	}
	
	public int msr_cancelMSRSwipe() {
		return cancelCurrentTask(false);
	}

	private int cancelCurrentTask(boolean doSessionCleanUp) {
		if (bluetooth != null) {
			BluetoothController btControl = bluetooth.getBluetoothController();
			if (btControl != null) {
				btControl.cancelTransaction();
			}
		}

		// Both flags are static, so setting them signals every instance, not only this one.
		emvCancelTransaction = true;
		cancelTransaction = true;
		// in EMV mode, give the running session half a second before cancelling
		if (emvMode == true) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		TaskManager.RUNING_TASK currTask = taskManager
				.getState_getRunningTask();
		// Only these task kinds are stopped, and the IO manager is notified before task_stop.
		if (currTask == TaskManager.RUNING_TASK.TASK_MSR
				|| currTask == TaskManager.RUNING_TASK.TASK_EMVL2
				|| currTask == TaskManager.RUNING_TASK.TASK_CONNECT
				|| currTask == TaskManager.RUNING_TASK.TASK_COMMAND
				|| currTask == TaskManager.RUNING_TASK.TASK_AUTO_CONFIG
				|| currTask == TaskManager.RUNING_TASK.TASK_RKI) {
			audioCommManager.getIntern_IOManager().notifyIoManager();
			taskManager.task_stop();
		}

		// UniMag readers get no cancel command, only the flags are reset
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			cancelTransaction = false;
			readyForCardSwipe = true;
			emvCancelTransaction = false;
			return 0;
		}
		ResDataStruct rds = new ResDataStruct();
		// keep other commands from running while the cancel command is sent
		isCommandRunning = true;
		waitForIdle();

		// This path leaves cancelTransaction and emvCancelTransaction set; only the busy and swipe
		// flags are cleared.
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			sendCommand("05", 0, rds);
			isCommandRunning = false;
			readyForCardSwipe = true;

			return 0;
		}
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
		{

			// emvCancelTransaction is still set when 1 is returned here.
			if (device_isConnected() == false) {
				cancelTransaction = false;
				isCommandRunning = false;
				readyForCardSwipe = true;
				return 1;
			}
			// Outside EMV mode cancelTransaction is cleared before the cancel command goes out. In
			// EMV mode it stays set until after the loop, where emvMode is cleared instead.
			if (emvMode == false) {
				cancelTransaction = false;
			}
			int len = 9, p1 = 0;
			int cmdRun = 0;
			TaskManager.TaskStartRet taskRV;
			do {
				// The single-byte payload 1 is sent only when doSessionCleanUp is true; both
				// public cancel entry points pass false.
				byte[] result = Common.grsiP2Command((byte) 5, (byte) 1,
						doSessionCleanUp ? new byte[] { 1 } : new byte[0]);

				taskRV = sendCommand(Common.getHexStringFromBytes(result), 0,
						rds);

				cmdRun++;
				// Setting len to 21 (0x15) keeps the loop going, after a 500 ms pause, when the
				// reader did not answer.
				if (taskRV == TaskManager.TaskStartRet.NO_RESPONSE) {
					len = 21;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (taskRV == TaskManager.TaskStartRet.SUCCESS) {
					if (rds.resData == null) {
						cancelTransaction = false;
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 0x15;
					} else if (rds.resData.length == 1 && rds.resData[0] == 0) {
						if (cmdRun < maxLoopNum) {
							len = 0;
							p1 = 0;
							// continue jumps straight to the loop test with len 0 and p1 0, so
							// this retry happens without the 100 ms pause.
							continue;
						}
						cancelTransaction = false;
						isCommandRunning = false;
						readyForCardSwipe = true;
						return 0x03;
					}
					len = 9;
					if (rds.resData.length > 11) {
						len = rds.resData[11];
						p1 = rds.resData[10];
						// Reply bytes are signed, so 0xEE and 0xF0 read back as 0xFFFFFFEE and
						// 0xFFFFFFF0. That pair in bytes 10 and 11 ends the retry loop at once.
						if ((p1 == 0xFFFFFFEE) && (len == 0xFFFFFFF0)) {
							break;
						} else if (len != 0) {
							len = 9;
						}
					}
				}
				if (cmdRun < maxLoopNum
						&& ((len == 0 && p1 != 5) || len == 0x15)) {
					try {
						Thread.sleep(100);

					} catch (Exception e) {
					}
				}
			} while ((cmdRun < maxLoopNum)
					&& ((len == 0 && p1 != 5) || len == 0x15));
			if (emvMode == true) {
				emvMode = false;
			} else {
				cancelTransaction = false;
			}
			isCommandRunning = false;
			readyForCardSwipe = true;
			return mapResponseCode(taskRV, rds);

		} else {
			TaskManager.TaskStartRet taskRV;
			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
					|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
				taskRV = sendCommand("7346E131", 0, rds);
			} else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				taskRV = sendCommand("02531A01300379", 0, rds);
			} else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				taskRV = sendCommand("7353011A0130", 0, rds);
				if (taskRV == TaskManager.TaskStartRet.SUCCESS) {
					// A first reply byte of 0x15 triggers exactly one resend of the same command.
					if (rds.resData[0] == 0x0015) {
						taskRV = sendCommand("7353011A0130", 0, rds);
					}
				}
			} else {
				taskRV = sendCommand("734619", 0, rds);
			}
			isCommandRunning = false;
			readyForCardSwipe = true;
			return mapResponseCode(taskRV, rds);
		}
	}

	public int felica_authentication(byte[] uid) {

		int status;
		int len = 9;

		// The busy check comes first, so a busy reader reports 29696 even on an unsupported device
		// or with a bad uid.
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
						&& (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		// uid must be exactly 16 bytes; null or any other length returns 27392.
		if ((uid == null) || (uid.length != 16)) {
			return 27392;
		}

		isCommandRunning = true;
		waitForIdle();
		ResDataStruct rds = new ResDataStruct();

		int cmdRun = 0;
		int p1 = 0;
		TaskManager.TaskStartRet taskRV;

		// Repeats only while attempts remain and the reply is not byte 10 equal to 44 (0x2C, the
		// command byte sent below) with byte 11 zero. Because len defaults to 9, every other reply
		// is retried until maxLoopNum is reached.
		do
		{
			byte[] result = Common.grsiP2Command((byte) 0x2C, (byte) 0x42, uid);
			taskRV = sendCommand(Common.getHexStringFromBytes(result), 0, rds);
			cmdRun++;

			if (taskRV == TaskManager.TaskStartRet.SUCCESS) {

				// Unlike the cancel loop, a null reply or a single zero byte returns at once
				// without retrying, and parseResponseData is skipped.
				if (rds.resData == null) {
					isCommandRunning = false;
					status = 0x15;
					rds.statusCode = status;
					return status;
				}
				else if (rds.resData.length == 1 && rds.resData[0] == 0) {
					isCommandRunning = false;
					status = 0x03;
					rds.statusCode = status;
					return status;
				}
				len = 9;
				if (rds.resData.length > 11) {
					len = rds.resData[11];
					p1 = rds.resData[10];
					if ((p1 == 0xFFFFFFEE) && (len == 0xFFFFFFF0)) {
						break;
					} else if (len != 0) {
						len = 9;
					}
				}
			}

			// wait 0.1 sec before retrying while the command has not completed
			if (cmdRun < maxLoopNum && ((len != 0) || p1 != 44)) {
				try {
					Thread.sleep(100);
					
				} catch (Exception e) {
				}
			}
		} while (cmdRun < maxLoopNum && ((len != 0) || p1 != 44));

		status = mapResponseCode(taskRV, rds);
		parseResponseData(rds, 0);

		isCommandRunning = false;
		rds.statusCode = status;
		return status;
	}
}
