package com.zallatia.device;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.BluetoothLEController;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;
import java.io.File;
import java.util.Map;

public class IDT_Device {

	private boolean isVP3310 = false;
	private boolean btleStartListen = false;

	public class TaskExport {

		private boolean allowSwitchReaders = true;

		private TaskExport() {
		}

		/** standard getter for internal usage of variable. */
		public ReaderInfo.DEVICE_TYPE getReaderType() {
			// connectedDevice is static, so the value reported here is shared with every
			// IDT_Device instance.
			return connectedDevice;
		}

		/**
		 * standard setter for reader type. Only takes effect while switching
		 * readers is allowed.
		 */
		public void setReaderType(ReaderInfo.DEVICE_TYPE readerType) {
			// Once device_connect has run, switching is disabled and this call is silently
			// ignored.
			if (this.allowSwitchReaders) {
				connectedDevice = readerType;
				Common.setDeviceType(readerType);
			}
		}

		/** standard getter for internal usage. */
		public boolean isAllowSwitchReaders() {
			return allowSwitchReaders;
		}

		/**
		 * standard setter for internal usage of variable
		 *
		 * @param allow
		 *            boolean to represent if allowed to switch Readers
		 */
		public void setAllowSwitchReaders(boolean allow) {
			this.allowSwitchReaders = allow;
		}

		public void stopTasks() {
			taskManager.task_stop();

		}

		public StructConfigParameters getConfig() {
			return _umMan.getCfg_config();
		}

		public boolean startConnectTask() {

			return device_connect();
		}

	}// class TaskExport

	private final CommManagerAudio _umMan;
	private final TaskManager taskManager;

	/**
	 * _usb is static while the other transports are per instance. Any instance's
	 * device_setDeviceType can unregister it and set it to null.
	 */
	private static IDTechUsbHid _usb = null;
	private IDTechRS232 _com = null;
	private IDTechBluetooth _bt = null;
	private IDTechBluetoothLE _btle = null;

	private OnReceiverListener m_recListener;
	private OnReceiverListenerPIN m_recListenerPIN;
	private OnReceiverListenerPINRequest m_recListenerPINRequest;

	private USBBypassListener bypassListener;

	private FirmwareUpdateTool _fwTool;

	private byte transactionInterface = 4;

	// Unipay Variables
	private boolean executingUniPayEMV = false;
	private boolean encryptedUniPay = false;
	private Map<String, byte[]> encryptedTags = null;
	private Map<String, byte[]> maskedTags = null;

	private UsbCallback _usbMsg = null;
	private ComCallback _comMsg = null;
	private BluetoothCallback _btMsg = null;
	private Context context;

	private TaskExport _taskExport;

	private boolean activateTransaction = false;
	private boolean setICCTransactionTimeOut = false;

	// Variables to represent information from transaction.
	// These variables maybe null.
	public static boolean cancelTransaction = false;
	public static boolean emvCancelTransaction = false;
	private static boolean cancelPINEntry = false;
	private IDTMSRData cardData;
	private Map<String, String> emvTags;
	private Map<String, String> emvTags_NoOtherAmt;

	// -------------------------------------------- Transaction Settings
	// ----------------------------------------------------

	// Used for transactions
	public static int maxLoopNum = 1;

	static boolean _allowFallback = true;
	static boolean _forceOnline = false;
	static int _timeout = 0;

	// Audio/Transaction mode variables
	private boolean addUsbSupported = false;
	private boolean runEMVTransaction = false;
	private boolean runLEDControl = false;
	private boolean readyForNextCommand = true;

	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isMonitorCtlsData = false;
	public static boolean isPassthroughModeOn = false;
	public static boolean isNotificationOn = false;
	public static boolean isCommandRunning = false;
	public static boolean isCheckingNotification = false;
	public static boolean _bypassCompletion = false;
	public static boolean isEMV_Terminate_TTK = false;

	private int timeout = 30;

	// true if the AUDIO jack is unplugged
	public static boolean audioUnplugged = false;

	// BLE retry count
	public static int bleRetryCount = 3;

	public static BluetoothDevice bleDevice = null;

	// Main interface for interacting with BluetoothLE device
	public static IDTechBluetoothLE mService = null;

