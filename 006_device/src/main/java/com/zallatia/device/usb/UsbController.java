/*
 * Drives a USB HID card reader through Android's USB host API: it finds the device by vendor and
 * product id, asks for permission, opens interface 0 and picks its interrupt endpoints. Outgoing
 * commands are split into 64-byte packets with a leading length byte, and incoming packets are
 * joined back by per-reader parsing chosen from Common.getDeviceType(). registerReceiver must run
 * before init or startCheckingConnection, because it creates the permission PendingIntent used
 * when access is missing. Card swipes are polled on a background thread that shares the
 * waitingForResult flag, swipeBuffer and temp with the synchronous command methods, and results go
 * out through the IDTechUsbHidMsg and UsbControllerMsg callbacks.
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

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class UsbController 
{
	private final static String TAG = "SDK::USB Controller";
	private final int VID;
	private final int PID;
	private static final String ACTION_USB_PERMISSION = "com.zallatia.usbhid.USB_PERMISSION";
	private UsbManager mManager = null;
	private PendingIntent pi;
	private UsbDevice usbDevice = null;
	private UsbInterface usbInterface = null;
	private UsbDeviceConnection connection = null;
	private UsbEndpoint epIn = null;
	private UsbEndpoint epOut = null;
	
	private Context ctx = null;
	private IDTechUsbHidMsg _msg = null;
	private UsbControllerMsg _usbMsg = null;

	private IPermissionListener mlistener = null;
	private IntentFilter mUsbFilter  = null;
	private CheckDeviceThread checkThread;
	private boolean waitingForResult = false;
	private int swipeTimeoutSec;
	private int swipeCount = 0;
	private SwipeDataReceiver  swipeThread;
	/**
	 * Shared 1024-byte buffer, filled by readMSR from both enableRead and the swipe thread, so
	 * only one of them should poll at a time.
	 */
	private byte[] swipeBuffer;
	/**
	 * Scratch buffer for raw transfers; read clears it in place, while readMSR and readBuffer
	 * replace it with a new 1024-byte array.
	 */
	private byte[] temp;

	public UsbController(Context c, IDTechUsbHidMsg m, UsbControllerMsg usbMsg, int vid, int pid)
	{
		ctx = c;
		VID = vid;
		PID = pid;
		_msg = m;
		_usbMsg = usbMsg;
		swipeBuffer = new byte[1024];
		temp = new byte[1024];
		swipeTimeoutSec = 200;
		mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
	}
	/**
	 * The listener requests permission through pi, so a device without permission makes this
	 * return false until the user answers and the permission receiver reports onDeviceAttached.
	 */
	public boolean init() {
		mlistener = new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				UMLog.i(TAG,"Asking a permission for accessing USB-HID device");
				mManager.requestPermission(d, pi);
			}
		};
		
		if ( findUsbHidDevice(mlistener) ) {
			UMLog.i(TAG,"USB-HID device is found."); 
			return true;
		} else {
			UMLog.i(TAG,"USB-HID device is not found.");
			_usbMsg.onDeviceNotFound();
			return false;
		}
	}
	/**
	 * Same search as init but without the onDeviceNotFound callback, so the polling thread can
	 * retry quietly.
	 */
	public boolean initWithThread()
	{
		mlistener = new IPermissionListener() {
			@Override
			public void onPermissionDenied(UsbDevice d) {
				UMLog.i(TAG,"Asking a permission for accessing USB-HID device");
				mManager.requestPermission(d, pi);
			}
		};
		
		if ( findUsbHidDevice(mlistener) ) {
			UMLog.i(TAG,"USB-HID device is found.");
			return true;
		}
		
		return false;
	}
	/**
	 * Each call starts a new polling thread; the thread ends once a device is opened or mManager
	 * becomes null.
	 */
	public void startCheckingConnection()
	{
		UMLog.i(TAG,"SDK starts monitoring if reader is connected.");
		checkThread = new CheckDeviceThread();
		checkThread.start();
	}
	private boolean registered = false;
	public boolean isRegistered()
	{
		return registered;
	}
	public void registerReceiver()
	{
		UMLog.i(TAG,"Register a Broadcast receiver to get UsbManager.ACTION_USB_DEVICE_DETACHED.");
		// The filter is built only once and kept until unregisterReceiver clears it.
		if (mUsbFilter == null) {
			mUsbFilter = new IntentFilter();
			mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		}
		ctx.registerReceiver(mUsbReceiver, mUsbFilter);
		// The permission request broadcast carries ACTION_USB_PERMISSION, which
		// mPermissionReceiver below is registered to catch.
		pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION), 0);

		ctx.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
		registered = true;
	}
	public void unregisterReceiver()
	{
		UMLog.i(TAG,"A Broadcast receiver unregistered.");
		ctx.unregisterReceiver(mUsbReceiver);
		ctx.unregisterReceiver(mPermissionReceiver);
		// Unregistering also releases the interface and closes the connection, so a later init is
		// needed to talk to the reader again.
		close();
		mUsbFilter = null;
		registered = false;
	}
	public boolean enableSwipe()
	{
		if (connection == null)
			return false;		
		// A swipe already in progress blocks a second one; disableSwipe or the thread ending
		// clears the flag.
		if (waitingForResult) {
			return false;
		}
		
		UMLog.i(TAG,"SDK starts polling card data from reader.");
		if(swipeThread != null) {
			// Only flags the old thread to stop; it may still finish its current read before
			// exiting.
			swipeThread.close();
		}
		swipeThread = new SwipeDataReceiver();
		waitingForResult = true;
		swipeCount = 0;
		swipeThread.start();
		return true;
	}
	public boolean enableRead(int timeout, ResDataStruct respData) {
		if (connection == null)
			return false;
		
		long startTime = System.currentTimeMillis();
		UMLog.i(TAG, "SDK starts polling data from reader.");
		// A failure response is set up front, so respData holds it whenever no valid message is
		// read.
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II){
			byte[] resData_temp = {0x15, (byte) 0x81, 00};
			respData.resData = resData_temp;
		}else {
			byte[] resData_temp = {0x00, 0x0D, 0x00};
			respData.resData = resData_temp;
		}
		while(true){
			// The deadline is timeout plus 10 seconds, e.g. a timeout of 5 polls for up to 15 s.
			// When it passes, the loop breaks and the method still returns true with the preset
			// response.
			if ((System.currentTimeMillis() - startTime) < (timeout + 10)*1000){
				int length = readMSR(swipeBuffer);
				if (length > 0) {
					// Only a message whose byte 3 is 6 counts as success; its leading byte is
					// dropped, so length 20 gives 19 bytes.
					if(swipeBuffer[3] == 6){
						respData.resData = new byte[length - 1];
						System.arraycopy(swipeBuffer, 1, respData.resData, 0, length - 1);
						UMLog.i(TAG,"got: " + Common.getByteArrDesc(swipeBuffer));
					}else {
						return false;
					}
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// a zero timeout keeps polling without limit
					if (timeout == 0) {
						startTime = System.currentTimeMillis();
					}
				}
			}else{
				break;
			}
		}
		return true;
	}

	/**
	 * startTime comes from the caller, so time spent before this call counts against the timeout.
	 */
	public boolean readMessage(int timeout, long startTime,ResDataStruct respData)
	{
		if (connection == null)
			return false;
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
			byte[] resData_temp = {0x00};
			respData.resData = resData_temp;
		}else {
			byte[] resData_temp = {0x15, (byte) 0x81, 00};
			respData.resData = resData_temp;
		}
		byte[] buff = new byte[1024];
		int res = 0;
		long endTime = System.currentTimeMillis();
		// Polls _readMessage every 100 ms; each bulk transfer can block for up to 300 ms more.
		while ((endTime - startTime) <= (timeout)*1000) 
		{
			res = this._readMessage(buff);
			if (res > 0)
			{
				break;
				
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			endTime = System.currentTimeMillis();
		}
		if ((endTime - startTime) > (timeout)*1000)
		{
			return false;
		} else if (res > 0) {
			respData.resData = null;
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
				respData.resData = new byte[res];
				System.arraycopy(buff, 0, respData.resData, 0, res);
				UMLog.i("**getResponse**",Common.base16Encode(respData.resData));
			}else {
				// Non-UniPay replies lose three leading and three trailing bytes, e.g. res 20
				// gives the 14 bytes at buff[3..16]. The full frame is logged.
				respData.resData = new byte[res-6];
				byte[] fullNGA = new byte[res];
				System.arraycopy(buff, 3, respData.resData, 0, res-6);
				System.arraycopy(buff, 0, fullNGA, 0, res);
				UMLog.i("**getResponse**",Common.base16Encode(fullNGA));
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears the flag right away, even though the thread stops only at its next loop check.
	 */
	public void disableSwipe()
	{
		UMLog.i(TAG,"SDK stops polling card data from reader.");
		if(swipeThread != null)
			swipeThread.close();
		waitingForResult = false;
	}
	public boolean isSwipeEnabled()
	{
		return waitingForResult;
	}
	/**
	 * The value is compared with the swipe thread's loop counter, not with elapsed time, and
	 * applies to threads started afterwards.
	 */
	public void setTimeoutOfSwipeCard(int sec) {
		UMLog.i(TAG,"Timeout for card swipe changed to "+sec+" seconds.");
		swipeTimeoutSec = sec;
	}

	/**
	 * respData.resData stays null unless a transfer of more than 7 bytes with the expected bytes
	 * at offsets 1 and 4 and a late enough end byte arrives.
	 */
	public void readBuffer(ResDataStruct respData)
	{
		int i=0, j=0;
		int len = 0;
		int dataLen = 0;
		int res = 0;
		respData.resData = null;
		if (connection == null)
			return;
		temp = new byte[1024];
		res = connection.bulkTransfer(epIn, temp, 1024, 300);
		if (res > 7)
		{
			if (temp[1] == 0x02 && temp[4] == 0x06) {
				// find the last ETX byte
				i = -1;
				for (j=temp.length -1; j>=0; j--) {
					if (temp[j] == 0x03) {
						i = j;
						break;
					}
				}
				// Example: the last 0x03 at index 100 gives a 101-byte buffer in 2 packets, so 99
				// data bytes. The first packet gives buffer[1..63] and the last gives (101-1)%64 =
				// 36 bytes from buffer[65].
				if (i > 7) {
					byte[] buffer = new byte[i+1];
					System.arraycopy(temp, 0, buffer, 0, i+1);
					dataLen = i+1;
				
					len = buffer.length/64;
					if (buffer.length%64 != 0) {
						len++;
					}
					
					// strip the leading byte of every 64-byte packet
					dataLen = buffer.length - len;
					respData.resData = new byte[dataLen];
					for (i=0; i<len; i++)
					{
						j =i*64;
						j++;
						int copyLen = 63;
						if (i == len-1) {
							copyLen = (buffer.length - 1)%64;
						}
						System.arraycopy(buffer, j, respData.resData, i*63, copyLen);
					}
				}
			}
			
		}
	}

	public boolean findUsbHidDevice(IPermissionListener listner)
	{
		if (mManager == null) {
			mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		}
		// usbDevice is reset so that a failed search leaves no stale device, while connection and
		// the endpoints keep whatever they held before.
		usbDevice = null;
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			if (device.getVendorId() == VID && device.getProductId() == PID) {
				if (!mManager.hasPermission(device)) {
					// Only the first matching device is tried; without permission the search stops
					// here and returns false.
					listner.onPermissionDenied(device);
					return false;
				}
				usbDevice = device;
				break;
			}
		}
		if (usbDevice == null) {
			return false;
		}
		
		usbInterface = usbDevice.getInterface(0);
		
		connection = mManager.openDevice(usbDevice);
		if (connection == null) {
			return false;
		}
		
		// force=true detaches any kernel driver bound to the interface so this app can do
		// transfers on it.
		connection.claimInterface(usbInterface, true);
		
		// Only interrupt endpoints are taken; if several share a direction, the last one wins.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
				if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
					epIn = usbInterface.getEndpoint(i);
				} else if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
					epOut = usbInterface.getEndpoint(i);
				}
			}
		}
		// A missing OUT endpoint does not fail the search, but write would then have no epOut to
		// send on.
		if (epIn == null) {
			return false;
		}
		
		return true;
	}

	public byte[] sendCommand(byte[] command, int timeout)
	{
		// Refuses while a swipe is being polled; it also clears waitingForResult, which the
		// Augusta swipe loop relies on by clearing it itself before calling.
		if (connection == null || waitingForResult)
		{
			UMLog.i(TAG,"Failed to send a command: " );
			waitingForResult = false;
			return null;
		}
		
		// Fixed 300 ms pause before every command; a null command skips the write and only waits
		// for a reply.
		try {Thread.sleep(300);	} catch (InterruptedException e) {	e.printStackTrace();	}
		byte[] responseData = null;
		byte[] buff = new byte[1024];
		int res = 0;
		if (command != null) 
		{
			write(command, command.length);
		}

		final long startTime = System.currentTimeMillis();
		long endTime = startTime;
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
			// UniPay readers get another 200 ms and can be aborted through
			// IDT_Device.getCancelTransaction, which returns null.
			try {Thread.sleep(200);	} catch (InterruptedException e) {	e.printStackTrace();	}
			while (true) 
			{	
				if (IDT_Device.getCancelTransaction()) {
					responseData = null;
					waitingForResult = false;
					return null;
				}
				res = read(buff);
				if (res > 0)
				{
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				endTime = System.currentTimeMillis();
				// The wait limit is Common.commandTime seconds; the timeout argument plays no part
				// in it.
				if ((endTime - startTime) > (Common.commandTime)*1000)
				{
					break;
				}
			}
			// On timeout UniPay callers get a single zero byte instead of null, so they can tell a
			// timeout from a cancel.
			if ((endTime - startTime) > (Common.commandTime)*1000)
			{
				responseData = null;
				responseData = new byte[1];
				responseData[0] = 00;
				return responseData;
			}
			
		}else {
		
			while (true) 
			{
				res = read(buff);
				if (res > 0)
				{
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				endTime = System.currentTimeMillis();
				if ((endTime - startTime) > (Common.commandTime)*1000)
				{
					break;
				}
			}
			// After a timeout only MiniSmart II gets the preset 3-byte response; other readers
			// fall through and get null.
			if ((endTime - startTime) > (Common.commandTime)*1000 && Common.getDeviceType() == DEVICE_TYPE.DEVICE_MINISMART_II)
			{
				byte[] resData = {0x15, (byte) 0x81, 00};
				responseData = resData;
				return responseData;
			}
		}
		
		if (res > 0) 
		{
			responseData = null;
			responseData = new byte[res];
			System.arraycopy(buff, 0, responseData, 0, res);
			waitingForResult = false;
			UMLog.i("**getResponse**",Common.base16Encode(responseData));
			return responseData;
		}
		waitingForResult = false;
		return null;
	}
	public byte[] sendCommandFw(byte[] command)
	{
		if (connection == null || waitingForResult)
		{
			UMLog.i(TAG,"Failed to send a command: " );
			waitingForResult = false;
			return null;
		}
		
		// Waits a full second before writing, then tries up to five reads 100 ms apart, each of
		// which may block up to 300 ms.
		try {Thread.sleep(1000);	} catch (InterruptedException e) {	e.printStackTrace();	}
		
		byte[] responseData = null;
		byte[] buff = new byte[1024];
		int res = 0;
		write(command, command.length);
		for (int i = 0; i < 5; i++)
		{
			res = read(buff);
			if (res > 0)
			{
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		if (res > 0) 
		{
			responseData = null;
			responseData = new byte[res];
			System.arraycopy(buff, 0, responseData, 0, res);
			waitingForResult = false;
			return responseData;
		}
		waitingForResult = false;
		return null;
	}
	
	/**
	 * Returns the number of bytes joined into data, or 0 when nothing valid arrived; which parse
	 * runs depends on the device type.
	 */
	private int read(byte[] data)
	{
		if (connection == null)
			return 0;
		int i = 0;
		int j = 0;
		int totalLen = 0;
		int dataLen = 0;
		int res = 0;
		
		
		Arrays.fill(temp, (byte) 0);
		byte[] tmp = new byte[64];
		int count = 0;
		int signal = 0;
		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
		{
			// Collects 64-byte packets until the transfer fails or count covers dataLen + 16 +
			// signal. Example: dataLen 100 needs 118 bytes, so two packets (128) are enough.
			while (res != -1)
			{
				res = connection.bulkTransfer(epIn, tmp, 64, 300);
				if (res == 64)
				{
					if (count + 64 > temp.length)
						break;
					System.arraycopy(tmp, 0, temp, count, 64);
					if (count == 0)
						dataLen = ((temp[13] & 0xFF) << 8) | (temp[14] & 0xFF);
					count += 64;
					signal++;
					if (dataLen + 16 + signal <= count)
					{
						break;
					}
				}
			}
			if (Common.isP2())
			{
				dataLen = ((temp[13] & 0xFF) << 8 ) |(temp[14] & 0xFF);
				if (signal > 0)
				{
					// Fourteen header bytes, the payload and two trailing bytes. Each packet adds
					// 63 of them after its first byte, so dataLen 100 gives 116 bytes: 63 from the
					// first packet and 53 from the second.
					totalLen = 14 + dataLen + 2;
					if (totalLen > data.length || totalLen + signal > temp.length || totalLen < (signal - 1) * 63)
					{
						return 0;
					}
				}
				if (signal >= 1)
				{
					for (int k = 0; k < signal; k++)
					{
						// for empty data
						if(signal==1){
							// A single packet with only zero bytes is treated as no data, giving a
							// length of 0.
							boolean isempty = true;
							for (int l = 0; l < 64; l++){
								if(temp[l] == 0){
								}else{
									isempty = false;
								}
							}
							if(isempty){
								totalLen = 0;
								break;
							}
						}								
						if (k == signal - 1)
						{
							System.arraycopy(temp, 1 + 64*k, data, k*63, totalLen-k*63);
						}
						else
						{
							System.arraycopy(temp, 1 + 64*k, data, k*63, 63);
						}
					}
				}
			}
			else
			{
				// A single-packet reply is always taken as 16 bytes from temp[1].
				if (signal == 1)
				{
					totalLen = 16;
					System.arraycopy(temp, 1, data, 0, 16);
				}
				else if (signal > 1)
				{
					dataLen = ((temp[13] & 0xFF) << 8 ) |(temp[14] & 0xFF);
					totalLen = 16 + dataLen;
					if (totalLen > data.length)
					{
						return 0;
					}
					int copyLen;
					System.arraycopy(temp, 1, data, 0, 14);
					int dataLeft = dataLen + 2;
					int k = 0;
					int l = 0;
					// The remaining dataLen + 2 bytes are copied only when byte 74 is 0x44. Up to
					// 53 come from temp[75] on, then up to 63 from each later packet after its
					// first byte.
					if(temp[74]==0x44){
						if (dataLeft <= 53) {
							System.arraycopy(temp, 75, data, 14, dataLeft);
						} else {
							System.arraycopy(temp, 75, data, 14, 53);
							dataLeft -= 53;
							l += 53;
							for (k = 2; k < signal; k++) {
								if ((63 - dataLeft) >= 0) {
									copyLen = dataLeft;
									System.arraycopy(temp, 1 + 64*k, data, 14+l, copyLen);
									break;
								}
								copyLen = 63;
								System.arraycopy(temp, 1 + 64*k, data, 14+l, copyLen);
								dataLeft -= copyLen;
								l += copyLen;
							}
						}
					}
				}
			}
			
			return totalLen;
		}

		if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			while (res != -1)
			{
				res = connection.bulkTransfer(epIn, tmp, 64, 300);
				if (res == 64)
				{
					if (count + 64 > temp.length)
						break;
					System.arraycopy(tmp, 0, temp, count, 64);
					count += 64;
				}
				else if (res == 0)
				{
					// A zero-length transfer after data has arrived marks the end of the reply.
					if (count > 0)
					{
						break;
					} 
				}
			}
			if (count > 0) {
				if (temp[1] == 0x02) {
					totalLen = (temp[0] & 0xFF);
					dataLen = (temp[2] & 0xFF) + (temp[3] & 0xFF)*256;
					// Short form: temp[0] is the total length, and the payload length is
					// little-endian in bytes 2 and 3. They must agree as dataLen + 6, and the
					// reply must fit one packet.
					if (totalLen == dataLen + 6 && totalLen < 64)
					{
						for (i = 0; i < totalLen + 1; i++)
						{
							data[i] = temp[i + 1];
						}
						return totalLen;
					} else if (totalLen == 191 && dataLen + 6 <= data.length){
						j = 0;
						for (i = 0; i + j < 1024; i++)
						{
							if ((i+j) % 64 == 0) {
								j++;
							}
							data[i] = temp[i+j];
						}
						return dataLen+6;
					}
				} else {
					totalLen = 0;
					count = 0;
					// Each packet starting with 0xBF adds its 63 data bytes. The first packet not
					// starting with it gives the count of its own remaining bytes, which end the
					// reply.
					while (count + 64 <= temp.length && totalLen + 63 <= data.length && temp[count] == (byte)0xBF) {
						System.arraycopy(temp, count + 1, data, totalLen, 63);
						totalLen += 63;
						count += 64;
					}
					// The bounds checks return 0 rather than copy past temp or data.
					if (count >= temp.length || temp[count] < 0 || count + 1 + temp[count] > temp.length
							|| totalLen + temp[count] > data.length) {
						return 0;
					}
					System.arraycopy(temp, count + 1, data, totalLen, temp[count]);
					totalLen += temp[count];
					return totalLen;
				}
			}
			return 0;
		}
		// Other readers are read with one 1024-byte transfer and use the same short and long forms
		// as Augusta.
		res = connection.bulkTransfer(epIn, temp, 1024, 300);
		if (res > 0) {

			if (temp[1] == 0x02) {
				totalLen = (temp[0] & 0xFF);
				dataLen = (temp[2] & 0xFF) + (temp[3] & 0xFF)*256;
				if (totalLen == dataLen + 6 && totalLen < 64)
				{
					for (i = 0; i < totalLen + 1; i++)
					{
						data[i] = temp[i + 1];
					}
					return totalLen;
				} else if (totalLen == 191 && dataLen + 6 <= data.length){
					j = 0;
					for (i = 0; i + j < 1024; i++)
					{
						if ((i+j) % 64 == 0) {
							j++;
						}
						data[i] = temp[i+j];
					}
					return dataLen+6;
				}
			}
		}
		return 0;
	}
	/**
	 * Unlike read, this takes the first packet on its own and then reads as many more as the
	 * length in that packet says, stripping the first byte of each.
	 */
	private int _readMessage(byte[] data)
	{
		if (connection == null)
			return 0;
		int res = 1;
		byte tmp[] = new byte[64];
		int index = 0;
		res = connection.bulkTransfer(epIn, tmp, 64, 300);
		if (res > 0) 
		{
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
				// UniPay length is big-endian in bytes 13 and 14 plus 16. Example: 100 gives 116,
				// so 63 bytes from the first packet and 53 from the second.
				int bytesToRead = ((tmp[13] & 0xFF) << 8 ) |(tmp[14] & 0xFF);
				bytesToRead += 16;
				if (bytesToRead > data.length) {
					return 0;
				}
				if (bytesToRead > 63) {
					System.arraycopy(tmp, 1, data, index, 63);
					index = 63;
					while (bytesToRead - index > 63) {
						res = connection.bulkTransfer(epIn, tmp, 64, 300);
						System.arraycopy(tmp, 1, data, index, 63);
						index += 63;
					}
					res = connection.bulkTransfer(epIn, tmp, 64, 300);
					System.arraycopy(tmp, 1, data, index, bytesToRead - index);
					index = bytesToRead;
				} else {
					System.arraycopy(tmp, 1, data, index, bytesToRead);
				}
				return bytesToRead;
			}else {
				// Other readers give a little-endian length in bytes 2 and 3 plus 6; each packet
				// adds at most 63 bytes after its first.
				int bytesToRead = ((tmp[2] & 0xFF) | ((tmp[3] & 0xFF) << 8 )) + 6;
				if (bytesToRead > data.length) {
					return 0;
				}
				if (tmp[0] == (byte) 0xBF) {
					System.arraycopy(tmp, 1, data, index, Math.min(63, bytesToRead));
					index += Math.min(63, bytesToRead);
				} else {
					int copyLen = Math.min(63, bytesToRead);
					System.arraycopy(tmp, 1, data, index, copyLen);
					index += copyLen;
				}
				while (index < bytesToRead) {
					res = connection.bulkTransfer(epIn, tmp, 64, 300);
					if (tmp[0] == (byte) 0xBF) {
						int copyLen = Math.min(63, bytesToRead - index);
						System.arraycopy(tmp, 1, data, index, copyLen);
						index += copyLen;
						continue;
					} else {
						int copyLen = Math.min(63, bytesToRead - index);
						System.arraycopy(tmp, 1, data, index, copyLen);
						index += copyLen;
					}
				}

				return bytesToRead;
			}
			
		}
		return 0;
	}
	/**
	 * Null before a device is opened and after close.
	 */
	public UsbDeviceConnection getConnection()
	{
		return connection;
	}
	/**
	 * Returns the IN endpoint only, which close sets to null.
	 */
	public UsbEndpoint getEndpoint()
	{
		return epIn;
	}
	private class CheckDeviceThread extends Thread
	{
		boolean res = false;
		public void run()
		{
			// Gives the system a moment after start, then retries every 2 s until init succeeds.
			try {sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
			
			while (!res && mManager != null)
			{
				res = initWithThread();
				try {sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
			}
		}
	}
	private class SwipeDataReceiver extends Thread
	{
		private boolean swipeCancelled = false;
		@Override
		public void run()
		{
			// swipeCount counts loop turns, each with at least 200 ms of sleep plus the read. The
			// default limit of 200 is therefore at least 40 s.
			while(swipeCount < swipeTimeoutSec && !swipeCancelled) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA){
					byte[] cmd = { (byte) 0x02, (byte) 0x05, (byte) 0x00 , (byte) 0x73, (byte) 0x46, (byte) 0x51, (byte) 0x01, (byte) 0x30, (byte) 0x55, (byte) 0x3B, (byte) 0x03};

					// sendCommand refuses while waitingForResult is set, so the flag is cleared
					// for the call and set again if no card came back.
					waitingForResult = false;
					byte[] cardData = sendCommand(cmd, 5);
					// A reply longer than 3 bytes whose byte 3 is not 0x15 counts as card data;
					// anything else keeps polling.
					if (cardData != null && cardData.length > 3 && cardData[3] != 0x15){
						swipeCancelled = true;
						IDTMSRData card = new IDTMSRData();
						Common.Response.parseCardDataAugusta(cardData, card);
						UMLog.i(TAG,"got: " + Common.getByteArrDesc(cardData));
						_msg.usb_onReceiveMsgCardData(card);
						break;
					}
					waitingForResult = true;
				}else{
					int length = readMSR(swipeBuffer);
					if (length > 0) {
						swipeCancelled = true;
						IDTMSRData card = new IDTMSRData();
						byte[] cardData = new byte[length];
						System.arraycopy(swipeBuffer, 0, cardData, 0, length);
						// The parser is chosen from where the 0x02 and the type byte sit: offsets
						// 0 and 3, offsets 1 and 4, or neither, which falls back to the clear-data
						// parser.
						if (cardData[0] == 0x02 && (cardData[3] == (byte)0x80 || cardData[3] == (byte)0x81 
								|| cardData[3] == (byte)0x83 || cardData[3] == (byte)0x84
								|| cardData[3] == (byte)0x85 || cardData[3] == (byte)0x86
								|| cardData[3] == (byte)0xC0)) {
							Common.Response.parseCardData(cardData, card, 0);
						} else if (cardData[1] == 0x02  && (cardData[4] == (byte)0x80 
									|| cardData[4] == (byte)0x81 || cardData[4] == (byte)0x83 
								|| cardData[4] == (byte)0x84 || cardData[4] == (byte)0x85 
								|| cardData[4] == (byte)0x86 || cardData[4] == (byte)0xC0))
							Common.Response.parseCardDataUniPay(cardData, card);
						else {
							Common.Response.parseCardClearData(cardData, card);
						}
						UMLog.i(TAG,"got: " + Common.getByteArrDesc(swipeBuffer));
						_msg.usb_onReceiveMsgCardData(card);
						break;
					}
				}
				swipeCount++;
				try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
			}
			waitingForResult = false;
			// The timeout callback fires only when the counter ran out, not when the thread was
			// cancelled or a card was read.
			if(swipeCount >= swipeTimeoutSec) {
				// Inside this thread close refers to SwipeDataReceiver.close, so only the cancel
				// flag is set and the USB connection stays open.
				close();
				_msg.usb_onReceiveMsgSwipeTimeout();
			}
		}
		public void close() {
			swipeCancelled = true;
		}
	}

	/**
	 * Returns the message length, or 0. The short form is tried with the length at bytes 2 and 3
	 * and then at bytes 3 and 4; a leading 191 selects the multi-packet form.
	 */
	public int readMSR(byte[] data)
	{
		if (connection == null)
			return 0;
		temp = new byte[1024];
		int i = 0;
		int j = 0;
		int totalLen = 0;
		int dataLen = 0;
		int res = 0;
		res = connection.bulkTransfer(epIn, temp, 1024, 300);
		
		if (res > 0) {
			if (temp[1] == 0x02) {
				totalLen = (temp[0] & 0xFF);
				dataLen = (temp[2] & 0xFF) + (temp[3] & 0xFF)*256;
				if (totalLen == dataLen + 6 && totalLen < 64)
				{
					for (i = 0; i < totalLen + 1; i++)
					{
						data[i] = temp[i + 1];
					}
					return totalLen;
				}
			}
			totalLen = (temp[0] & 0xFF);
			dataLen = (temp[3] & 0xFF) + (temp[4] & 0xFF)*256;

			if (totalLen == dataLen + 6 && totalLen < 64)
			{
				for (i = 0; i < totalLen + 1; i++)
				{
					data[i] = temp[i + 1];
				}
				return totalLen;
			} else if (totalLen == 191){
				j = 0;
				dataLen = 0;
				int len = 0;
				// Example: a first packet headed 191 and a second headed 20 give 63 + 20 = 83
				// bytes, with each header byte left out of data.
				for (i = 0; i+j < 1024; i++)
				{
					// every 64-byte packet starts with a length byte
					if ((i+j) % 64 == 0)
					{
						len = temp[i+j] & 0xFF;
						if (len == 191)
						{
							dataLen += 63;
						}
						else if (len > 0 && len < 64)
						{
							dataLen += len;
							j++;
							for (int k = 0; k < len; k++)
							{
								data[i+k] = temp[i+j+k];
							}
							return dataLen;
						} 
						else if (len == 0)
						{
							return dataLen;
						}
						
						j++;
						
					}
					data[i] = temp[i+j];
				}
				return dataLen;
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns false when the interface could not be released after three tries 500 ms apart; the
	 * connection then stays open, but epIn is already cleared.
	 */
	public boolean close()
	{
		int i = 0;
		if (epIn != null)
		{
			epIn = null;
		}

		if (connection != null) 
		{
			boolean res = false;
			for (i = 0; i < 3; i++)
			{
				res = connection.releaseInterface(usbInterface);
				if (res)
				{
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (i >= 3)
			{
				return false;
			}
			connection.close();
			usbInterface = null;
			connection = null;
		}
		System.gc();
		return true;
	}

	/**
	 * On denial this receiver only logs; it does not ask again.
	 */
	private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(new IPermissionListener() {
		@Override
		public void onPermissionDenied(UsbDevice d) {
			UMLog.i(TAG,"Permission denied on " +  d.getDeviceId());
		}
	});

	private class PermissionReceiver extends BroadcastReceiver
	{
		private final IPermissionListener mPermissionListener;
		public PermissionReceiver(IPermissionListener permissionListener)
		{
			mPermissionListener = permissionListener;
		}
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (action.equals(ACTION_USB_PERMISSION)) {
				UMLog.i(TAG,"ACTION_USB_PERMISSION received, asking permission to user");
				UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					UMLog.i(TAG, "User granted permission");
					
					// Only notifies the callback; the caller must run init again to actually open
					// the device.
					_usbMsg.onDeviceAttached();
				}
				else {
					UMLog.i(TAG, "User denied permission");
					mPermissionListener.onPermissionDenied(dev);
				}
			}
		}
		
	}

	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Detach events from other devices are ignored, and this receiver does not close
				// the connection itself.
				if (device != null && device.getVendorId() == VID && device.getProductId() == PID) {
					UMLog.i(TAG, "USB device detached: " + device.getVendorId());
					if (_usbMsg != null && _msg != null) {
						_usbMsg.onDeviceDetached();
					}
				}
			}
		}
	};

	/**
	 * Returns the byte count reported by bulkTransfer, or 0 when there is nothing to send or no
	 * connection.
	 */
	public int write(byte[] command, int length)
	{
		if (length <= 0)
			return 0;
		if (connection == null)
			return 0;
		int res = 0;

		if (length >= 64)
		{
			// split into 64-byte packets, each prefixed with a length byte
			int len = length / 63;
			if (length % 63 != 0)
				len++;
			len += length;
			byte[] com1 = new byte[len]; 
			int j = 0;
			for (int i = 0; i < len; i++)
			{
				if (i % 64 == 0)
				{
					j++;
					if (len - i > 64) {
						com1[i] = (byte) 0xBF;
					}
					else if (len - i < 64) {
						com1[i] = (byte) (length % 63);
					}
					else
					{
						com1[i] = 0x3F;
					}
				}
				else
				{
					com1[i] = command[i - j];
				}
			}
			// All packets go out in a single bulk transfer on the OUT endpoint.
			res = connection.bulkTransfer(epOut, com1, len, 300);
		}
		else
		{
			// These readers take a single packet padded with zeros to 64 bytes; the others get
			// only length + 1 bytes.
			if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_III_USB || Common.getDeviceType() == DEVICE_TYPE.DEVICE_AUGUSTA || Common.getDeviceType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
				byte[] com1 = new byte[64];
				com1[0] = (byte) length;
				System.arraycopy(command, 0, com1, 1, length);
				for (int k = length + 1; k < 64; k++)
				{
					com1[k] = 0;
				}
				res = connection.bulkTransfer(epOut, com1, 64, 300);
			}else {
				byte[] com1 = new byte[length+1];
				com1[0] = (byte) length;
				System.arraycopy(command, 0, com1, 1, length);
				res = connection.bulkTransfer(epOut, com1, length+1, 300);
			}
		}
		
		return res;
	}
	
	/**
	 * init's version asks the user for permission, while mPermissionReceiver's version only logs
	 * the denial.
	 */
	private interface IPermissionListener {
		/** Called when permission to access the device is missing or denied.  */
		void onPermissionDenied(UsbDevice d);
	}
	
}
