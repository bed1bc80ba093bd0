/*
 * Collects what the SDK reports to an application into public counters and lists that tests read.
 * waitFor and waitUntil poll a test's condition, idling the main looper between checks so posted
 * callbacks run, until the condition holds or time runs out. Callbacks may come on SDK threads
 * while the test thread reads, so the counters are volatile and the lists copy-on-write. Some
 * callbacks keep only a short text line in events, and those with no field of their own record
 * nothing.
 */
package com.zallatia.sim;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallatia.device.IDTEMVData;
import com.zallatia.device.IDTLCDData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.OnReceiverListenerLCD;
import com.zallatia.device.OnReceiverListenerPIN;
import com.zallatia.device.OnReceiverListenerPINRequest;
import com.zallatia.device.StructConfigParameters;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a listener that records what the SDK reports to the application, and the wait
 * that runs the main looper until a test's condition holds.
 */
public class Recorder implements OnReceiverListener, OnReceiverListenerPIN, OnReceiverListenerPINRequest,
		OnReceiverListenerLCD {

	/**
	 * Counts of connect and disconnect callbacks; tests wait for a given count to be reached.
	 */
	public volatile int connected;
	public volatile int disconnected;
	public final List<IDTMSRData> swipes = new CopyOnWriteArrayList<IDTMSRData>();
	public final List<IDTEMVData> emv = new CopyOnWriteArrayList<IDTEMVData>();
	public final List<Integer> timeouts = new CopyOnWriteArrayList<Integer>();
	/**
	 * Text lines in the order the callbacks came: lcd, ctls, icc and pin lines, each with some of
	 * its arguments.
	 */
	public final List<String> events = new CopyOnWriteArrayList<String>();
	public final List<byte[]> pinpad = new CopyOnWriteArrayList<byte[]>();
	public final List<IDTLCDData> lcd = new CopyOnWriteArrayList<IDTLCDData>();
	public final List<String> rki = new CopyOnWriteArrayList<String>();

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 10000);
	}

	/** Runs the main looper until the condition holds; fails after millis. */
	public static void waitFor(BooleanSupplier condition, long millis) {
		assertTrue("timed out", waitUntil(condition, millis));
	}

	/** Runs the main looper until the condition holds; false after millis. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before any idling, so one that already holds returns at once
		// without running the looper.
		while (!condition.getAsBoolean()) {
			// A wall-clock deadline: a 10000 ms wait gives up at the first check after 10 s, and
			// runs the looper on every round before that.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The 20 ms between rounds gives SDK threads time to post their work.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test rather than ending the wait early.
				throw new AssertionError(e);
			}
		}
		return true;
	}

	public void swipeMSRData(IDTMSRData card) {
		swipes.add(card);
	}

	public void lcdDisplay(int mode, String[] lines, int timeout) {
		// Only the mode and the lines are kept; the timeout is not recorded.
		events.add("lcd " + mode + " " + Arrays.toString(lines));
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
		connected++;
	}

	public void deviceDisconnected() {
		disconnected++;
	}

	public void timeout(int errorCode) {
		timeouts.add(errorCode);
	}

	public void autoConfigCompleted(StructConfigParameters profile) {
	}

	public void autoConfigProgress(int progressValue) {
	}

	public void msgRKICompleted(String message) {
		rki.add(message);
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
		// Keeps showDigits and the ksn; the entry, block and key arguments are not recorded.
		events.add("pin " + showDigits + " " + ksn);
	}

	public void lcdData(IDTLCDData data) {
		lcd.add(data);
	}
}
