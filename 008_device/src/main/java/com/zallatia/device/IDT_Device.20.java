package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager.TaskStartRet;

/**
 * Every command here follows the same order: refuse if busy, refuse if the connected device type
 * does not support it, refuse if not connected, then set isCommandRunning, send, and clear the
 * flag on each exit that follows. The early refusals never touch isCommandRunning.
 */
public class IDT_Device {
	/**
	 * This caps the number of send attempts in every retry loop below. At 1, each command is sent
	 * once. The do-while bodies still run once if this is 0 or less. Because it is public and
	 * static, a change affects every instance and every command.
	 */
	public static int maxLoopNum = 1;
	/**
	 * This per-instance gate is checked together with the static readyForCardSwipe. If either is
	 * false, the commands return 29696 before sending anything. None of these methods change it.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Indicate if there is a command running in the background.
	 *<br>
	 * If isCommandRunning is true, that means there's a command running,current command
	 * should not be called.<br>
	 * vice versa.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Indicate if the reader is waiting for card swiping/insertion/tapping.
	 */
	public static boolean readyForCardSwipe = true;
	/**
	 * This is static, so all instances share one device type. Every method branches on it, and a
	 * type a method does not list gets code 20.
	 */
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * Remove the Certificate Revocation List(CRL) entries specified by crlList from the reader.
	 * @param crlList the Certificate Revocation List(CRL) entries to be removed from the reader.
	 *          <br>
	 *          <br>
	 * @param respData      a non-null objet indicating response data status and response data from the reader.<br>
	 *               <br>
	 * @return 0 : Successfully remove the Certificate Revocation List(CRL) entries from the reader. <br>
	 *         1 : Device not powered on or disconnected <br>
	 *         2 : Device time out or internal timeout  <br>
	 *         3 : Device no response <br>
	 *         4 : Incorrect checksum <br>
	 *         5 : Command format error <br>
	 *         6 : Command parameters invalid <br>
	 *         7 : Unknown command status, command was processed but unknown command state. <br>
	 *         20 : Command not available for current device <br>
	 *         21 : Invalid response data returned. <br>
	 *         22 : Invalid input parameter. <br>
	 *         6b00 : USB power off. <br>
	 *         29696 : Cannot issue commands at this time or reader is busy. <br>
	 *         27392 : Input parameter is invalid. <br>
	 *         28160 : ACK time out. Device is not connected. Repoll Hardware<br>
	 *         28416 : NAK: Command format error(CRC ok).     <br>
	 *         28417 : ACK: CRC checksum error. transmit again <br>
	 *         28418 : NAK: Command code error (CRC ok)<br>
	 *         28419 : NAK: Wrong data length(CRC ok)<br>
	 *         28420 : NAK: correct command code and data length but checksum error.<br>
	 *         28421 : Battery is too low<br> 
	 *         28422 : ACK: Command stops for a while.<br>
	 *         28423 : Security Violation. <br>
	 *         28424 : NAK: Operation fail or Invalid command parameters.<br>
	 *         28425 : TIME OUT: Handshake error before current command.<br>
	 *         28426 : Pack command parameters fail.<br>
	 *         28427 : Unpack response data from device fail.<br>                                 
	 *         28680  : Command state error<br>                                  
	 *         30000 : tlv not found <br>
	 */
	public int emv_removeCRL(byte[] crlList,ResDataStruct respData){
		// With no respData there is nowhere to record a status, so 27392 is only returned.
		if(respData == null)
			return 27392;
		// The busy check comes before the device and input checks, so a busy reader reports 29696
		// even for a bad list.
		if(!readyForNextCommand || !readyForCardSwipe){
			respData.statusCode = 29696;
			return 29696;
		}
		// UniPay and UniPay USB are refused even when isICCDeviceSelected() is true. Device
		// support is checked before the list is validated, so an unsupported device reports 20 for
		// any list, including null.
		if(!isICCDeviceSelected() ||
			connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY ||
			connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_USB){
			respData.statusCode =  20;
			return 20;
		}
		if(!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		
		// these readers expect the list prefixed with its 2-byte little-endian length
		if (crlList != null && (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || 
				connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA)) {
			// The prefix is added before the length check below, which leaves the two prefix
			// bytes out of the checked length for these two types. A null list skips this block
			// and is rejected below.
			byte[] buf1 = new byte[crlList.length + 2];
			buf1[0] = (byte) (crlList.length & 0xFF);
			// The shift binds tighter than the mask, so this is the high byte. A 300-byte list
			// gives 0x2C then 0x01. Lengths above 65535 lose their upper bits.
			buf1[1] = (byte) (crlList.length >> 8 & 0xFF);
			System.arraycopy(crlList, 0, buf1, 2, crlList.length);
			crlList = buf1;
		}
		
		if(connectedDevice == DEVICE_TYPE.DEVICE_VP8800){
			// VP8800 lists must be a non-empty multiple of 6 bytes; 12 passes and 9 fails.
			if(crlList==null || crlList.length<1 || crlList.length%6!=0){
				respData.statusCode =  27392;
				return 27392;
			}
		}else{
			// All other types need a non-empty multiple of 9 bytes; 18 passes and 12 fails. Null
			// or empty fails both checks with 27392.
			int prefixLen = (connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II ||
					connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA) ? 2 : 0;
			if(crlList==null || crlList.length-prefixLen<1 || (crlList.length-prefixLen)%9!=0){
				respData.statusCode =  27392;
				return 27392;
			}
		}

		// rt starts at 9 and cmd at 0, and neither counts as success. If the first send fails, the
		// loop keeps going while attempts remain.
		int cmd = 0;
		int rt = 9;
		// From here every return must clear isCommandRunning; the early returns above leave it as
		// it was.
		isCommandRunning = true;
		waitForNotification();
		TaskStartRet r;
		
		if (connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP8800
				|| connectedDevice == DEVICE_TYPE.DEVICE_VP3300_COM) {
			
			// Only the audio-jack VP3300 and the UniPay I V wait here; their USB variants skip
			// this.
			if((connectedDevice == DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == DEVICE_TYPE.DEVICE_UNIPAY_I_V)){
				waitForVivo();
			}
			
			int loopNum = 0;
			if(connectedDevice == DEVICE_TYPE.DEVICE_VP8800){
				// VP8800 uses the 0x84 command byte. Success needs byte 10 to read -124, which is
				// 0x84 as a signed Java byte, and byte 11 to read 0.
				do {
					r = sendCommand_helper(
							Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x5, crlList)),
							0,respData);
					loopNum++;
					// If the send itself fails, rt and cmd keep their previous values. The loop
					// then tries again while attempts remain, and returnACK later sees the failing
					// r.
					if (r == TaskStartRet.SUCCESS) {
						// A successful send with a null payload ends the command with 21 at once,
						// with no further attempts.
						if(respData.resData == null){
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						// A lone 0x00 byte is treated as no response (3) and also ends the command
						// without retry.
						if (respData.resData.length == 1
								&& respData.resData[0] == 0x00) {
							isCommandRunning =false;
							respData.statusCode = 3;
							return 3;
						}
						// rt is reset on each attempt so a success from an earlier attempt cannot
						// carry over when this response is too short to parse.
						rt = 9;
						int len = respData.resData.length;
						// Only responses longer than 11 bytes are parsed; anything shorter leaves
						// rt at 9 and counts as a failed attempt. Any nonzero status is folded
						// into 9, so the loop test only needs rt != 0.
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0)
								rt = 9;

						}
					}
				} while ((loopNum < maxLoopNum) && 
						((rt != 0) || (cmd != -124))); // keep trying if retcode = timeout or no
														// response
			}else{
				// The other listed types use the 0x60 command byte. 0x60 is positive as a byte, so
				// the echo in byte 10 is compared with it directly, with no sign adjustment.
				do {
					r = sendCommand_helper(
							Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x60, (byte)0x0D, crlList))
							,0,respData);
					loopNum++;
					if (r == TaskStartRet.SUCCESS) {
						if(respData.resData == null){
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						if (respData.resData.length == 1
								&& respData.resData[0] == 0x00) {
							isCommandRunning =false;
							respData.statusCode = 3;
							return 3;
						}
						rt = 9;
						int len = respData.resData.length;
						if (len > 11) {
							rt = respData.resData[11];
							cmd = respData.resData[10];
							if (rt != 0)
								rt = 9;

						}
					}
					// This is the same test as the loop condition, so the 100 ms pause happens
					// only when another attempt follows, never after the last one.
					if ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x60))) {
						// An interrupt cuts the pause short and is otherwise ignored; the next
						// attempt still happens.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != 0x60))); // keep
																				// trying
																				// if
																				// retcode
																				// =
																				// timeout
																				// or
																				// no
																				// response
			}
		} else {
			// The remaining types get a single attempt: a literal hex prefix followed by the list
			// in hex. The response is not inspected here; returnACK alone decides the result.
			r = sendCommand_helper(
					"7246"
							+ "8502"+Common.bytesToHex(crlList)
					,0,respData);
		}

		// r is from the last attempt. The returned code is whatever returnACK derives from r and
		// respData, and statusCode is set to match. convertIDG is not called for this command.
		int returnCode = returnACK(r, respData);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 *Remove all the CA public key(CAPK) and Certificate Revocation List(CRL) stored on the device. 
	 * @return
	 * 0 : Successfully remove CA public key(CAPK) and Certificate Revocation List(CRL) stored on the cardReader<br>
	 * 1 : Device not powered on or disconnected<br>
	 * 2 : Device time out or internal timeout<br>
	 * 3 : Device no response<br>
	 * 4 : Incorrect CRC<br>
	 * 5 : Command format error<br>
	 * 6 : Command parameters invalid<br>
	 * 7 : Unknown response status, command was processed but unknown response state<br>
	 * 20 : Command not available for current device<br>
	 * 21 : Invalid response data returned.<br>
	 * 22 : Invalid input parameter.<br>
	 * 28160 : ACK time out. Device is not connected. Repoll Hardware. <br>
	 * 28416 : NAK: Command format error(CRC ok).     <br>
	 * 28417 : ACK: CRC checksum error. transmit again <br>
	 * 28418 : NAK: Command code error (CRC ok)<br>
	 * 28419 : NAK: Wrong data length(CRC ok)<br>
	 * 28420 : NAK: correct command code and data length but checksum error.<br>
	 * 28421 : Battery is too low<br> 
	 * 28422 : ACK: Command stops for a while.<br>
	 * 28423 : Security Violation. <br>
	 * 28424 : NAK: Operation fail or Invalid command parameters.<br>
	 * 28425 : TIME OUT: Handshake error before current command. <br>
	 * 28426 : Pack command parameters fail.<br>
	 * 28427 : Unpack response data from device fail.<br> 
	 * 28672: 0x7000, parsing TLV from device fail<br>                                    
	 * 28680  : Command state error. <br>                                  
	 * 30000:  0x7530, tlv not found. <br>
	 * 6b00  : invalid length or command data error. <br> 
	 * 6f00  : USB power off. <br>
	 * 29696: Cannot issue commands at this time or reader is busy.
	 */
	public int emv_removeAllCRL(){
		// There is no respData parameter, so refusals only return a code. The caller never
		// receives response data from this method.
		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		// Only MiniSmart II, Augusta and VP8800 support this; every other type gets 20 before the
		// connection check.
		if(!(connectedDevice == DEVICE_TYPE.DEVICE_MINISMART_II || 
				connectedDevice == DEVICE_TYPE.DEVICE_AUGUSTA ||
				connectedDevice == DEVICE_TYPE.DEVICE_VP8800)){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		// VP8800 sends one literal command with no retry loop and no null or no-response checks;
		// returnACK alone sets the code.
		if(connectedDevice == DEVICE_TYPE.DEVICE_VP8800){
			isCommandRunning = true;
			waitForNotification();
			ResDataStruct respData = new ResDataStruct();
			TaskStartRet r = sendCommand_helper(
					"7246"
							+ "8504",
					0,respData);
			int returnCode = returnACK(r, respData);
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		// This path serves MiniSmart II and Augusta. Unlike the VP8800 path, it does not call
		// waitForNotification before sending.
		int cmd = 0;
		ResDataStruct respData = new ResDataStruct();
		int rt = 9;
		isCommandRunning = true;
		TaskStartRet r;
		int loopNum = 0;
		do {
			// An empty payload is sent each attempt. Success requires the echo -124 (0x84) in byte
			// 10 and 0 in byte 11.
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x6, new byte[0]))
					,0,respData);
			loopNum++;
			if (r == TaskStartRet.SUCCESS) {
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					isCommandRunning =false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 9;
				int len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0)
						rt = 9;

				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != -124))); // keep
																			// trying
																			// if
																			// retcode
																			// =
																			// timeout
																			// or
																			// no
																			// response
	
		int returnCode = returnACK(r, respData);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}	
	
	/**
	 * Retrieve CRL status stored on the reader. <br>
	 * <br>Card reader vp8800 Applicable.
	 * <br>
	 * @see Configuration format<br>
	      - TAG : 'DFEE17' <br>
		  - TAG : 'DFEE21'  - TLV format - contains the following under length byte:<br>
		  -- Byte 2 - CRL presence byte: <br> 
		            B8 - indicates whether an issuer CRL has been loaded<br>
		            '1' = yes, CRL loaded<br>
		            '0' = no CRL loaded
	 * @param respData      a non-null objet indicating response data status and response data from the reader.<br>
	 * <b>resData							: 6 bytes, the first four are in binary, 2 most significant bits
	 * 											doesn't matter,including 4 CRLs's availability.	the first two 
	 * 											significant bits is the second CRL
	 * 										 	<bold style="color="red">isAvailable = (bits & 0x80)</bold> - CRL list information
	 *  										<bold style="color="red">size = (int)(bits & 0x0f)</bold> - CRL list size
	 * 											Next 2 are reserved </b><br>
	 * 			        				 		<bold style="color="blue">e.g 0b10010000:
	 *           					 			0 indicates no CRL information</bold> <br>
	 *            					 		<bold style="color="blue">1 indicates that there's CRL information</bold><br>
	 *             					 		<bold style="color="blue">0b00010000:The 4 least bits represent the CRL size</bold>
	 * @return 0 : Successfully retrieve CRL status stored on the cardReader.<br>
	 * 		   1 : Device not powered on or disconnected<br>
	 *         2 : Device time out or internal timeout<br>
	 *         3 : Device no response<br>
	 *         4 : Incorrect CRC<br>
	 *         5 : Command format error<br>
	 *         6 : Command parameters invalid<br>
	 *         7 : Unknown response status, command was processed but unknown response state<br>
	 *         20 : Command not available for current device<br>
	 *         21 : Invalid response data returned.<br>     
	 *         22 : Invalid input parameter.<br>
	 *  	   50 : Canceled by user<br>                                 
	 *         28160 : ACK time out. Device is not connected. Use a SDK with device.getDeviceInformation().<br>
	 *         28416 : NAK: Command format error(CRC ok).     <br>
	 *         28417 : ACK: CRC checksum error. transmit again. <br>
	 *         28418 : NAK: Command code error (CRC ok)<br>
	 *         28419 : NAK: Wrong data length(CRC ok)<br>
	 *         28420 : NAK: correct command code and data length but checksum error.<br>
	 *         28421 : Battery is too low<br> 
	 *         28422 : ACK: Command stops for a while.<br>
	 *         28423 : Security Violation. <br>
	 *         28424 : NAK: Operation fail or Invalid command parameters.<br>
	 *         28425 : TIME OUT: Handshake error before current command.<br>
	 *         28426 : Pack command parameters fail.<br>
	 *         28427 : Unpack response data from device fail.<br>                                 
	 *         28672	: 0x7000, parsing TLV from device fail.<br>
	 *         28680  : Command state error. <br>                        
	 *         29696 : Cannot issue commands at this time or reader is busy.<br>  
	 *         30000 : tlv not found. <br>
	 *         6f00  : USB power off. <br>
	 */
	public int emv_retrieveCRLStatus(ResDataStruct respData){
		// A null respData returns 27392 without recording it anywhere.
		if(respData==null){
			return 27392;
		}
		if(!readyForNextCommand || !readyForCardSwipe){
			respData.statusCode = 29696;
			return 29696;
		}
		// Only VP8800 is accepted; every other type gets 20 before the connection check.
		if(!(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)){
			respData.statusCode = 20;
			return 20;
		}
		if(!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		int cmd = 0;
		int rt = 9;
		isCommandRunning = true;
		waitForNotification();
		TaskStartRet r;
		int loopNum = 0;
		do {
			// An empty payload is sent, and the command is retried while the echo is not -124 or
			// the status is nonzero, up to maxLoopNum attempts.
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x03, new byte[0]))
					,0,respData);
			loopNum++;
			if (r == TaskStartRet.SUCCESS) {
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					isCommandRunning =false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 9;
				int len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0)
						rt = 9;

				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != -124))); // keep
																			// trying
																			// if
																			// retcode
																			// =
																			// timeout
																			// or
																			// no
																			// response
	
		int returnCode = returnACK(r, respData);
		// convertIDG runs after returnACK has taken the code from the raw response, and it runs
		// whatever that code is. statusCode is then overwritten with the code, so
		// respData.statusCode always matches the return value.
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Retrieve exception list stored on the cardReader. <br>
	 * <br>Card reader vp8800 Applicable.
	 * <br><br>
	 * <b>Configuration format:</b> <br>
	     - TAG : 'DFDF0A' <br>
	     - TAG : 'DFEE18' - TLV format - Single record, contains the following: <br>
	     - DF02 -  PAN of exception(Primary account number)<br>
	     - DF03 - PAN Sequence Number<br>
	     - DFEE23 - configuration data: byte 1 = 0x00<br>
	 * @param respData      a non-null objet indicating response data status and response data from the reader.<br>
	 * @return 0 : Successfully retrieve exception list stored on the cardReader.<br>
	 *         1 : Device not powered on or disconnected<br>
	 *         2 : Device time out or internal timeout<br>
	 *         3 : Device no response<br>
	 *         4 : Incorrect CRC<br>
	 *         5 : Command format error<br>
	 *         6 : Command parameters invalid<br>
	 *         7 : Unknown response status, command was processed but unknown response state<br>
	 *         20 : Command not available for current device<br>
	 *         21 : Invalid response data returned.<br>
	 *  	   50 : Canceled by user<br>         
	 *         28160 : ACK time out. Device is not connected. Use a SDK with device.getDeviceInformation().<br>
	 *         28416 : NAK: Command format error(CRC ok).     <br>
	 *         28417 : ACK: CRC checksum error. transmit again. <br>
	 *         28418 : NAK: Command code error (CRC ok)<br>
	 *         28419 : NAK: Wrong data length(CRC ok)<br>
	 *         28420 : NAK: correct command code and data length but checksum error.<br>
	 *         28421 : Battery is too low<br> 
	 *         28422 : ACK: Command stops for a while.<br>
	 *         28423 : Security Violation. <br>
	 *         28424 : NAK: Operation fail or Invalid command parameters.<br>
	 *         28425 : TIME OUT: Handshake error before current command.<br>
	 *         28426 : Pack command parameters fail.<br>
	 *         28427 : Unpack response data from device fail.<br> 
	 *         28680  : Command state error. <br>                                
	 *         30000 : tlv not found. <br>
	 *         6f00  : USB power off. <br>
	 *         29696 : Cannot issue commands at this time or reader is busy.<br>
	 *         <b>The response data returned resData is of ASCII format. This reader only supports two exception records. Make sure resData's length is 34. The first 17 bytes represents the first exception record, and the last 17 bytes represents the second exception record. The descriptions of subfields are as follows:</b><br>
	 *        PAN in ASCII format (10 bytes) ; 
	 *        PAN Sequence Number in ASCII format (4 bytes); 
	 *        configuration data: byte 1 in ASCII format (3bytes);
	 */
	public int emv_retrieveExceptionList(ResDataStruct respData){
		// A null respData returns 27392 and nothing is recorded.
		if(respData == null){
			return 27392;
		}
		if(!readyForNextCommand || !readyForCardSwipe){
			respData.statusCode = 29696;
			return 29696;
		}
		// Only VP8800 supports this; other types get 20.
		if(!(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)){
			respData.statusCode =  20;
			return 20;
		}
		if(!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		int cmd = 0;
		int rt = 9;
		isCommandRunning = true;
		waitForNotification();
		TaskStartRet r;
		int loopNum = 0;
		do {
			// The payload is rebuilt on each attempt: four bytes, the first 0x30 and the other
			// three 0.
			byte[] buf = new byte[4];
			buf[0] = 0x30;
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x0C, buf))
					,0,respData);
			loopNum++;
			if (r == TaskStartRet.SUCCESS) {
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					isCommandRunning =false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 9;
				int len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0)
						rt = 9;

				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != -124))); // keep
																			// trying
																			// if
																			// retcode
																			// =
																			// timeout
																			// or
																			// no
																			// response
	
		int returnCode = returnACK(r, respData);
		// As in the other VP8800 reads, conversion follows returnACK, so the code reflects the
		// unconverted response.
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Add an entry in the  exception list on the cardReader.<br>
	 * <br>Note: If the primary account Number(PAN) and its sequence number specified by
	 * the Prdage isn't available either in the table on the reader, or the list
	 * available on the reader is full, the function will return response status code = 0x0003<br>
	 * <br>Card reader vp8800 Applicable.
	 * @param exception    bytes    bit7 low order first
	 *                           byte 1-5     Primary Account Number (BCD) (The maximum value is second track.)
	 *                           byte 6       Primary Account Number Sequence number 
	 *                           In order to distinguish between several different credit cards which have the same Primary Account Number, 
	 *                           provided with different serial numbers.(The maximum value is 255)
	 *                           byte 7       TLV format - configuration data byte 1:<br>
	 *                           If set to 0, transactions will be declined. 
	 *                           If set to 1, a forced online will be requested. 
	 *                           If this value is not present, a forced online will be requested. 
	 * @return 0 : Successfully add an entry in the exception list on the cardReader.<br>
	 *         1 : Device not powered on or disconnected<br>
	 *         2 : Device time out or internal timeout<br>
	 *         3 : Device no response<br>
	 *         4 : Incorrect CRC<br>
	 *         5 : Command format error<br>
	 *         6 : Command parameters invalid<br>
	 *         7 : Unknown response status, command was processed but unknown response state<br>
	 *         20 : Command not available for current device<br>
	 *         21 : Invalid response data returned.<br>
	 *         22 : Invalid input parameter.<br>
	 *         50 : Canceled by user<br>                                    
	 *         28160 : ACK time out. Device is not connected. Use a SDK with device.getDeviceInformation().<br>
	 *         28416 : NAK: Command format error(CRC ok).     <br>
	 *         28417 : ACK: CRC checksum error. transmit again <br>
	 *         28418 : NAK: Command code error (CRC ok)<br>
	 *         28419 : NAK: Wrong data length(CRC ok)<br>
	 *         28420 : NAK: correct command code and data length but checksum error.<br>
	 *         28421 : Battery is too low<br> 
	 *         28422 : ACK: Command stops for a while.<br>
	 *         28423 : Security Violation. <br>
	 *         28424 : NAK: Operation fail or Invalid command parameters.<br>
	 *         28425 : TIME OUT: Handshake error before current command. <br>
	 *         28426 : Pack command parameters fail.<br>
	 *         28427 : Unpack response data from device fail.<br>                                 
	 *         28680  : Command state error. <br>                           
	 *         30000 : tlv not found. <br>
	 *         6f00  : USB power off. <br>
	 *         29696 : Cannot issue commands at this time or reader is busy.<br>
	 */
	public int emv_setException(byte[] exception){
		// exception is not checked here for null or length. It is handed to grsiP2Command as given
		// on every attempt, so a busy, unsupported or disconnected reader is the only early
		// refusal.
		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		if(!(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		int cmd = 0;
		int rt = 9;
		// The response holder is local, so the caller receives only the code and never the
		// converted response data.
		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();
		TaskStartRet r;
		int loopNum = 0;
		do {
			// Command byte 0x09 with the caller's bytes. Success still requires the -124 echo in
			// byte 10 and 0 in byte 11.
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x09, exception))
					,0,respData);
			loopNum++;
			if (r == TaskStartRet.SUCCESS) {
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					isCommandRunning =false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 9;
				int len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0)
						rt = 9;

				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != -124))); // keep
																			// trying
																			// if
																			// retcode
																			// =
																			// timeout
																			// or
																			// no
																			// response
	
		int returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}

	/**
	 * Remove an entry from the exception list on the cardReader.<br>
	 * <br>Note: If the primary account Number(PAN) and its sequence number specified by
	 * the Prdage isn't available either in the table on the reader, or the list
	 * available on the reader is full, the function will return response status code = 0x0003<br>
	 * <br>Card reader vp8800 Applicable.
	 * @param exception    bytes    bit7 low order first
	 *                           byte 1-5     Primary Account Number (BCD) (The maximum value is second track.)
	 *                           byte 6       Primary Account Number Sequence number 
	 *                           In order to distinguish between several different credit cards which have the same Primary Account Number, 
	 *                           provided with different serial numbers.(The maximum value is 255)
	 *                           byte 7       TLV format - configuration data byte 1:<br>
	 *                           If set to 0, transactions will be declined. 
	 *                           If set to 1, a forced online will be requested. 
	 *                           If this value is not present, a forced online will be requested. 
	 * @return 0 : Successfully remove an entry from the exception list on the cardReader.<br>
	 *         1 : Device not powered on or disconnected<br>
	 *         2 : Device time out or internal timeout<br>
	 *         3 : Device no response<br>
	 *         4 : Incorrect CRC<br>
	 *         5 : Command format error<br>
	 *         6 : Command parameters invalid<br>
	 *         7 : Unknown response status, command was processed but unknown response state<br>
	 *         20 : Command not available for current device<br>
	 *         21 : Invalid response data returned.<br>
	 *         22 : Invalid input parameter.<br>
	 *         50 : Canceled by user<br>                                    
	 *         28160 : ACK time out. Device is not connected. Use a SDK with device.getDeviceInformation().<br>
	 *         28416 : NAK: Command format error(CRC ok).     <br>
	 *         28417 : ACK: CRC checksum error. transmit again <br>
	 *         28418 : NAK: Command code error (CRC ok)<br>
	 *         28419 : NAK: Wrong data length(CRC ok)<br>
	 *         28420 : NAK: correct command code and data length but checksum error.<br>
	 *         28421 : Battery is too low<br> 
	 *         28422 : ACK: Command stops for a while.<br>
	 *         28423 : Security Violation. <br>
	 *         28424 : NAK: Operation fail or Invalid command parameters.<br>
	 *         28425 : TIME OUT: Handshake error before current command. <br>
	 *         28426 : Pack command parameters fail.<br>
	 *         28427 : Unpack response data from device fail.<br>                                 
	 *         28680  : Command state error. <br>                           
	 *         30000 : tlv not found. <br>
	 *         6f00  : USB power off. <br>
	 *         29696 : Cannot issue commands at this time or reader is busy.<br>
	 */
	public int emv_removeException(byte[] exception){
		// This is the same sequence as emv_setException. exception is again passed unchecked, and
		// only a code is returned.
		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		if(!(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		int cmd = 0;
		int rt = 9;
		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();
		TaskStartRet r;
		int loopNum = 0;
		do {
			// Command byte 0x0a with the caller's bytes; the retry and response rules match the
			// other VP8800 commands.
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x0a, exception))
					,0,respData);
			loopNum++;
			if (r == TaskStartRet.SUCCESS) {
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					isCommandRunning =false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 9;
				int len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0)
						rt = 9;

				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != -124))); // keep
																			// trying
																			// if
																			// retcode
																			// =
																			// timeout
																			// or
																			// no
																			// response
	
		int returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}
	
	/**
	 * Remove all exceptions list stored on the cardReader. <br>
	 * <br>Card reader vp8800 Applicable.
	 * @return 0 : Successfully remove all exceptions list stored on the cardReader.<br>
	 *         1 : Device not powered on or disconnected<br>
	 *         2 : Device time out or internal timeout<br>
	 *         3 : Device no response<br>
	 *         4 : Incorrect CRC<br>
	 *         5 : Command format error<br>
	 *         6 : Command parameters invalid<br>
	 *         7 : Unknown response status, command was processed but unknown response state<br>
	 *         20 : Command not available for current device<br>
	 *         21 : Invalid response data returned.<br>
	 *         22 : Invalid input parameter.<br>
	 *         50 : Canceled by user<br>                                    
	 *         28160 : ACK time out. Device is not connected. Use a SDK with device.getDeviceInformation().<br>
	 *         28416 : NAK: Command format error(CRC ok).     <br>
	 *         28417 : ACK: CRC checksum error. transmit again <br>
	 *         28418 : NAK: Command code error (CRC ok)<br>
	 *         28419 : NAK: Wrong data length(CRC ok)<br>
	 *         28420 : NAK: correct command code and data length but checksum error.<br>
	 *         28421 : Battery is too low<br> 
	 *         28422 : ACK: Command stops for a while.<br>
	 *         28423 : Security Violation. <br>
	 *         28424 : NAK: Operation fail or Invalid command parameters.<br>
	 *         28425 : TIME OUT: Handshake error before current command. <br>
	 *         28426 : Pack command parameters fail.<br>
	 *         28427 : Unpack response data from device fail.<br>                                 
	 *         28680  : Command state error. <br>                           
	 *         30000 : tlv not found. <br>
	 *         6f00  : USB power off. <br>
	 *         29696 : Cannot issue commands at this time or reader is busy.<br>
	 */
	
	public int emv_removeAllExceptions(){
		// Only VP8800 is accepted, and the caller gets only a code, since the response holder is
		// local.
		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		if(!(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		int cmd = 0;
		int rt = 9;
		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();
		TaskStartRet r;
		int loopNum = 0;
		do {
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x0b, new byte[0]))
					,0,respData);
			loopNum++;
			if (r == TaskStartRet.SUCCESS) {
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					isCommandRunning =false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 9;
				int len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0)
						rt = 9;

				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != -124))); // keep
																			// trying
																			// if
																			// retcode
																			// =
																			// timeout
																			// or
																			// no
																			// response
	
		int returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}
	
	/**
	 * Retrieve exception log status stored on the cardReader. <br>
	 * <br>Card reader vp8800 Applicable.
	 * @see Configuration format<br>
	      - TAG : 'DFEE17' <br>
		  - TAG : 'DFEE21'  - TLV format - contains the following under length byte:<br>
		  -- Byte 2 - exception log file status<br>
		            Bit 8 - exception log presence status<br>
		            '1' = exception logs present<br>
		            '0' = no exception logs present <br>
		            Bit 7 - exception log Full status<br>
		            '1' = exception log full<br>
		            '0' = exception log not full  <br>
		            DF02 -  PAN of exception log<br>
		            DF03 - PAN Sequence Number<br>
		            DFEE23 - exception log configuration data<br>
	 * @param respData      a non-null objet indicating response data status and response data from the reader.<br>
	 * <b>resData : 6 bytes, the first four are hex, the most significant bit represents exception log
									presence status and the second significant bit represents
									exception log full status or not. the remaining bits represents
									exception log file status</b><br>
	 * @return 0 : Successfully retrieve exception log status stored on the cardReader.<br>
	 *         1 : Device not powered on or disconnected<br>
	 *         2 : Device time out or internal timeout<br>
	 *         3 : Device no response<br>
	 *         4 : Incorrect CRC<br>
	 *         5 : Command format error<br>
	 *         6 : Command parameters invalid<br>
	 *         7 : Unknown response status, command was processed but unknown response state<br>
	 *         20 : Command not available for current device<br>
	 *         21 : Invalid response data returned.<br>     
	 *         22 : Invalid input parameter.<br>     
	 *  	   50 : Canceled by user<br>                                
	 *         28160 : ACK time out. Device is not connected. Use a SDK with device.getDeviceInformation().<br>
	 *         28416 : NAK: Command format error(CRC ok).     <br>
	 *         28417 : ACK: CRC checksum error. transmit again- <br>
	 *         28418 : NAK: Command code error (CRC ok)<br>
	 *         28419 : NAK: Wrong data length(CRC ok)<br>
	 *         28420 : NAK: correct command code and data length but checksum error.<br>
	 *         28421 : Battery is too low<br> 
	 *         28422 : ACK: Command stops for a while.<br>
	 *         28423 : Security Violation. <br>
	 *         28424 : NAK: Operation fail or Invalid command parameters.<br>
	 *         28425 : TIME OUT: Handshake error before current command. <br>
	 *         28426 : Pack command parameters fail.<br>
	 *         28427 : Unpack response data from device fail.<br> 
	 *         28672	: 0x7000, parsing TLV from device fail.<br>
	 *         28680  : Command state error. <br>                       
	 *         29696 : Cannot issue commands at this time or reader is busy.<br> 
	 *         30000 : tlv not found. <br>
	 *         6f00  : USB power off. <br>
	 **/
	public int emv_retrieveExceptionLogStatus(ResDataStruct respData){
		// A null respData returns 27392 without recording it.
		if(respData==null){
			return 27392;
		}
		if(!readyForNextCommand || !readyForCardSwipe){
			respData.statusCode = 29696;
			return 29696;
		}
		if(!(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)){
			respData.statusCode = 20;
			return 20;
		}
		if(!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		int cmd = 0;
		int rt = 9;
		isCommandRunning = true;
		waitForNotification();
		TaskStartRet r;
		int loopNum = 0;
		do {
			// An empty payload with command byte 0x08. A short response leaves rt at 9 and counts
			// as a failed attempt.
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x08, new byte[0]))
					,0,respData);
			loopNum++;
			if (r == TaskStartRet.SUCCESS) {
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					isCommandRunning =false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 9;
				int len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0)
						rt = 9;

				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != -124))); // keep
																			// trying
																			// if
																			// retcode
																			// =
																			// timeout
																			// or
																			// no
																			// response
	
		int returnCode = returnACK(r, respData);
		// convertIDG follows returnACK here too, and runs even when the code is nonzero.
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}
	
	/**
	 * Remove all exception log entries stored on the cardReader. <br>
	 * <br>Card reader vp8800 Applicable.
	 * @return 0 : Successfully remove all exception log entries stored on the cardReader.<br>
	 *         1 : Device not powered on or disconnected<br>
	 *         2 : Device time out or internal timeout<br>
	 *         3 : Device no response<br>
	 *         4 : Incorrect CRC<br>
	 *         5 : Command format error<br>
	 *         6 : Command parameters invalid<br>
	 *         7 : Unknown response status, command was processed but unknown response state<br>
	 *         20 : Command not available for current device<br>
	 *         21 : Invalid response data returned.<br>
	 *         22 : Invalid input parameter.<br>                                               
	 *  	   50 : Canceled by user<br>         
	 *         28160 : ACK time out. Device is not connected. Use a SDK with device.getDeviceInformation().<br>
	 *         28416 : NAK: Command format error(CRC ok).     <br>
	 *         28417 : ACK: CRC checksum error. transmit again <br>
	 *         28418 : NAK: Command code error (CRC ok)<br>
	 *         28419 : NAK: Wrong data length(CRC ok)<br>
	 *         28420 : NAK: correct command code and data length but checksum error.<br>
	 *         28421 : Battery is too low<br> 
	 *         28422 : ACK: Command stops for a while.<br>
	 *         28423 : Security Violation. <br>
	 *         28424 : NAK: Operation fail or Invalid command parameters.<br>
	 *         28425 : TIME OUT: Handshake error before current command. <br>
	 *         28426 : Pack command parameters fail.<br>
	 *         28427 : Unpack response data from device fail.<br>                                 
	 *         28680  : Command state error. <br>                           
	 *         30000 : tlv not found. <br>
	 *         6f00  : USB power off. <br>
	 *         29696 : Cannot issue commands at this time or reader is busy.<br>
	 */
	public int emv_removeTransactionLog(){
		// Only VP8800 is accepted; the response holder is local, so only the code reaches the
		// caller.
		if(!readyForNextCommand || !readyForCardSwipe){
			return 29696;
		}
		if(!(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)){
			return 20;
		}
		if(!device_isConnected()){
			return 1;
		}
		int cmd = 0;
		int rt = 9;
		ResDataStruct respData = new ResDataStruct();
		isCommandRunning = true;
		waitForNotification();
		TaskStartRet r;
		int loopNum = 0;
		do {
			// An empty payload with command byte 0x01, retried under the same echo and status
			// test.
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x01, new byte[0]))
					,0,respData);
			loopNum++;
			if (r == TaskStartRet.SUCCESS) {
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					isCommandRunning =false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 9;
				int len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0)
						rt = 9;

				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != -124))); // keep
																			// trying
																			// if
																			// retcode
																			// =
																			// timeout
																			// or
																			// no
																			// response
	
		int returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}
	
	/**
	 * Retrieve the transaction log status stored on the cardReader. <br>
	 * <br>Card reader vp8800 Applicable.
	 * @param respData      a non-null objet indicating response data status and response data from the reader.<br>
	 * @return 0 : Successfully retrieve the transaction log status stored on the cardReader.<br>
	 *         1 : Device not powered on or disconnected<br>
	 *         3 : Device no response<br>
	 *         20 : Command not available for current device<br>
	 *         21 : Invalid response data returned.<br>
	 *         27392 : Input parameter is invalid. <br>
	 *         29696 : Cannot issue commands at this time or reader is busy.<br>
	 */
	public int emv_retrieveTransactionLogStatus(ResDataStruct respData){
		// A null respData returns 27392 and nothing is recorded.
		if(respData == null){
			return 27392;
		}
		if(!readyForNextCommand || !readyForCardSwipe){
			respData.statusCode = 29696;
			return 29696;
		}
		if(!(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)){
			respData.statusCode = 20;
			return 20;
		}
		if(!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		int cmd = 0;
		int rt = 9;
		isCommandRunning = true;
		waitForNotification();
		TaskStartRet r;
		int loopNum = 0;
		do {
			// An empty payload with command byte 0x00. A lone 0x00 response byte still ends with 3
			// and no retry.
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x00, new byte[0]))
					,0,respData);
			loopNum++;
			if (r == TaskStartRet.SUCCESS) {
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					isCommandRunning =false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 9;
				int len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0)
						rt = 9;

				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != -124))); // keep
																			// trying
																			// if
																			// retcode
																			// =
																			// timeout
																			// or
																			// no
																			// response
	
		int returnCode = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}
	
	/**
	 * Retrieve all exception log records stored on the cardReader. <br>
	 * <br>Card reader vp8800 Applicable.
	 * @see Configuration format<br>
	<table border="2">
	<tr><td><b>Tag</b></td><td>DF08</td><td>DF09</td><td>DF0A</td><td>DFEE17</td><td>DFEE24</td><td>DFDF03</td><td>DFEE1B</td><td>DFEE1C</td></tr>
	<tr><td><b>Bytes to read</b></td><td>3-10</td><td>2</td><td>3</td><td>3</td><td>5</td><td>3</td><td>2</td><td>3</td></tr>
	</table>
	<table border="2">
	<tr><td><b>DF08</b></td><td>DF09</td><td>DF0A</td><td>DFEE17</td><td>DFEE24</td><td>DFDF03</td><td>DFEE1B</td><td>DFEE1C</td></tr>
	<tr><td>- byte 1-5: Primary Account Number (BCD)</td><td>- 0xDFFF</td><td>- Issuer action code</td><td>- Amount,Authorized</td><td>- Available Offline Spending Amount</td><td>- non-ICC error code</td><td>- Terminal Floor Limit used</td><td>- Terminal Floor Limit used</td></tr>
	<tr><td>-byte 6: Primary Account Number Sequence Number</td><td></td><td>- DF0A</td><td></td><td></td><td></td><td></td><td></td></tr>
	<tr><td>- byte 7: Message Hash ID</td><td></td><td>- configuration data byte 1:<br>
		<tab>00 = transaction declined</td><td></td><td></td><td></td><td></td><td></td></tr>
	<tr><td>- byte 8, 9 - Application expiration date</td></td><td></td><td></td><td></td><td></td><td></td><td></td><td></td></tr>
	<tr><td>- byte 10 - Log Format Code Byte</td><td></td><td></td><td></td><td></td><td></td></tr>
	</table>
	 * @param respData      a non-null objet indicating response data status and response data from the reader.<br>
	 * @return 0 : Successfully retrieve all exception log records stored on the cardReader.<br>
	 *         1 : Device not powered on or disconnected<br>
	 *         2 : Device time out or internal timeout<br>
	 *         3 : Device no response<br>
	 *         4 : Incorrect CRC<br>
	 *         5 : Command format error<br>
	 *         6 : Command parameters invalid<br>
	 *         7 : Unknown response status, command was processed but unknown response state<br>
	 *         20 : Command not available for current device<br>
	 *         21 : Invalid response data returned.<br>
	 *  	   50 : Canceled by user<br>         
	 *         28160 : ACK time out. Device is not connected. Use a SDK with device.getDeviceInformation().<br>
	 *         28416 : NAK: Command format error(CRC ok).     <br>
	 *         28417 : ACK: CRC checksum error. transmit again <br>
	 *         28418 : NAK: Command code error (CRC ok)<br>
	 *         28419 : NAK: Wrong data length(CRC ok)<br>
	 *         28420 : NAK: correct command code and data length but checksum error.<br>
	 *         28421 : Battery is too low<br> 
	 *         28422 : ACK: Command stops for a while.<br>
	 *         28423 : Security Violation. <br>
	 *         28424 : NAK: Operation fail or Invalid command parameters.<br>
	 *         28425 : TIME OUT: Handshake error before current command. <br>
	 *         28426 : Pack command parameters fail.<br>
	 *         28427 : Unpack response data from device fail.<br> 
	 *         28680  : Command state error. <br>                               
	 *         30000 : tlv not found. <br>
	 *         6f00  : USB power off. <br>
	 *         29696 : Cannot issue commands at this time or reader is busy.<br>
	 **/
	public int emv_retrieveTransactionLog(ResDataStruct respData){
		// A null respData returns 27392 without recording it.
		if(respData == null){
			return 27392;
		}
		if(!readyForNextCommand || !readyForCardSwipe){
			respData.statusCode = 29696;
			return 29696;
		}
		if(!(connectedDevice == DEVICE_TYPE.DEVICE_VP8800)){
			respData.statusCode = 20;
			return 20;
		}
		if(!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}
		
		int cmd = 0;
		int rt = 9;
		isCommandRunning = true;
		waitForNotification();
		TaskStartRet r;
		int loopNum = 0;
		do {
			// The payload is always the two bytes 0x01 and 0x80, the same on every attempt.
			r = sendCommand_helper(
					Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x84, (byte)0x02, new byte[]{(byte)0x01, (byte)0x80}))
					,0,respData);
			loopNum++;
			if (r == TaskStartRet.SUCCESS) {
				if(respData.resData == null){
					isCommandRunning = false;
					respData.statusCode = 21;
					return 21;
				}
				if (respData.resData.length == 1
						&& respData.resData[0] == 0x00) {
					isCommandRunning =false;
					respData.statusCode = 3;
					return 3;
				}
				rt = 9;
				int len = respData.resData.length;
				if (len > 11) {
					rt = respData.resData[11];
					cmd = respData.resData[10];
					if (rt != 0)
						rt = 9;

				}
			}
		} while ((loopNum < maxLoopNum) && ((rt != 0) || (cmd != -124))); // keep
																			// trying
																			// if
																			// retcode
																			// =
																			// timeout
																			// or
																			// no
																			// response
	
		int returnCode = returnACK(r, respData);
		// The code is taken from the raw response before convertIDG runs; statusCode is then set
		// to that code.
		convertIDG(respData, 0);
		isCommandRunning = false;
		respData.statusCode = returnCode;
		return returnCode;
	}
}
