/*
 * Drives a card reader. Public entry points check the instance and static readiness flags and the
 * reader type held in the static connectedDevice, then hand commands to TaskManager and the
 * CommManagerAudio link. Each outcome becomes an integer status code through returnACK, which
 * falls back to returnResult. parseR_APDU rewrites an EMV response: it splits its TLV tags into
 * plain, masked and encrypted groups and rebuilds a template 70 from the plain ones. The masked
 * and encrypted maps exist only after startUniPayEMV, so that call must come before any response
 * carrying such tags is parsed.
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
     * Link to the reader. autoConfig_start hands it to taskManager before starting a task, and
     * stopWaitingTask reaches its IOManager.
     */
    private final CommManagerAudio _umMan;
    /**
     * Runs reader tasks and holds the response timeouts; its start results are turned into status
     * codes by returnResult.
     */
    private final TaskManager taskManager;

    /**
     * Set by startUniPayEMV and completeUniPayEMV, and cleared by endUniPayEMV.
     */
    private boolean executingUniPayEMV = false;
    private boolean encryptedUniPay = false;
    /**
     * Filled by parseR_APDU with tags whose length byte marks them encrypted, plus DFEE12. It
     * stays null until startUniPayEMV creates it.
     */
    private Map<String,byte[]> encryptedTags = null;
    /**
     * Filled by parseR_APDU with tags whose length byte has both 0xA0 bits set. It stays null
     * until startUniPayEMV creates it.
     */
    private Map<String,byte[]> maskedTags = null;
    

    
    /**
     * isVolumeInControl uses this to reach the audio service, so it must be set before
     * autoConfig_start runs.
     */
    private Context context;

    /**
     * Upper bound on send attempts in lcd_getInputFieldValue. At 1 the command is sent once,
     * whatever the reply.
     */
    public static int maxLoopNum = 1;
    /**
     * Together with readyForCardSwipe, this must be true for lcd_getInputFieldValue and
     * autoConfig_start to proceed; otherwise both return 29696.
     */
    private boolean readyForNextCommand = true;
    /**
     * Static, so every instance shares it. lcd_getInputFieldValue sets it while its command is in
     * flight and clears it on each exit past that point.
     */
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;

    /**
     * Static reader type that selects the branches in this class. It defaults to DEVICE_UNIMAG,
     * which isAudioDeviceSelected counts as audio-jack.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Static copies of the values of tags 8C and 8D from the last parseR_APDU call that saw them.
     * A later response without those tags leaves them unchanged.
     */
    private static byte[] CDOL1 = null;
    private static byte[] CDOL2 = null;


    /**
     * Reads an input field value from a VP8800 reader. The checks run in this order: a null
     * respData gives 27392 without touching it, busy flags give 29696, another reader type gives
     * 20, no connection gives 1, and an ID list that is null or not exactly four bytes gives
     * 27392. Each code except the first is also stored in respData.statusCode.
     */
    public int lcd_getInputFieldValue(byte[] listGraphicsID, ResDataStruct respData) {
        if (respData == null) {
            return 27392;
        } else {
            if (readyForNextCommand && readyForCardSwipe) {
            	int status_code = 0;
        		String []command_subCommands = new String[1];
        		
                if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                    if (this.device_isConnected()) 
                    {
                        if (listGraphicsID != null && listGraphicsID.length == 4)
                        {
                            isCommandRunning = true;
                            // isCommandRunning is set before this call, so every return below this
                            // point clears it again.
                            waitForNotification();
                            int loopNumber = 0;
                            TaskManager.TaskStartRet r;
                            // 9 means no usable reply has been seen yet. It becomes 0 only when a
                            // reply longer than 11 bytes carries 0 at index 11.
                            int Received_Header = 9;
                            int Received_Status = 0;
                            // The loop stops after maxLoopNum passes, or once byte 11 is 0 and
                            // byte 10 is 0x83. Because resData[10] is a signed byte, it equals
                            // (byte)0x83, which is -125, exactly when the raw byte is 0x83.
                            do
                            {
                            	status_code=0;
                                command_subCommands[0] = Common.getHexStringFromBytes(Common.grsiP2Command(
                                (byte)0x83, (byte)0x1D, listGraphicsID));
                            	// The command is rebuilt from listGraphicsID on each pass.
                            	// respData is reused, so each reply overwrites the previous one.
                            	r = sendCommand_helper(command_subCommands[0], 0, respData);
                                loopNumber++;
                                if (r == TaskManager.TaskStartRet.SUCCESS)
                                {
                                    // A successful send with no data ends the call with 21 instead
                                    // of retrying.
                                    if (respData.resData == null)
                                    {
                                    	isCommandRunning = false;
                                    	status_code = 21;
                                    	respData.statusCode = status_code;
                                        return status_code;
                                    }
                                    // A lone 0x00 byte gets 3, the same code returnACK gives for
                                    // it.
                                    if (respData.resData.length == 1 && respData.resData[0]==0x00)
                                    {
                                    	isCommandRunning = false;
                                        status_code = 3;
                                    	respData.statusCode = status_code;
                                        return status_code;
                                    }
                                    
                                    Received_Header = 9;
                                    if (respData.resData.length > 11)
                                    {
                                        // Byte 11 goes into Received_Header and byte 10 into
                                        // Received_Status. Any nonzero byte 11 is folded to 9, so
                                        // the loop test sees only 0 or 9.
                                        Received_Header = respData.resData[11];
                                        Received_Status = respData.resData[10];
                                        if (Received_Header != 0)
                                        {
                                            Received_Header = 9;
                                        }
                                    }

                                }
                            } while (loopNumber < maxLoopNum && !(Received_Header==0 && Received_Status==(byte)0x83));
                            // The status comes from the last pass only. If that send failed,
                            // returnACK passes the TaskStartRet to returnResult.
                            status_code = returnACK(r, respData);
                        	convertIDG(respData, 0);
                            isCommandRunning = false;
                            if (respData.resData != null && respData.resData.length > 0)
                    		{
                    			respData.stringArray = new String[1];
                    			char[] ch = new char[respData.resData.length];
                    			for (int i = 0; i < ch.length; i++)
                    				ch[i] = (char) (respData.resData[i] & 0xFF);
                    			respData.stringArray[0] = new String(ch);
                    		}
                        	respData.statusCode = status_code;
                            return status_code;
                        } 
                        else
                        {
                        	status_code = 27392;
                        	respData.statusCode = status_code;
                            return status_code;
                        }

                    } 
                    else
                    {
                    	status_code = 1;
                    	respData.statusCode = status_code;
                        return status_code;
                    }
                }
                else
                {
                	status_code= 20;
                	respData.statusCode = status_code;
                    return status_code;
                }
            }
            else
            {
            	respData.statusCode = 29696;
            	return 29696;
            }
        }
    }



    /**
     * Maps a send result and its reply to a status code. Only SUCCESS inspects the reply; every
     * other TaskStartRet goes straight to returnResult. A missing reply gives 21, and a lone 0x00
     * byte gives 3 on every reader type.
     */
    private int returnACK(TaskManager.TaskStartRet ret, ResDataStruct respData) {
        if (ret == TaskManager.TaskStartRet.SUCCESS) {
        	try
            {

            	if (respData == null)
            		return 21;
        		if (respData.resData == null)
            		return 21;
        		
        		// For these two readers, the three-byte reply 15 81 00 also maps to 3.
        		if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
        		{
        			if (respData.resData.length == 3)
        			{
	        			if (respData.resData[0] == 0x15 &&
	        				respData.resData[1] == (byte)0x81 &&
	        				respData.resData[2] == 0x00)
	        				return 3;
        			}
        		}

        		if (respData.resData.length == 1)
				{
					if (respData.resData[0] == 0x00)
						return 3;
				}
				
            	// For these readers, a reply longer than 11 bytes with a nonzero byte 11 yields
            	// 0xEE00 OR that byte; for example, 0x05 gives 0xEE05, which is 60933. A zero byte
            	// 11 or a shorter reply leaves the try block, and returnResult(SUCCESS) then gives
            	// 0.
            	if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
            		connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
            		connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || 
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || 
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || 
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || 
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || 
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || 
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT  ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM )
            	{
            		if (respData.resData.length > 11)
            		{
            			if (respData.resData[11] != 0x00)
            				return 0xEE00 | (respData.resData[11] & 0xFF);
            		}
            	} 
            	else
            	{
            		// Other readers use a checker chosen by family: checkUMACK for the UNIMAG,
            		// UNIJACK, BTMAG and SECUREMAG types, and checkACK for the rest. A result of 1
            		// maps to 0 and any other nonzero result to 9. A result of 0 gives 10 on
            		// DEVICE_UNIMAG, or otherwise the code that Common.Response.ErrorCode reads
            		// from the reply.
            		int ack = 100;
            		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || 
            			connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || 
            			connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
            		{
            			ack = Common.Response.checkUMACK(respData.resData);
            		}
            		else
            		{
            			ack = Common.Response.checkACK(respData.resData);
            		}

            		
            		if (1 == ack) {
                        return 0;
                    } else if (0 != ack) {
                        return 9;
                    }
                    if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG)
                    {
                        return 10;
                    }                    	
                    int err = Common.Response.ErrorCode(respData.resData);
                    return err;
            	}
            } 
        	catch (Exception e)
            {
                // Any exception thrown while inspecting the reply becomes 9.
                return 9;
            }
        }
        return returnResult(ret);
    }

    /**
     * Turns a TaskStartRet into a status code with a fixed table. SDK_BUSY instead asks
     * taskManager for the code of the task already running, and any value not listed gives 9.
     */
    private int returnResult(TaskManager.TaskStartRet ret) {
        if (ret == TaskManager.TaskStartRet.SDK_BUSY) {
            return taskManager.getRuningTaskCode();
        } else if (ret == TaskManager.TaskStartRet.NO_READER) {
            return 18;
        } else if (ret == TaskManager.TaskStartRet.NO_CONFIG) {
            return 17;
        } else if (ret == TaskManager.TaskStartRet.NOT_CONNECTED) {
            return 1;
        } else if (ret == TaskManager.TaskStartRet.NOT_SUPPORTED) {
            return 20;
        } else if (ret == TaskManager.TaskStartRet.NO_RESPONSE) {
            return 21;
        } else if (ret == TaskManager.TaskStartRet.BLE_CMD_OVERFLOW) {
        	return 60941;
        } else if (ret == TaskManager.TaskStartRet.SUCCESS) {
            return 0;
        } else {
            return 9;
        }
    }

    /**
     * Parses the device configuration file for configuring a firmware
     *
     * @param strXMLFilename The filename to parse for configuration instructions
     * @return the result code of starting the auto-config task
     */
    public int autoConfig_start(String strXMLFilename) {
        // This is the same readiness gate as in lcd_getInputFieldValue. The checks below run in
        // order, so a non-audio reader returns 20 before the media volume is touched.
        if (readyForNextCommand && readyForCardSwipe) {  //if no other command
            // Only audio-jack readers can be auto-configured
            if (!isAudioDeviceSelected()) {
                return 20;
            }

            // The media volume must be able to reach its maximum
            if (!isVolumeInControl()) {
                return 22;
            }

            final TaskManager.TaskStartRet r;

            // The comm manager is linked and its player reset before the task starts. The start
            // result goes through returnResult alone, because no reply data is inspected here.
            taskManager.setReaderXommunication(_umMan); //link comm manager to task manager
            _umMan.getIntern_IOManager().resetPlayer();

            r = taskManager.task_start_autoConfig(strXMLFilename);
            return returnResult(r);
        } else {
            return 29696;
        }
    }

    /**
     * Stops the running task.
     */
    public void autoConfig_stop() {
        // Calls task_stop without checking which task is running, unlike stopWaitingTask.
        taskManager.task_stop();
    }



    /**
     * Stops the detecting in either swipe mode or insert mode
     */
    public void stopWaitingTask() {
        // Only the six listed task kinds are stopped; in any other state the call does nothing.
        // The IO manager is notified before task_stop is called.
        final TaskManager.RUNING_TASK runningTask = taskManager.getState_getRunningTask();//check what task is running in the TaskManager
        if (runningTask == TaskManager.RUNING_TASK.TASK_MSR ||
                runningTask == TaskManager.RUNING_TASK.TASK_EMVL2 ||
                runningTask == TaskManager.RUNING_TASK.TASK_CONNECT ||
                runningTask == TaskManager.RUNING_TASK.TASK_COMMAND ||
                runningTask == TaskManager.RUNING_TASK.TASK_AUTO_CONFIG ||
                runningTask == TaskManager.RUNING_TASK.TASK_RKI) {
            _umMan.getIntern_IOManager().notifyIoManager();
            taskManager.task_stop();
        }
    }

    /**
     * Sets how long to wait for an MSR response from the reader.
     * @param timeoutValue
     * @return the result of setting the timeout in the TaskManager
     */
    public boolean setWaitingMSRResponseTimeout(int timeoutValue) {
        // Writes slot 0 of the TaskManager timeouts. setWaitingEMVResponseTimeout writes the same
        // slot, so whichever of the two runs last sets the value for both.
        return taskManager.setWaitingResponseTimeout(0, timeoutValue);
    }

    private boolean setWaitingEMVResponseTimeout(int timeoutValue) {
        return taskManager.setWaitingResponseTimeout(0, timeoutValue);
    }

    /**
     * Sets how long to wait for a response during APDU exchange.
     * @param timeoutValue
     * @return the result of setting the timeout in the TaskManager
     */
    public boolean setWaitingExchangeAPDUResponseTimeout(int timeoutValue) {
        // APDU exchange uses slot 2, and PIN entry uses slot 1.
        return taskManager.setWaitingResponseTimeout(2, timeoutValue);
    }

    public boolean setWaitingPINResponseTimeout(int timeoutValue) {	
        return taskManager.setWaitingResponseTimeout(1, timeoutValue);
    }

    /**
     * The same listener object is registered in both Common and IOManager.
     */
    public void setEMVListener(OnReceiverListener emvListener) {
        Common.setEMVListener(emvListener);
        IOManager.setEMVListener(emvListener);
    }

    public ReaderInfo.SupportStatus getSupportStatus(ReaderInfo.DEVICE_TYPE type) {
        return _umMan.getInfo_supportStatus(type);
    }

    /**
     * Returns the live map, which is null before startUniPayEMV. Later parseR_APDU calls keep
     * adding to it.
     */
    public Map<String, byte[]> getUniPayEncryptedTags() {
        return encryptedTags;
    }

    public Map<String, byte[]> getUniPayMaskedTags() {
        return maskedTags;
    }

    /**
     * Creates empty tag maps and discards any left from an earlier transaction. parseR_APDU needs
     * these maps for masked, encrypted and DFEE12 values.
     */
    public void startUniPayEMV() {
        executingUniPayEMV = true;
        encryptedTags = new HashMap<String, byte[]>();
        maskedTags = new HashMap<String, byte[]>();
    }

    /**
     * Sets the same flag as startUniPayEMV but keeps the existing tag maps.
     */
    public void completeUniPayEMV() {
        executingUniPayEMV = true;
    }

    /**
     * The tag maps are kept, so the getters still return the last transaction's tags.
     */
    public void endUniPayEMV() {
        executingUniPayEMV = false;
    }

    public void setEncryptedUniPay(boolean isEncrypted) {
        encryptedUniPay = isEncrypted;
    }

    /**
     * Checks the microphone by briefly recording. It reports true at once, without opening a
     * recorder, while msr_isSwipeCardRunning is true.
     */
    private boolean isMicrophoneReady() {
    	
    	if (msr_isSwipeCardRunning()) {
    		return true;
    	}
        // Rates are tried from highest to lowest. The buffer of the first usable rate is
        // quadrupled; for example, a minimum of 3840 bytes gives 15360.
        int[] sampleRates = {48000, 44100, 32000, 24000, 22050, 16000};
        int sourceMic = MediaRecorder.AudioSource.MIC;
        int channelIn = AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;

        int minSize = 0;
        int sampleRate = 0;
        // use the first sample rate that has a valid buffer size
        for (int i : sampleRates) {
            minSize = 0;
            minSize = AudioRecord.getMinBufferSize(i, channelIn, encoding);
            if (minSize == AudioRecord.ERROR || minSize == AudioRecord.ERROR_BAD_VALUE) {
                continue;
            }
            minSize *= 4;
            sampleRate = i;
            break;
        }
        // If every rate failed, minSize still holds the last error code, so the probe is rejected
        // here.
        if (minSize == AudioRecord.ERROR || minSize == AudioRecord.ERROR_BAD_VALUE) {

            return false;
        }
        AudioRecord _recorder;
        try {
            _recorder = new AudioRecord(sourceMic, sampleRate, channelIn, encoding, minSize);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (_recorder == null)
            return false;
        if (_recorder.getState() != AudioRecord.STATE_INITIALIZED)
            return false;

        // Recording starts only so its state can be read back. It is stopped if it started, and
        // the recorder is released either way before the result is returned.
        _recorder.startRecording();
        int returnVal = _recorder.getRecordingState();
        if (returnVal == AudioRecord.RECORDSTATE_RECORDING) {
            _recorder.stop();
        }
        _recorder.release();
        if (returnVal == AudioRecord.RECORDSTATE_RECORDING)
            return true;
        else
            return false;
    }


    /**
     * Rewrites an EMV response so that only plain tags stay in clear form. The input must be at
     * least three bytes and end in 0x90 0x00; if it doesn't, or if any TLV is malformed, the input
     * array itself is returned unchanged. The plain tags are re-encoded inside a new template 70,
     * followed by 90 00.
     */
    public byte[] parseR_APDU(byte[] data) {
        String LOG_TAG = "EMV_KERNEL";
        if (data.length < 3) {
            return data;
        }
        else if ((data[data.length - 2] & 0xFF) != 144)
            return data;

        if ((data[data.length - 1] & 0xFF) != 0)
            return data;

        String apdu = Common.getHexStringFromBytes(data);
        UMLog.i(LOG_TAG, "R-APDU Parse Original: " + apdu);

        Map<String, byte[]> plainTags = new HashMap<String, byte[]>();

        int pos = 0;
        boolean moreTags = true;
        // Tag bytes collect here. A tag longer than ten bytes aborts parsing and returns the
        // input.
        byte[] tag = new byte[10];
        // Holds the raw bytes from a 70 tag to the end of the input. It is returned instead of the
        // rebuilt data when tagError is set, and stays a single zero byte if no 70 tag was seen.
        byte[] tag70 = new byte[1];
        int tagLen = 0;
        int TagPos = 0;
        boolean findTag = true;
        int x = 0;
        boolean tagError = false;
        boolean isMasked = false;
        boolean isEncrypted = false;
        boolean isMultiLen = false;
        int Length = 0x00;

        while (moreTags) {
            findTag = true;
            tagLen = 0;
            TagPos = pos;
            // A tag starting with 0x00 skips tag reading. That same zero byte is then read as a
            // length of 0, so nothing is stored and parsing moves one byte on.
            if (data[pos] == 0x00) {
                findTag = false;
                tagError = true;
            }

            while (findTag) {
                if (pos >= data.length || tagLen >= tag.length)
                    return data;
                tag[tagLen++] = data[pos++];
                // Tag bytes follow the BER rule. A first byte with all five low bits set continues
                // the tag, and each later byte continues it while its top bit is set. So 9F 1F
                // reads as one two-byte tag, and 5A as a one-byte tag.
                if (tagLen == 1) {
                    if (((tag[0] & 0xFF) & 0x1F) != 0x1F)
                        findTag = false;
                } else {
                    if (((tag[tagLen - 1] & 0xFF) & 0x80) != 0x80) {
                        findTag = false;
                    }
                }
            }
            if (pos >= data.length)
                return data;
            Byte l1 = data[pos++];
            // The length byte also carries flags. Bits 0xA0 both set mark a masked value, and bits
            // 0xC0 both set mark an encrypted one; masked wins when both match, as with 0xE0. A
            // set top bit means the low two bits count the length bytes that follow.
            isMasked = ((l1 & 0xFF) & 0xA0) == 0xA0;
            isEncrypted = ((l1 & 0xFF) & 0xC0) == 0xC0;
            isMultiLen = ((l1 & 0xFF) & 0x80) == 0x80;
            Length = l1 & 0xFF;
            int position = pos;
            if (isMultiLen) {
                if (data.length - position < ((l1 & 0xFF) & 0x03))
                    return data;

                // 0x81 reads one length byte, 0x82 two and 0x83 three, big-endian; for example, 82
                // 01 2C gives 300. If the top bit is set but the low two bits are zero, no case
                // matches and the length byte's own value is used, so 0xC0 gives 192.
                switch ((l1 & 0xFF) & 0x03) {
                    case 0x01: // next one 1 byte
                        Length = (data[position] & 0xFF);
                        pos += 1;
                        break;
                    case 0x02: // next two 2 bytes
                        Length = (data[position] & 0xFF) * 256 + (data[position + 1] & 0xFF);
                        pos += 1;
                        pos += 1;
                        break;
                    case 0x03: // next three 3 bytes
                        Length = (data[position] & 0xFF) * 65536 + (data[position + 1] & 0xFF) * 256 + (data[position + 2] & 0xFF);
                        pos += 1;
                        pos += 1;
                        pos += 1;
                        break;
                }
            }
            // The value may reach into the two trailer bytes, but not past the end of the input.
            if (Length > data.length - pos)
                return data;
            if (Length > 0x00) {
                byte[] value = new byte[Length];
                for (x = 0; x < Length; x++)
                    value[x] = data[pos + x];

                byte[] tagName = new byte[tagLen];
                for (x = 0; x < tagLen; x++)
                    tagName[x] = tag[x];

                String tagNameString = Common.getHexStringFromBytes(tagName);
                // The 8C and 8D values are saved to the static CDOL1 and CDOL2 before
                // classification, whatever their flags.
                if (tagNameString.toUpperCase().equals("8C")) {
                    CDOL1 = value;
                }
                if (tagNameString.toUpperCase().equals("8D")) {
                    CDOL2 = value;
                }

                // For a 70 template, pos is not moved past its value, so the next pass parses the
                // tags nested inside it. The template itself goes into no map.
                if (!tagNameString.equals("70")) {
                    pos += Length;
                    if (isMasked) {
                        maskedTags.put(tagNameString, value);
                    } else {
                        // Encrypted values go to encryptedTags. For 5A, 57, 9F1F and 9F20, a fixed
                        // filler is put in plainTags so these tags still appear in the output: ten
                        // 0xFF bytes for 5A and sixteen zero bytes for the others.
                        if (isEncrypted) {
                            encryptedTags.put(tagNameString, value);
                            if (tagNameString.toUpperCase().equals("5A")) {
                                plainTags.put(tagNameString, Common.getBytesFromHexString("FFFFFFFFFFFFFFFFFFFF"));
                            }
                            if (tagNameString.toUpperCase().equals("57")) {
                                plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
                            }
                            if (tagNameString.toUpperCase().equals("9F1F")) {
                                plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
                            }
                            if (tagNameString.toUpperCase().equals("9F20")) {
                                plainTags.put(tagNameString, Common.getBytesFromHexString("00000000000000000000000000000000"));
                            }
                        } else {
                        	// DFEE12 goes to encryptedTags even without the encrypted flag, so it
                        	// never appears in the rebuilt output.
                        	if (tagNameString.toUpperCase().equals("DFEE12"))
                        	{
                                encryptedTags.put(tagNameString, value);
                        	}
                        	else
                        	{
                                plainTags.put(tagNameString, value);
                        	}
                        }
                    }
                } else {
                    tag70 = new byte[data.length - TagPos];
                    for (x = 0; x < data.length - TagPos; x++)
                        tag70[x] = data[TagPos + x];
                }
            }
            // Parsing stops once fewer than three bytes remain, which leaves the 90 00 trailer
            // unread. A duplicate tag overwrites the earlier value in its map.
            if (data.length - pos < 3)
                moreTags = false;
        }

        // tag70 holds the raw input from the last 70 tag onward, trailer included.
        if (tagError)
            return (byte[]) tag70.clone();
        ByteArrayOutputStream _finalData = new ByteArrayOutputStream();
        DataOutputStream finalData = new DataOutputStream(_finalData);
        ByteArrayOutputStream _tagData = new ByteArrayOutputStream();
        DataOutputStream tagData = new DataOutputStream(_tagData);

        // HashMap iteration order is unspecified, so tags may come out in a different order from
        // the input.
        Set<String> ar = plainTags.keySet();
        try {
            Iterator<String> iter = ar.iterator();
            while (iter.hasNext()) {
                String ts = iter.next();
                byte[] td = plainTags.get(ts);
                tagData.write(Common.getBytesFromHexString(ts));
                // Lengths use the same BER forms the parser reads: up to 127 in one byte,
                // otherwise 81, 82 or 83 followed by one to three bytes. For example, 200 is
                // written as 81 C8 and 300 as 82 01 2C.
                if (td.length > 65535) {
                    tagData.write(0x83);
                    tagData.write((byte) ((td.length & 0xFF0000) >> 16));
                    tagData.write((byte) ((td.length & 0xFF00) >> 8));
                    tagData.write((byte) (td.length & 0xFF));
                } else if (td.length > 255) {
                    tagData.write(0x82);
                    tagData.write((byte) ((td.length & 0xFF00) >> 8));
                    tagData.write((byte) (td.length & 0xFF));
                } else if (td.length > 127) {
                    tagData.write(0x81);
                    tagData.write((byte) (td.length & 0xFF));
                } else {
                    tagData.write(td.length);
                }
                tagData.write(td);
            }
            // The outer 70 length counts only the rebuilt tag bytes, not the trailer appended
            // after them.
            finalData.write(Common.getBytesFromHexString("70"));
            if (tagData.size() > 65535) {
                finalData.write(0x83);
                finalData.write((byte) ((tagData.size() & 0xFF0000) >> 16));
                finalData.write((byte) ((tagData.size() & 0xFF00) >> 8));
                finalData.write((byte) (tagData.size() & 0xFF));
            } else if (tagData.size() > 255) {
                finalData.write(0x82);
                finalData.write((byte) ((tagData.size() & 0xFF00) >> 8));
                finalData.write((byte) (tagData.size() & 0xFF));
            } else if (tagData.size() > 127) {
                finalData.write(0x81);
                finalData.write((byte) (tagData.size() & 0xFF));
            } else {
                finalData.write(tagData.size());
            }
            finalData.write(_tagData.toByteArray());
            finalData.write(Common.getBytesFromHexString("9000"));

        } catch (IOException e) {
            e.printStackTrace();
            return data;
        }

        // The copy is taken before the streams are closed. Close failures are only printed and do
        // not change the result.
        byte[] fd = (byte[]) _finalData.toByteArray().clone();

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

    /** Checks that the media volume can be raised to its maximum */
    private boolean isVolumeInControl() {
        // Saves the media volume, then sets it to the maximum and reads it back. The first attempt
        // has no wait, and each later attempt waits about a second. The sixth pass returns false,
        // so there are at most five set calls and four waits.
        int count = 0;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        //obtain current volume settings in order to restore them just before return below
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        //The volume change may not take effect right away,
        //     so attempt this several times
        //     before reporting SUCCESS or FAILURE
        do
        {
            //set the media volume to its max
            if (count++ >= 5)
            {
                return false;  //report failure
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

            if (count>1) safeWait(1); //a second later

        } while (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume);


        //restore volume to original setting
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

        return true;  //report success
    }


    /**
     * Lock used only by safeWait for its timed waits.
     */
    private final Object _sleepMonitor = new Object();

    /**
     * Waits for the duration provided, unless the monitor is notified or the thread is interrupted earlier.
     *
     * @param waitLen the wait in seconds
     * @return WAS there an interruption
     */
    private boolean safeWait(double waitLen) {
        // Seconds become milliseconds by truncation; for example, 1.5 gives 1500.
        final long waitLenMillis = (long) (waitLen * 1000);

        long time_start = System.currentTimeMillis();

        //wait until timeout:
        try {
            synchronized (_sleepMonitor) {
                _sleepMonitor.wait(waitLenMillis);
            }
        } catch (InterruptedException e) {
        }

        long time_end = System.currentTimeMillis();

        // True when the wait ended before the full time, through a notify, an interrupt or a
        // spurious wakeup. The InterruptedException is swallowed.
        boolean wasInterrupted = (time_end - time_start < waitLenMillis);

        return wasInterrupted;
    }

    /**
     * Returns true for every reader type not listed, including the default DEVICE_UNIMAG. When
     * this is false, autoConfig_start returns 20.
     */
    private boolean isAudioDeviceSelected() {
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB ||
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || 
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || 
                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB )
            return false;
        return true;
    }

    /**
     * Only DEVICE_BTPAY and DEVICE_BTMAG count here; the BLE types are checked separately in
     * isBluetoothLEDeviceSelected.
     */
    private boolean isBluetoothDeviceSelected() {
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG )
            return true;
        return false;
    }

    /**
     * Only DEVICE_VP3300_BT and DEVICE_NEO2_BT count as BLE.
     */
    private boolean isBluetoothLEDeviceSelected() {
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || 
			connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT )
            return true;
        return false;
    }
    
    /**
     * Only DEVICE_VP3300_COM counts as RS232.
     */
    private boolean isRS232DeviceSelected() {
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM )
            return true;
        return false;
    }
}
