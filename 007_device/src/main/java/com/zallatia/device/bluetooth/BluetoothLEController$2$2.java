/*
 * Finishes setup after service discovery, as a task built by the callback in outer, and leaves its
 * results in the controller's fields. For device type 1 it finds the single notify characteristic
 * and turns on its notifications, and marks services ready only if that and the descriptor write
 * both start. For type 2 it takes the first of five known services and that service's write and
 * notify characteristics. In both cases onServicesReady wakes callers blocked in initWithThread. A
 * connected message goes to msgHandler except on the first connection, which only clears or shifts
 * the IDT_Device first-connect flags.
 */
package com.zallatia.device.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.zallatia.device.IDT_Device;

import java.util.List;

final class BluetoothLEController$2$2 implements Runnable {
	private BluetoothGatt gatt;
	private int status;
	private BluetoothLEController$2 outer;

	BluetoothLEController$2$2(BluetoothLEController$2 callback, BluetoothGatt gatt, int status) {
		this.outer = callback;
		this.gatt = gatt;
		this.status = status;
	}

	@Override
	public void run() {
		if(BluetoothLEController.device_BLE_Type == 1) {
			List<BluetoothGattService> services = this.gatt.getServices();
			Log.i("onServicesDiscovered", services.toString());
			// Reaches 1 once notifications are on and 2 once the descriptor write also starts;
			// only 2 counts as ready.
			int counter = 0;

			for (BluetoothGattService service : services) {
				// Reassigned for every service, so if notifications can't be set on a match, the
				// next service's lookup replaces it and the loop goes on.
				this.outer.this$0.txCharacteristic = service.getCharacteristic(BluetoothLEController.notifyCharUuid);
				if(this.outer.this$0.txCharacteristic != null) {
					Log.i("BTLE_Controller", "##Got characteristic");
					boolean characteristicSuccess = this.outer.this$0.gatt.setCharacteristicNotification(this.outer.this$0.txCharacteristic, true);
					if(!characteristicSuccess) {
						Log.i("BTLE_Controller", "##Could not set characteristic");
					} else {
						counter = 1;
						BluetoothGattDescriptor descriptor = this.outer.this$0.txCharacteristic.getDescriptor(BluetoothLEController.clientConfigUuid);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						characteristicSuccess = this.outer.this$0.gatt.writeDescriptor(descriptor);
						if(characteristicSuccess) {
							counter += 1;
						}
						break;
					}
				}
			}

			if(this.outer.this$0.txCharacteristic == null) {
				Log.i("BTLE_Controller", "##Could not get characteristic");
			}

			if(counter == 2) {
				this.outer.this$0.onServicesReady();
			}

			// The first connection is never reported as connected, even when setup succeeded;
			// later ones set btleReConnect and are reported.
			if(IDT_Device.btleFirstConnect) {
				IDT_Device.btleFirstConnect = false;
				return;
			}

			IDT_Device.btleReConnect = true;
			BluetoothLEController.msgHandler.bt_onReceiveMsgConnected();
		} else if(BluetoothLEController.device_BLE_Type == 2) {
			Log.i("@@@@onServicesDiscovered", "Status: " + this.status);
			// Any status other than 0 (GATT success) ends setup with no service chosen and nothing
			// reported.
			if(this.status != 0) {
				return;
			}

			int serviceIndex = 0;
			// A service kept from an earlier discovery is reused: serviceIndex then stays 0, no
			// characteristic lookup runs, and the cached writeChar and rxCharacteristic stand.
			if(this.outer.this$0.activeService == null) {
				this.outer.this$0.activeService = this.outer.this$0.gatt.getService(BluetoothLEController.serviceUuid1);
				if(this.outer.this$0.activeService != null) {
					serviceIndex = 1;
				}
			}

			if(this.outer.this$0.activeService == null) {
				this.outer.this$0.activeService = this.outer.this$0.gatt.getService(BluetoothLEController.serviceUuid2);
				if(this.outer.this$0.activeService != null) {
					serviceIndex = 2;
				}
			}

			if(this.outer.this$0.activeService == null) {
				this.outer.this$0.activeService = this.outer.this$0.gatt.getService(BluetoothLEController.serviceUuid3);
				if(this.outer.this$0.activeService != null) {
					serviceIndex = 3;
				}
			}

			if(this.outer.this$0.activeService == null) {
				this.outer.this$0.activeService = this.outer.this$0.gatt.getService(BluetoothLEController.serviceUuid4);
				if(this.outer.this$0.activeService != null) {
					serviceIndex = 4;
				}
			}

			if(this.outer.this$0.activeService == null) {
				this.outer.this$0.activeService = this.outer.this$0.gatt.getService(BluetoothLEController.serviceUuid5);
				if(this.outer.this$0.activeService != null) {
					serviceIndex = 5;
				}
			}

			if(this.outer.this$0.activeService != null) {
				if(serviceIndex == 1) {
					if(this.outer.this$0.writeChar == null) {
						this.outer.this$0.writeChar = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.writeCharUuid1);
					}

					// Service 1 has a second write characteristic, which is tried when the first
					// is absent.
					if(this.outer.this$0.writeChar == null) {
						this.outer.this$0.writeChar = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.writeCharUuid1Alt);
					}

					if(this.outer.this$0.rxCharacteristic == null) {
						this.outer.this$0.rxCharacteristic = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.notifyCharUuid1);
					}
				} else if(serviceIndex == 2) {
					if(this.outer.this$0.writeChar == null) {
						this.outer.this$0.writeChar = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.writeCharUuid2);
					}

