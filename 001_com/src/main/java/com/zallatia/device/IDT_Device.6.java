package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.usb.IDTechUsbHid;

/**
 * Each file command below checks the shared ready flags, the connection and deviceType, then
 * builds a payload and sends it up to maxLoopNum times while isCommandRunning is set.
 */
public class IDT_Device {

	private final CommManagerAudio audioCommManager;
	/**
	 * Static, so every instance reads continuation data through the same USB handle.
	 */
	private static IDTechUsbHid usbHid = null;
	private IDTechBluetoothLE bluetoothLE = null;
	private OnReceiverListenerLCD lcdListener;
	private final TaskManager taskManager;
	private boolean bluetoothLEActive = false;
	/**
	 * Number of send attempts per command. Shared by all instances because it is static.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Both this and readyForCardSwipe must be true, or every command returns 29696 before touching
	 * the device.
	 */
	public static boolean readyForNextCommand = true;
	/**
	 * Set before a command loop starts and cleared on every return path of these methods. It is
	 * static, so it is shared across instances.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;


	/**
	 * Static, so one device type governs every instance; each command returns 20 unless the type
	 * matches its own check.
	 */
	private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	public int device_listDirectory(String path, boolean terminateDirString, boolean SDCard, StringBuilder outFileName) {

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (device_isConnected() == false) {
			return 1;
		}

		if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
			return 20;
		}
		else if(device_isConnected() == false){
			return 1;
		}
		else if(outFileName == null){
			return 27392;
		}

		int i = 0;
		int nReadSpDatalen = 0;
		byte opCode = 0;
		byte status = 9;
		ResDataStruct resDataStruct = new ResDataStruct();
        TaskManager.TaskStartRet start_ret;

        if(path == null)
            path = "";

		byte[] pcontent;
        int contentLen = 0;

		if (SDCard) {
			contentLen = path.length() + 10;
		} else {
			contentLen = path.length() + 5;
		}

		pcontent = new byte[contentLen];

		// First payload byte is ASCII '1' when terminateDirString is set, '0' otherwise.
		pcontent[0] = terminateDirString == true ? (byte) 0x31 : (byte) 0x30;

		pcontent[1] = 0x30;

		pcontent[2] = 0x00;

		int arrayInd = 3;

		if (SDCard == true) {
			String SdCardStr = "SD://";

            char[] carr = SdCardStr.toCharArray();

			System.arraycopy(carr, 0, pcontent, arrayInd, carr.length);

			arrayInd += carr.length;

			pcontent[arrayInd++] = 0x00;

		} else {
			pcontent[arrayInd++] = 0x00;
		}

        char[] arr = path.toCharArray();

		if (arr.length > 0) {

			System.arraycopy(arr, 0, pcontent, arrayInd, arr.length);

			arrayInd += arr.length;

		}
		pcontent[arrayInd] = 0x00;

