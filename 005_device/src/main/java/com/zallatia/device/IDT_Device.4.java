/*
 * Sends commands to a card reader over the transport that the static connectedDevice type selects:
 * audio, Bluetooth, Bluetooth LE, RS-232 or USB. It can also read the reader's firmware version or
 * load new firmware. The command methods first check the readyForNextCommand and readyForCardSwipe
 * gates, set the static isCommandRunning flag and call waitForNotification, so they do not overlap
 * notification handling or thread reads. Each version read picks a request and a reply layout from
 * the device type, sends it through sendCommand_helper and, on most paths, maps the result to a
 * status through returnACK. The status flags, the device type and the USB handle are static, so
 * all instances share them.
 */
package com.zallatia.device;

import static com.zallatia.device.ReaderInfo.DEVICE_TYPE.*;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Arrays;

public class IDT_Device {
	private final CommManagerAudio _umMan;
	private final TaskManager taskManager;

	/**
	 * Static, so every instance shares one USB handle; the last branch of sendCommandOnly_helper
	 * sends through it for any reader that is not audio, Bluetooth, BLE or RS-232.
	 */
	private static IDTechUsbHid _usb = null;
	private IDTechRS232 _com = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;
	private OnReceiverListener m_recListener;
	private FirmwareUpdateTool _fwTool;

	/**
	 * Attempt limit for the firmware-version retry loops. With the default of 1, each call sends
	 * its request once and never sleeps.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Checked with readyForCardSwipe at the top of each command method; if either is false, the
	 * method returns 0x7400 (or null for the byte-array read) without touching the reader.
	 */
	private boolean readyForNextCommand = true;

	public static boolean isAutoPollOn = false;
	public static boolean isNotificationOn = true;

	/**
	 * Set true before a command waits and sends, and set false on each return path that follows.
	 */
	public static boolean isCommandRunning = false;
	public static boolean isThreadReading = false;
	public static boolean isCheckingNotification = false;
	public static boolean readyForCardSwipe = true;

	public static boolean isVP6300 = false;

	/**
	 * Drives every device branch below; it starts as DEVICE_UNIMAG.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Set true by the audio send path for DEVICE_VP3300_AJ and DEVICE_UNIPAY_I_V; it is static, so
	 * the setting outlives the call.
	 */
	private static boolean _ignorePing = false;

