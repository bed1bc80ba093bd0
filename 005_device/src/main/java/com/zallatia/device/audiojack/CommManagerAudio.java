/*
 * Connects an audio-jack card reader to the SDK. Headset-plug, media-button and becoming-noisy
 * broadcasts track whether a reader is attached, and command traffic goes through IOManager's
 * record/play/decode. Plugging in sets the attached flag and asks the task export to start a
 * connect task. Unplugging clears the attached and connected flags under _actLock and resets the
 * reader type. On connect for the DEVICE_VP3300_AJ reader type, it reads terminal data to set the
 * shared IDT_Device burst and auto-poll flags. It then starts one polling thread that sends card
 * data and seated-card changes to the listener.
 */
package com.zallatia.device.audiojack;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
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
import java.util.Arrays;
import java.util.Locale;

public class CommManagerAudio implements ReaderCommunication {
    private static final String TAG = "SDK::CommManager";
    
    // SDK version - public version
    private static final int SDK_VER_MAJOR = 4;
    private static final int SDK_VER_MINOR = 0;
    
    // ===================================================================================
    // Variables and Objects for the member data.
    private volatile boolean    _state_isListenerRegistered;
    /**
     * Written on the broadcast thread and read from others. cxn_setConnected only marks the reader
     * connected while this is true.
     */
    private volatile boolean    _state_isAttached;
    private volatile boolean    _state_isConnected;
    /**
     * Reset to null on detach and in release().
     */
    private volatile ReaderInfo.DEVICE_TYPE _state_readerType;
    
    private final OnReceiverListener _umrMsg;
    private final Context       _context;
    private final BroadcastReceiver    _listener;
    private final IOManager     _ioManager;
    private final UniMagConfigHelper    _configHelper;
    /**
     * Guards the attached and connected flags together, so a connect cannot mark the reader
     * connected after a detach has cleared attached.
     */
    private final Object _actLock;
    
    /**
     * Null until setCfg_config or config_load supplies a config. While null, getInfo_supportStatus
     * reports UNSUPPORTED.
     */
    private StructConfigParameters _cfg_config;
    private String              _cfg_loadedXmlVersion;      // null: have not loaded XML yet; otherwise last loaded XML version
    private Cursor cursor = null;
    
    private static final String DB_NAME = "IDT_Device"; // database name
    private static final String DB_TABLE = "idt_device_table"; // table name
    private static final String DB_COLUMN = "device_type"; // column name
    
    /**
     * Supplies the current reader type, starts the connect task on attach and stops tasks on
     * disconnect.
     */
    private IDT_Device.TaskExport _taskExport;
    
    /**
     * Static, so every instance shares it. The connect setup and the polling thread send reader
     * commands through it. While it is null, cxn_setConnected skips reader setup and polling but
     * still reports the connection.
     */
    public static IDT_Device audioDevice = null;

    public CommManagerAudio(OnReceiverListener msg, Context context, IDT_Device.TaskExport taskExport) {
        // Only msg and context are checked; taskExport may be null here, but attach, connect and
        // disconnect call through it.
        if(msg == null || context == null) throw new NullPointerException();
        _taskExport = taskExport;
        
        _state_isListenerRegistered = false;
        _state_isAttached = false;
        _state_isConnected = false;
        _state_readerType = null;
        
        _umrMsg = msg;
        _context = context;
        // Common.context is static, so each new instance replaces the context used by Common.
        Common.context = context;
        _listener = new UMListener();
        _ioManager = new IOManager(_umrMsg, context, _taskExport);
        _configHelper = new UniMagConfigHelper(_umrMsg, _context, SDK_VER_MAJOR, SDK_VER_MINOR);
        
        _actLock = new Object();
        _cfg_config = null;
        _cfg_loadedXmlVersion = null;
        
        UMLog.i(TAG, "initialized");
        // Calls into _configHelper for manufacturer and model, so it has to run after the helper
        // is built above.
        log_printAbout();
    }
    
