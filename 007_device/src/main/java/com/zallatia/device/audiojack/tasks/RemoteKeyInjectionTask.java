/*
 * Runs a remote key injection session for one reader. It queries the reader for identifying data,
 * then relays data between the reader and a remote server until the server reports success or a
 * step fails. taskMain does all reader and network I/O synchronously and returns a Runnable; when
 * run, that Runnable clears IDT_Device.isCommandRunning and calls listener.msgRKICompleted or
 * listener.timeout with a code that depends on the stage. Identification fills serialNumber and
 * firmwareVersion and may set a newProtocol flag, and the exchange phase reads them to pick one of
 * five dialogues by reader type. sendRkiCommand routes raw commands to the matching transport,
 * unwrapFrame strips framing from server commands, and fetchJson does the GET-and-parse step of
 * the JSON dialogue.
 */
package com.zallatia.device.audiojack.tasks;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.usb.IDTechUsbHid;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is built for one transport. There is one constructor per reader class, and only
 * the matching field among usbReader, bluetoothReader and rs232Reader is set; the other two stay
 * null. taskMain and sendRkiCommand choose the reader object from taskExport.getReaderType(), so
 * the reader type must agree with the constructor that was used. If a type maps to a reader field
 * that is still null, the device call throws a NullPointerException.
 */
public class RemoteKeyInjectionTask extends Task {

    /**
     * Base URL for the JSON dialogue. taskMain appends path segments to it directly, such as the
     * authorize segment followed by the serial number and firmware value, so the text must end
     * with a slash. The field is public, static and mutable, so assigning it changes the endpoint
     * for every later task in the process, not only for this instance.
     */
    public static String RKI_URL = "https://rki.vendor.example:8443/RKS_WebService/rest/rki/";
    /**
     * Endpoint used only by the reader type whose identification branch checks IDT_Device._isK4
     * (called the SRKI type below). Its lowercased text is searched for "test" or "demo". A match
     * sends that type through the dialogue that uses the platform's default TLS trust. Otherwise
     * the type uses the variant that trusts only a bundled key store.
     */
    public static String SRKI_URL = "https://symtest.vendor.example:8731/api/srki/process";
    /**
     * Endpoint for the revision-check dialogue, the sendRkiCommand dialogue, the 0x92 dialogue
     * and, for types other than the SRKI type, the certificate dialogue. The 0x92 branch
     * overwrites this static field with another endpoint when it still holds its initial text.
     * From then on, every later dialogue in the process that reads it posts to the new endpoint.
     */
    public static String LSRKI_URL = "https://sym.vendor.example/api/lrki/process";

    /**
     * Holds the device-specific part of the first request. Depending on the branch, that is ASCII
     * version text, the hex of a whole reply, a hex certificate, or two hex certificates joined by
     * ';'. It stays null when the identification branch sets only the serial number.
     */
    private String firmwareVersion = null;
    /**
     * Added to every request after the round tag, or used as a URL path segment in the JSON
     * dialogue. Depending on the branch it is ASCII text, Common.byteToString output, or the hex
     * of a whole reply, so its format must match what the matching server dialogue expects.
     */
    private String serialNumber = null;

    private IDTechUsbHid usbReader;
    private IDTechBluetoothLE bluetoothReader;
    private IDTechRS232 rs232Reader;
    /**
     * Receives the outcome only through the Runnable that taskMain returns. No listener method is
     * called while the reader and server exchanges run.
     */
    private OnReceiverListener listener;
    /**
     * Supplies the reader type that drives every branch in taskMain and sendRkiCommand. The type
     * is queried again at each decision rather than cached, so it must not change while the task
     * runs.
     */
    private IDT_Device.TaskExport taskExport;

