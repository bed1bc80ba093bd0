/*
 * Manages an audio-jack card reader link by turning headset plug, unplug and noisy-audio
 * broadcasts into attach and detach events, and driving connect and disconnect state from them.
 * Attaching starts a connect task through taskExport; that path later calls cxn_setConnected,
 * which may configure the reader and start a background polling thread that reports card data to
 * receiverListener. Detaching or release() stops that thread and the IOManager recording, and
 * reports the disconnect. The attached, connected and listenerThread fields are shared between
 * broadcast callbacks, task threads and the polling thread, and lock keeps their transitions
 * consistent. Command traffic is forwarded to IOManager.recordPlayDecode with per-call play and
 * record flags.
 */
package com.zallatia.device.audiojack;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.device.Common;
import com.zallatia.device.ICCReaderStatusStruct;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.config.UniMagConfigHelper;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.io.ToneType;
import com.zallatia.device.audiojack.tasks.TaskManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommManagerAudio implements ReaderCommunication  {
    private final static String TAG="SDK::CommManager";

    /**
     * Also copied into the static Common.context by the constructor, so other code can reach it.
     */
    private final Context context;

    private final IOManager ioManager;
    private final OnReceiverListener receiverListener;
    /**
     * Volatile because these flags are written from broadcast callbacks and task threads and read
     * by other threads without holding lock.
     */
    private volatile boolean registered;
    private final BroadcastReceiver mediaReceiver;

    private StructConfigParameters config;
    private final UniMagConfigHelper configHelper;
    private String xmlVersion;
    private volatile boolean attached;
    private volatile boolean connected;
    private volatile ReaderInfo.DEVICE_TYPE readerType;

    /**
     * Guards the attached-to-connected transition and replacement of listenerThread, so a detach
     * and a late connect cannot interleave.
     */
    private final Object lock;
	private IDT_Device.TaskExport taskExport;
    /**
     * Static and set elsewhere; cxn_setConnected and the polling thread use it only when it is
     * non-null at connect time.
     */
    public static IDT_Device audioDevice = null;

    public CommManagerAudio(OnReceiverListener receiverListener,
				Context context, IDT_Device.TaskExport taskExport) {
        // Fails fast on a null listener or context; taskExport is stored unchecked even though
        // attach, connect and disconnect all call it.
        if (receiverListener == null || context == null) {
            throw new NullPointerException();
        }

		this.taskExport = taskExport;

        registered = false;
        attached = false;
        connected = false;
        readerType = null;

        this.receiverListener = receiverListener;
        this.context = context;
        Common.context = this.context;

        this.mediaReceiver = new HeadsetReceiver();

        this.ioManager = new IOManager(this.receiverListener, context, this.taskExport);

        // The configuration file is loaded later, by config_load.
        this.configHelper = new UniMagConfigHelper(receiverListener, this.context, 4, 0);

        this.lock = new Object();
        this.config = null;
        xmlVersion = null;

        UMLog.i(TAG, "initialized");
        logDeviceInfo();
    }

    /**
     * Stops the polling thread and IOManager, unregisters the broadcast listeners, closes the log
     * and resets all state, so the instance starts again from unregistered and detached.
     */
    public void release() {
        UMLog.i(TAG, "un-initializing");
        synchronized (lock) {
            if (listenerThread != null) {
                listenerThread.running = false;
            }
        }
        ioManager.stopRecordThread();
        if (ioManager != null) {
            ioManager.release();
        }
        // Runs before registered is cleared, because listener_unregister does nothing once
        // registered is false.
        listener_unregister();
        UMLog.close();
        registered = false;
        attached = false;
        connected = false;
        readerType = null;
        config = null;
        xmlVersion = null;
    }

    /**
     * Turns audio broadcasts into calls to setHeadsetAttached; receiving them requires
     * listener_register.
     */
    private final class HeadsetReceiver extends BroadcastReceiver {

        private HeadsetReceiver() {
            context.getSystemService(Context.AUDIO_SERVICE);
        }

        @Override
        public final void onReceive(Context receiveCon, Intent sIntent) {
            String action = sIntent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                // abortBroadcast only takes effect for an ordered broadcast, so later receivers of
                // the media button event do not see it.
                abortBroadcast();
            }
            if(action.equals(Intent.ACTION_HEADSET_PLUG)){
                // -999 marks a missing extra: a missing state counts as detached, a state of 0 as
                // detached and any other value as attached.
                int state = sIntent.getIntExtra("state", -999);
                int fakeEvent = sIntent.getIntExtra("false_event", -999);
                // A broadcast that carries a false_event extra, whatever its value, is ignored.
                if (fakeEvent == -999) {
                    if (state == -999) {
                        UMLog.w(TAG, "headset plug broadcast: failed to determine plug state");
                        setHeadsetAttached(false);
                    } else {
                        if (state == 0) {
                            setHeadsetAttached(false);
                        } else {
                            setHeadsetAttached(true);
                        }
                    }
                }
            }
            if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                setHeadsetAttached(false);
            }
        }

        /**
         * Repeated broadcasts with an unchanged state are dropped here, so the connect task is
         * started only once per plug.
         */
        private void setHeadsetAttached(boolean headsetAttached) {
            if (attached == headsetAttached) {
                return;
            }
            UMLog.i(TAG, "headset "+(headsetAttached?"attached":"detached"));

            if (headsetAttached) {
                // The flag is set before the connect task starts, because cxn_setConnected returns
                // without connecting unless attached is true.
                attached = true;
                ioManager.setAttached(true);

                taskExport.startConnectTask();
            } else {
                ioManager.setAttached(false);

                // Clearing attached and disconnecting under lock means a cxn_setConnected already
                // waiting on lock finds attached false and does not mark the link connected.
                synchronized (lock) {
                    attached = false;
                    cxn_setDisconnected();
                }

                readerType_set(null);
            }
        }

    }

    @Override
    public boolean getState_isAttached() {
        return attached;
    }

    @Override
    public boolean getState_isConnected() {
        return connected;
    }

    public String getInfo_SDKVersionString() {
        return "IDTech Universal SDK Ver 1.00.175";
    }
    public String getInfo_Manufacturer() {
        return configHelper.getManufacture();
    }
    public String getInfo_Model() {
        return configHelper.getModel();
    }
    /**
     * Returns null for a null device and UNSUPPORTED when no config has been set yet; otherwise
     * the loaded config decides.
     */
    public ReaderInfo.SupportStatus getInfo_supportStatus(ReaderInfo.DEVICE_TYPE device) {
        if (device == null) {
            return null;
        }
        if (config == null) {
            UMLog.w(TAG, "get mobile device support status: no config loaded");
            return ReaderInfo.SupportStatus.UNSUPPORTED;
        }
        return config.querySupportStatus(device);
    }
    public String getInfo_loadedXmlVersion() {
        return xmlVersion;
    }

    @Override
    public OnReceiverListener getIntern_uniMagReaderMsg(){
        return receiverListener;
    }
    @Override
    public IOManager getIntern_IOManager() {
        return ioManager;
    }
    @Override
    public StructConfigParameters getIntern_StructConfigParameters() {
        return config;
    }

    /**
     * Stores the clone() result and gives it to IOManager; null input changes nothing and returns
     * false.
     */
    public boolean setCfg_config(StructConfigParameters configurationValue) {
        UMLog.w("SDK", "setting config: config not set, SDK busy running task");
        if (configurationValue != null) {
            config = configurationValue.clone();
            ioManager.setConfig(config);

            // Cleared so the version only describes configs from config_load, which sets it again
            // after this call.
            xmlVersion = null;

            return true;
        }
        return false;
    }
    public StructConfigParameters getCfg_config(){
        return config;
    }


    public void log_setEnableVerbose(boolean enable) {
        UMLog.setEnableVerbose(enable);
    }
    /**
     * Enabling opens a log file in the external or sandbox directory and writes the device header
     * into it; the IOManager log follows the same setting.
     */
    public void log_setEnableSave(boolean enable) {
        if (enable) {
            File dir = Common.getDir_externalOrSandbox(context);
            UMLog.open(dir, "IDT_Log_Txt_");

            logDeviceInfo();
        } else {
            UMLog.close();
        }
        ioManager.setSaveLog(enable);
    }

    /**
     * Sums log files removed from the app files directory, from the SD root when storage exists,
     * and from IOManager.
     */
    public int log_delete() {
        int deleted  = 0;
        deleted += UMLog.deleteLogs(context.getFilesDir(),
                "IDT_Log_Txt_");
        if(Common.isStorageExist()){
            deleted += UMLog.deleteLogs(new File(Common.getSDRootFilePath()),
                    "IDT_Log_Txt_");
        }
        deleted += ioManager.deleteLogs();
        return deleted;
    }

    private void logDeviceInfo() {
        UMLog.i(TAG, "IDTech Universal SDK Ver 1.00.175");
        UMLog.i(TAG, "Device Manufacturer: " + getInfo_Manufacturer());
        UMLog.i(TAG, "Device Model: " + getInfo_Model());
        UMLog.i(TAG, "Android version: " + android.os.Build.VERSION.RELEASE);
    }


    public void config_setPath(String path) {
        configHelper.setPathFileName(path);
    }
    /**
     * The XML version is recorded whenever the file loads, even if setCfg_config then rejects the
     * parsed parameters.
     */
    public boolean config_load(boolean isVerbose) {
        boolean loaded = false;
        if (configHelper.loadingXMLFile(isVerbose)) {
            loaded = setCfg_config(configHelper.getConfigParams());
            xmlVersion = configHelper.getLoadedXmlVersion();
        }
        return loaded;
    }

    /**
     * Idempotent through registered; registers the context receiver for the three audio actions
     * and also the media button receiver.
     */
    public void listener_register() {
        if (true == registered) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        context.registerReceiver(mediaReceiver, filter);
        updateMediaButtonReceiver(true);

        registered = true;
        UMLog.i(TAG, "registered broadcast listener");
    }
	
	

    public void listener_unregister() {
        if (!registered) {
            return;
        }

        context.unregisterReceiver(mediaReceiver);
        updateMediaButtonReceiver(false);

        registered = false;
        UMLog.i(TAG, "un-registered broadcast listener");
    }

    /**
     * Calls the AudioManager media button method by reflection, named after the receiver's class;
     * any reflection failure is logged and swallowed, so registration carries on without it.
     */
    private void updateMediaButtonReceiver(boolean register) {
        if (android.os.Build.VERSION.SDK_INT < 8) {
            return;
        }
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        Exception object = null;
        try {
            Method m = AudioManager.class.getMethod(register ? "registerMediaButtonEventReceiver" : "unregisterMediaButtonEventReceiver",
                    ComponentName.class);
            m.invoke(audioManager, new ComponentName(context, mediaReceiver.getClass()));
        } catch (SecurityException e) {
            object = e;
        } catch (NoSuchMethodException e) {
            object = e;
        } catch (IllegalArgumentException e) {
            object = e;
        } catch (IllegalAccessException e) {
            object = e;
        } catch (InvocationTargetException e) {
            object = e;
        }

        if (object != null) {
            UMLog.w(TAG, (register ? "register" : "unregister") + " media button receiver failed: " + object);
        }
    }

    /**
     * Marks the link connected only while the headset is still attached; otherwise it returns
     * before notifying anyone.
     */
    @Override
    public void cxn_setConnected(ToneType toneType) {
		IDT_Device.emvCancelTransaction = false;
        synchronized (lock) {
            if (!attached) {
                return;
            }

            connected = true;
        }

		// Reader setup and the polling thread happen only when audioDevice is set and the reader
		// type is the one tested here.
		if((audioDevice != null)&&(taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)){
			audioDevice.icc_passthroughOffICC();
			ResDataStruct audioResDataStruct = new ResDataStruct();
			// Reads terminal data at most twice: the second read in the else branch runs only if
			// the first failed or was empty. If both fail, the burst and auto-poll flags keep
			// their previous values.
			int ac = audioDevice.ctls_retrieveTerminalData(audioResDataStruct);
            if((ac == 0) && (audioResDataStruct.resData != null) && (audioResDataStruct.resData.length > 0)){
                // The burst and auto-poll flags come from whether the hex text of the terminal
                // data contains each marker; they decide which polling branch the listener thread
                // takes.
                String strTag = Common.base16Encode(audioResDataStruct.resData);
                if(strTag.contains("FFF70101") == true){
                    IDT_Device.isBurstModeOn = true;
                }
                else{
					IDT_Device.isBurstModeOn = false;
                }
                if(strTag.contains("DF891B0100") == true){
                    IDT_Device.isAutoPollOn = true;
                }
                else{
                    IDT_Device.isAutoPollOn = false;
                }

            }
            else{
                ac = audioDevice.ctls_retrieveTerminalData(audioResDataStruct);
                if((ac == 0) && (audioResDataStruct.resData != null) && (audioResDataStruct.resData.length > 0)){
                    String strTag = Common.base16Encode(audioResDataStruct.resData);
                    if(strTag.contains("FFF70101") == true){
                        IDT_Device.isBurstModeOn = true;
                    }
                    else{
                        IDT_Device.isBurstModeOn = false;
                    }
                    if(strTag.contains("DF891B0100") == true){
                        IDT_Device.isAutoPollOn = true;
                    }
                    else{
                        IDT_Device.isAutoPollOn = false;
                    }

                }

            }
            // get the simple date format object
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

            // get the current date and time
            Date date = new Date();
            String dateNow = dateFormat.format(date);

            // Sends the first eight characters (yyyyMMdd) with one command, then characters 8 to
            // 12 (HHmm) with the other; seconds are not sent.
            audioDevice.device_sendDataCommand("2503", true, dateNow.substring(0,8), audioResDataStruct);
            audioDevice.device_sendDataCommand("2501", true, dateNow.substring(8,12), audioResDataStruct);

            // cardSeated is reset so that a card already in the slot counts as newly seated on the
            // first status poll.
            IDT_Device.cardSeated = false;
            IDT_Device.isCommandRunning = false;

			UMLog.i(TAG, "SDK starts listening card data from reader.");

            // A new listener thread is started when the field is null or its thread has been told
            // to stop. A thread clears the field only while the field still refers to it.
            synchronized (lock) {
                if(listenerThread == null || !listenerThread.running) {
                    listenerThread = new ReaderListenerThread();
                    listenerThread.running = true;
                    listenerThread.start();
                }
            }
		}

        // deviceConnected is posted to the main thread, while emvListener below is told on the
        // calling thread.
        Handler connectHandler = new Handler(Looper.getMainLooper());
        connectHandler.post(new Runnable() {
            @Override
            public final void run() {
                IDT_Device.maxLoopNum = 2;
                receiverListener.deviceConnected();
            }
        });
		IDT_Device.audioUnplugged = false;
		if(IOManager.emvListener != null){
			IDT_Device.maxLoopNum = 2;
			IOManager.emvListener.deviceConnected();
		}
    }

    private volatile ReaderListenerThread listenerThread = null;

    /**
     * Loops until running is cleared. With burst and auto-poll both on it polls the reader for
     * notifications; with only auto-poll on it polls transaction results and ICC card status about
     * once a second.
     */
    private final class ReaderListenerThread extends Thread {
        public volatile boolean running = true;
        @Override
        public final void run() {
            while (running) {
                // Polling is skipped while isCommandRunning is set, so it does not overlap a
                // command issued through audioDevice.
                if((IDT_Device.isBurstModeOn == true) && (IDT_Device.isAutoPollOn == true) && (IDT_Device.isCommandRunning == false)){
                    IDT_Device.isCheckingNotification = true;
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ResDataStruct resDataStruct = new ResDataStruct();
                    TaskManager.TaskStartRet taskRet;

                    IDT_Device.isThreadReading = true;
                    // isThreadReading is true only for the length of this read.
                    taskRet = audioDevice.sendAudioCommand_helper(null, 1, resDataStruct);
                    IDT_Device.isThreadReading = false;

                    if(taskRet == TaskManager.TaskStartRet.SUCCESS){
                        // Accepts responses longer than two bytes, except those of four or more
                        // bytes that begin 02 01 6B 4C, which are dropped.
                        if( ( resDataStruct.resData != null ) && ( resDataStruct.resData.length > 2 ) &&
                                ( !( resDataStruct.resData.length > 3 ) || !( resDataStruct.resData[ 0 ] == 0x02 ) ||
                                        !( resDataStruct.resData[ 1 ] == 0x01 ) ||
                                        !( resDataStruct.resData[ 2 ] == 0x6b ) ||
                                        !( resDataStruct.resData[ 3 ] == 0x4c ) ) ){
                            // A response beginning 03 A3 starts an EMV transaction with the
                            // amount, type, timeout and tags stored in IDT_Device instead of
                            // delivering card data.
                            if( resDataStruct.resData[ 0 ] == 0x03 && resDataStruct.resData[ 1 ] == (byte)0xA3 ) {
                                IDT_Device.readyForCardSwipe = true;
                                IDT_Device.isCheckingNotification = false;
                                audioDevice.emv_startTransaction(IDT_Device.emv_amount, 0.00, IDT_Device.emv_type, IDT_Device.emv_timeout, IDT_Device.emv_tags, false);
                            }
                            else{
                                if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ){
                                    // Mobile failure
                                    if ((resDataStruct.resData.length > 12) && (resDataStruct.resData[10] == 0x02) && (resDataStruct.resData[11] == (byte) 0xA0)) {
                                        receiverListener.timeout(61088);
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                    // Timeout
                                    if ((resDataStruct.resData.length > 12) && (resDataStruct.resData[10] == (byte) 0xEE) && (resDataStruct.resData[11] == (byte) 0xF0)) {
                                        receiverListener.timeout(61168);
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                }

                                // The response is copied before parsing, so Common.processCTLSData
                                // works on its own array.
                                byte[] temp_resData = new byte[resDataStruct.resData.length];
                                System.arraycopy(resDataStruct.resData, 0, temp_resData, 0, resDataStruct.resData.length);

                                IDTMSRData idtmsrData = new IDTMSRData();
                                Common.processCTLSData(temp_resData, idtmsrData);
                                UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(temp_resData));
                                receiverListener.swipeMSRData(idtmsrData);
                            }
                        }
                    }

                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    IDT_Device.isCheckingNotification = false;
                    IDT_Device.readyForCardSwipe = true;
                }
                else{
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // This branch needs burst off and auto-poll on, and only the two reader types
                    // tested next are polled; with 100 and 900 ms sleeps each round takes about a
                    // second.
                    if((IDT_Device.isBurstModeOn == false) && (IDT_Device.isAutoPollOn == true)){

                        if((Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) ||
                           (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V))
                        {
                            try {
                                sleep(900);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // A command started during the sleeps skips this round.
                            if(IDT_Device.isCommandRunning == false){

                                if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
                                    if (IDT_Device.isMonitorCtlsData == true) {
                                        IDTMSRData idtmsrData = new IDTMSRData();
                                        int ac = audioDevice.device_getTransactionResults(idtmsrData);
                                        // Only results whose card data is longer than seven bytes
                                        // are passed on.
                                        if ((ac == 0) && (idtmsrData.cardData != null) && (idtmsrData.cardData.length > 7)) {
                                            receiverListener.swipeMSRData(idtmsrData);
                                        }

                                    }
                                }

                                {
                                    IDT_Device.readyForCardSwipe = true;
                                    // read iccStatus
                                    ICCReaderStatusStruct iccReaderStatusStruct = new ICCReaderStatusStruct();
                                    int ac = audioDevice.icc_getICCReaderStatus(iccReaderStatusStruct);
                                    if (ac == 0) {
                                        if (iccReaderStatusStruct.cardSeated) {
                                            // Edge-triggered: a transaction starts only on the
                                            // change from unseated to seated, and only when
                                            // autoEMV is set; removing the card re-arms it.
                                            if (IDT_Device.cardSeated == false) {
                                                IDT_Device.cardSeated = true;
                                                if (IDT_Device.autoEMV) {
                                                    audioDevice.emv_startTransaction(IDT_Device.emv_amount, 0.00, IDT_Device.emv_type, IDT_Device.emv_timeout, IDT_Device.emv_tags, false);
                                                }
                                            }
                                        } else {
                                            IDT_Device.cardSeated = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            synchronized (lock) {
                if (listenerThread == this) {
                    listenerThread = null;
                }
            }
        }
    }

    @Override
    public void cxn_setDisconnected() {
		IDT_Device.emvCancelTransaction = true;
        synchronized (lock) {
            if(listenerThread != null){
                listenerThread.running = false;
            }
            connected = false;
            ioManager.getTonePlayer().setPlayingTone(null);
            ioManager.stopRecordThread();

	        taskExport.stopTasks();
        }
		
		// receiverListener hears of the disconnect for every reader type except the two tested
		// here; emvListener, when set, always does.
		if((taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) 
			&& (taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)){
			IDT_Device.audioUnplugged = true;
			receiverListener.deviceDisconnected();
		}
		if(IOManager.emvListener != null){
			IOManager.emvListener.deviceDisconnected();
		}
		IDT_Device.readyForCardSwipe = true;
    }

    @Override
    public void readerType_set(ReaderInfo.DEVICE_TYPE type) {
        readerType = type;
    }

    @Override
    public IOManager.RPDResult connect(byte[] data, double timeout, IOManager.ICancel cancel, IOManager.ResponseProcessor processor) {
        if(taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG){
            if(config != null){
                int reverseAudioEvents = config.getReverseAudioEvents();
                if( reverseAudioEvents == 1){
                    return recordPlayDecode(data, timeout, true, true, true, cancel, processor);
                }
            }
        }
        return recordPlayDecode(data, timeout, false, true, true, cancel, processor);
    }

    @Override
    public IOManager.RPDResult sendCommand(byte[] data, double timeout, IOManager.ICancel cancel, IOManager.ResponseProcessor processor) {
        if(taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG){
            if(config != null){
                int reverseAudioEvents = config.getReverseAudioEvents();
                if( reverseAudioEvents == 1){
                    return recordPlayDecode(data, timeout, true, false, true, cancel, processor);
                }
            }
        }
        return recordPlayDecode(data, timeout, false, false, true, cancel, processor);
    }

    @Override
    public IOManager.RPDResult waitResponse(double timeout, IOManager.ICancel cancel, IOManager.ResponseProcessor processor) {
        if(taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG){
            if(config != null){
                int reverseAudioEvents = config.getReverseAudioEvents();
                if( reverseAudioEvents == 1){
                    return recordPlayDecode(null, timeout, true, false, false, cancel, processor);
                }
            }
        }
        return recordPlayDecode(null, timeout, false, false, false, cancel, processor);
    }

    /**
     * Passes the arguments through to IOManager in its own order: data, timeout, cancel,
     * processor, then the three flags.
     */
    protected IOManager.RPDResult recordPlayDecode(byte[] data, double timeout,
            boolean reverseAudioEvents, boolean play, boolean record, IOManager.ICancel cancel, IOManager.ResponseProcessor processor) {
        return ioManager.recordPlayDecode(data, timeout, cancel, processor,
                reverseAudioEvents, play, record);
    }
}
