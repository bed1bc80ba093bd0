/*
 * Sends chip-card (ICC) commands to a connected reader and turns its replies into int status codes
 * and fields of caller-supplied result objects. The public methods share one pattern: they check
 * the ready flags, the connection and the device type, raise isCommandRunning, call
 * waitForNotification, send a hex command string through sendCommand_helper, map the task result
 * to a code with returnACK, then read reply bytes at fixed offsets. The flags and connectedDevice
 * are static, so every instance shares them, and they gate commands across all instances. Most
 * methods also copy the final code into the result's statusCode.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.usb.IDTechUsbHid;
import java.util.Locale;

/**
 * Each public method returns 0 on success and a nonzero code otherwise. The early-exit codes are
 * fixed numbers chosen by which guard failed, so callers can tell the cases apart without a reply.
 */
public class IDT_Device {

    /**
     * Used directly only for the second, receive step of the multi-APDU exchange; every other
     * reply is read through sendCommand_helper.
     */
    private final TaskManager taskManager;

    /**
     * Per-instance flag. Together with the static readyForCardSwipe it must be true before any
     * command here is sent.
     */
    private boolean readyForNextCommand = true;

    /**
     * Static, so one handle is shared by every instance. It is passed to the receive step of the
     * multi-APDU exchange.
     */
    private static IDTechUsbHid _usb = null;
    /**
     * Set by icc_enable to its argument and cleared by icc_disable, whether or not the reader
     * acknowledged.
     */
    public static boolean isNotificationOn = false;
    /**
     * Raised before a command is sent and lowered after the reply is handled. Because it is
     * static, it reflects a command running on any instance.
     */
    public static boolean isCommandRunning = false;

    public static boolean readyForCardSwipe = true;

    /**
     * Decides which methods are allowed to run. Its starting value is not one of the types the ICC
     * checks below accept, so those checks fail until another value is set.
     */
    private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;


	/**
	 * Sends one APDU in a single command, then waits for a separate response. A null respData
	 * returns 27392 without touching anything. The other guard failures return their code and also
	 * store it in respData.statusCode.
	 */
	public int icc_exchangeMultiAPDU(byte[] dataAPDU, ResDataStruct respData){
        if(respData == null){
            return 27392;
        }
        int returnCode = 0;

        if(!this.readyForNextCommand || !this.readyForCardSwipe){
            respData.statusCode = 29696;
            return 29696;
        }
        if(!this.device_isConnected()){
            respData.statusCode = 1;
            return 1;
        }
        // The APDU must hold 1 to 2032 bytes; a null or empty array, or a longer one, gets code 4
        // before any state changes.
        if(dataAPDU==null || dataAPDU.length==0 ||
                dataAPDU.length > 2032){
            respData.statusCode = 4;
            return 4;
        }
        // Passes only when isICCDeviceSelected() is true and the connected type is none of the
        // twelve listed. Listed types get 20 even though ICC is selected.
        if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
        {
            respData.statusCode = 20;
            return 20;
        }

        // Static field written through this, so the flag is visible to all instances.
        this.isCommandRunning = true;

		waitForNotification();

		// Records when this command started in a shared Common field, before the send.
		Common.beginTimeEachCmd = System.currentTimeMillis();

         boolean isReadRecord = false;
         // Byte 3 of the APDU decides the read-record mode of the receive step. For example, an
         // APDU whose fourth byte is 0xB2 sets isReadRecord to true.
         if(dataAPDU[3] == (byte)0xB2){
             isReadRecord = true;
         }

		//send the Command
		UMLog.i("EMV_KERNEL", "Multi APDU Command = 7246a1" + Common.getHexStringFromBytes(dataAPDU));
		// The command prefix goes ahead of the APDU bytes in hex. This call passes 25 where the
		// other commands here pass 0.
		TaskManager.TaskStartRet r = sendCommand_helper("7246a1"+Common.getHexStringFromBytes(dataAPDU), 25, respData);
		returnCode = returnACK(r, respData);
		if (returnCode == 0)
		{
			UMLog.i("EMV_KERNEL", "Good Multi APDU - wait for response");
			// The wait for the response happens only after a good ACK. A failed receive is
			// reported; NOT_SUPPORTED means this reader has no separate receive step, so the ACK
			// result stands.
			r = taskManager.task_start_receive_synchro(respData, true, this, isReadRecord, _usb);
			if (r != TaskManager.TaskStartRet.SUCCESS && r != TaskManager.TaskStartRet.NOT_SUPPORTED) {
				// A failed receive overrides the good ACK code, and the partial reply is dropped
				// so callers do not read stale bytes.
				returnCode = returnACK(r, respData);
				respData.resData = null;
			}
			UMLog.i("EMV_KERNEL", "Good Multi APDU - continue");
		}
		else
		{
            UMLog.i("EMV_KERNEL", "BAD Multi APDU - exit");
            // On a bad ACK no receive is attempted and any reply data is cleared.
            respData.resData = null;
		}

		// The flag is cleared on both the good and bad ACK paths before the code is returned.
		isCommandRunning = false;
		respData.statusCode = returnCode;

		return returnCode;
	}


