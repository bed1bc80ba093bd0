/*
 * Wraps one shared IDT_Device for the VP3300. The constructor builds the device,
 * device_setDeviceType filters the link type before it reaches the device, and every other method
 * forwards its arguments and returns the device's result unchanged. The fallback and
 * auto-authenticate settings are static on IDT_Device, so they can be changed without any
 * instance.
 */
package com.zallatia.device;

import android.content.Context;

/**
 * VP3300 facade: every method forwards to one IDT_Device kept in a static field. All instances
 * of this class share that device, so creating a second instance swaps the device under the first
 * one as well.
 */
public class IDT_VP3300 {

    /**
     * Null until a constructor runs. The getters return null in that case.
     */
    private static IDT_Device sdkDevice = null;

    /**
     * Creates a new IDT_Device with the PIN-request listener and overwrites the shared field. No
     * type is set: the caller picks the VP3300 link with device_setDeviceType.
     */
    public IDT_VP3300(OnReceiverListener listener, OnReceiverListenerPINRequest listenerPINRequest, Context context) {
        // Passes null for the second and fourth IDT_Device parameters, so only the general
        // listener and the PIN-request listener reach the device.
        sdkDevice = new IDT_Device(listener, null, listenerPINRequest, null, context);
    }

    /**
     * Same object as getSDKInstance.
     */
    public static IDT_Device getIDT_Device() {
        return sdkDevice;
    }

    /**
     * Alias of getIDT_Device.
     */
    public static IDT_Device getSDKInstance() {
        return sdkDevice;
    }

    /**
     * Accepts only the VP3300 types (audio jack, USB, Bluetooth, serial). Any other type, null
     * included, returns false without reaching the device.
     */
    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType) {
        // Enum constants compare by identity, so == is exact here; a null deviceType matches none
        // of the six and falls through to false.
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
            return sdkDevice.device_setDeviceType(deviceType);
        }
        return false;
    }

    public void registerListen() {
        // Forwards as it is; RegisterBleListener calls the same device method and then sets
        // isBleRegistered.
        sdkDevice.registerListen();
    }

    public void unregisterListen() {
        sdkDevice.unregisterListen();
    }

    public void release() {
        sdkDevice.release();
    }

    public boolean device_disconnectBLE() {
        return sdkDevice.device_disconnectBLE();
    }

    public boolean device_isConnected() {
        return sdkDevice.device_isConnected();
    }

    /**
     * All six arguments go through unchanged, including a null tags array; the wrapper checks no
     * amount, type or timeout.
     */
    public int device_startTransaction(double amount, double amtOther, int type, int timeout, byte[] tags, boolean checkCard) {
        return sdkDevice.device_startTransaction(amount, amtOther, type, timeout, tags, checkCard);
    }

    public int device_cancelTransaction() {
        return sdkDevice.device_cancelTransaction();
    }

    /**
     * The caller's struct is handed straight through, so the caller sees whatever the device
     * writes into it.
     */
    public int icc_getICCReaderStatus(ICCReaderStatusStruct iccReaderStatusStruct) {
        return sdkDevice.icc_getICCReaderStatus(iccReaderStatusStruct);
    }

    /**
     * Static: the setting is held by IDT_Device for every device in the process.
     */
    public static void emv_allowFallback(boolean enable) {
        IDT_Device.emv_allowFallback(enable);
    }

    /**
     * Static, like emv_allowFallback.
     */
    public static void emv_setAutoAuthenticateTransaction(boolean auto) {
        IDT_Device.emv_setAutoAuthenticateTransaction(auto);
    }

    /**
     * The four tag arrays go through as given, null included; nothing here checks them.
     */
    public int emv_completeTransaction(boolean online, byte[] tag8A, byte[] tag91, byte[] tag71, byte[] tag72) {
        return sdkDevice.emv_completeTransaction(online, tag8A, tag91, tag71, tag72);
    }
}
