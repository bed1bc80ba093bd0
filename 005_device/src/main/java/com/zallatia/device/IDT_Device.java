package com.zallatia.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.BluetoothLEController;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IDT_Device {
	private Handler handler = new Handler();
	/**
	 * Only IDT_Device can create this, through the private constructor. setReaderType writes the
	 * static connectedDevice, so it changes the reader type seen by every instance.
	 */
	public class TaskExport { //provides external access to elements in the device class

		private boolean allowSwitchReaders = true;

		private TaskExport(){
		}

		public ReaderInfo.DEVICE_TYPE getReaderType(){
			return connectedDevice;
		}
		public void setReaderType(ReaderInfo.DEVICE_TYPE type){
			// The reader type is only changed while switching readers is allowed
			if( allowSwitchReaders) {
				connectedDevice = type;
				Common.setDeviceType(type);
			}
		}
		public boolean isAllowSwitchReaders() {
			return allowSwitchReaders;
		}
		public void setAllowSwitchReaders(boolean allowSwitchReaders) {
			this.allowSwitchReaders = allowSwitchReaders;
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
	private static IDTechUsbHid _usb = null;
	private IDTechRS232 _com = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;

	//interface listening objects
	private OnReceiverListener m_recListener;
	private OnReceiverListenerPIN m_recListenerPIN;
	private OnReceiverListenerGen2 m_recListenerGen2;
	private OnReceiverListenerPINRequest m_recListenerPINRequest;
	private USBBypassListener bypassListener;


	//Used for automatic firmware updating tool
	private FirmwareUpdateTool _fwTool;
	private byte transactionInterface  = 4;
	private boolean executingUniPayEMV = false;
	private boolean encryptedUniPay = false;
	private Map<String,byte[]> encryptedTags = null;
	private Map<String,byte[]> maskedTags = null;

	//holds the message interface object for communication
	private UsbCallback _usbMsg = null;
	private ComCallback _comMsg = null;
	private BluetoothCallback _btMsg = null;

	//android context
	public static Context context;

	//interface to provide interface between device and external processes
	private TaskExport _taskExport;

	/**
	 * Activate Transaction
	 * true -- perform all proper steps to activate device
	 * false -- will not perform any action to activate
	 */
	private boolean activateTransaction = false;
	
	/**
	 * Set ICC Transaction TimeOut
	 * true -- perform all proper steps to set Transaction TimeOut
	 * false -- will not perform any action
	 */
	private boolean setICCTransactionTimeOut = false;
	
	
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	private static boolean cancelPINEntry = false;
	private IDTMSRData cardData;
	private Map<String,String> emvTags;
	private Map<String,String> emvTags_NoOtherAmt;
	public static int maxLoopNum = 1;
	static boolean _allowFallback = true;
	static boolean _forceOnline = false;
	static int _timeout = 0;

	//Set when the platform supports USB
	private boolean addUsbSupported = false;

	private boolean runEMVTransaction = false;
	private boolean runLEDControl = false;
	private boolean readyForNextCommand = true;

	//Used for burst control for decoding.
	public static boolean isBurstModeOn = false;
	//Used for auto-polling for auto-swipe.
	public static boolean isAutoPollOn = false;
		//Used to monitor Contactless Transaction data
	public static boolean isMonitorCtlsData = false;
	//Used for passthrough mode.
	public static boolean isPassthroughModeOn = false;
	//Used to enable unsolicited message.
	public static boolean isNotificationOn = true;
	//Used to control multiple APDU command
	public static boolean isCommandRunning = false;
	//Used to monitor thread timeout.
	public static boolean isThreadReading = false;
	//Used to monitor thread.
	public static boolean isCheckingNotification = false;
	//use for sure emv bypass is completed and no notification will return.
	public static boolean _bypassCompletion = false;

	public static boolean isEMV_Terminate_TTK = false;

	  //Timeout in seconds for loading EMV tags for EMV transactions
	private int timeout = 30;

	/**
	 * Used for control AudioDevice listener
	 */
	public static boolean audioUnplugged = false;

	public static int bleRetryCount = 3;
	public static android.bluetooth.BluetoothDevice bleDevice = null;
	public static IDTechBluetoothLE mService = null;

	public static boolean readyForCardSwipe = true;

	public static byte[] firmware_version_ttk=null;

	private boolean isDeviceTransaction = false;
	public static double emv_amount = 1.00;
	public static double emv_amtOther = 0;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	public static boolean autoEMV = true;
	public static boolean cardSeated = false;
	private byte fromOtherTransaction = 0;
	
	/**
	 * BLE connection and bypass state
	 */
	public static boolean btleFirstConnect = false;
	public static boolean btleFirstBypass = false;
	public static boolean btleReConnect = false;
	public static boolean isTransactionRead = false;
	public static int connectTimes = 0;
	public static boolean _isFastEMV = false;
	public static boolean isVP6300 = false;

	/**
	 * The default reader type is restored by resetStatics whenever a new instance is constructed.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * These fields are static and shared by every instance. Each constructor calls this first, so
	 * creating a new IDT_Device discards the connection and cancel state left by an earlier one.
	 */
	private void resetStatics(){
		_usb = null; // if moving between constructors then need to reset static connection.
		cancelTransaction = false; // Set cancel to false
		emvCancelTransaction = false;
		cancelPINEntry = false;
		isCommandRunning = false;
		audioUnplugged = false;
		bleDevice = null;
		mService = null;
		readyForCardSwipe = true;
		btleFirstConnect = false;
		btleFirstBypass = false;
		btleReConnect = false;
		isTransactionRead = false;
		connectTimes = 0;
		connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
		// This clears the audio device back-reference. Each constructor sets it to the new
		// instance only at its very end, after this reset.
		CommManagerAudio.audioDevice = null;
	}

	/**
	 * Constructor, create/initialize message objects, and associate with callback object. 
	 *    
	 * @param callback: object implementing the OnReceiverListener interface 
	 * @param context of calling activity 
	 */

	public IDT_Device(OnReceiverListener callback,    
					  Context context){
		// This must come before CommManagerAudio.audioDevice = this below, or the reset would null
		// the reference just assigned.
		resetStatics();
		// context is static, so the most recently constructed instance supplies the context used
		// by all of them.
		this.context = context;
		_taskExport = new TaskExport();
		_umMan = new CommManagerAudio(callback, context,_taskExport);
		int version = Build.VERSION.SDK_INT;
		// Below API 12, _usbMsg is never created and stays null.
		if (version>=12){  //API 12 (Honeycomb MR1)
			addUsbSupported = true;
		}
		if (addUsbSupported)
			_usbMsg = new UsbCallback();
		_comMsg = new ComCallback();
		_btMsg = new BluetoothCallback();
		this.taskManager = new TaskManager(callback,context,_taskExport);
		this.taskManager.setCfg_connectReaderWithCommand(true);
		this.m_recListener = callback;
		this.m_recListenerPIN = null;
		this.m_recListenerPINRequest = null;

		CommManagerAudio.audioDevice = this;
	}

	public void setGen2Callback ( OnReceiverListenerGen2 callback){
		m_recListenerGen2 = callback;
	}


	/**
	 * Constructor, create/initialize message objects, and associate with callback object.
	 * 
	 * @param callback: object implementing the OnReceiverListener interface 
	 * @param pincallback: object implementing the OnReceiverListenerPIN interface
	 * @param context of calling activity
	 */
	
	public IDT_Device(OnReceiverListener callback, 
			OnReceiverListenerPIN pincallback, 
			Context context){
		resetStatics(); // if moving between constructors then need to reset static connection.
		this.context = context;
		_taskExport = new TaskExport();
		_umMan = new CommManagerAudio(callback,context,_taskExport);
		
		int version = Build.VERSION.SDK_INT;
		if (version>=12){  //API 12 (Honeycomb MR1)
			addUsbSupported = true;
		}
		if (addUsbSupported)
			_usbMsg = new UsbCallback();
		_comMsg = new ComCallback();
		_btMsg = new BluetoothCallback();

		this.taskManager = new TaskManager(callback,pincallback,context,_taskExport);
		this.taskManager.setCfg_connectReaderWithCommand(true);
		this.m_recListener = callback;
		this.m_recListenerPIN = pincallback;
		CommManagerAudio.audioDevice = this;
	}
	
	public IDT_Device(OnReceiverListener callback, 
			OnReceiverListenerPIN pincallback,
			OnReceiverListenerPINRequest pinrequestcallback,
			Context context){
		resetStatics(); // if moving between constructors then need to reset static connection.
		this.context = context;
		_taskExport = new TaskExport();
		_umMan = new CommManagerAudio(callback,context,_taskExport);
		
		int version = Build.VERSION.SDK_INT;
		if (version>=12){  //API 12 (Honeycomb MR1)
			addUsbSupported = true;
		}
		if (addUsbSupported)
			_usbMsg = new UsbCallback();
		_comMsg = new ComCallback();
		_btMsg = new BluetoothCallback();

		this.taskManager = new TaskManager(callback,pincallback,context,_taskExport);
		this.taskManager.setCfg_connectReaderWithCommand(true);
		this.m_recListener = callback;
		this.m_recListenerPIN = pincallback;
		this.m_recListenerPINRequest = pinrequestcallback;
		CommManagerAudio.audioDevice = this;
	}

	/**
 	 * Starts a background thread that sends a wake up command to the device every 30 seconds
 	 * while no other command is running, to keep a BTLE connection alive.
 	 */
	public void btle_WakeUp(){
		// The thread loops forever and is never stopped, so each call adds another wake-up thread.
		new Thread(new Runnable() {
			public void run() {
				while(true){
					long startTime = System.currentTimeMillis();
					// The wait is measured by wall-clock time, so an interrupt only cuts one
					// 1-second sleep short. The full 30 seconds still passes before the next
					// attempt.
					while ((System.currentTimeMillis()-startTime)<30000){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							
						}
					}

					// If a command is already running, this round is skipped and the next attempt
					// comes 30 seconds later.
					if ( !isCommandRunning ){
						isCommandRunning = true;
						UMLog.i("IDT SDK","Wake Up.");
					    ResDataStruct respData = new ResDataStruct();
					    sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x18,(byte)0x01,new byte[0])), 1, respData);
						isCommandRunning = false;
					}
				}

			}
		}).start();

	}

	public void setIDT_Device(FirmwareUpdateTool fwTool){
		_fwTool = fwTool;
		
		if(_fwTool !=null)
			_fwTool.setIDT_Device(this);
	
	}

	public static void device_setMonitorCtlsTransactionData(boolean isMonitor){
		isMonitorCtlsData=isMonitor;
	}

	private static boolean autoAuthentication = true;
	
	public static void emv_setAutoAuthenticateTransaction(boolean auto){
		autoAuthentication = auto;
	}

	public static boolean emv_getAutoAuthenticateTransaction(){
		// Fast EMV forces true whatever was passed to emv_setAutoAuthenticateTransaction.
		if( autoAuthentication || _isFastEMV)
			return true;
		else
			return false;
	}
	
	private static boolean  autoComplete  = false;
	public static void emv_setAutoCompleteTransaction(boolean auto){
		autoComplete = auto;
	}

	public static boolean emv_getAutoCompleteTransaction(){
		// Fast EMV forces true whatever was passed to emv_setAutoCompleteTransaction.
		if( autoComplete || _isFastEMV)
			return true;
		else
			return false;
	}
	
	public static boolean _isTTK = false;
	public static boolean _isThales = false;
	public static boolean _isSRED = false;
	public static boolean _isDeviceFilter = false;
	public static boolean _isK4 = false;

	public static void useUSBIntentFilter(){
		_isDeviceFilter = true;
	}

	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE type){
		// Only this one-argument overload marks a first BLE connect and resets the connect
		// counter.
		btleFirstConnect = true;
		connectTimes = 0;
		return device_setDeviceType( type,false,false );
	}
	public boolean device_setDeviceType( ReaderInfo.DEVICE_TYPE type , int PID) {
		//NEO2 USB and KIOSK III need a valid PID
		if((type == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) && (PID < 1)){
			return false;
		}
		if((type == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (PID < 1)){
			return false;
		}

		//KIOSK III passes the PID with the high bit set
		if(type == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III){
			// The PID is OR-ed with 0x80000000, so PID 5 is passed on as 0x80000005, a negative
			// int. The PID < 1 checks above must run before this.
			return device_setDeviceType(type,false,false,false, (0x80000000 | PID));
		}

		return device_setDeviceType( type,false,false,false, PID);
	}
	public boolean device_setDeviceType( ReaderInfo.DEVICE_TYPE type , boolean isSRED){
		return device_setDeviceType( type,false,isSRED,false, 0);
	}
	public boolean device_setDeviceType( ReaderInfo.DEVICE_TYPE type , boolean isTTK, boolean isSRED){
		return device_setDeviceType( type, isTTK, isSRED, false, 0); 
	}
	public boolean device_setDeviceType( ReaderInfo.DEVICE_TYPE type , boolean isTTK, boolean isSRED, boolean isThales){
		return device_setDeviceType( type, isTTK, isSRED, isThales, 0); 
	}

	private BluetoothAdapter mBtAdapter = null;
    private boolean btleDeviceRegistered = false;
    private final static int REQUEST_ENABLE_BT = 1;
    private long BLE_ScanTimeout = 5000; //ms  
	
	/**
	 * Disables the Bluetooth adapter obtained by the BLE search.
	 *
	 * @return result of disabling the adapter; false if there is no adapter
	 */
	public boolean device_disconnectBLE() {
		// The whole Bluetooth adapter is disabled, not just the reader link. Because the field is
		// cleared, a second call returns false, and device_enableBLESearch must run again before
		// any scan.
		boolean value = false;
		if (mBtAdapter != null) {
			value = mBtAdapter.disable();
			mBtAdapter = null;
		}
        return value;
	}


	//BLE method
	@SuppressLint("NewApi")
	public int device_enableBLESearch( ReaderInfo.DEVICE_TYPE type , String deviceName, int timeout ){
    	Common.setBLEDeviceName(deviceName);
		BLE_ScanTimeout = timeout;
		//Check to see if Bluetooth Low Energy is available
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return 2;
		}

		//Obtain a BluetoothAdapter for the main bluetooth methods
	    final BluetoothManager bluetoothManager =
	            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	    mBtAdapter = bluetoothManager.getAdapter();

		if (mBtAdapter == null){
			return 3;
	    }
		// This is cleared on every search so that a newly matched device registers its listener
		// again.
		btleDeviceRegistered = false;
		//Bluetooth adapter is off
		if ( !mBtAdapter.isEnabled() ) {
			return 4;
		}
		else {
			// These two types are found by an active LE scan. All other types are looked up only
			// among already bonded devices.
			if ( type == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || type == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
				scanLeDevice(true,BLE_ScanTimeout);
			}
			else { 
				//Look for a paired device with the configured name
		    	boolean bFindPairedDevice = false;
		    	paired = false;
		    	BluetoothDevice btledevice = null;
				Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
				if(pairedDevices != null) { 
		    		for (BluetoothDevice device : pairedDevices) {
		    			String deviceBLEname = device.getName();
		    			if(deviceBLEname != null) {
		    				// The match is an exact, case-sensitive comparison with the configured
		    				// name. The first matching bonded device wins.
		    				if ( deviceBLEname.equals( Common.getBLEDeviceName() ) ) {
		    					btledevice = device;
		    					bFindPairedDevice = true;
		    					break;
		    				}
		    			}
		    		}
		    		
				}
				
				if(!bFindPairedDevice) {
					try {
						// The caller's thread is blocked for 2 seconds before 5 is returned.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return 5;
        		}else{
					BluetoothLEController.setBluetoothDevice(btledevice);	
					btleDeviceAddress = btledevice.getAddress();
					if(!btleDeviceRegistered) {
						registerListen();
						btleDeviceRegistered = true;
					}
        		}
			}
			
			
			return 0;
		}
	}




	private boolean stopScanning = false;
	private boolean paired = false;
	
	/**
	 * Scan for LE devices
	 */	
	private void scanLeDevice (boolean enable, long timeout) {
	
		if (_mLeScanCallback == null) {
			_mLeScanCallback = mLeScanCallback;
		}
		
 		if (enable) {
			// Stops scanning after a pre-defined scan period.
 			handler.postDelayed(new Runnable() {
 				@Override
 				public void run() {
 					if(stopScanning) return;
 					stopScanning = true;
 					mBtAdapter.stopLeScan(_mLeScanCallback);
 				}
 			}, timeout);
 			// The flag is cleared before startLeScan, so results delivered once scanning begins
 			// are not dropped.
 			stopScanning = false;
 			// For VP3300_BT the scan is restricted to advertisers of the given service UUID. Other
 			// types see every LE advertiser.
 			if(device_getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
				UUID[] uuid = new UUID[1];
				uuid[0] = UUID.fromString("00001820-0000-1000-8000-00805f9b34fb");
 				mBtAdapter.startLeScan(uuid,_mLeScanCallback);
 			}else{
 				mBtAdapter.startLeScan(_mLeScanCallback);
 			}
 		}else{
 			stopScanning = true;
 			mBtAdapter.stopLeScan(_mLeScanCallback);
 		}

	}
	
	private BluetoothAdapter.LeScanCallback _mLeScanCallback=null;
	private String btleDeviceAddress = "00:1C:97:14:FD:34";
	
	public String getBTLEDeviceAddress()
	{
		return btleDeviceAddress;
	}
	
	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
	new BluetoothAdapter.LeScanCallback() {
			@SuppressLint("NewApi")
			@Override
			public void onLeScan(final BluetoothDevice btledevice,int rssi, byte[] scanRecord) {
				// Results that arrive after the scan was stopped are ignored.
				if(stopScanning) return;
				
		    	// For NEO2_BT, results are ignored while paired is false. device_enableBLESearch
		    	// clears paired only on its bonded-device path.
		    	if(device_getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && !paired) return;
		    	String BLE_Id = Common.getBLEDeviceName();
		    	if(BLE_Id != null) {
		    		// Is the device name a MAC address?
		    		if((BLE_Id.length() == 17) && (BLE_Id.charAt(2)==':') && (BLE_Id.charAt(5)==':') && (BLE_Id.charAt(8)==':') && (BLE_Id.charAt(11)==':') && (BLE_Id.charAt(14)==':')) {
		    			// Scan by MAC address
		    			String deviceAddress = btledevice.getAddress();
		    			if((deviceAddress != null) && (deviceAddress.equalsIgnoreCase(BLE_Id))) {
							// A NEO2_BT reader is accepted only when it is already bonded.
							// Otherwise the result is skipped.
							if(device_getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
								if(btledevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					    	    	paired = false;
					    	    	return;
					    	    }
							}
		    				// Unlike the name branch, a MAC match does not stop the scan. It keeps
		    				// running until the timeout.
		    				BluetoothLEController.setBluetoothDevice(btledevice);	
		    				btleDeviceAddress = deviceAddress;
		    				if(!btleDeviceRegistered) {
		    					RegisterListen();
							}
						}
	    	    	}
		    		else {
		    		// Scan by device name 
		    			String deviceName = btledevice.getName();
		    			if(deviceName != null) {
		    				// Name matching is exact and case-sensitive, and the scan is stopped
		    				// on the first match.
		    				if(deviceName.equals(BLE_Id)) {
		    	    	    	if(device_getDeviceType()==ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
		    	    	    	if(btledevice.getBondState() != BluetoothDevice.BOND_BONDED) {
		    	    	    		paired = false;
		    	    	    		return;
		    	    	    	}
		    	    	    }
		    	    	    	BluetoothLEController.setBluetoothDevice(btledevice);	
		    	    			stopScanning = true;
		    	    			mBtAdapter.stopLeScan(_mLeScanCallback);
								btleDeviceAddress = btledevice.getAddress();
		    	    			if(!btleDeviceRegistered) {
		    	    				RegisterListen();
		    					}
		    				}
		    			}
		    		}
		    	}

		}
	};
	
	/**
	 * registerListen runs on a new thread. btleDeviceRegistered is set to true before that
	 * thread starts.
	 */
	private void RegisterListen() {
		btleDeviceRegistered = true;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				registerListen();
             }
         })).start();
	}
		
}
