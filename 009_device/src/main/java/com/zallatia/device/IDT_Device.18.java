/*
 * Connects card reader devices to an application. It keeps the selected reader type and routes USB
 * and Bluetooth connection, swipe, timeout and response events to a registered listener. For some
 * reader types it also sends fixed follow-up commands after those events. parseR_APDU unpacks a
 * tag-length-value EMV response: it moves masked and encrypted values into per-instance maps,
 * saves tags 8C and 8D in static fields, and rebuilds the plain values into a tag 70 template
 * ending in 90 00. The callbacks and helpers share state through the connectedDevice field and the
 * public static mode flags, which they set around each command sequence.
 */
package com.zallatia.device;
import android.content.Context;
import android.media.AudioManager;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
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

/** Use this class when communicating with a card reader device. */
public class IDT_Device
{
	/**
	 * Audio jack communication manager. The USB and Bluetooth connect callbacks ask it whether it
	 * is connected, and act on the event only when it is not.
	 */
	private final CommManagerAudio _umMan;
	
	/**
	 * Target of TaskExport.stopTasks.
	 */
	private final TaskManager taskManager;

	/**
	 * Starts null. The USB connect callback calls startListenCard on it for MINISMART_II,
	 * KIOSK_III and VENDI readers, so it must be set before such a connection event arrives.
	 */
	private IDTechUsbHid _usb = null;

	/** This variable is a reference to the event listening class that will be notified when events occur.*/
	private OnReceiverListener m_recListener;
	
	/** This map stores all tags returned from the reader that had their value encrypted.*/
	private Map<String, byte[]> encryptedTags = new HashMap<String, byte[]>();
	
	/** This map stores all tags returned from the reader that had their value masked.*/
	private Map<String, byte[]> maskedTags = new HashMap<String, byte[]>();
	
	/**
	 * Used by isVolumeInControl to reach the system AudioManager, so it must be set before that
	 * method runs.
	 */
	private Context context;
	
	/** This stores the card data parsed from the most recent swipe.*/
	private IDTMSRData cardData;
	
	/** This boolean indicates when the reader is ready to receive a new command.*/
	private boolean readyForNextCommand = true;

	/**
	 * These flags are public and static, so every instance and any other class sees and changes
	 * the same values. The callbacks set isCommandRunning true before a fixed command and false
	 * after it.
	 */
	public static boolean isBurstModeOn = false;
	public static boolean isAutoPollOn = false;
	public static boolean isNotificationOn = false;
	public static boolean isCommandRunning = false;
    
	private int timeout = 30;

	/** This stores the reader type set in the current session.*/
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * Static, so the last 8C or 8D value parsed by any instance replaces the previous one. They
	 * stay null until parseR_APDU meets those tags.
	 */
	private static byte[] CDOL1 = null;
	private static byte[] CDOL2 = null;
	
