/*
 * Wraps a card reader behind one object that picks a single transport (audio jack through
 * CommManagerAudio and TaskManager, USB HID, RS232, classic Bluetooth or Bluetooth LE) and sends
 * connect, listen, swipe and display-message calls to it. device_setDeviceType stores the reader
 * type and option flags in static state, shuts down the other transport objects and builds the one
 * the type selects. Later calls branch on the isAudio/Bluetooth/BluetoothLE/RS232DeviceSelected
 * checks against that stored type, with USB as the fallback. Static flags such as
 * isCommandRunning, readyForCardSwipe and cancelTransaction are shared by every instance, and
 * release resets them. Audio connections run as TaskManager tasks, while the other transports
 * report their own connection state.
 */
package com.zallatia.device;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.BluetoothLEController;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.io.File;

public class IDT_Device {

    private final TaskManager taskManager;
    private final CommManagerAudio _umMan;
    /**
     * Static, unlike the other transport references, so every instance shares the USB object and
     * replacing it in one instance affects them all.
     */
    private static IDTechUsbHid _usb = null;
    private IDTechRS232 _com = null;
    private IDTechBluetooth _bt = null;
    private IDTechBluetoothLE _btle = null;
    private OnReceiverListener m_recListener;
    private OnReceiverListenerPIN m_recListenerPIN;

    private USBBypassListener bypassListener;
    private UsbCallback _usbMsg = null;
    private ComCallback _comMsg = null;
    private BluetoothCallback _btMsg = null;
    /**
     * Static context handed to every transport constructor in device_setDeviceType, so it has to
     * be assigned before a non-audio type is selected.
     */
    public static Context context = null;

    private TaskExport _taskExport;
    /**
     * Static cancel flags shared across instances; emvCancelTransaction also makes the audio
     * branch of emv_getDisplayMessage report success when no response arrives.
     */
    public static boolean cancelTransaction = false;
    public static boolean emvCancelTransaction = false;
    /**
     * Static field, distinct from the local variable of the same name in emv_getDisplayMessage.
     */
    static int _timeout = 0;
    /**
     * Gates the USB branch in registerListen, unregisterListen and release; while it is false
     * those methods skip _usb even when it exists.
     */
    private boolean addUsbSupported = false;
    public static boolean isCommandRunning = false;
    public static boolean isThreadReading = false;

    public static boolean audioUnplugged = false;
    public static boolean readyForCardSwipe = true;
    public static boolean isTransactionRead = false;

    public static boolean isVP6300 = false;

    /**
     * Static reader type, UNIMAG until device_setDeviceType changes it; all selection checks and
     * per-model branches read it.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    public static boolean _isTTK = false;
    public static boolean _isThales = false;
    public static boolean _isSRED = false;
    public static boolean _isK4 = false;

    /**
     * Pending LCD payload; emv_getDisplayMessage copies it and clears it, so each payload is sent
     * at most once.
     */
    private byte[] lcd_data = null;

    private boolean isVP3310 = false;

    /**
     * Only cleared here, in release, when a Bluetooth transport is present.
     */
    private boolean btleStartListen = false;

