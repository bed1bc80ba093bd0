/*
 * Mutable holder for one magnetic-stripe or contactless read, passed on its own to
 * Transaction_OnMsrCardRead2 or held inside EmvData as its card data. It keeps clear and encrypted
 * tracks, per-track lengths and decode statuses, KSN, serial number, DE055 and TLV blocks, raw
 * track bytes, three tag maps and capture types. Every member is a plain field with a getter and
 * setter, and nothing is derived, checked or copied. The object therefore holds whatever the
 * filling code assigns, and unset fields stay null, 0 or false.
 */
package com.ralridex.tbd.lib.common;

import com.ralridex.tbd.lib.common.enums.CaptureEncodeType;
import com.ralridex.tbd.lib.common.enums.CaptureEncryptType;
import com.ralridex.tbd.lib.common.enums.MsrDataEvent;
import com.ralridex.tbd.lib.common.enums.ResponseCodes;

import java.util.Map;

public class MsrData
{
    /**
     * The event comes from MsrDataEvent and is kept apart from errorCode; nothing here ties the
     * two together.
     */
    private MsrDataEvent event;
    /**
     * cardData and rawTrackData are separate arrays, and this class keeps neither consistent with
     * the other or with the track strings.
     */
    private byte[] cardData;
    private String track1;
    private String track2;
    private String track3;
    /**
     * Encrypted tracks are byte arrays and clear tracks are strings; a track may have one form,
     * both or neither.
     */
    private byte[] encTrack1;
    private byte[] encTrack2;
    private byte[] encTrack3;
    /**
     * Uses ResponseCodes rather than ResponseCodes2, so it is a different type from the code
     * passed to CardReading_Error.
     */
    private ResponseCodes errorCode;
    private String errorMessage;
    private boolean iccPresent;
    private byte[] ksn;
    /**
     * Lengths are plain ints set apart from track1 to track3 and encTrack1 to encTrack3. Nothing
     * here checks them against the real string or array lengths, so the two can disagree.
     */
    private int track1Length;
    private int track2Length;
    private int track3Length;

    /**
     * These byte fields are stored raw, and this class attaches no meaning to their bits.
     */
    private byte cardDataFlag;
    /**
     * Stays false until setCTLS(true) is called.
     */
    private boolean isCTLS;

    private byte t1DecodeStatus;
    private byte t2DecodeStatus;
    private byte t3DecodeStatus;

    private byte[] serialNumber;
    private byte[] optionalBytes;
    private byte captureEncodeStatus;

    /**
     * hasDE055 is a byte, not a boolean, and getDE055Data does not consult it. DE055Len and
     * DE055Data are also set separately, so a length of 0 does not imply a null array.
     */
    private byte hasDE055;
    private int DE055Len;
    private byte[] DE055Data;
    /**
     * TLVLen and TLVData follow the same pattern. The tag maps below are not derived from TLVData
     * here and stay null unless set.
     */
    private int TLVLen;
    private byte[] TLVData;
    private byte[] rawTrackData;

    /**
     * Same tag-name-to-bytes shape as in EmvData, and these maps are stored by reference.
     */
    private Map<String, byte[]> unencryptedTags;
    private Map<String, byte[]> encryptedTags;
    private Map<String, byte[]> maskedTags;

    /**
     * The encode and encrypt types are enum values kept beside the raw captureEncodeStatus byte;
     * the class does not convert between them.
     */
    private CaptureEncryptType captureEncryptType;
    private CaptureEncodeType captureEncodeType;

    public CaptureEncodeType getCaptureEncodeType() {
        return captureEncodeType;
    }

    public void setCaptureEncodeType(CaptureEncodeType captureEncodeType) {
        this.captureEncodeType = captureEncodeType;
    }

    public CaptureEncryptType getCaptureEncryptType() {
        return captureEncryptType;
    }

    public void setCaptureEncryptType(CaptureEncryptType captureEncryptType) {
        this.captureEncryptType = captureEncryptType;
    }

    public MsrDataEvent getEvent() {
        return this.event;
    }

    public void setEvent(MsrDataEvent event) {
        this.event = event;
    }

    /**
     * Getters for array fields return the stored array itself, so writing into the result changes
     * this object.
     */
    public byte[] getCardData() {
        return cardData;
    }