	/**
	 * Parses the Tag Length Value data of an EMV response APDU. Masked and encrypted tags are stored
	 * in the maskedTags and encryptedTags maps; the plain tags are rebuilt into a tag 70 template.
	 * @param data The EMV response APDU.
	 * @return The rebuilt response APDU, or the input when it is not a successful response.
	 */
	public byte[] parseR_APDU(byte[] data)
	{
		// Fewer than three bytes cannot hold a tag, a length and the two status bytes, so the
		// input goes back unchanged.
		if(data.length < 3)
		{
			return data;
		}
		
		// Stays a one-byte zero array unless a tag 70 is seen. It is what the method returns when
		// tagError is set.
		byte[] tag70 = new byte[1];
		boolean tagError = false;
		
		// Only a response whose last two bytes are 90 00 is parsed; a response with any other
		// ending is returned as it came.
		if((data[data.length - 2] & 0xFF) != 0x90)
    	{
    		return data;
    	}
		
    	if((data[data.length - 1] & 0xFF) != 0x00)
    	{
    		return data;
    	}
    	
    	UMLog.i("EMV_KERNEL", "R-APDU Parse Original length: " + data.length);
    	
    	// Plain tags collected here are the only ones written back into the rebuilt template. A
    	// repeated tag keeps only its last value, and the masked and encrypted maps likewise keep
    	// adding entries across calls.
    	Map<String, byte[]> plainTags = new HashMap<String, byte[]>();
    	
    	int pos = 0;
    	boolean moreTags = true;
    	// Tag bytes are gathered here. A tag longer than ten bytes makes the method return the
    	// input unchanged.
    	byte[] tag = new byte[10];
    	
    	int tagStartPos = 0;
    	while(moreTags)
    	{
    		boolean findTag = true;
    		int tagLen = 0;
    		tagStartPos = pos;
    		// A zero byte where a tag should start is taken as no tag. It is then read as a zero
    		// length, so nothing is stored, but tagError makes the method return the saved tag 70
    		// copy at the end instead of a rebuilt template.
    		if(data[pos] == 0x00)
    		{
    			findTag = false;
    			tagError = true;
    		}
    		// Reads a BER tag: if the low five bits of the first byte are all ones, more bytes
    		// follow, and each later byte with its top bit set has another after it. For 9F 1F,
    		// the first byte has 0x1F set and 0x1F has no top bit, so the tag is 9F1F.
    		while(findTag)
    		{
    			if(pos >= data.length || tagLen >= tag.length)
    			{
    				return data;
    			}
    			tag[tagLen++] = data[pos++];
    			if(tagLen == 1)
    			{
    				if((tag[0] & 0xFF & 0x1F) != 0x1F)
    				{
    					findTag = false;
    				}
    			}
    			else
    			{
    				if((int)(tag[tagLen - 1] & 0xFF & 0x80) != 0x80)
    				{
    					findTag = false;
    				}
    			}
    		}
    		
    		// The tag must be followed by at least a length byte.
    		if(pos >= data.length)
    		{
    			return data;
    		}
    		Byte lengthByte = data[pos++];
    		
    		// The length byte carries flags: 0xA0 both set marks a masked value, and 0xC0 both set
    		// marks an encrypted one. Both patterns include 0x80, so masked and encrypted values
    		// always take the multi-byte length path. A byte with all three high bits set counts
    		// as masked, because that branch is tested first below.
    		boolean isMasked = (int)(lengthByte & 0xFF & 0xA0) == 0xA0;
    		boolean isEncrypted = (int)(lengthByte & 0xFF & 0xC0) == 0xC0;
    		boolean isMultiLen = (int)(lengthByte & 0xFF & 0x80) == 0x80;//greater than 
    		//0x80 means length will be expressed in the next byte(s)
    		
    		int valueLength = lengthByte & 0xFF;
    		int position = pos;
    		// The low two bits give how many length bytes follow, from one to three. For 82 01 2C
    		// the length is 1*256 + 44 = 300, and pos moves past the two bytes. When those bits
    		// are zero, no bytes follow and the whole length byte is the length, so A0 gives 160.
    		if(isMultiLen)
    		{
    			// Guards the reads of the following length bytes.
    			if(position + (lengthByte & 0xFF & 0x03) > data.length)
    			{
    				return data;
    			}
    			switch(lengthByte & 0xFF & 0x03)
    			{
    			case 3:
    				valueLength = ((data[position] & 0xFF) * 65536) + ((data[position + 1] & 0xFF) * 256) + (data[position + 2] & 0xFF);
    				pos++;
    				pos++;
    				pos++;
    				break;
    			case 2:
    				valueLength = ((data[position] & 0xFF) * 256) + (data[position + 1] & 0xFF);
    				pos++;
    				pos++;
    				break;
    			case 1:
    				valueLength = data[position] & 0xFF;
    				pos++;
    				break;
    			}
    		}
    		// A zero length stores nothing, and pos already sits on the next tag.
    		if(valueLength > 0)
    		{
    			// A value that would run past the end of the input makes the method return the
    			// input unchanged.
    			if(valueLength > data.length - pos)
    			{
    				return data;
    			}
    			byte[] value = new byte[valueLength];
    			for(int x = 0; x < valueLength; x++)
    			{
    				value[x] = data[pos + x];
    			}
    			byte[] tagName = new byte[tagLen];
    			for(int x = 0; x < tagLen; x++)
    			{
    				tagName[x] = tag[x];
    			}
    			String tagNameString = Common.getHexStringFromBytes(tagName);
    			
    			// Tags 8C and 8D are saved in the static CDOL fields whatever their flags, and
    			// still go through the branches below.
    			if(tagNameString.toUpperCase().equals("8C"))
    			{
    				CDOL1 = value;
    			}
    			
    			if(tagNameString.toUpperCase().equals("8D"))
    			{
    				CDOL2 = value;
    			}
    				
    			// For tag 70, everything from the tag to the end of the input is kept, and pos is
    			// not moved past the value. The next loop pass therefore reads the tags nested
    			// inside the template as if they were at top level. The template itself is not
    			// added to plainTags, so the output has a single new 70 wrapper.
    			if (tagNameString.equals("70"))
    			{
    				tag70 = new byte[data.length - tagStartPos];
    				for(int x = 0; x < data.length - tagStartPos; x++)
    				{
    					tag70[x] = data[tagStartPos + x];
    				}
    			}
    			else 
    			{
    				pos += valueLength;
    				// Masked values go only to maskedTags and are dropped from the rebuilt
    				// template.
    				if(isMasked)
    				{
    					maskedTags.put(tagNameString, value);
    				}
    				else if(isEncrypted)
    				{
    					// Encrypted values go to encryptedTags. For tags 5A, 57, 9F1F and 9F20, a
    					// fixed filler value also goes into plainTags, so the rebuilt template
    					// still carries the tag.
    					encryptedTags.put(tagNameString, value);
    					if(tagNameString.toUpperCase().equals("5A"))
    					{
    						plainTags.put(tagNameString, Common.getBytesFromHexString("FFFFFFFFFFFFFFFFFFFF"));
    					}
    					if(tagNameString.toUpperCase().equals("57"))
    					{
    						plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
    					}
    					if(tagNameString.toUpperCase().equals("9F1F"))
    					{
    						plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
    					}
    					if(tagNameString.toUpperCase().equals("9F20"))
    					{
    						plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
    					}
    				}
    				else if(tagNameString.toUpperCase().equals("DFEE12"))
    				{
    					// DFEE12 is stored in encryptedTags even when its length byte has no
    					// encryption flag, and is left out of the template.
    					encryptedTags.put(tagNameString, value);
    				}
    				else 
    				{
    					plainTags.put(tagNameString, value);
    				}
    			}
    		}
    		// Parsing stops once fewer than three bytes remain past pos, which leaves the two
    		// trailing status bytes unread.
    		if(data.length - pos < 3)
    		{
    			moreTags = false;
    		}
    	}
    	
    	if(tagError)
    	{
    		// The copy returned here holds the original bytes from the tag 70 to the end of the
    		// input, status bytes included.
    		return (byte[]) tag70.clone();
    	}
    	
    	ByteArrayOutputStream _finalData = new ByteArrayOutputStream(); 
    	DataOutputStream finalData = new DataOutputStream(_finalData);
    	
    	ByteArrayOutputStream _tagData = new ByteArrayOutputStream();
    	DataOutputStream tagData = new DataOutputStream(_tagData);
    	
    	// HashMap iteration order decides the tag order in the output, so it need not match the
    	// order in the input.
    	Set<String> keys = plainTags.keySet();
    	try
    	{
    		Iterator<String> iter = keys.iterator();
    		while(iter.hasNext())
    		{
    			String tagNameKey = iter.next();
    			byte[] tagValue = plainTags.get(tagNameKey);
    			tagData.write(Common.getBytesFromHexString(tagNameKey));
    			// Each value length is written in the form it was read in. Up to 0x7F is one byte,
    			// 0x81 plus one byte covers up to 0xFF, 0x82 plus two bytes covers up to 0xFFFF,
    			// and anything larger is 0x83 plus three bytes; a 200-byte value gets 81 C8.
    			if(tagValue.length > 0xFFFF)
    			{
    				tagData.write(0x83);//Length 3 bytes
    				tagData.write((byte)((tagValue.length & 0x00FF0000) >> 16));
    				tagData.write((byte)((tagValue.length & 0x0000FF00) >> 8));
    				tagData.write((byte)(tagValue.length & 0x000000FF));
    			}
    			else if(tagValue.length > 0xFF)
    			{
	    			tagData.write(0x82);//Length 2 bytes
	    			tagData.write((byte)((tagValue.length & 0x0000FF00) >> 8));
	    			tagData.write((byte)(tagValue.length & 0x000000FF));
    			}
    			else if(tagValue.length > 0x7F)//length will be expressed in the next byte(s)
	    		{
	    			tagData.write(0x81);
	    			tagData.write((byte)(tagValue.length & 0x000000FF));
	    		}
    			else
    			{
    				tagData.write(tagValue.length);
    			}
    			tagData.write(tagValue);
    		}
    		
    		// All plain tags are wrapped in one tag 70 whose length follows the same rules; a
    		// 300-byte body gets 70 82 01 2C.
    		finalData.write(Common.getBytesFromHexString("70"));
    		if(tagData.size() > 0xFFFF)
			{
				finalData.write(0x83);//Length 3 bytes
				finalData.write((byte)((tagData.size() & 0x00FF0000) >> 16));
				finalData.write((byte)((tagData.size() & 0x0000FF00) >> 8));
				finalData.write((byte)(tagData.size() & 0x000000FF));
			}
    		else if(tagData.size() > 0xFF)
    		{
    			finalData.write(0x82);//Length 2 bytes
    			finalData.write((byte)((tagData.size() & 0x0000FF00) >> 8));
    			finalData.write((byte)(tagData.size() & 0x000000FF));
    		}
    		else if(tagData.size() > 0x7F)//length will be expressed in the next byte(s)
    		{
    			finalData.write(0x81);
    			finalData.write((byte)(tagData.size() & 0x000000FF));
    		}
    		else
    		{
    			finalData.write(tagData.size());
    		}
    		
    		finalData.write(_tagData.toByteArray());
    		// The success status is appended so the result ends like the input.
    		finalData.write(Common.getBytesFromHexString("9000"));
    	} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
			// On a write error the original input is returned.
			return data;
		}
    	
