package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.Locale;

public class IDT_Device {

    /**
     * This is the number of send attempts in the GR/SI retry loops, shared by every instance
     * because it is static. At 1, each such command is sent once.
     */
    public static int maxLoopNum = 1;

	private boolean readyForNextCommand = true;
	/**
	 * These static flags are shared by all instances. Any command here returns 29696 while
	 * readyForCardSwipe is false.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	/**
	 * This defaults to UniMag, so the device-specific commands return 20 until it is changed.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	
	/**
	 * When true, device_rebootDevice skips its device-type check and reboots UniPay I V readers
	 * through the retried 77 05 command.
	 */
	public static boolean _isTTK = false;
	
	/**
	 * <p> This command sets the LED options for the AUGUSTA device.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_setLEDControl(byte, byte) config_setLEDControl} 
	 * @param MSRLedOption selected MSR LED option.
	 * @param ICCLedOption selected ICC LED option.
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 29696: command is running
	 */
	public int config_setLEDControl(byte MSRLedOption, byte ICCLedOption)
	{		
		// The busy check comes first, so a busy reader returns 29696 even when the device type is
		// also unsupported or it is disconnected.
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			return 20;
		
		if (!device_isConnected())
			return 1;
		
		// isCommandRunning is raised before waiting and cleared only after sendCommand_helper
		// returns.
		this.isCommandRunning = true;
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
				
		byte[] options = new byte[2];
		options[0] = MSRLedOption;
		options[1] = ICCLedOption;
		
		String op = Common.getHexStringFromBytes(options);
		//78 53 01 11 08 LEDOption 000000000000
		String command;

        // The length byte 08 covers the two option bytes plus six zero bytes. For example, MSR
        // 0x01 and ICC 0x02 give "7853011108" + "0102" + "000000000000".
        command = "78530111" + "08" + op + "000000" + "000000";

		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		this.isCommandRunning = false;
		
		return returnACK(r, respData);
	}

	/**
	 * <p> This command tells the AUGUSTA device who is going to control the MSR LED and ICC LED.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_setLEDController(boolean, boolean) config_setLEDController} 
	 * @param firmwareControlMSRLED
	 * 			<li> true = MSR LED will be controlled by the firmware </li>
	 * 			<li> false = MSR LED will be controlled by the application </li>
	 * @param firmwareControlICCLED
	 * 			<li> true = ICC LED will be controlled by the firmware </li>
	 * 			<li> false = ICC LED will be controlled by the application </li>
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 29696: command is running
	 */
	public int config_setLEDController(boolean firmwareControlMSRLED, boolean firmwareControlICCLED)
	{		
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			return 20;

		if (!device_isConnected())
			return 1;
		
		this.isCommandRunning = true;
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
				
		byte[] options = new byte[2];
		// The mapping is inverted: true (firmware control) sends 00 and false (application
		// control) sends 01.
		options[0] = (byte)(firmwareControlMSRLED == true ? 0 : 1);
		options[1] = (byte)(firmwareControlICCLED == true ? 0 : 1);
		
		String op = Common.getHexStringFromBytes(options);
		//78 53 01 11 08 LEDOption 000000000000
		String command;

        command = "78530111" + "08" + op + "000000" + "000000";

		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		this.isCommandRunning = false;
		
		return returnACK(r, respData);
	}
	
