/*
 * Runs reader operations for the SDK: each task_start_* call first checks preconditions against
 * the attached ReaderCommunication, then either starts a Task on its own thread or, for the
 * *_synchro calls, drives a command or receive object on the caller's thread. While currentTask is
 * non-null the manager counts as busy, and start calls that check SDK_BUSY are refused. That state
 * is cleared by task_stop, which cancels and joins the thread, or by task_signalStoppedStatus,
 * which clears it on the main looper. setReaderXommunication must be called before any start call,
 * or the NO_READER check fails.
 */
package com.zallatia.device.audiojack.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.OnReceiverListenerPIN;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.config.UmXmlParser;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskManager {
	// TASKS ENUM
	public enum RUNING_TASK {
		/**
		 * Kind of the task currently recorded in runningTask; getRuningTaskCode maps each value to
		 * a numeric code.
		 */
		NONE_TASK, TASK_MSR, TASK_PIN, TASK_EMVL2, TASK_CONNECT, TASK_COMMAND, TASK_AUTO_CONFIG, TASK_POWER, TASK_FW_UPDATE, TASK_RKI
	};

	// kind of a task (Task.getType)
	public enum TaskType {
		/**
		 * Values that Task.getType returns; startTask puts that value into the worker thread's
		 * name.
		 */
		Connect, Swipe, Command, FwUpdate, RemoteKeyInjection, AutoConfig
	}

	/**
	 * Receives connect notifications and the data passed to dataInOutMonitor after synchronous
	 * commands.
	 */
	private final OnReceiverListener listener;

	// READER COMMUNICATION CHANNEL
	private ReaderCommunication reader;

	// current-last task actually running ref
	private volatile Task currentTask;
	/**
	 * Only ever set to null in the code shown here.
	 */
	private volatile Task lastTask;

	/**
	 * Worker thread for currentTask; task_stop joins it before it clears the state.
	 */
	private volatile Thread taskThread;

	// currentTask's type
	private volatile RUNING_TASK runningTask;

	/**
	 * Default of 32 set by the constructors, changed only by setWaitingResponseTimeout with
	 * charCode 0, and passed to the swipe and receive tasks.
	 */
	private double waitingResponseTimeout;
	/**
	 * Recomputed on each connect and reused as it stands by task_start_autoConfig.
	 */
	private boolean connectWithCommand = true;

	/**
	 * Most recent synchronous command task, kept so cancelCurrentCommand can reach it from another
	 * thread.
	 */
	private CommandSynchroTask synchroCommandTask;
	private IDT_Device.TaskExport taskExport;

	// interface
	public RUNING_TASK getState_getRunningTask() {
		return runningTask;
	}

	/**
	 * Starts with no reader, no task and NONE_TASK; the reader must be supplied later through
	 * setReaderXommunication.
	 */
	public TaskManager(OnReceiverListener listener, Context context,
			IDT_Device.TaskExport taskExport) {
		this.listener = listener;
		this.reader = null;
		this.currentTask = null;
		this.lastTask = null;
		this.taskThread = null;

		this.taskExport = taskExport;

		this.runningTask = RUNING_TASK.NONE_TASK;

		this.waitingResponseTimeout = 32;
		this.connectWithCommand = true;
	}

	/**
	 * Sets the same defaults as the other constructor.
	 */
	public TaskManager(OnReceiverListener listener,
			OnReceiverListenerPIN listenerPIN, Context context,
			IDT_Device.TaskExport taskExport) {
		this.listener = listener;
		this.reader = null; // setter
		this.currentTask = null;
		this.lastTask = null;
		this.taskThread = null;

		this.taskExport = taskExport;

		this.runningTask = RUNING_TASK.NONE_TASK;

		this.waitingResponseTimeout = 32;
		this.connectWithCommand = true;
	}

	// setter
	public void setReaderXommunication(ReaderCommunication reader) {
		this.reader = reader;
	}

	/**
	 * Task kinds for connecting, commands, auto-config, power, firmware update and RKI all give
	 * 19; MSR gives 5, PIN 6, EMV L2 7; NONE_TASK and any other value give 0.
	 */
	public int getRuningTaskCode() {
		switch (this.runningTask) {
		case TASK_COMMAND:
		case TASK_CONNECT:
		case TASK_AUTO_CONFIG:
		case TASK_FW_UPDATE:
		case TASK_POWER:
		case TASK_RKI:
			return 19;

		case NONE_TASK:
			break;
		case TASK_MSR:
			return 5;
		case TASK_PIN:
			return 6;

		case TASK_EMVL2:
			return 7;

		default:
			break;
		}// end switch

		return 0;
	}// end getRuningTaskCode()

	// task start result ENUM
	public enum TaskStartRet {
		SUCCESS, NO_READER, SDK_BUSY, NO_CONFIG, NOT_CONNECTED, NOT_SUPPORTED, NO_RESPONSE, BLE_CMD_OVERFLOW, TRANS_FAIL
	};

	// public interfaces to start tasks:

	// returns SUCCESS if started
	public TaskStartRet task_start_connect() {
		// Checks run in order, so a detached reader gives NO_READER even when a task is also
		// running.
		TaskStartRet ret;
		if ((ret = checkPreconditions(
				/* NOT_ATTACHED */TaskStartRet.NO_READER,
				/* SDK_BUSY */TaskStartRet.SDK_BUSY,
				/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG)) != TaskStartRet.SUCCESS)
			return ret;

		IOManager ioManager = this.reader.getIntern_IOManager();

		// A stale connected flag is dropped first, so the new ConnectTask starts from the
		// disconnected state.
		if (this.reader.getState_isConnected()) {
			this.reader.cxn_setDisconnected();
		}

		if (ioManager != null) {
			// The record thread is restarted only when it is not recording, and it is stopped
			// before being started again.
			if (false == ioManager.isRecording()) {
				ioManager.stopRecordThread();
				ioManager.startRecordThread();
				UMLog.i("SDK::TaskManager", "TaskManager -> task_start_connect");
			}
		}

		connectWithCommand = true;
		// UniMag Pro readers connect without a command; every other type sends one.
		if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			connectWithCommand = false;
		}

		startTask(new ConnectTask(this, this.reader, connectWithCommand,
				taskExport), RUNING_TASK.TASK_CONNECT);

		// The listener is told about the connect attempt only after the task thread has started.
		this.listener.msgToConnectDevice();

		return TaskStartRet.SUCCESS;
	}

	public TaskStartRet task_start_connect(Common.PUSType type) {
		// A null type falls back to the plain connect path.
		if (type == null) {
			return task_start_connect();
		}

		TaskStartRet ret;
		if ((ret = checkPreconditions(
				/* NOT_ATTACHED */TaskStartRet.NO_READER,
				/* SDK_BUSY */TaskStartRet.SDK_BUSY,
				/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG)) != TaskStartRet.SUCCESS)
			return ret;

		IOManager ioManager = this.reader.getIntern_IOManager();

		if (this.reader.getState_isConnected()) {
			this.reader.cxn_setDisconnected();
		}

		if (ioManager != null) {
			if (false == ioManager.isRecording()) {
				ioManager.stopRecordThread();
				ioManager.startRecordThread();
				UMLog.i("SDK::TaskManager", "TaskManager -> task_start_connect");
			}
		}

		connectWithCommand = true;
		if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			connectWithCommand = false;
		}

		// Unlike the overload above, this one notifies the listener before it starts the task, and
		// the ConnectTask built here does not receive connectWithCommand.
		this.listener.msgToConnectDevice();

		startTask(new ConnectTask(this, this.reader, type),
				RUNING_TASK.TASK_CONNECT);

		return TaskStartRet.SUCCESS;
	}

	// returns SUCCESS if started
	public TaskStartRet task_start_swipe() {
		TaskStartRet ret;
		if ((ret = checkPreconditions(
				/* NOT_ATTACHED */TaskStartRet.NO_READER,
				/* SDK_BUSY */TaskStartRet.SDK_BUSY,
				/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG,
				/* NOT_CONNECTED */TaskStartRet.NOT_CONNECTED)) != TaskStartRet.SUCCESS)
			return ret;

		// UniMag and UniMag Pro readers get SwipeUMTask; every other type gets SwipeTask. Both
		// wait up to waitingResponseTimeout.
		if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
				|| taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			startTask(new SwipeUMTask(this, this.reader,
					this.waitingResponseTimeout), RUNING_TASK.TASK_MSR);
		} else {
			startTask(
					new SwipeTask(this, this.reader, this.waitingResponseTimeout),
					RUNING_TASK.TASK_MSR);
		}

		return TaskStartRet.SUCCESS;
	}

	public TaskStartRet task_start_rki(OnReceiverListener listener,
			IDTechUsbHid idTechUsbHid, String apduData) {
		TaskStartRet ret;
		// Preconditions are checked only when no USB HID transport is given; with a transport the
		// RKI task starts even if another task is current.
		if (idTechUsbHid == null
				&& (ret = checkPreconditions(
						/* NOT_ATTACHED */TaskStartRet.NO_READER,
						/* SDK_BUSY */TaskStartRet.SDK_BUSY,
						/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG,
						/* NOT_CONNECTED */TaskStartRet.NOT_CONNECTED)) != TaskStartRet.SUCCESS)
			return ret;

		// The global command flag is raised, then the call pauses 150 ms before the task starts.
		IDT_Device.isCommandRunning = true;
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}

		startTask(new RemoteKeyInjectionTask(this, this.reader, listener,
				idTechUsbHid, taskExport, apduData), RUNING_TASK.TASK_RKI);

		return TaskStartRet.SUCCESS;
	}

	public TaskStartRet task_start_rki(OnReceiverListener listener,
			IDTechRS232 rs232, String apduData) {
		TaskStartRet ret;
		// As with the USB variant, preconditions apply only when the RS232 transport is null.
		if (rs232 == null
				&& (ret = checkPreconditions(
						/* NOT_ATTACHED */TaskStartRet.NO_READER,
						/* SDK_BUSY */TaskStartRet.SDK_BUSY,
						/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG,
						/* NOT_CONNECTED */TaskStartRet.NOT_CONNECTED)) != TaskStartRet.SUCCESS)
			return ret;

		IDT_Device.isCommandRunning = true;
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}

		startTask(new RemoteKeyInjectionTask(this, this.reader, listener,
				rs232, taskExport, apduData), RUNING_TASK.TASK_RKI);

		return TaskStartRet.SUCCESS;
	}

	public TaskStartRet task_start_rki(OnReceiverListener listener,IDTechBluetoothLE bt, String apduData) {


		// This BLE variant checks no preconditions; it raises the command flag and pauses 150 ms
		// like the others.
		IDT_Device.isCommandRunning = true;
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}

		startTask(new RemoteKeyInjectionTask(this, this.reader, listener,
				bt, taskExport, apduData), RUNING_TASK.TASK_RKI);

		return TaskStartRet.SUCCESS;
	}

	public void cancelCurrentCommand() {
		// Acts only on the last task created by task_start_command_synchro or
		// task_start_command_send_only_synchro; the firmware command path uses a local task that
		// this cannot reach.
		if (synchroCommandTask != null) {
			synchroCommandTask.cancel();
		}
	}

	/*
	 * Returns the index within source of the last occurrence of the
	 * specified target. If it is not found, return -1.
	 * 
	 * @param source The source bytes to be scanned.
	 * 
	 * @param target The target bytes to search.
	 * 
	 * @return The start offset of the target, -1 if not found.
	 */
	private static int indexOf(byte[] source, byte[] target) {
		// Scans start positions from the last possible one down to 0, so the first match found is
		// the last occurrence. Example: source {1,2,1,2}, target {1,2} returns 2, not 0.
		int i, j;
		if (source.length < target.length) {
			return -1;
		}

		for (i = source.length - target.length; i >= 0; i--) {
			for (j = 0; (target.length <= (source.length - i) && j < target.length); j++) {
				if (source[i + j] != target[j]) {
					break;
				}
			}

			if (j == target.length) {
				return i;
			}
		}

		return -1;
	}

	// returns buf, or a larger copy of it if it is shorter than required
	private static byte[] ensureCapacity(byte[] buf, int required) {
		if (required <= buf.length) {
			return buf;
		}
		// Grows to at least double the old size, so repeated small growth stays cheap. Example:
		// length 1000 needing 1500 becomes 2000; needing 2500 becomes 2500.
		return Arrays.copyOf(buf, Math.max(buf.length * 2, required));
	}

	public TaskStartRet task_start_command_synchro(byte[] command,
			ResDataStruct resDataStruct) {
		TaskStartRet ret;
		if ((ret = checkPreconditions(
				/* NOT_ATTACHED */TaskStartRet.NO_READER,
				/* SDK_BUSY */TaskStartRet.SDK_BUSY,
				/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG)) != TaskStartRet.SUCCESS)
			return ret;

		// The leading-0x55 stripping affects only the logged copy; the full command is still what
		// gets sent.
		byte[] data = command;

		// strip leading 0x55 bytes for logging
		if (command != null) {
			int i = 0;
			for (i = 0; i < command.length; i++) {
				if (command[i] != (byte) 0x55) {
					break;
				}
			}

			// A command made only of 0x55 bytes leaves data as the original array. Example:
			// {55,55,01,02} logs as 0102.
			if (command.length - i > 0) {
				data = new byte[command.length - i];
				System.arraycopy(command, i, data, 0, data.length);
			}
		}

		String aStr = "";
		aStr = (command == null) ? "null" : (data == null) ? "null"
				: Common.base16Encode(data);
		UMLog.i("**sendCommand**", (command == null) ? "null"
				: (data == null) ? "null" : Common.base16Encode(data));

		// The task is stored in synchroCommandTask before it runs, so cancelCurrentCommand can
		// reach it while getResponse is in progress.
		synchroCommandTask = new CommandSynchroTask(this, this.reader, command);
		synchroCommandTask.getResponse(resDataStruct);

		String strChallenge = "0750DFEF360403";
		String strInit = "450055";
		String aRes = "";
		aRes = Common.base16Encode(resDataStruct.resData);

		// Post-processing runs only for responses longer than 8 bytes that begin with the strInit
		// or strChallenge hex prefix; other responses pass through unchanged.
		if (resDataStruct.resData != null && resDataStruct.resData.length > 8
				&& aRes.length() > 0) {
			if (aRes.startsWith(strInit) || aRes.startsWith(strChallenge)) {
				// For a command whose hex holds this marker, the response is read again for as
				// long as it still starts with either prefix. The old buffer is zeroed before each
				// read.
				if (aStr.contains("5669564F7465636832000501")) {
					while (aRes.startsWith(strInit)
							|| aRes.startsWith(strChallenge)) {
						Arrays.fill(resDataStruct.resData, (byte) 0);
						synchroCommandTask.getResponse(resDataStruct);
						if (resDataStruct.resData.length > 0) {
							aRes = Common.base16Encode(resDataStruct.resData);
						} else {
							aRes = "";
						}
					}
				} else if (aStr.contains("5669564F7465636832000240")) {
					// For a command holding the second marker, a response containing this sequence
					// ends the call with TRANS_FAIL and skips the monitor callback.
					if (aRes.contains("4500550304030000007F6D")) {
						return TaskStartRet.TRANS_FAIL;
					}
				}

				// Bytes before the last occurrence of pattern1 are dropped. A match at index 0 or
				// no match leaves the data as is; for example, pattern1 found at 4 in a 12-byte
				// response leaves 8 bytes.
				byte[] pattern1 = { 0x45, 0x00, 0x55 };
				int startIndexFound = indexOf(resDataStruct.resData, pattern1);
				if (startIndexFound > 0) {
					byte[] data_real = new byte[resDataStruct.resData.length
							- startIndexFound];
					System.arraycopy(resDataStruct.resData, startIndexFound,
							data_real, 0, resDataStruct.resData.length
									- startIndexFound);
					resDataStruct.resData = data_real;
				}

				// pattern2 is searched in the data already trimmed by pattern1, so when both occur
				// the later trim wins.
				byte[] pattern2 = { 0x07, 0x50, (byte) 0xDF, (byte) 0xEF, 0x36,
						0x04, 0x03 };
				int startIndexFound2 = indexOf(resDataStruct.resData, pattern2);
				if (startIndexFound2 > 0) {
					byte[] data_real = new byte[resDataStruct.resData.length
							- startIndexFound2];
					System.arraycopy(resDataStruct.resData, startIndexFound2,
							data_real, 0, resDataStruct.resData.length
									- startIndexFound2);
					resDataStruct.resData = data_real;
				}
			}
		}

		UMLog.i("**getResponse**", "okay");
		listener.dataInOutMonitor(resDataStruct.resData, true);

		return TaskStartRet.SUCCESS;
	}

	/**
	 * Sends the command with a null response holder and does not call dataInOutMonitor.
	 */
	public TaskStartRet task_start_command_send_only_synchro(byte[] command) {
		TaskStartRet ret;
		if ((ret = checkPreconditions(
				/* NOT_ATTACHED */TaskStartRet.NO_READER,
				/* SDK_BUSY */TaskStartRet.SDK_BUSY,
				/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG)) != TaskStartRet.SUCCESS)
			return ret;

		byte[] data = command;

		if (command != null) {
			int i = 0;
			for (i = 0; i < command.length; i++) {
				if (command[i] != (byte) 0x55) {
					break;
				}
			}

			if (command.length - i > 0) {
				data = new byte[command.length - i];
				System.arraycopy(command, i, data, 0, data.length);
			}
		}

		UMLog.i("**sendCommand**", (command == null) ? "null"
				: (data == null) ? "null" : Common.base16Encode(data));

		synchroCommandTask = new CommandSynchroTask(this, this.reader, command);
		synchroCommandTask.getResponse(null);

		return TaskStartRet.SUCCESS;
	}

	public TaskStartRet task_start_command_for_fw(byte[] command,
			ResDataStruct resDataStruct) {
		TaskStartRet ret;
		// SDK_BUSY is not checked, so this can run while a task such as a firmware update is
		// current. Unlike the general synchro call, it requires a connected reader.
		if ((ret = checkPreconditions(
				/* NOT_ATTACHED */TaskStartRet.NO_READER,
				/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG,
				/* NOT_CONNECTED */TaskStartRet.NOT_CONNECTED)) != TaskStartRet.SUCCESS)
			return ret;

		// A local task is used, so synchroCommandTask and cancelCurrentCommand are left untouched.
		CommandSynchroTask synchroTask = new CommandSynchroTask(this,
				this.reader, command);
		synchroTask.getResponse(resDataStruct);
		UMLog.i("**getResponse**", "okay");
		listener.dataInOutMonitor(resDataStruct.resData, true);

		return TaskStartRet.SUCCESS;
	}

	public TaskStartRet task_start_receive_synchro(
			ResDataStruct resDataStruct, /* out */
			boolean updateApdu, IDT_Device device, boolean isM80,
			IDTechUsbHid idTechUsbHid) {
		ReceiveSynchroTask receiveSynchroTask = null;
		// UniPay readers are checked and read through a ReceiveSynchroTask. UniPay USB reads
		// straight from the HID buffer without any precondition check. Every other type returns
		// NOT_SUPPORTED.
		if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
			TaskStartRet ret;
			if ((ret = checkPreconditions(
					/* NOT_ATTACHED */TaskStartRet.NO_READER,
					/* SDK_BUSY */TaskStartRet.SDK_BUSY,
					/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG,
					/* NOT_CONNECTED */TaskStartRet.NOT_CONNECTED)) != TaskStartRet.SUCCESS)
				return ret;
			receiveSynchroTask = new ReceiveSynchroTask(
					this, this.reader, this.waitingResponseTimeout);
			receiveSynchroTask.getResponse(resDataStruct);
			listener.dataInOutMonitor(resDataStruct.resData, true);
		} else {
			if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
				idTechUsbHid.readBuffer(resDataStruct);
			} else {
				return TaskStartRet.NOT_SUPPORTED;
			}
		}

		// checksum sums byte 6 of each frame, totalLen sums the payload sizes, and tempArray keeps
		// the payloads in arrival order. The 60-second window is counted from lastResponseTime,
		// which is never reset.
		boolean bMultiple = false;
		ArrayList<byte[]> tempArray = new ArrayList<byte[]>();
		int checksum = 0, totalLen = 0;
		long lastResponseTime = System.currentTimeMillis();

		byte[] tempData;
		byte[] data = null;
		while (true) {
			// A null response on UniPay USB is polled again every 100 ms until the 60-second
			// window ends. For other types the call returns NO_RESPONSE.
			if (resDataStruct.resData == null) {
				if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
					if (System.currentTimeMillis() - lastResponseTime >= 60000) {
						return TaskStartRet.NO_RESPONSE;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					idTechUsbHid.readBuffer(resDataStruct);
				} else {
					return TaskStartRet.NO_RESPONSE;
				}
				continue;
			}

			// A frame is accepted only if it is longer than 9 bytes with 0x06 at index 3 and 0xA1
			// at index 4; anything else ends with NO_RESPONSE.
			if (resDataStruct.resData != null
					&& resDataStruct.resData.length > 9
					&& resDataStruct.resData[3] == 0x06
					&& resDataStruct.resData[4] == (byte) 0xA1) {
				// When byte 5 is 0x00, the payload (bytes 7 up to the last 3 bytes) is appended
				// and the branch below returns right away. Example: a 20-byte frame gives a
				// 10-byte payload, indexes 7 to 16.
				if (resDataStruct.resData[5] == 0x00) {
					bMultiple = true;
					checksum += resDataStruct.resData[6];
					tempData = new byte[resDataStruct.resData.length - 10];
					System.arraycopy(resDataStruct.resData, 7, tempData, 0,
							tempData.length);
					totalLen += tempData.length;
					tempArray.add(tempData);
				} else {
					// Byte 5 must otherwise be 0x01; any other value aborts the call.
					if (resDataStruct.resData[5] != 0x01) {
						return TaskStartRet.NO_RESPONSE;
					}

					checksum += resDataStruct.resData[6];

					tempData = new byte[resDataStruct.resData.length - 10];

					System.arraycopy(resDataStruct.resData, 7, tempData, 0,
							tempData.length);

					// The 0x01 payload is re-framed entry by entry into data, which starts at 1000
					// bytes and grows through ensureCapacity.
					int totalLen_TLV = tempData.length;
					data = new byte[1000];
					int iLen = 0;
					int i = 0;
					int cnt = 0;
					// each entry: 2-byte little-endian length followed by its bytes
					while (cnt + 1 < totalLen_TLV) {
						// Two length bytes, low byte first. The loop condition guarantees both are
						// in range, and an entry longer than the remaining bytes stops the parse.
						i = ((tempData[cnt] & 0x00ff) + (((tempData[cnt + 1] << 8) & 0xff00)));

						if (i > totalLen_TLV - cnt - 2) {
							break;
						}

						data = ensureCapacity(data, iLen + 3 + i);

						// Each output entry gets a 3-byte header: length+1 as low and high bytes,
						// then 0x00. Example: input 03 00 AA BB CC becomes 04 00 00 AA BB CC.
						data[iLen++] = (byte) (i + 1);
						data[iLen++] = (byte) ((i + 1) >> 8);
						data[iLen++] = (byte) (0x00);

						// For M80 the entry goes through device.parseR_APDU, and the header
						// already written is patched with the new length plus one.
						if (isM80) {
							byte[] tempByte = new byte[i];
							System.arraycopy(tempData, cnt + 2, tempByte, 0, i);

							UMLog.i("EMV_KERNEL",
									"Updated Packet 01 = "
											+ Common.getHexStringFromBytes(tempByte));

							byte[] newByte = device.parseR_APDU(tempByte);

							UMLog.i("EMV_KERNEL",
									"New Packet 01 = "
											+ Common.getHexStringFromBytes(newByte));

							int newLen = newByte.length;

							data = ensureCapacity(data, iLen + newLen);

							data[iLen - 3] = (byte) (newLen + 1);
							data[iLen - 2] = (byte) ((newLen + 1) >> 8);

							System.arraycopy(newByte, 0, data, iLen, newLen);

							iLen += newLen;
						} else {

							System.arraycopy(tempData, cnt + 2, data, iLen, i);
							iLen += i;
						}

						// Skips the 2 length bytes, the i data bytes and one more byte before the
						// next entry. Example: i=3 moves cnt from 0 to 6.
						cnt += i + 3;
					}

					totalLen += iLen;

					tempData = new byte[iLen];
					System.arraycopy(data, 0, tempData, 0, iLen);
					tempArray.add(tempData);

					// Inside the 60-second window the next frame is read and the loop continues.
					// Past it, control falls to the check below, which returns NO_RESPONSE because
					// only a 0x00 frame sets bMultiple.
					if (System.currentTimeMillis() - lastResponseTime < 60000) {
						if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
							receiveSynchroTask.getResponse(resDataStruct);
						} else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							idTechUsbHid.readBuffer(resDataStruct);
						}
						continue;
					}
				}

				// Output is the checksum truncated to one byte, then every payload in order.
				// Example: check bytes 0x10 and 0x20 give a first byte of 0x30.
				if (true == bMultiple) {
					int position = 1;
					byte[] data_hid = new byte[totalLen + 1];
					data_hid[0] = (byte) checksum;
					byte[] temp_data;
					for (int i = 0; i < tempArray.size(); i++) {
						temp_data = tempArray.get(i);
						System.arraycopy(temp_data, 0, data_hid, position,
								temp_data.length);
						position += temp_data.length;
					}

					resDataStruct.resData = data_hid;
					tempArray.clear();
					tempArray.trimToSize();

					return TaskStartRet.SUCCESS;
				}

				return TaskStartRet.NO_RESPONSE;
			}
			return TaskStartRet.NO_RESPONSE;
		}
	}

	public TaskStartRet task_start_fwGetChallenge(FirmwareUpdateToolMsg toolMsg) {
		TaskStartRet ret;
		if ((ret = checkPreconditions(
				/* NOT_ATTACHED */TaskStartRet.NO_READER,
				/* SDK_BUSY */TaskStartRet.SDK_BUSY,
				/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG)) != TaskStartRet.SUCCESS)
			return ret;

		// A challenge request is recorded as TASK_COMMAND, not TASK_FW_UPDATE.
		startTask(new FwGetChallengeTask(this, this.reader, toolMsg),
				RUNING_TASK.TASK_COMMAND);

		return TaskStartRet.SUCCESS;
	}

	public TaskStartRet task_start_fwUpdate(FirmwareUpdateToolMsg toolMsg,
			FirmwareUpdateTool.FMStruct fmStruct) {
		TaskStartRet ret;
		if ((ret = checkPreconditions(
				/* NOT_ATTACHED */TaskStartRet.NO_READER,
				/* SDK_BUSY */TaskStartRet.SDK_BUSY,
				/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG)) != TaskStartRet.SUCCESS)
			return ret;

		// The UniPay firmware task also gets the reader configuration from taskExport.
		startTask(new FwUpdateTaskUniPay(this, this.reader,
				taskExport.getConfig(), toolMsg, fmStruct),
				RUNING_TASK.TASK_FW_UPDATE);

		return TaskStartRet.SUCCESS;
	}

	public TaskStartRet task_start_fwUpdate(FirmwareUpdateToolMsg toolMsg,
			boolean isM80, byte[] data, byte[] byAppIndentifer) {
		TaskStartRet ret;
		if ((ret = checkPreconditions(
				/* NOT_ATTACHED */TaskStartRet.NO_READER,
				/* SDK_BUSY */TaskStartRet.SDK_BUSY,
				/* NO_CONFIG_PARAMS */TaskStartRet.NO_CONFIG)) != TaskStartRet.SUCCESS)
			return ret;

		startTask(new FwUpdateTask(this, this.reader, toolMsg, isM80, data,
				byAppIndentifer), RUNING_TASK.TASK_FW_UPDATE);

		return TaskStartRet.SUCCESS;
	}

	// AUTO_CONFIG task
	public TaskStartRet task_start_autoConfig(String autoConfigFile) {
		TaskStartRet ret;
		// NOT_SUPPORTED rejects UniPay USB readers. No NO_CONFIG check is made, because this task
		// searches for a configuration.
		if ((ret = checkPreconditions(
				/* NOT_ATTACHED */TaskStartRet.NO_READER,
				/* SDK_BUSY */TaskStartRet.SDK_BUSY,
				/* NOT_SUPPORTED */TaskStartRet.NOT_SUPPORTED)) != TaskStartRet.SUCCESS)
			return ret;

		// build sync config params

		List<StructConfigParameters> syncCfg = null;

		// With a file path, the file's templates are used. If the file is missing or fails to
		// parse, a warning is logged and syncCfg stays null.
		if (autoConfigFile != null) {
			UmXmlParser.UMXmlParseResult res = UmXmlParser.parseFile(autoConfigFile, null,null, true);
			if (res.fileExists) {
				if (res.templates != null) {
					syncCfg = res.templates;
				} else {
					UMLog.w("SDK::TaskManager","AutoConfig: templates not loaded: file parsing failed");
				}
			} else {
				UMLog.w("SDK::TaskManager","AutoConfig: templates not loaded: cannot open file");
			}
		} else {
			// With no file, nine built-in candidates are listed. Each is added only if
			// Common.checkFrequencySupported accepts its input and output rates, so the list can
			// be shorter or empty on some devices.
			syncCfg = new ArrayList<StructConfigParameters>();
			{
				StructConfigParameters cfg = new StructConfigParameters();
				cfg.setFrequenceOutput(48000);
				cfg.setFrequenceInput(48000);
				cfg.setBaudRate(9600);
				cfg.setVolumeLevelAdjust((short) 1);
				cfg.setModelNumber("48K 48K 9600");
				if (Common.checkFrequencySupported(48000, 48000))
					syncCfg.add(cfg);
			}
			{
				StructConfigParameters cfg = new StructConfigParameters();
				cfg.setFrequenceOutput(48000);
				cfg.setFrequenceInput(48000);
				cfg.setBaudRate(4800);
				cfg.setModelNumber("48K 48K 4800");
				if (Common.checkFrequencySupported(48000, 48000))
					syncCfg.add(cfg);
			}
			{
				StructConfigParameters cfg = new StructConfigParameters();
				cfg.setFrequenceOutput(48000);
				cfg.setFrequenceInput(44100);
				cfg.setBaudRate(9600);
				cfg.setModelNumber("44.1K 48K 9600");
				if (Common.checkFrequencySupported(44100, 48000))
					syncCfg.add(cfg);
			}
			{
				StructConfigParameters cfg = new StructConfigParameters();
				cfg.setFrequenceOutput(48000);
				cfg.setFrequenceInput(32000);
				cfg.setBaudRate(4800);
				cfg.setModelNumber("48K 32K 4800");
				if (Common.checkFrequencySupported(32000, 48000))
					syncCfg.add(cfg);
			}
			{
				StructConfigParameters cfg = new StructConfigParameters();
				cfg.setFrequenceOutput(48000);
				cfg.setFrequenceInput(24000);
				cfg.setBaudRate(2400);
				cfg.setModelNumber("48K 24K 2400");
				if (Common.checkFrequencySupported(24000, 48000))
					syncCfg.add(cfg);
			}
			{
				StructConfigParameters cfg = new StructConfigParameters();
				cfg.setFrequenceOutput(48000);
				cfg.setFrequenceInput(16000);
				cfg.setBaudRate(2400);
				cfg.setModelNumber("48K 16K 2400");
				if (Common.checkFrequencySupported(16000, 48000))
					syncCfg.add(cfg);
			}
			{
				StructConfigParameters cfg = new StructConfigParameters();
				cfg.setFrequenceOutput(48000);
				cfg.setFrequenceInput(48000);
				cfg.setBaudRate(4800);
				cfg.setVolumeLevelAdjust((short) 2);
				cfg.setModelNumber("48K 48K 4800 vol:-2");
				if (Common.checkFrequencySupported(48000, 48000))
					syncCfg.add(cfg);
			}
			{
				StructConfigParameters cfg = new StructConfigParameters();
				cfg.setFrequenceOutput(48000);
				cfg.setFrequenceInput(48000);
				cfg.setBaudRate(4800);
				cfg.setShuttleChannel((byte) 0);
				cfg.setModelNumber("48K 48K 4800 output:n");
				if (Common.checkFrequencySupported(48000, 48000))
					syncCfg.add(cfg);
			}
			{
				StructConfigParameters cfg = new StructConfigParameters();
				cfg.setFrequenceOutput(48000);
				cfg.setFrequenceInput(11025);
				cfg.setBaudRate(2400);
				cfg.setUseVoiceRecognition((short) 1);
				cfg.setModelNumber("48K 11K 2400");
				if (Common.checkFrequencySupported(11025, 48000))
					syncCfg.add(cfg);
			}
		}

		// if connected, disconnect first
		if (this.reader.getState_isConnected()) {
			this.reader.cxn_setDisconnected();
		}

		// start CFG auto-detection
		startTask(new AutoConfigTask(this, this.reader, connectWithCommand, syncCfg,taskExport),RUNING_TASK.TASK_AUTO_CONFIG);

		return TaskStartRet.SUCCESS;
	}

	// checks the given conditions in order and returns the first one that
	// fails, or SUCCESS if all pass
	private TaskStartRet checkPreconditions(TaskStartRet... conditions) {
		// Conditions are checked in the order given. Each caller lists NO_READER first, so the
		// later cases can read reader without a null check. Passing SUCCESS as a condition throws
		// IllegalArgumentException.
		for (TaskStartRet condition : conditions) {
			switch (condition) {
			case NO_READER:
				if (false == (this.reader != null && reader.getState_isAttached())) {
					UMLog.w("SDK::TaskManager",
							"Task not started: Reader not attached");
					return condition;
				}
				break;
			case SDK_BUSY:
				if (this.currentTask != null) {
					UMLog.w("SDK::TaskManager", "Task not started: SDK busy");
					return condition;
				}
				break;
			case NO_CONFIG:
				if (null == this.reader.getIntern_StructConfigParameters()) {
					UMLog.w("SDK::TaskManager",
							"Task not started: SDK config not loaded");
					return condition;
				}
				break;
			case NOT_CONNECTED:
				if (false == this.reader.getState_isConnected()) {
					UMLog.w("SDK::TaskManager",
							"Task not started: SDK connection state is disconnected");
					return condition;
				}
				break;
			case NOT_SUPPORTED:
				if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
					UMLog.w("SDK::TaskManager",
							"Task not started: SDK connection state is disconnected");
					return condition;
				}
				break;
			case SUCCESS:
				throw new IllegalArgumentException();
			default:
				break;
			}
		}

		return TaskStartRet.SUCCESS;
	}

	// start the thread of currentTask
	private void startTask(Task currentTask, RUNING_TASK runningTask) {
		// The fields are set before the thread starts, so the busy state is visible as soon as
		// this returns. Busy checking itself is left to the callers.
		this.currentTask = currentTask;
		this.runningTask = runningTask;

		this.taskThread = new Thread(this.currentTask);
		this.taskThread.setName("UMTask_" + this.currentTask.getType()
				.toString());
		this.taskThread.start();
	}

	public void task_stop() {
		UMLog.i("===task_stop=====", "====  1 ====");
		// With no current task, only the global command flag is cleared.
		if (this.currentTask == null) {
			IDT_Device.isCommandRunning = false;
			return;
		}

		UMLog.i("===task_stop=====", "====  2 ====");
		if (this.currentTask != null)
			this.currentTask.cancel();

		UMLog.i("===task_stop=====", "====  3 ====");
		if (this.taskThread != null) {
			// join is retried after an interrupt until the thread is dead, so the state below is
			// reset only once the task has really ended.
			while (this.taskThread != null && this.taskThread.isAlive()) {
				try {
					this.taskThread.join();
				} catch (InterruptedException e) {
					// interrupted
				}
			}
		}

		UMLog.i("===task_stop=====", "====  4 ====");
		this.currentTask = null;
		this.runningTask = RUNING_TASK.NONE_TASK;
		this.taskThread = null;
	}

	// clears the task state on the main thread
	public void task_signalStoppedStatus() {
		// The task is captured now, and the posted reset runs only if that same task is still
		// current. This keeps a later-started task from being wiped.
		final Task stoppedTask = currentTask;
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (currentTask != stoppedTask) {
					return;
				}
				currentTask 	= null;
				runningTask 	= RUNING_TASK.NONE_TASK;
				taskThread 		= null;
			}
		});
	}

	public boolean setWaitingResponseTimeout(int charCode, double timeout) {
		// Only charCode 0 stores a value, accepting 5 to 3600 inclusive; 1 and 2 only range-check,
		// 3 always succeeds, and others fail. Example: (0, 4.0) returns false and leaves 32 in
		// place.
		switch (charCode) {
		case 0:
			if (timeout >= 5.0 && timeout <= 3600.0) {
				this.waitingResponseTimeout = timeout;
				return true;
			}

			return false;
		case 1:
			return (timeout >= 30.0 && timeout <= 60.0);
		case 2:
			return (timeout > 4.0 && timeout <= 10.0);
		case 3:
			return true;
		default:
			return false; // unsupported char
		}// end switch
	}

	/**
	 * Overwritten again by each task_start_connect call, so it affects only a following
	 * auto-config.
	 */
	public void setCfg_connectReaderWithCommand(boolean connectReaderWithCommand) {
		this.connectWithCommand = connectReaderWithCommand;
	}
}
