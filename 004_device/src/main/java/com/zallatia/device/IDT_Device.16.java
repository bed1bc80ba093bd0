/*
 * Presents one Android-side facade over several card readers: it records which reader type is
 * selected, probes the microphone and music volume for audio readers, rewrites EMV response APDUs,
 * and turns USB and Bluetooth events into listener calls. The selected type in connectedDevice is
 * read by TaskExport, the is…Selected helpers and both callback classes, so changing it changes
 * which follow-up commands the callbacks send. parseR_APDU files masked and encrypted values into
 * the UniPay tag maps, so startUniPayEMV must run before it to create those maps. CDOL1, CDOL2 and
 * the three mode flags are static, so every instance shares them.
 */
package com.zallatia.device;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.io.IOManager;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothMsg;
import com.zallatia.device.usb.IDTechUsbHid;
import com.zallatia.device.usb.IDTechUsbHidMsg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/*this is a unified reader class serves for all supported readers by providing a unified interface for communicating to MSR and ICC readers. 
 * all readers supported extend the unified interface to implement special features. */
public class IDT_Device {

	/*Audio operations*/
	private final CommManagerAudio _umMan;
	private final TaskManager taskManager;
	
	/* USB HID Communication interface */
	private IDTechUsbHid _usb = null; 
	/**
	 * Receives connect, disconnect, swipe, timeout and raw-traffic notifications from both
	 * callback classes; the callbacks dereference it without a null check, so it must be set
	 * before any USB or Bluetooth event arrives.
	 */
	private OnReceiverListener m_recListener;
	
	/**
	 * Set by startUniPayEMV and completeUniPayEMV and cleared by endUniPayEMV.
	 */
	private boolean executingUniPayEMV = false;
	private boolean encryptedUniPay = false;
	
	/**
	 * Both maps stay null until startUniPayEMV runs; parseR_APDU puts into them without a null
	 * check whenever a masked, encrypted or DFEE12 tag appears.
	 */
	private Map<String, byte []> encryptedTags = null;
	private Map<String, byte []> maskedTags = null;

	private Context context;

	private IDTMSRData cardData;

	/**
	 * Reset to true when a USB reader connects.
	 */
	private boolean readyForNextCommand = true;
	
	/**
	 * Static, so these flags are shared across instances; the USB connect handler clears all three
	 * for Kiosk III and Vendi readers.
	 */
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isCommandRunning = false;

	private int timeout = 30;
	/**
	 * Defaults to the audio reader type, so isAudioDeviceSelected returns true until another type
	 * is chosen.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	
	/**
	 * Overwritten by parseR_APDU each time a response carries tag 8C or 8D; being static, the last
	 * value parsed by any instance is kept.
	 */
	private static byte CDOL1[] = null; 
	private static byte CDOL2[] = null;
	
	
	

	/**
	 * The Class TaskExport is used as an interface between the client and the task manager
	 */
	public class TaskExport{
		
		/**
		 * When false, setReaderType silently ignores requests, freezing connectedDevice.
		 */
		private boolean allowSwitchReaders = true;
		
		/**
		 * The private constructor means only IDT_Device code can create a TaskExport.
		 */
		private TaskExport() {

		}

		/**
		 * returns the device connected.
		 *
		 * @return the reader type
		 */

		public ReaderInfo.DEVICE_TYPE getReaderType() {
			return connectedDevice;
		}

		/**
		 * Set the Reader type for the IDT_Device.
		 * @param readerType the reader type
		 */
		public void setReaderType(ReaderInfo.DEVICE_TYPE readerType){
			// Updates both this instance's connectedDevice and the global type in Common, so the
			// two stay in step.
			if(allowSwitchReaders){
				connectedDevice = readerType;
				Common.setDeviceType(readerType);
			}
		}
		
		/**
		 * Checks if reader type can be switched 
		 */
		public boolean isAllowSwitchReaders() {
			return allowSwitchReaders;
		}

		/**
		 * Sets if the user can switch readers.
		 */
		public void setAllowSwitchReaders(boolean allowSwitchReaders) {
			this.allowSwitchReaders = allowSwitchReaders;
		}


		/**
		 * stop the in-progress task.
		 */
		public void stopTasks() {
			taskManager.task_stop();
		}

		/**
		 * return the latest configuration parameter got/set from/to device.
		 */
		public StructConfigParameters getConfig() {
			return _umMan.getCfg_config();
		}

		/**
		 * starts the connection ceremony.
		 */