					if(this.outer.this$0.rxCharacteristic == null) {
						this.outer.this$0.rxCharacteristic = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.notifyCharUuid2);
					}
				} else if(serviceIndex == 3) {
					if(this.outer.this$0.writeChar == null) {
						this.outer.this$0.writeChar = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.writeCharUuid3);
					}

					if(this.outer.this$0.rxCharacteristic == null) {
						this.outer.this$0.rxCharacteristic = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.notifyCharUuid3);
					}
				} else if(serviceIndex == 4) {
					if(this.outer.this$0.writeChar == null) {
						this.outer.this$0.writeChar = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.writeCharUuid4);
					}

					if(this.outer.this$0.rxCharacteristic == null) {
						this.outer.this$0.rxCharacteristic = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.notifyCharUuid4);
					}
				} else if(serviceIndex == 5) {
					if(this.outer.this$0.writeChar == null) {
						this.outer.this$0.writeChar = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.writeCharUuid5);
					}

					if(this.outer.this$0.rxCharacteristic == null) {
						this.outer.this$0.rxCharacteristic = this.outer.this$0.activeService.getCharacteristic(BluetoothLEController.notifyCharUuid5);
					}
				}

				Log.i("BTLE_Controller", String.format("@@found Tx:%b, Rx:%b, ", new Object[]{Boolean.valueOf(this.outer.this$0.writeChar != null), Boolean.valueOf(this.outer.this$0.rxCharacteristic != null)}));
				// Both characteristics are required; without either, setup ends silently and
				// callers of initWithThread time out.
				if(this.outer.this$0.rxCharacteristic == null || this.outer.this$0.writeChar == null) {
					return;
				}

				// Blocks this task for 500 ms before notifications are enabled; an interrupt only
				// cuts the pause short.
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
				}

				BluetoothLEController.enableNotification(this.outer.this$0);

				this.outer.this$0.onServicesReady();
				if(IDT_Device.btleFirstConnect) {
					// With the bypass set, the next disconnect makes the state-change task check
					// the bond and reconnect once.
					IDT_Device.btleFirstBypass = true;
					IDT_Device.btleFirstConnect = false;
					return;
				}

				// The link was closed during setup, so the cached service and characteristics are
				// cleared and the next discovery looks them up again.
				if(this.outer.this$0.gatt == null) {
					this.outer.this$0.activeService = null;
					this.outer.this$0.writeChar = null;
					this.outer.this$0.rxCharacteristic = null;
					return;
				}

				IDT_Device.btleReConnect = true;
				BluetoothLEController.msgHandler.bt_onReceiveMsgConnected();
			} else {
				Log.i("BTLE_Controller", "Could not get characteristic");
			}
		}

	}
}