    	// The copy is taken before the streams are closed. Closing a ByteArrayOutputStream does
    	// not discard its bytes, and each close has its own try so one failure does not skip the
    	// rest.
    	byte[] fd = (byte[]) _finalData.toByteArray().clone();
    	
    	try
    	{
    		tagData.close();
    	} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    	try 
    	{
			_tagData.close();
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    	try
    	{
    		finalData.close();
    	}
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    	try 
    	{
			_finalData.close();
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    	
		return fd;
	}
	
	/**
	 * Tries up to five times to set the music stream to its maximum, waiting a second before every
	 * retry after the first. It returns true once the read-back volume equals the maximum. Only on
	 * success is the volume put back to its starting level; on failure it is left at whatever the
	 * last attempt produced.
	 */
	private boolean isVolumeInControl()
	{
		boolean result = false;
		
		int count = 0;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//current volume - store here
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		int checkVolume = 0;
		while(count < 5)//try 5 times to achieve max volume
		{
			count++;
			
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
			
			if(count > 1)
			{
				safeWait(1);
			}
			
			checkVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			if(checkVolume == max)
			{
				result = true;
				break;
			}
		}
		
		if(result)
		{
			//reset volume to original level
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
		}
		
		return result;
	}
	
	/**
	 * Only safeWait waits on this object.
	 */
	private final Object _sleepMonitor = new Object();
	/**
	 * Blocks on the private monitor for waitLen seconds, so 1 becomes 1000 ms, and returns true if
	 * it woke early by notify, interrupt or spurious wakeup. An interrupt is swallowed, which
	 * leaves the thread's interrupt status cleared. A waitLen below one millisecond gives wait(0),
	 * which waits until notified.
	 */
	private boolean safeWait(double waitLen) // returns true if the wait ended early
	{
		long waitLenMillis = (long)(waitLen * 1000);
		long time_start = System.currentTimeMillis();
		try{ 
			synchronized (_sleepMonitor){ 
				_sleepMonitor.wait(waitLenMillis); 
			}
		}
		catch(InterruptedException ee){}
		long time_end = System.currentTimeMillis();
		return (time_end-time_start < waitLenMillis);
	}
	
	private boolean isAudioDeviceSelected()
	{
		// Reports an audio jack reader for every type not named in this list, including the
		// default DEVICE_UNIMAG.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880)
		{
			return false;
		}
		
		return true;
	}
	
	private boolean isBluetoothDeviceSelected()
	{
		// Only BTPAY and BTMAG count here; UNIPAY_III_BT is reported by
		// isBluetoothLEDeviceSelected instead.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
		{
			return true;
		}
		
		return false;
	}
	
	private boolean isBluetoothLEDeviceSelected()
	{
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)
		{
			return true;
		}
		
		return false;
	}
	