	public static boolean readyForCardSwipe = true;
	public static byte[] firmware_version_ttk = null;

	private boolean isDeviceTransaction = false;
	public static double emv_amount = 1.00;
	public static double emv_amtOther = 0.00;
	public static int emv_type = 0;
	public static int emv_timeout = 30;
	public static byte[] emv_tags = null;
	public static boolean autoEMV = true;
	public static boolean cardSeated = false;
	private byte fromOtherTransaction = 0;

	// --Bluetooth LE-- connection state
	public static boolean btleFirstConnect = false;
	public static boolean btleFirstBypass = false;
	public static boolean btleReConnect = false;
	public static boolean isTransactionRead = false;
	public static int connectTimes = 0;
	public static boolean _isFastEMV = false;

	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Constructor for IDT Device
	 *
	 * @param recListener
	 *            implementation of OnReceiverListener passed to a helper class
	 *            CommManagerAudio
	 * @param context
	 *            passed to a helper class CommManagerAudio
	 */
	public IDT_Device(OnReceiverListener recListener, Context context) {
		this.context = context;
		_taskExport = new TaskExport();
		_umMan = new CommManagerAudio(recListener, context, _taskExport);
		int version = Build.VERSION.SDK_INT;
		// The android.hardware.usb host API exists from API level 12. Below that, _usbMsg stays
		// null and registerListen skips USB.
		if (version >= 12) {
			addUsbSupported = true;
		}

		if (addUsbSupported) {
			_usbMsg = new UsbCallback();
		}
		_comMsg = new ComCallback();
		_btMsg = new BluetoothCallback();

		taskManager = new TaskManager(recListener, context, _taskExport);
		taskManager.setCfg_connectReaderWithCommand(true);

		this.m_recListener = recListener;
		this.m_recListenerPIN = null;
		this.m_recListenerPINRequest = null;

		// audioDevice is static, so the most recently constructed IDT_Device is the one the audio
		// code refers to.
		CommManagerAudio.audioDevice = this;
	}

	/**
	 * Constructor for IDT Device
	 *
	 * @param recListener
	 *            implementation of OnReceiverListener passed to a helper class
	 *            CommManagerAudio
	 * @param recListenerPIN
	 *            implementation of OnReceiverListenerPIN passed to a helper
	 *            class TaskManager
	 * @param context
	 *            Android context
	 */
	public IDT_Device(OnReceiverListener recListener,
					  OnReceiverListenerPIN recListenerPIN, Context context) {
		this.context = context;
		_taskExport = new TaskExport();
		_umMan = new CommManagerAudio(recListener, context, _taskExport);
		int version = Build.VERSION.SDK_INT;
		if (version >= 12) {
			addUsbSupported = true;
		}

		if (addUsbSupported) {
			_usbMsg = new UsbCallback();
		}

		_comMsg = new ComCallback();
		_btMsg = new BluetoothCallback();

		taskManager = new TaskManager(recListener, recListenerPIN, context,
				_taskExport);
		taskManager.setCfg_connectReaderWithCommand(true);

		this.m_recListener = recListener;
		this.m_recListenerPIN = recListenerPIN;
		CommManagerAudio.audioDevice = this;
	}

	/**
	 * Constructor for IDT Device
	 *
	 * @param recListener
	 *            implementation of OnReceiverListener passed to a helper class
	 *            CommManagerAudio
	 * @param recListenerPIN
	 *            implementation of OnReceiverListenerPIN passed to a helper
	 *            class TaskManager
	 * @param recListenerPINRequest
	 *            implementation of OnReceiverListenerPINRequest
	 * @param context
	 *            Android context
	 */
	public IDT_Device(OnReceiverListener recListener,
					  OnReceiverListenerPIN recListenerPIN,
					  OnReceiverListenerPINRequest recListenerPINRequest, Context context) {
		this.context = context;
		_taskExport = new TaskExport();
		_umMan = new CommManagerAudio(recListener, context, _taskExport);
		int version = Build.VERSION.SDK_INT;
		if (version >= 12) {
			addUsbSupported = true;
		}

		if (addUsbSupported) {
			_usbMsg = new UsbCallback();
		}

		_comMsg = new ComCallback();
		_btMsg = new BluetoothCallback();

		taskManager = new TaskManager(recListener, recListenerPIN, context,
				_taskExport);
		taskManager.setCfg_connectReaderWithCommand(true);

		this.m_recListener = recListener;
		this.m_recListenerPIN = recListenerPIN;

		// set up the pin request listener
		this.m_recListenerPINRequest = recListenerPINRequest;
		CommManagerAudio.audioDevice = this;

	}

