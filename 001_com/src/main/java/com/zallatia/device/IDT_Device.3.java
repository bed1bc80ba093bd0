package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Arrays;

/**
 * This class provides methods to allow communication between your apps and the reader device.
 */
public class IDT_Device {
	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private static IDTechUsbHid usbHid = null;
	private IDTechRS232 rs232 = null;
	private IDTechBluetooth bluetooth = null;
	private IDTechBluetoothLE bluetoothLE = null;
	public OnReceiverListener m_recListener;
	private OnReceiverListenerLCD lcdListener;
	private byte commType = 4;
	private FirmwareUpdateTool firmwareUpdateTool;
	private boolean bluetoothLEActive = false;
	private boolean demoModeEnabled = false;
	public static int maxLoopNum = 1;
	public static boolean readyForNextCommand = true;
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;
	public static boolean isThreadReading = false;
	public static boolean isCheckingNotification = false;
	public static boolean readyForCardSwipe = true;
	public static boolean infiniteTimeout = false;
	/**
	 * This is static, so all instances share one device type, just as they share usbHid and the
	 * status flags below.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;


	private TaskManager.TaskStartRet sendCommand(String command, int timeout, ResDataStruct respData){
		TaskManager.TaskStartRet ret;

		if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			return TaskManager.TaskStartRet.NOT_SUPPORTED;
		}

		if(isAudioJackDevice()){
			byte[] commandBytes = null;
			Common.beginTimeEachCmd = Common.getCurrentTime();
			// A zero timeout sets commandTime to 5 for the audio task. The timeout argument itself
			// is not used on this path.
			if(timeout == 0){
				Common.commandTime = 5;
			}else{
				Common.commandTime = timeout;
			}
			// 200 is used whenever no audio configuration has been loaded.
			short powerUpLastBeforeCMD = 200;
			if(audioCommManager.getCfg_config() != null){
				powerUpLastBeforeCMD = audioCommManager.getCfg_config().getPowerupLastBeforeCMD();
			}
			if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
					||(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO))
			{
				byte commandHexStr[] = Common.base16Decode(command);

				m_recListener.dataInOutMonitor(commandHexStr, false);
				ret = taskManager.task_start_command_synchro(commandHexStr, respData);//send command
			}
			else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
				if(command == null){
					m_recListener.dataInOutMonitor(commandBytes, false);
					ret = taskManager.task_start_command_synchro(null, respData);//send command
				}else{
					byte[] vendiCMD = Common.getBytesFromHexString(Common.packageCommandForVendi(command));
					m_recListener.dataInOutMonitor(vendiCMD, false);
					ret = taskManager.task_start_command_synchro(vendiCMD, respData);//send command
				}
			}
			else{
				commandBytes = Common.makeCommand(command, powerUpLastBeforeCMD);
				m_recListener.dataInOutMonitor(commandBytes, false);
				ret = taskManager.task_start_command_synchro(commandBytes, respData);//send command
			}

			if (ret == TaskManager.TaskStartRet.SDK_BUSY){
				return TaskManager.TaskStartRet.SDK_BUSY;
			}
			// Audio replies count as NO_RESPONSE whenever no data came back, even if the task
			// itself reported success.
			if(respData.resData == null){
				return TaskManager.TaskStartRet.NO_RESPONSE;
			}else{
				return ret;
			}

		}
		else if(isBtPayOrMagDevice()){
			byte[] commandBytes = null;
			commandBytes = Common.makeCommand(command);
			m_recListener.dataInOutMonitor(commandBytes, false);
			byte[] recData = null;
			if((recData = bluetooth.sendCommand(commandBytes, timeout)) == null){
				return TaskManager.TaskStartRet.NO_RESPONSE;
			}
			else{
				// The response is copied into a new array so respData does not share the
				// transport's buffer.
				respData.resData = new byte[recData.length];
				System.arraycopy(recData, 0, respData.resData, 0, recData.length);
			}
		}
		else if(isBluetoothLeDevice()){
			byte[] commandBytes = null;
			commandBytes = Common.makeCommand(command);
			// Commands longer than 4096 bytes are refused before anything is sent or monitored.
			if ( commandBytes.length > 4096 ) {
				return TaskManager.TaskStartRet.BLE_CMD_OVERFLOW;
			}
			m_recListener.dataInOutMonitor(commandBytes, false);
			byte[] recData = null;
			if((recData = bluetoothLE.sendCommand(commandBytes, timeout)) == null){
				return TaskManager.TaskStartRet.NO_RESPONSE;
			}
			else{
				// A single-byte 0x07 reply from the BLE layer is reported as an overflow, not as
				// data.
				if ( recData.length == 1 && recData[0] == 0x07 ) {
					return TaskManager.TaskStartRet.BLE_CMD_OVERFLOW;
				}
				respData.resData = new byte[recData.length];
				System.arraycopy(recData, 0, respData.resData, 0, recData.length);
			}
		}
		else if(isRs232Device()){
			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
				if(timeout == 0){
					timeout = 3;
					Common.commandTime = 3;
				}
				else{
					Common.commandTime = timeout;
				}
			}
			byte[] commandBytes = Common.makeCommand(command);
			byte[] temp = null;
			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
				// For VP3300 over COM, the monitor gets the command without its first byte. temp
				// stays null for other RS232 readers and for one-byte commands.
				if(commandBytes != null && commandBytes.length > 1){
					temp = new byte[commandBytes.length - 1];
					System.arraycopy(commandBytes, 1, temp, 0, temp.length);
				}
			}
			m_recListener.dataInOutMonitor(temp, false);
			// A null command is not sent as data. The reader is only woken, and SUCCESS is
			// returned without waiting for a reply.
			if(commandBytes == null){
				rs232.PAT_Wakeup();
				return TaskManager.TaskStartRet.SUCCESS;
			}
			byte[] recData = null;
			if((recData = rs232.sendCommand(commandBytes, timeout)) == null){
				return TaskManager.TaskStartRet.NO_RESPONSE;
			}
			else{
				respData.resData = new byte[recData.length];
				System.arraycopy(recData, 0, respData.resData, 0, recData.length);
			}
		}
		else{
			if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ){
				if(timeout == 0){
					// With infiniteTimeout set, a zero timeout is passed through unchanged instead
					// of becoming 3.
					if (infiniteTimeout) {
						Common.commandTime = timeout;
					} else {
						// a zero timeout means 3 seconds
						timeout = 3;
						Common.commandTime = 3;
					}
				}
				else{
					Common.commandTime = timeout;
				}
			}
			else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				// For these readers a zero timeout becomes 3, but Common.commandTime keeps its
				// previous value.
				if(timeout == 0){
					timeout = 3;
				}
			}
			byte[] commandBytes = Common.makeCommand(command);
			byte[] temp = null;
			if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)){

				// For these USB readers the monitor gets the command without its first byte, while
				// other readers get a full copy. The device itself always receives the full
				// commandBytes.
				if(commandBytes != null && commandBytes.length > 1) {
					temp = new byte[commandBytes.length - 1];
					System.arraycopy(commandBytes, 1, temp, 0, temp.length);
				}

			}
			else{
				if(commandBytes != null && commandBytes.length > 0){
					temp = new byte[commandBytes.length];
					System.arraycopy(commandBytes, 0, temp, 0, temp.length);
				}
			}

			// for this command only its 12-byte header is passed to the monitor
			if ( command != null && (command.contains("5669564F7465636832009025") || command.contains("5669564f7465636832009025")) ) {
				// This copies the first 12 bytes of temp, so temp must hold at least 12 bytes when
				// the command matches.
				byte[] cmdHead = new byte[12];
				System.arraycopy(temp, 0, cmdHead, 0, cmdHead.length);
				m_recListener.dataInOutMonitor(cmdHead, false);
			}
			else {
				m_recListener.dataInOutMonitor(temp, false);
			}

			if(commandBytes == null){
				usbHid.PAT_Wakeup();
				return TaskManager.TaskStartRet.SUCCESS;
			}
			byte[] recData = null;
			if((recData = usbHid.sendCommand(commandBytes, timeout)) == null){
				return TaskManager.TaskStartRet.NO_RESPONSE;
			}
			else{
				respData.resData = new byte[recData.length];
				System.arraycopy(recData, 0, respData.resData, 0, recData.length);
			}

		}
		return TaskManager.TaskStartRet.SUCCESS;
	}

	/**
	 * This sends without waiting for a reply. Every transport except audio returns SUCCESS once
	 * the send call returns.
	 */
	private TaskManager.TaskStartRet sendCommandOnly(String command, int timeout){
		TaskManager.TaskStartRet ret;

		if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			return TaskManager.TaskStartRet.NOT_SUPPORTED;
		}