	private boolean isICCDeviceSelected()
	{
		// The types listed here are the ones treated as having a chip card interface.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880)
		{
			return true;
		}

		return false;
	}
	
	/** Class implementing USB Listener class to receive data from Android HID for USB connection.*/
    private class UsbCallback implements IDTechUsbHidMsg
    {
        public void usb_onReceiveMsgConnected()
        {
        	UMLog.i("IDT_Device::USB callback", "Connected");
        	// The event is acted on only while the audio jack manager reports no connection.
        	// device_disconnect runs first, before the listener hears of the connection.
        	if(!_umMan.getState_isConnected())
        	{
        		device_disconnect();
        		m_recListener.deviceConnected();
        		readyForNextCommand = true;

        		// For AUGUSTA and MINISMART_II, a fixed setup command is sent and chip card
        		// support is enabled, with isCommandRunning held true for the whole sequence.
        		// MINISMART_II then also starts listening for cards.
        		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
        		{
        			isCommandRunning = true;
        			waitForNotification();
        			ResDataStruct respData = new ResDataStruct();
    				sendCommand_helper("7253012F0142", 0, respData);
    				icc_enable(true);
    				isNotificationOn = true;
    				isCommandRunning = false;

                    if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                        _usb.startListenCard();
                    }

        		}
        		else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
        				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
        		{
        			isBurstModeOn = false;
        			isAutoPollOn = false;
        			
        			// In boot loader mode the reader is not sent the burst and poll settings. The
        			// static flags are cleared either way.
        			if(Common.getBootLoaderMode() == false)
        			{
        				device_setBurstMode((byte) 0);
        				device_setPollMode((byte) 1);
        			}
        			
					isCommandRunning = false;
					_usb.startListenCard();
        		}
        	}
        }