		public boolean startConnectTask() {

			return device_connect();
		}
	}

	/**
	 * Sets the time out for PIN. 
	 */
	public boolean setWaitingPINResponseTimeout(int timeoutValue) {
		// Passes 1 as the first argument to select which waiting-response timeout is changed, and
		// returns the task manager's result unchanged.
		return taskManager.setWaitingResponseTimeout(1, timeoutValue);
	}
	
	
	
	/**
	 * Register EMV callback listener.
	 * @param callback
	 */
	public void setEMVListener(OnReceiverListener callback){
		// Registers the same listener in two places, Common and IOManager, so both receive EMV
		// events.
		Common.setEMVListener(callback);
		IOManager.setEMVListener(callback);
	}
	
	/**
	 * Get supported status of current device
	 */
	public ReaderInfo.SupportStatus getSupportStatus(ReaderInfo.DEVICE_TYPE deviceType){
		return _umMan.getInfo_supportStatus(deviceType);
	}
	
	/**
	 * Both getters return the live maps, so a caller sees tags that later parseR_APDU calls add,
	 * and sees null before startUniPayEMV.
	 */
	public Map<String, byte[]> getUniPayEncryptedTags() {
		return encryptedTags;
	}
	
	public Map<String, byte[]> getUniPayMaskedTags() {
		return maskedTags;
	}
	
	/**
	 * Replaces any earlier maps, discarding tags collected in a previous transaction.
	 */
	public void startUniPayEMV() {
		executingUniPayEMV = true;
		encryptedTags  = new HashMap<String, byte[]>();
		maskedTags = new HashMap<String, byte[]>();
	}
	
	
	/**
	 * Sets the same flag as startUniPayEMV but keeps the collected maps.
	 */
	public void completeUniPayEMV() {
		executingUniPayEMV = true;
	}
	
	/**
	 * Clears only the flag; the maps and their tags remain readable.
	 */
	public void endUniPayEMV() {
		executingUniPayEMV = false;
	}

	public void setEncryptedUniPay(boolean encryptedUniPay) {
		this.encryptedUniPay = encryptedUniPay;
	}
	
	/**
	 * Returns true without opening a recorder when msr_isSwipeCardRunning reports true, because
	 * the microphone is already in use.
	 */
	private boolean isMicrophoneReady() {
		if (msr_isSwipeCardRunning()) return true;

		AudioRecord _recorder = null;

		// Rates are listed from highest to lowest; any rate whose size query fails is skipped, and
		// the first rate that passes decides the result.
		int[] sampleRates = { 48000, 44100, 32000, 24000, 22050, 16000 };
		int sourceMic = MediaRecorder.AudioSource.MIC;
		int channelConfig = AudioFormat.CHANNEL_IN_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		for (int sampleRate : sampleRates) {
			// Uses four times the minimum buffer size for the chosen rate, mono channel and 16-bit
			// PCM.
			int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 4;

			if (bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize == AudioRecord.ERROR) continue;
			try {
				// A constructor rejection or a recorder that is not STATE_INITIALIZED ends the
				// probe with false.
				_recorder = new AudioRecord(sourceMic, sampleRate, channelConfig, audioFormat, bufferSize);
			} catch (IllegalArgumentException e) {
				return false;
			}
			if (_recorder == null) return false;
			if (_recorder.getState() != AudioRecord.STATE_INITIALIZED) return false;
			// Recording is started only to read back the recording state; the recorder is stopped
			// if it started and is released either way before the result is returned.
			_recorder.startRecording();

			int returnVal = _recorder.getRecordingState();
			if (returnVal == AudioRecord.RECORDSTATE_RECORDING) {
				_recorder.stop();
			}
			_recorder.release();
			if (returnVal == AudioRecord.RECORDSTATE_RECORDING) {
				return true;
			}
			// only the first usable sample rate is tried
			return false;
		}
		return false;
	}
	
