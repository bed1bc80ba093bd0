/*
 * Sends commands and remote key injection requests to the reader over the transport that matches
 * the static connectedDevice: audio jack through the TaskManager, classic Bluetooth, Bluetooth LE,
 * RS-232 or USB HID. sendCommand_helper picks the transport, frames the command, passes it to the
 * listener's dataInOutMonitor and copies the reply into the caller's ResDataStruct. convertIDG
 * then strips the framing header from such a reply. connectedDevice, _usb, the USB bypass flag and
 * the virtual-data buffer are static, so every instance shares them.
 */
package com.zallatia.device;
import android.content.Context;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.RemoteKeyInjectionTask;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Arrays;

public class IDT_Device {
    /**
     * Audio comm manager; here it is read only for its config's power-up time.
     */
    private final CommManagerAudio _umMan;
    /**
     * Static, so all instances share one USB object; it is also the fallback transport for RKI and
     * for the final block of sendCommand_helper.
     */
    private static IDTechUsbHid _usb = null;
    private IDTechRS232 _com = null;
    private IDTechBluetooth _bt = null;
    private IDTechBluetoothLE _btle = null;
    private final TaskManager taskManager;
    private OnReceiverListener m_recListener;
    private USBBypassListener bypassListener;


    public static Context context;


    private static boolean _ignorePing = false;

