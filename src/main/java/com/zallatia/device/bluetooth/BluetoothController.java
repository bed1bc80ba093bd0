/*
 * Keeps a Bluetooth RFCOMM link to a paired card reader and exchanges raw byte frames with it. It
 * finds a bonded device whose name starts with a prefix for the configured reader type, then opens
 * a socket and its streams. A broadcast receiver turns ACL connect and disconnect events into the
 * shared static connected flag, and every send and read checks that flag first. A
 * ConnectionMonitor thread retries initWithThread until the link opens or the receiver is
 * unregistered. Commands flush stale input, write, then poll available() with sleeps. A
 * CardPollThread loops on readResponse and hands parsed swipes to the static callback, and the
 * polling flag stops commands and swipe polling from overlapping.
 */
package com.zallatia.device.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zallatia.device.Common;
import com.zallatia.device.IDTMSRData;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.audiojack.UMLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothController extends Activity {

	// android bluetooth
	private BluetoothDevice btDevice = null;
	/**
	 * Static, so every instance shares it. Only the ACL broadcasts set it true; opening a socket
	 * in initWithThread never does. closeSocket and the disconnect event clear it.
	 */
	private static boolean connected = false;

	private Set<BluetoothDevice> bondedDevices;
	private BluetoothAdapter adapter;
	private BroadcastReceiver receiver = null;
	private Context context = null;
	/**
	 * Static, so each new controller replaces the callback for all instances, including threads
	 * started by an earlier one.
	 */
	private static IDTechBluetoothMsg callback = null;
	private BluetoothControllerMsg controllerMsg = null;

	/**
	 * Set true only when the adapter is on and the device type is one of the two Bluetooth
	 * readers. Set false when the adapter is off.
	 */
	private static boolean btEnabled = false;

	// for data
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private BluetoothSocket socket = null;

	/**
	 * True while a CardPollThread owns the input stream. The send methods refuse to run while it
	 * is set, and they reset it to false when they refuse.
	 */
	private boolean polling = false;
	/**
	 * Counts empty polls of CardPollThread, not seconds. Each empty poll sleeps 100 ms, about 300
	 * ms in readResponse, then 100 ms more, so the default 200 polls last roughly 100 seconds.
	 */
	private int swipeTimeout;
	private int pollCount = 0;

	private CardPollThread cardPollThread;
	/**
	 * Shared destination that readResponse fills for both enableRead and the poll thread. Its 1024
	 * bytes cap the payload that readResponse may copy.
	 */
	private byte[] receiveBuffer;
	private byte[] responseBuffer;

	private ConnectionMonitor connectionMonitor;
	/**
	 * Volatile because ConnectionMonitor reads it from its own thread to decide when to stop
	 * retrying.
	 */
	private volatile boolean registered = false;

	/**
	 * cancelTransaction sets this from another thread. The wait loop in sendCommand consumes it
	 * and writes a cancel frame to the reader.
	 */
	private boolean cancelRequested = false;
	/**
	 * True only while sendCommand is waiting for a reply. cancelTransaction refuses when it is
	 * false.
	 */
	private boolean commandPending = false;

	public BluetoothController(Context context, IDTechBluetoothMsg callback, BluetoothControllerMsg controllerMsg) {
		this.context = context;
		BluetoothController.callback = callback;
		this.controllerMsg = controllerMsg;
		receiveBuffer = new byte[1024];
		this.swipeTimeout = 200;
	}

	public static boolean isBTEnabled() {
		return btEnabled;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns true at once when the shared connected flag is set. Returns false when there is no
	 * adapter, the adapter is off, no bonded name matches, or connect throws. A true result leaves
	 * connected unchanged, because only the ACL broadcast sets it.
	 */
	public boolean initWithThread() {
		if (connected)
			return true;
		adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter == null)
			return false;

		if (!adapter.isEnabled()) {
			btEnabled = false;
			return false;
		}

		if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			btEnabled = true;
			btDevice = null;

			// Only devices that are already paired are searched; discovery is never started here.
			bondedDevices = adapter.getBondedDevices();
			String deviceName = null;
			if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) {
				deviceName =  "BTPay";
			} else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				deviceName =  "BT MAG";
			}

			for (BluetoothDevice bluetoothDevice : bondedDevices) {
				// The first bonded device whose name starts with the prefix wins, so "BT MAG 1234"
				// matches for DEVICE_BTMAG. Devices with a null name are skipped.
				if(bluetoothDevice.getName() != null && bluetoothDevice.getName().startsWith(deviceName)) {
					btDevice = bluetoothDevice;
					break;
				}
			}
		}

		if (btDevice == null)
			return false;

		else {

			boolean error = false;
			// Fixed service UUID, the same for both reader types.
			UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
			try {
				socket = btDevice.createInsecureRfcommSocketToServiceRecord(uuid);
				socket.connect();
			} catch (IOException e) {
				error = true;
			}

			// On failure the streams and socket are cleared, so the next monitor retry starts with
			// a fresh socket.
			if (error) {

				inputStream = null;
				outputStream = null;

				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				socket = null;
			} else {
				try {
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
				} catch (IOException e) {

					inputStream = null;
					outputStream = null;
				}
			}
			// A socket that failed to connect leaves no link.
			return !error;
		}
	}

	/**
	 * Starts a new monitor thread on each call. The thread loops only while registered is true, so
	 * without registerReceiver first it exits after its initial sleep.
	 */
	public void startCheckingConnection() {
		UMLog.i("SDK::BT Controller", "SDK starts monitoring if reader is connected.");
		connectionMonitor = new ConnectionMonitor();
		connectionMonitor.start();
	}

	public boolean isRegistered() {
		return registered;
	}

	// broadcast receiver to receive found, connected, disconnected events
	public void registerReceiver() {

		// One receiver instance is registered once per action. A single unregisterReceiver call
		// therefore removes it for all three filters.
		UMLog.i("SDK::BT Controller", "Register a Broadcast receiver to get BluetoothDevice.ACTION_FOUND.");
		receiver = new BroadcastReceiver() {

			@Override
			public final void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// The found device is fetched but not used. Only the ACL events change state.
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					connected = true;
					// the owner marks the reader connected before it is reported
					controllerMsg.onDeviceAttached();
					// Runs after the owner's attach handler, so the callback already sees
					// connected as true.
					callback.bt_onReceiveMsgConnected();
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
						.equals(action)) {
					connected = false;
					// the owner reports the disconnect and starts checking for the reader's return
					controllerMsg.onDeviceDetached();
				}
			}
		};

		IntentFilter filter_found = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(receiver, filter_found);

		IntentFilter filter_connected = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter filter_disconnected = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);

		context.registerReceiver(receiver, filter_connected);
		context.registerReceiver(receiver, filter_disconnected);
		registered = true;
	}

	/**
	 * Clearing registered also ends the ConnectionMonitor loop after its current sleep. The socket
	 * is closed only if the flag still shows a link.
	 */
	public void unregisterReceiver() {

		UMLog.i("SDK::BT Controller", "A Broadcast receiver unregistered.");
		context.unregisterReceiver(receiver);
		if (connected) {
			closeSocket();
			connected = false;
		}
		System.gc();
		registered = false;
	}

	/**
	 * Refuses when there is no link or a poll is already running. Otherwise it tells any old poll
	 * thread to stop and resets the count, so swipeTimeout applies afresh to the new thread.
	 */
	public boolean enableSwipe() {

		if (!connected || polling) {
			return false;
		}
		UMLog.i("SDK::BT Controller", "SDK starts polling card data from reader.");
		if (cardPollThread != null)
			cardPollThread.requestStop();
		cardPollThread = new CardPollThread();
		polling = true;
		pollCount = 0;
		cardPollThread.start();
		return true;
	}

	/**
	 * Waits for a reply whose first payload byte is 0x06 and copies the rest into
	 * emvtrans.resData. On timeout it still returns true with the default three-byte resData, and
	 * any other non-empty reply returns false at once. The wait is timeout plus 10 seconds, so
	 * timeout 5 waits up to 15000 ms. With timeout 0 each empty read resets the clock, so the wait
	 * has no end.
	 */
	public boolean enableRead(int timeout, ResDataStruct emvtrans) {

		if (!connected)
			return false;

		long start_time = System.currentTimeMillis();

		int length = 0;

		UMLog.i("SDK::BT Controller", "SDK starts polling data from reader.");
		emvtrans.resData = new byte[] { 0x00, 0x0D, 0x00 };
		while ((System.currentTimeMillis() - start_time) < ((timeout + 10) * 1000)) {

			// readResponse sleeps 300 ms before checking, so each empty pass takes at least 400
			// ms.
			length = readResponse(receiveBuffer);

			if (length <= 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (timeout == 0)
					start_time = System.currentTimeMillis();
			} else {
				if (receiveBuffer[0] == 0x06) {
					emvtrans.resData = new byte[length - 1];
					System.arraycopy(receiveBuffer, 1, emvtrans.resData, 0,
							length - 1);

					UMLog.i("SDK::BT Controller", "got: "
							+ Common.getByteArrDesc(receiveBuffer));
					break;
				}

				return false;
			}
		}
		return true;
	}

	/**
	 * Polls for one read of up to 2048 bytes until timeout seconds have passed since the caller's
	 * start_time, so time spent before the call counts. Every reply goes to the callback. A reply
	 * longer than 6 bytes loses its first 3 and last 3 bytes into resData, so 10 bytes give 4
	 * payload bytes from index 3.
	 */
	public boolean readMessage(int timeout, long start_time, ResDataStruct emvtrans) {

		if (!connected)
			return false;

		emvtrans.resData = new byte[]{0x00, 0x0D, 0x00};

		byte[] buff = new byte[2048];
		int length = 0;
		long current_time;

		while ((current_time = System.currentTimeMillis()) - start_time <= timeout * 1000) {

			// Cancel flags are checked only while isTransactionRead is set. It is cleared after
			// the loop, so the next call needs it set again.
			if (IDT_Device.isTransactionRead)
				if (IDT_Device.emvCancelTransaction || IDT_Device.cancelTransaction) {
					Log.i("SDK::BT Controller", "## Transaction Cancelled ");
					return false;
				}
			try {
				// available() lets the loop avoid a blocking read. If available() throws, length
				// keeps its value from the previous pass.
				length = inputStream.available();

			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (length > 0) {
				try {
					length = inputStream.read(buff);

				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			if (length > 0)
				break;
			else
				try {
					Thread.sleep(300);

				} catch (InterruptedException e) {

					e.printStackTrace();
				}

		}

		// discard any bytes left in the stream
		flushStream(inputStream);

		IDT_Device.isTransactionRead = false;
		// Tells a timed-out exit from a break. After a break, current_time is still within the
		// window, so the reply is kept.
		if (current_time - start_time > timeout * 1000)
			return false;
		if (length > 0) {

			byte[] rec = Arrays.copyOf(buff, length);
			UMLog.i("**getResponse**", Common.base16Encode(rec));
			callback.bt_onReceiveMsgGetResponse(rec);

			if (length <= 6) {
				return false;
			} else {
				emvtrans.resData = null;
				emvtrans.resData = new byte[length - 6];
				System.arraycopy(buff, 3, emvtrans.resData, 0, length - 6);
				return true;
			}

		} else {
			return false;
		}
	}

	/**
	 * Only asks the thread to stop. It finishes its current read and sleeps first, and clears
	 * polling itself when it exits.
	 */
	public void disableSwipe() {
		UMLog.i("SDK::BT Controller", "SDK stops polling card data from reader.");
		if (cardPollThread != null) {
			cardPollThread.requestStop();
		}
		polling = false;
	}

	public void setTimeoutOfSwipeCard(int timeout) {
		UMLog.i("SDK::BT Controller", "Timeout for card swipe changed to " + timeout + " seconds.");

		this.swipeTimeout = timeout;
	}

	/**
	 * Returns 10 when no sendCommand is waiting and 0 when a cancel is queued. The cancel frame
	 * goes out on the next pass of the sendCommand loop, not here.
	 */
	public int cancelTransaction(){
		if(!commandPending)
			return 10;
		cancelRequested = true;
		return 0;
	}

	/**
	 * Writes data and waits up to timeout plus 3 seconds, checking about every 700 ms. With
	 * timeout 0 each empty pass resets the clock, so it waits until data arrives. For DEVICE_BTPAY
	 * only a frame with 0x02 at index 0 and 0x06 or 0x15 at index 3 ends the wait, while other
	 * readers stop at any data. Returns null when there is no link, a poll is running, or no reply
	 * came.
	 */
	public byte[] sendCommand(byte[] data, int timeout) {
		if (!connected || polling) { // connected according to Broadcast
			// Receiver
			UMLog.i("SDK::BT Controller", "Failed to send a command: ");
			polling = false;
			return null;
		}
		try {
			Thread.sleep(300);
		} catch (InterruptedException e2) {

			e2.printStackTrace();
		}

		long start_time = System.currentTimeMillis();
		byte[] buff = new byte[2048];
		int length = 0;

		// Drops stale bytes so the reply read below belongs to this command.
		flushStream(inputStream);
		try {
			outputStream.write(data);
		} catch (IOException e1) {

			e1.printStackTrace();
		}

		try {
			Thread.sleep(300);
		} catch (InterruptedException e2) {

			e2.printStackTrace();
		}

		cancelRequested = false;
		while (System.currentTimeMillis() - start_time < ((timeout + 3) * 1000)) {
			// Set inside the loop, so cancelTransaction is accepted only once the wait has begun.
			commandPending = true;
			if(cancelRequested){
				cancelRequested = false;
				try {
					byte[] cancelCmd = Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[]{});
					outputStream.write(cancelCmd);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			try {
				length = inputStream.available();

			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (length > 0) {
				try {
					length = inputStream.read(buff);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
					&& length > 0 && buff[0] == 0x02 && (buff[3] == 0x06 || buff[3] == 0x15))
				break;
			else if (Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
					&& length > 0) // for BTMAG
				break;

			else {
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				if (timeout == 0) {
					start_time = System.currentTimeMillis();
				}

			}

		}

		commandPending = false;
		// discard any bytes left in the stream
		flushStream(inputStream);
		// length holds the count from the last read. After a timeout, a BTPAY frame that did not
		// match is still returned and passed to the callback.
		if (length > 0) {
			byte[] rec = new byte[length];
			System.arraycopy(buff, 0, rec, 0, length);
			polling = false;

			UMLog.i("**getResponse**", Common.base16Encode(rec));
			callback.bt_onReceiveMsgGetResponse(rec);

			return rec;
		} else {

			polling = false;

			return null;
		}
	}

	/**
	 * Writes the command without waiting for a reply and always returns null. Any answer stays in
	 * the input stream for a later read.
	 */
	public byte[] sendCommandOnly(byte[] data, int timeout) {
		if (!connected || polling) { // connected according to Broadcast
			// Receiver
			UMLog.i("SDK::BT Controller", "Failed to send a command: ");
			polling = false;
			return null;
		}
		try {
			Thread.sleep(300);
		} catch (InterruptedException e2) {

			e2.printStackTrace();
		}

		flushStream(inputStream);
		try {
			outputStream.write(data);
		} catch (IOException e1) {

			e1.printStackTrace();
		}

		polling = false;

		return null;
	}

	/**
	 * Reads at most one 2048-byte chunk of what is available now. Bytes beyond that, or bytes that
	 * arrive later, stay in the stream.
	 */
	private static void flushStream(InputStream in) {
		int length = 0;
		byte[] buff = new byte[2048];
		try {
			length = in.available();

		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (length > 0) {
			try {
				in.read(buff);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Waits 1000 ms before writing, then checks for a reply up to five times, 100 ms apart. The
	 * copied length is the available() count taken before the read. Unlike sendCommand, it does
	 * not notify the callback.
	 */
	public byte[] sendCommandFw(byte[] data) {
		if (!connected || polling) { // connected according to Broadcast
			// Receiver
			UMLog.i("SDK::BT Controller", "Failed to send a command: ");
			polling = false;
			return null;
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e2) {

			e2.printStackTrace();
		}

		byte[] buff = new byte[2048];
		int length = 0;

		flushStream(inputStream);
		try {
			outputStream.write(data, 0, data.length);
		} catch (IOException e1) {

			e1.printStackTrace();
		}

		try {
			Thread.sleep(300);
		} catch (InterruptedException e2) {

			e2.printStackTrace();
		}

		for(int i=0;i<5;i++) {
			   try {
			    length = inputStream.available();

			   } catch (IOException e) {
			    e.printStackTrace();
			   }
			   if(length>0) {
			    try {
			     inputStream.read(buff);

			    } catch (IOException e) {
			     e.printStackTrace();
			    }
			   }
			   if(length>0)
			    break;

			   else {
			    try {
			     Thread.sleep(100);
			    } catch (InterruptedException e) {
			     e.printStackTrace();
			    }
			   }
			  }
		flushStream(inputStream);
		if (length > 0) {
			byte[] rec = new byte[length];
			System.arraycopy(buff, 0, rec, 0, length);
			polling = false;
			return rec;
		} else {

			polling = false;

			return null;
		}
	}

	/**
	 * Returns the payload length copied into data, or 0 in these cases: no link, nothing
	 * available, a failed read, or no frame over 5 bytes starting with 0x02 while more bytes wait.
	 * For DEVICE_BTMAG the payload is the frame minus its first and last byte. Other readers use
	 * the little-endian length in bytes 1 and 2, so 0x10 0x00 gives 16 payload bytes from index 3.
	 */
	private int readResponse(byte[] data) {

		if (!connected) {
			return 0;
		}

		responseBuffer = new byte[1024];
		int length = 0;

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			length = inputStream.available();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (length == 0) {
			return 0;
		}

		// keep reading until a frame starting with STX and longer than 5 bytes arrives
		do {
			try {
				length = inputStream.read(responseBuffer);
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
			if (length < 0)
				return 0;
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// Gives up only when the short or non-frame chunk was the last data available.
				// Otherwise it loops to read the next chunk.
				if (((length <= 5) || (responseBuffer[0] != 0x02)) && inputStream.available() == 0)
					return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		}while ((length<=5)||(responseBuffer[0]!=0x02));

		if (length > 0) {
			int len = 0;

			if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				len = length - 2;
				System.arraycopy(responseBuffer, 1, data, 0, len);
			} else {
				len = (responseBuffer[1] & 0xFF) + ((responseBuffer[2] & 0xFF) << 8);
				// Rejects lengths that would overrun either buffer, such as a length field of 2000
				// with 1024-byte buffers.
				if (len > data.length || len > responseBuffer.length - 3) {
					return 0;
				}

				System.arraycopy(responseBuffer, 3, data, 0, len);
				byte[] tComExceptionResponseBuffer = new byte[len];
				System.arraycopy(responseBuffer, 3, tComExceptionResponseBuffer, 0, len);

				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return len;
		} else
			return 0;
	}

	/**
	 * Ignores errors from close. The streams and the shared connected flag are cleared either way.
	 */
	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
		inputStream = null;
		outputStream = null;
		connected = false;
	}

	/**
	 * Retries initWithThread every two seconds until it returns true or registered turns false.
	 * Its own connected field shadows the controller's static flag and records only the last
	 * result of initWithThread.
	 */
	private final class ConnectionMonitor extends Thread {

		BluetoothController controller;
		private boolean connected = false;

		public ConnectionMonitor() {
			controller = BluetoothController.this;
		}

		@Override
		public final void run() {
			try {
				sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// stops once the receiver is unregistered
			while (connected != true && controller.registered) {
				connected = controller.initWithThread();
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs until readResponse returns data or pollCount reaches swipeTimeout. The first bytes pick
	 * the parser. 0x02 at index 0 with a listed code at index 3 goes to parseCardData with state
	 * 3, 0x02 at index 1 with a code at index 4 goes to parseCardDataUniPay, and anything else
	 * goes to parseCardClearData.
	 */
	private final class CardPollThread extends Thread {

		/**
		 * requestStop sets this from another thread, and the loop reads it before each poll.
		 */
		private boolean finished = false;
		BluetoothController controller;

		public CardPollThread() {
			controller = BluetoothController.this;
		}

		@Override
		public final void run() {
			while (controller.pollCount < controller.swipeTimeout && !finished) {

				try {
					sleep(100);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

				int length = controller.readResponse(controller.receiveBuffer);

				if (length <= 0) {
					// Increments the controller's count, which enableSwipe resets before each new
					// thread.
					pollCount++;

					try {
						sleep(100);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
				} else {
					finished = true;

					IDTMSRData msrdata = new IDTMSRData();
					int emvCardDataState = 0;
					byte[] buffer = new byte[length];
					System.arraycopy(controller.receiveBuffer, 0, buffer, 0, buffer.length);
					if (buffer.length > 3 && buffer[0] == 0x02 && (buffer[3] == (byte)0x80 || buffer[3] == (byte)0x81 
							|| buffer[3] == (byte)0x83 || buffer[3] == (byte)0x84 
							|| buffer[3] == (byte)0x85 || buffer[3] == (byte)0x86 || buffer[3] == (byte)0xC0)) {
						emvCardDataState = 3;
						Common.Response.parseCardData(buffer, msrdata, emvCardDataState);
					} else if(buffer.length > 4 && buffer[1] == 0x02 && (buffer[4] == (byte)0x80 
							|| buffer[4] == (byte)0x81 || buffer[4] == (byte)0x83 
							|| buffer[4] == (byte)0x84 || buffer[4] == (byte)0x85 || buffer[4] == (byte)0x86 || buffer[4] == (byte)0xC0)) {
						Common.Response.parseCardDataUniPay(buffer, msrdata);
					} else {
						Common.Response.parseCardClearData(buffer, msrdata);//Only supports clear card data
					}
					
					UMLog.i("SDK::BT Controller", "got: " + Common.getByteArrDesc(controller.receiveBuffer));
					callback.bt_onReceiveMsgCardData(msrdata);

					break;
				}
			}
			// Reports a timeout only when the count ran out, not after card data or a stop
			// request.
			if (controller.pollCount >= controller.swipeTimeout) {
				finished = true;
				callback.bt_onReceiveMsgSwipeTimeout();
			}
			// Cleared on every exit so that the send methods can run again.
			controller.polling = false;
			IDT_Device.isCommandRunning = false;
		}

		public final void requestStop() {
			finished = true;
		}
	}

}
