/*
 * Drives a card reader through synchronous commands. Each public method checks readiness,
 * connection and the connected reader type, sets isCommandRunning, waits out any notification
 * check, and builds a hex command string. sendCommand_helper then frames that string for the
 * audio, Bluetooth, Bluetooth LE or USB link and fills a ResDataStruct with the reply, which most
 * methods turn into a numeric code through returnACK. Burst, auto-poll, notification and
 * command-running state live in static flags that several methods read and write, so every
 * instance sees the same values.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Arrays;

/**
 * Holds the link objects and the selected reader type per instance, while the mode flags below are
 * static and shared by all instances.
 */
public class IDT_Device {

    /**
     * Audio-jack manager. It supplies the SDK version string and the optional config whose
     * power-up value is used when framing audio commands.
     */
    private final CommManagerAudio _umMan;
    /**
     * Link objects for USB, Bluetooth and Bluetooth LE. sendCommand_helper passes them the
     * unframed hex string, and _usb is used for any reader not handled by the audio or Bluetooth
     * branches.
     */
    private IDTechUsbHid  _usb  = null;
    private IDTechBluetooth _bt = null;
    private IDTechBluetoothLE _btle = null;
    /**
     * Runs audio commands synchronously and can report SDK_BUSY, which sendCommand_helper passes
     * straight back.
     */
    private final TaskManager taskManager;

    /**
     * Receives every outgoing command through dataInOutMonitor before it is sent, so it must be
     * set before any command runs.
     */
    private OnReceiverListener m_recListener;
    /**
     * Used only by device_updateFirmware; while it is null, every update attempt returns 9.
     */
    private FirmwareUpdateTool _fwTool;
    /**
     * Every public command method returns 29696 (0x7400) without sending anything while this is
     * false; nothing in this class changes it.
     */
    private boolean readyForNextCommand = true;

    /**
     * When burst mode and auto poll are both on, waitForNotification blocks on readers other than
     * MiniSmart II. device_setBurstMode and device_setPollMode update these two flags only after a
     * successful reply.
     */
    public static boolean isBurstModeOn = false;
    public static boolean isAutoPollOn = false;
    public static boolean isNotificationOn = false;
    /**
     * Set true while a command method runs and cleared on its normal exits; early rejections
     * return before it is ever set.
     */
    public static boolean isCommandRunning = false;
    /**
     * Polled every 100 ms by waitForNotification, and a command does not proceed while it stays
     * true under the conditions that method checks.
     */
    public static boolean isCheckingNotification = false;

    /**
     * Picks both the command each method sends and the framing used in sendCommand_helper; until
     * it is changed, the reader is treated as a UniMag.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice  = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Combined with DEVICE_AUGUSTA, this gates device_controlBeep and device_selfTest;
     * device_controlLED does not check it.
     */
    public static boolean _isTTK = false;

    // Sends a hex command over the selected interface (audio, Bluetooth, Bluetooth LE or USB)
    // and stores the reply in respData.
    private TaskManager.TaskStartRet sendCommand_helper(String cmd, int timeout, ResDataStruct respData) {
        // UniMag Pro is rejected before any framing or transmission happens.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
            return TaskManager.TaskStartRet.NOT_SUPPORTED;

        byte[] command = null;
        byte[] ret;

        if (isAudioDeviceSelected()) {
            Common.beginTimeEachCmd = Common.getCurrentTime();
            // For audio, a zero timeout selects the default command time of 5.0; any other value
            // is used as given.
            if (timeout == 0)
                Common.commandTime = 5.0;
            else
                Common.commandTime = timeout;

            // Power-up value passed to makeCommand for the generic audio framing; it stays 200
            // unless the audio config provides its own.
            int powerupBeforeCmd = 200;
            if (_umMan.getCfg_config() != null)
                powerupBeforeCmd = _umMan.getCfg_config().getPowerupLastBeforeCMD();

            TaskManager.TaskStartRet r;
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
                // UniMag and UniJack send the hex string decoded straight to bytes, UniPay audio
                // readers wrap it with packageCommandForVendi first, and every other audio reader
                // gets makeCommand with the power-up value.
                command = Common.base16Decode(cmd);
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                       connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                // _ignorePing is static and is set here for UniPay III and UniPay 1.5 audio
                // commands; nothing in this class clears it.
                _ignorePing = true;
                // a null command is passed on as null
                if (cmd != null)
                    command = Common.getBytesFromHexString(Common.packageCommandForVendi(cmd));
            } else {
                command = Common.makeCommand(cmd, powerupBeforeCmd);
            }
            m_recListener.dataInOutMonitor(command, false);
            r = taskManager.task_start_command_synchro(command, respData);

            // A busy SDK is passed through unchanged. Otherwise a missing reply becomes
            // NO_RESPONSE even when the task itself reported success.
            if (r == TaskManager.TaskStartRet.SDK_BUSY)
                return TaskManager.TaskStartRet.SDK_BUSY;
            if (respData.resData == null)
                return TaskManager.TaskStartRet.NO_RESPONSE;
            return r;
        }