    /**
     *  Destructor of this object, basically release all refs.
     */
    public void release() {
        UMLog.i(TAG, "un-initializing");
        // Clearing the flag ends the polling loop once its current pass and sleeps finish.
        if(listenThread != null){
            listenThread.isRunning = false;
        }
        _ioManager.stopRecordThread();
        if(_ioManager != null)  _ioManager.release();
        
        // Must run before the flag is reset below, because listener_unregister returns at once
        // when the flag is already false.
        listener_unregister();
        UMLog.close();
        
        _state_isListenerRegistered = false;
        _state_isAttached = false;
        _state_isConnected = false;
        _state_readerType = null;
        
        _cfg_config = null;
        _cfg_loadedXmlVersion = null;
    }
    
    // ***************************************************************************
    // *      Class internal subs - Lisnter mgt                                  *
    // ***************************************************************************
    
    public void listener_register() {
        // Returns at once when already registered, so repeated calls register the receiver only
        // once.
        if(_state_isListenerRegistered)  return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        _context.registerReceiver(_listener, filter);
        
        // Also registers the receiver's component for media-button events. Failures there are only
        // logged, and the flag is still set.
        listener_mediaButtonReceiver(true);
        
        _state_isListenerRegistered = true;
        UMLog.i(TAG, "registered broadcast listener");
    }
    
    public void listener_unregister() {
        if(!_state_isListenerRegistered)  return;
        _context.unregisterReceiver(_listener);
        
        listener_mediaButtonReceiver(false);
        
        _state_isListenerRegistered = false;
        UMLog.i(TAG, "un-registered broadcast listener");
    }
    
    private void listener_mediaButtonReceiver(boolean isRegistering) {
        // Both AudioManager methods exist only from API level 8, so older platforms skip this
        // step.
        if (Build.VERSION.SDK_INT >= 8) {
            AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            Exception ex = null;
            try {
                // Looks the method up by name through reflection: registering picks the register
                // variant, otherwise the unregister variant. The component is built from the
                // receiver's class.
                Method regReceiver = AudioManager.class.getMethod(isRegistering ? "registerMediaButtonEventReceiver" : "unregisterMediaButtonEventReceiver",
                        new Class[] { ComponentName.class });
                regReceiver.invoke(am, new ComponentName(_context, _listener.getClass()));
            } catch (SecurityException e) {
                ex = e;
            } catch (NoSuchMethodException e) {
                ex = e;
            } catch (IllegalArgumentException e) {
                ex = e;
            } catch (IllegalAccessException e) {
                ex = e;
            } catch (InvocationTargetException e) {
                ex = e;
            }
            // Any caught exception is only logged as a warning; the caller goes on as if the
            // change succeeded.
            if(ex != null)  UMLog.w(TAG, new StringBuilder().append(isRegistering?"register":"unregister").append(" media button receiver failed: ").append(ex).toString());
        }
    }
    
    // ***************************************************************************
    // *      Class internal subs - Listener BCastRx implementation              *
    // ***************************************************************************

    private class UMListener extends BroadcastReceiver {
        AudioManager am;

        private UMListener() {
            am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                // Media-button broadcasts are ordered, and aborting stops them reaching receivers
                // of lower priority.
                abortBroadcast();
            }
            
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // Sentinel that stands for a missing extra, so an absent state or false_event can
                // be told apart from a real value.
                int invalidValue = -999;
                int plugState = intent.getIntExtra("state", invalidValue);
                int falseEvent = intent.getIntExtra("false_event", invalidValue);
                // The broadcast is handled only when it has no false_event extra; one carrying
                // false_event with any value is ignored. Example: state=1 with no false_event
                // attaches, and state missing counts as detached.
                if (falseEvent == invalidValue) {
                    if (plugState == invalidValue) {
                        UMLog.w(TAG, "headset plug broadcast: failed to determine plug state");
                        processAttachmentStateChange(false);
                    } else if (plugState == 0) { // unplugged(0)
                        processAttachmentStateChange(false);
                    } else { // plugged(1)
                        processAttachmentStateChange(true);
                    }
                }
            }

