/*
 * Performs remote key injection for one connected card reader in two phases. taskMain first
 * queries the reader for its serial number and for firmware or certificate data, picking commands
 * and transport (task manager, USB, RS232 or Bluetooth) from the reader type reported by
 * taskExport. It then relays a multi-step exchange between the reader and an HTTP key service:
 * each server reply is forwarded to the reader, and each reader reply is posted back to the
 * server. The serialNumber and firmwareInfo fields and the local lRKI flag carry what the first
 * phase learned into the second. Every outcome is returned as a Runnable that clears
 * IDT_Device.isCommandRunning and makes exactly one listener callback. sendRkiCommand,
 * extractPayload and fetchJsonObject are helpers for the framed device commands and the JSON-based
 * protocol.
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
import java.io.OutputStream;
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

public class RemoteKeyInjectionTask extends Task {
    /**
     * Base address for the JSON-based branch at the end of taskMain. The authorize, step1, step2
     * and step3 URLs are built by appending path segments straight onto this string, so it must
     * keep its trailing slash. It is public and non-final, so callers can repoint it before a task
     * runs, and it is read each time the task runs.
     */
    public static String RKI_URL = "https://rki.keyservice.example:8443/RKS_WebService/rest/rki/";

    /**
     * Override for the endpoint used by the DEVICE_KIOSK_III flows. When its length is 0, taskMain
     * falls back to a built-in demo or live default chosen by isDemo. Any non-empty value is used
     * exactly as given, including its scheme, and the https check in each branch looks at that
     * scheme.
     */
    public static String SRKI_URL = "";
    /**
     * Override shared by several branches: the lRKI path for non-Kiosk readers, the DEVICE_AUGUSTA
     * / DEVICE_MINISMART_II flow, the audio-jack and VP3300-family flow, and the NEO2 flow. An
     * empty value makes each branch use its own default, so one non-empty value sends all of those
     * flows to the same endpoint.
     */
    public static String LSRKI_URL = "";
    /**
     * Picks the demo defaults whenever the matching override URL is empty. For DEVICE_KIOSK_III it
     * also forces lRKI to true, which moves that reader from the trust-store path to the lRKI
     * exchange.
     */
    public static boolean isDemo = false;

    /**
     * Only one of the three transport handles is set, by whichever constructor built the task, and
     * the other two stay null. taskMain and sendRkiCommand choose a handle by reader type, so the
     * reader type must match the constructor that was used.
     */
    private IDTechUsbHid usbReader;
    private IDTechBluetoothLE bluetoothReader;
    private IDTechRS232 rs232Reader;
    /**
     * Receives exactly one callback per run, either timeout with an integer code or
     * msgRKICompleted with a result string. The callback is made from inside the returned
     * Runnable, never directly from taskMain.
     */
    private OnReceiverListener listener;

    /**
     * Filled during the query phase, and its form depends on the branch: hex of the whole firmware
     * reply, an ASCII firmware string, or hex certificate data, sometimes as two blocks joined by
     * ';'. Some network branches send it as-is in their first request. Others only use it to
     * decide lRKI.
     */
    private String firmwareInfo = null;
    /**
     * Set during the query phase and appended to every request the network phase makes. Its form
     * varies by branch: hex of a whole reply, ten ASCII bytes, or byteToString of ten bytes. The
     * server therefore receives a different serial format for each reader family.
     */
    private String serialNumber = null;
    /**
     * Optional suffix for the first request of the POST-based flows. When non-null and non-empty
     * it is appended after a ';'; null or "" adds nothing. The JSON branch ignores it.
     */
    private String extraData;

    /**
     * Source of getReaderType, which drives every branch choice in taskMain and sendRkiCommand.
     * The type is read again at each decision rather than cached.
     */
    private IDT_Device.TaskExport taskExport;

    /**
     * Six constructors cover the three transports, each with and without extraData. The overloads
     * without extraData set it to null so that no suffix is sent. Each stores only its own
     * transport handle, so the reader type reported by taskExport has to agree with the overload
     * chosen.
     */
    protected RemoteKeyInjectionTask(
            TaskManager taskManager,
            ReaderCommunication readerCommunication,
            OnReceiverListener listener,
            IDTechUsbHid usbReader, IDT_Device.TaskExport taskExport) {
        super(taskManager, readerCommunication);
        this.listener = listener;
        this.usbReader = usbReader;
        this.taskExport = taskExport;
        this.extraData = null;
    }

    protected RemoteKeyInjectionTask(
            TaskManager taskManager,
            ReaderCommunication readerCommunication,
            OnReceiverListener listener,
            IDTechRS232 rs232Reader, IDT_Device.TaskExport taskExport) {
        super(taskManager, readerCommunication);
        this.listener = listener;
        this.rs232Reader = rs232Reader;
        this.taskExport = taskExport;
        this.extraData = null;
    }

    protected RemoteKeyInjectionTask(
            TaskManager taskManager,
            ReaderCommunication readerCommunication,
            OnReceiverListener listener,
            IDTechBluetoothLE bluetoothReader, IDT_Device.TaskExport taskExport) {
        super(taskManager, readerCommunication);
        this.listener = listener;
        this.bluetoothReader = bluetoothReader;
        this.taskExport = taskExport;
        this.extraData = null;
    }

    /**
     * Same as the first USB overload, plus extraData, which the POST flows send after a ';' in
     * their first request. The RS232 and Bluetooth overloads below follow the same pattern.
     */
    protected RemoteKeyInjectionTask(
            TaskManager taskManager,
            ReaderCommunication readerCommunication,
            OnReceiverListener listener,
            IDTechUsbHid usbReader, IDT_Device.TaskExport taskExport, String extraData) {
        super(taskManager, readerCommunication);
        this.listener = listener;
        this.usbReader = usbReader;
        this.taskExport = taskExport;
        this.extraData = extraData;
    }

    protected RemoteKeyInjectionTask(
            TaskManager taskManager,
            ReaderCommunication readerCommunication,
            OnReceiverListener listener,
            IDTechRS232 rs232Reader, IDT_Device.TaskExport taskExport, String extraData) {
        super(taskManager, readerCommunication);
        this.listener = listener;
        this.rs232Reader = rs232Reader;
        this.taskExport = taskExport;
        this.extraData = extraData;
    }

    protected RemoteKeyInjectionTask(
            TaskManager taskManager,
            ReaderCommunication readerCommunication,
            OnReceiverListener listener,
            IDTechBluetoothLE bluetoothReader, IDT_Device.TaskExport taskExport, String extraData) {
        super(taskManager, readerCommunication);
        this.listener = listener;
        this.bluetoothReader = bluetoothReader;
        this.taskExport = taskExport;
        this.extraData = extraData;
    }

    /**
     * Reports a fixed task kind. It is the same for every instance whatever the reader type or
     * transport.
     */
    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.RemoteKeyInjection;
    }


    /**
     * Runs all device and network I/O synchronously on the calling thread, then returns a Runnable
     * that reports the result, so the caller decides where the callback runs. Every check that
     * fails returns early with its own Runnable. Exceptions caught in the network try blocks are
     * only logged, after which control drops to the generic Runnable at the end with code 257. A
     * JSONException from the JSON branch reaches the same place through the outer catch.
     */
    @Override
    protected Runnable taskMain() {
        // Chooses between two command and endpoint sets later on. It becomes true only for
        // VP3300-family firmware containing "v1.1" (never for DEVICE_VENDI), for DEVICE_AUGUSTA or
        // DEVICE_MINISMART_II at or above a version threshold, or for DEVICE_KIOSK_III when isDemo
        // is set.
        boolean lRKI = false;

        // The DEVICE_UNIPAY path goes through the task manager and Common.makeCommand with 200 as
        // the second argument. Both queries are issued before either result is checked, so a
        // failure in the first still lets the second run.
        if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
            ResDataStruct resDataForFw = new ResDataStruct();
            ResDataStruct resDataForSn = new ResDataStruct();
            TaskManager.TaskStartRet ret = this._taskManager.task_start_command_for_fw(
                    Common.makeCommand("7831", 200), resDataForFw);
            TaskManager.TaskStartRet ret2 = this._taskManager.task_start_command_for_fw(
                    Common.makeCommand("784602", 200), resDataForSn);
            // A start failure on either command, or a serial reply shorter than 10 bytes, ends the
            // task with code 258 before any server contact.
            if (ret != TaskManager.TaskStartRet.SUCCESS
                    || ret2 != TaskManager.TaskStartRet.SUCCESS
                    || resDataForSn.resData.length < 10) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            // Byte 3 of each reply must be 0x06; any other value is logged as a NAK and reported
            // as 258.
            if (resDataForFw.resData[3] != 0x06
                    || resDataForSn.resData[3] != 0x06) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            UMLog.i(this.TAG, "Fw version, SN received successfully");
            // Both values keep the full reply in hex, header bytes included, so the server sees
            // the raw frames rather than extracted fields.
            this.firmwareInfo = Common.getHexStringFromBytes(resDataForFw.resData);
            this.serialNumber = Common.getHexStringFromBytes(resDataForSn.resData);
        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            ResDataStruct resDataForSn = new ResDataStruct();
            TaskManager.TaskStartRet ret = this._taskManager.task_start_command_for_fw(
                    Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0]),
                    resDataForSn);
            // The reply must be at least 24 bytes, because the serial is read from offsets 14
            // through 23. Byte 11 is the status, and only 0 counts as success.
            if (ret != TaskManager.TaskStartRet.SUCCESS
                    || resDataForSn.resData.length < 24) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Serial Number");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            if (resDataForSn.resData[11] != 0) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            // Copies ten bytes starting at offset 14. For a 24-byte reply that is bytes 14–23,
            // which are turned into characters by Common.getAsciiFromByte.
            byte[] destSerialNumber = new byte[10];
            System.arraycopy(resDataForSn.resData, 14, destSerialNumber, 0, destSerialNumber.length);
            this.serialNumber = Common.getAsciiFromByte(destSerialNumber);
            UMLog.i(this.TAG, "SN received successfully: " + this.serialNumber);
        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM || ReaderInfo.DEVICE_TYPE.DEVICE_VENDI == this.taskExport.getReaderType()) {
            byte[] snRes = null;
            byte[] fwRes = null;
            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
                snRes = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 3);
                fwRes = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])), 3);
            } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                snRes = this.rs232Reader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);
                fwRes = this.rs232Reader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])), 2);
            } else {
                snRes = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);
                fwRes = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])), 2);
            }
            // Only the serial reply is required here. A missing or short firmware reply does not
            // fail the task; it just leaves firmwareInfo null and lRKI false.
            if (snRes == null
                    || snRes.length < 24) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            if (snRes[11] != 0) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            // Firmware text is used only when the reply is longer than 19 bytes. The check is a
            // plain substring match on "v1.1", so any firmware string containing it anywhere, such
            // as "v1.12", turns on the lRKI path.
            if (fwRes != null && fwRes.length > 19) {
                this.firmwareInfo = Common.getAsciiFromByte(fwRes);
                if (this.firmwareInfo.contains("v1.1")) {
                    lRKI = true;
                }
            }
            // DEVICE_VENDI always runs with lRKI false, whatever its firmware reports, so it never
            // fetches certificates and always takes the sendRkiCommand-based POST flow.
            if (ReaderInfo.DEVICE_TYPE.DEVICE_VENDI == this.taskExport.getReaderType()) {
                lRKI = false;
            }
            // Default serial form for this family: ten bytes from offset 14 as ASCII. The lRKI
            // block below replaces it with a different encoding of the same ten bytes.
            byte[] destSerialNumber = new byte[10];
            System.arraycopy(snRes, 14, destSerialNumber, 0, destSerialNumber.length);
            this.serialNumber = Common.getAsciiFromByte(destSerialNumber);
            UMLog.i(this.TAG, "SN received successfully: " + this.serialNumber);

            // On the lRKI path the serial is re-encoded with Common.byteToString over bytes 14–23.
            // The reader's certificate data is then fetched with 0x90/0x22, and firmwareInfo is
            // overwritten with it, so the firmware string read above is only used to set the flag.
            if (lRKI) {
                this.serialNumber = Common.byteToString(Arrays.copyOfRange(snRes, 14, 24)); //convert hex byte to string
                byte[] res = null;
                // The integer argument for the certificate query (10 over Bluetooth, 8 otherwise)
                // is larger than for the serial and firmware queries above.
                if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
                    res = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[0])), 10);
                else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
                    res = this.rs232Reader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[0])), 8);
                else
                    res = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[0])), 8);
                // Reply layout assumed throughout this file: status at byte 11 and a big-endian
                // payload length in bytes 12–13, followed by the payload from offset 14. The
                // length must fit in what remains. Example: a 40-byte reply with bytes 12–13 =
                // 0x00,0x1A gives 26, which equals 40 − 14 and passes. 0x00,0x1B would fail.
                if (res == null
                        || res.length < 16
                        || res[11] != 0
                        || ((res[12] & 0xff) << 8) + (res[13] & 0xff) > res.length - 14) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Certificates");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                // The length is recomputed the same way as in the check above, so the copy can
                // never read past the end of res.
                int dataLen = ((res[12] & 0xff) << 8) + (res[13] & 0xff);
                byte[] bytesData = new byte[dataLen];
                System.arraycopy(res, 14, bytesData, 0, dataLen);
                // firmwareInfo now holds only the certificate payload in hex, without the 14-byte
                // header. The lRKI network branch sends it unchanged in its first request.
                this.firmwareInfo = Common.getHexStringFromBytes(bytesData);
            }
        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
                || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {

            // SecureMag readers use fixed hex command strings sent through usbReader without
            // grsiP2Command framing. Here the acknowledgement is at byte 0, not byte 3 as in the
            // other families.
            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
                    || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
                byte[] ret = this.usbReader.sendCommand("0252220371", 3);
                // cf is only the minimum reply length for each query: 4 bytes for the firmware
                // reply and 7 for the serial reply.
                int cf = 4;
                if (ret == null || ret.length < cf) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                if (ret[0] != 0x06) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number: received NAK");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                // The whole firmware reply, ack byte included, is stored as hex and later becomes
                // a path segment in the authorize URL of the JSON branch.
                this.firmwareInfo = Common.getHexStringFromBytes(ret);
                UMLog.i(this.TAG, "FW version: " + this.firmwareInfo);
                ret = this.usbReader.sendCommand("02524E031D", 7);
                cf = 7;
                if (ret == null || ret.length < cf) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                if (ret[0] != 0x06) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number: received NAK");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                // As with firmware, the complete serial reply is stored as hex, not an extracted
                // field.
                this.serialNumber = Common.getHexStringFromBytes(ret);
                UMLog.i(this.TAG, "Device SN: " + this.serialNumber);

            } else {
                // DEVICE_AUGUSTA and DEVICE_MINISMART_II query firmware with "7831" through
                // usbReader. The reply must be longer than 7 bytes and carry 0x06 at byte 3.
                byte[] ret = this.usbReader.sendCommand("7831", 5);
                int cf = 7;
                if (ret == null || ret.length <= cf) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                if (ret[3] != 0x06) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number: received NAK");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                // Drops the 4 leading bytes and the last 3 bytes: the length is ret.length − 7,
                // copied from offset 4. Example: a 30-byte reply gives 23 bytes taken from offsets
                // 4–26.
                byte[] temp = new byte[ret.length - cf];
                System.arraycopy(ret, 4, temp, 0, temp.length);

                this.firmwareInfo = Common.getAsciiFromByte(temp);
                UMLog.i(this.TAG, "FW version: " + this.firmwareInfo);
                // Takes five characters starting at the first 'V' and compares them as strings, so
                // the comparison is character by character, not numeric. Example: "V1.10" against
                // "V1.03" differs first at the fourth character, '1' > '0', so the result is ≥ 0
                // and lRKI becomes true.
                int posVer = this.firmwareInfo.indexOf('V');
                String str = this.firmwareInfo.substring(posVer, posVer + 5);
                // DEVICE_MINISMART_II needs "V2.03" or later. DEVICE_AUGUSTA needs "V1.03" or
                // later. The flag later picks the command suffixes used in the Augusta/MiniSmart
                // network branch.
                if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                    if (str.compareTo("V2.03") >= 0) {
                        lRKI = true;
                    } else {
                        lRKI = false;
                    }
                } else {
                    if (str.compareTo("V1.03") >= 0) {
                        lRKI = true;
                    } else {
                        lRKI = false;
                    }
                }

                // get serial#
                ret = this.usbReader.sendCommand("784602", 5);
                cf = 7;
                // The reply must be at least 14 bytes, because ten serial bytes are copied from
                // offset 4 through offset 13. The extra length < 14 test is stricter than the cf
                // test before it.
                if (ret == null || ret.length <= cf || ret.length < 14) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                if (ret[3] != 0x06) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number: received NAK");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                // The serial is the ten ASCII bytes right after the 4-byte header, unlike the
                // hex-of-whole-reply form used for SecureMag.
                temp = new byte[10];
                System.arraycopy(ret, 4, temp, 0, 10);
                this.serialNumber = Common.getAsciiFromByte(temp);
                UMLog.i(this.TAG, "Device SN: " + this.serialNumber);
            }
        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            // NEO2 readers run three commands in order: a serial query (0x12/0x01), 0x12/0x00 with
            // a single zero data byte, and 0x92/0x00, whose payload becomes firmwareInfo.
            // Bluetooth uses bluetoothReader with 3, USB uses usbReader with 2.
            byte[] ret;
            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                ret = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 3);
            } else {
                ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);
            }
            // Same rule as the VP3300 family: 24 bytes are needed so that offsets 14–23 exist, and
            // byte 11 must be 0.
            if (ret == null
                    || ret.length < 24) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            if (ret[11] != 0) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            byte[] destSerialNumber = new byte[10];
            System.arraycopy(ret, 14, destSerialNumber, 0, destSerialNumber.length);
            this.serialNumber = Common.getAsciiFromByte(destSerialNumber);
            UMLog.i(this.TAG, "SN received successfully: " + this.serialNumber);

            // The 0x12/0x00 reply is only checked for length and status. Nothing from it is
            // stored, but a non-zero status still stops the task before the certificate query.
            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                ret = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x00, new byte[]{(byte) 0x00})), 3);
            else
                ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x00, new byte[]{(byte) 0x00})), 2);
            // 12 bytes is the least that lets byte 11, the status, be read.
            if (ret == null || ret.length < 12) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to send the command 0x12-00");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            if (ret[11] != 0) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to send the command 0x12-00: received NAK");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }

            // The 0x92/0x00 reply carries the data that the NEO2 network flow sends in its first
            // request. It goes through the same length-prefix check, with code 258 on failure.
            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                ret = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x00, new byte[0])), 3);
            else
                ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x00, new byte[0])), 2);
            if (ret == null
                    || ret.length < 16
                    || ((ret[12] & 0xff) << 8) + (ret[13] & 0xff) > ret.length - 14) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to send the command 0x92-00");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            // The outer payload is copied out first. Its contents are then parsed one of two ways,
            // depending on whether its hex form contains the marker string below.
            int dataLen = ((ret[12] & 0xff) << 8) + (ret[13] & 0xff);
            byte[] bytesData = new byte[dataLen];
            System.arraycopy(ret, 14, bytesData, 0, dataLen);
            this.firmwareInfo = Common.getHexStringFromBytes(bytesData);
            // The marker test runs on the hex string, so it matches the sequence anywhere in the
            // payload, not only at the start. When it matches, the inner length is little-endian
            // at bytes 4–5 and the data starts at offset 6. Example: bytes 4–5 = 0x10,0x02 give
            // 0x0210 = 528 bytes copied from offset 6.
            if (this.firmwareInfo.contains("066746F4D6020000")) {
                dataLen = (((bytesData[5] & 0xff) << 8) + (bytesData[4] & 0xff));
                // make sure the length is ok
                if (dataLen > bytesData.length - 6) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get certCSK 1");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(259);
                        }
                    };
                }
                // Only this inner block is kept; firmwareInfo replaces the full payload hex with
                // it. An inner length larger than what follows offset 6 ends the task with code
                // 259 instead.
                byte[] certData = new byte[dataLen];
                System.arraycopy(bytesData, 6, certData, 0, dataLen);
                this.firmwareInfo = Common.getHexStringFromBytes(certData);
            } else // length-prefixed certificate data, optionally followed by a second length-prefixed block
            {
                // Without the marker, parsing happens only when the payload is longer than 1020
                // bytes; otherwise firmwareInfo keeps the full payload hex set above. Each block
                // has a 2-byte big-endian length. Example: 1100 bytes with first prefix 0x0200
                // copy 512 bytes from 2–513, so index becomes 514 and the second prefix is read at
                // 514–515.
                int index = 0;
                if (bytesData.length > 1020) {
                    dataLen = (((bytesData[index++] & 0xff) << 8) + (bytesData[index++] & 0xff));
                    // make sure the length is ok
                    if (dataLen > bytesData.length - index) {
                        return new Runnable() {
                            public final void run() {
                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get certCSK 2");
                                IDT_Device.isCommandRunning = false;
                                RemoteKeyInjectionTask.this.listener.timeout(259);
                            }
                        };
                    }
                    byte[] certData = new byte[dataLen];
                    System.arraycopy(bytesData, index, certData, 0, dataLen);
                    this.firmwareInfo = Common.getHexStringFromBytes(certData);
                    index += dataLen;
                    // More than one byte must remain so that both bytes of the second length
                    // prefix can be read. With exactly one leftover byte, or none, only the first
                    // block is kept.
                    if (bytesData.length - index > 1) {
                        dataLen = (((bytesData[index++] & 0xff) << 8) + (bytesData[index++] & 0xff));

                        // make sure the length is ok
                        if (dataLen > bytesData.length - index) {
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify command 0x92-00 response error 3");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(259);
                                }
                            };
                        }
                        byte[] secondData = new byte[dataLen];
                        System.arraycopy(bytesData, index, secondData, 0, dataLen);
                        // The result has the form first-block-hex;second-block-hex. The NEO2
                        // network flow sends this joined string unchanged after the serial.
                        this.firmwareInfo += ";" + Common.getHexStringFromBytes(secondData);
                    }
                }
            }
        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) {

            // IDT_Device._isK4 chooses between two near-identical DEVICE_KIOSK_III paths. Both
            // read the serial with 0x12/0x01 and the certificates with 0x90/0x22. Only the non-K4
            // path also rejects a non-zero status byte on the certificate reply.
            if (IDT_Device._isK4) {
                byte[] ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);
                if (ret == null || ret.length < 14) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Serial Number");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                if (ret[11] != 0) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Serial Number: received NAK");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                // Only 14 bytes are required, but Arrays.copyOfRange(ret, 14, 24) always returns
                // ten bytes and pads with zeros past the end. A 14-byte reply therefore yields ten
                // zero bytes before byteToString.
                this.serialNumber = Common.byteToString(Arrays.copyOfRange(ret, 14, 24));

                // Certificate query. Its payload, taken after the 14-byte header, becomes
                // firmwareInfo and is later sent in the first Kiosk request.
                ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[0])), 8);
                if (ret == null
                        || ret.length < 16
                        || ((ret[12] & 0xff) << 8) + (ret[13] & 0xff) > ret.length - 14) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Certificates");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                int dataLen = ((ret[12] & 0xff) << 8) + (ret[13] & 0xff);
                byte[] bytesData = new byte[dataLen];
                System.arraycopy(ret, 14, bytesData, 0, dataLen);
                this.firmwareInfo = Common.getHexStringFromBytes(bytesData);
            } else {

                // Non-K4 path. It matches the K4 path except for the status check on the
                // certificate reply further down.
                byte[] ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);
                if (ret == null
                        || ret.length < 14) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Serial Number");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                if (ret[11] != 0) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Serial Number: received NAK");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                this.serialNumber = Common.byteToString(Arrays.copyOfRange(ret, 14, 24));

                ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x22, new byte[0])), 8);
                // Unlike the K4 path above, a non-zero status at byte 11 of the certificate reply
                // also fails here.
                if (ret == null
                        || ret.length < 16 || ret[11] != 0
                        || ((ret[12] & 0xff) << 8) + (ret[13] & 0xff) > ret.length - 14) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Certificates");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                int dataLen = ((ret[12] & 0xff) << 8) + (ret[13] & 0xff);
                byte[] bytesData = new byte[dataLen];
                System.arraycopy(ret, 14, bytesData, 0, dataLen);
                this.firmwareInfo = Common.getHexStringFromBytes(bytesData);
            }


        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
            // DEVICE_UNIPAY_USB reuses the "7831" and "784602" queries over usbReader. Each reply
            // must be longer than 7 bytes with 6 at byte 3, and each is stored as full-reply hex.
            // lRKI is never set, so this reader ends up in the JSON branch.
            byte[] ret = this.usbReader.sendCommand("7831", 5);
            if (ret == null || ret.length <= 7) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            if (ret[3] != 6) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            this.firmwareInfo = Common.getHexStringFromBytes(ret);
            UMLog.i(this.TAG, "FW version: " + this.firmwareInfo);

            ret = this.usbReader.sendCommand("784602", 5);
            if (ret == null || ret.length <= 7) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            if (ret[3] != 6) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            this.serialNumber = Common.getHexStringFromBytes(ret);
            UMLog.i(this.TAG, "Device SN: " + this.serialNumber);
        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            // VP2000 and VP8800 readers query the serial (0x12/0x01) and firmware (0x29/0x00) back
            // to back. Unlike the VP3300 family, a missing or failed firmware reply fails the task
            // here.
            byte[] retSn = null;
            byte[] retFw = null;
            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
                retSn = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 3);
                retFw = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])), 3);
            } else {
                retSn = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x12, (byte) 0x01, new byte[0])), 2);
                retFw = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])), 2);
            }

            // 12 bytes is enough to read the status at byte 11. Both replies must be present and
            // long enough before either status is checked.
            if (retSn == null || retFw == null
                    || retSn.length < 12 || retFw.length < 12) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }
            if (retFw[11] != 0
                    || retSn[11] != 0) {
                return new Runnable() {
                    public final void run() {
                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get FW version/Serial Number: received NAK");
                        IDT_Device.isCommandRunning = false;
                        RemoteKeyInjectionTask.this.listener.timeout(258);
                    }
                };
            }

            // report a "Kiosk" product name as "NEO  "
            if (retFw != null && retFw.length > 19) {
                // The comparison and overwrite change retFw in place, before it is hex-encoded.
                // Only the firmware string sent to the server is affected. The length > 19 test
                // guarantees that offsets 14–18 exist.
                if (retFw[14] == 0x4b && retFw[15] == 0x69 && retFw[16] == 0x6f && retFw[17] == 0x73 && retFw[18] == 0x6b) {
                    retFw[14] = 0x4E;
                    retFw[15] = 0x45;
                    retFw[16] = 0x4F;
                    retFw[17] = 0x20;
                    retFw[18] = 0x20;
                }
            }

            this.firmwareInfo = Common.getHexStringFromBytes(retFw);
            // The serial is lowercased with Locale.US so the prefix test below can match hex
            // letters in a fixed case. When the 28-character prefix matches, the result is a
            // replacement prefix plus characters 28–51 (24 hex characters, 12 bytes). Anything
            // past character 52 is dropped, so a 60-character serial becomes 52 characters.
            this.serialNumber = Common.getHexStringFromBytes(retSn).toLowerCase(Locale.US);
            if (this.serialNumber.startsWith("5669564f7465636832001200000f")) {
                this.serialNumber = "5669564f7465636832001200000a" + this.serialNumber.substring(28, 52);
            }
            UMLog.i(this.TAG, "Fw version, SN received successfully: " + this.firmwareInfo + " / " + this.serialNumber);
        } else {
            // Reader types not handled above end with code 258 before any network request is made.
            return new Runnable() {
                public final void run() {
                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI failed: unsupported device");
                    IDT_Device.isCommandRunning = false;
                    RemoteKeyInjectionTask.this.listener.timeout(258);
                }
            };
        }

        // Second phase. The outer try catches only JSONException, which the JSON branch can throw.
        // Each POST branch has its own catch for every other exception, and after it control
        // reaches the generic code-257 Runnable at the end of taskMain.
        try {
            // Holds the next framed command sent to the reader, and in the sendRkiCommand flow
            // also the reader's hex reply.
            String retStr = "";
            // A single connection variable is reused for every request in a branch. Each step
            // opens a new connection to the same URL and disconnects it after reading the reply.
            HttpURLConnection connection = null;
            // DEVICE_AUGUSTA / DEVICE_MINISMART_II flow: three rounds of "send a command to the
            // reader, POST its reply, forward the server's payload". The lRKI variants of the
            // three commands end in 33, 34 and 35; the others end in 30, 31 and 32.
            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                    || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                byte[] ret = null;
                if (lRKI) {
                    ret = this.usbReader.sendCommand("55524B4933", 5); //3.Initialize Remote key injection
                } else {
                    ret = this.usbReader.sendCommand("55524B4930", 5); //0.Initialize Remote key injection
                }
                // Both init commands must return at least 29 bytes with 0x06 at byte 3. The
                // payload taken below depends on this minimum size.
                if (ret == null
                        || ret.length < 29) { // Response length is too short
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "Response length is too short");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                if (ret[3] != 0x06) {
                    final String commandName = lRKI ? "55524B4933" : "55524B4930";
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "received NAK for command " + commandName);
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                String retHexStrTemp = Common.getHexStringFromBytes(ret);
                UMLog.i(this.TAG, "Response String 1: " + retHexStrTemp);

                // In hex, characters 8 to length−6 drop the first 4 bytes and the last 3, and the
                // rest is upper-cased. Example: a 29-byte reply gives 58 hex characters, so
                // characters 8–51 are kept: 44 characters, 22 bytes of payload.
                String newHexData = retHexStrTemp.substring(8, retHexStrTemp.length() - 6).toUpperCase(Locale.US);

                // This flow uses LSRKI_URL or its own default and ignores isDemo.
                final String strURL = LSRKI_URL.length() > 0 ? LSRKI_URL : "https://api.rki.keyservice.example/api/lrki/process";
                URL url = null;
                try {
                    url = new URL(strURL);
                    OutputStream os = null;
                    // Both branches configure the connection the same way; only the cast differs,
                    // and the HttpsURLConnection cast only works for https URLs. The timeouts are
                    // 15 s to connect and 35 s to read. The body is a plain concatenated string
                    // even though the Content-Type header says JSON.
                    if (strURL.contains("https:")) {
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(35000);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        os = connection.getOutputStream();
                    } else {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(35000);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        os = connection.getOutputStream();
                    }

                    DataOutputStream printout = new DataOutputStream(os);
                    // Request body: the fixed eight-character step tag ending in 01, then the
                    // serial, then the reader payload. Every later request uses the same shape
                    // with tags ending 02 and 03.
                    String reqData = "IDTECH01" + this.serialNumber + newHexData;

                    if (this.extraData != null && this.extraData.length() > 0) {
                        reqData += ";" + this.extraData;
                    }

                    UMLog.i(this.TAG, "1. URL: " + strURL + "\nDATA: " + reqData);
                    // DataOutputStream.writeBytes writes only the low byte of each char. That is
                    // fine for the ASCII hex and tag text, but any extraData characters outside
                    // Latin-1 would be truncated.
                    printout.writeBytes(reqData);
                    printout.flush();
                    // The output stream is closed before getInputStream, which completes the
                    // request and makes the server reply available.
                    printout.close();
                    os.close();

                    InputStream in = null;
                    if (strURL.contains("https:")) {
                        in = connection.getInputStream();
                    } else {
                        in = connection.getInputStream();
                    }

                    // The reply is read with the platform default charset. Lines are joined
                    // without separators, so a multi-line reply becomes one string.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    String line;

                    String responseTemp = "";
                    while ((line = rd.readLine()) != null) {
                        responseTemp += line;
                    }

                    UMLog.i(this.TAG, "[Response 1] " + responseTemp);
                    rd.close();
                    in.close();
                    if (strURL.contains("https:")) {
                        connection.disconnect();
                    } else {
                        connection.disconnect();
                    }

                    // Normalization shared by every POST step. A reply starting with '<' is cut
                    // from the first occurrence of the step tag's six-character stem to the last
                    // '<' and wrapped in quotes. Any other reply that does not start with a quote
                    // is wrapped as well. After this, character 0 is a quote and character 9 is
                    // the first character after the eight-character tag.
                    if (responseTemp != null && responseTemp.length() > 0) {
                        if (responseTemp.charAt(0) == '<') {
                            int start = responseTemp.indexOf("IDTECH");
                            int end = responseTemp.lastIndexOf('<');
                            // If the stem is missing, there is no '<' after it, or it appears only
                            // after the last '<', the markup cannot be cut and the task ends with
                            // code 258.
                            if ((start == -1) || (end == -1) || (start >= end)) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(258);
                                    }
                                };
                            }
                            String strTemp = responseTemp.substring(start, end);
                            responseTemp = "\"" + strTemp + "\"";
                        } else if (responseTemp.charAt(0) != '"') {
                            responseTemp = "\"" + responseTemp + "\"";
                        }
                    }

                    // 'Y' at index 9 marks a positive reply. substring(10, len−1) then drops the
                    // opening quote, the tag, the 'Y' and the closing quote. Example: tag +
                    // "YABCD" normalized to 15 characters gives characters 10–13, "ABCD", which is
                    // appended to the next reader command.
                    if (responseTemp != null && responseTemp.length() > 9 && responseTemp.charAt(9) == 'Y') {
                        int temLen = responseTemp.length();
                        if (lRKI) {
                            retStr = "55524B4934" + responseTemp.substring(10, temLen - 1);
                        } else {
                            retStr = "55524B4931" + responseTemp.substring(10, temLen - 1);
                        }
                        // The server payload is sent as hex after the second command prefix, and
                        // the reader's reply must again be at least 29 bytes with 0x06 at byte 3.
                        ret = this.usbReader.sendCommand(retStr, 5);
                        if (ret == null
                                || ret.length < 29) { // Response length is too short
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "Response length is too short");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(258);
                                }
                            };
                        }
                        if (ret[3] != 0x06) {
                            final String commandName = lRKI ? "55524B4934" : "55524B4931";
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "received NAK for command " + commandName);
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(258);
                                }
                            };
                        }
                        String retHexStrTemp2 = Common.getHexStringFromBytes(ret);
                        UMLog.i(this.TAG, "Response String 2: " + retHexStrTemp2);

                        // Same 4-byte / 3-byte trimming as the first reply, before the payload is
                        // posted with the second step tag.
                        String newHexData2 = retHexStrTemp2.substring(8, retHexStrTemp2.length() - 6).toUpperCase(Locale.US);
                        // A fresh connection is opened for each step, because the previous one was
                        // disconnected after its reply was read.
                        if (strURL.contains("https:")) {
                            connection = (HttpsURLConnection) url.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(35000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            os = connection.getOutputStream();
                        } else {
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(35000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            os = connection.getOutputStream();
                        }

                        printout = new java.io.DataOutputStream(os);
                        reqData = "IDTECH02" + this.serialNumber + newHexData2;
                        UMLog.i(this.TAG, "2. URL: " + strURL + "\nDATA: " + reqData);
                        printout.writeBytes(reqData);
                        printout.flush();
                        printout.close();
                        os.close();

                        in = null;
                        if (strURL.contains("https:")) {
                            in = connection.getInputStream();
                        } else {
                            in = connection.getInputStream();
                        }

                        rd = new BufferedReader(new InputStreamReader(in));

                        responseTemp = "";
                        while ((line = rd.readLine()) != null) {
                            responseTemp += line;
                        }

                        UMLog.i(this.TAG, "[Response 2] " + responseTemp);
                        rd.close();
                        in.close();
                        if (strURL.contains("https:")) {
                            connection.disconnect();
                        } else {
                            connection.disconnect();
                        }

                        if (responseTemp != null && responseTemp.length() > 0) {
                            if (responseTemp.charAt(0) == '<') {
                                int start = responseTemp.indexOf("IDTECH");
                                int end = responseTemp.lastIndexOf('<');
                                if ((start == -1) || (end == -1) || (start >= end)) {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.timeout(258);
                                        }
                                    };
                                }
                                String strTemp = responseTemp.substring(start, end);
                                responseTemp = "\"" + strTemp + "\"";
                            } else if (responseTemp.charAt(0) != '"') {
                                responseTemp = "\"" + responseTemp + "\"";
                            }


                        }

                        if (responseTemp != null && responseTemp.length() > 9 && responseTemp.charAt(9) == 'Y') {
                            temLen = responseTemp.length();
                            if (lRKI) {
                                retStr = "55524B4935" + responseTemp.substring(10, temLen - 1);
                            } else {
                                retStr = "55524B4932" + responseTemp.substring(10, temLen - 1);
                            }
                            ret = this.usbReader.sendCommand(retStr, 5);
                            // The third command's reply minimum depends on lRKI: at least 29 bytes
                            // for the lRKI variant and only 6 for the other. Byte 3 must still be
                            // 0x06 in both cases.
                            if (ret == null
                                    || (lRKI && ret.length < 29)
                                    || (!lRKI && ret.length < 6)) { // Response length is too short
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "Response length is too short");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(258);
                                    }
                                };
                            }
                            if (ret[3] != 0x06) {
                                final String commandName = lRKI ? "55524B4935" : "55524B4932";
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "received NAK for command " + commandName);
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(258);
                                    }
                                };
                            }
                            String retHexStrTemp3 = Common.getHexStringFromBytes(ret);
                            UMLog.i(this.TAG, "Response String 3: " + retHexStrTemp3);

                            // The third reader reply is trimmed the same way and posted with the
                            // tag ending 03. This flow has no fourth reader command.
                            String newHexData3 = retHexStrTemp3.substring(8, retHexStrTemp3.length() - 6).toUpperCase(Locale.US);
                            if (strURL.contains("https:")) {
                                connection = (HttpsURLConnection) url.openConnection();
                                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(35000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                os = connection.getOutputStream();
                            } else {
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(35000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                os = connection.getOutputStream();
                            }

                            printout = new java.io.DataOutputStream(os);
                            reqData = "IDTECH03" + this.serialNumber + newHexData3;
                            UMLog.i(this.TAG, "3. URL: " + strURL + "\nDATA: " + reqData);
                            printout.writeBytes(reqData);
                            printout.flush();
                            printout.close();
                            os.close();

                            in = null;
                            if (strURL.contains("https:")) {
                                in = connection.getInputStream();
                            } else {
                                in = connection.getInputStream();
                            }

                            rd = new BufferedReader(new InputStreamReader(in));

                            responseTemp = "";
                            while ((line = rd.readLine()) != null) {
                                responseTemp += line;
                            }

                            UMLog.i(this.TAG, "[Response 3] " + responseTemp);
                            rd.close();
                            in.close();
                            if (strURL.contains("https:")) {
                                connection.disconnect();
                            } else {
                                connection.disconnect();
                            }

                            if (responseTemp != null && responseTemp.length() > 0) {
                                if (responseTemp.charAt(0) == '<') {
                                    int start = responseTemp.indexOf("IDTECH");
                                    int end = responseTemp.lastIndexOf('<');
                                    if ((start == -1) || (end == -1) || (start >= end)) {
                                        return new Runnable() {
                                            public final void run() {
                                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                                IDT_Device.isCommandRunning = false;
                                                RemoteKeyInjectionTask.this.listener.timeout(258);
                                            }
                                        };
                                    }
                                    String strTemp = responseTemp.substring(start, end);
                                    responseTemp = "\"" + strTemp + "\"";
                                } else if (responseTemp.charAt(0) != '"') {
                                    responseTemp = "\"" + responseTemp + "\"";
                                }
                            }

                            // A positive third reply completes the flow with
                            // msgRKICompleted("00"). Any other reply reports code 257.
                            if (responseTemp != null && responseTemp.length() > 9 && responseTemp.charAt(9) == 'Y') {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI Success");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.msgRKICompleted("00");
                                    }
                                };
                            } else {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI timeout");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(257);
                                    }
                                };
                            }
                        } else {
                            // A negative second reply reports code 259, while a negative first
                            // reply, below, reports 258. The codes therefore show how far the
                            // exchange got.
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(259);
                                }
                            };
                        }
                    } else {
                        return new Runnable() {
                            public final void run() {
                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                RemoteKeyInjectionTask.this.listener.timeout(258);
                            }
                        };
                    }
                } catch (Exception e) {
                    // The exception is written to stdout, to UMLog as a message and a full stack
                    // trace, and to stderr, then swallowed. taskMain then returns the generic
                    // Runnable with code 257.
                    System.out.println("Exception While Connecting: " + e.getMessage());
                    UMLog.i(this.TAG, "Exception While Connecting: " + e.getMessage());
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    UMLog.i(this.TAG, errors.toString());
                    e.printStackTrace();
                }
            } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || lRKI) {
                // Because isDemo forces lRKI here, a DEVICE_KIOSK_III reader in demo mode takes
                // the lRKI exchange. In live mode it takes the trust-store branch further down.
                if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && RemoteKeyInjectionTask.isDemo) {
                    lRKI = true;
                }
                if (lRKI) {
                    // DEVICE_KIOSK_III reads SRKI_URL and every other reader reads LSRKI_URL. With
                    // the override empty, both fall back to the same default endpoint path, with
                    // the host chosen by isDemo.
                    final String strURL = (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) ?
                            (isDemo ? (SRKI_URL.length() > 0 ? SRKI_URL : "https://demo-api.rki.keyservice.example/api/srki/process")
                                    : (SRKI_URL.length() > 0 ? SRKI_URL : "https://api.rki.keyservice.example/api/srki/process"))
                            :
                            (isDemo ? (LSRKI_URL.length() > 0 ? LSRKI_URL : "https://demo-api.rki.keyservice.example/api/srki/process")
                                    : (LSRKI_URL.length() > 0 ? LSRKI_URL : "https://api.rki.keyservice.example/api/srki/process"));
                    URL url = null;
                    try {
                        UMLog.i(this.TAG, "URL: " + strURL + "\n");
                        url = new URL(strURL);
                        OutputStream os = null;
                        if (strURL.contains("https:")) {
                            connection = (HttpsURLConnection) url.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(35000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            os = connection.getOutputStream();
                        } else {
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(35000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            os = connection.getOutputStream();
                        }
                        DataOutputStream printout = new DataOutputStream(os);
                        // On this path firmwareInfo holds the certificate payload gathered by the
                        // 0x90/0x22 query. It is sent as-is after the serial.
                        String reqData = "IDTECH01" + this.serialNumber + this.firmwareInfo;

                        if (this.extraData != null && this.extraData.length() > 0) {
                            reqData += ";" + this.extraData;
                        }

                        UMLog.i(this.TAG, "1. URL: " + strURL + "\nDATA: " + reqData);
                        printout.writeBytes(reqData);
                        printout.flush();
                        printout.close();
                        os.close();

                        InputStream in = null;
                        if (strURL.contains("https:")) {
                            in = connection.getInputStream();
                        } else {
                            in = connection.getInputStream();
                        }

                        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                        String line;

                        String responseTemp = "";
                        while ((line = rd.readLine()) != null) {
                            responseTemp += line;
                        }

                        UMLog.i(this.TAG, "[Response 1] " + responseTemp);
                        rd.close();
                        in.close();
                        if (strURL.contains("https:")) {
                            connection.disconnect();
                        } else {
                            connection.disconnect();
                        }

                        if (responseTemp != null && responseTemp.length() > 0) {
                            if (responseTemp.charAt(0) == '<') {
                                int start = responseTemp.indexOf("IDTECH");
                                int end = responseTemp.lastIndexOf('<');
                                if ((start == -1) || (end == -1) || (start >= end)) {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.timeout(258);
                                        }
                                    };
                                }
                                String strTemp = responseTemp.substring(start, end);
                                responseTemp = "\"" + strTemp + "\"";
                            } else if (responseTemp.charAt(0) != '"') {
                                responseTemp = "\"" + responseTemp + "\"";
                            }
                        }

                        // Exactly 84 hex characters after the 'Y' (characters 10–93) are decoded
                        // into 42 bytes, and anything after them is ignored. A shorter reply makes
                        // substring throw, and the catch below turns that into the code-257
                        // result.
                        if (responseTemp != null && responseTemp.length() > 9 && responseTemp.charAt(9) == 'Y') {
                            byte[] retHexByte_1 = Common.base16Decode(responseTemp.substring(10, 10 + 84));

                            byte[] ret = null;
                            // The 42 bytes go to the reader with 0x90/0x23 over the transport for
                            // its type. The integer arguments 10 and 8 match those of the
                            // certificate query.
                            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
                                ret = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, retHexByte_1)), 10);
                            else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
                                ret = this.rs232Reader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, retHexByte_1)), 8);
                            else
                                ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, retHexByte_1)), 8);
                            // Uses the same header and length check as the certificate query. A
                            // failure here reports code 259.
                            if (ret == null
                                    || ret.length < 16
                                    || ret[11] != 0
                                    || ((ret[12] & 0xff) << 8) + (ret[13] & 0xff) > ret.length - 14) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Certificates");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(259);
                                    }
                                };
                            }

                            // Only the payload after the 14-byte header is hex-encoded and sent to
                            // the server in the second request.
                            int dataLen = ((ret[12] & 0xff) << 8) + (ret[13] & 0xff);
                            byte[] bytesData = new byte[dataLen];
                            System.arraycopy(ret, 14, bytesData, 0, dataLen);
                            String ret_string = Common.getHexStringFromBytes(bytesData);


                            // The second and third requests go to the same endpoint as the first;
                            // they only use separate local copies and URL objects.
                            final String strURL2 = strURL;
                            URL url2 = null;
                            url2 = new URL(strURL2);
                            OutputStream os2 = null;
                            DataOutputStream printout2 = null;
                            InputStream in2 = null;
                            BufferedReader rd2 = null;
                            String line2;

                            String responseTemp2 = "";
                            if (strURL2.contains("https:")) {
                                connection = (HttpsURLConnection) url2.openConnection();
                                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(35000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                os2 = connection.getOutputStream();
                            } else {
                                connection = (HttpURLConnection) url2.openConnection();
                                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(35000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                os2 = connection.getOutputStream();
                            }
                            printout2 = new DataOutputStream(os2);
                            String reqData2 = "IDTECH02" + this.serialNumber + ret_string;
                            UMLog.i(this.TAG, "2. URL: " + strURL2 + "\nDATA: " + reqData2);
                            printout2.writeBytes(reqData2);
                            printout2.flush();
                            printout2.close();
                            os2.close();

                            if (strURL2.contains("https:")) {
                                in2 = connection.getInputStream();
                            } else {
                                in2 = connection.getInputStream();
                            }

                            rd2 = new BufferedReader(new InputStreamReader(in2));
                            responseTemp2 = "";
                            while ((line2 = rd2.readLine()) != null) {
                                responseTemp2 += line2;
                            }

                            UMLog.i(this.TAG, "[Response 2] " + responseTemp2);
                            rd2.close();
                            in2.close();
                            if (strURL2.contains("https:")) {
                                connection.disconnect();
                            } else {
                                connection.disconnect();
                            }

                            if (responseTemp2 != null && responseTemp2.length() > 0) {
                                if (responseTemp2.charAt(0) == '<') {
                                    int start = responseTemp2.indexOf("IDTECH");
                                    int end = responseTemp2.lastIndexOf('<');
                                    if ((start == -1) || (end == -1) || (start >= end)) {
                                        return new Runnable() {
                                            public final void run() {
                                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                                IDT_Device.isCommandRunning = false;
                                                RemoteKeyInjectionTask.this.listener.timeout(258);
                                            }
                                        };
                                    }
                                    String strTemp = responseTemp2.substring(start, end);
                                    responseTemp2 = "\"" + strTemp + "\"";
                                } else if (responseTemp2.charAt(0) != '"') {
                                    responseTemp2 = "\"" + responseTemp2 + "\"";
                                }
                            }
                            if (responseTemp2 != null && responseTemp2.length() > 9 && responseTemp2.charAt(9) == 'Y') {
                                // This time everything between the 'Y' and the closing quote is
                                // decoded, with no fixed length. It is sent to the reader with
                                // 0x90/0x24.
                                byte[] retHexByte_2 = Common.base16Decode(responseTemp2.substring(10, responseTemp2.length() - 1));

                                byte[] ret2 = null;
                                if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT)
                                    ret2 = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, retHexByte_2)), 10);
                                else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
                                    ret2 = this.rs232Reader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, retHexByte_2)), 8);
                                else
                                    ret2 = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, retHexByte_2)), 8);
                                // The 0x90/0x24 reply must pass the same framing check. Its
                                // payload becomes the body of the third request.
                                if (ret2 == null || ret2.length < 16 || ret2[11] != 0
                                        || ((ret2[12] & 0xff) << 8) + (ret2[13] & 0xff) > ret2.length - 14) {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Certificates");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.timeout(259);
                                        }
                                    };
                                }

                                dataLen = ((ret2[12] & 0xff) << 8) + (ret2[13] & 0xff);
                                bytesData = new byte[dataLen];
                                System.arraycopy(ret2, 14, bytesData, 0, dataLen);
                                ret_string = Common.getHexStringFromBytes(bytesData);

                                final String strURL3 = strURL;
                                URL url3 = null;
                                url3 = new URL(strURL3);
                                OutputStream os3 = null;
                                DataOutputStream printout3 = null;
                                InputStream in3 = null;
                                BufferedReader rd3 = null;
                                String line3;

                                String responseTemp3 = "";
                                if (strURL3.contains("https:")) {
                                    connection = (HttpsURLConnection) url3.openConnection();
                                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                    connection.setRequestMethod("POST");
                                    connection.setConnectTimeout(15000);
                                    connection.setReadTimeout(35000);
                                    connection.setDoInput(true);
                                    connection.setDoOutput(true);
                                    connection.setUseCaches(false);
                                    os3 = connection.getOutputStream();
                                } else {
                                    connection = (HttpURLConnection) url3.openConnection();
                                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                    connection.setRequestMethod("POST");
                                    connection.setConnectTimeout(15000);
                                    connection.setReadTimeout(35000);
                                    connection.setDoInput(true);
                                    connection.setDoOutput(true);
                                    connection.setUseCaches(false);
                                    os3 = connection.getOutputStream();
                                }
                                printout3 = new DataOutputStream(os3);
                                String reqData3 = "IDTECH03" + this.serialNumber + ret_string;
                                UMLog.i(this.TAG, "3. URL: " + strURL3 + "\nDATA: " + reqData3);
                                printout3.writeBytes(reqData3);
                                printout3.flush();
                                printout3.close();
                                os3.close();

                                if (strURL3.contains("https:")) {
                                    in3 = connection.getInputStream();
                                } else {
                                    in3 = connection.getInputStream();
                                }

                                rd3 = new BufferedReader(new InputStreamReader(in3));
                                responseTemp3 = "";
                                while ((line3 = rd3.readLine()) != null) {
                                    responseTemp3 += line3;
                                }

                                UMLog.i(this.TAG, "[Response 3] " + responseTemp3);
                                rd3.close();
                                in3.close();
                                if (strURL3.contains("https:")) {
                                    connection.disconnect();
                                } else {
                                    connection.disconnect();
                                }

                                if (responseTemp3 != null && responseTemp3.length() > 0) {
                                    if (responseTemp3.charAt(0) == '<') {
                                        int start = responseTemp3.indexOf("IDTECH");
                                        int end = responseTemp3.lastIndexOf('<');
                                        if ((start == -1) || (end == -1) || (start >= end)) {
                                            return new Runnable() {
                                                public final void run() {
                                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                                    IDT_Device.isCommandRunning = false;
                                                    RemoteKeyInjectionTask.this.listener.timeout(258);
                                                }
                                            };
                                        }
                                        String strTemp = responseTemp3.substring(start, end);
                                        responseTemp3 = "\"" + strTemp + "\"";
                                    } else if (responseTemp3.charAt(0) != '"') {
                                        responseTemp3 = "\"" + responseTemp3 + "\"";
                                    }
                                }

                                // A positive third reply completes the lRKI flow with
                                // msgRKICompleted("00"). The reader gets no further command after
                                // it.
                                if (responseTemp3 != null && responseTemp3.length() > 9 && responseTemp3.charAt(9) == 'Y') {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI Success");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.msgRKICompleted("00");
                                        }
                                    };
                                } else {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI timeout");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.timeout(257);
                                        }
                                    };
                                }
                            } else {
                                // A negative second reply reports code 259 and a negative first
                                // reply reports code 258, matching the Augusta/MiniSmart flow.
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(259);
                                    }
                                };
                            }
                        } else {
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(258);
                                }
                            };
                        }
                    } catch (Exception e) {
                        System.out.println("Exception While Connecting: " + e.getMessage());
                        UMLog.i(this.TAG, "Exception While Connecting: " + e.getMessage());
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        UMLog.i(this.TAG, errors.toString());
                        e.printStackTrace();
                    }
                } else {
                    // Only a DEVICE_KIOSK_III reader without lRKI reaches this branch. Demo mode
                    // forces lRKI, so isDemo is always false here, and the live default applies
                    // whenever SRKI_URL is empty.
                    final String strURL = isDemo ? (SRKI_URL.length() > 0 ? SRKI_URL : "https://demo-api.rki.keyservice.example/api/srki/process")
                            : (SRKI_URL.length() > 0 ? SRKI_URL : "https://api.rki.keyservice.example/api/srki/process");
                    URL url = null;
                    try {
                        UMLog.i(this.TAG, "URL: " + strURL + "\n");
                        url = new URL(strURL);
                        OutputStream os = null;
                        if (strURL.contains("https:")) {
                            connection = (HttpsURLConnection) url.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(35000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                        } else {
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(35000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                        }

                        // trust the server certificates from the bundled key store
                        KeyStore trustStore = KeyStore.getInstance("BKS");
                        // Builds a TLS context whose trust comes only from a BKS key store loaded
                        // from the Android raw resource Common.mystore, with a null password. The
                        // default TrustManagerFactory algorithm turns that store into trust
                        // managers for the context.
                        trustStore.load(IDT_Device.context.getResources().openRawResource(Common.mystore), null);

                        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        trustManagerFactory.init(trustStore);

                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

                        // The socket factory is attached only for https URLs. It has to be set
                        // before getOutputStream below, because that call opens the connection.
                        if (strURL.contains("https:")) {
                            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                        }


                        if (strURL.contains("https:")) {
                            os = connection.getOutputStream();
                        } else {
                            os = connection.getOutputStream();
                        }

                        DataOutputStream printout = new DataOutputStream(os);
                        // The body has the same shape as the lRKI flow: tag, serial, then the
                        // certificate hex gathered by the Kiosk query, plus extraData if present.
                        String reqData = "IDTECH01" + this.serialNumber + this.firmwareInfo;

                        if (this.extraData != null && this.extraData.length() > 0) {
                            reqData += ";" + this.extraData;
                        }

                        UMLog.i(this.TAG, "1. URL: " + strURL + "\nDATA: " + reqData);
                        printout.writeBytes(reqData);
                        printout.flush();
                        printout.close();
                        os.close();

                        InputStream in = null;
                        if (strURL.contains("https:")) {
                            in = connection.getInputStream();
                        } else {
                            in = connection.getInputStream();
                        }

                        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                        String line;

                        String responseTemp = "";
                        while ((line = rd.readLine()) != null) {
                            responseTemp += line;
                        }

                        UMLog.i(this.TAG, "[Response 1] " + responseTemp);
                        rd.close();
                        in.close();
                        if (strURL.contains("https:")) {
                            connection.disconnect();
                        } else {
                            connection.disconnect();
                        }

                        if (responseTemp != null && responseTemp.length() > 0) {
                            if (responseTemp.charAt(0) == '<') {
                                int start = responseTemp.indexOf("IDTECH");
                                int end = responseTemp.lastIndexOf('<');
                                if ((start == -1) || (end == -1) || (start >= end)) {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.timeout(258);
                                        }
                                    };
                                }
                                String strTemp = responseTemp.substring(start, end);
                                responseTemp = "\"" + strTemp + "\"";
                            } else if (responseTemp.charAt(0) != '"') {
                                responseTemp = "\"" + responseTemp + "\"";
                            }
                        }

                        if (responseTemp != null && responseTemp.length() > 9 && responseTemp.charAt(9) == 'Y') {
                            // As in the lRKI flow, characters 10–93 of a positive reply are
                            // decoded into 42 bytes for 0x90/0x23. A shorter reply throws and ends
                            // at code 257.
                            byte[] retHexByte_1 = Common.base16Decode(responseTemp.substring(10, 10 + 84));

                            // Only usbReader is used, because DEVICE_KIOSK_III is the only type
                            // that reaches this branch.
                            byte[] ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x23, retHexByte_1)), 8);
                            if (ret == null
                                    || ret.length < 16
                                    || ret[11] != 0
                                    || ((ret[12] & 0xff) << 8) + (ret[13] & 0xff) > ret.length - 14) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Certificates");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(259);
                                    }
                                };
                            }

                            int dataLen = ((ret[12] & 0xff) << 8) + (ret[13] & 0xff);
                            byte[] bytesData = new byte[dataLen];
                            System.arraycopy(ret, 14, bytesData, 0, dataLen);
                            String ret_string = Common.getHexStringFromBytes(bytesData);


                            final String strURL2 = strURL;
                            URL url2 = null;
                            url2 = new URL(strURL2);
                            OutputStream os2 = null;
                            DataOutputStream printout2 = null;
                            InputStream in2 = null;
                            BufferedReader rd2 = null;
                            String line2;

                            String responseTemp2 = "";
                            // Each follow-up connection gets the same SSLContext socket factory,
                            // so every step trusts the same bundled store.
                            if (strURL2.contains("https:")) {
                                connection = (HttpsURLConnection) url2.openConnection();
                                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(35000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                                os2 = connection.getOutputStream();
                            } else {
                                connection = (HttpURLConnection) url2.openConnection();
                                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(35000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                os2 = connection.getOutputStream();
                            }
                            printout2 = new DataOutputStream(os2);
                            String reqData2 = "IDTECH02" + this.serialNumber + ret_string;
                            UMLog.i(this.TAG, "2. URL: " + strURL2 + "\nDATA: " + reqData2);
                            printout2.writeBytes(reqData2);
                            printout2.flush();
                            printout2.close();
                            os2.close();

                            if (strURL2.contains("https:")) {
                                in2 = connection.getInputStream();
                            } else {
                                in2 = connection.getInputStream();
                            }

                            rd2 = new BufferedReader(new InputStreamReader(in2));
                            responseTemp2 = "";
                            while ((line2 = rd2.readLine()) != null) {
                                responseTemp2 += line2;
                            }

                            UMLog.i(this.TAG, "[Response 2] " + responseTemp2);
                            rd2.close();
                            in2.close();
                            if (strURL2.contains("https:")) {
                                connection.disconnect();
                            } else {
                                connection.disconnect();
                            }

                            if (responseTemp2 != null && responseTemp2.length() > 0) {
                                if (responseTemp2.charAt(0) == '<') {
                                    int start = responseTemp2.indexOf("IDTECH");
                                    int end = responseTemp2.lastIndexOf('<');
                                    if ((start == -1) || (end == -1) || (start >= end)) {
                                        return new Runnable() {
                                            public final void run() {
                                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                                IDT_Device.isCommandRunning = false;
                                                RemoteKeyInjectionTask.this.listener.timeout(258);
                                            }
                                        };
                                    }
                                    String strTemp = responseTemp2.substring(start, end);
                                    responseTemp2 = "\"" + strTemp + "\"";
                                } else if (responseTemp2.charAt(0) != '"') {
                                    responseTemp2 = "\"" + responseTemp2 + "\"";
                                }
                            }
                            if (responseTemp2 != null && responseTemp2.length() > 9 && responseTemp2.charAt(9) == 'Y') {
                                // All characters after the 'Y' up to the closing quote are decoded
                                // and sent to the reader with 0x90/0x24.
                                byte[] retHexByte_2 = Common.base16Decode(responseTemp2.substring(10, responseTemp2.length() - 1));

                                byte[] ret2 = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x24, retHexByte_2)), 8);
                                if (ret2 == null || ret2.length < 16 || ret2[11] != 0
                                        || ((ret2[12] & 0xff) << 8) + (ret2[13] & 0xff) > ret2.length - 14) {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Certificates");
                                            IDT_Device.isCommandRunning = false;
                                            // This branch reports code 260 when the 0x90/0x24
                                            // reply fails its check, where the lRKI branch reports
                                            // 259 for the same failure.
                                            RemoteKeyInjectionTask.this.listener.timeout(260);
                                        }
                                    };
                                }

                                dataLen = ((ret2[12] & 0xff) << 8) + (ret2[13] & 0xff);
                                bytesData = new byte[dataLen];
                                System.arraycopy(ret2, 14, bytesData, 0, dataLen);
                                ret_string = Common.getHexStringFromBytes(bytesData);

                                final String strURL3 = strURL;
                                URL url3 = null;
                                url3 = new URL(strURL3);
                                OutputStream os3 = null;
                                DataOutputStream printout3 = null;
                                InputStream in3 = null;
                                BufferedReader rd3 = null;
                                String line3;

                                String responseTemp3 = "";
                                if (strURL3.contains("https:")) {
                                    connection = (HttpsURLConnection) url3.openConnection();
                                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                    connection.setRequestMethod("POST");
                                    connection.setConnectTimeout(15000);
                                    connection.setReadTimeout(35000);
                                    connection.setDoInput(true);
                                    connection.setDoOutput(true);
                                    connection.setUseCaches(false);
                                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                                    os3 = connection.getOutputStream();
                                } else {
                                    connection = (HttpURLConnection) url3.openConnection();
                                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                    connection.setRequestMethod("POST");
                                    connection.setConnectTimeout(15000);
                                    connection.setReadTimeout(35000);
                                    connection.setDoInput(true);
                                    connection.setDoOutput(true);
                                    connection.setUseCaches(false);
                                    os3 = connection.getOutputStream();
                                }
                                printout3 = new DataOutputStream(os3);
                                String reqData3 = "IDTECH03" + this.serialNumber + ret_string;
                                UMLog.i(this.TAG, "3. URL: " + strURL3 + "\nDATA: " + reqData3);
                                printout3.writeBytes(reqData3);
                                printout3.flush();
                                printout3.close();
                                os3.close();

                                if (strURL3.contains("https:")) {
                                    in3 = connection.getInputStream();
                                } else {
                                    in3 = connection.getInputStream();
                                }

                                rd3 = new BufferedReader(new InputStreamReader(in3));
                                responseTemp3 = "";
                                while ((line3 = rd3.readLine()) != null) {
                                    responseTemp3 += line3;
                                }

                                UMLog.i(this.TAG, "[Response 3] " + responseTemp3);
                                rd3.close();
                                in3.close();
                                if (strURL3.contains("https:")) {
                                    connection.disconnect();
                                } else {
                                    connection.disconnect();
                                }

                                if (responseTemp3 != null && responseTemp3.length() > 0) {
                                    if (responseTemp3.charAt(0) == '<') {
                                        int start = responseTemp3.indexOf("IDTECH");
                                        int end = responseTemp3.lastIndexOf('<');
                                        if ((start == -1) || (end == -1) || (start >= end)) {
                                            return new Runnable() {
                                                public final void run() {
                                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                                    IDT_Device.isCommandRunning = false;
                                                    RemoteKeyInjectionTask.this.listener.timeout(258);
                                                }
                                            };
                                        }
                                        String strTemp = responseTemp3.substring(start, end);
                                        responseTemp3 = "\"" + strTemp + "\"";
                                    } else if (responseTemp3.charAt(0) != '"') {
                                        responseTemp3 = "\"" + responseTemp3 + "\"";
                                    }
                                }

                                // A positive third reply reports success with "00". Anything else
                                // reports 257, as in the other POST flows.
                                if (responseTemp3 != null && responseTemp3.length() > 9 && responseTemp3.charAt(9) == 'Y') {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI Success");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.msgRKICompleted("00");
                                        }
                                    };
                                } else {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI timeout");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.timeout(257);
                                        }
                                    };
                                }
                            } else {
                                // A negative second reply reports code 258 here, not the 259 that
                                // the other flows use at this point.
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(258);
                                    }
                                };
                            }
                        } else {
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(258);
                                }
                            };
                        }
                    } catch (Exception e) {
                        System.out.println("Exception While Connecting: " + e.getMessage());
                        UMLog.i(this.TAG, "Exception While Connecting: " + e.getMessage());
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        UMLog.i(this.TAG, errors.toString());
                        e.printStackTrace();
                    }
                }
            } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                    || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
                    || ReaderInfo.DEVICE_TYPE.DEVICE_VENDI == this.taskExport.getReaderType()) {
                // Audio-jack, VP3300-family and DEVICE_VENDI readers without lRKI. Every reader
                // command in this flow goes through sendRkiCommand, which chooses the task manager
                // or a transport by reader type.
                if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                    retStr = this.sendRkiCommand("55524B4933"); //3.Initialize Remote key injection
                } else {
                    retStr = this.sendRkiCommand("55524B4930"); //0.Initialize Remote key injection
                }
                // null from sendRkiCommand, meaning no usable reply, reports code 257. A hex reply
                // shorter than 30 characters (15 bytes) reports code 258.
                if (retStr == null) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed on Initialize RKI command");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(257);
                        }
                    };
                } else if (retStr.length() < 30) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "Response length is too short");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }

                UMLog.i(this.TAG, "Response String 1: " + retStr);

                // This flow trims 6 hex characters (3 bytes) from each end, not the 8 leading
                // characters used in the Augusta/MiniSmart flow. Example: a 40-character reply
                // keeps characters 6–33, 28 characters.
                String newHexData = retStr.substring(6, retStr.length() - 6).toUpperCase(Locale.US);

                // Any lRKI run already took the branch above, so lRKI is false here. With
                // LSRKI_URL empty, the non-srki default for the demo or live host is used.
                String strURL = "";
                if (isDemo) {
                    strURL = lRKI ? (LSRKI_URL.length() > 0 ? LSRKI_URL : "https://demo-api.rki.keyservice.example/api/srki/process") : (LSRKI_URL.length() > 0 ? LSRKI_URL : "https://demo-api.rki.keyservice.example/api/lrki/process");
                } else {
                    strURL = lRKI ? (LSRKI_URL.length() > 0 ? LSRKI_URL : "https://api.rki.keyservice.example/api/srki/process") : (LSRKI_URL.length() > 0 ? LSRKI_URL : "https://api.rki.keyservice.example/api/lrki/process");
                }

                URL url = null;
                try {
                    url = new URL(strURL);
                    OutputStream os = null;
                    if (strURL.contains("https:")) {
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(35000);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        os = connection.getOutputStream();
                    } else {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(35000);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        os = connection.getOutputStream();
                    }

                    DataOutputStream printout = new DataOutputStream(os);
                    String reqData = "IDTECH01" + this.serialNumber + newHexData;

                    if (this.extraData != null && this.extraData.length() > 0) {
                        reqData += ";" + this.extraData;
                    }

                    UMLog.i(this.TAG, "1. URL: " + strURL + "\nDATA: " + reqData);
                    printout.writeBytes(reqData);
                    printout.flush();
                    printout.close();
                    os.close();

                    InputStream in = null;
                    if (strURL.contains("https:")) {
                        in = connection.getInputStream();
                    } else {
                        in = connection.getInputStream();
                    }

                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    String line;

                    String responseTemp = "";
                    while ((line = rd.readLine()) != null) {
                        responseTemp += line;
                    }

                    UMLog.i(this.TAG, "[Response 1] " + responseTemp);
                    rd.close();
                    in.close();
                    if (strURL.contains("https:")) {
                        connection.disconnect();
                    } else {
                        connection.disconnect();
                    }

                    if (responseTemp != null && responseTemp.length() > 0) {
                        if (responseTemp.charAt(0) == '<') {
                            int start = responseTemp.indexOf("IDTECH");
                            int end = responseTemp.lastIndexOf('<');
                            if ((start == -1) || (end == -1) || (start >= end)) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(258);
                                    }
                                };
                            }
                            String strTemp = responseTemp.substring(start, end);
                            responseTemp = "\"" + strTemp + "\"";
                        } else if (responseTemp.charAt(0) != '"') {
                            responseTemp = "\"" + responseTemp + "\"";
                        }
                    }

                    if (responseTemp != null && responseTemp.length() > 9 && responseTemp.charAt(9) == 'Y') {
                        if (responseTemp != null) {
                            // Here the quotes are removed first, so the tag occupies characters
                            // 0–7 and the 'Y' is at 8. substring(9) then keeps everything after
                            // the 'Y'. Example: tag + "Yab12" gives "AB12" after upper-casing.
                            responseTemp = responseTemp.substring(1, responseTemp.length() - 1);
                        }
                        retStr = responseTemp.substring(9).toUpperCase(Locale.US);
                        // The upper-cased server payload is appended to the second command prefix
                        // and sent through sendRkiCommand, which frames and routes it.
                        retStr = "55524B4931" + retStr;

                        retStr = this.sendRkiCommand(retStr);
                        if (retStr == null) {
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "Failed on key request command.");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(258);
                                }
                            };
                        }

                        UMLog.i(this.TAG, "Response String 2: " + retStr);

                        // The second reader reply is trimmed 3 bytes at each end and posted with
                        // the tag ending 02.
                        String newHexData2 = retStr.substring(6, retStr.length() - 6).toUpperCase(Locale.US);
                        if (strURL.contains("https:")) {
                            connection = (HttpsURLConnection) url.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(35000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            os = connection.getOutputStream();
                        } else {
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(35000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            os = connection.getOutputStream();
                        }

                        printout = new DataOutputStream(os);
                        reqData = "IDTECH02" + this.serialNumber + newHexData2;
                        UMLog.i(this.TAG, "2. URL: " + strURL + "\nDATA: " + reqData);
                        printout.writeBytes(reqData);
                        printout.flush();
                        printout.close();
                        os.close();

                        in = null;
                        if (strURL.contains("https:")) {
                            in = connection.getInputStream();
                        } else {
                            in = connection.getInputStream();
                        }

                        rd = new BufferedReader(new InputStreamReader(in));

                        responseTemp = "";
                        while ((line = rd.readLine()) != null) {
                            responseTemp += line;
                        }

                        UMLog.i(this.TAG, "[Response 2] " + responseTemp);
                        rd.close();
                        in.close();
                        if (strURL.contains("https:")) {
                            connection.disconnect();
                        } else {
                            connection.disconnect();
                        }

                        if (responseTemp != null && responseTemp.length() > 0) {
                            if (responseTemp.charAt(0) == '<') {
                                int start = responseTemp.indexOf("IDTECH");
                                int end = responseTemp.lastIndexOf('<');
                                if ((start == -1) || (end == -1) || (start >= end)) {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.timeout(258);
                                        }
                                    };
                                }
                                String strTemp = responseTemp.substring(start, end);
                                responseTemp = "\"" + strTemp + "\"";
                            } else if (responseTemp.charAt(0) != '"') {
                                responseTemp = "\"" + responseTemp + "\"";
                            }
                        }

                        if (responseTemp != null && responseTemp.length() > 9 && responseTemp.charAt(9) == 'Y') {
                            if (responseTemp != null) {
                                responseTemp = responseTemp.substring(1, responseTemp.length() - 1);
                            }
                            // The payload after the 'Y' is upper-cased, prefixed with the third
                            // command and sent to the reader.
                            retStr = responseTemp.substring(9).toUpperCase(Locale.US);
                            retStr = "55524B4932" + retStr;
                            retStr = this.sendRkiCommand(retStr);
                            // Hex characters 6 and 7 are byte 3 of the reply, which must read
                            // "06". A null or too-short reply ends with code 258.
                            if (retStr == null || retStr.length() < 7 || retStr.charAt(6) != '0' || retStr.charAt(7) != '6') {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "Failed on key request command.");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(258);
                                    }
                                };
                            }

                            UMLog.i(this.TAG, "Response String 3: " + retStr);

                            // The third reader reply is trimmed the same way and posted as step
                            // 03. A positive server reply to it completes the flow with "00".
                            String newHexData3 = retStr.substring(6, retStr.length() - 6).toUpperCase(Locale.US);
                            if (strURL.contains("https:")) {
                                connection = (HttpsURLConnection) url.openConnection();
                                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(35000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                os = connection.getOutputStream();
                            } else {
                                connection = (HttpURLConnection) url.openConnection();
                                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(35000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                os = connection.getOutputStream();
                            }

                            printout = new DataOutputStream(os);
                            reqData = "IDTECH03" + this.serialNumber + newHexData3;
                            UMLog.i(this.TAG, "3. URL: " + strURL + "\nDATA: " + reqData);
                            printout.writeBytes(reqData);
                            printout.flush();
                            printout.close();
                            os.close();

                            in = null;
                            if (strURL.contains("https:")) {
                                in = connection.getInputStream();
                            } else {
                                in = connection.getInputStream();
                            }

                            rd = new BufferedReader(new InputStreamReader(in));

                            responseTemp = "";
                            while ((line = rd.readLine()) != null) {
                                responseTemp += line;
                            }

                            UMLog.i(this.TAG, "[Response 3] " + responseTemp);
                            rd.close();
                            in.close();
                            if (strURL.contains("https:")) {
                                connection.disconnect();
                            } else {
                                connection.disconnect();
                            }

                            if (responseTemp != null && responseTemp.length() > 0) {
                                if (responseTemp.charAt(0) == '<') {
                                    int start = responseTemp.indexOf("IDTECH");
                                    int end = responseTemp.lastIndexOf('<');
                                    if ((start == -1) || (end == -1) || (start >= end)) {
                                        return new Runnable() {
                                            public final void run() {
                                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                                IDT_Device.isCommandRunning = false;
                                                RemoteKeyInjectionTask.this.listener.timeout(258);
                                            }
                                        };
                                    }
                                    String strTemp = responseTemp.substring(start, end);
                                    responseTemp = "\"" + strTemp + "\"";
                                } else if (responseTemp.charAt(0) != '"') {
                                    responseTemp = "\"" + responseTemp + "\"";
                                }
                            }

                            if (responseTemp != null && responseTemp.length() > 9 && responseTemp.charAt(9) == 'Y') {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI Success");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.msgRKICompleted("00");
                                    }
                                };
                            } else {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI timeout");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(257);
                                    }
                                };
                            }
                        } else {
                            // A negative second reply reports 259 and a negative first reply
                            // reports 258, as in the Augusta/MiniSmart flow.
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(259);
                                }
                            };
                        }
                    } else {
                        return new Runnable() {
                            public final void run() {
                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                RemoteKeyInjectionTask.this.listener.timeout(258);
                            }
                        };
                    }
                } catch (Exception e) {
                    System.out.println("Exception While Connecting: " + e.getMessage());
                    UMLog.i(this.TAG, "Exception While Connecting: " + e.getMessage());
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    UMLog.i(this.TAG, errors.toString());
                    e.printStackTrace();
                }
            } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
                // NEO2 readers use their own endpoint path. LSRKI_URL overrides it, and isDemo
                // picks the host otherwise.
                final String strURL = isDemo ? (LSRKI_URL.length() > 0 ? LSRKI_URL : "https://demo-api.rki.keyservice.example/api/prki/process")
                        : (LSRKI_URL.length() > 0 ? LSRKI_URL : "https://api.rki.keyservice.example/api/prki/process");
                URL url = null;
                try {
                    url = new URL(strURL);
                    OutputStream os = null;
                    if (strURL.contains("https:")) {
                        connection = (HttpsURLConnection) url.openConnection();
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(35000);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        os = connection.getOutputStream();
                    } else {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(35000);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        os = connection.getOutputStream();
                    }
                    DataOutputStream printout = new DataOutputStream(os);
                    // firmwareInfo here is the certificate data from the 0x92/0x00 query, possibly
                    // two hex blocks joined by ';', sent after the serial.
                    String reqData = "IDTECH01" + this.serialNumber + this.firmwareInfo;

                    if (this.extraData != null && this.extraData.length() > 0) {
                        reqData += ";" + this.extraData;
                    }

                    UMLog.i(this.TAG, "1. URL: " + strURL + "\nDATA: " + reqData);
                    printout.writeBytes(reqData);
                    printout.flush();
                    printout.close();
                    os.close();

                    InputStream in = null;
                    if (strURL.contains("https:")) {
                        in = connection.getInputStream();
                    } else {
                        in = connection.getInputStream();
                    }

                    BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                    String line;

                    String responseTemp = "";
                    while ((line = rd.readLine()) != null) {
                        responseTemp += line;
                    }

                    UMLog.i(this.TAG, "[Response 1] " + responseTemp);
                    rd.close();
                    in.close();
                    if (strURL.contains("https:")) {
                        connection.disconnect();
                    } else {
                        connection.disconnect();
                    }

                    if (responseTemp != null && responseTemp.length() > 0) {
                        if (responseTemp.charAt(0) == '<') {
                            int start = responseTemp.indexOf("IDTECH");
                            int end = responseTemp.lastIndexOf('<');
                            if ((start == -1) || (end == -1) || (start >= end)) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(258);
                                    }
                                };
                            }
                            String strTemp = responseTemp.substring(start, end);
                            responseTemp = "\"" + strTemp + "\"";
                        } else if (responseTemp.charAt(0) != '"') {
                            responseTemp = "\"" + responseTemp + "\"";
                        }
                    }

                    // The quotes are removed, and the reply must start with the step-01 tag
                    // followed directly by 'Y'. Characters 9–40 (32 hex, 16 bytes) become
                    // clientRandomHex, and everything from 41 on becomes sHex.
                    if (responseTemp != null && responseTemp.length() > 9 && responseTemp.charAt(9) == 'Y') {
                        if (responseTemp != null) {
                            responseTemp = responseTemp.substring(1, responseTemp.length() - 1);
                        }
                        if (responseTemp == null || !responseTemp.startsWith("IDTECH01Y")) {
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "Error RKI identifying device.");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(258);
                                }
                            };
                        }

                        byte[] clientRandomHex = Common.getBytesFromHexString(responseTemp.substring(9, 41));
                        byte[] sHex = Common.getBytesFromHexString(responseTemp.substring(41));
                        byte[] ret = null;

                        // sHex goes to the reader with 0x92/0x01, whose reply is only checked for
                        // status. Then clientRandomHex goes with 0x92/0x02, whose payload is
                        // posted in step 2. The order matters because each command follows up the
                        // one before it.
                        if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                            ret = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x01, sHex)), 3);
                        else
                            ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x01, sHex)), 2);
                        if (ret == null
                                || ret.length < 12) {
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to send the command 0x92-01");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(258);
                                }
                            };
                        }
                        if (ret[11] != 0) {
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to send the command 0x92-01: received NAK");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(258);
                                }
                            };
                        }

                        if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                            ret = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x02, clientRandomHex)), 3);
                        else
                            ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x02, clientRandomHex)), 2);
                        // The 0x92/0x02 reply must pass the full framing check. A failure reports
                        // code 259 rather than 258.
                        if (ret == null
                                || ret.length < 16
                                || ret[11] != 0
                                || ((ret[12] & 0xff) << 8) + (ret[13] & 0xff) > ret.length - 14) {
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Certificates");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(259);
                                }
                            };
                        }
                        int dataLen = ((ret[12] & 0xff) << 8) + (ret[13] & 0xff);
                        byte[] bytesData = new byte[dataLen];
                        System.arraycopy(ret, 14, bytesData, 0, dataLen);
                        // The payload after the 14-byte header is hex-encoded and sent to the
                        // server as step 2.
                        String certHex = Common.getHexStringFromBytes(bytesData);

                        String strURL2 = strURL;
                        URL url2 = null;
                        url2 = new URL(strURL2);
                        OutputStream os2 = null;
                        DataOutputStream printout2 = null;
                        InputStream in2 = null;
                        BufferedReader rd2 = null;
                        String line2;

                        String responseTemp2 = "";
                        if (strURL2.contains("https:")) {
                            connection = (HttpsURLConnection) url2.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(35000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            os2 = connection.getOutputStream();
                        } else {
                            connection = (HttpURLConnection) url2.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                            connection.setRequestMethod("POST");
                            connection.setConnectTimeout(15000);
                            connection.setReadTimeout(35000);
                            connection.setDoInput(true);
                            connection.setDoOutput(true);
                            connection.setUseCaches(false);
                            os2 = connection.getOutputStream();
                        }
                        printout2 = new DataOutputStream(os2);
                        String reqData2 = "IDTECH02" + this.serialNumber + certHex;
                        UMLog.i(this.TAG, "2. URL: " + strURL2 + "\nDATA: " + reqData2);
                        printout2.writeBytes(reqData2);
                        printout2.flush();
                        printout2.close();
                        os2.close();

                        if (strURL2.contains("https:")) {
                            in2 = connection.getInputStream();
                        } else {
                            in2 = connection.getInputStream();
                        }

                        rd2 = new BufferedReader(new InputStreamReader(in2));
                        responseTemp2 = "";
                        while ((line2 = rd2.readLine()) != null) {
                            responseTemp2 += line2;
                        }

                        UMLog.i(this.TAG, "[Response 2] " + responseTemp2);
                        rd2.close();
                        in2.close();
                        if (strURL2.contains("https:")) {
                            connection.disconnect();
                        } else {
                            connection.disconnect();
                        }

                        if (responseTemp2 != null && responseTemp2.length() > 0) {
                            if (responseTemp2.charAt(0) == '<') {
                                int start = responseTemp2.indexOf("IDTECH");
                                int end = responseTemp2.lastIndexOf('<');
                                if ((start == -1) || (end == -1) || (start >= end)) {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.timeout(258);
                                        }
                                    };
                                }
                                String strTemp = responseTemp2.substring(start, end);
                                responseTemp2 = "\"" + strTemp + "\"";
                            } else if (responseTemp2.charAt(0) != '"') {
                                responseTemp2 = "\"" + responseTemp2 + "\"";
                            }
                        }
                        if (responseTemp2 != null && responseTemp2.length() > 9 && responseTemp2.charAt(9) == 'Y') {
                            if (responseTemp2 != null) {
                                responseTemp2 = responseTemp2.substring(1, responseTemp2.length() - 1);
                            }
                            // After the quotes are removed, characters 9–40 of the second reply
                            // are skipped. Only the hex from character 41 on is decoded and sent
                            // to the reader with 0x92/0x03.
                            byte[] sdecHex = Common.getBytesFromHexString(responseTemp2.substring(41));

                            ret = null;
                            // The 0x92/0x03 call passes larger integer arguments (7 over
                            // Bluetooth, 5 over USB) than the other NEO2 commands. Only its length
                            // and status are checked.
                            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                                ret = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x03, sdecHex)), 7);
                            else
                                ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x03, sdecHex)), 5);
                            if (ret == null
                                    || ret.length < 12) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to send the command 0x92-03");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(258);
                                    }
                                };
                            }
                            if (ret[11] != 0) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to send the command 0x92-03: received NAK");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(258);
                                    }
                                };
                            }
                            ret = null;
                            // 0x92/0x04 carries no data. Its reply payload is what the third
                            // request sends to the server.
                            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                                ret = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x04, new byte[0])), 3);
                            else
                                ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x92, (byte) 0x04, new byte[0])), 2);
                            if (ret == null
                                    || ret.length < 16
                                    || ret[11] != 0
                                    || ((ret[12] & 0xff) << 8) + (ret[13] & 0xff) > ret.length - 14) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to get Certificates");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(259);
                                    }
                                };
                            }
                            dataLen = ((ret[12] & 0xff) << 8) + (ret[13] & 0xff);
                            bytesData = new byte[dataLen];
                            System.arraycopy(ret, 14, bytesData, 0, dataLen);
                            String respDUJ = Common.getHexStringFromBytes(bytesData);

                            String strURL3 = strURL;
                            URL url3 = null;
                            url3 = new URL(strURL3);
                            OutputStream os3 = null;
                            DataOutputStream printout3 = null;
                            InputStream in3 = null;
                            BufferedReader rd3 = null;
                            String line3;

                            String responseTemp3 = "";
                            if (strURL3.contains("https:")) {
                                connection = (HttpsURLConnection) url3.openConnection();
                                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(35000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                os3 = connection.getOutputStream();
                            } else {
                                connection = (HttpURLConnection) url3.openConnection();
                                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                connection.setRequestMethod("POST");
                                connection.setConnectTimeout(15000);
                                connection.setReadTimeout(35000);
                                connection.setDoInput(true);
                                connection.setDoOutput(true);
                                connection.setUseCaches(false);
                                os3 = connection.getOutputStream();
                            }
                            printout3 = new DataOutputStream(os3);
                            String reqData3 = "IDTECH03" + this.serialNumber + respDUJ;
                            UMLog.i(this.TAG, "3. URL: " + strURL3 + "\nDATA: " + reqData3);
                            printout3.writeBytes(reqData3);
                            printout3.flush();
                            printout3.close();
                            os3.close();

                            if (strURL3.contains("https:")) {
                                in3 = connection.getInputStream();
                            } else {
                                in3 = connection.getInputStream();
                            }

                            rd3 = new BufferedReader(new InputStreamReader(in3));
                            responseTemp3 = "";
                            while ((line3 = rd3.readLine()) != null) {
                                responseTemp3 += line3;
                            }

                            UMLog.i(this.TAG, "[Response 3] " + responseTemp3);
                            rd3.close();
                            in3.close();
                            if (strURL3.contains("https:")) {
                                connection.disconnect();
                            } else {
                                connection.disconnect();
                            }

                            if (responseTemp3 != null && responseTemp3.length() > 0) {
                                if (responseTemp3.charAt(0) == '<') {
                                    int start = responseTemp3.indexOf("IDTECH");
                                    int end = responseTemp3.lastIndexOf('<');
                                    if ((start == -1) || (end == -1) || (start >= end)) {
                                        return new Runnable() {
                                            public final void run() {
                                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server for < >");
                                                IDT_Device.isCommandRunning = false;
                                                RemoteKeyInjectionTask.this.listener.timeout(258);
                                            }
                                        };
                                    }
                                    String strTemp = responseTemp3.substring(start, end);
                                    responseTemp3 = "\"" + strTemp + "\"";
                                } else if (responseTemp3.charAt(0) != '"') {
                                    responseTemp3 = "\"" + responseTemp3 + "\"";
                                }
                            }

                            // The quotes are removed unconditionally. An empty third reply makes
                            // substring throw and ends at code 257. Otherwise the reply must start
                            // with the step-03 tag and 'Y', or the task reports 259.
                            if (responseTemp3 != null) {
                                responseTemp3 = responseTemp3.substring(1, responseTemp3.length() - 1);
                            }

                            if (responseTemp3 == null || !responseTemp3.startsWith("IDTECH03Y")) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "Error RKI identifying device.");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(259);
                                    }
                                };
                            }

                            ret = null;
                            // After the server accepts step 3, the reader is sent 0x90/0x07 with
                            // the single byte 0x01. Only a zero status on that reply produces the
                            // "00" success.
                            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
                                ret = this.bluetoothReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x07, new byte[]{(byte) 0x01})), 3);
                            else
                                ret = this.usbReader.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x90, (byte) 0x07, new byte[]{(byte) 0x01})), 2);
                            if (ret == null
                                    || ret.length < 12) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to send the command 0x90-07");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(259);
                                    }
                                };
                            }
                            if (ret[11] != 0) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to send the command 0x90-07: received NAK");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(259);
                                    }
                                };
                            }

                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI Success");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.msgRKICompleted("00");
                                }
                            };
                        } else {
                            // A negative second reply reports 259 and a negative first reply
                            // reports 258.
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(259);
                                }
                            };
                        }
                    } else {
                        return new Runnable() {
                            public final void run() {
                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                IDT_Device.isCommandRunning = false;
                                RemoteKeyInjectionTask.this.listener.timeout(258);
                            }
                        };
                    }
                } catch (Exception e) {
                    System.out.println("Exception While Connecting: " + e.getMessage());
                    UMLog.i(this.TAG, "Exception While Connecting: " + e.getMessage());
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    UMLog.i(this.TAG, errors.toString());
                    e.printStackTrace();
                }
            } else {

                // JSON protocol used by every remaining reader: DEVICE_UNIPAY, DEVICE_UNIPAY_USB,
                // SecureMag types and VP2000/VP8800. Each step is a GET whose URL carries the data
                // as path segments. Each reply names the next command to run on the reader.
                JSONObject step1JsonObject;

                // The authorize request carries the serial and firmware hex. fetchJsonObject
                // returns the object nested under "Authorize", or null if the fetch or parse
                // failed, which reports code 258.
                step1JsonObject = fetchJsonObject(this.RKI_URL + "authorize/" + this.serialNumber + "/" + this.firmwareInfo, "Authorize");

                UMLog.i(this.TAG, "URL: " + this.RKI_URL + "authorize/" + this.serialNumber + "/" + this.firmwareInfo);
                if (step1JsonObject == null) {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }
                // JSONObject.getString throws JSONException when the key is missing. That skips to
                // the outer catch and the code-257 fallback instead of reaching the branches
                // below.
                String result = step1JsonObject.getString("Result");
                if (result.equalsIgnoreCase("Success")) {
                    String command1 = step1JsonObject.getString("Command");
                    UMLog.i(this.TAG, "Success, next command: " + command1);
                    // SecureMag commands are used exactly as the server sends them. Other readers
                    // strip the frame with extractPayload, which returns null for anything not
                    // starting with "02", ending with "03" and longer than 14 characters.
                    if (command1 != null
                            && (this.taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG && this.taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB))
                        command1 = extractPayload(command1);

                    if (command1 == null) {
                        return new Runnable() {
                            public final void run() {
                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI");
                                IDT_Device.isCommandRunning = false;
                                RemoteKeyInjectionTask.this.listener.timeout(258);
                            }
                        };
                    } else {
                        //use command to get string from device
                        String jsonCmd1Resp = "";
                        // SecureMag readers send the command through usbReader with 18 and need at
                        // least 7 reply bytes. Other readers use sendRkiCommand. Either way the
                        // reply becomes hex for the next URL.
                        if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
                            byte[] ret = this.usbReader.sendCommand(command1, 18);
                            if (ret == null || ret.length < 7)
                                jsonCmd1Resp = null;
                            else
                                jsonCmd1Resp = Common.getHexStringFromBytes(ret);
                        } else
                            jsonCmd1Resp = this.sendRkiCommand(command1);
                        if (jsonCmd1Resp == null) {
                            return new Runnable() {
                                public final void run() {
                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed on Initialize RKI command");
                                    IDT_Device.isCommandRunning = false;
                                    RemoteKeyInjectionTask.this.listener.timeout(257);
                                }
                            };
                        } else {
                            //request step1
                            UMLog.i(this.TAG, "Authentication String 1: " + jsonCmd1Resp);

                            // Step 1 carries only the reader's reply, with no serial. Steps 2 and
                            // 3 put the serial before the reply.
                            JSONObject step1JsonResp = fetchJsonObject(this.RKI_URL + "step1/" + jsonCmd1Resp, "Step 1");

                            if (step1JsonResp == null) {
                                return new Runnable() {
                                    public final void run() {
                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                        IDT_Device.isCommandRunning = false;
                                        RemoteKeyInjectionTask.this.listener.timeout(259);
                                    }
                                };
                            } else {
                                String step1Result = step1JsonResp.getString("Result");
                                if (step1Result.equalsIgnoreCase("Success")) {
                                    // After a successful step 1, the server's "Command4" is
                                    // handled the same way as the authorize command: unwrapped for
                                    // non-SecureMag readers, sent to the reader, and its reply
                                    // carried to step 2.
                                    String step1Command4 = step1JsonResp.getString("Command4");
                                    if (step1Command4 == null) {
                                        return new Runnable() {
                                            public final void run() {
                                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: unknown error");
                                                IDT_Device.isCommandRunning = false;
                                                RemoteKeyInjectionTask.this.listener.timeout(259);
                                            }
                                        };
                                    } else {
                                        //use command to get string from device
                                        if (this.taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG && this.taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
                                            step1Command4 = extractPayload(step1Command4);
                                        if (step1Command4 == null) {
                                            return new Runnable() {
                                                public final void run() {
                                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: wrong command protocol");
                                                    IDT_Device.isCommandRunning = false;
                                                    RemoteKeyInjectionTask.this.listener.timeout(259);
                                                }
                                            };
                                        } else {
                                            String jsonCmd4Resp = "";
                                            if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
                                                byte[] ret = this.usbReader.sendCommand(step1Command4, 18);
                                                if (ret == null || ret.length < 7)
                                                    jsonCmd4Resp = null;
                                                else
                                                    jsonCmd4Resp = Common.getHexStringFromBytes(ret);
                                            } else
                                                jsonCmd4Resp = this.sendRkiCommand(step1Command4);
                                            if (jsonCmd4Resp == null) {
                                                return new Runnable() {
                                                    public final void run() {
                                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed on RKI authentication");
                                                        IDT_Device.isCommandRunning = false;
                                                        RemoteKeyInjectionTask.this.listener.timeout(257);
                                                    }
                                                };
                                            } else {
                                                //request step2
                                                JSONObject step2JsonResp = fetchJsonObject(this.RKI_URL + "step2/" + this.serialNumber + "/" + jsonCmd4Resp, "Step 2");
                                                // A failed step 2 fetch reports code 259. The
                                                // "Command5" path below follows the same pattern as
                                                // Command4.
                                                if (step2JsonResp == null) {
                                                    return new Runnable() {
                                                        public final void run() {
                                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                                            IDT_Device.isCommandRunning = false;
                                                            RemoteKeyInjectionTask.this.listener.timeout(259);
                                                        }
                                                    };
                                                } else {
                                                    String step2Result = step2JsonResp.getString("Result");
                                                    if (step2Result.equalsIgnoreCase("Success")) {
                                                        String step2Command5 = step2JsonResp.getString("Command5");
                                                        if (step2Command5 == null) {
                                                            return new Runnable() {
                                                                public final void run() {
                                                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: unknown error");
                                                                    IDT_Device.isCommandRunning = false;
                                                                    RemoteKeyInjectionTask.this.listener.timeout(259);
                                                                }
                                                            };
                                                        } else {
                                                            //use command to get string from device
                                                            if (this.taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG && this.taskExport.getReaderType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
                                                                step2Command5 = extractPayload(step2Command5);
                                                            if (step2Command5 == null) {
                                                                return new Runnable() {
                                                                    public final void run() {
                                                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: wrong command protocol");
                                                                        IDT_Device.isCommandRunning = false;
                                                                        RemoteKeyInjectionTask.this.listener.timeout(257);
                                                                    }
                                                                };
                                                            } else {
                                                                String jsonCmd5Resp = "";
                                                                if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
                                                                    byte[] ret = this.usbReader.sendCommand(step2Command5, 18);
                                                                    if (ret == null || ret.length < 7)
                                                                        jsonCmd5Resp = null;
                                                                    else
                                                                        jsonCmd5Resp = Common.getHexStringFromBytes(ret);
                                                                } else
                                                                    jsonCmd5Resp = this.sendRkiCommand(step2Command5);
                                                                if (jsonCmd5Resp == null) {
                                                                    return new Runnable() {
                                                                        public final void run() {
                                                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed on RKI authentication");
                                                                            IDT_Device.isCommandRunning = false;
                                                                            RemoteKeyInjectionTask.this.listener.timeout(257);
                                                                        }
                                                                    };
                                                                } else {
                                                                    //request step3
                                                                    JSONObject step3JsonResp = fetchJsonObject(this.RKI_URL + "step3/" + this.serialNumber + "/" + jsonCmd5Resp, "Step 3");
                                                                    // A failed step 3 fetch reports code 260, the only
                                                                    // place this branch uses that code.
                                                                    if (step3JsonResp == null) {
                                                                        return new Runnable() {
                                                                            public final void run() {
                                                                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to parse data from server");
                                                                                IDT_Device.isCommandRunning = false;
                                                                                RemoteKeyInjectionTask.this.listener.timeout(260);
                                                                            }
                                                                        };
                                                                    } else {
                                                                        String step3Result = step3JsonResp.getString("Result");
                                                                        if (step3Result.equalsIgnoreCase("Success")) {
                                                                            // On a successful step 3, the server's "Mac Result"
                                                                            // string, not "00", is passed to msgRKICompleted.
                                                                            final String step3MacResult = step3JsonResp.getString("Mac Result");
                                                                            if (step3MacResult == null) {
                                                                                return new Runnable() {
                                                                                    public final void run() {
                                                                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI timeout");
                                                                                        IDT_Device.isCommandRunning = false;
                                                                                        RemoteKeyInjectionTask.this.listener.timeout(257);
                                                                                    }
                                                                                };
                                                                            } else {
                                                                                return new Runnable() {
                                                                                    public final void run() {
                                                                                        UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify RKI Success");
                                                                                        IDT_Device.isCommandRunning = false;
                                                                                        RemoteKeyInjectionTask.this.listener.msgRKICompleted(step3MacResult);
                                                                                    }
                                                                                };
                                                                            }
                                                                        } else if (step3Result.equalsIgnoreCase("Fail")) {
                                                                            //login failure
                                                                            final String step3ErrorCode = step3JsonResp.getString("Error Code: ");
                                                                            // Every "Fail" result reads its code from a key
                                                                            // spelled "Error Code: ", colon and trailing space
                                                                            // included. If that key is missing, getString throws
                                                                            // and the code-257 fallback runs instead.
                                                                            return new Runnable() {
                                                                                public final void run() {
                                                                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: error code: " + step3ErrorCode);
                                                                                    IDT_Device.isCommandRunning = false;
                                                                                    RemoteKeyInjectionTask.this.listener.timeout(260);
                                                                                }
                                                                            };
                                                                        } else {
                                                                            return new Runnable() {
                                                                                public final void run() {
                                                                                    UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: unknown error");
                                                                                    IDT_Device.isCommandRunning = false;
                                                                                    RemoteKeyInjectionTask.this.listener.timeout(257);
                                                                                }
                                                                            };
                                                                        }

                                                                    }

                                                                }
                                                            }
                                                        }
                                                    } else if (step2Result.equalsIgnoreCase("Fail")) {
                                                        //login failure
                                                        final String errorCode = step2JsonResp.getString("Error Code: ");
                                                        // The failure codes differ by stage: 258 for
                                                        // authorize, 259 for step 1 and step 2, and 260 or
                                                        // 257 for step 3.
                                                        return new Runnable() {
                                                            public final void run() {
                                                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: error code: " + errorCode);
                                                                IDT_Device.isCommandRunning = false;
                                                                RemoteKeyInjectionTask.this.listener.timeout(259);
                                                            }
                                                        };
                                                    } else {
                                                        return new Runnable() {
                                                            public final void run() {
                                                                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: unknown error");
                                                                IDT_Device.isCommandRunning = false;
                                                                RemoteKeyInjectionTask.this.listener.timeout(259);
                                                            }
                                                        };
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (step1Result.equalsIgnoreCase("Fail")) {
                                    //login failure
                                    final String errorCode = step1JsonResp.getString("Error Code: ");
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: error code: " + errorCode);
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.timeout(259);
                                        }
                                    };
                                } else {
                                    return new Runnable() {
                                        public final void run() {
                                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: unknown error");
                                            IDT_Device.isCommandRunning = false;
                                            RemoteKeyInjectionTask.this.listener.timeout(259);
                                        }
                                    };
                                }
                            }
                        }
                    }
                } else if (result.equalsIgnoreCase("Fail")) {
                    //login failure
                    final String errorCode = step1JsonObject.getString("Error Code: ");
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: error code: " + errorCode);
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                } else {
                    return new Runnable() {
                        public final void run() {
                            UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: unknown error");
                            IDT_Device.isCommandRunning = false;
                            RemoteKeyInjectionTask.this.listener.timeout(258);
                        }
                    };
                }

            }
        } catch (JSONException e) {
            // The JSONException is only printed. Control then continues to the fallback below.
            e.printStackTrace();
        }

        // Reached only after an exception in the network phase was caught and logged. Every normal
        // path has already returned its own Runnable.
        return new Runnable() {
            public final void run() {
                UMLog.i(RemoteKeyInjectionTask.this.TAG, "notify failed to authorize RKI: unknown error");
                IDT_Device.isCommandRunning = false;
                RemoteKeyInjectionTask.this.listener.timeout(257);
            }
        };
    }

    /**
     * Sends one hex command to the reader and returns its reply as hex, or null. The route depends
     * on the reader type: task manager for the two audio-jack families, sendCommandForRKI on
     * usbReader, rs232Reader or bluetoothReader otherwise. Any type not listed gets null.
     */
    private String sendRkiCommand(String command) {
        // DEVICE_UNIPAY frames the command with makeCommand(command, 200), while the next family
        // uses the one-argument overload. Neither checks the reply's length or ack, so callers
        // must validate what they get back.
        if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
            ResDataStruct resDataSn = new ResDataStruct();
            TaskManager.TaskStartRet ret = this._taskManager.task_start_command_for_fw(
                    Common.makeCommand(command, 200), resDataSn);
            if (ret != TaskManager.TaskStartRet.SUCCESS) {
                return null;
            }
            return Common.getHexStringFromBytes(resDataSn.resData);
        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            ResDataStruct resDataSn = new ResDataStruct();
            TaskManager.TaskStartRet ret = this._taskManager.task_start_command_for_fw(
                    Common.makeCommand(command), resDataSn);
            if (ret != TaskManager.TaskStartRet.SUCCESS) {
                return null;
            }
            return Common.getHexStringFromBytes(resDataSn.resData);
        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
            // USB readers need at least 7 reply bytes; shorter replies count as failure. RS232
            // uses the same integer argument and minimum. Bluetooth passes 7 but also needs 7
            // bytes.
            byte[] ret = this.usbReader.sendCommandForRKI(command, 5);
            if (ret == null || ret.length < 7)
                return null;
            else
                return Common.getHexStringFromBytes(ret);
        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            byte[] ret = this.rs232Reader.sendCommandForRKI(command, 5);
            if (ret == null || ret.length < 7)
                return null;
            else
                return Common.getHexStringFromBytes(ret);
        } else if (this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || this.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) {
            byte[] ret = this.bluetoothReader.sendCommandForRKI(command, 7);
            if (ret == null || ret.length < 7)
                return null;
            else
                return Common.getHexStringFromBytes(ret);
        }

        // Unlisted types, including DEVICE_AUGUSTA and the SecureMag types, return null. Their
        // callers either talk to usbReader directly or treat null as failure.
        return null;
    }

    /**
     * Returns the inner part of a server-issued frame, or null if the frame markers are missing.
     * Example: the 20-character string "02AAAA" + "11223344" + "BBBB03" gives substring(6, 14) =
     * "11223344". A string of 14 or fewer characters is rejected, so any result has at least 3
     * characters. Callers only pass non-null strings.
     */
    private static String extractPayload(String fullCommand) {
        if (fullCommand.startsWith("02")
                && fullCommand.endsWith("03")
                && fullCommand.length() > 14) {
            return fullCommand.substring(6, fullCommand.length() - 6); // drop the 3-byte header and 3-byte trailer
        } else {
            return null;
        }
    }

    /**
     * Issues a GET by opening the URL's stream and parses the whole body as one JSON object. If
     * jsonKey is non-empty it returns the object under that key; otherwise it returns the root.
     * Malformed URLs, I/O failures and JSON errors, including a missing key, are printed and
     * produce null, so callers only need a null check.
     */
    private static JSONObject fetchJsonObject(String strUrl, String jsonKey) {
        JSONObject result = null;
        try {
            String decodedUrlString;
            // The whole URL is percent-decoded before use, so any %xx sequence in an appended
            // segment becomes a literal character in the request address.
            decodedUrlString = URLDecoder.decode(strUrl, "UTF-8");
            URL url = new URL(decodedUrlString);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String str;
            StringBuilder jsonDataBuilder = new StringBuilder();
            // Lines are joined without separators, so a line break inside the JSON text is
            // dropped.
            while ((str = in.readLine()) != null) {
                jsonDataBuilder.append(str);
            }
            String jsonData = jsonDataBuilder.toString();
            // remove trailing commas the JSON parser would reject
            jsonData = jsonData.replace("},}", "}}");
            // Removes a comma followed by exactly four spaces before a closing brace. Example:
            // "Success",    } becomes "Success"    }. The "},}" repair above turns
            // {"A":{"Result":"Success"},} into {"A":{"Result":"Success"}}.
            jsonData = jsonData.replace("\",    }", "\"    }");

            JSONObject jObject = new JSONObject(jsonData);
            if (jsonKey.length() > 0)
                result = jObject.getJSONObject(jsonKey);
            else
                result = jObject;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // null means the fetch or parse failed at some point. Callers report it as a failure with
        // their own code.
        return result;
    }

}
