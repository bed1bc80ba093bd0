/*
 * Configures the EMV (chip card) data held on the connected reader: per-application data by AID,
 * the AID list, and terminal-wide data, each retrievable, removable or settable. Every public
 * method follows the same order: reject unsupported or unselected devices, check the connection,
 * build a payload, and send it in one of three command formats chosen by the shared
 * connectedDevice field. The UniPay III and UniPay I.V families get a grsiP2-wrapped command that
 * is retried until the reply carries command byte 96 with a zero status. The other families get a
 * single hex-string command. Each method ends by passing the last send result to returnACK,
 * storing that code in respData.statusCode and calling convertIDG on respData.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

/**
 * Every method here reads connectedDevice to pick both the guard outcome and the wire format, so
 * the field must reflect the attached reader before any of them is called.
 */
public class IDT_Device {

	/**
	* Retrieves a specific application's data based on the AID passed in.
	* 
	* This command is not applicable to UniPay Encrypted Reader.
	* 
	* @param aid the aid of application data to be retrieved
	* @param respData the data of application retrieved
	* @return result code
	*/
	public int emv_retrieveApplicationData(String aid, ResDataStruct respData)
	{
		// rt and cmd hold the status and command bytes read from the last long-enough reply; rt
		// starts at 9 so the retry loop keeps going until a reply actually reports status 0.
		int rt = 9, cmd = 0;

		// Returns 20 unless an ICC device is selected and the reader is not a plain UniPay (serial
		// or USB); this check runs before the connection check, so an unsupported device gets 20
		// even when disconnected.
		if(!(this.isICCDeviceSelected() && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)))
		{
			return 20;
		}
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		// The AID arrives as a hex string; for example "A0000000031010" becomes 7 bytes, and an
		// empty string gives a zero-length array that the next check rejects with 27392.
		byte[] theAid = Common.getBytesFromHexString(aid);
		
		int dataLen = theAid.length;
		if(dataLen < 1)
		{
			return 27392;
		}
		
