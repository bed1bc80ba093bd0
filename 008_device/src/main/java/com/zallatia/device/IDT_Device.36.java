package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * Reader commands are sent as hex strings through sendCommand_helper. Each command checks
 * readiness, device type and connection, then sends up to maxLoopNum times and maps the outcome to
 * an int return code.
 */
public class IDT_Device
{
	
	public static boolean readyForCardSwipe = true;
	/**
	 * Shared by all instances. The entry commands clear it and a successful cancel sets it.
	 */
	private static boolean cancelPINEntry = false;
	/**
	 * Static, so all instances share one connected-device type. While it holds this default, every
	 * command in this class returns 20.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * Number of sends allowed per command. At 1, each command is sent once with no retry.
	 */
	public static int maxLoopNum = 1;
	private boolean readyForNextCommand = true;
	/**
	 * Public and static, so one busy flag is shared by all instances. Each method sets it before
	 * sending; where it is cleared differs per method.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * <p>
	 * <b>pin_cancelPINEntry</b>
	 * </p>
	 * <p>
	 * The pin_cancelPINEntry command is used to cancel the current PIN entry
	 * request.
	 * </p>
	 * 
	 * @return Return code of the command, can be -
	 * 
	 *         <ul class="listcss">
	 *         <li><b>1</b> - Device not connected.</li>
	 *         <li><b>3</b> - Device timed out.</li>
	 *         <li><b>20</b> - Command not supported by the connected device.</li>
	 *         <li><b>21</b> - No response data.</li>
	 *         <li><b>29696</b> - Device not ready for a new command.</li>
	 *         </ul>
	 *         Otherwise the code derived from the device's response.
	 * 
	 *         <p>
	 *         <b>See Also:</b> <a
	 *         href="#pin_displayMessageGetEncryptedPIN(byte, byte[], byte, byte, byte[], ResDataStruct)"
	 *         > pin_displayMessageGetEncryptedPIN </a> <br/>
	 *         <a href=
	 *         "#pin_displayMessageGetNumericKey(byte, byte, byte, byte[], byte[], ResDataStruct)"
	 *         > pin_displayMessageGetNumericKey </a> <br/>
	 *         <a href=
	 *         "#pin_displayMessageGetAmount(byte, byte, byte, byte[], byte[], ResDataStruct)"
	 *         > pin_displayMessageGetAmount </a>
	 *         </p>
	 */
	public int pin_cancelPINEntry()
	{
		// Every command here is refused with 29696 unless both readiness flags are set.
		// readyForCardSwipe is public and static, so any instance can change it.
		if (readyForNextCommand && readyForCardSwipe)
		{

			// PIN commands run only on a NEO2 over USB or Bluetooth. Any other device type gets 20
			// before the connection is checked.
			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				if (device_isConnected() == false)
				{
					return 1;
				}

				// respData is local here, so its statusCode never reaches the caller. Only the
				// return value reports the result.
				ResDataStruct respData = new ResDataStruct();
				int rt = 9;
				int cmd = 0;

				isCommandRunning = true;

				waitForNotification();

				String strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x62,(byte) 0, new byte[]{}));
				int loopNum = 0;
				TaskManager.TaskStartRet r;
				// Resend until the reader reports success for this command or the retry limit is reached
				while (true){
					r = sendCommand_helper(strCmd, 0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS){
						if (respData.resData == null){
							respData.statusCode = 21;
							this.isCommandRunning = false;
							return 21;
						}
						// A single zero byte is reported as a time-out
						if ( respData.resData.length == 1 &&  respData.resData[0] == (byte) 0x00)
						{
							respData.statusCode = 3;
							this.isCommandRunning = false;
							return 3;
						}

						int len = respData.resData.length;
						rt = 9;
						// The command and status bytes sit at offsets 10 and 11, so the reply
						// needs at least 12 bytes. A shorter reply keeps rt at 9 and counts as not
						// accepted. Example: a 12-byte reply with byte 10 = 0x62 and byte 11 =
						// 0x00 gives cmd 0x62 and rt 0, which ends the loop.
						if (len > 8 + 3)
						{
							rt = (int) respData.resData[11];
							cmd = (int) respData.resData[10];

							// Any non-zero status is folded into 9, so rt is only ever 0 or 9
							// after a long enough reply.
							if (rt != 0)
								rt = 9;
						}
					}
					// The count is tested before the success check. With maxLoopNum at its default
					// of 1, or any value below 1, the command is sent exactly once. rt and cmd
					// only change when the send starts with SUCCESS, so a failed resend keeps the
					// values from the attempt before it.
					if (loopNum >= maxLoopNum) 
						break;
					else if (rt == 0 && cmd == 0x62)
						break;
					else
						try {
							// Waits 100 ms before resending. An interrupt only shortens the wait,
							// and the loop goes on.
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
				}

				int returnCode = returnACK(r, respData);
						
				// Only a return code of 0 marks the entry as cancelled.
				if (returnCode == 0x00)
					cancelPINEntry = true;

				convertIDG(respData, 0);
				this.isCommandRunning = false;

				respData.statusCode = returnCode;
				return returnCode;
			}
			else
			{
				return 20;
			}
		}
		return 29696;
	}
	/**
	 * <p>
	 * <b>pin_displayMessageGetEncryptedPIN</b>
	 * </p>
	 * <p>
	 * The pin_displayMessageGetEncryptedPIN command is used to enter a numeric
	 * PIN entry and a display message, and return the result as a key encrypted
	 * value. When the device accepts the command, the PIN data is read on a
	 * background thread. Call pin_cancelPINEntry to cancel it.
	 * </p>
	 * 
	 * @param PANKeyType
	 *            Encryption type
	 * 
	 * @param PAN
	 *            PAN value
	 * 
	 * @param PINMaxLen
	 *            maximum PIN length
	 * @param PINMinLen
	 *            minimum PIN length
	 * 
	 * @param LCDMsg
	 *            message to be displayed on LCD
	 * 
	 * @param respData
	 *            parsed response data from Bluetooth/USB. Please check the
	 *            .statusCode value along with the return value of the command
	 *            for further error handling and corrections.
	 * 
	 * @return Return code of the command, can be -
	 * 
	 *         <ul class="listcss">
	 *         <li><b>1</b> - Device not connected.</li>
	 *         <li><b>3</b> - Device timed out.</li>
	 *         <li><b>20</b> - Command not supported by the connected device.</li>
	 *         <li><b>21</b> - No response data.</li>
	 *         <li><b>27392</b> - respData is null.</li>
	 *         <li><b>29696</b> - Device not ready for a new command.</li>
	 *         </ul>
	 *         Otherwise the code derived from the device's response.
	 */
	public int pin_displayMessageGetEncryptedPIN(byte PANKeyType, byte[] PAN, byte PINMaxLen, byte PINMinLen,
			byte LCDMsg[], ResDataStruct respData )
	{
		// respData is checked before anything else, so a null respData returns 27392 even when the
		// device is busy or not supported.
		if (respData == null) return 27392; 

		if (readyForNextCommand && readyForCardSwipe)
		{
			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				if (device_isConnected() == false)
				{
					return 1;
				}
				int rt = 9;
				int cmd = 0;
				// Frame layout: key type, PAN length, PAN, max length, min length, message length,
				// message. That is five fixed bytes plus both arrays, and a null array counts as
				// empty. Example: a 16-byte PAN and a 10-byte message give 31 bytes, with
				// PINMaxLen at index 18, the message length at 20 and the message from index 21.
				byte[] data = new byte[5+(PAN == null? 0 : PAN.length)+(LCDMsg == null? 0:LCDMsg.length)];
							
				data[0] = PANKeyType;
				// The length goes out as a single byte, so an array longer than 255 sends only the
				// low 8 bits of its length.
				data[1] = (byte) (PAN == null? 0:PAN.length);
				int index = 2;
				if (PAN!=null && PAN.length > 0 ){
					System.arraycopy(PAN, 0, data, index, PAN.length);
					index += PAN.length;
				}

				data[index] = PINMaxLen;
				index += 1;
				
				data[index] = PINMinLen;
				index += 1;
				
				// Same single-byte length as for the PAN.
				data[index] = (byte) (LCDMsg==null?0:LCDMsg.length);
				index += 1;
				if (LCDMsg!=null && LCDMsg.length > 0 ){
					System.arraycopy(LCDMsg, 0, data, index, LCDMsg.length);
					index += LCDMsg.length;
				}

				// Cleared before a new entry request goes out. Only a pin_cancelPINEntry that
				// returns 0 sets it again.
				cancelPINEntry = false;
				
				isCommandRunning = true;

				TaskManager.TaskStartRet r;
				String strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x62,(byte) 1,data));
				int loopNum = 0;
				
				while(true){
					r = sendCommand_helper(strCmd, 0, respData );
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS){
						if (respData.resData == null) {
							respData.statusCode = 21;
							isCommandRunning = false;
							return 21;
						}
						if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00)
						{
							respData.statusCode = 3;
							isCommandRunning = false;
							return 3;
						}
						
						int len = respData.resData.length;
						rt = 9;
						if (len > 8+3)
						{
							// A non-zero status is kept here as read, and status bytes of 0x80 and
							// above come out negative. Only rt == 0 is tested below.
							rt = (int) respData.resData[11];
							cmd = (int) respData.resData[10];
						}

					}
					if (loopNum >= maxLoopNum) 
						break;
					if (rt == 0 && cmd == 0x62) 
						break;
					else
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
				}
				
				// On this early return the method leaves isCommandRunning as it is.
				if (checkSecondResponse(r, respData))
					return respData.statusCode;
				// When the device accepts the entry, isCommandRunning stays set and the PIN data
				// is read on a new thread. On any other status the flag is cleared here. The
				// thread starts before returnACK and convertIDG have finished with respData.
				if (rt == 0){
					new Thread(new Runnable()
					{
						@Override
						public void run() {
							readPINData(0);
						}
					}).start();
				}
				else
				isCommandRunning = false;
				
				int returnCode = returnACK(r, respData);
				
				convertIDG(respData,0);
				
				respData.statusCode = returnCode;
				return returnCode;
			}
			else
			{
				return 20;
			}
		}
		return 29696;
	}
	/**
	 * <p>
	 * <b>pin_getFunctionKey</b>
	 * </p>
	 * <p>
	 * The pin_getFunctionKey command requests a function key entry. When the
	 * device accepts the command, the key data is read on a background thread.
	 * Call pin_cancelPINEntry to cancel it.
	 * </p>
	 * 
	 * @param respData
	 *            parsed response data from Bluetooth/USB. Please check the
	 *            .statusCode value along with the return value of the command
	 *            for further error handling and corrections.
	 * 
	 * @return Return code of the command, can be -
	 * 
	 *         <ul class="listcss">
	 *         <li><b>1</b> - Device not connected.</li>
	 *         <li><b>3</b> - Device timed out.</li>
	 *         <li><b>20</b> - Command not supported by the connected device.</li>
	 *         <li><b>21</b> - No response data.</li>
	 *         <li><b>27392</b> - respData is null.</li>
	 *         <li><b>29696</b> - Device not ready for a new command.</li>
	 *         </ul>
	 *         Otherwise the code derived from the device's response.
	 * 
	 *         <p>
	 *         <b>See Also:</b> <a
	 *         href="#pin_displayMessageGetEncryptedPIN(byte, byte[], byte, byte, byte[], ResDataStruct)"
	 *         > pin_displayMessageGetEncryptedPIN </a> <br/>
	 *         <a href=
	 *         "#pin_displayMessageGetNumericKey(byte, byte, byte, byte[], byte[], ResDataStruct)"
	 *         > pin_displayMessageGetNumericKey </a> <br/>
	 *         <a href=
	 *         "#pin_displayMessageGetAmount(byte, byte, byte, byte[], byte[], ResDataStruct)"
	 *         > pin_displayMessageGetAmount </a>
	 *         </p>
	 */
	public int pin_getFunctionKey(ResDataStruct respData )
	{
		if (respData == null) return 27392; 
		
		if (readyForNextCommand && readyForCardSwipe)
		{

			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				if (device_isConnected() == false)
				{
					return 1;
				}
				
				int rt = 9;
				int cmd = 0;
							
				isCommandRunning = true;
				
				cancelPINEntry = false;
				
				TaskManager.TaskStartRet r;

				String strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x62,(byte) 2,new byte[]{}));
				int loopNum = 0;

				while(true){
					r = sendCommand_helper(strCmd, 0, respData );
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS){
						if (respData.resData == null) {
							respData.statusCode = 21;
							isCommandRunning = false;
							return 21;
						}
						if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00)
						{
							respData.statusCode = 3;
							isCommandRunning = false;
							return 3;
						}
						
						int len = respData.resData.length;
						rt = 9;
						if (len > 8+3)
						{
							// A non-zero status is kept here as read. Only rt == 0 is tested
							// below.
							rt = (int) respData.resData[11];
							cmd = (int) respData.resData[10];
							
						}
					}
					if (loopNum >= maxLoopNum) break;
					if (rt == 0 && cmd == 0x62) break;
					try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// Do nothing
						}
				}
				// On this early return the method leaves isCommandRunning as it is.
				if (checkSecondResponse(r, respData))
					return respData.statusCode;
				
				if (rt == 0){
					new Thread(new Runnable()
					{
						@Override
						public void run() {
							readPINData(0);
						}
					}).start();
				}
				else
				isCommandRunning = false;
				
				int returnCode = returnACK(r, respData);
				
				convertIDG(respData, 0);
				
				respData.statusCode = returnCode;
				return returnCode;
			}
			else
			{
				return 20;
			}
		}
		return 29696;
	}
	/**
	 * <p>
	 * <b>pin_displayMessageGetNumericKey</b>
	 * </p>
	 * <p>
	 * The pin_displayMessageGetNumericKey command is used to enter a numeric
	 * key entry with a display message. When the device accepts the command,
	 * the key data is read on a background thread. Call pin_cancelPINEntry to
	 * cancel it.
	 * </p>
	 * 
	 * @param DisplayFlag
	 *            flag to control the message to be displayed
	 * 
	 * @param KeyMaxLen
	 *            maximum length of key entry
	 * 
	 * @param KeyMinLen
	 *            minimum length of key entry
	 * 
	 * @param TextDisplayMsg
	 *            text message to be displayed
	 * 
	 * @param DisplayMsgSig
	 *            display message signature
	 * 
	 * @param respData
	 *            parsed response data from Bluetooth/USB. Please check the
	 *            .statusCode value along with the return value of the command
	 *            for further error handling and corrections.
	 * 
	 * @return Return code of the command, can be -
	 * 
	 *         <ul class="listcss">
	 *         <li><b>1</b> - Device not connected.</li>
	 *         <li><b>3</b> - Device timed out.</li>
	 *         <li><b>20</b> - Command not supported by the connected device.</li>
	 *         <li><b>21</b> - No response data.</li>
	 *         <li><b>27392</b> - respData is null.</li>
	 *         <li><b>29696</b> - Device not ready for a new command.</li>
	 *         </ul>
	 *         Otherwise the code derived from the device's response.
	 * 
	 *         <p>
	 *         <b>See Also:</b> <a
	 *         href="#pin_displayMessageGetEncryptedPIN(byte, byte[], byte, byte, byte[], ResDataStruct)"
	 *         > pin_displayMessageGetEncryptedPIN </a> <br/>
	 *         <a href=
	 *         "#pin_displayMessageGetAmount(byte, byte, byte, byte[], byte[], ResDataStruct)"
	 *         > pin_displayMessageGetAmount </a>
	 *         </p>
	 */
	public int pin_displayMessageGetNumericKey(byte DisplayFlag, byte KeyMaxLen, byte KeyMinLen, byte TextDisplayMsg[],
			byte DisplayMsgSig[], ResDataStruct respData)
	{
		
		if (respData == null) return 27392; 

		if (readyForNextCommand && readyForCardSwipe)
		{

			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				if (device_isConnected() == false)
				{
					return 1;
				}
				
				int rt = 9;
				int cmd = 0;
				
				// Three fixed bytes, then the text and the signature back to back, with no length
				// or separator between them. Example: a 5-byte text and a 4-byte signature give 12
				// bytes, with the signature starting at index 8.
				byte data[] = new byte[3+(TextDisplayMsg==null?0:TextDisplayMsg.length)+(DisplayMsgSig==null?0:DisplayMsgSig.length)];
				data[0] = DisplayFlag;
				data[1] = KeyMaxLen;
				data[2] = KeyMinLen;
				int index = 3;
				if (TextDisplayMsg!=null && TextDisplayMsg.length > 0 ){
					System.arraycopy(TextDisplayMsg, 0, data, index, TextDisplayMsg.length);
					index += TextDisplayMsg.length;
				}
				if (DisplayMsgSig!=null && DisplayMsgSig.length > 0 ){
					System.arraycopy(DisplayMsgSig, 0, data, index, DisplayMsgSig.length);
					index += DisplayMsgSig.length;
				}
				
				isCommandRunning = true;
				
				cancelPINEntry = false;


				TaskManager.TaskStartRet r;
				String strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x62,(byte) 3, data));
				int loopNum = 0;
				while(true){
					r = sendCommand_helper(strCmd, 0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS){
						if (respData.resData == null) {
							respData.statusCode = 21;
							isCommandRunning = false;
							return 21;
						}
						
						if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00)
						{
							respData.statusCode = 3;
							isCommandRunning = false;
							return 3;
						}
						
						int len = respData.resData.length;
						rt = 9;
						if (len > 8+3)
						{
							rt = (int) respData.resData[11];
							cmd = (int) respData.resData[10];
							if (rt != 0)
								rt = 9;
						}
					}
					if (loopNum >= maxLoopNum) break;
					if (rt == 0 && cmd == 0x62) break;
					else
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// Do nothing
						}
				}
				if (checkSecondResponse(r, respData))
					return respData.statusCode;
				if (rt == 0){
					new Thread(new Runnable()
					{
						@Override
						public void run() {
							readPINData(0);
						}
					}).start();
				}
				else
				isCommandRunning = false;
				
				int returnCode = returnACK(r, respData);
				
				convertIDG(respData, 0);
				
				respData.statusCode = returnCode;
				return returnCode;
			}
			else
			{
				return 20;
			}
		}
		return 29696;
	}

	public int pin_displayMessageGetAmount(byte DisplayFlag, byte KeyMaxLen, byte KeyMinLen, byte TextDisplayMsg[],
			byte DisplayMsgSig[], ResDataStruct respData)
	{
		if (respData == null) return 27392; 
		
		if (readyForNextCommand && readyForCardSwipe)
		{

			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
			{
				if (device_isConnected() == false)
				{
					return 1;
				}
				
				int rt = 9;
				int cmd = 0;
				
				// Same layout as pin_displayMessageGetNumericKey; only the P2 value sent (4
				// instead of 3) differs.
				byte data[] = new byte[3+(TextDisplayMsg==null?0:TextDisplayMsg.length)+(DisplayMsgSig==null?0:DisplayMsgSig.length)];
				data[0] = DisplayFlag;
				data[1] = KeyMaxLen;
				data[2] = KeyMinLen;
				int index = 3;
				if (TextDisplayMsg!=null && TextDisplayMsg.length > 0 ){
					System.arraycopy(TextDisplayMsg, 0, data, index, TextDisplayMsg.length);
					index += TextDisplayMsg.length;
				}
				if (DisplayMsgSig!=null && DisplayMsgSig.length > 0 ){
					System.arraycopy(DisplayMsgSig, 0, data, index, DisplayMsgSig.length);
					index += DisplayMsgSig.length;
				}
				
				isCommandRunning = true;
				
				cancelPINEntry = false;

				TaskManager.TaskStartRet r;
				
				String strCmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x62,(byte) 4, data));
				int loopNum = 0;
				while(true){
					r = sendCommand_helper(strCmd, 0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS){
						if (respData.resData == null) {
							respData.statusCode = 21;
							isCommandRunning = false;
							return 21;
						}
						
						if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00)
						{
							respData.statusCode = 3;
							isCommandRunning = false;
							return 3;
						}
						
						int len = respData.resData.length;
						rt = 9;
						if (len > 8+3)
						{
							rt = (int) respData.resData[11];
							cmd = (int) respData.resData[10];
							if (rt != 0)
								rt = 9;
						}
					}
					if (loopNum >= maxLoopNum) break;
					if (rt == 0 && cmd == 0x62) break;
					else
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// Do nothing
						}
				}

				// No second-response check runs before this step, unlike the other entry commands.
				if (rt == 0){
					new Thread(new Runnable()
					{
						@Override
						public void run() {
							readPINData(0);
						}
					}).start();
				}
				else
					isCommandRunning = false;
				
				int returnCode = returnACK(r, respData);
				
				convertIDG(respData, 0);

				respData.statusCode = returnCode;
				return returnCode;
			}
			else
			{
				return 20;
			}
		}
		return 29696;
	}
	
	/**
	 * <p>
	 * <b>lcd_resetInitialState</b>
	 * </p>
	 * <p>
	 * The lcd_resetInitialState command is used to set the LCD display to its
	 * initial state. Only supported on the VP8800.
	 * </p>
	 * 
	 * @return Return code of the command, can be -
	 * 
	 *         <ul class="listcss">
	 *         <li><b>1</b> - Device not connected.</li>
	 *         <li><b>3</b> - Device timed out.</li>
	 *         <li><b>20</b> - Command not supported by the connected device.</li>
	 *         <li><b>21</b> - No response data.</li>
	 *         <li><b>29696</b> - Device not ready for a new command.</li>
	 *         </ul>
	 *         Otherwise the code derived from the device's response.
	 */
	public int lcd_resetInitialState() {
		if (readyForNextCommand && IDT_Device.readyForCardSwipe) {
			// Display commands run only on the VP8800. Any other device type gets 20 before the
			// connection is checked.
			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if (device_isConnected() == false)
					return 1;

				int cmd = 0;
				int rt = 9;

				isCommandRunning = true;
				waitForNotification();

				// Create a new response data object to hold the rx'ed data from
				// the device
				ResDataStruct respData = new ResDataStruct();

				// Resend until the reader reports success for this command or
				// the retry limit is reached
				int loopNum = 0;
				TaskManager.TaskStartRet r;
				while (true) {
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, (byte) 1,
							new byte[0])), 0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							// No data was received
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else {
							// Some data was received
							if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00) {
								// A single zero byte is reported as a time-out
								isCommandRunning = false;
								respData.statusCode = 3;
								return 3;
							} else {
								// Determine the value of rt and cmd
								int len = respData.resData.length;
								rt = 9;
								if (len > 11) {
									rt = respData.resData[11];
									cmd = respData.resData[10];
									if (rt != 0)
										rt = 9;
								}
							}
						}
					}

					// These display commands resend at once, with no pause between attempts.
					if (loopNum >= maxLoopNum) {
						break;
					} else if (rt == 0 && cmd == (byte) 0x83) {
						break;
					}
				}

				// Return the appropriate Return Code value
				int returnCode = returnACK(r, respData);

				convertIDG(respData, 0);

				// Update busy status
				isCommandRunning = false;

				// Set the statusCode field in the respData object to the value
				// of returnCode
				respData.statusCode = returnCode;

				// Return the returnCode
				return returnCode;
			} else
				return 20;
		}
		return 29696;
	}
	/**
	 * <p>
	 * <b>lcd_customDisplayMode</b>
	 * </p>
	 * <p>
	 * Called to enable or disable the custom display mode of the VP8800.
	 * </p>
	 * 
	 * @param enable
	 *            true to enable custom display mode, false to disable it
	 * 
	 * @return Return code of the command, can be -
	 * 
	 *         <ul class="listcss">
	 *         <li><b>1</b> - Device not connected.</li>
	 *         <li><b>3</b> - Device timed out.</li>
	 *         <li><b>20</b> - Command not supported by the connected device.</li>
	 *         <li><b>21</b> - No response data.</li>
	 *         <li><b>29696</b> - Device not ready for a new command.</li>
	 *         </ul>
	 *         Otherwise the code derived from the device's response.
	 */
	public int lcd_customDisplayMode(boolean enable) {
		if (readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if (device_isConnected() == false)
					return 1;

				int cmd = 0;
				int rt = 9;

				isCommandRunning = true;

				waitForNotification();

				// P2 is 0x08 to enable and 0x09 to disable custom display mode
				byte mode;
				if (enable){
					mode = 8;
				}
				else{
					mode = 9;
				}

				// Create a new response data object to hold the rx'ed data from
				// the device
				ResDataStruct respData = new ResDataStruct();

				// Resend until the reader reports success for this command or
				// the retry limit is reached
				int loopNum = 0;
				TaskManager.TaskStartRet r;
				while (true) {
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83, mode,
							new byte[0])), 0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							// No data was received
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else {
							// Some data was received
							if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00) {
								// A single zero byte is reported as a time-out
								isCommandRunning = false;
								respData.statusCode = 3;
								return 3;
							} else {
								// Determine the value of rt and cmd
								int len = respData.resData.length;
								rt = 9;
								if (len > 11) {
									rt = respData.resData[11];
									cmd = respData.resData[10];
									if (rt != 0)
										rt = 9;
								}
							}
						}
					}

					if (loopNum >= maxLoopNum) {
						break;
					} else if (rt == 0 && cmd == (byte) 0x83) {
						break;
					}
				}

				// Return the appropriate Return Code value
				int returnCode = returnACK(r, respData);

				convertIDG(respData, 0);

				// Update busy status
				isCommandRunning = false;

				// Set the statusCode field in the respData object to the value
				// of returnCode
				respData.statusCode = returnCode;

				// Return the returnCode
				return returnCode;
			} else
				return 20;
		}
		return 29696;
	}
	/**
	 * <p>
	 * <b>lcd_setForeBackColor</b>
	 * </p>
	 * <p>
	 * Called to set the Fore and Back color of the VP8800 display.
	 * </p>
	 * 
	 * @param foreRGB
	 *            Fore color values (3 bytes)
	 * 
	 * @param backRGB
	 *            Back color values (3 bytes)
	 * 
	 * @return Return code of the command, can be - 
	 *        <ul class="listcss">
	 *         <li><b> &nbsp;&nbsp; 1</b> - Device not connected.</li> 
	 *         <li><b> &nbsp;&nbsp; 3</b> - Device timed out.</li> 
	 *         <li><b> &nbsp;&nbsp; 20</b> - Command not supported by the connected device.</li> 
	 *         <li><b> &nbsp;&nbsp; 21</b> - No response data.</li> 
	 *         <li><b> &nbsp;&nbsp; 27392</b> - A color array is null or not 3 bytes long.</li> 
	 *         <li><b> &nbsp;&nbsp; 29696</b> - Device not ready for a new command.</li> 
	 *         </ul>
	 *         Otherwise the code derived from the device's response.
	 */
	public int lcd_setForeBackColor(byte[] foreRGB, byte[] backRGB) {
		if (readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if (device_isConnected() == false)
					return 1;

				// Check foreRGB[] and backRGB[] are not null and have the
				// correct length
				if (foreRGB == null || foreRGB.length != 3 || backRGB == null || backRGB.length != 3) {
					return 27392;
				}

				int cmd = 0;
				int rt = 9;

				isCommandRunning = true;

				waitForNotification();

				// Each color goes out as a 0x00 byte followed by its three RGB bytes. Example: a
				// red foreground {0xFF,0,0} on a black background gives 00 FF 00 00 00 00 00 00.
				byte[] data = { 0x00, foreRGB[0], foreRGB[1], foreRGB[2], 0x00, backRGB[0], backRGB[1], backRGB[2] };

				int loopNum = 0;
				ResDataStruct respData = new ResDataStruct();
				TaskManager.TaskStartRet r;
				while (true) {
					r = sendCommand_helper(Common.getHexStringFromBytes(Common.grsiP2Command(
							(byte) 0x83, (byte) 10, data)), 0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}

						// A single zero byte is reported as a time-out
						if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00) {
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}

						int len = respData.resData.length;
						rt = 9;
						if (len > 8 + 3) {

							rt = (int) respData.resData[11];
							cmd = (int) respData.resData[10];
							if (rt != 0)
								rt = 9;

						}
					}
					if (loopNum >= maxLoopNum)
						break;
					// Cast needed: a reply byte of 0x83 reads as -125, not 131.
					if (rt == 0 && cmd == (byte) 0x83)
						break;
				}

				int returnCode = returnACK(r, respData);

				convertIDG(respData, 0);
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
			} else
				return 20;
		}
		return 29696;
	}

	/**
	 * <p>
	 * <b>lcd_clearDisplay</b>
	 * </p>
	 * <p>
	 * Called to clear the VP8800 display.
	 * </p>
	 * 
	 * @return Return code of the command, can be -
	 * 
	 *         <ul class="listcss">
	 *         <li><b> &nbsp;&nbsp; 1</b> - Device not connected.</li>
	 *         <li><b> &nbsp;&nbsp; 3</b> - Device timed out.</li>
	 *         <li><b> &nbsp;&nbsp; 20</b> - Command not supported by the connected device.</li>
	 *         <li><b> &nbsp;&nbsp; 21</b> - No response data.</li>
	 *         <li><b> &nbsp;&nbsp; 29696</b> - Device not ready for a new command.</li>
	 *         </ul>
	 *         Otherwise the code derived from the device's response.
	 */
	public int lcd_clearDisplay() {
		if (readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if (device_isConnected() == false)
					return 1;

				int cmd = 0;
				int rt = 9;
				byte[] data = {};

				isCommandRunning = true;

				waitForNotification();

				int loopNum = 0;
				ResDataStruct respData = new ResDataStruct();
				TaskManager.TaskStartRet r;
				while (true) {
					r = sendCommand_helper(
							Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x83,
									(byte) 13, data)),
							0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							// No data received
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else {
							// Some data was received
							if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00) {
								// A single zero byte is reported as a time-out
								isCommandRunning = false;
								respData.statusCode = 3;
								return 3;
							} else {
								// Set the value of rt and cmd
								int len = respData.resData.length;
								rt = 9;
								if (len > 8 + 3) {

									rt = (int) respData.resData[11];
									cmd = (int) respData.resData[10];
									if (rt != 0)
										rt = 9;

								}
							}
						}
					}

					// Check loop count and if not at the maximum, check if
					// the status of the command is ready.
					if (loopNum >= maxLoopNum)
						break;

					// Cast needed: a reply byte of 0x83 reads as -125, not 131.
					if (rt == 0 && cmd == (byte) 0x83)
						break;
				}

				int returnCode = returnACK(r, respData);

				convertIDG(respData, 0);

				isCommandRunning = false;

				respData.statusCode = returnCode;
				return returnCode;
			} else
				return 20;
		}
		return 29696;
	}

	/**
	 * <p>
	 * <b>lcd_captureSignature</b>
	 * </p>
	 * <p>
	 * Called to start signature capture on the VP8800 display.
	 * </p>
	 * 
	 * @param timeout
	 *            time limit sent to the device for the signature capture
	 * 
	 * @return Return code of the command, can be -
	 * 
	 *         <ul class="listcss">
	 *         <li><b> &nbsp;&nbsp; 1</b> - Device not connected.</li>
	 *         <li><b> &nbsp;&nbsp; 3</b> - Device timed out.</li>
	 *         <li><b> &nbsp;&nbsp; 20</b> - Command not supported by the connected device.</li>
	 *         <li><b> &nbsp;&nbsp; 21</b> - No response data.</li>
	 *         <li><b> &nbsp;&nbsp; 29696</b> - Device not ready for a new command.</li>
	 *         </ul>
	 *         Otherwise the code derived from the device's response.
	 */
	public int lcd_captureSignature(int timeout) {
		if (readyForNextCommand && IDT_Device.readyForCardSwipe) {
			if (IDT_Device.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) {
				if (device_isConnected() == false)
					return 1;

				int cmd = 0;
				int rt = 9;

				isCommandRunning = true;

				waitForNotification();

				byte data[] = new byte[2];
				// Only the low 8 bits of timeout are sent, so 300 goes out as 44.
				data[0] = (byte) timeout;
				data[1] = 0x02;

				int loopNum = 0;
				ResDataStruct respData = new ResDataStruct();
				TaskManager.TaskStartRet r;
				while (true) {
					r = sendCommand_helper(
							Common.getHexStringFromBytes(
									Common.grsiP2Command((byte) 0x83, (byte) 2, data)),
							0, respData);
					loopNum++;
					if (r == TaskManager.TaskStartRet.SUCCESS) {
						if (respData.resData == null) {
							// No data received
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						} else {
							// Data was received
							if (respData.resData.length == 1 && respData.resData[0] == (byte) 0x00) {
								// A single zero byte is reported as a time-out
								isCommandRunning = false;
								respData.statusCode = 3;
								return 3;
							} else {
								// Set the value of rt and cmd
								int len = respData.resData.length;
								rt = 9;
								if (len > 8 + 3) {

									rt = (int) respData.resData[11];
									cmd = (int) respData.resData[10];
									if (rt != 0)
										rt = 9;

								}
							}
						}
					}

					// Check loop count and if not at the maximum, check if
					// the status of the command is ready.
					if (loopNum >= maxLoopNum)
						break;

					// Cast needed: a reply byte of 0x83 reads as -125, not 131.
					if (rt == 0
							&& cmd == (byte) 0x83)
						break;
				}

				int returnCode = returnACK(r, respData);

				convertIDG(respData, 0);

				// Update busy status
				isCommandRunning = false;

				// Update status code field in the respData object
				respData.statusCode = returnCode;

				// Return the return code
				return returnCode;
			} else
				return 20;
		}
		return 29696;
	}
}