        if (isBluetoothDeviceSelected()) {
            command = Common.makeCommand(cmd);
            m_recListener.dataInOutMonitor(command, false);
            // Bluetooth receives the raw hex string, not the framed bytes shown to the monitor.
            // The reply is copied into a fresh array in respData.
            ret = _bt.sendCommand(cmd, timeout);
            if (ret == null)
                return TaskManager.TaskStartRet.NO_RESPONSE;
            respData.resData = new byte[ret.length];
            System.arraycopy(ret, 0, respData.resData, 0, ret.length);
            return TaskManager.TaskStartRet.SUCCESS;
        }

        if (isBluetoothLEDeviceSelected()) {
            command = Common.makeCommand(cmd);
            m_recListener.dataInOutMonitor(command, false);
            ret = _btle.sendCommand(cmd, timeout);
            if (ret == null)
                return TaskManager.TaskStartRet.NO_RESPONSE;
            respData.resData = new byte[ret.length];
            System.arraycopy(ret, 0, respData.resData, 0, ret.length);
            return TaskManager.TaskStartRet.SUCCESS;
        }

        // For the USB-style readers, a zero timeout becomes 5 and also sets Common.commandTime.
        // MiniSmart II and Augusta only get the timeout of 5, and all other types keep whatever
        // timeout was passed.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880) {
            if (timeout == 0) {
                Common.commandTime = 5.0;
                timeout = 5;
            } else {
                Common.commandTime = timeout;
            }
        } else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) && timeout == 0) {
            timeout = 5;
        }
        command = Common.makeCommand(cmd);
        m_recListener.dataInOutMonitor(command, false);
        ret = _usb.sendCommand(cmd, timeout);
        if (ret == null)
            return TaskManager.TaskStartRet.NO_RESPONSE;
        respData.resData = new byte[ret.length];
        System.arraycopy(ret, 0, respData.resData, 0, ret.length);
        return TaskManager.TaskStartRet.SUCCESS;
    }

    // Waits while a notification check is in progress (MiniSmart II with notifications on,
    // other readers with burst mode and auto poll on).
    private void waitForNotification() {
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
            if (!isNotificationOn)
                return;
        } else if (!(isBurstModeOn && isAutoPollOn)) {
            return;
        }
        // There is no timeout here: the loop ends only when isCheckingNotification is cleared
        // elsewhere. An interrupt is printed and the wait continues.
        while (isCheckingNotification) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * <pre>
	 *
	 * FUNCTION NAME:		config_getSDKVersion
	 * INTERFACE:			IDT_Device
	 *
	 *
	 * DESCRIPTION
	 *
	 * Returns the version of the SDK.
	 *
	 * INPUT(s):
	 * None.
	 *
	 * NOTE:
	 *
	 * 1. This function is synchronous.
	 *
	 * </pre>
	 **/
	public String config_getSDKVersion(){
		return _umMan.getInfo_SDKVersionString();
	}

	/**
	 * <pre>
	 *
	 * FUNCTION NAME:		device_getFirmwareVersion
	 * INTERFACE:			IDT_Device
	 *
	 *
	 * DESCRIPTION
	 *
	 * Gets the firmware version of the device.
	 *
	 * OUTPUT(s):
	 * Parameters:
	 * StringBuilder 	-	version	The firmware version is appended to it.
	 * RETURN:
	 * 0	SUCCESS		command executed successfully;
	 * 1	FAIL_NO_DEVICE_CONNECTED
	 * 3	a single zero byte was received
	 * 21	FAIL_NO_RESPONSE_FROM_DEVICE
	 * 0x7400	the previous command has not finished
	 * Other values are the result of the command.
	 *
	 * </pre>
	 **/
    public int device_getFirmwareVersion(StringBuilder version) {
        // 29696 is 0x7400, meaning the previous command has not finished. Both checks run before
        // isCommandRunning is set.
        if (!readyForNextCommand)
            return 29696;
        if (!device_isConnected())
            return 1;

        String cmd;
        ResDataStruct respData = new ResDataStruct();
        byte[] buff;
        int len;
        int respLen;
        int ec;
        int startPos;
        TaskManager.TaskStartRet r;

        isCommandRunning = true;
        waitForNotification();
        // send GetFirmwareVersion
        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG ||
           connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK ||
           connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
        {
            cmd = new String("0252220371");
        } else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
                   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB||
                   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
                   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880 ||
                   connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT
                ) {
            // Built by grsiP2Command with command 0x09, sub-command 0x03 and no data bytes.
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command(
                    (byte) 0x09, (byte) 0x03, new byte[]{}));
            // The loop repeats only when a reply parsed with status 0 but echoed a command byte
            // other than 0x09. Starting rt at 9 means a reply too short to parse stops the loop.
            int rt = 9;
            int cmd_back = 0x29;
            int loopNum = 0;
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
            {
                waitForVivo();
            }
            do
            {
                r = sendCommand_helper(cmd, 0, respData);
                loopNum++;
                if (r == TaskManager.TaskStartRet.SUCCESS){
                    if(respData.resData == null) {
                        isCommandRunning = false;
                        return 21;
                    }

                    if (respData.resData.length == 1 && respData.resData[0] == 0x00){
                        isCommandRunning = false;
                        return 3;
                    }
                    // rt is reset on each pass, so a short reply stops the loop rather than
                    // reusing the previous status.
                    rt = 9;
                    len = respData.resData.length;
                    if (len > 13) {
                        // Reply layout assumed here: byte 10 echoes the command, byte 11 is the
                        // status, byte 16 is the version length and the version text starts at
                        // byte 17.
                        rt = respData.resData[11];   // response status, 0 is OK
                        cmd_back = respData.resData[10];
                        if(rt == 0 && cmd_back == 0x09 && len > 16){
                            // The length byte is read unsigned and clamped to the bytes actually
                            // present. For example, a 30-byte reply with byte 16 equal to 20
                            // copies min(20, 13) = 13 bytes starting at index 17.
                            int firmWareLen = Math.min(respData.resData[16] & 0xFF, len - 17);
                            byte[] firmWareArray = new byte[firmWareLen];
                            System.arraycopy(respData.resData, 17, firmWareArray, 0, firmWareLen);
                            String verStr = Common.getAsciiFromByte(firmWareArray);
                            version.append(verStr);
                        }
                    }
                }

            }while (loopNum <= 2 && rt == 0 && cmd_back != 0x09);
            isCommandRunning = false;
            // The code comes from returnACK on the last reply, even a SUCCESS from which no
            // version text was parsed.
            return returnACK(r, respData);
        } else {
            // Readers not listed above, such as Augusta and MiniSmart II, use this command.
            cmd = "784601";
        }
        r = sendCommand_helper(cmd, 0, respData);
        ec = returnACK(r, respData);
        if (ec==0) {
            buff = respData.resData;
            len = respData.resData.length;
            String ver = new String();
            if(connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice==ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                // respLen is the exclusive end index for copyOfRange. A 12-byte reply on other
                // readers yields bytes 4 to 8 (5 bytes); a 10-byte reply on UniMag, UniJack or
                // BTMag yields bytes 2 to 7 (6 bytes).
                startPos = 2;
                respLen = len-2;
            }
            else {
                startPos = 4;
                respLen = len-3;
            }
            // A reply too short for the end index to reach the start gives an empty version
            // instead of an exception.
            buff = respLen >= startPos ? Arrays.copyOfRange(buff, startPos, respLen) : new byte[0];
            ver = Common.byteToString(buff);
            version.append(ver);
        }
        isCommandRunning = false;
        return ec;
    }

    /**
     * <pre>
     *
     * FUNCTION NAME:		device_updateFirmware
     * INTERFACE:			IDT_Device
     *
     *
     * DESCRIPTION
     *
     * Updates the firmware of UniPay III / UniPay 1.5 readers connected through USB,
     * and of KIOSK III, VENDI and VP4880 readers.
     *
     * INPUT(s):
     * Input Parameters: String[]
     *
     * commands -	the firmware update commands. Except on KIOSK III, one entry must
     * contain "- 1M"; on UniPay III USB it must be "#Unipay III - 1M" and on
     * UniPay 1.5 USB "#Unipay 1.5 - 1M".
     *
     * OUTPUT(s):
     * None.
     *
     * RETURN:
     * Int
     * 0	SUCCESS 	command executed successfully;
     * 20 	FAILURE 	method not supported for device type
     * 9	FAILURE 	update unsuccessful
     * 0x6B00	null or unsuitable commands
     * 0x7400	the previous command has not finished
     *
     * NOTE:
     * 1. This function is synchronous.
     *
     * </pre>
     **/
    public int device_updateFirmware(String[] commands){

        if(!readyForNextCommand){
            return 29696;
        }
        // Only these five reader types are accepted; the connection itself is not checked before
        // sending the update.
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880)
            return 20;

        if(commands == null)
            return 27392;

        int i = 0;

        // KIOSK III skips the search, so i stays 0 and the only requirement for it is a non-empty
        // array.
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
        {
            for(i=0; i<commands.length; i++)
            {
                // The first entry containing "- 1M" is taken; a null entry reached by this search
                // throws a NullPointerException.
                if(commands[i].contains("- 1M"))
                    break;
            }
        }

        // This also rejects an empty array for every reader, KIOSK III included, since i and
        // length are then both 0.
        if(i == commands.length) //no 1M found
            return 27392;

        // On the UniPay USB models, that first "- 1M" entry must also match the model header
        // exactly, ignoring case.
        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB){
            if(!commands[i].equalsIgnoreCase("#Unipay III - 1M"))
                return 27392;
        }else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
            if(!commands[i].equalsIgnoreCase("#Unipay 1.5 - 1M"))
                return 27392;
        }
        isCommandRunning = true;
        waitForNotification();

        // The whole array is handed to the firmware tool, and the result becomes 0 or 9.
        if (_fwTool != null) {
            _fwTool.setFmFile(commands);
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

    //USAGE:	This function controls the beep of an Augusta (TTK) reader.
    //
    //Input(s): Parameters:
    //			int 	index: beep index
    //			int 	frequency: frequency of beep, 1000Hz~20000Hz.
    //			int 	duration: duration of beep, 1ms~65525ms.
    //
    //Return Values:
    //			0 	success
    //			20 	not supported for the connected device
    //			0x6B00 	frequency or duration out of range
    public int device_controlBeep(int index, int frequency, int duration) {
        final int minFrequency = 1000;
        final int maxFrequency = 20000;
        final int minDuration = 1;
        final int maxDuration = 65525;
        TaskManager.TaskStartRet r;

        if(!readyForNextCommand)
            return 29696;
        if (!device_isConnected())
            return 1;
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || !_isTTK)
            return 20;
        // Range check with both bounds inclusive. 65525 fits in two bytes, so the duration
        // encoding below never overflows.
        if ((frequency < minFrequency) || (frequency > maxFrequency) ||
                (duration < minDuration) || (duration > maxDuration))
            return 27392;

        isCommandRunning = true;
        waitForNotification();

        byte[] freqBytes = new byte[2];
        byte[] durationBytes = new byte[2];
        String strCmd = new String();
        byte indexByte = (byte) (index & 0xFF);

        // Each value is split into two big-endian bytes. For example, frequency 2000 becomes 07 D0
        // and duration 500 becomes 01 F4.
        freqBytes[1] = (byte) (frequency % 256);
        freqBytes[0] = (byte) (frequency / 256);
        durationBytes[1] = (byte) (duration % 256);
        durationBytes[0] = (byte) (duration / 256);

        strCmd = Common.getHexStringFromBytes(freqBytes);
        strCmd += Common.getHexStringFromBytes(durationBytes);

        // Layout is 7846, then 04, then the index as two hex digits (a negative index prints as
        // its unsigned byte), then frequency and duration. Index 1 with the example above gives
        // "7846040107D001F4".
        strCmd = "7846" + "04" + String.format("%02X", indexByte) + strCmd;

        ResDataStruct respData = new ResDataStruct();
        // This is the only caller here that passes a timeout of 60 instead of 0.
        r = sendCommand_helper(strCmd, 60, respData);

        isCommandRunning = false;
        return returnACK(r, respData);
    }

    public int device_controlLED(byte indexLED, byte control, int intervalOn, int intervalOff) {
        if(!readyForNextCommand)
            return 29696;
        if (!device_isConnected())
            return 1;
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
            return 20;

        TaskManager.TaskStartRet r;
        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        // Each interval prints as four hex digits, so values are expected in 0 to 0xFFFF. For
        // example, on 500 and off 250 give "01F400FA".
        String val = String.format("%04X", intervalOn) + String.format("%04X", intervalOff);

        // The intervals are appended only when bit 0x02 of control is set. For example, index 1
        // with control 0x03 sends "7846060103" followed by the intervals.
        if ((control&0x02) == 0x02)
            r = sendCommand_helper("7846" + "06" + String.format("%02X", indexLED) + String.format("%02X", control) + val, 0, respData);
        else
            r = sendCommand_helper("7846" + "06" + String.format("%02X", indexLED) + String.format("%02X", control), 0, respData);

        isCommandRunning = false;
        return returnACK(r, respData);
    }

    public int device_controlLED_ICC(int controlMode, int interval) {
        if(!readyForNextCommand)
            return 29696;
        if (!device_isConnected())
            return 1;
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
            return 20;

        TaskManager.TaskStartRet r;

        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();

        // Mode prints as two hex digits and interval as four. For example, mode 1 with interval
        // 1000 sends "7246200103E8".
        r = sendCommand_helper("7246" + "20" + String.format("%02X", controlMode) + String.format("%04X", interval), 0, respData);

        isCommandRunning = false;
        return returnACK(r, respData);
    }

    public int device_selfTest() {
        if(!readyForNextCommand)
            return 29696;
        if (!device_isConnected())
            return 1;
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || !_isTTK)
            return 20;

        TaskManager.TaskStartRet r;

        isCommandRunning = true;
        waitForNotification();
        ResDataStruct respData = new ResDataStruct();

        // Fixed self-test command with no parameters; only its ACK code is returned.
        r = sendCommand_helper("7846" + "50" + "01" + "00", 0, respData);

        isCommandRunning = false;
        return returnACK(r, respData);
    }

    /**
     * Static flags shared across instances. sendCommand_helper sets _ignorePing, and pingVivoTech
     * sets _vivoAlive and toggles pingRequest.
     */
    private static boolean _ignorePing = false;
    private static boolean _vivoAlive = false;
    void waitForVivo()
    {
    }
    private static boolean pingRequest = false;

    /**
     * Returns 1 without sending when disconnected. pingRequest is true only while the send is in
     * progress. Any reply longer than one byte marks _vivoAlive, which is never cleared here, and
     * both branches return returnResult of the send.
     */
    int pingVivoTech()
    {
        int ec = 1;
        if (!device_isConnected())
            return ec;
        ResDataStruct respData = new ResDataStruct();
        pingRequest = true;
        TaskManager.TaskStartRet r = sendCommand_helper(Common.getHexStringFromBytes(Common
                        .grsiP2Command((byte)0x18, (byte) 0x01, new byte[] {})), 0,
                respData);
        pingRequest = false;

        if (respData.resData != null && respData.resData.length > 1) {
            _vivoAlive = true;
            return returnResult(r);
        }
        return returnResult(r);
    }
    public int device_pingDevice() {

        if(!readyForNextCommand)
            return 29696;
        // Only the UniPay, KIOSK III, VENDI and VP4880 family answers this ping. The type check
        // comes before the connection check, so an unsupported reader gets 20 even when
        // disconnected.
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880   && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)
            return 20;
        if (!device_isConnected())
            return 1;

        String cmd;
        ResDataStruct respData = new ResDataStruct();
        int len;
        int cmd_back = 0x00;
        int rt = 9;
        int loopNum = 0;
        TaskManager.TaskStartRet r;

        isCommandRunning = true;
        waitForNotification();

        // Up to three sends, repeating until a reply longer than 11 bytes echoes 0x18 at byte 10
        // with status 0 at byte 11. A short reply keeps the earlier, unaccepted values, so the
        // loop repeats.
        do
        {
            cmd = Common.getHexStringFromBytes(Common
                    .grsiP2Command((byte)0x18, (byte) 0x01, new byte[] {}));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            len = respData.resData == null ? 0 : respData.resData.length;
            if (len > 11)
            {
                cmd_back = respData.resData[10];
                rt = respData.resData[11];
            }
        }while (loopNum <= 2 && (rt != 0 || cmd_back != 0x18));

        isCommandRunning = false;
        // The code reflects only the last reply, whatever the earlier attempts returned.
        return returnACK(r,respData);
    }

    // KIOSK III/VENDI. Mode 0: Burst Off, any other mode: Burst On
    public int device_setBurstMode(byte mode) {
        if(!readyForNextCommand)
            return 29696;
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
            return 20;
        if (!device_isConnected())
            return 1;


        String cmd;
        ResDataStruct respData = new ResDataStruct();
        int len;
        int cmd_back = 0x00;
        int rt = 9;
        int loopNum = 0;
        TaskManager.TaskStartRet r;

        isCommandRunning = true;
        waitForNotification();
        do
        {
            // Payload FF F7 01 followed by mode goes out with command 0x04 and sub-command 0x00.
            // It retries like device_pingDevice, but here the expected echo is 0x04.
            cmd = Common.getHexStringFromBytes(Common
                    .grsiP2Command((byte)0x04, (byte) 0x0, new byte[] {(byte)0xFF, (byte)0xF7, 0x01, mode}));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            len = respData.resData == null ? 0 : respData.resData.length;
            if (len > 11)
            {
                cmd_back = respData.resData[10];
                rt = respData.resData[11];
            }
        }while (loopNum <= 2 && (rt != 0 || cmd_back != 0x04));

        int ret = returnACK(r,respData);
        // The flag changes only on success. With auto poll on, this can make waitForNotification
        // start or stop blocking later commands.
        if(ret == 0){
            if(mode == 0x00)
                isBurstModeOn = false;
            else
                isBurstModeOn = true;
        }
        isCommandRunning = false;
        return ret;
    }

    // KIOSK III/VENDI. Mode 0: Poll On, any other mode: Poll Off
    public int device_setPollMode(byte mode) {
        if(!readyForNextCommand)
            return 29696;
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
                connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
            return 20;
        if (!device_isConnected())
            return 1;


        String cmd;
        ResDataStruct respData = new ResDataStruct();
        int len;
        int cmd_back = 0x00;
        int rt = 9;
        int loopNum = 0;
        TaskManager.TaskStartRet r;

        isCommandRunning = true;
        waitForNotification();
        do
        {
            // Command 0x01 with sub-command 0x01 carries the single mode byte. It retries until
            // the echo is 0x01 with status 0, at most three sends.
            cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x01, (byte)0x01, new byte[] {mode}));
            r = sendCommand_helper(cmd, 0, respData);
            loopNum++;
            len = respData.resData == null ? 0 : respData.resData.length;
            if (len > 11)
            {
                cmd_back = respData.resData[10];
                rt = respData.resData[11];
            }
        }while (loopNum <= 2 && (rt != 0 || cmd_back != 0x01));

        int ret = returnACK(r,respData);
        // Updated only on success. When burst mode is also on, later commands on readers other
        // than MiniSmart II then wait for notification checks to finish.
        if(ret == 0){
            if(mode == 0x00)
                isAutoPollOn = true;
            else
                isAutoPollOn = false;
        }
        isCommandRunning = false;
        return ret;
    }

}