	/**
	 * Starts a thread that sends a wake-up command (0x18 0x01) every 30
	 * seconds whenever no other command is running.
	 */
	public void btle_WakeUp() {
		// Each call starts another thread that runs for the life of the process. Nothing in this
		// method stops it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				long startTime = 0;
				while (true) {
					startTime = System.currentTimeMillis();
					// The wait is measured against the clock in one-second sleeps. An interrupt is
					// swallowed and only cuts one sleep short, so it doesn't shorten the 30-second
					// period.
					while ((System.currentTimeMillis() - startTime) < 30 * 1000) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
					// A wake-up is skipped while another command runs. A skipped wake-up is not
					// retried until the next 30-second period.
					if (!isCommandRunning) {
						isCommandRunning = true;
						UMLog.i("IDT SDK", "Wake Up.");
						ResDataStruct respData = new ResDataStruct();
						sendCommand_helper(Common
								.getHexStringFromBytes(Common.grsiP2Command(
										(byte) 0x18, (byte) 1, new byte[0])),
								1, respData);
						// The flag is cleared only after sendCommand_helper returns, so other
						// commands see the reader as busy for the whole exchange.
						isCommandRunning = false;
					}
				}
			}
		}).start();
	}

	/** Give SDK access to the firmware util */
	public void setIDT_Device(FirmwareUpdateTool fwTool) {
		this._fwTool = fwTool;
		if (this._fwTool != null) {
			this._fwTool.setIDT_Device(this);
		}
	}

	/********************************************************************************************
	 * Utility Functions Definitions
	 ********************************************************************************************/

	public static void device_setMonitorCtlsTransactionData(boolean isMonitor) {
		isMonitorCtlsData = isMonitor;
	}

	// Auto authenticate an online EMV transaction
	private static boolean autoAuthentication = true;

	/**
	 * EMV Utility Function: Sets whether EMV transactions are auto
	 * authenticated
	 *
	 * @param trueOrFalse
	 *            boolean
	 */
	public static void emv_setAutoAuthenticateTransaction(boolean trueOrFalse) {
		autoAuthentication = trueOrFalse;
	}

	/**
	 * Returns true if EMV will auto-authenticate transactions (always true in
	 * fast EMV mode)
	 *
	 * @return boolean
	 */
	public static boolean emv_getAutoAuthenticateTransaction() {
		// Fast EMV mode forces true whatever was set through emv_setAutoAuthenticateTransaction.
		if (autoAuthentication || _isFastEMV) {
			return true;
		}
		return false;
	}

	private static boolean autoComplete = false;

	/**
	 * EMV Utility Function: Can set tags to auto complete EMV Transactions
	 *
	 * @param trueOrFalse
	 *            boolean
	 */
	public static void emv_setAutoCompleteTransaction(boolean trueOrFalse) {
		autoComplete = trueOrFalse;
	}

	/**
	 * Returns true if EMV will auto-complete transactions (always true in fast
	 * EMV mode)
	 */
	public static boolean emv_getAutoCompleteTransaction() {
		// Fast EMV mode forces true whatever was set through emv_setAutoCompleteTransaction.
		if (autoComplete || _isFastEMV) {
			return true;
		}
		return false;
	}

	/**
	 * Flags describing the type of reader that has been selected.
	 */
	public static boolean _isTTK = false;
	public static boolean _isThales = false;
	public static boolean _isSRED = false;
	public static boolean _isDeviceFilter = false;
	public static boolean _isK4 = false;

	public static void useUSBIntentFilter() {
		_isDeviceFilter = true;
	}

	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType) {
		IDT_Device.btleFirstConnect = true;
		IDT_Device.connectTimes = 0;
		return device_setDeviceType(deviceType, false, false);
	}

	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType, int PID) {
		// NEO2_USB and KIOSK_III need a positive PID. Zero or a negative value returns false
		// before any state is touched. The KIOSK_III PID gets its high bit set on the way down,
		// which the five-argument overload reads back as the K4 flag.
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && PID < 1)
			return false;
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && PID < 1)
			return false;
		// the high bit of PID marks a K4 reader
		if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
			return device_setDeviceType(deviceType, false, false, false, PID | 0x80000000);
		else
			return device_setDeviceType(deviceType, false, false, false, PID);
	}

	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType, boolean isSRED) {
		return device_setDeviceType(deviceType, false, isSRED, false, 0);
	}

	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType, boolean isTTK,
			boolean isSRED) {
		return device_setDeviceType(deviceType, isTTK,
				isSRED, false, 0);
	}

	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType, boolean isTTK,
			boolean isSRED, boolean isThales) {
		return device_setDeviceType(deviceType, isTTK,
				isSRED, isThales, 0);
	}

	public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType, boolean isTTK,
			boolean isSRED, boolean isThales, int PID) {

		// The high bit of PID carries the K4 flag and is cleared before PID is used. For example,
		// 0x80000123 gives isK4 true and PID 0x123, and 0x00000123 gives isK4 false with the same
		// PID.
		boolean isK4 = ((PID & 0x80000000) != 0);
		PID &= 0x7fffffff;

		// Check to see if the new reader type is the same as the old one
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				&& connectedDevice == deviceType && _isTTK == isTTK
				&& _isSRED == isSRED && _isThales == isThales && isK4 == _isK4 ) {
			// The type and all flags match, so nothing is rebuilt. VP3300_BT and NEO2_BT never
			// take this shortcut and always reach the connection check below.
			return true;
		}

		// The reader type can't change while a reader is connected, so this returns false.
		// VP3300_BT and NEO2_BT instead return true without changing anything.
		if (device_isConnected()) {
			if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
				return true;
			}

			return false;
		}

		// From here the selection is committed. These fields are static, so the change is seen by
		// every IDT_Device instance.
		IDT_Device.connectedDevice = deviceType;
		_isTTK = isTTK;
		_isSRED = isSRED;
		_isThales = isThales;
		_isK4 = isK4;
		Common.coverAllBaudRate = false;

		if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
			// change onReceiverListener ONLY if the reader type is Neo2
			if (m_recListenerPIN == null) {
				// Neo2 needs a PIN listener. If none was given, the main listener is cast, so it
				// must also implement OnReceiverListenerPIN or the cast throws ClassCastException.
				m_recListenerPIN = (OnReceiverListenerPIN) m_recListener;
			}
		}

		// changing reader type, clean up
		if (isAudioDeviceSelected()) {
			// Selecting the audio reader unregisters and drops every other transport. After that,
			// registerListen and unregisterListen reach only the audio manager.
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
			_btle = null;
			_usb = null;
			_com = null;

			// The audio player is reset every time the audio reader is selected.
			_umMan.getIntern_IOManager().resetPlayer();

			CommManagerAudio.audioDevice = this;
		}

		// Common's copy of the device type is updated to match the static field.
		Common.setDeviceType(deviceType);

		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			// UNIMAG_PRO connects without a command. Nothing in this method sets the flag back to
			// true, so it stays false until another constructor call.
			taskManager.setCfg_connectReaderWithCommand(false);
		}

		// AUDIOJACK RUNS HERE==================================
		if (isAudioDeviceSelected()) {
			// The audio reader needs no transport object, so the transport setup below is skipped.
			return true;
		}

		/**
		 * Determine which transaction mode the reader is set to
		 */
		if (isBluetoothDeviceSelected()) {
			// BLUETOOTH DEVICES==================================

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
			_btle = null;
			_com = null;

			// An existing classic Bluetooth controller is kept and false is returned, so the
			// caller sees a failure even though the type fields were already updated.
			if (_bt != null) {
				return false;
			}

			if (_bt == null) {
				_bt = new IDTechBluetooth(_btMsg, context, _taskExport);
			}
		} else if (isBluetoothLEDeviceSelected()) {
			// BLUETOOTH LE DEVICES==================================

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

			// An existing BLE controller is reused and true is returned. device_BLE_Type is then
			// not updated, so a switch between VP3300_BT and NEO2_BT keeps the earlier value.
			if (_btle != null) {

				return true;
			}

			if (_btle == null) {

				// device_BLE_Type is set before the controller is created. Any other BLE type
				// leaves the previous value in place.
				if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
					BluetoothLEController.device_BLE_Type = 1;
				} else if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
					BluetoothLEController.device_BLE_Type = 2;
				}

				_btle = new IDTechBluetoothLE(_btMsg, context, _taskExport);
			}
		} else if (isRS232DeviceSelected()) {
			// RS232 DEVICES==================================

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
			_btle = null;
			_usb = null;

			// The RS232 controller is always recreated, and any previous one is unregistered
			// first.
			_com = new IDTechRS232(_comMsg, context, _taskExport,
					"android_serialport_api.sample_preferences", "115200", 0);
		} else {
			// USB SMART DEVICES==================================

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
			_btle = null;
			_com = null;

			// Only NEO2_USB and KIOSK_III pass their PID on, with the K4 bit already cleared.
			// Every other USB type passes 0.
			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||  IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ) {

				_usb = new IDTechUsbHid(_usbMsg, context, _taskExport,
						bypassListener, PID);
			} else {
				_usb = new IDTechUsbHid(_usbMsg, context, _taskExport,
						bypassListener, 0);
			}

		}

		return true;
	}

	/** Returns IDTech DEVICE_TYPE */
	public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
		return connectedDevice;
	}

	/**
	 * Shows "Ready" on the reader display. The display data is framed by 0x1C
	 * separators and sent with command "754620000" followed by its length and
	 * the data in hex.
	 */
	public int device_setDisplayReady() {
		String outputData = "";

		// 0x01 is returned without sending anything when no reader is connected.
		if (!device_isConnected()) {
			return 0x01;
		}

		// The payload is 0x1C, five spaces, "Ready", then 0x1C 0x1C, which makes 13 characters.
		// The length is therefore written as the single lowercase hex digit "d", followed by 26
		// hex digits of data.
		outputData = (char) 0x1c + "     Ready" + (char) 0x1c + (char) 0x1c;

		if (outputData.length() < 4) {
			return 0x6B00;
		}

		String display = "754620000"
				+ Integer.toHexString(outputData.length())
				+ Common.asciiToHex(outputData);

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper(display, 0, respData);
		return returnACK(r, respData);
	}

	/********************************************************************************************
	 * Activating Reader Functions Definitions
	 ********************************************************************************************/

	/**
	 * Registers the listener on the selected device type. Call this from the
	 * Activity's onResume() method and pair it with unregisterListen().
	 */
	public void registerListen() {

		// At most one transport is registered, checked in the order USB, RS232, classic Bluetooth,
		// then BLE. When the audio reader is selected, only the audio manager is registered.
		if (isAudioDeviceSelected()) {
			_umMan.listener_register();
		} else {
			if (addUsbSupported && _usb != null) {
				_usb.registerListen();
			} else if (_com != null) {
				_com.registerListen();
			} else if (_bt != null) {
				_bt.registerListen();
			} else if (_btle != null) {
				_btle.registerListen();
			}
		}

	}

	/**
	 * Unregisters the listener on the selected device type. IMPORTANT: Make
	 * sure your Activity calls this method on its onPause() method. This method
	 * unregisters the listener to release the resources consumed during the
	 * execution.
	 */
	public void unregisterListen() {
		// The audio manager is always unregistered, whatever reader is selected. After it, only
		// the first non-null transport in the same order as registerListen is unregistered.
		_umMan.listener_unregister();
		if (addUsbSupported && _usb != null) {
			_usb.unregisterListen();
		} else if (_com != null) {
			_com.unregisterListen();
		} else if (_bt != null) {
			_bt.unregisterListen();
		} else if (_btle != null) {
			_btle.unregisterListen();
		}

	}

	/**
	 * Closes resources before exiting from IDT_Device. Resets the command
	 * state, releases the audio manager when the audio reader is selected, and
	 * notifies the listener that the device is disconnected.
	 */
	public void release() {

		// Only the audio path releases its manager; the transports are not unregistered here. When
		// no branch matches, deviceDisconnected is not called.
		if (isAudioDeviceSelected()) {
			isCommandRunning = false;
			readyForCardSwipe = true;
			_umMan.release();
			isVP3310 = false;
			m_recListener.deviceDisconnected();
		} else if (addUsbSupported && _usb != null) {
			isCommandRunning = false;
			readyForCardSwipe = true;
			isVP3310 = false;
			m_recListener.deviceDisconnected();
		} else if (_com != null) {
			isCommandRunning = false;
			readyForCardSwipe = true;
			isVP3310 = false;
			m_recListener.deviceDisconnected();
		} else if (_bt != null || _btle != null) {
			isCommandRunning = false;
			readyForCardSwipe = true;
			btleStartListen = false;
			isVP3310 = false;
			m_recListener.deviceDisconnected();
		}

	}

	/********************************************************************************************
	 * Configuration XML File Functions Definitions
	 ********************************************************************************************/

	/**
	 * Gets the loaded configuration XML file version.
	 *
	 * @return String containing with the configuration XML file version.
	 */
	public String config_getXMLVersionInfo() {
		return _umMan.getInfo_loadedXmlVersion();
	}

	/********************************************************************************************
	 * General Utility Functions Definitions
	 ********************************************************************************************/

	/**
	 * Gets the phone manufacturer name. It can help for debug purpose if users
	 * has to send you any log when they experience any problem.
	 *
	 * @return String containing the phone manufacturer name.
	 */
	public String phone_getInfoManufacture() {
		return _umMan.getInfo_Manufacturer();
	}

	/**
	 * Gets the phone model name. It can help for debug purpose if users has to
	 * send you any log when they experience some problem.
	 *
	 * @return String containing the phone model name.
	 */
	public String phone_getInfoModel() {
		return _umMan.getInfo_Model();
	}

	public static boolean getCancelTransaction() {
		return cancelTransaction;
	}

	/********************************************************************************************
	 * Reader Settings Functions Definitions
	 ********************************************************************************************/

	/**
	 * Sets the verbose log enable status.
	 *
	 * @param enabled
	 *            boolean for enable (true) or disabled (false).
	 */
	public void log_setVerboseLoggingEnable(boolean enabled) {
		_umMan.log_setEnableVerbose(enabled);
	}

	/**
	 * Exports stored logs placing them in a zip file. The log files are
	 * deleted after a successful export.
	 *
	 * @return String variable with the path where the zip file is located. Null
	 *         if no log files were found.
	 */
	public String log_exportLogs() {
		String zipPath = null;
		// Spaces are stripped from the model name. For example, model "AB 12" with release "9"
		// gives "IDT_Log_AB12_9.zip".
		String logFName = "IDT_Log_" + Build.MODEL.replaceAll(" ", "") + "_"
				+ Build.VERSION.RELEASE + ".zip";

		int count = UMLog.exportLogs(new File(Common.getSDRootFilePath()),
				"IDT_Log", logFName);

		// A count of zero or less returns null, and no logs are deleted in that case.
		if (count <= 0) {
			UMLog.i("IDT SDK", "No log files found.");
		} else {
			UMLog.i("IDT SDK", "Total of " + count + " log files are attached.");
			// The logs are deleted only after at least one file was exported.
			log_deleteLogs();
			zipPath = Common.getSDRootFilePath() + File.separator + logFName;
		}

		return zipPath;
	}

	/**
	 * Sets the Log save-to-file enable status.
	 *
	 * @param enabled
	 *            boolean value indicating the desired status.
	 */
	public void log_setSaveLogEnable(boolean enabled) {
		_umMan.log_setEnableSave(enabled);
	}

	/**
	 * Deletes the saved log files.
	 *
	 * @return Return code from the audio manager.
	 */
	public int log_deleteLogs() {
		return _umMan.log_delete();
	}

	/**
	 * Sets the Configuration XML File name and its path.
	 *
	 * @param pathFName
	 *            String containing the Configuration XML File name and path.
	 */
	public void config_setXMLFileNameWithPath(String pathFName) {
		_umMan.config_setPath(pathFName);
	}

	/**
	 * Loads/updates the Configuration XML File.
	 *
	 * @param forceReload
	 *            flag passed on to the configuration loader.
	 * @return The Operation Result reported by the configuration loader.
	 */
	public boolean config_loadingConfigurationXMLFile(boolean forceReload) {
		return _umMan.config_load(forceReload);
	}

	/********************************************************************************************
	 * General Connection Functions Definitions
	 ********************************************************************************************/

	/**
	 * Connects to the selected reader. For the audio-jack reader a connect
	 * task is started; for other readers it reports whether the reader is
	 * already connected.
	 *
	 * @return True if the connect task started successfully or the reader is
	 *         connected. Otherwise false.
	 */
	public boolean device_connect() {
		// When enabled through device_ConnectWithoutValidation, the stored type decides the audio
		// connect type and the validating path is skipped.
		if (_validate)
			return device_connectNoValidation(_deviceType);
		TaskManager.TaskStartRet taskRet = null;
		// From this point setReaderType has no effect.
		_taskExport.setAllowSwitchReaders(false); // Cannot switch readers once
		// a device connects
		taskManager.setReaderXommunication(_umMan);
		if (isAudioDeviceSelected()) {
			if (!isVolumeInControl()) {
				m_recListener.msgAudioVolumeAjustFailed();
			}

			taskRet = taskManager.task_start_connect();
		} else {
			// Non-audio readers start no connect task. The method returns true only if a transport
			// already reports connected; otherwise taskRet stays null and the result is false.
			if (_usb != null && _usb.isReaderConnected() == true) {
				return true;
			}
			if (_com != null && _com.isReaderConnected() == true) {
				return true;
			}
			if (_bt != null && _bt.isReaderConnected() == true) {
				return true;
			}
			if (_btle != null && _btle.isReaderConnected() == true) {
				return true;
			}
		}

		if (TaskManager.TaskStartRet.SUCCESS == taskRet) {
			return true;
		}
		return false;
	}

	private boolean _validate = false;
	private ReaderInfo.DEVICE_TYPE _deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN;

	/**
	 * Makes device_connect() skip reader validation and connect as the given
	 * reader type.
	 *
	 * @param mValidate
	 *            true to connect without validation
	 *
	 * @param deviceType
	 *            reader type used when connecting without validation
	 */
	public void device_ConnectWithoutValidation(boolean mValidate,
												ReaderInfo.DEVICE_TYPE deviceType) {
		// Both values stay in effect for every later device_connect call until this is called
		// again.
		_validate = mValidate;
		_deviceType = deviceType;

	}

	private boolean device_connectNoValidation(ReaderInfo.DEVICE_TYPE deviceType) {

		TaskManager.TaskStartRet taskRet = null;
		_taskExport.setAllowSwitchReaders(false); // Cannot switch readers once
		// a device connects
		taskManager.setReaderXommunication(_umMan);

		if (isAudioDeviceSelected()) {
			if (!isVolumeInControl()) {
				m_recListener.msgAudioVolumeAjustFailed();
			}
			Common.PUSType type = Common.PUSType.MSR1xx;
			if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
				type = Common.PUSType.MSR1xx;
			else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
				type = Common.PUSType.MSR3xx;
			else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
				type = Common.PUSType.UniPay;
			else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
				type = Common.PUSType.UniPay;
			else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
				type = Common.PUSType.UniPay;
			else
				type = null;
			taskRet = taskManager.task_start_connect(type);
		} else {

			if (_usb != null && _usb.isReaderConnected() == true) {
				return true;
			}
			if (_com != null && _com.isReaderConnected() == true) {
				return true;
			}
			if (_bt != null && _bt.isReaderConnected() == true) {
				return true;
			}
			if (_btle != null && _btle.isReaderConnected() == true) {
				return true;
			}


		}

		if (TaskManager.TaskStartRet.SUCCESS == taskRet) {
			return true;
		}
		return false;
	}

	/**
	 * Disconnects from IDTech audio-jack reader. IMPORTANT: It is recommended
	 * to call this method as soon as no more reader interaction is needed.
	 */
	public void device_disconnect() {
		// Only the audio reader is disconnected here. USB, RS232 and Bluetooth transports are left
		// as they are.
		if (isAudioDeviceSelected()) {
			// The IO manager is notified before its record thread is stopped, and the task is
			// stopped before the connection is marked disconnected.
			_umMan.getIntern_IOManager().notifyIoManager();
			_umMan.getIntern_IOManager().stopRecordThread();
			taskManager.task_stop();
			_umMan.cxn_setDisconnected();
		}
	}
}
