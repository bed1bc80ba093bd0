/*
 * Runs card-reader work as background tasks and returns a TaskStartRet code for each start
 * request. Each asynchronous task_start_* method first calls task_checkStatusAndWarn with its own
 * list of preconditions, then task_setAndStart registers the task in _state_task, records its
 * RUNING_TASK kind and runs it on a new thread. That shared state is cleared either by task_stop,
 * which cancels and joins the thread, or by task_signalStoppedStatus, which clears it later on the
 * main looper. The synchronous command and receive methods do their reads on the caller's thread
 * and never register a task; task_start_receive_synchro can also join multi-frame A2 responses
 * into one buffer. Timeout and connect-mode settings kept here are handed to tasks only when those
 * tasks are built.
 */
package com.zallatia.device.audiojack.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.IDT_Device.TaskExport;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.config.UmXmlParser;
import com.zallatia.device.audiojack.config.UmXmlParser.UMXmlParseResult;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool.FMStruct;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;
import com.zallatia.device.usb.IDTechUsbHid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskManager {

    private final Context _context;
    private final OnReceiverListener _umrMsg;
    private ReaderCommunication _readerCommunication;

    /**
     * Kind of the registered task, turned into a numeric code by getRuningTaskCode; it is reset to
     * NONE_TASK wherever _state_task is cleared.
     */
    private volatile RUNING_TASK runingTask;
    /**
     * A non-null value is what the SDK_BUSY check treats as busy, so it must be cleared once the
     * task ends or every later busy-checked start is refused.
     */
    private volatile Task _state_task;		// The task instance which is running currently
    private volatile Task waitingTask = null;
    /**
     * Thread running _state_task; task_stop joins it before clearing state.
     */
    private volatile Thread _state_task_thread;

    // private config variables
    private double _cfg_waitingMSRResponseTimeout;
    /**
     * Only setWaitingResponseTimeout type 1 changes this, and it accepts only 30 to 60 seconds.
     */
    private double _cfg_waitingPINResponseTimeout = 30.0;
    private double _cfg_waitingAPDUResponseTimeout = 5.0;
    private double _cfg_waitingEMVResponseTimeout = 30.0;

    /**
     * Passed to ConnectTask and AutoConfigTask at construction. task_start_connect overwrites it
     * by reader type, so a value from setCfg_connectReaderWithCommand only reaches an auto-config
     * started before the next connect.
     */
    private boolean _cfg_connectReaderWithCommand;

    private static final String TAG = "SDK::TaskManager";

  
    /**
     * Default MSR response timeout in seconds, restored by the constructor and by release().
     */
    private final double defaultTimeoutSec = 32;

    private TaskExport _taskExport;

    /**
     * Returns null while no task is registered.
     */
    public TaskType getState_getRunningTask() {
        return (_state_task != null) ? _state_task.getType() : null;
    }

    /**
     * No ReaderCommunication is set here; setReaderXommunication must be called before any
     * task_start_* method, because the status checks dereference it.
     */
    public TaskManager(OnReceiverListener umrMsg, Context context, TaskExport taskExport) {
        _umrMsg = umrMsg;
        _context = context;
        _readerCommunication = null;
        _state_task = null;
        waitingTask = null;
        _state_task_thread = null;
        _taskExport = taskExport;
        runingTask = RUNING_TASK.NONE_TASK;

        _cfg_waitingMSRResponseTimeout = defaultTimeoutSec;
        _cfg_connectReaderWithCommand = true;
    }

    public void setReaderXommunication(ReaderCommunication readerCommunication) {
        this._readerCommunication = readerCommunication;
    }

    public ReaderCommunication getReaderXommunication() {
        return _readerCommunication;
    }

    /**
     * Clears task state and restores the MSR timeout and connect mode, but does not cancel or join
     * a running task thread; task_stop does that. The PIN, APDU and EMV timeouts keep their
     * values.
     */
    public void release() {
        _state_task = null;
        waitingTask = null;
        runingTask = RUNING_TASK.NONE_TASK;
        _state_task_thread = null;

        // private config variables
        _cfg_waitingMSRResponseTimeout = defaultTimeoutSec;
        _cfg_connectReaderWithCommand = true;
    }

    /**
     * Maps the running kind to a number: MSR 5, PIN 6, EMV L2 7, every other kind of task 19, and
     * NONE_TASK 0. For example, a running RKI task gives 19.
     */
    public int getRuningTaskCode() {
        switch (runingTask) {
            case TASK_MSR:
                return 5;
            case TASK_PIN:
                return 6;
            case TASK_EMVL2:
                return 7;
            case TASK_CONNECT:
            case TASK_COMMAND:
            case TASK_AUTO_CONFIG:
            case TASK_POWER:
            case TASK_FW_UPDATE:
            case TASK_RKI:
                return 19;
            default:
                return 0;
        }

    }


    /**
     * Does not require an existing connection, since it tears down any current one and connects
     * again.
     */
    public TaskStartRet task_start_connect() {
        TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
        if (chk != TaskStartRet.SUCCESS) {
            return chk;
        }

        // May be null; the recording restart below is skipped in that case.
        IOManager _ioManager = _readerCommunication.getIntern_IOManager();

        // Close the old connection, if it exists
        if (_readerCommunication.getState_isConnected()) {
            _readerCommunication.cxn_setDisconnected();
        }

        // Start the recording process, if it isn't already running
        if (_ioManager != null && _ioManager.isRecording() == false) {
            _ioManager.stopRecordThread();
            _ioManager.startRecordThread();
            UMLog.i("SDK::TaskManager", "TaskManager -> task_start_connect");
        }

        if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) {
            // A static flag shared across the SDK; nothing here sets it back to false.
            Common.coverAllBaudRate = true;
        }

        // Configuring the connection with the new config parameters
        this._cfg_connectReaderWithCommand = true;
        if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
            this._cfg_connectReaderWithCommand = false;
        }
        task_setAndStart(new ConnectTask(this, _readerCommunication, _cfg_connectReaderWithCommand, _taskExport), RUNING_TASK.TASK_CONNECT);
        // The listener is notified after the thread has started, so the task may already be
        // running when this call is made.
        _umrMsg.msgToConnectDevice();
        return TaskStartRet.SUCCESS;
    }

    public TaskStartRet task_start_swipe() {
        TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
        if (chk != TaskStartRet.SUCCESS) {
            return chk;
        }

        // UniMag and UniMag Pro readers use SwipeUMTask and all other types use SwipeTask; both
        // get the current MSR timeout.
        if ((_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIMAG) || (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIMAG_PRO)) {
            task_setAndStart(new SwipeUMTask(this, _readerCommunication, _cfg_waitingMSRResponseTimeout), RUNING_TASK.TASK_MSR);
        } else {
            task_setAndStart(new SwipeTask(this, _readerCommunication, _cfg_waitingMSRResponseTimeout), RUNING_TASK.TASK_MSR);
        }
        return TaskStartRet.SUCCESS;
    }


    /**
     * Preconditions are checked only for UniPay readers. For any other type the task starts with
     * no checks at all, overwriting _state_task even if another task is registered.
     */
    public TaskStartRet task_start_rki(OnReceiverListener _callback, IDTechUsbHid _usb) {
        if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) {
            TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
            if (chk != TaskStartRet.SUCCESS) {
                return chk;
            }
        }

        task_setAndStart(new RemoteKeyInjectionTask(this, _readerCommunication, _callback, _usb, _taskExport), RUNING_TASK.TASK_RKI);
        return TaskStartRet.SUCCESS;
    }


    /**
     * Starts the command asynchronously; commandID is passed through to CommandTask.
     */
    public TaskStartRet task_start_command(byte[] command, int commandID) {
        TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
        if (chk != TaskStartRet.SUCCESS) {
            return chk;
        }

        task_setAndStart(new CommandTask(this, _readerCommunication, command, commandID), RUNING_TASK.TASK_COMMAND);
        return TaskStartRet.SUCCESS;
    }

    /**
     * getResponse runs on the caller's thread. The task is never stored in _state_task, so it does
     * not make the SDK busy or change getRuningTaskCode. SUCCESS only means the checks passed; the
     * reply is whatever getResponse left in respData.
     */
    public TaskStartRet task_start_command_synchro(byte[] command, ResDataStruct respData) {
        TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
        if (chk != TaskStartRet.SUCCESS) {
            return chk;
        }
        UMLog.i("**sendCommand**", (command == null) ? "null" : Common.base16Encode(command));

        CommandSynchroTask cmd = new CommandSynchroTask(this, _readerCommunication, command);
        cmd.getResponse(respData);
        UMLog.i("**getResponse**", "okay");

        return TaskStartRet.SUCCESS;
    }

    /**
     * Same as task_start_command_synchro except that SDK_BUSY is not checked, so it can run while
     * another task, such as a firmware update, is registered.
     */
    public TaskStartRet task_start_command_for_fw(byte[] command, ResDataStruct respData) {
        TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
        if (chk != TaskStartRet.SUCCESS) {
            return chk;
        }

        CommandSynchroTask cmd = new CommandSynchroTask(this, _readerCommunication, command);
        cmd.getResponse(respData);
        UMLog.i("**getResponse**", "okay");
        return TaskStartRet.SUCCESS;
    }

    /**
     * UniPay readers are checked and read through ReceiveSynchroTask using the MSR timeout. UniPay
     * USB readers read straight from the HID buffer with no status checks, and other reader types
     * get NOT_SUPPORTED. When checkMuliAPDU is false, the first read is the result.
     */
    public TaskStartRet task_start_receive_synchro(ResDataStruct respData, boolean checkMuliAPDU, IDT_Device device, boolean isReadRecord, IDTechUsbHid usb) {
        ReceiveSynchroTask cmd = null;
        if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) {
            TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
            if (chk != TaskStartRet.SUCCESS) {
                return chk;
            }

            cmd = new ReceiveSynchroTask(this, _readerCommunication, _cfg_waitingMSRResponseTimeout);
            cmd.getResponse(respData);
        } else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            usb.readBuffer(respData);
        } else {
            return TaskStartRet.NOT_SUPPORTED;
        }
        boolean packetFinished = false;


        // Collects A2 frames until one marked final arrives, then replaces respData.resData with
        // the joined payload.
        if (checkMuliAPDU == true) {
            ArrayList<byte[]> respPacket = new ArrayList<byte[]>();
            int totalLen = 0;
            int countRPDU = 0;

            // The 60-second limit, converted to milliseconds, is counted from this point and not
            // from the first read above.
            long timeLimit = 60; //60s
            timeLimit = timeLimit * 1000;//ms
            long timeBegin = System.currentTimeMillis();

            while (true) {
                // DEVICE_UNIPAY_USB polls for a frame here, once every 100 ms; DEVICE_UNIPAY reads again.
                if (respData.resData == null) {
                    // Checked only while no frame is present, so an empty read ends the wait after
                    // 60 s and the method returns NO_RESPONSE.
                    if ((System.currentTimeMillis() - timeBegin) >= timeLimit) {
                        break;
                    }
                    if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) {
                        cmd.getResponse(respData);
                    } else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        usb.readBuffer(respData);
                    }
                } else if ((respData.resData != null) && (respData.resData.length > 9) && (respData.resData[3] == 0x06) && (respData.resData[4] == (byte) 0xA2)) {
                    UMLog.i("EMV_KERNEL", "New command A2 = " + Common.getHexStringFromBytes(respData.resData));
                    if (respData.resData[5] == 0x00) { //Last packet
                        packetFinished = true;
                        countRPDU = countRPDU + respData.resData[6];

                        // Final-frame payload starts at offset 8 and is 11 bytes shorter than the
                        // frame, with a floor of 0. For example, a 20-byte frame gives 9 bytes,
                        // offsets 8 through 16.
                        int paketLen = Math.max(respData.resData.length - 10 - 1, 0);
                        byte[] packet = new byte[paketLen];
                        System.arraycopy(respData.resData, 8, packet, 0, packet.length);

                        // Starting size for the rewritten records; ensureCapacity grows it
                        // whenever a record would not fit.
                        byte[] temp = new byte[1000];
                        int tempSize = 0;
                        // The payload holds records, each a 2-byte little-endian length followed
                        // by data. The loop stops when fewer than 2 bytes remain or a length runs
                        // past the payload end. After x moves past a record, the for-loop
                        // increment adds one more, so the next length is read one byte after the
                        // record's data.
                        for (int x = 0; x < paketLen; x++) {
                            if (x + 2 > paketLen) {
                                break;
                            }
                            // Little-endian: bytes 05 01 give 5 + 1*256 = 261.
                            int len = (packet[x] & 0xFF) + (packet[x + 1] & 0xFF) * 256;
                            if (len > paketLen - (x + 2)) {
                                break;
                            }
                            temp = ensureCapacity(temp, tempSize + 3);
                            // Each record is rewritten as length+1 (low byte first), then a 0x00
                            // byte, then the data, so the new length covers the added zero. For
                            // example, 03 00 AA BB CC becomes 04 00 00 AA BB CC.
                            temp[tempSize++] = (byte) ((len + 1) & 0xFF);
                            temp[tempSize++] = (byte) (((len + 1) >> 8) & 0xFF);
                            temp[tempSize++] = 0x00;
                            x = x + 2;
                            // In read-record mode, device.parseR_APDU converts the record data.
                            // The two length bytes just written, at tempSize-3 and tempSize-2, are
                            // then overwritten with the converted length plus 1.
                            if (isReadRecord) {
                                byte[] updatedPacket = new byte[len];
                                System.arraycopy(packet, x, updatedPacket, 0, len);
                                UMLog.i("EMV_KERNEL", "Updated Packet 00 = " + Common.getHexStringFromBytes(updatedPacket));
                                byte[] newPacket = device.parseR_APDU(updatedPacket);
                                UMLog.i("EMV_KERNEL", "New Packet 00 = " + Common.getHexStringFromBytes(newPacket));
                                int newlen = newPacket.length;
                                temp[tempSize - 3] = (byte) ((newlen + 1) & 0xFF);
                                temp[tempSize - 2] = (byte) (((newlen + 1) >> 8) & 0xFF);

                                temp = ensureCapacity(temp, tempSize + newlen);
                                System.arraycopy(newPacket, 0, temp, tempSize, newlen);
                                tempSize = tempSize + newlen;
                            } else {
                                temp = ensureCapacity(temp, tempSize + len);
                                System.arraycopy(packet, x, temp, tempSize, len);
                                tempSize = tempSize + len;
                            }
                            x = x + len;
                        }
                        // Trims the rewritten records to their real size before they are stored.
                        paketLen = tempSize;
                        packet = new byte[paketLen];
                        System.arraycopy(temp, 0, packet, 0, paketLen);

                        totalLen = totalLen + paketLen;
                        UMLog.i("EMV_KERNEL", "Modified Packet 00 = " + Common.getHexStringFromBytes(packet));
                        respPacket.add(packet);
                        // A final frame ends the loop with packetFinished set, which leads to the
                        // assembly below.
                        break;
                    } else if (respData.resData[5] == 0x01) {
                        // Byte 6 of this frame is added to the same total as in the final branch.
                        countRPDU = countRPDU + respData.resData[6];

                        // Continuation-frame payload starts at offset 7 and is 10 bytes shorter
                        // than the frame; a 20-byte frame gives 10 bytes, offsets 7 through 16.
                        // The records are rewritten exactly as in the final-frame branch.
                        int paketLen = respData.resData.length - 10;

                        byte[] packet = new byte[paketLen];
                        System.arraycopy(respData.resData, 7, packet, 0, packet.length);

                        byte[] temp = new byte[1000];
                        int tempSize = 0;
                        for (int x = 0; x < paketLen; x++) {
                            if (x + 2 > paketLen) {
                                break;
                            }
                            int len = (packet[x] & 0xFF) + (packet[x + 1] & 0xFF) * 256;
                            if (len > paketLen - (x + 2)) {
                                break;
                            }
                            temp = ensureCapacity(temp, tempSize + 3);
                            temp[tempSize++] = (byte) ((len + 1) & 0xFF);
                            temp[tempSize++] = (byte) (((len + 1) >> 8) & 0xFF);
                            temp[tempSize++] = 0x00;
                            x = x + 2;
                            if (isReadRecord) {
                                byte[] updatedPacket = new byte[len];
                                System.arraycopy(packet, x, updatedPacket, 0, len);

                                UMLog.i("EMV_KERNEL", "Updated Packet 01 = " + Common.getHexStringFromBytes(updatedPacket));
                                byte[] newPacket = device.parseR_APDU(updatedPacket);
                                UMLog.i("EMV_KERNEL", "New Packet 01 = " + Common.getHexStringFromBytes(newPacket));
                                int newlen = newPacket.length;
                                temp[tempSize - 3] = (byte) ((newlen + 1) & 0xFF);
                                temp[tempSize - 2] = (byte) (((newlen + 1) >> 8) & 0xFF);

                                temp = ensureCapacity(temp, tempSize + newlen);
                                System.arraycopy(newPacket, 0, temp, tempSize, newlen);
                                tempSize = tempSize + newlen;
                            } else {
                                temp = ensureCapacity(temp, tempSize + len);
                                System.arraycopy(packet, x, temp, tempSize, len);
                                tempSize = tempSize + len;
                            }
                            x = x + len;
                        }
                        paketLen = tempSize;
                        packet = new byte[paketLen];
                        System.arraycopy(temp, 0, packet, 0, paketLen);

                        totalLen = totalLen + paketLen;

                        respPacket.add(packet);

                        // The 60-second limit is checked after a continuation frame and while no
                        // frame has arrived. Leaving here without a final frame returns NO_RESPONSE.
                        if ((System.currentTimeMillis() - timeBegin) >= timeLimit) {
                            break;
                        }

                        // Reads the next frame into respData, which replaces the frame just
                        // handled; the loop then classifies it again.
                        if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY) {
                            cmd.getResponse(respData);
                        } else if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            usb.readBuffer(respData);
                        }

                    } else {
                        // Unknown frame kind: no further frame is read, so stop here.
                        break;
                    }


                } else {
                    // Not an A2 frame: no further frame is read, so stop here.
                    break;
                }
                if (packetFinished == false) {
                    continue;
                } else {
                    break;
                }
            }
            // Output is one count byte followed by every rewritten record, in the order the frames
            // arrived. For example, frames with byte 6 equal to 2 and then 1 give a leading byte
            // of 3.
            if (packetFinished) {
                byte[] packetData = new byte[totalLen + 1];
                packetData[0] = (byte) countRPDU;
                int sum = 1;
                for (int i = 0; i < respPacket.size(); i++) {
                    byte[] temp = respPacket.get(i);

                    System.arraycopy(temp, 0, packetData, sum, temp.length);
                    sum = sum + temp.length;
                }
                respData.resData = packetData;
                respPacket.clear();
                respPacket.trimToSize();
                respPacket = null;
            } else {
                // Reached when the loop stops without a final frame, either from the timeout or
                // from a non-A2 or unknown frame. respData then still holds the last raw frame
                // read.
                return TaskStartRet.NO_RESPONSE;
            }

        }

        // When checkMuliAPDU is false this is returned whatever the single read produced,
        // including no data.
        return TaskStartRet.SUCCESS;
    }

    /**
     * Connection is not required here, and the task is recorded as TASK_COMMAND, so
     * getRuningTaskCode reports 19 for it.
     */
    public TaskStartRet task_start_fwGetChallenge(FirmwareUpdateToolMsg umtMsg) {
        TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
        if (chk != TaskStartRet.SUCCESS) {
            return chk;
        }

        task_setAndStart(new FwGetChallengeTask(this, _readerCommunication, umtMsg), RUNING_TASK.TASK_COMMAND);
        return TaskStartRet.SUCCESS;
    }

    public TaskStartRet task_start_fwUpdate(FirmwareUpdateToolMsg umtMsg, FMStruct fmFile) {
        TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
        if (chk != TaskStartRet.SUCCESS) {
            return chk;
        }

        // This overload gets the reader configuration from _taskExport along with the firmware
        // file structure.
        task_setAndStart(new FwUpdateTaskUniPay(this, _readerCommunication, _taskExport.getConfig(), umtMsg, fmFile), RUNING_TASK.TASK_FW_UPDATE);
        return TaskStartRet.SUCCESS;
    }


    public TaskStartRet task_start_fwUpdate(FirmwareUpdateToolMsg umtMsg, boolean isEncryptedUpdate, byte[] binFile, byte[] challengeResponse) {
        TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
        if (chk != TaskStartRet.SUCCESS) {
            return chk;
        }

        // This overload passes the raw binary, the encryption flag and a challenge response
        // instead of a file structure.
        task_setAndStart(new FwUpdateTask(this, _readerCommunication, umtMsg, isEncryptedUpdate, binFile, challengeResponse), RUNING_TASK.TASK_FW_UPDATE);
        return TaskStartRet.SUCCESS;
    }


    public TaskStartRet task_start_autoConfig(String strXMLFilename) {
        List<StructConfigParameters> templates = null;
        // NOT_SUPPORTED here refuses UniPay USB readers. No config is required, since this task is
        // what searches for one.
        TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NOT_SUPPORTED);
        if (chk != TaskStartRet.SUCCESS) {
            return chk;
        }

        if (strXMLFilename != null) {
            // If the file is missing or fails to parse, only a warning is logged; templates stays
            // null and the task below is still started with null.
            UMXmlParseResult parseResult = UmXmlParser.parseFile(strXMLFilename, null, null, true);
            if (parseResult.fileExists) {
                if (parseResult.templates != null) {
                    templates = parseResult.templates;
                } else {
                    UMLog.w(TAG, "AutoConfig: templates not loaded: file parsing failed");
                }
            } else {
                UMLog.w(TAG, "AutoConfig: templates not loaded: cannot open file");
            }
        } else {
            // Built-in candidate list used when no XML file is given. Each entry is added only if
            // Common.checkFrequencySupported accepts its input and output rates, and the list
            // keeps the order they appear here.
            templates = new ArrayList<StructConfigParameters>();

            StructConfigParameters structTemp;

            //48  48K Audio Sampling Rate
            structTemp = new StructConfigParameters();
            structTemp.setFrequenceOutput(48000);
            structTemp.setFrequenceInput(48000);
            structTemp.setBaudRate(9600);
            // Only some entries set an extra field (volume adjust here, volume 2, shuttle channel
            // 0, or voice recognition); the other fields keep StructConfigParameters defaults.
            structTemp.setVolumeLevelAdjust((short) 1);
            structTemp.setModelNumber("48K 48K 9600");
            if (Common.checkFrequencySupported(48000, 48000)) {
                templates.add(structTemp);
            }

            structTemp = new StructConfigParameters();
            structTemp.setFrequenceOutput(48000);
            structTemp.setFrequenceInput(48000);
            structTemp.setBaudRate(4800);
            structTemp.setModelNumber("48K 48K 4800");
            if (Common.checkFrequencySupported(48000, 48000)) {
                templates.add(structTemp);
            }

            //44.1  48K Audio Sampling Rate
            structTemp = new StructConfigParameters();
            structTemp.setFrequenceOutput(48000);
            structTemp.setFrequenceInput(44100);
            structTemp.setBaudRate(9600);
            structTemp.setModelNumber("44.1K 48K 9600");
            if (Common.checkFrequencySupported(44100, 48000)) {
                templates.add(structTemp);
            }

            //32  48K Audio Sampling Rate
            structTemp = new StructConfigParameters();
            structTemp.setFrequenceOutput(48000);
            structTemp.setFrequenceInput(32000);
            structTemp.setBaudRate(4800);
            structTemp.setModelNumber("48K 32K 4800");
            if (Common.checkFrequencySupported(32000, 48000)) {
                templates.add(structTemp);
            }

            //24  48K Audio Sampling Rate
            structTemp = new StructConfigParameters();
            structTemp.setFrequenceOutput(48000);
            structTemp.setFrequenceInput(24000);
            structTemp.setBaudRate(2400);
            structTemp.setModelNumber("48K 24K 2400");
            if (Common.checkFrequencySupported(24000, 48000)) {
                templates.add(structTemp);
            }

            //16  48K Audio Sampling Rate
            structTemp = new StructConfigParameters();
            structTemp.setFrequenceOutput(48000);
            structTemp.setFrequenceInput(16000);
            structTemp.setBaudRate(2400);
            structTemp.setModelNumber("48K 16K 2400");
            if (Common.checkFrequencySupported(16000, 48000)) {
                templates.add(structTemp);
            }


            //48  48K Audio Sampling Rate
            structTemp = new StructConfigParameters();
            structTemp.setFrequenceOutput(48000);
            structTemp.setFrequenceInput(48000);
            structTemp.setBaudRate(4800);
            structTemp.setVolumeLevelAdjust((short) 0x02);
            structTemp.setModelNumber("48K 48K 4800 vol:-2");
            if (Common.checkFrequencySupported(48000, 48000)) {
                templates.add(structTemp);
            }

            //48  48K Audio Sampling Rate
            structTemp = new StructConfigParameters();
            structTemp.setFrequenceOutput(48000);
            structTemp.setFrequenceInput(48000);
            structTemp.setBaudRate(4800);
            structTemp.setShuttleChannel((byte) 0x00);
            structTemp.setModelNumber("48K 48K 4800 output:n");
            if (Common.checkFrequencySupported(48000, 48000)) {
                templates.add(structTemp);
            }

            //11  48K Audio Sampling Rate
            structTemp = new StructConfigParameters();
            structTemp.setFrequenceOutput(48000);
            structTemp.setFrequenceInput(11025);
            structTemp.setBaudRate(2400);
            structTemp.setUseVoiceRecognition((short) 1);
            structTemp.setModelNumber("48K 11K 2400");
            if (Common.checkFrequencySupported(11025, 48000)) {
                templates.add(structTemp);
            }
        }

        // Any existing connection is dropped before the auto-config task starts.
        if (_readerCommunication.getState_isConnected()) {
            _readerCommunication.cxn_setDisconnected();
        }
        task_setAndStart(new AutoConfigTask(this, _readerCommunication, _cfg_connectReaderWithCommand, templates, this._taskExport), RUNING_TASK.TASK_AUTO_CONFIG);
        return TaskStartRet.SUCCESS;
    }

    /**
     * Result of a start request: SUCCESS, or the first precondition that failed. NO_RESPONSE is
     * returned only by task_start_receive_synchro.
     */
    public enum TaskStartRet {
        SUCCESS, NO_READER, SDK_BUSY, NO_CONFIG, NOT_CONNECTED, NOT_SUPPORTED, NO_RESPONSE
    }

    /**
     * Returned by Task.getType and used in the worker thread's name.
     */
    public enum TaskType {
        Connect, Swipe, Command, FwUpdate, RemoteKeyInjection, AutoConfig, EMVL2
    }

    /**
     * Kind of the registered task, converted to a numeric code by getRuningTaskCode.
     */
    public enum RUNING_TASK {
        NONE_TASK, TASK_MSR, TASK_PIN, TASK_EMVL2, TASK_CONNECT, TASK_COMMAND, TASK_AUTO_CONFIG, TASK_POWER, TASK_FW_UPDATE, TASK_RKI
    }

    /**
     * Runs the checks in the order given and returns the first one that fails. For example, with a
     * detached reader, (NO_READER, SDK_BUSY) returns NO_READER even while busy. Passing SUCCESS as
     * a check throws IllegalArgumentException.
     */
    private TaskStartRet task_checkStatusAndWarn(TaskStartRet... thingsToCheck) {
        for (TaskStartRet thing : thingsToCheck) {
            switch (thing) {
                case SUCCESS:
                    // This isn't a real "error case"
                    throw new IllegalArgumentException();
                case NO_READER:
                    if (!_readerCommunication.getState_isAttached()) {
                        UMLog.w(TAG, "Task not started: Reader not attached");
                        return thing;
                    }
                    break;
                case SDK_BUSY:
                    if (_state_task != null) {
                        UMLog.w(TAG, "Task not started: SDK busy");
                        return thing;
                    }
                    break;
                case NO_CONFIG:
                    if (_readerCommunication.getIntern_StructConfigParameters() == null) {
                        UMLog.w(TAG, "Task not started: SDK config not loaded");
                        return thing;
                    }
                    break;
                case NOT_CONNECTED:
                    if (!_readerCommunication.getState_isConnected()) {
                        UMLog.w(TAG, "Task not started: SDK connection state is disconnected");
                        return thing;
                    }
                    break;
                case NOT_SUPPORTED:
                    // For this check, NOT_SUPPORTED means the reader type is UniPay USB.
                    if (_taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_USB) {
                        UMLog.w(TAG, "Task not started: SDK connection state is disconnected");
                        return thing;
                    }
                    break;
            }
        }
        return TaskStartRet.SUCCESS;
    }

    /**
     * Returns buf unchanged if it already fits; otherwise it copies to the larger of needed and
     * twice the current length. For example, a 1000-byte buffer needing 1003 grows to 2000, and
     * one needing 2500 grows to 2500.
     */
    private static byte[] ensureCapacity(byte[] buf, int needed) {
        if (needed <= buf.length) {
            return buf;
        }
        return Arrays.copyOf(buf, Math.max(needed, buf.length * 2));
    }

    /**
     * State is stored before the thread starts, so a start request arriving meanwhile already sees
     * the SDK as busy. The thread is named "UMTask_" plus the task's TaskType name.
     */
    private void task_setAndStart(Task nt, RUNING_TASK _runingTask) {
        _state_task = nt;
        runingTask = _runingTask;

        _state_task_thread = new Thread(nt);
        _state_task_thread.setName("UMTask_" + _state_task.getType().toString());
        _state_task_thread.start();
    }

    /**
     * Does nothing when idle. Otherwise it cancels the task and blocks until its thread ends,
     * ignoring interrupts and joining again, and only then clears state. Calling it from the
     * task's own thread would therefore never return.
     */
    public void task_stop() {
        UMLog.i("===task_stop=====", "====  1 ====");
        if (_state_task == null) return;
        UMLog.i("===task_stop=====", "====  2 ====");
        // Cancel the task, so the thread closes
        if (_state_task != null) {
            _state_task.cancel();
        }
        UMLog.i("===task_stop=====", "====  3 ====");
        // Wait for the thread to close
        if (_state_task_thread != null) {
            while (_state_task_thread.isAlive()) {
                try {
                    _state_task_thread.join();
                } catch (InterruptedException e) {
                }
            }
        }
        UMLog.i("===task_stop=====", "====  4 ====");

        // Clean up
        _state_task = null;
        runingTask = RUNING_TASK.NONE_TASK;
        _state_task_thread = null;
    }

    /**
     * Captures the task registered now and clears state later on the Android main looper. The
     * identity check keeps a task started in between from being wiped out.
     */
    public void task_signalStoppedStatus() {
        final Task stoppedTask = _state_task;
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                if (_state_task != stoppedTask) {
                    return;
                }
                // Clean up
                _state_task = null;
                runingTask = RUNING_TASK.NONE_TASK;
                _state_task_thread = null;
            }
        });
    }

    /**
     * Type 0 sets the MSR timeout (5 to 3600 s), type 1 PIN (30 to 60 s), type 2 APDU (above 4 up
     * to 10 s), and type 3 EMV with no range check. Out-of-range values and unknown types return
     * false and leave the old value; for example, (2, 4.0) is rejected.
     */
    public boolean setWaitingResponseTimeout(int type, double seconds) {
        switch (type) {
            case 0:
                if ((seconds >= 5.0) && (seconds <= 60 * 60)) {
                    _cfg_waitingMSRResponseTimeout = seconds;
                    return true;
                }
                break;
            case 1:
                if ((seconds >= 30.0) && (seconds <= 60.0)) {
                    _cfg_waitingPINResponseTimeout = seconds;
                    return true;
                }
                break;
            case 2:
                if ((seconds > 4.0) && (seconds <= 10.0)) {
                    _cfg_waitingAPDUResponseTimeout = seconds;
                    return true;
                }
                break;
            case 3:
                _cfg_waitingEMVResponseTimeout = seconds;
                return true;
        }
        return false;
    }

    
    /**
     * A value set here is used by task_start_autoConfig, but task_start_connect replaces it
     * according to the reader type.
     */
    public void setCfg_connectReaderWithCommand(boolean connectReaderWithCommand) {
        _cfg_connectReaderWithCommand = connectReaderWithCommand;
    }
    
}