	@SuppressWarnings("unused")
	private TaskManager.TaskStartRet sendCommandOnly_helper(String data, int timeout) {
		if (connectedDevice == DEVICE_UNIMAG_PRO) {
			return TaskManager.TaskStartRet.NOT_SUPPORTED;
		}

		TaskManager.TaskStartRet r;
		byte[] command = null;

		if (isAudioDeviceSelected()) {
			Common.beginTimeEachCmd = Common.getCurrentTime();

			// Both branches leave Common.commandTime equal to timeout, so on audio a timeout of 0
			// stays 0 rather than becoming a default.
			if (timeout == 0) {
				Common.commandTime = 0;
			} else {
				Common.commandTime = timeout;
			}

			// Fallback used when no audio configuration is loaded; only the makeCommand framing on
			// the last audio branch uses it.
			int powerupBeforeCmd = 200;
			if (_umMan.getCfg_config() != null) {
				powerupBeforeCmd = _umMan.getCfg_config().getPowerupLastBeforeCMD();
			}

			// Three audio encodings: DEVICE_UNIMAG and DEVICE_UNIJACK get the hex decoded as it
			// is, the next two types get it wrapped by packageCommandForVendi, and every other
			// audio reader gets makeCommand framing with the power-up delay.
			if ((connectedDevice == DEVICE_UNIMAG) || (connectedDevice == DEVICE_UNIJACK)) {
				command = Common.base16Decode(data);
				m_recListener.dataInOutMonitor(command, false);
				r = taskManager.task_start_command_send_only_synchro(command);
			} else if ((connectedDevice == DEVICE_VP3300_AJ) || (connectedDevice == DEVICE_UNIPAY_I_V)) {
				_ignorePing = true;
				// A null data string goes to the task manager as a null command.
				if (data == null) {
					m_recListener.dataInOutMonitor(command, false);
					r = taskManager.task_start_command_send_only_synchro(null);
				} else {
					command = Common.getBytesFromHexString(Common.packageCommandForVendi(data));
					m_recListener.dataInOutMonitor(command, false);
					r = taskManager.task_start_command_send_only_synchro(command);
				}
			} else {
				command = Common.makeCommand(data, powerupBeforeCmd);
				m_recListener.dataInOutMonitor(command, false);
				r = taskManager.task_start_command_send_only_synchro(command);
			}

			if (r == TaskManager.TaskStartRet.SDK_BUSY)
				return TaskManager.TaskStartRet.SDK_BUSY;
			else
				return r;

		} else if (isBluetoothDeviceSelected()) {
			// The framed bytes are built only for the monitor; the Bluetooth object receives the
			// original hex string and timeout.
			command = Common.makeCommand(data);
			m_recListener.dataInOutMonitor(command, false);
			_bt.sendCommandOnly(data, timeout);
			r = TaskManager.TaskStartRet.SUCCESS;
			return r;

		} else if (isBluetoothLEDeviceSelected()) {
			command = Common.makeCommand(data);
			// The size check runs on the framed command before anything is monitored or sent: 2049
			// bytes returns BLE_CMD_OVERFLOW, while 2048 goes through.
			if (command.length > 0x800) { //2k(0x800)
				return TaskManager.TaskStartRet.BLE_CMD_OVERFLOW;
			}
			m_recListener.dataInOutMonitor(command, false);
			_btle.sendCommandOnly(data, timeout);
			r = TaskManager.TaskStartRet.SUCCESS;
			return r;

		} else if (isRS232DeviceSelected()) {
			// Only DEVICE_VP3300_COM gets a default: a timeout of 0 becomes 5 seconds for both the
			// send call and Common.commandTime. Other serial readers keep the timeout that was
			// passed.
			if (connectedDevice == DEVICE_VP3300_COM) {
				//set default timeout 5s
				if (timeout == 0) {
					Common.commandTime = 5;
					timeout = 5;
				} else {
					Common.commandTime = timeout;
				}
			}

			command = Common.makeCommand(data);
			byte[] cmd_no_len = null;
			// The copy without its first byte is used only for the monitor. For other serial types
			// cmd_no_len stays null, so the monitor receives null.
			if (connectedDevice == DEVICE_VP3300_COM && command != null && command.length > 1) {
				cmd_no_len = new byte[command.length - 1];//drop the leading length byte
				System.arraycopy(command, 1, cmd_no_len, 0, cmd_no_len.length);
			}
			m_recListener.dataInOutMonitor(cmd_no_len, false);
			// When makeCommand yields null, the reader is woken instead; otherwise the serial
			// object sends the original hex string.
			if (command == null) {//no command: send a wakeup
				_com.PAT_Wakeup();
			} else {
				_com.sendCommandOnly(data, timeout);
			}
			r = TaskManager.TaskStartRet.SUCCESS;
			return r;

		} else {
			// The listed readers treat a timeout of 0 as 5 seconds and record it in
			// Common.commandTime. DEVICE_MINISMART_II and DEVICE_AUGUSTA also default to 5 but
			// leave commandTime unchanged.
			if ((connectedDevice == DEVICE_VP3300_AJ_USB) || (connectedDevice == DEVICE_UNIPAY_I_V_USB) || (connectedDevice == DEVICE_KIOSK_III) || (connectedDevice == DEVICE_PIP_READER) || (connectedDevice == DEVICE_VENDI) || (connectedDevice == DEVICE_VP3300_USB) || (connectedDevice == DEVICE_VP3300_BT_USB) || (connectedDevice == DEVICE_VP2000) || (connectedDevice == DEVICE_NEO2_USB) || (connectedDevice == DEVICE_VP8800) || (connectedDevice == DEVICE_VP8800_BT)) {
				if (timeout == 0) { //default timeout 5 seconds
					Common.commandTime = 5;
					timeout = 5;
				} else {
					Common.commandTime = timeout;
				}
			} else if (((connectedDevice == DEVICE_MINISMART_II) || (connectedDevice == DEVICE_AUGUSTA)) && timeout == 0) {
				timeout = 5;
			}

			command = Common.makeCommand(data);
			byte[] cmd_no_len = null;
			// This list lacks the two VP8800 types that the timeout list above includes, so those
			// keep the full command for the monitor. Example: a 9-byte framed command is shown as
			// 8 bytes for DEVICE_VP3300_USB and as 9 bytes for DEVICE_VP8800.
			if ((connectedDevice == DEVICE_VP3300_AJ_USB) || (connectedDevice == DEVICE_UNIPAY_I_V_USB) || (connectedDevice == DEVICE_KIOSK_III) || (connectedDevice == DEVICE_PIP_READER) || (connectedDevice == DEVICE_VENDI) || (connectedDevice == DEVICE_VP3300_USB) || (connectedDevice == DEVICE_VP3300_BT_USB) || (connectedDevice == DEVICE_VP2000) || (connectedDevice == DEVICE_NEO2_USB)) {
				//remove the leading length byte
				if (command != null && command.length > 1) {
					cmd_no_len = new byte[command.length - 1];
					System.arraycopy(command, 1, cmd_no_len, 0, cmd_no_len.length);
				}
			} else {
				if (command != null && command.length > 0) {
					cmd_no_len = new byte[command.length]; //keep the whole command
					System.arraycopy(command, 0, cmd_no_len, 0, cmd_no_len.length);
				}
			}
			m_recListener.dataInOutMonitor(cmd_no_len, false);
			if (command == null) {//no command: send a wakeup
				_usb.PAT_Wakeup();
			} else {
				_usb.sendCommandOnly(data, timeout);
			}
			r = TaskManager.TaskStartRet.SUCCESS;
			return r;
		}
	}

