/*
 * Sends commands to a connected card reader and turns each reply into an integer result code.
 * Every command method first runs guard checks that return fixed codes: 29696 when a readiness
 * flag is false, 20 for an unsupported device type or variant, 1 when not connected, and 27392 for
 * bad arguments. After the checks pass, a method sets the static isCommandRunning flag and calls
 * waitForNotification. It then sends through sendCommand_helper, and some methods resend up to
 * maxLoopNum times until bytes 10 and 11 of the reply show the expected command code and a zero
 * status. The last result goes through returnACK before isCommandRunning is cleared. The static
 * connectedDevice, _isTTK and _isThales values choose between framed, retried requests and fixed
 * command strings.
 */
package com.zallatia.device;

import android.annotation.SuppressLint;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IDT_Device {
	/**
	 * Instance flag set after the ICC timeout command is sent, so icc_powerOnICC sends that
	 * command only on the first power-on through this object for MiniSmart II or Augusta readers.
	 */
	private boolean setICCTransactionTimeOut = false;

	/**
	 * Number of send attempts in the retry loops. With the default of 1, each command is sent once
	 * with no pause. With 3 and failing replies, there are three sends, with 100 ms pauses after
	 * the first and second.
	 */
	public static int maxLoopNum = 1;

	/**
	 * Most command methods return 29696 while this flag or readyForCardSwipe is false.
	 * device_wakeup checks only this flag, and icc_getICCReaderStatus_LEDControl checks neither.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Static, so it is shared by all instances. Each command method sets it true before
	 * waitForNotification and false before returning after the send.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;

	//unimag by default
	private static ReaderInfo.DEVICE_TYPE  connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * With this set on an Augusta, device_getKeyStatus sends 784625 instead of 784630 and
	 * device_verifyBackdoorKey is allowed. device_getDRS needs this flag or _isThales.
	 */
	public static boolean _isTTK = false;
	public static boolean _isThales = false;

	/**
	 * Static and package-visible, so it is shared by all instances. The two-argument
	 * icc_powerOnICC clears it before each power-on.
	 */
	static boolean foundBlocked = false;

	/**
	 * Send a command to IDTECH device to wake up the device.
	 * @return
	 * Return 0 for success, other value for failure.
	 */
	@SuppressLint("SimpleDateFormat")
	public int device_wakeup(){

		// Only readyForNextCommand is checked here, not readyForCardSwipe.
		if(!readyForNextCommand){
			return 29696;
		}

		if(!device_isConnected()){
			return 1;
		}

		int ec = 0;

		isCommandRunning = true;
		waitForNotification();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		Date date = new Date();
		String dateTimeStr = dateFormat.format(date).substring(2, 14);
		ResDataStruct respData = new ResDataStruct();
		// Both branches send the same null command, and the send result is not read, so once the
		// checks pass ec stays 0 and the method reports success.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
			sendCommand_helper(null, 0, respData);
		}else{
			sendCommand_helper(null, 0, respData);
		}

		isCommandRunning = false;

		return ec;
	}

	/**
	 * Set a merchant record to the VP Device
	 * @param recordIndex
	 * 1 - 6
	 * @param enableOption
	 * whether the record is enabled
	 * @param mid
	 * Merchant ID 
	 * @param mSURL
	 * Merchant URL, up to 64 characters
	 * @return
	 * Return 0 for success, other value for failure.
	 */
	public int device_setMerchantRecord(int recordIndex, boolean enableOption, String mid, String mSURL)
	{	
		// Checks run in the order busy, device type, connection, then arguments, so a busy reader
		// reports 29696 even when the arguments are also invalid.
		if(!readyForNextCommand || !readyForCardSwipe)
			return 29696;

		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III && 
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800&&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		// Index, merchant ID and URL problems all return 27392 before any command is sent and
		// before isCommandRunning is set.
		if(recordIndex < 1 || recordIndex > 6)
			return 27392;

		byte[] cmd;
		if(mid == null || mid.length() == 0)
			return 27392;

		if(mSURL != null && mSURL.getBytes().length > 64)
			return 27392;

		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;

		// These start values mean no valid reply yet. The loop continues until a reply longer than
		// 11 bytes has command code 0x04 at byte 10 and status 0 at byte 11.
		int cmdCode = 00;
		int statusCode = 0x09;

		int len = 0;
		int loopNum = 0;

		byte rIndex = (byte) recordIndex;
		byte effect = enableOption ? (byte) 0x01 : 0;
		// The 99-byte payload holds the index, the enable flag, 32 hash bytes, a URL length byte,
		// then up to 64 URL bytes. When no URL is given, the length byte and URL bytes stay 0.
		byte[] data = new byte[1 + 1 + 32 + 1 + 64];

		data[0] = rIndex;
		data[1] = effect;
		byte[] mid2 = Common.getHash(mid);
		// arraycopy takes exactly 32 bytes from the hash, so Common.getHash must return at least
		// 32 bytes or an exception is thrown.
		System.arraycopy(mid2, 0, data, 0+1+1, 32);

		if(mSURL != null && mSURL.length() > 0){
			// The length byte is the encoded byte count, which is at most 64 after the check above.
			byte[] mURL = mSURL.getBytes();
			data[1+1+32] = (byte)mURL.length;
			System.arraycopy(mURL, 0, data, 1+1+32+1, mURL.length);
		}

		// Each pass rebuilds and resends the same command. Because 0x04 is below 0x80, the signed
		// reply byte compares directly without a cast.
		do{
			cmd = Common.grsiP2Command((byte)0x04, (byte)0x11, data);
			r = sendCommand_helper(Common.getHexStringFromBytes(cmd), 0, respData);
			loopNum += 1;

			if(respData != null && respData.resData != null){
				len = respData.resData.length;

				if(len > 11){
					cmdCode = respData.resData[10];
					statusCode = respData.resData[11];
				}
			}

			if(loopNum < maxLoopNum && 
					(statusCode != 0 || cmdCode != 0x04) ){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}while(loopNum < maxLoopNum && (statusCode != 0 || cmdCode != 0x04));

		int ec = 0;
		// Only the last attempt's r and reply reach returnACK, and its result becomes both the
		// return value and respData.statusCode.
		ec = returnACK(r, respData);
		isCommandRunning = false;

		respData.statusCode = ec;

		return ec;
	}

	/**
	 * Get Merchant Record Info from the device
	 * @param merchantIndex
	 * 1 - 6
	 * @param respData
	 * A ResDataStruct object that will hold the response data after getting response.
	 * @return
	 * Return 0 for success, other value for failure.
	 */
	public int device_getMerchantRecord(int merchantIndex, ResDataStruct respData)
	{	
		// A null respData returns 27392 with nothing stored. Each later early return also writes
		// its code into respData.statusCode.
		if(respData == null) {
			return 27392;
		}

		if(!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}
		
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT &&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800&&
				connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM) {
			respData.statusCode = 20;
			return 20;
		}

		if(!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}

		if(merchantIndex < 1 || merchantIndex > 6)
		{
			respData.statusCode = 27392;
			return 27392;
		}

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;

		byte mId = (byte)merchantIndex; //1-6
		byte[] data = new byte[1];
		data[0] = mId;

		int cmdCode = 00;
		int statusCode = 0x09;

		int len = 0;
		int ec = 0;
		int loopNum = 0;

		byte[] cmd;

		// Same retry scheme as the merchant-record write, but the expected command code at byte 10
		// is 0x03.
		do{
			cmd = Common.grsiP2Command((byte)0x3, (byte)0x11, data);
			r = sendCommand_helper(Common.getHexStringFromBytes(cmd), 0, respData);
			loopNum += 1;

			if(respData != null && respData.resData != null){
				len = respData.resData.length;

				if(len > 11){
					cmdCode = respData.resData[10];
					statusCode = respData.resData[11];
				}
			}

			if(loopNum < maxLoopNum && 
					(statusCode != 0 || cmdCode != 0x3) ){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}while(loopNum < maxLoopNum && (statusCode != 0 || cmdCode != 0x3));

		ec = returnACK(r, respData);
		// convertIDG runs on the caller's respData after returnACK, whatever ec is.
		convertIDG(respData, 0);
		isCommandRunning = false;

		respData.statusCode = ec;

		return ec;
	}

	/**
	 * Get Key Status
	 * @param respData
	 * A ResDataStruct object that will hold the response data after getting response.
	 * @return
	 * Return 0 for success, other value for failure.
	 */
	public int device_getKeyStatus(ResDataStruct respData)
	{	
		if(respData == null)
		{
			return 27392;
		}

		if(!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}

		if(!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}

		// Only Augusta readers are accepted. Unlike the merchant-record methods, the connection is
		// checked before the device type.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
			respData.statusCode = 20;
			return 20;
		}

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;

		// The device is already known to be Augusta here, so only _isTTK chooses between the two
		// fixed command strings.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK == true){
			r = sendCommand_helper("784625", 0, respData);
		}else{
			r = sendCommand_helper("784630", 0, respData);
		}

		int ec = 0;
		ec = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;

		respData.statusCode = ec;

		return ec;
	}



	/**
	 * Get DRS
	 * @param respData
	 * A ResDataStruct object that will hold the response data after getting response.
	 * @return
	 * Return 0 for success, other value for failure.
	 */
	public int device_getDRS(ResDataStruct respData)
	{	
		if(respData == null)
		{
			return 27392;
		}

		if(!readyForNextCommand || !readyForCardSwipe)
		{
			respData.statusCode = 29696;
			return 29696;
		}

		if(!device_isConnected()){
			respData.statusCode = 1;
			return 1;
		}

		// There are two gates: the reader must be Augusta or either UniPay I V entry, and _isTTK
		// or _isThales must be set. For example, an Augusta with both flags false returns 20.
		// Unlike the checks above, these returns leave respData.statusCode unchanged.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
			return 20;
		}

		else if((connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA 
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) && (_isTTK == false && _isThales == false))
		{
			return 20;
		}

		isCommandRunning = true;
		waitForNotification();

		int loopNum = 0;

		TaskManager.TaskStartRet r;

		int cmdCode = 0;
		int statusCode = 0x09;

		int len = 0;

		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){
			byte[] cmd;

			waitForVivo();

			do{
				cmd = Common.grsiP2Command((byte)0xC7, (byte)0x3A, new byte[0]);
				r = sendCommand_helper(Common.getHexStringFromBytes(cmd), 0, respData);
				loopNum += 1;

				// Reply bytes are examined only when the send succeeded. A missing reply returns
				// 0x15 and a single zero byte returns 0x03, and both clear isCommandRunning first.
				if(r == TaskManager.TaskStartRet.SUCCESS){
					if(respData == null || respData.resData == null){
						isCommandRunning = false;
						respData.statusCode = 0x15;
						return 0x15;
					}else if(respData.resData.length == 1 && respData.resData[0] == 0){
						isCommandRunning = false;
						respData.statusCode = 0x03;
						return 0x03;
					}

					len = respData.resData.length;

					if(len > 11){
						cmdCode = respData.resData[10];
						statusCode = respData.resData[11];
						// Any nonzero status, or a reply of 11 bytes or fewer, is reduced to 0x09
						// so the loop treats it as a failed attempt.
						if(statusCode != 0){
							statusCode = 0x09;
						}
					}else{
						statusCode = 0x09;
					}
				}

				// cmdCode holds a signed byte, so compare against the signed value
				if(loopNum < maxLoopNum && 
						(statusCode != 0 || cmdCode != (byte)0xC7)){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}while(loopNum < maxLoopNum && (statusCode != 0 || cmdCode != (byte)0xC7));

		}else{
			// Augusta readers get one fixed command with no retry loop.
			r = sendCommand_helper("75460DFF55", 0, respData);
		}

		int ec = 0;
		ec = returnACK(r, respData);
		convertIDG(respData, 0);
		isCommandRunning = false;

		respData.statusCode = ec;

		return ec;
	}



	/**
	 * Verify Backdoor Key
	 * @return
	 * Return 0 for success, other value for failure.
	 */
	public int device_verifyBackdoorKey()
	{	
		// Busy is checked first, then connection, then device. Only an Augusta with _isTTK set
		// sends the command; any other reader returns 20.
		if(readyForNextCommand && readyForCardSwipe)
		{
			if(!device_isConnected()){
				return 1;
			}

			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK == true){
				isCommandRunning = true;
				waitForNotification();

				ResDataStruct respData = new ResDataStruct();

				String cmd = "784D0155555555AAAAAAAA";

				TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);
				isCommandRunning = false;
				return returnACK(r, respData);
			}else{
				return 20;
			}
		}else
		{
			return 29696;
		}
	}

	public void setfoundBlockedApplication(boolean b)
	{
		foundBlocked = b;
	}

	public boolean foundBlockedApplication()
	{
		return foundBlocked;
	}

	/**
	 * Get ICC Reader status
	 * @param iccStatus
	 * A ICCReaderStatusStruct object that will hold the response data after geting response.
	 * @return
	 * Return 0 for success, other value for failure.
	 */
	public int icc_getICCReaderStatus(ICCReaderStatusStruct iccStatus)
	{	
		if(iccStatus == null)
		{
			return 27392;
		}

		if(!readyForNextCommand || !readyForCardSwipe)
		{
			return 29696;
		}

		// VP8800 is refused here, although icc_powerOnICC accepts it.
		if(!isICCDeviceSelected() || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
			return 20; 
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();
		int cmdCode = 0;
		int statusCode = 0x09;
		// 0x20 is the single payload byte sent with each status request.
		byte cCmdLen = (byte) 0x20;
		int dataLen = 0;

		int len = 0;
		int loopNum = 0;

		TaskManager.TaskStartRet r;

		String cmd = "";

		isCommandRunning = true;
		waitForNotification();

		int ec = 0;

		// These readers use the framed 0x60/0x14 request with retries. Every other ICC reader
		// takes the fixed 724624 command in the else branch.
		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){

			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					){
				// Only the non-USB VP3300 AJ and UniPay I V entries call waitForVivo before
				// sending.
				waitForVivo();
			}

			do{
				byte[] data = new byte[1];
				data[0] = cCmdLen;

				byte[] command = Common.grsiP2Command((byte)0x60, (byte)0x14, data);

				r = sendCommand_helper(Common.getHexStringFromBytes(command), 0, respData);
				loopNum += 1;

				if(r == TaskManager.TaskStartRet.SUCCESS){
					if(respData == null || respData.resData == null){
						isCommandRunning = false;
						return 0x15;
					}else if(respData.resData.length == 1 && respData.resData[0] == 0){
						isCommandRunning = false;
						return 0x03;
					}

					len = respData.resData.length;

					// The reply must be longer than 13 bytes before byte 13, the data length, is
					// read. Shorter replies count as status 0x09.
					if(len > (9+2+2)){
						cmdCode = respData.resData[10];
						statusCode = respData.resData[11];
						dataLen = respData.resData[13];
					}else{
						statusCode = 0x09;
					}
				}

				// A zero data length adds a 200 ms pause on every attempt, including the last, on
				// top of the 100 ms retry pause. dataLen is not reset between passes, so it keeps
				// the value from an earlier long reply.
				if(dataLen == 0){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}

				if(loopNum < maxLoopNum && 
						(statusCode != 0 || cmdCode != 0x60 || dataLen == 0)){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {

					}
				}
			}while(loopNum < maxLoopNum && (statusCode != 0 || cmdCode != 0x60 || dataLen == 0));

			ec = returnACK(r, respData);

			if(ec == 0){

				// The reply must be over 14 bytes, with command 0x60, status 0 and data length 1.
				// Bit 0 of byte 14 sets iccPower and bit 1 sets cardSeated, so 0x03 sets both and
				// 0x02 sets only cardSeated. Any other shape returns 0x09 even though returnACK
				// gave 0.
				if(respData.resData.length > 14 && respData.resData[10] == 0x60 && respData.resData[11] == 0 && respData.resData[13] ==1){
					byte status = respData.resData[14];

					iccStatus.iccPower = (status & 0x01) == 0x01;
					iccStatus.cardSeated = (status & 0x02) == 0x02;
				}else{
					isCommandRunning = false;
					return 0x09;
				}
			}
		}else{

			cmd = "724624";

			r = sendCommand_helper(cmd, 0, respData);

			ec = returnACK(r, respData);

			if(ec == 0){

				byte[] buff = respData.resData;

				// resData gets bytes 4 through length minus 4, dropping four leading and three
				// trailing bytes. For example, a 10-byte reply yields bytes 4, 5 and 6.
				if (respData.resData.length > 7) {
					iccStatus.resData = new byte[buff.length - 7];
					System.arraycopy(
							respData.resData,
							4,
							iccStatus.resData,
							0,
							respData.resData.length - 7);
				}

				// Byte 4, the first copied byte, carries the flags: bit 0 is power and bit 1 is
				// card seated.
				byte bt = 0;
				bt = (byte) (buff[4] & 0x01);
				if (bt == 0x01) {
					iccStatus.iccPower = true;
				} else {
					iccStatus.iccPower = false;
				}

				bt = (byte) (buff[4] & 0x02);
				if (bt == 0x02) {
					iccStatus.cardSeated = true;
				} else {
					iccStatus.cardSeated = false;
				}
			}
		}

		isCommandRunning = false;
		return ec;

	}

	/**
	 * Get ICC Reader status
	 * @return
	 * Return 0 for success, other value for failure.
	 */
	public int icc_getICCReaderStatus_LEDControl(ICCReaderStatusStruct iccStatus, Common.EMV_TRANSACTION_STAGE TranStage)
	{	
		// Unlike icc_getICCReaderStatus, there is no readiness check and no device-type branching.
		// Every ICC reader gets the fixed 724624 command and the same byte-4 parsing.
		if(!isICCDeviceSelected())
		{
			return 20; 
		}

		if(!device_isConnected()){
			return 1;
		}

		isCommandRunning = true;
		waitForNotification();

		ResDataStruct respData = new ResDataStruct();
		String cmd = "724624";

		TaskManager.TaskStartRet r = sendCommand_helper(cmd, 0, respData);

		int ec = returnACK(r, respData);
		if(ec == 0){
			byte[] buff = respData.resData;

			if (respData.resData.length > 7) {
				iccStatus.resData = new byte[buff.length - 7];
				System.arraycopy(
						respData.resData,
						4,
						iccStatus.resData,
						0,
						respData.resData.length - 7);
			}

			byte bt = 0;
			bt = (byte) (buff[4] & 0x01);
			if (bt == 0x01) {
				iccStatus.iccPower = true;
			} else {
				iccStatus.iccPower = false;
			}

			bt = (byte) (buff[4] & 0x02);
			if (bt == 0x02) {
				iccStatus.cardSeated = true;
			} else {
				iccStatus.cardSeated = false;
			}
		}

		isCommandRunning = false;
		return ec;
	}

	/**
	 * Power ON the ICC 
	 * @param powerOnStructure
	 * ignored
	 * @param atrPPS
	 * A ResDataStruct object that will hold the response data after getting response.
	 * @return
	 * Return 0 for success, other value for failure.
	 */
	public int icc_powerOnICC(PowerOnStructure powerOnStructure, ResDataStruct atrPPS )
	{
		// The shared blocked-application flag is cleared before the power-on is attempted,
		// whatever the result.
		foundBlocked = false;
		return icc_powerOnICC(atrPPS);
	}

	/**
	 * Power ON the ICC 
	 * @param atrPPS
	 * A ResDataStruct object that will hold the response data after getting response.
	 * @return
	 * Return 0 for success, other value for failure.
	 */
	public int icc_powerOnICC(ResDataStruct atrPPS )
	{	
		if(atrPPS == null)
		{
			return 27392;
		}

		if(!readyForNextCommand || !readyForCardSwipe)
		{
			atrPPS.statusCode = 29696;
			return 29696;
		}

		if(!isICCDeviceSelected())
		{
			atrPPS.statusCode = 20;
			return 20; 
		}

		if(!device_isConnected()){
			atrPPS.statusCode = 1;
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		String cmd = "";
		int cmdCode = 0;
		// Status starts as 0x8B10, and any nonzero status byte is reduced to it, so the loop stops
		// early only on status 0 with command code 0x2C.
		int statusCode = 0x8B10;

		int len = 0;
		int i = 0;

		int ec = 0;
		int loopNum = 0;

		TaskManager.TaskStartRet r;

		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB	
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 
				||connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM){

			byte cCmdLen = (byte) 0x20;

			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
					|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
					){
				waitForVivo();
			}

			do{
				byte[] data = new byte[1];
				data[0] = cCmdLen;

				byte[] command = Common.grsiP2Command((byte)0x2C, (byte)0x12, data);

				r = sendCommand_helper(Common.getHexStringFromBytes(command), 0, respData);
				loopNum += 1;

				len = 0; // clean previous value

				if(respData != null && respData.resData != null){
					len = respData.resData.length;

					if(len > 11){
						cmdCode = respData.resData[10];
						statusCode = respData.resData[11];

						if(statusCode != 0){
							statusCode = 0x8B10;
						}
					}
				}

				if(loopNum < maxLoopNum && 
						(statusCode != 0 || cmdCode != 0x2C)){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}while(loopNum < maxLoopNum && (statusCode != 0 || cmdCode != 0x2C));

			ec = returnACK(r, respData);

			// On success, all reply bytes are copied as they are into atrPPS.resData. A missing or
			// empty reply leaves that field unchanged.
			if(ec == 0 && respData.resData != null && respData.resData.length>0){
				atrPPS.resData = new byte[respData.resData.length];
				System.arraycopy(respData.resData, 0, atrPPS.resData, 0, respData.resData.length);
			}
		}else{

			// MiniSmart II and Augusta readers get the timeout command once per object, guarded by
			// setICCTransactionTimeOut. Its reply is not checked.
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II ||
					connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				if(setICCTransactionTimeOut  == false){
					String setICCTimeOutCmd = "72530105011E";
					sendCommand_helper(setICCTimeOutCmd, 0, respData);
					setICCTransactionTimeOut = true;
				}
			}

			cmd = "72466e";
			r = sendCommand_helper(cmd, 0, respData);
			ec = returnACK(r, respData);

			if(ec == 0){

				byte[] buff = respData.resData;

				len = respData.resData.length;

				// The ATR copy keeps bytes 4 through len minus 4, so a 20-byte reply yields 13
				// bytes. The reply needs at least 7 bytes, or the array size is negative and the
				// allocation throws.
				atrPPS.resData = new byte[len - 7];

				for(i = 4; i< len-3;i++) 
				{
					atrPPS.resData[i-4] = buff[i];
				}
			}
		}

		isCommandRunning = false;

		// On every path after the null check, statusCode mirrors the value returned.
		atrPPS.statusCode = ec;

		return ec;
	}
}