    /**
     * Reads a 10-byte KSN for chip-card APDUs into resKSN.resData, using the same device-type gate
     * as icc_exchangeMultiAPDU.
     */
    public int icc_getAPDU_KSN(ResDataStruct resKSN){
        if(resKSN == null){
            return 27392;
        }
        int returnCode = 0;

        if(!this.readyForNextCommand || !this.readyForCardSwipe){
            resKSN.statusCode = 29696;
            return 29696;
        }
        if(!this.device_isConnected()){
            resKSN.statusCode = 1;
            return 1;
        }
        if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
        {
            resKSN.statusCode = 20;
            return 20;
        }
        this.isCommandRunning = true;

        waitForNotification();

        // A separate reply holder keeps the raw framed reply apart from resKSN, which receives
        // only the extracted KSN.
        ResDataStruct respData = new ResDataStruct();

        //send the Command
        TaskManager.TaskStartRet r = sendCommand_helper("724662", 0, respData);
        returnCode = returnACK(r, respData);
        if (returnCode == 0)
        {
            byte[] buff = respData.resData;
            int len = respData.resData.length;

            // The output buffer is allocated before the length check. If the check fails,
            // resKSN.resData is a zero-filled 10-byte array.
            resKSN.resData = new byte[10];
            // 4 header bytes and 3 trailing bytes surround the 10-byte KSN
            int length = len - 3 - 4;
            // Returns 7 without setting resKSN.statusCode. For example, a 17-byte reply gives 17 -
            // 3 - 4 = 10 and passes, but a 16-byte reply gives 9 and fails.
            if(length != 10){
                return 7;
            }

            // Copies buff[4] through buff[len-4] to positions 0 onward. With len 17 that is
            // buff[4..13] into resData[0..9].
            for(int i = 4; i < len-3; i++){
                resKSN.resData[i-4] = buff[i+0];
            }
        }

        this.isCommandRunning = false;
        resKSN.statusCode = returnCode;

        return returnCode;
    }

