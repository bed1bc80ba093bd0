/*
 * Routes a hex command string to a card reader over the link its device type uses, and reports a
 * TaskManager.TaskStartRet status. Audio-jack devices go through taskManager, and Bluetooth,
 * Bluetooth LE and RS-232 devices go through their own link objects. Any device that matches none
 * of these falls through to the USB HID link. sendCommand_helper waits for a reply and copies it
 * into a ResDataStruct, while sendCommandOnly_helper only sends. device_getFirmwareVersion checks
 * the static ready flags, raises isCommandRunning, blocks in waitForNotification while polling is
 * active, sends a request chosen by device family, and parses the reply into the caller's
 * StringBuilder.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Arrays;

/**
 * One instance holds a link object per transport, and the static connectedDevice decides which one
 * each command uses.
 */
public class IDT_Device {

	/**
	 * Supplies the SDK version string and the audio configuration; when that configuration is null
	 * the power-up delay keeps its default of 200.
	 */
	private final CommManagerAudio _umMan;
	private final TaskManager taskManager;
	/**
	 * Unlike the other links this one is static, and it serves every device type that the audio,
	 * Bluetooth, BLE and RS-232 checks do not claim.
	 */
	private static IDTechUsbHid _usb = null;
	private IDTechRS232 _com = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;
	/**
	 * Receives each outgoing frame through dataInOutMonitor(..., false) before it is sent, so it
	 * must be set before any helper runs; only the NOT_SUPPORTED and BLE-overflow returns skip it.
	 */
	private OnReceiverListener m_recListener;

	/**
	 * Caps the number of firmware-version attempts; with 1, the first pass leaves loopNum at 1, so
	 * 1 < 1 fails and there is no sleep and no retry.
	 */
	public static int maxLoopNum = 1;
	/**
	 * When false, device_getFirmwareVersion returns 29696 before doing anything else.
	 */
	private boolean readyForNextCommand = true;

	/**
	 * isAutoPollOn (and isNotificationOn for MiniSmart II) decides whether waitForNotification
	 * blocks, and isCheckingNotification is the flag it polls.
	 */
	public static boolean isAutoPollOn = false;
	public static boolean isNotificationOn = false;
	public static boolean isCommandRunning = false;
	public static boolean isCheckingNotification = false;
	public static boolean readyForCardSwipe = true;

	/**
	 * Every branch in this class keys on this value; it starts as DEVICE_UNIMAG.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Set to true before each audio command to a VP3300_AJ or UNIPAY_I_V.
	 */
	private static boolean _ignorePing = false;

