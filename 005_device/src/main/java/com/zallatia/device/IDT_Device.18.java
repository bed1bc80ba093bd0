/*
 * Turns an EMV transaction's card data into one upper-case hex TLV string, and sends MAC-signed
 * Gen2 payloads to a reader. createFastEMVData either returns swipe data at once or asks
 * emv_retrieveTransactionResult for a fixed tag list. It then overlays the card's own tag maps,
 * derives masked and fixed tags, and emits them with DFEE25, DFEE26 and DFEE12 first. The four
 * VTRT and session methods only forward a command byte and a flag to keyCmd. device_sendGen2Cmd
 * wraps a payload and its MAC in a TLV, checks the readiness flags, device type and connection,
 * sends it through sendCommand_helper, and unpacks the reply TLVs into a Gen2DataStruct.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IDT_Device {
    /**
     * Compared against the single send count in device_sendGen2Cmd; at its initial value of 1 the
     * 100 ms pause there is never taken.
     */
    public static int maxLoopNum = 1;
    /**
     * Shared by all instances; device_sendGen2Cmd sets it true just before waiting and sending,
     * and clears it on each return that follows.
     */
    public static boolean isCommandRunning = false;
    /**
     * Static, so it gates device_sendGen2Cmd for every instance; when false that method returns
     * 29696 before building anything.
     */
    public static boolean readyForCardSwipe = true;
    /**
     * Only the device types listed in device_sendGen2Cmd let it send. The initial DEVICE_UNIMAG is
     * not among them, so while this value stands that method returns 20.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    /**
     * Per-instance counterpart to readyForCardSwipe; if either is false, device_sendGen2Cmd
     * reports busy with 29696.
     */
    private boolean readyForNextCommand = true;
    private IDTMSRData cardData;

    /**
     * Builds the upper-case hex TLV string for an EMV transaction, or returns an empty string when
     * emv_cardData is null or the tag retrieval fails. If a magnetic record is present and reports
     * no chip, it returns msrToKB of the track data at once. Otherwise the result starts with
     * DFEE25, then DFEE26 and DFEE12 when present, then 9F39 and the prebuilt DFEE23 for swipes,
     * then every other collected tag.
     */
    public String createFastEMVData(IDTEMVData emv_cardData) {
        boolean needManual;
        String idtEMVKB = "";
        StringBuilder emvKB = null;
        byte[] emv_KB_Data = null;
        boolean cardSwiped = false;
        // Raw swipe data takes precedence. The DFEE23 entry of encryptedTags is used only when
        // there is no raw track data and both tag maps exist.
        if (emv_cardData != null && emv_cardData.msr_cardData != null && emv_cardData.msr_cardData.rawTrackData != null && emv_cardData.msr_cardData.rawTrackData.length > 0) {
            emv_KB_Data = emv_cardData.msr_cardData.rawTrackData;
        } else if (emv_cardData != null && emv_cardData.unencryptedTags != null && emv_cardData.encryptedTags != null && emv_cardData.encryptedTags.containsKey("DFEE23")) {
            emv_KB_Data = emv_cardData.encryptedTags.get("DFEE23");
        }
        if (emv_KB_Data != null) {
            // A magnetic record whose chip is not present skips all tag work and returns only the
            // keyboard-style track text.
            if (emv_cardData.msr_cardData != null && !emv_cardData.msr_cardData.iccPresent) {
                return Common.msrToKB(emv_KB_Data);
            }
            // emvKB holds a complete DFEE23 TLV in hex, which is appended later only for swiped
            // cards.
            emvKB = new StringBuilder();
            emvKB.append("DFEE23");
            // BER-TLV length of the DFEE23 value
            byte[] dataLen = new byte[1];
            int len = emv_KB_Data.length;
            // Lengths 0 to 126 use one byte. Lengths 127 to 255 use 0x81 plus one byte, so 200
            // gives 81C8. Larger lengths use 0x82 plus two big-endian bytes, so 300 gives 82012C.
            if (len < 127) {
                dataLen[0] = (byte) len;
                emvKB.append(Common.bytesToHex(dataLen));
            } else if (len < 256) {
                byte[] dataLen2 = new byte[2];
                dataLen2[0] = -127;
                dataLen2[1] = (byte) len;
                emvKB.append(Common.bytesToHex(dataLen2));
            } else {
                byte[] dataLen3 = new byte[3];
                dataLen3[0] = -126;
                dataLen3[1] = (byte) (len / 256);
                dataLen3[2] = (byte) (len % 256);
                emvKB.append(Common.bytesToHex(dataLen3));
            }
            emvKB.append(Common.msrToKB(emv_KB_Data));
        }
        // Swiped means the raw track data is non-empty. The same test chose emv_KB_Data above, so
        // a swipe that gets past the chip check always leaves emvKB set.
        if (emv_cardData != null && emv_cardData.msr_cardData != null && emv_cardData.msr_cardData.rawTrackData != null && emv_cardData.msr_cardData.rawTrackData.length > 0) {
            cardSwiped = true;
        }
        if (emv_cardData == null) {
            return idtEMVKB;
        }
        // cardType is set to 1 only when the magnetic record reports a chip present; otherwise the
        // caller's cardType is left unchanged.
        if (emv_cardData == null || emv_cardData.msr_cardData == null || !emv_cardData.msr_cardData.iccPresent) {
            needManual = false;
        } else {
            needManual = true;
        }
        if (needManual) {
            emv_cardData.cardType = 1;
        }
        if (cardSwiped && emv_cardData.cardType != 1) {
            return Common.bytesToHex(emv_cardData.msr_cardData.rawTrackData);
        }
        int rt = -1;
        Map<String, Map<String, byte[]>> retTags = new HashMap<>();
        byte[] retTagList = null;
        // Both lists request the same tags, except that the non-swipe list adds DFEE23 at the end.
        // For a swipe, the DFEE23 value comes from the raw track data instead.
        if (cardSwiped) {
            retTagList = Common.hexStringToByteArray("4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5BDFEF5D");
        } else {
            retTagList = Common.hexStringToByteArray("4F50575A5F205F245F2A5F305F3482848A959A9B9C9F029F039F069F079F099F0D9F0E9F0F9F109F129F1A9F1E9F219F269F279F339F349F359F369F379F399F409F419F539F7CDFEE12DFEE25DFEE26DFEF57DFEF5BDFEF5DDFEE23");
        }
        // retTags is read below as the tags, masked and encrypted maps filled in by
        // emv_retrieveTransactionResult; any non-zero result gives the empty string.
        rt = emv_retrieveTransactionResult(retTagList, retTags);
        if (rt != 0) {
            return idtEMVKB;
        }
        Map<String, byte[]> unencryptedTags = null;
        Map<String, byte[]> maskedTags = null;
        Map<String, byte[]> encryptedTags = null;
        // tempKeys collects the final tag-to-value pairs to emit. The nine container maps start
        // empty, so their overlay loops below do nothing when the card carries no FF8105, FF8106
        // or FFEE01 group.
        Map<String, byte[]> tempKeys = new HashMap<>();
        Map<String, byte[]> ff8105unencryptedTags = new HashMap<>();
        Map<String, byte[]> ff8105maskedTags = new HashMap<>();
        Map<String, byte[]> ff8105encryptedTags = new HashMap<>();
        Map<String, byte[]> ff8106unencryptedTags = new HashMap<>();
        Map<String, byte[]> ff8106maskedTags = new HashMap<>();
        Map<String, byte[]> ff8106encryptedTags = new HashMap<>();
        Map<String, byte[]> ffee01unencryptedTags = new HashMap<>();
        Map<String, byte[]> ffee01maskedTags = new HashMap<>();
        Map<String, byte[]> ffee01encryptedTags = new HashMap<>();
        if (retTags != null) {
            // These three maps are changed in place below, and every keySet() taken from them is a
            // live view that reflects later puts and removes.
            unencryptedTags = retTags.get("tags");
            maskedTags = retTags.get("masked");
            encryptedTags = retTags.get("encrypted");
            Set<String> keysArray = unencryptedTags.keySet();
            Set<String> maskedArray = maskedTags.keySet();
            Set<String> encryptedArray = encryptedTags.keySet();
            // Card-supplied top-level tags replace retrieved ones. The FF8105, FF8106 and FFEE01
            // containers are instead parsed with processTLV into their own tags, masked and
            // encrypted maps for the overlays that follow.
            if (emv_cardData.unencryptedTags != null && emv_cardData.unencryptedTags.size() > 0) {
                for (String newTag : emv_cardData.unencryptedTags.keySet()) {
                    if (newTag.equals("FF8105")) {
                        Map<String, Map<String, byte[]>> ff8105UnderlyingTags = Common.processTLV(emv_cardData.unencryptedTags.get(newTag));
                        ff8105unencryptedTags = ff8105UnderlyingTags.get("tags");
                        ff8105maskedTags = ff8105UnderlyingTags.get("masked");
                        ff8105encryptedTags = ff8105UnderlyingTags.get("encrypted");
                    } else if (newTag.equals("FF8106")) {
                        Map<String, Map<String, byte[]>> ff8106UnderlyingTags = Common.processTLV(emv_cardData.unencryptedTags.get(newTag));
                        ff8106unencryptedTags = ff8106UnderlyingTags.get("tags");
                        ff8106maskedTags = ff8106UnderlyingTags.get("masked");
                        ff8106encryptedTags = ff8106UnderlyingTags.get("encrypted");
                    } else if (newTag.equals("FFEE01")) {
                        Map<String, Map<String, byte[]>> ffee01UnderlyingTags = Common.processTLV(emv_cardData.unencryptedTags.get(newTag));
                        ffee01unencryptedTags = ffee01UnderlyingTags.get("tags");
                        ffee01maskedTags = ffee01UnderlyingTags.get("masked");
                        ffee01encryptedTags = ffee01UnderlyingTags.get("encrypted");
                    } else {
                        if (keysArray.contains(newTag)) {
                            unencryptedTags.remove(newTag);
                        }
                        unencryptedTags.put(newTag, emv_cardData.unencryptedTags.get(newTag));
                    }
                    keysArray = unencryptedTags.keySet();
                }
            }
            Set<String> keysArray2 = unencryptedTags.keySet();
            Set<String> encryptedArray2 = encryptedTags.keySet();
            Set<String> maskedArray2 = maskedTags.keySet();
            // Containers are overlaid in the order FF8106, FF8105, FFEE01. For a tag found in
            // several of them, the FFEE01 value wins, then FF8105, then FF8106, and all of them
            // override the card's and the retrieved values.
            if (ff8106unencryptedTags != null && ff8106unencryptedTags.size() > 0) {
                for (String newTag2 : ff8106unencryptedTags.keySet()) {
                    if (keysArray2.contains(newTag2)) {
                        unencryptedTags.remove(newTag2);
                    }
                    unencryptedTags.put(newTag2, ff8106unencryptedTags.get(newTag2));
                    keysArray2 = unencryptedTags.keySet();
                }
            }
            if (ff8105unencryptedTags != null && ff8105unencryptedTags.size() > 0) {
                for (String newTag3 : ff8105unencryptedTags.keySet()) {
                    if (keysArray2.contains(newTag3)) {
                        unencryptedTags.remove(newTag3);
                    }
                    unencryptedTags.put(newTag3, ff8105unencryptedTags.get(newTag3));
                    keysArray2 = unencryptedTags.keySet();
                }
            }
            if (ffee01unencryptedTags != null && ffee01unencryptedTags.size() > 0) {
                for (String newTag4 : ffee01unencryptedTags.keySet()) {
                    if (keysArray2.contains(newTag4)) {
                        unencryptedTags.remove(newTag4);
                    }
                    unencryptedTags.put(newTag4, ffee01unencryptedTags.get(newTag4));
                    keysArray2 = unencryptedTags.keySet();
                }
            }
            // Masked values follow the same precedence: retrieved values first, then the card's,
            // then FF8106, FF8105 and FFEE01, each later one replacing an earlier one.
            if (emv_cardData.maskedTags != null && emv_cardData.maskedTags.size() > 0) {
                for (String newTag5 : emv_cardData.maskedTags.keySet()) {
                    if (keysArray2.contains(newTag5)) {
                        maskedTags.remove(newTag5);
                    }
                    maskedTags.put(newTag5, emv_cardData.maskedTags.get(newTag5));
                    maskedArray2 = maskedTags.keySet();
                }
            }
            if (ff8106maskedTags != null && ff8106maskedTags.size() > 0) {
                for (String newTag6 : ff8106maskedTags.keySet()) {
                    if (keysArray2.contains(newTag6)) {
                        maskedTags.remove(newTag6);
                    }
                    maskedTags.put(newTag6, ff8106maskedTags.get(newTag6));
                    maskedArray2 = maskedTags.keySet();
                }
            }
            if (ff8105maskedTags != null && ff8105maskedTags.size() > 0) {
                for (String newTag7 : ff8105maskedTags.keySet()) {
                    if (keysArray2.contains(newTag7)) {
                        maskedTags.remove(newTag7);
                    }
                    maskedTags.put(newTag7, ff8105maskedTags.get(newTag7));
                    maskedArray2 = maskedTags.keySet();
                }
            }
            if (ffee01maskedTags != null && ffee01maskedTags.size() > 0) {
                for (String newTag8 : ffee01maskedTags.keySet()) {
                    if (keysArray2.contains(newTag8)) {
                        maskedTags.remove(newTag8);
                    }
                    maskedTags.put(newTag8, ffee01maskedTags.get(newTag8));
                    maskedArray2 = maskedTags.keySet();
                }
            }
            // Encrypted values are merged in the same order as the masked ones, so the FFEE01
            // group again has the last word.
            if (emv_cardData.encryptedTags != null && emv_cardData.encryptedTags.size() > 0) {
                for (String newTag9 : emv_cardData.encryptedTags.keySet()) {
                    if (keysArray2.contains(newTag9)) {
                        encryptedTags.remove(newTag9);
                    }
                    encryptedTags.put(newTag9, emv_cardData.encryptedTags.get(newTag9));
                    encryptedArray2 = encryptedTags.keySet();
                }
            }
            if (ff8106encryptedTags != null && ff8106encryptedTags.size() > 0) {
                for (String newTag10 : ff8106encryptedTags.keySet()) {
                    if (keysArray2.contains(newTag10)) {
                        encryptedTags.remove(newTag10);
                    }
                    encryptedTags.put(newTag10, ff8106encryptedTags.get(newTag10));
                    encryptedArray2 = encryptedTags.keySet();
                }
            }
            if (ff8105encryptedTags != null && ff8105encryptedTags.size() > 0) {
                for (String newTag11 : ff8105encryptedTags.keySet()) {
                    if (keysArray2.contains(newTag11)) {
                        encryptedTags.remove(newTag11);
                    }
                    encryptedTags.put(newTag11, ff8105encryptedTags.get(newTag11));
                    encryptedArray2 = encryptedTags.keySet();
                }
            }
            if (ffee01encryptedTags != null && ffee01encryptedTags.size() > 0) {
                for (String newTag12 : ffee01encryptedTags.keySet()) {
                    if (keysArray2.contains(newTag12)) {
                        encryptedTags.remove(newTag12);
                    }
                    encryptedTags.put(newTag12, ffee01encryptedTags.get(newTag12));
                    encryptedArray2 = encryptedTags.keySet();
                }
            }
            // Every encrypted tag is then copied into unencryptedTags, so where a tag has both a
            // plain and an encrypted value, the encrypted one is emitted.
            for (String newTag13 : encryptedArray2) {
                if (keysArray2.contains(newTag13)) {
                    unencryptedTags.remove(newTag13);
                }
                unencryptedTags.put(newTag13, encryptedTags.get(newTag13));
                keysArray2 = unencryptedTags.keySet();
            }
            // keysArray2 still views the map held before these assignments. The loop below
            // therefore walks those tag names and looks each one up in the converted map.
            unencryptedTags = Common.updateTags_Old_To_New(unencryptedTags);
            maskedTags = Common.updateTags_Old_To_New(maskedTags);
            encryptedTags = Common.updateTags_Old_To_New(encryptedTags);
            Set<String> tagsArray = tempKeys.keySet();
            for (String tItem : keysArray2) {
                byte[] tValue = unencryptedTags.get(tItem);
                // Tags with null or empty values are dropped here, so they never appear in the
                // output string.
                if (tValue != null && tValue.length > 0) {
                    tempKeys.put(tItem, tValue);
                }
                tagsArray = tempKeys.keySet();
            }
            byte[] dataObjs2 = null;
            // Each masked source tag is copied to its DFEF counterpart only when that counterpart
            // is not already present: 57 to DFEF5D, 56 to DFEF5C, 5A to DFEF5B, 9F6B to DFEF5E,
            // FFEE13 to DFEF5F and FFEE14 to DFEF60. Every tagsArray set is a live view of
            // tempKeys.
            byte[] dataObjs3 = maskedTags.get("57");
            if (dataObjs3 != null && dataObjs3.length > 0 && !tagsArray.contains("DFEF5D")) {
                tempKeys.put("DFEF5D", dataObjs3);
            }
            Set<String> tagsArray2 = tempKeys.keySet();
            byte[] dataObjs4 = maskedTags.get("56");
            if (dataObjs4 != null && dataObjs4.length > 0 && !tagsArray2.contains("DFEF5C")) {
                tempKeys.put("DFEF5C", dataObjs4);
            }
            Set<String> tagsArray3 = tempKeys.keySet();
            byte[] dataObjs5 = maskedTags.get("5A");
            if (dataObjs5 != null && dataObjs5.length > 0 && !tagsArray3.contains("DFEF5B")) {
                tempKeys.put("DFEF5B", dataObjs5);
            }
            Set<String> tagsArray4 = tempKeys.keySet();
            byte[] dataObjs6 = maskedTags.get("9F6B");
            if (dataObjs6 != null && dataObjs6.length > 0 && !tagsArray4.contains("DFEF5E")) {
                tempKeys.put("DFEF5E", dataObjs6);
            }
            Set<String> tagsArray5 = tempKeys.keySet();
            byte[] dataObjs7 = maskedTags.get("FFEE13");
            if (dataObjs7 != null && dataObjs7.length > 0 && !tagsArray5.contains("DFEF5F")) {
                tempKeys.put("DFEF5F", dataObjs7);
            }
            Set<String> tagsArray6 = tempKeys.keySet();
            byte[] dataObjs8 = maskedTags.get("FFEE14");
            if (dataObjs8 != null && dataObjs8.length > 0 && !tagsArray6.contains("DFEF60")) {
                tempKeys.put("DFEF60", dataObjs8);
            }
            Set<String> tagsArray7 = tempKeys.keySet();
            // For swipes, a masked DFEE23 adds a DFEE23 entry built from the raw track bytes,
            // passed through makeCommand when their hex begins with 8, 9 or C. After that, 9F39 is
            // set to the single byte 0x80.
            if (cardSwiped) {
                byte[] dataObjs9 = maskedTags.get("DFEE23");
                if (dataObjs9 != null && dataObjs9.length > 0) {
                    String decHex = Common.bytesToHex(emv_cardData.msr_cardData.rawTrackData);
                    byte[] trackData;
                    if (!decHex.startsWith("8") && !decHex.startsWith("9") && !decHex.startsWith("C") && !decHex.startsWith("c")) {
                        trackData = emv_cardData.msr_cardData.rawTrackData;
                    } else {
                        trackData = Common.makeCommand(decHex);
                    }
                    if (!tagsArray7.contains("DFEE23")) {
                        tempKeys.put("DFEE23", trackData);
                    }
                }
                byte[] dataObjs10 = maskedTags.get("9F39");
                if (dataObjs10 != null && dataObjs10.length > 0) {
                    tempKeys.remove("9F39");
                }
                dataObjs2 = new byte[1];
                dataObjs2[0] = Byte.MIN_VALUE;
                tempKeys.put("9F39", dataObjs2);
                tagsArray7 = tempKeys.keySet();
            }
            // The output order starts here: DFEE25 first, then DFEE26 and DFEE12 if present. Each
            // is removed from tempKeys so the final loop does not emit it a second time.
            StringBuilder TLVs = new StringBuilder();
            byte[] dataObjs11 = tempKeys.get("DFEE25");
            // A swipe always writes the fixed TLV DFEE25 with length 02 and value 5005. Without a
            // collected DFEE25 value, the fixed value 5001 is used instead.
            if (cardSwiped) {
                TLVs.append("DFEE25025005");
            } else if (dataObjs11 == null || dataObjs11.length <= 0) {
                TLVs.append("DFEE25025001");
            } else {
                TLVs.append(Common.tagToString("DFEE25", dataObjs11));
            }
            tempKeys.remove("DFEE25");
            Set<String> tagsArray9 = tempKeys.keySet();
            byte[] dataObjs12 = tempKeys.get("DFEE26");
            if (dataObjs12 != null && dataObjs12.length > 0) {
                TLVs.append(Common.tagToString("DFEE26", dataObjs12));
                tempKeys.remove("DFEE26");
                tagsArray9 = tempKeys.keySet();
            }
            byte[] dataObjs13 = tempKeys.get("DFEE12");
            if (dataObjs13 != null && dataObjs13.length > 0) {
                TLVs.append(Common.tagToString("DFEE12", dataObjs13));
                tempKeys.remove("DFEE12");
                tagsArray9 = tempKeys.keySet();
            }
            // For swipes, 9F39 is written as the fixed TLV 9F390180 and emvKB supplies DFEE23.
            // Both are removed from tempKeys to avoid a second copy.
            if (cardSwiped) {
                TLVs.append("9F390180");
                tempKeys.remove("9F39");
                if (emvKB != null) {
                    byte[] dataObjs14 = tempKeys.get("DFEE23");
                    if (dataObjs14 != null && dataObjs14.length > 0) {
                        tempKeys.remove("DFEE23");
                    }
                    TLVs.append(emvKB);
                }
                tagsArray9 = tempKeys.keySet();
            }
            // The remaining tags follow in HashMap iteration order, which is not defined and need
            // not match the order in which tags were added.
            for (String tag : tagsArray9) {
                byte[] valueBytes = tempKeys.get(tag);
                TLVs.append(Common.tagToString(tag, valueBytes));
            }
            // The whole string is upper-cased, including the hex produced by tagToString and
            // msrToKB.
            idtEMVKB = TLVs.toString().toUpperCase();
            return idtEMVKB;
        }
        return idtEMVKB;
    }

    /**
     * Forwards command byte 28 with flag true to keyCmd and returns its status unchanged.
     */
    public int startVTRT(byte[] data, Gen2DataStruct respData) {
        return keyCmd((byte) 28, true, data, respData);
    }

    /**
     * Forwards command byte 30 with flag false to keyCmd, pairing with startVTRT.
     */
    public int finalizeVTRT(byte[] data, Gen2DataStruct respData) {
        return keyCmd((byte) 30, false, data, respData);
    }

    /**
     * Forwards command byte 24 with flag true to keyCmd; it mirrors the VTRT pair.
     */
    public int startSession(byte[] data, Gen2DataStruct respData) {
        return keyCmd((byte) 24, true, data, respData);
    }

    /**
     * Forwards command byte 26 with flag false to keyCmd, pairing with startSession.
     */
    public int finalizeSession(byte[] data, Gen2DataStruct respData) {
        return keyCmd((byte) 26, false, data, respData);
    }

    /**
     * Sends one Gen2 payload with its 8-byte MAC and returns a status, which is also stored in
     * respData.statusCode unless respData is null. Checks run in order: busy flags give 29696, an
     * empty payload or a MAC that is not 8 bytes gives 27392, an unsupported device type 20, no
     * connection 1, and an oversized TLV 27392. After sending, a null reply gives 21, a single
     * zero byte 3, and anything else 0 or 9.
     */
    public int device_sendGen2Cmd(byte[] payload, byte[] payloadMAC, Gen2DataStruct respData, int timeout) {
        // Common.isGen2 is set before any check, so it stays true even when the call is rejected.
        Common.isGen2 = true;
        // With no respData there is nowhere to store a status, so only the return value reports
        // the error.
        if (respData == null) {
            return 27392;
        }
        if (!this.readyForNextCommand || !readyForCardSwipe) {
            respData.statusCode = 29696;
            return 29696;
        } else if (payload == null || payload.length == 0) {
            respData.statusCode = 27392;
            return 27392;
        } else if (payloadMAC == null || payloadMAC.length != 8) {
            respData.statusCode = 27392;
            return 27392;
        } else {
            // DFFF01 carries the payload, DFFF02 the 8-byte MAC
            int tlvLen = 16 + payload.length;
            // The 16 fixed bytes are the two 3-byte tags, their one-byte lengths and the 8 MAC
            // bytes. Payloads over 127 bytes need one extra length byte and over 255 bytes two, so
            // 200 bytes gives 16 + 200 + 1 = 217.
            if (payload.length > 255) {
                tlvLen += 2;
            } else if (payload.length > 127) {
                tlvLen++;
            }
            byte[] TLV = new byte[tlvLen];
            int pos = 0;
            TLV[pos++] = -33;
            TLV[pos++] = -1;
            TLV[pos++] = 1;
            // The long form is 0x82 plus the high and low length bytes; 128 to 255 bytes use 0x81
            // plus one byte; up to 127 bytes use the short form. These branches match the sizes
            // added to tlvLen above.
            if (payload.length > 255) {
                TLV[pos++] = -126;
                TLV[pos++] = (byte) ((payload.length >> 8) & 255);
                TLV[pos++] = (byte) (payload.length & 255);
            } else if (payload.length > 127) {
                TLV[pos++] = -127;
                TLV[pos++] = (byte) (payload.length & 255);
            } else {
                TLV[pos++] = (byte) (payload.length & 255);
            }
            for (int x = 0; x < payload.length; x++) {
                TLV[pos++] = payload[x];
            }
            TLV[pos++] = -33;
            TLV[pos++] = -1;
            TLV[pos++] = 2;
            TLV[pos++] = 8;
            // isMacNonZero is tracked during the copy, so the all-zero case below needs no second
            // pass.
            boolean isMacNonZero = false;
            for (int x2 = 0; x2 < payloadMAC.length; x2++) {
                TLV[pos++] = payloadMAC[x2];
                if (payloadMAC[x2] != 0) {
                    isMacNonZero = true;
                }
            }
            // an all-zero MAC turns the first tag into FFFF01
            if (!isMacNonZero) {
                TLV[0] = -1;
            }
            // Only the listed reader types are accepted; any other connectedDevice gets 20 with
            // nothing sent.
            if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
                respData.statusCode = 20;
                return 20;
            } else if (!device_isConnected()) {
                respData.statusCode = 1;
                return 1;
            } else {
                int dataLen = TLV == null ? 0 : TLV.length;
                // The 2032-byte cap applies to the whole encoded TLV. With the 18 bytes of
                // overhead in the long form, the payload can be at most 2014 bytes.
                if (dataLen < 1 || dataLen > 2032) {
                    respData.statusCode = 27392;
                    return 27392;
                }
                int rt = 9;
                int reqRet = 0;
                byte[] dataPayload = TLV;
                // isCommandRunning is raised before waitForNotification and cleared on every
                // return below.
                isCommandRunning = true;
                waitForNotification();
                ResDataStruct respDataRaw = new ResDataStruct();
                int loopNum = 0;
                // grsiP2Command wraps the TLV with the bytes 0xA0 and 0, and the result is turned
                // into a hex string and sent with the caller's timeout. respDataRaw receives the
                // raw reply.
                TaskManager.TaskStartRet ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) -96, (byte) 0, dataPayload)), timeout, respDataRaw);
                loopNum++;
                // If the send does not start successfully, rt stays 9 and that is returned.
                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                    if (respDataRaw.resData == null) {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    } else if (respDataRaw.resData.length == 1 && respDataRaw.resData[0] == 0) {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    } else {
                        rt = 9;
                        // Byte 11 is the result, and any non-zero value becomes 9. A reply of 11
                        // bytes or fewer also gives 9.
                        if (respDataRaw.resData.length > 11) {
                            rt = respDataRaw.resData[11];
                            reqRet = respDataRaw.resData[10];
                            if (rt != 0) {
                                rt = 9;
                            }
                        }
                        if (respDataRaw.resData.length > 13) {
                            // Bytes 12 and 13 hold a big-endian data length, so 0x01 0x04 gives
                            // 260 bytes taken from offset 14. copyOfRange pads with zeros if the
                            // reply is shorter than that.
                            int gen2DataLen = ((respDataRaw.resData[12] & 255) * 256) + (respDataRaw.resData[13] & 255);
                            byte[] mydata = Arrays.copyOfRange(respDataRaw.resData, 14, gen2DataLen + 14);
                            Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(mydata);
                            Map<String, byte[]> tags = TLVDict.get("tags");
                            // The payload is read from DFFF01, falling back to FFFF01, the tag
                            // used above for an all-zero MAC; DFFF02 fills macData and DFFF09
                            // fills bleName.
                            if (!tags.isEmpty()) {
                                respData.payload = tags.get("DFFF01");
                                if (respData.payload == null) {
                                    respData.payload = tags.get("FFFF01");
                                }
                                respData.macData = tags.get("DFFF02");
                                respData.bleName = tags.get("DFFF09");
                            }
                        }
                    }
                }
                // Only one send is made and loopNum is 1 here, so the 100 ms pause can happen only
                // when maxLoopNum is raised above 1.
                if (loopNum < maxLoopNum && (rt != 0 || reqRet != 160)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                isCommandRunning = false;
                respData.statusCode = rt;
                return rt;
            }
        }
    }
}
