/*
 * Sends commands to a connected card reader and turns the replies into result codes and extracted
 * data. Each public method first checks the busy flags, the connection and the connected device
 * type, then validates its parameters. It then sends a command through sendCommand_helper, either
 * as a fixed hex string or as a hex string built by Common.grsiP2Command from a command byte, a
 * sub-command byte and a payload. The loops resend while attempts under maxLoopNum remain and the
 * reply lacks a zero status or the expected command byte, and returnACK turns the outcome into the
 * returned code. The static flags isCommandRunning, readyForCardSwipe and connectedDevice are
 * shared by all instances.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Arrays;

public class IDT_Device {
	/**
	 * Upper bound on how many times a retry loop sends its command; with the value 1 each loop
	 * body runs once and the loop condition then ends it.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Checked at the start of each command together with readyForCardSwipe; if either is false,
	 * the method returns 0x7400 without sending anything.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Set to true before a command is sent and back to false before the methods below return after
	 * sending.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * Selects which command string, sub-command and response layout each method uses; it starts as
	 * DEVICE_UNIMAG.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * <p>This Function deletes the file for requested file name. Only the VP8800 supports it.
     * <pre>
     * <font color=blue>{@code
     * idtech.device_deleteFile("DeTrack.bin");
     * }</font>
     * </pre>
     * 
     * @param dataFileName Name of the file that is to be deleted. It must not be null or empty.
     * @return result code of the delete operation
	*/
	public int device_deleteFile (String dataFileName)
	{
		// The busy check comes before the connection and device checks, so a busy reader reports
		// 0x7400 even when it is disconnected or unsupported.
		if (!readyForNextCommand || !readyForCardSwipe) return 0x7400;
		if (!device_isConnected() )
            return 1;
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
            return 20;
        if (!device_isConnected())
            return 1;
        // 27392 is returned for a null or empty name, so the buffer below always has at least two
        // bytes.
        if (dataFileName == null || dataFileName.length() == 0)
            return 27392;
        
        int loopNum = 0;
        int respLen = 0;
        int cmd = 0;
        // rt starts at 9, a nonzero value, so a send that does not return SUCCESS leaves the retry
        // condition true.
        int rt = 9;
        
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;

        // File name followed by a terminating zero byte
        byte[] paramBuff = new byte[dataFileName.length()+1];
        // Casting each char to byte keeps only its low 8 bits; for "DeTrack.bin" the 11 characters
        // fill indexes 0 to 10 and the zero terminator goes at index 11 of the 12-byte buffer.
        char[] fileNameChars = dataFileName.toCharArray();
        int paramSize = 0;
        if (fileNameChars.length > 0)
        {
            // Each character is stored as a single byte
            for (int i = 0; i < fileNameChars.length; i++)
                paramBuff[paramSize + i] = (byte) fileNameChars[i];
            paramSize += fileNameChars.length;
        }
        paramBuff[paramSize] = 0x00;

        do
        {
            isCommandRunning =  true;

            // Command byte 0x83 with sub-command 31 carries the zero-terminated name; respData is
            // filled in by the helper and read below.
            r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83,(byte)31, paramBuff)), 0, respData);

            ++loopNum;
            if (r == TaskManager.TaskStartRet.SUCCESS)
            {
                // A successful send with no response bytes ends the method with 21, which is also
                // stored in respData.statusCode.
                if (respData.resData == null)
                {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }
                // A reply made of one zero byte ends the method with 3.
                if (respData.resData.length == 1 && respData.resData[0] == 0x00)
                {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                }

                rt = 9;
                respLen = respData.resData.length;
                // Only replies longer than 11 bytes are inspected: byte 10 is compared with the
                // command byte that was sent and byte 11 is the status. Any nonzero status is
                // reduced to 9 and stored in respData.statusCode.
                if (respLen > 11)
                {
                    rt = respData.resData[11];
                    cmd = respData.resData[10];
                    if (rt != 0)
                    {
                        rt = 9;
                        respData.statusCode = 9;
                    }
                }
            }
        } while (loopNum < IDT_Device.maxLoopNum && (rt != 0 || cmd != (byte) 0x83));
        // The code returned is decided by returnACK from the last send result and response, not by
        // rt.
        int returnCode = returnACK(r, respData);
        isCommandRunning = false;
        return returnCode;
	}
	/**
	 * This function issues an enhanced passthrough command carrying the given data to the reader.
	 * Only the VP8800 supports it.
	 *
	 * @param data byte array containing the command data; it must not be null or empty
	 * @return result code of the passthrough command
	 */
	public int device_enhancedPassthrough(byte[] data)
	{
		if (!readyForNextCommand || !readyForCardSwipe) return 0x7400;
		if (!device_isConnected())
        {
            return 1;
        }
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
        {
            return 20;
        }
        if (!device_isConnected())
        {
            return 1;
        }
        if (data == null || data.length == 0)
        {
            return 27392;
        }

        int loopNum = 0;
        int respLen = 0;
        int cmd = 0;
        int rt = 9;
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;

        // Unlike device_deleteFile, the running flag is set once before the loop rather than on
        // each pass.
        isCommandRunning =  true;

        do
        {
                // Command byte 0x2C with sub-command 17; the caller's bytes are passed as the
                // payload without change.
                r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x2C,(byte)17, data)), 0, respData);

            ++loopNum;
            if (r == TaskManager.TaskStartRet.SUCCESS)
            {
                if (respData.resData == null)
                {
                    isCommandRunning = false;
                    respData.statusCode = 21;
                    return 21;
                }
                if (respData.resData.length == 1 && respData.resData[0] == 0x00)
                {
                    isCommandRunning = false;
                    respData.statusCode = 3;
                    return 3;
                }

                rt = 9;
                respLen = respData.resData.length;
                if (respLen > 11)
                {
                    rt = respData.resData[11];
                    cmd = respData.resData[10];
                    if (rt != 0)
                    {
                        rt = 9;
                        respData.statusCode = 9;
                    }
                }
            }
        } while (loopNum < IDT_Device.maxLoopNum && (rt != 0 || cmd != 44));
        int returnCode = returnACK(r, respData);
        isCommandRunning = false;
        return returnCode;
	}
	/**
	 * This function controls an indicator on the device. Only the VP8800 supports it.
	 * 
	 * <p>Indicator 0x01 is switched with its own on/off command; indicators 0x00, 0x02 and 0x03 are
	 * sent together with the enable flag (0x00 off, 0x01 on).
	 *
	 * @param ledNumber indicator to control, 0x00 to 0x03
	 * @param isEnabled true to turn the indicator on, false to turn it off
	 * @return result code of the command
	 */
	public int device_controlIndicator(byte ledNumber, boolean isEnabled )
	{
		if (!readyForNextCommand || !readyForCardSwipe) return 0x7400;
        if (!device_isConnected())
            return 1;
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
            return 20;
        if (!device_isConnected())
            return 1;
        // Only indicator numbers 0x00 to 0x03 are accepted; anything else returns 27392 before any
        // command is sent.
        if (ledNumber!=0x00 && ledNumber!=0x01 && ledNumber!=0x02 && ledNumber!=0x03 )
            return 27392;
       
        int loopNum = 0;
        int respLen = 0;
        int cmd = 0;
        int rt = 9;
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r;
        // Payload for indicators other than 0x01, for example ledNumber 0x02 turned on gives
        // {0x02, 0x01}.
        byte[] data = { ledNumber, (byte) (isEnabled == false ? 0x00 : 0x01) };
        isCommandRunning =  true;

        do
        {
                // Indicator 0x01 uses command 0xF0 with sub-command 0xFA to turn it off or 0xFB to
                // turn it on, with an empty payload. The others use sub-command 0xFF with the
                // two-byte payload.
                if (ledNumber == 0x01)
                    r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0,(isEnabled == false ? (byte) 0xFA : (byte) 0xFB), new byte[0])), 0, respData);
                else
                    r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xF0,(byte) 0xFF, data)), 0, respData);

                ++loopNum;
                if (r == TaskManager.TaskStartRet.SUCCESS)
                {
                    if (respData.resData == null)
                    {
                        isCommandRunning = false;
                        respData.statusCode = 21;
                        return 21;
                    }
                    if (respData.resData.length == 1 && respData.resData[0] == 0x00)
                    {
                        isCommandRunning = false;
                        respData.statusCode = 3;
                        return 3;
                    }

                    rt = 9;
                    respLen = respData.resData.length;
                    if (respLen > 11)
                    {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        if (rt != 0)
                        {
                            rt = 9;
                            respData.statusCode = 9;
                        }
                    }
                }
            } while (loopNum < IDT_Device.maxLoopNum && (rt != 0 || cmd != 0x2C));
            int returnCode = returnACK(r, respData);
            isCommandRunning = false;
            return returnCode;
	}
	
	/**
	 * This function retrieves serial number of the reader that is currently in use.
	 * <pre>
	 *  <font color=blue>{@code
	StringBuilder serialNumber = new StringBuilder();
	int r = idtech.config_getSerialNumber(serialNumber);
	}</font>
	 * </pre>
	@param serialNumber StringBuilder passed by reference. This holds the Serial Number after the function completes.
	@return result code of executing the get serial number command
	*/
	public int config_getSerialNumber(StringBuilder serialNumber) {
		if (!readyForNextCommand || !readyForCardSwipe) return 0x7400;
        if (!device_isConnected())
            return 1;
        if (serialNumber == null)
            return 27392;

        ResDataStruct respData = new ResDataStruct();
        isCommandRunning =  true;
        // waitForNotification is called after the running flag is set and before the command goes
        // out.
        waitForNotification();
        TaskManager.TaskStartRet r;
        // UniMag, UniJack and BTMag send the fixed command with 0 as the second argument and their
        // reply is parsed after the if chain.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
               || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
            r = this.sendCommand_helper("02524E031D", 0, respData);
        else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
        		|| connectedDevice== ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
        	// SecureMag readers send the same command with 7 as the second argument, and on
        	// success the whole response is turned into text with the platform default charset and
        	// appended.
        	r = this.sendCommand_helper("02524E031D", 7, respData);
        	int ec = returnACK(r, respData);
            if (ec == 0)
            {
                String ver = new String(respData.resData);
                serialNumber.append(ver);
            }
            isCommandRunning = false;
            return ec;
        }
        else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
        {
        	if (!device_isConnected())
                return 1;
        	byte[] data = new byte[] { };
        	int loopNum = 0;
            int respLen = 0;
            int cmd = 0;
            int rt = 9;

            
            // waitForVivo is called only for VP3300_AJ and UNIPAY_I_V before the loop starts.
            if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
            {
        		waitForVivo();
            }
            do{
                // Command 0x12 with sub-command 0x01 and an empty payload.
                r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x12,(byte)0x01, data)), 0, respData);
                ++loopNum;
                if (r == TaskManager.TaskStartRet.SUCCESS)
                {
                    if (respData.resData == null)
                    {
                        isCommandRunning = false;
                        return 21;
                    }
                    if (respData.resData.length == 1 && respData.resData[0] == 0x00)
                    {
                        isCommandRunning = false;
                        return 3;
                    }

                    rt = 9;
                    respLen = respData.resData.length;
                    byte[] buff = respData.resData;
                    if (respLen > 11)
                    {
                        rt = respData.resData[11];
                        cmd = respData.resData[10];
                        // A status of 0x0B is replaced by 0x6200, which is still nonzero, so the
                        // loop resends if attempts remain.
                        if (rt == (byte)0x0B)
                            rt = 0x6200;

                        // The serial number is appended only on a pass whose status is 0 and whose
                        // command byte is 0x12, which also ends the loop, so it is appended at
                        // most once.
                        if (rt == 0 && cmd == (byte)0x12)
                        {
                            String ver = new String();
                            // Bytes 14 to 23, ten bytes, hold the serial number;
                            // Arrays.copyOfRange pads with zero bytes when the reply ends before
                            // index 24.
                            byte[] slice = Arrays.copyOfRange(buff, 14, 24);
                            ver = Common.byteToString(slice);
                            serialNumber.append(ver);
                        }
                    }
                }
                // The 100 ms pause happens only when the loop is about to send again, so with
                // maxLoopNum at 1 there is never a pause.
                if(loopNum < IDT_Device.maxLoopNum && (rt !=0 || cmd !=(byte)0x12))
                {
                	try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < IDT_Device.maxLoopNum && (rt != 0 || cmd != 0x12));
            int returnCode = returnACK(r, respData);
            isCommandRunning = false;
            return returnCode;
        }
        else
        {
        	// Devices not matched by any branch above send "784602", and their reply is parsed
        	// below.
        	r = this.sendCommand_helper("784602", 0, respData);
        }
        
        int ec = returnACK(r, respData);
        if (ec == 0)
        {
            int startPos;
            String ver = new String();
            byte[] buff = respData.resData;
//The serial number sits at a different offset depending on the device's response format.
            int len = respData.resData.length;
            // The start offset is 2 for UniMag and UniJack, 5 for BTMag, and 4 for the other
            // readers that reach this point.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
                startPos = 2;
            else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
                startPos = 5;
            else
                startPos = 4;

            byte[] slice;
            // UniMag, UniJack and BTMag drop the last 2 bytes and the others drop the last 3. A
            // 20-byte UniMag reply yields bytes 2 to 17, and a 20-byte reply from another reader
            // yields bytes 4 to 16.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
                slice = Arrays.copyOfRange(buff, startPos, len - 2);
            else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
                slice = Arrays.copyOfRange(buff, startPos, len - 2);
            else
                slice = Arrays.copyOfRange(buff, startPos, len - 3);

            ver = Common.byteToString(slice);

            serialNumber.append(ver);
        }

        isCommandRunning = false;
        return ec;
    }
	
	/**
	 * This function retrieves model number of the reader currently in use. It is available only on
	 * uniPay, Augusta, and miniSmart II devices.
	 * <pre>
	 *  <font color=blue>{@code
			StringBuilder modelNumber = new StringBuilder();	
			int r = idtech.config_getModelNumber(modelNumber);
	       	}</font>
	 * </pre>
	@param  modNumber StringBuilder is passed by reference. This holds the Model Number 
	       after the function completes.
	@return 0 when the model number is read successfully, otherwise an error code
	*/

	public int config_getModelNumber(StringBuilder modNumber) {
		if (!readyForNextCommand || !readyForCardSwipe) return 0x7400;
        if (!device_isConnected())
            return 1;
        if(modNumber == null)
            return 27392;

        // Only uniPay (both connections), Augusta and miniSmart II are served; other devices get
        // 20 without a command being sent.
        if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
            return 20;

        if (!device_isConnected())
            return 1;

        isCommandRunning =  true;

        waitForNotification();
        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r = this.sendCommand_helper("784620", 0, respData);
        int ec = returnACK(r, respData);
        if (ec == 0)
        {
            String ver = new String();
            byte[] buff = respData.resData;
            int len = respData.resData.length;
            // The model number is taken from byte 4 up to the last 3 bytes; a 15-byte reply gives
            // bytes 4 to 11, eight bytes.
            byte[] slice = Arrays.copyOfRange(buff, 4, len - 3);
            ver = Common.byteToString(slice);
            modNumber.append(ver);
        }
        isCommandRunning = false;
        return ec;
    }
	
	/**
	 * This function retrieves KSN from the reader currently in use.
	 * <p>The command 0252510302 is sent to UniMag, UniJack, BTMag and SecureMag readers, and 784651
	 * to the remaining supported readers.
	 * <pre> 
	 * <font color=blue>{@code
	 *  		ResDataStruct resStruct = new ResDataStruct();
				int rt = idtech.device_getKSN(resStruct);
	 * }</font>
	 * </pre>			
	 @param resKsn ResDataStruct is passed by reference. This holds the KSN from the reader after 
	       the function completes.
	 @return result code; 20 if the connected device does not support it.
	*/
	public int device_getKSN(ResDataStruct resKsn)
	{
		// The null check comes first because the status of the other early exits is written into
		// resKsn.statusCode.
		if (resKsn == null)
            return 27392;

        if (!readyForNextCommand || !readyForCardSwipe)
        {
            resKsn.statusCode = 0x7400;
            return resKsn.statusCode;
        }
        if(!device_isConnected())
        {
            resKsn.statusCode = 1;
            return 1;
        }

        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet rr;
        // UniMag, UniJack and BTMag send the fixed KSN command and are parsed after the if chain.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
        {
            isCommandRunning =  true;
            waitForNotification();
            rr = this.sendCommand_helper("0252510302", 0, respData);
        }
        else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG
        		|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
        {
        	isCommandRunning =  true;
            waitForNotification();
            // SecureMag readers pass 8 as the second argument. On success, a non-empty response is
            // copied whole into a new resKsn.resData array, so later changes to respData do not
            // reach resKsn.
            rr = this.sendCommand_helper("0252510302", 8, respData);
        	int ec = returnACK(rr, respData);        	
            if(ec==0)
            {
            	if (respData.resData != null && respData.resData.length > 0)
            	{
            		resKsn.resData = new byte[respData.resData.length];
            		System.arraycopy(respData.resData,0,resKsn.resData,0,respData.resData.length);
            	}
    		}
            
            isCommandRunning = false;
            resKsn.statusCode = ec;
            return ec;
        }
        else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)
        {
            resKsn.statusCode = 20;
            return 20;
        }
        else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)
        {
            resKsn.statusCode = 20;
            return 20;
        }
        else if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        {
            resKsn.statusCode = 20;
            return 20;
        }
        else
        {
            // Any other device sends "784651" and its reply is parsed below.
            isCommandRunning =  true;
            waitForNotification();
            rr = this.sendCommand_helper("784651", 0, respData);
        }

        int ec = returnACK(rr, respData);
        if (ec == 0)
        {
            int startPos;
            byte[] buff = respData.resData;
            int len;
            len = respData.resData.length;
            // UniMag, UniJack and BTMag keep len minus 4 bytes starting at index 2; a 14-byte
            // reply yields 10 bytes. Other readers keep len minus 7 bytes starting at index 4; a
            // 17-byte reply yields 10 bytes.
            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                    || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG)
            {
                startPos = 2;
                resKsn.resData = new byte[len - 2 - 2];
                System.arraycopy(buff,startPos,resKsn.resData,0,len - 2 - 2);
            }
            else
            {
                startPos = 4;
                resKsn.resData = new byte[len - 4 - 3];
                System.arraycopy(buff,startPos,resKsn.resData,0,len - 4 - 3);
            }

        }
        isCommandRunning = false;
        // The result code is stored in resKsn as well as returned, including when extraction was
        // skipped because ec was not 0.
        resKsn.statusCode = ec;
        return ec;
    }
	/**
	 * This function retrieves the KSN of an injected key from the reader currently in use.
     *<p>Supported Device List: NEO2 (USB and Bluetooth)
	 *  <pre>
	 * <font color=blue>{@code
	 *   	ResDataStruct injectKeyKsnRes = new ResDataStruct();
	 *   	idtech.device_getKSN(keyNameIndex, keySlotIndex, injectKeyKsnRes);
	 * }</font>
	 * </pre>	 
     * @param resKsn ResDataStruct is passed by reference. This holds the KSN from the reader after the function completes.
     * @param keySlotIndex two-byte index for the key slot
     * @param keyNameIndex index for the key storage name
     * @return 	 result code; 0 on success, 20 if the connected device does not support it
	*/
	public int device_getKSN(byte keyNameIndex, byte[] keySlotIndex, ResDataStruct resKsn)
	{
		TaskManager.TaskStartRet r;

        if (resKsn == null)
            return 27392;


        if (!readyForNextCommand || !readyForCardSwipe)
        {
            resKsn.statusCode = 0x7400;
            return resKsn.statusCode;
        }

        // Only NEO2 over USB or Bluetooth is served; other devices get 20 stored and returned.
        if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
        {
            if (!device_isConnected())
            {
                resKsn.statusCode = 1;
                return 1;
            }

            // The key slot index must be exactly two bytes; this rejection returns 27392 without
            // writing resKsn.statusCode.
            if (keySlotIndex == null || keySlotIndex.length != 2)
                return 27392;


            int loopNum = 0;
            int respLen = 0;
            int cmd = 0;
            int rt = 9;
            // Payload order is the key name index followed by the two slot bytes.
            byte[] data = new byte[] { keyNameIndex, keySlotIndex[0], keySlotIndex[1] };
            isCommandRunning =  true;
            waitForNotification();
            do
            {
                // Command 0x81 with sub-command 0x0B writes its reply straight into the caller's
                // resKsn, so resKsn.resData holds the raw reply bytes.
                r = this.sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x81,(byte)0x0B, data)), 0, resKsn);

                ++loopNum;
                if (r == TaskManager.TaskStartRet.SUCCESS)
                {
                    if (resKsn.resData == null)
                    {
                        isCommandRunning = false;
                        resKsn.statusCode = 21;
                        return 21;
                    }
                    if (resKsn.resData.length == 1 && resKsn.resData[0] == 0x00)
                    {
                        isCommandRunning = false;
                        resKsn.statusCode = 3;
                        return 3;
                    }

                    rt = 9;
                    respLen = resKsn.resData.length;
                    if (respLen > 11)
                    {
                        rt = resKsn.resData[11];
                        cmd = resKsn.resData[10];
                        // Unlike the loops above, a nonzero status is only reduced to 9 here and
                        // not written to statusCode; the final status is set after the loop.
                        if (rt != 0)
                        {
                            rt = 9;
                        }
                    }
                }
                // The 100 ms pause comes only before another send, when the reply lacked status 0
                // or command byte 0x81.
                if(loopNum < IDT_Device.maxLoopNum && (rt !=0 || cmd != (byte)0x81))
                {
                	try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } while (loopNum < IDT_Device.maxLoopNum && (rt != 0 || cmd != (byte)0x81));
            // returnACK decides the code from the last send, and only afterwards is convertIDG
            // applied to resKsn with 0 as its second argument.
            int returnCode = returnACK(r, resKsn);
            convertIDG( resKsn,0 );
            isCommandRunning = false;
            // The returned code is also stored in resKsn.statusCode, replacing any value set
            // during the loop.
            resKsn.statusCode = returnCode;
            return returnCode;
        }
        else
        {
            resKsn.statusCode = 20;
            return 20;
        }
	}
}