	/**
	 * Rebuilds a BER-TLV EMV response that ends in status 9000, keeping only plain tags. It walks
	 * the tags, descending into template 70, records 8C and 8D as CDOL1 and CDOL2, and routes
	 * masked and encrypted values into the UniPay maps. Example: 70 04 5A 02 12 34 90 00 is
	 * returned as the same eight bytes. Any truncated tag or length returns the input unchanged.
	 */
	public byte[] parseR_APDU(byte[] data) {

		// Input shorter than three bytes, or whose last two bytes are not 90 00, is returned as
		// is.
		if (data.length < 3) return data;
		if ((data[data.length-2] & 0xFF) != 0x90) return data;
		if ((data[data.length-1] & 0xFF) != 0x00) return data;
		
		String apdu = Common.getHexStringFromBytes(data);
		UMLog.i("EMV_KERNEL", "R-APDU Parse Original: " + apdu);
		
		Boolean isMasked;
		Boolean isEncrypted;
		Boolean isMultiLen;
		Boolean findTag;
		Boolean moreTags = true;
		
		int tagStartPos;
		int tagLen;
		int position;
		
		Byte lengthByte;
		// Holds the bytes from tag 70 to the end of the input; it stays a single zero byte if no
		// tag 70 with a non-zero length is seen.
		byte root70[] = new byte[1];
		byte value[];
		byte tag[] = new byte[10];
		byte tagName[];
		
		
		// Collects the tags that are written into the rebuilt response; encrypted card tags get
		// fixed filler values here.
		Map<String, byte[]> plainTags = new HashMap<String, byte[]>();
		boolean tagError = false;
		int pos = 0;
		
		// Each pass reads one tag and its length; the loop stops once fewer than three bytes
		// remain, which leaves the trailing status word unread.
		while(moreTags) {
			findTag = true;
			tagLen = 0;
			tagStartPos = pos;
			
			// A zero byte where a tag should start marks the response as malformed: no tag is
			// read, and the zero is then taken as the length byte.
			if (data[pos] == 0) {
				findTag = false;
				tagError = true;
			}
			
			// BER tag rule: a first byte whose low five bits are all set continues the tag, and
			// each later byte continues it while its top bit is set. For example, 9F 1F reads as a
			// two-byte tag. Tags longer than ten bytes abort.
			while(findTag) {
				if (pos >= data.length || tagLen >= tag.length) return data;
				tag[tagLen++] = data[pos++];				

				if (tagLen == 1) {
					if ((tag[0] & 0xFF & 0x1F) != 0x1F) findTag = false;
				} else if ((tag[tagLen-1] & 0xFF & 0x80) != 0x80) {
					findTag = false;
				}
			}

			// The length byte also carries flags. Bits A0 mean masked, bits C0 mean encrypted, and
			// bit 80 means the low two bits count extra length bytes that follow. For example, 82
			// 01 2C gives a length of 300.
			if (pos >= data.length) return data;
			lengthByte = data[pos++];
			isMasked    = ((lengthByte & 0xFF & 0xA0) == 0xA0);
			isEncrypted = ((lengthByte & 0xFF & 0xC0) == 0xC0);
			isMultiLen  = ((lengthByte & 0xFF & 0x80) == 0x80);
			int Length   = lengthByte & 0xFF;

			// If the top bit is set but the low two bits are zero, no extra bytes are read and the
			// length stays the full byte value, for example 80 giving 128.
			position = pos;
			if (isMultiLen) {
				if (position + (lengthByte & 0xFF & 0x03) > data.length) return data;
				switch(lengthByte & 0xFF & 0x03) {
					case 1: // 1 additional byte for length
						Length = (data[position] & 0xFF);
						pos++;
						break;
						
					case 2: // 2 additional byte for length
						Length = (data[position] & 0xFF)*256 + (data[position+1] & 0xFF);
						pos++;
						pos++;
						break;
						
					case 3: // 3 additional byte for length
						Length = (data[position] & 0xFF)*65536 + (data[position+1] & 0xFF)*256 +  (data[position+2] & 0xFF);
						pos++;
						pos++;
						pos++;
						break;
						
					default:
						break;
				}
			}

			// Tags with zero length are skipped without storing anything.
			if (Length > 0) {
				// A length that runs past the end of the input returns the input unchanged.
				if (Length > data.length - pos) return data;
				value = new byte[Length];
				
				for(int x = 0; x < Length; x++) value[x] = data[pos+x];

				tagName = new byte[tagLen];
				for(int x = 0; x < tagLen; x++) tagName[x] = tag[x];
				String tagNameString = Common.getHexStringFromBytes(tagName);
				
				// These checks run before the tag-70 test, so CDOL values are captured whatever
				// flags their length byte carries.
				if(tagNameString.toUpperCase().equals("8C"))
					CDOL1 = value;
				if(tagNameString.toUpperCase().equals("8D"))
					CDOL2 = value;
				
				// Only non-template tags skip past their value; for tag 70, pos stays at the
				// template's first inner tag so the next pass parses its contents.
				if (!tagNameString.equals("70")) {
					pos += Length;
					
					// Masked is tested first, so a length byte with both flag patterns, such as
					// E1, is filed as masked.
					if (isMasked) {
						maskedTags.put(tagNameString, value);
					} else if (isEncrypted) {
						encryptedTags.put(tagNameString, value);
						if(tagNameString.toUpperCase().equals("5A")) {
							plainTags.put(tagNameString, Common.getBytesFromHexString("FFFFFFFFFFFFFFFFFFFF"));
						}
						if(tagNameString.toUpperCase().equals("57")) {
							plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
						}
						if(tagNameString.toUpperCase().equals("9F1F")) {
							plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
						}
						if(tagNameString.toUpperCase().equals("9F20")) {
							plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
						}
					} else if (tagNameString.toUpperCase().equals("DFEE12")) {
						encryptedTags.put(tagNameString, value);
					} else {
						plainTags.put(tagNameString, value);
					}
				} else {
					// Copies from the start of tag 70 through the end of the input, including the
					// status word; this copy is what a malformed response returns.
					root70 = new byte[data.length - tagStartPos];
					for(int x = 0; x < data.length-tagStartPos; x++) root70[x] = data[tagStartPos+x];
				}
			}
			if ((data.length - pos) < 3) moreTags = false;
		}
		
		// When a zero tag byte was seen, the tag-70 copy is returned instead of a rebuilt
		// response, or a single zero byte if no tag 70 was found.
		if (tagError) {
			/* return the data from tag 70 on */
			return root70.clone();
		} else {
			// The inner stream builds the concatenated plain TLVs first, because the outer
			// template's length must be known before it is written.
			ByteArrayOutputStream _finalData = new ByteArrayOutputStream();
			DataOutputStream finalData = new DataOutputStream(_finalData);
			
			ByteArrayOutputStream _tagData = new ByteArrayOutputStream();
			DataOutputStream tagData = new DataOutputStream(_tagData);
			
			try {
				// Tags are written in HashMap iteration order, which need not match their order in
				// the input.
				Set<String> tagKeys = plainTags.keySet();
				Iterator<String> iter = tagKeys.iterator();
				String tagKey; 
				byte[] tagBytes;
				
				while(iter.hasNext()) {
					tagKey = iter.next();
					tagBytes = plainTags.get(tagKey);
					
					tagData.write(Common.getBytesFromHexString(tagKey));
					
					// The minimal BER length form is chosen: up to 127 bytes uses one byte, up to
					// 255 uses 81 plus one byte, up to 65535 uses 82 plus two bytes, and larger
					// values use 83 plus three bytes.
					if (tagBytes.length > 65535) {
						tagData.write(0x83); // 3 Bytes for Length
						tagData.write((byte)((tagBytes.length & 0xFF0000) >> 16));
						tagData.write((byte)((tagBytes.length & 0xFF00) >> 8));
						tagData.write((byte)(tagBytes.length & 0xFF));
					} else if (tagBytes.length > 255) {
						tagData.write(0x82); // 2 Bytes for Length
						tagData.write((byte)((tagBytes.length & 0xFF00) >> 8));
						tagData.write((byte)(tagBytes.length & 0xFF));
					} else if (tagBytes.length > 127) {
						tagData.write(0x81); // 1 Byte for Length
						tagData.write((byte)(tagBytes.length & 0xFF));
					} else {
						tagData.write((byte)tagBytes.length);
					}
					
					tagData.write(tagBytes);
				}
	
					
				// Wraps all plain tags in a single template 70 whose length is encoded with the
				// same rule as each tag.
				finalData.write(Common.getBytesFromHexString("70"));
				if (tagData.size() > 65535){
					finalData.write(0x83); // 3 Bytes for Length
					finalData.write((byte) ((tagData.size() & 0xFF0000) >> 16 ));
					finalData.write((byte) ((tagData.size() & 0xFF00) >> 8 ));
					finalData.write((byte) (tagData.size() & 0xFF));
				} else if (tagData.size() > 255){
					finalData.write(0x82); // 2 Bytes for Length
					finalData.write((byte) ((tagData.size() & 0xFF00) >> 8 ));
					finalData.write((byte) (tagData.size() & 0xFF));
				} else if (tagData.size() > 127){
					finalData.write(0x81); // 1 Bytes for Length
					finalData.write((byte) (tagData.size() & 0xFF));
				} else {
					finalData.write((byte)tagData.size());
				}
				finalData.write(_tagData.toByteArray());
	
				// append status word 9000
				finalData.write(Common.getBytesFromHexString("9000"));
			} catch (IOException e) {
				// A write failure returns the original input rather than a partial response.
				e.printStackTrace();
				return data;
			}
				
			// The result is copied out before the streams are closed, and each close is attempted
			// separately so one failure does not skip the rest.
			byte[] fd = _finalData.toByteArray().clone();
			
			try {
				tagData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				_tagData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				finalData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				_finalData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return fd;
		}
	}

	/**
	 * Checks that the app can raise the music stream to maximum. It makes up to five attempts,
	 * waiting one second before each retry, and on success puts the caller's volume back and
	 * returns true. After five misses it returns false without restoring the volume.
	 */
	private boolean isVolumeInControl() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		for (int count = 0; count < 5; count++) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
			if (count > 0) safeWait(1.0);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == max) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
				return true;
			}
		}

		return false;
	}
	
	private final Object _sleepMonitor = new Object();
	/**
	 * Waits on a private monitor for waitLen seconds, so 1.0 means 1000 ms, and swallows
	 * interrupts. It returns true when less time than requested passed, meaning the wait was woken
	 * or interrupted early, and false after a full wait.
	 */
	private boolean safeWait(double waitLen) {
		final long waitLenMillis = (long)(waitLen * 1000);
		final boolean wasInterrupted;
		
		long time_start = System.currentTimeMillis();
		try {
			synchronized(_sleepMonitor) {
				_sleepMonitor.wait(waitLenMillis);
			}
		}
	    catch (InterruptedException e) { /* they interrupted the thread, nothing to do */	}
		long time_end = System.currentTimeMillis();
		
		if (time_end-time_start < waitLenMillis) 
			wasInterrupted = true; 
		else 
			wasInterrupted = false;
		
		return wasInterrupted;
	}
	
	/**
	 * Every type in this list is reached over USB or Bluetooth, so it returns false; any other
	 * type, including the default DEVICE_UNIMAG, counts as an audio reader.
	 */
	private boolean isAudioDeviceSelected() {
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB 
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB 
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III 
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			return false;
		
		return true;
	}
	
	/**
	 * Only BTPAY and BTMAG count as Bluetooth; BTPAY_USB does not.
	 */
	private boolean isBluetoothDeviceSelected(){
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY 
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Lists the types that have a chip-card reader; BTMAG, Kiosk III and Vendi are not among them.
	 */
	private boolean isICCDeviceSelected() {
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB || 
			connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
			connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
			connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
			connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB ||
			connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			return true;
		
		return false;
	}
	
	/*--------------------------------------------------------------------------------------------------------------------------------
	 * 
	 *Callbacks
	 *
	 *--------------------------------------------------------------------------------------------------------------------------------
	 */
	
	/**
	 * Callback for USB data feedback from SDK
	 */
	private class UsbCallback implements IDTechUsbHidMsg{

		@Override
		public void usb_onReceiveMsgConnected() {

			UMLog.i("IDT_Device::USB callback", "Connected");
			
			// Connection work runs only when the audio manager is not already connected;
			// device_disconnect is called before the listener is told about the new connection.
			if(!_umMan.getState_isConnected()){
				device_disconnect();
				m_recListener.deviceConnected();
				readyForNextCommand = true;
				
				// Augusta and MiniSmart II receive an initial command, and then the chip-card
				// reader is enabled.
				if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
					ResDataStruct respData = new ResDataStruct();
					sendCommand_helper("7253012F0142", 0, respData);
					
					icc_enable(true);
				}
				else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) {
					// The shared static flags are cleared before burst mode is set to 0 and poll
					// mode to 1, and card listening starts last.
					isBurstModeOn = false;
					isAutoPollOn = false;
					isCommandRunning = false;
					device_setBurstMode((byte)0);
					device_setPollMode((byte)1);
					_usb.startListenCard();
				}
			}
		}

		@Override
		public void usb_onReceiveMsgDisconnected() {
			UMLog.i("IDT_Device::USB callback", "Disconnected");
			m_recListener.deviceDisconnected();
		}

		@Override
		public void usb_onReceiveMsgCardData(IDTMSRData msrData) {
			UMLog.i("IDT_Device::USB callback", "Card Data Received");
			
			// For BTPAY_USB the raw bytes are copied into a new IDTMSRData, kept in cardData,
			// parsed and then passed on. The follow-up command is sent even when msrData is null.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
				if(msrData != null){
					cardData = new IDTMSRData();
					cardData.cardData = new byte[msrData.cardData.length];
					System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
					
					Common.parseEMVFormat1(msrData.cardData, cardData);
					m_recListener.swipeMSRData(cardData);
				}
				
				// The same command follows both a card read and a swipe timeout on this reader
				// type.
				ResDataStruct respData = new ResDataStruct();
				sendCommand_helper("7346E131", 0, respData);
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				if(msrData != null){
					m_recListener.swipeMSRData(msrData);
				}
				
				ResDataStruct respData = new ResDataStruct();
				sendCommand_helper("7353011A0130", 0, respData);
			}
			else {
				if(msrData != null){
					m_recListener.swipeMSRData(msrData);
				}
			}
		}

		@Override
		public void usb_onReceiveMsgSwipeTimeout() {
			UMLog.i("IDT_Device::USB callback", "Swipe timeout");
			// After reporting the timeout, BTPAY_USB and Augusta receive the same follow-up
			// commands as after a card read.
			m_recListener.timeout(24);

			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
				ResDataStruct respData = new ResDataStruct();
				sendCommand_helper("7346E131", 0, respData);
			}
			else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
				ResDataStruct respData = new ResDataStruct();
				sendCommand_helper("7353011A0130", 0, respData);
			}
		}

		@Override
		public void usb_onReceiveMsgGetResponse(byte[] resData) {
			// Raw response bytes are forwarded for monitoring with the flag set to true.
			m_recListener.dataInOutMonitor(resData, true);
		}
	}
	
	/**
	 * Callback for Bluetooth data feedback from SDK
	 */
	private class BluetoothCallback implements IDTechBluetoothMsg{

		@Override
		public void bt_onReceiveMsgConnected() {
			UMLog.i("IDT_Device::Bluetooth callback", "Connected");
			
			// Only the connection guard and listener call run here; none of the USB path's
			// per-reader setup commands are sent.
			if(!_umMan.getState_isConnected()){ 
				device_disconnect();
				m_recListener.deviceConnected();
			}
		}

		@Override
		public void bt_onReceiveMsgDisconnected() {
			UMLog.i("IDT_Device::Bluetooth callback", "Disconnected");
			m_recListener.deviceDisconnected();
		}

		@Override
		public void bt_onReceiveMsgCardData(IDTMSRData msrData) {
			UMLog.i("IDT_Device::Bluetooth callback", "Card Data Received");
			
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY){

				if(msrData != null){
					
					// The unframed copy is stored in cardData, while the framed buffer built below
					// is what gets parsed into it.
					cardData = new IDTMSRData();
					cardData.cardData = new byte[msrData.cardData.length];
					System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
					
					// prefix the raw data with 0x02 and its little-endian length
					byte[] data = new byte[msrData.cardData.length + 3];
					
					// Example: 300 bytes of card data give the header 02 2C 01.
					data[0] = (byte)0x02;
					data[1] = (byte)(msrData.cardData.length & 0xFF);
					data[2] = (byte)((msrData.cardData.length >> 8) & 0xFF);
					
					for(int i=0; i < msrData.cardData.length; i++){
						data[3+i] = msrData.cardData[i];
					}
					
					Common.parseEMVFormat1(data, cardData);
					m_recListener.swipeMSRData(cardData);
				}
				
				// The follow-up command is sent after every BTPAY card event, including one with
				// null data.
				ResDataStruct respData = new ResDataStruct();
				sendCommand_helper("7346E131", 0, respData);
			}
			else{
				if(msrData != null){
					m_recListener.swipeMSRData(msrData);
				}
			}
			
		}

		@Override
		public void bt_onReceiveMsgSwipeTimeout() {
			UMLog.i("IDT_Device::Bluetooth callback", "Swipe timeout");
			m_recListener.timeout(24);
			
			// Only BTPAY gets a follow-up command after a timeout; BTMAG just receives the timeout
			// notification.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) {
				ResDataStruct respData = new ResDataStruct();
				sendCommand_helper("7346E131", 0, respData);
			}
		}

		@Override
		public void bt_onReceiveMsgGetResponse(byte[] resData) {
			// Forwards raw Bluetooth response bytes in the same way as the USB callback.
			m_recListener.dataInOutMonitor(resData, true);
		}
	}
}
