/*
 * Stands in for the Bluetooth stack's side of an SPP connection to the card reader, a device that
 * is not here: a shadow of BluetoothDevice (register it with
 * @Config(shadows = ShadowSimBluetoothDevice.class)) that answers
 * createInsecureRfcommSocketToServiceRecord, which Robolectric's ShadowBluetoothDevice lacks, with
 * the socket of the device's BluetoothLink. Everything else is Robolectric's.
 */
package com.zallatia.sim;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowSimBluetoothDevice extends ShadowBluetoothDevice {

	/**
	 * The BluetoothDevice behind this shadow, injected by Robolectric; it is what BluetoothLink.of
	 * is asked about, so each device reaches its own link.
	 */
	@RealObject
	private BluetoothDevice realDevice;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothLink link = BluetoothLink.of(realDevice);
		// When BluetoothLink.of gives null, connecting fails with an IOException that names the
		// requested uuid; the uuid plays no other part, so any service UUID reaches the same link.
		if (link == null) {
			throw new IOException("no service record " + uuid);
		}
		return link.openSocket();
	}
}
