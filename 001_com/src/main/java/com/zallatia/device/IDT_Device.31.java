package com.zallatia.device;
import android.os.Handler;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Per-instance reader state plus static busy flags shared by all instances. Each command method
 * returns an int code, with 0 for success.
 */
public class IDT_Device {
	private final CommManagerAudio audioCommManager;

	private final TaskManager taskManager;
	private IDTechBluetooth bluetooth = null;

	private OnReceiverListenerPINRequest pinRequestListener;

	private byte commType = 4;
	private CommandState bluetoothMsgHandler = null;
	private boolean emvMode = false;
	private Map<String, String> emvTags;

	/**
	 * This flag is static, so it is shared by every instance. Together with readyForCardSwipe it
	 * gates msr_getSingleSetting, msr_setSingleSetting and ctls_startTransaction.
	 */
	public static boolean readyForNextCommand = true;

	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;

	private int transactionTimeout = 30;

	/**
	 * ctls_startTransaction clears this while a transaction starts and sets it back on each
	 * failure return.
	 */
	public static boolean readyForCardSwipe = true;

	private boolean neo2Transaction = false;
	private static boolean fastEmvEnabled = false;
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	// Result of the EMV activation started on a background thread
	private int errorCode = 0;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object. That
	 * thread must have a Looper, and autoPollRunnable runs on it.
	 */
	private Handler handler = new Handler();
	private Runnable autoPollRunnable = new Runnable() {
		@Override
		public final void run() {
			runAutoPoll();
		}
	};

	/**
	 * Turns automatic key management on or off (BTMag only).
	 */
	public int msr_setKeyManagement(boolean autoKeyManagement)  {
		// Readers other than BTMag get 20 before the connection is checked.
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		ResDataStruct respDat = new ResDataStruct();
		int ret;

		// isCommandRunning is raised before waitForIdle and lowered only after sendCommand
		// returns; mapResponseCode runs after it is lowered.
		isCommandRunning = true;
		IDT_Device.waitForIdle();

		TaskManager.TaskStartRet taskRet;
		if(autoKeyManagement) {
						taskRet = sendCommand("0253580130033B", 0, respDat);
		}
		else {
						taskRet = sendCommand("0253580131033A", 0, respDat);
		}
		
		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}
		
	public int msr_selectMagneticTrack(int trackNum) {
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		ResDataStruct respDat = new ResDataStruct();
		int ret;
		isCommandRunning = true;
		IDT_Device.waitForIdle();

		TaskManager.TaskStartRet taskRet;
		// Tracks 1 to 10 each send their own fixed frame; any other number sends the frame for 1.
		switch (trackNum) {
		case 1:
			taskRet = sendCommand("02531301300370", 0, respDat);
			break;
		case 2:
			taskRet = sendCommand("02531301310371", 0, respDat);
			break;
		case 3:
			taskRet = sendCommand("02531301320372", 0, respDat);
			break;
		case 4:
			taskRet = sendCommand("02531301330373", 0, respDat);
			break;
		case 5:
			taskRet = sendCommand("02531301340374", 0, respDat);
			break;
		case 6:
			taskRet = sendCommand("02531301350375", 0, respDat);
			break;
		case 7:
			taskRet = sendCommand("02531301360376", 0, respDat);
			break;
		case 8:
			taskRet = sendCommand("02531301370377", 0, respDat);
			break;
		case 9:
			taskRet = sendCommand("02531301380378", 0, respDat);
			break;
		case 10:
			taskRet = sendCommand("02531301390379", 0, respDat);
			break;
		default:
			taskRet = sendCommand("02531301300370", 0, respDat);
			break;
		}
		
		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}
	
