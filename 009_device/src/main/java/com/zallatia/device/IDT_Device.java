package com.zallatia.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

/***************************************************************************
 * IDT_Device - The IDT_Device api provides the application access to the
 * IDTech reader over the audio jack, USB, Bluetooth or Bluetooth LE.
 ***************************************************************************/


public class IDT_Device {
    
 
    /**
     * The callback, context and task handle go to both the audio manager and the task manager. By
     * default the task manager connects by sending a command; choosing UNIMAG_PRO turns that off.
     */
    public IDT_Device(OnReceiverListener callback, Context context) {
        this.context = context;
        _taskExport = new TaskExport();
        _umMan = new CommManagerAudio(callback, context, _taskExport);

        // USB host needs API level 12 or later. Below that, USB stays unsupported and _usbMsg
        // stays null.
        int version = android.os.Build.VERSION.SDK_INT;
        // API 12++ (USB Host)
        if (version >= 12) {
            addUsbSupported = true;
        }

        if (addUsbSupported) {
            _usbMsg = new UsbCallback();
        }
        _btMsg = new BluetoothCallback();

        taskManager = new TaskManager(callback, context, _taskExport);
        taskManager.setCfg_connectReaderWithCommand(true);
        m_recListener = callback;
    }

    /**
     * This handle is passed to the audio manager, the task manager and the transports. Through it
     * they read and set the reader type, stop tasks and start a connect.
     */
    public class TaskExport {
        private boolean allowSwitchReaders = true;

        private TaskExport() {
        }

        public ReaderInfo.DEVICE_TYPE getReaderType(){
            return connectedDevice;
        }

        public void setReaderType(ReaderInfo.DEVICE_TYPE readerType){
            // Once device_connect has switched this off, requests to change the reader type are
            // ignored.
            if (allowSwitchReaders) {
                connectedDevice = readerType;
                Common.setDeviceType(readerType);
            }
        }

        public boolean isAllowSwitchReaders(){
            return allowSwitchReaders;
        }

        public void setAllowSwitchReaders(boolean switchReaders){
            allowSwitchReaders = switchReaders;
        }

        public void stopTasks(){
            taskManager.task_stop();
        }

        public StructConfigParameters getConfig(){
            return _umMan.getCfg_config();
        }

        public boolean startConnectTask(){
            return device_connect();
        }
    }

    private final CommManagerAudio _umMan;
    private final TaskManager taskManager;
    private IDTechUsbHid _usb = null;
    private IDTechBluetooth _bt = null;
    private IDTechBluetoothLE _btle = null;
    private OnReceiverListener m_recListener;
    private FirmwareUpdateTool _fwTool;
    private boolean executingUniPayEMV = false;
    private boolean encryptedUniPay = false;
    private Map<String, byte[]> encryptedTags = null;
    private Map<String, byte[]> maskedTags = null;

    private UsbCallback _usbMsg = null;
    private BluetoothCallback _btMsg = null;
    private Context context;
    private TaskExport _taskExport;
    private boolean activateTransaction = false;
    private boolean setICCTransactionTimeOut = false;
    private static boolean cancelTransaction = false;
    private static boolean emvCancelTransaction = false;
    private IDTMSRData cardData;
    private Map<String, String> emvTags;
    private final int maxLoopNum = 2;
    static boolean _allowFallback = true;
    static boolean _forceOnline = false;
    static int  _timeout = 0;