    /**
     * Returns true when the requested type is already active or has been applied, and false when
     * another reader is still connected or a classic Bluetooth object already exists. PID carries
     * a K4 flag in its top bit; for example 0x80000123 sets isK4 and leaves PID 0x123.
     */
    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE dtype, boolean isTTK, boolean isSRED, boolean isThales, int PID) {

        // the top bit of PID flags a K4 reader; the remaining bits are the product id
        boolean isK4 = false;
        if ((PID & 0x80000000) != 0) {
            isK4 = true;
        }

        // Masking clears only the K4 bit, so the product id passed to the USB transport is never
        // negative.
        PID = PID & 0x7FFFFFFF;

        // The three Bluetooth types never take the shortcut below, so selecting one of them again
        // always goes through the full setup; for every other type an identical type and flag set
        // returns at once without touching the transports.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {

        } else if (connectedDevice == dtype && _isTTK == isTTK && _isSRED == isSRED && _isThales == isThales && isK4 == _isK4)
            return true;

        // A live connection blocks switching: the three Bluetooth types report success and keep
        // their state, and every other type reports failure without storing the new type.
        if (device_isConnected()) {
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                return true;
            else
                return false;
        } else {
            // Type and flags are only stored when nothing is connected, which keeps them
            // consistent with the transport built below.
            connectedDevice = dtype;
            _isTTK = isTTK;
            _isSRED = isSRED;
            _isThales = isThales;
            _isK4 = isK4;
        }

        // Each type switch resets this shared baud-rate setting.
        Common.coverAllBaudRate = false;

        // NEO2 readers use the PIN listener; when none was set the general listener is reused, so
        // it must implement OnReceiverListenerPIN or the cast throws ClassCastException.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            if (m_recListenerPIN == null)
                m_recListenerPIN = (OnReceiverListenerPIN) m_recListener;
        }

        // Audio needs no transport object: all four are unregistered and dropped, the audio player
        // is reset and this instance becomes the audio manager's device.
        if (isAudioDeviceSelected()) {

            if (_usb != null) {
                _usb.unregisterListen();
            }

            if (_com != null) {
                _com.unregisterListen();
            }

            if (_btle != null) {
                _btle.unregisterListen();
            }

            if (_bt != null) {
                _bt.unregisterListen();
            }

            _usb = null;
            _com = null;
            _bt = null;
            _btle = null;

            _umMan.getIntern_IOManager().resetPlayer();
            CommManagerAudio.audioDevice = this;
        }

        Common.setDeviceType(dtype);

        // UNIMAG_PRO readers are set to connect without a command.
        if (dtype == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
            taskManager.setCfg_connectReaderWithCommand(false);

        // Audio was handled above, so this branch is empty; each later branch unregisters and
        // drops the other transports before building its own.
        if (isAudioDeviceSelected()) {
            ;
        } else if (isBluetoothDeviceSelected()) {

            if (_usb != null) {
                _usb.unregisterListen();
            }

            if (_com != null) {
                _com.unregisterListen();
            }

            if (_btle != null) {
                _btle.unregisterListen();
            }

            _usb = null;
            _com = null;
            _btle = null;

            // An existing classic Bluetooth object is kept, and the call reports false instead of
            // building a second one.
            if (_bt != null)
                return false;

            _bt = new IDTechBluetooth(_btMsg, context, _taskExport);
        } else if (isBluetoothLEDeviceSelected()) {

            if (_usb != null) {
                _usb.unregisterListen();
            }

            if (_com != null) {
                _com.unregisterListen();
            }

            if (_bt != null) {
                _bt.unregisterListen();
            }

            _usb = null;
            _com = null;
            _bt = null;

            // Unlike the classic Bluetooth branch, an existing LE object counts as success.
            if (_btle != null)
                return true;

            // The LE controller is told the model family: 1 for VP3300_BT and VP8800_BT, 2 for
            // NEO2_BT; other LE types keep the previous value.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                BluetoothLEController.device_BLE_Type = 1;
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                BluetoothLEController.device_BLE_Type = 2;
            }

            // isVP8800 is only ever set here, never cleared, so it stays true after switching away
            // from VP8800_BT.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                BluetoothLEController.isVP8800 = true;
            }
            _btle = new IDTechBluetoothLE(_btMsg, context, _taskExport);
        } else if (isRS232DeviceSelected()) {

            if (_usb != null) {
                _usb.unregisterListen();
            }

            if (_com != null) {
                _com.unregisterListen();
            }

            if (_btle != null) {
                _btle.unregisterListen();
            }

            if (_bt != null) {
                _bt.unregisterListen();
            }

            _bt = null;
            _usb = null;
            _btle = null;

            // The serial transport is built with a preferences name, the rate string "115200" and
            // 0 as its last argument.
            _com = new IDTechRS232(_comMsg, context, _taskExport, "android_serialport_api.sample_preferences", "115200", 0);
        } else {

            // USB is the fallback for every type not matched above; _usb is not nulled, because
            // the new object below replaces it.
            if (_usb != null) {
                _usb.unregisterListen();
            }

            if (_com != null) {
                _com.unregisterListen();
            }

            if (_btle != null) {
                _btle.unregisterListen();
            }

            if (_bt != null) {
                _bt.unregisterListen();
            }

            _com = null;
            _btle = null;
            _bt = null;

            // Only NEO2_USB and KIOSK_III pass the masked product id; other USB readers pass 0.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
                _usb = new IDTechUsbHid(_usbMsg, context, _taskExport, bypassListener, PID);
            } else {
               _usb = new IDTechUsbHid(_usbMsg, context, _taskExport, bypassListener, 0);
            }

        }

        return true;
    }

    public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
        return connectedDevice;
    }

    /**
     * Returns 1 when no reader is connected, otherwise the ACK result of the display command.
     */
    public int device_setDisplayReady() {
        if (!device_isConnected())
            return 1;

        int ret = 0;
        ResDataStruct respData = new ResDataStruct();
        Character ESC = 0x1C;
        // The text is wrapped in 0x1C characters and is 13 characters long, so the length check
        // below always passes.
        String str = ESC + "     Ready" + ESC + ESC;
        if (str.length() < 4)
            return 0x6b00;
        // The length is appended as unpadded hex, so 13 becomes the single digit "d" ahead of the
        // hex-encoded text.
        TaskManager.TaskStartRet r = sendCommand_helper("754620000" + Integer.toHexString(str.length())
                + Common.asciiToHex(str), 0, respData);
        ret = returnACK(r, respData);
        return ret;
    }

    /**
     * Registers only the first match, in the order audio, USB (only when addUsbSupported), RS232,
     * Bluetooth, LE.
     */
    public void registerListen() {
        if (isAudioDeviceSelected())
            _umMan.listener_register();
        else if (addUsbSupported && _usb != null)
            _usb.registerListen();
        else if (_com != null)
            _com.registerListen();
        else if (_bt != null)
            _bt.registerListen();
        else if (_btle != null)
            _btle.registerListen();
    }

    /**
     * Same priority as registerListen(); only the LE transport receives the handler.
     */
    public void registerListen(Handler handler) {
        if (isAudioDeviceSelected())
            _umMan.listener_register();
        else if (addUsbSupported && _usb != null)
            _usb.registerListen();
        else if (_com != null)
            _com.registerListen();
        else if (_bt != null)
            _bt.registerListen();
        else if (_btle != null)
            _btle.registerListen(handler);
    }

    /**
     * The audio listener is always unregistered, then at most one other transport, in the same
     * priority as registerListen.
     */
    public void unregisterListen() {
        _umMan.listener_unregister();
        if (addUsbSupported && _usb != null)
            _usb.unregisterListen();
        else if (_com != null)
            _com.unregisterListen();
        else if (_bt != null)
            _bt.unregisterListen();
        else if (_btle != null)
            _btle.unregisterListen();
    }

    /**
     * Resets the shared command, read and swipe flags and the model flags, then tells the listener
     * the device disconnected. Only the audio path also releases the audio manager; when no
     * transport exists nothing happens.
     */
    public void release() {
        if (isAudioDeviceSelected()) {
            isCommandRunning = false;
            isThreadReading = false;
            readyForCardSwipe = true;
            _umMan.release();
            isVP3310 = false;
            isVP6300 = false;
            m_recListener.deviceDisconnected();
        } else {
            if (addUsbSupported && _usb != null) {
                isCommandRunning = false;
                isThreadReading = false;
                readyForCardSwipe = true;
                isVP3310 = false;
                isVP6300 = false;
                m_recListener.deviceDisconnected();
            } else {
                if (_com != null) {
                    isCommandRunning = false;
                    isThreadReading = false;
                    readyForCardSwipe = true;
                    isVP3310 = false;
                    isVP6300 = false;
                    m_recListener.deviceDisconnected();
                } else {
                    if (_bt != null || _btle != null) {
                        isCommandRunning = false;
                        isThreadReading = false;
                        readyForCardSwipe = true;
                        btleStartListen = false;
                        isVP3310 = false;
                        isVP6300 = false;
                        m_recListener.deviceDisconnected();
                    }
                }
            }
        }
    }

    public String config_getXMLVersionInfo() {
        return _umMan.getInfo_loadedXmlVersion();
    }

    public String phone_getInfoManufacture() {
        return _umMan.getInfo_Manufacturer();
    }

    public String phone_getInfoModel() {
        return _umMan.getInfo_Model();
    }

    public static boolean getCancelTransaction() {
        return cancelTransaction;
    }

    public void log_setVerboseLoggingEnable(boolean enableShowLog) {
        _umMan.log_setEnableVerbose(enableShowLog);
    }

    /**
     * Zips the logs into the SD root under a name built from the device model without spaces and
     * the OS release, e.g. model "AB 12" and release "9" give IDT_Log_AB12_9.zip.
     */
    public String log_exportLogs() {
        String filename = "IDT_Log_" + Build.MODEL.replaceAll(" ", "") + "_" + Build.VERSION.RELEASE + ".zip";
        int files = UMLog.exportLogs(new File(Common.getSDRootFilePath()), "IDT_Log", filename);
        // With no log files it returns null and keeps the logs; otherwise the logs are deleted
        // after export and the zip path is returned.
        if (files <= 0) {
            UMLog.i("IDT SDK", "No log files found.");
            return null;
        } else {
            UMLog.i("IDT SDK", "Total of " + files + " log files are attached.");
        }
        log_deleteLogs();
        return Common.getSDRootFilePath() + File.separator + filename;
    }

    public void log_setSaveLogEnable(boolean enable) {
        _umMan.log_setEnableSave(enable);
    }

    public int log_deleteLogs() {
        return _umMan.log_delete();
    }

    public void config_setXMLFileNameWithPath(String xmlFilename) {
        _umMan.config_setPath(xmlFilename);
    }

    public boolean config_loadingConfigurationXMLFile(boolean updateAutomatically) {
        return _umMan.config_load(updateAutomatically);
    }


    /**
     * After device_ConnectWithoutValidation(true, type), connection goes through the path that
     * connects as a given reader class. Only audio starts a connect task; for other transports
     * this reports true only when one already says it is connected, since taskRet then stays null.
     */
    public boolean device_connect() {
        if (_validate) {
            return device_connectNoValidation(_deviceType);
        }
        TaskManager.TaskStartRet taskRet = null;
        // Reader switching is turned off and the task manager is pointed at the audio manager
        // before any connect attempt.
        _taskExport.setAllowSwitchReaders(false);
        taskManager.setReaderXommunication(_umMan);
        if (isAudioDeviceSelected()) {
            // A failed volume adjustment is reported to the listener, but the connect task still
            // starts.
            if (!isVolumeInControl()) {
                m_recListener.msgAudioVolumeAjustFailed();
            }
            taskRet = taskManager.task_start_connect();
        } else {
            if (_usb != null && _usb.isReaderConnected())
                return true;
            if (_com != null && _com.isReaderConnected())
                return true;
            if (_bt != null && _bt.isReaderConnected())
                return true;
            if (_btle != null && _btle.isReaderConnected())
                return true;
        }
        if (TaskManager.TaskStartRet.SUCCESS == taskRet) {
            return true;
        } else {
            return false;
        }
    }

    private boolean _validate = false;
    private ReaderInfo.DEVICE_TYPE _deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN;

    /**
     * The first argument chooses the no-validation connect path in device_connect; the type picks
     * the reader class used there.
     */
    public void device_ConnectWithoutValidation(boolean noValidate, ReaderInfo.DEVICE_TYPE deviceype) {
        _validate = noValidate;
        _deviceType = deviceype;
    }

    /**
     * Same flow as device_connect, but the audio task gets a fixed reader class: UNIMAG_PRO maps
     * to MSR1xx, UNIMAG to MSR3xx, UNIPAY, UNIPAY_I_V and VP3300_AJ to UniPay, and any other type
     * to null.
     */
    private boolean device_connectNoValidation(ReaderInfo.DEVICE_TYPE pid) {
        TaskManager.TaskStartRet taskRet = null;
        _taskExport.setAllowSwitchReaders(false);
        taskManager.setReaderXommunication(_umMan);
        if (isAudioDeviceSelected()) {
            if (!isVolumeInControl()) {
                m_recListener.msgAudioVolumeAjustFailed();
            }
            Common.PUSType pus;
            if (pid == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
                pus = Common.PUSType.MSR1xx;
            } else if (pid == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {
                pus = Common.PUSType.MSR3xx;
            } else if (pid == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
                pus = Common.PUSType.UniPay;
            } else if (pid == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                pus = Common.PUSType.UniPay;
            } else if (pid == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
                pus = Common.PUSType.UniPay;
            } else {
                pus = null;
            }
            taskRet = taskManager.task_start_connect(pus);
        } else {
            if (_usb != null && _usb.isReaderConnected())
                return true;
            if (_com != null && _com.isReaderConnected())
                return true;
            if (_bt != null && _bt.isReaderConnected())
                return true;
            if (_btle != null && _btle.isReaderConnected())
                return true;
        }
        if (TaskManager.TaskStartRet.SUCCESS == taskRet) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only audio readers are disconnected here: the IO manager is notified, its record thread is
     * stopped, the running task is stopped, and then the connection is marked as down. Other
     * transports are left as they are.
     */
    public void device_disconnect() {
        if (isAudioDeviceSelected()) {
            _umMan.getIntern_IOManager().notifyIoManager();
            _umMan.getIntern_IOManager().stopRecordThread();
            taskManager.task_stop();
            _umMan.cxn_setDisconnected();
        }
    }

    /**
     * Asks the transport the selected type points to; a transport that has not been created counts
     * as not connected.
     */
    public boolean device_isConnected() {
        if (isAudioDeviceSelected()) {
            return _umMan.getState_isConnected();
        } else if (isBluetoothDeviceSelected()) {
            if (_bt == null)
                return false;
            else
                return _bt.isReaderConnected();
        } else if (isBluetoothLEDeviceSelected()) {
            if (_btle == null)
                return false;
            else
                return _btle.isReaderConnected();
        } else if (isRS232DeviceSelected()) {
            if (_com == null)
                return false;
            else
                return _com.isReaderConnected();
        } else {
            if (_usb == null)
                return false;
            else
                return _usb.isReaderConnected();
        }
    }

    /**
     * An already connected transport returns true without applying the profile; otherwise a
     * rejected profile returns false and an accepted one continues into device_connect.
     */
    public boolean device_connectWithProfile(StructConfigParameters parameter) {
        if (_usb != null && _usb.isReaderConnected())
            return true;
        if (_com != null && _com.isReaderConnected())
            return true;
        if (_bt != null && _bt.isReaderConnected())
            return true;
        if (_btle != null && _btle.isReaderConnected())
            return true;
        if (!_umMan.setCfg_config(parameter))
            return false;
        return device_connect();
    }

    /**
     * Audio starts a swipe task and succeeds only on SUCCESS; the other transports start the swipe
     * themselves and return their own result.
     */
    private boolean _msr_startSwipeCard() {
        if (isAudioDeviceSelected()) {
            TaskManager.TaskStartRet r = taskManager.task_start_swipe();
            if (TaskManager.TaskStartRet.SUCCESS == r)
                return true;
            else
                return false;
        } else if (isBluetoothDeviceSelected()) {
            return _bt.startSwipeCard();
        } else if (isBluetoothLEDeviceSelected()) {
            return _btle.startSwipeCard();
        } else if (isRS232DeviceSelected()) {
            return _com.startSwipeCard();
        } else {
            return _usb.startSwipeCard();
        }
    }

    /**
     * Reads a display message or sends a pending LCD payload on the selected transport and returns
     * whether that worked. If resData already holds more than 10 bytes, it returns true at once
     * without I/O.
     */
    public boolean emv_getDisplayMessage(int timeOut, long startTime, ResDataStruct resData) {
        boolean bRet = false;

        if (resData != null && resData.resData != null && resData.resData.length > 10)
            return true;

        TaskManager.TaskStartRet r = TaskManager.TaskStartRet.NO_RESPONSE;

        // The payload is copied and the field cleared before sending, so a later call reads
        // messages instead of sending the same payload again.
        byte[] _lcd_data = null;
        if(lcd_data != null) {
            _lcd_data = new byte[lcd_data.length];
            try {
                System.arraycopy(lcd_data, 0, _lcd_data, 0, lcd_data.length);
            } catch (ArrayIndexOutOfBoundsException exception) {
                return false;
            }
            lcd_data = null;
        }

        // For BTPAY readers the start time is reset to now, so the elapsed-time check below starts
        // from this call.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
            startTime = System.currentTimeMillis();
        }

        if (isAudioDeviceSelected()) {
            // Whole seconds since startTime, e.g. 12.5 s elapsed gives 12, which fails a timeOut
            // of 10; an equal value still passes.
            int _timeout = (int) ((System.currentTimeMillis() - startTime) / 1000);
            if (_timeout > timeOut) {
                return false;
            }

            // An unplug event ends this read with false and clears the flag, so it is reported
            // only once.
            if (audioUnplugged) {
                audioUnplugged = false;
                return false;
            }
            if ( _lcd_data == null ) {
                r = sendCommand_helper(null, 5, resData);
            } else {
                // VP3300_AJ and UNIPAY_I_V wrap the payload in a 0x61/0x01 command; other audio
                // readers send it after the prefix 724901.
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                    byte[] data = Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data);
                    r = sendCommand_helper(Common.getHexStringFromBytes(data), 5, resData);
                } else {
                    r = sendCommand_helper("724901" + Common.getHexStringFromBytes(_lcd_data), 0, resData);
                }
            }
            if (r == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null) {
                bRet = true;
            } else {
                // When the exchange fails, a pending EMV cancel still makes the call report true.
                if (emvCancelTransaction)
                    bRet = true;
                else
                    bRet = false;
            }
            return bRet;
        } else if (isBluetoothDeviceSelected()) {
            if ( _lcd_data == null ) {
                // isTransactionRead stays set only while the blocking read runs.
                isTransactionRead = true;
                bRet = _bt.readMessage(timeOut, startTime, resData);
                isTransactionRead = false;
                return bRet;
            } else {
                r = sendCommand_helper("724901" + Common.getHexStringFromBytes(_lcd_data), 0, resData);
                if (r == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null) {
                    bRet = true;
                } else {
                    bRet = false;
                }
                return bRet;
            }
        } else if (isBluetoothLEDeviceSelected()) {
            if ( _lcd_data == null ) {
                // The LE read always measures its timeout from this call, not from the given
                // startTime.
                startTime = System.currentTimeMillis();
                isTransactionRead = true;
                bRet = _btle.readMessage(timeOut, startTime, resData, false);
                isTransactionRead = false;
                return bRet;
            } else {
                // For these three models the wrapped payload is sent without waiting for a reply
                // and the call reports true; for any other LE model r is still NO_RESPONSE, so the
                // result is false.
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                    byte[] data = Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data);
                    sendCommandOnly_helper(Common.getHexStringFromBytes(data), 5);
                    return true;
                }
                if (r == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null) {
                    bRet = true;
                } else {
                    bRet = false;
                }
                return bRet;
            }
        } else if (isRS232DeviceSelected()) {
            if ( _lcd_data == null) {
                isTransactionRead = true;
                bRet = _com.readMessage(timeOut, startTime, resData, false);
                isTransactionRead = false;
                return bRet;
            } else {
                // Only VP3300_COM sends the payload; other serial models report false because r
                // was never updated.
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                    byte[] data = Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data);
                    sendCommandOnly_helper(Common.getHexStringFromBytes(data), 5);
                    return true;
                } else {
                    if (r == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null) {
                        bRet = true;
                    } else {
                        bRet = false;
                    }
                    return bRet;
                }
            }
        } else {
            if ( _lcd_data == null ) {
                isTransactionRead = true;
                bRet = _usb.readMessage(timeOut, startTime, resData, false);
                isTransactionRead = false;
                return bRet;
            } else {
                // These USB models take the wrapped 0x61/0x01 command without waiting for a reply
                // and the call reports true.
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                    byte[] data = Common.grsiP2Command((byte)0x61, (byte)0x01, _lcd_data);
                    sendCommandOnly_helper(Common.getHexStringFromBytes(data), 5);
                    return true;
                } else {
                    // payload: total length byte, then 16-bit little-endian data length, then the LCD data
                    byte[] data = new byte[_lcd_data.length + 3];
                    // For a 5-byte payload the header is 7, 5, 0; for 300 bytes it is 46 (302 cut
                    // to a byte), 0x2C, 0x01.
                    int len = _lcd_data.length + 2;
                    data[0] = (byte) len;
                    len = _lcd_data.length;
                    data[1] = (byte) (len & 0xFF);
                    data[2] = (byte) ((len >> 8) & 0xFF);

                    try {
                        System.arraycopy(_lcd_data, 0, data, 3, _lcd_data.length);
                    } catch (ArrayIndexOutOfBoundsException exception) {
                        return false;
                    }
                    r = sendCommand_helper("724901" + Common.getHexStringFromBytes(data), 5, resData);
                    // The reply is converted with convertIDG before the checks below.
                    convertIDG(resData, 1);
                    if (r == TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null) {
                        bRet = true;
                    } else {
                        bRet = false;
                    }
                    return bRet;
                }
            }
        }
    }

    @Deprecated
    public boolean msr_isSwipeCardRunning() {
        // True only while the task manager's running task is the MSR task, so it reflects audio
        // swipes started through the task manager.
        if (taskManager.getState_getRunningTask() == TaskManager.RUNING_TASK.TASK_MSR)
            return true;
        else
            return false;
    }

}