	/**
	 * Sets the track separator; option 3 sends the given hex data as separator.
	 */
	public int msr_setTrackSeparator(int track, String data)  {
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		ResDataStruct respDat = new ResDataStruct();
		int ret;

		isCommandRunning = true;
		IDT_Device.waitForIdle();

		TaskManager.TaskStartRet taskRet;
		// Any track other than 1, 2 or 3 sends the same frame as track 1.
		switch(track) {
		case 1:
				taskRet = sendCommand("025317010D0349", 0, respDat);
			break;
		case 2:
				taskRet = sendCommand("02531701000344", 0, respDat);
			break;
		case 3:
				List<String> EndTlvValue = null;
				if (data == null){
					data = "";
				}
				// The checksum is taken over the frame without the leading "02" and the "03", and
				// only the first value from getSUM_And_LRC is appended. For example, data "AB"
				// gives body "531701AB" and frame "02531701AB03" plus that value. Null data is
				// sent as empty.
				String TrackSeparatorEndArray = "531701" + data;
				EndTlvValue = Common.getSUM_And_LRC(TrackSeparatorEndArray);
				String TrackSeparatorEndValue = EndTlvValue.get(0);
				String cmdTrackSep = "02531701" + data + "03" + TrackSeparatorEndValue;
				taskRet = sendCommand(cmdTrackSep, 0, respDat);
			break;
		default: 
			taskRet = sendCommand("025317010D0349", 0, respDat);
			break;
			
		}

		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}

	/**
	 * Sets the track terminator; option 3 sends the given hex data as terminator.
	 */
	public int msr_setTerminator(int track, String terminator)  {
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		ResDataStruct respDat = new ResDataStruct();
		int ret;

		isCommandRunning = true;
		IDT_Device.waitForIdle();

		TaskManager.TaskStartRet taskRet;
		switch(track){
		case 1:
						taskRet = sendCommand("025321010D037F", 0, respDat);
				break;
		case 2:
						taskRet = sendCommand("02532101000372", 0, respDat);
				break;
		case 3:
				List<String> EndTlvValue = null;
				if (terminator == null){
					terminator = "";
				}
				// Same framing as the track separator. Null is sent as empty, and the checksum
				// excludes "02" and "03".
				String TrackTerminatorEndArray = "532101" + terminator;
				EndTlvValue = Common.getSUM_And_LRC(TrackTerminatorEndArray);
				String TrackTerminatorEndValue = EndTlvValue.get(0);
				String cmdTrackTer = "02532101" + terminator + "03" + TrackTerminatorEndValue;
						taskRet = sendCommand(cmdTrackTer, 0, respDat);
				break;
		default:
				taskRet = sendCommand("025321010D037F", 0, respDat);
				break;
		}

		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}

	/**
	 * Sets the prefix (hex data) of track 1, 2 or 3.
	 */
	public int msr_setTrackPrefix(int track, String prefix)  {
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		ResDataStruct respDat = new ResDataStruct();
		int ret;

		if (prefix == null){
			prefix = "";
		}
		// length bytes: data length in bytes, then that length plus one
		String prefixLengthHex;
		byte[] prefixLength = new byte[2];
		// The hex text is counted as bytes: two characters per byte, and an odd length drops the
		// last character from the count. For example, "AABB" gives 2, then 3, so the hex is
		// "0203". An empty prefix gives "0001". Anything past 255 bytes wraps because of the byte
		// cast.
		prefixLength[0] = (byte) (prefix.length() / 2);
		prefixLength[1] = (byte) (prefixLength[0] + 1);
		prefixLengthHex = Common.bytesToHex(prefixLength);
		isCommandRunning = true;
		IDT_Device.waitForIdle();

		TaskManager.TaskStartRet taskRet;
		// The track picks the command byte after "53": 34, 35 or 36. Any other track is treated as
		// track 1.
		switch (track) {
		case 1:
				List<String> EndTlvValue1 = Common.getSUM_And_LRC("5334" + prefixLengthHex + prefix);
				String TrackPrefix1EndValue = EndTlvValue1.get(0);
				String cmdTrackPre1 = "025334" + prefixLengthHex + prefix + "03" + TrackPrefix1EndValue;
				taskRet = sendCommand(cmdTrackPre1, 0, respDat);
			break;
		case 2:
				List<String> EndTlvValue2 = Common.getSUM_And_LRC("5335" + prefixLengthHex + prefix);
				String TrackPrefix2EndValue = EndTlvValue2.get(0);
				String cmdTrackPre2 = "025335" + prefixLengthHex + prefix + "03" + TrackPrefix2EndValue;
				taskRet = sendCommand(cmdTrackPre2, 0, respDat);
			break;
		case 3:
				List<String> EndTlvValue3 = Common.getSUM_And_LRC("5336" + prefixLengthHex + prefix);
				String TrackPrefix3EndValue = EndTlvValue3.get(0);
				String cmdTrackPre3 = "025336" + prefixLengthHex + prefix + "03" + TrackPrefix3EndValue;
				taskRet = sendCommand(cmdTrackPre3, 0, respDat);
			break;
		default:
				List<String> EndTlvValue = Common.getSUM_And_LRC("5334" + prefixLengthHex + prefix);
				String TrackPrefixEndValue = EndTlvValue.get(0);
				String cmdTrackPre = "025334" + prefixLengthHex + prefix + "03" + TrackPrefixEndValue;
				taskRet = sendCommand(cmdTrackPre, 0, respDat);
		} //end of switch case

		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}
	
