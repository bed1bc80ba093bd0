package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Shared state lives in static fields, so every instance sees the same busy flags and device type.
 */
public class IDT_Device {

    public static boolean isCommandRunning = false;
    public static boolean readyForNextCommand = true;
    public static boolean readyForCardSwipe = true;
    /**
     * With the default of 1 the 100 ms pause in device_sendGen2Cmd is never taken, because loop is
     * already 1 when compared.
     */
    public static int maxLoopNum = 1;
    /**
     * The default UniMag type is not in device_sendGen2Cmd's accepted list, so that method returns
     * 20 until the type changes.
     */
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    private final CommManagerAudio audioCommManager;

    private IDTechBluetooth bluetooth = null;

    /**
     * This function helps the user create a long EMV string of his transaction data.
     *
     * @param decodeData The IDTEMVData object of the transaction.
     * @return Formatted Hex String.
     */
    public String createFastEMVData(IDTEMVData decodeData) {
        String result = "";
        byte[] allTLVData = null;
        boolean isMSR = false;

        StringBuilder dfee23 = null;
        byte[] dfee23_val = null;
        // A non-empty raw MSR track takes precedence as the DFEE23 value over any DFEE23 entry in
        // the tag maps.
        if (decodeData != null && decodeData.msr_cardData != null && decodeData.msr_cardData.rawTrackData != null && decodeData.msr_cardData.rawTrackData.length > 0)
            dfee23_val = decodeData.msr_cardData.rawTrackData;
        else if (decodeData != null && decodeData.unencryptedTags != null && decodeData.encryptedTags.containsKey("DFEE23"))
            dfee23_val = decodeData.encryptedTags.get("DFEE23");

        if (dfee23_val != null) {

            // Without an ICC the result is only the msrToKB text of the track, and no TLV string
            // is built.
            if (!decodeData.msr_cardData.iccPresent) {
                return Common.msrToKB(dfee23_val);
            } else {
                dfee23 = new StringBuilder();
                dfee23.append("DFEE23");
                int len = dfee23_val.length;
                // DFEE23 length uses TLV length form: below 0x7F one byte (100 bytes gives 64),
                // otherwise 0x81 plus one byte (200 bytes gives 81 C8).
                if (len < 0x7F) {
                    byte[] temp = new byte[1];
                    temp[0] = (byte) len;
                    dfee23.append(Common.bytesToHex(temp));
                } else if (len < 0x100) {
                    byte[] temp = new byte[2];
                    temp[0] = (byte) 0x81;
                    temp[1] = (byte) len;
                    dfee23.append(Common.bytesToHex(temp));
                } else {

                    byte[] temp = new byte[3];
                    temp[0] = (byte) 0x81;
                    temp[1] = (byte) (len / 0x100);
                    temp[2] = (byte) (len % 0x100);
                    dfee23.append(Common.bytesToHex(temp));
                }

                dfee23.append(Common.msrToKB(dfee23_val));
            }


        }
        if (decodeData != null && decodeData.msr_cardData != null && decodeData.msr_cardData.rawTrackData != null && decodeData.msr_cardData.rawTrackData.length > 0) {
            isMSR = true;
        }
        if (decodeData == null) {
            return result;
        } else if (decodeData != null && decodeData.msr_cardData != null && decodeData.msr_cardData.iccPresent) {
            // cardType 1 marks an ICC; an MSR read without it returns the raw track as hex below.
            decodeData.cardType = 1;
        }


        if (isMSR && decodeData.cardType != 1) {
            allTLVData = decodeData.msr_cardData.rawTrackData;
            return Common.bytesToHex(allTLVData);
        }

        String fullHexString = "";

        // Only the non-MSR request asks the reader for DFEE23; for MSR it is rebuilt from the
        // track.
        if (isMSR) {
            fullHexString = "4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5BDFEF5D";
        } else {
            fullHexString = "4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5BDFEF5DDFEE23";
        }

        Map<String, Map<String, byte[]>> tlvData = new HashMap<String, Map<String, byte[]>>();

        int retcode = this.emv_retrieveTransactionResult(Common.hexStringToByteArray(fullHexString), tlvData);

        // Any non-zero retrieval code yields an empty string, not a partial result.
        if (retcode != 0) {

            return "";
        }

        Map<String, byte[]> ff8105TLV = new HashMap<String, byte[]>();

        Map<String, byte[]> ff8105TLV_masked = new HashMap<String, byte[]>();

        Map<String, byte[]> ff8105TLV_encrypt = new HashMap<String, byte[]>();


        Map<String, byte[]> ff8106TLV = new HashMap<String, byte[]>();

        Map<String, byte[]> ff8106TLV_masked = new HashMap<String, byte[]>();

        Map<String, byte[]> ff8106TLV_encrypt = new HashMap<String, byte[]>();


        Map<String, byte[]> ffee01TLV = new HashMap<String, byte[]>();

        Map<String, byte[]> ffee01TLV_masked = new HashMap<String, byte[]>();

        Map<String, byte[]> ffee01TLV_encrypt = new HashMap<String, byte[]>();


        // The "tags", "masked" and "encrypted" maps from the reader are the base that the
        // decodeData values are merged into.
        Map<String, byte[]> iddTLV = tlvData.get("tags");

        Map<String, byte[]> iddTLV_masked = tlvData.get("masked");

        Map<String, byte[]> iddTLV_encrypt = tlvData.get("encrypted");

        Set<String> iddTLV_Keys = iddTLV.keySet();

        Set<String> iddTLV_masked_Keys = iddTLV_masked.keySet();

        Set<String> iddTLV_encrypt_Keys = iddTLV_encrypt.keySet();


        // FF8105, FF8106 and FFEE01 are containers and are parsed separately; every other
        // unencrypted tag overwrites the reader's value.
        if (decodeData.unencryptedTags != null && decodeData.unencryptedTags.size() > 0) {

            Set<String> keySet = decodeData.unencryptedTags.keySet();

            for (String key : keySet) {

                if (key.equals("FF8105")) {

                    Map<String, Map<String, byte[]>> ff8105TLV_all = Common.processTLV(decodeData.unencryptedTags.get(key));

                    ff8105TLV = ff8105TLV_all.get("tags");

                    ff8105TLV_masked = ff8105TLV_all.get("masked");

                    ff8105TLV_encrypt = ff8105TLV_all.get("encrypted");

                } else if (key.equals("FF8106")) {

                    Map<String, Map<String, byte[]>> ff8106TLV_all = Common.processTLV(decodeData.unencryptedTags.get(key));

                    ff8106TLV = ff8106TLV_all.get("tags");

                    ff8106TLV_masked = ff8106TLV_all.get("masked");

                    ff8106TLV_encrypt = ff8106TLV_all.get("encrypted");

                } else if (key.equals("FFEE01")) {

                    Map<String, Map<String, byte[]>> ffee01TLV_all = Common.processTLV(decodeData.unencryptedTags.get(key));

                    ffee01TLV = ffee01TLV_all.get("tags");

                    ffee01TLV_masked = ffee01TLV_all.get("masked");

                    ffee01TLV_encrypt = ffee01TLV_all.get("encrypted");

                } else if (iddTLV_Keys.contains(key)) {

                    iddTLV.remove(key);

                    iddTLV.put(key, decodeData.unencryptedTags.get(key));

                } else {
                    iddTLV.put(key, decodeData.unencryptedTags.get(key));
                }

                iddTLV_Keys = iddTLV.keySet();

            }

        }

        iddTLV_Keys = iddTLV.keySet();

        iddTLV_encrypt_Keys = iddTLV_encrypt.keySet();

        iddTLV_masked_Keys = iddTLV_masked.keySet();


        Set<String> tlvKeySet = null;

        // Merge order decides which value wins: FF8106 first, then FF8105, then FFEE01, each
        // overwriting what came before.
        if (ff8106TLV != null && ff8106TLV.size() > 0) {

            tlvKeySet = ff8106TLV.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))