		//UniPay III/UniPay I.v use the grsiP2 command format
		TaskManager.TaskStartRet r;
		// Only the USB-less UniPay III and UniPay I.V variants call waitForVivo; their USB
		// variants share the retry loop but skip that wait.
		if(		this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
		{
			if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
					this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			{
				waitForVivo();
			}
			
			int loopNum = 0;
			// Up to six attempts: loopNum is checked with <= 5 after each increment, and a reply
			// longer than 11 bytes forces loopNum to 100 so the loop ends after that reply whether
			// or not its status is 0.
			do
			{
				// The command is rebuilt each pass with group 96 and sub-command 1; the sibling
				// methods use the same group with sub-commands 2 to 7.
				String cmdBuf =  Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 1, theAid));
				r = sendCommand_helper(cmdBuf, 0, respData);
				loopNum++;
				// When the send does not succeed, rt and cmd keep their earlier values, so with
				// the initial rt of 9 the loop simply tries again.
				if(r == TaskManager.TaskStartRet.SUCCESS)
				{
					// A successful send that leaves resData null ends the method at once with 21,
					// without reaching returnACK or convertIDG.
					if(respData.resData == null)
					{
						return 21;
					}
					// A one-byte reply of zero also returns straight away, with 3.
					if(respData.resData.length == 1 && respData.resData[0] == 0)
					{
						return 3;
					}
					rt = 9;
					int len = respData.resData.length;
					// Byte 10 of the reply is read as the echoed command and byte 11 as the
					// status; any nonzero status is folded to 9, so the loop condition only needs
					// to test for zero.
					if(len > 11)
					{
						loopNum = 100;
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if(rt != 0)
							rt = 9;
					}
				}
			}
			while(loopNum <= 5 && (rt != 0 || cmd != 96));
		}
		else if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||  this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			// 2-byte AID length, low byte first
			byte[] Aid = new byte[theAid.length +2];
			// For a 7-byte AID the prefix is the bytes 07 00, followed by the AID itself.
			Aid[0] = (byte)(theAid.length & 0xff);
        	Aid[1] = (byte)(theAid.length >> 8);
        	System.arraycopy(theAid, 0, Aid, 2, theAid.length);
        	// MiniSmart II and Augusta send a single "72460101" command with no retry loop.
        	r = sendCommand_helper("72460101" + Common.bytesToHex(Aid), 0, respData);
		}
		else
		{
			// 1-byte AID length
			byte[] Aid = new byte[theAid.length +1];
        	// This family uses a one-byte length prefix and the "72468101" command, also sent
        	// once.
        	Aid[0] = (byte)theAid.length;
        	System.arraycopy(theAid, 0, Aid, 1, theAid.length);
        	r = sendCommand_helper("72468101" + Common.bytesToHex(Aid), 0, respData);
		}		

		// r is the result of the last send only; in the grsiP2 branch earlier failed attempts are
		// not reported separately.
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		// The retrieve methods pass 2 to convertIDG while the remove, set and list methods pass 0.
		convertIDG(respData, 2);
		
		return  returnCode;
	}

	/**
	 * Removes a specific application's data from the terminal.
	 * 
	 * This command is not applicable to UniPay Encrypted Reader.
	 * 
	 * @param aidFile the AID of the application
	 * @param respData the response data
	 * @return result code
	*/
	public int emv_removeApplicationData(String aidFile, ResDataStruct respData)
	{
		// Same flow as emv_retrieveApplicationData, differing in sub-command 2 and the "…0102"
		// command suffixes.
		int rt = 9, cmd = 0;

		if(!(this.isICCDeviceSelected() && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)))
		{
			return 20;
		}
		if(!this.device_isConnected())
		{
			return 1;
		}

		// An empty hex string is rejected with 27392 before any device command is built.
		byte[] aid = Common.getBytesFromHexString(aidFile);
		int dataLen = aid.length;
		if(dataLen < 1)
		{
			return 27392;
		}
		
		//UniPay III/UniPay I.v use the grsiP2 command format
		TaskManager.TaskStartRet r;
		if(		this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
		{
			if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
					this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			{
				waitForVivo();
			}
			
			int loopNum = 0;
			do
			{
				// Sub-command 2 of group 96 carries the AID bytes without any length prefix,
				// matching the retrieve call.
				String cmdBuf =  Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 2, aid));
				r = sendCommand_helper(cmdBuf, 0, respData);
				loopNum++;
				if(r == TaskManager.TaskStartRet.SUCCESS)
				{
					if(respData.resData == null)
					{
						return 21;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0)
					{
						return 3;
					}
					rt = 9;
					int len = respData.resData.length;
					if(len > 11)
					{
						loopNum = 100;
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if(rt != 0)
							rt = 9;
					}
				}
			}
			while(loopNum <= 5 && (rt != 0 || cmd != 96));
		}
		else if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			byte[] Aid = new byte[aid.length +2];
			Aid[0] = (byte)(aid.length & 0xff);
        	Aid[1] = (byte)(aid.length >> 8);
        	System.arraycopy(aid, 0, Aid, 2, aid.length);
        	// The payload is the two-byte low-first AID length followed by the AID, as in the
        	// retrieve method.
        	r = sendCommand_helper("72460102" + Common.bytesToHex(Aid), 0, respData);
		}
		else
		{
			byte[] Aid = new byte[aid.length +1];
            Aid[0] = (byte)aid.length;
        	System.arraycopy(aid, 0, Aid, 1, aid.length);
			// The one-byte length prefix plus AID goes out with the "72468102" command.
			r = sendCommand_helper("72468102" + Common.bytesToHex(Aid), 0, respData);
		}
		
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		
		return  returnCode;
	}
	
	/**
	 * To update the application data
	 * 
	 * This command is not applicable to UniPay Encrypted Reader.
	 * 
	 * @param aidFile the AID of the application
	 * @param TLV the application data information
	 * @param respData ResponseData 
	 * @return result code
	 */
	public int emv_setApplicationData(String aidFile, byte[] TLV, ResDataStruct respData)
	{
		// Unlike the other AID methods, only the TLV length is checked for emptiness; the AID
		// string is converted but its length is not tested.
		int rt = 9, cmd = 0;

		if(!(this.isICCDeviceSelected() && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)))
		{
			return 20;
		}
		if(!this.device_isConnected())
		{
			return 1;
		}

		byte[] aid = Common.getBytesFromHexString(aidFile);
		int dataLen = TLV.length;
		if(dataLen < 1)
		{
			return 27392;
		}
		
		// Example: a 7-byte AID with 20 bytes of TLV gives a 31-byte buffer: length at 0–1, AID at
		// 2–8, tag count at 9–10, TLV at 11–30.
		byte[] aidData = new byte[aid.length + TLV.length + 4]; //AID length(2 bytes) + AID + tag count(2 bytes) + TLV(n)
		// Only the low byte of the AID length is written; byte 1 stays 0.
		aidData[0] = (byte) aid.length;
		aidData[1] = 0;
		
		System.arraycopy(aid, 0, aidData, 2, aid.length);
		
		// The tag count comes from the "tags" map produced by Common.processTLV; if processTLV
		// returns null the two count bytes keep their default of 0.
		Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
		Map<String, byte[]> unencryptedTags = null;
		if (TLVDict != null)
		{
			unencryptedTags = TLVDict.get("tags");
			aidData[aid.length + 2] = (byte) unencryptedTags.size(); //number of tags
			aidData[aid.length + 3] = 0;
		}

		// The raw TLV is copied unchanged after the count, so the count describes the TLV but does
		// not alter it.
		System.arraycopy(TLV, 0, aidData, aid.length + 4, TLV.length);
		
		//UniPay III/UniPay I.v use the grsiP2 command format
		TaskManager.TaskStartRet r;
		if(		this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
		{
			if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
					this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			{
				waitForVivo();
			}
			
			int loopNum = 0;
			do
			{
				// The grsiP2 branch and the MiniSmart II/Augusta branch both send the full buffer
				// including the tag count.
				String cmdBuf =  Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 3, aidData));
				r = sendCommand_helper(cmdBuf, 0, respData);
				loopNum++;
				if(r == TaskManager.TaskStartRet.SUCCESS)
				{
					if(respData.resData == null)
					{
						return 21;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0)
					{
						return 3;
					}
					rt = 9;
					int len = respData.resData.length;
					if(len > 11)
					{
						loopNum = 100;
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if(rt != 0)
							rt = 9;
					}
				}
			}
			while(loopNum <= 5 && (rt != 0 || cmd != 96));
		}
		else if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
        	// Sent once with the "72460103" prefix and no retry.
        	r = sendCommand_helper("72460103" + Common.bytesToHex(aidData), 0, respData);
		}
		else
		{
			// This family discards the counted buffer and rebuilds it as one-byte AID length, AID,
			// then TLV; for the 7-byte and 20-byte example that is 28 bytes with no tag count.
			aidData = new byte[aid.length + TLV.length + 1];
			aidData[0] = (byte)aid.length;
        	System.arraycopy(aid, 0, aidData, 1, aid.length);
        	System.arraycopy(TLV, 0, aidData, aid.length + 1, TLV.length);
        	
			r = sendCommand_helper("72468103" + Common.bytesToHex(aidData), 0, respData);
		}
		
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);

		return  returnCode;
	}
	
	/**
	 * To get the AID list on the terminal
	 * 
	 * This command is not applicable to UniPay Encrypted Reader.
	 * 
	 * @param respData the aid list on the terminal
	 * @return result code
	 */
	public int emv_retrieveAidList(ResDataStruct respData)
	{
		int rt = 9, cmd = 0;

		if(!(this.isICCDeviceSelected() && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)))
		{
			return 20;
		}
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		//UniPay III/UniPay I.v use the grsiP2 command format
		TaskManager.TaskStartRet r;
		if(		this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
		{
			if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
					this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			{
				waitForVivo();
			}
			
			int loopNum = 0;
			do
			{
				// Listing needs no payload, so an empty array is wrapped as sub-command 7.
				String cmdBuf =  Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 7, new byte[0]));
				r = sendCommand_helper(cmdBuf, 0, respData);
				loopNum++;
				if(r == TaskManager.TaskStartRet.SUCCESS)
				{
					if(respData.resData == null)
					{
						return 21;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0)
					{
						return 3;
					}
					rt = 9;
					int len = respData.resData.length;
					if(len > 11)
					{
						loopNum = 100;
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if(rt != 0)
							rt = 9;
					}
				}
			}
			while(loopNum <= 5 && (rt != 0 || cmd != 96));
		}
		else if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			// MiniSmart II and Augusta use "72460301"; the remaining family uses "72468104".
			r = sendCommand_helper("72460301", 0, respData);
		}
		else
		{	
			r = sendCommand_helper("72468104", 0, respData);
		}

		// The AID list is parsed from resData before returnACK runs, so stringArray is filled from
		// whatever reply the last send left behind.
		byte[][] getAIDList = Common.getAIDList(respData.resData);
		if(getAIDList != null)
		{
			respData.stringArray = new String[getAIDList.length];
			for (int i = 0; i < respData.stringArray.length; i ++)
			{
				// Entries with zero length stay null in stringArray, so the array length always
				// matches the parsed list but some slots may be empty.
				if(getAIDList[i].length > 0)
					respData.stringArray[i] = Common.base16Encode(getAIDList[i]);
			}
		}
		else
			respData.stringArray = null;
		
		// stringArray is set to null when Common.getAIDList returns null, and the status code is
		// still computed and stored afterwards.
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		return  returnCode;
	}
		
	/**
	 * Retrieves the terminal data from the reader.
	 * 
	 * This command is not applicable to UniPay Encrypted Reader.
	 * 
	 * @param respData the terminal data
	 * @return result code
	 */
	public int emv_retrieveTerminalData(ResDataStruct respData)
	{
		int rt = 9, cmd = 0;

		if(!(this.isICCDeviceSelected() && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)))
		{
			return 20;
		}
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		//UniPay III/UniPay I.v use the grsiP2 command format
		TaskManager.TaskStartRet r;
		if(		this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
		{
			if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
					this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			{
				waitForVivo();
			}
			
			int loopNum = 0;
			do
			{
				// Sub-command 4 with an empty payload asks for terminal data; the loop and reply
				// checks match the AID methods.
				String cmdBuf =  Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 4, new byte[0]));
				r = sendCommand_helper(cmdBuf, 0, respData);
				loopNum++;
				if(r == TaskManager.TaskStartRet.SUCCESS)
				{
					if(respData.resData == null)
					{
						return 21;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0)
					{
						return 3;
					}
					rt = 9;
					int len = respData.resData.length;
					if(len > 11)
					{
						loopNum = 100;
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if(rt != 0)
							rt = 9;
					}
				}
			}
			while(loopNum <= 5 && (rt != 0 || cmd != 96));
		}
		else if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			// MiniSmart II and Augusta use "72460201"; the remaining family uses "72468201".
			r = sendCommand_helper("72460201", 0, respData);
		}
		else
		{
			r = sendCommand_helper("72468201", 0, respData);		
		}

		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		// Like emv_retrieveApplicationData, this read passes 2 to convertIDG.
		convertIDG(respData, 2);
		return  returnCode;
	}
	
	/**
	 * Removes the terminal data from the reader.
	 * 
	 * This command is not applicable to UniPay Encrypted Reader.
	 * 
	 * @param respData the removal result
	 * @return result code
	 */
	public int emv_removeTerminalData(ResDataStruct respData)
	{
		int rt = 9, cmd = 0;

		if(!(this.isICCDeviceSelected() && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)))
		{
			return 20;
		}
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		//UniPay III/UniPay I.v use the grsiP2 command format
		TaskManager.TaskStartRet r;
		if(		this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
		{
			if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
					this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			{
				waitForVivo();
			}
			
			int loopNum = 0;
			do
			{
				// Sub-command 5 with an empty payload removes terminal data.
				String cmdBuf =  Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 5, new byte[0]));
				r = sendCommand_helper(cmdBuf, 0, respData);
				loopNum++;
				if(r == TaskManager.TaskStartRet.SUCCESS)
				{
					if(respData.resData == null)
					{
						return 21;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0)
					{
						return 3;
					}
					rt = 9;
					int len = respData.resData.length;
					if(len > 11)
					{
						loopNum = 100;
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if(rt != 0)
							rt = 9;
					}
				}
			}
			while(loopNum <= 5 && (rt != 0 || cmd != 96));
		}
		else if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			// MiniSmart II and Augusta use "72460202"; the remaining family uses "72468202".
			r = sendCommand_helper("72460202", 0, respData);
		}
		else
		{
			r = sendCommand_helper("72468202", 0, respData);
		}
		
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		return  returnCode;
	}
	
	
	/**
	 * Sets the terminal data on the reader.
	 * 
	 * This command is not applicable to UniPay Encrypted Reader.
	 * 
	 * @param TLV the terminal data to set
	 * @param respData the response data
	 * @return result code
	 */
	public int emv_setTerminalData(byte[] TLV, ResDataStruct respData)
	{
		int rt = 9, cmd = 0;

		if(!(this.isICCDeviceSelected() && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)))
		{
			return 20;
		}
		if(!this.device_isConnected())
		{
			return 1;
		}
		
		// An empty TLV array is rejected with 27392 before processTLV is called.
		int dataLen = TLV.length;
		if(dataLen < 1)
		{
			return 27392;
		}
		
		// Example: 15 bytes of TLV give a 17-byte buffer: two count bytes followed by the TLV at
		// offsets 2–16.
		byte[] data = new byte[TLV.length + 2]; // 2 bytes for the tag count
		Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(TLV);
		Map<String, byte[]> unencryptedTags = null;
		if (TLVDict != null)
		{
			unencryptedTags = TLVDict.get("tags");
			// The count is cast to one byte and the second count byte is 0; if processTLV returns
			// null both stay 0.
			data[0] = (byte) unencryptedTags.size(); //number of tags
			data[1] = 0;
		}

		System.arraycopy(TLV, 0, data, 2, TLV.length);
		
		//UniPay III/UniPay I.v use the grsiP2 command format
		TaskManager.TaskStartRet r;
		if(		this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
				this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
		{
			if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III ||
					this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
			{
				waitForVivo();
			}
			
			// Up to six attempts; the loop stops early only when a reply longer than 11 bytes
			// carries command byte 96 and status 0, because this loop does not force loopNum past
			// the limit.
			int loopNum = 0;
			do
			{
				// Sub-command 6 carries the counted buffer, the same bytes the other two families
				// send.
				String cmdBuf =  Common.getHexStringFromBytes(Common.grsiP2Command((byte) 96, (byte) 6, data));
				r = sendCommand_helper(cmdBuf, 0, respData);
				loopNum++;
				if(r == TaskManager.TaskStartRet.SUCCESS)
				{
					if(respData.resData == null)
					{
						return 21;
					}
					if(respData.resData.length == 1 && respData.resData[0] == 0)
					{
						return 3;
					}
					rt = 9;
					int len = respData.resData.length;
					if(len > 11)
					{
						rt = respData.resData[11];
						cmd = respData.resData[10];
						if(rt != 0)
							rt = 9;
					}
				}
			}
			while(loopNum <= 5 && (rt != 0 || cmd != 96));
		}
		else if(this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			// All three families send the same counted payload; only the command prefix differs
			// ("72460203" here, "72468203" below).
			r = sendCommand_helper("72460203" + Common.bytesToHex(data), 0, respData);
		}
		else
		{
			r = sendCommand_helper("72468203" + Common.bytesToHex(data), 0, respData);
		}
		
		int returnCode = returnACK(r, respData);
		respData.statusCode = returnCode;
		convertIDG(respData, 0);
		return  returnCode;
	}
	
	/**
	 * Starts as DEVICE_UNIMAG, which none of the branch tests match, so until this field is
	 * changed the guard allows the call when an ICC device is selected and every send uses the
	 * final "7246 8x" command format.
	 */
	private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

}