	/**
	 * Sets the suffix (hex data) of track 1, 2 or 3.
	 */
	public int msr_setTrackSuffix(int track, String suffix)  {
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		ResDataStruct respDat = new ResDataStruct();
		int ret;

		if (suffix == null){
			suffix = "";
		}
		String suffixLengthHex;
		byte[] suffixLength = new byte[2];
		suffixLength[0] = (byte) (suffix.length() / 2);
		suffixLength[1] = (byte) (suffixLength[0] + 1);
		suffixLengthHex = Common.bytesToHex(suffixLength);
		isCommandRunning = true;
		IDT_Device.waitForIdle();

		TaskManager.TaskStartRet taskRet;
		// The track picks 37, 38 or 39; any other track is treated as track 1.
		switch(track){
		case 1:
				List<String> EndTlvValue = Common.getSUM_And_LRC("5337" + suffixLengthHex + suffix);
				String TrackSuffix1EndValue = EndTlvValue.get(0);
				String cmdTrackSuf1 = "025337" + suffixLengthHex + suffix + "03" + TrackSuffix1EndValue;
						taskRet = sendCommand(cmdTrackSuf1, 0, respDat);
				break;
		case 2:
				List<String> EndTlvValue2 = Common.getSUM_And_LRC("5338" + suffixLengthHex + suffix);
				String TrackSuffix2EndValue = EndTlvValue2.get(0);
				String cmdTrackSuf2 = "025338" + suffixLengthHex + suffix + "03" + TrackSuffix2EndValue;
				taskRet = sendCommand(cmdTrackSuf2, 0, respDat);
				break;
		case 3:
				List<String> EndTlvValue3len = Common.getSUM_And_LRC("5339" + suffixLengthHex + suffix);
				String TrackSuffix3EndValue = EndTlvValue3len.get(0);
				String cmdTrackSuf3 = "025339" + suffixLengthHex + suffix + "03" + TrackSuffix3EndValue;
					taskRet = sendCommand(cmdTrackSuf3, 0, respDat);
				break;
		default:
				List<String> sufList1 = Common.getSUM_And_LRC("5337" + suffixLengthHex + suffix);
				String TSufEndValue = sufList1.get(0);
				String cmdTSuf1 = "025337" + suffixLengthHex + suffix + "03" + TSufEndValue;
					taskRet = sendCommand(cmdTSuf1, 0, respDat);
				break;
		}
			
		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}

	public int msr_showTrackPrefixMessage(int track)  {
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		ResDataStruct respDat = new ResDataStruct();
		int ret;

		isCommandRunning = true;
		IDT_Device.waitForIdle();
		
		TaskManager.TaskStartRet taskRet;
		// Any track other than 2 or 3 sends the frame for track 1.
		switch(track) {
		case 1:
					taskRet = sendCommand("0252340367", 0, respDat);
					break;
		case 2:
					taskRet = sendCommand("0252350366", 0, respDat);
					break;
		case 3:
					taskRet = sendCommand("0252360365", 0, respDat);
					break;
		default: 
					taskRet = sendCommand("0252340367", 0, respDat);
					break;
		}

		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}
	
	public int msr_showTrackSuffixMessage(int track)  {
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }
		if( device_isConnected() == false ) {
			return 1;
		}

