/*
 * Sends commands to a connected card reader to read back or delete stored entries, choosing the
 * command bytes or a fixed hex string by the static connectedDevice type. Every public method
 * follows the same path: check respData for null where it takes one, check both readiness flags,
 * check the device type, then check the connection. It then sets isCommandRunning, calls
 * waitForNotification, sends through sendCommand_helper with up to maxLoopNum attempts, passes the
 * result to returnACK, and normally reshapes the response with convertIDG. The outcome comes back
 * as an int and, where a caller object exists, is also stored in its statusCode. connectedDevice,
 * isCommandRunning, readyForCardSwipe and maxLoopNum are static, so every instance shares them.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

public class IDT_Device {

	/**
	 * Because the value is 1, each do-while below runs exactly once. A larger value allows
	 * retries, and since the field is static a change affects every instance at once.
	 */
	public static int maxLoopNum = 1;//number of times a command is sent while its response is not a success
	/**
	 * Every public method below needs both this flag and readyForCardSwipe to be true; if either
	 * is false it returns 29696 without sending anything.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Set to true just before waitForNotification in each method and cleared on every return after
	 * that point; refusals that happen earlier never touch it.
	 */
	public static boolean isCommandRunning =false;
	public static boolean readyForCardSwipe = true;

    /**
     * With the default DEVICE_UNIMAG, which appears in neither ctls device list nor the
     * emv_removeAllCAPK list, those three methods return 20 until the type is changed.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Lists stored entries in two stages: one command returns a table of 5-byte entries, then each
	 * entry is sent back to fetch its contents. The contents are flattened into 6-byte records in
	 * respData.resData. It returns 27392 for a null respData, 29696 when not ready, 20 for an
	 * unsupported device, 1 when not connected, 21 or 3 for empty replies, otherwise the returnACK
	 * code.
	 */
	public int ctls_retrieveCAPKList(ResDataStruct respData){
        if(null == respData){
            return 27392;
        }
		if(readyForNextCommand && readyForCardSwipe){
			// Only the twelve device types listed here are accepted; any other type returns 20.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
				if(device_isConnected()){
					int returnCode;
					byte cmdleGet1,cmdleGet2;
					int loopNum = 0;
					// Starting with 9 and 0 means an attempt counts as successful only when a
					// response explicitly proves it by setting these two bytes.
					cmdleGet1 = 9;
					cmdleGet2 = 0;
					TaskManager.TaskStartRet r;
                    // Responses go into this private object, so the caller's respData receives
                    // only the final flattened records or the failing reply.
                    ResDataStruct tempData = new ResDataStruct();
					isCommandRunning = true;
					// The command flag is raised before waiting so that the running state is
					// visible while this call is blocked.
					waitForNotification();   	
					do{
                        // VP8800 uses sub-command 0x26 with a one-byte payload of 0x01; all other
                        // accepted types use 0x06 with an empty payload.
                        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                            byte[] commandByte = new byte[1];
                            commandByte[0] = (byte) 0x01;
                            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x26, commandByte)), 0, tempData);
                        } else {
                            byte[] commandByte = new byte[0];
                            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x06, commandByte)), 0, tempData);
                        }
						loopNum++;
						// When the send itself fails, the bytes keep their earlier values (9 and 0
						// on the first try), so the attempt counts as a failure and is retried if
						// attempts remain.
						if(r == TaskManager.TaskStartRet.SUCCESS){  // should be SUCCESS
							if(null == tempData.resData){
								isCommandRunning = false;
								respData.statusCode = 21;
	    			  			return 21;
							}else{
								// A reply consisting of the single byte 0x00 ends the call at once
								// with 3, before any retry.
								if(tempData.resData.length == 1 && tempData.resData[0] == (byte)0x00){
                                    isCommandRunning = false;
									respData.statusCode = 3;
									return 3;
								}
								cmdleGet1 = 9;
								cmdleGet2 = 0;
								int len = tempData.resData.length;
								// A reply of 11 bytes or fewer is too short to hold bytes 10 and
								// 11, so it counts as a failed attempt.
								if(len<=11){
									cmdleGet1 = 9;
									cmdleGet2 = 0;
								}else{
									cmdleGet1 = tempData.resData[11];//response if 0x0000
									cmdleGet2 = tempData.resData[10];//response command
									// Any nonzero status byte becomes 9, so the loop condition
									// only has to tell zero apart from nonzero.
									if(cmdleGet1 != 0){
										cmdleGet1 = 9;//if data returned but failed
									}
								}
							}
						}
						// Pauses 100 ms only when another attempt will follow. For example, with
						// maxLoopNum 3 and success on the third try, two pauses occur; with
						// maxLoopNum 1 there is never a pause. An interrupt simply cuts the pause
						// short.
						if(loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != (byte)0xd0) ){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								
							}
						}
					}while(loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != (byte)0xd0) );
					// A nonzero code from the table request ends the call before any entry is
					// requested.
					returnCode = returnACK(r,tempData);
					if(returnCode != 0){				
						respData.statusCode = returnCode;
						isCommandRunning = false;
						return returnCode;
					}
					// The table is reshaped with mode 0 before it is read as 5-byte entries.
					convertIDG(tempData,0);
					// Integer division drops any trailing partial entry: a 12-byte table gives 2
					// entries and ignores 2 bytes. An empty table gives 0, so the loop is skipped
					// and the method returns the table's code without setting respData.resData.
					int numRid = tempData.resData.length / 5; //each entry is a 5 byte RID and index
					ResDataStruct tmpData = new ResDataStruct();
					int index = 0;
					// This buffer is shared across all keys and index is never reset, so records
					// build up. It starts at 2048 bytes and grows when a key needs more room.
					byte[] rid = new byte[2048];
					for(int i = 0; i < numRid; i++){
	  				  	byte[] data = new byte[5];
	    				System.arraycopy(tempData.resData, i*5, data, 0, 5);
	    				//retrieve CAPK
	    				loopNum = 0;						
		    			do{
		    				// tmpData is reused for every entry, so each request overwrites the
		    				// previous entry's response.
		    				r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x07, data)), 0, tmpData);
		    				loopNum++;
		    				if(r == TaskManager.TaskStartRet.SUCCESS){  // should be SUCCESS
			    				if(null == tmpData.resData){
			    					isCommandRunning = false;
			    					respData.statusCode = 21;
			    					return 21;
			    				}else{
									if(tmpData.resData.length == 1 && tmpData.resData[0] == (byte)0x00){
										isCommandRunning = false;
										respData.statusCode = 3;
										return 3;
									}
									cmdleGet1 = 9;
									cmdleGet2 = 0;
			    					int len = tmpData.resData.length;
				        	    	if(len<=11){
				        	    		cmdleGet1 = 9;
				        	    		cmdleGet2 = 0;
				        	    	}else{
				        	    		  cmdleGet1 = tmpData.resData[11];//response if 0x0000
				        	    		  cmdleGet2 = tmpData.resData[10];//response command
				        	    		  if(cmdleGet1 != 0){
				        	    			  cmdleGet1 = 9;//if data returned but failed
				        	    		  }
				        	    	  }	
			    				}			    				
		    				}	
		    			}while(loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != (byte)0xd0) );
			    		    
	     				//Parse Response for CAPK (tmpData)
		    			returnCode = returnACK(r,tmpData);
		    			convertIDG(tmpData,0);
		    			respData.statusCode = returnCode;
			    		// A failed code or a response with no bytes beyond the first 5 stops the
			    		// whole listing. Only that response is copied to the caller, and records
			    		// collected for earlier entries are dropped from respData.
			    		if(returnCode != 0 || tmpData.resData.length <= 5){ //return if command failed or response has no more than the RID and index
			    			respData.resData = new byte[tmpData.resData.length];
			    			System.arraycopy(tmpData.resData, 0, respData.resData, 0, tmpData.resData.length);
			    			isCommandRunning = false;
			    			respData.statusCode = returnCode;
			    			return returnCode;
			    		}

			    		// The first 5 bytes of the response replace the request bytes in data and
			    		// become the prefix of every record built from this entry.
			    		System.arraycopy(tmpData.resData, 0, data, 0, 5); //copy RID and Index
			    		// Each extra byte yields a 6-byte record. For example, with index 2040 and
			    		// a 9-byte response (4 extra bytes), need is 2040 + 4*6 = 2064, which
			    		// exceeds 2048, so the buffer grows to 2064 and keeps the first 2040
			    		// bytes.
			    		int need = index + (tmpData.resData.length - 5) * 6;
			    		if(need > rid.length){
			    			byte[] grown = new byte[need];
			    			System.arraycopy(rid, 0, grown, 0, index);
			    			rid = grown;
			    		}
			    		// Builds each record as the 5-byte prefix followed by one extra byte.
			    		// Response bytes 5, 6, 7… each produce their own record, in order.
			    		for(int j = 0; j < (tmpData.resData.length - 5); j++){
				    		System.arraycopy(data, 0, rid, index, 5);
				    		index += 5;
				    		System.arraycopy(tmpData.resData, (5+j), rid, index, 1);
				    		index++;
			   			}
					    // respData.resData is replaced after every entry with all records so far,
					    // so after the last entry it holds the records of every entry.
					    respData.resData = new byte[index];
					    System.arraycopy(rid, 0, respData.resData, 0, index);					
					}
					
					// Reached after all entries succeed; returnCode is then the last entry's code.
					isCommandRunning = false;
			    	respData.statusCode = returnCode;
					return returnCode;
				}else{
					// Returned before isCommandRunning was ever set, so that flag is left alone.
					respData.statusCode = 1;	
					return 1;
				}
			}else{
				respData.statusCode = 20;	
				return 20;
			}
		}else{
			respData.statusCode = 29696;	
			return 29696;
		}
	}