		if(isAudioJackDevice()){
			byte[] commandBytes = null;
			Common.beginTimeEachCmd = Common.getCurrentTime();
			if(timeout == 0){
				// Unlike sendCommand, a zero timeout stays 0 here for audio readers.
				Common.commandTime = 0;
			}
			else{
				Common.commandTime = timeout;
			}

			short powerUpLastBeforeCMD = 200;
			if(audioCommManager.getCfg_config() != null){
				powerUpLastBeforeCMD = audioCommManager.getCfg_config().getPowerupLastBeforeCMD();
			}
			if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK))
			{
				byte commandHexStr[] = Common.base16Decode(command);
				m_recListener.dataInOutMonitor(commandHexStr, false);
				ret = taskManager.task_start_command_send_only_synchro(commandHexStr);//send command
			}
			else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
				if(command == null){
					m_recListener.dataInOutMonitor(commandBytes, false);
					ret = taskManager.task_start_command_send_only_synchro(null);//send command
				}else{
					byte[] vendiCMD = Common.getBytesFromHexString(Common.packageCommandForVendi(command));
					m_recListener.dataInOutMonitor(vendiCMD, false);
					ret = taskManager.task_start_command_send_only_synchro(vendiCMD);//send command
				}
			}
			else{
				commandBytes = Common.makeCommand(command, powerUpLastBeforeCMD);
				m_recListener.dataInOutMonitor(commandBytes, false);
				ret = taskManager.task_start_command_send_only_synchro(commandBytes);//send command
			}

			if (ret == TaskManager.TaskStartRet.SDK_BUSY){
				return TaskManager.TaskStartRet.SDK_BUSY;
			}
			else{
				return ret;
			}

		}
		else if(isBtPayOrMagDevice()){
			byte[] commandBytes = null;
			commandBytes = Common.makeCommand(command);
			m_recListener.dataInOutMonitor(commandBytes, false);
			// The transport gets the hex string, not commandBytes. commandBytes is built only for
			// the monitor.
			bluetooth.sendCommandOnly(command, timeout);
		}
		else if(isBluetoothLeDevice()){
			byte[] commandBytes = null;
			commandBytes = Common.makeCommand(command);
			// The send-only limit is 2048 bytes, half the limit used by sendCommand.
			if ( commandBytes.length > 2048 ) {
				return TaskManager.TaskStartRet.BLE_CMD_OVERFLOW;
			}
			m_recListener.dataInOutMonitor(commandBytes, false);
			bluetoothLE.sendCommandOnly(command, timeout);
		}
		else if(isRs232Device()){
			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
				if(timeout == 0){
					// A zero timeout becomes 5 here, whereas sendCommand uses 3.
					timeout = 5;
					Common.commandTime = 5;
				}
				else{
					Common.commandTime = timeout;
				}
			}
			byte[] commandBytes = Common.makeCommand(command);
			byte[] temp = null;
			if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
				if(commandBytes != null && commandBytes.length > 1){
					temp = new byte[commandBytes.length - 1];
					System.arraycopy(commandBytes, 1, temp, 0, temp.length);
				}
			}
			m_recListener.dataInOutMonitor(temp, false);
			if(commandBytes == null){
				rs232.PAT_Wakeup();
				return TaskManager.TaskStartRet.SUCCESS;
			}
			rs232.sendCommandOnly(command, timeout);
		}
		else{
			if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) ){
				if(timeout == 0){
					timeout = 5;
					Common.commandTime = 5;
				}
				else{
					Common.commandTime = timeout;
				}
			}
			else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				if(timeout == 0){
					timeout = 5;
				}
			}
			byte[] commandBytes = Common.makeCommand(command);
			byte[] temp = null;
			if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
					|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)){
				if(commandBytes != null && commandBytes.length > 1){
					temp = new byte[commandBytes.length - 1];
					System.arraycopy(commandBytes, 1, temp, 0, temp.length);
				}
			}
			else{
				if(commandBytes != null && commandBytes.length > 0){
					temp = new byte[commandBytes.length];
					System.arraycopy(commandBytes, 0, temp, 0, temp.length);
				}
			}
			m_recListener.dataInOutMonitor(temp, false);
			if(commandBytes == null){
				usbHid.PAT_Wakeup();
				return TaskManager.TaskStartRet.SUCCESS;
			}
			usbHid.sendCommandOnly(command, timeout);
		}
		return TaskManager.TaskStartRet.SUCCESS;
	}

	/**
	 * This always sleeps 50 ms first. For some readers it then polls every 50 ms and returns only
	 * once the shared flags clear, with no upper bound. An interrupt is printed and polling
	 * continues.
	 */
	private static void waitForIdle(){
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if( deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ) {
			while(isCheckingNotification){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
		else if(isAutoPollOn || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)){
			while(isCheckingNotification || isThreadReading){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}
	/**
	 * Returns the version of this SDK.
	 * @return String  version
	 */
	public String config_getSDKVersion() {
		return audioCommManager.getInfo_SDKVersionString();
	}

	/**
	 * It's used to get the firmware version of the device.
	 * @param version receives the firmware version
	 * @return 0 success
	 * 1	device not connected
	 * 0x6B00	version is null
	 * 0x7400	device not ready for a command
	 */
	public int device_getFirmwareVersion(StringBuilder version) {
		TaskManager.TaskStartRet ret;

		// The busy check comes before the connection and null checks, so a busy SDK returns 0x7400
		// even when no reader is attached.
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if( !device_isConnected() ) {
			return 1;
		}

		// A null builder is rejected with 0x6B00. Otherwise the version is appended to whatever
		// the builder already holds.
		if (version == null) {
			return 27392;
		}
		
		ResDataStruct respDataStruct = new ResDataStruct();
		// Every return after this point clears isCommandRunning again, so waitForIdle and other
		// callers see the flag for the whole exchange.
		isCommandRunning = true;

		waitForIdle();

		if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
				|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO))
		{
			if(true){
				ret = sendCommand("0252220371", 0, respDataStruct);
				int retCode = -1;
				if((retCode = mapResponseCode(ret, respDataStruct)) == 0){
					byte[] responseBytes = respDataStruct.resData;
					byte[] versionBytes;
					int dataLen = respDataStruct.resData.length;
					String versionStr = new String();
					if((deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
							|| (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
						// These readers wrap the version in 2 leading and 2 trailing bytes. For
						// example, a 20-byte reply yields bytes 2 to 17 as the version.
						versionBytes = Arrays.copyOfRange(responseBytes, 2, dataLen - 2);
					} else {
						versionBytes = Arrays.copyOfRange(responseBytes, 4, dataLen - 3);
					}

					versionStr = Common.byteToString(versionBytes);
					version.append(versionStr);
				}
				isCommandRunning = false;
				return retCode;

			}
		}
		else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			ret = sendCommand("0252220371", 3, respDataStruct);

			int retCode = -1;
			if ((retCode = mapResponseCode(ret, respDataStruct)) == 0) {
				// The whole reply is taken as the version, decoded with the platform default
				// charset.
				String versionStr = new String(respDataStruct.resData);
				version.append(versionStr);
			}
			isCommandRunning = false;
			return retCode;
		}
		else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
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
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			// These start values are not 0x00/0x29, so the loop keeps going until a reply actually
			// carries that pair.
			byte dataLenHi = (byte) 0x09;
			byte dataLenLo = (byte) 0x29;
			{
				int t = 0;
				byte[] infoData = new byte[0];

				// request info type 0x29 until the reply carries it or the retry limit is reached
				do {
					String command = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, infoData));
					ret = sendCommand(command, 0, respDataStruct);
					t++;
					if (ret == TaskManager.TaskStartRet.SUCCESS) {
						if (respDataStruct.resData == null) {
							isCommandRunning = false;
							return 21;
						}

						if (respDataStruct.resData.length == 1 && respDataStruct.resData[0] == 0x00) {
							isCommandRunning = false;
							return 3;
						}

						// The high byte is reset on every attempt so that a short reply keeps the
						// loop going. The loop ends only when a reply sets the pair to 0x00/0x29,
						// when an F0/EE pair arrives, or when maxLoopNum is reached.
						dataLenHi = (byte) 0x09;
						int dataLen = respDataStruct.resData.length;
						// Only a reply longer than 13 bytes is parsed: byte 11 and byte 10 hold
						// the returned type (high, low), byte 13 holds the version length, and the
						// version text starts at byte 14. For example, a length byte of 5 takes
						// bytes 14 to 18, so the reply must be at least 19 bytes long.
						if (dataLen > 13) {
							dataLenHi = respDataStruct.resData[11];
							dataLenLo = respDataStruct.resData[10];
							if(dataLenHi == 0x00 && dataLenLo == (byte) 0x29) {
								int size = (int) (respDataStruct.resData[13] & 0x00FF);
								byte[] versionBytes = new byte[size];
								System.arraycopy(respDataStruct.resData, 14, versionBytes, 0, size);
								String versionStr = new String();
								versionStr = Common.getAsciiFromByte(versionBytes);
								version.append(versionStr);
							}
							else if (dataLenLo == (byte)0xee && dataLenHi == (byte) 0xf0){
								break;
							}
						}
					}

					// The 100 ms pause happens only when another attempt follows. With the default
					// maxLoopNum of 1, one request is sent and there is no pause.
					if ((t < maxLoopNum) && (dataLenHi != (byte) 0x00 || dataLenLo != (byte) 0x29)) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
						}
					}
				} while ((t < maxLoopNum) && (dataLenHi != (byte) 0x00 || dataLenLo != (byte) 0x29));

				isCommandRunning = false;

			}
			// The result comes from the last attempt only. The version is appended only when the
			// type pair matched.
			return mapResponseCode(ret, respDataStruct);
		}
		else
			ret = sendCommand("784601", 0, respDataStruct);

		int retCode = -1;
		if((retCode = mapResponseCode(ret, respDataStruct)) == 0){
			byte[] responseBytes = respDataStruct.resData;
			int dataLen = respDataStruct.resData.length;
			String subStr = new String();
			subStr = Common.byteToString(Arrays.copyOfRange(responseBytes, 4, dataLen - 3));
			version.append(subStr);
		}
		isCommandRunning = false;
		return retCode;
	}

}
