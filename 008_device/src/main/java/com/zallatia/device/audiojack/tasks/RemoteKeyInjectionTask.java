/*
 * Runs remote key injection for a card reader as a task. taskMain first asks the attached reader
 * for its serial number and firmware version (or certificate data), using the transport that
 * matches the reader type, and keeps the results in deviceSn and fwVersion. It then runs a
 * multi-step exchange with a key server: commands supplied by the server are relayed to the
 * reader, and the reader's replies are posted back. One reader type uses a three-stage HTTP POST
 * exchange built on grsiP2Command; every other type uses the authorize, step1, step2 and step3 GET
 * sequence through submitRequest, sendCommand and trimNGACommand. Every outcome is returned as a
 * Runnable that clears IDT_Device.isCommandRunning and then calls either msgRKICompleted or
 * timeout with a numeric code on the listener.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;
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

public class RemoteKeyInjectionTask extends Task{

	/**
	 * Base of the GET sequence. submitRequest receives this plus a path segment such as
	 * "authorize/" or "step1/" and the values that follow it.
	 */
	private static final String RKI_URL = "https://rki.keyservice.example:8443/RKS_WebService/rest/rki/";
	/**
	 * Endpoint for the POST exchange. It is public, static and not final, so any code can reassign
	 * it. It is read when the HttpPost is built, so a change made before taskMain runs takes
	 * effect.
	 */
	public static String SRKI_URL = "https://sym.keyservice.example/api/srki/process";
	/**
	 * Null until the query phase succeeds. It holds the hex of the whole reader reply, framing
	 * included, or for DEVICE_KIOSK_III the certificate payload. It goes into the first server
	 * request, so the query phase must finish before any network call.
	 */
	private String fwVersion = null;
	/**
	 * Holds hex text from the reply for most types, lowercased on the direct-transport
	 * grsiP2Command paths. For DEVICE_KIOSK_III it holds text made by byteToString from ten reply
	 * bytes.
	 */
	private String deviceSn = null;
	/**
	 * Every result Runnable ends by calling this listener, with msgRKICompleted on success or
	 * timeout with a code otherwise.
	 */
	private OnReceiverListener _callback;
	/**
	 * Only the field passed to the constructor in use is set; the other two transports stay null.
	 * taskMain picks a transport by reader type alone, so the reader type must match the transport
	 * supplied, or the call lands on a null field.
	 */
	private IDTechUsbHid _usb;
	private IDTechBluetoothLE _btle;
	private IDTechRS232 _com;
	/**
	 * Reader type source. getReaderType is checked again and again to choose both the query path
	 * and the way commands are sent.
	 */
	private IDT_Device.TaskExport _taskExport;
	
	/**
	 * USB HID variant; _com and _btle remain null.
	 */
	protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication umMan, OnReceiverListener callback, IDTechUsbHid usb, IDT_Device.TaskExport taskExport) {
		super(taskManager, umMan);
		_callback = callback;
		_usb = usb;
		_taskExport = taskExport;
	}
	
	/**
	 * RS232 variant; _usb and _btle remain null, so only the reader type handled through _com
	 * works with it.
	 */
	protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication umMan, OnReceiverListener callback, IDTechRS232 com, IDT_Device.TaskExport taskExport) {
		super(taskManager, umMan);
		_callback = callback;
		_com = com;
		_taskExport = taskExport;
	}

	/**
	 * Bluetooth LE variant; only the two BT reader types read _btle.
	 */
	protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication umMan, OnReceiverListener callback, IDTechBluetoothLE btle, IDT_Device.TaskExport taskExport) {
		super(taskManager, umMan);
		_callback = callback;
		_btle = btle;
		_taskExport = taskExport;
	}

	@Override
	public TaskType getType() {
		return TaskManager.TaskType.RemoteKeyInjection;
	}

	@Override
	protected Runnable taskMain() {
		// Routes DEVICE_UNIPAY through the TaskManager, with commands wrapped by makeCommand(...,
		// 200). Its acknowledgement byte sits at offset 3, not at offset 0 or 11 as on other
		// paths.
		if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) {
			
			ResDataStruct fwResp = new ResDataStruct();
			ResDataStruct snResp = new ResDataStruct();

			//get fwVersion
			TaskStartRet retFw = _taskManager.task_start_command_for_fw(
					Common.makeCommand("7831", 200), fwResp);
			
			//get device SN
			TaskStartRet retSn = _taskManager.task_start_command_for_fw(
					Common.makeCommand("784602", 200), snResp);
			
			// Both queries are sent before either result is checked. Both must report SUCCESS, and
			// the serial reply must be at least 10 bytes long.
			if(retFw == TaskStartRet.SUCCESS && retSn == TaskStartRet.SUCCESS
					&& snResp.resData.length >= 10) {
				if(fwResp.resData[3] == 0x06 && snResp.resData[3] == 0x06) {
					UMLog.i(TAG, "Fw version, SN received successfully");
					// The whole reply array is hex-encoded, header bytes included, and sent to the
					// server as it is.
					fwVersion = Common.getHexStringFromBytes(fwResp.resData);					
					deviceSn = Common.getHexStringFromBytes(snResp.resData);
				}
				else {
					// The reader answered, but at least one reply lacked 0x06 at offset 3. This is
					// reported with the same code as a transport failure; only the log text
					// differs.
					return new Runnable() {

						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
						
					};
				}
			}
			else {
				return new Runnable() {

					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
					
				};
			}
		}
		else if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_AJ
				&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_UNIPAY_I_V
			) {	
			// At this point the type is neither DEVICE_UNIPAY nor the two types handled in the
			// last else. The USB and BT types listed here skip to the else branch further down.
			// Everything else falls through a chain: DEVICE_VP3300_COM, then DEVICE_KIOSK_III,
			// then the DEVICE_UNIPAY_USB group, then the SECUREMAG pair. Any type none of these
			// match is rejected.
			if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_AJ_USB 
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VENDI
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_USB
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_BT_USB
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_BT
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP2000
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_NEO2_USB
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_NEO2_BT
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP8800) {
				if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_COM) {

					if(_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_KIOSK_III) {
						if(_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_UNIPAY_USB
								&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_MINISMART_II
								&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_AUGUSTA) {
							if(_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG
									&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
								// Rejects an unmatched type before any I/O is attempted, so no
								// transport field is touched.
								return new Runnable() {

									@Override
									public void run() {
										UMLog.i(TAG, "notify RKI failed: unsupported device");
										IDT_Device.isCommandRunning = false;
										_callback.timeout(258);
									}
									
								};
							}
							else {
								//get fwVersion
								byte[] fw = _usb.sendCommand("0252220371", 3);
								// SECUREMAG types get fully framed hex commands over _usb. Success
								// needs at least 4 bytes with the acknowledgement 0x06 in the
								// first byte. The serial query is sent only after the version is
								// accepted.
								if(fw != null && fw.length >= 4) {
									if(fw[0] == 0x06) {
										fwVersion = Common.getHexStringFromBytes(fw);
										UMLog.i(TAG, "FW version: " + fwVersion);
										//get device SN
										byte[] sn = _usb.sendCommand("02524E031D", 7);
										// The serial reply needs at least 7 bytes and, like the
										// version reply, 0x06 in its first byte.
										if(sn != null && sn.length >= 7) {
											if(sn[0] == 0x06) {
												deviceSn = Common.getHexStringFromBytes(sn);
												UMLog.i(TAG, "Device SN: " + deviceSn);
											}
											else {
												return new Runnable() {

													@Override
													public void run() {
														UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
														IDT_Device.isCommandRunning = false;
														_callback.timeout(258);
													}
													
												};
											}
										}
										else {
											return new Runnable() {

												@Override
												public void run() {
													UMLog.i(TAG, "notify failed to get FW version/Serial Number");
													IDT_Device.isCommandRunning = false;
													_callback.timeout(258);
												}
												
											};
										}
									}
									else {
										return new Runnable() {

											@Override
											public void run() {
												UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
												IDT_Device.isCommandRunning = false;
												_callback.timeout(258);
											}
											
										};
									}
								}
								else {
									return new Runnable() {

										@Override
										public void run() {
											UMLog.i(TAG, "notify failed to get FW version/Serial Number");
											IDT_Device.isCommandRunning = false;
											_callback.timeout(258);
										}
										
									};
								}
							}
						}
						else {
							// The DEVICE_UNIPAY_USB group sends the same short commands as the
							// DEVICE_UNIPAY path, but straight through _usb. Each reply must be
							// longer than 7 bytes with 0x06 at offset 3, and the serial query is
							// sent only after the version is accepted.
							byte[] fw = _usb.sendCommand("7831", 5);
							if(fw != null && fw.length > 7) {
								if(fw[3] == 0x06) {
									fwVersion = Common.getHexStringFromBytes(fw);
									UMLog.i(TAG, "FW version: " + fwVersion);
									byte[] sn = _usb.sendCommand("784602", 5);
									if(sn != null && sn.length > 7) {
										if(sn[3] == 0x06) {
											deviceSn = Common.getHexStringFromBytes(sn);
											UMLog.i(TAG, "Device SN: " + deviceSn);
										}
										else {
											return new Runnable() {

												@Override
												public void run() {
													UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
													IDT_Device.isCommandRunning = false;
													_callback.timeout(258);
												}
												
											};
										}
									}
									else {
										return new Runnable() {

											@Override
											public void run() {
												UMLog.i(TAG, "notify failed to get FW version/Serial Number");
												IDT_Device.isCommandRunning = false;
												_callback.timeout(258);
											}
											
										};
									}
								}
								else {
									return new Runnable() {
										@Override
										public void run() {
											UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
											IDT_Device.isCommandRunning = false;
											_callback.timeout(258);
										}
									};
								}
							}
							else {
								return new Runnable() {

									@Override
									public void run() {
										UMLog.i(TAG, "notify failed to get FW version/Serial Number");
										IDT_Device.isCommandRunning = false;
										_callback.timeout(258);
									}
									
								};
							}
						}
					}
					else {
						// DEVICE_KIOSK_III asks for the serial with grsiP2Command 0x12/0x01, then
						// asks for certificate data with 0x90/0x22. The certificate payload takes
						// the place of a firmware version in the POST exchange. Both _isK4
						// branches send the same two commands.
						if (IDT_Device._isK4) {
							//get device SN, then the certificate data used as version
							byte[] sn = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12, (byte)0x01, new byte[0])), 2);
							if(sn != null && sn.length >= 10) {
								// A status byte of zero at offset 11 means success. The ten bytes
								// from offset 14 through 23 become the serial text.
								if(sn[11] == 0x00) {
									byte[] slice = Arrays.copyOfRange(sn, 14, 24);
									deviceSn = Common.byteToString(slice);
									byte[] response = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x90, (byte)0x22, new byte[0])), 8);
									if(response != null && response.length >= 16) {
										// Payload length is big-endian in bytes 12 and 13, with
										// the payload starting at 14. For example, bytes 0x01 and
										// 0x2C give 1*256+44 = 300 bytes copied into res.
										int respLen = (response[12] & 0xff) * 256 + (response[13] & 0xff);
										byte[] res = new byte[respLen];
										System.arraycopy(response, 14, res, 0, respLen);
										fwVersion = Common.getHexStringFromBytes(res);
									}
									else {
										return new Runnable() {

											@Override
											public void run() {
												UMLog.i(TAG, "notify failed to get Certificates");
												IDT_Device.isCommandRunning = false;
												_callback.timeout(258);
											}
											
										};
									}
								}
								else {
									return new Runnable() {

										@Override
										public void run() {
											UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
											IDT_Device.isCommandRunning = false;
											_callback.timeout(258);
										}
										
									};
								}
							}
							else {
								return new Runnable() {

									@Override
									public void run() {
										UMLog.i(TAG, "notify failed to get Serial Number");
										IDT_Device.isCommandRunning = false;
										_callback.timeout(258);
									}
									
								};
							}
						}
						else {
							//get device SN, then the certificate data used as version
							byte[] sn = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12, (byte)0x01, new byte[0])), 2);
							if(sn != null && sn.length >= 10) {
								if(sn[11] == 0x00) {
									byte[] slice = Arrays.copyOfRange(sn, 14, 24);
									deviceSn = Common.byteToString(slice);
									byte[] response = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x90, (byte)0x22, new byte[0])), 8);
									if(response != null && response.length >= 16) {
										// The non-_isK4 branch also requires status zero at offset
										// 11 of the certificate reply before copying the payload.
										if(response[11] == 0x00) {
											int respLen = (response[12] & 0xff) * 256 + (response[13] & 0xff);
											byte[] res = new byte[respLen];
											System.arraycopy(response, 14, res, 0, respLen);
											fwVersion = Common.getHexStringFromBytes(res);
										}
										else {
											return new Runnable() {

												@Override
												public void run() {
													UMLog.i(TAG, "notify failed to get Certificates");
													IDT_Device.isCommandRunning = false;
													_callback.timeout(258);
												}
												
											};
										}
									}
									else {
										return new Runnable() {

											@Override
											public void run() {
												UMLog.i(TAG, "notify failed to get Certificates");
												IDT_Device.isCommandRunning = false;
												_callback.timeout(258);
											}
											
										};
									}
								}
								else {
									return new Runnable() {

										@Override
										public void run() {
											UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
											IDT_Device.isCommandRunning = false;
											_callback.timeout(258);
										}
										
									};
								}
							}
							else {
								return new Runnable() {

									@Override
									public void run() {
										UMLog.i(TAG, "notify failed to get Serial Number");
										IDT_Device.isCommandRunning = false;
										_callback.timeout(258);
									}
									
								};
							}
						}
					}
				}
				else {
					// DEVICE_VP3300_COM runs the grsiP2Command serial and version queries over
					// RS232. Both are sent before either is checked, so a bad serial reply still
					// costs the version round trip.
					byte[] sn, fw;

					//get device SN and fwVersion
					sn = _com.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12, (byte)0x01, new byte[0])), 2);
					fw = _com.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x29, (byte)0x00, new byte[0])), 2);

					// Both replies must be non-null and at least 10 bytes, and both need status
					// zero at offset 11.
					if(sn != null && fw != null && sn.length >= 10 && fw.length >= 10) {
						if(fw[11] == 0x00 && sn[11] == 0x00) {
							// On a version reply longer than 19 bytes, if bytes 14 to 18 match one
							// fixed five-byte pattern, they are overwritten in place with another
							// fixed pattern. The server therefore sees the substituted bytes in
							// fwVersion.
							if (fw != null && fw.length > 19) {
								if (fw[14] == 0x4b && fw[15] == 0x69 && fw[16] == 0x6f && fw[17] == 0x73 && fw[18] == 0x6b) {
									fw[14] = 0x4e;
									fw[15] = 0x45;
									fw[16] = 0x4f;
									fw[17] = 0x20;
									fw[18] = 0x20;
								}
							}
							fwVersion = Common.getHexStringFromBytes(fw);
							// Lowercasing lets startsWith match the lowercase literal. A serial
							// with that 28-character prefix is rebuilt with a prefix whose last
							// digit is a instead of f, followed by characters 28 to 51. For
							// example, a 60-character serial becomes 28+24 = 52 characters, and
							// anything past index 51 is dropped.
							deviceSn = Common.getHexStringFromBytes(sn).toLowerCase(Locale.US);
							if(deviceSn.startsWith("5669564f7465636832001200000f")) {
								deviceSn = "5669564f7465636832001200000a"+deviceSn.substring(28, 52);
							}
							UMLog.i(TAG, "Fw version, SN received successfully: " + fwVersion + " / " + deviceSn);
						}
						else {
							return new Runnable() {

								@Override
								public void run() {
									UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
									IDT_Device.isCommandRunning = false;
									_callback.timeout(258);
								}

							};
						}
					}
					else {
						return new Runnable() {

							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to get FW version/Serial Number");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(258);
							}
							
						};
					}
				}
			}
			else {	
				// The listed USB types use _usb and the two BT types use _btle. The query, the
				// byte substitution and the serial rewrite are otherwise the same as on the RS232
				// path.
				if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_BT && _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_NEO2_BT) {
					
					//get device SN and fwVersion
					byte[] sn = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12, (byte)0x01, new byte[0])), 2);
					byte[] fw = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x29, (byte)0x00, new byte[0])), 2);
					
					if(sn != null && fw != null && sn.length >= 10 && fw.length >= 10) {
						if(fw[11] == 0x00 && sn[11] == 0x00) {
							if (fw != null && fw.length > 19) {
								if (fw[14] == 0x4b && fw[15] == 0x69 && fw[16] == 0x6f && fw[17] == 0x73 && fw[18] == 0x6b) {
									fw[14] = 0x4e;
									fw[15] = 0x45;
									fw[16] = 0x4f;
									fw[17] = 0x20;
									fw[18] = 0x20;
								}
							}
							fwVersion = Common.getHexStringFromBytes(fw);
							deviceSn = Common.getHexStringFromBytes(sn).toLowerCase(Locale.US);
							if(deviceSn.startsWith("5669564f7465636832001200000f")) {
								deviceSn = "5669564f7465636832001200000a"+deviceSn.substring(28, 52);
							}
							UMLog.i(TAG, "Fw version, SN received successfully: " + fwVersion + " / " + deviceSn);
						}
						else {
							return new Runnable() {
								
								@Override
								public void run() {
									UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
									IDT_Device.isCommandRunning = false;
									_callback.timeout(258);
								}
								
							};
						}
					}
					else {
						return new Runnable() {
							
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to get FW version/Serial Number");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(258);
							}
							
						};
					}
				}
				else {

					//get device SN and fwVersion
					byte[] sn = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12, (byte)0x01, new byte[0])), 2);
					// Same checks and rewrites as the USB branch, sent through the Bluetooth LE
					// transport.
					byte[] fw = _btle.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x29, (byte)0x00, new byte[0])), 2);

					if(sn != null && fw != null && sn.length >= 10 && fw.length >= 10) {
						if(fw[11] == 0x00 && sn[11] == 0x00) {
							if (fw != null && fw.length > 19) {
								if (fw[14] == 0x4b && fw[15] == 0x69 && fw[16] == 0x6f && fw[17] == 0x73 && fw[18] == 0x6b) {
									fw[14] = 0x4e;
									fw[15] = 0x45;
									fw[16] = 0x4f;
									fw[17] = 0x20;
									fw[18] = 0x20;
								}
							}
							fwVersion = Common.getHexStringFromBytes(fw);
							deviceSn = Common.getHexStringFromBytes(sn).toLowerCase(Locale.US);
							if(deviceSn.startsWith("5669564f7465636832001200000f")) {
								deviceSn = "5669564f7465636832001200000a"+deviceSn.substring(28, 52);
							}
							UMLog.i(TAG, "Fw version, SN received successfully: " + fwVersion + " / " + deviceSn);
						}
						else {
							return new Runnable() {

								@Override
								public void run() {
									UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
									IDT_Device.isCommandRunning = false;
									_callback.timeout(258);
								}

							};
						}
					}
					else {
						return new Runnable() {

							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to get FW version/Serial Number");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(258);
							}

						};
					}

				}
			}
		} 
		else {
			// The two types excluded at the top go through the TaskManager with unwrapped
			// grsiP2Command frames. Here the serial is queried before the version, the reverse of
			// the DEVICE_UNIPAY order.
			ResDataStruct fwResp = new ResDataStruct();
			ResDataStruct snResp = new ResDataStruct();
			byte[] data = new byte[0];
			
			//get device SN
			TaskStartRet retSn = _taskManager.task_start_command_for_fw(
					Common.grsiP2Command((byte)0x12, (byte)0x01, data), snResp);
			//get fwVersion
			TaskStartRet retFw = _taskManager.task_start_command_for_fw(
					Common.grsiP2Command((byte)0x29, (byte)0x00, data), fwResp);
			
			// Only the serial reply length is checked before both replies are indexed at 11. This
			// path leaves the serial in the case given by getHexStringFromBytes and applies
			// neither the prefix rewrite nor the version byte substitution.
			if(retFw == TaskStartRet.SUCCESS && retSn == TaskStartRet.SUCCESS
					&& snResp.resData.length >= 10) {
				if(fwResp.resData[11] == 0x00 && snResp.resData[11] == 0x00) {
					fwVersion = Common.getHexStringFromBytes(fwResp.resData);					
					deviceSn = Common.getHexStringFromBytes(snResp.resData);
					UMLog.i(TAG, "Fw version, SN received successfully: " + fwVersion + " / " + deviceSn);
				}
				else {
					return new Runnable() {

						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
						
					};
				}
			}
			else {
				return new Runnable() {

					@Override
					public void run() {
						UMLog.i(TAG, "notify failed to get FW version/Serial Number");
						IDT_Device.isCommandRunning = false;
						_callback.timeout(258);
					}
					
				};
			}
		}
		
		// Server phase. deviceSn and fwVersion are both set by now. A JSONException thrown
		// anywhere in this block, which in practice means a required key missing from a server
		// object, becomes code 257 at the catch.
		try {
			JSONObject authObj = null;
			byte[] rx = null;
			// DEVICE_KIOSK_III takes the POST exchange, in three stages on one client and one
			// HttpPost: send identity, relay a 0x90/0x23 reader answer, relay a 0x90/0x24 reader
			// answer. Every exit from this flow shuts down the connection manager.
			if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_KIOSK_III) {
				HttpParams httpParameters = new BasicHttpParams();
				// Allows 15 seconds to connect and 35 seconds of socket inactivity on each of the
				// three requests.
				int timeoutConnection = 15000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 35000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				// The stage-one body is a fixed tag ending in 01, followed by deviceSn and
				// fwVersion concatenated with no separators. The Content-Type header says JSON,
				// but the body is this plain concatenated text.
				String SOAP_ACTION = "IDTECH01" + deviceSn + fwVersion;
				HttpPost httppost = new HttpPost(SRKI_URL);
				
				httppost.setHeader("Content-Type", "application/json; charset=utf-8");
				System.out.println("executing request" + httppost.getRequestLine());
				// A single buffer builds all three bodies. setLength(0) empties it before each
				// later stage, so earlier content never leaks into the next request.
				StringBuffer soap = new StringBuffer();
				
				soap.append(SOAP_ACTION);
				soap.append("");
				try{
					HttpEntity entity = new StringEntity(soap.toString(),"UTF-8");
					httppost.setEntity(entity);
					HttpResponse res = httpclient.execute(httppost);
					
					HttpEntity r_entity = res.getEntity();
					
					res.getAllHeaders();
					if(r_entity != null) {
						// The reply buffer is sized from the declared content length and filled
						// only when the entity is streaming. A non-streaming entity leaves it
						// zero-filled, so the 'Y' test below fails and the stage is treated as
						// failed.
						rx = new byte[(int) r_entity.getContentLength()];
						if(r_entity.isStreaming()) {
							DataInputStream is = new DataInputStream(r_entity.getContent());
							is.readFully(rx);
						}
					}
				}catch (Exception E)
				   {
				       
				       System.out.println("Exception While Connecting: " +E.getMessage());

				       E.printStackTrace();
				   }
				String strData = Common.getAsciiFromByte(rx);
				// The server marks success with ASCII 'Y' at byte 9, and the hex payload text
				// starts at character 10. Stage one takes characters 10 through 93, which is 84
				// hex digits or 42 bytes, as the data for the 0x90/0x23 reader command.
				if(rx != null && rx.length > 9 && rx[9] == 'Y') {
					byte[] data = Common.base16Decode(strData.substring(10, 94));
					byte[] response = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x90, (byte)0x23, data)), 8);
					// The reader must answer with status zero at offset 11. Its payload is cut out
					// using the big-endian length in bytes 12 and 13, as in the certificate query,
					// and then hex-encoded.
					if(response != null && response.length >= 16 && response[11] == 0x00) {
						int respLen = (response[12] & 0xff) * 256 + (response[13] & 0xff);
						byte[] resp = new byte[respLen];
						System.arraycopy(response, 14, resp, 0, respLen);
						strData = Common.getHexStringFromBytes(resp);

						// The stage-two body carries the tag ending in 02, the serial and the
						// reader's hex answer. The certificate data is not sent again.
						SOAP_ACTION = "IDTECH02" + deviceSn + strData;
						soap.setLength(0);
						soap.append(SOAP_ACTION);
						soap.append("");
						// Clearing rx stops a failed stage-two request from being judged on the
						// stage-one reply still held in it.
						rx = null;
						try{
							HttpEntity entity = new StringEntity(soap.toString(),"UTF-8");
							httppost.setEntity(entity);
							HttpResponse res = httpclient.execute(httppost);
							
							HttpEntity r_entity = res.getEntity();
							
							res.getAllHeaders();
							if(r_entity != null) {
								rx = new byte[(int) r_entity.getContentLength()];
								if(r_entity.isStreaming()) {
									DataInputStream is = new DataInputStream(r_entity.getContent());
									is.readFully(rx);
								}
							}
						}catch (Exception E)
						   {
						       
						       System.out.println("Exception While Connecting: " +E.getMessage());

						       E.printStackTrace();
						   }
						if(rx != null && rx.length > 9 && rx[9] == 'Y') {
							strData = Common.getAsciiFromByte(rx);
							// Stage two uses every hex character from offset 10 up to, but not
							// including, the last one. That data is sent as the 0x90/0x24 command.
							data = Common.base16Decode(strData.substring(10, strData.length()-1));
							response = _usb.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x90, (byte)0x24, data)), 8);
							if(response != null && response.length >= 16 && response[11] == 0x00) {
								respLen = (response[12] & 0xff) * 256 + (response[13] & 0xff);
								resp = new byte[respLen];
								System.arraycopy(response, 14, resp, 0, respLen);
								strData = Common.getHexStringFromBytes(resp);
								// The stage-three body carries the tag ending in 03, the serial
								// and the reader's answer to 0x90/0x24.
								SOAP_ACTION = "IDTECH03" + deviceSn + strData;
								soap.setLength(0);
								soap.append(SOAP_ACTION);
								soap.append("");
								rx = null;
								try{
									HttpEntity entity = new StringEntity(soap.toString(),"UTF-8");
									httppost.setEntity(entity);
									HttpResponse res = httpclient.execute(httppost);
									
									HttpEntity r_entity = res.getEntity();
									
									res.getAllHeaders();
									if(r_entity != null) {
										rx = new byte[(int) r_entity.getContentLength()];
										if(r_entity.isStreaming()) {
											DataInputStream is = new DataInputStream(r_entity.getContent());
											is.readFully(rx);
										}
									}
								}catch (Exception E)
								   {
								      
								       System.out.println("Exception While Connecting: " +E.getMessage());

								       E.printStackTrace();
								   }
								httpclient.getConnectionManager().shutdown();
								// Only a 'Y' at byte 9 of the stage-three reply counts as
								// completion. The listener then gets the fixed string "00" rather
								// than a value taken from the server.
								if(rx != null && rx.length > 9 && rx[9] == 'Y') {
									return new Runnable() {

										@Override
										public void run() {
											UMLog.i(TAG, "notify RKI Success");
											IDT_Device.isCommandRunning = false;
											_callback.msgRKICompleted("00");
										}
									};
								}
								// The stage-three reply was missing or not marked 'Y', which
								// reports 257.
								return new Runnable() {

									@Override
									public void run() {
										UMLog.i(TAG, "notify RKI timeout");
										IDT_Device.isCommandRunning = false;
										_callback.timeout(257);
									}
								};
								
							}
							else {
								// The reader rejected the stage-two data (0x90/0x24), which
								// reports 260.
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
						}
						else {
							// The stage-two server reply was missing or not marked 'Y', which
							// reports 259.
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
					}
					else {
						// The reader rejected the stage-one data (0x90/0x23), which reports 259.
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
				}
				else {
					// The stage-one server reply was missing or not marked 'Y', which reports 258.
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
			}
			else {
				// The GET sequence starts by authorizing with serial and version as path segments.
				// submitRequest returns the nested "Authorize" object, or null on any network or
				// parse failure.
				authObj = submitRequest(RKI_URL+"authorize/" + deviceSn + "/" + fwVersion, "Authorize");

				UMLog.i(TAG, "URL: " + RKI_URL+"authorize/" + deviceSn + "/" + fwVersion);
				if(authObj != null) {
					// Each step reads "Result" and treats "Success" and "Fail" case-insensitively.
					// Any other value is an unknown error. The failure code depends on the step:
					// authorize uses 258, step1 and step2 mostly 259, and step3 260 or 257.
					String urlResult = authObj.getString("Result");
					if(urlResult.equalsIgnoreCase("Success")) {
						String command1 = authObj.getString("Command");
						UMLog.i(TAG, "Success, next command: " + command1);
						if(command1 != null) {
							// For every type except the SECUREMAG pair, the server's command loses
							// its framing through trimNGACommand and goes through sendCommand. The
							// SECUREMAG pair sends the server string unchanged over _usb and
							// accepts replies of at least 7 bytes.
							if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG
									&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
								command1 = trimNGACommand(command1);
							if(command1 != null) {
								String authStr = null;
								if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG
										&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
									authStr = sendCommand(command1);
								else {
									byte[] resp = _usb.sendCommand(command1, 18);
									Common.base16Encode(resp);
									if(resp != null && resp.length >= 7)
										authStr = Common.getHexStringFromBytes(resp);
									else
										authStr = null;
								}
								// A reader that fails to answer the authorize command reports 257,
								// not the 258 used for the authorize step's server-side failures.
								if(authStr != null) {
									UMLog.i(TAG, "Authentication String 1: " + authStr);
									// The step1 request carries only the reader's reply. step2 and
									// step3 put deviceSn ahead of the reply in the path.
									authObj = submitRequest(RKI_URL+"step1/" + authStr, "Step 1");
									if(authObj != null) {
										urlResult = authObj.getString("Result");
										if(urlResult.equalsIgnoreCase("Success")) {
											// The key names change per step: step1 returns
											// "Command4", step2 returns "Command5", and step3
											// returns "Mac Result".
											String command4 = authObj.getString("Command4");
											if(command4 != null) {
												if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG
														&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
													command4 = trimNGACommand(command4);
												if(command4 != null) {
													if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG
															&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
														authStr = sendCommand(command4);
													else {
														byte[] resp = _usb.sendCommand(command4, 18);
														if(resp != null && resp.length >= 7)
															authStr = Common.getHexStringFromBytes(resp);
														else
															authStr = null;
													}
													if(authStr != null) {
														authObj = submitRequest(RKI_URL+"step2/" + deviceSn + "/" + authStr, "Step 2");
														if(authObj != null) {
															urlResult = authObj.getString("Result");
															if(urlResult.equalsIgnoreCase("Success")) {
																String command5 = authObj.getString("Command5");
																if(command5 != null) {
																	if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG
																			&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
																		command5 = trimNGACommand(command5);
																	// Here, too, a framing mismatch reports 257, where
																	// the same case after step1 reports 259.
																	if(command5 != null) {
																		if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG
																				&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB)
																			authStr = sendCommand(command5);
																		else {
																			byte[] resp = _usb.sendCommand(command5, 18);
																			if(resp != null && resp.length >= 7)
																				authStr = Common.getHexStringFromBytes(resp);
																		}
																		if(authStr != null) {
																			authObj = submitRequest(RKI_URL+"step3/" + deviceSn + "/" + authStr, "Step 3");
																			if(authObj != null) {
																				urlResult = authObj.getString("Result");
																				if(urlResult.equalsIgnoreCase("Success")) {
																					// The value is captured as final so the Runnable can
																					// pass the server's "Mac Result" to msgRKICompleted
																					// when it runs.
																					final String mac = authObj.getString("Mac Result");
																					if(mac != null) {
																						return new Runnable() {

																							@Override
																							public void run() {
																								UMLog.i(TAG, "notify RKI Success");
																								IDT_Device.isCommandRunning = false;
																								_callback.msgRKICompleted(mac);
																							}

																						};
																					}
																					else {
																						return new Runnable() {

																							@Override
																							public void run() {
																								UMLog.i(TAG, "notify RKI timeout");
																								IDT_Device.isCommandRunning = false;
																								_callback.timeout(257);
																							}

																						};
																					}
																				}
																				else if(urlResult.equalsIgnoreCase("Fail")) {
		
																					// On "Fail", the error text is read from the key
																					// "Error Code: " and only logged. The listener
																					// receives this step's numeric code.
																					final String errorCode = authObj.getString("Error Code: ");
																					return new Runnable() {
		
																						@Override
																						public void run() {
																							UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
																							IDT_Device.isCommandRunning = false;
																							_callback.timeout(260);
																						}
																						
																					};
																					
																				}
																				else {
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
																			else {
																				return new Runnable() {
		
																					@Override
																					public void run() {
																						UMLog.i(TAG, "notify failed to parse data from server");
																						IDT_Device.isCommandRunning = false;
																						_callback.timeout(260);
																					}
																					
																				};
																				
																			}
																		}
																		else {
																			return new Runnable() {
	
																				@Override
																				public void run() {
																					UMLog.i(TAG, "notify failed on RKI authentication");
																					IDT_Device.isCommandRunning = false;
																					_callback.timeout(257);
																				}
																				
																			};
																		}
																	}
																	else {
																		return new Runnable() {

																			@Override
																			public void run() {
																				UMLog.i(TAG, "notify failed to authorize RKI: wrong command protocol");
																				IDT_Device.isCommandRunning = false;
																				_callback.timeout(257);
																			}
																			
																		};
																	}
																}
																else {
																	return new Runnable() {
		
																		@Override
																		public void run() {
																			UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
																			IDT_Device.isCommandRunning = false;
																			_callback.timeout(259);
																		}
																		
																	};
																}
															}
															else if(urlResult.equalsIgnoreCase("Fail")) {
																final String errorCode = authObj.getString("Error Code: ");
																return new Runnable() {

																	@Override
																	public void run() {
																		UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
																		IDT_Device.isCommandRunning = false;
																		_callback.timeout(259);
																	}
																	
																};
																
															}
															else {
																return new Runnable() {

																	@Override
																	public void run() {
																		UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
																		IDT_Device.isCommandRunning = false;
																		_callback.timeout(259);
																	}
																	
																};
															}
														}
														else {
															return new Runnable() {
	
																@Override
																public void run() {
																	UMLog.i(TAG, "notify failed to parse data from server");
																	IDT_Device.isCommandRunning = false;
																	_callback.timeout(259);
																}
																
															};
															
														}
													}
													else {
														return new Runnable() {

															@Override
															public void run() {
																UMLog.i(TAG, "notify failed on RKI authentication");
																IDT_Device.isCommandRunning = false;
																_callback.timeout(257);
															}
															
														};
													}
												}
												else {
													return new Runnable() {

														@Override
														public void run() {
															UMLog.i(TAG, "notify failed to authorize RKI: wrong command protocol");
															IDT_Device.isCommandRunning = false;
															_callback.timeout(259);
														}
														
													};
												}
											}
											else {
												return new Runnable() {

													@Override
													public void run() {
														UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
														IDT_Device.isCommandRunning = false;
														_callback.timeout(259);
													}
													
												};
											}
										}
										else if(urlResult.equalsIgnoreCase("Fail")) {
		
											final String errorCode = authObj.getString("Error Code: ");
											return new Runnable() {
		
												@Override
												public void run() {
													UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
													IDT_Device.isCommandRunning = false;
													_callback.timeout(259);
												}
												
											};
											
										}
										else {
											return new Runnable() {
		
												@Override
												public void run() {
													UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
													IDT_Device.isCommandRunning = false;
													_callback.timeout(259);
												}
												
											};
										}
									}
									else {
										return new Runnable() {

											@Override
											public void run() {
												UMLog.i(TAG, "notify failed to parse data from server");
												IDT_Device.isCommandRunning = false;
												_callback.timeout(259);
											}
											
										};
										
									}
								}
								else {
									return new Runnable() {

										@Override
										public void run() {
											UMLog.i(TAG, "notify failed on Initialize RKI command");
											IDT_Device.isCommandRunning = false;
											_callback.timeout(257);
										}
										
									};
								}
							}
							else {
								return new Runnable() {
		
									@Override
									public void run() {
										UMLog.i(TAG, "notify failed to authorize RKI");
										IDT_Device.isCommandRunning = false;
										_callback.timeout(258);
									}
									
								};
							}
						}
						else {
							return new Runnable() {
	
								@Override
								public void run() {
									UMLog.i(TAG, "notify failed to authorize RKI");
									IDT_Device.isCommandRunning = false;
									_callback.timeout(258);
								}
								
							};
						}
					}
					else if(urlResult.equalsIgnoreCase("Fail")) {
		
						final String errorCode = authObj.getString("Error Code: ");
						return new Runnable() {
		
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
								IDT_Device.isCommandRunning = false;
								_callback.timeout(258);
							}
							
						};
						
					}
					else {
						return new Runnable() {
		
							@Override
							public void run() {
								UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
								IDT_Device.isCommandRunning = false;
								_callback.timeout(258);
							}
							
						};
					}
				}
				else {
					return new Runnable() {

						@Override
						public void run() {
							UMLog.i(TAG, "notify failed to parse data from server");
							IDT_Device.isCommandRunning = false;
							_callback.timeout(258);
						}
						
					};
				}
			}
		} catch (JSONException e) {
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
	 * Sends a hex command during the GET sequence and returns the hex of the whole reply, or null
	 * on failure. It uses the TaskManager for DEVICE_UNIPAY and for the two types excluded at the
	 * top, and sendCommandForRKI on the matching direct transport for the rest. The SECUREMAG pair
	 * would get null here, which is why taskMain sends its commands over _usb itself.
	 */
	private String sendCommand(String cmd) {
		if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) {
			ResDataStruct resp = new ResDataStruct();
			// DEVICE_UNIPAY wraps the command with makeCommand(cmd, 200). The last branch uses the
			// one-argument makeCommand and has no reply length check.
			TaskStartRet ret = _taskManager.task_start_command_for_fw(Common
			 		.makeCommand(cmd, 200), resp);
			if (ret != TaskStartRet.SUCCESS) {
				return null;
			}
			return Common.getHexStringFromBytes(resp.resData);
		}
		else if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_AJ
				&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			// Types in this list use _usb. Of the rest, only DEVICE_VP3300_COM and the two BT
			// types have a transport here.
			if (_taskExport.getReaderType() != DEVICE_TYPE.DEVICE_UNIPAY_USB 
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_MINISMART_II 
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_KIOSK_III
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_AJ_USB 
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VENDI
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_USB
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP3300_BT_USB
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP2000
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_NEO2_USB
					&& _taskExport.getReaderType() != DEVICE_TYPE.DEVICE_VP8800) {

				if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_COM) {

					byte[] resp = _com.sendCommandForRKI(cmd, 5);
					// On the direct transports, a reply shorter than 7 bytes counts as no reply.
					if(resp != null && resp.length >= 7) {
						return Common.getHexStringFromBytes(resp);
					}
					return null;
				}
				else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_BT ||
						_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_NEO2_BT) {

					byte[] resp = _btle.sendCommandForRKI(cmd, 5);
					if(resp != null && resp.length >= 7) {
						return Common.getHexStringFromBytes(resp);
					}
					return null;
				}
				// Any other type that reaches this point gets null, which taskMain reports as a
				// failed reader command.
				return null;
			}
			else {
				
				byte[] resp = _usb.sendCommandForRKI(cmd, 5);
				if(resp != null && resp.length >= 7) {
					return Common.getHexStringFromBytes(resp);
				}
				return null;
			}
		} 
		else {
		
			ResDataStruct resp = new ResDataStruct();
			TaskStartRet ret = _taskManager.task_start_command_for_fw(Common
					.makeCommand(cmd), resp);
			if (ret != TaskStartRet.SUCCESS) {
				return null;
			}
			return Common.getHexStringFromBytes(resp.resData);
		}
	}
	
	// strips the framing around an NGA command; null if the framing is not there
	private String trimNGACommand(String command) {
	    // Requires at least 15 characters and removes 6 characters from each end. For example,
	    // "0200041122334455EF03" yields "11223344".
	    if (command.startsWith("02") && command.endsWith("03") && command.length() > 14) {
	    	return command.substring(6, command.length() - 6);
	    }

		return null;
	}

	/**
	 * Performs a GET on the URL and returns the named child object of the JSON reply. Malformed
	 * URLs, I/O errors and JSON errors are all printed and turned into null, which callers report
	 * as a failure to parse server data.
	 */
	private JSONObject submitRequest(String urlToRequest, String objName) {
		JSONObject jsonToReturn = null;
		
		try {
	       URL url = null;
	       // URLDecoder runs over the whole URL, so any '+' or percent sequence in the serial or
	       // reader reply segments is converted before the request is made.
	       urlToRequest = URLDecoder.decode(urlToRequest, "UTF-8");
	       url = new URL(urlToRequest);

	       BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
	       StringBuilder builder = new StringBuilder();
	       String line = null;
	       // Lines are joined with no separator, so a value split across lines in the reply is
	       // rejoined exactly.
	       while((line = in.readLine()) != null) {
	           builder.append(line);
	       }
	       // Two textual patches are applied before parsing. "},}" becomes "}}", and a quote,
	       // comma and four spaces before a closing brace lose the comma. For example,
	       // {"Result":"Success",    } parses as {"Result":"Success"    }.
	       String response = builder.toString().replace("},}", "}}").replace("\",    }", "\"    }");
	       JSONObject obj = new JSONObject(response);
	       // getJSONObject throws when objName is absent, and the JSONException catch turns that
	       // into a null return.
	       jsonToReturn = obj.getJSONObject(objName);
	   }
		
	   catch (MalformedURLException e) {
	       e.printStackTrace();
	   }
	   catch (IOException e) {
	       e.printStackTrace();
	   } catch (JSONException e) {
		e.printStackTrace();
	}
	        
		return jsonToReturn;
	}
}
