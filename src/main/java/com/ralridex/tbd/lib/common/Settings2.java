/*
 * Configuration holder bundling the IDTDeviceCallback2 listener, an Android Context, a Bluetooth
 * connect timeout and three flags for stopping a transaction on disconnect, MSR data and EMV data.
 * The flags default to true, the timeout to 0, and the callback and context to null. Setters store
 * values unchecked, so a negative timeout is kept as given.
 */
package com.ralridex.tbd.lib.common;

import android.content.Context;

public class Settings2 {

    private IDTDeviceCallback2 callback;

    private Context context;

    private boolean stopTransactionInDisconnect = true;
    private boolean stopTransactionOnMSRData = true;
    private boolean stopTransactionOnEMVData = true;

    /**
     * No unit conversion happens here; the getter returns the value exactly as set.
     */
    private int bluetoothConnectTimeoutSeconds;

    public void setStopTransactionInDisconnect(boolean value)
    {
        stopTransactionInDisconnect = value;
    }
    public boolean getStopTransactionInDisconnect()
    {
        return stopTransactionInDisconnect;
    }

    public int getBluetoothConnectTimeoutSeconds() {
        return bluetoothConnectTimeoutSeconds;
    }
    public void setBluetoothConnectTimeoutSeconds(int newValue) {
        bluetoothConnectTimeoutSeconds = newValue;
    }

    public void setCallback(IDTDeviceCallback2 callback) {
        this.callback = callback;
    }

    public IDTDeviceCallback2 getCallback() { return callback; }

    public Context getContext() {
        return context;
    }
    public void setContext(Context context) {
        this.context = context;
    }

    public boolean getStopTransactionOnMSRData() {
        return stopTransactionOnMSRData;
    }
    public void setStopTransactionOnMSRData(boolean stopTransactionOnMSRData) {
        this.stopTransactionOnMSRData = stopTransactionOnMSRData;
    }
    public boolean getStopTransactionOnEMVData() {
        return stopTransactionOnEMVData;
    }
    public void setStopTransactionOnEMVData(boolean stopTransactionOnEMVData) {
        this.stopTransactionOnEMVData = stopTransactionOnEMVData;
    }
}