        isCommandRunning = true;
        while (true) {

            start_ret = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x22, pcontent)), 0, resDataStruct);
            i++;

            if (start_ret == TaskManager.TaskStartRet.SUCCESS) {

                // A null response and a one-byte 0x00 response end the command at once with
                // distinct codes, without retrying.
                if (resDataStruct.resData == null) {
                    isCommandRunning = false;
                    return 21;
                }
                else if (resDataStruct.resData.length == 1 && resDataStruct.resData[0] == 0x00) {
                    isCommandRunning = false;
					return 3;
                }

                // Reset before parsing so a response too short to hold a status counts as a
                // failure and is retried.
                status = 9;

                int messageLen = resDataStruct.resData.length;
                // At least 14 bytes are needed before the 2-byte length at 12-13 can be read.
                if (messageLen > 13) {

                    opCode = resDataStruct.resData[10];
                    status = resDataStruct.resData[11];

                    if(status == 0x00 && opCode == (byte) 0x83)
                    {
                        nReadSpDatalen = (resDataStruct.resData[12] & 0xFF) << 8;
                        nReadSpDatalen = nReadSpDatalen | (resDataStruct.resData[13] & 0xFF);
                        // A zero-length listing appends "{EMPTY}". Results are appended to
                        // outFileName, which is never cleared here.
                        if (nReadSpDatalen == 0) {
                            outFileName.append("{EMPTY}");
                        } else if (!hasBytes(resDataStruct.resData, 14, nReadSpDatalen)) {
                            isCommandRunning = false;
                            return 21;
                        } else {
                            byte[] file_name = new byte[nReadSpDatalen];
                            System.arraycopy(resDataStruct.resData, 14, file_name, 0, nReadSpDatalen);
                            outFileName.append(Common.getAsciiFromByte(file_name));
                        }
                    }
                    else {
                        // The 0xEE/0xF0 opcode and status pair stops retrying at once; the result
                        // still comes from getCommandResult.
                        if (opCode == (byte) 0xEE && status == (byte) 0xF0) {
                            break;
                        }
                    }
                }
            }

            if (i >= maxLoopNum) {
                break;
            }
            else {
                // Resend while attempts remain and the reply is not a success for this opcode;
                // stop on the first success.
                if (status != 0x00 || opCode != (byte) 0x83) {
                    continue;
                }
                break;
            }
        }

        int ret = getCommandResult(start_ret, resDataStruct);

        isCommandRunning = false;

        return ret;
	}

	public int device_readFileFromSD_old(String path, String filename, int offsetIndex, int fileSize, ResDataStruct outFileData) {

		if(outFileData == null)
			return 27392;

		else if(!readyForNextCommand || !readyForCardSwipe)
			return 29696;
		else if(device_isConnected() == false)
			return 1;

		if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
			return 20;
		}
		else if(device_isConnected() == false){
			return 1;
		}
		else if(filename == null || filename.length()<=0 ||
				offsetIndex<0 || offsetIndex>99999999 || fileSize<0 || fileSize >99999999){
			return 27392;
		}

		int ret;
		int  i = 0;
		byte opCode = 0;
		byte status = 9;
		ResDataStruct pResDataStruct = outFileData;
        TaskManager.TaskStartRet nFuncRetCode;

        if(path == null)
            path = "";

        String strOffset  = String.valueOf(offsetIndex);
        String strBlockSize = String.valueOf(fileSize);
        // The +4 holds the 0x00 after each of the four fields. Example: empty path, "a.txt",
        // offset "0", size "4000" gives 0 + 5 + 1 + 4 + 4 = 14.
        int contentLen = path.length() + filename.length() + strOffset.length() + strBlockSize.length() + 4;
        byte[] pcontent = new byte[contentLen];
        int arrayInd = 0;

        //filepath
        if(path.length() > 0) {
            char[] filepath = path.toCharArray();
            System.arraycopy(filepath, 0, pcontent, arrayInd, filepath.length);
            arrayInd += filepath.length;
        }
        pcontent[arrayInd++] = 0x00;

        //filename
        char[] filename_array = filename.toCharArray();
        for(int m = 0; m<filename_array.length; m++) {
            // Each char is narrowed to its low 8 bits, so only characters below 256 keep their
            // value.
            pcontent[arrayInd+m] = (byte) filename_array[m];
        }
        arrayInd += filename_array.length;
        pcontent[arrayInd++] = 0x00;

        //offset index
        char[] startOffsetCharArray = strOffset.toCharArray();
        for (int m = 0; m<startOffsetCharArray.length; m++) {
            pcontent[arrayInd+m] = (byte) startOffsetCharArray[m];
        }
        arrayInd += startOffsetCharArray.length;
        pcontent[arrayInd++] = 0x00;

        //block size
        char[] BlockSizeCharArray = strBlockSize.toCharArray();
        for (int m = 0; m<BlockSizeCharArray.length; m++) {
            pcontent[arrayInd+m] = (byte) BlockSizeCharArray[m];
        }
        arrayInd += BlockSizeCharArray.length;
        pcontent[arrayInd++] = 0x00;

        isCommandRunning = true;
        while (true) {

            nFuncRetCode = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83,(byte) 0x39,pcontent)), 0, pResDataStruct);
            i++;

            if (nFuncRetCode == TaskManager.TaskStartRet.SUCCESS) {
                if (pResDataStruct.resData == null) {
                    isCommandRunning = false;
                    pResDataStruct.statusCode = 21;
                    return 21;
                } else if (pResDataStruct.resData.length == 1 && pResDataStruct.resData[0] == 0x00) {
                    isCommandRunning = false;
                    pResDataStruct.statusCode = 3;
                    return 3;
                }

                status = 9;
                int messageLen = pResDataStruct.resData.length;

                if (messageLen > 11) {
                    status = pResDataStruct.resData[11];
                    opCode = pResDataStruct.resData[10];
                    if (opCode == (byte) 0xEE && status == (byte) 0xF0) {
                        break;
                    }
                }
            }

            if (i >= maxLoopNum) {
                break;
            } else {
                // 0x63 counts as success here, as 0x00 does, but only when the opcode matches;
                // otherwise wait 100 ms and resend.
                if (status == 0x00 || status == 0x63) {
                    if (opCode == (byte) 0x83) {
                        break;
                    }
                }
                // An interrupt only cuts this pause short; the exception is caught and the
                // thread's interrupt flag is left cleared.
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                }
            }
        }

        int nFileSize=0;
        if(status == 0x00 || status == 0x63) {
            if (pResDataStruct.resData == null || pResDataStruct.resData.length < 14) {
                isCommandRunning = false;
                return 21;
            }
			int dataLen = (pResDataStruct.resData[12] & 0xFF) << 8;
            dataLen = dataLen | (pResDataStruct.resData[13] & 0xFF);

            int index;
            for (index = 14; index < pResDataStruct.resData.length && pResDataStruct.resData[index] != 0x00; index++) {
            }
            // The size field must end inside the response and have at most 8 digits, so the
            // decimal value below (at most 99999999) fits in an int.
            if (index >= pResDataStruct.resData.length || index - 14 > 8) {
                isCommandRunning = false;
                return 21;
            }

            byte[] fileSizeArray = new byte[index - 14];
            System.arraycopy(pResDataStruct.resData, 14, fileSizeArray, 0, fileSizeArray.length);
            String fileSizeString = new String(fileSizeArray);
            index += 3;

            // Only ASCII digits are accepted; any other character ends the command with 21.
            for(int j = 0; j <fileSizeString.length(); j++)  {
                char ch = fileSizeString.charAt(j);
                if (ch < '0' || ch > '9') {
                    isCommandRunning = false;
                    return 21;
                }

                int number = (int)ch - 48;
                nFileSize = nFileSize *10 + number;
            }

            int realFileDatalen = dataLen - (fileSizeString.length() + 3);
            // fileData is sized from the reported file size, so every chunk must fit in it as well
            // as in the response.
            if (realFileDatalen > nFileSize || !hasBytes(pResDataStruct.resData, index, realFileDatalen)) {
                isCommandRunning = false;
                return 21;
            }

            // resData gets this whole nFileSize buffer; bytes past the last chunk written stay
            // zero.
            byte[] fileData = new byte[nFileSize];
            System.arraycopy( pResDataStruct.resData, index, fileData, 0, realFileDatalen );
            int nCurrentIndex = realFileDatalen;

            int sessionNumber;
            // status 0x63: more data follows, read the next response
            while(status == 0x63){

                long startTime1 = System.currentTimeMillis();

                sessionNumber = 1;
                if(isBluetoothLeDevice()) {
                    bluetoothLE.readMessage(sessionNumber,startTime1, pResDataStruct,true);
                } else {
                    usbHid.readMessage(sessionNumber, startTime1, pResDataStruct,true);

                }

                if(pResDataStruct.resData != null && pResDataStruct.resData.length > 14) {

                    status = pResDataStruct.resData[11];

                    dataLen = (pResDataStruct.resData[12] & 0xFF) << 8;
                    dataLen = dataLen | (pResDataStruct.resData[13] & 0xFF);

                    realFileDatalen = dataLen - (fileSizeString.length() + 3);
                    if (!hasBytes(fileData, nCurrentIndex, realFileDatalen)
                            || !hasBytes(pResDataStruct.resData, index, realFileDatalen)) {
                        isCommandRunning = false;
                        return 21;
                    }

                    System.arraycopy( pResDataStruct.resData, index, fileData, nCurrentIndex, realFileDatalen );
                    nCurrentIndex += realFileDatalen;
                }
                else
                    status = 0x0a;
            }
            pResDataStruct.resData = fileData ;
            // This path returns the raw device status (0x00 or 0x0a) rather than going through
            // getCommandResult.
            ret = status;

			isCommandRunning = false;

            return ret;
        } else {
            ret = status;
        }

        isCommandRunning = false;

		return ret;
	}

	public int device_readFileFromSD(String path, String filename, int offsetIndex, int fileSize, ResDataStruct outFileData) {

		if(outFileData == null)
			return 27392;

		else if(!readyForNextCommand || !readyForCardSwipe)
			return 29696;
		else if(device_isConnected() == false)
			return 1;

		if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB){
			return 20;
		}
		else if(device_isConnected() == false){
			return 1;
		}
		else if(filename == null || filename.length()<=0 ||
				offsetIndex<0 || offsetIndex>99999999 || fileSize<0 || fileSize >99999999){
			return 27392;
		}

		int ret;
		int  i = 0;
		byte opCode = 0;
		byte status = 9;
		ResDataStruct pResDataStruct = outFileData;
        TaskManager.TaskStartRet nFuncRetCode;

        if(path == null)
            path = "";

        byte[] fileData=null;
        byte[] tempFileData=null;
        // the file is requested in blocks of this size
        final int BytesPerRequest_VP8800 = 4000;
		final int BytesPerRequest = BytesPerRequest_VP8800;
		int currentOffsetIndex = offsetIndex;
		int fullSizeNeeded = fileSize;
		// Number of block requests, rounded up. Example: fileSize 9000 with 4000-byte blocks gives
		// 2 remainder 1000, so 3 requests. fileSize 0 gives 0 requests, so the loop is skipped,
		// resData becomes null and the initial status 9 is returned.
		int totalSizeNeeded = fullSizeNeeded / BytesPerRequest;

		if(fullSizeNeeded % BytesPerRequest !=0){

			totalSizeNeeded++;

		}



        isCommandRunning = true;
		for(int fileIndex=0; fileIndex< totalSizeNeeded; fileIndex++){

			int currentSizeNeeded;

			// Every block asks for BytesPerRequest except the last, which asks for what remains.
			// Example: 9000 gives 4000, 4000, 1000.
			if(fullSizeNeeded > BytesPerRequest)
				currentSizeNeeded = BytesPerRequest;
			else
				currentSizeNeeded = fullSizeNeeded;

        String strOffset = String.valueOf(currentOffsetIndex);
        String strBlockSize = String.valueOf(currentSizeNeeded);
        int contentLen = path.length() + filename.length() + strOffset.length() + strBlockSize.length() + 4;
        byte[] pcontent = new byte[contentLen];
        int arrayInd = 0;

        //filepath
        if (path.length() > 0) {
            char[] filepath = path.toCharArray();
            System.arraycopy(filepath, 0, pcontent, arrayInd, filepath.length);
            arrayInd += filepath.length;
        }
        pcontent[arrayInd++] = 0x00;

        //filename
        char[] filename_array = filename.toCharArray();
        for (int m = 0; m < filename_array.length; m++) {
            pcontent[arrayInd + m] = (byte) filename_array[m];
        }
        arrayInd += filename_array.length;
        pcontent[arrayInd++] = 0x00;

        //offset index
        char[] startOffsetCharArray = strOffset.toCharArray();
        for (int m = 0; m < startOffsetCharArray.length; m++) {
            pcontent[arrayInd + m] = (byte) startOffsetCharArray[m];
        }
        arrayInd += startOffsetCharArray.length;
        pcontent[arrayInd++] = 0x00;

        //block size
        char[] BlockSizeCharArray = strBlockSize.toCharArray();
        for (int m = 0; m < BlockSizeCharArray.length; m++) {
            pcontent[arrayInd + m] = (byte) BlockSizeCharArray[m];
        }
        arrayInd += BlockSizeCharArray.length;
        pcontent[arrayInd++] = 0x00;


            while (true) {

                nFuncRetCode = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 0x39, pcontent)), 0, pResDataStruct);
                // i is never reset between blocks, so once it reaches maxLoopNum every later block
                // is sent only once.
                i++;

                if (nFuncRetCode == TaskManager.TaskStartRet.SUCCESS) {
                    if (pResDataStruct.resData == null) {
                        isCommandRunning = false;
                        pResDataStruct.statusCode = 21;
                        return 21;
                    } else if (pResDataStruct.resData.length == 1 && pResDataStruct.resData[0] == 0x00) {
                        isCommandRunning = false;
                        pResDataStruct.statusCode = 3;
                        return 3;
                    }

                    status = 9;
                    int messageLen = pResDataStruct.resData.length;

                    if (messageLen > 11) {
                        status = pResDataStruct.resData[11];
                        opCode = pResDataStruct.resData[10];
                        if (opCode == (byte) 0xEE && status == (byte) 0xF0) {
                            break;
                        }
                    }
                }

                if (i >= maxLoopNum) {
                    break;
                } else {
                    if (status == 0x00 || status == 0x63) {
                        if (opCode == (byte) 0x83) {
                            break;
                        }
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                    }
                }
            }

            int nFileSize = 0;
            if (status == 0x00 || status == 0x63) {
                if (pResDataStruct.resData == null || pResDataStruct.resData.length < 14) {
                    isCommandRunning = false;
                    return 21;
                }
                // Response layout read here and throughout: byte 10 is the opcode, byte 11 the
                // status, bytes 12-13 a big-endian length, payload from byte 14. Example: 0x01
                // 0x2C gives 300.
                int dataLen = (pResDataStruct.resData[12] & 0xFF) << 8;
                dataLen = dataLen | (pResDataStruct.resData[13] & 0xFF);

                int index;
                for (index = 14; index < pResDataStruct.resData.length && pResDataStruct.resData[index] != 0x00; index++) {
                }
                if (index >= pResDataStruct.resData.length) {
                    isCommandRunning = false;
                    return 21;
                }

                byte[] fileSizeArray = new byte[index - 14];
                System.arraycopy(pResDataStruct.resData, 14, fileSizeArray, 0, fileSizeArray.length);
                String fileSizeString = new String(fileSizeArray);
                // Skips the 0x00 after the size digits plus two more bytes; file data starts
                // there. Example: size string "1234" puts data at 14 + 4 + 3 = 21.
                index += 3;

                for (int j = 0; j < fileSizeString.length(); j++) {
                    char ch = fileSizeString.charAt(j);

                    int number = (int) ch - 48;
                    nFileSize = nFileSize * 10 + number;
                }

                // The length field also counts the size string and its 3 trailing bytes. Example:
                // dataLen 107 with "1234" leaves 107 - 7 = 100 file bytes.
                int realFileDatalen = dataLen - (fileSizeString.length() + 3);
                if (!hasBytes(pResDataStruct.resData, index, realFileDatalen)) {
                    isCommandRunning = false;
                    return 21;
                }

                // The first block sets fileData; later blocks are appended by copying into a
                // larger array, so blocks stay in request order.
                if((fileIndex==0))
                {
                    fileData= new byte[realFileDatalen];
                    System.arraycopy(pResDataStruct.resData, index, fileData, 0, realFileDatalen);


                }
                else{


                    tempFileData= new byte[fileData.length];
                    System.arraycopy(fileData, 0, tempFileData, 0, tempFileData.length);

                    fileData= new byte[tempFileData.length+realFileDatalen];

					System.arraycopy(tempFileData, 0, fileData, 0, tempFileData.length);

					System.arraycopy(pResDataStruct.resData, index, fileData, tempFileData.length, realFileDatalen);




                }

                // Both counters move by a full block whatever the device returned. fullSizeNeeded
                // goes negative after the last block, which is harmless because the loop count was
                // fixed above.
                fullSizeNeeded -= BytesPerRequest;
				currentOffsetIndex+=BytesPerRequest;

            } else {
                // A failed first block returns the device status. A failure after at least one
                // block returns 0, and the blocks gathered so far are not stored in resData.
                isCommandRunning = false;
                if (fileIndex == 0) {
                    return status;
                }
                return 0;
            }
        }
            pResDataStruct.resData = fileData;
            ret = status;
			isCommandRunning = false;
            return ret;


	}

	public int device_createDirectory(String dir) {

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (device_isConnected() == false) {
			return 1;
		}

		if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
			return 20;
		}
		else if(device_isConnected() == false){
			return 1;
		}
		else if(dir== null || dir.length() == 0)
			return 27392;

		int ret;

		ResDataStruct pResDataStruct = new ResDataStruct();
		int i = 0;
		byte opCode = 0;
		byte status = 9;
        TaskManager.TaskStartRet nFuncRetCode;
		byte[] pcontent;
        int contentLen = 0;

		contentLen = dir.length() + 1;

		pcontent = new byte[contentLen];

		int arrayInd = 0;

        char[] carr = dir.toCharArray();

		if (carr.length > 0) {
			System.arraycopy(carr, 0, pcontent, arrayInd, carr.length);
			arrayInd += carr.length;
		}
		pcontent[arrayInd] = 0x00;

        isCommandRunning = true;
        while (true) {

            nFuncRetCode = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x25, pcontent)), 0, pResDataStruct);
            i++;

            if (nFuncRetCode == TaskManager.TaskStartRet.SUCCESS) {

                if (pResDataStruct.resData == null) {
                    isCommandRunning = false;
                    pResDataStruct.statusCode = 21;
                    return 21;
                }
                else if (pResDataStruct.resData.length == 1 && pResDataStruct.resData[0] == 0x00) {
                    isCommandRunning = false;
                    pResDataStruct.statusCode = 3;
					return 3;
                }

                status = 9;
                int messageLen = pResDataStruct.resData.length;
                if (messageLen > 11) {

                    status = pResDataStruct.resData[11];
                    opCode = pResDataStruct.resData[10];
                    if (opCode == (byte) 0xEE && status == (byte) 0xF0) {
                        break;
                    } else if (status != 0) {

                        pResDataStruct.statusCode = 9;
                        status = 9;

                    }
                }
            }
            if (i >= maxLoopNum) {
                break;
            } else {
                if (status != 0x00 || opCode != (byte) 0x83) {
                    continue;
                }
                break;
            }
        }

		ret = getCommandResult(nFuncRetCode, pResDataStruct);

        isCommandRunning = false;

        return ret;
	}

	public int device_deleteDirectory(String dir) {

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (device_isConnected() == false) {
			return 1;
		}

		if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
			return 20;
		}
		else if(device_isConnected() == false){
			return 1;
		}
		else if(dir== null || dir.length() == 0)
			return 27392;

		int ret;
		int i = 0;
		byte opCode = 0;
		byte status = 9;
		ResDataStruct pResDataStruct = new ResDataStruct();
        TaskManager.TaskStartRet nFuncRetCode;
		byte[] pcontent;
        int contentLen = 0;

		contentLen = dir.length() + 1;

		pcontent = new byte[contentLen];

		int arrayInd = 0;

        char[] carr = dir.toCharArray();

		if (carr.length > 0) {
			System.arraycopy(carr, 0, pcontent, arrayInd, carr.length);
			arrayInd += carr.length;
		}
		pcontent[arrayInd] = 0x00;

        isCommandRunning = true;
        while (true) {

            nFuncRetCode = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83 ,(byte) 0x26 , pcontent)), 0, pResDataStruct);
            i++;

            if (nFuncRetCode == TaskManager.TaskStartRet.SUCCESS) {

                if (pResDataStruct.resData == null) {
                    isCommandRunning = false;
                    pResDataStruct.statusCode = 21;
                    return 21;
                }
                else if (pResDataStruct.resData.length == 1 && pResDataStruct.resData[0] == 0x00) {
                    isCommandRunning = false;
                    pResDataStruct.statusCode = 3;
					return 3;
                }

                status = 9;
                int messageLen = pResDataStruct.resData.length;
                if (messageLen > 11) {
                    status = pResDataStruct.resData[11];
                    opCode = pResDataStruct.resData[10];
                    if (opCode == (byte) 0xEE && status == (byte) 0xF0) {
                        break;
                    } else if (status != 0) {

                        pResDataStruct.statusCode = 9;
                        status = 9;
                    }
                }
            }
            if (i >= maxLoopNum) {
                break;
            } else {
                if (status != 0x00 || opCode != (byte) 0x83) {
                    continue;
                }
                break;
            }
        }


		ret = getCommandResult(nFuncRetCode, pResDataStruct);

        isCommandRunning = false;

        return ret;
	}

	public int device_deleteFile(String filePath) {

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (device_isConnected() == false) {
			return 1;
		}

		if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
			return 20;
		}
		else if(device_isConnected() == false){
			return 1;
		}
		else if(filePath== null || filePath.length() == 0)
			return 27392;

		int ret;

		int i = 0;
		byte opCode = 0;
		byte status = 9;
		ResDataStruct pResDataStruct = new ResDataStruct();
        TaskManager.TaskStartRet nFuncRetCode;
		byte[] pcontent;
        int contentLen = 0;

		contentLen = filePath.length() + 1;

		pcontent = new byte[contentLen];

		int arrayInd = 0;

        char[] carr = filePath.toCharArray();

		if (carr.length > 0) {
			System.arraycopy(carr, 0, pcontent, arrayInd, carr.length);
			arrayInd += carr.length;
		}
		pcontent[arrayInd] = 0x00;

        isCommandRunning = true;
        while (true) {

            nFuncRetCode = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x1F, pcontent)), 0, pResDataStruct);
            i++;

            if (nFuncRetCode == TaskManager.TaskStartRet.SUCCESS) {

                if (pResDataStruct.resData == null) {
                    isCommandRunning = false;
                    pResDataStruct.statusCode = 21;
                    return 21;
                }
                else if (pResDataStruct.resData.length == 1 && pResDataStruct.resData[0] == 0x00) {
                    isCommandRunning = false;
                    pResDataStruct.statusCode = 3;
					return 3;
                }

                status = 9;
                int messageLen = pResDataStruct.resData.length;
                if (messageLen > 11) {
                    status = pResDataStruct.resData[11];
                    opCode = pResDataStruct.resData[10];
                    if (opCode == (byte) 0xEE && status == (byte) 0xF0) {
                        break;
                    } else if (status != 0) {

                        pResDataStruct.statusCode = 9;
                        status = 9;
                    }
                }
            }
            if (i >= maxLoopNum) {
                break;
            } else {
                if (status != 0x00 || opCode != (byte) 0x83) {
                    continue;
                }
                break;
            }
        }


		ret = getCommandResult(nFuncRetCode, pResDataStruct);

        isCommandRunning = false;

        return ret;
	}

	public int device_enhancedPassthrough(byte[] data) {
		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		} else if (device_isConnected() == false) {
			return 1;
		}

		if(deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT){
			return 20;
		}
		else if(device_isConnected() == false){
			return 1;
		}
		else if(data== null || data.length == 0)
			return 27392;

		int ret;
		int i = 0;
		byte opCode = 0;
		byte status = 9;
		ResDataStruct pResDataStruct = new ResDataStruct();
        TaskManager.TaskStartRet nFuncRetCode;

        isCommandRunning = true;

        while (true) {

            nFuncRetCode = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x2C ,(byte) 0x11 , data)), 0, pResDataStruct);
            i++;

            if (nFuncRetCode == TaskManager.TaskStartRet.SUCCESS) {

                if (pResDataStruct.resData == null) {
                    isCommandRunning = false;
                    pResDataStruct.statusCode = 21;
                    return 21;
                }
                else if (pResDataStruct.resData.length == 1 && pResDataStruct.resData[0] == 0x00) {
                    isCommandRunning = false;
                    pResDataStruct.statusCode = 3;
					return 3;
                }

                status = 9;
                int messageLen = pResDataStruct.resData.length;
                if (messageLen > 11) {
                    status = pResDataStruct.resData[11];
                    opCode = pResDataStruct.resData[10];
                    if (opCode == (byte) 0xEE && status == (byte) 0xF0) {
                        break;
                    } else if (status != 0) {

                        pResDataStruct.statusCode = 9;
                        status = 9;

                    }
                }
            }
            if (i >= maxLoopNum) {
                break;
            } else {
                // Success here requires the reply opcode to match the 0x2C command byte, not 0x83
                // as in the file commands.
                if (status != 0x00 || opCode != (byte) 0x2C) {
                    continue;
                }
                break;
            }
        }

		ret = getCommandResult(nFuncRetCode, pResDataStruct);

        isCommandRunning = false;

        return ret;
	}

	/**
	 * True only when data[offset .. offset+len) lies wholly inside data. It compares offset <=
	 * length - len rather than offset + len <= length so a large len cannot overflow int. Null
	 * data or a negative offset or len gives false. Example: length 20, offset 14, len 6 passes;
	 * len 7 fails.
	 */
	private static boolean hasBytes(byte[] data, int offset, int len) {
		return data != null && offset >= 0 && len >= 0 && offset <= data.length - len;
	}

}