	/**
	 * <p> This command gets the LED controller setting from the AUGUSTA firmware.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_getLEDController(ResDataStruct) config_getLEDController} 
	 * @param respData response data.
	 * 			<li> respData.statusCode int type
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 27392: null parameter
	 *         <br> 29696: command is running
	 */
	public int config_getLEDController(ResDataStruct respData)
	{
		// A null respData is rejected before anything else, so no statusCode can be set. On every
		// later path statusCode mirrors the return value.
		if(respData == null)
			return 27392;
		
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
		{
			respData.statusCode = 29696;
			return 29696;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			respData.statusCode = 20;
			return 20;
		}
		
		if (!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		
		this.isCommandRunning = true;
		waitForNotification();
		
		String command;

        command = "78520111";

		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		// The return code is taken from the response before convertIDG(respData, 0) runs on it.
		int returnCode = returnACK(r, respData);
		
		convertIDG(respData, 0);
		
		this.isCommandRunning = false;
		
		// statusCode is overwritten with the final return code, whatever the helper stored there.
		respData.statusCode = returnCode;
		return returnCode;
	}
	
	/**
	 * <p> This command sets the beeper options for the AUGUSTA device.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_setBeeperControl(byte) config_setBeeperControl} 
	 * @param BeeperOption selected beeper option; 0 sends 00h, any other value sends 01h.
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 29696: command is running
	 */
	public int config_setBeeperControl(byte BeeperOption)
	{
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			return 20;
		
		if (!device_isConnected())
			return 1;
		
		this.isCommandRunning = true;
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
				
		String op;
		// Only 0 sends 00; every other value, negative ones included, collapses to 01.
		if(BeeperOption == 0)
			op = "00";
		else
			op = "01";
					
		String command;

        // The length byte 04 covers the one option byte plus three zero bytes.
        command = "78530112" + "04" + op + "000000";
		
		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		this.isCommandRunning = false;
		
		return returnACK(r, respData);
	}
	
	/**
	 * <p> This command tells the AUGUSTA device who is going to control the beeper.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_setBeeperController(boolean) config_setBeeperController} 
	 * @param firmwareControlBeeper
	 * 			<li> true = beeper will be controlled by the firmware </li>
	 * 			<li> false = beeper will be controlled by the application </li>
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 29696: command is running
	 */
	public int config_setBeeperController(boolean firmwareControlBeeper)
	{		
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			return 20;

		if (!device_isConnected())
			return 1;
		
		this.isCommandRunning = true;
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
			
		// true (firmware control) sends 00, and false sends 01.
		String op = firmwareControlBeeper == true ? "00" : "01";
		
		String command;

        command = "78530112" + "04" + op + "000000";

		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		this.isCommandRunning = false;
		
		return returnACK(r, respData);
	}

	/**
	 * <p> This command gets the beeper controller setting from the AUGUSTA firmware.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_getBeeperControl(ResDataStruct) config_getBeeperControl} 
	 * @param respData response data.
	 * 			<li> respData.statusCode int type
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 27392: null parameter
	 *         <br> 29696: command is running
	 */
	public int config_getBeeperControl(ResDataStruct respData)
	{
		if(respData == null)
			return 27392;
		
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
		{
			respData.statusCode = 29696;
			return 29696;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
		{
			respData.statusCode = 20;
			return 20;
		}
		
		if (!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
		
		this.isCommandRunning = true;
		waitForNotification();
		
		String command;

        command = "78520112";

		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		// The return code is taken from the response before convertIDG(respData, 0) runs on it.
		int returnCode = returnACK(r, respData);
		
		convertIDG(respData, 0);
		
		this.isCommandRunning = false;
		
		respData.statusCode = returnCode;
		return returnCode;
	}
	
	/**
	 * <p> This command defines a tone the AUGUSTA device's beeper will produce.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_beepersControl(int, int, int) config_beepersControl} 
	 * @param beeperIndex The index of beeper.
	 * @param frequency The frequency of the tone, sent as two bytes (0 to 0xFFFF).
	 * @param duration The duration of the tone, sent as two bytes (0 to 0xFFFF).
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 29696: command is running
	 */
	public int config_beepersControl(int beeperIndex, int frequency, int duration)
	{
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
			return 20;
		
		if (!device_isConnected())
			return 1;
		
		this.isCommandRunning = true;
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
		
		byte[] bepperControl = new byte[5];
		bepperControl[0] = (byte)beeperIndex;
		// Frequency and duration go out big-endian, and only their low 16 bits are kept. For
		// example, 2000 = 0x07D0 goes out as 07 D0, and 0x12345 goes out as 23 45. beeperIndex
		// keeps only its low 8 bits.
		bepperControl[1] = (byte)((frequency >> 8) & 0xFF);
		bepperControl[2] = (byte)(frequency & 0xFF);
		bepperControl[3] = (byte)((duration >> 8) & 0xFF);
		bepperControl[4] = (byte)(duration & 0xFF);
		
		String bc = Common.getHexStringFromBytes(bepperControl);
		//78 46 04 index frequency duration
		String command;

        command = "7846" + "04" + bc;
		
		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		this.isCommandRunning = false;
		return returnACK(r, respData);
	}

	/**
	 * <p> This command gets the type of encryption in use
	 * by the AUGUSTA or MiniSmart II device.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_getEncryptionControl(ResDataStruct) config_getEncryptionControl} 
	 * @param respData response data.
	 * 			<li> respData.encryptionOption 
	 * 			<br> 0 = disabled
	 * 			<br> 1 = MSR encryption enabled
	 * 			<br> 2 = ICC encryption enabled
	 * 			<br> 3 = MSR and ICC encryption enabled
	 * 			<li> respData.statusCode 
	 * @return 0: success
	 *         <br> 1: disconnected 
	 *         <br> 20: unsupported command
	 *         <br> 27392: null parameter
	 *         <br> 29696: command is running
	 */
	public int config_getEncryptionControl(ResDataStruct respData)
	{
		if(respData == null)
			return 27392;
		
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
		{
			respData.statusCode = 29696;
			return 29696;
		}
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
		{
			respData.statusCode = 20;
			return 20;
		}
		
		if (!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}
				
		this.isCommandRunning = true;
		waitForNotification();
		String command;

		command = "78520107";
		
		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		int returnCode = returnACK(r, respData);
		
		convertIDG(respData, 0);

		// encryptionOption is read only on success, from index 4 of resData after convertIDG. On
		// failure it is left unchanged.
		if (returnCode == 0)
			respData.encryptionOption = respData.resData[4];
		
		this.isCommandRunning = false;
		
		respData.statusCode = returnCode;
		return returnCode;
	}
		
	/**
	 * <p> This command sets the type of encryption in use by the AUGUSTA or MiniSmart II device.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_setEncryptionControl(byte) config_setEncryptionControl} 
	 * @param Encryption encryption control flag bits.
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 29696: command is running
	 */
	public int config_setEncryptionControl(byte Encryption)
	{
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
			return 20;
		
		if (!device_isConnected())
			return 1;

		this.isCommandRunning = true;
		waitForNotification();
		
		ResDataStruct respData = new ResDataStruct();
							
		// For a Byte argument, %02X prints the unsigned value, so a negative byte such as 0x83
		// still gives exactly two digits, "83".
		String command = "78530107" + "02" + String.format(Locale.US, "%02X", Encryption) + "00";
		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		this.isCommandRunning = false;
		
		return returnACK(r, respData);	
	}	
	
	/**
	 * <p> This command enables MSR and/or ICC encryption on the AUGUSTA or MiniSmart II device.
	 * @param msr sets bit 0 (MSR encryption)
	 * @param icc sets bit 1 (ICC encryption)
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 29696: command is running
	 */
	public int config_setEncryptionControl(boolean msr, boolean icc)
	{
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
						&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
			return 20;
		
		if (!device_isConnected())
			return 1;

		this.isCommandRunning = true;
		waitForNotification();
				
		byte Encryption = 0;
		if (msr)
			Encryption |= 0x01;
		if (icc)
			Encryption |= 0x02;

		ResDataStruct respData = new ResDataStruct();
							
		// msr sets bit 0 and icc sets bit 1. Both true give 0x03, so the command is "7853010702" +
		// "03" + "00"; both false send 00.
		String command = "78530107" + "02" + String.format(Locale.US, "%02X", Encryption) + "00";
		TaskManager.TaskStartRet r = sendCommand_helper(command, 0, respData);
		this.isCommandRunning = false;
		
		return returnACK(r, respData);	
	}	
	
	/**
	 * <p> This command sets the parameters for the BLE module of the VP2000 device.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_setBLEParameters(String, String, String, String) config_setBLEParameters} 
	 * @param url at most 255 characters
	 * @param uid at most 255 characters
	 * @param nameSpaceId at most 255 characters
	 * @param instanceId at most 255 characters
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 27392: parameter is invalid
	 *         <br> 29696: command is running
	 */
	public int config_setBLEParameters(String url, String uid, String nameSpaceId, String instanceId)
	{
		int ec = 0;
		
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		// Connection is checked before device type here, so a disconnected reader returns 1 even
		// when it is not a VP2000.
		if (!device_isConnected())
			return 1;
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
			return 20;
		
		// A null string is treated as length 0.
		int urlLen = (url == null) ? 0 : url.length();
		int uidLen = (uid == null) ? 0 : uid.length();
		int nameSpaceIdLen = (nameSpaceId == null) ? 0 : nameSpaceId.length();
		int instanceIdLen = (instanceId == null) ? 0 : instanceId.length();
		
		// Each length must fit in the single TLV length byte, so 255 is the largest allowed.
		if (urlLen > 0xFF || uidLen > 0xFF || nameSpaceIdLen > 0xFF || instanceIdLen > 0xFF)
			return 27392;
		
		// TLV data: 9F60 url, 9F61 uid, 9F62 namespace id, 9F63 instance id
		String cmdDataStr = "9F60";
		byte[] tmp = new byte[1];
		// The length byte is the Java char count of the string.
		tmp[0] = (byte)urlLen;
		
		cmdDataStr += Common.base16Encode(tmp);
		cmdDataStr += Common.asciiToHex(url);
		
		cmdDataStr += "9F61";
		tmp[0] = (byte)uidLen;
		cmdDataStr += Common.base16Encode(tmp);
		cmdDataStr += Common.asciiToHex(uid);
		
		cmdDataStr += "9F62";
		tmp[0] = (byte)nameSpaceIdLen;
		cmdDataStr += Common.base16Encode(tmp);
		cmdDataStr += Common.asciiToHex(nameSpaceId);
		
		cmdDataStr += "9F63";
		tmp[0] = (byte)instanceIdLen;
		cmdDataStr += Common.base16Encode(tmp);
		cmdDataStr += Common.asciiToHex(instanceId);
		
		byte[] data = Common.getByteArray(cmdDataStr);
		this.isCommandRunning = true;
        ResDataStruct respData = new ResDataStruct();

        TaskManager.TaskStartRet r;
        int loopNum = 0;
        int cmd = 0x00;
        // rt starts as a non-zero value so that a response of 11 bytes or fewer counts as not yet
        // accepted. cmd and rt keep their values from the previous attempt when the new response
        // is that short.
        int rt = 0x09;
        // A do-while always sends at least once, even when maxLoopNum is 0 or negative. With the
        // default of 1 there is no retry.
        do {
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xC7, (byte) 0x61, data)), 0, respData);
            loopNum++;
            int len = (respData.resData == null) ? 0 : respData.resData.length;
            if (len > 11) {
                cmd = respData.resData[10];
                rt = respData.resData[11];
            }
        } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != (byte) 0xC7));

        this.isCommandRunning = false;
		// The result comes only from the last attempt's r and respData. Earlier failed attempts
		// are not reported.
		ec = returnACK(r, respData);
		return ec;
	}
	
	/**
	 * <p> This command sets the long term private key for the VP2000 device.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #config_setLongTermPrivateKey(byte[], byte[]) config_setLongTermPrivateKey} 
	 * @param encryptedKeyData Encrypted key data to send to the module, 256 bytes.
	 * @param plainDataHash Hash value of the plain data, 32 bytes.
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 27392: parameter is invalid
	 *         <br> 29696: command is running
	 */
	public int config_setLongTermPrivateKey(byte[] encryptedKeyData, byte[] plainDataHash)
	{
		int ec = 0;
		
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		if (!device_isConnected())
			return 1;
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
			return 20;
		
		// Both arrays must have exactly these lengths; shorter or longer ones are rejected before
		// anything is sent.
		if (encryptedKeyData == null || plainDataHash == null || encryptedKeyData.length != 256 || plainDataHash.length != 32)
			return 27392;
		
		this.isCommandRunning = true;

        ResDataStruct respData = new ResDataStruct();

        // The key fills bytes 0 to 255 and the hash fills bytes 256 to 287.
        byte[] data = new byte[288];//256 + 32
        System.arraycopy(encryptedKeyData, 0, data, 0, 256);
        System.arraycopy(plainDataHash, 0, data, 256, 32);

        TaskManager.TaskStartRet r;
        int loopNum = 0;
        int cmd = 0x00;
        int rt = 0x09;
        do {
            // This uses the same retry rule as config_setBLEParameters. The (byte) cast is needed
            // because 0xC7 is negative as a signed byte.
            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xC7, (byte) 0x62, data)), 0, respData);
            loopNum++;
            int len = (respData.resData == null) ? 0 : respData.resData.length;
            if (len > 11) {
                cmd = respData.resData[10];
                rt = respData.resData[11];
            }
        } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != (byte) 0xC7));

        this.isCommandRunning = false;
		ec = returnACK(r, respData);
		return ec;
	}
	
	//--------------- Device Specification Functions --------------//
	
	/**
	 * <p> This command gets the battery voltage of the UniPay device.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #device_getBatteryVoltage(StringBuilder) device_getBatteryVoltage} 
	 * @param batteryInfo battery voltage report to the host, ex(3800, display with "3.800")
	 * @return 0: success
	 *         <br> 1: disconnected
	 *         <br> 3: data not found 
	 *         <br> 9: response error
	 *         <br> 20: unsupported command
	 *         <br> 21: no response data
	 *         <br> 27392: null parameter
	 *         <br> 29696: command is running
	 */
	public int device_getBatteryVoltage(StringBuilder batteryInfo)
	{
		if(batteryInfo == null)
			return 27392;
		
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		if (connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
				&& connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)
			return 20;
		
		if (!device_isConnected())
			return 1;
		
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r = sendCommand_helper("784605", 0, respData);
		
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			// No response data gives 21, and a single 00 byte gives 3, both before the ACK is
			// checked.
			if(respData.resData == null)	
				return 21;
			else if(respData.resData.length == 1 && respData.resData[0] == 0x00)
				return 3;
			else {
				// checkACK returning 1 means the response was acknowledged and is parsed. 0 means
				// the device's error code is returned, and any other value gives 9.
				int check = Common.Response.checkACK(respData.resData);
				if (1 == check) {

					byte[] buff = respData.resData;
					int len = respData.resData.length;
					
					String ver = new String();
					// An ASCII '0' (0x30) at index 4 is skipped. The last three bytes are never
					// copied, and a dot follows the character at index 5. For example, "03800"
					// from index 4 gives "3.800", while "12345" gives "12.345".
					if(buff[4] == 0x30)
					{
						for (int i = 5; i < len - 3; i++) {
							String temp = String.format(Locale.US, "%c", buff[i]);	
							ver += temp;
							if(i == 5)
							{
								ver += ".";
							}
						}
					}
					else
					{
						for (int i = 4; i < len - 3; i++) {
							String temp = String.format(Locale.US, "%c", buff[i]);	
							ver += temp;
							if(i == 5)
							{
								ver += ".";
							}
						}
					}
					
					// The voltage is appended, so any text already in batteryInfo is kept in front
					// of it.
					batteryInfo.append(ver);
										
					return 0;
				}
				else if (0 == check)
					return Common.Response.ErrorCode(respData.resData);
				else
					return 9;
			}
		}
		else
			return returnResult(r);		
	}
	
	/**
	 * <p> This command reboots the device.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #device_rebootDevice() device_rebootDevice} 
	 * @return 0: success 
	 *         <br> 1: disconnected
	 *         <br> 20: unsupported command
	 *         <br> 29696: command is running
	 */
	public int device_rebootDevice()
	{		
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
			return 29696;
		
		if (!device_isConnected())
			return 1;
		
		// Returns 20 unless an ICC device outside the listed types is selected. In TTK mode the
		// check is skipped entirely, so any connected type gets through, including the listed
		// ones.
		if (!(isICCDeviceSelected() && !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
		        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
		        connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)) && !_isTTK)
			return 20;
		
		this.isCommandRunning = true;
		waitForNotification();
				
		String command;
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		// in TTK mode the UniPay I V is rebooted with the GR/SI command 77 05, retried up to maxLoopNum times
		if (_isTTK && (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB))
		{
	        int cmd = 0x00;
	        int rt = 0x09;
	        int loopNum = 0;
	        do {
	            // 0x77 is positive as a signed byte, so no cast is needed in the match below.
	            r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x77, (byte) 0x05, new byte[]{})), 0, respData);
	            loopNum++;
	            int len = (respData.resData == null) ? 0 : respData.resData.length;
	            if (len > 11) {
	                cmd = respData.resData[10];
	                rt = respData.resData[11];
	            }
	            // The pause happens only between attempts, never after the last one or after a
	            // match. An interrupt only cuts the 100 ms short, and the loop keeps going.
	            if (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x77))
	            {
	    			try {
	    				Thread.sleep(100);
	    			} catch (InterruptedException e) {
	    			}
	            }
	        } while (loopNum < maxLoopNum && (rt != 0x00 || cmd != 0x77));
		}
		else
		{
			// Outside TTK UniPay I V, a single 784649 command is sent with no retry.
			command = "784649";
			r = sendCommand_helper(command, 0, respData);
		}

		this.isCommandRunning = false;
		
		return returnACK(r, respData);
	}
		
	/**
	 * <p> This command sends a raw hex command to the device.
	 * <p> The following commands are restricted while the device is in the process of running another command: 
	 * 	<br> {@link #device_sendCommandDirectIO(String, ResDataStruct) device_sendCommandDirectIO} 
	 * @param hexCommand a string of hex value of the command, at most 4096 characters;
	 * 			all space characters are removed before sending
	 * @param respData response data.
	 * 			<li> respData.resData response data byte array 
	 * 			<li> respData.statusCode 
	 * @return 0: success
	 *         <br> 1: disconnected 
	 *         <br> 20: unsupported command
	 *         <br> 27392: null or invalid parameter
	 *         <br> 29696: command is running
	 */
	public int device_sendCommandDirectIO(String hexCommand, ResDataStruct respData)
	{						
		if(respData == null)
			return 27392;
		
		if(this.readyForNextCommand == false || this.readyForCardSwipe == false)
		{
			respData.statusCode = 29696;
			return 29696;
		}
		
		if (!device_isConnected())
		{
			respData.statusCode = 1;
			return 1;
		}

		if (hexCommand == null || hexCommand.length() > 4096)
		{
			respData.statusCode = 27392;
			return 27392;
		}
		
		// This is the same device rule as device_rebootDevice but with no TTK exception.
		if (!(isICCDeviceSelected() && !(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB  || 
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
				connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM)))
		{
			respData.statusCode = 20;
			return 20;
		}
		
		this.isCommandRunning = true;
		waitForNotification();

		// Spaces are removed only after the 4096-character check, so spaces count toward that
		// limit.
		hexCommand = hexCommand.replaceAll(" ", "");
		TaskManager.TaskStartRet r = sendCommand_helper(hexCommand, 0, respData);
		
		this.isCommandRunning = false;
		
		int ec = returnACK(r, respData);
		respData.statusCode = ec;
		return ec;
	}
	
	/**
	 * <p> This command sends a data command to the device with a timeout of 0.
	 * @param cmd Command as a hex string.
	 * @param calcLRC Whether include the calculated LRC of the command and data.
	 * @param data Data as a hex string.
	 * @param respData response data.
	 * @return the result of {@link #device_sendDataCommand(String, boolean, String, ResDataStruct, int) device_sendDataCommand}
	 */
	public int device_sendDataCommand(String cmd, boolean calcLRC, String data, ResDataStruct respData)
	{	
		// This overload always passes a timeout of 0.
		return device_sendDataCommand(cmd, calcLRC, data, respData, 0);
	}
}
