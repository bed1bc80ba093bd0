/*
 * Wraps an RS232Controller for IDT_Device. RS232MsgHandler receives the controller's attach,
 * detach and not-found reports and keeps the connected flag, which the send and swipe calls check
 * first. registerListen opens the port at once if it can; otherwise the controller's checking
 * later calls onDeviceAttached. Each send disables the swipe poll, frames the command with
 * makeCommand or the RKI frame, and returns the controller's reply.
 */
package com.zallatia.device.rs232;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

/**
 * Connects IDT_Device to a serial (RS232) reader through an RS232Controller, as IDTechUsbHid does
 * for USB HID. The send, read and swipe calls return null or false while no reader is connected.
 */
public class IDTechRS232 {
	private static final String TAG = "SDK::RS232";

	/**
	 * Keeps connected in step with the controller's reports and restarts checking whenever the
	 * reader is gone or absent.
	 */
	private final class RS232MsgHandler implements RS232ControllerMsg {

		@Override
		public final void onDeviceAttached() {
			// The connected flag and callback only follow a successful init; the callback runs on
			// a new thread so that it does not block the thread that reported the attach.
			if (rs232Controller.init()) {
				connected = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						msgListener.com_onReceiveMsgConnected();
					}
				}).start();
			}
		}

		@Override
		public final void onDeviceDetached() {
			connected = false;
			msgListener.com_onReceiveMsgDisconnected();

			// Checking restarts so a reattached reader is picked up.
			rs232Controller.startCheckingConnection();
		}

		@Override
		public final void onDeviceNotFound() {
			// Only checking restarts; connected and the listener are left untouched.
			rs232Controller.startCheckingConnection();
		}
	}

	private final IDTechRS232Msg msgListener;
	private final RS232Controller rs232Controller;
	/**
	 * volatile so that a change made in a controller callback is seen by send and swipe calls on
	 * other threads.
	 */
	private volatile boolean connected = false;

	/**
	 * @param name name of the shared preferences that may hold the port ("DEVICE") and baud rate
	 *             ("BAUDRATE")
	 * @param baudrate baud rate used when the preferences name none
	 * @param flags flags of the port
	 */
	public IDTechRS232(IDTechRS232Msg sdkMsg, Context context, IDT_Device.TaskExport tExport, String name, String baudrate, int flags) {
		msgListener = sdkMsg;
		rs232Controller = new RS232Controller(context, sdkMsg, new RS232MsgHandler(), name, baudrate, flags);
	}

	/**
	 * Opens the port; when it opens, the connected callback runs on the calling thread. When it
	 * does not, the controller keeps checking and reports the attach later.
	 */
	public void registerListen() {
		// Registering only when not yet registered keeps repeated calls from registering the
		// receiver twice.
		if (!rs232Controller.isRegistered())
			rs232Controller.registerReceiver();

		// init may also run later from onDeviceAttached; either path sets connected and reports
		// the connection.
		if (rs232Controller.init()) {
			connected = true;
			msgListener.com_onReceiveMsgConnected();
		}
	}

	/**
	 * Closes the port (when registered) and clears connected.
	 */
	public void unregisterListen() {
		if (rs232Controller.isRegistered())
			rs232Controller.unregisterReceiver();

		// connected is cleared even when nothing was registered, and no disconnected callback is
		// made here.
		connected = false;
	}

	public boolean isReaderConnected() {
		return connected;
	}

	/**
	 * The hex command is framed with Common.makeCommand before it is sent.
	 */
	public byte[] sendCommand(String command, int timeoutInSecond) {
		return sendCommand(Common.makeCommand(command), timeoutInSecond);
	}

	/**
	 * The bytes go out as given: they must already be a complete frame whose first byte is
	 * reserved for the lead byte the controller writes.
	 */
	public byte[] sendCommand(byte[] command, int timeoutInSecond) {
		// With no reader, the call returns null before touching the controller.
		if (!connected) {
			return null;
		}

		// A send is refused while a swipe poll is armed, so the poll is stopped first.
		rs232Controller.disableSwipe();

		UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: " + timeoutInSecond);
		return rs232Controller.sendCommand(command, timeoutInSecond);
	}

	/**
	 * Sends the framed command without waiting for a reply.
	 */
	public byte[] sendCommandOnly(String command, int timeoutInSecond) {
		if (!connected) {
			return null;
		}

		rs232Controller.disableSwipe();

		// Unlike sendCommand(byte[]), this method frames with makeCommand itself.
		byte[] com = Common.makeCommand(command);
		UMLog.i("**sendCommand**", Common.base16Encode(com) + " timeout: " + timeoutInSecond);
		return rs232Controller.sendCommandOnly(com, timeoutInSecond);
	}

	/**
	 * The frame is a lead byte (written over by the controller), 02, the byte count (2 bytes, low
	 * first), the command, the XOR of its bytes, their 8-bit sum, then 03.
	 */
	public byte[] sendCommandForRKI(String command, int timeoutInSecond) {
		if (!connected) {
			return null;
		}
		rs232Controller.disableSwipe();

		// A null command leaves com null, and that null goes to the controller as it is.
		byte[] com = null;
		if (command != null) {
			byte[] body = Common.getByteArray(command);
			byte lrc = 0;
			byte sum = 0;
			for (int i = 0; i < body.length; i++) {
				lrc ^= body[i];
				sum += body[i];
			}
			// The frame is 7 bytes longer than the body. For body 01 02, LRC and sum are both 03,
			// giving 00 02 02 00 01 02 03 03 03.
			com = new byte[body.length + 7];
			com[1] = 0x02;
			// Low byte of the count goes at index 2 and the high byte at 3, so a 300-byte body
			// gives 2C 01.
			com[2] = (byte) body.length;
			com[3] = (byte) (body.length >> 8);
			System.arraycopy(body, 0, com, 4, body.length);
			com[body.length + 4] = lrc;
			com[body.length + 5] = sum;
			com[body.length + 6] = 0x03;
		}

		UMLog.i("**sendCommandForRKI**", Common.base16Encode(com) + " timeout: " + timeoutInSecond);
		return rs232Controller.sendCommandForRKI(com, timeoutInSecond);
	}

	public void PAT_Wakeup() {
		// Runs whether or not a reader is connected.
		rs232Controller.disableSwipe();
		int ret = rs232Controller.writeNothing();
		UMLog.i("**writeNothing:", " ret = " + ret);
	}

	public boolean readMessage(int interruptInSecond, long lastReadMSTime, ResDataStruct resDataStruct,
			boolean bDataIntegrity) {
		// Passed straight through, without the connected check the send calls make.
		return rs232Controller.readMessage(interruptInSecond, lastReadMSTime, resDataStruct, bDataIntegrity);
	}

	public boolean startSwipeCard() {
		UMLog.i(TAG, "To enable Swipe...");

		// Also clears the command-running flag when there is no reader.
		if (!connected) {
			IDT_Device.isCommandRunning = false;
			return false;
		}
		return rs232Controller.enableSwipe();
	}

	public boolean startListenCard() {
		UMLog.i(TAG, "To enable Listen...");

		// Unlike startSwipeCard, this leaves IDT_Device.isCommandRunning as it is.
		if (!connected) {
			return false;
		}
		return rs232Controller.enableListen();
	}
}