    public void setCardData(byte[] cardData) {
        this.cardData = cardData;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public byte[] getEncTrack1() {
        return encTrack1;
    }

    public void setEncTrack1(byte[] encTrack1) {
        this.encTrack1 = encTrack1;
    }

    public byte[] getEncTrack2() {
        return encTrack2;
    }

    public void setEncTrack2(byte[] encTrack2) {
        this.encTrack2 = encTrack2;
    }

    public byte[] getEncTrack3() {
        return encTrack3;
    }

    public void setEncTrack3(byte[] encTrack3) {
        this.encTrack3 = encTrack3;
    }

    public ResponseCodes getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ResponseCodes errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isIccPresent() {
        return iccPresent;
    }

    public void setIccPresent(boolean iccPresent) {
        this.iccPresent = iccPresent;
    }

    public byte[] getKsn() {
        return ksn;
    }

    public void setKsn(byte[] ksn) {
        this.ksn = ksn;
    }


    public int getTrack1Length() {
        return track1Length;
    }

    public void setTrack1Length(int track1Length) {
        this.track1Length = track1Length;
    }

    public int getTrack2Length() {
        return track2Length;
    }

    public void setTrack2Length(int track2Length) {
        this.track2Length = track2Length;
    }

    public int getTrack3Length() {
        return track3Length;
    }

    public void setTrack3Length(int track3Length) {
        this.track3Length = track3Length;
    }

    public byte getCardDataFlag() {
        return cardDataFlag;
    }

    public void setCardDataFlag(byte cardDataFlag) {
        this.cardDataFlag = cardDataFlag;
    }


    public boolean isCTLS() {
        return isCTLS;
    }

    public void setCTLS(boolean CTLS) {
        isCTLS = CTLS;
    }

    public byte getT1DecodeStatus() {
        return t1DecodeStatus;
    }

    public void setT1DecodeStatus(byte t1DecodeStatus) {
        this.t1DecodeStatus = t1DecodeStatus;
    }

    public byte getT2DecodeStatus() {
        return t2DecodeStatus;
    }

    public void setT2DecodeStatus(byte t2DecodeStatus) {
        this.t2DecodeStatus = t2DecodeStatus;
    }

    public byte getT3DecodeStatus() {
        return t3DecodeStatus;
    }

    public void setT3DecodeStatus(byte t3DecodeStatus) {
        this.t3DecodeStatus = t3DecodeStatus;
    }


    public byte[] getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(byte[] serialNumber) {
        this.serialNumber = serialNumber;
    }

    public byte[] getOptionalBytes() {
        return optionalBytes;
    }

    public void setOptionalBytes(byte[] optionalBytes) {
        this.optionalBytes = optionalBytes;
    }

    public byte getCaptureEncodeStatus() {
        return captureEncodeStatus;
    }

    public void setCaptureEncodeStatus(byte captureEncodeStatus) {
        this.captureEncodeStatus = captureEncodeStatus;
    }


    public byte getHasDE055() {
        return hasDE055;
    }

    public void setHasDE055(byte hasDE055) {
        this.hasDE055 = hasDE055;
    }

    public int getDE055Len() {
        return DE055Len;
    }

    public void setDE055Len(int DE055Len) {
        this.DE055Len = DE055Len;
    }

    public byte[] getDE055Data() {
        return DE055Data;
    }

    public void setDE055Data(byte[] DE055Data) {
        this.DE055Data = DE055Data;
    }

    public int getTLVLen() {
        return TLVLen;
    }

    public void setTLVLen(int TLVLen) {
        this.TLVLen = TLVLen;
    }

    public byte[] getTLVData() {
        return TLVData;
    }

    public void setTLVData(byte[] TLVData) {
        this.TLVData = TLVData;
    }

    public byte[] getRawTrackData() {
        return rawTrackData;
    }

    public void setRawTrackData(byte[] rawTrackData) {
        this.rawTrackData = rawTrackData;
    }

    /**
     * Returns null until setUnencryptedTags is called; the same holds for the encrypted and masked
     * maps.
     */
    public Map<String, byte[]> getUnencryptedTags() {
        return unencryptedTags;
    }

    public void setUnencryptedTags(Map<String, byte[]> unencryptedTags) {
        this.unencryptedTags = unencryptedTags;
    }

    public Map<String, byte[]> getEncryptedTags() {
        return encryptedTags;
    }

    public void setEncryptedTags(Map<String, byte[]> encryptedTags) {
        this.encryptedTags = encryptedTags;
    }

    public Map<String, byte[]> getMaskedTags() {
        return maskedTags;
    }

    public void setMaskedTags(Map<String, byte[]> maskedTags) {
        this.maskedTags = maskedTags;
    }
}
