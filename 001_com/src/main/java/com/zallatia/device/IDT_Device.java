package com.zallatia.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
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
	/**
	 * Export some internal variables
	 */
	public class TaskExport {
		private IDT_Device device;
		private boolean allowSwitchReaders;
		private TaskExport () {
			device = IDT_Device.this;
			allowSwitchReaders = true;
		}
		public DEVICE_TYPE getReaderType() {
			return IDT_Device.deviceType;
		}
		public void setReaderType(DEVICE_TYPE type) {
			// Type changes are ignored while switching is disabled. Otherwise Common is updated
			// too, so both report the same reader.
			if (allowSwitchReaders == true) {
  			IDT_Device.deviceType = type;
  			Common.setDeviceType(type);
			}
		}
		public boolean isAllowSwitchReaders() {
			return allowSwitchReaders;
		}
		public void setAllowSwitchReaders(boolean allow) {
			allowSwitchReaders = allow;
		}
		public void stopTasks() {
			device.taskManager.task_stop();
		}
		public StructConfigParameters getConfig() {
			return device.audioCommManager.getCfg_config();
		}
		public boolean startConnectTask() {
			return device.device_connect();
		}
	}

	private final CommManagerAudio audioCommManager;
	private final TaskManager taskManager;
	private static IDTechUsbHid usbHid = null;
	private IDTechRS232 rs232 = null;
	private IDTechBluetooth bluetooth = null;
	private IDTechBluetoothLE bluetoothLE = null;
	public OnReceiverListener m_recListener;
	private OnReceiverListenerPIN pinListener;
	private OnReceiverListenerPINRequest pinRequestListener;
	private OnReceiverListenerLCD lcdListener;
	private USBBypassListener usbBypassListener;

	private FirmwareUpdateTool firmwareUpdateTool;
	private byte commType = 4;
	private boolean bluetoothLEActive = false;
	private boolean demoModeEnabled = false;

	private Map<String, byte[]> dataByKey = null;
	private Map<String, byte[]> primitiveTags = null;
	private UsbHidReceiver usbMsgHandler = null;
	private RS232MessageHandler rs232MsgHandler = null;
	private BluetoothMessageHandler bluetoothMsgHandler = null;
	public static Context context;
	public static boolean kernelDone = false;
	public static boolean kernel = false;
	public static boolean pk_stop = false;
	private TaskExport taskExport;
	private boolean emvMode = false;
	private boolean isTimeoutPending = false;

	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;

	private IDTMSRData msrData;
	private Map<String, String> emvTags;
	public static int maxLoopNum = 1;
	private static boolean allowFallback = true;
	private static boolean autoAuthenticateTransaction = false;
	private static int timeout = 0;
	private boolean supportsBleApi = false;
	private boolean augustaActive = false;
	private boolean augustaBusy = false;
	public static boolean readyForNextCommand = true;

	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isMonitorCtlsData = false;
	public static boolean isPassthroughModeOn = false;
	public static boolean isNotificationOn = true;
	public static boolean isCommandRunning = false;
	public static boolean isThreadReading = false;
	public static boolean isCheckingNotification = false;
	private static boolean isCardReady = false;
	private static boolean isKeyPressed = false;

	private int timeoutSeconds = 30;
	public static boolean audioUnplugged = false;
	public static int bleRetryCount = 3;
	public static boolean readyForCardSwipe = true;

	public static byte[] firmware_version_ttk = null;

	private boolean emvRetryEnabled = false;

	public static double emv_amount = 1.0;
	private static double emvOtherAmount = 0.0;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	public static boolean autoEMV = true;

	public static boolean cardSeated = false;
	public static int PackageDownloadStartIndex = 0;
	private byte emvStage = 0;
	private boolean neo2Transaction = false;
	private int emvRetryCount = 0;
	private int retryCount = 0;
	
	public static boolean infiniteTimeout = false;

	public static boolean btleFirstConnect = false;
	public static boolean btleFirstBypass = false;
	public static boolean btleReConnect = false;
	public static boolean isTransactionRead = false;
	private static boolean fastEmvEnabled = false;
	public static boolean isVP6300 = false;
	public static boolean btleDisconnect = false;
	public static int neoGen = 2;
	private static int packageDownloadDelay = 20;
	
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	private static boolean autoAuthenticate = true;
	private static boolean autoCompleteTransaction = false;
	public static boolean _isTTK = false; // run TTK function
	public static boolean _isThales = false;
	public static boolean _isSRED = false; // run SRED Encryption
	public static boolean _isDeviceFilter = false;
	public static boolean _isK4 = false;
	BluetoothAdapter bluetoothAdapter = null;

	boolean isBleRegistered = false;
	private long bleScanTimeoutMs = 5000L;
	boolean isScanStopped = false;

	private boolean isBondRequired;

	BluetoothAdapter.LeScanCallback leScanCallback = null;
	/**
	 * getBTLEDeviceAddress returns this value until a device is matched.
	 */
	private String bleAddress = "00:00:00:00:00:00";

	private BluetoothAdapter.LeScanCallback defaultLeScanCallback =
	new BluetoothAdapter.LeScanCallback() {

		public @SuppressLint("NewApi")
		// Device scan callback.
				void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			if (isScanStopped) {
				return;
			}

			// NEO 2: only show bonded devices
			if (IDT_Device.this.device_getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT && !isBondRequired) {
				return;
			}

			final String BLE_Id = Common.getBLEDeviceName();

			if (BLE_Id != null) {
				UMLog.i("LeScanCallback BLE_Id: ", BLE_Id);
				if (BLE_Id.length() == 17
						&& BLE_Id.charAt(2) == ':' && BLE_Id.charAt(5) == ':'
						&& BLE_Id.charAt(8) == ':' && BLE_Id.charAt(11) == ':'
						&& BLE_Id.charAt(14) == ':')
				{
					// An address match keeps the scan running until the timeout and does not set
					// bleDeviceFound. A name match stops the scan at the first hit.
					String address = device.getAddress();
					if (address != null) {
						if (address.equalsIgnoreCase(BLE_Id)) {
							// NEO 2: only show bonded devices
							if (IDT_Device.this.device_getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT && device.getBondState() != BluetoothDevice.BOND_BONDED) {
								IDT_Device.this.bleDevicePaired = false;
								return;
							} else {
								BluetoothLEController.setBluetoothDevice(device);
								bleAddress = address;
								if (!isBleRegistered) {
									IDT_Device.this.registerBleListen();
								}
							}
						}
					}
				}
				else {
					String name = device.getName();

					if (name != null) {
						if (name.equals(BLE_Id)) {
							// NEO 2: only show bonded devices
							if (IDT_Device.this.device_getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_BT && device.getBondState() != BluetoothDevice.BOND_BONDED) {
								IDT_Device.this.bleDevicePaired = false;
								return;
							} else {
								BluetoothLEController.setBluetoothDevice(device);
								IDT_Device.this.bleDeviceFound = true;
								IDT_Device.this.bluetoothAdapter.stopLeScan(IDT_Device.this.leScanCallback);
								bleAddress = device.getAddress();
								if (!isBleRegistered) {
									IDT_Device.this.registerBleListen();
								}
							}
						}
					}
				}
			}
		}

	};
	private boolean connectionValidationSkipped = false;
	/**
	 * device type before bypass mode
	 */
	private ReaderInfo.DEVICE_TYPE bypassDeviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN;
	private static boolean isBypassEnabled = false;
	public static ReaderInfo.DEVICE_TYPE _bypassDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN;

	private static int packetCounter = 0;
	private static byte[] receiveBuffer = new byte[4000];
	private static boolean isBufferFull = false;

	private static boolean isKernelReady = false;
	private static byte[] cdol1 = null;
	private static byte[] cdol2 = null;

	private static int pendingCommandId = -1;
	private static int pendingStatusCode = -1;
	private static boolean blockedApplicationFound = false;
	private byte[] lastResponse = null;
	private int errorCode = 0;


	private Handler handler = new Handler();

	private Runnable autoPollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			IDT_Device.this.autoPoll();
		}
	};

	private Runnable swipeCompleteTask = new Runnable()
	{
		@Override
		public void run()
		{
			IDT_Device.readyForCardSwipe = true;
			// With fast EMV, the authorization request is generated before the swipe data reaches
			// the listener.
			if (fastEmvEnabled) {
				IDT_Device.this.emv_generateAuthorizationRequest(IDT_Device.this.msrData);
			}

			IDT_Device.this.m_recListener.swipeMSRData(msrData);
		}
	};

	private Runnable cardTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			IDT_Device.readyForCardSwipe = true;
			IDT_Device.this.m_recListener.timeout(24);

		}
	};

	private Runnable timeout10Runnable = new Runnable()
	{
		@Override
		public void run()
		{
			IDT_Device.readyForCardSwipe = true;
			IDT_Device.this.m_recListener.timeout(10);

		}
	};

	private Runnable timeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Error 0xEEA0 leaves readyForCardSwipe unchanged. All other timeout codes re-enable
			// swiping.
			if (errorCode != 0xEEA0) {
				IDT_Device.readyForCardSwipe = true;
			}
			IDT_Device.this.m_recListener.timeout(errorCode);

		}
	};

	private final Object syncLock = new Object();

	public static boolean allowReceiverCallback = false;
	private boolean receiverCallbackPending = false;
	private boolean receiverCallbackDone = false;

	static {
		MetadataScript[] scripts = new MetadataScript[20];
	}

	/**
	 * These statics are shared by all instances. Each constructor clears them, so the newest
	 * IDT_Device owns them. audioDevice is cleared here and set again at the end of the
	 * constructor.
	 */
	private static void resetStaticState()
	{
		IDT_Device.usbHid = null;
		IDT_Device.cancelTransaction = false;
		IDT_Device.emvCancelTransaction = false;

		IDT_Device.isCommandRunning = false;
		IDT_Device.audioUnplugged = false;
		IDT_Device.readyForCardSwipe = true;
		IDT_Device.btleFirstConnect = false;
		IDT_Device.btleFirstBypass = false;
		IDT_Device.btleReConnect = false;
		IDT_Device.isTransactionRead = false;
		IDT_Device.deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
		CommManagerAudio.audioDevice = null;
	}

	/**
	 * Constructor.
	 * @param m_recListener listener used to handle callback events.
	 * @param context the application's context.
	 */
	public IDT_Device(OnReceiverListener m_recListener, Context context)
	{
		super();
		resetStaticState();
		IDT_Device.context = context;

		taskExport = new TaskExport();
		audioCommManager = new CommManagerAudio(m_recListener, context, taskExport);
		// The BLE API and the USB HID handler require API level 12 or higher. Below that,
		// usbMsgHandler stays null and registerListen skips USB HID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			supportsBleApi = true;
		}

		if (supportsBleApi)
		{
			usbMsgHandler = new UsbHidReceiver();
		}
		rs232MsgHandler = new RS232MessageHandler();
		bluetoothMsgHandler = new BluetoothMessageHandler();

		taskManager = new TaskManager(m_recListener, context, taskExport);
		// Readers connect with a command by default. device_setDeviceType turns this off only for
		// UniMag Pro.
		taskManager.setCfg_connectReaderWithCommand(true);
		this.m_recListener = m_recListener;
		this.pinListener = null;
		this.pinRequestListener = null;
		this.lcdListener = null;

		CommManagerAudio.audioDevice = this;
	}

	public IDT_Device(OnReceiverListener m_recListener, OnReceiverListenerPIN pinListener, Context context) {
		super();
		resetStaticState();
		IDT_Device.context = context;

		taskExport = new TaskExport();
		audioCommManager = new CommManagerAudio(m_recListener, context, taskExport);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			supportsBleApi = true;
		}

		if (supportsBleApi)
		{
			usbMsgHandler = new UsbHidReceiver();
		}
		rs232MsgHandler = new RS232MessageHandler();
		bluetoothMsgHandler = new BluetoothMessageHandler();

		taskManager = new TaskManager(m_recListener, pinListener, context, taskExport);
		taskManager.setCfg_connectReaderWithCommand(true);
		this.m_recListener = m_recListener;
		this.pinListener = pinListener;
		this.pinRequestListener = null;
		this.lcdListener = null;

		CommManagerAudio.audioDevice = this;
	}

	public IDT_Device(OnReceiverListener m_recListener, OnReceiverListenerPIN pinListener, OnReceiverListenerPINRequest pinRequestListener, OnReceiverListenerLCD lcdListener, Context context) {
		super();
		resetStaticState();
		IDT_Device.context = context;

		taskExport = new TaskExport();
		audioCommManager = new CommManagerAudio(m_recListener, context, taskExport);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			supportsBleApi = true;
		}

		if (supportsBleApi)
		{
			usbMsgHandler = new UsbHidReceiver();
		}
		rs232MsgHandler = new RS232MessageHandler();
		bluetoothMsgHandler = new BluetoothMessageHandler();

		taskManager = new TaskManager(m_recListener, pinListener, context, taskExport);
		taskManager.setCfg_connectReaderWithCommand(true);

		this.m_recListener = m_recListener;
		this.pinListener = pinListener;
		this.pinRequestListener = pinRequestListener;
		this.lcdListener = lcdListener;

		CommManagerAudio.audioDevice = this;
	}

	public void setIDT_Device(FirmwareUpdateTool obj) {
		this.firmwareUpdateTool = obj;
		// Links the tool back to this device so both sides refer to each other.
		if (this.firmwareUpdateTool != null) {
			this.firmwareUpdateTool.setIDT_Device(this);
		}
	}
	
	public void setGen2Callback(OnReceiverListenerGen2 gen2) {

	}

	/**
	 * Set if want to monitor MSR and CTLS data at the same time, true if monitor CTLS data
	 */
	public static void device_setMonitorCtlsTransactionData(boolean b) {
		isMonitorCtlsData = b;
	}

	public static void emv_setAutoAuthenticateTransaction(boolean autoAuth)
	{
		autoAuthenticate = autoAuth;

	}

	/**
	 * Fast EMV forces this to true regardless of the stored setting.
	 */
	public static boolean emv_getAutoAuthenticateTransaction()
	{
		if (autoAuthenticate || fastEmvEnabled) {
			return true;
		}
		return false;
	}

	public static void emv_setAutoCompleteTransaction(boolean autoComplete)
	{
		autoCompleteTransaction = autoComplete;

	}

	/**
	 * Fast EMV forces this to true regardless of the stored setting.
	 */
	public static boolean emv_getAutoCompleteTransaction()
	{
		if (autoCompleteTransaction || fastEmvEnabled) {
			return true;
		}
		return false;
	}

	public void device_setNEOGen(int type)
	{
		neoGen = type;
	}

	/** Sets the reader type.
	 *
	 * @param deviceType This should be set to a supported DEVICE_TYPE.
	 * @return True if successful.
	 */
	public boolean device_setDeviceType(DEVICE_TYPE deviceType)
	{
		// Only this overload marks the next BLE connection as the first.
		btleFirstConnect = true;
		 return device_setDeviceType(deviceType, false, false, false, 0);
	}

	/**
	 * Sets the reader type.
	 * Fails for NEO 2 USB and KIOSK III readers unless imageFileSizeK is positive.
	 */
	public boolean device_setDeviceType(DEVICE_TYPE deviceType, int imageFileSizeK)
	{
		// NEO 2 USB and KIOSK III need a positive image size. A zero or negative size is rejected
		// before any state changes.
		if (deviceType == DEVICE_TYPE.DEVICE_NEO2_USB && imageFileSizeK <= 0) {
			return false;
		}
			if (deviceType == DEVICE_TYPE.DEVICE_KIOSK_III && imageFileSizeK <= 0) {
				return false;
			}
			else if (deviceType == DEVICE_TYPE.DEVICE_KIOSK_III) {
				// KIOSK III always sets the high bit, so the five-argument overload treats it as
				// K4 and receives the size with that bit masked off.
				return device_setDeviceType(deviceType, false, false, false, 0x80000000 | imageFileSizeK);
			}
		return device_setDeviceType(deviceType, false, false, false, imageFileSizeK);
	}

	public boolean device_setDeviceType(DEVICE_TYPE deviceType, boolean ttk)
	{
		return device_setDeviceType(deviceType, false, ttk, false, 0);
	}

	public boolean device_setDeviceType(DEVICE_TYPE deviceType, boolean ttk, boolean sred, boolean isThales)
	{
		return device_setDeviceType(deviceType, ttk, sred, false, 0);
	}

	public static boolean device_setPackageDownloadDelay(int delay)
	{
		// Only 20 to 50 inclusive is accepted. Out-of-range values return false and keep the
		// previous delay.
		if (delay >= 20 && delay <= 50) {
			packageDownloadDelay = delay;
			return true;
		}
		return false;
	}

	public static int device_getPackageDownloadDelay()
	{
		return packageDownloadDelay;
	}

	/**
	 * Disconnects the BLE reader.
	 */
	public boolean device_disconnectBLE() {
		// This returns false without changes when no BLE transport exists.
		if (bluetoothLE == null) {
			return false;
		}
		// btleDisconnect is true only while unregistering, so the teardown can tell an explicit
		// disconnect from other unregistrations.
		btleDisconnect = true;
		unregisterListen();
		btleDisconnect = false;
		release();
		return true;
	}

	/**
	 * Call this to scan for Bluetooth LE devices before calling device_setDeviceType and cmd_connectBLE().
	 * @param deviceType The reader model you are searching for.
	 * @param devicePrefix The device name, or a string representing the address of the device (e.g. "00:11:22:33:AA:BB").
	 * @param timeoutMs Timeout (milliseconds)
	 * @return Returns 0 when successful, 2 when BLE not supported, 3 when there is no Bluetooth adapter,
	 * 4 when Bluetooth is disabled, 5 when no paired device matches
	 */
	public int device_enableBLESearch(DEVICE_TYPE deviceType, String devicePrefix, int timeoutMs)
	{
		// The name or address is stored before any check, so it persists even when this returns 2
		// to 5.
		Common.setBLEDeviceName(devicePrefix);
		bleScanTimeoutMs = timeoutMs;
		
		
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return 2;
		}
		final BluetoothManager bluetoothManager =
				(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		if (bluetoothAdapter == null) {
			return 3;
		}
		// The registration flag is reset only once an adapter exists. Returns 2 and 3 leave it
		// unchanged.
		isBleRegistered = false;
		if (!bluetoothAdapter.isEnabled()) {
				return 4;
		}

		if (deviceType == DEVICE_TYPE.DEVICE_VP3300_BT || deviceType == DEVICE_TYPE.DEVICE_VP8800_BT) {
			// A callback that is already set is kept. The default callback is installed only when
			// none exists.
			if (leScanCallback == null) { 
				 leScanCallback = defaultLeScanCallback;
			}
			// The scan stops itself after bleScanTimeoutMs. isScanStopped makes the callback
			// ignore any results delivered after that.
			handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				isScanStopped = true;
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		}, bleScanTimeoutMs);

		isScanStopped = false;
		// The service UUID filter depends on the reader type already stored, not on the deviceType
		// argument. Only a stored VP3300 BT restricts the scan to that one service.
		if (IDT_Device.this.device_getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT) {
			UUID[] serviceUuids = new UUID[1];
			serviceUuids[0] = UUID.fromString("00001820-0000-1000-8000-00805f9b34fb");
			bluetoothAdapter.startLeScan(serviceUuids, leScanCallback);
		}
		else {
			bluetoothAdapter.startLeScan(leScanCallback);
		}
	}
	else {
		isBondRequired = false;
		boolean deviceFound = false;
		BluetoothDevice foundDevice = null;
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices != null) {

			String BLE_Id = Common.getBLEDeviceName();
			boolean searchByAddress = false;
			// A value is taken as an address only if it has 17 characters with colons at positions
			// 2, 5, 8, 11 and 14, e.g. "00:11:22:33:AA:BB". The other characters are not checked.
			if (BLE_Id.length() == 17
					&& BLE_Id.charAt(2) == ':'
					&& BLE_Id.charAt(5) == ':'
					&& BLE_Id.charAt(8) == ':'
					&& BLE_Id.charAt(11) == ':'
					&& BLE_Id.charAt(14) == ':') {
				searchByAddress = true;
			}
			// looking for paired devices
			for (BluetoothDevice device : pairedDevices) {
				if (searchByAddress) {
					String address = device.getAddress();
					
					// Bonded devices are matched by exact, case-sensitive equality. The scan
					// callback instead compares addresses ignoring case.
					if (address != null && address.equals(BLE_Id)) {
						deviceFound = true;
						foundDevice = device;
						break;
					}
				} else {
					String deviceName = device.getName();
					if (deviceName != null && deviceName.equals(BLE_Id)) {
						deviceFound = true;
						foundDevice = device;
						break;
					}
				}
			}
		}
		if (!deviceFound) {
			try {
				// The caller's thread blocks for 2 seconds before 5 is reported.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return 5;
		}
		else {
			BluetoothLEController.setBluetoothDevice(foundDevice);
			bleAddress = foundDevice.getAddress();
			// Listening is registered only once per search, guarded by isBleRegistered.
			if (!isBleRegistered) {
				registerListen();
				isBleRegistered = true;
			}
		}
	}
	return 0;

	}
	
	public String getBTLEDeviceAddress() {
		return bleAddress;
	}

	/* set reader type
	 * deviceType: set device type
	 * imageFileSizeK: the high bit marks a K4 reader
	 */
  public boolean device_setDeviceType(DEVICE_TYPE deviceType, boolean ttk, boolean sred, boolean isThales, int imageFileSizeK)
	{
		boolean isK4 = false;
		// The high bit of imageFileSizeK is a K4 flag, not part of the size. It is stripped before
		// use, so 0x80000000 | 512 gives isK4 true and a size of 512.
		if ((imageFileSizeK & 0x80000000) != 0) {
			isK4 = true;
		}
		imageFileSizeK = imageFileSizeK & 0x7fffffff;
		// This returns early when the type and the TTK, SRED, Thales and K4 flags are all
		// unchanged. VP3300 BT, VP8800 BT and NEO 2 BT are excluded from the early return, so
		// setting one of them again always runs the full setup.
		if (IDT_Device.deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& IDT_Device.deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				&& IDT_Device.deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& IDT_Device.deviceType == deviceType && _isTTK == ttk && _isSRED == sred && _isThales == isThales && isK4  == _isK4) {
			// A repeated UNIMAG setting still pushes the type into Common when Common has none
			// yet, so the two stay in sync after the constructor's static reset.
			if (deviceType == DEVICE_TYPE.DEVICE_UNIMAG && Common.getDeviceType() == null)
			{
				IDT_Device.deviceType = deviceType;
				Common.setDeviceType(deviceType);
			}

			return true;
		}
		else if (device_isConnected()) {
			if (IDT_Device.deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& IDT_Device.deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				&& IDT_Device.deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) 
				{
				return false;
			}
			else {
				return true;
			}
		}

		IDT_Device.deviceType = deviceType;
		_isTTK = ttk;
		_isSRED = sred;
		_isThales = isThales;
		_isK4 = isK4;

		Common.coverAllBaudRate = false;

		// set default PIN listener
		if ((IDT_Device.deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
			|| IDT_Device.deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
		)
			&& this.pinListener == null) {
				// NEO 2 readers fall back to the main listener for PIN events. This cast throws
				// ClassCastException if that listener does not implement OnReceiverListenerPIN.
				this.pinListener = (OnReceiverListenerPIN) m_recListener;
		}

		// Audio jack readers unregister and drop every other transport, then reset the player and
		// take back CommManagerAudio.audioDevice for this instance.
		if (isAudioJackDevice())
		{
			if (usbHid != null) {
				usbHid.unregisterListen();
			}
			if (rs232 != null) {
				rs232.unregisterListen();
			}
			if (bluetoothLE != null) {
				bluetoothLE.unregisterListen();
			}
			if (bluetooth != null) {
				bluetooth.unregisterListen();
			}
			bluetooth = null;
			bluetoothLE = null;
			usbHid = null;
			rs232 = null;
			audioCommManager.getIntern_IOManager().resetPlayer();
			CommManagerAudio.audioDevice = this;
		}
		Common.setDeviceType(deviceType);

		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
		{
			taskManager.setCfg_connectReaderWithCommand(false);
		}

		if (!isAudioJackDevice())
		{
			if (isBtPayOrMagDevice())
			{
				if (usbHid != null) {
					usbHid.unregisterListen();
				}
				if (rs232 != null) {
					rs232.unregisterListen();
				}
				if (bluetoothLE != null) {
					bluetoothLE.unregisterListen();
				}
				usbHid = null;
				bluetoothLE = null;
				rs232 = null;
				// The type and flags have already been stored at this point. If a classic
				// Bluetooth instance already exists, this returns false and keeps that instance
				// instead of building a new one.
				if (bluetooth != null) {
					return false;
				}
				else {
					bluetooth = new IDTechBluetooth(bluetoothMsgHandler, context, taskExport);
				}
			}
			else if (isBluetoothLeDevice())
			{
				if (usbHid != null) {
					usbHid.unregisterListen();
				}
				if (rs232 != null) {
					rs232.unregisterListen();
				}
				if (bluetooth != null) {
					bluetooth.unregisterListen();
				}
				bluetooth = null;
				rs232 = null;
				usbHid = null;
				// An existing BLE instance is reused and reported as success, so device_BLE_Type
				// and isVP8800 are not updated on this path.
				if (bluetoothLE != null) {
					return true;
				}
				else {
					if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT 
							|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
						BluetoothLEController.device_BLE_Type = 1;
					}
					else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
						BluetoothLEController.device_BLE_Type = 2;						
					}
					if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
						BluetoothLEController.isVP8800 = true;
					}
					bluetoothLE = new IDTechBluetoothLE(bluetoothMsgHandler, context, taskExport);
				}
			}
			else if (isRs232Device())
			{
				if (usbHid != null) {
					usbHid.unregisterListen();
				}
				if (rs232 != null) {
					rs232.unregisterListen();
				}
				if (bluetoothLE != null) {
					bluetoothLE.unregisterListen();
				}
				if (bluetooth != null) {
					bluetooth.unregisterListen();
				}
				bluetooth = null;
				bluetoothLE = null;
				usbHid = null;
				rs232 = new IDTechRS232(rs232MsgHandler, context, taskExport, "android_serialport_api.sample_preferences", "115200", 0);
			}
			else
			{
				if (usbHid != null) {
					usbHid.unregisterListen();
				}
				if (rs232 != null) {
					rs232.unregisterListen();
				}
				if (bluetoothLE != null) {
					bluetoothLE.unregisterListen();
				}
				if (bluetooth != null) {
					bluetooth.unregisterListen();
				}
				bluetooth = null;
				bluetoothLE = null;
				rs232 = null;
				// Only NEO 2 USB and KIOSK III pass the image size on. Every other USB HID reader
				// gets 0.
				if (deviceType == DEVICE_TYPE.DEVICE_NEO2_USB || deviceType == DEVICE_TYPE.DEVICE_KIOSK_III) {
					usbHid = new IDTechUsbHid(usbMsgHandler, context, taskExport, usbBypassListener, imageFileSizeK);
				}
				else {
					usbHid = new IDTechUsbHid(usbMsgHandler, context, taskExport, usbBypassListener, 0);
				}
			}
		}
		return true;
	}

	/*
	 * get device type set by SDK
	 */
	public DEVICE_TYPE device_getDeviceType() {
		return deviceType;
	}
	/*
	 * register listen for the active IO manager; to be called after device_setDeviceType()
	 */
	public void registerListen() {
		// Only the first available transport is registered, in the order audio, USB HID, RS232,
		// Bluetooth, BLE. device_setDeviceType normally leaves just one of them non-null.
		if(isAudioJackDevice()) {
			audioCommManager.listener_register();
			return;
		}
		if (supportsBleApi && usbHid != null) {
			usbHid.registerListen();
			return;
		}
		if (rs232 != null) {
			rs232.registerListen();
			return;
		}
		if (bluetooth != null) {
			bluetooth.registerListen();
			return;
		}
		if (bluetoothLE != null) {
			bluetoothLE.registerListen();
		}
	}
	
}
