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

/**
 * Audio-jack link to the reader: tracks attach and connect state from system broadcasts, owns the
 * IO manager and config helper, and routes connect, sendCommand and waitResponse through
 * recordPlayDecode.
 */
public class CommManagerAudio implements ReaderCommunication
{
	private static final String TAG="SDK::CommManager";
	/**
	 * These numbers go to UniMagConfigHelper and are separate from SDK_VER_STRING.
	 */
	private static final int SDK_VER_MAJOR=4;
	private static final int SDK_VER_MINOR=0;

	// -------------------------------------------------
	// audio broadcasts
	
	private final Context _context;
	/** whether the broadcast listener is registered */
	private volatile boolean _state_isListenerRegistered;
	/** volatile: _state_isConnected is modified within audio or IO thread */
	private volatile boolean _state_isConnected;
	/** current broadcast event from host says it's attached? volatile: modified within BroadcastReceiver and IO thread */
	private volatile boolean _state_isAttached;
	/** used for locking the attached/connected state changes */
	private final Object _actLock;
	/** receives headset plug, media button and becoming-noisy broadcasts */
	private final BroadcastReceiver _listener;

	// -------------------------------------------------
	// others
	
	/** indirectly called in broadcast, audio, and IO threads */
	private final OnReceiverListener _umrMsg;
	/** config of this class; _ioManager keeps the same copy */
	private StructConfigParameters _cfg_config;
	/** XML version information specified in the XML file */
	private String _cfg_loadedXmlVersion;
	private Cursor cursor=null;
	private static final String DB_NAME="IDT_Device";
	private static final String DB_TABLE="idt_device_table";
	private static final String DB_COLUMN="device_type";
	/** set via readerType_set. volatile: read elsewhere */
	private volatile ReaderInfo.DEVICE_TYPE _state_readerType;
	private final UniMagConfigHelper _configHelper;
	private final IOManager _ioManager;
	
	private IDT_Device.TaskExport _taskExport;
	
	/**
	 * Static and shared by all instances; cxn_setConnected queries the reader and starts the
	 * listen thread only when this is non-null.
	 */
	public static IDT_Device audioDevice=null;
	/** audio jack listen thread */
    private listenForDataOnThread listenThread=null;

	/** umMsg, cxt not null. */
	public CommManagerAudio(final OnReceiverListener umrMsg, final Context cxt, final IDT_Device.TaskExport taskExport)
	{
		// fail-fast
		if(umrMsg==null || cxt==null)
			throw new NullPointerException();
		
		_taskExport = taskExport;
		_state_isListenerRegistered=false;
		_state_isAttached=false;
		_state_isConnected=false;
		_state_readerType=null;
		
		_umrMsg = umrMsg;
		_context = cxt;
		// Common.context is static, so the most recently constructed instance's context is the one
		// used.
		Common.context=cxt;
		_listener = new UMListener();
		// _umrMsg must be assigned before this line because the IO manager and the config helper
		// both receive it.
		_ioManager = new IOManager(_umrMsg, cxt, _taskExport);
		_configHelper = new UniMagConfigHelper(_umrMsg, _context, SDK_VER_MAJOR, SDK_VER_MINOR);
		_actLock=new Object();
		_cfg_config=null;
		_cfg_loadedXmlVersion=null;

		UMLog.i(TAG, "initialized");

		// Reads manufacturer and model from _configHelper, so this call must stay after the helper
		// is built.
		log_printAbout();
	}

	/** un-register: audio receivers, log system.
	 * audio resources: record thread stop, IO manager release.
	 * variables: set initial state like when ctor end. */
	public void release()
	{
		UMLog.i(TAG, "un-initializing");
		// The record thread is stopped before the IO manager is released.
		_ioManager.stopRecordThread();
		if(listenThread!=null){
			listenThread.isRunning=false;
		}

		if(_ioManager!=null){ _ioManager.release(); }
		listener_unregister();
		// UMLog is static, so this closes the log for every user of it.
		UMLog.close();
		
		_state_isListenerRegistered=false;
		_state_isAttached=false;
		_state_isConnected=false;
		_state_readerType=null;
		_cfg_config=null;
		_cfg_loadedXmlVersion=null;
	}

	// ------------------------------------------------
	// audio broadcast listening