    private boolean addUsbSupported = false;
    private boolean runEMVTransaction = false;
    private boolean runLEDControl = false;
    private boolean readyForNextCommand = true;
    public static boolean isBurstModeOn = false;
    public static boolean isAutoPollOn = false;
    public static boolean isNotificationOn = false;
    public static boolean isCommandRunning = false;
    public static boolean isCheckingNotification = false;
    private int timeout = 30;
    public static boolean audioUnplugged = false;
    public static BluetoothDevice bleDevice = null;
    public static IDTechBluetoothLE mService = null ;
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    private byte[] lcd_data = null;
    /**
     * Starts a background thread that never exits. Every 30 seconds it sends command 0x18 0x01
     * with no data, unless another command is marked as running. Interrupts are swallowed, so
     * interrupting the thread does not stop it, and each call starts one more thread.
     */
    public void btle_WakeUp(){
        Thread checkBTPower = new Thread(new Runnable() {
            public void run() {
                while(true){
                    long startTime = System.currentTimeMillis();
                    // Waits in one-second steps until 30 s have passed since the last check.
                    while(System.currentTimeMillis()-startTime<30000){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                        }
                    }
                    // isCommandRunning is static, so this skip applies to commands from every
                    // instance.
                    if(!isCommandRunning) {
                        isCommandRunning = true;
                        UMLog.i("IDT SDK", "Wake Up.");
                        ResDataStruct respData = new ResDataStruct();
                        sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x18, (byte) 0x01, new byte[0])), 1, respData);
                        isCommandRunning = false;
                    }
                }
            }
        });
        checkBTPower.start();
    }

    /*
     *
     * Call this function to implement firmware update feature
     */
    public void setIDT_Device(FirmwareUpdateTool fwTool) {
        this._fwTool = fwTool;
        _fwTool.setIDT_Device(this);
    }

    private static boolean  autoAuthentication = true;
    /**
     * For emv transaction with IDTech reader.
     *
     * Set the input boolean value to list whether transaction should be
     * authenticated automatically or not
     *
     * @param auto
     *            a boolean value to set auto or manual
     */
    public static void emv_setAutoAuthenticateTransaction(boolean auto) {
        // This setting is static, so it is shared by every instance.
        autoAuthentication = auto;
    }

    /**
     * Get whether transaction should be authenticated automatically or not
     *
     * @return true - auto authentication, false - manual authentication
     */
    public static boolean emv_getAutoAuthenticateTransaction() {
        return autoAuthentication;
    }

    private static boolean autoComplete = false;

    /**
     * This setting is static, so it is shared by every instance.
     */
    public static void emv_setAutoCompleteTransaction(boolean auto) {
        autoComplete = auto;
    }

    public static boolean emv_getAutoCompleteTransaction() {
        return autoComplete;
    }


    public static boolean _isTTK = false;
    public static boolean _isThales = false;
    public static boolean _isSRED = false;

    /**
     * Set IDTech reader type to the provided reader type.
     *
     * @param deviceType
     *            - the reader device as a DEVICE_TYPE
     * @return boolean - true if the type is set, false if a reader is
     *         connected and the type cannot be changed.
     */
    public boolean device_setDeviceType(DEVICE_TYPE deviceType){
        return device_setDeviceType(deviceType, false, false);
    }

    public boolean device_setDeviceType(DEVICE_TYPE deviceType, boolean isSRED1){
        return device_setDeviceType(deviceType, false, isSRED1, false);
    }

    public boolean device_setDeviceType(DEVICE_TYPE deviceType, boolean isTTK1, boolean isSRED1){
        return device_setDeviceType(deviceType, isTTK1, isSRED1, false);
    }

    /**
     * An identical type and flag set is accepted even while a reader is connected. Any change is
     * refused while connected, so a live connection is never retargeted.
     */
    public boolean device_setDeviceType(DEVICE_TYPE deviceType, boolean isTTK1, boolean isSRED1, boolean isThales1){
        if (connectedDevice == deviceType && _isTTK == isTTK1 && _isSRED == isSRED1 && _isThales == isThales1) {
            return true;
        }
        else {
            if (device_isConnected()) {
                return false;
            }
        }
        connectedDevice = deviceType;
        _isTTK = isTTK1;
        _isSRED = isSRED1;
        _isThales = isThales1;
        Common.coverAllBaudRate = false;

        if(isAudioDeviceSelected()) {
            _umMan.getIntern_IOManager().resetPlayer();
        }
       Common.setDeviceType(deviceType);

        // This is only switched off here. Choosing another type later does not switch it back on.
        if(connectedDevice == DEVICE_TYPE.DEVICE_UNIMAG_PRO){
            taskManager.setCfg_connectReaderWithCommand(false);
        }

        // For a non-audio type, the old transport of the chosen kind has its listener unregistered
        // and is replaced by a new one. The other two are dropped, so at most one of _usb, _bt and
        // _btle is non-null afterwards. Choosing an audio type leaves them as they are.
        if (!isAudioDeviceSelected()) {
            if (isBluetoothDeviceSelected()) {
                _usb = null;
                _btle = null;
                if (_bt != null) {
                    _bt.unregisterListen();
                }
                _bt = new IDTechBluetooth(_btMsg, context, _taskExport);
            } else if (isBluetoothLEDeviceSelected()) {
                _usb = null;
                _bt = null;
                if (_btle != null) {
                    _btle.unregisterListen();
                }
                _btle = new IDTechBluetoothLE(_btMsg, context, _taskExport);
            } else {
                _bt = null;
                _btle = null;
                if (_usb != null) {
                    _usb.unregisterListen();
                }
                // Below API level 12, _usbMsg is still null here.
                _usb = new IDTechUsbHid(_usbMsg, context, _taskExport);
            }
        }

        return true;
    }

    /**
     * Get the IDTech reader type.
     *
     * @return connectedDevice - the reader device as a DEVICE_TYPE
     */
    public DEVICE_TYPE device_getDeviceType() {
        return connectedDevice;
    }

    /**
     * Set the Reader display to Ready
     *
     * @return int value  0x0000 or ERROR_IDG_STATUS_OK - command success
     *          0x0001 or ERROR_IDG_STATUS_NO_HOST - host not connected
     *
     */
    public int device_setDisplayReady(){
        if (!device_isConnected()) {
            return 1;
        }

        // 0x1C separates the display fields. The message is one separator, ten characters, then
        // two separators.
        final char dmy = 0x1C;

        String readyMessage = "     Ready";
        String str = "";

        str = dmy + readyMessage + dmy + dmy;

        if (str.length() < 4) {
            return 27392;//0x6B00
        }

        ResDataStruct respData = new ResDataStruct();

        // The length is appended as unpadded lowercase hex. For example, 13 characters give "d".
        String strCmdToSend = "7546200" + "00"
                + Integer.toHexString(str.length()) +
                Common.asciiToHex(str);

        TaskManager.TaskStartRet r = sendCommand_helper(strCmdToSend, 0, respData);

        return returnACK(r, respData);
    }

    /**
     * Register the listener of the selected reader interface (audio jack,
     * USB, Bluetooth or Bluetooth LE).
     */
    public void registerListen() {
        // Only the first match is registered, in this order: audio, USB, classic Bluetooth,
        // Bluetooth LE.
        if(isAudioDeviceSelected()) {
            _umMan.listener_register();
        }else if(addUsbSupported && _usb != null) {
            _usb.registerListen();
        }else if(_bt != null) {
            _bt.registerListen();
        }else if(_btle != null) {
            _btle.registerListen();
        }
    }

    public void unregisterListen() {
        // The audio listener is always unregistered. Of the others, only USB is unregistered, or
        // classic Bluetooth if there is no USB transport; Bluetooth LE is not unregistered here.
        _umMan.listener_unregister();
        if(addUsbSupported && _usb != null) {
            _usb.unregisterListen();
        } else if(_bt != null) {
            _bt.unregisterListen();
        }
    }

    /**
     * Releases the audio manager only when an audio reader is selected.
     */
    public void release() {
        if(isAudioDeviceSelected()) {
            _umMan.release();
        }
    }

    /**
     * Get the version of the configuration xml file running on the device
     *
     * @return a String value of the configuration file version
     */
    public String config_getXMLVersionInfo() {
        return _umMan.getInfo_loadedXmlVersion();
    }

    /**
     * Get the manufacturer of the phone
     *
     * @return a String value of the phone's manufacturer
     */
    public String phone_getInfoManufacture() {
        return _umMan.getInfo_Manufacturer();
    }

    /**
     * Get the device model of the phone
     *
     * @return a String value of the phone's device model
     */
    public String phone_getInfoModel() {
        return _umMan.getInfo_Model();
    }

    /**
     *
     * Get the cancel transaction value
     *
     */
    public static boolean getCancelTransaction() {
        return IDT_Device.cancelTransaction;
    }

    /**
     * Define if the verbose logs would be displayed in the device logcat
     *
     *
     * @param enableShowLog - true : the log will be displayed on device
     *                        false : the log will not be displayed on device
     */
    public void log_setVerboseLoggingEnable(boolean enableShowLog) {
        _umMan.log_setEnableVerbose(enableShowLog);
    }

    /**
    *
    * Export the log files into a zip file in the SD root path and delete the logs.
    *
    * @return the path of the zip file, or null if no log files are found
    */
    public String log_exportLogs(){

        // Spaces are removed from the model name in the file name.
        String fileName = "IDT_Log_" + Build.MODEL.replaceAll(" ", "") + "_"
                + Build.VERSION.RELEASE + ".zip";

        int fileCount = UMLog.exportLogs(new File(Common.getSDRootFilePath()), "IDT_Log", fileName);

        // Logs are deleted only after at least one file was exported. With none, null is returned
        // and nothing is deleted.
        if (fileCount > 0) {
            UMLog.i("IDT SDK", "Total of " + fileCount + " log files are attached.");
        } else {
            UMLog.i("IDT SDK", "No log files found.");
            return null;
        }

        log_deleteLogs();

        return Common.getSDRootFilePath() + File.separator + fileName;
    }

    /**
    *
    * Save log to the device
    *
    *
    *
    */
    public void log_setSaveLogEnable(boolean enable){
        _umMan.log_setEnableSave(enable);
    }

    /**
    *
    * Delete the logs on the file storage
    *
    *
    * @return int value  The total amount of deleted log files
    *
    */
    public int log_deleteLogs(){

        return _umMan.log_delete();

    }

    /**
     * Set the filename and filepath where the configuration XML file would be updated
     *
     * @param xmlFilename - the file with absolute path where the configuration XML file would be updated
     */
    public void config_setXMLFileNameWithPath(String xmlFilename){
        _umMan.config_setPath(xmlFilename);
    }

    /**
     * Load the configuration xml file.
     *
     * @param updateAutomatically
     *            - true or false to update config file automatically
     * @return return if the config load is success or fail
     */
    public boolean config_loadingConfigurationXMLFile(boolean updateAutomatically) {
        return _umMan.config_load(updateAutomatically);
    }

    /**
     * Connect to the IDTech reader. For the audio jack reader a connect task
     * is started; for the other readers it is checked whether they are
     * connected.
     *
     * @return boolean - true if connected, false otherwise.
     */
    public boolean device_connect() {
        // For non-audio readers nothing is opened here. True means a transport is already
        // connected; otherwise taskRet stays null and false is returned.
        TaskManager.TaskStartRet taskRet = null;

        // This runs before anything else, so even a failed attempt stops later reader-type changes
        // through the task handle.
        _taskExport.setAllowSwitchReaders(false);

        taskManager.setReaderXommunication(_umMan);

        if(isAudioDeviceSelected()) {
            // A failed volume adjustment is reported, but the connect task still starts.
            if(isVolumeInControl()==false){
                m_recListener.msgAudioVolumeAjustFailed();
            }

            taskRet = taskManager.task_start_connect();

        } else {
            if(_usb != null && _usb.isReaderConnected()) {
                return true;
            }

            if(_bt != null && _bt.isReaderConnected()) {
                return true;
            }

            if(_btle != null && _btle.isReaderConnected()) {
                return true;
            }

        }

        if (TaskManager.TaskStartRet.SUCCESS == taskRet) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Disconnect the IDTech reader
     *
     */
    public void device_disconnect() {
        // Only an audio reader is disconnected here; for other readers this does nothing.
        if(isAudioDeviceSelected()) {
            _umMan.getIntern_IOManager().notifyIoManager();
            _umMan.getIntern_IOManager().stopRecordThread();
            taskManager.task_stop();
            _umMan.cxn_setDisconnected();
        }
    }

    /**
     * Check whether the reader is connected
     *
     * @return boolean - true if connected, false otherwise.
     */
    public boolean device_isConnected() {
        if(isAudioDeviceSelected()) {
            return _umMan.getState_isConnected();
        }

        if (isBluetoothDeviceSelected()) {
            if(_bt == null) {
                return false;
            } else {
                return _bt.isReaderConnected();
            }
        }

        if (isBluetoothLEDeviceSelected()) {
            if(_btle == null) {
                return false;
            } else {
                return _btle.isReaderConnected();
            }
        }

        if(_usb == null) {
            return false;
        } else {
            return _usb.isReaderConnected();
        }
    }

    /**
     * Connect to the IDTech reader with the given configuration profile.
     *
     * @param profile
     *            - the configuration used for the audio jack connection
     *
     * @return boolean - true if connected, false otherwise.
     */
    public boolean device_connectWithProfile(StructConfigParameters profile) {
        // The profile is applied only when no USB or Bluetooth reader is already connected. If the
        // profile is rejected, false is returned without trying to connect.
        if(_usb != null && _usb.isReaderConnected()) {
            return true;
        }

        if(_bt != null && _bt.isReaderConnected()) {
            return true;
        }

        if(_btle != null && _btle.isReaderConnected()) {
            return true;
        }

        if(!_umMan.setCfg_config(profile)){
            return false;
        }

        return device_connect();
    }

    /**
     * Start the swipe card task on the selected reader.
     *
     * @return boolean - true if the swipe card task is started, false otherwise
     */
    private boolean _msr_startSwipeCard() {
        if (isAudioDeviceSelected()) {
            TaskManager.TaskStartRet r;
            r = taskManager.task_start_swipe();

            if (TaskManager.TaskStartRet.SUCCESS == r) {
                return true;
            } else {
                return false;
            }
        } else if(isBluetoothDeviceSelected()) {
            return _bt.startSwipeCard();
        } else if(isBluetoothLEDeviceSelected()) {
            return _btle.startSwipeCard();
        }
        return _usb.startSwipeCard();
    }

    /**
     * Get the LCD display message.
     *
     * @param timeout
     *            - time to wait for response, in seconds
     * @param startTime
     *            - start time of command, in milliseconds
     * @param resData
     *            - structure for returned data.
     * @return boolean - true if success, false otherwise.
     */
    public boolean emv_getDisplayMessage(int timeout, long startTime,
                                         ResDataStruct resData) {
        TaskManager.TaskStartRet r = TaskManager.TaskStartRet.NO_RESPONSE;

        // The pending display data is copied and then cleared before sending. Each payload set in
        // lcd_data is therefore sent at most once, even if the send fails.
        byte[] _lcd_data = null;
        if (this.lcd_data != null) {
            _lcd_data = new byte[this.lcd_data.length];
            System.arraycopy(this.lcd_data, 0, _lcd_data, 0, this.lcd_data.length);
            this.lcd_data =null;
        }

        // For these readers the caller's start time is replaced, so the timeout counts from this
        // call.
        if (connectedDevice == DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == DEVICE_TYPE.DEVICE_BTPAY_USB) {
            startTime = System.currentTimeMillis();
        }

        if (isAudioDeviceSelected()) {
            // Elapsed time is counted in whole seconds, truncated. For example, 30.9 s counts as
            // 30, which is not yet over a 30-second timeout.
            int _timeout = (int) ((System.currentTimeMillis() - startTime) / 1000);
            if (_timeout > timeout)
                return false;

            // The unplug flag is consumed here, so the next call proceeds normally.
            if (audioUnplugged) {
                audioUnplugged = false;
                return false;
            }

            if (_lcd_data == null) {
                r = sendCommand_helper(null, 5,	resData);
            }
            else {
                if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                    // UniPay III style display command 0x61 0x01 with the display data
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61, (byte) 0x01, _lcd_data)), 5, resData);
                } else {
                    // display command "724901" + data

                    r = sendCommand_helper("724901" + Common.getHexStringFromBytes(_lcd_data), 0, resData);

                }
            }

            if(r==TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null) {
                return true;
            }else{
                return false;
            }
        } else if (isBluetoothDeviceSelected()) {
            if (_lcd_data == null) {
                return _bt.readMessage(timeout, startTime, resData);
            }
            else {
                // display command "724901" + data
                r = sendCommand_helper(("724901" + Common.getHexStringFromBytes(_lcd_data)), 0, resData);
                if(r==TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null){
                    return true;
                }else{
                    return false;
                }
            }
        } else if (isBluetoothLEDeviceSelected()) {
            if (_lcd_data == null) {
                return _btle.readMessage(timeout, startTime, resData);
            } else {
                // Only this reader sends display data over Bluetooth LE. For any other reader r
                // stays NO_RESPONSE and false is returned.
                if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_BT) {
                    // UniPay III style display command 0x61 0x01 with the display data
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61,
                            (byte) 0x01, _lcd_data)), 5, resData);
                }
                if (r == TaskManager.TaskStartRet.SUCCESS && resData != null
                        && resData.resData != null) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            if (_lcd_data == null) {
                return _usb.readMessage(timeout, startTime, resData);
            }
            else {
                if (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                        || connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                        || connectedDevice == DEVICE_TYPE.DEVICE_VENDI
                        || connectedDevice == DEVICE_TYPE.DEVICE_VP4880) {
                    // UniPay III style display command 0x61 0x01 with the display data
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61, (byte) 0x01, _lcd_data)), 5, resData);
                }
                else {
                    // message display command requests format "724901" + data_len + data
                    byte[] data = new byte[_lcd_data.length + 3];
                    // The frame is one byte of total length (data length plus the two length
                    // bytes), then the data length low byte first, then the data. Example: 5 data
                    // bytes give 07 05 00 followed by the data. The first byte keeps only the low
                    // eight bits of the total.
                    int len = _lcd_data.length + 2;

                    data[0] = (byte) len;
                    data[1] = (byte) (_lcd_data.length & 0xFF);
                    data[2] = (byte) (_lcd_data.length >> 8 & 0xFF);
                    System.arraycopy(_lcd_data, 0, data, 3, _lcd_data.length);
                    String strData = Common.getHexStringFromBytes(data);
                    r = sendCommand_helper(("724901" + strData), 5, resData);
                }

                if(r==TaskManager.TaskStartRet.SUCCESS && resData != null && resData.resData != null){
                    return true;
                }else{
                    return false;
                }
            }
        }
    }


    @Deprecated
    public boolean msr_isSwipeCardRunning() {
        if (taskManager.getState_getRunningTask() == TaskManager.RUNING_TASK.TASK_MSR) {
            return true;
        }else {
            return false;
        }
    }

    /*
     *
     * Start RKI (Remote Key Injection)
     */
    public int device_startRKI() {
        // Checks run in this order: busy (0x7400), no internet (0x0105), not connected (1),
        // unsupported reader (0x14). A return of 0 means the RKI task was started, not that
        // injection finished.
        if(readyForNextCommand==false){
            return 29696; // 0x7400
        }

        if (!Common.isOnline(context)) {
            UMLog.i("IDT_Device", "RKI failed: No internet connection");
            return 261; // 0x0105
        }

        if (!device_isConnected()) {
            UMLog.i("IDT_Device", "RKI failed: reader not connected");
            return 1;
        }

        if ((connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III)
                || (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_III_USB)
                || (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                || (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
                || (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY)
                || (connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB)
                || (connectedDevice == DEVICE_TYPE.DEVICE_KIOSK_III)
                || (connectedDevice == DEVICE_TYPE.DEVICE_VENDI)
                || (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II)
                || (connectedDevice == DEVICE_TYPE.DEVICE_VP4880)) {
            taskManager.task_start_rki(m_recListener, _usb);
        }
        else{
            return 20; // 0x14, reader not supported
        }
        return 0;
    }

    /**
     * Strips the transport framing from respData.resData in place, leaving only the payload. A
     * BTMAG reply loses its first two bytes. A reply that starts with the eight-byte header below
     * has its status at byte 11, a big-endian length at bytes 12-13 and its data from byte 14. Any
     * other reply has a little-endian length at bytes 1-2 that counts one extra byte, with its
     * data from byte 4. A null or empty reply is left as it is. A reply that is too short, or
     * whose length is out of range, becomes an empty array.
     */
    private void convertIDG(ResDataStruct respData, int SizeofResponseIdxes) {
        if(respData.resData == null || respData.resData.length == 0) {
            return;
        }

        byte[] idgCmd = {'V', 'i', 'V', 'O', 't', 'e', 'c', 'h'};
        byte[] cmd = new byte[idgCmd.length];

        // Only replies longer than the header are compared. For a shorter reply cmd stays all
        // zero, so it never matches and takes the last branch.
        if (respData.resData.length > idgCmd.length) {
            System.arraycopy(respData.resData, 0, cmd, 0, cmd.length);
        }
        // This is a working copy, so reassigning respData.resData below does not change the bytes
        // still being read.
        byte[] ret = respData.resData.clone();

        if (connectedDevice == DEVICE_TYPE.DEVICE_BTMAG) {
            if (ret.length < 2) {
                respData.resData = new byte[0];
                return;
            }
            respData.resData = new byte[ret.length-2];
            System.arraycopy(ret, 2, respData.resData, 0, ret.length-2);
            return;
        }

        if (Arrays.equals(cmd, idgCmd) == true) {
            if (ret.length < 14) {
                respData.resData = new byte[0];
                return;
            }
            respData.statusCode = ret[11];
            // Example: bytes 12-13 of 0x01 0x02 give 256*1 + 2 = 258 payload bytes, starting at
            // byte 14.
            int idgLen = 256*(ret[12] & 0xFF) + (ret[13] & 0xFF);

            if(idgLen>0) {
                // The first SizeofResponseIdxes payload bytes are skipped. The length must
                // therefore be at least that, and must fit in ret after the 14-byte header.
                if (SizeofResponseIdxes < 0 || idgLen < SizeofResponseIdxes || idgLen > ret.length - 14) {
                    respData.resData = new byte[0];
                    return;
                }
                respData.resData = new byte[idgLen-SizeofResponseIdxes];
                System.arraycopy(ret, 14+SizeofResponseIdxes, respData.resData, 0, idgLen-SizeofResponseIdxes);
                // Each entry of responseIdxes is the offset in ret of another framed reply. Its
                // frame runs to the next offset, or to the end of ret for the last entry. An
                // offset out of range, or a frame shorter than 14 bytes, stops the loop and keeps
                // what was gathered so far.
                if(respData.responseIdxes != null) {
                    byte[] temp;
                    for (int i = 0; i < respData.responseIdxes.length; i++) {
                        int tempLen = 0;
                        if (respData.responseIdxes[i] < 0 || respData.responseIdxes[i] > ret.length) {
                            break;
                        }
                        if(i == respData.responseIdxes.length - 1) {
                            tempLen = ret.length - respData.responseIdxes[i];
                        } else {
                            tempLen = respData.responseIdxes[i+1] - respData.responseIdxes[i];
                        }

                        if (tempLen < 14 || tempLen > ret.length - respData.responseIdxes[i]) {
                            break;
                        }
                        temp = new byte[tempLen];
                        System.arraycopy(ret, respData.responseIdxes[i], temp, 0, temp.length);
                        // The array is overwritten as it is read. Afterwards entry i holds the
                        // payload length of the frame before it, not an offset.
                        respData.responseIdxes[i] = idgLen;
                        idgLen = 256*(temp[12] & 0xFF) + (temp[13] & 0xFF);

                        if (idgLen > temp.length - 14) {
                            break;
                        }

                        // The payload of each further frame is appended after the data already
                        // gathered.
                        if(idgLen>0) {
                            byte[] tmp = new byte[respData.resData.length];
                            System.arraycopy(respData.resData, 0, tmp, 0, respData.resData.length);
                            respData.resData = new byte[tmp.length+idgLen];
                            System.arraycopy(tmp, 0, respData.resData, 0, tmp.length);
                            System.arraycopy(temp, 14, respData.resData, tmp.length, idgLen);
                        }
                    }
                }
            }else{
                respData.resData = new byte[0];
            }
        } else {
            if (ret.length < 4) {
                respData.resData = new byte[0];
                return;
            }
            // Example: bytes 1-2 of 0x05 0x00 give 256*0 + 5 - 1 = 4 payload bytes, starting at
            // byte 4.
            int idgLen = 256*(ret[2] & 0xFF) + (ret[1] & 0xFF)-1;

            if(idgLen>0 && idgLen <= ret.length - 4) {
                respData.resData = new byte[idgLen];
                System.arraycopy(ret, 4, respData.resData, 0, idgLen);
            }else{
                respData.resData = new byte[0];
            }
        }
    }

}
