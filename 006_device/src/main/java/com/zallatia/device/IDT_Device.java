/*
 * Fronts one card reader over one of three transports: the audio jack (CommManagerAudio driven by
 * TaskManager), Bluetooth (IDTechBluetooth) or USB HID (IDTechUsbHid). The reader type in
 * connectedDevice picks the transport for every operation. Hex command strings go through
 * sendCommand_helper, which encodes them for that type and copies the reply into a ResDataStruct.
 * The TaskExport inner object gives the audio manager and task manager access to this instance's
 * reader type, task manager and audio config. device_setDeviceType must run while no reader is
 * connected, because it builds the USB or Bluetooth object that later calls depend on.
 */
package com.zallatia.device;

import android.content.Context;
import android.os.Build;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.usb.IDTechUsbHid;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * IDT_Device
 * Entry Point in the SDK to employ IDTech Card Reader Services
 * without user interface.
 */

public class IDT_Device {


	private Context context;
	/**
	 * Static, so it is shared by every instance; sendCommand_helper sets it when it sends an audio
	 * command to a UNIPAY_III or UNIPAY_I_V reader.
	 */
	private static boolean _ignorePing = false;

    /**
     * Pending display bytes. emv_getDisplayMessage copies them and resets this field to null, so
     * each pending block is sent at most once.
     */
    private byte[] lcd_data = null;

    /**
     * This class is used to export current IDT_Device status
     * to other objects.
     */
    public class TaskExport {
    	/**
    	 * When false, setReaderType ignores requests to change the type. device_connect sets it to
    	 * false before connecting.
    	 */
    	private boolean allowSwitchReaders = true;

    	/**
    	 * Private, so only the enclosing class can build one; its constructor builds exactly one
    	 * and hands it to both the audio manager and the task manager.
    	 */
    	private TaskExport() {
    	}

		public ReaderInfo.DEVICE_TYPE getReaderType() {
			return connectedDevice;
		}

		/**
		 * Updates this instance's connectedDevice and the global Common device type together, so
		 * the two stay in step.
		 */
		public void setReaderType(ReaderInfo.DEVICE_TYPE readerType) {
			if (allowSwitchReaders) {
				connectedDevice = readerType;
				Common.setDeviceType(readerType);
			}
		}

		public boolean isAllowSwitchReaders() {
			return allowSwitchReaders;
		}

		public void setAllowSwitchReaders(boolean switchReaders) {
			allowSwitchReaders = switchReaders;
		}

		/**
		 * This method will stop all running tasks.
		 */
		public void stopTasks() {
			// Terminate all running tasks.
			taskManager.task_stop();
		}

    	public StructConfigParameters getConfig() {
    		// Returns the same configuration object that device_connectWithProfile installs
    		// through setCfg_config.
    		return _umMan.getCfg_config();
    	}

		public boolean startConnectTask() {
		     // Runs the same connect path as the public API, so it also locks reader switching.
		     return device_connect();
		}
    	
    }
	
	/**
	 * Audio-jack manager. It is also the source of the SDK version, log control, XML config and
	 * phone info, whatever reader type is selected.
	 */
	private final CommManagerAudio _umMan;
	/**
	 * Runs the audio connect, swipe, command and RKI tasks; stopTasks and device_disconnect stop
	 * them.
	 */
	private final TaskManager taskManager;

    /**
     * Both stay null until device_setDeviceType selects a non-audio type, which is why most
     * methods check them for null.
     */
    private IDTechUsbHid _usb = null;
    private IDTechBluetooth _bt = null;

    /**
     * Set in the constructor when the platform API level is 12 or higher; the USB callback and USB
     * listener registration depend on it.
     */
    private boolean addUsbSupported = false;

    private OnReceiverListener m_recListener;
    private boolean executingUniPayEMV = false;

    private boolean encryptedUniPay = false;

    private Map<String, byte[]> encryptedTags = null;
    private Map<String, byte[]> maskedTags = null;