	/**
	 * Blocks the calling thread, polling every 50 ms. For DEVICE_MINISMART_II it waits only while
	 * notifications are on and a check is in progress. For other types it waits only when
	 * auto-poll or VP6300 mode is on, and then while a check or a thread read is in progress. It
	 * returns only after those static flags become false, with no time limit.
	 */
	private void waitForNotification() {
		if (connectedDevice == DEVICE_MINISMART_II) {
			if (isNotificationOn) {
				while (isCheckingNotification) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (isAutoPollOn || isVP6300) {
			while (isCheckingNotification || isThreadReading) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * get the SDK version
	 *
	 * @return the version string of SDK
	 */
	public String config_getSDKVersion() {
		// Read from the audio comm manager whatever transport is connected.
		return _umMan.getInfo_SDKVersionString();
	}

	/**
	 * get current firmware version of the reader
	 *
	 * @return status code: 0 on success, otherwise an error code
	 */
	@SuppressWarnings("unused")
	public int device_getFirmwareVersion(StringBuilder version) {
		// Before any I/O: a reader that is not ready gives 0x7400, no connection gives 1 and a
		// null builder gives 0x6B00. The version text is appended to the caller's builder, which
		// is not cleared first.
		if (readyForNextCommand && readyForCardSwipe) {
			if (!this.device_isConnected())
				return 1;
			else if (version == null)
				return 0x6B00;
			else {
				ResDataStruct respData = new ResDataStruct();

				isCommandRunning = true;

				waitForNotification();

				TaskManager.TaskStartRet r;
				if ((connectedDevice == DEVICE_UNIMAG) || (connectedDevice == DEVICE_UNIJACK) || (connectedDevice == DEVICE_BTMAG)) {
					r = sendCommand_helper("0252220371", 0, respData);
				} else if ((connectedDevice == DEVICE_SECUREMAG) || (connectedDevice == DEVICE_SECUREMAG_KB)) {
					// DEVICE_SECUREMAG types send the same request with a 3-second timeout and
					// append the whole reply as text, decoded with the platform default charset.
					// They return early and skip the trimming at the end.
					TaskManager.TaskStartRet r1 = sendCommand_helper("0252220371", 3, respData);
					int ec = returnACK(r1, respData);
					if (ec == 0) {
						String verStr = new String(respData.resData);
						version.append(verStr);
					}

					isCommandRunning = false;
					return ec;
				} else if ((connectedDevice == DEVICE_VP3300_AJ) || (connectedDevice == DEVICE_VP3300_AJ_USB) || (connectedDevice == DEVICE_UNIPAY_I_V) || (connectedDevice == DEVICE_UNIPAY_I_V_USB) || (connectedDevice == DEVICE_KIOSK_III) || (connectedDevice == DEVICE_PIP_READER) || (connectedDevice == DEVICE_VENDI) || (connectedDevice == DEVICE_VP3300_USB) || (connectedDevice == DEVICE_VP3300_BT) || (connectedDevice == DEVICE_VP3300_BT_USB) || (connectedDevice == DEVICE_VP2000) || (connectedDevice == DEVICE_NEO2_USB) || (connectedDevice == DEVICE_NEO2_BT) || (connectedDevice == DEVICE_VP8800) || (connectedDevice == DEVICE_VP8800_BT) || (connectedDevice == DEVICE_VP3300_COM)) {
					int dataLen = 0;
					int rt = 9;
					int cmd = 0x29;

					// Only these two types call waitForVivo before the first request.
					if ((connectedDevice == DEVICE_VP3300_AJ) || (connectedDevice == DEVICE_UNIPAY_I_V)) {
						waitForVivo();
					}

					int loopNum = 0;
					// The loop stops after maxLoopNum attempts, or as soon as a reply has 0 at
					// byte 11 and 0x29 at byte 10; attempts are 100 ms apart. With maxLoopNum 3
					// and no matching reply, three requests go out with two pauses. Text is
					// appended only on a matching reply, which also ends the loop, so it is
					// appended at most once per call.
					do {
						String sendCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0, new byte[0])); //GRSI with param 0
						r = sendCommand_helper(sendCmd, 0, respData);
						loopNum++;

						if (r == TaskManager.TaskStartRet.SUCCESS) {
							// A null reply returns 21 and a single zero byte returns 3, both
							// without retrying.
							if (respData.resData == null) {
								isCommandRunning = false;
								return 21;
							}
							if (respData.resData.length == 1 && respData.resData[0] == 0) {
								isCommandRunning = false;
								return 3;
							}

							rt = 9;
							dataLen = respData.resData.length;

							// Replies of 13 bytes or fewer leave rt at 9 and count as a miss.
							// Example: if byte 13 is 5, bytes 14 to 18 are copied as ASCII text.
							if (dataLen > 13) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								if (rt == 0 && cmd == 0x29) {
									int len = respData.resData[13] & 0xff;

									byte[] tmp2 = new byte[len];

									System.arraycopy(respData.resData, 14, tmp2, 0, len);
									String verStr = Common.getAsciiFromByte(tmp2);
									version.append(verStr);
								}
							}
						}
						if (((loopNum >= maxLoopNum) || ((rt == 0) && (cmd == 0x29)))) {
							break;
						} else {
							//wait before retrying
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
							}
						}
					} while ((loopNum < maxLoopNum) && (!((rt == 0) && (cmd == 0x29))));
					isCommandRunning = false;
					// The result of the last attempt decides the status.
					return returnACK(r, respData);
				} else {
					boolean needTimeDebug = false;

					if (needTimeDebug) {
						int fwTimeout_PAT110 = 300;
						byte[] byteTimeoutPAT110 = new byte[1];
						byteTimeoutPAT110[0] = (byte) fwTimeout_PAT110;
						String timeoutPAT110 = Common.getHexStringFromBytes(byteTimeoutPAT110);

						r = sendCommand_helper("784601" + timeoutPAT110, 0, respData);
					} else {
						r = sendCommand_helper("784601", 0, respData);
					}
				}

				// Shared exit for the DEVICE_UNIMAG group and the remaining readers; the other
				// branches have already returned.
				int ec = returnACK(r, respData);
				if (ec == 0) {
					byte[] buff = respData.resData;
					int len = respData.resData.length;

					String ver = new String();

					// Trims framing from the reply. DEVICE_UNIMAG, DEVICE_UNIJACK and DEVICE_BTMAG
					// drop 2 bytes at each end; the others drop 4 leading and 3 trailing bytes.
					// Example: a 12-byte reply gives bytes 2 to 9 (8 bytes) or bytes 4 to 8 (5
					// bytes).
					if ((connectedDevice == DEVICE_UNIMAG) || (connectedDevice == DEVICE_UNIJACK) || (connectedDevice == DEVICE_BTMAG)) {
						buff = Arrays.copyOfRange(buff, 2, len - 2);
					} else {
						buff = Arrays.copyOfRange(buff, 4, len - 3);
					}
					ver = Common.byteToString(buff);
					version.append(ver);
				}

				isCommandRunning = false;
				return ec;
			}
		} else {
			return 0x7400;
		}
	}