	/**
	 * Sends cmd and waits for a reply. Any reply is copied into a new array in respData.resData,
	 * so the caller owns it. A zero timeout gets a per-link default.
	 */
	private TaskManager.TaskStartRet sendCommand_helper(String cmd,int timeout, ResDataStruct respData) {
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			return TaskManager.TaskStartRet.NOT_SUPPORTED;
		}
		byte[] command = null;
		TaskManager.TaskStartRet r;
		// For audio, a zero timeout makes commandTime 5.0. SDK_BUSY passes straight through, and
		// otherwise a null resData turns any status into NO_RESPONSE.
		if(isAudioDeviceSelected()) {
			Common.beginTimeEachCmd = Common.getCurrentTime();
			if (timeout == 0)
				Common.commandTime = 5.0;
			else
				Common.commandTime = timeout;
			int powerupBeforeCmd = 200;

			if (_umMan.getCfg_config() != null)
				powerupBeforeCmd = _umMan.getCfg_config().getPowerupLastBeforeCMD();
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
				// UniMag and UniJack take the hex string decoded as-is, with no framing.
				command = Common.base16Decode(cmd);
				m_recListener.dataInOutMonitor(command, false);
				r = taskManager.task_start_command_synchro(command, respData);
			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				_ignorePing = true;
				// A null cmd passes a null frame to the task manager, and the monitor also sees
				// null; other commands are wrapped by packageCommandForVendi and then converted
				// from hex.
				if (cmd == null) {
					m_recListener.dataInOutMonitor(command, false);
					r = taskManager.task_start_command_synchro(null, respData);
				}
				else {
					command = Common.getBytesFromHexString(Common.packageCommandForVendi(cmd));
					m_recListener.dataInOutMonitor(command, false);
					r = taskManager.task_start_command_synchro(command, respData);
				}
			} else {
				// The remaining audio devices get a frame built by makeCommand with the configured
				// power-up delay.
				command = Common.makeCommand(cmd, powerupBeforeCmd);
				m_recListener.dataInOutMonitor(command, false);
				r = taskManager.task_start_command_synchro(command, respData);
			}
			if(r == TaskManager.TaskStartRet.SDK_BUSY) {
				return TaskManager.TaskStartRet.SDK_BUSY;
			}
			else {
				if (respData.resData == null)
					return TaskManager.TaskStartRet.NO_RESPONSE;
				else
					return r;
			}
		}
		else if(isBluetoothDeviceSelected()) {
			// The framed bytes only feed the monitor; _bt is given the original hex string.
			command = Common.makeCommand(cmd);
			m_recListener.dataInOutMonitor(command, false);
			byte[] ret = _bt.sendCommand(cmd, timeout);
			if(ret == null)
				return TaskManager.TaskStartRet.NO_RESPONSE;
			else {
				respData.resData = new byte[ret.length];
				System.arraycopy(ret, 0, respData.resData, 0, ret.length);
				return TaskManager.TaskStartRet.SUCCESS;
			}
		}
		else if(isBluetoothLEDeviceSelected()) {
			command = Common.makeCommand(cmd);
			// A framed command over 2048 bytes is rejected before it reaches the monitor or the
			// link.
			if(command.length > 2048) {
				return TaskManager.TaskStartRet.BLE_CMD_OVERFLOW;
			}
			m_recListener.dataInOutMonitor(command, false);
			byte[] ret = _btle.sendCommand(cmd, timeout);
			if(ret == null)
				return TaskManager.TaskStartRet.NO_RESPONSE;
			else {
				respData.resData = new byte[ret.length];
				System.arraycopy(ret, 0, respData.resData, 0, ret.length);
				return TaskManager.TaskStartRet.SUCCESS;
			}

		}
		else if(isRS232DeviceSelected()) {
			// Only VP3300_COM gets a 3-second default, and it is written to both commandTime and
			// the timeout passed on.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
				if (timeout == 0) {
					Common.commandTime = 3.0;
					timeout = 3;
				} else
					Common.commandTime = timeout;
			}
			command = Common.makeCommand(cmd);
			byte[] cmd_no_len = null;
			// For VP3300_COM the monitor sees the frame minus its first byte, so a 10-byte frame
			// shows as bytes 1..9; other RS-232 devices leave cmd_no_len null and the monitor
			// receives null.
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
				if (command != null && command.length > 1) {
					cmd_no_len = new byte[command.length - 1]; // drop the first byte
					System.arraycopy(command, 1, cmd_no_len, 0, cmd_no_len.length);
				}
			m_recListener.dataInOutMonitor(cmd_no_len, false);
			// A null frame sends a wake-up instead of a command and reports SUCCESS with no reply.
			if(command == null) {
				_com.PAT_Wakeup();
				return TaskManager.TaskStartRet.SUCCESS;
			}
			byte[] ret = _com.sendCommand(cmd, timeout);
			if(ret == null) {
				return TaskManager.TaskStartRet.NO_RESPONSE;
			}
			else {
				respData.resData = new byte[ret.length];
				System.arraycopy(ret, 0, respData.resData, 0, ret.length);
				return TaskManager.TaskStartRet.SUCCESS;
			}
		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			if (timeout == 0) {
				Common.commandTime = 3.0;
				timeout = 3;
			} else
				Common.commandTime = timeout;
		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
			if(timeout == 0) {
				timeout = 3;
			}
		}
		// Reached by every device not handled above, and sent over _usb.
		command = Common.makeCommand(cmd);
		byte[] cmd_no_len = null;
		// The listed devices show the frame without its first byte; any other non-empty frame is
		// shown whole, and a null or empty frame shows as null.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
			if (command != null && command.length > 1) {
				cmd_no_len = new byte[command.length - 1]; // drop the first byte
				System.arraycopy(command, 1, cmd_no_len, 0, cmd_no_len.length);
			}
		}
		else if(command != null && command.length > 0) {
			cmd_no_len = new byte[command.length];
			System.arraycopy(command, 0, cmd_no_len, 0, cmd_no_len.length);
		}

		m_recListener.dataInOutMonitor(cmd_no_len, false);
		if(command == null) {
			_usb.PAT_Wakeup();
			return TaskManager.TaskStartRet.SUCCESS;
		}

		byte[] ret = _usb.sendCommand(cmd, timeout);
		if(ret == null)
			return TaskManager.TaskStartRet.NO_RESPONSE;
		else {
			respData.resData = new byte[ret.length];
			System.arraycopy(ret, 0, respData.resData, 0, ret.length);
			return TaskManager.TaskStartRet.SUCCESS;
		}
	}

	/**
	 * Same routing as sendCommand_helper, but nothing is read back. Audio with a zero timeout sets
	 * commandTime to 0 rather than 5.0, and the RS-232 and USB defaults are 5 seconds rather than
	 * 3. Non-audio links report SUCCESS once the send call returns.
	 */
	private TaskManager.TaskStartRet sendCommandOnly_helper(String cmd,int timeout) {
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			return TaskManager.TaskStartRet.NOT_SUPPORTED;
		}
		byte[] command = null;
		TaskManager.TaskStartRet r;
		if(isAudioDeviceSelected()) {
			Common.beginTimeEachCmd = Common.getCurrentTime();
			if (timeout == 0)
				Common.commandTime = 0;
			else
				Common.commandTime = timeout;
			int powerupBeforeCmd = 200;

			if (_umMan.getCfg_config() != null)
				powerupBeforeCmd = _umMan.getCfg_config().getPowerupLastBeforeCMD();
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
				command = Common.base16Decode(cmd);
				m_recListener.dataInOutMonitor(command, false);
				r = taskManager.task_start_command_send_only_synchro(command);
			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
				_ignorePing = true;
				if (cmd == null) {
					m_recListener.dataInOutMonitor(command, false);
					r = taskManager.task_start_command_send_only_synchro(null);
				}
				else {
					command = Common.getBytesFromHexString(Common.packageCommandForVendi(cmd));
					m_recListener.dataInOutMonitor(command, false);
					r = taskManager.task_start_command_send_only_synchro(command);
				}
			} else {
				command = Common.makeCommand(cmd, powerupBeforeCmd);
				m_recListener.dataInOutMonitor(command, false);
				r = taskManager.task_start_command_send_only_synchro(command);
			}
			// Both branches return r unchanged, so audio reports the task manager's status without
			// checking any response.
			if(r == TaskManager.TaskStartRet.SDK_BUSY) {
				return TaskManager.TaskStartRet.SDK_BUSY;
			}
			else {
				return r;
			}
		}
		else if(isBluetoothDeviceSelected()) {
			command = Common.makeCommand(cmd);
			m_recListener.dataInOutMonitor(command, false);
			_bt.sendCommandOnly(cmd, timeout);
			return TaskManager.TaskStartRet.SUCCESS;
		}
		else if(isBluetoothLEDeviceSelected()) {
			command = Common.makeCommand(cmd);
			if(command.length > 2048) {
				return TaskManager.TaskStartRet.BLE_CMD_OVERFLOW;
			}
			m_recListener.dataInOutMonitor(command, false);
			_btle.sendCommandOnly(cmd, timeout);
			return TaskManager.TaskStartRet.SUCCESS;
		}
		else if(isRS232DeviceSelected()) {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
				if (timeout == 0) {
					Common.commandTime = 5.0;
					timeout = 5;
				} else
					Common.commandTime = timeout;
			}
			command = Common.makeCommand(cmd);
			byte[] cmd_no_len = null;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
				if (command != null && command.length > 1) {
					cmd_no_len = new byte[command.length - 1]; // drop the first byte
					System.arraycopy(command, 1, cmd_no_len, 0, cmd_no_len.length);
				}
			m_recListener.dataInOutMonitor(cmd_no_len, false);
			if(command == null) {
				_com.PAT_Wakeup();
				return TaskManager.TaskStartRet.SUCCESS;
			}
			_com.sendCommandOnly(cmd, timeout);
			return TaskManager.TaskStartRet.SUCCESS;
		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			if (timeout == 0) {
				Common.commandTime = 5.0;
				timeout = 5;
			} else
				Common.commandTime = timeout;
		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
			if(timeout == 0) {
				timeout = 5;
			}
		}
		command = Common.makeCommand(cmd);
		byte[] cmd_no_len = null;
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
			if (command != null && command.length > 1) {
				cmd_no_len = new byte[command.length - 1]; // drop the first byte
				System.arraycopy(command, 1, cmd_no_len, 0, cmd_no_len.length);
			}
		}
		else
			if(command != null && command.length > 0) {
				cmd_no_len = new byte[command.length];
				System.arraycopy(command, 0, cmd_no_len, 0, cmd_no_len.length);
			}

		m_recListener.dataInOutMonitor(cmd_no_len, false);
		if(command == null) {
			_usb.PAT_Wakeup();
			return TaskManager.TaskStartRet.SUCCESS;
		}
		_usb.sendCommandOnly(cmd, timeout);
		return TaskManager.TaskStartRet.SUCCESS;
	}

	/**
	 * For MiniSmart II the gate is isNotificationOn, and for all other devices it is isAutoPollOn.
	 * While the gate is set, this sleeps in 100 ms steps until isCheckingNotification clears, with
	 * no time limit; an interrupt is printed and polling goes on.
	 */
	private void waitForNotification() {
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
			if (isNotificationOn) {
				while(isCheckingNotification) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return;
			}
		}
		else {
			if(isAutoPollOn) {
				while(isCheckingNotification) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return;
			}
		}
	}

	/**
	 * Return the SDK version which is currently using.
	 * @return the SDK version
	 * 
	 */
	public String config_getSDKVersion() {
		return _umMan.getInfo_SDKVersionString();
	}

	/**
	 * This method is used to get the firmware version of the device
	 * @param version the version is a 0-length StringBuilder object
	 * @return
	 * <li>0 - Success</li>
	 * <li>1 - Device is disconnected</li>
	 * <li>3 - Device replied with a NAK</li>
	 * <li>21 - No data returned</li>
	 * <li>27392(0x6B00) - Parameter version is null</li>
	 * <li>29696(0x7400) - A previous command or card swipe has not finished</li>
	 *
	 */

	public int device_getFirmwareVersion(StringBuilder version) {
		// The busy check comes first, so a busy SDK returns 29696 even when disconnected; a null
		// version is checked only after the connection, so disconnected with null gives 1.
		if(!readyForNextCommand || !readyForCardSwipe)
			return 29696;
		ResDataStruct respData = new ResDataStruct();
		if(!device_isConnected())
			return 1;
		if(version == null)
			return 27392;

		TaskManager.TaskStartRet r;
		// Every return after this point clears isCommandRunning again.
		isCommandRunning = true;
		waitForNotification();

		// UniMag, UniJack and BTMag send this request with the default timeout and are parsed
		// below; SecureMAG sends the same request with a 3-second timeout and returns the whole
		// reply, decoded with the platform charset, as the version.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			r = sendCommand_helper("0252220371", 0, respData);
		}
		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			r = sendCommand_helper("0252220371", 3, respData);
			int ec = returnACK(r, respData);
			if(ec == 0) {
				String verStr = new String(respData.resData);
				version.append(verStr);
			}
			isCommandRunning = false;
			return ec;
		}
		else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			int loopNum = 0;
			// Builds a frame with command byte 0x29 (41) and no data, then turns it to hex for the
			// helper; 41 is the command echo the loop waits for.
			final String command_get_firmware = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x0029, (byte)0x00, new byte[0]));
			// These starting values count as "not yet answered", so a pass with no parsed reply
			// meets the retry condition.
			int rt = 0x09;
			int cmd = 0x29;
			TaskManager.TaskStartRet cmdResult;
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				waitForVivo();
			do {//looping to request firmware ver
				cmdResult = sendCommand_helper(command_get_firmware, 0, respData);
				loopNum++;
				if (cmdResult == TaskManager.TaskStartRet.SUCCESS) {
					if (respData.resData == null) {
						isCommandRunning = false;
						return 21;
					}
					// A one-byte reply of 0x00 stops the attempts and returns 3.
					if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
						// a one-byte 0x00 reply is a NAK: the chip isn't ready
						isCommandRunning = false;
						return 3;
					}
					rt = 0x09;
					// Reply layout is command echo at byte 10, status at byte 11, length at byte
					// 13 and ASCII version from byte 14. For example, a 20-byte reply with byte 13
					// = 6 copies bytes 14..19. A larger length appends nothing but still ends the
					// loop, because status 0 and echo 41 were seen.
					if (respData.resData.length > 13) {
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if ((rt == 0) && (cmd == 41)) {
							// byte 13 holds the length of the ASCII version that follows
							int firmLen = respData.resData[13] & 0xff;
							if (firmLen <= respData.resData.length - 14) {
								byte[] firm = new byte[firmLen];
								System.arraycopy(respData.resData, 14, firm, 0, firmLen);
								String verStr = Common.getAsciiFromByte(firm);
								version.append(verStr);
							}
						}
					}
				}
				// Sleeps 100 ms only when another attempt will follow; an interrupt just cuts the
				// pause short.
				if ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 41))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 41)));
			isCommandRunning = false;
			// The status comes from the last attempt's cmdResult, passed through returnACK.
			return returnACK(cmdResult, respData);
		}
		else {
			boolean needTimeDebug = false;
			if(needTimeDebug) {
				int fwTimeout_PAT110 = 0x012C;
				byte [] byteTimeoutPAT110 = new byte[1];
				byteTimeoutPAT110[0] = (byte)fwTimeout_PAT110;
				String timeoutPAT110 = Common.getHexStringFromBytes(byteTimeoutPAT110);
				String cmdFWVersion = "784601";
				cmdFWVersion += timeoutPAT110;
				r = sendCommand_helper(cmdFWVersion, 0, respData);
			}
			else {
				// All other device types use this fixed request, and the reply is parsed below.
				r = sendCommand_helper("784601", 0, respData);
			}
		}
		int ec = returnACK(r,respData);
		if(ec == 0) {
			byte [] buff = respData.resData;
			int len = respData.resData.length;
			String ver = new String();
			int startPos;
			int respLen;
			// The slice runs from startPos up to respLen, exclusive, so respLen acts as an end
			// index. UniMag-style: a 10-byte reply gives bytes 2..7. Others: a 12-byte reply gives
			// bytes 4..8. If respLen < startPos nothing is appended, yet ec stays 0.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				startPos = 2;
				respLen = len - 2;
			}
			else {
				startPos = 4;
				respLen = len - 3;
			}
			if (respLen >= startPos) {
				byte [] slice = Arrays.copyOfRange(buff, startPos, respLen);
				ver = Common.byteToString(slice);
				version.append(ver);
			}
		}

		isCommandRunning = false;
		return ec;
	}
}