    private UsbCallback _usbMsg = null;
    private BluetoothCallback _btMsg = null;

	private TaskExport _taskExport;
    private	boolean activateTransaction=false;
    private boolean setICCTransactionTimeOut=false;
    private static boolean cancelTransaction=false;

    private IDTMSRData cardData;
    private Map<String,String> emvTags;
	private final int maxLoopNum = 5 ;
    
	/**
	 * need reference for EMV
	 */
	static boolean _allowFallback = true;
	static boolean _forceOnline = false;
	static int _timeout = 0;


	/**
	 * Starts as DEVICE_UNIMAG. Every transport and encoding choice below is read from this value.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Constructor
     */

    public IDT_Device(OnReceiverListener callback, Context context) {
		this.context = context;
		// TaskExport must exist before the audio manager and task manager are built, because both
		// receive it.
		_taskExport = new TaskExport();
		_umMan = new CommManagerAudio(callback, context, _taskExport);

	    int version = Build.VERSION.SDK_INT;
	    if( version >= 12 ) {
	    	addUsbSupported = true;
	    }
        if (addUsbSupported) {
            // Only created when USB is supported, so on older platforms a null callback is what
            // IDTechUsbHid receives.
            _usbMsg = new UsbCallback();
        }
        _btMsg = new BluetoothCallback();
		taskManager = new TaskManager(callback, context, _taskExport);
		// Default on, matching device_setDeviceType, which turns it off only for UNIMAG_PRO.
		taskManager.setCfg_connectReaderWithCommand(true);
		m_recListener = callback;
	}
    public void setIDT_Device(FirmwareUpdateTool fwTool)
    {
    	// Hands this instance to the firmware tool so it can work through this reader connection.
    	fwTool.setIDT_Device(this);
    }
    /**
     * Static, so the setting below applies to all instances.
     */
    private static boolean autoAuthentication = true;
    /**
     * Allow EMV transaction to enable/disable auto authentication data calculation
     * @param auto true, enable auto authentication 
     */
    public static void emv_setAutoAuthenticateTransaction(boolean auto) {
        autoAuthentication = auto;
    }