/**
 * Fetches a list through one of three command forms, chosen by device type, and writes the reply
 * directly into the caller's respData. The device gate accepts an ICC-selected device other than
 * UNIPAY or UNIPAY_USB, and also accepts KIOSK_III or VENDI whatever isICCDeviceSelected reports.
 * All other types return 20.
 */
public int emv_retrieveCAPKList(ResDataStruct respData){
    if(null == respData){
        return 27392;
    }
    if(readyForNextCommand && readyForCardSwipe){
        //DEVICE_UNIPAY and DEVICE_UNIPAY_USB have no support for EMV features
        if((isICCDeviceSelected() && connectedDevice !=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice !=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI){
            if(device_isConnected()){
                int returnCode;
                TaskManager.TaskStartRet r;
                byte cmdleGet1,cmdleGet2;
                int loopNum = 0;
                cmdleGet1 = 9;
                cmdleGet2 = 0;
                isCommandRunning = true;
                waitForNotification();
                // Only these types use framed commands with retries; the other accepted types take
                // the fixed-string branch below.
                if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
                        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
                    // These two types need an extra waitForVivo before their command is sent.
                    if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
                        waitForVivo();
                    }
                    // VP8800 uses 0xD0/0x26 with payload 0x02 and does not pause between retries.
                    // Success requires byte 11 to be 0 and byte 10 to be 0xD0.
                    if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                        do{
                            byte[] commandByte = new byte[1];
                            commandByte[0] = (byte) 0x02;
                            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x26, commandByte)), 0, respData);
                            loopNum++;
                            if(r == TaskManager.TaskStartRet.SUCCESS){  // should be SUCCESS
                                if(null == respData.resData){
                                    isCommandRunning = false;
                                    respData.statusCode = 21;
                                    return 21;
                                }else{
                                    if(1 == respData.resData.length && 0x00 == respData.resData[0]){
                                        isCommandRunning = false;
                                        respData.statusCode = 3;
                                        return 3;
                                    }
                                    cmdleGet1 = 9;
                                    cmdleGet2 = 0;
                                    int len = respData.resData.length;
                                    if(len<=11){
                                        cmdleGet1 = 9;
                                        cmdleGet2 = 0;
                                    }else{
                                        cmdleGet1 = respData.resData[11];//response if 0x0000
                                        cmdleGet2 = respData.resData[10];//response command
                                        if(cmdleGet1 != 0){
                                            cmdleGet1 = 9;//if data returned but failed
                                        }
                                    }
                                }
                            }
                        }while(loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != (byte)0xd0) );

                    } else {
                        do{
                            byte[] commandByte = new byte[0];
                            // Here success requires byte 10 to be 0x60, the first command byte of
                            // this frame, rather than 0xD0.
                            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x0b, commandByte)), 0, respData);
                            loopNum++;
                            if(r == TaskManager.TaskStartRet.SUCCESS){  // should be SUCCESS
                                if(null == respData.resData){
                                    isCommandRunning = false;
                                    respData.statusCode = 21;
                                    return 21;
                                }else{
                                    if(1 == respData.resData.length && 0x00 == respData.resData[0]){
                                        isCommandRunning = false;
                                        respData.statusCode = 3;
                                        return 3;
                                    }
                                    cmdleGet1 = 9;
                                    cmdleGet2 = 0;
                                    int len = respData.resData.length;
                                    if(len<=11){
                                        cmdleGet1 = 9;
                                        cmdleGet2 = 0;
                                    }else{
                                        cmdleGet1 = respData.resData[11];//response if 0x0000
                                        cmdleGet2 = respData.resData[10];//response command
                                        if(cmdleGet1 != 0){
                                            cmdleGet1 = 9;//if data returned but failed
                                        }
                                    }
                                }
                            }
                            if(loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != (byte)0x60) ){
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {

                                }
                            }
                        }while(loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != (byte)0x60) );
                    }
                }else{
                    // Types outside the framed list, such as KIOSK_III, VENDI, MINISMART_II or
                    // AUGUSTA, send a fixed hex string once with no retry. MINISMART_II and
                    // AUGUSTA get one string, and every other type gets the second.
                    if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
                        r = sendCommand_helper("72460405", 0, respData);
                    }else{
                        r = sendCommand_helper("72468404", 0, respData);
                    }
                }
                // All three branches meet here, so the reply is always passed through returnACK
                // and then reshaped with convertIDG mode 0.
                returnCode = returnACK(r,respData);
                convertIDG(respData,0);
                isCommandRunning = false;
                respData.statusCode = returnCode;

                return returnCode;
            }else{
                respData.statusCode = 1;
                return 1;
            }
        }else{
            // Unlike the other refusals, this path returns 20 without writing respData.statusCode.
            return 20;
        }
    }else{
        respData.statusCode = 29696;
        return 29696;
    }
}

    /**
     * Sends a delete command to the same twelve device types accepted by ctls_retrieveCAPKList. It
     * reports only through its int result: 29696, 20, 1, 21, 3 or the returnACK code.
     */
    public int ctls_removeAllCAPK(){
		// This response object is local, so the statusCode written at the end is never seen by the
		// caller.
		ResDataStruct respData = new ResDataStruct();
		if(readyForNextCommand && readyForCardSwipe){
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000 ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
   					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
				if(device_isConnected()){
					int returnCode;
					TaskManager.TaskStartRet r;
					byte cmdleGet1,cmdleGet2;
					int loopNum = 0;
					cmdleGet1 = 9;
					cmdleGet2 = 0;
					isCommandRunning = true;
					waitForNotification();   	
					do{
                        // VP8800 uses 0xD0/0x25 with payload 0x01; the others use 0xD0/0x05 with
                        // an empty payload. Success on either needs byte 11 to be 0 and byte 10 to
                        // be 0xD0.
                        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                            byte[] commandByte = new byte[1];
                            commandByte[0] = (byte) 0x01;
                            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x25, commandByte)), 0, respData);
                        } else {
                            byte[] commandByte = new byte[0];
                            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x05, commandByte)), 0, respData);

                        }

						loopNum++;
						if(r == TaskManager.TaskStartRet.SUCCESS){  // should be SUCCESS
							// The early returns 21 and 3 skip returnACK and also leave statusCode
							// unset.
							if(null == respData.resData){
								isCommandRunning = false;
			  			    	return 21;
							}else{
								if(respData.resData.length == 1 && respData.resData[0] == (byte)0x00){
									isCommandRunning = false;
			  					    return 3;
								}
								cmdleGet1 = 9;
								cmdleGet2 = 0;
								int len = respData.resData.length;
        				    	if(len<=11){
        				    		cmdleGet1 = 9;
        				    		cmdleGet2 = 0;
        				    	}else{
        				    		  cmdleGet1 = respData.resData[11];//response if 0x0000
        				    		  cmdleGet2 = respData.resData[10];//response command
        				    		  if(cmdleGet1 != 0){
        				    			  cmdleGet1 = 9;//if data returned but failed
        				    		  }
        				    	  }							}
						}
                        if(loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != (byte)0xd0) ){
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								
							}
						}	
					}while(loopNum < maxLoopNum && (cmdleGet1 !=0 || cmdleGet2 != (byte)0xd0));	
					
					// The reply is checked by returnACK but never reshaped with convertIDG, since
					// no data is handed back.
					returnCode = returnACK(r,respData);
					isCommandRunning = false;
					respData.statusCode = returnCode;	
					return returnCode;
				}else{
					return 1;
				}
			}else{
				return 20;
			}
		}else{
			return 29696;
		}
	}


    /**
     * Sends a delete command only for MINISMART_II, AUGUSTA, KIOSK_III, VENDI or VP8800. Any other
     * type returns 20, and the result is reported only through the return value.
     */
    public int emv_removeAllCAPK(){
		if(readyForNextCommand && readyForCardSwipe){
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
                    connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800){
				if(device_isConnected()){
					int returnCode;
					TaskManager.TaskStartRet r;
					byte cmdleGet1,cmdleGet2;
					int loopNum = 0;
					cmdleGet1 = 9;
					cmdleGet2 = 0;
					// Created after the device checks, so the refusal paths return their code
					// without building a response object.
					ResDataStruct respData = new ResDataStruct();
                    isCommandRunning = true;
					waitForNotification();
                    if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                        // Attempts stop early only when byte 11 is 0 and byte 10 equals 13;
                        // otherwise they run until maxLoopNum, with no pause between them.
                        do{
                            byte[] commandByte = new byte[1];
                            commandByte[0] = (byte) 0x02;
                            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xD0, (byte) 0x25, commandByte)),0,respData);
                            loopNum++;
                            if (r == TaskManager.TaskStartRet.SUCCESS) {  // should be SUCCESS
                                if (null == respData.resData) {
                                    isCommandRunning = false;
                                    respData.statusCode = 21;
                                    return 21;
                                } else {
                                    if (respData.resData.length == 1 && respData.resData[0] == 0x00) {
                                        isCommandRunning = false;
                                        respData.statusCode = 3;
                                        return 3;
                                    }
                                    cmdleGet1 = 9;
                                    cmdleGet2 = 0;
                                    int len = respData.resData.length;
                                    if (len <= 11) {
                                        cmdleGet1 = 9;
                                        cmdleGet2 = 0;
                                    } else {
                                        cmdleGet1 = respData.resData[11];//response if 0x0000
                                        cmdleGet2 = respData.resData[10];//response command
                                        if (cmdleGet1 != 0) {
                                            cmdleGet1 = 9;//if data returned but failed
                                        }
                                    }
                                }
                            }
                        }while (loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != 13));
                        returnCode = returnACK(r, respData);
                        // This path reshapes with mode 2, unlike the mode 0 used in the retrieve
                        // methods.
                        convertIDG(respData, 2);
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
                        return returnCode;
                    } else{
                        // The other four types send one fixed string with a single attempt and no
                        // convertIDG step.
                        r = sendCommand_helper("72460404",0,respData);
                        returnCode = returnACK(r,respData);
                        isCommandRunning = false;
                        respData.statusCode = returnCode;
                        return returnCode;
                    }

                }else{
					return 1;
				}
			}else{
				return 20;
			}

		}else{
			return 29696;
		}
	}

    /**
     * Fetches a second list into the caller's respData. Its device gate is narrower than the one
     * in emv_retrieveCAPKList: only an ICC-selected device other than UNIPAY or UNIPAY_USB is
     * accepted, with no separate allowance for KIOSK_III or VENDI, and every other case returns 20
     * after writing statusCode.
     */
    public int emv_retrieveCRL(ResDataStruct respData){
        if(null == respData){
            return 27392;
        }
        if(readyForNextCommand && readyForCardSwipe){
            //DEVICE_UNIPAY and DEVICE_UNIPAY_USB have no support for EMV features
        	if((isICCDeviceSelected() && connectedDevice !=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice !=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
                    ){
        		if(device_isConnected()){
					int returnCode;
					TaskManager.TaskStartRet r;
			    	byte cmdleGet1,cmdleGet2;
			    	int loopNum = 0;
			    	cmdleGet1 = 9;
			    	cmdleGet2 = 0;
			    	isCommandRunning = true;
    		    	waitForNotification();   	
        			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB ||
        					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || 
   							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT ||
   							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
   							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB ||
   							connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 ||
                            connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){
    		    		// As in emv_retrieveCAPKList, these two types need waitForVivo before
    		    		// sending.
    		    		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ ||
                                connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
    		    			waitForVivo();
    		    		}
                        if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
                            // A 4-byte payload of 0x30 followed by three zero bytes is sent with
                            // 0x84/0x07. Success requires byte 10 to be 0x84, and the loop does
                            // not pause between retries.
                            byte[] commandByte = new byte[4];
                            commandByte[0] = 0x30;
                            do{
                                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x84, (byte) 0x07, commandByte)),0,respData);
                                loopNum++;
                                if(r == TaskManager.TaskStartRet.SUCCESS){  // should be SUCCESS
                                    if(null == respData.resData){
                                        isCommandRunning = false;
                                        respData.statusCode = 21;
                                        return 21;
                                    }else{
                                        if(respData.resData.length == 1 && respData.resData[0] == (byte)0x00){
                                            isCommandRunning = false;
                                            respData.statusCode = 3;
                                            return 3;
                                        }
                                        cmdleGet1 = 9;
                                        cmdleGet2 = 0;
                                        int len = respData.resData.length;
                                        if(len<=11){
                                            cmdleGet1 = 9;
                                            cmdleGet2 = 0;
                                        }else{
                                            cmdleGet1 = respData.resData[11];//response if 0x0000
                                            cmdleGet2 = respData.resData[10];//response command
                                            if(cmdleGet1 != 0){
                                                cmdleGet1 = 9;//if data returned but failed
                                            }
                                        }
                                    }
                                }
                            }while(loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != (byte)0x84) );
                            // VP8800 returns here with mode 0, so it skips the mode 2 reshaping
                            // used by the other framed types below.
                            returnCode = returnACK(r,respData);
                            convertIDG(respData,0);
                            isCommandRunning = false;
                            respData.statusCode = returnCode;
                            return returnCode;

                        } else {
                            do{
                                byte[] commandByte = new byte[0];
                                // The other framed types send 0x60/0x0C and count success only
                                // when byte 10 is 0x60, pausing 100 ms before each retry.
                                r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x0C, commandByte)),0,respData);
                                loopNum++;
                                if(r == TaskManager.TaskStartRet.SUCCESS){  // should be SUCCESS
                                    if(null == respData.resData){
                                        isCommandRunning = false;
                                        respData.statusCode = 21;
                                        return 21;
                                    }else{
                                        if(respData.resData.length == 1 && respData.resData[0] == (byte)0x00){
                                            isCommandRunning = false;
                                            respData.statusCode = 3;
                                            return 3;
                                        }
                                        cmdleGet1 = 9;
                                        cmdleGet2 = 0;
                                        int len = respData.resData.length;
                                        if(len<=11){
                                            cmdleGet1 = 9;
                                            cmdleGet2 = 0;
                                        }else{
                                            cmdleGet1 = respData.resData[11];//response if 0x0000
                                            cmdleGet2 = respData.resData[10];//response command
                                            if(cmdleGet1 != 0){
                                                cmdleGet1 = 9;//if data returned but failed
                                            }
                                        }
                                    }
                                }

                                if(loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != (byte)0x60) ){
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {

                                    }
                                }
                            }while(loopNum < maxLoopNum && (cmdleGet1 != 0 || cmdleGet2 != (byte)0x60) );
                        }
    		    		returnCode = returnACK(r,respData);
    		    		// Non-VP8800 framed replies are reshaped with mode 2; both the VP8800 path
    		    		// and the fixed-string path use mode 0.
    		    		convertIDG(respData,2);
	    				isCommandRunning = false;
    		    		respData.statusCode =  returnCode;
    		    		return returnCode;
    		    	}else{
    		    		// ICC devices outside the framed list send one fixed string with no retry.
    		    		// MINISMART_II and AUGUSTA get one string and every other such type gets
    		    		// the second.
    		    		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
    		    				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
    							r = sendCommand_helper("72468501",0,respData);
    		    		}else{
    							r = sendCommand_helper("72468504",0,respData);
    		    		}
    		    		returnCode = returnACK(r,respData);
    		    		convertIDG(respData,0);
	    				isCommandRunning = false;
		    			respData.statusCode = returnCode;
		    			return returnCode;
    		    	}
    		      }else{
    		    	  // Not connected gives 1; isCommandRunning was never set on this path.
    		    	  respData.statusCode = 1;	
    		    	  return 1;
    		      }
    		}else{
                respData.statusCode = 20;
                return 20;
    		}    		
	    }else{
			respData.statusCode = 29696;
			return 29696;
		}
    }

}
