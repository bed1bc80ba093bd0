/*
 * Runs a remote key injection session between an attached card reader and a key-injection web
 * service. taskMain first asks the reader for its identity, meaning a serial number and, for most
 * reader types, a firmware or status block, using queries and checks that depend on the reader
 * type reported by the TaskExport. It then relays data between reader and server in three rounds,
 * over HTTP POST for some types and JSON GET requests through submitRequest for the rest. deviceSn
 * and fwVersion are filled in the first phase and read in the second, so both phases must run in
 * that order within one taskMain call. Every outcome is a Runnable that clears
 * IDT_Device.isCommandRunning and reports to the OnReceiverListener through msgRKICompleted or
 * timeout.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.IDTHttpClient;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_Device.TaskExport;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskType;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Task whose whole job runs inside taskMain. Each constructor stores exactly one transport (USB
 * HID, RS232 or BLE) and leaves the other two null, so the reader type in the TaskExport must
 * match the constructor used, or the branch that picks a null transport fails on its first call.
 */
public class RemoteKeyInjectionTask extends Task {

	/**
	 * Base address for the JSON GET flow; the authorize, step1, step2 and step3 paths plus their
	 * arguments are appended to it. All three endpoints are public, static and mutable, so
	 * reassigning one changes the target for every task created later.
	 */
	public static String	RKI_URL				= "https://rki.example:8443/RKS_WebService/rest/rki/";
	/**
	 * POST endpoint used only by the reader type whose server phase sends the status-block payload
	 * built from the 0x90/0x22 query.
	 */
	public static String	SRKI_URL				= "https://rki-test.example:8731/api/srki/process";
	/**
	 * POST endpoint for the reader group whose server phase drives the reader through the private
	 * sendCommand with raw hex commands.
	 */
	public static String	LSRKI_URL			= "https://rki-test.example:8731/api/lrki/process";

	/**
	 * Set during identification, either to hex text of a whole firmware response or to hex text of
	 * a status payload; it stays null for the types that read only a serial number, whose server
	 * flow never uses it.
	 */
	private String fwVersion = null;
	/**
	 * Filled during identification and embedded in every server request afterwards; its form
	 * differs by branch: hex text of the full response, ASCII of 10 payload bytes, or text built
	 * by Common.byteToString.
	 */
	private String deviceSn = null;

	/**
	 * Only one of these three is non-null for a given instance, set by the constructor that was
	 * called.
	 */
	private IDTechUsbHid _usb;
	private IDTechBluetoothLE _btle;
	private IDTechRS232 _com;
	/**
	 * Receives the single final notification carried by the returned Runnable, never more than one
	 * per run.
	 */
	private OnReceiverListener _callback;
	/**
	 * Supplies the reader type; taskMain and sendCommand both branch on it repeatedly, so it must
	 * not change while the task runs.
	 */
	private TaskExport _taskExport;