	/** register internal audio broadcast listener. needed to detect plug/unplug events. */
	public void listener_register()
	{
		// Repeated calls do nothing, so the receiver is registered at most once per instance.
		if(_state_isListenerRegistered)
			return;

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.HEADSET_PLUG");
		filter.addAction("android.intent.action.MEDIA_BUTTON");
		filter.addAction("android.media.AUDIO_BECOMING_NOISY");
		
		_context.registerReceiver(_listener, filter);
		listener_mediaButtonReceiver(true);

		_state_isListenerRegistered=true;

		UMLog.i(TAG, "registered broadcast listener");
	}
	/** unregister internal audio broadcast listener. called when release() */
	public void listener_unregister()
	{
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so this flag check guards it.
		if(!_state_isListenerRegistered)
			return;
		
		_context.unregisterReceiver(_listener);
		listener_mediaButtonReceiver(false);

		_state_isListenerRegistered=false;

		UMLog.i(TAG, "un-registered broadcast listener");
	}
	/** Register or unregister media button receiver via reflection.
	 * Failures are only logged. */
	@SuppressWarnings("deprecation")
	private void listener_mediaButtonReceiver(boolean isRegistering)
	{
		// The media button methods on AudioManager do not exist below API level 8.
		if (Build.VERSION.SDK_INT < 8) return;

		AudioManager am = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);