		ResDataStruct respDat = new ResDataStruct();
		int ret;

		isCommandRunning = true;
		IDT_Device.waitForIdle();

		TaskManager.TaskStartRet taskRet;
		switch(track) {
		case 1:
					taskRet = sendCommand("0252370364", 0, respDat);
					break;
		case 2:
					taskRet = sendCommand("025238036B", 0, respDat);
					break;
		case 3:
					taskRet = sendCommand("025239036A", 0, respDat);
					break;
		default: 
					taskRet = sendCommand("0252370364", 0, respDat);
					break;
		}

		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}
	
	/**
	 * Same as {@link #msr_defaultAllSetting()}.
	 */
	public int msr_changeToDefault() {
		// The connection and device-type checks of msr_defaultAllSetting apply here too.
		return msr_defaultAllSetting();
	}

	/**
	 * <p>
	 * This method sets the preamble (hex data).
	 * </p>
	 */
	public int msr_setPreamble(String preamble)  {
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		ResDataStruct respDat = new ResDataStruct();
		int ret;


		isCommandRunning = true;
		IDT_Device.waitForIdle();
		if (preamble == null) {
			preamble = "";
		}

		// Same framing as the setters above: the checksum excludes the leading "02" and the "03".
		// Null is sent as empty.
		List<String> EndTlvValue = Common.getSUM_And_LRC("53D20201" + preamble);
		String preambleEndTLVValue = EndTlvValue.get(0);
		String preambleMessage = "0253D20201" + preamble + "03" + preambleEndTLVValue;

		TaskManager.TaskStartRet taskRet = sendCommand(preambleMessage, 0,
				respDat);

		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}

	/**
	 * <p>
	 * This method sets the postamble (hex data).
	 * </p>
	 */
	public int msr_setPostamble(String postamble)  {
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return 20;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		ResDataStruct respDat = new ResDataStruct();
		int ret;

		isCommandRunning = true;
		IDT_Device.waitForIdle();

		if (postamble == null) {
			postamble = "";
		}
		List<String> EndTlvValue = Common.getSUM_And_LRC("53D30201" + postamble);
		String postambleEndTLVValue = EndTlvValue.get(0);
		String postambleMessage = "0253D30201" + postamble + "03" + postambleEndTLVValue;

		TaskManager.TaskStartRet taskRet = sendCommand(postambleMessage, 0, respDat);

		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}
	
	/**
	 * <p>
	 * This method defaults all settings.
	 * </p>
	 */
	public int msr_defaultAllSetting() {
		// Here the connection is checked before the device type, so a disconnected reader gets 1
		// even when its type is not supported.
		if (device_isConnected() == false) {
			return 1;
		}
		
		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
				deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB &&
				deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG &&
				deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG &&
				deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			return 20;
		}

		isCommandRunning = true;
		IDT_Device.waitForIdle();

		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			// Stops at the first command that could not be sent
			ResDataStruct respDat = new ResDataStruct();
			TaskManager.TaskStartRet taskRet;
			// The commands go out in this order, and the chain stops at the first send that is not
			// SUCCESS. taskRet and the shared respDat then hold the last command that was tried.
			if((taskRet = sendCommand("025318034A", 0, respDat)) == TaskManager.TaskStartRet.SUCCESS) {
				if((taskRet = sendCommand("0253D20201020381", 0, respDat)) == TaskManager.TaskStartRet.SUCCESS) {
					if((taskRet = sendCommand("0253D30201030381", 0, respDat)) == TaskManager.TaskStartRet.SUCCESS) {
						if((taskRet = sendCommand("0253190135037F", 0, respDat)) == TaskManager.TaskStartRet.SUCCESS) {
							taskRet = sendCommand("025385013103E7", 0, respDat);						}
					}
				}
			}

			isCommandRunning = false;
			return mapResponseCode(taskRet, respDat);
		}
		else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB){
			ResDataStruct respDat = new ResDataStruct();
			// Only this path passes 6 rather than 0 as the second argument of sendCommand.
			TaskManager.TaskStartRet taskRet = sendCommand("025318034A", 6, respDat);

			isCommandRunning = false;
			return mapResponseCode(taskRet, respDat);
		}
		else {
			ResDataStruct respDat = new ResDataStruct();
			TaskManager.TaskStartRet taskRet = sendCommand("735300", 0, respDat);

			isCommandRunning = false;
			return mapResponseCode(taskRet, respDat);
		}
	}

	/**
	 * <p>
	 * This method gets one of the single settings of the device.
	 * </p>
	 * 
	 * @param <code>byte command - Setting.</code> <br>
	 *        <p>
	 * <li>0x49 - Beep After On
	 * <li>0x4A - Beep After Off
	 * <li>0x4B - LED On
	 * <li>0x4C - LED Off
	 * <li>0x50 - Report Hardware ID
	 * <li>0x7E - Set Device Response Type
	 * <li>0x84 - Bluetooth Firmware Upgrade
	 * <li>0x86 - DUKPT Encrypted Track
	 *        </p>
	 * 
	 * @param <code>byte[] value - receives the setting's value in its first byte.</code>
	 * @return <code>int</code> - 0 on success or an error code.
	 */
	public int msr_getSingleSetting(byte command, byte[] value) {
		// The readiness flags are checked before the connection, so a busy reader returns 29696
		// even when it is disconnected.
		if (!(IDT_Device.readyForNextCommand && IDT_Device.readyForCardSwipe)) {
            return 29696;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
				deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}

		// value must hold at least one element. This is checked before the setting code.
		if (value == null || value.length <= 0) {
            return 4;
        }

		// The casts on 0x84 and 0x86 are required because byte is signed. Without them the int
		// literals 132 and 134 could never equal a byte value, so those two settings would always
		// be rejected with 4.
		if (command != 0x49 && command != 0x4A && command != 0x4B && command != 0x4C && command != 0x50 && command != 0x7E && command != (byte)0x84 && command != (byte)0x86) {
            return 4;
        }

		int ret;

		ResDataStruct respDat = new ResDataStruct();
		byte[] command05 = new byte[1];
		command05[0] = command;

		isCommandRunning = true;
		IDT_Device.waitForIdle();

		TaskManager.TaskStartRet taskRet = sendCommand(
				"735201" + Common.getHexStringFromBytes(command05), 0,
				respDat);

		ret = mapResponseCode(taskRet, respDat);
		// The caller's array is written only when the result is 0; otherwise it is left untouched.
		if (ret == 0) {
			// Byte 8 of the reply is taken as the setting, so the reply must be at least 9 bytes
			// long.
			value[0] = respDat.resData[8];
        }
		
		isCommandRunning = false;
		return ret;
	}

	/**
	 * <p>
	 * This method sets one of the single settings of the device.
	 * </p>
	 * 
	 * @param <code>byte command - Setting, one of 0x49, 0x4A, 0x4B, 0x4C, 0x50, 0x7E, 0x84, 0x86.</code> <br>
	 * @param <code>byte newValue - New value of the setting.</code> <br>
	 * @return <code>int</code> - 0 on success or an error code.
	 */
	public int msr_setSingleSetting(byte command, byte newValue) {
		if (!(IDT_Device.readyForNextCommand && IDT_Device.readyForCardSwipe)) {
            return 29696;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY &&
				deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}

		if (command != 0x49 && command != 0x4A && command != 0x4B && command != 0x4C && command != 0x50 && command != 0x7E && command != (byte)0x84 && command != (byte)0x86) {
            return 4;
        }

		int ret;

		ResDataStruct respDat = new ResDataStruct();
		byte[] command05 = new byte[1];
		command05[0] = command;
		byte[] newValue05 = new byte[1];
		newValue05[0] = newValue;

		isCommandRunning = true;
		IDT_Device.waitForIdle();

		// The setting code and the new value are each sent as the hex of a single byte.
		TaskManager.TaskStartRet taskRet = sendCommand(
				"735301" + Common.getHexStringFromBytes(command05) + "01"
						+ Common.getHexStringFromBytes(newValue05), 0,
						respDat);

		isCommandRunning = false;
		ret = mapResponseCode(taskRet, respDat);
		return ret;
	}

	/**
	 * Starts a transaction. Swipe readers start polling for a card; EMV
	 * readers start an activation on a background thread.
	 * @return 0 when started, or an error code.
	 */
	public int ctls_startTransaction() {
		if (!(IDT_Device.readyForNextCommand && IDT_Device.readyForCardSwipe)) {
            return 29696;
        }

		if( device_isConnected() == false ) {
			return 1;
		}

		// While auto-poll is on, a new start is refused with 27137.
		if (IDT_Device.isAutoPollOn == true) {
            return 27137;
        }

		// A failed ping is retried once, and the result of the retry is ignored.
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
			// make sure device is alive, one retry
			if (device_pingDevice() != 0) {
				device_pingDevice();
			}
		}

		// Per-transaction state is reset before every start, so nothing from an earlier
		// transaction carries over.
		IDT_Device.fastEmvEnabled = false;
		neo2Transaction = false;

		// The timeout goes back to 30 on every start.
		transactionTimeout = 30;

		commType = 1;

		errorCode = 0;

		IDT_Device.isCommandRunning = true;
		// While this is false, ctls_startTransaction, msr_getSingleSetting and
		// msr_setSingleSetting all return 29696.
		IDT_Device.readyForCardSwipe = false;

		IDT_Device.waitForIdle();

		// Swipe readers send no command here. Polling is posted to the handler, 0 is returned at
		// once, and both flags stay set.
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG ||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			handler.post(autoPollRunnable);
			return 0;
		}

		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 			||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB 		||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V 			||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB 		||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III			||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER			||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI				||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB			||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT			||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB		||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB			||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT				||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800				||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT			||
				deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			// Locale.US keeps the digits ASCII whatever the device locale is. For example,
			// 14:05:09 formats as "140509" with HHmmss.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
			Date date = Calendar.getInstance().getTime();
			String currentDate = dateFormat.format(date);

			dateFormat = new SimpleDateFormat("HHmmss", Locale.US);
			date = Calendar.getInstance().getTime();
			String currentTime = dateFormat.format(date);


			emvMode = true;
			emvTags = new HashMap<String, String>();
			emvTags.put("9F02", "000000000100");
			// NEO2 readers get DFEF37 instead of the date and time tags.
			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				emvTags.put("DFEF37", "02");
			}
			else {
				emvTags.put("9A", currentDate);
				emvTags.put("9F21", currentTime);
			}
			emvTags.put("9C", "00");

			// Activation runs on its own thread so this call can return. Its only result visible
			// here is errorCode, read after the sleep below.
			Thread localThread = new Thread(new Runnable(){
				@Override
				public void run() {
					activateTransaction();
				}
			});
			localThread.start();
			// give the activation time to report an early error
			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				try {
					Thread.sleep(1500);
				}
				catch (InterruptedException e) {
				}
			}
			else {
				try {
					Thread.sleep(800);
				}
				catch (InterruptedException e) {
				}
			}

			
			// On failure only readyForCardSwipe is restored here; isCommandRunning stays true.
			int result = errorCode;
			if (result != 0) {
                IDT_Device.readyForCardSwipe = true;
            }
			return result;
		}
		else {
			ResDataStruct respDat;

			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
				respDat = new ResDataStruct();
				TaskManager.TaskStartRet taskRet;
				taskRet = sendCommand("00", 0, respDat);

				if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
					// A SUCCESS send with no reply data gives 59136.
					if (respDat.resData == null) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 59136;
					}

					// A reply of the single byte 0x00 gives 3.
					if ((respDat.resData.length == 1)
							&& respDat.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 3;
					}

					// UniJack and BTMag replies are checked with checkUMACK; the other readers use
					// checkACK. A result other than 1 or 0 gives 9.
					int check = Common.Response.checkUMACK(respDat.resData);

					// On an ACK polling is posted and 0 returned, with isCommandRunning and
					// readyForCardSwipe left as set. Every other exit below restores both flags.
					if (check == 1) {
                    	handler.post(autoPollRunnable);
						

                		return 0;
					} 
					else if (check == 0) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return Common.Response.ErrorCode(respDat.resData);
					} 
					else {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 9;
					}
				} 
				else {
					IDT_Device.isCommandRunning = false;
					IDT_Device.readyForCardSwipe = true;
					return mapTaskRet(taskRet);
				}

			}
			else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)			
			{
				respDat = new ResDataStruct();
				TaskManager.TaskStartRet taskRet;
				taskRet = sendCommand("02531A01310378", 0, respDat);

				if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
					if (respDat.resData == null) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 59136;
					}

					if ((respDat.resData.length == 1)
							&& respDat.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 3;
					}

					int check = Common.Response.checkUMACK(respDat.resData);

					if (check == 1) {
                    	handler.post(autoPollRunnable);
						

                		return 0;
					} 
					else if (check == 0) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return Common.Response.ErrorCode(respDat.resData);
					} 
					else {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 9;
					}
				} 
				else {
					IDT_Device.isCommandRunning = false;
					IDT_Device.readyForCardSwipe = true;
					return mapTaskRet(taskRet);
				}
			}
			else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {

				// Augusta sends two commands in turn. The first must be ACKed before the second is
				// sent, and only the second starts polling.
				TaskManager.TaskStartRet taskRet;
				respDat = new ResDataStruct();
		        taskRet = sendCommand("7353011A0132", 0, respDat);

				if (taskRet != TaskManager.TaskStartRet.SUCCESS) {
					IDT_Device.isCommandRunning = false;
					IDT_Device.readyForCardSwipe = true;					
		            return mapTaskRet(taskRet);
		        }

				if (respDat.resData == null) {
					IDT_Device.isCommandRunning = false;
					IDT_Device.readyForCardSwipe = true;					
		    		return 59136;
				}

				if ((respDat.resData.length == 1) && respDat.resData[0] == 0x00) {
					IDT_Device.isCommandRunning = false;
					IDT_Device.readyForCardSwipe = true;					
					return 3;
				}

			    int check = Common.Response.checkACK(respDat.resData);
				// On ACK it falls through to the second command.
				if (check == 1) {
					// no action
				} 
				else if (check == 0) {
					IDT_Device.isCommandRunning = false;
					IDT_Device.readyForCardSwipe = true;					
					return Common.Response.ErrorCode(respDat.resData);
				} 
				else {
					IDT_Device.isCommandRunning = false;
					IDT_Device.readyForCardSwipe = true;					
					return 9;
				}

		        // respDat is reused, so its contents are overwritten by the reply to this second
		        // command.
		        taskRet = sendCommand("7346500130", 0, respDat);
				if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
					if (respDat.resData == null) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 59136;
					}

					if ((respDat.resData.length == 1)
							&& respDat.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 3;
					}

					check = Common.Response.checkACK(respDat.resData);

					if (check == 1) {
                    	handler.post(autoPollRunnable);
						

                		return 0;
					} 
					else if (check == 0) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return Common.Response.ErrorCode(respDat.resData);
					} 
					else {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 9;
					}
				} 
				else {
					IDT_Device.isCommandRunning = false;
					IDT_Device.readyForCardSwipe = true;
					return mapTaskRet(taskRet);
				}
			}
			else {
				// Every remaining reader type uses this single command and checkACK.
				respDat = new ResDataStruct();
				TaskManager.TaskStartRet taskRet;
				taskRet = sendCommand("73465130", 0, respDat);

				if (taskRet == TaskManager.TaskStartRet.SUCCESS) {
					if (respDat.resData == null) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 59136;
					}

					if ((respDat.resData.length == 1)
							&& respDat.resData[0] == 0x00) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 3;
					}

					int check = Common.Response.checkACK(respDat.resData);

					if (check == 1) {
                    	handler.post(autoPollRunnable);

                		return 0;
					} 
					else if (check == 0) {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return Common.Response.ErrorCode(respDat.resData);
					} 
					else {
						IDT_Device.isCommandRunning = false;
						IDT_Device.readyForCardSwipe = true;
						return 9;
					}
				} 
				else {
					IDT_Device.isCommandRunning = false;
					IDT_Device.readyForCardSwipe = true;
					return mapTaskRet(taskRet);
				}
			}
		}
	}
}
