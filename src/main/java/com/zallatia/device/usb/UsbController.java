/*
 * Drives a USB HID card reader through Android's UsbManager: it finds the device by vendor and
 * product id, claims an interface, frames outgoing commands into 64-byte reports and rebuilds
 * replies from incoming reports, picking each framing by Common.getDeviceType(). The send methods
 * write and then poll a read method until a reply arrives or a time limit passes, while worker
 * threads poll for swipes, listener events, SecureMag replies and reconnection. They share
 * waitingForResult, which blocks a second command, and toClose with waitingForBulkTransfer, which
 * let close wait out a transfer. With IDT_Device.getUSBBypass() set, traffic goes to the
 * USBBypassListener and IDT_Device.rVD instead.
 */
package com.zallatia.device.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.zallatia.device.Common;
import com.zallatia.device.IDTLCDData;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.USBBypassListener;
import com.zallatia.device.audiojack.UMLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class UsbController {

	private static final String TAG = "SDK::USB Controller";
	/**
	 * Vendor and product ids that findUsbHidDevice matches against each attached device and
	 * mUsbReceiver matches against each detach broadcast; a device that matches neither pair is
	 * ignored.
	 */
	private final int VID;
	private final int PID;
	/**
	 * Action of the permission PendingIntent built in registerReceiver; the same string filters
	 * mPermissionReceiver, so the two must stay equal or the user's answer does not reach
	 * PermissionReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.zallatia.usbhid.USB_PERMISSION";

	/**
	 * Looked up in the constructor and again in findUsbHidDevice if it is null; CheckDeviceThread
	 * stops retrying once it becomes null.
	 */
	UsbManager mManager = null;
	private UsbDevice usbDevice = null;
	private UsbInterface usbInterface = null;
	private UsbDeviceConnection connection = null;
	/**
	 * Interrupt endpoints picked by findUsbHidDevice: epIn feeds the read methods and epOut the
	 * write methods. close clears epIn but leaves epOut as it is.
	 */
	private UsbEndpoint epIn = null;
	private UsbEndpoint epOut = null;

	private Context ctx = null;
	private IDTechUsbHidMsg _msg = null;
	private UsbControllerMsg _usbMsg = null;
	/**
	 * Built by registerReceiver with ACTION_USB_PERMISSION as its action, so the system's answer
	 * is broadcast to mPermissionReceiver.
	 */
	PendingIntent pi;
	/** Asks for USB permission unless IDT_Device._isDeviceFilter is set. */
	private final DeviceCallback permissionRequester = new PermissionRequester(this);
	
	/**
	 * Reconnection thread started by startCheckingConnection; each call makes a new one without
	 * stopping an earlier one.
	 */
	private CheckDeviceThread checkThread;
	
	private USBBypassListener m_recListener = null;

	/*
	 * Wait for getting response for command. Other command cannot be sent if
	 * this flag is set.
	 */
	private boolean waitingForResult = false;
	/**
	 * Set to true around the bulk transfers of the read and write methods; close waits in 50 ms
	 * steps until it is false so that it does not release the interface under a transfer in
	 * progress.
	 */
	private boolean waitingForBulkTransfer = false;
	/**
	 * Set by close and cleared only by a successful findUsbHidDevice; while it is true the read
	 * and write methods that check it return 0 before starting a transfer, so the reader stays
	 * unusable until it is found again.
	 */
	private boolean toClose = false;
	/**
	 * Limit for the swipe thread. The Augusta loop treats it as seconds; the generic loop compares
	 * it with swipeCount, which grows by one per empty read, each taking two 100 ms sleeps plus a
	 * read of up to 300 ms, so the default 200 allows roughly 40 to 100 seconds.
	 */
	private int swipeTimeoutSec;
	private int swipeCount = 0;

	private SwipeDataReceiver swipeThread;
	private listenForDataOnThread listenThread = null;
	/**
	 * Scratch buffers: swipeBuffer receives swipe and enableRead data (the SecureMag swipe loop
	 * replaces it with a 1024-byte array per read), cmdBuffer holds one 8-byte feature report from
	 * readCommandBuffer, and temp is shared by read, read_KioskIII, readForRKI, readBuffer and
	 * readMSR, which zero or replace it before each use.
	 */
	private byte[] swipeBuffer;
	private byte[] cmdBuffer;
	private byte[] temp;
	
	/**
	 * Bound to the main looper in the constructor, so deviceAttached runs on the main thread even
	 * when initWithThread is called from CheckDeviceThread.
	 */
	private Handler mainHandler = null;

	/**
	 * SecureMag reply collector started by sendCommand and sendCommandFw; both refuse a new
	 * SecureMag command while this thread is still alive.
	 */
	private CommandDataReceiver commandThread;

	/**
	 * cmdID keeps the last SecureMag timeOutCommand argument, where 6 picks the longer pre-read
	 * pause; dataCount counts CommandDataReceiver polls and ends the wait at 80.
	 */
	private int cmdID = -1;
	private int dataCount = 0;

	/**
	 * Pauses in milliseconds: between SecureMag swipe reads, between SecureMag feature-report
	 * polls, and before the first poll after a SecureMag command (the longer one when cmdID is 6).
	 */
	private static final int PAUSE_SWIPE_READ = 10;
	private static final int PAUSE_COMMAND_READ = 30;
	private static final int PAUSE_BEFORE_READ_BUFFER = 500;
	private static final int PAUSE_BEFORE_READ_BUFFER_LONGER = 1000;

	/**
	 * State of one SecureMag reply: cmdBufferRet is the hex text of the reports gathered so far,
	 * previousCmdBuffer the last report seen for repeat detection, and secureMagBuf the trimmed
	 * result that sendCommand copies out once CommandDataReceiver finishes.
	 */
	private String cmdBufferRet = "";
	private byte[] previousCmdBuffer = null;
	private byte[] secureMagBuf = null;

	/**
	 * Bypass-mode counterpart of the USB broadcasts: the host app reports an attach here, and
	 * allowReceiverCallback is set before onDeviceAttached runs. Outside bypass mode, or without a
	 * UsbControllerMsg, this and the next two methods do nothing.
	 */
	public void externalConnect() {
		if (IDT_Device.getUSBBypass() && _usbMsg != null) {
			IDT_Device.allowReceiverCallback = true;
			_usbMsg.onDeviceAttached();
		}
	}

	public void externalDisconnect() {
		if (IDT_Device.getUSBBypass() && _usbMsg != null) {
			_usbMsg.onDeviceDetached();
		}
	}

	public void externalDeviceNotFound() {
		if (IDT_Device.getUSBBypass() && _usbMsg != null) {
			_usbMsg.onDeviceNotFound();
		}
	}

	/**
	 * Stores the callbacks and ids, allocates the 4096-byte swipe and scratch buffers and the
	 * 8-byte report buffer, and sets the swipe limit to 200. It opens nothing; init,
	 * initWithThread or startCheckingConnection must follow, and registerReceiver must run before
	 * CheckDeviceThread will retry.
	 */
	public UsbController(Context app, IDTechUsbHidMsg msg,
			UsbControllerMsg msgusb, int vid, int pid, USBBypassListener lis) {
		
		m_recListener = lis;

		ctx = app;
		VID = vid;
		PID = pid;
		_msg = msg;
		_usbMsg = msgusb;

		swipeBuffer = new byte[4096];
		cmdBuffer = new byte[8];
		temp = new byte[4096];
		swipeTimeoutSec = 200;

		mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		
		mainHandler = new Handler (app.getMainLooper());
	}

	/**
	 * Posted through mainHandler by initWithThread when IDT_Device._isDeviceFilter is set, so
	 * onDeviceAttached is delivered on the main thread.
	 */
	Runnable deviceAttached = new Runnable() {
		@Override
		public void run() {
			UMLog.i(TAG, "Sending attached for device_filter");
			_usbMsg.onDeviceAttached();
		}
	};
	
	/**
	 * Finds and opens the reader once on the calling thread. A missing permission makes
	 * findUsbHidDevice ask the user through permissionRequester and return false, so this also
	 * reports onDeviceNotFound in that case; a later grant arrives through PermissionReceiver as
	 * onDeviceAttached. In bypass mode the listener connects instead and the result is true.
	 */
	public boolean init() {
		if (IDT_Device.getUSBBypass ()) {
			m_recListener.connectToDevice();
			return true;
		}
		
		mListener = new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				permissionRequester.requestDevicePermission(d);
			}
		};
		if (findUsbHidDevice(mListener)) {
			UMLog.i(TAG, "USB-HID device is found.");
			return true;
		} else {
			UMLog.i(TAG, "USB-HID device is not found.");
			_usbMsg.onDeviceNotFound();
		}

		return false;
	}

	/**
	 * Static, so it guards across every controller instance: while one initWithThread call is
	 * searching, further calls return false at once instead of opening the device twice.
	 */
	private static boolean _inThreadLoop = false;

	/**
	 * Variant of init for CheckDeviceThread: it reports nothing on failure, so the thread can
	 * simply retry, and on success posts deviceAttached when IDT_Device._isDeviceFilter is set.
	 */
	public boolean initWithThread() {
		if (_inThreadLoop)
			return false;
		
		if (IDT_Device.getUSBBypass ()) {
			m_recListener.connectToDevice();
			return true;
		}
		
		// Cleared again on both return paths below, so a failed search does not block the next
		// retry.
		_inThreadLoop = true;
		mListener = new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				permissionRequester.requestDevicePermission(d);
			}
		};

		if (findUsbHidDevice(mListener)) {
			UMLog.i(TAG, "USB-HID device is found.");
			UMLog.i(TAG, "Permission Granted");
			if (IDT_Device._isDeviceFilter) {
				UMLog.i(TAG, "Sending attached for device_filter");
				mainHandler.post(deviceAttached);
			}
			_inThreadLoop = false;
			return true;
		} else {
			_inThreadLoop = false;
			return false;
		}
	}

	// Start monitoring connection
	public void startCheckingConnection() {
		// Each call starts a new CheckDeviceThread. Its loop runs only while registered is true,
		// so registerReceiver must come first, or the thread ends after its 300 ms start delay
		// without trying.
		if (IDT_Device.getUSBBypass ())
			return;
		
		UMLog.i(TAG, "SDK starts monitoring if reader is connected.");
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}

	private boolean registered = false;

	public boolean isRegistered() {
		if (IDT_Device.getUSBBypass ())
			return true;
		
		return registered;
	}

	// get a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED
	public void registerReceiver() {
		if (IDT_Device.getUSBBypass ())
			return;
		
		UMLog.i(TAG, "Register a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED.");
		// The detach filter is created on first use and dropped again by unregisterReceiver, so a
		// later call rebuilds it.
		if (mUsbFilter == null) {
			mUsbFilter = new IntentFilter();
			mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		}
		ctx.registerReceiver(mUsbReceiver, mUsbFilter);
		// The PendingIntent and mPermissionReceiver share ACTION_USB_PERMISSION, which is how the
		// answer to a permission request gets back to PermissionReceiver.
		pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);
		ctx.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
		registered = true;
	}

	// unregister the broadcast receiver. Reader cannot be used until
	// registerReceiver is called.
	public void unregisterReceiver() {
		if (IDT_Device.getUSBBypass ()) {
			registered = false;
			return;
		}
		
		// Also closes the connection, so toClose stays set until findUsbHidDevice succeeds again,
		// and clearing registered ends any CheckDeviceThread loop at its next check.
		UMLog.i(TAG, "A Broadcast receiver unregistered.");
		ctx.unregisterReceiver(mUsbReceiver);
		ctx.unregisterReceiver(mPermissionReceiver);
		close();
		mUsbFilter = null;
		registered = false;
	}

	// start a thread to wait for card data
	public boolean enableSwipe() {

		// Starts a SwipeDataReceiver, replacing any earlier one after telling it to stop.
		// SecureMag readers first get a fixed command through sendCommand and do not set
		// waitingForResult here; other readers set it, which makes every send method refuse
		// commands until disableSwipe or the swipe thread clears it.
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG || Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			if (connection == null || waitingForResult) {
				return false;
			}
			
			UMLog.i(TAG, "Set Auto Mode...");
			// Sent as feature reports by sendCommand's SecureMag branch, which sets and clears
			// waitingForResult around the reply; 21 is stored in cmdID and selects the shorter
			// pause.
			byte[] cmdSendData = new byte[7];
			cmdSendData[0] = 0x02;
			cmdSendData[1] = 0x53;
			cmdSendData[2] = 0x1A;
			cmdSendData[3] = 0x01;
			cmdSendData[4] = 0x31;
			cmdSendData[5] = 0x03;
			cmdSendData[6] = 0x78;
			sendCommand(cmdSendData, 21);
			
			UMLog.i(TAG, "SDK starts polling card data from reader.");
			if (swipeThread != null) {
				swipeThread.close();
			}
			swipeThread = new SwipeDataReceiver();
			swipeThread.start();
			return true;
		} else if (connection == null && !IDT_Device.getUSBBypass() || waitingForResult) {
			return false; // already waiting for swiping or read or transaction
		}

		UMLog.i(TAG, "SDK starts polling card data from reader.");
		if (swipeThread != null) {
			swipeThread.close();
		}
		swipeThread = new SwipeDataReceiver();
		// Set before start, so a command issued while the thread starts up is already refused;
		// swipeCount restarts the timeout count.
		waitingForResult = true;
		swipeCount = 0;
		swipeThread.start();
		return true;
	}
	
	public boolean enableListen() {
		// Unlike enableSwipe this does not set waitingForResult; the listener thread instead
		// checks IDT_Device.isCommandRunning and the mode flags on each pass.
		if (connection == null && !IDT_Device.getUSBBypass()) {
			return false;
		}
		
		UMLog.i(TAG, "SDK starts listening card data from reader.");
		// Only one listener thread runs; a second call leaves the running one in place. One still
		// winding down after disableListen is replaced by a new thread.
		listenForDataOnThread oldThread = listenThread;
		if (oldThread == null || !oldThread.isRunning) {
			listenThread = new listenForDataOnThread();
			listenThread.isRunning = true;
			listenThread.start();
		}
		return true;
	}
	
	public boolean disableListen() {
		UMLog.i(TAG, "SDK stops listening card data from reader.");
		// Only clears isRunning: the thread finishes its current pass, which may still deliver one
		// event, and then clears listenThread itself if no newer thread has taken its place.
		if (listenThread == null) {
			return false;
		}
		listenThread.isRunning = false;
		return true;
	}
	
	/**
	 * Polls readMSR every 100 ms for one reply. resData is preset to a placeholder, so a timeout
	 * still returns true with that placeholder. The limit is timerOutInSec plus 10 seconds, for
	 * example 15000 ms when timerOutInSec is 5.
	 */
	public boolean enableRead(int timerOutInSec, ResDataStruct respData) {
		if (connection == null && !IDT_Device.getUSBBypass()) {
			return false;
		}
		
		long startTime = System.currentTimeMillis();
		int length = 0;
		
		UMLog.i(TAG, "SDK starts polling data from reader.");
		if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II ||
				Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA) {
			respData.resData = new byte[]{ 0x15, (byte) 0x81, 0 };
		} else {
			respData.resData = new byte[]{ 0x00, 0x0D, 0 };
		}
		
		while(System.currentTimeMillis() - startTime < (timerOutInSec + 10) * 1000) {
			length = readMSR(swipeBuffer);
			if (length <= 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// With timerOutInSec 0 the start time moves up on every empty read, so the loop
				// waits until data arrives.
				if (timerOutInSec == 0)
					startTime = System.currentTimeMillis();
				continue;
			}
			
			// A reply whose byte 3 is not 0x06 ends the call with false; otherwise resData gets
			// all bytes but the first, for example 9 bytes of a 10-byte reply.
			if (swipeBuffer[3] != 0x06) {
				return false;
			}
			
			respData.resData = new byte[length - 1];
			System.arraycopy(swipeBuffer, 1, respData.resData, 0, length - 1);
			UMLog.i(TAG, "got: " + Common.getByteArrDesc(swipeBuffer));
			break;
		}
		return true;
	}
	
	/**
	 * Waits for one message with _readMessage, polling every 100 ms. startTime comes from the
	 * caller, so time already spent counts toward timerOutInSec. A cancel flag seen during a
	 * transaction read returns true with the placeholder in resData; a timeout returns false.
	 */
	public boolean readMessage(int timerOutInSec, long startTime, ResDataStruct tranResponse, boolean excludeBattCmd) {
		if (connection == null && !IDT_Device.getUSBBypass()) {
			return false;
		}

		if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
			Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
			Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
			Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
			Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
			Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB||
			Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB||
			Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000||
			Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB||
			Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			// Placeholder left in resData when the wait ends by cancellation: one zero byte for
			// the listed V-series types, fixed three bytes for the rest.
			tranResponse.resData = new byte[1];
		} else {
			tranResponse.resData = new byte[] { 0x15, (byte) 0x81, 0 };
		}

		int length = 0;
		// A local buffer that hides the temp field, so the scratch buffer shared by the read
		// methods is not touched here.
		byte[] temp = new byte[4096];
		long endTime = System.currentTimeMillis();
		while(endTime - startTime <= timerOutInSec * 1000) { // wait for event to happen
			
			if (IDT_Device.isTransactionRead)
			{
				if (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction)
				{
					Log.i(TAG, "## Transaction Cancelled ");
					return true;
				}
			}
			
			length = _readMessage(temp);
			if (length <= 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				endTime = System.currentTimeMillis();
				continue;
			} else if (excludeBattCmd &&
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB &&
					length > 12 && temp[10] == 0x61 && temp[11] == 0x01) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				length = 0;
				continue;
			}
			if (length > 0) {
				break;
			}
		}
		
		// endTime is refreshed only after empty reads, so the elapsed time checked here is as of
		// the last empty read.
		if (endTime - startTime > timerOutInSec * 1000) {
			return false;
		}
		
		if(length > 0){
			tranResponse.resData = null;
			if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				tranResponse.resData = new byte[length];
				try {
					System.arraycopy(temp, 0, tranResponse.resData, 0, length);
				} catch (ArrayIndexOutOfBoundsException ex) {
					return false;
				}
				UMLog.i("**getResponse**", Common.base16Encode(tranResponse.resData));
				_msg.usb_onReceiveMsgGetResponse(tranResponse.resData);
			} else {
				// Other types: resData drops 3 leading and 3 trailing bytes, for example 14 bytes
				// from temp[3] out of a 20-byte message, while the callback gets the whole message
				// in fullNGA.
				tranResponse.resData = new byte[length - 6];
				byte[] fullNGA = new byte[length];
				try {
					System.arraycopy(temp, 3, tranResponse.resData, 0, length - 6);
					System.arraycopy(temp, 0, fullNGA, 0, length);
				} catch (ArrayIndexOutOfBoundsException ex) {
					return false;
				}
				UMLog.i("**getResponse**", Common.base16Encode(fullNGA));
				_msg.usb_onReceiveMsgGetResponse(fullNGA);
			}
		}else{
			return false;
		}
		return true;
	}
	
	public void disableSwipe() {
		UMLog.i(TAG, "SDK stops polling card data from reader.");
		if (swipeThread != null) {
			swipeThread.close();
			// let its read in progress end, so it cannot take the reply of the command that follows
			if (swipeThread != Thread.currentThread()) {
				try {
					swipeThread.join(1000);
				} catch (InterruptedException e) {
				}
			}
		}
		// Cleared even if the thread did not end within the 1000 ms join, which lets the next
		// command through.
		waitingForResult = false;
	}
	
	public boolean isSwipeEnabled() {
		return waitingForResult;
	}

	public void setTimeoutOfSwipeCard(int sec) {
		UMLog.i(TAG, "Timeout for card swipe changed to " + sec + " seconds.");
		swipeTimeoutSec = sec;
	}

	/**
	 * One 300 ms bulk read of up to 4096 bytes into a fresh temp. resData stays null unless more
	 * than 7 bytes arrive, byte 1 is 0x02 and byte 4 is 0x06; an accepted reply is cut after the
	 * last 0x03 and each 64-byte report loses its first byte.
	 */
	public void readBuffer(final ResDataStruct resData) {
		resData.resData = null;
		int len = 0;
		int res = 0;

		if (connection == null) {
			return;
		}

		temp = new byte[4096];
		if (toClose) {
			return;
		}
		waitingForBulkTransfer = true;
		res = connection.bulkTransfer(epIn, temp, 4096, 300);
		waitingForBulkTransfer = false;
		if (res > 7) {	// valid data received (min 0x02 00 04 05 00 00 03 LRC )
			// check if tranStatus complete
			if (temp[1] != 0x02 || temp[4] != 0x06)
				return;
			int eot = -1;
			// Scans from the end of the whole 4096-byte buffer rather than from res, so the last
			// 0x03 anywhere in it marks the end.
			for(int i = temp.length - 1; i >= 0; i--) {
				if (temp[i] == 0x03) {
					eot = i;
					break;
				}
			}
			if (eot <= 7)	// valid data received (min 0x02 00 04 05 00 00 03 LRC )
				return;
			// copy buffer till the End Of Transaction (EOT): 03
			byte[] t = new byte[eot + 1];
			System.arraycopy(temp, 0, t, 0, eot+1);
			len = eot + 1;
			// Worked example: with the last 0x03 at index 99, t holds 100 bytes, sp is 2 (one full
			// report plus 36 bytes) and len is 98; report 0 gives t[1..63] at index 0, and report
			// 1 gives 35 bytes from t[65] at index 63, filling all 98.
			int sp = t.length / 64; // number of packets with 64 bytes.
			if (t.length % 64 != 0)	// add one more packet for left over
				sp++;

			len = t.length - sp; // removed one byte from each packet.

			resData.resData = new byte[len];
			for (int j=0; j<sp; j++) {
				int st = j*64 + 1; // remove first byte of each packet.
				int leg = 63; // size of valid data per packet is 63 bytes.
				if (j == sp-1)
					leg = (t.length % 64 == 0) ? 63 : (t.length % 64) - 1;
				System.arraycopy(t, st, resData.resData, j*63, leg);
			}
		}
	}

	/**
	 * Picks the first attached device with the configured VID and PID, opens it and claims an
	 * interface. Returns true only with an open connection and an IN interrupt endpoint. A missing
	 * permission triggers the listener and returns false without opening.
	 */
	public boolean findUsbHidDevice(final IPermissionListener mListener) {
		if (IDT_Device.getUSBBypass()) {
			m_recListener.connectToDevice();
			return true;
		}
			
		if (mManager == null) {
			mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		}

		// usbDevice is reset so that a failed search leaves no stale device; the first device with
		// both ids wins, and one lacking permission ends the search at once.
		usbDevice = null;
		HashMap<String, UsbDevice> devList = mManager.getDeviceList();
		Iterator<UsbDevice> iter = devList.values().iterator();

		while (iter.hasNext()) {
			UsbDevice d = iter.next();
			if (d.getVendorId() == VID && d.getProductId() == PID) {
				if (!mManager.hasPermission(d)) {
					mListener.onPermissionDenied(d);
					return false;
				}
				usbDevice = d;
				break;
			}
		}

		if (usbDevice == null) {
			return false;
		}
		
		// PIP reader and VP2000 use the first interface with at least two endpoints, or the last
		// interface if none has two, since the loop leaves usbInterface at the last one checked;
		// other types use the last interface.
		if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) {
			for (int i=0; i<usbDevice.getInterfaceCount(); i++) {
				usbInterface = usbDevice.getInterface(i);
				if (usbInterface.getEndpointCount() >= 2) {
					break;
				}
			}
		} else
			usbInterface = usbDevice.getInterface(usbDevice.getInterfaceCount() - 1);
		connection = mManager.openDevice(usbDevice);

		if (connection == null) {
			return false;
		}

		// force is true, so the kernel driver is detached from the interface if needed before it
		// is claimed.
		connection.claimInterface(usbInterface, true);

		// Only interrupt endpoints are taken; if several share a direction the last one wins. Only
		// epIn is checked below.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
				if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
					epIn = usbInterface.getEndpoint(i);
				} else if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
					epOut = usbInterface.getEndpoint(i);
				}
			}
		}

		if (epIn == null) {
			return false;
		}
		// Clearing toClose re-enables the read and write methods after an earlier close.
		toClose = false;
		return true;
	}

	public static int preSendDelay = 0; // How long to wait before the command is transmitted
	public static int postSendDelay = 0;    // How long to wait after sending before reading the response
	
	/**
	 * Writes cmd between two 10 ms pauses and reads nothing; it returns null in every case. Unlike
	 * sendCommand it neither waits for a reply nor honours preSendDelay.
	 */
	public byte[] PAT_wakeup_sendCommand(byte[] cmd, int timeOutCommand) {
		if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		try {
		Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Send command
		if (cmd != null) {
			write(cmd, cmd.length);
		}
		try {
			Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
		
		return null;
	}
	
	/**
	 * Writes cmd and waits for its reply, which is returned and also passed to
	 * usb_onReceiveMsgGetResponse. A call made while waitingForResult is set is refused, and the
	 * refusal clears the flag. V-series types return one zero byte on timeout and null on cancel;
	 * SecureMag returns secureMagBuf; on timeout MiniSmart II and Augusta return fixed three
	 * bytes, other types null.
	 */
	public byte[] sendCommand(byte[] cmd, int timeOutCommand) {
		if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		try {
			Thread.sleep(preSendDelay);
			} catch (InterruptedException e) {
			e.printStackTrace();
		}		
		
		byte[] respData = null;
		byte[] resp = new byte[4096];
		int len = 0;
		long startTime = 0;
		long endTime = 0;

		// Send command
		if (cmd != null && Common.getDeviceType() != DEVICE_TYPE.DEVICE_SECUREMAG && Common.getDeviceType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			write(cmd, cmd.length);
		}
		// wait for response
		startTime = System.currentTimeMillis();
		endTime = startTime;
		
		if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			try {
				Thread.sleep(postSendDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			
			// The window is Common.commandTime plus 2 seconds, for example 5000 ms when
			// commandTime is 3; endTime advances only on the sleeping paths.
			while (endTime - startTime <= (Common.commandTime + 2) * 1000) {
				if (IDT_Device.getCancelTransaction())
				{
					respData = null;
					waitingForResult = false;
					return respData;
				}
				// With auto poll on, Kiosk III, PIP reader and Vendi read through read_KioskIII,
				// the same short-timeout reader the listener thread uses.
				if ((Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
						Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
						Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && 
						IDT_Device.isAutoPollOn) 
				{
					len = read_KioskIII(resp);
				} else {
					len = read(resp);
				}

				if (len <= 0) {
					try {
						Thread.sleep(50);
						} catch (InterruptedException e) {
						e.printStackTrace();
					}		
					endTime = System.currentTimeMillis();
					continue;
				}

				/* Check for UI messages */
				if (len > 8) {
					String UIMessage = "45005500";
					String respHex = Common.base16Encode(resp);
					if (respHex.startsWith(UIMessage)) {
						break;
					}
				}

				/* Stop on a response matching the command; a display event is passed on and dropped */
				if (!lcdEvent(resp, len) && (len <= 12 || 
						resp[10] == cmd[11] ||
						(cmd[11] == 0x61 && cmd[12] == 0x01 && (resp[10] == 0x60 || resp[10] == 0x02))))
					break;
				
				try {
					Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					endTime = System.currentTimeMillis();
					len = 0;
				
			}
			// Timeout: one zero byte is returned and usb_onReceiveMsgGetResponse is not called.
			if(endTime - startTime > (Common.commandTime + 2) * 1000){
				respData = null;
				respData = new byte[1];
				respData[0] = 0x00;
				return respData;
			}
		} else {
				if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
					
					if (connection == null) {
						UMLog.i(TAG, "Failed to send a command: ");
						return null;
					}
					if (commandThread != null && commandThread.isAlive()) { // if a thread running, wait.
						UMLog.i(TAG, "Failed to send a command: ");
						return null;
					}
					
					// timeOutCommand is kept in cmdID; 6 picks the 1000 ms pause before the first
					// poll, any other value 500 ms.
					cmdID = timeOutCommand;
					// The command goes out as HID SET_REPORT feature requests (0x21, 0x09, value
					// 0x0300) of up to 8 bytes; for example 20 bytes make three requests of 8, 8
					// and 4 bytes.
					if( cmd.length > 8) {
						int sp = cmd.length / 8; // number of packets with 8 bytes.
						if (cmd.length % 8 != 0)	// add one more packet for left over
							sp++;

						for (int j=0; j<sp; j++) {
							byte[] t = new byte[8];
							int leg = 8;
							if (j == sp-1)
								leg = cmd.length - j*8;
							System.arraycopy(cmd, j*8, t, 0, leg);
							connection.controlTransfer(0x21, 0x09, 0x0300, 0x00, t, leg, 0);
						}
					} else {
						connection.controlTransfer(0x21, 0x09, 0x0300, 0x00, cmd, cmd.length, 0);
					}
					if(cmdID == 6){
						try {
							Thread.sleep(PAUSE_BEFORE_READ_BUFFER_LONGER);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					} else {
						try {
							Thread.sleep(PAUSE_BEFORE_READ_BUFFER);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					}
					
					// The reply state is reset before the thread starts, since CommandDataReceiver
					// appends to cmdBufferRet and counts on from dataCount.
					commandThread = new CommandDataReceiver();
					waitingForResult = true;
					cmdBufferRet = "";
					dataCount = 0;
					previousCmdBuffer = null;
					commandThread.start();
					// Blocks the caller until CommandDataReceiver clears waitingForResult, which
					// it does after 80 polls if no complete reply turns up.
					while (waitingForResult) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}

					// A null or empty secureMagBuf returns null; usb_onReceiveMsgGetResponse is
					// not called on this path.
					if (secureMagBuf != null && secureMagBuf.length > 0) {
						respData = new byte[secureMagBuf.length];
						System.arraycopy(secureMagBuf, 0, respData, 0, secureMagBuf.length);
					}							
					return respData;
				} else {

					// Remaining types poll read every 100 ms until data arrives or commandTime
					// plus 2 seconds pass; on timeout MiniSmart II and Augusta get fixed three
					// bytes, others fall through with len 0 and get null.
					while (endTime - startTime <= (Common.commandTime + 2) * 1000) {
						len = read(resp);
						if (len > 0) {
							break;
						}
						try {
							Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						endTime = System.currentTimeMillis();
					}
					if(endTime - startTime > (Common.commandTime + 2) * 1000){
						if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II ||
								Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA){
							respData = new byte[]{ 0x15, (byte) 0x81, 0 };
							return respData;
						}
					}
				}
		}
		// Success clears waitingForResult and passes a copy of the first len bytes of resp to the
		// callback; with no data the flag is cleared and null returned.
		if (len > 0) {
			respData = null;
			respData = new byte[len];
			System.arraycopy(resp, 0, respData, 0, len);
			waitingForResult = false;
			UMLog.i("**getResponse**", Common.base16Encode(respData));
			_msg.usb_onReceiveMsgGetResponse(respData);

		} else
		{
			UMLog.i("**getResponse**", "NULL");
			waitingForResult = false;
		}

		return respData;
	}
	
	/**
	 * Same flow as sendCommand, with these differences: seven of the V-series types write through
	 * write_fw, the wait is Common.commandTime seconds without the extra 2, replies are not
	 * checked for UI or display events, and NEO2 replies that do not match the command are
	 * skipped.
	 */
	public byte[] sendCommandFw(byte[] cmd, int timeOutCommand) {
		if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		try {
			Thread.sleep(preSendDelay);
			} catch (InterruptedException e) {
			e.printStackTrace();
		}		
		
		int len = 0;
		byte[] respData = null;
		byte[] resp = new byte[4096];
		long startTime = 0;
		long endTime = 0;

		// Send command
		if (cmd != null && Common.getDeviceType() != DEVICE_TYPE.DEVICE_SECUREMAG && Common.getDeviceType() != DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) {
				write_fw(cmd, cmd.length);
			} else {
				write(cmd, cmd.length);
			}
		}
		// wait for response
		startTime = System.currentTimeMillis();
		endTime = startTime;

		if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB||
				Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {

			try {
				Thread.sleep(postSendDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			while (endTime - startTime <= Common.commandTime * 1000) {
				if (IDT_Device.getCancelTransaction())
				{
					respData = null;
					waitingForResult = false;
					return respData;
				}
				if ((Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || 
						Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
						Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && 
						IDT_Device.isAutoPollOn) 
				{
					len = read_KioskIII(resp);
				} else {
					len = read(resp);
				}

				if (len <= 0) {
					try {
						Thread.sleep(50);
						} catch (InterruptedException e) {
						e.printStackTrace();
					}		
					endTime = System.currentTimeMillis();
					continue;
				}

				// NEO2 replies whose command (resp[10]) differs from the frame's (cmd[10], no lead
				// byte here) are skipped.
				if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
						len > 12 && resp[10] != cmd[10]) {
					try {
						Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						endTime = System.currentTimeMillis();
				} else {
					break;
				}
					len = 0;
			}
			if(endTime - startTime > Common.commandTime * 1000){
				respData = null;
				respData = new byte[1];
				respData[0] = 0x00;
				return respData;
			}
		} else {
				if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
					
					if (connection == null) {
						UMLog.i(TAG, "Failed to send a command: ");
						return null;
					}
					if (commandThread != null && commandThread.isAlive()) { // if a thread running, wait.
						UMLog.i(TAG, "Failed to send a command: ");
						return null;
					}
					
					cmdID = timeOutCommand;
					if( cmd.length > 8) {
						int sp = cmd.length / 8; // number of packets with 8 bytes.
						if (cmd.length % 8 != 0)	// add one more packet for left over
							sp++;

						for (int j=0; j<sp; j++) {
							byte[] t = new byte[8];
							int leg = 8;
							if (j == sp-1)
								leg = cmd.length - j*8;
							System.arraycopy(cmd, j*8, t, 0, leg);
							connection.controlTransfer(0x21, 0x09, 0x0300, 0x00, t, leg, 0);
						}
					} else {
						connection.controlTransfer(0x21, 0x09, 0x0300, 0x00, cmd, cmd.length, 0);
					}
					if(cmdID == 6){
						try {
							Thread.sleep(PAUSE_BEFORE_READ_BUFFER_LONGER);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					} else {
						try {
							Thread.sleep(PAUSE_BEFORE_READ_BUFFER);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					}
					
					commandThread = new CommandDataReceiver();
					waitingForResult = true;
					cmdBufferRet = "";
					dataCount = 0;
					previousCmdBuffer = null;
					commandThread.start();
					while (waitingForResult) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}

					if (secureMagBuf != null && secureMagBuf.length > 0) {
						respData = new byte[secureMagBuf.length];
						System.arraycopy(secureMagBuf, 0, respData, 0, secureMagBuf.length);
					}							
					return respData;
				} else {
					while (endTime - startTime <= Common.commandTime * 1000) {
						len = read(resp);
						if (len > 0) {
							break;
						}
						try {
							Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						endTime = System.currentTimeMillis();
					}
					if(endTime - startTime > Common.commandTime * 1000){
						if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II ||
								Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA){
							respData = new byte[]{ 0x15, (byte) 0x81, 0 };
							return respData;
						}
					}
				}
		}

		if (len > 0) {
			respData = null;
			respData = new byte[len];
			System.arraycopy(resp, 0, respData, 0, len);
			waitingForResult = false;
			UMLog.i("**getResponse**", Common.base16Encode(respData));
			_msg.usb_onReceiveMsgGetResponse(respData);

		} else
		{
			UMLog.i("**getResponse**", "NULL");
			waitingForResult = false;
		}

		return respData;
	}

	/**
	 * Writes cmd after preSendDelay and returns null without reading. Like the other send methods
	 * it refuses while waitingForResult is set.
	 */
	public byte[] sendCommandOnly(byte[] cmd, int timeOutCommand) {
	
		if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		try {
			Thread.sleep(preSendDelay);
			} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Send command
		if (cmd != null) {
			write(cmd, cmd.length);
		}
	
		waitingForResult = false;
		return null;
	}
	
	/**
	 * Variant with a fixed 300 ms pause instead of preSendDelay, a 1024-byte buffer read through
	 * readForRKI every 100 ms, and a window of Common.commandTime seconds. Timeout handling and
	 * the callback match sendCommand's generic branch.
	 */
	public byte[] sendCommandForRKI(byte[] cmd, int timeOutCommand) {
		if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		try {
			Thread.sleep(300);
			} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] respData = null;
		byte[] resp = new byte[1024];
		int len = 0;
		long startTime = 0;
		long endTime = 0;

		// Send command
		if (cmd != null) {
			write(cmd, cmd.length);
		}

		// wait for response
		startTime = System.currentTimeMillis();
		endTime = startTime;
		while (endTime - startTime <= Common.commandTime * 1000) {

			len = readForRKI(resp);
			if (len > 0) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			endTime = System.currentTimeMillis();
		}

		if(endTime - startTime > Common.commandTime * 1000){
			if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA){
				respData = new byte[]{ 0x15, (byte) 0x81, 0 };
				return respData;
			}
		}
		if (len > 0) {
			respData = null;
			respData = new byte[len];
			System.arraycopy(resp, 0, respData, 0, len);
			waitingForResult = false;
			UMLog.i("**getResponse**", Common.base16Encode(respData));
			_msg.usb_onReceiveMsgGetResponse(respData);
		} else
		{
			waitingForResult = false;
		}

		return respData;
	}
	
	/**
	 * Single-argument variant: waits 1 s, writes cmd, which must not be null, then makes at most
	 * five read attempts 100 ms apart. The reply is returned without calling
	 * usb_onReceiveMsgGetResponse.
	 */
	public byte[] sendCommandFw(byte[] cmd) {
		if ((connection == null && !IDT_Device.getUSBBypass()) || waitingForResult) {
			UMLog.i(TAG, "Failed to send a command: ");
			waitingForResult = false;
			return null;
		}

		try {
			Thread.sleep(1000);
			} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] respData = null;
		byte[] resp = new byte[4096];
		int len = 0;


		// Send command
			write(cmd, cmd.length);
		// wait for response

			for (int i = 0; i < 5; i++) {
				len = read(resp);
				if (len > 0) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		if (len > 0) {
			respData = null;
			respData = new byte[len];
			System.arraycopy(resp, 0, respData, 0, len);
			waitingForResult = false;
		} else
		{
			waitingForResult = false;
		}

		return respData;
	}

	/**
	 * Reads one reply into response and returns its length, 0 for nothing. Three framings, chosen
	 * by device type: MiniSmart II and Augusta collect 64-byte reports with 1 s timeouts, the
	 * other non-V types take one 1024-byte read, and the V-series types collect 64-byte reports
	 * with 300 ms timeouts and a big-endian length at bytes 13 and 14.
	 */
	private int read(byte[] response) {
		if (IDT_Device.getUSBBypass())
			return IDT_Device.rVD(response);
		
		if (connection == null) {
			return 0;
		}
		
		int len = 0, length = 0, readCount = 0, frameCount = 0;
		// temp is zeroed first, so bytes this read does not fill are 0 rather than left from an
		// earlier read.
		Arrays.fill(temp, (byte) 0);
		int res = 0;
		byte[] data = new byte[64];

		if (Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && 
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {

			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II) {
				while (res != -1) {
					Arrays.fill(data, (byte) 0);
					if (toClose) {
						return 0;
					}
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epIn, data, data.length, 1000);
					waitingForBulkTransfer = false;
					UMLog.i("**USB READ**", "Read res=" + res);
					// only full packets are collected
					if (res != data.length)
						continue;
					try {
						System.arraycopy(data, 0, temp, readCount, data.length);
					} catch (ArrayIndexOutOfBoundsException exp)
					{
						return 0;
					}
					// The first report sets len from bytes 2 and 3, little-endian, when byte 1 is
					// 0x02; collection stops once readCount covers len plus 6 plus one byte per
					// report. Example: len 100 needs 106 plus the report count, so after two
					// reports 128 is at least 108 and the loop ends.
					if (readCount == 0 && temp[1] == 0x02)
						len = (temp[2] & 0xFF) + (temp[3] & 0xFF) * 256;
					readCount += data.length;
					frameCount++;
					if (len + 6 + frameCount <= readCount)
						break;
				}

				if (readCount > 0) {
					if (temp[1] == 0x02) {
						length = temp[0] & 0xFF;
						len = (temp[2] & 0xFF) + (temp[3] & 0xFF) * 256;
						// A first byte equal to len + 6 and below 64 means the whole message sits
						// in one report; length + 1 bytes are copied from index 1.
						if (length == len + 6 && length < 64) { // single packet
							for (int i = 0; i < length + 1; i++) {
								response[i] = temp[i + 1];
							}
							return length;
						}
						// A first byte of 191 (0xBF) means the message spans reports; the walk
						// runs over the first 1024 bytes and the count returned comes from the
						// header, len + 6, not from the walk.
						if (length == 191) { // strip the first byte of each packet
							int off = 0;
							for (int i = 0; i + off < 1024; i++) {
								if ((i + off) % 64 == 0) {
									off++;
								}
								response[i] = temp[i + off];
							}
							return len + 6;
						}
						return 0;
					}

					// Without 0x02 at index 1, reports are walked as a chain: each 0xBF report
					// adds its 63 payload bytes, and the first other report adds as many bytes as
					// its first byte gives.
					readCount = 0;
					while (temp[readCount] == (byte) 0xBF) {
						try {
							System.arraycopy(temp, readCount + 1, response, length, 63);
							length += 63;
							readCount += 64;
						} catch (ArrayIndexOutOfBoundsException exp)
						{
							return 0;
						}
					}
					try {
						System.arraycopy(temp, readCount + 1, response, length, temp[readCount]);
					} catch (ArrayIndexOutOfBoundsException exp)
					{
						return 0;
					}
					length += temp[readCount];
					return length;
				}
				return 0;
			}

			if (toClose) {
				return 0;
			}
			waitingForBulkTransfer = true;
			// Other non-V types: one read of up to 1024 bytes with a 2300 ms timeout, decoded with
			// the same single-report and 0xBF rules as above.
			res = connection.bulkTransfer(epIn, temp, 1024, 2300);
			waitingForBulkTransfer = false;
			if (res > 0 && temp[1] == 0x02) {
				length = temp[0] & 0xFF;
				len = (temp[2] & 0xFF) + (temp[3] & 0xFF) * 256;
				if (length == len + 6 && length < 64) {
					for (int i = 0; i < length + 1; i++) {
						response[i] = temp[i + 1];
					}
					return length;
				}
				if (length == 191) {
					int off = 0;
					for (int i = 0; i + off < 1024; i++) {
						if ((i + off) % 64 == 0) {
							off++;
						}
						response[i] = temp[i + off];
					}
					return len + 6;
				}
			}
			return 0;
		}

		// V-series: full 64-byte reports are gathered with 300 ms timeouts; the first sets len
		// from bytes 13 and 14, big-endian, and collection stops once readCount reaches len + 16
		// plus one per report. Example: len 100 needs 116 plus the count, so two reports (128
		// against 118) end it.
		while (res != -1) {
			if (toClose) {
				return 0;
			}
			waitingForBulkTransfer = true;
			res = connection.bulkTransfer(epIn, data, data.length, 300);
			waitingForBulkTransfer = false;
			if (res != data.length)
				continue;
			if (readCount > 4096)
				break;
			try {
				System.arraycopy(data, 0, temp, readCount, data.length);
			} catch (ArrayIndexOutOfBoundsException exp)
			{
				return 0;
			}
			if (readCount == 0)
				len = (temp[13] & 0xFF) << 8 | (temp[14] & 0xFF);
			readCount += data.length;
			frameCount++;
			if (len + 16 + frameCount <= readCount)
				break;
		}
		
		// Two fixed byte patterns are turned into card results 0xEEA5 and 0xEEA6 for the card-data
		// callback instead of being returned as a reply.
		if (readCount > 4 && temp[0] == 0x01 && temp[1] == 0x02 && temp[2] == 0x02 && temp[3] == 0x5b && temp[4] == 0x2f) {
			IDTMSRData card = new IDTMSRData();
			card.result = 0xEEA5;
			_msg.usb_onReceiveMsgCardData(card);
			return 0;
		} else if (readCount > 4 && temp[0] == 0x01 && temp[1] == 0x02 && temp[2] == 0x03 && temp[3] == 0x4b && temp[4] == 0x0e) {
			IDTMSRData card = new IDTMSRData();
			card.result = 0xEEA6;
			_msg.usb_onReceiveMsgCardData(card);
			return 0;
		}
		
		// With Common.isP2(), the message is 16 + len bytes and each report gives its 63 bytes
		// after the report byte, the last one only what is left. Example: len 100 over two reports
		// copies 63 bytes, then 116 - 63 = 53 from temp[65]. A lone all-zero report counts as
		// nothing.
		if (Common.isP2()) {
			len = (temp[13] & 0xFF) << 8 | (temp[14] & 0xFF);
			if (frameCount > 0)
				length = 14 + len + 2;

			if (frameCount >= 1) {
				for (int i = 0; i < frameCount; i++) {
					if (frameCount == 1)
					{
						boolean isBlank = true;
						for (int t = 0; t < 64; t++)
						{
							if (temp[t] != 0)
							{
								isBlank = false;
							}
						}
						
						if (isBlank)
						{
							return 0;
						}
					}
					
					if (i == frameCount - 1) {
						if(length > 4096) {
							return 0;
						}
	                    try {
	                    	System.arraycopy(temp, 1 + 64 * i, response, i * 63, length - i * 63);
	                    } catch (ArrayIndexOutOfBoundsException exp)
	                    {
	                        return 0;
	                    }

					} else {
	                    try {
	                    	System.arraycopy(temp, 1 + 64 * i, response, i * 63, 63);
	                    } catch (ArrayIndexOutOfBoundsException exp)
	                    {
	                        return 0;
	                    }
					}
				}
				return length;
			}
		} else {
			// Otherwise one report yields a fixed 16 bytes, and longer messages take a 14-byte
			// header from the first report and then, when temp[74] is 0x44, payload from index 75
			// of the second report onward.
			if (frameCount == 1) {
				length = 16;
                try {
                	System.arraycopy(temp, 1, response, 0, 16);
                } catch (ArrayIndexOutOfBoundsException exp)
                {
                    return 0;
                }
			} else if (frameCount > 1) {
				len = (temp[13] & 0xFF) << 8 | (temp[14] & 0xFF);
				length = 16 + len;
                try {
                	System.arraycopy(temp, 1, response, 0, 14);
                } catch (ArrayIndexOutOfBoundsException exp)
                {
                    return 0;
                }
				// remain counts the len payload bytes plus 2 of checksum; the second report
				// supplies up to 53 of them and each later report up to 63. Example: len 100 gives
				// remain 102: 53 from the second report, then 49 from the third.
				int remain = len + 2; // +2 for checksum
				int newIdx = 14;
				if (temp[74] == 0x44) {
					if (remain <= 53) {
                        try {
                        	System.arraycopy(temp, 75, response, newIdx, remain);
                        	return length;
                        } catch (ArrayIndexOutOfBoundsException exp)
                        {
                            return 0;
                        }
					}
                    try {
                    	System.arraycopy(temp, 75, response, newIdx, 53);
                    } catch (ArrayIndexOutOfBoundsException exp)
                    {
                        return 0;
                    }
					remain -= 53;
					newIdx += 53;
					for (int i = 2; i < frameCount; i++) {
						if (63 - remain >= 0) {
                            try {
                            	System.arraycopy(temp, 1 + 64 * i, response, newIdx, remain);
                            	return length;
                            } catch (ArrayIndexOutOfBoundsException exp)
                            {
                                return 0;
                            }
						}
                        try {
                        	System.arraycopy(temp, 1 + 64 * i, response, newIdx, 63);
                        } catch (ArrayIndexOutOfBoundsException exp)
                        {
                            return 0;
                        }

						remain -= 63;
						newIdx += 63;
					}
					return length;
				}
			}
		}
		return length;

	}
	/**
	 * Short-timeout reader: 5 ms bulk reads are appended to response, minus each report's first
	 * byte, until a transfer returns -1 or toClose is set. The VP6300 checks give the read up once
	 * a command runs while the listener thread is reading, since isThreadReading and
	 * isCommandRunning are global flags.
	 */
	private int read_KioskIII(byte[] response) {
		if (IDT_Device.getUSBBypass())
			return IDT_Device.rVD(response);
		
		if (connection == null) {
			return 0;
		}

		int res = 1;

		Arrays.fill(temp, (byte) 0);

		int readCount = 0;
		byte[] data = new byte[64];
		while (res != -1) {
			if (toClose) {
				return 0;
			}

			if (IDT_Device.isVP6300 && IDT_Device.isThreadReading && IDT_Device.isCommandRunning) {
				return 0;
			}
			
			waitingForBulkTransfer = true;
			res = connection.bulkTransfer(epIn, data, data.length, 5);
			waitingForBulkTransfer = false;
			
			if (IDT_Device.isVP6300 && IDT_Device.isThreadReading && IDT_Device.isCommandRunning) {
				return 0;
			}
			
			if (res == data.length) {
				System.arraycopy(data, 1, response, readCount, data.length - 1);// discard first byte
				readCount += (data.length - 1);
			} else if (res == -1) {
				break;
			} else if (res == 0 || res <= 0) {
                continue;
			} else {
				System.arraycopy(data, 1, response, readCount, res);// discard first byte
				readCount += (res - 1);
			}
		}
		
		// drop trailing zeros
		while (!(readCount-1 < 0) && !(response[readCount-1] != 0)) {
			readCount--;
		}

		// As in read, two fixed patterns become card results 0xEEA5 and 0xEEA6, here matched
		// without the report byte since it was already dropped, and the return is 0.
		if (readCount > 3 && response[0] == 0x02 && response[1] == 0x02 && response[2] == 0x5b && response[3] == 0x2f) {
			IDTMSRData card = new IDTMSRData();
			card.result = 0xEEA5;
			_msg.usb_onReceiveMsgCardData(card);
			readCount = 0;
		} else if (readCount > 3 && response[0] == 0x02 && response[1] == 0x03 && response[2] == 0x4b && response[3] == 0x0e) {
			IDTMSRData card = new IDTMSRData();
			card.result = 0xEEA6;
			_msg.usb_onReceiveMsgCardData(card);
			readCount = 0;
		}
		
		return readCount;

	}

	/**
	 * Reader used by sendCommandForRKI. MiniSmart II and Augusta gather full reports until an
	 * empty read follows data or -1 comes back, then decode as read does; other non-V types take
	 * one 1024-byte read; V-series types read reports until one has 0x02 at index 1 and return len
	 * + 6 bytes from it, len being little-endian at bytes 2 and 3.
	 */
	private int readForRKI(byte[] response) {
		if (IDT_Device.getUSBBypass())
			return IDT_Device.rVD(response);
		
		if (connection == null) {
			return 0;
		}

		int len = 0, length = 0, readCount = 0;
		Arrays.fill(temp, (byte) 0);
		int res = 0;
		byte[] data = new byte[64];

		if (Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && 
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB && 
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {

			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II) {
				while (res != -1) {
					if (toClose) {
						return 0;
					}
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epIn, data, data.length, 300);
					waitingForBulkTransfer = false;
					if (res == data.length) { // data received.
						System.arraycopy(data, 0, temp, readCount, data.length);
						readCount = readCount + data.length;
						continue;
					}
					if (res == 0 && readCount > 0) {
						break; // message read
					}
				}

				if (readCount > 0) {
					if (temp[1] == 0x02) {
						length = temp[0] & 0xFF;
						len = (temp[2] & 0xFF) + (temp[3] & 0xFF) * 256;
						if (length == len + 6 && length < 64) {
							for (int i = 0; i < length + 1; i++) {
								response[i] = temp[i + 1];
							}
							return length;
						}
						if (length == 191) {
							int off = 0;
							for (int i = 0; i + off < 1024; i++) {
								if ((i + off) % 64 == 0) {
									off++;
								}
								response[i] = temp[i + off];
							}
							return len + 6;
						}
						return 0;
					}
					// Chained reports as in read: each 0xBF report gives 63 bytes and the first
					// other report gives as many bytes as its first byte says.
					for (readCount = 0; temp[readCount] == (byte) 0xBF; readCount += 64) {
						System.arraycopy(temp, readCount + 1, response, length, 63);
						length += 63;
					}
					System.arraycopy(temp, readCount + 1, response, length, temp[readCount]);
					length += temp[readCount];
					return length;
				}
				return 0;
			}

			if (toClose) {
				return 0;
			}
			waitingForBulkTransfer = true;
			res = connection.bulkTransfer(epIn, temp, 1024, 300);
			waitingForBulkTransfer = false;
			if (res > 0 && temp[1] == 0x02) {
				length = temp[0] & 0xFF;
				len = (temp[2] & 0xFF) + (temp[3] & 0xFF) * 256;
				if (length == len + 6 && length < 64) {
					for (int i = 0; i < length + 1; i++) {
						response[i] = temp[i + 1];
					}
					return length;
				}
				if (length == 191) {
					int off = 0;
					for (int i = 0; i + off < 1024; i++) {
						if ((i + off) % 64 == 0) {
							off++;
						}
						response[i] = temp[i + off];
					}
					return len + 6;
				}
			}
			return 0;
		}

		while (res != -1) {
			if (toClose) {
				return 0;
			}
			waitingForBulkTransfer = true;
			res = connection.bulkTransfer(epIn, data, data.length, 300);
			waitingForBulkTransfer = false;
			if (data != null && data[1] == 0x02)
				break;
		}

		if (data[1] != 0x02)
			return 0;
		// Example: bytes 2 and 3 of 0x0A and 0x00 give len 10, so 16 bytes are copied from
		// data[1].
		len = (data[2] & 0xFF) + (data[3] & 0xFF) * 256;
		length = len + 6;
		for (int i = 0; i < length; i++)
			response[i] = data[i + 1];
		return length;

	}
	
	/**
	 * Sends a zero-length bulk OUT transfer, retrying up to 10 times until the result is 0, and
	 * returns the last result. It needs an open connection even in bypass mode, where the listener
	 * receives null instead.
	 */
	public int writeNothing() {
		if (connection == null) {
			return 0;
		}

		int tries = 0;
		int res = 0;
		do {
			tries++;
			if (toClose) {
				return 0;
			}
			waitingForBulkTransfer = true;
			if (IDT_Device.getUSBBypass())
			{
				m_recListener.usbBypassData(null);
				res = 0;
			} else {
				res = connection.bulkTransfer(epOut, null, 0, 2300);
			}
			waitingForBulkTransfer = false;
			UMLog.i("**USB bulkTransfer**", "write res=" + res);
		} while (res != 0 && tries < 10);
		return res;
	}

	/**
	 * Reads one message with explicit length framing, used by readMessage and the MiniSmart II
	 * listener. The first 64-byte read decides the framing; a result of 0 or less returns 0 at
	 * once.
	 */
	private int _readMessage (byte[] response) {
		if (IDT_Device.getUSBBypass())
			return IDT_Device.rVD(response);
		
		if (connection == null) {
			return 0;
		}
		
		int res = 1;
		int len = 0;
		int readLength = 64;
		int readCount = 0;

		byte[] data = new byte[readLength];

		if (toClose) {
			return 0;
		}
		waitingForBulkTransfer = true;
		res = connection.bulkTransfer(epIn, data, readLength, 300);
		waitingForBulkTransfer = false;

		if (res <= 0) // check if device is present
		{
			return 0;
		}
			
		if (Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB && 
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB&&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 &&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB&&
				Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
	
			// Non-V types: len is bytes 2 and 3, little-endian, plus 6. A first byte of 0xBF means
			// more reports follow, each adding 63 bytes, until readCount reaches len; the final
			// report adds only len minus readCount. Example: 100 + 6 = 106 takes 63 bytes, then
			// 43.
			len = (data[2] & 0xFF) | (data[3] << 8 & 0xFF00);
			len += 6;

			if(data[0] == (byte) 0xBF){
                try {
                    System.arraycopy(data, 1, response, readCount, readLength - 1);
                } catch (ArrayIndexOutOfBoundsException exp)
                {
                    return 0;
                }
				readCount += (readLength - 1);
			}else if(readCount + len <= response.length){
                try {
                    System.arraycopy(data, 1, response, readCount, len);
                } catch (ArrayIndexOutOfBoundsException exp)
                {
                    return 0;
                }

				readCount = readCount + len;
			}else{
				return 0;
			}
			
		
			while (readCount < len){
				if (toClose) {
					return 0;
				}
				
				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epIn, data, readLength, 300);
				waitingForBulkTransfer = false;
				if(data[0] == (byte) 0xBF){
					if(readCount + readLength - 1<= response.length){
                        try {
                            System.arraycopy(data, 1, response, readCount, readLength - 1);
                        } catch (ArrayIndexOutOfBoundsException exp)
                        {
                            return 0;
                        }
						readCount += (readLength - 1);
					}else{
						return 0;
					}
				}else{
					if(len <= response.length){
                        try {
                            System.arraycopy(data, 1, response, readCount, len - readCount);
                        } catch (ArrayIndexOutOfBoundsException exp)
                        {
                            return 0;
                        }

						readCount = len;
					}else{
						return 0;
					}
				}
			}
		}
		else { // check for a messsage is present
			// V-series: after the two fixed patterns handled as in read, len is bytes 13 and 14,
			// big-endian, plus 16. Up to 63 fits one report; otherwise 63 bytes are taken per
			// report while more than 63 remain and a last read supplies the rest. Example: a
			// length field of 100 gives 116, copied as 63 then 53.
			if (res > 4 && data[0] == 0x01 && data[1] == 0x02 && data[2] == 0x02 && data[3] == 0x5b && data[4] == 0x2f) {
				IDTMSRData card = new IDTMSRData();
				card.result = 0xEEA5;
				_msg.usb_onReceiveMsgCardData(card);
				return 0;
			} else if (res > 4 && data[0] == 0x01 && data[1] == 0x02 && data[2] == 0x03 && data[3] == 0x4b && data[4] == 0x0e) {
				IDTMSRData card = new IDTMSRData();
				card.result = 0xEEA6;
				_msg.usb_onReceiveMsgCardData(card);
				return 0;
				
			}
			
			len = (data[13] & 0xFF) << 8
					| data[14] & 0xFF;
			len = len + 16;

			if(len > 63){
                try {
                    System.arraycopy(data, 1, response, readCount, 63);
                } catch (ArrayIndexOutOfBoundsException exp)
                {
                    return 0;
                }

				readCount = readCount + 63;
			}else{
                try {
                    System.arraycopy(data, 1, response, readCount, len);
                } catch (ArrayIndexOutOfBoundsException exp)
                {
                    return 0;
                }

				return len;
			}
			
			while((len - readCount) > 63){
				if (toClose) {
					return 0;
				}
				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epIn, data, readLength, 300);
				waitingForBulkTransfer = false;
				if(readCount + 63 <= response.length){
                    try {
                        System.arraycopy(data, 1, response, readCount, 63);
                    } catch (ArrayIndexOutOfBoundsException exp)
                    {
                        return 0;
                    }
					readCount += 63;
				}else{
					return 0;
				}
			}
			
			if (toClose) {
				return 0;
			}
			waitingForBulkTransfer = true;
			res = connection.bulkTransfer(epIn, data, readLength, 300);
			waitingForBulkTransfer = false;
			if(len <= response.length){
                try {
                    System.arraycopy(data, 1, response, readCount, len - readCount);
                } catch (ArrayIndexOutOfBoundsException exp)
                {
                    return 0;
                }
				return len;
			}else{
				return 0;
			}
		}
		
		return len;
	}

	public UsbDeviceConnection getConnection() {
		return connection;
	}

	public UsbEndpoint getEndpoint() {
		return epIn;
	}

	/**
	 * Retries connecting to the device until it succeeds.
	 */
	private class CheckDeviceThread extends Thread {
		/**
		 * Becomes true once initWithThread finds and opens the device; a false from its reentry
		 * guard counts as just another failed try.
		 */
		boolean res = false;
		public void run() {
			try {
				sleep(300);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			// After a 300 ms start delay, retries every 2 s until initWithThread succeeds. It
			// stops early if mManager becomes null or the receiver is unregistered.
			while (!res && mManager != null && registered) {
				res = initWithThread();
				try {
					sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * Shapes a SecureMag reply. A first byte other than 0x06 or 0x15 gives null; if byte 1 is not
	 * 0x02, the status byte alone is returned. Otherwise trailing zeros are cut, the frame end is
	 * the last 0x03 at i, and if the LRC of bytes 1 to i matches the byte after it, i + 2 bytes
	 * are returned; else the zero-trimmed bytes. Example: 06 02 AA BB 03 L 00 00 gives i = 4 and,
	 * if L matches, 6 bytes.
	 */
	private byte[] trimCommandResponse(byte[] data) {
		// outcome of last command is 0x06 / 0x15
		if (data[0] != 0x06 && data[0] != 0x15) {
			return null;
		}

		if (data.length > 1 && (data[0] == 0x06 || data[0] == 0x15)
				&& data[1] != 0x02) {
			byte[] f = new byte[] { data[0] };
			return f;
		}

		int i = data.length - 1;
		// trim trailing 0x00 bytes
		while ((i >= 0) && (data[i] == 0x00))
			i--;
		byte[] t = new byte[i + 1];
		System.arraycopy(data, 0, t, 0, i + 1);
		while ((i >= 0) && (data[i] != 0x03))
			i--;

		// Steps back over a doubled 0x03, so an end mark followed by an LRC that is itself 0x03 is
		// still found.
		if (data[i - 1] == 0x03)
			i--;
		if (((t[0] == 0x06) || (t[0] == 0x15)) && t[1] == 0x02 && i > 2) {
			byte[] s = new byte[i];
			System.arraycopy(t, 1, s, 0, i); // remove lead STX, trailing LRC
			// if at the end
			byte lrc = Common.getLRC(s);
			if (lrc == t[i + 1]) {
				s = new byte[i + 2];
				System.arraycopy(t, 0, s, 0, i + 2);
				return s;
			}
		}
		return t;
	}

	/**
	 * Compares the report now in cmdBuffer with the last one kept. The first call stores it and
	 * returns false; a differing report replaces the stored one and returns false; an identical
	 * one returns true, which CommandDataReceiver takes as the end of the reply.
	 */
	private boolean isDataRepeated() {
		boolean identical;
		if (previousCmdBuffer == null) {
			previousCmdBuffer = new byte[8];
			System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
			return false;
		}
		identical = true;
		for (int i = 0; i < 8; i++) {
			if (previousCmdBuffer[i] != cmdBuffer[i]) {
				identical = false;
				// copy array
				System.arraycopy(cmdBuffer, 0, previousCmdBuffer, 0, 8);
				break;
			}
		}
		if (identical) {
			return true;
		}
		return false;
	}

	/**
	 * HID GET_REPORT feature request (0xA1, 0x01, value 0x0300) that fills the 8-byte cmdBuffer
	 * and returns the byte count or a negative result.
	 */
	private int readCommandBuffer() {
		if (connection == null) {
			return 0;
		}

		return connection.controlTransfer(0xa1, 0x01, 0x0300, 0x00, cmdBuffer,
				8, 0);
	}

	/**
	 * @param buffer
	 * @return
	 * @throws Exception
	 */
	private int readBuffer(byte[] buffer) throws Exception {
		if (connection == null) {
			return 0;
		}
		return connection.bulkTransfer(epIn, buffer, buffer.length, 300);
	}

	/**
	 * Thread to collect a command response from SecureMag devices.
	 */
	private class CommandDataReceiver extends Thread {
		public void run() {
			while (dataCount < 80) {
				try {
					sleep(PAUSE_COMMAND_READ);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				int len = readCommandBuffer();
				UMLog.i(TAG, "Command response length received: " + len);
				if (len > 0) {
					if (isDataRepeated()) {
						byte[] data = trimCommandResponse(Common.getBytesFromHexString(cmdBufferRet));
						if (data == null) {
							UMLog.i(TAG, "Wrong command response received: " + cmdBufferRet);
							// Failure code 102 is reported on the repeated-report path; the
							// empty-read path below only logs.
							_msg.usb_onReceiveMsgFailureInfo(102);
							secureMagBuf = null;
							break;
						}
						UMLog.i(TAG, "Command response received: " + Common.getHexStringFromBytes(data));
						secureMagBuf = new byte[data.length];
						System.arraycopy(data, 0, secureMagBuf, 0, data.length);
						break;
					}
					cmdBufferRet = cmdBufferRet + Common.getHexStringFromBytes(cmdBuffer);
				} else if (cmdBufferRet.length() >= 16) {
					byte[] data = trimCommandResponse(Common.getBytesFromHexString(cmdBufferRet));
					if (data == null) {
						UMLog.i(TAG, "Wrong command response received: " + cmdBufferRet);
						secureMagBuf = null;
						break;
					}
					UMLog.i(TAG, "Command response received: " + Common.getHexStringFromBytes(data));
					secureMagBuf = new byte[data.length];
					System.arraycopy(data, 0, secureMagBuf, 0, data.length);
					break;
				}
				dataCount++;
			}

			// no complete response received
			if (dataCount >= 80) {
				dataCount = 0;
				secureMagBuf = new byte[1];
				secureMagBuf[0] = 0x00;
			}
			waitingForResult = false;
		}
	}

	/**
	 * Thread to check data received from device.
	 */
	private class SwipeDataReceiver extends Thread {
		private boolean swipeCancelled = false;

		public void run() {
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_SECUREMAG_KB) {

				// No timeout here: the loop ends only through close, and an exception is logged
				// and the loop continues.
				while (!swipeCancelled) {
					try {
						int len = 0;
						int swipeBufLen = 1024;

						swipeBuffer = new byte[swipeBufLen];
						len = readBuffer(swipeBuffer);

						if (len <= 0) {
							try {
								Thread.sleep(PAUSE_SWIPE_READ);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							continue;
						}

						byte[] data = parseCardData(swipeBuffer);

						if (data != null && data.length > 0) {
							// Framed data from 0x02 to 0x03 must pass checkLRCAndChecksum, else
							// failure code 103 is reported; data from 0x00 to 0x0D is passed on
							// without logging its bytes; anything else is logged and dropped.
							if (data[0] == 0x02 && data[data.length-1] == 0x03) {
								if (checkLRCAndChecksum(data)) {
									UMLog.i(TAG, "Card data received: " + Common.getHexStringFromBytes(data));
									_usbMsg.onDeviceMSRData(data);
								} else {
									UMLog.e(TAG, "Card data error: " + Common.getHexStringFromBytes(data));
									_msg.usb_onReceiveMsgFailureInfo(103);
									continue;
								}
							} else if (data[0] == 0x00 && data[data.length - 1] == 0x0D) {
								// clear text data
								UMLog.i(TAG, "Card data received: clean text cannot shown shown in Log");
								_usbMsg.onDeviceMSRData(data);
							} else {
								UMLog.i(TAG, "Filtered non-MSR data: " + Common.getHexStringFromBytes(data));
							}
						}

					} catch (Exception e) {
						// Just keep looping
						UMLog.e(TAG, "Exception caught: " + e.getMessage().toString());
						continue;
					}
				} // while
				waitingForResult = false;
				return;
			}
			
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA) {
				long startTime = System.currentTimeMillis();
				long endTime = startTime;
				while((endTime - startTime <= swipeTimeoutSec * 1000) && !swipeCancelled) {
					byte[] tranData = new byte[] { 0x02, 0x05, 0x00, 0x73, 0x46, 0x51, 0x01, 0x30, 0x55, 0x3B, 0x03 };

					// sendCommand refuses while waitingForResult is set, so the flag is cleared
					// just for this call and set again after it, keeping other commands out
					// between polls.
					waitingForResult = false;
					byte[] cardData = sendCommand(tranData, 1);
					if(cardData != null && cardData.length > 3) {
						// A 0x15 in byte 3 is an error reply: the result is bytes 4 and 5 when
						// byte 1 is 0x03, else 0xA. For example bytes 0x85 and 0x00 give 0x8500,
						// which keeps polling; any other code stops with that result. Other
						// replies are parsed as Augusta card data.
						if(cardData[3] == 0x15) {
							IDTMSRData card = new IDTMSRData();
							card.result = 0xA;
							if (cardData[1] == 0x03)
							{
								card.result = 0x100 * (cardData[4] & 0xff) + (cardData[5] & 0xFF);
							}
							UMLog.i(TAG, "got: Error Code " + card.result);
							
							if (card.result != 0x8500) {
								swipeCancelled = true;
								_msg.usb_onReceiveMsgCardData(card);
								break;
							}
						} else {
							swipeCancelled = true;
							IDTMSRData card = new IDTMSRData();
							Common.Response.parseCardDataAugusta(cardData, card);
							UMLog.i(TAG, "got: " + Common.getByteArrDesc(cardData));
							_msg.usb_onReceiveMsgCardData(card);
							break;
						}
					}
					waitingForResult = true;
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					endTime = System.currentTimeMillis();
				}
				waitingForResult = false;
				// check for timeout
				if (endTime - startTime > (swipeTimeoutSec * 1000)) {
					close();
					_msg.usb_onReceiveMsgSwipeTimeout();
				}
				// Reached on every exit of the Augusta loop, whether by data, error, close or
				// timeout.
				IDT_Device.isCommandRunning = false;
				IDT_Device.readyForCardSwipe = true;
				return;
			}
			
			// Each pass sleeps 100 ms, reads with readMSR's 300 ms timeout and, on nothing, sleeps
			// 100 ms more and counts one toward swipeTimeoutSec.
			while (((swipeCount < swipeTimeoutSec) && !swipeCancelled)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				int len = readMSR(swipeBuffer);
				if (len <= 0) {
					swipeCount++;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				swipeCancelled = true;
				IDTMSRData card = new IDTMSRData();
				byte[] bb = new byte[len];
				System.arraycopy(swipeBuffer, 0, bb, 0, len);
				
				// The parser is picked by where 0x02 sits and by the byte three places after it:
				// at index 0 with one of the listed values in byte 3, parseCardData; at index 1
				// with one in byte 4, parseCardDataUniPay; otherwise parseCardClearData.
				if (bb[0] == 0x02 && 
					(bb[3] == (byte)0x80 || bb[3] == (byte)0x81 || bb[3] == (byte)0x83 ||
					bb[3] == (byte)0x84 || bb[3] == (byte)0x85 || bb[3] == (byte)0x86 ||
					bb[3] == (byte)0xC0)) {
					Common.Response.parseCardData(bb, card, 0);
				} else if (bb[1] == 0x02 && 
						(bb[4] == (byte)0x80 || bb[4] == (byte)0x81 || bb[4] == (byte)0x83 ||
						bb[4] == (byte)0x84 || bb[4] == (byte)0x85 || bb[4] == (byte)0x86 ||
						bb[4] == (byte)0xC0)) {
					Common.Response.parseCardDataUniPay(bb, card);
				} else {
					Common.Response.parseCardClearData(bb, card);
				}
				
				UMLog.i(TAG, "got: " + Common.getByteArrDesc(swipeBuffer));
				_msg.usb_onReceiveMsgCardData(card);
				break;
			}
			
			// check for timeout
			if (swipeCount >= swipeTimeoutSec) {
				close();
				_msg.usb_onReceiveMsgSwipeTimeout();
			}
			// Cleared on every exit of the generic loop, including a swipe, so commands can be
			// sent again.
			waitingForResult = false;
			IDT_Device.isCommandRunning = false;
		}

		/**
		 * Only sets a flag: the loop sees it at its next check, so a read already in progress
		 * finishes first; disableSwipe therefore also joins the thread.
		 */
		public void close() {
			swipeCancelled = true;
		}

		/**
		 * Trims trailing zero bytes from the card data.
		 * 
		 * @param data
		 * @return
		 */
		private byte[] parseCardData(byte[] data) {

			// Cuts trailing zero bytes. A buffer whose only nonzero byte is the first gives null,
			// and an all-zero buffer gives an empty array; the caller skips both.
			int i = data.length - 1;
			while ((i >= 0) && (data[i] == 0x00)) {
				i--;
			}
			
			if (i == 0) {
				return null;
			}
			
			byte[] t = new byte[i + 1];
			System.arraycopy(data, 0, t, 0, i + 1);
			return t;
		}
		
		/**
		 * The third-to-last byte must equal the XOR, and the second-to-last the 8-bit sum, of the
		 * bytes from index 3 up to those final three. Example: for 02 x x A B C L S 03, L must be
		 * A^B^C and S must be A+B+C modulo 256.
		 */
		private boolean checkLRCAndChecksum(byte[] cardData){
			boolean isLRCRight=false;
			if(cardData[cardData.length-3]==calculateLRC(cardData)&&cardData[cardData.length-2]==calculateCheckSum(cardData)){
				isLRCRight=true;
			}
			return isLRCRight;
		}
		
		private byte calculateLRC(byte[] cardData){
			byte LRC=0;
			for(int i=3;i<cardData.length-3;i++)
			{
				LRC^=(cardData[i]);
			}

			LRC = (byte) (0xFF & LRC);
			return LRC;
		}

		private byte calculateCheckSum(byte[] cardData){
			byte checkSum=0;
			for(int i=3;i<cardData.length-3;i++)
			{
				checkSum+=(cardData[i]);
			}
			checkSum = (byte) (0xFF & checkSum);
			return checkSum;
		}
	}
	
	/**
	 * Passes a display event (a V2 frame with command 0x61 and status 0xFF: screen and object ids,
	 * their names, each ending in a zero, then a long-press flag) to the LCD listener, as the BLE
	 * controller does. Returns false, passing nothing, for any other frame.
	 */
	private boolean lcdEvent(byte[] data, int len) {
		if (len <= 20 || data[10] != 0x61 || data[11] != (byte) 0xFF) {
			return false;
		}
		// dataLen is bytes 12 and 13, big-endian; ids are big-endian pairs at 14 and 16; each name
		// runs to a zero byte or to len. The flag index is 18 + screen name + 1 + object name + 1,
		// hence 20 plus both lengths: names AB and C put it at 23. It is read only when dataLen
		// leaves room after the ids and both names with their zeros.
		int dataLen = ((data[12] & 0xFF) << 8) | (data[13] & 0xFF);
		IDTLCDData lcdData = new IDTLCDData();
		lcdData.screenID = ((data[14] & 0xFF) << 8) | (data[15] & 0xFF);
		lcdData.objectID = ((data[16] & 0xFF) << 8) | (data[17] & 0xFF);
		int i;
		for (i = 18; i < len && data[i] != 0; i++) {
		}
		lcdData.screenName = new String(data, 18, i - 18);
		int j = i + 1;
		for (i = j; i < len && data[i] != 0; i++) {
		}
		lcdData.objectName = new String(data, j, i - j);
		if (dataLen > 4 + lcdData.screenName.length() + 1 + lcdData.objectName.length() + 1) {
			lcdData.longPressed = data[20 + lcdData.screenName.length() + lcdData.objectName.length()];
		}
		_msg.usb_onReceiveMsgLcdData(lcdData);
		return true;
	}

	/**
	 * Background listener that polls until isRunning is cleared. Each pass picks one path by
	 * device type and IDT_Device mode flags, and sleeps 30 ms while IDT_Device.isCommandRunning is
	 * set.
	 */
	private class listenForDataOnThread extends Thread {
		public boolean isRunning = true;

		public void run() {			
			byte[] tmp = new byte[4096];
			while (isRunning) {
				// MiniSmart II: with notifications on and no command running, one _readMessage
				// result minus 3 leading and 3 trailing bytes goes to
				// usb_onReceiveMsgGetICCNotifyInfo; isCheckingNotification is set for the
				// duration.
				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II) {				
					if (!IDT_Device.isNotificationOn || IDT_Device.isCommandRunning) {
						try {
							Thread.sleep(30);
							} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					
					IDT_Device.isCheckingNotification = true;
					
					int len = _readMessage(tmp);
					if (len > 0){
						byte [] temp = new byte[len - 6];
						System.arraycopy(tmp, 3, temp, 0, len - 6);
						UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(temp));
						_msg.usb_onReceiveMsgGetICCNotifyInfo(temp);
					}
					
					try {
						Thread.sleep(30);
						} catch (InterruptedException e) {
						e.printStackTrace();
					}		
					IDT_Device.isCheckingNotification = false;
					continue;
				}

				if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) {
					// NEO2 listens when auto poll is on or the reader is a VP6300, and no command
					// or boot-loader mode is active. Other types need both burst mode and auto
					// poll.
					if ((!IDT_Device.isAutoPollOn && !IDT_Device.isVP6300) || IDT_Device.isCommandRunning || Common.getBootLoaderMode()) {
						try {
							Thread.sleep(30);
							} catch (InterruptedException e) {
							e.printStackTrace();
						}		
						continue;
					}
				} else if (!IDT_Device.isBurstModeOn || !IDT_Device.isAutoPollOn || IDT_Device.isCommandRunning || Common.getBootLoaderMode()) {
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// For the listed types, about once a second (30 ms plus 950 ms) this reports
					// 0xEEA4, or for VP3300 types with isMonitorCtlsData set, sends a fixed
					// command and reports the card data it returns.
					if (!IDT_Device.isBurstModeOn && IDT_Device.isAutoPollOn) {
						// Burst mode off, auto poll on
						if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
						    Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
						    Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
						    Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB||
						    Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB||
						    Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {
							try {
								Thread.sleep(950);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (!IDT_Device.isCommandRunning) {
								if (Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_AJ_USB && Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_USB && Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP3300_BT_USB) {
									IDTMSRData card = new IDTMSRData();
									card.result = 0xEEA4;
									_msg.usb_onReceiveMsgCardData(card);
								} else {
									if(IDT_Device.isMonitorCtlsData) {
										IDTMSRData card = new IDTMSRData();
										byte[] commandPollVicKBShort = Common.getByteArray("105669564F7465636832000340000096E2");
										byte[] respDataPollVicKBShort = sendCommand(commandPollVicKBShort, 1);
										int emvLen = 0;
										// emvLen is bytes 12 and 13, big-endian; 7 or fewer, or no
										// usable reply, reports 0xEEA4 instead of parsing.
										if (respDataPollVicKBShort != null && respDataPollVicKBShort.length >13)
											emvLen = (respDataPollVicKBShort[12] & 0xFF) * 256 + (respDataPollVicKBShort[13] & 0xFF);
										if (emvLen <= 7) {
											card.result = 0xEEA4;
											_msg.usb_onReceiveMsgCardData(card);
										} else {
											Common.parseCardData3in1(respDataPollVicKBShort, card);
											UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(respDataPollVicKBShort));
											_msg.usb_onReceiveMsgCardData(card);
										}
									} else {
										IDTMSRData card = new IDTMSRData();
										card.result = 0xEEA4;
										_msg.usb_onReceiveMsgCardData(card);
									}
								}
							}
						}
					}	
					continue;
				}
				
				IDT_Device.isCheckingNotification = true;
					
				try {
					Thread.sleep(30);
					} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// isThreadReading marks this read so that read_KioskIII on a VP6300 gives up once
				// a command starts.
				IDT_Device.isThreadReading = true;
				int intLength = read_KioskIII(tmp);
				IDT_Device.isThreadReading = false;
				
				// A display event goes to the LCD listener, not to the card data path.
				if (intLength > 0 && !lcdEvent(tmp, intLength)) {
					// NEO2 frames with 0x61 0x01 at bytes 10 and 11 are skipped; VP3300_USB frames
					// with 0x02 0xA0 or 0xEE 0xF0 there become results 0xEEA0 and 0xEEF0. Anything
					// else goes through Common.processCTLSData.
					if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) {
						if (intLength > 12 && tmp[10] == 0x61 && tmp[11] == 0x01) {
							// skip this message
								try {
									Thread.sleep(30);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								continue;
						}
					}
					else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB) {
						
						if (intLength > 12 && tmp[10] == 0x02 && tmp[11] == (byte)0xA0) {
							IDTMSRData card = new IDTMSRData();
							card.result = 0xEEA0;
							_msg.usb_onReceiveMsgCardData(card);
							try {
								Thread.sleep(30);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							continue;
						} else if (intLength > 12 && tmp[10] == (byte)0xEE && tmp[11] == (byte)0xF0) {
							IDTMSRData card = new IDTMSRData();
							card.result = 0xEEF0;
							_msg.usb_onReceiveMsgCardData(card);
							try {
								Thread.sleep(30);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							continue;
						}
					}
					
					byte[] temp = new byte[intLength];
					System.arraycopy(tmp, 0, temp, 0, intLength);
					IDTMSRData card = new IDTMSRData();
					Common.processCTLSData(temp, card);
					UMLog.i("listenForDataOnThread", "got: " + Common.getByteArrDesc(temp));
					_msg.usb_onReceiveMsgCardData(card);
				}

				try {
					Thread.sleep(30);
					} catch (InterruptedException e) {
					e.printStackTrace();
				}		
				IDT_Device.isCheckingNotification = false;
			}
			// listenThread is cleared only if it still points at this thread, so a replacement
			// started by enableListen is kept.
			if (listenThread == this) {
				listenThread = null;
			}
		}

	}

	/**
	 * Reads message (response / card data) from device
	 * 
	 * @param response
	 * @return
	 */
	public int readMSR(byte[] response) {
		// Single 300 ms read of up to 4096 bytes into a fresh temp. A short message (first byte
		// below 64) is copied from index 1; a first byte of 191 starts a walk over 64-byte reports
		// where 191 adds 63 bytes, a value from 1 to 63 ends with that many, and 0 ends at once.
		// Example: reports headed 191 then 10 give 73 bytes.
		if (IDT_Device.getUSBBypass())
			return IDT_Device.rVD(response);
		
		if (connection == null) {
			return 0;
		}

		int len = 0, length = 0, off = 0;
		temp = new byte[4096];
		int res = 0;
		if (toClose) {
			return 0;
		}
		waitingForBulkTransfer = true;
		res = connection.bulkTransfer(epIn, temp, temp.length, 300);
		waitingForBulkTransfer = false;
		
		if(res > 0){
			if (temp[1] == 0x02) {
				length = temp[0] & 0xFF;
				len = (temp[2] & 0xFF) + (temp[3] & 0xFF) * 256;
				// 0x02 at index 1 with a first byte equal to len + 6 and below 64 is a complete
				// framed message.
				if (length == len + 6 && length < 64) { // length is smaller than package length
					for (int i = 0; i < length + 1; i++) {
						response[i] = temp[i + 1];
					}
					return length;
				}
			}
			length = temp[0] & 0xFF;
			len = (temp[3] & 0xFF) + (temp[4] & 0xFF) * 256;
			if (length < 64) {
				for (int i = 0; i < length + 1; i++) {
					response[i] = temp[i + 1];
				}
				return length;
			}
			if (length == 191) {
				len = 0;
				off = 0; // read the rest;
				for(int i = 0; (i + off < temp.length); i++){
					if(((i+off) % 64) == 0){
						length = temp[i + off] & 0xFF;
						if (length == 191) {
							len += 63;
						} else if (length < 64 && length > 0) { // last packet
							len += length;
							off++;
							for (int k = 0; k < length; k++) {
								response[i + k] = temp[i + off + k];
							}
							return len;
						} else if (length == 0) {
							return len;
						}
						off++;
					}
					response[i] = temp[i+off];
				}
				return len;
			}
		}
		return 0;
	}

	/**
	 * Close the connection
	 */
	@SuppressWarnings("deprecation")
	public boolean close() {
		// Sets toClose, waits in 50 ms steps until no bulk transfer is marked running, then
		// releases the interface with up to three tries 500 ms apart. If all fail it returns false
		// with the connection still open; otherwise the connection is closed and dropped. toClose
		// stays set either way until findUsbHidDevice succeeds.
		if (IDT_Device.getUSBBypass())
			return true;
		
		toClose = true;
		boolean res = false;
		do {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (waitingForBulkTransfer);
		if (epIn != null) {
			epIn = null;
		}
		int count = 0;
		if (connection != null) {
			while (count < 3) {
				res = connection.releaseInterface(usbInterface);
				if (res) {
					break;
				} else {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					count++;
				}
			}

			if (count >= 3) {
				return false;
			}
			connection.close();
			usbInterface = null;
			connection = null;
		}
		res = true;
		System.gc();
		return res;
	}

	/**
	 * Called when a device lacks permission or the user refuses it; init and initWithThread pass
	 * one that asks through permissionRequester, mPermissionReceiver one that only logs.
	 */
	private interface IPermissionListener {
		void onPermissionDenied(UsbDevice d);
	}

	/**
	 * Implemented by PermissionRequester, the type behind permissionRequester.
	 */
	interface DeviceCallback {
		void requestDevicePermission(UsbDevice device);
	}

	private IPermissionListener mListener = null;
	private IntentFilter mUsbFilter = null;
	/**
	 * Its listener only logs a denial, so a refused request is not asked again from here.
	 */
	private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(
			new IPermissionListener() {
				@Override
				public void onPermissionDenied(UsbDevice d) {
					UMLog.i(TAG, "Permission denied on " + d.getDeviceId());
				}
			});

	private class PermissionReceiver extends BroadcastReceiver {
		private final IPermissionListener mPermissionListener;

		public PermissionReceiver(IPermissionListener permissionListener) {
			mPermissionListener = permissionListener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_USB_PERMISSION)) {
				synchronized (this) {
					UMLog.i(TAG, "ACTION_USB_PERMISSION received, asking permission to user");
					UsbDevice dev = (UsbDevice) intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if(! IDT_Device.getUSBBypass()) {
							UMLog.i(TAG, "User granted permission");
							_usbMsg.onDeviceAttached();
						}
					} else {
						UMLog.i(TAG, "User denied permission");
						mPermissionListener.onPermissionDenied(dev);
					}
				}
			}
		}
	}

	/*
	 * Broadcast Receiver
	 * 
	 * Get broadcast messages for device being disconnected
	 */
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		// Reports a detach of the device with this VID and PID, and only when both callbacks
		// exist; the connection itself is not closed here.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Check if device was removed
			if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				UsbDevice device = (UsbDevice) intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device != null) {
					if (device.getVendorId() == VID
							&& device.getProductId() == PID) {
						UMLog.i(TAG, "USB device detached: " + device.getVendorId());

						if (_usbMsg != null && _msg != null)
							_usbMsg.onDeviceDetached();
					}
				}

			}
		}
	};
	
	/**
	 * Sends the first length bytes of data and returns the last transfer result, or the byte count
	 * in bypass mode, where the nine listed types drop data[0]. VP8800 goes to write_VP8800; 64
	 * bytes or more are split into chained reports; shorter data goes as one padded 64-byte report
	 * retried up to 10 times, or for other types as length + 1 bytes in one try.
	 */
	public int write(byte[] data, int length) {
		if (IDT_Device.getUSBBypass())
		{
			// For these device types the leading byte is stripped before
			// passing the data to the bypass listener.
			
			byte [] byPatchedArr = null;
			
			if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
				byPatchedArr = new byte [length - 1];
				System.arraycopy(data, 1, byPatchedArr, 0, byPatchedArr.length);
			} else {
				byPatchedArr = new byte [length];
				System.arraycopy(data, 0, byPatchedArr, 0, byPatchedArr.length);
			}
			
			m_recListener.usbBypassData(byPatchedArr);
			return byPatchedArr.length;
		}
		
		
		int res = 0;
		if (length <= 0)
			return 0;
		
		if (connection == null)
			return 0;

		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {
			return write_VP8800(data, length);
		}
		// Each 64-byte report starts with a header: 0xBF when more than 64 bytes remain, length %
		// 63 when fewer, 0x3F when exactly 64. Example: length 100 needs 99 / 63 + 1 = 2 headers,
		// so rmp is 102; report 0 is 0xBF and 63 data bytes, report 1 is 37 (100 % 63) and the
		// last 37 bytes, zero-padded to 64. Each report is sent once.
		if (length >= 64) { // longer than 0x3f
			int intTempLength = length-1 ;
			int rmp = length;

			int packageLength = intTempLength / 0x3f + 1;
			rmp += packageLength;

			byte[] tem = new byte[rmp];
			int os = 0;
			for (int i = 0; i < rmp; i++) {
				if ((i % 64) == 0) {
					os++;

					if(((rmp-i) > 64)){
						tem[i] = (byte) 0xBF; //191
					}else if((rmp-i) < 64){
						tem[i] = (byte) (length % 63);
					}else{
						tem[i] = (byte) 0x3F; // 63
					}
				} else
					tem[i] = data[i - os];
			}
			int packetNum = 0;

			while (packetNum * 64 < rmp) {
				byte[] temp = new byte[64];
				if ((packetNum + 1) * 0x40 > rmp) {
					System.arraycopy(tem, 0x40 * packetNum, temp, 0, rmp
							- packetNum * 64);
				} else {
					System.arraycopy(tem, 0x40 * packetNum, temp, 0, 0x40);
				}

				if (toClose) {
					return 0;
				}

				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
				waitingForBulkTransfer = false;
				UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
				packetNum++;
			}
		} else {
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_VENDI ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_BT_USB||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP2000 ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
					) {
				byte[] temp = new byte[64];
				// Byte 0 carries the length and the rest is zero-padded; transfers repeat until
				// one reports a positive count or 10 tries pass.
				temp[0] = (byte) length;
				System.arraycopy(data, 0, temp, 1, length);
				
				for (int i = length + 1; i < 64; i++)
					temp[i] = 0;
				
				int tries;
				for (tries = 0; (res <= 0) && (tries < 10); tries++) { // try upto 10 times.
					if (toClose) {
						return 0;
					}
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
					waitingForBulkTransfer = false;
					UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
				}
			} else {
				byte[] temp = new byte[length + 1];
				temp[0] = (byte) length;

				System.arraycopy(data, 0, temp, 1, length);

				if (toClose) {
					return 0;
				}
				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
				waitingForBulkTransfer = false;
				UMLog.i("**USB bulkTransfer 3**", "write res=" + res);
			}
		}
		UMLog.i("**USB SEND**", "write res=" + res);
		return res;
	}
	
	/**
	 * Variant of write used by sendCommandFw for seven V-series types. Bypass handling and the
	 * VP8800 hand-off match write; the framings differ for long data and, for V-series types, a
	 * short report starts with 0x01 instead of the length.
	 */
	public int write_fw(byte[] data, int length) {
		if (IDT_Device.getUSBBypass())
		{
			// For these device types the leading byte is stripped before
			// passing the data to the bypass listener.
			
			byte [] byPatchedArr = null;
			
			if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
				byPatchedArr = new byte [length - 1];
				System.arraycopy(data, 1, byPatchedArr, 0, byPatchedArr.length);
			} else {
				byPatchedArr = new byte [length];
				System.arraycopy(data, 0, byPatchedArr, 0, byPatchedArr.length);
			}
			
			m_recListener.usbBypassData(byPatchedArr);
			return byPatchedArr.length;
		}
		
		int res = 0;
		if (length <= 0)
			return 0;
		
		if (connection == null)
			return 0;
		
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {
			return write_VP8800(data, length);
		}
		if (length >= 64) { // longer than 0x3f
			
			// Except for VP2000 and NEO2, long data uses write's 0xBF header chain; then, while
			// the last result is not positive, the first 64 bytes of tem are sent again, with
			// packetNum counting on up to 10.
			if ((Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP2000) &&
					(Common.getDeviceType() != DEVICE_TYPE.DEVICE_NEO2_USB) &&
					(Common.getDeviceType() != DEVICE_TYPE.DEVICE_VP8800)) {
				int intTempLength = length-1 ;
				int rmp = length;
				
				int packageLength = intTempLength / 0x3f + 1;
				rmp += packageLength;
				
				byte[] tem = new byte[rmp];
				int os = 0;
				for (int i = 0; i < rmp; i++) {
					if ((i % 64) == 0) {
						os++;
						
						if(((rmp-i) > 64)){
							tem[i] = (byte) 0xBF; //191
						}else if((rmp-i) < 64){
							tem[i] = (byte) (length % 63);
						}else{
							tem[i] = (byte) 0x3F; // 63
						}
					} else
						tem[i] = data[i - os];
				}
				int packetNum = 0;
				
				while (packetNum * 64 < rmp) {
					byte[] temp = new byte[64];
					if ((packetNum + 1) * 0x40 > rmp) {
						System.arraycopy(tem, 0x40 * packetNum, temp, 0, rmp
								- packetNum * 64);
					} else {
						System.arraycopy(tem, 0x40 * packetNum, temp, 0, 0x40);
					}
					
					if (toClose) {
						return 0;
					}
					
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
					waitingForBulkTransfer = false;
					UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
					packetNum++;
				}
				
				while (res <= 0 && packetNum < 10) {
					packetNum++;
					res = connection.bulkTransfer(epOut, tem, 64, 2300);
					UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
				}
				return res;
		
			} else {

				// VP2000 and NEO2: data[0] is left out and the other length - 1 bytes are split
				// into 63-byte pieces headed 0x02 for the first report, 0x03 for middle ones and
				// 0x04 for the last. Example: length 100 leaves 99 bytes, packetLenth 2 + 99 = 101
				// and two reports: 0x02 with 63 bytes, 0x04 with 36.
				int packetLenth = (length-1) / 0x3f + 1 + (length-1);
				byte[] tem = new byte[packetLenth];
						
				int packetNum = packetLenth / 0x40 + 1; 
				
				for(int i = 0; i < packetNum; i++){
					if(i == (packetNum - 1)){//last packet
						tem[i * 64] = (byte) 0x04;
						System.arraycopy(data, 1 + 0x3f*i, tem, i * 64 + 1,	
								(length - 1) - 0x3f*i);
					}else if(i == 0){//first packet
						tem[0] = (byte) 0x02;
						System.arraycopy(data, 1, tem, 0 + 1,	
								0x3f);
					}else{
						tem[i * 64] = (byte) 0x03;
						System.arraycopy(data, 0x3f*i + 1, tem, i * 64 + 1,	
								0x3f);
					}
				}
						
				packetNum = 0;
				while (packetNum * 64 < packetLenth) {
					byte[] temp = new byte[64];
					if ((packetNum + 1) * 0x40 > packetLenth) {
						System.arraycopy(tem, 0x40 * packetNum, temp, 0, packetLenth
								- packetNum * 64);
					} else {
						System.arraycopy(tem, 0x40 * packetNum, temp, 0, 0x40);
					}
					
					if (toClose) {
						return 0;
					}
					
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
					waitingForBulkTransfer = false;
					UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
					packetNum++;
				}
				
				return res;
				}
			
		} else {
			// Short data: V-series types send one 64-byte report headed 0x01, MiniSmart II and
			// Augusta one headed by the length, both retried up to 10 times; other types send
			// length + 1 bytes once.
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP3300_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
					Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_VP8800) {
				byte[] temp = new byte[64];
				temp[0] = (byte) 0x01;
				System.arraycopy(data, 0, temp, 1, length);
				
				for (int i = length + 1; i < 64; i++)
					temp[i] = 0;
				
				int tries;
				for (tries = 0; (res <= 0) && (tries < 10); tries++) { // try upto 10 times.
					if (toClose) {
						return 0;
					}
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
					waitingForBulkTransfer = false;
					UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
				}
				return res;
			}else if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA ||
					Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II) {
				byte[] temp = new byte[64];
				temp[0] = (byte) length;
				System.arraycopy(data, 0, temp, 1, length);
				
				for (int i = length + 1; i < 64; i++)
					temp[i] = 0;
				
				int tries;
				for (tries = 0; (res <= 0) && (tries < 10); tries++) { // try upto 10 times.
					if (toClose) {
						return 0;
					}
					waitingForBulkTransfer = true;
					res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
					waitingForBulkTransfer = false;
					UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
				}
				return res;
			}else {
				byte[] temp = new byte[length + 1];
				temp[0] = (byte) length;
				System.arraycopy(data, 0, temp, 1, length);

				if (toClose) {
					return 0;
				}
				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
				waitingForBulkTransfer = false;
				UMLog.i("**USB bulkTransfer 3**", "write res=" + res);
				return res;
			}
		}	
	}
	
	/**
	 * Data over 63 bytes is cut into 63-byte pieces of the whole array, data[0] included, headed
	 * 0x02, 0x03 and 0x04 and sent once each; zeroing bytes 1 to 63 pads the last piece. Example:
	 * 130 bytes make three reports of 63, 63 and 4. Up to 63 bytes go as one report headed 1,
	 * retried up to 10 times until a positive result.
	 */
	public int write_VP8800(byte[] data, int length) {
		int res = 0;
		byte[] temp = new byte[64];
		if (length > 63) { // longer than 0x3f
			int packet = length / 63;
			int offSet = 0;
			if (length % 63 != 0) {
				packet ++;
			}

			for (int i=0; i<packet; i++) {
				for (int j=1; j<64; j ++) {
					temp[j] = 0;
				}
				if (i == 0) {
					temp[0] = (byte)0x02;
				} else if (i == (packet -1)) {
					temp[0] = (byte)0x04;
				} else {
					temp[0] = (byte)0x03;
				}
				System.arraycopy(data, offSet, temp, 1, ((length - offSet) > 63) ? 63 : (length - offSet));
				offSet += 63;
				if (toClose) {
					return 0;
				}
				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
				waitingForBulkTransfer = false;
				UMLog.i("**USB bulkTransfer 1**", "write res=" + res);
			}
		} else {
			temp[0] = 1;
			System.arraycopy(data, 0, temp, 1, length);
			
			for (int i = length + 1; i < 64; i++)
				temp[i] = 0;
			
			int tries;
			for (tries = 0; (res <= 0) && (tries < 10); tries++) { // try upto 10 times.
				if (toClose) {
					return 0;
				}
				waitingForBulkTransfer = true;
				res = connection.bulkTransfer(epOut, temp, temp.length, 2300);
				waitingForBulkTransfer = false;
				UMLog.i("**USB bulkTransfer 2**", "write res=" + res);
			}
		}
		UMLog.i("**USB SEND**", "write res=" + res);
		return res;
	}
}