	/**
	 * Used for every reader type whose commands go to _usb, including the USB-attached types that
	 * sendCommand routes through sendCommandForRKI.
	 */
	protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication umMan, OnReceiverListener callback, IDTechUsbHid usb, TaskExport taskExport) {
		super(taskManager, umMan);

		_callback = callback;
		_usb = usb;
		_taskExport = taskExport;
	}

	/**
	 * Used only for the RS232 reader type; every other branch leaves _com untouched.
	 */
	protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication umMan, OnReceiverListener callback, IDTechRS232 com, TaskExport taskExport) {
		super(taskManager, umMan);

		_callback = callback;
		_com = com;
		_taskExport = taskExport;
	}

	/**
	 * Used for the BLE reader types, whose identification and key commands go through _btle.
	 */
	protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication umMan, OnReceiverListener callback, IDTechBluetoothLE btle, TaskExport taskExport) {
		super(taskManager, umMan);

		_callback = callback;
		_btle = btle;
		_taskExport = taskExport;
	}

	@Override
	public TaskType getType() {
		return TaskType.RemoteKeyInjection;
	}

	/**
	 * Runs the whole session synchronously and returns the notification to deliver. Each early
	 * exit returns its own Runnable instead of notifying directly, so the callback fires only
	 * once, when the Runnable is run. A JSONException thrown while reading a server field ends in
	 * timeout(257).
	 */
	@Override
	protected Runnable taskMain() {

		// This type talks through the TaskManager command path rather than a transport object;
		// firmware is queried first, then serial.
		if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) {

			ResDataStruct responseFw = new ResDataStruct();
			ResDataStruct responseSn = new ResDataStruct();
			TaskManager.TaskStartRet retSuccessFw = _taskManager.task_start_command_for_fw(Common.makeCommand("7831", 200), responseFw);
			TaskManager.TaskStartRet retSuccessSn = _taskManager.task_start_command_for_fw(Common.makeCommand("784602", 200), responseSn);

			// Both commands must succeed and the serial response must hold at least 10 bytes
			// before byte 3 is read below.
			if (retSuccessFw != TaskManager.TaskStartRet.SUCCESS || retSuccessSn != TaskManager.TaskStartRet.SUCCESS || responseSn.resData.length < 10) {
				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}

			// Byte 3 must equal 0x06 in both responses; any other value is logged as NAK and the
			// session stops before any server contact.
			if (responseFw.resData[3] != 0x06 || responseSn.resData[3] != 0x06) {
				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}

			UMLog.i(TAG, "Fw version, SN received successfully");

			// Both values keep the whole response, framing included, as hex text; the authorize
			// URL later carries them unchanged.
			fwVersion = Common.getHexStringFromBytes(responseFw.resData);
			deviceSn = Common.getHexStringFromBytes(responseSn.resData);

		} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {

			ResDataStruct responseSn = new ResDataStruct();
			// The serial query built by grsiP2Command from 0x12, 0x01 and no data is the same one
			// that every later branch reading bytes 14 to 23 uses.
			TaskManager.TaskStartRet retSuccessSn = _taskManager.task_start_command_for_fw(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[] {}), responseSn);

			// A response shorter than 10 bytes fails first; otherwise byte 11 is the status and
			// must be 0x00.
			if (retSuccessSn != TaskManager.TaskStartRet.SUCCESS || responseSn.resData.length < 10) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};

			} else if (responseSn.resData[11] != 0x00) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}

			byte[] snBytes = new byte[10];

			// The serial number is the 10 bytes starting at offset 14, so a response needs at
			// least 24 bytes for this copy, and it is stored as ASCII, not hex.
			System.arraycopy(responseSn.resData, 14, snBytes, 0, 10);
			deviceSn = Common.getAsciiFromByte(snBytes);

			UMLog.i(TAG, "SN received successfully: " + deviceSn);

		} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_COM) {

			byte[] serialNumberResult;

			// Within this group only the BLE type and the RS232 type leave USB; all others send
			// through _usb with the same argument 2.
			if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT) {
				serialNumberResult = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[] {})), 2);
			} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_COM) {
				serialNumberResult = _com.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[] {})), 2);
			} else {
				serialNumberResult = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[] {})), 2);
			}

			// A null result from the transport and a response under 10 bytes are reported the same
			// way.
			if (serialNumberResult == null || serialNumberResult.length < 10) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};

			} else if (serialNumberResult[11] != 0x00) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}

			// As in the previous branch, 10 bytes from offset 14 become the ASCII serial number.
			byte[] snBytes = new byte[10];

			System.arraycopy(serialNumberResult, 14, snBytes, 0, 10);
			deviceSn = Common.getAsciiFromByte(snBytes);

			UMLog.i(TAG, "SN received successfully: " + deviceSn);

		} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_MINISMART_II
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_AUGUSTA) {

			// Raw hex command strings go straight to USB here; the second argument is 5, as it is
			// for the serial query further down.
			byte[] fwVersionResult = _usb.sendCommand("7831", 5);

			// A response must be longer than 7 bytes, and its byte 3 must be 0x06 to continue.
			if (fwVersionResult == null || fwVersionResult.length <= 7) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};

			} else if (fwVersionResult[3] != 0x06) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}

			// Firmware is stored as hex text of the whole response, as in the TaskManager branch,
			// and the server flow sends it to the authorize path.
			fwVersion = Common.getHexStringFromBytes(fwVersionResult);
			UMLog.i(TAG, "FW version: " + fwVersion);

			// The serial query runs only after the firmware response has passed both checks.
			byte[] serialNumberResult = _usb.sendCommand("784602", 5);

			if (serialNumberResult == null || serialNumberResult.length <= 7) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};

			} else if (serialNumberResult[3] != 0x06) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}

			// The serial is stored as hex text of the whole response, framing included.
			deviceSn = Common.getHexStringFromBytes(serialNumberResult);
			UMLog.i(TAG, "Device SN: " + deviceSn);

		} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_KIOSK_III) {

			// IDT_Device._isK4 picks one of two near-identical sequences; the only difference is
			// that the other sequence also requires status byte 11 to be 0x00 on the 0x90/0x22
			// reply.
			if (IDT_Device._isK4) {
				byte[] serialNumberResult = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[] {})), 2);

				if (serialNumberResult == null || serialNumberResult.length < 10) {

					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Serial Number");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};

				} else if (serialNumberResult[11] != 0x00) {

					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}

				// copyOfRange has an exclusive end, so 14 to 24 takes exactly the 10 serial bytes.
				byte[] snBytes = Arrays.copyOfRange(serialNumberResult, 14, 24);
				deviceSn = Common.byteToString(snBytes);

				// The second query uses 0x90/0x22 with argument 8; its payload, not a firmware
				// string, becomes fwVersion and is sent to the server in the first POST.
				byte[] getRksStat = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[] {})), 8);
				if (getRksStat == null || getRksStat.length < 16) {

					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Certificates");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				// Bytes 12 and 13 hold the payload length, high byte first; masking with 0xff
				// stops Java's signed bytes from going negative. Example: 0x01 and 0x2C give
				// 1*256+44 = 300 bytes copied from offset 14.
				int resp_len = (getRksStat[12] & 0xff) * 256 + (getRksStat[13] & 0xff);
				byte[] resp = new byte[resp_len];
				System.arraycopy(getRksStat, 14, resp, 0, resp_len);

				fwVersion = Common.getHexStringFromBytes(resp);

			} else {
				// Same serial query and checks as the _isK4 sequence above.
				byte[] serialNumberResult = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[] {})), 2);

				if (serialNumberResult == null || serialNumberResult.length < 10) {

					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Serial Number");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};

				} else if (serialNumberResult[11] != 0x00) {

					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}

				byte[] snBytes = Arrays.copyOfRange(serialNumberResult, 14, 24);
				deviceSn = Common.byteToString(snBytes);

				byte[] getRksStat = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[] {})), 8);
				// This sequence also rejects the status reply when byte 11 is not 0x00.
				if (getRksStat == null || getRksStat.length < 16 || (getRksStat[11] != 0x00)) {

					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get Certificates");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				// Same big-endian length decoding as above, with the payload starting at offset
				// 14.
				int resp_len = (getRksStat[12] & 0xff) * 256 + (getRksStat[13] & 0xff);
				byte[] resp = new byte[resp_len];
				System.arraycopy(getRksStat, 14, resp, 0, resp_len);

				fwVersion = Common.getHexStringFromBytes(resp);
			}

		} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VENDI
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP2000
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_BT
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP8800
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP8800_BT) {

				byte[] serialNumberResult;
				byte[] firmwareVersionResult;

				// Two types in this group use BLE and the rest use USB; both the serial query
				// (0x12/0x01) and the firmware query (0x29/0x00) go over the same transport.
				if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_BT
						|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP8800_BT) {
					serialNumberResult = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[] {})), 2);
					firmwareVersionResult = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[] {})), 2);
				} else {
				serialNumberResult = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[] {})), 2);
				firmwareVersionResult = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[] {})), 2);
				}

			// Both responses need at least 10 bytes before their status bytes at index 11 are
			// read.
			if (serialNumberResult == null || firmwareVersionResult == null || serialNumberResult.length < 10 || firmwareVersionResult.length < 10) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};

			} else if ((firmwareVersionResult[11] != 0x00) || (serialNumberResult[11] != 0x00)) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}
			// The firmware bytes are changed in place before they are hex-encoded, so the server
			// receives the replacement text; the length test above 19 keeps index 18 in range.
			if (firmwareVersionResult != null &&
					firmwareVersionResult.length > 19 &&
					firmwareVersionResult[14] == 0x4b && //'K'
					firmwareVersionResult[15] == 0x69 && //'i'
					firmwareVersionResult[16] == 0x6f && //'o'
					firmwareVersionResult[17] == 0x73 && //'s'
					firmwareVersionResult[18] == 0x6b) {//'k'

				firmwareVersionResult[14] = 0x4e; //'N'
				firmwareVersionResult[15] = 0x45; //'E'
				firmwareVersionResult[16] = 0x4f; //'O'
				firmwareVersionResult[17] = 0x20; //' '
				firmwareVersionResult[18] = 0x20; //' '
		}
			// fwVersion keeps the full firmware response, including any rewrite made just above.
			fwVersion = Common.getHexStringFromBytes(firmwareVersionResult);
			// Lowercasing with Locale.US makes the prefix test below independent of the hex case
			// Common produces and of the device locale.
			deviceSn = Common.getHexStringFromBytes(serialNumberResult).toLowerCase(Locale.US);
			// When the 28-character prefix matches, it is replaced by a second 28-character prefix
			// followed by characters 28 to 51 of the original, and anything past character 52 is
			// dropped. Example: a 60-character serial becomes 28+24 = 52 characters.
			if(deviceSn.startsWith("5669564f7465636832001200000f")) {
				deviceSn = "5669564f7465636832001200000a" + deviceSn.substring(28, 52);
			}
			UMLog.i(TAG, "Fw version, SN received successfully: " + fwVersion +" / "+ deviceSn);
		} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB) {

			// These two types take complete raw hex frames; acknowledgement is judged by byte 0,
			// not byte 3 as in the other raw-command branch.
			byte[] fwVerResp = _usb.sendCommand("0252220371", 3);
			if (fwVerResp == null || fwVerResp.length < 4) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};

			} else if (fwVerResp[0] != 0x06) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}
			// Hex text of the whole firmware response, which passes to the authorize path
			// unchanged.
			fwVersion = Common.getHexStringFromBytes(fwVerResp);
			UMLog.i(TAG, "FW version: " + fwVersion);


			// The serial query needs a response of at least 7 bytes, while the firmware query
			// needs only 4.
			byte[] serialNumResp = _usb.sendCommand("02524E031D", 7);

			if (serialNumResp == null || serialNumResp.length < 7) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};

			} else if (serialNumResp[0] != 0x06) {

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
				};
			}

			// The serial is kept as hex text of the whole response, byte 0 included.
			deviceSn = Common.getHexStringFromBytes(serialNumResp);
			UMLog.i(TAG, "Device SN: " + deviceSn);

		} else {
			// Any reader type not listed above fails here, before any server contact.
			return new Runnable() {
				@Override
				public void run() {
					UMLog.i(TAG, "notify RKI failed: unsupported device");
					IDT_Device.isCommandRunning = false;
					_callback.timeout(258);
				}
			};
		}

		// Second phase: the reader type again picks one of three flows, a three-round POST flow
		// built on status payloads, a three-round POST flow built on sendCommand, or a seven-step
		// GET flow.
		try {
			JSONObject authObj = null;
			byte[] result = null;

			// Each round posts the 8-character step prefix plus deviceSn plus data, and accepts a
			// reply only when its byte at index 9 is 'Y'. Between rounds the reader receives the
			// decoded reply through grsiP2Command with 0x90/0x23 and then 0x90/0x24.
			if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_KIOSK_III) {
				// Millisecond values for BasicHttpParams: 15 seconds to connect and 35 seconds to
				// wait for data.
				int timeoutConnection = 15000;
				int timeoutSocket = 35000;

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				// The first body joins the step prefix, deviceSn and fwVersion with no separators.
				String SOAP_ACTION = "IDTECH01" + deviceSn + fwVersion;
				HttpPost httppost = new HttpPost(SRKI_URL);
				httppost.setHeader("Content-Type", "application/json; charset=utf-8");
				System.out.println("executing request" + httppost.getRequestLine());
				StringBuffer soap = new StringBuffer();
				soap.append(SOAP_ACTION);
				soap.append("");
				String strData;
				// Any failure in sending or reading is printed and swallowed, leaving result as it
				// was, so the 'Y' test below treats it as a rejection.
				try {
					HttpEntity entity = null;
					entity = new StringEntity(soap.toString(), "UTF-8");
					httppost.setEntity(entity);
					HttpResponse res = httpclient.execute(httppost);
					HttpEntity r_entity = res.getEntity();
					res.getAllHeaders();
					if (r_entity != null) {
						// The buffer is sized from Content-Length. Without that header
						// getContentLength returns a negative value, the allocation throws, and
						// the catch leaves result null; a non-streaming entity leaves a
						// zero-filled array that fails the 'Y' test.
						result = new byte[(int) r_entity.getContentLength()];
						if (r_entity.isStreaming()) {
							DataInputStream is = new DataInputStream(r_entity.getContent());
							is.readFully(result);
						}
		}
				} catch (Exception E) {
					System.out.println("Exception While Connecting: " + E.getMessage());
					E.printStackTrace();
				}

				strData = Common.getAsciiFromByte(result);
				// Only a reply with 'Y' at index 9 continues; the payload read next is the 84
				// characters from index 10 to 93, which must exist or substring throws.
				if (result != null && result.length > 9 && result[9] == (byte) 'Y') {
					byte[] data = Common.base16Decode(strData.substring(10, 94));

					// The decoded server data is passed to the reader as the body of the 0x90/0x23
					// command; a short reply or a non-zero status ends the session with 259.
					byte[] getRksStat = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, data)), 8);
					if (getRksStat == null || getRksStat.length < 16 || (getRksStat[11] != 0x00)) {
						// The connection manager is shut down on every exit from this flow, so the
						// client is not reused after failure.
						httpclient.getConnectionManager().shutdown();

						return new Runnable() {
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to get Certificates");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(259);
							}
						};
					}
					// Same length-prefixed payload layout as the status reply; its hex text
					// becomes the body of the second round.
					int resp_len = (getRksStat[12] & 0xff) * 256 + (getRksStat[13] & 0xff);
					byte[] resp = new byte[resp_len];
					System.arraycopy(getRksStat, 14, resp, 0, resp_len);
					strData = Common.getHexStringFromBytes(resp);
					SOAP_ACTION = "IDTECH02" + deviceSn + strData;
					// The buffer is reused, so it must be cleared before the new body is appended,
					// and result is reset so a failed request cannot leave the previous reply in
					// place.
					soap.setLength(0);
					soap.append(SOAP_ACTION);
					soap.append("");
					result = null;
					try {
						HttpEntity entity = null;
						entity = new StringEntity(soap.toString(), "UTF-8");
						httppost.setEntity(entity);
						HttpResponse res = httpclient.execute(httppost);
						HttpEntity r_entity = res.getEntity();
						res.getAllHeaders();
						if (r_entity != null) {
							result = new byte[(int) r_entity.getContentLength()];
							if (r_entity.isStreaming()) {
								DataInputStream is = new DataInputStream(r_entity.getContent());
								is.readFully(result);
							}
		}
					} catch (Exception E) {
						System.out.println("Exception While Connecting: " + E.getMessage());
						E.printStackTrace();
					}

					if (result != null && result.length > 9 && result[9] == (byte) 'Y') {
						strData = Common.getAsciiFromByte(result);
						// In the second reply the payload runs from index 10 to the next-to-last
						// character, so the final character is dropped.
						data = Common.base16Decode(strData.substring(10, strData.length() - 1));

						// The third reader command uses 0x90/0x24; failure here reports 260
						// instead of 259.
						getRksStat = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, data)), 8);
						if (getRksStat == null || getRksStat.length < 16 || (getRksStat[11] != 0x00)) {
							httpclient.getConnectionManager().shutdown();

							return new Runnable() {
								@Override
								public void run() {
									UMLog.i(TAG, "notify failed to get Certificates");
									IDT_Device.isCommandRunning = false;
									_callback.timeout(260);
								}
							};
						}
						resp_len = (getRksStat[12] & 0xff) * 256 + (getRksStat[13] & 0xff);
						resp = new byte[resp_len];
						System.arraycopy(getRksStat, 14, resp, 0, resp_len);
						strData = Common.getHexStringFromBytes(resp);
						SOAP_ACTION = "IDTECH03" + deviceSn + strData;
						soap.setLength(0);
						soap.append(SOAP_ACTION);
						soap.append("");
						result = null;
						try {
							HttpEntity entity = null;
							entity = new StringEntity(soap.toString(), "UTF-8");
							httppost.setEntity(entity);
							HttpResponse res = httpclient.execute(httppost);
							HttpEntity r_entity = res.getEntity();
							res.getAllHeaders();
							if (r_entity != null) {
								result = new byte[(int) r_entity.getContentLength()];
								if (r_entity.isStreaming()) {
									DataInputStream is = new DataInputStream(r_entity.getContent());
									is.readFully(result);
								}
		}
						} catch (Exception E) {
							System.out.println("Exception While Connecting: " + E.getMessage());
							E.printStackTrace();
						}
						// Shut down before the result is examined, because every path from here
						// returns.
						httpclient.getConnectionManager().shutdown();


						// Success reports the fixed string "00"; nothing from the reply is passed
						// on.
						if (result != null && result.length > 9 && result[9] == (byte) 'Y') {

							return new Runnable() {
								@Override
								public void run() {
									UMLog.i(TAG, "notify RKI Success");
									IDT_Device.isCommandRunning = false;
									_callback.msgRKICompleted("00");
								}
							};

						} else {
							return new Runnable() {
								@Override
								public void run() {
									UMLog.i(TAG, "notify RKI timeout");
									IDT_Device.isCommandRunning = false;
									_callback.timeout(257);
								}

							};
						}
					} else {
						// The second server reply failed the 'Y' test; 259 marks failure after the
						// first round succeeded.
						httpclient.getConnectionManager().shutdown();
						return new Runnable() {
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to parse data from server");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(259);
	}
						};
					}
	} else {
					// The first server reply failed the 'Y' test, reported with 258 like the
					// identification failures.
					httpclient.getConnectionManager().shutdown();
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to parse data from server");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}

			} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ
					|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V
					|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
					|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_USB
					|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
					|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT
					|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_COM) {

				// This group has no fwVersion; the first raw command asks the reader for the data
				// that replaces it in the first POST.
				String respStr = sendCommand("55524B4930");
				if (respStr == null) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed on Initialize RKI command");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(257);
						}
					};
				} else if (respStr.length() < 30) {
					// A reply needs at least 30 hex characters so the trim below leaves data
					// behind.
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "Response length is too short");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				UMLog.i(TAG, "Response String 1: " + respStr);
				int len = respStr.length();
				// Drops six characters from each end, the hex framing around the reader payload.
				// Example: a 40-character reply yields characters 6 to 33, 28 characters,
				// uppercased.
				String strData = respStr.substring(6, len - 6).toUpperCase(Locale.US);

				int timeoutConnection = 15000;
				int timeoutSocket = 35000;

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpclient = new IDTHttpClient(IDT_Device.context);
				// Body of the first POST: step prefix, then deviceSn, then the trimmed reader
				// data.
				String SOAP_ACTION = "IDTECH01" + deviceSn + strData;
				HttpPost httppost = new HttpPost(LSRKI_URL);
				httppost.setHeader("Content-Type", "application/json; charset=utf-8");
				System.out.println("executing request" + httppost.getRequestLine());
				StringBuffer soap = new StringBuffer();
				soap.append(SOAP_ACTION);
				soap.append("");
				try {
					HttpEntity entity = null;
					entity = new StringEntity(soap.toString(), "UTF-8");
					httppost.setEntity(entity);
					HttpResponse res = httpclient.execute(httppost);
					HttpEntity r_entity = res.getEntity();
					res.getAllHeaders();
					if (r_entity != null) {
						result = new byte[(int) r_entity.getContentLength()];
						if (r_entity.isStreaming()) {
							DataInputStream is = new DataInputStream(r_entity.getContent());
							is.readFully(result);
						}
					}
				} catch (Exception E) {
					System.out.println("Exception While Connecting: " + E.getMessage());
					E.printStackTrace();
				}

				// The first and last characters of the reply are cut off before the prefix test,
				// so the test expects the step-one prefix followed by 'Y' right after the leading
				// character.
				strData = Common.getAsciiFromByte(result);
				if (strData != null) {
					len = strData.length();
					strData = strData.substring(1, len - 1);
				}

				if (strData == null || !strData.startsWith("IDTECH01Y")) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "Error RKI identifying device.");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}

				// substring(9) removes the 8-character prefix and the 'Y'; the rest is uppercased
				// and appended to the second raw reader command.
				strData = strData.substring(9).toUpperCase(Locale.US);
				respStr = sendCommand("55524B4931" + strData);
				if (respStr == null) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "Failed on key request command.");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				UMLog.i(TAG, "Response String 2: " + respStr);
				len = respStr.length();
				// Same six-character trim on each side as the first reader reply, giving the body
				// of the second POST.
				strData = respStr.substring(6, len - 6).toUpperCase(Locale.US);
				SOAP_ACTION = "IDTECH02" + deviceSn + strData;
				soap = new StringBuffer();
				soap.append(SOAP_ACTION);
				soap.append("");
				try {
					HttpEntity entity = null;
					entity = new StringEntity(soap.toString(), "UTF-8");
					httppost.setEntity(entity);
					HttpResponse res = httpclient.execute(httppost);
					HttpEntity r_entity = res.getEntity();
					res.getAllHeaders();
					if (r_entity != null) {
						result = new byte[(int) r_entity.getContentLength()];
						if (r_entity.isStreaming()) {
							DataInputStream is = new DataInputStream(r_entity.getContent());
							is.readFully(result);
						}
					}
				} catch (Exception E) {
					System.out.println("Exception While Connecting: " + E.getMessage());
					E.printStackTrace();
				}

				strData = Common.getAsciiFromByte(result);
				if (strData != null) {
					len = strData.length();
					strData = strData.substring(1, len - 1);
				}

				if (strData == null || !strData.startsWith("IDTECH02Y")) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "Error receiving keys.");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}

				// As in round one, the prefix and flag are cut off and the remainder becomes data
				// for the third reader command.
				strData = strData.substring(9).toUpperCase(Locale.US);
				respStr = sendCommand("55524B4932" + strData);
				// Characters 6 and 7 of the hex reply must read "06", the byte that follows the
				// six framing characters.
				if (respStr == null || respStr.length() < 7 || respStr.charAt(6) != '0' || respStr.charAt(7) != '6') {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "Failed on key request command.");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				UMLog.i(TAG, "Response String 3: " + respStr);
				len = respStr.length();
				// The trimmed third reader reply becomes the data of the final POST.
				strData = respStr.substring(6, len - 6).toUpperCase(Locale.US);
				SOAP_ACTION = "IDTECH03" + deviceSn + strData;
				soap = new StringBuffer();
				soap.append(SOAP_ACTION);
				soap.append("");
				try {
					HttpEntity entity = null;
					entity = new StringEntity(soap.toString(), "UTF-8");
					httppost.setEntity(entity);
					HttpResponse res = httpclient.execute(httppost);
					HttpEntity r_entity = res.getEntity();
					res.getAllHeaders();
					if (r_entity != null) {
						result = new byte[(int) r_entity.getContentLength()];
						if (r_entity.isStreaming()) {
							DataInputStream is = new DataInputStream(r_entity.getContent());
							is.readFully(result);
						}
					}
				} catch (Exception E) {
					System.out.println("Exception While Connecting: " + E.getMessage());
					E.printStackTrace();
				}

				// The reply to the third POST is read but not examined; once the request has been
				// made, the flow reports success with "00".
				httpclient.getConnectionManager().shutdown();

				return new Runnable() {
					@Override
					public void run() {
						UMLog.i(TAG, "notify RKI Success");
						IDT_Device.isCommandRunning = false;
						_callback.msgRKICompleted("00");
					}
				};

			} else {
				/*
				 * Step 1, send DeviceSN and FwVersion to server, where server
				 * will send back a NGA command that is integrated into a
				 * JSONObject.
				 */
				authObj = submitRequest(RKI_URL + "authorize/" + deviceSn + "/" + fwVersion, "Authorize");
				UMLog.i(TAG, "URL: " + RKI_URL + "authorize/" + deviceSn + "/" + fwVersion);

				// submitRequest returns null for network, URL or JSON errors and for a missing
				// "Authorize" object, and all of these end here with 258.
				if (authObj == null) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to parse data from server");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}
				// Result is compared without regard to case: Success continues, Fail reports the
				// server's error field, and any other value is an unknown error.
				String urlResult = authObj.getString("Result");
				String command1 = null;
				if (urlResult.equalsIgnoreCase("Success")) {
					// Server succeed to process last command
					command1 = authObj.getString("Command");
					UMLog.i(TAG, "Success, next command: "+command1);
				} else if (urlResult.equalsIgnoreCase("Fail")) {
					// The error value is copied into a final local so the anonymous Runnable can
					// capture it.
					final String errorCode = authObj.getString("Error Code: ");
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				} else {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}

				if (command1 != null) {

					// Commands for these types are sent with their framing still in place; for the
					// other types trimNGACommand strips it or returns null when the framing does
					// not match.
					if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG && _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
						/*
						 * Strip the framing bytes around the command returned
						 * by the server to get the real command.
						 */
						command1 = trimNGACommand(command1);
					}
				}
				/*
				 * Step 2, send NGA command here, and receive the authorized
				 * string from the reader.
				 */

				if (command1 == null) {

					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
					};
				}

				String authStr1 = null;

				// The two raw-frame types bypass sendCommand, which has no branch for them and
				// would return null; they send over USB with argument 18 and need at least 7
				// response bytes.
				if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG
						|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
					byte[] response = _usb.sendCommand(command1, 18);
					if (response == null || response.length < 7) {
						authStr1 = null;
					} else {
						authStr1 = Common.getHexStringFromBytes(response);
					}
				} else {

					// sendCommand chooses the transport by reader type and returns hex text or
					// null.
					authStr1 = sendCommand(command1);
				}

				// A reader failure at this step reports 257, while server failures report 258 or
				// 259.
				if (authStr1 == null) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed on Initialize RKI command");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(257);
						}
					};
				}

				UMLog.i(TAG, "Authentication String 1: " + authStr1);

				/*
				 * Step 3, send result to server, which returns the next
				 * command (Command4).
				 */
				authObj = submitRequest(RKI_URL + "step1/" + authStr1, "Step 1");
				if (authObj == null) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to parse data from server");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(259);
						}
					};
				}

				// Same Success/Fail/other handling as the authorize step, now with 259, reading
				// the field Command4.
				urlResult = authObj.getString("Result");
				String command4 = null;
				if (urlResult.equalsIgnoreCase("Success")) {
					/*
					 * Server succeed to process last command, and return the
					 * next command(Command4)
					 */
					command4 = authObj.getString("Command4");
					if (command4 == null) {
						return new Runnable() {
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(259);
							}
						};
					}
				} else if (urlResult.equalsIgnoreCase("Fail")) {
					final String errorCode = authObj.getString("Error Code: ");
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
							IDT_Device.isCommandRunning = false;
							_callback.timeout(259);
						}
					};
				} else {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(259);
						}
					};
				}

				// The same trimming rule as Command1; a frame that does not match yields null and
				// is caught just below.
				if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG && _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
					command4 = trimNGACommand(command4);
				}

				if (command4 == null) {

					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI: wrong command protocol");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(259);
						}
					};
				}
				/*
				 * Step 4, send NGA command here, and then receive the response
				 * string from the reader.
				 */
				String authStr2 = null;

				// Same transport split as Step 2: raw USB with argument 18 for the two untrimmed
				// types, sendCommand for all others.
				if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG
						|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
					byte[] response = _usb.sendCommand(command4, 18);
					if (response == null || response.length < 7) {
						authStr2 = null;
					} else {
						authStr2 = Common.getHexStringFromBytes(response);
					}
				} else {
					authStr2 = sendCommand(command4);
				}

				if (authStr2 == null) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed on RKI authentication");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(257);
						}
					};
				}
				/*
				 * Step 5, send result to server, which returns the next
				 * command (Command5).
				 */

				authObj = submitRequest(RKI_URL + "step2/" + deviceSn + "/" + authStr2, "Step 2");
				if (authObj == null) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to parse data from server");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(259);
						}
					};
				}

				String command5 = null;
				// Same result handling again; this step reads Command5, and the step2 path carries
				// deviceSn as well as the reader output.
				urlResult = authObj.getString("Result");
				if (urlResult.equalsIgnoreCase("Success")) {
					/*
					 * Server succeed to process last command, and return the
					 * next command(Command5)
					 */
					command5 = authObj.getString("Command5");
					if (command5 == null) {
						return new Runnable() {
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(259);
							}
						};
					}
				} else if (urlResult.equalsIgnoreCase("Fail")) {
					final String errorCode = authObj.getString("Error Code: ");
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
							IDT_Device.isCommandRunning = false;
							_callback.timeout(259);
						}
					};
				} else {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(259);
						}
					};
				}

				// Trimmed like the earlier commands; a null result here reports 257 instead of
				// 259.
				if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG && _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
					command5 = trimNGACommand(command5);
				}

				if (command5 == null) {

					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI: wrong command protocol");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(257);
						}
					};
				}

				/*
				 * Step 6, send NGA command here, and then receive the response
				 * string from the reader.
				 */
				String authStr3 = null;

				// Same transport split as the earlier reader steps.
				if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG
						|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
					byte[] response = _usb.sendCommand(command5, 18);
					if (response == null || response.length < 7) {
						authStr3 = null;
					} else {
						authStr3 = Common.getHexStringFromBytes(response);
					}
				} else {
					authStr3 = sendCommand(command5);
				}

				if (authStr3 == null) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed on RKI authentication");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(257);
						}
					};
				}

				/*
				 * Step 7, send result to server, and server will return the
				 * result of MAC value matching.
				 */

				authObj = submitRequest(RKI_URL + "step3/" + deviceSn + "/" + authStr3, "Step 3");
				// Failures from the final server step use 260, apart from the Success-without-MAC
				// and unknown-result cases, which report 257.
				if (authObj == null) {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to parse data from server");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(260);
						}
					};
				}

				urlResult = authObj.getString("Result");
				String mac=null;
				if (urlResult.equalsIgnoreCase("Success")) {
					// Only this flow passes a server-supplied value, the "Mac Result" field, to
					// msgRKICompleted; the other flows pass "00".
					mac = authObj.getString("Mac Result");
					if(mac != null){
						// Store the MAC value here.
						final String macValue = mac;

						return new Runnable() {
							@Override
							public void run() {
								UMLog.i(TAG, "notify RKI Success");
								IDT_Device.isCommandRunning = false;
								_callback.msgRKICompleted(macValue);
							}
						};
					} else {
						return new Runnable() {
							@Override
							public void run() {
								UMLog.i(TAG, "notify RKI timeout");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(257);
							}

						};
					}
				} else if (urlResult.equalsIgnoreCase("Fail")) {
					final String errorCode = authObj.getString("Error Code: ");
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
							IDT_Device.isCommandRunning = false;
							_callback.timeout(260);
						}
					};

		} else {
					return new Runnable() {
						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(257);
						}
					};
				}

			}

		} catch (JSONException e) {
			// Reached when getString finds no field with the requested name; submitRequest catches
			// its own JSON errors and returns null instead.
			e.printStackTrace();
			return new Runnable() {
				@Override
				public void run() {
					UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
					IDT_Device.isCommandRunning = false;
					_callback.timeout(257);
				}
			};
		}

	}

	/**
	 * Sends one hex command over the transport matching the reader type and returns the response
	 * as hex text. It returns null on failure, on a response under 7 bytes from the USB, RS232 or
	 * BLE paths, and for any type not listed, which includes the two types the GET flow sends to
	 * directly over USB.
	 */
	private String sendCommand(String cmd) {
		if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) {
			ResDataStruct response = new ResDataStruct();
			// The TaskManager paths check only the start result; the response length is not tested
			// here as it is on the transport paths.
			TaskManager.TaskStartRet retSuccess = _taskManager.task_start_command_for_fw(Common.makeCommand(cmd, 200), response);
			if (retSuccess != TaskManager.TaskStartRet.SUCCESS) {
				return null;
			} else {
				return Common.getHexStringFromBytes(response.resData);
			}
		} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			ResDataStruct response = new ResDataStruct();
			// Same as above but without the 200 argument to makeCommand.
			TaskManager.TaskStartRet retSuccess = _taskManager.task_start_command_for_fw(Common.makeCommand(cmd), response);
			if (retSuccess != TaskManager.TaskStartRet.SUCCESS) {
				return null;
			} else {
				return Common.getHexStringFromBytes(response.resData);
			}
		} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_MINISMART_II
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_KIOSK_III
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VENDI
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP2000
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_USB
				|| _taskExport.getReaderType()  == DEVICE_TYPE.DEVICE_VP8800) {
			// sendCommandForRKI, not the sendCommand used during identification, carries the
			// key-injection traffic, with argument 5 on every transport.
			byte[] response = _usb.sendCommandForRKI(cmd, 5);
			if (response == null || response.length < 7) {
				return null;
			} else {
				return Common.getHexStringFromBytes(response);
			}
		} else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_COM) {
			// The RS232 branch applies the same rule as USB: null, or fewer than 7 bytes, counts
			// as failure.
			byte[] response = _com.sendCommandForRKI(cmd, 5);
			if (response == null || response.length < 7) {
				return null;
			} else {
				return Common.getHexStringFromBytes(response);
			}
		}
		else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_BT
				|| _taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP8800_BT) {
				// The BLE types follow the same 7-byte minimum as the wired transports.
				byte[] response = _btle.sendCommandForRKI(cmd, 5);
				if (response == null || response.length < 7) {
					return null;
				} else {
					return Common.getHexStringFromBytes(response);
				}
		} else
		{
			// Unlisted types make every caller treat the step as a reader failure.
			return null;
		}
	}

	/*
	 * Private Functions
	 */

	private String trimNGACommand(String command) {

		// The command must start with "02", end with "03" and be longer than 14 characters;
		// otherwise null is returned and callers report a protocol error.
		if (command.startsWith("02") && command.endsWith("03") && command.length() > 14) {
			// Removes six characters from each end. Example: "020006ABCD12345603" (18 characters)
			// becomes "ABCD12"; at the 15-character minimum, 3 characters remain.
			return command.substring(6, command.length() - 6);
		} else {
			return null;
		}
	}

	/*
	 * After JSONObject is got from RKS, it will parse to needed key:value.
	 * Parameter objName needs to be specified when the returned JSONObject needs to parse from parent.
	 */
	private JSONObject submitRequest(String urlToRequest, String objName) {

		URL url;
		// Stays empty unless the read below completes; the method's result is jsonToReturn, which
		// stays null on any error.
		String response = "";
		JSONObject jsonToReturn = null;

		try {

			// The whole URL is percent-decoded before it is opened, so escapes in deviceSn or
			// reader output become literal characters in the request.
			urlToRequest = URLDecoder.decode(urlToRequest, "UTF-8");

			url = new URL(urlToRequest);
			// A plain GET through URL.openStream; the reply is read line by line.
			BufferedReader in=new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuilder builder = new StringBuilder();

			String line = null;
			// Lines are joined without separators, so the JSON text loses its newlines, which the
			// parser does not need.
			while((line=in.readLine())!=null){
				builder.append(line);
			}
			response = builder.toString();

			// Removes trailing commas before closing braces so JSONObject accepts the text.
			// Example: {"A":{"B":1},} becomes {"A":{"B":1}}; the second replace handles a comma
			// followed by four spaces before }.
			String finalJson = response.replace("},}", "}}");
			finalJson = finalJson.replace("\",    }", "\"    }");
			JSONObject obj = new JSONObject(finalJson);
			// A null or empty objName returns the top-level object; otherwise the named child,
			// such as "Authorize" or "Step 1", is returned, and a missing child throws
			// JSONException, which the catch below turns into null.
			if (objName == null || objName.length() <= 0) {
				jsonToReturn = obj;
			} else {
				jsonToReturn = obj.getJSONObject(objName);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Null here is how each caller detects a failed step.
		return jsonToReturn;
	}
}
