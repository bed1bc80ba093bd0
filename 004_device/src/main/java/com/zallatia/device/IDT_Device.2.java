/*
 * Wraps a card reader behind command methods that each check readiness, connection and
 * connectedDevice, build a hex command string, and hand it to sendCommand_helper. That helper
 * picks the transport (the audio TaskManager, the Bluetooth object or the USB object) and the
 * frame format, then fills the caller's ResDataStruct with the reply. Most callers turn the start
 * status and reply into an integer code through returnACK; several device types retry a command up
 * to three times until the reply echoes the command byte with a zero status. The static flags
 * isCommandRunning, isBurstModeOn, isAutoPollOn, _isTTK and the ping flags are shared by every
 * instance.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Arrays;

public class IDT_Device {
	/**
	 * Receives every outgoing frame through dataInOutMonitor just before it is sent, so it must be
	 * set before any command runs.
	 */
	private OnReceiverListener m_recListener;
	private final CommManagerAudio _umMan;
	private final TaskManager taskManager;

	private IDTechUsbHid _usb = null;
	private IDTechBluetooth _bt = null;
	private FirmwareUpdateTool _fwTool;
	/**
	 * Starts true and is read by each command method except config_getSDKVersion; when false they
	 * return 29696 at once.
	 */
	private boolean readyForNextCommand = true;
	public static boolean isBurstModeOn = false; // for vendi
	public static boolean isAutoPollOn = false; // for vendi
	public static boolean isCommandRunning = false; // for vendi
	/**
	 * Chooses the command framing, the firmware-version parsing and which public methods return
	 * 20; defaults to DEVICE_UNIMAG.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Gates the Augusta beep and self-test commands; when false, device_controlBeep and
	 * device_selfTest return 20 even on DEVICE_AUGUSTA.
	 */
	public static boolean _isTTK = false;

	// builds the command frame for the connected device type and sends it
	private TaskManager.TaskStartRet sendCommand_helper(String cmd,
			int timeout, ResDataStruct respData) {
		// r is assigned on every audio branch, and the Bluetooth and USB branches return their own
		// status.
		TaskManager.TaskStartRet r;
		byte[] command = null;

		// Checked before any transport work, so this type gets NOT_SUPPORTED without touching the
		// timing globals or the listener.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			return TaskManager.TaskStartRet.NOT_SUPPORTED;
		}

		// The audio path records the start time and command time in Common before sending; a
		// timeout of 0 is replaced by 5.0 seconds.
		if (this.isAudioDeviceSelected()) {
			// start counting command execution time.
			Common.beginTimeEachCmd = Common.getCurrentTime();

			if (timeout == 0) {
				Common.commandTime = 5.0;
			} else {
				Common.commandTime = timeout;
			}

            // Used only by the final audio branch; the configured value replaces 200 only when a
            // configuration object exists.
            int powerupBeforeCmd = 200;

            if(_umMan.getCfg_config() != null)
                powerupBeforeCmd = _umMan.getCfg_config().getPowerupLastBeforeCMD();

            // Plain audio readers get the hex string decoded as-is, with no extra framing.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
                command = Common.base16Decode(cmd);
                m_recListener.dataInOutMonitor(command, false);
                r = taskManager.task_start_command_synchro(command, respData);
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                // For these two audio types a null cmd is passed on as a null frame; otherwise the
                // hex is wrapped by packageCommandForVendi and converted back to bytes.
                _ignorePing = true;
                if (cmd == null) {
                    m_recListener.dataInOutMonitor(command, false);
                    r = taskManager.task_start_command_synchro(command, respData);
                } else {
                    command = Common.getBytesFromHexString(Common.packageCommandForVendi(cmd));

                    m_recListener.dataInOutMonitor(command, false);
                    r = taskManager.task_start_command_synchro(command, respData);
                }
            } else {
                // Any other audio type gets the frame built by makeCommand, using
                // powerupBeforeCmd.
                command = Common.makeCommand(cmd, powerupBeforeCmd);

                m_recListener.dataInOutMonitor(command, false);
                r = taskManager.task_start_command_synchro(command, respData);
            }

            // SDK_BUSY is returned before the null-reply check, so a busy task is never reported
            // as NO_RESPONSE.
            if (r == TaskManager.TaskStartRet.SDK_BUSY) {
                return TaskManager.TaskStartRet.SDK_BUSY;
            }

            // Any other status with no reply bytes becomes NO_RESPONSE; callers that test
            // respData.resData afterwards only see a null array when r is SUCCESS on a non-audio
            // transport, which cannot happen here.
            if (respData.resData == null) {
                return TaskManager.TaskStartRet.NO_RESPONSE;
            }

            return r;
		} else if (this.isBluetoothDeviceSelected()) {
			// The built frame is only shown to the listener; the Bluetooth object receives the hex
			// string cmd and the raw timeout, including 0.
			command = Common.makeCommand(cmd);
			m_recListener.dataInOutMonitor(command, false);
			byte[] ret = _bt.sendCommand(cmd, timeout);
			if (ret == null) {
				return TaskManager.TaskStartRet.NO_RESPONSE;
			}

			// The reply is copied into a new array owned by respData, so later use of ret by the
			// transport does not change it.
			respData.resData = new byte[ret.length];
			System.arraycopy(ret, 0, respData.resData, 0, ret.length);
			return TaskManager.TaskStartRet.SUCCESS;
		} else {
			// For these four types a timeout of 0 becomes 5 and Common.commandTime is updated;
			// MINISMART_II and AUGUSTA only get the 5-second default, and other USB types pass the
			// timeout through unchanged.
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
				if (timeout == 0) { // use default
					Common.commandTime = 5.0;
					timeout = 5;
				} else {
					Common.commandTime = timeout;
				}
			} else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
				if (timeout == 0)
					timeout = 5;
			}
			command = Common.makeCommand(cmd);
			m_recListener.dataInOutMonitor(command, false);
			byte[] ret = _usb.sendCommand(cmd, timeout);
			if (ret == null) {
				return TaskManager.TaskStartRet.NO_RESPONSE;
			}

			respData.resData = new byte[ret.length];
			System.arraycopy(ret, 0, respData.resData, 0, ret.length);
			return TaskManager.TaskStartRet.SUCCESS;
		}
	}

	public String config_getSDKVersion() {
		return _umMan.getInfo_SDKVersionString();
	}

	/**
	 * Writes the version text into the caller's builder only when the returned code is 0; the
	 * builder is appended to, never cleared.
	 */
	public int device_getFirmwareVersion(StringBuilder version) {
		if (!readyForNextCommand)
			return 29696;

		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.PARAMETER_ERR;
		ResDataStruct respData = new ResDataStruct();

        int cmd = 0x29;
        int rt = 9;

        if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
                || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
                || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
            // For the first group the reply is read between offset 2 and two bytes before the end;
            // for example a 12-byte reply gives bytes 2 to 9 as the version text.
            r = sendCommand_helper("0252220371", 0, respData);
            int ec = returnACK(r, respData);
            if (ec == 0) {
                byte[] buff = respData.resData;
                int len = respData.resData.length;
                String ver = new String();
                int startPos = 0;
                int respLen = 0;
                byte[] slice = null;

                if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
                        || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
                        || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
                    startPos = 2;
                    respLen = len - 2;
                } else {
                    startPos = 4;
                    respLen = len - 3;
                }
                slice = Arrays.copyOfRange(buff, startPos, respLen);
                ver = Common.byteToString(slice);
                version.append(ver);
            }
            return ec;
        }
		else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
                || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
                || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
                || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
            // isCommandRunning stays true for the whole retry loop and is cleared before each
            // return below.
            isCommandRunning = true;
            if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
                    || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
                waitForVivo();
            }
            int loopNum = 0;
            do {
                Common.getHexStringFromBytes(Common.grsiP2Command(
                        (byte) 0x09, (byte) 0x03, new byte[] {}));
                // Each pass sends the GRSI P2 command 0x09/0x03 with no payload and reuses the
                // same respData.
                r = sendCommand_helper(
                        Common.getHexStringFromBytes(Common.grsiP2Command(
                                (byte) 0x09, (byte) 0x03, new byte[] {})), 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (respData.resData == null) {
                        isCommandRunning = false;
                        return 21;
                    } else if (respData.resData.length == 1
                            && respData.resData[0] == 0x00) {
                        isCommandRunning = false;
                        return 3;
                    } else {
                        // rt is reset to 9 on every successful reply, so a reply of 13 bytes or
                        // fewer ends the loop.
                        rt = 9;
                        int len = respData.resData.length;
                        if (len > 13) {
                            rt = respData.resData[11];
                            cmd = respData.resData[10];
                            if (rt == 0 && cmd == 0x09 && len > 16) {
                                // The version length is the unsigned byte at offset 16 and the
                                // text starts at offset 17; with a 25-byte reply and a length byte
                                // of 8, bytes 17 to 24 are copied, and a length larger than the
                                // remaining bytes appends nothing.
                                int firmLen = respData.resData[16] & 0xff;
                                if (firmLen <= len - 17) {
                                    byte[] firm = new byte[firmLen];
                                    System.arraycopy(respData.resData, 17, firm, 0, firmLen);
                                    String verStr = Common.getAsciiFromByte(firm);
                                    version.append(verStr);
                                }
                            }
                        }
                    }
                }
            } while ((loopNum <= 2) && (rt == 0 && cmd != 0x09));
            isCommandRunning = false;
            return returnACK(r, respData);
        }
		else {
            // The remaining types use "784601", and because they are not in the first group the
            // slice starts at offset 4 and ends three bytes before the end.
            r = sendCommand_helper("784601", 0, respData);
            int ec = returnACK(r, respData);
            if(ec == 0) {
                byte[] buff = respData.resData;
                int len = respData.resData.length;
                String ver = new String();
                int startPos = 0;
                int respLen = 0;
                byte[] slice = null;

                if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
                        || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
                        || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)) {
                    startPos = 2;
                    respLen = len - 2;
                } else {
                    startPos = 4;
                    respLen = len - 3;
                }
                slice = Arrays.copyOfRange(buff, startPos, respLen);
                ver = Common.byteToString(slice);
                version.append(ver);
            }

            return ec;
        }
	}

	/**
	 * firmware upgrade
	 * 
	 * @param commands
	 *            : the parameter corresponds to a string array, created from
	 *            each line of a firmware file.
	 */
	public int device_updateFirmware(String[] commands) {
		// Only the two USB UniPay types, KIOSK_III and VENDI are accepted, and no connection check
		// is made before handing the lines to the firmware tool.
		if (!readyForNextCommand)
			return 29696;
		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			return 20;
		}
		if (commands == null)
			return 27392;
		int i = 0;
		// For every accepted type but KIOSK_III, i becomes the index of the first line containing
		// "- 1M"; for KIOSK_III i stays 0, so only an empty array fails the next test.
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
			while (i < commands.length) {
				if (commands[i].contains("- 1M")) {
					break;
				}
				i++;
			}
		}
		// Reaching the end without a match, or an empty array, returns 27392.
		if (i == commands.length)
			return 27392;
		// The two USB UniPay types also require the found header line to equal their expected
		// name, ignoring case; other types skip this check.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) {
			if (!commands[i].equalsIgnoreCase("#Unipay III - 1M"))
				return 27392;
		} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {
			if (!commands[i].equalsIgnoreCase("#Unipay 1.5 - 1M"))
				return 27392;
		}
		// The whole array, not only the lines after the header, is passed to the tool; a missing
		// tool or a failed update both return 9.
		if (_fwTool != null) {
			_fwTool.setFmFile(commands);
			if (_fwTool.updateFirmware() == false) {
				return 9;
			} else {
				return 0;
			}
		} else {
			return 9;
		}
	}

	/**
	 * controls the buzzer of Augusta device
	 * 
	 * @param index
	 *            determines the number of audio signals, only the low byte is
	 *            sent
	 * @param frequency
	 *            determines the frequency of audio signal, min value of
	 *            frequency is 1000Hz max value of frequency is 20000Hz
	 * @param duration
	 *            determines the duration of each audio signal, min value of
	 *            duration is 1 max value of duration is 65525
	 */

	public int device_controlBeep(int index, int frequency, int duration) {
	 	if (!readyForNextCommand)
	 		return 29696;
	
	 	if (!device_isConnected()) {
	 		return 1;
	 	}
	
        byte _index;
	
	 	// Range checks run only on the supported path; outside Augusta with _isTTK set the call
	 	// returns 20 without validating.
	 	if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK) {
	 		if ((frequency < 1000) || (frequency > 20000))
	 			return 27392;
	
	 		if ((duration < 0x0001) || (duration > 0xFFF5))
	 			return 27392;

            // Only the low byte of index is kept; 258 becomes 0x02.
            _index = (byte)(index & 0xFF);

            String strFreq = new String();
            String strDur = new String();
            byte[] freq = new byte[2];
            byte[] dur = new byte[2];

            // Frequency and duration are split big-endian into two bytes each; frequency 2000
            // gives 07 D0 and duration 100 gives 00 64, so index 3 sends "78460403" followed by
            // "07D00064".
            freq[1] = (byte) (frequency % 256);
            freq[0] = (byte) (frequency / 256);
            dur[1] = (byte) (duration % 256);
            dur[0] = (byte) (duration / 256);

            strFreq += Common.getHexStringFromBytes(freq);
            strDur += Common.getHexStringFromBytes(dur);
            strFreq += strDur;

            ResDataStruct respData = new ResDataStruct();
            // This command uses a 60-second timeout instead of the default.
            TaskManager.TaskStartRet r = sendCommand_helper(
                    "784604"
                            + String.format("%02X", _index)
                            + strFreq, 60, respData);

            return returnACK(r, respData);
	    	}
	    	else
	    		return 20;
	}

	/**
	 * controls an LED of the Augusta device
	 * 
	 * @param indexLED
	 *            determines the number of LED
	 * @param control
	 *            LED control byte; when bit1 is set, the on/off intervals are
	 *            sent as well
	 * @param intervalOn
	 *            : Turn On interval
	 * @param intervalOff
	 *            : Turn Off interval
	 */

	public int device_controlLED(byte indexLED, byte control, int intervalOn,
			int intervalOff) {
		if (!readyForNextCommand)
			return 29696;

		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.PARAMETER_ERR;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			ResDataStruct respData = new ResDataStruct();
			// Each interval becomes four hex digits, for example 500 and 250 give "01F400FA";
			// values above 0xFFFF or below zero produce more digits.
			String val = String.format("%04X", intervalOn)
					+ String.format("%04X", intervalOff);

			// The intervals are appended only when bit 1 of control is set, so control 0x03 sends
			// them and 0x01 does not; a negative byte index or control formats as two digits, for
			// example -1 as "FF".
			if ((control & 0x02) == 2) {
				r = sendCommand_helper("784606" + String.format("%02X", indexLED) + String.format("%02X", control) + val, 0, respData);
			} else {
				r = sendCommand_helper("784606" + String.format("%02X", indexLED) + String.format("%02X", control), 0, respData);
			}
			return returnACK(r, respData);
		} else {
			return 20;
		}
	}

	/**
	 * control the LED of the Smart Card mode of Augusta device
	 * 
	 * @param controlMode
	 *            LED control mode, sent as one byte
	 * @param interval
	 *            :ON/OFF interval, sent as two bytes
	 */
	public int device_controlLED_ICC(int controlMode, int interval) {
		if (!readyForNextCommand)
			return 29696;

		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.PARAMETER_ERR;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
			ResDataStruct respData = new ResDataStruct();
			// controlMode becomes two hex digits and interval four; controlMode 1 with interval
			// 500 sends "72462001" followed by "01F4".
			r = sendCommand_helper("724620" + String.format("%02X", controlMode) + String.format("%04X", interval), 0, respData);
			return returnACK(r, respData);
		} else {
			return 20;
		}
	}

	/**
	 * integration test of Augusta device
	 */
	public int device_selfTest() {
		if (!readyForNextCommand)
			return 29696;

		if (!device_isConnected()) {
			return 1;
		}

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.PARAMETER_ERR;

		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
		    if(_isTTK) {
                ResDataStruct respData = new ResDataStruct();
                r = sendCommand_helper("7846500100", 0, respData);
                return returnACK(r, respData);
            }
        }

        // Any device other than Augusta with _isTTK set returns 20.
        return 20;
	}

    /**
     * Set to true by sendCommand_helper for the two audio UniPay types; it is never read or
     * cleared in this class.
     */
    private static boolean _ignorePing = false;
    private static boolean _vivoAlive = false;

    void waitForVivo() {
    	// do nothing
    }

    /**
     * True only while pingVivoTech's own command is in flight, then reset regardless of the
     * result.
     */
    private static boolean pingRequest = false;

    /**
     * Returns 1 when not connected; otherwise maps the start status through returnResult rather
     * than returnACK, marking _vivoAlive only when the reply has more than one byte.
     */
    int pingVivoTech()
    {
        int ec = 1;

        if (!device_isConnected()) {
            return ec;
        }

        ResDataStruct respData = new ResDataStruct();
        pingRequest = true;

        TaskManager.TaskStartRet r = sendCommand_helper(
                Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x18,
                        (byte) 0x01, new byte[] {})), 0, respData);

        pingRequest = false;

        if (respData.resData == null)
            return returnResult(r);

        if (respData.resData.length > 1) {
            _vivoAlive=true;
        }

        return returnResult(r);
    }

	/**
	 * ping device
	 */
	public int device_pingDevice() {
		if (!readyForNextCommand)
			return 29696;

		// Only the six UniPay, Kiosk and Vendi types are accepted; the type check comes before the
		// connection check, so an unsupported type returns 20 even when disconnected.
		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;

		ResDataStruct respData = new ResDataStruct();

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.PARAMETER_ERR;

		int cmd = 0x00;
		int rt = 9;
		int len;

		int loopNum = 0;
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte) 0x18, (byte) 0x01, new byte[] {})), 0, respData);
			loopNum++;
			// A missing or short reply leaves cmd and rt as they were, so the first pass keeps rt
			// at 9 and forces a resend.
			len = (respData.resData == null) ? 0 : respData.resData.length;
			if (len > 11)
			{
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
		} while ((loopNum <= 2) && (rt != 0 || cmd != 0x18));
		isCommandRunning = false;

		return returnACK(r, respData);
	}

	/**
	 * Enable/disable Burst mode for Kiosk III / Vendi units
	 * 
	 * @param mode
	 *            , 0: Disable Burst mode, other values: Enable Burst mode
	 */
	public int device_setBurstMode(byte mode) {
		if (!readyForNextCommand)
			return 29696;

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;

		ResDataStruct respData = new ResDataStruct();

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.PARAMETER_ERR;

		int cmd = 0x00;
		int rt = 9;
		int len;
		int loopNum = 0;
		do {
			// The payload is -1, -9, 0x01 followed by the mode byte, sent under GRSI P2 command
			// 0x04/0x00.
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte) 0x04, (byte) 0x00,
							new byte[] { -1, -9, 0x01, mode })), 0, respData);
			loopNum++;
			len = (respData.resData == null) ? 0 : respData.resData.length;
			if (len > 11)
			{
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
		} while ((loopNum <= 2) && (rt != 0 || cmd != 0x04));

		int ret = returnACK(r, respData);
		// The static flag changes only on a 0 result: mode 0 clears isBurstModeOn and any other
		// value sets it.
		if (ret == 0) {
			if (mode == 0x00)
				isBurstModeOn = false;
			else
				isBurstModeOn = true;
		}
		isCommandRunning = false;
		return ret;
	}

	/**
	 * configure Polling mode for Kiosk III / Vendi units
	 * 
	 * @param mode
	 *            , 0: auto poll on, other values: auto poll off
	 */
	public int device_setPollMode(byte mode) {
		if (!readyForNextCommand)
			return 29696;

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;

		ResDataStruct respData = new ResDataStruct();

		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.PARAMETER_ERR;

		int cmd = 0x00;
		int rt = 9;
		int len;
		int loopNum = 0;
		do {
			// The single payload byte is mode, sent under GRSI P2 command 0x01/0x01 and retried
			// like the other Kiosk and Vendi commands.
			r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
					(byte) 0x01, (byte) 0x01, new byte[] { mode })),
					0, respData);

			loopNum++;
			len = (respData.resData == null) ? 0 : respData.resData.length;
			if (len > 11)
			{
				cmd = respData.resData[10];
				rt = respData.resData[11];
			}
		} while ((loopNum <= 2) && (rt != 0 || cmd != 0x01));
		int ret = returnACK(r, respData);
		// The mapping is inverted compared with burst mode: mode 0 sets isAutoPollOn and any other
		// value clears it, again only when the result is 0.
		if (ret == 0) {
			if (mode == 0x00)
				isAutoPollOn = true;
			else
				isAutoPollOn = false;
		}
		isCommandRunning = false;
		return ret;
	}

	/**
	 * sends user interface control values to Kiosk III / Vendi units
	 * 
	 * @param values
	 *            data bytes of the command
	 */
	public int device_controlUserInterface(byte[] values) {
		if (!readyForNextCommand)
			return 29696;

		if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
				&& (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
			return 20;
		}

		if (!device_isConnected()) {
			return 1;
		}

		isCommandRunning = true;

		int cmd = 0x00;
		int rt = 9;
		int len;
		int loopNum = 0;

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.PARAMETER_ERR;
		do {
			// values is sent unchanged as the payload of GRSI P2 command 0x01/0x02.
			r = sendCommand_helper(Common.getHexStringFromBytes(Common
					.grsiP2Command((byte) 0x01, (byte) 0x02,
							values)), 0, respData);

			loopNum++;

			// A successful start with no reply returns 21 and a single zero byte returns 3, both
			// clearing isCommandRunning first; any failed start leaves rt and cmd untouched, so a
			// first-pass failure resends.
			if (r == TaskManager.TaskStartRet.SUCCESS) {
				if (respData.resData == null) {
					isCommandRunning = false;
					return 21;
				} else if ((respData.resData.length == 1)
						&& (respData.resData[0] == 0x00)) {
					isCommandRunning = false;
					return 3;
				} else {
					rt = 9;
					len = respData.resData.length;
					if (len > 11)
					{
						rt = respData.resData[11];
						cmd = respData.resData[10];
					}
				}
			}
		} while ((loopNum <= 2) && (rt != 0 || cmd != 0x01));
		isCommandRunning = false;
		return returnACK(r, respData);
	}

}