        public void usb_onReceiveMsgDisconnected()
        {
        	UMLog.i("IDT_Device::USB callback", "Disconnected");
        	
        	// Resetting isCommandRunning here means a sequence cut off mid-command does not leave
        	// it set after the disconnect.
        	isCommandRunning = false;
        	m_recListener.deviceDisconnected();
        }

        public void usb_onReceiveMsgCardData(IDTMSRData msrData)
        {
        	UMLog.i("IDT_Device::USB callback", "Card Data Received");
        	
        	// For BTPAY_USB, the raw bytes are copied into the cardData field and parsed by
        	// Common.parseEMVFormat1, and that parsed copy goes to the listener. The fixed
        	// follow-up command is sent even when msrData is null.
        	if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)
        	{
        		if(msrData != null)
	        	{
	        		cardData = new IDTMSRData();
	        		cardData.cardData = new byte[msrData.cardData.length];
	    			System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
	        		
	    			Common.parseEMVFormat1(msrData.cardData, cardData);
	    			m_recListener.swipeMSRData(cardData);
        		}	        		
        		
        		ResDataStruct respData = new ResDataStruct();
        		isCommandRunning = true;
    			waitForNotification();
    			sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
        	}
        	else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        	{
        		// AUGUSTA passes the data through unparsed, then sends its own follow-up command.
        		if(msrData != null)
        		{
        			m_recListener.swipeMSRData(msrData);
        		}
        		
        		ResDataStruct respData = new ResDataStruct();
        		isCommandRunning = true;
    			waitForNotification();
    			sendCommand_helper("7353011A0130", 0, respData);
				isCommandRunning = false;
        	}
        	else
        	{
        		if(msrData != null)
        		{
        			m_recListener.swipeMSRData(msrData);
        		}
        	}
        }

        /** This callback is received when MSR has timed out. */
        public void usb_onReceiveMsgSwipeTimeout()
        {
        	UMLog.i("IDT_Device::USB callback", "Swipe timeout");
        	
        	// The listener is told first; BTPAY_USB and AUGUSTA then get the same follow-up
        	// commands as after a swipe.
        	m_recListener.timeout(24);
        	
        	if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)
        	{
        		ResDataStruct respData = new ResDataStruct();
        		isCommandRunning = true;
    			waitForNotification();
    			sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
        	}
        	else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        	{
        		ResDataStruct respData = new ResDataStruct();
        		isCommandRunning = true;
    			waitForNotification();
    			sendCommand_helper("7353011A0130", 0, respData);
				isCommandRunning = false;
        	}
        }

        public void usb_onReceiveMsgGetResponse(byte[] resData)
        {
        	m_recListener.dataInOutMonitor(resData, true);
        }
        
        public void usb_onReceiveMsgGetICCNotifyInfo(byte[] resData)
        {
        	String strMessage = "";
			
			// Only the two exact four-byte payloads 4E 20 00 00 and 4E 20 00 01 get a message. Any
			// other payload, or null, reaches the listener with an empty message.
			if(resData != null)
			{
				if(resData.length == 4)
				{
					if(resData[0] == (byte)0x4E && resData[1] == (byte)0x20 && resData[2] == (byte)0x00 && resData[3] == (byte)0x00)
					{
						strMessage = "ICC card removed";
					}
					else if(resData[0] == (byte)0x4E && resData[1] == (byte)0x20 && resData[2] == (byte)0x00 && resData[3] == (byte)0x01)
					{
						strMessage = "ICC card seated";
					}
				}
			}
      
        	m_recListener.ICCNotifyInfo(resData, strMessage);
        }
    }

	/** Class implementing Bluetooth Listener to receive data from an Android HID for Bluetooth connection.*/
	private class BluetoothCallback implements IDTechBluetoothMsg
	{
		public void bt_onReceiveMsgConnected()
		{
			UMLog.i("IDT_Device::Bluetooth callback", "Connected");
			// Same rule as the USB connect callback: nothing happens while the audio jack manager
			// reports a connection.
			if(!_umMan.getState_isConnected())
			{
				device_disconnect();
				
        		m_recListener.deviceConnected();
			}
		}

		public void bt_onReceiveMsgDisconnected()
		{
			UMLog.i("IDT_Device::Bluetooth callback", "Disconnected");
			
			isCommandRunning = false;
    		m_recListener.deviceDisconnected();
		}

		public void bt_onReceiveMsgCardData(IDTMSRData msrData)
		{
			UMLog.i("IDT_Device::Bluetooth callback", "Card Data Received");
			
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY)
        	{
        		if(msrData != null)
	        	{
        			cardData = new IDTMSRData();
	        		cardData.cardData = new byte[msrData.cardData.length];
	    			System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);
	    			
	        		// Builds the input that parseEMVFormat1 gets here: 0x02, then the data length
	        		// low byte first, then the data. For example, 300 bytes of data gives 02 2C 01
	        		// followed by the bytes. The USB path passes the data without this header.
	        		byte[] temp = new byte[msrData.cardData.length + 3];
	        		temp[0] = 0x02;
	        		temp[1] = (byte) (msrData.cardData.length & 0xFF);
	        		temp[2] = (byte) ((msrData.cardData.length >> 8) & 0xFF);
	        		
	        		System.arraycopy(msrData.cardData, 0, temp, 3, msrData.cardData.length);
	        		Common.parseEMVFormat1(temp, cardData);
	        		m_recListener.swipeMSRData(cardData);
	        		
        		}	        		
        		
        		ResDataStruct respData = new ResDataStruct();
        		isCommandRunning = true;
    			waitForNotification();
    			sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
        	}
        	else
        	{
        		if(msrData != null)
        		{
        			m_recListener.swipeMSRData(msrData);
        		}
        	}
		}

		/** This callback is received when MSR has timed out. */
		public void bt_onReceiveMsgSwipeTimeout()
		{
			UMLog.i("IDT_Device::Bluetooth callback", "Swipe timeout");
			
			// Only BTPAY gets a follow-up command after a timeout.
			m_recListener.timeout(24);
			
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY)
        	{
				ResDataStruct respData = new ResDataStruct();
        		isCommandRunning = true;
    			waitForNotification();
    			sendCommand_helper("7346E131", 0, respData);
				isCommandRunning = false;
        	}
		}

		public void bt_onReceiveMsgGetResponse(byte[] resData)
		{
			m_recListener.dataInOutMonitor(resData, true);
		}
	}

	/**
	 * Only IDT_Device can create it, because the constructor is private. Each method reads or
	 * changes the enclosing instance's state.
	 */
	public class TaskExport 
	{
		private TaskExport(){}
		
		public ReaderInfo.DEVICE_TYPE getReaderType() {
			return connectedDevice;
		}

		private boolean allowSwitchReaders = true;
		/**
		 * Ignored while switching is disallowed. Otherwise both the field and Common's device type
		 * are updated, so the two stay in step.
		 */
		public void setReaderType(ReaderInfo.DEVICE_TYPE readerType) {
			if (allowSwitchReaders) {
				connectedDevice = readerType;
				Common.setDeviceType(readerType);
			}
		}
		
		public boolean isAllowSwitchReaders() { return allowSwitchReaders; }
		public void setAllowSwitchReaders(boolean switchReaders) { allowSwitchReaders = switchReaders; }
		
		public void stopTasks() {
			taskManager.task_stop();
		}
		public StructConfigParameters getConfig() {
			return _umMan.getCfg_config();
		}
		
		public boolean startConnectTask() {
			// Delegates to device_connect and returns its result.
			return device_connect();
		}
	}
}