    /**
     * Set device type
     *
     * @param deviceType
     * @return true if the device type is set, false if a reader is connected.
     */
    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType) {
        // Choosing the type already set returns true at once, even while connected, and does not
        // rebuild the transport objects.
        if (connectedDevice == deviceType) {
            return true;
        }
        // A different type is refused while any reader is connected, so the transport cannot be
        // swapped under a live connection.
        if (device_isConnected()) {
            return false;
        } else {
            connectedDevice = deviceType;
            // UNIPAY sets the global all-baud-rates flag; any other type clears it.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
                // Active all supported baud rates
                Common.coverAllBaudRate = true;
            } else {
                Common.coverAllBaudRate = false;
            }
            if (isAudioDeviceSelected()) {
                _umMan.getIntern_IOManager().resetPlayer();
            }
            Common.setDeviceType(deviceType);

            // Off only for UNIMAG_PRO. Every other type turns it back on.
            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
                taskManager.setCfg_connectReaderWithCommand(false);
            } else {
                taskManager.setCfg_connectReaderWithCommand(true);
            }

            // For a non-audio type, the old object of the same transport stops listening before a
            // fresh one replaces it. For example, going from one USB type to another unregisters
            // the old IDTechUsbHid and builds a new one.
            if (!isAudioDeviceSelected()) {
                if (isBluetoothDeviceSelected()) {
                    if (_bt != null) {
                        _bt.unregisterListen();
                    }
                    _bt = new IDTechBluetooth(_btMsg, context, _taskExport);
                } else {
                    if (_usb != null) {
                        _usb.unregisterListen();
                    }
                    _usb = new IDTechUsbHid(_usbMsg, context, _taskExport);
                }
            }
            return true;
        }
    }

    /**
     * Get current device type
     *
     * @return DEVICE_TYPE currently set.
     */
    public ReaderInfo.DEVICE_TYPE device_getDeviceType() {
        return connectedDevice;
    }

    /**
     * Reset the LCD Display
     *
     * @return 0 successfully, other fail
     */
    public int device_setDisplayReady() {
        // Returns 1 when no reader is connected, before anything is built.
        if (!device_isConnected()) {
            return 0x0001;
        }
        char CONTROL_CODE = 0x1C;
        // The text is framed by the 0x1C control code: one before the padded "     Ready" and two
        // after it, 13 characters in all.
        String tmpStr = CONTROL_CODE + "     Ready" + CONTROL_CODE + CONTROL_CODE;

        if (tmpStr.length() < 4) {
            return 27392;
        }

        ResDataStruct respData = new ResDataStruct();
        // The length is written as "000" plus its hex digits. For 13 characters that gives "000d",
        // so the field is four digits only while the length is below 16.
        String cmdBuffer = ("75" + "4620" + "000" + Integer.toHexString(tmpStr.length()) +
                Common.asciiToHex(tmpStr));

        // Timeout 0 means the transport's default wait (5 s on audio).
        TaskManager.TaskStartRet r = sendCommand_helper(cmdBuffer, 0, respData);
        if (r == TaskManager.TaskStartRet.SUCCESS) {
            // Result mapping: no reply gives 59136, a single zero byte gives 3, checkACK 1 gives
            // 0, checkACK 0 gives the reader's error code, and any other ACK result gives 9.
            if (respData.resData == null) {
                return 59136;
            }
            if (respData.resData.length == 1 && respData.resData[0] == 0) {
                return 3;
            }
            int code = Common.Response.checkACK(respData.resData);
            if (1 == code) {
                return 0;
            } else if (0 == code) {
                return Common.Response.ErrorCode(respData.resData);
            } else {
                return 9;
            }
        } else {
            return returnResult(r);
        }

    }

    /**
     * Register listener
     */
    public void registerListen() {
        // When both USB and Bluetooth objects exist, the one for the selected type is registered.
        if (isAudioDeviceSelected()) {
            // Checked in order: audio manager first, then USB if the type is not Bluetooth and USB
            // is supported and built, otherwise Bluetooth if it is built.
            _umMan.listener_register();
        } else if (!isBluetoothDeviceSelected() && addUsbSupported && null != _usb) {
            _usb.registerListen();
        } else if (null != _bt) {
            _bt.registerListen();
        }
    }

    /**
     * Un-Register listener
     */
    public void unregisterListen() {
        // The audio listener is always unregistered. After that, USB is unregistered if it exists;
        // Bluetooth is unregistered only when there is no USB object.
        _umMan.listener_unregister();
        if (addUsbSupported && null != _usb) {
            _usb.unregisterListen();
        } else if (null != _bt) {
            _bt.unregisterListen();
        }
    }

    /**
     * Release audio resources
     */
    public void release() {
        // Only audio holds resources here; on other types this does nothing.
        if (isAudioDeviceSelected()) {
            _umMan.release();
        }
    }
    /**
     * Get XML config version info
     *
     * @return XML version info
     */
    public String config_getXMLVersionInfo() {
        return _umMan.getInfo_loadedXmlVersion();
    }

    /**
     * Get Phone Manufacturer
     *
     * @return Manufacturer
     */
    public String phone_getInfoManufacture() {
        return _umMan.getInfo_Manufacturer();
    }

    /**
     * Get Phone Model
     *
     * @return Model
     */
    public String phone_getInfoModel() {
        return _umMan.getInfo_Model();
    }

    /**
     * Get the cancel transaction flag.
     *
     * @return the cancel transaction flag
     */
    public static boolean getCancelTransaction() {
        return cancelTransaction;
    }

    /**
     * The method is used to enable / disable logs for verbose and above levels.
     *
     * @param enableShowLog
     */
    public void log_setVerboseLoggingEnable(boolean enableShowLog) {
        _umMan.log_setEnableVerbose(enableShowLog);
    }
    /**
     * Export logs to a zip file in the SD root directory.
     *
     * @return the full path of file, or null if no log files were found
     */
    public String log_exportLogs() {
        // Spaces are removed from the model string. A model "AB 12" gives "IDT_Log_AB12_" followed
        // by the release string and ".zip".
        String filename = "IDT_Log_" + Build.MODEL.replaceAll(" ", "") + "_" + Build.VERSION.RELEASE + ".zip";

        // exportLogs returns the count of files zipped; a count of zero or less means nothing was
        // exported and null is returned.
        int total = UMLog.exportLogs(new File(Common.getSDRootFilePath()), "IDT_Log", filename);
        if (total <= 0) {
            UMLog.i("IDT SDK", "No log files found.");
            return null;
        } else {
            UMLog.i("IDT SDK", "Total of " + total + " log files are attached.");
            // Delete log files after exporting.
            log_deleteLogs();

            // The logs are deleted before the path is returned, and the result of the delete is
            // not checked.
            return Common.getSDRootFilePath() + File.separator + filename;
        }
    }

    /**
     * Enable / disable save log into file
     *
     * @param enable set true to save log.
     */
    public void log_setSaveLogEnable(boolean enable) {
        _umMan.log_setEnableSave(enable);
    }

    /**
     * Delete log files
     *
     * @return the result of deleting the log files
     */
    public int log_deleteLogs() {
        return _umMan.log_delete();
    }

    /**
     * Set the full path of configuration file is no need to use default xml config file.
     *
     * @param xmlFilename the full path of configuration file
     */
    public void config_setXMLFileNameWithPath(String xmlFilename) {
        _umMan.config_setPath(xmlFilename);
    }

    /**
     * Load XML configuration file into cache.
     *
     * @param updateAutomatically whether the configuration file is updated automatically
     * @return true means the cached data is available
     */
    public boolean config_loadingConfigurationXMLFile(boolean updateAutomatically) {
        return _umMan.config_load(updateAutomatically);
    }

	/**
	 * Locks reader switching first, then gives the audio manager to the task manager. Audio warns
	 * the listener when the volume is not under control but still starts the connect task. USB and
	 * Bluetooth return true only when already connected; otherwise taskRet stays null and the
	 * result is false.
	 */
	private boolean device_connect() {
		TaskManager.TaskStartRet taskRet = null;
		_taskExport.setAllowSwitchReaders(false);
		taskManager.setReaderXommunication(_umMan);
		if (isAudioDeviceSelected()) {
			if( !isVolumeInControl()) {
				m_recListener.msgAudioVolumeAjustFailed();
			}
			taskRet = taskManager.task_start_connect();
		} else if (_usb != null && _usb.isReaderConnected()) {
			return true;
		} else if (_bt != null && _bt.isReaderConnected()) {
			return true;
		}
		if ( TaskManager.TaskStartRet.SUCCESS == taskRet) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Audio only. It wakes the IO manager, stops recording, stops tasks and then marks the link
	 * disconnected.
	 */
	private void device_disconnect() {
		if (isAudioDeviceSelected()) {
			_umMan.getIntern_IOManager().notifyIoManager();
			_umMan.getIntern_IOManager().stopRecordThread();

			taskManager.task_stop();
			_umMan.cxn_setDisconnected();
	    }
	}

	/**
	 * Check reader connection status.
	 * 
	 * @return true - If the reader is connected, otherwise false.
	 */
	public boolean device_isConnected() {
		// Asks only the transport of the selected type; a transport object that has not been built
		// counts as not connected.
		if (isAudioDeviceSelected()) {
			return _umMan.getState_isConnected();
		} else if (isBluetoothDeviceSelected()) {
            if (_bt == null)
                return false;
            return _bt.isReaderConnected();
        } else {
	        if (_usb == null)
	            return false;
	        return _usb.isReaderConnected();
		}
	}

	public boolean device_connectWithProfile(StructConfigParameters profile) {
	    // An already connected USB or Bluetooth reader returns true whatever type is selected, and
	    // the profile is not applied.
	    if (_usb != null && _usb.isReaderConnected()) {
            return true;
        }

		if (_bt != null && _bt.isReaderConnected()) {
			return true;
		}

		// A profile the audio manager rejects returns false without trying to connect.
		if(!_umMan.setCfg_config(profile)) {
			return false;
		}
		
		return device_connect();
	}

	private boolean _msr_startSwipeCard() {
		// Audio maps a SUCCESS task start to true; the other types pass the call to their
		// transport object.
		if (isAudioDeviceSelected()) {
			TaskManager.TaskStartRet r = taskManager.task_start_swipe();
			if (TaskManager.TaskStartRet.SUCCESS == r) {
				return true;
			} else {
				return false;
			}
		} else if (isBluetoothDeviceSelected()) {
			// bluetooth
			return _bt.startSwipeCard();
		} else {
			// USB
			return _usb.startSwipeCard();
		}
	}

	/**
	 * Read Message from device
	 *
	 * @param timeout 0 no time; Other wait time
	 * @param startTime
	 * @param resData
	 * @return true: success; false: failed
	 */
	public boolean emv_getDisplayMessage(int timeout, long startTime, ResDataStruct resData) {
        TaskManager.TaskStartRet r = TaskManager.TaskStartRet.NO_RESPONSE;
        byte[] _lcd_data = null;
        // Takes a private copy of the pending display bytes and clears the field, so the same data
        // is not sent twice.
        if (lcd_data != null) {
            _lcd_data = new byte[lcd_data.length];
            System.arraycopy(lcd_data, 0, _lcd_data, 0, lcd_data.length);
            lcd_data = null;
        }

        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
                ) {
            // BTPAY types measure elapsed time from now, ignoring the caller's start time.
            startTime = System.currentTimeMillis();
        }
        if (isAudioDeviceSelected()) {
            // Elapsed whole seconds. With startTime 7 s ago and timeout 5, 7 > 5 and the call
            // returns false without sending.
            int _timeout = (int) ((System.currentTimeMillis() - startTime) / 1000);
            if (_timeout > timeout) {
                return false;
            }
            if (_lcd_data == null) {
                // With no pending data, a null command with a 5 s timeout is sent.
                r = sendCommand_helper(null, 5, resData);
            } else {
                // UNIPAY_III and UNIPAY_I_V wrap the data with grsiP2Command(0x61, 0x01); other
                // audio types send "7249" "01" followed by the data as hex.
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                    r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61, (byte) 0x01, _lcd_data)), 5, resData);
                else
                    r = sendCommand_helper("7249" + "01" + Common.getHexStringFromBytes(_lcd_data), 0, resData);
            }

            // Success needs both a SUCCESS start and a non-null reply buffer.
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (resData == null || resData.resData == null) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else if (isBluetoothDeviceSelected()) {
            if (_lcd_data == null) {
                // With no pending data, the Bluetooth transport reads the message itself, using
                // the caller's timeout and start time.
                return _bt.readMessage(timeout, startTime, resData);
            } else {
                r = sendCommand_helper("7249" + "01" + Common.getHexStringFromBytes(_lcd_data), 0, resData);
                if (r == TaskManager.TaskStartRet.SUCCESS) {
                    if (resData == null || resData.resData == null) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        } else {
            if (_lcd_data == null) {
                // The USB types follow the same rules as audio, with the UNIPAY_III_USB and
                // UNIPAY_I_V_USB types in place of the audio UNIPAY types.
                return _usb.readMessage(timeout, startTime, resData);
            }
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x61, (byte) 0x01, _lcd_data)), 5, resData);
            else
                r = sendCommand_helper("7249" + "01" + Common.getHexStringFromBytes(_lcd_data), 0, resData);
            if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (resData == null || resData.resData == null) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Get the status of running swipe task.
     *
     * @return true: swipe task is running; false: no swipe task is running.
     */
    public boolean msr_isSwipeCardRunning() {
        // True only while the task manager's current task is a swipe.
        if (taskManager.getState_getRunningTask() == TaskManager.TaskType.Swipe) {
            return true;
        }
        return false;
    }

    /**
     * Start a RKI request
     *
     * @return 0 successfully, other fail
     */
    public int device_startRKI() {
        // The checks run in this order and each returns its own code: no network gives 261, not
        // connected gives 1, and a type other than UNIPAY, UNIPAY_USB or MINISMART_II gives 20.
        if (!Common.isOnline(context)) {
            UMLog.i("IDT_Device", "RKI failed: No internet connection");
            return 261;
        }

        if (!device_isConnected()) {
            UMLog.i("IDT_Device", "RKI failed: reader not connected");
            return 0x0001;
        }
        if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
            return 20;
        }

        // Returns 0 as soon as the task is started; the outcome of the task itself does not feed
        // into this return.
        taskManager.task_start_rki(m_recListener, _usb);
        return 0;
    }

    private void convertIDG(ResDataStruct respData, int offset) {
        // Rewrites respData.resData in place to hold only the payload; a null or empty reply is
        // left as it is.
        if (respData.resData == null || respData.resData.length == 0) {
            // let the system to handle this problem.
            // "No Response" or "No Swipe"
        } else {
            byte[] idgCmd = new byte[]{0x56, 0x69, 0x56, 0x4F, 0x74, 0x65, 0x63, 0x68};
            byte[] cmd = new byte[idgCmd.length];
            // Only replies longer than the 8-byte marker have their start compared with it.
            if (respData.resData.length > idgCmd.length) {
                System.arraycopy(respData.resData, 0, cmd, 0, idgCmd.length);
            }
            byte[] ret = new byte[respData.resData.length];
            System.arraycopy(respData.resData, 0, ret, 0, ret.length);
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
                // BTMAG drops the first two bytes: a 10-byte reply becomes the 8 bytes from index
                // 2.
                if (ret.length >= 2) {
                    respData.resData = new byte[ret.length - 2];
                    System.arraycopy(ret, 2, respData.resData, 0, (ret.length - 2));
                } else {
                    respData.resData = new byte[0];
                }
            } else if (Arrays.equals(cmd, idgCmd)) {
                int rsplen = 0;
                if (ret.length >= 14) {
                    respData.statusCode = ret[11];
                    // Marker frame: byte 11 is the status and bytes 12 and 13 hold the length,
                    // high byte first. With length 6, offset 2 and a 20-byte reply, 14 + 6 <= 20,
                    // so 4 bytes are copied from index 16.
                    rsplen = ((int) ((ret[12] & 0xFF) * 256 + (ret[13] & 0xFF)));
                }
                if (rsplen > 0 && rsplen >= offset && 14 + offset >= 0 && 14 + rsplen <= ret.length) {
                    respData.resData = new byte[rsplen - offset];
                    System.arraycopy(ret, 14 + offset, respData.resData, 0, (rsplen - offset));
                } else {
                    respData.resData = new byte[0];
                }
            } else {
                int rsplen = 0;
                if (ret.length >= 3) {
                    // Other frames: the length is little-endian in bytes 1 and 2, minus one. With
                    // 0x05 and 0x00 the length is 4, and the payload is bytes 4 to 7 if the reply
                    // holds at least 8 bytes.
                    rsplen = (int) ((ret[2] & 0xFF) * 256 + (ret[1] & 0xFF)) - 1;
                }
                if (rsplen > 0 && 4 + rsplen <= ret.length) {
                    respData.resData = new byte[rsplen];
                    System.arraycopy(ret, 4, respData.resData, 0, rsplen);
                } else {
                    // A length that is zero, negative or larger than the reply gives an empty
                    // payload, not an exception.
                    respData.resData = new byte[0];
                }
            }


        }
    }

    private TaskManager.TaskStartRet sendCommand_helper(String cmd, int timeout, ResDataStruct respData) {
        // Fails early with NOT_CONNECTED, then with NOT_SUPPORTED for UNIMAG_PRO, before any
        // encoding.
        if (!device_isConnected()) {
            return TaskManager.TaskStartRet.NOT_CONNECTED;
        }
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
            return TaskManager.TaskStartRet.NOT_SUPPORTED;
        }

        if (isAudioDeviceSelected()) {
			// Audio sets the global per-command start time and time limit; a timeout of 0 becomes
			// 5 s.
			Common.beginTimeEachCmd = Common.getCurrentTime();
			if (timeout == 0) {
				Common.commandTime = (double)5; //5s 
			} else {
				Common.commandTime = timeout;
			}
			
			TaskManager.TaskStartRet r;
            // Power-up time is 200 unless an audio config is loaded, in which case it comes from
            // getPowerupLastBeforeCMD.
            int powerupBeforeExe = 200;
			if (_umMan.getCfg_config() != null)
                powerupBeforeExe = _umMan.getCfg_config().getPowerupLastBeforeCMD();
			if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
					|| (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)) {
				// UNIMAG and UNIJACK send the hex decoded as it is; UNIPAY_III and UNIPAY_I_V
				// package it first and let a null command through; other types are framed by
				// makeCommand with the power-up time.
				r = taskManager.task_start_command_synchro(Common.base16Decode(cmd), respData);
			} else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                    ) {
				_ignorePing = true;
				if (cmd == null)
					r = taskManager.task_start_command_synchro(null, respData);
				else
					r = taskManager.task_start_command_synchro(Common.getBytesFromHexString(Common.packageCommandForVendi(cmd)), respData);
			} else {
				r = taskManager.task_start_command_synchro(Common.makeCommand(cmd, powerupBeforeExe), respData);				
			}
			
			// SDK_BUSY is returned as it is; otherwise a null reply becomes NO_RESPONSE even when
			// the task reported success.
			if (r == TaskManager.TaskStartRet.SDK_BUSY) {
				return TaskManager.TaskStartRet.SDK_BUSY;
			} else if (respData.resData == null) {
				return TaskManager.TaskStartRet.NO_RESPONSE;
			} else {
				return r;
			}
		} else if (isBluetoothDeviceSelected()) {
			// Bluetooth gets the hex string and timeout unchanged; a null reply means NO_RESPONSE,
			// and any other reply is copied into respData.
			byte[] ret = _bt.sendCommand(cmd, timeout);
			if (ret == null) {
				return TaskManager.TaskStartRet.NO_RESPONSE;
			}
			respData.resData = new byte[ret.length];
			System.arraycopy(ret, 0, respData.resData, 0, ret.length);

            return TaskManager.TaskStartRet.SUCCESS;
		} else {
            if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
                    && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    ) {
                // On USB, MINISMART_II and AUGUSTA turn a timeout of 0 into 5.
                if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) && (0 == timeout)) {
                    timeout = 5;
                }
            } else if (0 == timeout) {
                Common.commandTime = (double) 5; //5s
                timeout = 5;
            } else {
                Common.commandTime = timeout;
            }
			byte[] ret = _usb.sendCommand(cmd, timeout);
            if (ret == null) {
                return TaskManager.TaskStartRet.NO_RESPONSE;
            }
            respData.resData = new byte[ret.length];
            System.arraycopy(ret, 0, respData.resData, 0, ret.length);
			return TaskManager.TaskStartRet.SUCCESS;
		}

    }

	/**
	 * Get the loaded SDK version
	 */
	public String config_getSDKVersion() {
		// Comes from the audio manager whatever reader type is selected.
		return _umMan.getInfo_SDKVersionString();
	}

}