    /**
     * A keyed KSN read that only one device type accepts. KeySlot may be null or up to 2 bytes;
     * null is sent as an empty slot.
     */
    public int icc_getAPDU_KSN(byte KeyNameIndex, byte[] KeySlot, ResDataStruct resKSN){
        if(resKSN == null){
            return 27392;
        }
        int returnCode = 0;

        if(!this.readyForNextCommand || !this.readyForCardSwipe){
            resKSN.statusCode = 29696;
            return 29696;
        }
        if(!this.device_isConnected()){
            resKSN.statusCode = 1;
            return 1;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
        {
            resKSN.statusCode = 20;
            return 20;
        }
        // The length check runs before null is replaced, so only a non-null array longer than 2
        // bytes is rejected with 4.
        if(KeySlot != null && KeySlot.length > 2)
        {
            resKSN.statusCode = 4;
            return 4;
        }

        if(KeySlot == null){
            KeySlot = new byte[0];
        }
        this.isCommandRunning = true;
        waitForNotification();

        byte[] packetLen = new byte[2];
        // The packet length counts 3 bytes of fixed fields plus the slot bytes. Both length fields
        // are written low byte first. For example, a 2-byte slot gives pl = 5, so packetLen is
        // {0x05, 0x00} and KeySlotLen is {0x02, 0x00}.
        int pl = 3+KeySlot.length;
        packetLen[0] = (byte)(pl & 0xff);
        packetLen[1] = (byte)((pl >> 8) & 0xff);

        byte[] KeySlotLen = new byte[2];
        KeySlotLen[0] = (byte)(KeySlot.length & 0xff);
        KeySlotLen[1] = (byte)((KeySlot.length >> 8) & 0xff);

        //send the Command
        ResDataStruct respData = new ResDataStruct();
        // %02X on a byte argument yields two uppercase hex digits, and a negative byte is printed
        // as its unsigned value. For example, -1 becomes "FF".
        String str = "78463E" + Common.getHexStringFromBytes(packetLen) + String.format(Locale.US, "%02X", KeyNameIndex)
                                    + Common.getHexStringFromBytes(KeySlotLen) + Common.getHexStringFromBytes(KeySlot);
        TaskManager.TaskStartRet r = sendCommand_helper(str, 0, respData);
        returnCode = returnACK(r, respData);
        if (returnCode == 0)
        {
            byte[] buff = respData.resData;
            int len = respData.resData.length;

            resKSN.resData = new byte[10];
            // Copies the ten bytes starting at offset 9 of the reply. The reply must be at least
            // 19 bytes; len is computed but not checked.
            System.arraycopy(buff, 9, resKSN.resData, 0, 10);
        }

        this.isCommandRunning = false;
        resKSN.statusCode = returnCode;

        return returnCode;
    }

    /**
     * Selects between two fixed commands: an argument of 0x00 sends the first, and any other
     * value, such as 0x01 or 0x7F, sends the second. Only one device type passes, and the type
     * check comes before the connection check.
     */
    public int icc_setKeyTypeForICCDUKPT(byte encryption){
        int returnCode = 0;
        if(this.readyForNextCommand == false || this.readyForCardSwipe == false){
            return 29696;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
            return 20;
        }
        if(this.device_isConnected() ==false){
            return 1;
        }
        this.isCommandRunning = true;
        waitForNotification();

        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet r;
        if(encryption == 0x00) {
            r = sendCommand_helper("785301020100", 0, respData);
        } else{
            r = sendCommand_helper("785301020101", 0, respData);
        }
        // The running flag is cleared before the ACK is evaluated, and the reply data is
        // discarded; only the code comes back.
        this.isCommandRunning = false;

        returnCode = returnACK(r, respData);

        return returnCode;
    }

    /**
     * Reads the key-type setting into respData.keyType. The reply is written straight into the
     * caller's respData, so its resData holds the whole reply afterwards.
     */
    public int icc_getKeyTypeForICCDUKPT(ResDataStruct respData){
        if(respData == null){
            return 27392;
        }
        int returnCode = 0;

        if(!this.readyForNextCommand || !this.readyForCardSwipe){
            respData.statusCode = 29696;
            return 29696;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
            respData.statusCode = 20;
            return 20;
        }
        if(this.device_isConnected() ==false){
            respData.statusCode = 1;
            return 1;
        }
        this.isCommandRunning = true;
        waitForNotification();

        TaskManager.TaskStartRet r = sendCommand_helper("78520102", 0, respData);
        returnCode = returnACK(r, respData);

        // convertIDG runs even when the ACK failed, but the key type is read from byte 4 only when
        // the code is 0.
        this.convertIDG(respData, 0);

        if(returnCode == 0) {
            respData.keyType = respData.resData[4];
        }

        this.isCommandRunning = false;
        respData.statusCode = returnCode;

        return returnCode;
    }

    /**
     * Mirrors icc_setKeyTypeForICCDUKPT with a different fixed command pair: 0x00 selects the
     * first command and any other value the second.
     */
    public int icc_setKeyFormatForICCDUKPT(byte encryption){
        int returnCode = 0;
        if(this.readyForNextCommand == false || this.readyForCardSwipe == false){
            return 29696;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
            return 20;
        }
        if(this.device_isConnected() ==false){
            return 1;
        }
        this.isCommandRunning = true;
        waitForNotification();

        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet r;
        if(encryption == 0x00) {
            r = sendCommand_helper("785301030100", 0, respData);
        } else{
            r = sendCommand_helper("785301030101", 0, respData);
        }
        this.isCommandRunning = false;

        returnCode = returnACK(r, respData);

        return returnCode;
    }

    /**
     * Mirrors icc_getKeyTypeForICCDUKPT but stores reply byte 4 in respData.encryptionOption.
     */
    public int icc_getKeyFormatForICCDUKPT(ResDataStruct respData){
        if(respData == null){
            return 27392;
        }
        int returnCode = 0;

        if(!this.readyForNextCommand || !this.readyForCardSwipe){
            respData.statusCode = 29696;
            return 29696;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
            respData.statusCode = 20;
            return 20;
        }
        if(this.device_isConnected() ==false){
            respData.statusCode = 1;
            return 1;
        }
        this.isCommandRunning = true;
        waitForNotification();

        TaskManager.TaskStartRet r = sendCommand_helper("78520103", 0, respData);
        returnCode = returnACK(r, respData);

        this.convertIDG(respData, 0);

        if(returnCode == 0) {
            respData.encryptionOption = respData.resData[4];
        }

        this.isCommandRunning = false;
        respData.statusCode = returnCode;

        return returnCode;
    }

    /**
     * Two device types are accepted here. The boolean picks which of two fixed commands is sent,
     * and isNotificationOn records that choice.
     */
    public int icc_enable(boolean withNotification){
        int returnCode = 0;
        if(this.readyForNextCommand == false || this.readyForCardSwipe == false){
            return 29696;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II){
            return 20;
        }
        if(this.device_isConnected() ==false){
            return 1;
        }
        this.isCommandRunning = true;
        waitForNotification();

        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet r;
        if(withNotification){
            r = sendCommand_helper("725301110132", 0, respData);
        }else{
            r = sendCommand_helper("725301110131", 0, respData);
        }
        this.isNotificationOn = withNotification;
        this.isCommandRunning = false;

        returnCode = returnACK(r, respData);

        return returnCode;
    }
    /**
     * Sends one fixed command and always records notifications as off, even if the command fails.
     */
    public int icc_disable(){
        int returnCode = 0;
        if(this.readyForNextCommand == false || this.readyForCardSwipe == false){
            return 29696;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II){
            return 20;
        }
        if(this.device_isConnected() ==false){
            return 1;
        }
        this.isCommandRunning = true;
        waitForNotification();

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r = sendCommand_helper("725301110130", 0, respData);

        this.isNotificationOn = false;
        this.isCommandRunning = false;

        returnCode = returnACK(r, respData);

        return returnCode;
    }
    /**
     * Stores reply byte 4 in respData.functionStatus when the ACK succeeds. Only one device type
     * passes.
     */
    public int icc_getFunctionStatus(ResDataStruct respData){
        if(respData == null){
            return 27392;
        }
        int returnCode = 0;

        if(!this.readyForNextCommand || !this.readyForCardSwipe){
            respData.statusCode = 29696;
            return 29696;
        }
        if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
            respData.statusCode = 20;
            return 20;
        }
        if(this.device_isConnected() ==false){
            respData.statusCode = 1;
            return 1;
        }
        this.isCommandRunning = true;
        waitForNotification();

        TaskManager.TaskStartRet r = sendCommand_helper("72520111", 0, respData);
        returnCode = returnACK(r, respData);

        this.convertIDG(respData, 0);

        if(returnCode == 0) {
            respData.functionStatus = respData.resData[4];
        }

        this.isCommandRunning = false;
        respData.statusCode = returnCode;

        return returnCode;
    }