    /**
     * USB constructor. It serves every reader type whose commands the branches send through
     * usbReader, including all of the JSON-dialogue types that use a reader object, except the one
     * mapped to bluetoothReader.
     */
    protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication comm, OnReceiverListener listener, IDTechUsbHid reader, IDT_Device.TaskExport taskExport) {
        super(taskManager, comm);
        this.listener = listener;
        this.usbReader = reader;
        this.taskExport = taskExport;
    }

    /**
     * Serial-port constructor. Only the reader type that the three-transport branch maps to
     * rs232Reader uses this field, both during identification and in sendRkiCommand.
     */
    protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication comm, OnReceiverListener listener, IDTechRS232 reader, IDT_Device.TaskExport taskExport) {
        super(taskManager, comm);
        this.listener = listener;
        this.rs232Reader = reader;
        this.taskExport = taskExport;
    }

    /**
     * Bluetooth constructor. Three reader types are mapped to bluetoothReader: one in the
     * three-transport branch, one in the version-pair branch and one in the 0x92 branch.
     */
    protected RemoteKeyInjectionTask(TaskManager taskManager, ReaderCommunication comm, OnReceiverListener listener, IDTechBluetoothLE reader, IDT_Device.TaskExport taskExport) {
        super(taskManager, comm);
        this.listener = listener;
        this.bluetoothReader = reader;
        this.taskExport = taskExport;
    }

    /**
     * Tells TaskManager which kind of task this is, so it can dispatch and track it.
     */
    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.RemoteKeyInjection;
    }

    /**
     * Works in two phases. Identification is an if/else chain on reader type: each branch queries
     * the reader, checks reply length and status byte, and returns a failure Runnable at the first
     * bad reply. The exchange phase runs inside a try that catches JSONException and chooses one
     * of five dialogues; each dialogue ends by returning its own Runnable. The final Runnable at
     * the bottom reports 257 and is reached only after an exception has been caught.
     */
    @Override
    protected Runnable taskMain() {
        // set when the reader supports the newer RKI protocol
        boolean newProtocol = false;

        // For this type, identification goes through TaskManager rather than a reader object. Each
        // query is wrapped with Common.makeCommand and sent with task_start_command_for_fw, and
        // the reply is written into the matching ResDataStruct.
        if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
            ResDataStruct firmwareRes = new ResDataStruct();
            ResDataStruct serialRes = new ResDataStruct();

            // Both commands are issued before either result is checked, so the second query runs
            // even when the first one failed to start.
            TaskManager.TaskStartRet ret1 = _taskManager.task_start_command_for_fw(Common.makeCommand("7831", 200), firmwareRes);
            TaskManager.TaskStartRet ret2 = _taskManager.task_start_command_for_fw(Common.makeCommand("784602", 200), serialRes);

            // Fails with 258 if either start result is not SUCCESS or the second reply is shorter
            // than 10 bytes. The length of the first reply is not checked at this point.
            if ((ret1 != TaskManager.TaskStartRet.SUCCESS) || (ret2 != TaskManager.TaskStartRet.SUCCESS) || (serialRes.resData.length < 10)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // Byte 3 of each reply is read as the status. Any value other than 0x06 is logged as a
            // NAK and reported with 258, the same code as a missing reply.
            if ((firmwareRes.resData[3] != 0x06) || (serialRes.resData[3] != 0x06)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }


            // success
            UMLog.i(TAG, "Fw version, SN received successfully");

            // Both fields keep the hex of the entire reply, framing bytes included. This type
            // later reaches the JSON dialogue, which puts both strings directly into the authorize
            // URL path.
            this.firmwareVersion = Common.getHexStringFromBytes(firmwareRes.resData);
            this.serialNumber = Common.getHexStringFromBytes(serialRes.resData);

        }
        else if(taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            // For these two types, only the serial number is requested, using the 0x12-01 command
            // through TaskManager. firmwareVersion stays null, which is harmless here because
            // their exchange dialogue, the sendRkiCommand branch, never sends it.
            ResDataStruct serialRes = new ResDataStruct();

            TaskManager.TaskStartRet ret = _taskManager.task_start_command_for_fw(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[]{}), serialRes);

            if ((ret != TaskManager.TaskStartRet.SUCCESS) || (serialRes.resData.length < 10)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // Replies to grsiP2Command frames carry their status at byte 11, and only 0x00 counts
            // as accepted. The same offset is checked in every branch that uses grsiP2Command.
            if ((serialRes.resData[11] != 0x00)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }


            // success
            this.serialNumber = Common.getAsciiFromByte(Arrays.copyOfRange(serialRes.resData, 14, 24));
            // The serial number just set is the ten bytes at offsets 14 through 23 of the reply,
            // decoded as ASCII. copyOfRange pads with zeros if the reply ends before offset 24.
            UMLog.i(TAG, "SN received successfully: " + this.serialNumber);

        }
        else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
        {
            // Three-transport branch. The type mapped to bluetoothReader and the type mapped to
            // rs232Reader use those objects, and every other type here uses usbReader. The
            // variable names do not match their contents: firmwareRes receives the 0x12-01 reply,
            // which holds the serial number and status byte, and serialRes receives the 0x29-00
            // reply, whose text becomes the version.
            byte[] serialRes = null;
            byte[] firmwareRes = null;

            if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                firmwareRes = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[]{})), 2);
                serialRes = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[]{})), 2);
            } else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                firmwareRes = rs232Reader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[]{})), 2);
                serialRes = rs232Reader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[]{})), 2);
            } else {
                firmwareRes = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[]{})), 2);
                serialRes = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[]{})), 2);
            }

            // Only the 0x12-01 reply is required. A null reply or one shorter than 10 bytes fails
            // with 258, and a non-zero byte 11 fails as a NAK with 258.
            if ((firmwareRes == null) || (firmwareRes.length < 10)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            if ((firmwareRes[11] != 0x00)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // The 0x29-00 reply is optional. If it is null or 19 bytes or shorter, firmwareVersion
            // stays null and newProtocol stays false. Otherwise the whole reply, framing included,
            // is decoded as ASCII, and a plain substring search decides the flag. Text containing
            // "v1.12", for example, also matches "v1.1".
            if ((serialRes != null) && (serialRes.length > 19)) {
                this.firmwareVersion = Common.getAsciiFromByte(serialRes);

                if (this.firmwareVersion.contains("v1.1")) {
                    newProtocol = true;
                }
            }

            // This reader type always uses the older sendRkiCommand dialogue, whatever its version
            // text says. The override runs after the version check, so the order of the two steps
            // matters.
            if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
                newProtocol = false;
            }

            // The ASCII serial number comes from offsets 14 to 23 of the 0x12-01 reply. That reply
            // was already checked to be longer than 11 bytes, but not necessarily 24 bytes long.
            byte[] sn = new byte[10];
            System.arraycopy(firmwareRes, 14, sn, 0, 10);
            this.serialNumber = Common.getAsciiFromByte(sn);
            UMLog.i(TAG, "SN received successfully: " + this.serialNumber);

            // With the newer protocol, the serial number is recomputed from the same ten bytes
            // with Common.byteToString. firmwareVersion is then replaced by the certificate
            // returned for 0x90-22, so the first certificate-dialogue request carries the
            // certificate and not the version text.
            if (newProtocol == true) {
                byte[] certData = null;

                int certLen = 0;
                this.serialNumber = Common.byteToString(Arrays.copyOfRange(firmwareRes, 14, 24));

                if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                    certData = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[]{})), 8);
                } else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                    certData = rs232Reader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[]{})), 8);
                } else {
                    certData = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[]{})), 8);
                }

                // The certificate reply must be at least 16 bytes and carry status 0x00 at byte
                // 11; otherwise the task fails with 258.
                if ((certData == null) || (certData.length < 16) || (certData[11] != 0x00)) {
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Certificates");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                // Bytes 12 and 13 are a big-endian payload length, and the payload starts at byte
                // 14. For example, 0x01 and 0x10 give 256 + 16 = 272, so bytes 14 through 285 are
                // copied. arraycopy throws if the reply is shorter than 14 plus that length.
                certLen = ((certData[12] & 0xFF) << 8) + (certData[13] & 0xFF);

                byte[] cert = new byte[certLen];
                System.arraycopy(certData, 14, cert, 0, certLen);

                // The hex certificate now stands in firmwareVersion. The certificate dialogue
                // posts it unchanged in its first round.
                this.firmwareVersion = Common.getHexStringFromBytes(cert);
            }
        }
        else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        {
            // Revision-check branch. These USB types take plain hex command strings rather than
            // grsiP2Command frames. A reply must be longer than 7 bytes and carry 0x06 at byte 3
            // to be accepted.
            byte[] firmwareRes = null;

            firmwareRes = usbReader.sendCommand("7831", 5);

            if ((firmwareRes == null) || (firmwareRes.length <= 7)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            if ((firmwareRes[3] != 0x06)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // success
            byte[] fw = new byte[firmwareRes.length - 7];
            // The version text is the reply without its first four and last three bytes. For
            // example, a 20-byte reply yields 13 bytes copied from offsets 4 through 16.
            System.arraycopy(firmwareRes, 4, fw, 0, fw.length);
            this.firmwareVersion = Common.getAsciiFromByte(fw);
            UMLog.i(TAG, "FW version: " + this.firmwareVersion);

            // The revision is the five characters starting at the first 'V' in the version text.
            // If there is no 'V', or fewer than four characters follow it, substring throws; this
            // code lies outside any try in this method, so the exception leaves taskMain.
            int pos = this.firmwareVersion.indexOf('V');
            String revision = this.firmwareVersion.substring(pos, pos+5);
            // Revisions are compared as strings, character by character, and each type has its own
            // threshold. For example, "V2.10" against "V2.03" first differs at '1' against '0',
            // giving a positive result, so newProtocol is true. "V1.99" against "V2.03" gives a
            // negative result, so it is false.
            if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                newProtocol = (revision.compareTo("V2.03") >= 0);
            }
            else {
                newProtocol = (revision.compareTo("V1.03") >= 0);
            }

            firmwareRes = null;
            // The reply variable is reused for the serial query, which is safe because the version
            // text was already copied out. This reply must pass the same length and 0x06 checks.
            firmwareRes = usbReader.sendCommand("784602", 5);

            if ((firmwareRes == null) || (firmwareRes.length <= 7)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            if ((firmwareRes[3] != 0x06)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // success
            byte[] sn = new byte[10];
            // The serial number is the ten bytes that follow the four leading bytes of the reply.
            // The reply is at least 8 bytes long, and arraycopy throws if it is shorter than 14.
            System.arraycopy(firmwareRes, 4, sn, 0, 10);

            this.serialNumber = Common.getAsciiFromByte(sn);
            UMLog.i(TAG, "Device SN: " + this.serialNumber);
        }
        else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
            // SRKI-type branch. Both sub-branches send 0x12-01 and then 0x90-22 over usbReader,
            // and both store the byteToString serial and the hex certificate. They differ only in
            // how strictly the certificate reply is checked.
            byte[] serialRes = null;
            byte[] certRes = null;

            if (IDT_Device._isK4) {
                serialRes = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[]{})), 2);

                if ((serialRes == null) || (serialRes.length < 10)) {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Serial Number");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                if ((serialRes[11] != 0x00)) {
                    // error
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                // The serial number uses Common.byteToString on bytes 14 to 23, the same
                // conversion the three-transport branch uses for its newer protocol.
                serialNumber = Common.byteToString(Arrays.copyOfRange(serialRes, 14, 24));

                certRes = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[]{})), 8);

                // In this sub-branch the certificate reply is accepted on length alone: a reply of
                // 16 bytes or more passes, whatever its status byte says.
                if ((certRes == null) || (certRes.length < 16)) {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Certificates");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                // The big-endian length at bytes 12 and 13 selects how many bytes, starting at
                // byte 14, become the certificate. Its hex form is posted in the first round of
                // whichever certificate-dialogue variant this type takes.
                int certLen = ((certRes[12] & 0xFF) << 8) + (certRes[13] & 0xFF);
                byte[] certData = new byte[certLen];
                System.arraycopy(certRes, 14, certData, 0, certLen);

                firmwareVersion = Common.getHexStringFromBytes(certData);
            }
            else {
                // Same sequence as the _isK4 sub-branch, except that the certificate reply must
                // also carry status 0x00 at byte 11 before it is used.
                serialRes = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[]{})), 2);

                if ((serialRes == null) || (serialRes.length < 10)) {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Serial Number");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                if ((serialRes[11] != 0x00)) {
                    // error
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Serial Number: received NAK");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                serialNumber = Common.byteToString(Arrays.copyOfRange(serialRes, 14, 24));

                certRes = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[]{})), 8);

                // Any of the three conditions fails the task with 258 and stops it before the
                // server is contacted.
                if ((certRes == null) || (certRes.length < 16) || (certRes[11] != 0x00)) {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to get Certificates");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                // Same payload extraction as in the other sub-branch: big-endian length at bytes
                // 12 and 13, data from byte 14.
                int certLen = ((certRes[12] & 0xFF) << 8) + (certRes[13] & 0xFF);
                byte[] certData = new byte[certLen];
                System.arraycopy(certRes, 14, certData, 0, certLen);

                firmwareVersion = Common.getHexStringFromBytes(certData);
            }
        }
        else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            // Sends the same two plain commands as the revision-check branch, but both fields keep
            // the hex of the full replies without any trimming. This type reaches the JSON
            // dialogue, which puts both strings into the authorize URL.
            byte[] firmwareRes = usbReader.sendCommand("7831", 5);

            if ((firmwareRes == null) || (firmwareRes.length <= 7)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // Status sits at byte 3 and must be 0x06. A NAK and a missing reply both report 258.
            if ((firmwareRes[3] != 0x06)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // success
            this.firmwareVersion = Common.getHexStringFromBytes(firmwareRes);
            UMLog.i(TAG, "FW version: " + this.firmwareVersion);

            // The second query reuses the variable and must pass the same length and status
            // checks. Its full hex becomes the serial number.
            firmwareRes = usbReader.sendCommand("784602", 5);

            if ((firmwareRes == null) || (firmwareRes.length <= 7)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            if ((firmwareRes[3] != 0x06)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // success
            this.serialNumber = Common.getHexStringFromBytes(firmwareRes);
            UMLog.i(TAG, "Device SN: " + this.serialNumber);

        }
        else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
            // These two types use their own framed command strings, and their replies carry the
            // status at byte 0, where 0x06 is accepted. The version reply must be at least 4 bytes
            // and the serial reply at least 7, and each is kept whole as hex.
            byte[] versionRes = null;

            versionRes = usbReader.sendCommand("0252220371", 3);

            if ((versionRes == null) || (versionRes.length < 4)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // Unlike the other branches, the status check here reads the first byte of the reply,
            // not byte 3 or byte 11.
            if ((versionRes[0] != 0x06)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // success
            this.firmwareVersion = Common.getHexStringFromBytes(versionRes);
            UMLog.i(TAG, "FW version: " + this.firmwareVersion);

            versionRes = null;
            // The serial query uses a different wait value than the version query and needs a
            // longer minimum reply of 7 bytes.
            versionRes = usbReader.sendCommand("02524E031D", 7);

            if ((versionRes == null) || (versionRes.length < 7)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            if ((versionRes[0] != 0x06)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // success
            this.serialNumber = Common.getHexStringFromBytes(versionRes);
            UMLog.i(TAG, "Device SN: " + this.serialNumber);
        }
        else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
                taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)
        {
            // Version-pair branch. Both 0x12-01 and 0x29-00 are required here, and the variable
            // names match their contents. The type mapped to bluetoothReader uses it, and the
            // other two types use usbReader.
            byte[] serialRes = null;
            byte[] versionRes = null;

            if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                serialRes = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[]{})), 2);
                versionRes = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[]{})), 2);
            } else {
                serialRes = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[]{})), 2);
                versionRes = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[]{})), 2);
            }

            // Both replies must be present and at least 10 bytes long; otherwise the task fails
            // with 258 before either status byte is read.
            if ((serialRes == null) || (versionRes == null) || (serialRes.length < 10) || (versionRes.length < 10)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // If either status byte at offset 11 is not 0x00, the task fails as a NAK with 258.
            if ((versionRes[11] != 0x00) || (serialRes[11] != 0x00)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // a version string starting with "Kiosk" is reported as "NEO  "
            if ((versionRes != null) && (versionRes.length > 19) && (versionRes[14] == 'K') && (versionRes[15] == 'i')
                    && (versionRes[16] == 'o') && (versionRes[17] == 's') && (versionRes[18] == 'k')) {
                // The five bytes at offsets 14 to 18 are overwritten in the reply array itself
                // before it is hex-encoded, so the server sees the replacement text inside
                // firmwareVersion.
                versionRes[14] = 'N';
                versionRes[15] = 'E';
                versionRes[16] = 'O';
                versionRes[17] = ' ';
                versionRes[18] = ' ';
            }

            // success
            this.firmwareVersion = Common.getHexStringFromBytes(versionRes);
            // The serial number is the lowercase hex of the whole 0x12-01 reply. Lowercasing is
            // needed because the next check compares against a lowercase prefix.
            this.serialNumber = Common.getHexStringFromBytes(serialRes).toLowerCase(Locale.US);
            // A serial starting with this 28-character prefix gets a prefix that differs only in
            // its last character, followed by its characters 28 through 51. The result is exactly
            // 52 characters. For example, a 60-character string keeps characters 28 to 51 and
            // loses characters 52 to 59.
            if (this.serialNumber.startsWith("5669564f7465636832001200000f")) {
                this.serialNumber = "5669564f7465636832001200000a" + this.serialNumber.substring(28, 52);
            }
            UMLog.i(TAG, "Fw version, SN received successfully: " + this.firmwareVersion + " / " + this.serialNumber);
        }
        else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            // 0x92 branch. It identifies with 0x12-01, sends 0x12-00 with one zero byte, and then
            // reads certificate data with 0x92-00. The type mapped to bluetoothReader uses it and
            // the other uses usbReader. The resulting firmwareVersion is posted in round one of
            // the 0x92 dialogue.
            byte[] serialRes = null;
            byte[] certRes = null;

            if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                serialRes = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[]{})), 2);
            else
                serialRes = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[]{})), 2);

            if ((serialRes == null) || (serialRes.length < 10)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            if ((serialRes[11] != 0x00)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }


            // success
            byte[] sn = new byte[10];
            // The ASCII serial number is the ten bytes at offsets 14 to 23. The reply has already
            // passed the length and status checks.
            System.arraycopy(serialRes, 14, sn, 0, 10);
            this.serialNumber = Common.getAsciiFromByte(sn);
            UMLog.i(TAG, "SN received successfully: " + this.serialNumber);

            byte[] resData = null;
            int len = 0;

            // send command 0x12-00
            if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                resData = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x00, new byte[]{0x00})), 2);
            else
                resData = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x00, new byte[]{0x00})), 2);

            // 0x12-00 only has to succeed: its reply is checked for length and status, and its
            // payload is discarded.
            if ((resData == null) || (resData.length < 10)) {
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to send the command 0x12-00");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            if ((resData[11] != 0x00)) {
                // error
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to send the command 0x12-00: received NAK");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // send command 0x92-00
            if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                certRes = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x00, new byte[]{})), 2);
            else
                certRes = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x00, new byte[]{})), 2);

            // The 0x92-00 reply must be at least 16 bytes; its status byte is not examined here. A
            // short reply fails with 258.
            if ((certRes == null) || (certRes.length < 16)) {
                // failure
                Runnable failHandler = new Runnable() {
                    @Override
                    public void run() {
                        UMLog.i(TAG, "notify failed to send the command 0x92-00");
                        IDT_Device.isCommandRunning = false;
                        listener.timeout(258);
                    }
                };
                return failHandler;
            }

            // The big-endian length at bytes 12 and 13 selects the payload starting at byte 14.
            // The payload is first stored whole as hex, and either of the two checks below may
            // narrow it.
            int certLen = ((certRes[12] & 0xFF) << 8) + (certRes[13] & 0xFF);
            byte[] certData = new byte[certLen];
            System.arraycopy(certRes, 14, certData, 0, certLen);

            firmwareVersion = Common.getHexStringFromBytes(certData);

            // If the hex text contains this 16-character marker, the payload is read as a
            // little-endian length at bytes 4 and 5 followed by data from byte 6. For example,
            // 0x20 at byte 4 and 0x01 at byte 5 give 0x0120 = 288, so bytes 6 through 293 are
            // kept. A length larger than the whole payload fails with 259.
            if (firmwareVersion.contains("066746F4D6020000")) {
                certLen = ((certData[5] & 0xFF) << 8) + (certData[4] & 0xFF);
                if (certLen > certData.length) {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to get certCSK 1");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(259);
                        }
                    };
                    return failHandler;
                }

                byte[] certCSK = new byte[certLen];
                System.arraycopy(certData, 6, certCSK, 0, certLen);

                firmwareVersion = Common.getHexStringFromBytes(certCSK);
            }
            else if (certData.length > 1020) {
                // Otherwise, a payload over 1020 bytes is read as a big-endian length at bytes 0
                // and 1 followed by that many bytes. A length beyond the remaining bytes fails
                // with 259. Payloads of 1020 bytes or fewer stay whole.
                certLen = ((certData[0] & 0xFF) << 8) + (certData[1] & 0xFF);
                if (certLen > (certData.length - 2)) {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to get certCSK 2");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(259);
                        }
                    };
                    return failHandler;
                }

                byte[] certCSK = new byte[certLen];
                System.arraycopy(certData, 2, certCSK, 0, certLen);

                firmwareVersion = Common.getHexStringFromBytes(certCSK);

                // an optional second length-prefixed certificate follows
                if (certData.length > (2 + certLen)) {
                    // The second block's big-endian length sits right after the first block. For
                    // example, a 1100-byte payload whose first length is 500 has its second length
                    // at bytes 502 and 503. If that length is 512, it must not exceed 1100 - 504 =
                    // 596, and then bytes 504 through 1015 are copied.
                    len = (certData[certLen + 2] & 0xFF);
                    len <<= 8;
                    len += (certData[certLen + 2 + 1] & 0xFF);

                    if (len > (certData.length - (2 + certLen + 2))) {
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify command 0x92-00 response error 3");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }

                    byte[] certLeaf = new byte[len];
                    System.arraycopy(certData, 2 + certLen + 2, certLeaf, 0, len);

                    // The two hex blocks are joined with ';' in firmwareVersion and posted as one
                    // field in round one.
                    firmwareVersion += (";"+Common.getHexStringFromBytes(certLeaf));
                }
            }
        }
        else {
            // failure
            Runnable failHandler = new Runnable() {
                @Override
                public void run() {
                    // Any reader type not matched above fails with 258 before the server is
                    // contacted.
                    UMLog.i(TAG, "notify RKI failed: unsupported device");
                    IDT_Device.isCommandRunning = false;
                    listener.timeout(258);
                }
            };
            return failHandler;
        }

        // The five dialogues sit in this try, which catches only JSONException. Each HTTP dialogue
        // has its own inner try that catches every other Exception. The URL, connection and stream
        // variables declared here are reused across rounds, and each round opens a new connection.
        try {
            // Set only by the revision-check and sendRkiCommand dialogues, to choose which
            // connection object to disconnect. The other dialogues test the URL text again
            // instead.
            boolean isTLS = false;
            DataOutputStream outputStream = null;
            URL url = null;
            InputStream inputStream = null;

            HttpURLConnection httpConnection = null;
            HttpsURLConnection httpsConnection = null;

            // Revision-check dialogue, over usbReader with plain command strings. newProtocol
            // selects one series of three command prefixes, ending in 33, 34 and 35 or in 30, 31
            // and 32. Each round sends a command, strips the reply framing, posts the result to
            // LSRKI_URL, and appends the server payload to the next command.
            if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II))
            {
                byte[] rkiRes;
                if (newProtocol) {
                    rkiRes = usbReader.sendCommand("55524B4933", 5);
                }
                else {
                    rkiRes = usbReader.sendCommand("55524B4930", 5);
                }

                // The first reply must be at least 29 bytes and carry 0x06 at byte 3. A NAK
                // message names the command string that was rejected.
                if ((rkiRes == null) || (rkiRes.length < 29)) {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "Response length is too short");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                if (rkiRes[3] != 0x06) {
                    String command = "";
                    if (newProtocol) {
                        command = "55524B4933";
                    }
                    else {
                        command = "55524B4930";
                    }

                    // error
                    final String notifyMessage = "received NAK for command " + command;
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, notifyMessage);
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                // Dropping the first 8 and last 6 hex characters removes 4 leading and 3 trailing
                // bytes. For example, a 29-byte reply gives 58 characters, and characters 8 to 51,
                // 44 in all, remain. The result is uppercased with a fixed locale.
                String data1 = Common.getHexStringFromBytes(rkiRes);
                UMLog.i(TAG, "Response String 1: " + data1);
                data1 = data1.substring(8, (data1.length()-6));
                data1 = data1.toUpperCase(Locale.US);

                try {
                    // A new URL is built from whatever LSRKI_URL holds now. The "https:" test on
                    // its text picks the HTTPS or plain HTTP connection class, and later rounds
                    // repeat the same test.
                    url = new URL(LSRKI_URL);

                    if (LSRKI_URL.contains("https:")) {
                        isTLS = true;
                        httpsConnection = (HttpsURLConnection) url.openConnection();

                        httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpsConnection.setRequestMethod("POST");
                        // Each connection waits up to 15000 ms to connect and 35000 ms for data. A
                        // timeout throws an IOException, which the inner catch absorbs.
                        httpsConnection.setConnectTimeout(15000);
                        httpsConnection.setReadTimeout(35000);
                        httpsConnection.setDoInput(true);
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setUseCaches (false);
                        // Asking for the output stream opens the connection, so every request
                        // property and the POST method must be set before this call.
                        outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                    }
                    else {
                        httpConnection = (HttpURLConnection) url.openConnection();

                        httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setConnectTimeout(15000);
                        httpConnection.setReadTimeout(35000);
                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setUseCaches(false);
                        outputStream = new DataOutputStream(httpConnection.getOutputStream());
                    }

                    // The body is the round tag, the serial number and the reader payload joined
                    // as text. DataOutputStream.writeBytes keeps only the low byte of each char,
                    // so all three parts must be ASCII.
                    data1 = "IDTECH01" + this.serialNumber + data1;
                    UMLog.i(TAG, "1. URL: " + LSRKI_URL + "\n" + "DATA: " + data1);
                    outputStream.writeBytes(data1);
                    outputStream.flush();
                    outputStream.close();

                    if (LSRKI_URL.contains("https:")) {
                        inputStream = httpsConnection.getInputStream();
                    }
                    else {
                        inputStream = httpConnection.getInputStream();
                    }

                    // The reply is read line by line and joined without separators, so a
                    // multi-line body becomes one string before the status character is read.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String tmp;
                    String response1 = "";
                    while ((tmp = bufferedReader.readLine()) != null) {
                        response1 += tmp;
                    }
                    UMLog.i(TAG, "[Response 1]"+response1);
                    bufferedReader.close();
                    inputStream.close();

                    if (isTLS) {
                        httpsConnection.disconnect();
                    }
                    else {
                        httpConnection.disconnect();
                    }

                    // The server status is the character at index 9. A 'Y' continues; anything
                    // else, or a reply of 9 characters or fewer, fails with 258. The replies are
                    // laid out as one leading character, an 8-character tag, the status, a payload
                    // and one trailing character.
                    if ((response1 != null) && (response1.length() > 9) && (response1.charAt(9) == 'Y')) {
                        // do nothing
                    }
                    else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    // The server payload is everything after the status character except the last
                    // character. For example, a 60-character reply gives characters 10 to 58, 49
                    // characters. The payload is appended as text to the next command prefix.
                    int dataEndIndex = response1.length();
                    String data2 = null;
                    if (newProtocol) {
                        data2 = "55524B4934" + response1.substring(10, dataEndIndex - 1);
                    }
                    else {
                        data2 = "55524B4931" + response1.substring(10, dataEndIndex - 1);
                    }

                    rkiRes = usbReader.sendCommand(data2, 5);
                    if ((rkiRes == null) || (rkiRes.length < 29)) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "Response length is too short");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    // The second reader reply must pass the same 29-byte and byte-3 checks. The
                    // NAK message names the round-two command.
                    if (rkiRes[3] != 0x06) {
                        String command = "";
                        if (newProtocol) {
                            command = "55524B4934";
                        } else {
                            command = "55524B4931";
                        }

                        // error
                        final String notifyMessage = "received NAK for command " + command;
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, notifyMessage);
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    // The same framing strip as in round one: 4 leading and 3 trailing bytes, then
                    // uppercased.
                    String data34 = Common.getHexStringFromBytes(rkiRes);
                    UMLog.i(TAG, "Response String 2: " + data34);
                    data34 = data34.substring(8, (data34.length()-6));
                    data34 = data34.toUpperCase(Locale.US);

                    // A new connection is opened from the same URL object, so any change to
                    // LSRKI_URL made in the meantime does not reach this round.
                    if (LSRKI_URL.contains("https:")) {
                        isTLS = true;
                        httpsConnection = (HttpsURLConnection) url.openConnection();

                        httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpsConnection.setRequestMethod("POST");
                        httpsConnection.setConnectTimeout(15000);
                        httpsConnection.setReadTimeout(35000);
                        httpsConnection.setDoInput(true);
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setUseCaches (false);
                        outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                    }
                    else {
                        httpConnection = (HttpURLConnection) url.openConnection();

                        httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setConnectTimeout(15000);
                        httpConnection.setReadTimeout(35000);
                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setUseCaches(false);
                        outputStream = new DataOutputStream(httpConnection.getOutputStream());
                    }

                    // Round two posts its own round tag with the same serial number; the server
                    // links the rounds only through these fields.
                    data34 = "IDTECH02" + this.serialNumber + data34;
                    UMLog.i(TAG, "2. URL: " + LSRKI_URL + "\n" + "DATA: " + data34);
                    outputStream.writeBytes(data34);
                    outputStream.flush();
                    outputStream.close();

                    if (LSRKI_URL.contains("https:")) {
                        inputStream = httpsConnection.getInputStream();
                    }
                    else {
                        inputStream = httpConnection.getInputStream();
                    }

                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String response2 = "";
                    while ((tmp = bufferedReader.readLine()) != null) {
                        response2 += tmp;
                    }
                    UMLog.i(TAG, "[Response 2]"+response2);
                    bufferedReader.close();
                    inputStream.close();

                    if (isTLS) {
                        httpsConnection.disconnect();
                    }
                    else {
                        httpConnection.disconnect();
                    }

                    // A non-'Y' status in round two reports 259 rather than 258.
                    if ((response2 != null) && (response2.length() > 9) && (response2.charAt(9) == 'Y')) {
                        // do nothing
                    }
                    else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }

                    // data2 is reused to hold the third command string. It is built from the same
                    // slice of the reply as in round one: character 10 up to, but not including,
                    // the last character.
                    int data4Index = response2.length();
                    if (newProtocol) {
                        data2 = "55524B4935" + response2.substring(10, data4Index - 1);
                    }
                    else {
                        data2 = "55524B4932" + response2.substring(10, data4Index - 1);
                    }
                    rkiRes = usbReader.sendCommand(data2, 5);
                    // Under the older series the third reader reply needs only 6 bytes, while the
                    // newer series still requires 29. Both must carry 0x06 at byte 3.
                    if (newProtocol) {
                        if ((rkiRes == null) || (rkiRes.length < 29)) {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "Response length is too short");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(258);
                                }
                            };
                            return failHandler;
                        }
                    }
                    else {
                        if ((rkiRes == null) || (rkiRes.length < 6)) {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "Response length is too short");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(258);
                                }
                            };
                            return failHandler;
                        }
                    }

                    if (rkiRes[3] != 0x06) {
                        String command = "";
                        if (newProtocol) {
                            command = "55524B4935";
                        } else {
                            command = "55524B4932";
                        }

                        // error
                        final String notifyMessage = "received NAK for command " + command;
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, notifyMessage);
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    // The third reply is stripped like the others. A 7-byte reply gives 14 hex
                    // characters and an empty payload, so the body then carries only the tag and
                    // serial number.
                    String data56 = Common.getHexStringFromBytes(rkiRes);
                    UMLog.i(TAG, "Response String 3: " + data56);
                    data56 = data56.substring(8, (data56.length()-6));
                    data56 = data56.toUpperCase(Locale.US);

                    if (LSRKI_URL.contains("https:")) {
                        isTLS = true;
                        httpsConnection = (HttpsURLConnection) url.openConnection();

                        httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpsConnection.setRequestMethod("POST");
                        httpsConnection.setConnectTimeout(15000);
                        httpsConnection.setReadTimeout(35000);
                        httpsConnection.setDoInput(true);
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setUseCaches (false);
                        outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                    }
                    else {
                        httpConnection = (HttpURLConnection) url.openConnection();

                        httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setConnectTimeout(15000);
                        httpConnection.setReadTimeout(35000);
                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setUseCaches(false);
                        outputStream = new DataOutputStream(httpConnection.getOutputStream());
                    }

                    // Round three posts the tag, serial number and the third reader payload. Only
                    // the server answer to this request decides the outcome.
                    data56 = "IDTECH03" + this.serialNumber + data56;
                    UMLog.i(TAG, "3. URL: " + LSRKI_URL + "\n" + "DATA: " + data56);
                    outputStream.writeBytes(data56);
                    outputStream.flush();
                    outputStream.close();

                    if (LSRKI_URL.contains("https:")) {
                        inputStream = httpsConnection.getInputStream();
                    }
                    else {
                        inputStream = httpConnection.getInputStream();
                    }

                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String response3 = "";
                    while ((tmp = bufferedReader.readLine()) != null) {
                        response3 += tmp;
                    }
                    UMLog.i(TAG, "[Response 3]"+response3);
                    bufferedReader.close();
                    inputStream.close();

                    if (isTLS) {
                        httpsConnection.disconnect();
                    }
                    else {
                        httpConnection.disconnect();
                    }

                    // Only 'Y' at index 9 of the third reply counts as success, which reports "00"
                    // through msgRKICompleted. Any other third reply reports 257.
                    if ((response3 != null) && (response3.length() > 9) && (response3.charAt(9) == 'Y')) {
                        // result SUCCESS at the final
                        Runnable failure = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify RKI Success");
                                IDT_Device.isCommandRunning = false;
                                listener.msgRKICompleted("00");
                            }
                        };
                        return failure;
                    }
                    else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify RKI timeout");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(257);
                            }
                        };
                        return failHandler;
                    }
                } catch (Exception e) {
                    // Any exception from URL building, the reader or the network is logged to
                    // standard output, to UMLog and as a stack trace. Control then leaves the
                    // branch and reaches the final Runnable, which reports 257.
                    System.out.println("Exception While Connecting: " + e.getMessage());
                    UMLog.i(TAG, "Exception While Connecting: " + e.getMessage());

                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    UMLog.i(TAG, stringWriter.toString());

                    e.printStackTrace();
                }
            }
            else if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ||
                    (newProtocol == true))
            {
                // Certificate dialogue. The SRKI type reaches it, and so does any type whose
                // newProtocol flag is set; the revision-check types never arrive here because the
                // previous branch takes them, so those are three-transport types only. Each round
                // posts certificate data, and the server payload is passed to the reader with
                // 0x90-23 and then 0x90-24.
                String url_str = "";

                // For the SRKI type, newProtocol is turned on when SRKI_URL contains "test" or
                // "demo" in any letter case. Otherwise it stays false, and this type takes the
                // key-store variant further below.
                if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
                    if ((SRKI_URL.toLowerCase(Locale.US)).contains("test") ||
                            (SRKI_URL.toLowerCase(Locale.US)).contains("demo"))
                    {
                        newProtocol = true;
                    }
                }

                // In this variant the SRKI type posts to SRKI_URL and every other type to
                // LSRKI_URL, using the platform's default TLS trust.
                if (newProtocol == true) {
                    if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {
                        url_str = SRKI_URL;
                    }
                    else {
                        url_str = LSRKI_URL;
                    }

                    try {
                        url = new URL(url_str);
                        if (url_str.contains("https:")) {
                            httpsConnection = (HttpsURLConnection) url.openConnection();
                            httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpsConnection.setRequestMethod("POST");
                            httpsConnection.setConnectTimeout(15000);
                            httpsConnection.setReadTimeout(35000);
                            httpsConnection.setDoInput(true);
                            httpsConnection.setDoOutput(true);
                            httpsConnection.setUseCaches(false);
                            outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                        } else {
                            httpConnection = (HttpURLConnection) url.openConnection();
                            httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpConnection.setRequestMethod("POST");
                            httpConnection.setConnectTimeout(15000);
                            httpConnection.setReadTimeout(35000);
                            httpConnection.setDoInput(true);
                            httpConnection.setDoOutput(true);
                            httpConnection.setUseCaches(false);
                            outputStream = new DataOutputStream(httpConnection.getOutputStream());
                        }

                        // Round one posts the serial number together with the hex certificate that
                        // identification stored in firmwareVersion.
                        String input = "IDTECH01" + this.serialNumber + this.firmwareVersion;

                        UMLog.i(TAG, "1. URL: " + url_str + "\n" + "DATA: " + input);
                        outputStream.writeBytes(input);
                        outputStream.flush();
                        outputStream.close();

                        if (url_str.contains("https:")) {
                            inputStream = httpsConnection.getInputStream();
                        } else {
                            inputStream = httpConnection.getInputStream();
                        }

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        String tmp;
                        String response = "";
                        while ((tmp = bufferedReader.readLine()) != null) {
                            response += tmp;
                        }
                        UMLog.i(TAG, "[Response 1]" + response);
                        bufferedReader.close();
                        inputStream.close();

                        if (url_str.contains("https:")) {
                            httpsConnection.disconnect();
                        } else {
                            httpConnection.disconnect();
                        }

                        // A non-'Y' status or a reply of 9 characters or fewer fails with 258
                        // before the reader is contacted.
                        if ((response != null) && (response.length() > 9) && (response.charAt(9) == 'Y')) {
                            // do nothing
                        } else {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(258);
                                }
                            };
                            return failHandler;
                        }

                        // The first server payload is a fixed slice, characters 10 to 93 (84 hex
                        // characters), so the reply must be at least 94 characters long.
                        // Common.base16Decode turns it into 42 bytes for 0x90-23.
                        String data = response.substring(9 + 1, 94);
                        byte[] dd = Common.base16Decode(data);

                        byte[] res = null;
                        // Both 0x90 commands go to bluetoothReader, rs232Reader or usbReader by
                        // reader type, following the same mapping as the three-transport
                        // identification branch.
                        if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                            res = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, dd)), 8);
                        } else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                            res = rs232Reader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, dd)), 8);
                        } else {
                            res = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, dd)), 8);
                        }

                        // The reader's answer needs at least 16 bytes and status 0x00; otherwise
                        // the task fails with 259.
                        if ((res == null) || (res.length < 16) || (res[11] != 0x00)) {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to get Certificates");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(259);
                                }
                            };
                            return failHandler;
                        }

                        // The big-endian length at bytes 12 and 13 selects the payload from byte
                        // 14. Its hex form becomes the body of round two.
                        int len = ((res[12] & 0xFF) << 8) + (res[13] & 0xFF);
                        byte[] res2 = new byte[len];
                        System.arraycopy(res, 14, res2, 0, len);

                        response = Common.getHexStringFromBytes(res2);
                        input = "IDTECH02" + this.serialNumber + response;

                        UMLog.i(TAG, "2. URL: " + url_str + "\n" + "DATA: " + input);

                        if (url_str.contains("https:")) {
                            httpsConnection = (HttpsURLConnection) url.openConnection();
                            httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpsConnection.setRequestMethod("POST");
                            httpsConnection.setConnectTimeout(15000);
                            httpsConnection.setReadTimeout(35000);
                            httpsConnection.setDoInput(true);
                            httpsConnection.setDoOutput(true);
                            httpsConnection.setUseCaches(false);
                            outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                        } else {
                            httpConnection = (HttpURLConnection) url.openConnection();
                            httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpConnection.setRequestMethod("POST");
                            httpConnection.setConnectTimeout(15000);
                            httpConnection.setReadTimeout(35000);
                            httpConnection.setDoInput(true);
                            httpConnection.setDoOutput(true);
                            httpConnection.setUseCaches(false);
                            outputStream = new DataOutputStream(httpConnection.getOutputStream());
                        }

                        outputStream.writeBytes(input);
                        outputStream.flush();
                        outputStream.close();

                        if (url_str.contains("https:")) {
                            inputStream = httpsConnection.getInputStream();
                        } else {
                            inputStream = httpConnection.getInputStream();
                        }

                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        response = "";
                        while ((tmp = bufferedReader.readLine()) != null) {
                            response += tmp;
                        }
                        UMLog.i(TAG, "[Response 2]" + response);
                        bufferedReader.close();
                        inputStream.close();

                        if (url_str.contains("https:")) {
                            httpsConnection.disconnect();
                        } else {
                            httpConnection.disconnect();
                        }

                        // A round-two status other than 'Y' fails with 259 and stops the dialogue
                        // before the second reader command.
                        if ((response != null) && (response.length() > 9) && (response.charAt(9) == 'Y')) {
                            // do nothing
                        } else {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(259);
                                }
                            };
                            return failHandler;
                        }

                        // Unlike round one, the second server payload has no fixed length: it runs
                        // from character 10 up to, but not including, the last character. It is
                        // decoded and sent with 0x90-24.
                        data = response.substring(9 + 1, response.length() - 1);
                        dd = Common.base16Decode(data);

                        res = null;
                        if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                            res = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, dd)), 8);
                        } else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                            res = rs232Reader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, dd)), 8);
                        } else {
                            res = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, dd)), 8);
                        }
                        // A missing, short or rejected 0x90-24 reply fails with 259.
                        if ((res == null) || (res.length < 16) || (res[11] != 0x00)) {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to get Certificates");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(259);
                                }
                            };
                            return failHandler;
                        }

                        len = ((res[12] & 0xFF) << 8) + (res[13] & 0xFF);
                        res2 = new byte[len];
                        System.arraycopy(res, 14, res2, 0, len);

                        response = Common.getHexStringFromBytes(res2);
                        // Round three posts the reader's answer to 0x90-24.
                        input = "IDTECH03" + this.serialNumber + response;

                        UMLog.i(TAG, "3. URL: " + url_str + "\n" + "DATA: " + input);

                        if (url_str.contains("https:")) {
                            httpsConnection = (HttpsURLConnection) url.openConnection();
                            httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpsConnection.setRequestMethod("POST");
                            httpsConnection.setConnectTimeout(15000);
                            httpsConnection.setReadTimeout(35000);
                            httpsConnection.setDoInput(true);
                            httpsConnection.setDoOutput(true);
                            httpsConnection.setUseCaches(false);
                            outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                        } else {
                            httpConnection = (HttpURLConnection) url.openConnection();
                            httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpConnection.setRequestMethod("POST");
                            httpConnection.setConnectTimeout(15000);
                            httpConnection.setReadTimeout(35000);
                            httpConnection.setDoInput(true);
                            httpConnection.setDoOutput(true);
                            httpConnection.setUseCaches(false);
                            outputStream = new DataOutputStream(httpConnection.getOutputStream());
                        }

                        outputStream.writeBytes(input);
                        outputStream.flush();
                        outputStream.close();

                        if (url_str.contains("https:")) {
                            inputStream = httpsConnection.getInputStream();
                        } else {
                            inputStream = httpConnection.getInputStream();
                        }

                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        response = "";
                        while ((tmp = bufferedReader.readLine()) != null) {
                            response += tmp;
                        }
                        UMLog.i(TAG, "[Response 3]" + response);
                        bufferedReader.close();
                        inputStream.close();

                        if (url_str.contains("https:")) {
                            httpsConnection.disconnect();
                        } else {
                            httpConnection.disconnect();
                        }

                        // Only 'Y' at index 9 counts as success, which reports "00"; any other
                        // reply reports 257.
                        if ((response != null) && (response.length() > 9) && (response.charAt(9) == 'Y')) {
                            // result SUCCESS at the final
                            Runnable failure = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify RKI Success");
                                    IDT_Device.isCommandRunning = false;
                                    listener.msgRKICompleted("00");
                                }
                            };
                            return failure;
                        } else {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify RKI timeout");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(257);
                                }
                            };
                            return failHandler;
                        }

                    } catch (Exception e) {
                        System.out.println("Exception While Connecting: " + e.getMessage());
                        UMLog.i(TAG, "Exception While Connecting: " + e.getMessage());

                        StringWriter stringWriter = new StringWriter();
                        e.printStackTrace(new PrintWriter(stringWriter));
                        UMLog.i(TAG, stringWriter.toString());

                        e.printStackTrace();
                    }
                }
                else {
                    // This path is taken only by the SRKI type when SRKI_URL contains neither
                    // "test" nor "demo". The rounds match the variant above but send every command
                    // through usbReader, and each HTTPS connection trusts only the certificates in
                    // a bundled key store.
                    url_str = SRKI_URL;

                    try {
                        url = new URL(url_str);

                        // The connection is configured but not opened yet, because the trust store
                        // has to be attached first.
                        if (url_str.contains("https:")) {
                            httpsConnection = (HttpsURLConnection) url.openConnection();
                            httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpsConnection.setRequestMethod("POST");
                            httpsConnection.setConnectTimeout(15000);
                            httpsConnection.setReadTimeout(35000);
                            httpsConnection.setDoInput(true);
                            httpsConnection.setDoOutput(true);
                            httpsConnection.setUseCaches (false);
                        } else {
                            httpConnection = (HttpURLConnection) url.openConnection();

                            httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpConnection.setRequestMethod("POST");
                            httpConnection.setConnectTimeout(15000);
                            httpConnection.setReadTimeout(35000);
                            httpConnection.setDoInput(true);
                            httpConnection.setDoOutput(true);
                            httpConnection.setUseCaches (false);
                        }

                        // The trust store is a BKS key store loaded from the raw resource
                        // Common.mystore with no password. It is read through the static
                        // IDT_Device.context, which must be set before this runs. Its certificates
                        // initialise a TrustManagerFactory that backs a TLS SSLContext; no client
                        // key managers are given.
                        KeyStore keyStore = KeyStore.getInstance("BKS");
                        InputStream input = IDT_Device.context.getResources().openRawResource(Common.mystore);
                        keyStore.load(input, null);

                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init(keyStore);

                        SSLContext ctx = SSLContext.getInstance("TLS");
                        ctx.init(null, tmf.getTrustManagers(), null);

                        // The socket factory is installed before getOutputStream opens the
                        // connection, because it only applies to sockets created afterwards. The
                        // plain HTTP path has no use for it.
                        if (url_str.contains("https:")) {
                            httpsConnection.setSSLSocketFactory(ctx.getSocketFactory());
                            outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                        } else {
                            outputStream = new DataOutputStream(httpConnection.getOutputStream());
                        }

                        // Round one posts the serial number and the hex certificate, the same
                        // content as in the other variant.
                        String input1 = "IDTECH01" + this.serialNumber + this.firmwareVersion;

                        UMLog.i(TAG, "1. URL: " + url_str + "\n" + "DATA: " + input1);
                        outputStream.writeBytes(input1);
                        outputStream.flush();
                        outputStream.close();

                        if (url_str.contains("https:")) {
                            inputStream = httpsConnection.getInputStream();
                        } else {
                            inputStream = httpConnection.getInputStream();
                        }

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        String tmp;
                        String full_response = "";
                        while ((tmp = bufferedReader.readLine()) != null) {
                            full_response += tmp;
                        }
                        UMLog.i(TAG, "[Response 1]" + full_response);
                        bufferedReader.close();
                        inputStream.close();

                        if (url_str.contains("https:")) {
                            httpsConnection.disconnect();
                        } else {
                            httpConnection.disconnect();
                        }

                        // A failed or short first reply reports 258.
                        if ((full_response != null) && (full_response.length() > 9) && (full_response.charAt(9) == 'Y')) {
                            // do nothing
                        } else {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(258);
                                }
                            };
                            return failHandler;
                        }

                        // The same fixed 84-character slice as above, decoded to 42 bytes for
                        // 0x90-23 over usbReader.
                        String data = full_response.substring(9 + 1, 94);
                        byte[] dd = Common.base16Decode(data);

                        byte[] res = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, dd)), 8);
                        // The 0x90-23 reply must be at least 16 bytes with status 0x00; otherwise
                        // the task fails with 259.
                        if ((res == null) || (res.length < 16) || (res[11] != 0x00)) {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to get Certificates");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(259);
                                }
                            };
                            return failHandler;
                        }

                        int len = ((res[12] & 0xFF) << 8) + (res[13] & 0xFF);
                        byte[] res2 = new byte[len];
                        System.arraycopy(res, 14, res2, 0, len);

                        full_response = Common.getHexStringFromBytes(res2);

                        input1 = "IDTECH02" + this.serialNumber + full_response;

                        UMLog.i(TAG, "2. URL: " + url_str + "\n" + "DATA: " + input1);

                        if (url_str.contains("https:")) {
                            httpsConnection = (HttpsURLConnection) url.openConnection();
                            httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpsConnection.setRequestMethod("POST");
                            httpsConnection.setConnectTimeout(15000);
                            httpsConnection.setReadTimeout(35000);
                            httpsConnection.setDoInput(true);
                            httpsConnection.setDoOutput(true);
                            httpsConnection.setUseCaches (false);
                            // Each new HttpsURLConnection would otherwise use the default socket
                            // factory, so every round installs the key-store factory again.
                            httpsConnection.setSSLSocketFactory(ctx.getSocketFactory());
                            outputStream = new DataOutputStream(httpsConnection.getOutputStream());

                        } else {
                            httpConnection = (HttpURLConnection) url.openConnection();

                            httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpConnection.setRequestMethod("POST");
                            httpConnection.setConnectTimeout(15000);
                            httpConnection.setReadTimeout(35000);
                            httpConnection.setDoInput(true);
                            httpConnection.setDoOutput(true);
                            httpConnection.setUseCaches (false);
                            outputStream = new DataOutputStream(httpConnection.getOutputStream());
                        }

                        outputStream.writeBytes(input1);
                        outputStream.flush();
                        outputStream.close();

                        if (url_str.contains("https:")) {
                            inputStream = httpsConnection.getInputStream();
                        } else {
                            inputStream = httpConnection.getInputStream();
                        }

                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        full_response = "";
                        while ((tmp = bufferedReader.readLine()) != null) {
                            full_response += tmp;
                        }
                        UMLog.i(TAG, "[Response 2]" + full_response);
                        bufferedReader.close();
                        inputStream.close();

                        if (url_str.contains("https:")) {
                            httpsConnection.disconnect();
                        } else {
                            httpConnection.disconnect();
                        }

                        // In this variant a failed second round reports 258, not 259.
                        if ((full_response != null) && (full_response.length() > 9) && (full_response.charAt(9) == 'Y')) {
                            // do nothing
                        } else {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(258);
                                }
                            };
                            return failHandler;
                        }

                        // The variable-length slice from character 10 up to, but not including,
                        // the last character is decoded for 0x90-24.
                        data = full_response.substring(9 + 1, full_response.length() - 1);
                        dd = Common.base16Decode(data);

                        res = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, dd)), 8);
                        // A rejected 0x90-24 reply in this variant reports 260.
                        if ((res == null) || (res.length < 16) || (res[11] != 0x00)) {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to get Certificates");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(260);
                                }
                            };
                            return failHandler;
                        }

                        // Length and payload are extracted from the reply in the same way as in
                        // round two.
                        len = ((res[12] & 0xFF) << 8) + (res[13] & 0xFF);
                        res2 = new byte[len];
                        System.arraycopy(res, 14, res2, 0, len);

                        full_response = Common.getHexStringFromBytes(res2);

                        input1 = "IDTECH03" + this.serialNumber + full_response;

                        UMLog.i(TAG, "3. URL: " + url_str + "\n" + "DATA: " + input1);

                        if (url_str.contains("https:")) {
                            httpsConnection = (HttpsURLConnection) url.openConnection();
                            httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpsConnection.setRequestMethod("POST");
                            httpsConnection.setConnectTimeout(15000);
                            httpsConnection.setReadTimeout(35000);
                            httpsConnection.setDoInput(true);
                            httpsConnection.setDoOutput(true);
                            httpsConnection.setUseCaches (false);
                            httpsConnection.setSSLSocketFactory(ctx.getSocketFactory());
                            outputStream = new DataOutputStream(httpsConnection.getOutputStream());

                        } else {
                            httpConnection = (HttpURLConnection) url.openConnection();

                            httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            httpConnection.setRequestMethod("POST");
                            httpConnection.setConnectTimeout(15000);
                            httpConnection.setReadTimeout(35000);
                            httpConnection.setDoInput(true);
                            httpConnection.setDoOutput(true);
                            httpConnection.setUseCaches (false);
                            outputStream = new DataOutputStream(httpConnection.getOutputStream());
                        }

                        outputStream.writeBytes(input1);
                        outputStream.flush();
                        outputStream.close();

                        if (url_str.contains("https:")) {
                            inputStream = httpsConnection.getInputStream();
                        } else {
                            inputStream = httpConnection.getInputStream();
                        }

                        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        full_response = "";
                        while ((tmp = bufferedReader.readLine()) != null) {
                            full_response += tmp;
                        }
                        UMLog.i(TAG, "[Response 3]" + full_response);
                        bufferedReader.close();
                        inputStream.close();

                        if (url_str.contains("https:")) {
                            httpsConnection.disconnect();
                        } else {
                            httpConnection.disconnect();
                        }

                        // A 'Y' at index 9 reports "00"; any other reply reports 257.
                        if ((full_response != null) && (full_response.length() > 9) && (full_response.charAt(9) == 'Y')) {
                            // result SUCCESS at the final
                            Runnable failure = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify RKI Success");
                                    IDT_Device.isCommandRunning = false;
                                    listener.msgRKICompleted("00");
                                }
                            };
                            return failure;
                        } else {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify RKI timeout");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(257);
                                }
                            };
                            return failHandler;
                        }
                    } catch (Exception e) {
                        // Exceptions in this variant, including key store and SSLContext setup
                        // failures, are logged and fall through to the final Runnable, which
                        // reports 257.
                        System.out.println("Exception While Connecting: " + e.getMessage());
                        UMLog.i(TAG, "Exception While Connecting: " + e.getMessage());

                        StringWriter stringWriter = new StringWriter();
                        e.printStackTrace(new PrintWriter(stringWriter));
                        UMLog.i(TAG, stringWriter.toString());

                        e.printStackTrace();
                    }
                }
            }
            else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                    taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                    taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                    taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                    taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                    taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                    taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                    taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM ||
                    taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
            {
                // sendRkiCommand dialogue. It serves the three-transport types that kept the older
                // protocol and the two types identified through TaskManager with a serial number
                // only. All reader traffic goes through sendRkiCommand, and all requests go to
                // LSRKI_URL.
                String data1;
                if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                    data1 = sendRkiCommand("55524B4933");
                }
                else {
                    data1 = sendRkiCommand("55524B4930");
                }

                // sendRkiCommand returns null when the start failed or the reply was shorter than
                // 7 bytes; that case reports 257.
                if (data1 == null) {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed on Initialize RKI command");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(257);
                        }
                    };
                    return failHandler;
                }

                // The hex reply must be at least 30 characters, 15 bytes, before framing is
                // stripped; shorter replies fail with 258.
                if (data1.length() < 30) {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "Response length is too short");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                UMLog.i(TAG, "Response String 1: " + data1);
                // Here the framing is 6 hex characters, 3 bytes, at each end. For example, a
                // 30-character reply keeps characters 6 to 23, 18 characters.
                data1 = data1.substring(6, (data1.length()-6));
                data1 = data1.toUpperCase(Locale.US);

                try {
                    // The POST rounds use the same settings and body layout as the revision-check
                    // dialogue.
                    url = new URL(LSRKI_URL);

                    if (LSRKI_URL.contains("https:")) {
                        isTLS = true;
                        httpsConnection = (HttpsURLConnection) url.openConnection();

                        httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpsConnection.setRequestMethod("POST");
                        httpsConnection.setConnectTimeout(15000);
                        httpsConnection.setReadTimeout(35000);
                        httpsConnection.setDoInput(true);
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setUseCaches (false);
                        outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                    }
                    else {
                        httpConnection = (HttpURLConnection) url.openConnection();

                        httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setConnectTimeout(15000);
                        httpConnection.setReadTimeout(35000);
                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setUseCaches(false);
                        outputStream = new DataOutputStream(httpConnection.getOutputStream());
                    }

                    // The round tag, serial number and stripped reader payload form the body.
                    // firmwareVersion is not sent in this dialogue.
                    data1 = "IDTECH01" + this.serialNumber + data1;
                    UMLog.i(TAG, "1. URL: " + LSRKI_URL + "\n" + "DATA: " + data1);
                    outputStream.writeBytes(data1);
                    outputStream.flush();
                    outputStream.close();

                    if (LSRKI_URL.contains("https:")) {
                        inputStream = httpsConnection.getInputStream();
                    }
                    else {
                        inputStream = httpConnection.getInputStream();
                    }

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String tmp;
                    String response1 = "";
                    while ((tmp = bufferedReader.readLine()) != null) {
                        response1 += tmp;
                    }
                    UMLog.i(TAG, "[Response 1]"+response1);
                    bufferedReader.close();
                    inputStream.close();

                    if (isTLS) {
                        httpsConnection.disconnect();
                    }
                    else {
                        httpConnection.disconnect();
                    }

                    // A reply without 'Y' at index 9, or of 9 characters or fewer, fails with 258.
                    if ((response1 != null) && (response1.length() > 9) && (response1.charAt(9) == 'Y')) {
                        // do nothing
                    }
                    else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    // Dropping the first and last characters and then the first 9 leaves the raw
                    // reply's characters 10 up to, but not including, the last. For example, a raw
                    // 40-character reply gives 29 characters.
                    response1 = response1.substring(1, response1.length() - 1);

                    String data2 = response1.substring(9);
                    data2 = data2.toUpperCase(Locale.US);

                    // The uppercased server payload is appended to the second command prefix and
                    // sent as one hex command string.
                    data2 = sendRkiCommand("55524B4931" + data2);
                    if (data2 == null) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "Failed on key request command.");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    UMLog.i(TAG, "Response String 2: " + data2);
                    // The round-two reader reply has the same 3-byte framing removed. Its 7-byte
                    // minimum in sendRkiCommand leaves at least 2 characters here.
                    data2 = data2.substring(6, (data2.length()-6));
                    data2 = data2.toUpperCase(Locale.US);

                    if (LSRKI_URL.contains("https:")) {
                        isTLS = true;
                        httpsConnection = (HttpsURLConnection) url.openConnection();

                        httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpsConnection.setRequestMethod("POST");
                        httpsConnection.setConnectTimeout(15000);
                        httpsConnection.setReadTimeout(35000);
                        httpsConnection.setDoInput(true);
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setUseCaches (false);
                        outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                    }
                    else {
                        httpConnection = (HttpURLConnection) url.openConnection();

                        httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setConnectTimeout(15000);
                        httpConnection.setReadTimeout(35000);
                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setUseCaches(false);
                        outputStream = new DataOutputStream(httpConnection.getOutputStream());
                    }

                    // Round two posts the tag, serial number and stripped reader payload to the
                    // same URL through a new connection.
                    data2 = "IDTECH02" + this.serialNumber + data2;
                    UMLog.i(TAG, "2. URL: " + LSRKI_URL + "\n" + "DATA: " + data2);
                    outputStream.writeBytes(data2);
                    outputStream.flush();
                    outputStream.close();

                    if (LSRKI_URL.contains("https:")) {
                        inputStream = httpsConnection.getInputStream();
                    }
                    else {
                        inputStream = httpConnection.getInputStream();
                    }

                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String response2 = "";
                    while ((tmp = bufferedReader.readLine()) != null) {
                        response2 += tmp;
                    }
                    UMLog.i(TAG, "[Response 2]"+response2);
                    bufferedReader.close();
                    inputStream.close();

                    if (isTLS) {
                        httpsConnection.disconnect();
                    }
                    else {
                        httpConnection.disconnect();
                    }

                    // A round-two status other than 'Y' reports 259.
                    if ((response2 != null) && (response2.length() > 9) && (response2.charAt(9) == 'Y')) {
                        // do nothing
                    }
                    else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }

                    // The payload is sliced in the same way as in round one, then uppercased and
                    // appended to the third command prefix.
                    response2 = response2.substring(1, response2.length() - 1);
                    String data3 = response2.substring(9);
                    data3 = data3.toUpperCase(Locale.US);

                    String data4 = sendRkiCommand("55524B4932" + data3);
                    if (data4 == null) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "Failed on key request command.");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    // The third reader reply must also carry 0x06 as its fourth byte, read as the
                    // two hex characters at positions 6 and 7. The earlier rounds do not check
                    // this byte.
                    if ((data4.length() < 7) || (data4.charAt(6) != '0') || (data4.charAt(7) != '6')) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "Failed on key request command.");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    UMLog.i(TAG, "Response String 3: " + data4);
                    // Framing is stripped as before, and the remaining payload goes into round
                    // three.
                    data4 = data4.substring(6, (data4.length()-6));
                    data4 = data4.toUpperCase(Locale.US);

                    if (LSRKI_URL.contains("https:")) {
                        isTLS = true;
                        httpsConnection = (HttpsURLConnection) url.openConnection();

                        httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpsConnection.setRequestMethod("POST");
                        httpsConnection.setConnectTimeout(15000);
                        httpsConnection.setReadTimeout(35000);
                        httpsConnection.setDoInput(true);
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setUseCaches (false);
                        outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                    }
                    else {
                        httpConnection = (HttpURLConnection) url.openConnection();

                        httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setConnectTimeout(15000);
                        httpConnection.setReadTimeout(35000);
                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setUseCaches(false);
                        outputStream = new DataOutputStream(httpConnection.getOutputStream());
                    }

                    // Round three posts the last reader payload; its reply alone decides success.
                    data4 = "IDTECH03" + this.serialNumber + data4;
                    UMLog.i(TAG, "3. URL: " + LSRKI_URL + "\n" + "DATA: " + data4);
                    outputStream.writeBytes(data4);
                    outputStream.flush();
                    outputStream.close();

                    if (LSRKI_URL.contains("https:")) {
                        inputStream = httpsConnection.getInputStream();
                    }
                    else {
                        inputStream = httpConnection.getInputStream();
                    }

                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String response3 = "";
                    while ((tmp = bufferedReader.readLine()) != null) {
                        response3 += tmp;
                    }
                    UMLog.i(TAG, "[Response 3]"+response3);
                    bufferedReader.close();
                    inputStream.close();

                    if (isTLS) {
                        httpsConnection.disconnect();
                    }
                    else {
                        httpConnection.disconnect();
                    }

                    // A 'Y' at index 9 reports "00"; any other reply reports 257.
                    if ((response3 != null) && (response3.length() > 9) && (response3.charAt(9) == 'Y')) {
                        // result SUCCESS at the final
                        Runnable failure = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify RKI Success");
                                IDT_Device.isCommandRunning = false;
                                listener.msgRKICompleted("00");
                            }
                        };
                        return failure;
                    }
                    else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify RKI timeout");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(257);
                            }
                        };
                        return failHandler;
                    }
                } catch (Exception e) {
                    // Exceptions are logged and then fall through to the final Runnable, which
                    // reports 257.
                    System.out.println("Exception While Connecting: " + e.getMessage());
                    UMLog.i(TAG, "Exception While Connecting: " + e.getMessage());

                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    UMLog.i(TAG, stringWriter.toString());

                    e.printStackTrace();
                }
            }
            else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
            {
                // preparing http post
                if (LSRKI_URL.equals("https://sym.vendor.example/api/lrki/process"))
                    LSRKI_URL = "https://pki.vendor.example/api/prki/process";

                // 0x92 dialogue. Three server rounds are interleaved with 0x92-01 to 0x92-04
                // reader commands and a closing 0x90-07. Because LSRKI_URL is static and may have
                // been replaced just above, the endpoint read here also applies to later tasks.
                String url_str = LSRKI_URL;

                try {
                    // Connections are set up the same way as in the other dialogues: POST, JSON
                    // content type header, 15000 ms connect timeout and 35000 ms read timeout.
                    url = new URL(url_str);

                    if (url_str.contains("https:")) {
                        httpsConnection = (HttpsURLConnection) url.openConnection();
                        httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpsConnection.setRequestMethod("POST");
                        httpsConnection.setConnectTimeout(15000);
                        httpsConnection.setReadTimeout(35000);
                        httpsConnection.setDoInput(true);
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setUseCaches (false);

                        outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                    } else {
                        httpConnection = (HttpURLConnection) url.openConnection();

                        httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setConnectTimeout(15000);
                        httpConnection.setReadTimeout(35000);
                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setUseCaches (false);

                        outputStream = new DataOutputStream(httpConnection.getOutputStream());
                    }

                    String tmp;
                    String response1 = "";

                    // Round one posts the serial number together with the 0x92-00 data, after any
                    // narrowing or ';' joining done during identification.
                    String input1 = "IDTECH01" + this.serialNumber + this.firmwareVersion;

                    UMLog.i(TAG, "1. URL: " + url_str + "\n" + "DATA: " + input1);

                    outputStream.writeBytes(input1);
                    outputStream.flush();
                    outputStream.close();

                    if (url_str.contains("https:")) {
                        inputStream = httpsConnection.getInputStream();
                    } else {
                        inputStream = httpConnection.getInputStream();
                    }

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    while ((tmp = bufferedReader.readLine()) != null) {
                        response1 += tmp;
                    }
                    UMLog.i(TAG, "[Response 1]" + response1);
                    bufferedReader.close();
                    inputStream.close();

                    if (url_str.contains("https:")) {
                        httpsConnection.disconnect();
                    } else {
                        httpConnection.disconnect();
                    }

                    // A missing 'Y' at index 9 fails with 258.
                    if ((response1 != null) && (response1.length() > 9) && (response1.charAt(9) == 'Y')) {
                        // do nothing
                    } else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    // After the first and last characters are dropped, the reply must start with
                    // the round-one tag followed by 'Y'. This repeats the index-9 check and also
                    // requires the exact tag text.
                    response1 = response1.substring(1, response1.length() - 1);

                    if (response1.startsWith("IDTECH01Y")) {
                        // pass
                    } else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "Error RKI identifying device.");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    // The payload after the 9-character tag and status is split into a fixed 32
                    // hex characters (16 bytes) and the rest. For example, 9 + 32 + 100 characters
                    // give 16 bytes for data1 and 50 bytes for data2.
                    byte[] data1 = Common.getBytesFromHexString(response1.substring(9, 9 + 32));
                    byte[] data2 = Common.getBytesFromHexString(response1.substring(9 + 32));

                    // The remainder goes first, with 0x92-01. The 16-byte block is sent second,
                    // with 0x92-02, so the order of these two commands is fixed.
                    byte[] res = null;
                    if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                        res = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x01, data2)), 2);
                    else
                        res = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x01, data2)), 2);

                    // A missing or short 0x92-01 reply, or a non-zero status byte, fails with 258.
                    if ((res == null) || (res.length < 10)) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to send the command 0x92-01");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    if ((res[11] != 0x00)) {
                        // error
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to send the command 0x92-01: received NAK");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                        res = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x02, data1)), 2);
                    else
                        res = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x02, data1)), 2);

                    // The 0x92-02 reply must be at least 16 bytes with status 0x00, because its
                    // length-prefixed payload becomes the body of round two.
                    if ((res == null) || (res.length < 16) || (res[11] != 0x00)) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to get Certificates");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }

                    // The big-endian length at bytes 12 and 13 selects the payload from byte 14,
                    // which is hex-encoded for round two.
                    int len = ((res[12] & 0xFF) << 8) + (res[13] & 0xFF);
                    byte[] res2 = new byte[len];
                    System.arraycopy(res, 14, res2, 0, len);

                    response1 = Common.getHexStringFromBytes(res2);

                    String input2 = "IDTECH02" + this.serialNumber + response1;

                    UMLog.i(TAG, "2. URL: " + url_str + "\n" + "DATA: " + input2);

                    if (url_str.contains("https:")) {
                        httpsConnection = (HttpsURLConnection) url.openConnection();
                        httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpsConnection.setRequestMethod("POST");
                        httpsConnection.setConnectTimeout(15000);
                        httpsConnection.setReadTimeout(35000);
                        httpsConnection.setDoInput(true);
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setUseCaches(false);
                        outputStream = new DataOutputStream(httpsConnection.getOutputStream());

                    } else {
                        httpConnection = (HttpURLConnection) url.openConnection();

                        httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setConnectTimeout(15000);
                        httpConnection.setReadTimeout(35000);
                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setUseCaches(false);
                        outputStream = new DataOutputStream(httpConnection.getOutputStream());
                    }

                    outputStream.writeBytes(input2);
                    outputStream.flush();
                    outputStream.close();

                    if (url_str.contains("https:")) {
                        inputStream = httpsConnection.getInputStream();
                    } else {
                        inputStream = httpConnection.getInputStream();
                    }

                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    response1 = "";
                    while ((tmp = bufferedReader.readLine()) != null) {
                        response1 += tmp;
                    }
                    UMLog.i(TAG, "[Response 2]" + response1);
                    bufferedReader.close();
                    inputStream.close();

                    if (url_str.contains("https:")) {
                        httpsConnection.disconnect();
                    } else {
                        httpConnection.disconnect();
                    }

                    // A round-two status other than 'Y' reports 259.
                    if ((response1 != null) && (response1.length() > 9) && (response1.charAt(9) == 'Y')) {
                        // do nothing
                    } else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }

                    response1 = response1.substring(1, response1.length() - 1);

                    // From the stripped reply, only the text after the first 41 characters is
                    // used: the tag, status and following 32 characters are skipped. The rest is
                    // decoded and sent with 0x92-03.
                    data1 = Common.getBytesFromHexString(response1.substring(9 + 32));

                    res = null;
                    if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                        res = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x03, data1)), 5);
                    else
                        res = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x03, data1)), 5);

                    // A missing or short 0x92-03 reply, or a non-zero status byte, fails with 258.
                    if ((res == null) || (res.length < 10)) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to send the command 0x92-03");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    if ((res[11] != 0x00)) {
                        // error
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to send the command 0x92-03: received NAK");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    // 0x92-04 carries no data. Its reply payload is what round three posts.
                    if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                        res = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x04, new byte[]{})), 2);
                    else
                        res = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x04, new byte[]{})), 2);

                    // The 0x92-04 reply must be at least 16 bytes with status 0x00; otherwise the
                    // task fails with 259.
                    if ((res == null) || (res.length < 16) || (res[11] != 0x00)) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to get Certificates");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }

                    len = ((res[12] & 0xFF) << 8) + (res[13] & 0xFF);
                    res2 = new byte[len];
                    System.arraycopy(res, 14, res2, 0, len);

                    response1 = Common.getHexStringFromBytes(res2);

                    // Round three posts the serial number and the 0x92-04 payload under the
                    // round-three tag.
                    String input3 = "IDTECH03" + this.serialNumber + response1;

                    UMLog.i(TAG, "3. URL: " + url_str + "\n" + "DATA: " + input3);

                    if (url_str.contains("https:")) {
                        httpsConnection = (HttpsURLConnection) url.openConnection();
                        httpsConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpsConnection.setRequestMethod("POST");
                        httpsConnection.setConnectTimeout(15000);
                        httpsConnection.setReadTimeout(35000);
                        httpsConnection.setDoInput(true);
                        httpsConnection.setDoOutput(true);
                        httpsConnection.setUseCaches (false);
                        outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                    }
                    else {
                        httpConnection = (HttpURLConnection) url.openConnection();
                        httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setConnectTimeout(15000);
                        httpConnection.setReadTimeout(35000);
                        httpConnection.setDoInput(true);
                        httpConnection.setDoOutput(true);
                        httpConnection.setUseCaches (false);
                        outputStream = new DataOutputStream(httpConnection.getOutputStream());
                    }

                    outputStream.writeBytes(input3);
                    outputStream.flush();
                    outputStream.close();

                    if (url_str.contains("https:")) {
                        inputStream = httpsConnection.getInputStream();
                    } else {
                        inputStream = httpConnection.getInputStream();
                    }

                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    response1 = "";
                    while ((tmp = bufferedReader.readLine()) != null) {
                        response1 += tmp;
                    }
                    UMLog.i(TAG, "[Response 3]" + response1);
                    bufferedReader.close();
                    inputStream.close();

                    if (url_str.contains("https:")) {
                        httpsConnection.disconnect();
                    } else {
                        httpConnection.disconnect();
                    }

                    // The round-three reply is stripped of its first and last characters and must
                    // then start with the round-three tag followed by 'Y'; otherwise the task
                    // fails with 259.
                    response1 = response1.substring(1, response1.length() - 1);

                    if (response1.startsWith("IDTECH03Y")) {
                        // pass
                    } else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "Error RKI identifying device.");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }

                    // 0x90-07 with a single 0x01 byte is sent only after the server accepts round
                    // three. Its acceptance is what makes this dialogue succeed.
                    if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                        res = bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x07, new byte[]{0x01})), 2);
                    else
                        res = usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x07, new byte[]{0x01})), 2);

                    // A missing, short or rejected 0x90-07 reply reports 259, even though every
                    // server round has already passed.
                    if ((res == null) || (res.length < 10)) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to send the command 0x90-07");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }

                    if ((res[11] != 0x00)) {
                        // error
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to send the command 0x90-07: received NAK");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }

                    // This dialogue reports "00" on success, like the other POST dialogues.
                    Runnable success = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify RKI Success");
                            IDT_Device.isCommandRunning = false;
                            listener.msgRKICompleted("00");
                        }
                    };
                    return success;
                }
                catch (Exception e) {
                    // Exceptions, including substring errors on short replies, are logged and fall
                    // through to the final Runnable, which reports 257.
                    System.out.println("Exception While Connecting: " + e.getMessage());
                    UMLog.i(TAG, "Exception While Connecting: " + e.getMessage());

                    StringWriter stringWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stringWriter));
                    UMLog.i(TAG, stringWriter.toString());

                    e.printStackTrace();
                }
            }
            else {
                // JSON dialogue for every type not matched by an earlier branch: the TaskManager
                // type that stores both values, the USB type with full-reply hex, the two
                // framed-command types and the version-pair types. Each step is a GET whose URL
                // carries the previous reader reply. The server answers with a Result and, on
                // success, the next reader command.
                String resultStatus = "";

                // preparing http post
                JSONObject jsonObj = fetchJson(RKI_URL + "authorize/" + this.serialNumber + "/" + this.firmwareVersion, "Authorize");

                // fetchJson requests RKI_URL plus the authorize segment, serialNumber and
                // firmwareVersion, and returns the object under the "Authorize" key. It returns
                // null on any fetch or parse failure, which reports 258.
                UMLog.i(TAG, "URL: " + RKI_URL + "authorize/" + this.serialNumber + "/" + this.firmwareVersion);

                if (jsonObj == null) {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to parse data from server");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }

                // org.json getString throws JSONException when the key is missing, which jumps to
                // the outer catch and then to the final 257 report. Result values are compared
                // ignoring case.
                resultStatus = jsonObj.getString("Result");

                if (resultStatus.equalsIgnoreCase("Success")) {
                    // proceed with the rest of the commands
                    String data = jsonObj.getString("Command");
                    UMLog.i(TAG, "Success, next command: " + data);

                    // The two framed-command types send the server's command as it arrives. Every
                    // other type strips it with unwrapFrame first, which returns null for text
                    // that is not framed as expected.
                    if (data != null) {
                        // unwrap command
                        if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG) || (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)) {
                        }
                        else {
                            data = unwrapFrame(data);
                        }
                    }

                    // A missing or unframed command fails with 258 before the reader is contacted.
                    if (data == null) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to authorize RKI");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(258);
                            }
                        };
                        return failHandler;
                    }

                    String step1 = null;
                    // Framed-command types send through usbReader.sendCommand with a wait value of
                    // 18 and need at least 7 reply bytes. Other types use sendRkiCommand. In both
                    // cases step1 is the hex of the whole reply, or null.
                    if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG) || (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)) {
                        byte[] res = null;
                        res = usbReader.sendCommand(data, 18);
                        if ((res != null) && (res.length >= 7)) {
                            step1 = Common.getHexStringFromBytes(res);
                        }
                    }
                    else {
                        step1 = sendRkiCommand(data);
                    }

                    // A null step1 means the reader gave no usable reply; that reports 257.
                    if (step1 == null) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed on Initialize RKI command");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(257);
                            }
                        };
                        return failHandler;
                    }

                    // pass forward to authenticate step 1
                    UMLog.i(TAG, "Authentication String 1: " + step1);

                    // The step 1 URL carries only the reply hex, without the serial number, and
                    // its result sits under the "Step 1" key.
                    jsonObj = fetchJson(RKI_URL + "step1/" + step1, "Step 1");

                    // From step 1 onward, a failed fetch or parse reports 259.
                    if (jsonObj == null) {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }

                    resultStatus = jsonObj.getString("Result");

                    if (resultStatus.equalsIgnoreCase("Success")) {
                        // proceed with the rest of the commands
                        data = jsonObj.getString("Command4");

                        // After a successful step 1, the next reader command is read from
                        // "Command4"; a missing value fails with 259.
                        if (data == null) {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(259);
                                }
                            };
                            return failHandler;
                        }

                        // The framing rule from the authorize step applies again: only
                        // non-framed-command types are unwrapped.
                        if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG) || (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)) {
                        }
                        else {
                            data = unwrapFrame(data);
                        }

                        if (data == null) {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to authorize RKI: wrong command protocol");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(259);
                                }
                            };
                            return failHandler;
                        }

                        // step2 is obtained in the same way as step1, using the same send path and
                        // reply rules.
                        String step2 = null;
                        if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG) || (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)) {
                            byte[] res = null;
                            res = usbReader.sendCommand(data, 18);
                            if ((res != null) && (res.length >= 7)) {
                                step2 = Common.getHexStringFromBytes(res);
                            }
                        }
                        else {
                            step2 = sendRkiCommand(data);
                        }

                        // A null step2 reports 257.
                        if (step2 == null) {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed on RKI authentication");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(257);
                                }
                            };
                            return failHandler;
                        }

                        // pass forward to authenticate step 2
                        jsonObj = fetchJson(RKI_URL + "step2/" + this.serialNumber + "/" + step2, "Step 2");

                        // Steps 2 and 3 put serialNumber before the reply hex in the URL path;
                        // step 2's result sits under the "Step 2" key.
                        if (jsonObj == null) {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(259);
                                }
                            };
                            return failHandler;
                        }

                        resultStatus = jsonObj.getString("Result");

                        // On success, "Command5" drives the third reader exchange.
                        if (resultStatus.equalsIgnoreCase("Success")) {
                            // proceed with the rest of the commands

                            data = jsonObj.getString("Command5");

                            if (data == null) {
                                // failure
                                Runnable failHandler = new Runnable() {
                                    @Override
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                        IDT_Device.isCommandRunning = false;
                                        listener.timeout(259);
                                    }
                                };
                                return failHandler;
                            }

                            if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG) || (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)) {
                            }
                            else {
                                data = unwrapFrame(data);
                            }

                            // An unframed "Command5" reports 257, unlike the same failure after
                            // step 1, which reports 259.
                            if (data == null) {
                                // failure
                                Runnable failHandler = new Runnable() {
                                    @Override
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to authorize RKI: wrong command protocol");
                                        IDT_Device.isCommandRunning = false;
                                        listener.timeout(257);
                                    }
                                };
                                return failHandler;
                            }

                            // step3 is obtained in the same way as step1 and step2.
                            String step3 = null;
                            if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG) || (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)) {
                                byte[] res = null;
                                res = usbReader.sendCommand(data, 18);
                                if ((res != null) && (res.length >= 7)) {
                                    step3 = Common.getHexStringFromBytes(res);
                                }
                            }
                            else {
                                step3 = sendRkiCommand(data);
                            }

                            if (step3 == null) {
                                // failure
                                Runnable failHandler = new Runnable() {
                                    @Override
                                    public void run() {
                                        UMLog.i(TAG, "notify failed on RKI authentication");
                                        IDT_Device.isCommandRunning = false;
                                        listener.timeout(257);
                                    }
                                };
                                return failHandler;
                            }

                            // pass forward to authenticate step 3
                            jsonObj = fetchJson(RKI_URL + "step3/" + this.serialNumber + "/" + step3, "Step 3");

                            // A failed step 3 fetch reports 260.
                            if (jsonObj == null) {
                                // failure
                                Runnable failHandler = new Runnable() {
                                    @Override
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to parse data from server");
                                        IDT_Device.isCommandRunning = false;
                                        listener.timeout(260);
                                    }
                                };
                                return failHandler;
                            }

                            resultStatus = jsonObj.getString("Result");

                            // Step 3 success carries "Mac Result". That value is passed unchanged
                            // to msgRKICompleted, whereas the other dialogues report "00".
                            if (resultStatus.equalsIgnoreCase("Success")) {
                                // proceed with the rest of the commands
                                final String macResult = jsonObj.getString("Mac Result");

                                if (macResult == null) {
                                    // failure
                                    Runnable failHandler = new Runnable() {
                                        @Override
                                        public void run() {
                                            UMLog.i(TAG, "notify RKI timeout");
                                            IDT_Device.isCommandRunning = false;
                                            listener.timeout(257);
                                        }
                                    };
                                    return failHandler;
                                }
                                else {
                                    // success
                                    Runnable success = new Runnable() {
                                        @Override
                                        public void run() {
                                            UMLog.i(TAG, "notify RKI Success");
                                            IDT_Device.isCommandRunning = false;
                                            listener.msgRKICompleted(macResult);
                                        }
                                    };
                                    return success;
                                }
                            }
                            else if (resultStatus.equalsIgnoreCase("Fail")) {
                                // A "Fail" result reads its code under the key "Error Code: ",
                                // including the colon and space, and reports 260 at step 3. Any
                                // other Result value at this step reports 257.
                                final String errorCode = jsonObj.getString("Error Code: ");
                                // failure
                                Runnable failHandler = new Runnable() {
                                    @Override
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
                                        IDT_Device.isCommandRunning = false;
                                        listener.timeout(260);
                                    }
                                };
                                return failHandler;
                            }
                            else {
                                // failure
                                Runnable failHandler = new Runnable() {
                                    @Override
                                    public void run() {
                                        UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                        IDT_Device.isCommandRunning = false;
                                        listener.timeout(257);
                                    }
                                };
                                return failHandler;
                            }
                        }
                        else if (resultStatus.equalsIgnoreCase("Fail")) {
                            // After step 2, a "Fail" result or any other non-success value reports
                            // 259.
                            final String errorCode = jsonObj.getString("Error Code: ");
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(259);
                                }
                            };
                            return failHandler;
                        }
                        else {
                            // failure
                            Runnable failHandler = new Runnable() {
                                @Override
                                public void run() {
                                    UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                    IDT_Device.isCommandRunning = false;
                                    listener.timeout(259);
                                }
                            };
                            return failHandler;
                        }
                    }
                    else if (resultStatus.equalsIgnoreCase("Fail")) {
                        // After step 1, a "Fail" result or any other non-success value reports
                        // 259.
                        final String errorCode = jsonObj.getString("Error Code: ");
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }
                    else {
                        // failure
                        Runnable failHandler = new Runnable() {
                            @Override
                            public void run() {
                                UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                                IDT_Device.isCommandRunning = false;
                                listener.timeout(259);
                            }
                        };
                        return failHandler;
                    }
                }
                else if (resultStatus.equalsIgnoreCase("Fail")) {
                    // At the authorize step, a "Fail" result or any other non-success value
                    // reports 258.
                    final String errorCode = jsonObj.getString("Error Code: ");
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to authorize RKI: error code: " + errorCode);
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }
                else {
                    // failure
                    Runnable failHandler = new Runnable() {
                        @Override
                        public void run() {
                            UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                            IDT_Device.isCommandRunning = false;
                            listener.timeout(258);
                        }
                    };
                    return failHandler;
                }
            }
        } catch (JSONException e) {
            // A missing JSON key at any step lands here; after the stack trace is printed, control
            // reaches the final Runnable.
            e.printStackTrace();
        }

        // The final fallback. Every branch inside the try returns its own Runnable, so this point
        // is reached only after a caught exception, and it reports 257.
        Runnable failHandler = new Runnable() {
            @Override
            public void run() {
                UMLog.i(TAG, "notify failed to authorize RKI: unknown error");
                IDT_Device.isCommandRunning = false;
                listener.timeout(257);
            }
        };
        return failHandler;
    }

    /**
     * Sends one raw hex command string by the path that matches the reader type and returns the
     * whole reply as hex, or null. The two TaskManager groups wrap the command with
     * Common.makeCommand: the first passes 200 as a second argument, the second passes none, and
     * neither checks reply length. Reader-object types use sendCommandForRKI with a wait value of
     * 5 and need at least 7 reply bytes.
     */
    private String sendRkiCommand(String command) {
        if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
            ResDataStruct result = new ResDataStruct();

            // A start result other than SUCCESS returns null. On success, resData is converted as
            // it is, without a length check.
            TaskManager.TaskStartRet ret = _taskManager.task_start_command_for_fw(Common.makeCommand(command, 200), result);

            if (ret != TaskManager.TaskStartRet.SUCCESS) {
                return null;
            }

            return Common.getHexStringFromBytes(result.resData);
        }
        else if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V))
        {
            ResDataStruct result = new ResDataStruct();

            // This pair uses the one-argument form of Common.makeCommand but handles the result in
            // the same way as above.
            TaskManager.TaskStartRet ret = _taskManager.task_start_command_for_fw(Common.makeCommand(command), result);

            if (ret != TaskManager.TaskStartRet.SUCCESS) {
                return null;
            }

            return Common.getHexStringFromBytes(result.resData);
        }
        else if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800))
        {
            byte[] result = null;

            // Every type in this list is sent through usbReader. A null reply or one shorter than
            // 7 bytes returns null, which callers report as a failed exchange.
            result = usbReader.sendCommandForRKI(command, 5);
            if ((result != null) && (result.length >= 7)) {
                return Common.getHexStringFromBytes(result);
            }
            else {
                return null;
            }
        }
        else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            byte[] result = null;

            // The serial-port type follows the same reply rule through rs232Reader.
            result = rs232Reader.sendCommandForRKI(command, 5);
            if ((result != null) && (result.length >= 7)) {
                return Common.getHexStringFromBytes(result);
            }
            else {
                return null;
            }
        }
        else if ((taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ||
                (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) {
            byte[] result = null;

            // The three types mapped to bluetoothReader follow the same reply rule.
            result = bluetoothReader.sendCommandForRKI(command, 5);
            if ((result != null) && (result.length >= 7)) {
                return Common.getHexStringFromBytes(result);
            }
            else {
                return null;
            }
        }
        // Types with no path here, such as the framed-command types and the revision-check types,
        // get null; their dialogues do not call this method.
        return null;
    }

    /**
     * Accepts a hex frame only when it starts with "02", ends with "03" and is longer than 14
     * characters. It returns the frame without its first and last 6 characters; otherwise it
     * returns null. For example, a 20-character frame yields characters 6 to 13, eight characters.
     * A null frame throws, so the callers check for null first.
     */
    private static String unwrapFrame(String frame){
        if (frame.startsWith("02") && frame.endsWith("03") && frame.length() > 14 )
        {
            return frame.substring(6, frame.length()-6);
        } else {
            return null;
        }
    }

    /**
     * Fetches the URL with a plain GET through URL.openStream and joins the body lines without
     * separators. It patches two trailing-comma patterns, parses the text, and returns the object
     * under jsonvalue, or the whole object when jsonvalue is empty. A malformed URL, an I/O error
     * or a JSON error, including a missing key, is printed and the method returns null.
     */
    private static JSONObject fetchJson(String url,String jsonvalue) {
        JSONObject jsonObj = null;
        try {
            // The whole URL, including the embedded reader hex, is URL-decoded first, so '%'
            // sequences and '+' signs are converted. Plain hex digits are not affected.
            url = URLDecoder.decode(url,"UTF-8");
            final URL website = new URL(url);
            // openStream uses the connection defaults, not the 15000 ms and 35000 ms timeouts that
            // the POST dialogues set.
            final BufferedReader in = new BufferedReader(new InputStreamReader(website.openStream()));
            String inputLine, webresult = "";
            while ((inputLine = in.readLine()) != null) {
                webresult += inputLine;
            }
            // Both replacements remove a comma before a closing brace so that org.json accepts the
            // text. For example, {"Authorize":{"Result":"Success"},} becomes
            // {"Authorize":{"Result":"Success"}}, and a quote followed by a comma, four spaces and
            // a brace loses the comma.
            webresult = webresult.replace("},}", "}}");
            webresult = webresult.replace("\",    }", "\"    }");
            JSONObject fullresult = new JSONObject(webresult);
            // With an empty key the top-level object is returned. Otherwise getJSONObject throws
            // JSONException when the key is absent or not an object, and the catch below turns
            // that into null.
            if(jsonvalue.length() > 0) {
                jsonObj = fullresult.getJSONObject(jsonvalue);
            } else {
                jsonObj = fullresult;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }
}
