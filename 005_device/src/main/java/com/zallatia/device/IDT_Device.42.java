/*
 * Sends commands to a card reader through a shared TaskManager and audio communication manager,
 * and turns their results into integer status codes. Each public command checks the static
 * readiness flags and the connected device type, sends through sendCommand_helper up to maxLoopNum
 * times, then maps the transport result and reply bytes to a status via returnACK and
 * returnResult. parseR_APDU walks EMV response TLV data: it stores CDOL values in static fields,
 * sorts masked and encrypted tags into the per-instance maps that startUniPayEMV creates, and
 * rebuilds the plain tags as one 70 template. Audio helpers probe the microphone and the
 * music-stream volume through the static context.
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

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IDT_Device {

	/**
	 * Audio communication manager; autoConfig_start binds it to the task manager and resets its
	 * IOManager player, and stopWaitingTask notifies that IOManager to wake a blocked task.
	 */
	private final CommManagerAudio _umMan;
	private final TaskManager taskManager;

	
    private boolean executingUniPayEMV = false;
    private boolean encryptedUniPay = false;
    /**
     * Both maps stay null until startUniPayEMV, and parseR_APDU writes into them whenever it meets
     * masked, encrypted or DFEE12 tags, so startUniPayEMV has to run before such a response is
     * parsed.
     */
    private Map<String, byte[]> encryptedTags = null;
    private Map<String, byte[]> maskedTags = null;


	/**
	 * Static and shared by every instance; isVolumeInControl gets the AudioManager from it, so it
	 * must be set before autoConfig_start reaches the volume check.
	 */
	public static Context context = null;
	/**
	 * Upper bound on send attempts in lcd_getInputFieldValue; the do-while always sends at least
	 * once, even when this is 0 or negative.
	 */
	public static int maxLoopNum = 1;

	private boolean readyForNextCommand = true;
	/**
	 * Set true once a command passes its checks, and cleared on each return path that follows.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * Static, so one selected device type steers the branches of returnACK, isAudioDeviceSelected
	 * and the command checks for all instances.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * Overwritten by parseR_APDU whenever tag 8C or 8D appears, whatever flags its length byte
	 * carries.
	 */
	private static byte[] CDOL1 = null;
	private static byte[] CDOL2 = null;
	/**
	 * The guard checks run in a fixed order (null result holder, readiness flags, device type,
	 * connection, ID length), and the first one that fails returns its code. Only after all of
	 * them pass does the method set isCommandRunning and send a command built from two fixed bytes
	 * and the four ID bytes.
	 */
	public int lcd_getInputFieldValue(byte[] listGraphicsID, ResDataStruct respData){
		// No holder exists to carry a status code, so only the return value reports the failure;
		// it is the same code used for a bad ID length.
		if(respData == null)
			return 27392;
		
		if(!readyForNextCommand || !readyForCardSwipe){
			respData.statusCode  = 29696;
			return 29696;
		}
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
			respData.statusCode  = 20;
			return 20;
		}
		
        if (!device_isConnected()) {
        	respData.statusCode  = 1;
        	return 1;
        }
        
		if(listGraphicsID == null || listGraphicsID.length != 4){
			respData.statusCode  = 27392;
			return 27392;
		}

        isCommandRunning = true;
        
		waitForNotification();
        TaskManager.TaskStartRet r;
        // rt starts at 9 so that a failed send can never satisfy the exit test on its own.
        int loopNum = 0, cmd = 0, rt = 9;
        do {
			 r = sendCommand_helper(
					Common.getHexStringFromBytes(
							Common.grsiP2Command(
							 (byte) -125, (byte) 29, listGraphicsID)), 0, respData);
						 
        	loopNum++;
			if (r == TaskManager.TaskStartRet.SUCCESS) {
                if (respData.resData == null) {
                	isCommandRunning = false;
                	respData.statusCode  = 21;
                	return 21;
                }
                // A lone zero byte is treated as a failed reply and returns 3 at once without
                // retrying.
                if (respData.resData.length == 1 && respData.resData[0] == 0) {
                	isCommandRunning = false;
                	respData.statusCode  = 3;
                	return 3;
                }
                rt = 9;
				int len = respData.resData.length;
				// Byte 11 is the result and byte 10 the echoed command. For example, byte 10 =
				// 0x83 (-125) and byte 11 = 0 stop the loop, while byte 11 = 5 makes rt 9 and
				// triggers another attempt. A reply of 11 bytes or fewer keeps rt at 9.
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					rt = (rt == 0) ? rt : 9;
				}
			}
		} while (!(loopNum >= maxLoopNum || (rt == 0 && cmd == -125)));

		// Only the last attempt's result and reply decide the status.
		int returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		
        isCommandRunning = false;
        
        // Each reply byte becomes one char from 0 to 255. The & 0xff stops sign extension, so byte
        // -1 gives char 255 rather than 0xFFFF.
        if(respData.resData != null && respData.resData.length > 0){
            respData.stringArray = new String[1]; 
			char[] ch = new char[respData.resData.length];
			for (int i = 0; i < ch.length; i++)
				ch[i] = (char) (respData.resData[i] & 0xff);
            respData.stringArray[0] = new String(ch);
        }
        
        respData.statusCode  = returnCode;
        return returnCode;
	}

	/**
	 * Reached after any send; a non-SUCCESS result goes straight to returnResult. For SUCCESS, a
	 * missing reply gives 21 and a single zero byte gives 3. The listed device types read byte 11
	 * as the device result, and every other type is judged by an ACK check on the reply.
	 */
	private int returnACK(TaskManager.TaskStartRet ret, ResDataStruct respData) {
		if (ret == TaskManager.TaskStartRet.SUCCESS) {
			try {
				if (respData == null) {
					return 21;
				} else if (respData.resData == null) {
					return 21;
				} else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
						&& respData.resData.length == 3 && respData.resData[0] == 0x15 && respData.resData[1] == (byte) 0x81 && respData.resData[2] == 0x00) {
					return 3;
				} else if (respData.resData.length == 1 && respData.resData[0] == 0) {
					return 3;
				} else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
						|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) {
					if (respData.resData.length > 11 && respData.resData[11] != 0) {
						// & binds tighter than |, so this is 0xEE00 | (byte & 0xFF); byte 0x05
						// gives 0xEE05 and byte 0x9A gives 0xEE9A, both without sign extension.
						return 0xee00 | 0xff & respData.resData[11];
					} else {
						return 0;
					}
				} else {

					// The first five types use the UM ACK check and the rest use the general one.
					// A result of 1 means success, any other non-zero value gives 9, and 0 falls
					// through to a device-specific error code.
					int check = 0;
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
							|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
						check = Common.Response.checkUMACK(respData.resData);
					} else {
						check = Common.Response.checkACK(respData.resData);
					}
					
					if (1 == check) {
						return 0;
					} else if (check != 0) {
						return 9;
					}
					if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {
						return 10;
					}
					return Common.Response.ErrorCode(respData.resData);
				}
			} catch (Exception ex) {
				return 9;
			}
		}
		return returnResult(ret);
	}


	/**
	 * Turns a transport result into a status code. SDK_BUSY asks the task manager for the code of
	 * the task already running, and any value not matched here gives 9.
	 */
	private int returnResult(TaskManager.TaskStartRet ret)
	{
		if (ret == TaskManager.TaskStartRet.SDK_BUSY)
		{
			return taskManager.getRuningTaskCode();
		}
		else if (ret == TaskManager.TaskStartRet.NO_READER)
		{
			return 18;
		}
		else if (ret == TaskManager.TaskStartRet.NO_CONFIG)
		{
			return 17;
		}
		else if (ret == TaskManager.TaskStartRet.NOT_CONNECTED)
		{
			return 1;
		}
		else if (ret == TaskManager.TaskStartRet.NOT_SUPPORTED)
		{
			return 20;
		}
		else if (ret == TaskManager.TaskStartRet.NO_RESPONSE)
		{
			return 21;
		}
		else if (ret == TaskManager.TaskStartRet.BLE_CMD_OVERFLOW)
		{
			return 60941;
		}
		else if (ret == TaskManager.TaskStartRet.SUCCESS)
		{
			return 0;
		}

		return 9;
	}

	/**
	 * The checks run in order: readiness flags, then audio device type, then volume. The volume
	 * check is last because it changes the music-stream volume, so it only runs for audio device
	 * types. The IO manager is bound and its player reset before the task starts.
	 */
	public int autoConfig_start(String strXMLFilename)
	{
		if (!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if(!isAudioDeviceSelected()){
			return 20;
		}

		if(!isVolumeInControl()){
			return 22;
		}

		taskManager.setReaderXommunication(_umMan);
		_umMan.getIntern_IOManager().resetPlayer();
		
		TaskManager.TaskStartRet r = taskManager.task_start_autoConfig(strXMLFilename);

		return returnResult(r);
	}

	public void autoConfig_stop()
	{
		taskManager.task_stop();
	}

	/**
	 * Acts only when one of the six listed tasks is running and does nothing otherwise. The
	 * IOManager is notified first so that a task blocked on IO wakes up, and then the task is
	 * stopped.
	 */
	public void stopWaitingTask() {
		// message one to wake up
		TaskManager.RUNING_TASK runningTask = taskManager.getState_getRunningTask();
		if (runningTask == TaskManager.RUNING_TASK.TASK_MSR
				|| runningTask == TaskManager.RUNING_TASK.TASK_EMVL2
				|| runningTask == TaskManager.RUNING_TASK.TASK_CONNECT 
				|| runningTask == TaskManager.RUNING_TASK.TASK_COMMAND
				|| runningTask == TaskManager.RUNING_TASK.TASK_AUTO_CONFIG
				|| runningTask == TaskManager.RUNING_TASK.TASK_RKI)
		{
			_umMan.getIntern_IOManager().notifyIoManager();
			taskManager.task_stop();
		}
	}
		
	/**
	 * The first argument picks the timeout slot: 0 for MSR, 1 for PIN, 2 for APDU exchange. The
	 * EMV setter below also passes 0, so it writes the same slot as this one.
	 */
	public boolean setWaitingMSRResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(0, timeoutValue);
	}
	
	private boolean setWaitingEMVResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(0, timeoutValue);
	}
		
	public boolean setWaitingExchangeAPDUResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(2, timeoutValue);
	}
	
	public boolean setWaitingPINResponseTimeout(int timeoutValue) {
		return taskManager.setWaitingResponseTimeout(1, timeoutValue);
	}
	
	/**
	 * The listener is registered in both Common and IOManager, which hold it statically for all
	 * instances.
	 */
	public void setEMVListener(OnReceiverListener callback)
	{
		Common.setEMVListener(callback);
		IOManager.setEMVListener(callback);

	}
	
	public ReaderInfo.SupportStatus getSupportStatus(ReaderInfo.DEVICE_TYPE readerType)
	{
		return _umMan.getInfo_supportStatus(readerType);
	}


	/**
	 * Returns the live map itself, which is null before startUniPayEMV and is refilled by later
	 * parses.
	 */
	public Map<String, byte[]> getUniPayEncryptedTags()
	{
		return encryptedTags;
	}

	public Map<String, byte[]> getUniPayMaskedTags()
	{
		return maskedTags;
	}
	
    /**
     * New maps on every call, so tags collected by an earlier transaction are no longer returned.
     */
    public void startUniPayEMV()
    {
        this.executingUniPayEMV = true;
        this.encryptedTags = new HashMap<String, byte[]>();
        this.maskedTags = new HashMap<String, byte[]>();
    }

    public void completeUniPayEMV()
    {
        this.executingUniPayEMV = true;
    	 
    }
    
    public void endUniPayEMV()
    {
        this.executingUniPayEMV = false;
    }

    public void setEncryptedUniPay (boolean isEncrypted)
    {
        this.encryptedUniPay = isEncrypted;
    }

    /**
     * Returns true at once while a swipe is running, without opening a recorder. Otherwise it
     * opens a mono 16-bit recorder at the first listed rate whose buffer size is accepted, starts
     * it, and reports whether it entered the recording state.
     */
    private boolean isMicrophoneReady()
    {
    	if (msr_isSwipeCardRunning())
    		return true;
    	
    	int sampleRates[] = { 48000, 44100, 32000, 24000, 22050, 16000 };
    	int sourceMic = MediaRecorder.AudioSource.MIC;
    	int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    	int bufferSize = 0;

    	AudioRecord _recorder = null;
    	
    	// Only the first sample rate with a usable buffer size is tried
    	for (int availFrequency : sampleRates)
    	{
    		bufferSize = AudioRecord.getMinBufferSize(availFrequency, channelConfig, audioFormat) * 4;
			
			if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE)
			{
				continue;
			}
    		
			try 
			{
				_recorder = new AudioRecord(sourceMic, availFrequency, channelConfig, audioFormat, bufferSize);
			}
			catch (IllegalArgumentException exc)
			{
				return false;
			}
			
			break;
    	}

    	if (_recorder == null)
    		return false;
    	
    	if (_recorder.getState() != AudioRecord.STATE_INITIALIZED)
    		return false;

    	// The state is read right after startRecording; the recorder is stopped only if it
    	// started, and it is released in both cases before the result is returned.
    	_recorder.startRecording();

        int returnVal = _recorder.getRecordingState();
    	
    	if (returnVal == AudioRecord.RECORDSTATE_RECORDING)
    		_recorder.stop();

    	_recorder.release();
    	
    	if (returnVal == AudioRecord.RECORDSTATE_RECORDING)
    		return true;
    	else
    		return false;
    }

	/**
	 * Expects a reply ending in status 90 00; anything shorter than 3 bytes, with another status,
	 * or truncated in any tag or length returns the input unchanged. Otherwise it parses BER-TLV
	 * tags, keeps plain ones in plainTags, diverts masked and encrypted ones into the instance
	 * maps, and returns a rebuilt 70 template of the plain tags followed by 90 00.
	 */
	public byte[] parseR_APDU(byte[] data)
    {
        if (data.length < 3) return data;

        byte[] tag70 = new byte[1];
        boolean tagError = false;
        if (((int)data[data.length - 2] & 0xFF) != 0x90) return data;
        if (((int)data[data.length - 1] & 0xFF) != 0x00) return data;
        
        String apdu = Common.getHexStringFromBytes(data);
        UMLog.i("EMV_KERNEL", "R-APDU Parse Original: " + apdu);
        
        Map<String, byte[]> plainTags = new HashMap<String, byte[]>();
        
        int pos = 0;
        boolean moreTags = true;
        int tagLen = 0;
        byte[] tag = new byte[10];
        int tagStartPos = 0;
        while (moreTags)
        {
        	tagStartPos = pos;
            boolean findTag = true;
            tagLen = 0;
            
            // A tag that starts with a zero byte sets tagError. The method then returns the copied
            // 70 template instead of a rebuilt one, or a single zero byte if no 70 tag was seen.
            if (data[pos] == 0)
            {
                findTag = false;
                tagError = true;
            }
            
            //Lookup Header Tag
            while (findTag)
            {
                // Guards against reading past the data and against tags longer than the 10-byte
                // buffer.
                if (pos >= data.length || tagLen >= tag.length)
                    return data;
                tag[tagLen++] = data[pos++];
                
                if (tagLen == 1)
                {
                    // A first byte with all five low bits set (0x1F) means more tag bytes follow,
                    // and each later byte continues the tag while bit 0x80 is set. For example, 9F
                    // 1F reads as tag 9F1F because 0x9F & 0x1F = 0x1F and 0x1F has no 0x80 bit.
                    if ((((int)tag[0] & 0xFF) & 0x1F) != 0x1F)
                        findTag = false;
                }
                else if (((((int)tag[tagLen - 1] & 0xFF) & 0x80) != 0x80))
                    findTag = false;
            }

            int valueLength = 0;
            if (pos >= data.length)
                return data;
            byte getLen = data[pos++];
            // The length byte carries flags as well as the length: the 0xA0 bits mark a masked
            // value, 0xC0 an encrypted one, and 0x80 a multi-byte length whose low two bits count
            // the length bytes that follow. A byte matching both the masked and encrypted patterns
            // is filed as masked, because that branch is tested first.
            boolean isMasked = ((getLen & 0xFF) & 0xA0) == 0xA0;
            boolean isEncrypted = ((getLen & 0xFF) & 0xC0) == 0xC0;
			boolean isMultiLen = (getLen & 0xff & 0x80) == 0x80;
            valueLength = getLen & 0xFF;

            int position = pos;

            if (isMultiLen)
            {
                int lenOfLen = getLen & 0xFF & 0x03;
                if (lenOfLen > data.length - position)
                    return data;
                switch (lenOfLen)
                {
                    case 1:	//Just looking one byte of length
                        valueLength = data[position] & 0xff;
                        pos++;
                        break;
                    case 2: //Looking at two bytes for length
                        // Big-endian length: for example, 0x82 followed by 01 2C gives 1 * 256 +
                        // 44 = 300.
                        valueLength = ((data[position] & 0xFF) * 256) + (data[position + 1] & 0xFF);
                        pos++;
                        pos++;
                        break;
                    case 3: //Looking at three bytes long for value length
                        valueLength = ((data[position] & 0xFF) * 65536) + ((data[position + 1] & 0xFF) * 256) + (data[position + 2] & 0xFF);
                        pos++;
                        pos++;
                        pos++;
                        break;

                }
            }

            if (valueLength > data.length - pos)
                return data;

            if (valueLength > 0)
            {

				byte[] value = new byte[valueLength];

                for (int x = 0; x < valueLength; x++)
                    value[x] = data[pos + x];

                byte[] tagName = new byte[tagLen];
                for (int x = 0; x < tagLen; x++)
                    tagName[x] = tag[x];

                String tagNameString = Common.getHexStringFromBytes(tagName);

                if (tagNameString.toUpperCase().equals("8C"))
					CDOL1 = value;

                if (tagNameString.toUpperCase().equals("8D"))
                	CDOL2 = value;
                
                // For tag 70, pos is not moved past the value, so the next pass parses the
                // template's contents as tags of their own. The bytes from the tag's start to the
                // end of the data, including the 90 00 status, are also kept as a copy.
                if (!tagNameString.equals("70"))
                {
					pos += valueLength; // Move past the value
					
					// Masked and encrypted values are kept apart from the plain tags
					if (isMasked) 
					{
						maskedTags.put(tagNameString, value);
					}
					else if (isEncrypted) 
					{
						// Encrypted values are dropped from plainTags except for four tags. Those
						// keep fixed byte patterns of fixed lengths so that they still appear in
						// the rebuilt template.
						encryptedTags.put(tagNameString, value);
						
						if (tagNameString.toUpperCase().equals("5A"))
						{
							plainTags.put(tagNameString, Common.getBytesFromHexString("FFFFFFFFFFFFFFFFFFFF"));
						}
						
						if (tagNameString.toUpperCase().equals("57"))
						{
							plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
						}
						
						if (tagNameString.toUpperCase().equals("9F1F"))
						{
							plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
						}
						
						if (tagNameString.toUpperCase().equals("9F20"))
						{
							plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
						}	
					}
					else if (tagNameString.toUpperCase().equals("DFEE12"))
					{
						encryptedTags.put(tagNameString, value);
					}
					else	//PLAIN:  Use the value, it's real data
					{
						plainTags.put(tagNameString, value);
					}
                }
                else
                {
                    tag70 = new byte[data.length - tagStartPos];
                    
                    for (int x = 0; x < (data.length - tagStartPos); x++)
                        tag70[x] = data[tagStartPos + x];
                }
                
            }            
            // Stops when fewer than 3 bytes remain. This means that once the last TLV has been
            // read, the trailing two-byte 90 00 is never parsed as a tag.
            if ((data.length - pos) < 3)
                moreTags = false;
        }
        if (tagError)
        {
            return tag70.clone();
        }
		else
        {
			ByteArrayOutputStream _finalData = new ByteArrayOutputStream();
			DataOutputStream finalData = new DataOutputStream(_finalData); 
			ByteArrayOutputStream _tagData = new ByteArrayOutputStream();
			DataOutputStream tagData = new DataOutputStream(_tagData);
			
            // Tags are written in HashMap iteration order, which need not match their order in the
            // input.
            Set<String> tagKeys = plainTags.keySet();
            
            try {
            	Iterator<String> iter = tagKeys.iterator();
                //Write out the formatted list
                while(iter.hasNext())
                {
                    String tagHex = iter.next();
                    byte[] tagValue = plainTags.get(tagHex);

                    tagData.write(Common.getBytesFromHexString(tagHex));
                    
                    // Lengths use the BER-TLV forms: up to 127 fits in one byte, 128 to 255 uses
                    // 81 xx, 256 to 65535 uses 82 xx xx, and anything larger uses 83 with three
                    // bytes. For example, 300 is written as 82 01 2C.
                    if (tagValue.length > 0xFFFF)
                    {
                    	tagData.write((byte)0x83);
                    	tagData.write((byte)((tagValue.length & 0xFF0000) >> 16));
                    	tagData.write((byte)((tagValue.length & 0xFF00) >> 8 ));
                    	tagData.write((byte)((tagValue.length & 0xFF)));
                    }
                    else if (tagValue.length > 0xFF)
                    {
                        tagData.write((byte)0x82);
                        tagData.write((byte)((tagValue.length & 0xFF00) >> 8));
                        tagData.write((byte)(tagValue.length & 0xFF));
                    }
                    else if (tagValue.length > 127)
                    {
                        tagData.write((byte)0x81);
                        tagData.write((byte)(tagValue.length & 0xFF));
                    }
                    else
                    {
                        // DataOutputStream.write(int) writes only the low byte, which is enough
                        // here because the value is at most 127.
                        tagData.write(tagValue.length);
                    }

                    tagData.write(tagValue); 
                }
    			//Calculate the tag total length

                finalData.write(Common.getBytesFromHexString("70"));
                                    
                // The 70 wrapper's length is encoded with the same rule, applied to the total size
                // of the tag bytes written above.
                if (tagData.size() > 0xFFFF)
                {
                	finalData.write((byte)0x83);
                	finalData.write((byte)((tagData.size() & 0xFF0000) >> 16));
                	finalData.write((byte)((tagData.size() & 0xFF00) >> 8));
                	finalData.write((byte)((tagData.size() & 0xFF)));
                }
                else if (tagData.size() > 0xFF)
                {
                    finalData.write((byte)0x82);
                    finalData.write((byte)((tagData.size() & 0xFF00) >> 8));
                    finalData.write((byte)(tagData.size() & 0xFF));
                }
                else if (tagData.size() > 127)
                {
                    finalData.write((byte)0x81);
                    finalData.write((byte)(tagData.size() & 0xFF));
                }
                else
                {
                    finalData.write(tagData.size());
                }
                
                finalData.write(_tagData.toByteArray());
                finalData.write(Common.getBytesFromHexString("9000"));
                
			} catch (IOException e) {
				e.printStackTrace();
				// An IO error while building the reply returns the original data.
				return data;
			}
            
            // The result is copied before the streams are closed. Closing a ByteArrayOutputStream
            // has no effect, so the closes below only release the wrappers.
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

    // Checks that the music stream volume can be raised to its maximum (not locked or muted)
    private boolean isVolumeInControl()
    {
        // Sets the stream to maximum up to five times, sleeping one second before each retry after
        // the first. On success it puts back the volume that was read at the start.
        int count = 0;
        
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	
    	int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    	int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	int checkVolume = 0;
        do
        {
            count++;
            
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
            
            if (count > 1) 
            {
            	safeWait(1); //  Sleep after we've tried once.
            }   
            
            checkVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            
            if (checkVolume == max)
            {
            	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0);
            	return true;
            }
        }
        while (count < 5);

        return false;
    }

    private final Object _sleepMonitor = new Object();
    
    /**
     * Waits on a private monitor for waitLen seconds; for example, 1 gives 1000 ms. It returns
     * true when less time than that passed, meaning it woke early by notify, interrupt or spurious
     * wakeup. An interrupt is swallowed, and because wait clears the interrupt flag when it
     * throws, the flag stays cleared.
     */
    private boolean safeWait(double waitLen)
    {
        long waitLenMillis = (long)(waitLen * 1000);
        long time_start = System.currentTimeMillis();
        long time_end;
        
        try
        {
            synchronized(_sleepMonitor) 
            { 
               _sleepMonitor.wait(waitLenMillis); 
            } 
        } 
        catch (InterruptedException e)
        {
        	// Force us to still check if time was met when interrupted
        	;
        }
        
        time_end = System.currentTimeMillis();
        
        boolean wasInterrupted = (time_end - time_start) < waitLenMillis;
        
        return wasInterrupted;
    }
    /**
     * Returns false for the listed device types and true for any other type, including the default
     * selection.
     */
    private boolean isAudioDeviceSelected()
	 {
		 if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II 
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB
				){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * True only for the two Bluetooth device types named here.
	 */
	private boolean isBluetoothDeviceSelected()
	{
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