    private boolean readyForNextCommand = true;
    public static boolean readyForCardSwipe = true;
    /**
     * Decides which branch every method here takes; it stays at DEVICE_UNIMAG until something
     * outside these methods changes it.
     */
    private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Checks run in a fixed order: busy flags, then network, then connection, then device type.
     * Returns 29696 when busy, 261 when offline, 1 when not connected, 20 for an unlisted type and
     * 0 once the task is started. A 0 means only that the task was started, not that it finished.
     * Example: VP3300_COM connected and online starts the task on _com and returns 0.
     */
    public int device_startRKI() {
        int status = 0;
        if (readyForNextCommand && readyForCardSwipe) {
            if(Common.isOnline(context)){
                if (device_isConnected()) {
                    if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                            || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                            || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB
                            || connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III
                            || connectedDevice == DEVICE_TYPE.DEVICE_PIP_READER || connectedDevice == DEVICE_TYPE.DEVICE_VENDI
                            || connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II
                            || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
                            || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB
                            || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
                            || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM || connectedDevice == DEVICE_TYPE.DEVICE_VP2000
                            || connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG) {
                        // The Bluetooth type gets the LE object _btle, not _bt.
                        if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT) {
                            taskManager.task_start_rki(m_recListener, _btle);
                        } else if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
                            taskManager.task_start_rki(m_recListener, _com);
                        } else {
                            // Every other listed type, including the audio-jack ones, is handed
                            // the static USB object.
                            taskManager.task_start_rki(m_recListener, _usb);
                        }

                        status = 0;
                    } else {
                        status = 20;
                    }
                } else { // not connected to any device yet.
                    UMLog.i("IDT_Device", "RKI failed: reader not connected");
                    status = 1;
                }
            }else{
                UMLog.i("IDT_Device", "RKI failed: No internet connection");
                status = 261;
            }
        } else { // something is in progress
            status = 29696;
        }

        return status;
    }

    /**
     * The field is picked from connectedDevice at call time, so call this after the reader is
     * connected: KIOSK_III and PIP_READER set SRKI_URL, and all other types set LSRKI_URL.
     */
    public void device_setSymmetric_RKI_URL(String srki_url) {
        if (connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_PIP_READER)
            RemoteKeyInjectionTask.SRKI_URL = srki_url;
        else
            RemoteKeyInjectionTask.LSRKI_URL = srki_url;
    }

    /**
     * Set by redirectDeviceOutput and setBypassListener, cleared by clearBypassListener; it gates
     * the external* forwards below.
     */
    static private boolean _enableUSBBypass = false;
    static public DEVICE_TYPE _bypassDevice = DEVICE_TYPE.DEVICE_UNKNOWN;

    static public boolean getUSBBypass() {
        return _enableUSBBypass;
    }

    static public void redirectDeviceOutput(boolean redirect) {
        _enableUSBBypass = redirect;
    }

    /**
     * Registering a listener also turns bypass on; redirectDeviceOutput changes only the flag and
     * leaves the listener as it is.
     */
    public void setBypassListener(USBBypassListener callback) {
        this.bypassListener = callback;
        _enableUSBBypass = true;
    }

    public void clearBypassListener() {
        this.bypassListener = null;
        _enableUSBBypass = false;
    }

    public IDT_Device getSDKInstance() {
        return this;
    }

    /**
     * When bypass is off or no USB object exists, the call is silently ignored.
     */
    public void externalConnect() {
        if (getUSBBypass() && _usb != null) {
            _usb.externalConnect();
        }
    }

    public void externalDisconnect() {
        if (getUSBBypass() && _usb != null) {
            _usb.externalDisconnect();
        }
    }

    public void externalDeviceNotFound() {
        if (getUSBBypass() && _usb != null) {
            _usb.externalDeviceNotFound();
        }
    }

    /**
     * Count of buffered bytes and the next write offset into vdData, always in 0..4000.
     */
    static private int vdPOS = 0;
    static private byte[] vdData = new byte[4000];
    static private boolean inRD = false;
    static private boolean inVD = false;

    /**
     * Appends a chunk to the shared buffer. null and empty input are ignored. A chunk that does
     * not fit whole is dropped rather than written in part: with vdPOS 3990, a 20-byte chunk is
     * discarded because 20 > 10.
     */
    static synchronized public void receiveVirtualData(byte[] vd) {
        while (inVD) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (vd == null)
            return;
        if (vd.length == 0)
            return;
        if (vd.length > vdData.length - vdPOS)
            return;
        inRD = true;
        System.arraycopy(vd, 0, vdData, vdPOS, vd.length);
        vdPOS += vd.length;
        inRD = false;
    }

    /**
     * Drains the whole buffer into out from index 0, zeroes vdData and resets vdPOS, returning the
     * byte count, or 0 when nothing is buffered. out must hold at least vdPOS bytes, up to 4000,
     * or arraycopy throws.
     */
    static synchronized public int rVD(byte[] out) {
        int length = 0;
        while (inRD) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        inVD = true;
        if (vdPOS > 0) {
            length = vdPOS;
            System.arraycopy(vdData, 0, out, 0, length);
            Arrays.fill(vdData, (byte) 0x00);
            vdPOS = 0;
        }
        inVD = false;
        return length;
    }

    // Strips the protocol framing (ViVOtech IDG header or legacy length header) from respData.resData
    private void convertIDG(ResDataStruct respData, int include_sw) {
        // null or empty replies are left as they are.
        if (respData.resData == null)
            return;
        if (respData.resData.length == 0)
            return;
        // The 8-byte signature is compared with the reply's first 8 bytes. cmdFromReader is filled
        // only when the reply is longer than 8 bytes, so shorter replies are compared as all zeros
        // and take the legacy branch.
        byte[] idGCmd = {0x56, 0x69, 0x56, 0x4F, 0x74, 0x65, 0x63, 0x68};
        byte[] cmdFromReader = new byte[8];
        if(respData.resData.length > 8){
            System.arraycopy(respData.resData, 0, cmdFromReader, 0, 8);
        }
        // Working copy, so that respData.resData can be replaced while the original bytes are
        // still read.
        byte[] ret = new byte[respData.resData.length];
        try {
            System.arraycopy(respData.resData, 0, ret, 0, ret.length);
        }catch (ArrayIndexOutOfBoundsException exception){
            return;
        }
        // BTMAG replies lose only their first 2 bytes; UNIMAG replies come back unchanged.
        if (connectedDevice == DEVICE_TYPE.DEVICE_BTMAG){
            respData.resData = new byte[ret.length - 2];
            try {
                System.arraycopy(ret, 2, respData.resData, 0, ret.length - 2);
            }catch (ArrayIndexOutOfBoundsException exception){
                return;
            }
            return;
        }else if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG) {
            return;
        }

        if (Arrays.equals(cmdFromReader,idGCmd)) {
            if (ret.length < 15)
                return;

            // Header layout: status byte at 11, big-endian length at 12–13, payload from 14.
            // Example: 0x01, 0x02 gives 258. The status is stored before the size check, so a
            // reply that fails the check keeps its data but gets the new status.
            respData.statusCode = ret[11];
            int total_len = (((int) ret[12]) & 0xff) * 256 + (((int) ret[13]) & 0xff);
            // The length plus 16 must fit in the reply, which leaves room for the 14-byte header
            // and 2 trailing bytes.
            if ((total_len + 16) > ret.length)
                return;
            if (total_len > 0) {
                // include_sw moves the start forward and shortens the copy by the same amount:
                // length 10 with include_sw 1 copies 9 bytes from offset 15.
                respData.resData = new byte[total_len - include_sw];
                System.arraycopy(ret, 14 + include_sw, respData.resData, 0, total_len - include_sw);
                // responseIdxes holds the offsets of further frames inside ret. Each frame runs
                // from its offset to the next offset, or to the end of ret. The frame's payload
                // length is read from its bytes 12–13, and that payload is appended to resData.
                if (respData.responseIdxes != null) {
                    for (int i = 0; i < respData.responseIdxes.length; i++) {
                        int index = total_len;
                        total_len = 0;
                        int temp_len = 0;
                        if (i != respData.responseIdxes.length - 1) {
                            temp_len = respData.responseIdxes[i + 1] - respData.responseIdxes[i];
                        } else {
                            temp_len = ret.length - respData.responseIdxes[i];
                        }
                        byte[] temp = new byte[temp_len];
                        try{
                            System.arraycopy(ret, respData.responseIdxes[i], temp, 0, temp_len);
                        }catch (ArrayIndexOutOfBoundsException exception){
                            return;
                        }
                        // The slot is overwritten with total_len as it stood before this frame, so
                        // after the call responseIdxes no longer holds offsets into ret.
                        respData.responseIdxes[i] = index;
                        total_len = (((int) temp[12]) & 0xff) * 256 + (((int) temp[13]) & 0xff);
                        // A frame whose length is zero adds nothing, and resData keeps its size.
                        if (total_len > 0) {
                            try{
                                byte[] tmp = new byte[respData.resData.length];
                                System.arraycopy(respData.resData, 0, tmp, 0, respData.resData.length);
                                respData.resData = new byte[respData.responseIdxes[i] + total_len];
                                System.arraycopy(tmp, 0, respData.resData, 0, tmp.length);
                                System.arraycopy(temp, 14, respData.resData, tmp.length, total_len);
                            } catch (ArrayIndexOutOfBoundsException exception){
                                return;
                            }
                        }
                    }
                }
            } else {
                respData.resData = new byte[0];
            }
        } else if (respData.resData != null) {
            // Legacy header: little-endian length in bytes 1–2 minus 1. Example: 0x05, 0x00 gives
            // 4. That value plus 7 must fit in the reply, or the reply is left as it is.
            int total_len = (((int) ret[2]) & 0xff) * 256 + (((int) ret[1]) & 0xff) - 1;
            if ((total_len + 7) > ret.length)
                return;
            total_len += include_sw;
            if (total_len > 0) {
                respData.resData = new byte[total_len];
                try{
                    // With include_sw 0, the copy is total_len bytes from offset 4. With
                    // include_sw 1, it starts one byte earlier, at 3, and takes one more byte.
                    System.arraycopy(ret, 4 - include_sw, respData.resData, 0, total_len);
                }catch (ArrayIndexOutOfBoundsException exception){
                    return;
                }
            } else {
                respData.resData = new byte[0];
            }
        }
    }

    /**
     * Public entry point; despite its name it runs the same helper for every device type.
     */
    public TaskStartRet sendAudioCommand_helper(String cmd, int time_out, ResDataStruct respData) {
        return sendCommand_helper(cmd, time_out, respData);
    }

    /**
     * Branch order: UNIMAG_PRO is refused, then audio, classic Bluetooth, BLE and RS-232 each
     * return on their own. The USB family and MINISMART_II/AUGUSTA only set timeout defaults, and
     * every type that reaches the end uses the final block with the static USB object.
     */
    private TaskStartRet sendCommand_helper(String cmd, int time_out, ResDataStruct respData) {
        TaskStartRet r;

        byte[] command = null;
        if (connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
            r = TaskStartRet.NOT_SUPPORTED;
            return r;
        } else if (isAudioDeviceSelected()) {
            // Records the start time; a timeout of 0 becomes a 5-second Common.commandTime.
            Common.beginTimeEachCmd = Common.getCurrentTime();
            if (time_out == 0)
                Common.commandTime = 5;
            else
                Common.commandTime = time_out;

            // Power-up time used when the audio manager has no config.
            int powerupBeforeCmd = 200;
            if (_umMan.getCfg_config() != null) {
                powerupBeforeCmd = _umMan.getCfg_config().getPowerupLastBeforeCMD();
            }

            // These types get the hex string decoded as is, with no framing added.
            if ((connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == DEVICE_TYPE.DEVICE_UNIJACK)) {
                command = Common.base16Decode(cmd);

                m_recListener.dataInOutMonitor(command, false);
                r = taskManager.task_start_command_synchro(command, respData);
            } else if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                // Set before the command and never cleared here.
                _ignorePing = true;
                // A null command is passed to the task manager as null.
                if (cmd == null) {
                    m_recListener.dataInOutMonitor(command, false);
                    r = taskManager.task_start_command_synchro(null, respData);
                } else {
                    String toVendiPack = Common.packageCommandForVendi(cmd);

                    command = Common.getBytesFromHexString(toVendiPack);
                    m_recListener.dataInOutMonitor(command, false);
                    r = taskManager.task_start_command_synchro(command, respData);
                }
            } else {
                command = Common.makeCommand(cmd, powerupBeforeCmd);
                m_recListener.dataInOutMonitor(command, false);
                r = taskManager.task_start_command_synchro(command, respData);
            }
            // SDK_BUSY is returned before the response is checked. A missing resData then reports
            // NO_RESPONSE even when the task returned another value.
            if (r == TaskStartRet.SDK_BUSY) {
                return TaskStartRet.SDK_BUSY;
            }

            if (respData.resData == null) {
                return TaskStartRet.NO_RESPONSE;
            }
            return r;

        } else if (isBluetoothDeviceSelected()) {
            // The framed bytes only feed the monitor; _bt is given the original hex string.
            command = Common.makeCommand(cmd);

            m_recListener.dataInOutMonitor(command, false);
            byte[] ret = _bt.sendCommand(cmd, time_out);
            if (ret == null) {
                return TaskStartRet.NO_RESPONSE;
            }
            respData.resData = new byte[ret.length];
            System.arraycopy(ret, 0, respData.resData, 0, ret.length);
            return TaskStartRet.SUCCESS;
        } else if (isBluetoothLEDeviceSelected()) {
            command = Common.makeCommand(cmd);
            // Framed commands over 2048 bytes are rejected before anything is monitored or sent.
            if(command.length>2048){
                return TaskStartRet.BLE_CMD_OVERFLOW;
            }
            m_recListener.dataInOutMonitor(command, false);
            byte[] ret = _btle.sendCommand(cmd, time_out);
            if (ret == null) {
                return TaskStartRet.NO_RESPONSE;
            }
            respData.resData = new byte[ret.length];
            System.arraycopy(ret, 0, respData.resData, 0, ret.length);
            return TaskStartRet.SUCCESS;
        } else if (isRS232DeviceSelected()) {
            // Only VP3300_COM gets the 3-second default.
            if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
                if (time_out == 0) {
                    Common.commandTime = 3;
                    time_out = 3;
                } else
                    Common.commandTime = time_out;
            }
            command = Common.makeCommand(cmd);

            // The monitor sees the framed command without its first byte for VP3300_COM; other
            // RS-232 types pass null to the monitor.
            byte[] cmd_no_len_lcr = null;
            if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
                if (command != null && command.length > 1) {
                    cmd_no_len_lcr = new byte[command.length - 1];
                    System.arraycopy(command, 1, cmd_no_len_lcr, 0, cmd_no_len_lcr.length);
                }
            }
            m_recListener.dataInOutMonitor(cmd_no_len_lcr, false);
            // A null framed command sends a wake-up instead and reports SUCCESS without touching
            // resData.
            if (command == null) {
                _com.PAT_Wakeup();
                return TaskStartRet.SUCCESS;
            } else {
                byte[] ret = _com.sendCommand(cmd, time_out);
                if (ret == null) {
                    return TaskStartRet.NO_RESPONSE;
                }
                respData.resData = new byte[ret.length];
                System.arraycopy(ret, 0, respData.resData, 0, ret.length);
                return TaskStartRet.SUCCESS;
            }
        } else if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_PIP_READER
                || connectedDevice == DEVICE_TYPE.DEVICE_VENDI || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP2000
                || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == DEVICE_TYPE.DEVICE_VP8800_BT) {
            // The USB family defaults to 3 seconds, both for the send and in Common.commandTime.
            if (time_out == 0) {
                Common.commandTime = 3;
                time_out = 3;
            } else
                Common.commandTime = time_out;
        } else if (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) {
            // These types default the send timeout only; Common.commandTime is left as it was.
            if (time_out == 0)
                time_out = 3;
        }
        {
            // Shared USB block, reached by every type not handled above, and by any unlisted type
            // as well.
            command = Common.makeCommand(cmd);

            byte[] cmd_no_len_lcr = null;
            // The VP8800 types set the timeout above but are not in this list, so the monitor sees
            // their whole command.
            if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    || connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III || connectedDevice == DEVICE_TYPE.DEVICE_PIP_READER
                    || connectedDevice == DEVICE_TYPE.DEVICE_VENDI || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
                    || connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB || connectedDevice == DEVICE_TYPE.DEVICE_VP2000
                    || connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB) {
                if (command != null && command.length > 1) {
                    cmd_no_len_lcr = new byte[command.length - 1];
                    System.arraycopy(command, 1, cmd_no_len_lcr, 0, cmd_no_len_lcr.length);

                }
            } else if (command != null && command.length > 0) {
                cmd_no_len_lcr = new byte[command.length];
                System.arraycopy(command, 0, cmd_no_len_lcr, 0, cmd_no_len_lcr.length);
            }
            m_recListener.dataInOutMonitor(cmd_no_len_lcr, false);
            // Same wake-up path as RS-232: no reply is read, and SUCCESS is returned.
            if (command == null) {
                _usb.PAT_Wakeup();
                r = TaskStartRet.SUCCESS;
            } else {
                byte[] ret = _usb.sendCommand(cmd, time_out);
                if (ret == null) {
                    return TaskStartRet.NO_RESPONSE;
                }
                respData.resData = new byte[ret.length];
                System.arraycopy(ret, 0, respData.resData, 0, ret.length);
                r = TaskStartRet.SUCCESS;
            }
        }
        return r;
    }

}