	/**
	 * Get firmware version for TTK device
	 *
	 * @return the firmware version bytes, or null
	 */
	@SuppressWarnings("unused")
	public byte[] getFirmwareVersionForTTK() {

		// Follows the same flow as device_getFirmwareVersion but returns raw version bytes. Null
		// means not ready, not connected, a failed status or no matching reply. There is no
		// DEVICE_SECUREMAG branch, so those readers take the last request.
		if (readyForNextCommand && readyForCardSwipe) {

			if (!this.device_isConnected())
				return null;
			else {
				ResDataStruct respData = new ResDataStruct();
				byte[] verStr = null;
				isCommandRunning = true;

				waitForNotification();

				TaskManager.TaskStartRet r;
				if ((connectedDevice == DEVICE_UNIMAG) || (connectedDevice == DEVICE_UNIJACK) || (connectedDevice == DEVICE_BTMAG)) {
					r = sendCommand_helper("0252220371", 0, respData);
				}
				else if ((connectedDevice == DEVICE_VP3300_AJ) || (connectedDevice == DEVICE_VP3300_AJ_USB) || (connectedDevice == DEVICE_UNIPAY_I_V) || (connectedDevice == DEVICE_UNIPAY_I_V_USB) || (connectedDevice == DEVICE_KIOSK_III) || (connectedDevice == DEVICE_PIP_READER) || (connectedDevice == DEVICE_VENDI) || (connectedDevice == DEVICE_VP3300_USB) || (connectedDevice == DEVICE_VP3300_BT) || (connectedDevice == DEVICE_VP3300_BT_USB) || (connectedDevice == DEVICE_VP2000) || (connectedDevice == DEVICE_NEO2_USB) || (connectedDevice == DEVICE_NEO2_BT) || (connectedDevice == DEVICE_VP8800) || (connectedDevice == DEVICE_VP8800_BT) || (connectedDevice == DEVICE_VP3300_COM)) {
					int dataLen = 0;
					int rt = 9;
					int cmd = 0x29;

					if ((connectedDevice == DEVICE_VP3300_AJ) || (connectedDevice == DEVICE_UNIPAY_I_V)) {
						waitForVivo();
					}

					int loopNum = 0;
					do {
						String sendCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0, new byte[0])); //GRSI with param 0
						r = sendCommand_helper(sendCmd, 0, respData);
						loopNum++;

						if (r == TaskManager.TaskStartRet.SUCCESS) {
							// Null or single-zero replies give null at once, where the other
							// version method returns 21 or 3.
							if (respData.resData == null) {
								isCommandRunning = false;
								return null;
							}
							if (respData.resData.length == 1 && respData.resData[0] == 0) {
								isCommandRunning = false;
								return null;
							}

							rt = 9;
							dataLen = respData.resData.length;

							if (dataLen > 13) {
								rt = respData.resData[11];
								cmd = respData.resData[10];
								// Version bytes are taken only when byte 10 is 0x29, with the
								// length at byte 16 and the data from byte 17. The exit check
								// below also looks for 0x29, so such a reply ends the loop.
								if (rt == 0 && cmd == 0x29) {
									int len = respData.resData[16] & 0xff;

									verStr = new byte[len];

									System.arraycopy(respData.resData, 17, verStr, 0, len);
								}
							}
						}
						if (((loopNum >= maxLoopNum) || ((rt == 0) && (cmd == 0x29)))) {
							break;
						} else {
							//wait before retrying
							try {
								Thread.sleep(100);
							} catch (InterruptedException ex) {
							}
						}
					} while ((loopNum < maxLoopNum) && (!((rt == 0) && (cmd == 0x29))));
					isCommandRunning = false;
					// Replies on this path skip returnACK; if no attempt matched, verStr is still
					// null.
					return verStr;
				} else {
					r = sendCommand_helper("7831", 0, respData);
				}

				// On the remaining branches the bytes are kept only when returnACK gives 0; any
				// other status leaves verStr null.
				int ec = returnACK(r, respData);
				if (ec == 0) {
					byte[] buff = respData.resData;
					int len = respData.resData.length;

					if ((connectedDevice == DEVICE_UNIMAG) || (connectedDevice == DEVICE_UNIJACK) || (connectedDevice == DEVICE_BTMAG)) {
						verStr = Arrays.copyOfRange(buff, 2, len - 2);
					} else {
						verStr = Arrays.copyOfRange(buff, 4, len - 3);
					}
				}

				isCommandRunning = false;
				return verStr;
			}
		} else {
			return null;
		}
	}

	/**
	 * Update reader's firmware
	 *
	 * @return status code: <li>
	 * 0: success. <li>
	 * 9: failed. <li>
	 * 0x14: not supported.
	 */
	public int device_updateFirmware(String[] data) {
		if (readyForNextCommand && readyForCardSwipe) {
			// The type check runs before the null check, so an unsupported reader returns 0x14
			// even when data is null.
			if ((connectedDevice != DEVICE_VP3300_AJ_USB) && (connectedDevice != DEVICE_UNIPAY_I_V_USB) && (connectedDevice != DEVICE_KIOSK_III) && (connectedDevice != DEVICE_PIP_READER) && (connectedDevice != DEVICE_VENDI) && (connectedDevice != DEVICE_VP3300_USB) && (connectedDevice != DEVICE_VP3300_BT_USB) && (connectedDevice != DEVICE_VP2000) && (connectedDevice != DEVICE_NEO2_USB) && (connectedDevice != DEVICE_VP3300_COM)) {
				//not support
				return 0x14;
			} else if (data == null) {
				return 0x6B00;
			} else {
				// i ends at the first line that contains "- 1M". Example: {"x", "#Unipay III -
				// 1M"} gives i = 1. For DEVICE_KIOSK_III and DEVICE_PIP_READER, i stays 0, so only
				// an empty array fails the header check below.
				int i = 0;

				if ((connectedDevice == DEVICE_KIOSK_III) || (connectedDevice == DEVICE_PIP_READER)) {
					//no header search for these readers
				} else {
					while (i < data.length && !(data[i].contains("- 1M"))) {
						i++;
					}

				}

				// DEVICE_VP3300_AJ_USB and DEVICE_VP3300_BT_USB need the exact "#Unipay III - 1M"
				// header and DEVICE_UNIPAY_I_V_USB needs "#Unipay 1.5 - 1M", ignoring case. Other
				// supported types accept any line that contains "- 1M".
				if (i == data.length) {
					//no firmware header found
					return 0x6B00;
				} else if (((connectedDevice == DEVICE_VP3300_AJ_USB) || (connectedDevice == DEVICE_VP3300_BT_USB)) && !(data[i].equalsIgnoreCase("#Unipay III - 1M"))) {
					//firmware does not match the device type
					return 0x6B00;
				} else if ((connectedDevice == DEVICE_UNIPAY_I_V_USB) && !(data[i].equalsIgnoreCase("#Unipay 1.5 - 1M"))) {
					//firmware does not match the device type
					return 0x6B00;
				} else {
					// The whole file array goes to the firmware tool, not only the lines after the
					// header. With no tool set, the call returns 9 without trying.
					isCommandRunning = true;
					waitForNotification();

					if (_fwTool != null) {
						_fwTool.setFmFile(data);
						if (_fwTool.updateFirmware()) {
							isCommandRunning = false;
							return 0;
						} else {
							isCommandRunning = false;
							return 9;
						}
					}
					isCommandRunning = false;
					return 9;
				}
			}
		} else {
			return 0x7400;
		}
	}

}
