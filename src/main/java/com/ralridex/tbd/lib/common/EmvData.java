/*
 * Mutable result of an EMV card read, of the type delivered to
 * IDTDeviceCallback2.Transaction_OnEmvCardRead2. It holds status integers, advise and reversal
 * flags, three tag maps and an MsrData for track data. Fields are set one by one through setters:
 * ints start at 0, booleans at false and objects at null.
 */
package com.ralridex.tbd.lib.common;

import java.util.Map;

public class EmvData
{
    /**
     * The int codes are stored as given; this class neither checks nor interprets them.
     */
    private int errorCode;
    private int encryptionMode;
    private int result;
    private int cardType;
    private boolean hasAdvise;
    private boolean hasReversal;
    /**
     * Each map goes from tag name to raw bytes, the same Map<String, byte[]> shape that
     * IDTechCommon.processTLVUnencrypted returns. Setters keep the caller's map reference, so
     * later changes to that map show through the getters.
     */
    private Map<String, byte[]> unencryptedTags;
    private Map<String, byte[]> encryptedTags;
    private Map<String, byte[]> maskedTags;
    private MsrData cardData;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getEncryptionMode() {
        return encryptionMode;
    }

    public void setEncryptionMode(int encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public boolean isHasAdvise() {
        return hasAdvise;
    }

    public void setHasAdvise(boolean hasAdvise) {
        this.hasAdvise = hasAdvise;
    }

    public boolean isHasReversal() {
        return hasReversal;
    }

    public void setHasReversal(boolean hasReversal) {
        this.hasReversal = hasReversal;
    }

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

    public MsrData getCardData() {
        return cardData;
    }

    public void setCardData(MsrData cardData) {
        this.cardData = cardData;
    }
}