            // Audio becoming noisy is handled as a detach.
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                processAttachmentStateChange(false);
            }
        }
        
        private void processAttachmentStateChange( boolean isNowAttached) {
            // Repeated broadcasts with an unchanged state do nothing, so the connect task starts
            // once per real plug-in.
            if(_state_isAttached == isNowAttached)  return; // no change
            UMLog.i(TAG, new StringBuilder().append("headset ").append(isNowAttached?"attached":"detached").toString());
            
            if(isNowAttached) {
                // The flag is set before the connect task starts, so cxn_setConnected called from
                // that task sees the reader as attached.
                _state_isAttached = true;
                _ioManager.setAttached(true);
                _taskExport.startConnectTask();
            }
            else {
                _ioManager.setAttached(false);
                // Clears attached and disconnects under one lock. cxn_setDisconnected takes the
                // same lock again, which is allowed because Java monitors are reentrant.
                synchronized(_actLock) {
                    _state_isAttached = false;
                    cxn_setDisconnected();
                }
                readerType_set(null);
            }
        }
    }
    
    // ***************************************************************************
    // *      Class internal subs - readers                                      *
    // ***************************************************************************
            
    @Override
    public boolean getState_isAttached() { return _state_isAttached; }
    
    @Override
    public boolean getState_isConnected() { return _state_isConnected; }
    
    @Override
    public ReaderInfo.DEVICE_TYPE getState_readerType() { return _state_readerType; }
    
    
    @Override
    public String getInfo_SDKVersionString() {
        return SDKVersionInfo.SDK_VER_STRING;
    }
    @Override
    public String getInfo_Manufacturer() { return _configHelper.getManufacture(); }
    
    @Override
    public String getInfo_Model() { return _configHelper.getModel(); }

    @Override
    public ReaderInfo.SupportStatus getInfo_supportStatus(ReaderInfo.DEVICE_TYPE readerType) {
        // A null type gives null, not UNSUPPORTED.
        if(readerType == null)                                                          return null;
        if(_cfg_config == null) {
            UMLog.w(TAG, "get mobile device support status: no config loaded");
            return ReaderInfo.SupportStatus.UNSUPPORTED;
        }
        return _cfg_config.querySupportStatus(readerType);
    }
    
    @Override
    public String getInfo_loadedXmlVersion() { return _cfg_loadedXmlVersion; }
    
    
    @Override
    public OnReceiverListener getIntern_uniMagReaderMsg() { return _umrMsg; }
    
    @Override
    public IOManager getIntern_IOManager() { return _ioManager; }
    
    @Override
    public StructConfigParameters getIntern_StructConfigParameters() { return _cfg_config; }
    
    
    @Override
    public boolean setCfg_config(StructConfigParameters config) {
        UMLog.w("SDK", "setting config: config not set, SDK busy running task");
        
        if(config != null) {
            // Stores the result of config.clone() and gives that same object to IOManager. It
            // clears the loaded XML version, which config_load sets again after this call.
            _cfg_config = config.clone();
            _ioManager.setConfig(_cfg_config);
            _cfg_loadedXmlVersion = null;
            return true;
        }
        return false;
    }
    
    @Override
    public StructConfigParameters getCfg_config() { return _cfg_config; }
    
    
    @Override
    public void log_setEnableVerbose(boolean enable) {
        UMLog.setEnableVerbose(enable);
    }
    
    @Override
    public void log_setEnableSave(boolean enable) {
        if(enable) {
            // Opens a log file with the shared prefix and writes the about lines, so each new log
            // starts with the SDK and device details.
            File dir = Common.getDir_externalOrSandbox(_context);
            UMLog.open(dir, log_getPrefix());
            log_printAbout();
        }
        else    UMLog.close();
        // IOManager's own log saving follows the same switch.
        _ioManager.setSaveLog(enable);
    }
    
    @Override
    public int log_delete() {
        // Returns the number of logs deleted from the app files directory, the SD root (only when
        // storage exists) and IOManager. Example: 2 + 0 + 1 gives 3.
        int appLogs = UMLog.deleteLogs(_context.getFilesDir(), log_getPrefix());
        int storageLogs = 0;
        if(Common.isStorageExist()) {
            storageLogs = UMLog.deleteLogs(new File(Common.getSDRootFilePath()), log_getPrefix());
        }
        int ioLogs = _ioManager.deleteLogs();
        return (appLogs + storageLogs + ioLogs);
    }
    private String log_getPrefix() { return "IDT_Log_Txt_";  }
    
    private void log_printAbout() {
        UMLog.i(TAG, SDKVersionInfo.SDK_VER_STRING);
        UMLog.i(TAG, new StringBuilder().append("Device Manufacturer: ").append(getInfo_Manufacturer()).toString());
        UMLog.i(TAG, new StringBuilder().append("Device Model: ").append(getInfo_Model()).toString());
        UMLog.i(TAG, new StringBuilder().append("Android version: ").append(android.os.Build.VERSION.RELEASE).toString());
    }
    
    // ***************************************************************************
    // *      Class internal subs - Configuration mgt                            *
    // ***************************************************************************
    
    @Override
    public void config_setPath(String path) { _configHelper.setPathFileName(path); }
    @Override
    public boolean config_load(boolean searchOtherPlaces) {
        // On a failed load the current config is kept and false is returned.
        if(_configHelper.loadingXMLFile(searchOtherPlaces)) {
            boolean ret = setCfg_config(_configHelper.getConfigParams());
            // Set after setCfg_config because that call clears the version.
            _cfg_loadedXmlVersion = _configHelper.getLoadedXmlVersion();
            return ret;
        }
        return false;
    }
    

    @Override
    public void cxn_setConnected(final ToneType newTone) {
        synchronized(_actLock) {
            // When detached, nothing below runs: no connected flag, no reader setup and no connect
            // notification.
            if(!_state_isAttached) return; //when not attached all the kinds of transition means nothing
            _state_isConnected = true;
        }
        
        if(audioDevice != null){
            // start reader in correct mode
            if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ){
        	audioDevice.icc_passthroughOffICC();
        	
            	// determine burst mode and auto poll state from the terminal data
            	ResDataStruct respData = new ResDataStruct();
    		int retCode = audioDevice.ctls_retrieveTerminalData(respData);
    		// Each flag is set from whether the hex text of the terminal data contains a fixed
    		// pattern.
    		if (retCode == 0 && respData.resData != null && respData.resData.length>0) {
    		    String str = Common.base16Encode(respData.resData);
    		    if (str.contains("FFF70101")) {
        			IDT_Device.isBurstModeOn = true;
        		} else {
        		    IDT_Device.isBurstModeOn = false;
        		}
    		    if (str.contains("DF891B0100")) {
                        IDT_Device.isAutoPollOn = true;
                    } else {
                        IDT_Device.isAutoPollOn = false;
                    }
    		} else {
    		    // If the first read fails or returns nothing, this sends command "0409" with empty
    		    // data and reads once more. If that read also fails, both flags keep their earlier
    		    // values.
    		    audioDevice.device_sendDataCommand("0409", true, "", respData);
    		    retCode = audioDevice.ctls_retrieveTerminalData(respData);
    		    if (retCode == 0 && respData.resData != null && respData.resData.length>0) {
                            String str = Common.base16Encode(respData.resData);
                            if (str.contains("FFF70101")) {
                        		IDT_Device.isBurstModeOn = true;
                        	} else {
                        	    IDT_Device.isBurstModeOn = false;
                        	}
                            if (str.contains("DF891B0100")) {
                        		IDT_Device.isAutoPollOn = true;
                        	} else {
                        	    IDT_Device.isAutoPollOn = false;
                        	}
    		    }
    		}
            	
    		// Resets the seated state so the polling thread treats a card already in the slot as
    		// newly seated.
    		IDT_Device.cardSeated = false;
    		IDT_Device.isCommandRunning = false;
    		UMLog.i(TAG, "SDK starts listening card data from reader.");
    		// Only one listen thread runs at a time. A second connect does not start another while
    		// one is running.
    		if(listenThread == null || !listenThread.isRunning){
    		    listenThread = new listenForDataOnThread();
    		    listenThread.isRunning = true;
    		    listenThread.start();
    		}
    		
            }
        }
        
        // deviceConnected is posted to the main thread, so listener code runs on the UI looper
        // after this method has returned.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
        	IDT_Device.maxLoopNum = 2;
        	_umrMsg.deviceConnected();
            }
        });
        
        IDT_Device.audioUnplugged = false;
        
        // The EMV listener, unlike _umrMsg, is notified on the calling thread.
        if(IOManager.emvListener != null) {
            IDT_Device.maxLoopNum = 2;
            IOManager.emvListener.deviceConnected();
        }
    }
    
    /**
     * Written by cxn_setConnected and cleared by the polling thread itself when it exits.
     */
    private listenForDataOnThread listenThread = null;
    
    /**
     * Polls about every 100 ms until cxn_setDisconnected clears isRunning. On exit it clears
     * listenThread if it is still the current thread, so the next connect creates a new thread.
     */
    private class listenForDataOnThread extends Thread {
	/**
	 * Volatile, so when another thread clears it the loop stops at its next check.
	 */
	public volatile boolean isRunning = true;
	
	@Override    
	public void run(){
	    while(isRunning){
		//if burst mode is on and not command running, check notification
		if (IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && !IDT_Device.isCommandRunning) {
		    IDT_Device.isCheckingNotification = true;
		    
		    try {
			Thread.sleep(100);
		    }
		    catch (InterruptedException e1) {
			e1.printStackTrace();
		    }
		    
		    ResDataStruct resData = new ResDataStruct();
		    TaskManager.TaskStartRet startRet = TaskManager.TaskStartRet.NO_RESPONSE; // default
        
        		// isThreadReading is set only for the length of the read call.
        		IDT_Device.isThreadReading = true;
        		startRet = audioDevice.sendAudioCommand_helper(null, 1, resData);
        		IDT_Device.isThreadReading = false;
        		
        		// A response is used only on SUCCESS with more than 2 bytes and without the 4-byte
        		// lead 02 01 6B 4C. Example: a 3-byte response always passes, since the exclusion
        		// needs more than 3 bytes.
        		if(startRet == TaskManager.TaskStartRet.SUCCESS && 
        		    resData != null && resData.resData != null && resData.resData.length > 2 &&
        		    !(resData.resData.length > 3 && resData.resData[0] == 0x02 && resData.resData[1] == 0x01 && resData.resData[2] == 0x6B && resData.resData[3] == 0x4C)) {
        		    // A response starting 03 A3 starts an EMV transaction with the stored amount,
        		    // type, timeout and tags instead of being parsed as card data.
        		    if (resData.resData[0] == 3 && resData.resData[1] == (byte) 0xA3) {
        			IDT_Device.readyForCardSwipe = true;
        			IDT_Device.isCheckingNotification = false;
        			audioDevice.emv_startTransaction(IDT_Device.emv_amount, 0, IDT_Device.emv_type, IDT_Device.emv_timeout, IDT_Device.emv_tags, false);
        		    } else {
        			if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
        			    // Responses longer than 12 bytes with bytes 10-11 equal to 02 A0 or EE F0
        			    // are reported as timeout codes 0xEEA0 or 0xEEF0. The continue then skips
        			    // the flag reset at the end of the pass, so isCheckingNotification stays
        			    // true.
        			    if (resData.resData.length > 12 && resData.resData[10] == 0x02 && resData.resData[11] == (byte)0xA0) {
        				_umrMsg.timeout(0xEEA0);
        				try {
        				    Thread.sleep(100);
        				}
        				catch (InterruptedException e) {
        				    e.printStackTrace();
        				}
        				continue;
				    }
        			    if (resData.resData.length > 12 && resData.resData[10] == (byte)0xEE && resData.resData[11] == (byte)0xF0) {
        				_umrMsg.timeout(0xEEF0);
        				try {
        				    Thread.sleep(100);
        				}
        				catch (InterruptedException e) {
        				    e.printStackTrace();
        				}
        				continue;
        			    }
        			}
        			// The parse works on a copy of the response bytes.
        			byte[] data = new byte[resData.resData.length];
        			System.arraycopy(resData.resData, 0, data, 0, resData.resData.length);
        			IDTMSRData card = new IDTMSRData();
        			Common.processCTLSData(data, card);
			
        			UMLog.i("listenForDataOnThread", new StringBuilder().append("got: ").append(Common.getByteArrDesc(data)).toString());
			
        			_umrMsg.swipeMSRData(card);
        		    }
        		}
        		
        		try {
        		    Thread.sleep(100);
        		}
        		catch (InterruptedException e) {
        		    e.printStackTrace();
        		}
        		
		    // Cleared after every full pass, so the flag is true only while a read is in progress.
		    IDT_Device.isCheckingNotification = false;
		    IDT_Device.readyForCardSwipe = true;
        	}
		else {
    			try {
    			    Thread.sleep(100);
    			}
    			catch (InterruptedException e) {
    			    e.printStackTrace();
    			}
    			
    			//if not burst mode, check card seated
    			if (!IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn && (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
    			    try {
    				Thread.sleep(900);
    			    }
    			    catch (InterruptedException e) {
    				e.printStackTrace();
    			    }
    			    if (!IDT_Device.isCommandRunning) {
				if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
				    // Transaction results are sent to the listener only when the call returns 0
				    // and the card data is longer than 7 bytes.
				    if (IDT_Device.isMonitorCtlsData) {
				        IDTMSRData card = new IDTMSRData();
					int ret = audioDevice.device_getTransactionResults(card);
					if (ret == 0 && card.cardData != null && card.cardData.length > 7) { // Auto respond
					    _umrMsg.swipeMSRData(card);
					}
				    }
				}
				IDT_Device.readyForCardSwipe = true;
				ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
        			// If the status call fails, the cardSeated flag is left unchanged.
        			int ret = audioDevice.icc_getICCReaderStatus(iccStatus);
        			if (ret == 0) {
					if (iccStatus.cardSeated) {
					    // card is seated
					    if (!IDT_Device.cardSeated) {
						IDT_Device.cardSeated = true;

						if (IDT_Device.autoEMV) {
						    audioDevice.emv_startTransaction(IDT_Device.emv_amount, 0, IDT_Device.emv_type,
						        IDT_Device.emv_timeout, IDT_Device.emv_tags, false);
						}
					    }
					    IDT_Device.cardSeated = true;
					} else {
					    // card is NOT seated
					    IDT_Device.cardSeated = false;
					}
				    }
				}
			    }
    		}
	    }
	    // Clears the field only if no newer thread has replaced this one, so a thread started by a
	    // later connect is kept.
	    if(listenThread == this) listenThread = null;
	}
    }
    
    @Override
    public void cxn_setDisconnected() {
            // Under the lock, this stops the polling loop, clears connected and the playing tone,
            // and stops the record thread and all tasks.
            synchronized(_actLock) {
                if(listenThread != null){
                    listenThread.isRunning = false;
                }
                _state_isConnected = false;
                _ioManager.getTonePlayer().setPlayingTone(null);
                _ioManager.stopRecordThread();
                _taskExport.stopTasks();
            }
        
        // audioUnplugged and deviceDisconnected apply only to reader types other than
        // DEVICE_UNIPAY_USB and DEVICE_MINISMART_II. The EMV listener below is notified for every
        // type.
        if( _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB && 
    	    _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
    	
            IDT_Device.audioUnplugged = true;
            _umrMsg.deviceDisconnected();
        }
        
        if(IOManager.emvListener != null) {
            IOManager.emvListener.deviceDisconnected();
        }
        
        IDT_Device.readyForCardSwipe = true;
    }
    
    @Override
    public void readerType_set(ReaderInfo.DEVICE_TYPE newType) { _state_readerType = newType; }
    
    @Override
    public IOManager.RPDResult connect(byte[] cmdString, double waitLen, IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc) {
        // Recording starts after playback only for DEVICE_UNIMAG with reverse audio events set to
        // 1. connect plays the command and maximizes volume after it.
        if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && _cfg_config != null && _cfg_config.getReverseAudioEvents()==1)
            return recordPlayDecode(cmdString, waitLen, true, true, true, cancelHandle, respProc);
        else
            return recordPlayDecode(cmdString, waitLen, false, true, true, cancelHandle, respProc);
    }
    @Override
    public IOManager.RPDResult sendCommand(byte[] cmdString, double waitLen, IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc) {
        // Same choice as connect, but without maximizing volume after play.
        if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && _cfg_config != null && _cfg_config.getReverseAudioEvents()==1)
            return recordPlayDecode(cmdString, waitLen, true, false, true, cancelHandle, respProc);
        else
            return recordPlayDecode(cmdString, waitLen, false, false, true, cancelHandle, respProc);
    }
    @Override
    public IOManager.RPDResult waitResponse(double waitLen, IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc) {
        // Sends nothing and plays nothing; it only records and decodes until the wait ends or
        // respProc accepts a response.
        if(_taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && _cfg_config != null && _cfg_config.getReverseAudioEvents()==1)
            return recordPlayDecode(null, waitLen, true, false, false, cancelHandle, respProc);
        else
            return recordPlayDecode(null, waitLen, false, false, false, cancelHandle, respProc);
    }
    
    /**
     * Times the IOManager call and logs its status with at most two responses. Example log:
     * "SUCCESS after 0.250s. Read ...".
     */
    protected IOManager.RPDResult recordPlayDecode(byte[] cmdString, double waitLen, boolean recordAfterPlay, boolean maximizeVolumeAfterPlay, boolean withPlay,  IOManager.ICancel cancelHandle, IOManager.ResponseProcessor respProc) {
        long tStart = System.currentTimeMillis();
        IOManager.RPDResult result = _ioManager.recordPlayDecode(cmdString, waitLen, cancelHandle, respProc, recordAfterPlay, maximizeVolumeAfterPlay, withPlay);
        long tEnd = System.currentTimeMillis();
        String respDesc = "";
        if (result.data != null) {
            if (result.data.size() > 0)
                respDesc = new StringBuilder().append("Read ").append(Common.getByteArrDesc(result.data.get(0))).toString();
            // The second response is logged only when it differs from the first.
            if (result.data.size() > 1 && !Arrays.equals(result.data.get(0), result.data.get(1))) // have 2 and not equal
                respDesc = new StringBuilder().append(respDesc).append(" ").append(Common.getByteArrDesc(result.data.get(1))).toString();
        }
        // A null status is logged as "null" instead of throwing.
        UMLog.i("RPD", String.format(Locale.US, "%s after %.3fs. %s", result.status==null ? "null" : result.status.name(), (tEnd-tStart)/1000d, respDesc));
        return result;
    }
}
