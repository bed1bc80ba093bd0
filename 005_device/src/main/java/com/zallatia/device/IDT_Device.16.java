/*
 * Sends configuration and EMV commands to a card reader and maps each outcome to an int status.
 * Every public method here follows the same order: refuse when either ready flag is false, refuse
 * reader types it does not handle, check arguments, check the connection, then raise
 * isCommandRunning, call waitForNotification and send a framed command through sendCommand_helper.
 * The send is repeated up to maxLoopNum times until the reply has status 0 and echoes the expected
 * command byte. returnACK usually gives the final code, and the flag is dropped before each return
 * made after it was raised. connectedDevice, maxLoopNum, isCommandRunning and readyForCardSwipe
 * are static, so all instances share them.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Map;

public class IDT_Device
{

  /**
   * Number of attempts each retry loop makes; with the default of 1 each command is sent once,
   * because the loop test fails after the first pass.
   */
  public static int maxLoopNum = 1;
  
  /**
   * Per-instance gate: when false, every method returns 29696 before the connection is checked or
   * anything is sent.
   */
  private boolean readyForNextCommand = true;
  
  /**
   * Set to true just before waitForNotification and the first send, and reset to false on every
   * return that follows, including the early 21 and 3 returns inside the loops.
   */
  public static boolean isCommandRunning = false;
  
  /**
   * Static counterpart of readyForNextCommand; if either one is false the methods return 29696.
   */
  public static boolean readyForCardSwipe = true;
  
  /**
   * Decides which device checks pass and which command branch runs in each method.
   */
  private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
  
  /**
   * Removes configuration group groupValue from the reader. It returns 29696 when not ready, 20
   * for a reader type it does not handle, 27392 for a group outside 0 to 255, 1 when disconnected,
   * 21 for a null reply and 3 for a one-byte zero reply; any other case returns what returnACK
   * gives.
   */
  public int ctls_removeConfigurationGroup(int groupValue)
  {
    int returnCode = 27392;
    if ((!this.readyForNextCommand) || (!readyForCardSwipe)) { return 29696;
    }
    // A reader passes if an ICC device is selected and it is not a UniPay model, or if it is one
    // of the six listed types; DEVICE_VP2000, for example, passes even when no ICC device is
    // selected.
    if ((((!isICCDeviceSelected()) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000))) {
      return 20;
    }
    // Keeps the group within one byte; 200 is stored below as (byte)200, which is -56 with the
    // same bit pattern.
    if ((groupValue < 0) || (groupValue > 255)) { return 27392;
    }
    if (!device_isConnected()) { return 1;
    }
    ResDataStruct respData = new ResDataStruct();
    


    isCommandRunning = true;
    waitForNotification();
    
    TaskManager.TaskStartRet ret;
    
    int responseType = 9;
    int responseCommand = 0;
    // Both payloads end with a placeholder byte for the group, at index 3 of commandBuffer and
    // index 4 of myAAData.
    byte[] commandBuffer = { -1, -28, 1, 0 };
    byte[] myAAData = { -33, -18, 45, 1, 0 };
    
    commandBuffer[3] = ((byte)groupValue);
    myAAData[4] = ((byte)groupValue);
    
    int myLoopNum = 0;
    do
    {
      // VP8800 and NEO2 readers address the group through the DFEE2D tag
      if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || 
        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) || 
        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || 
        (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) {
        ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)4, (byte)5, myAAData)), 0, respData);
      } else {
        ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)4, (byte)5, commandBuffer)), 0, respData);
      }
      myLoopNum++;
      
      // When the send fails, responseType keeps its earlier value, 9 on the first pass, so the
      // loop test asks for another attempt.
      if (ret == TaskManager.TaskStartRet.SUCCESS) {
        if (respData.resData == null)
        {
          isCommandRunning = false;
          return 21;
        }
        // A reply of exactly one zero byte ends the method with 3, and returnACK is not called.
        if ((respData.resData.length == 1) && (respData.resData[0] == 0))
        {
          isCommandRunning = false;
          returnCode = 3;
          return returnCode;
        }
        responseType = 9;
        int dataLength = respData.resData.length;
        
        // byte 10 echoes the command, byte 11 holds the status
        if (dataLength > 11)
        {
          responseType = respData.resData[11];
          responseCommand = respData.resData[10];
          // Any nonzero status becomes 9, so the loop test counts only status 0 as success.
          if (responseType != 0) {
            responseType = 9;
          }
        }
      }
      // The pause comes only when another attempt will follow: with maxLoopNum 3 and three
      // failures, the sends start about 100 ms apart and no pause follows the third. An interrupt
      // ends the pause early and the loop goes on.
      if ((myLoopNum < maxLoopNum) && ((responseType != 0) || (responseCommand != 4))) {
        try { Thread.sleep(100L);
        } catch (InterruptedException e) {}
      }
    } while ((myLoopNum < maxLoopNum) && ((responseType != 0) || (responseCommand != 4)));
    
    // ret and respData hold the last attempt's results.
    returnCode = returnACK(ret, respData);
    isCommandRunning = false;
    return returnCode;
  }
  
  /**
   * Resets configuration group groupValue on VP8800 readers only, always through the five-byte tag
   * payload. Its retry loop sends again with no pause and waits for echo 4; its return codes match
   * those of ctls_removeConfigurationGroup.
   */
  public int ctls_resetConfigurationGroup(int groupValue)
  {
    int returnCode = 27392;
    if ((!this.readyForNextCommand) || (!readyForCardSwipe)) { return 29696;
    }
    if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) { return 20;
    }
    if ((groupValue < 0) || (groupValue > 255)) { return 27392;
    }
    if (!device_isConnected()) { return 1;
    }
    ResDataStruct respData = new ResDataStruct();
    


    isCommandRunning = true;
    waitForNotification();
    
    TaskManager.TaskStartRet ret;
    
    int responseType = 9;
    int responseCommand = 0;
    byte[] myAAData = { -33, -18, 45, 1, 0 };
    
    // The group goes in the last byte; the range check above keeps it within one byte.
    myAAData[4] = ((byte)groupValue);
    
    int myLoopNum = 0;
    do
    {
      ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)4, (byte)16, myAAData)), 0, respData);
      
      myLoopNum++;
      
      if (ret == TaskManager.TaskStartRet.SUCCESS) {
        if (respData.resData == null)
        {
          isCommandRunning = false;
          return 21;
        }
        if ((respData.resData.length == 1) && (respData.resData[0] == 0))
        {
          isCommandRunning = false;
          returnCode = 3;
          return returnCode;
        }
        responseType = 9;
        int dataLength = respData.resData.length;
        
        if (dataLength > 11)
        {
          responseType = respData.resData[11];
          responseCommand = respData.resData[10];
          if (responseType != 0) {
            responseType = 9;
          }
        }
      }
    } while ((myLoopNum < maxLoopNum) && ((responseType != 0) || (responseCommand != 4)));
    
    returnCode = returnACK(ret, respData);
    isCommandRunning = false;
    return returnCode;
  }
  
  /**
   * Sends the online authorisation result to a VP8800 reader, with optional TLV data after the
   * result byte. The loop waits for echo 3, which matches the command byte, and retries with no
   * pause. It returns 29696, 20, 1, 21 or 3 on the early paths, otherwise returnACK's result.
   */
  public int ctls_displayOnlineAuthResult(boolean authResult, byte[] tlvList)
  {
    int returnCode = 27392;
    if ((!this.readyForNextCommand) || (!readyForCardSwipe)) { return 29696;
    }
    if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT)) { return 20;
    }
    if (!device_isConnected()) { return 1;
    }
    ResDataStruct respData = new ResDataStruct();
    


    isCommandRunning = true;
    waitForNotification();
    
    TaskManager.TaskStartRet ret;
    
    int responseType = 9;
    int responseCommand = 0;
    byte[] commandBuffer = null;
    // A null or empty tlvList gives a one-byte payload; otherwise tlvList is copied in after a
    // free first byte, so a 5-byte list gives a 6-byte buffer.
    if ((null != tlvList) && (tlvList.length > 0))
    {
      commandBuffer = new byte[tlvList.length + 1];
      System.arraycopy(tlvList, 0, commandBuffer, 1, tlvList.length);
    }
    else {
      commandBuffer = new byte[1];
    }
    // first byte: 0 = approved, 1 = declined
    commandBuffer[0] = ((byte)(authResult ? 0 : 1));
    
    int myLoopNum = 0;
    do
    {
      ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)3, (byte)3, commandBuffer)), 0, respData);
      
      myLoopNum++;
      
      if (ret == TaskManager.TaskStartRet.SUCCESS) {
        if (respData.resData == null)
        {
          isCommandRunning = false;
          return 21;
        }
        if ((respData.resData.length == 1) && (respData.resData[0] == 0))
        {
          isCommandRunning = false;
          returnCode = 3;
          return returnCode;
        }
        responseType = 9;
        int dataLength = respData.resData.length;
        
        if (dataLength > 11)
        {
          responseType = respData.resData[11];
          responseCommand = respData.resData[10];
          if (responseType != 0) {
            responseType = 9;
          }
        }
      }
    } while ((myLoopNum < maxLoopNum) && ((responseType != 0) || (responseCommand != 3)));
    
    returnCode = returnACK(ret, respData);
    isCommandRunning = false;
    return returnCode;
  }
  
  /**
   * Sets application data for one AID, choosing the command format by reader type. Every return
   * after the null check also writes the code to respData.statusCode; a null respData returns
   * 27392 and nothing is written.
   */
  public int emv_setApplicationData(String aid, byte[] adata, ResDataStruct respData)
  {
    if (respData == null) { return 27392;
    }
    int returnCode = 27392;
    if ((!this.readyForNextCommand) || (!readyForCardSwipe))
    {
      returnCode = 29696;
      respData.statusCode = returnCode;
      return returnCode;
    }
    // aid is a hex string, so 10 to 32 characters decode to 5 to 16 bytes.
    if ((aid == null) || (aid.length() < 10) || (aid.length() > 32))
    {
      returnCode = 4;
      respData.statusCode = returnCode;
      return returnCode;
    }
    // Same device test as ctls_removeConfigurationGroup, with only three types exempted.
    if ((((!isICCDeviceSelected()) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI))) {
      returnCode = 20;respData.statusCode = returnCode;return returnCode;
    }
    if (!device_isConnected())
    {
      returnCode = 1;
      respData.statusCode = returnCode;
      return returnCode;
    }
    // A string that fails to decode returns 27392.
    byte[] myAID = Common.getBytesFromHexString(aid);
    if (myAID == null)
    {
      returnCode = 27392;
      respData.statusCode = returnCode;
      return returnCode;
    }
    byte[] buffer = null;
    int responseType = 9;
    int responseCommand = 0;
    int dataLength = 0;
    if (null != adata)
    {
      dataLength = adata.length;
    }
    // A null adata counts as length 0 and is refused here, so adata is not null below.
    if ((dataLength < 1) || (dataLength > 2032))
    {
      returnCode = 27392;
      respData.statusCode = returnCode;
      return returnCode;
    }
    // layout: AID length, 0, AID, tag count, 0, TLV data
    buffer = new byte[myAID.length + dataLength + 4];
    
    // For a 14-character aid (7 bytes) and 10 bytes of adata, the buffer holds 21 bytes: AID
    // length at 0, AID at 2 to 8, tag count at 9, 0 at 10 and adata at 11 to 20.
    buffer[0] = ((byte)myAID.length);
    buffer[1] = 0;
    System.arraycopy(myAID, 0, buffer, 2, myAID.length);
    
    Map<String, Map<String, byte[]>> TLVDict = Common.processTLV(adata);
    Map<String, byte[]> TLVUnencryptedDict = null;
    // If processTLV returns null, both count bytes stay 0 from array creation; the count is cast
    // to a byte, so only its low eight bits are kept.
    if (TLVDict != null)
    {
      TLVUnencryptedDict = TLVDict.get("tags");
      buffer[(myAID.length + 2)] = ((byte)TLVUnencryptedDict.size());
      buffer[(myAID.length + 3)] = 0;
    }
    System.arraycopy(adata, 0, buffer, myAID.length + 4, adata.length);
    
    isCommandRunning = true;
    waitForNotification();
    
    TaskManager.TaskStartRet ret;
    
    // These readers get the framed command built from buffer, tag count included, with a 100 ms
    // pause before each retry; the loop waits for echo 96, which matches the command byte.
    if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
    {
      if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V))
      {
        // Only the two types named here call waitForVivo before sending.
        waitForVivo();
      }
      
      int myLoopNum = 0;
      do
      {
        ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)3, buffer)), 0, respData);
        
        myLoopNum++;
        
        if (ret == TaskManager.TaskStartRet.SUCCESS) {
          if (respData.resData == null)
          {
            isCommandRunning = false;
            returnCode = 21;
            respData.statusCode = returnCode;
            return returnCode;
          }
          if ((respData.resData.length == 1) && (respData.resData[0] == 0))
          {
            isCommandRunning = false;
            returnCode = 3;
            respData.statusCode = returnCode;
            return returnCode;
          }
          responseType = 9;
          dataLength = respData.resData.length;
          if (dataLength > 11)
          {
            responseType = respData.resData[11];
            responseCommand = respData.resData[10];
            if (responseType != 0) {
              responseType = 9;
            }
          }
        }
        if ((myLoopNum < maxLoopNum) && ((responseType != 0) || (responseCommand != 96))) {
          try { Thread.sleep(100L);
          } catch (InterruptedException e) {}
        }
      } while ((myLoopNum < maxLoopNum) && ((responseType != 0) || (responseCommand != 96)));
    } else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) || (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT))
    {
      // The VP8800 payload has no tag count: AID length, AID and adata after seven fixed bytes. A
      // 7-byte AID and 10 bytes of adata give an 18-byte _buffer and a 25-byte tBuffer. The loop
      // retries with no pause and waits for echo 4.
      int myLoopNum = 0;
      
      byte[] _buffer = new byte[myAID.length + adata.length + 1];
      
      _buffer[0] = ((byte)myAID.length);
      System.arraycopy(myAID, 0, _buffer, 1, myAID.length);
      System.arraycopy(adata, 0, _buffer, myAID.length + 1, adata.length);
      
      byte[] tBuffer = new byte[_buffer.length + 7];
      tBuffer[0] = -33;
      tBuffer[1] = -18;
      tBuffer[2] = 45;
      tBuffer[3] = 1;
      tBuffer[4] = 8;
      tBuffer[5] = -97;
      tBuffer[6] = 6;
      System.arraycopy(_buffer, 0, tBuffer, 7, _buffer.length);
      do
      {
        ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)4, (byte)2, tBuffer)), 0, respData);
        
        myLoopNum++;
        
        if (ret == TaskManager.TaskStartRet.SUCCESS) {
          if (respData.resData == null)
          {
            isCommandRunning = false;
            returnCode = 21;
            respData.statusCode = returnCode;
            return returnCode;
          }
          if ((respData.resData.length == 1) && (respData.resData[0] == 0))
          {
            isCommandRunning = false;
            returnCode = 3;
            respData.statusCode = returnCode;
            return returnCode;
          }
          responseType = 9;
          dataLength = respData.resData.length;
          
          if (dataLength > 11)
          {
            responseType = respData.resData[11];
            responseCommand = respData.resData[10];
            if (responseType != 0) {
              responseType = 9;
            }
          }
        }
      } while ((myLoopNum < maxLoopNum) && ((responseType != 0) || (responseCommand != 4)));
    } else if ((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || 
      (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
    {
      // These readers get a single send with no retry loop: a fixed text prefix followed by the
      // hex of buffer, tag count included.
      String setEmvApplicationData = "72460103" + Common.bytesToHex(buffer);
      ret = sendCommand_helper(setEmvApplicationData, 0, respData);
    }
    else {
      // other readers take AID length, AID and TLV data without the tag count
      byte[] _buffer = new byte[myAID.length + adata.length + 1];
      _buffer[0] = ((byte)myAID.length);
      System.arraycopy(myAID, 0, _buffer, 1, myAID.length);
      System.arraycopy(adata, 0, _buffer, myAID.length + 1, adata.length);
      // The text prefix differs from the one in the branch above, and _buffer has no tag count, so
      // a 7-byte AID and 10 bytes of adata give 18 bytes.
      String setEmvApplicationData = "72468103" + Common.bytesToHex(_buffer);
      ret = sendCommand_helper(setEmvApplicationData, 0, respData);
    }
    
    // Each branch leaves its last send result in ret for returnACK.
    returnCode = returnACK(ret, respData);
    isCommandRunning = false;
    
    respData.statusCode = returnCode;
    return returnCode;
  }
  
  /**
   * Reads the reader's AID list into resp.stringArray as hex strings. It returns 27392 for a null
   * resp; otherwise resp.statusCode always matches the returned value.
   */
  public int ctls_retrieveAidList(ResDataStruct resp)
  {
    int returnCode = 27392;
    if (resp == null) { return returnCode;
    }
    if ((!this.readyForNextCommand) || (!readyForCardSwipe))
    {
      resp.statusCode = 29696;
      return resp.statusCode;
    }
    // Fourteen reader types are accepted; any other type returns 20.
    if ((connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && 
      (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT) && (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
    {
      resp.statusCode = 20;
      return resp.statusCode;
    }
    if (!device_isConnected())
    {
      resp.statusCode = 1;
      return resp.statusCode;
    }
    int responseType = 9;
    int responseCommand = 0;
    isCommandRunning = true;
    waitForNotification();
    TaskManager.TaskStartRet ret;
    
    int myLoopNum = 0;
    do
    {
      // The command carries an empty payload, and the reply is written straight into resp.
      ret = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte)3, (byte)5, new byte[0])), 0, resp);
      myLoopNum++;
      if (ret == TaskManager.TaskStartRet.SUCCESS) {
        if (resp.resData == null)
        {
          isCommandRunning = false;
          resp.statusCode = 21;
          return resp.statusCode;
        }
        if ((resp.resData.length == 1) && (resp.resData[0] == 0))
        {
          isCommandRunning = false;
          resp.statusCode = 3;
          return resp.statusCode;
        }
        
        responseType = 9;
        int dataLength = resp.resData.length;
        
        if (dataLength > 11)
        {
          responseType = resp.resData[11];
          responseCommand = resp.resData[10];
          if (responseType != 0)
          {
            responseType = 9;
          }
        }
      }
      if ((myLoopNum < maxLoopNum) && ((responseType != 0) || (responseCommand != 3))) {
        try { Thread.sleep(100L);
        } catch (InterruptedException e) {}
      }
    } while ((myLoopNum < maxLoopNum) && ((responseType != 0) || (responseCommand != 3)));
    
    // Each non-empty AID becomes one hex string; empty entries stay null at their index, and if
    // getAIDList returns null, stringArray is set to null.
    byte[][] myAIDList = Common.getAIDList(resp.resData, true);
    if (myAIDList != null)
    {
      resp.stringArray = new String[myAIDList.length];
      for (int i = 0; i < resp.stringArray.length; i++)
      {
        if (myAIDList[i].length > 0)
        {
          resp.stringArray[i] = Common.base16Encode(myAIDList[i]);
        }
      }
    }
    else
    {
      resp.stringArray = null;
    }
    
    // statusCode is written last, after convertIDG, so it always equals the value returned.
    returnCode = returnACK(ret, resp);
    convertIDG(resp, 0);
    isCommandRunning = false;
    resp.statusCode = returnCode;
    
    return returnCode;
  }
}