		Exception ex = null;
		Method regReceiver;
		try
		{
			// The method is looked up by name, so a missing method ends in a logged
			// NoSuchMethodException rather than a crash.
			regReceiver = AudioManager.class.getMethod(
				isRegistering ? "registerMediaButtonEventReceiver" : "unregisterMediaButtonEventReceiver",
				ComponentName.class);
			regReceiver.invoke(am, new ComponentName(_context, _listener.getClass()));
		}
		catch (SecurityException e) { ex = e; }
		catch (NoSuchMethodException e) { ex = e; }
		catch (IllegalArgumentException e) { ex = e; }
		catch (IllegalAccessException e) { ex = e; }
		catch (InvocationTargetException e) { ex = e; }
		// A failure here only logs; the registration flag is still updated by the caller.
		if (ex != null)
		{
			UMLog.w(TAG, (isRegistering ? "register" : "unregister") +
					" media button receiver failed: " + ex);
		}
	}

	private class UMListener extends BroadcastReceiver
	{
		AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);

		public void onReceive(Context context, Intent intent)
        {
        	String act_string = intent.getAction();

        	// Only stops lower-priority receivers from getting the media button event; no state
        	// changes.
        	if( act_string.equals(Intent.ACTION_MEDIA_BUTTON) ){ this.abortBroadcast(); }
        	if( act_string.equals(Intent.ACTION_HEADSET_PLUG) )
        	{
	        	// -999 separates a missing extra from a real state of 0, which means unplugged.
	        	int invalidValue=-999;
	        	int iPlugState=intent.getIntExtra("state", invalidValue);
	        	// events flagged as false_event are ignored
	        	int iFalseEvent=intent.getIntExtra("false_event", invalidValue);
	        	
	        	// An event carrying a false_event extra is ignored whatever its value, including
	        	// 0.
	        	if(iFalseEvent==invalidValue)
	        	{
		        	// A plug broadcast with no state extra is treated as a detach.
		        	if(iPlugState==invalidValue)
		        	{
		        		UMLog.w(TAG,"headset plug broadcast: failed to determine plug state");
		        		processAttachmentStateChange(false);
		        	}
		        	else
		        	{
		        		// Any nonzero state, for example 1, counts as attached.
		        		if(iPlugState==0) processAttachmentStateChange(false);
		        		else processAttachmentStateChange(true);
		        	}
	        	}
        	}
        	// Becoming-noisy always counts as a detach; it never produces an attach.
        	if(act_string.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        	{
        		processAttachmentStateChange(false);
        	}
        }
		/** sync boolean _isAttached with plug/unplug events and start connecting or disconnect when it changes.
		 */
		private void processAttachmentStateChange(boolean newIsAttached)
		{
			// Duplicate events are dropped, so the connect task starts only on a
			// detached-to-attached change.
			if(_state_isAttached==newIsAttached) return;

			UMLog.i(TAG,"headset "+(newIsAttached?"attached":"detached"));
			if(newIsAttached)
			{
				// Attach sets the flag without _actLock. Detach clears it under the lock together
				// with cxn_setDisconnected, so cxn_setConnected, which checks the flag under the
				// same lock, cannot mark the reader connected once a detach has run.
				_state_isAttached=true;
				_ioManager.setAttached(true);
				_taskExport.startConnectTask();
			}
			else
			{
				_ioManager.setAttached(false);
				synchronized(_actLock)
				{
					_state_isAttached=false;
					cxn_setDisconnected();
				}

				// Runs after the lock is released.
				readerType_set(null); //let Autoconfig know we have detached
			}
		}
    }
    
	// ------------------------------------------------
	// get

	public boolean getState_isAttached() { return _state_isAttached; }
	public boolean getState_isConnected() { return _state_isConnected; }
	public ReaderInfo.DEVICE_TYPE getState_readerType() { return _state_readerType; }

	//public Version info
	public String getInfo_SDKVersionString(){ return SDKVersionInfo.SDK_VER_STRING; }

	public String getInfo_Manufacturer(){ return _configHelper.getManufacture(); }
	public String getInfo_Model(){ return _configHelper.getModel(); }
	/** query current mobile device support status.
	 * return null if deviceType is null, UNSUPPORTED if no config is loaded */
	public ReaderInfo.SupportStatus getInfo_supportStatus(final ReaderInfo.DEVICE_TYPE deviceType)
	{
		if(deviceType==null) return null;

		if(_cfg_config==null)
		{
			UMLog.w(TAG,"get mobile device support status: no config loaded");
			return ReaderInfo.SupportStatus.UNSUPPORTED;
		}

		return _cfg_config.querySupportStatus(deviceType);
	}
	/** version info directly from the loaded XML file */
	public String getInfo_loadedXmlVersion() { return _cfg_loadedXmlVersion; }

	public OnReceiverListener getIntern_uniMagReaderMsg() { return _umrMsg; }
	public IOManager getIntern_IOManager() { return _ioManager; }
	public StructConfigParameters getIntern_StructConfigParameters()
	{
		return _cfg_config;
	}


	/** clone the config for this class and the IO manager */
	public boolean setCfg_config(final StructConfigParameters c)
	{
		UMLog.w("SDK", "setting config: config not set, SDK busy running task");
		if(c!=null)
		{
			// clone config param for the class
			_cfg_config=c.clone();

			// clone config param for the reader
			_ioManager.setConfig(_cfg_config);
			
			// Cleared on every set; config_load writes the version after calling this, so callers
			// who set a config directly see null.
			_cfg_loadedXmlVersion=null;

			return true;
		}
		else{ return false; }
	}
	
	public StructConfigParameters getCfg_config(){ return _cfg_config; }

	// ------------------------------------
	// log

	/** direct setEnableVerbose */
	public void log_setEnableVerbose(boolean enable)
	{
		UMLog.setEnableVerbose(enable);
	}
	/** 1. boolean to UMLog
	 * 2. boolean to IOManager
	 * When false, no need delete the files now. delete files directly use log_delete()
	 */
	public void log_setEnableSave(boolean enable)
	{
		if(enable)
		{
			File dir=Common.getDir_externalOrSandbox(_context);
			UMLog.open(dir, log_getPrefix());
			// print again, already done at ctor
			log_printAbout();
		}
		else{ UMLog.close(); }

		// The IO manager follows the same flag whether or not the log file opened.
		_ioManager.setSaveLog(enable);
	}

	/** return how many logs deleted */
	public int log_delete()
	{
		// Deleted log files are counted from the files dir, from the SD root when storage exists,
		// and from the IO manager's own logs.
		int ta=UMLog.deleteLogs(_context.getFilesDir(), log_getPrefix());
		int ts=0;
		if(Common.isStorageExist()){ ts = UMLog.deleteLogs(new File(Common.getSDRootFilePath()), log_getPrefix()); }
		int w=_ioManager.deleteLogs();
		return ta+ts+w;
	}
	/**
	 * Used by both open and delete, so deleting finds exactly the files that logging created.
	 */
	private String log_getPrefix() { return "IDT_Log_Txt_"; }

	/** print SDK version, device manufacturer, model and Android version. */
	private void log_printAbout()
	{
		UMLog.i(TAG, SDKVersionInfo.SDK_VER_STRING);
		UMLog.i(TAG, "Device Manufacturer: "+getInfo_Manufacturer());
		UMLog.i(TAG, "Device Model: "+getInfo_Model());
		UMLog.i(TAG, "Android version: "+Build.VERSION.RELEASE);
	}

	// -----------------------------------
	// config

	/** set the path and file name of the XML config file. */
	public void config_setPath(String pathFileName)
	{

		_configHelper.setPathFileName(pathFileName);
	}

	/** load xml from the path set by config_setPath.
	 * fullMemorySearch is passed on to the config helper. */
	public boolean config_load(boolean fullMemorySearch)
	{
		if(_configHelper.loadingXMLFile(fullMemorySearch))
		{
			// setCfg_config resets _cfg_loadedXmlVersion, so the version must be read after this
			// call. A null config still records the version but returns false.
			boolean issueTwoCannotLoadConfig=setCfg_config(_configHelper.getConfigParams());
			_cfg_loadedXmlVersion = _configHelper.getLoadedXmlVersion();
			return issueTwoCannotLoadConfig;
		}
		else { return false; }
	}
	
	// -----------------------------------
	// connect, disconnect
	
	/** onConnected */
	public void cxn_setConnected(ToneType newTone)
	{
		// A connect that arrives after a detach is dropped, and neither flag changes.
		synchronized(_actLock) { if(!_state_isAttached) return; _state_isConnected=true; }
		if(audioDevice!=null&&_taskExport.getReaderType()==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ){
			audioDevice.icc_passthroughOffICC(); //turn passthrough off
			ResDataStruct respData = new ResDataStruct();
			int r=audioDevice.ctls_retrieveTerminalData(respData);
			// Both flags come from substring matches on the hex text of the terminal data. For
			// example, text containing FFF70101 turns burst mode on, and text without it turns
			// burst mode off.
			if(r == 0 && respData.resData!=null && respData.resData.length>0) {
				//burst mode flag from terminal data
				String str = Common.base16Encode(respData.resData);
				if(str.contains("FFF70101")){
    				IDT_Device.isBurstModeOn=true;
    			}else{
    				IDT_Device.isBurstModeOn=false;
    			}
    			//auto poll flag from terminal data
    			if(str.contains("DF891B0100")){
    				IDT_Device.isAutoPollOn=true;
    			}else{
    				IDT_Device.isAutoPollOn=false;
    			}
    		}else{
    			// On a failed or empty first read, command 0409 is sent and the data is read once
    			// more; if that read also fails, both flags keep their previous values.
    			audioDevice.device_sendDataCommand("0409", true, "", respData);
    			r=audioDevice.ctls_retrieveTerminalData(respData);
    			if(r == 0 && respData.resData!=null && respData.resData.length>0) {
    				//burst mode flag from terminal data
    				String str = Common.base16Encode(respData.resData);
    				if(str.contains("FFF70101")){
        				IDT_Device.isBurstModeOn=true;
        			}else{
        				IDT_Device.isBurstModeOn=false;
        			}
        			//auto poll flag from terminal data
        			if(str.contains("DF891B0100")){
        				IDT_Device.isAutoPollOn=true;
        			}else{
        				IDT_Device.isAutoPollOn=false;
        			}
    			}
    		}
			// Reset before the listen thread starts so it begins with no card seated and no
			// command running.
			IDT_Device.cardSeated=false;
			IDT_Device.isCommandRunning=false;
			//start thread to handle card data fetch between commands
			UMLog.i(TAG, "SDK starts listening card data from reader.");
        	// A new thread starts when there is none or the previous one has been told to stop.
        	if(listenThread==null || !listenThread.isRunning)
            {
        		listenThread=new listenForDataOnThread();
        		listenThread.isRunning=true;
        		listenThread.start();
            }
		}
		
		// deviceConnected is posted to the main thread, but emvListener below is called on this
		// thread, so it can fire first.
		final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable()
        {
          public void run()
          {
        	  IDT_Device.maxLoopNum=2;
        	  _umrMsg.deviceConnected();
          }
        });
        
        //connected event
        IDT_Device.audioUnplugged=false;
        if(IOManager.emvListener!=null) {
        	IDT_Device.maxLoopNum=2;
        	IOManager.emvListener.deviceConnected();
		}
	}
	/** polls the reader for card data; exits when isRunning is cleared on disconnect */
	private class listenForDataOnThread extends Thread
    {
        public volatile boolean isRunning=true;

        public void run()
        {
            while(isRunning)
            {
            	// Polls only when burst mode and auto poll are both on and no command is running.
            	// Each pass sleeps 100 ms before and 100 ms after, so it polls about every 200 ms.
            	if(IDT_Device.isBurstModeOn==true && IDT_Device.isAutoPollOn==true && IDT_Device.isCommandRunning==false) {
            		IDT_Device.isCheckingNotification=true;
	            	//will try every 0.1 secs
	            	try {
	    				Thread.sleep(100);
	    					} catch (InterruptedException e) {
	    					e.printStackTrace();
            		}
            		ResDataStruct resData = new ResDataStruct();
            		TaskManager.TaskStartRet r = TaskManager.TaskStartRet.NO_RESPONSE;
                    r=CommManagerAudio.audioDevice.sendAudioCommand_helper(null, 1, resData);
                    // Only responses longer than 2 bytes count, and a response starting with the
                    // four bytes checked here is treated as no data.
                    if(r==TaskManager.TaskStartRet.SUCCESS && resData!=null && resData.resData!=null 
                    		&& resData.resData.length>2
                    		&& !(resData.resData.length>3 && resData.resData[0]==0x02
                    			 && resData.resData[1]==0x01
                    			 && resData.resData[2]==0x6B
                    			 && resData.resData[3]==0x4C)) {
                    	// A response starting 03 A3 starts an EMV transaction with the stored emv_
                    	// parameters; any other response goes through Common.processCTLSData and
                    	// then to swipeMSRData.
                    	if(resData.resData[0]==0x03 && resData.resData[1]==(byte)0xA3){
                    		//start EMV transaction on this notification
                    		IDT_Device.readyForCardSwipe=true;
                    		IDT_Device.isCheckingNotification=false;
	                		CommManagerAudio.audioDevice.emv_startTransaction(IDT_Device.emv_amount, 0.00,
                                    IDT_Device.emv_type, IDT_Device.emv_timeout, IDT_Device.emv_tags, false);
                    	}else{
                    		byte[] data=new byte[resData.resData.length];
		                    System.arraycopy(resData.resData, 0, data, 0, resData.resData.length);
                    		IDTMSRData card = new IDTMSRData();
		                    Common.processCTLSData(data, card);
		                    UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(data));
		                    _umrMsg.swipeMSRData(card);
                    	}
                    }
                    try {
	    				Thread.sleep(100);
	    					} catch (InterruptedException e) {
	    					e.printStackTrace();
            		}
                    // Both flags are reset after every poll, whatever the result.
                    IDT_Device.isCheckingNotification=false;
                    IDT_Device.readyForCardSwipe=true;
            	}else{
            		try {
	    				Thread.sleep(100);
	    					} catch (InterruptedException e) {
	    					e.printStackTrace();
            		}
            		// With auto poll on but burst mode off, only these two reader types are
            		// checked. Each pass takes about 1 s (100 ms plus 900 ms).
            		if(IDT_Device.isBurstModeOn==false && IDT_Device.isAutoPollOn==true &&
        					(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ 
        					|| Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)){
	            		try {
	        				Thread.sleep(900);
	        					} catch (InterruptedException e) {
	        					e.printStackTrace();
	                		}
	            		// Skipped if a command started during the 900 ms sleep.
	            		if(IDT_Device.isCommandRunning==false){
	            			if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
	            					&&IDT_Device.isMonitorCtlsData){
		                		IDTMSRData card = new IDTMSRData();
		                		int ret = audioDevice.device_getTransactionResults(card);
		                		// Card data must be longer than 7 bytes to be reported.
		                		if(ret==0 && card.cardData!=null && card.cardData.length>7){
		    	                	_umrMsg.swipeMSRData(card);
		    	                }
	                		}
	            			IDT_Device.readyForCardSwipe=true;
			            	ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
			            	int ret = audioDevice.icc_getICCReaderStatus(iccStatus);
			                // A nonzero status leaves cardSeated as it was.
			                if(ret==0){
			                	if(iccStatus.cardSeated){
			                		// Auto EMV starts only when the card goes from not seated to
			                		// seated; a card that stays seated does not restart it.
			                		if(!IDT_Device.cardSeated){
			                			IDT_Device.cardSeated=true;
			                			//autoEMV, do AutoTransaction
			    		                if(IDT_Device.autoEMV){
			    		                    CommManagerAudio.audioDevice.emv_startTransaction(IDT_Device.emv_amount, 0.00,
			                                        IDT_Device.emv_type, IDT_Device.emv_timeout, IDT_Device.emv_tags, false);
			    		                }
			                		}
			                		IDT_Device.cardSeated=true;
			                	}else{
			                		IDT_Device.cardSeated=false;
			                	}
			                }
	            		}
        			}
            	}
            }
            //releasing thread object
            if(listenThread==this){
            	listenThread=null;
            }
        }
    }

	public void cxn_setDisconnected()
	{
		// Thread stop, flag clear, and stopping tone, recording and tasks all happen under
		// _actLock; the listener callbacks below run outside it.
		synchronized(_actLock)
		{
			//stop the listen thread when SDK is disconnected
			if(listenThread!=null){
				listenThread.isRunning=false;
			}
			_state_isConnected=false;
			// stop tone playback and recording
			_ioManager.getTonePlayer().setPlayingTone(null);
			_ioManager.stopRecordThread();
			_taskExport.stopTasks();
		}
		// For UNIPAY_USB and MINISMART_II, audioUnplugged and deviceDisconnected are skipped;
		// emvListener is still notified.
		if (_taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB &&
                _taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II){
				IDT_Device.audioUnplugged=true;
				_umrMsg.deviceDisconnected();
        }
        if(IOManager.emvListener!=null) {
        	IOManager.emvListener.deviceDisconnected();
        }
        IDT_Device.readyForCardSwipe=true;
	}

	/** public method: set current reader type */
	public void readerType_set(ReaderInfo.DEVICE_TYPE deviceType)
	{
		_state_readerType = deviceType;
	}

	
	// --------------------------------
	// primitives
		
	@Override
	public IOManager.RPDResult connect(
			byte[] cmdString,
			double waitLen,
			IOManager.ICancel cancelHandle,
			IOManager.ResponseProcessor respProc) {
				
        // Reversed audio events apply only to UNIMAG with a loaded config whose value is 1; that
        // sets recordAfterPlay. connect is the only caller that passes startVolume true.
        if( _taskExport.getReaderType()  == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && _cfg_config!=null && _cfg_config.getReverseAudioEvents()==1 )
            return recordPlayDecode(cmdString, waitLen, true, true, true, cancelHandle, respProc);
        else
            return recordPlayDecode(cmdString, waitLen, false, true, true, cancelHandle, respProc);
    }

    @Override
    public IOManager.RPDResult sendCommand(
            byte[] cmdString,
            double waitLen,
            IOManager.ICancel cancelHandle,
            IOManager.ResponseProcessor respProc) {

        if( _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && _cfg_config!=null && _cfg_config.getReverseAudioEvents()==1 )
            return recordPlayDecode(cmdString, waitLen, true, false, true, cancelHandle, respProc);
        else
            return recordPlayDecode(cmdString, waitLen, false, false, true, cancelHandle, respProc);

    }

    @Override
    public IOManager.RPDResult waitResponse(double waitLen, IOManager.ICancel cancelHandle,
                                            IOManager.ResponseProcessor respProc) {
        // No command is played (null, playSample false); this only records and decodes for
        // waitLen.
        if( _taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG && _cfg_config!=null && _cfg_config.getReverseAudioEvents()==1 )
            return recordPlayDecode(null, waitLen, true, false, false, cancelHandle, respProc);
        else
            return recordPlayDecode(null, waitLen, false, false, false, cancelHandle, respProc);
    }

	//=========
	// play-record-decode combined

	/**
	 * Runs the IO manager's record-play-decode and logs the result status, duration and response.
	 *
	 * @param cmdString       command bytes to play, or null for none
	 * @param timeOut         wait length in seconds
	 * @param recordAfterPlay passed on to the IO manager
	 * @param startVolume     passed on to the IO manager (maximize volume after play)
	 * @param playSample      passed on to the IO manager (play the command)
	 * @param cb              cancel handle
	 * @param respProc        response processor that decodes the data
	 */
	protected IOManager.RPDResult recordPlayDecode(
                byte[] cmdString, double timeOut, boolean recordAfterPlay, boolean startVolume, boolean playSample,
			IOManager.ICancel cb, IOManager.ResponseProcessor respProc)
	{
		long tStart=System.currentTimeMillis();		
		IOManager.RPDResult r=_ioManager.recordPlayDecode(cmdString, timeOut, cb, respProc, recordAfterPlay, startVolume, playSample);
		long tEnd=System.currentTimeMillis();
		
		String respDesc="";
		// The second buffer is logged only when it differs from the first, so two identical
		// buffers appear once.
		if(r.data!=null)
		{
			respDesc = "Read "+Common.getByteArrDesc(r.data.get(0));
			if(r.data.size()>1 && !Arrays.equals(r.data.get(0), r.data.get(1)))
				respDesc+=(" "+Common.getByteArrDesc(r.data.get(1)));
		}
		// Locale.US fixes the decimal point; for example, 1234 ms prints as 1.234s.
		UMLog.i("RPD", String.format(Locale.US,"%s after %.3fs. %s", r.status.name(), (tEnd-tStart)/1000.0, respDesc));
		
		return r;
	}
}