                    iddTLV.remove(key);

                iddTLV.put(key, ff8106TLV.get(key));

                iddTLV_Keys = iddTLV.keySet();
            }
        }

        if (ff8105TLV != null && ff8105TLV.size() > 0) {

            tlvKeySet = ff8105TLV.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))

                    iddTLV.remove(key);

                iddTLV.put(key, ff8105TLV.get(key));

                iddTLV_Keys = iddTLV.keySet();

            }

        }

        if (ffee01TLV != null && ffee01TLV.size() > 0) {

            tlvKeySet = ffee01TLV.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))
                    iddTLV.remove(key);

                iddTLV.put(key, ffee01TLV.get(key));

                iddTLV_Keys = iddTLV.keySet();

            }

        }

        if (decodeData.maskedTags != null && decodeData.maskedTags.size() > 0) {

            tlvKeySet = iddTLV_masked.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))

                    iddTLV_masked.remove(key);

                iddTLV_masked.put(key, decodeData.maskedTags.get(key));

                iddTLV_masked_Keys = iddTLV_masked.keySet();

            }

        }

        if (ff8106TLV_masked != null && ff8106TLV_masked.size() > 0) {

            tlvKeySet = ff8106TLV_masked.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))

                    iddTLV_masked.remove(key);

                iddTLV_masked.put(key, ff8106TLV_masked.get(key));

                iddTLV_masked_Keys = iddTLV_masked.keySet();

            }

        }

        if (ff8105TLV_masked != null && ff8105TLV_masked.size() > 0) {

            tlvKeySet = ff8105TLV_masked.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))

                    iddTLV_masked.remove(key);

                iddTLV_masked.put(key, ff8105TLV_masked.get(key));

                iddTLV_masked_Keys = iddTLV_masked.keySet();

            }

        }

        if (ffee01TLV_masked != null && ffee01TLV_masked.size() > 0) {

            tlvKeySet = ffee01TLV_masked.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))

                    iddTLV_masked.remove(key);

                iddTLV_masked.put(key, ffee01TLV_masked.get(key));

                iddTLV_masked_Keys = iddTLV_masked.keySet();

            }

        }

        if (decodeData.encryptedTags != null && decodeData.encryptedTags.size() > 0) {

            tlvKeySet = iddTLV_encrypt.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))

                    iddTLV_encrypt.remove(key);

                iddTLV_encrypt.put(key, decodeData.encryptedTags.get(key));

                iddTLV_encrypt_Keys = iddTLV_encrypt.keySet();

            }

        }


        if (ff8106TLV_encrypt != null && ff8106TLV_encrypt.size() > 0) {

            tlvKeySet = ff8106TLV_encrypt.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))

                    iddTLV_encrypt.remove(key);

                iddTLV_encrypt.put(key, ff8106TLV_encrypt.get(key));

                iddTLV_encrypt_Keys = iddTLV_encrypt.keySet();

            }

        }

        if (ff8105TLV_encrypt != null && ff8105TLV_encrypt.size() > 0) {

            tlvKeySet = ff8105TLV_encrypt.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))

                    iddTLV_encrypt.remove(key);

                iddTLV_encrypt.put(key, ff8105TLV_encrypt.get(key));

                iddTLV_encrypt_Keys = iddTLV_encrypt.keySet();

            }

        }

        if (ffee01TLV_encrypt != null && ffee01TLV_encrypt.size() > 0) {

            tlvKeySet = ffee01TLV_encrypt.keySet();

            for (String key : tlvKeySet) {

                if (iddTLV_Keys.contains(key))

                    iddTLV_encrypt.remove(key);

                iddTLV_encrypt.put(key, ffee01TLV_encrypt.get(key));

                iddTLV_encrypt_Keys = iddTLV_encrypt.keySet();

            }

        }

        // Encrypted values replace plain ones in iddTLV, so a tag that has an encrypted form is
        // emitted encrypted.
        tlvKeySet = iddTLV_encrypt_Keys;

        for (String key : tlvKeySet) {

            if (iddTLV_Keys.contains(key))

                iddTLV.remove(key);

            iddTLV.put(key, iddTLV_encrypt.get(key));

            iddTLV_Keys = iddTLV.keySet();

        }

        Map<String, byte[]> tlvTags = Common.updateTags_Old_To_New(iddTLV);

        Map<String, byte[]> mask = Common.updateTags_Old_To_New(iddTLV_masked);
        Map<String, byte[]> enc_ = Common.updateTags_Old_To_New(iddTLV_encrypt);

        Map<String, byte[]> finalTagValuePair = new HashMap<String, byte[]>();

        Set<String> keys = finalTagValuePair.keySet();
        // Tags whose converted value is missing or empty are dropped from the output.
        for (String t : iddTLV_Keys) {
            byte[] temp = tlvTags.get(t);
            if (temp != null && temp.length > 0)
                finalTagValuePair.put(t, temp);
            keys = finalTagValuePair.keySet();
        }


        // Masked track and PAN values are copied under DFEF5x/DFEF60 tags, but never replace a tag
        // that is already present.
        byte[] tag57 = mask.get("57");
        if (tag57 != null && tag57.length > 0 && !keys.contains("DFEF5D"))
            finalTagValuePair.put("DFEF5D", tag57);

        keys = finalTagValuePair.keySet();
        byte[] tag56 = mask.get("56");
        if (tag56 != null && tag56.length > 0 && !keys.contains("DFEF5C"))
            finalTagValuePair.put("DFEF5C", tag56);

        keys = finalTagValuePair.keySet();
        byte[] tag5A = mask.get("5A");
        if (tag5A != null && tag5A.length > 0 && !keys.contains("DFEF5B"))
            finalTagValuePair.put("DFEF5B", tag5A);

        keys = finalTagValuePair.keySet();
        byte[] tag9f6b = mask.get("9F6B");
        if (tag9f6b != null && tag9f6b.length > 0 && !keys.contains("DFEF5E"))
            finalTagValuePair.put("DFEF5E", tag9f6b);

        keys = finalTagValuePair.keySet();
        byte[] tagffee13 = mask.get("FFEE13");
        if (tagffee13 != null && tagffee13.length > 0 && !keys.contains("DFEF5F"))
            finalTagValuePair.put("DFEF5F", tagffee13);

        keys = finalTagValuePair.keySet();
        byte[] tagffee14 = mask.get("FFEE14");
        if (tagffee14 != null && tagffee14.length > 0 && !keys.contains("DFEF60"))
            finalTagValuePair.put("DFEF60", tagffee14);

        keys = finalTagValuePair.keySet();
        if (isMSR) {

            byte[] tagdfee23 = mask.get("DFEE23");

            if (tagdfee23 != null && tagdfee23.length > 0) {
                String dfee23str = Common.bytesToHex(decodeData.msr_cardData.rawTrackData);
                byte[] msr = decodeData.msr_cardData.rawTrackData;
                // A track whose hex starts with 8, 9 or C is rebuilt through Common.makeCommand
                // before being stored.
                if (dfee23str.startsWith("8") || dfee23str.startsWith("9") || dfee23str.startsWith("C") || dfee23str.startsWith("c"))
                    msr = Common.makeCommand(dfee23str);
                if (!keys.contains("DFEE23"))
                    finalTagValuePair.put("DFEE23", msr);
            }

            keys = finalTagValuePair.keySet();

            // For MSR, 9F39 is always forced to the single byte 0x80, whatever the reader
            // returned.
            byte[] tag9f39 = mask.get("9F39");
            if (tag9f39 != null && tag9f39.length > 0) {

                finalTagValuePair.remove("9F39");
            }
            tag9f39 = new byte[1];
            tag9f39[0] = (byte) 0x80;
            finalTagValuePair.put("9F39", tag9f39);

            keys = finalTagValuePair.keySet();
        }

        StringBuilder build = new StringBuilder();
        byte[] DFEE25 = finalTagValuePair.get("DFEE25");
        // DFEE25 always comes first: fixed value 5005 for MSR, the stored value if present,
        // otherwise 5001.
        if (isMSR) {

            build.append("DFEE25025005");

        } else if (DFEE25 != null && DFEE25.length > 0) {

            String str = Common.tagToString("DFEE25", DFEE25);

            build.append(str);

        } else {
            build.append("DFEE25025001");
        }

        // Each tag written ahead of the loop is removed from the map so it is not emitted twice.
        finalTagValuePair.remove("DFEE25");
        keys = finalTagValuePair.keySet();
        byte[] DFEE26 = finalTagValuePair.get("DFEE26");
        if (DFEE26 != null && DFEE26.length > 0) {

            String str = Common.tagToString("DFEE26", DFEE26);

            build.append(str);

            finalTagValuePair.remove("DFEE26");
            keys = finalTagValuePair.keySet();

        }


        byte[] DFEE12 = finalTagValuePair.get("DFEE12");

        if (DFEE12 != null && DFEE12.length > 0) {

            String str = Common.tagToString("DFEE12", DFEE12);

            build.append(str);

            finalTagValuePair.remove("DFEE12");

            keys = finalTagValuePair.keySet();


        }

        // For MSR, 9F39 and the locally built DFEE23 string follow DFEE25, DFEE26 and DFEE12 in
        // that order.
        if (isMSR) {
            build.append("9F390180");
            finalTagValuePair.remove("9F39");

            if (dfee23 != null) {
                byte[] temp = finalTagValuePair.get("DFFF23");

                if (temp != null && temp.length > 0)
                    finalTagValuePair.remove("DFFF23");

                build.append(dfee23);
            }

            keys = finalTagValuePair.keySet();
        }


        // The remaining tags follow in HashMap iteration order, which is not sorted and may vary.
        for (String t : keys)

            build.append(Common.tagToString(t, finalTagValuePair.get(t)));

        return build.toString().toUpperCase();

    }

    /**
     * The start and finalize methods differ only in command byte and flag; each returns
     * sendGen2Frame's code unchanged.
     */
    public int startVTRT(byte[] startVTRTCommandData, Gen2DataStruct statusData) {

        int statusCode = 0;

        statusCode = sendGen2Frame((byte) 0x1C, true, startVTRTCommandData, statusData);

        return statusCode;

    }

    public int finalizeVTRT(byte[] finalizeVTRTCommandData, Gen2DataStruct statusData) {

        int statusCode = 0;

        statusCode = sendGen2Frame((byte) 0x1E, false, finalizeVTRTCommandData, statusData);

        return statusCode;

    }

    public int startSession(byte[] startSessionCommandData,
                            Gen2DataStruct statusData) {

        int statusCode = 0;

        statusCode = sendGen2Frame((byte) 24, true, startSessionCommandData, statusData);


        return statusCode;

    }

    public int finalizeSession(byte[] finalizeSessionCommandData,
                               Gen2DataStruct statusData) {

        int statusCode = 0;

        statusCode = sendGen2Frame((byte) 26, false, finalizeSessionCommandData, statusData);


        return statusCode;

    }

    public int device_sendGen2Cmd(byte[] cmd, byte[] iddBTLEMACAddress, Gen2DataStruct statusData, int timeoutInSeconds) {
        int statusCode = 0;
        // The flag is set before any check, so it stays true even when the command is rejected.
        Common.isGen2 = true;
        // With no statusData there is nowhere to store the code, so it is only returned.
        if (statusData == null) {
            statusCode = 27392;
            return statusCode;
        }

        // A busy reader is rejected before the input is looked at.
        if (readyForNextCommand == false || readyForCardSwipe == false) {
            statusData.statusCode = 29696;
            return 29696;
        }

        if (cmd == null || cmd.length == 0) {
            statusData.statusCode = 27392;
            return 27392;
        }
        // The MAC must be exactly 8 bytes because the DFFF02 length byte is fixed at 0x08.
        if (iddBTLEMACAddress == null || iddBTLEMACAddress.length != 8) {
            statusData.statusCode = 27392;
            return 27392;
        }

        int i = 0;
        // 16 fixed bytes are two 3-byte tags, two 1-byte lengths and the 8-byte MAC; the long
        // length forms add 1 or 2 bytes. A 300-byte cmd gives 318.
        int dataStructureLen = 16 + cmd.length;

        if (cmd.length > 0xFF)
            dataStructureLen += 2;
        else if (cmd.length > 0x7F)
            dataStructureLen++;

        byte[] p2Command = new byte[dataStructureLen];

        p2Command[i++] = (byte) 0xDF;
        p2Command[i++] = (byte) 0xFF;
        p2Command[i++] = (byte) 0x01;

        // TLV length: up to 0x7F one byte, up to 0xFF 0x81 plus one byte, above that 0x82 plus two
        // big-endian bytes (300 gives 82 01 2C).
        if (cmd.length > 0xFF) {
            p2Command[i++] = (byte) 0x82;
            p2Command[i++] = (byte) ((byte) (cmd.length >> 8) & 0xff);
            p2Command[i++] = (byte) ((byte) cmd.length & 0xff);
        } else if (cmd.length > 0x7F) {
            p2Command[i++] = (byte) 0x81;
            p2Command[i++] = (byte) ((byte) cmd.length & 0xff);
        } else {
            p2Command[i++] = (byte) ((byte) cmd.length & 0xff);
        }

        for (int j = 0; j < cmd.length; j++) {
            p2Command[i++] = (byte) cmd[j];
        }

        p2Command[i++] = (byte) 0xDF;
        p2Command[i++] = (byte) 0xFF;
        p2Command[i++] = (byte) 0x02;
        p2Command[i++] = (byte) 0x08;

        boolean isMACEmpty = true;
        for (int j = 0; j < iddBTLEMACAddress.length; j++) {
            p2Command[i++] = (byte) iddBTLEMACAddress[j];
            if (iddBTLEMACAddress[j] != 0)
                isMACEmpty = false;
        }

        if (isMACEmpty) {
            p2Command[0] = (byte) 0xFF;// all-zero MAC address: first tag byte becomes 0xFF
        }

        // Only the device types listed here accept this command; any other type returns 20.
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
                && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM

        ) {

            statusData.statusCode = 20;
            return 20;
        }

        if (!device_isConnected()) {
            statusData.statusCode = 1;
            return 1;
        }

        // The whole TLV frame must fit in 2032 bytes before it is wrapped and sent.
        if (p2Command.length <= 0
                || p2Command.length > 2032) {
            statusData.statusCode = 27392;
            return 27392;
        }

        statusCode = 9;

        int loop = 0;

        int statusByte = 9;
        int statusWordOne = 0;

        // Every return from here on must reset isCommandRunning, or later callers see the reader
        // as busy.
        isCommandRunning = true;

        waitForIdle();

        String modifiedHexString = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xa0, (byte) 0x00, p2Command));

        ResDataStruct resData = new ResDataStruct();

        TaskManager.TaskStartRet ret = sendCommand(modifiedHexString, timeoutInSeconds, resData);
        if (ret == TaskManager.TaskStartRet.SUCCESS) {
            if (resData.resData == null) {
                statusData.statusCode = 21;
                isCommandRunning = false;
                return 21;
            } else if (resData.resData.length == 1 && resData.resData[0] == 0) {
                statusData.statusCode = 3;
                isCommandRunning = false;
                return 3;
            }
            statusCode = 9;
            // Bytes 10 and 11 carry the status; only a status byte of 0x00 counts as success.
            if (resData.resData.length > 11) {
                statusByte = resData.resData[11];
                statusWordOne = resData.resData[10];

                if (statusByte == 0x00) {
                    statusCode = 0;
                } else
                    statusCode = 9;
            } else {
                statusByte = 9;
                statusWordOne = 0;
            }


            // Bytes 12 and 13 hold a big-endian TLV length, capped to the bytes actually present.
            // If they say 256 but only 100 bytes follow, 100 are parsed.
            if (resData.resData.length >= 14) {
                int resTLVLen = ((resData.resData[12] & 0xFF) << 8)
                        + (resData.resData[13] & 0xFF);
                resTLVLen = Math.min(resTLVLen, resData.resData.length - 14);

                byte[] tlvByteArray = Arrays.copyOfRange(resData.resData, 14, 14 + resTLVLen);
                Map<String, Map<String, byte[]>> tlvResponse = Common.processTLV(tlvByteArray);
                Map<String, byte[]> emvTagValue = tlvResponse.get("tags");
                if (emvTagValue != null && !emvTagValue.isEmpty()) {
                    // The payload comes from DFFF01, or from FFFF01 when DFFF01 is absent.
                    statusData.payload = emvTagValue.get("DFFF01");
                    if (statusData.payload == null)
                        statusData.payload = emvTagValue.get("FFFF01");
                    statusData.macData = emvTagValue.get("DFFF02");
                    statusData.bleName = emvTagValue.get("DFFF09");
                }
            }

        }


        loop++;
        // The 100 ms pause happens only when maxLoopNum is above 1 and the status is not 0x00 with
        // 0xA0.
        if (loop < maxLoopNum && (statusByte != 0x00 || statusWordOne != 0xA0)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }


        isCommandRunning = false;

        statusData.statusCode = statusCode;

        return statusCode;


    }
}