    /**
     * Here the connection check comes before the device-type gate, unlike the key setters above.
     */
    public int icc_enableNotification(boolean enableNotifyICCStatus){
        int returnCode = 0;
        if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
        {
            return 29696;
        }
        if(this.device_isConnected() ==false)
        {
            return 1;
        }
        if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
        {
            return 20;
        }
        this.isCommandRunning = true;
        waitForNotification();

        ResDataStruct respData = new ResDataStruct();
        byte[] _enableNotifyICCStatus = new byte[1];
        // true sends the byte 0x01, and false stores -1, which is the byte 0xFF.
        if (enableNotifyICCStatus)
            _enableNotifyICCStatus[0] = 0x01;
        else
            _enableNotifyICCStatus[0] = -1;
        // Replaces the holder allocated two lines earlier, so the command always fills a fresh,
        // empty reply object.
        respData = new ResDataStruct();
        TaskManager.TaskStartRet r = sendCommand_helper("725301" + "10" + "01" + Common.getHexStringFromBytes(_enableNotifyICCStatus), 0, respData);
        this.isCommandRunning = false;

        returnCode = returnACK(r, respData);

        return returnCode;
    }

    /**
     * Sends one fixed command with no payload. Its device gate is only isICCDeviceSelected(), so
     * types rejected by the longer checks elsewhere still pass here.
     */
    public int icc_defaultSetting() {
        int returnCode = 0;

        boolean isReadyForNextCommand = this.readyForNextCommand && this.readyForCardSwipe;
        if (!isReadyForNextCommand) {
            returnCode = 29696;
            return returnCode;
        }
        boolean isICCSupported = this.isICCDeviceSelected();
        if (!isICCSupported) {
            returnCode = 20;
            return returnCode;
        }
        boolean isDeviceConnected = this.device_isConnected();
        if (!isDeviceConnected) {
            returnCode = 1;
            return returnCode;
        }

        this.isCommandRunning = true;
        waitForNotification();

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r = sendCommand_helper("725300", 0, respData);
        this.isCommandRunning = false;

        returnCode = returnACK(r, respData);

        return returnCode;
    }
    /**
     * Fills iccSetting from one reply. Its device gate excludes four more types than
     * icc_exchangeMultiAPDU does. Guard failures are returned but not stored in iccSetting.
     */
    public int icc_reviewAllSetting(ICCSettingStruct iccSetting){
        if(iccSetting == null){
            return 27392;
        }
        int returnCode = 0;

        boolean isReadyForNextCommand = this.readyForNextCommand && this.readyForCardSwipe;
        if (!isReadyForNextCommand) {
            returnCode = 29696;
            return returnCode;
        }
        boolean isDeviceConnected = this.device_isConnected();
        if (!isDeviceConnected) {
            returnCode = 1;
            return returnCode;
        }
        if(!(isICCDeviceSelected() && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                && connectedDevice!= ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800
                && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM))
        {
            returnCode = 20;
            return returnCode;
        }

        this.isCommandRunning = true;
        waitForNotification();

        ResDataStruct respData = new ResDataStruct();
        TaskManager.TaskStartRet r = sendCommand_helper("725200", 0, respData);
        returnCode = returnACK(r, respData);
        this.convertIDG(respData, 0);

        if(returnCode == 0){
            // The whole reply is copied first, so the field reads below index the copy. The reply
            // must be at least 24 bytes long for index 23.
            iccSetting.resData =    new byte[respData.resData.length];
            System.arraycopy(respData.resData, 0, iccSetting.resData, 0, respData.resData.length);

            // Most fields sit 3 bytes apart (4, 7, 10, 13, then 17, 20, 23), while prePANIDLen and
            // postPANIDLen share adjacent bytes 13 and 14.
            iccSetting.mainCardTypeOption   = iccSetting.resData[4];
            iccSetting.timeout              = iccSetting.resData[7];
            iccSetting.readingCharacteristics  = iccSetting.resData[10];
            iccSetting.prePANIDLen          = iccSetting.resData[13];
            iccSetting.postPANIDLen         = iccSetting.resData[14];
            iccSetting.maskCharWithASCII    = iccSetting.resData[17];
            iccSetting.maskCharWithBCD      = iccSetting.resData[20];
            iccSetting.CTL2Interval         = iccSetting.resData[23];

        }

        // The flag is cleared on both outcomes, and iccSetting is left untouched when the ACK
        // failed.
        this.isCommandRunning = false;

        return returnCode;
    }

}
