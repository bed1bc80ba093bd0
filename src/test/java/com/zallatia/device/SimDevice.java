package com.zallatia.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallatia.sim.SimulatedReader;
import com.zallatia.sim.UsbLink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: an IDT_Device of one reader type on the simulated reader's USB link, with a
 * listener that records what the SDK reports.
 */
class SimDevice implements OnReceiverListener, OnReceiverListenerPIN, OnReceiverListenerPINRequest,
		OnReceiverListenerLCD {

	final SimulatedReader reader;
	final IDT_Device device;
	final List<IDTEMVData> emv = new CopyOnWriteArrayList<IDTEMVData>();
	final List<IDTMSRData> msr = new CopyOnWriteArrayList<IDTMSRData>();
	final List<String> events = new CopyOnWriteArrayList<String>();
	final List<byte[]> pinpad = new CopyOnWriteArrayList<byte[]>();
	final List<IDTLCDData> lcd = new CopyOnWriteArrayList<IDTLCDData>();
	volatile boolean connected;

	/** Attaches the reader with this product id and connects an IDT_Device of this type to it. */
	SimDevice(SimulatedReader reader, int productId, boolean v2Reports, ReaderInfo.DEVICE_TYPE type) {
		this.reader = reader;
		UsbLink.attach(reader, productId, v2Reports, true);
		// The SDK keeps this static across devices (an Augusta connected earlier in the JVM turns it
		// off); a fresh process starts with it on, so MiniSmart II reports cards seated.
		IDT_Device.isNotificationOn = true;
		device = new IDT_Device(this, this, this, this, RuntimeEnvironment.getApplication());
		if (type == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
			device.device_setDeviceType(type, productId); // its product id goes in as the second argument
		} else {
			device.device_setDeviceType(type);
		}
		device.registerListen();
		waitFor(() -> connected);
	}

	void close() {
		device.unregisterListen();
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The data of the last frame the reader got whose key starts with keyHex, waiting for it. */
	byte[] sent(String keyHex) {
		waitFor(() -> reader.lastReceived(keyHex) != null);
		return reader.lastReceived(keyHex).data;
	}

	public void swipeMSRData(IDTMSRData card) {
		msr.add(card);
	}

	public void lcdDisplay(int mode, String[] lines, int timeout) {
		events.add("lcd " + mode + " " + String.join("|", lines));
	}

	public void lcdDisplay(int mode, String[] lines, int timeout, byte[] languageCode, byte messageId) {
	}

	public void ctlsEvent(byte event, byte scheme, byte data) {
		events.add("ctls " + event + " " + scheme + " " + data);
	}

	public void emvTransactionData(IDTEMVData emvData) {
		emv.add(emvData);
	}

	public void deviceConnected() {
		connected = true;
	}

	public void deviceDisconnected() {
		connected = false;
	}

	public void timeout(int errorCode) {
		events.add("timeout " + errorCode);
	}

	public void autoConfigCompleted(StructConfigParameters profile) {
	}

	public void autoConfigProgress(int progressValue) {
	}

	public void msgRKICompleted(String message) {
	}

	public void ICCNotifyInfo(byte[] dataNotify, String strMessage) {
		events.add("icc " + strMessage);
	}

	public void msgBatteryLow() {
	}

	public void LoadXMLConfigFailureInfo(int index, String strMessage) {
	}

	public void msgToConnectDevice() {
	}

	public void msgAudioVolumeAjustFailed() {
	}

	public void dataInOutMonitor(byte[] data, boolean isIncoming) {
	}

	public void pinpadData(byte[] data) {
		pinpad.add(data);
	}

	public void pinRequest(int showDigits, byte[] pinEntry, byte[] pinBlock, int kSize, int kTpk, String ksn) {
		events.add("pin " + showDigits + " " + ksn);
	}

	public void lcdData(IDTLCDData data) {
		lcd.add(data);
	}
}
