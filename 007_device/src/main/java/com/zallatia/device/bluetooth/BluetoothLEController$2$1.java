/*
 * Handles one GATT connection-state change for the controller, as a task built from the status,
 * new state and gatt reported to the callback held in outer. On a connect (state 2) it resets the
 * readiness flags, drops any partial frame and starts service discovery. On a disconnect (state 0)
 * it reports the loss, closes the controller's gatt, and uses the static device type and the
 * IDT_Device first-connect flags to decide whether to reconnect.
 */
package com.zallatia.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.audiojack.UMLog;

import java.util.Set;

final class BluetoothLEController$2$1 implements Runnable {
    private int status;
	private int newState;
	private BluetoothGatt gatt;
	private BluetoothLEController$2 outer;

	BluetoothLEController$2$1(BluetoothLEController$2 callback, int status, int newState, BluetoothGatt gatt) {
		this.outer = callback;
		this.status = status;
		this.newState = newState;
		this.gatt = gatt;
	}

	@Override
	public void run() {
		Log.i("onConnectionStateChange", "Status: " + this.status);
		switch(this.newState) {
			case 2:
				Log.i("gattCallback", "STATE_CONNECTED");
				if(BluetoothLEController.device_BLE_Type == 2) {
					BluetoothLEController.setMtu(this.outer.this$0, this.outer.this$0.mtuSize);
				}

				// Stays false until discovery finishes and onServicesReady sets it again, so
				// senders and initWithThread see no link in between.
				BluetoothLEController.connected = false;
				this.outer.this$0.servicesReady = false;
				this.gatt.discoverServices();
				this.outer.this$0.pendingChunks.clear();
				break;
			case 0:
				Log.e("gattCallback", "STATE_DISCONNECTED");
				BluetoothLEController.connected = false;
				UMLog.i("gattCallback", "device_BLE_Type: " + BluetoothLEController.device_BLE_Type + " btleFirstConnect: " + IDT_Device.btleFirstConnect + " btleFirstBypass: " + IDT_Device.btleFirstBypass);
				// Type 2 always reports the disconnect; type 1 reports it only when neither
				// first-connect flag is set.
				if(BluetoothLEController.device_BLE_Type == 1 && !IDT_Device.btleFirstConnect && !IDT_Device.btleFirstBypass || BluetoothLEController.device_BLE_Type == 2) {
					BluetoothLEController.msgHandler.bt_onReceiveMsgDisconnected();
				}

				// gatt must be null again, because connectDevice only opens a new connection when
				// it is.
				if(this.outer.this$0.gatt != null) {
					this.outer.this$0.gatt.close();
					this.outer.this$0.gatt = null;
				}

				// Reconnects once, and only if a bonded device has the same name; either way the
				// type-1 reconnect below is skipped.
				if(IDT_Device.btleFirstBypass) {
					boolean deviceExisted = false;
					BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
					Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
					String mConnectedDeviceName = BluetoothLEController.connectedDevice.getName();

					for (BluetoothDevice device : pairedDevices) {
						if(device.getName().equals(mConnectedDeviceName)) {
							deviceExisted = true;
						}
					}

					if(deviceExisted) {
						IDT_Device.btleFirstBypass = false;
						BluetoothLEController.reconnect(this.outer.this$0, BluetoothLEController.connectedDevice);
					}
					break;
				}

				if(BluetoothLEController.device_BLE_Type == 1 && !BluetoothLEController.isVP8800) {
					BluetoothLEController.reconnect(this.outer.this$0, BluetoothLEController.connectedDevice);
				}
				break;
			default:
				Log.e("gattCallback", "STATE_OTHER");
		}

	}

}
