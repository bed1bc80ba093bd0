/*
 * Bridges a card reader connection to an application listener and reshapes EMV card responses.
 * parseR_APDU walks a TLV response ending in status 90 00 and sorts its tags into plain, masked
 * and encrypted groups. It records the 8C and 8D values in static fields and rebuilds the plain
 * tags as one 70 template followed by 90 00. The USB and Bluetooth callback classes forward
 * connect, disconnect, swipe and timeout events to m_recListener, and for some reader types they
 * send a follow-up command through sendCommand_helper. TaskExport sets connectedDevice, which the
 * callbacks and the selection checks read to choose their path.
 */
package com.zallatia.device;

import android.content.Context;
import android.media.AudioManager;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothMsg;
import com.zallatia.device.usb.IDTechUsbHidMsg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IDT_Device {
    private final CommManagerAudio _umMan;

    private Context context;

    private final TaskManager taskManager;
    /**
     * Starts as DEVICE_UNIMAG. In this class only TaskExport.setReaderType changes it, and the
     * callbacks and selection checks read it.
     */
    private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    private OnReceiverListener m_recListener;

    /**
     * parseR_APDU fills this map and nothing here clears it, so tags from earlier responses stay.
     * A repeated tag name replaces the older value.
     */
    private Map<String, byte[]> encryptedTags = new HashMap<String, byte[]>();
    /**
     * Has the same lifetime as encryptedTags: masked tags build up across parseR_APDU calls.
     */
    private Map<String, byte[]> maskedTags = new HashMap<String, byte[]>();
    /**
     * Replaced with a new copy when a BTPAY or BTPAY_USB swipe arrives, then passed to the
     * listener.
     */
    private IDTMSRData cardData;

    /**
     * These fields are static, so the last 8C or 8D value parsed by any instance is shared by all
     * instances. A later response that carries the tag replaces it.
     */
    private static byte[] CDOL1 = null;	// 8C
    private static byte[] CDOL2 = null;	// 8D

    /**
     * Returns the input unchanged when it is shorter than 3 bytes, when it does not end in 90 00,
     * or when a tag or length would run past the end. Otherwise it returns a rebuilt 70 template.
     * Example: 5A 02 12 34 90 00 gives plainTags {5A: 12 34} and the output 70 04 5A 02 12 34 90
     * 00. Because plainTags is a HashMap, the tags may come out in a different order than they
     * went in.
     */
    public byte[] parseR_APDU(byte[] data) {
        // Set when a tag position holds a 00 byte. The method then returns TAG70 instead of the
        // rebuilt buffer: either the captured 70 template, or a single zero byte if no template
        // was seen.
        boolean TAG70Error = false;
        byte[] TAG70 = new byte[1];
        byte[] finalData;

        boolean multiByteTag = false;
        boolean moreTags = true;
        boolean findTag;
        boolean MaskedStartTag;
        boolean EncryptionStartTag;

        // A tag name longer than 10 bytes makes the method return the input unchanged.
        byte[] tag = new byte[10];

        int position;
        int pos = 0;
        int i = 0;
        int posTag70Start = 0;

        int tagLen = 0;    // number of bytes of tag
        int Length = 0;    // number of bytes of data in tag

        String tagName;

        byte[] value;

        if (data.length < 3) {
            return data;
        }
        // Verify response is 9000
        int i1 = data[data.length - 2] & 0xff;
        if (i1 != 0x90) {
            return data;
        }
        int i2 = data[data.length - 1] & 0xff;
        if (i2 != 0x00) {
            return data;
        }

		/*data MUST be in the TLV (TagLengthValue) format*/
        String s = Common.getHexStringFromBytes(data);
        UMLog.i("EMV_KERNEL", "R-APDU Parse Original: " + s);

        Map<String, byte[]> plainTags = new HashMap<String, byte[]>();		// will be directly readable
        while (moreTags) {
            findTag = true;
            tagLen = 0;
            // Saved so that a 70 template can be copied starting from its own tag byte.
            posTag70Start = pos;

            // A 00 byte here skips tag reading. The same byte is then read as a zero length, so no
            // value is stored and parsing moves on.
            if (data[pos] == 0x00) {
                findTag = false;
                TAG70Error = true;
            }

            while (findTag) {
                if (pos >= data.length || tagLen >= tag.length) {
                    return data;
                }
                tag[tagLen++] = data[pos++];

                if (tagLen == 1) {
                    // A first byte whose low five bits are all 1, such as 9F, means more tag bytes
                    // follow. 5A has low bits 11010, so it is a one-byte tag.
                    multiByteTag = ((tag[0] & 0x1f) & 0xff) == 0x1f;

                    if (!multiByteTag) {
                        findTag = false;
                    }
                } else {
                    // If bit 8 (MSB) is set, then next byte is part of tag name
                    multiByteTag = ((tag[tagLen - 1] & 0x80) & 0xff) == 0x80;

                    if (!multiByteTag) {
                        findTag = false;
                    }
                }
            }

            Length = 0;        // Reset bytes of data in tag

            if (pos >= data.length) {
                return data;
            }
            Byte blength = data[pos++];
            // These checks read the single length byte: bits A0 all set marks a masked tag, and
            // bits C0 all set marks an encrypted one. A byte such as E0 matches both, and the
            // masked check runs first below. Both patterns include bit 8, so such a byte is also
            // handled as a multi-byte length.
            MaskedStartTag = (blength & 0xa0) == 0xa0;

            EncryptionStartTag = (blength & 0xc0) == 0xc0;

            multiByteTag = (blength & 0x80) == 0x80;
            // Without bit 8 this byte is the length itself, from 0 to 127. With bit 8 set and the
            // low two bits 0, the switch below matches no case, so the byte value itself (128 or
            // more) stays as the length.
            Length = blength & 0xff;
            position = pos;

            // Number of additional bytes to distribute the length
            if (multiByteTag) {
                if (data.length - position < (blength & 0x03)) {
                    return data;
                }
                // Only the low two bits count the extra length bytes, which are read high byte
                // first. For example, 82 01 2C gives 1*256 + 44 = 300.
                switch (blength & 0x03) {
                    case 1:
                        Length = data[position] & 0xff;
                        pos++;
                        break;
                    case 2:
                        Length = (data[position] & 0xff) * 256 + (data[position + 1] & 0xff);
                        pos++;
                        pos++;
                        break;
                    case 3:
                        Length = (data[position] & 0xff) * 256 * 256 + (data[position + 1] & 0xff) * 256 + (data[position + 2] & 0xff);
                        pos++;
                        pos++;
                        pos++;
                        break;
                }
            }

            if (Length > 0) {
                // If a value would run past the end of the buffer, parsing stops and the input is
                // returned as is.
                if (Length > data.length - pos) {
                    return data;
                }
                value = new byte[Length];

                for (i = 0; i < Length; i++) {
                    value[i] = data[pos + i];
                }

                byte[] tagName1 = new byte[tagLen];

                for (i = 0; i < tagLen; i++) {
                    tagName1[i] = tag[i];
                }

                tagName = Common.getHexStringFromBytes(tagName1);

                // The CDOL values are recorded whichever group the tag falls into below.
                if (tagName.toUpperCase().equals("8C")) {
                    CDOL1 = value;
                }

                if (tagName.toUpperCase().equals("8D")) {
                    CDOL2 = value;
                }

                // Only tags other than 70 move pos past their value. For 70, pos stays at the
                // start of the value, so the next pass parses the tags nested inside it.
                if (!tagName.equals("70")) {
                    pos += Length;

                    // Masked and encrypted values go only into the instance maps, so they are left
                    // out of the rebuilt output. The exceptions are encrypted 5A, 57, 9F1F and
                    // 9F20, which get a fixed filler value in plainTags so those tags still
                    // appear.
                    if (MaskedStartTag) {
                        maskedTags.put(tagName, value);
                    } else if (EncryptionStartTag) {
                        encryptedTags.put(tagName, value);

                        if (tagName.toUpperCase().equals("5A")) {
                            plainTags.put(tagName, Common.getBytesFromHexString("FFFFFFFFFFFFFFFFFFFF"));
                        }
                        if (tagName.toUpperCase().equals("57")) {
                            plainTags.put(tagName, Common.getBytesFromHexString("00000000000000000000000000000000"));
                        }
                        if (tagName.toUpperCase().equals("9F1F")) {//9f1f
                            plainTags.put(tagName, Common.getBytesFromHexString("00000000000000000000000000000000"));
                        }
                        if (tagName.toUpperCase().equals("9F20")) {//9f20
                            plainTags.put(tagName, Common.getBytesFromHexString("00000000000000000000000000000000"));
                        }
                    } else if (tagName.toUpperCase().equals("DFEE12")) {
                        encryptedTags.put(tagName, value);
                    } else {
                        plainTags.put(tagName, value);
                    }
                } else {
                    // Keep the template from its tag to the end; its inner tags are parsed next
                    TAG70 = new byte[data.length - posTag70Start];

                    for (int k = 0; k < (data.length - posTag70Start); k++) {
                        TAG70[k] = data[posTag70Start + k];
                    }

                }
            }
            // Parsing stops when two or fewer bytes remain, which in a well-formed response are
            // the 90 00 status.
            if (data.length - pos < 3) {
                moreTags = false;
            }
        }

        if (TAG70Error == true) {
            return TAG70.clone();
        } else {
            ByteArrayOutputStream baos = null;
            DataOutputStream outputBuf = null;
            // Tag data
            ByteArrayOutputStream baos2 = null;
            DataOutputStream outputBuf2 = null;
            Set<String> ar = plainTags.keySet();
            try {
                // Loop through plain text tags
                baos = new ByteArrayOutputStream();
                outputBuf = new DataOutputStream(baos);
                baos2 = new ByteArrayOutputStream();
                outputBuf2 = new DataOutputStream(baos2);

                Iterator<String> iter = ar.iterator();
                while (iter.hasNext()) {
                    String ts = iter.next();
                    byte[] td = plainTags.get(ts);

                    // Write tag
                    outputBuf2.write(Common.getBytesFromHexString(ts));

                    // Write length
                    if (td.length > 0xffff) {
                        // Lengths are written in the same form the parser reads: up to 127 fits in
                        // one byte; longer lengths take an 81, 82 or 83 byte followed by one to
                        // three length bytes, high byte first. A 200-byte value is written as 81
                        // C8.
                        outputBuf2.write((byte) 0x83);
                        outputBuf2.write((byte) ((td.length & 0xff0000) >> 16));
                        outputBuf2.write((byte) ((td.length & 0xff00) >> 8));
                        outputBuf2.write((byte) (td.length & 0xff));
                    } else if (td.length > 0xff) {
                        outputBuf2.write((byte) 0x82);
                        outputBuf2.write((byte) ((td.length & 0xff00) >> 8));
                        outputBuf2.write((byte) (td.length & 0xff));
                    } else if (td.length > 0x7f) {
                        outputBuf2.write((byte) 0x81);
                        outputBuf2.write((byte) (td.length & 0xff));
                    } else {
                        outputBuf2.write((byte) (td.length));
                    }
                    // Write data
                    outputBuf2.write(td);
                }

                // TLV tag
                outputBuf.write(Common.getBytesFromHexString("70"));

                // Write length
                if (baos2.size() > 0xffff) {
                    // The 70 length covers all the rebuilt inner tags. With no plain tags it is
                    // 00, which gives 70 00 90 00.
                    outputBuf.write((byte) 0x83);
                    outputBuf.write((byte) ((baos2.size() & 0xff0000) >> 16));
                    outputBuf.write((byte) ((baos2.size() & 0xff00) >> 8));
                    outputBuf.write((byte) (baos2.size() & 0xff));
                } else if (baos2.size() > 0xff) {
                    outputBuf.write((byte) 0x82);
                    outputBuf.write((byte) ((baos2.size() & 0xff00) >> 8));
                    outputBuf.write((byte) (baos2.size() & 0xff));
                } else if (baos2.size() > 0x7f) {
                    outputBuf.write((byte) (0x81));
                    outputBuf.write((byte) (baos2.size() & 0xff));
                } else {
                    outputBuf.write((byte) (baos2.size()));
                }
                // Write data
                outputBuf.write(baos2.toByteArray());
                // 9000 tag
                outputBuf.write(Common.getBytesFromHexString("9000"));
            } catch (IOException e) {
                e.printStackTrace();
                // If a write fails, the input is returned unchanged.
                return data;
            }
            // The result is taken before the streams are closed. A failed close is only printed
            // and does not change the result.
            finalData = baos.toByteArray().clone();
            try {
                outputBuf2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                baos2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outputBuf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return finalData;
        }
    }

    /**
     * Tests to see if this Android device is able to control its volume
     * levels.
     */
    private boolean isVolumeInControl() {
        // Tries up to five times to set the music stream to its maximum and read it back, pausing
        // one second before each retry. Returns true as soon as the read-back equals the maximum
        // and false after five misses. On success the starting volume is put back.
        int iCount = 0;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int checkVolume;

        do {
            if (iCount >= 5) {
                return false;
            }
            iCount++;

            // set the volume to max
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0);

            // let the system process to happen
            if (iCount > 1) {
                safeWait(1);
            }
            // check the volume
            checkVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // if the volume is at MAX then we know we can control the volume
        } while (checkVolume != maxVol);
        // restore the volume to the user's level
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
        return true;
    }

    // use to synchronize the thread and not pin the CPU
    private final Object _sleepMonitor = new Object();

    /**
     * Blocks on _sleepMonitor for the given number of seconds, so 1 waits 1000 ms. Returns true
     * when it came back early, through notify or interrupt; the interrupt is caught and ignored. A
     * value under one millisecond becomes wait(0), which waits until notified.
     */
    private boolean safeWait(double waitLen /* Wait time, in seconds */) {
        long waitLenMillis = (long) (waitLen * 1000.0);

        long time_start = System.currentTimeMillis();
        try {
            synchronized (_sleepMonitor) {
                _sleepMonitor.wait(waitLenMillis);
            }
        } catch (InterruptedException e) {
        }
        long time_end = System.currentTimeMillis();

        // Returns if the function was interrupted, or it timed out.
        return ((time_end - time_start) < waitLenMillis);
    }

    private boolean isAudioDeviceSelected() {
        // Any type not in this list counts as audio, including the default DEVICE_UNIMAG.
        if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isBluetoothDeviceSelected() {
        // Only BTPAY and BTMAG count here; BTPAY_USB does not.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isICCDeviceSelected() {
        // True for the listed UniPay, MiniSmart II, BTPAY and Augusta types. BTMAG and UNIMAG are
        // not included.
        if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) ||
                (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives USB events and forwards them to m_recListener. connectedDevice decides how card
     * data is handled.
     */
    private class UsbCallback implements IDTechUsbHidMsg {

        @Override
        public void usb_onReceiveMsgConnected() {
            UMLog.i("IDT_Device::USB callback", "Connected");

            // Only when the audio manager reports no connection does it call device_disconnect and
            // report the connection to the listener. Otherwise the event is only logged.
            if (!_umMan.getState_isConnected()) {
                device_disconnect();
                m_recListener.deviceConnected();
            }
        }

        @Override
        public void usb_onReceiveMsgDisconnected() {
            UMLog.i("IDT_Device::USB callback", "Disconnected");

            m_recListener.deviceDisconnected();
        }

        @Override
        public void usb_onReceiveMsgCardData(IDTMSRData msrData) {
            UMLog.i("IDT_Device::USB callback", "Card Data Received");

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
                if (msrData != null) {
                    // The swipe is copied into a new cardData object and parsed from its unframed
                    // bytes by Common.parseEMVFormat1 before the listener sees it. The original
                    // msrData is not passed on.
                    cardData = new IDTMSRData();
                    cardData.cardData = new byte[msrData.cardData.length];
                    System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
                    Common.parseEMVFormat1(msrData.cardData, cardData);
                    m_recListener.swipeMSRData(cardData);
                }

                // The follow-up command is sent even when msrData is null, and the response struct
                // is not read afterwards.
                ResDataStruct respData = new ResDataStruct();
                sendCommand_helper("7346E131", 0, respData);
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                if (msrData != null) {
                    m_recListener.swipeMSRData(msrData);
                }

                // Augusta readers get a different follow-up command, which is also sent whether or
                // not data arrived.
                ResDataStruct respData = new ResDataStruct();
                sendCommand_helper("7353011A0130", 0, respData);
            } else {
                if (msrData != null) {
                    m_recListener.swipeMSRData(msrData);
                }
            }
        }

        @Override
        public void usb_onReceiveMsgSwipeTimeout() {
            UMLog.i("IDT_Device::USB callback", "Swipe timeout");

            // The listener hears of the timeout first. Then, for BTPAY_USB and Augusta, the same
            // follow-up command used for card data is sent.
            m_recListener.timeout(24);

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
                ResDataStruct respData = new ResDataStruct();
                sendCommand_helper("7346E131", 0, respData);
            } else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                ResDataStruct respData = new ResDataStruct();
                sendCommand_helper("7353011A0130", 0, respData);
            }
        }
    }

    /**
     * Works like UsbCallback for Bluetooth events; only DEVICE_BTPAY gets special card-data
     * handling.
     */
    private class BluetoothCallback implements IDTechBluetoothMsg {

        @Override
        public void bt_onReceiveMsgConnected() {
            UMLog.i("IDT_Device::Bluetooth callback", "Connected");

            if (!_umMan.getState_isConnected()) {
                device_disconnect();
                m_recListener.deviceConnected();
            }
        }

        @Override
        public void bt_onReceiveMsgDisconnected() {
            UMLog.i("IDT_Device::Bluetooth callback", "Disconnected");

            m_recListener.deviceDisconnected();
        }

        @Override
        public void bt_onReceiveMsgCardData(IDTMSRData msrData) {
            UMLog.i("IDT_Device::Bluetooth callback", "Card Data Received");

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) {
                if (msrData != null) {
                    cardData = new IDTMSRData();
                    cardData.cardData = new byte[msrData.cardData.length];
                    System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
                    // Unlike the USB path, the bytes are framed before parsing: a 02 byte, then
                    // the length low byte first, then the data. For 300 bytes the header is 02 2C
                    // 01.
                    byte[] data = new byte[msrData.cardData.length + 3];
                    data[0] = (byte) 0x02;
                    data[1] = (byte) (msrData.cardData.length & 0xff);
                    data[2] = (byte) ((msrData.cardData.length >> 8) & 0xff);
                    System.arraycopy(msrData.cardData, 0, data, 3, msrData.cardData.length);
                    Common.parseEMVFormat1(data, cardData);
                    m_recListener.swipeMSRData(cardData);
                }

                ResDataStruct respData = new ResDataStruct();
                sendCommand_helper("7346E131", 0, respData);
            } else {
                if (msrData != null) {
                    m_recListener.swipeMSRData(msrData);
                }
            }
        }

        @Override
        public void bt_onReceiveMsgSwipeTimeout() {
            UMLog.i("IDT_Device::Bluetooth callback", "Swipe timeout");

            // Only BTPAY sends the follow-up command after a timeout.
            m_recListener.timeout(24);

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) {
                ResDataStruct respData = new ResDataStruct();
                sendCommand_helper("7346E131", 0, respData);
            }
        }
    }

    /**
     * Handle through which other code picks the reader type and controls tasks. Its private
     * constructor means only code inside IDT_Device can create one.
     */
    public class TaskExport {
        /**
         * When false, setReaderType calls are ignored.
         */
        private boolean allowSwitchReaders = true;

        private TaskExport() {
        }

        public ReaderInfo.DEVICE_TYPE getReaderType() {
            return connectedDevice;
        }

        public void setReaderType(ReaderInfo.DEVICE_TYPE readerType) {
            // Updates both connectedDevice and Common's device type, so the two stay in step. When
            // switching is not allowed, neither one changes.
            if (allowSwitchReaders) {
                connectedDevice = readerType;
                Common.setDeviceType(readerType);
            }
        }

        public boolean isAllowSwitchReaders() {
            return this.allowSwitchReaders;
        }

        public void setAllowSwitchReaders(boolean switchReaders) {
            this.allowSwitchReaders = switchReaders;
        }

        public void stopTasks() {
            taskManager.task_stop();
        }

        public StructConfigParameters getConfig() {
            return _umMan.getCfg_config();
        }

        /**
         * Returns the result of device_connect directly.
         */
        public boolean startConnectTask() {
            return device_connect();
        }
    }

}
