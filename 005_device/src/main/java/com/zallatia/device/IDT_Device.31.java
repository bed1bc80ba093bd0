/*
 * Sends configuration commands to a card reader and reports each outcome as an int code. Each
 * command method follows the same core order: reject an unsupported reader type (20) or a missing
 * connection (1), set the shared isCommandRunning flag, call waitForNotification, send a hex
 * command string through sendCommand_helper into a fresh ResDataStruct, clear the flag, and let
 * returnACK turn the start result and response into the return value. Most methods accept only the
 * BTMAG reader, while msr_defaultAllSetting also serves UniPay and SecureMag types and the
 * single-setting pair serves only UniPay. Commands that carry caller text get a checksum from
 * Common.getSUM_And_LRC placed after "03".
 */
package com.zallatia.device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.List;

/*
 * This class take care the main functions. 
 * 
 */

public class IDT_Device {

	/**
	 * Instance flag read only by the single-setting methods, which return 29696 when it is false.
	 */
	private boolean readyForNextCommand = true; 
	/**
	 * Static, so one value is shared by all instances: true from just before waitForNotification
	 * until a method has its command result.
	 */
	public static boolean isCommandRunning = false;
	/**
	 * Second readiness gate, read only by the single-setting methods alongside
	 * readyForNextCommand.
	 */
	public static boolean readyForCardSwipe = true;
	
	/**
	 * Reader type that every method gates on; it starts as DEVICE_UNIMAG and, being static, is one
	 * value for all instances.
	 */
	private static DEVICE_TYPE connectedDevice = DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * Maps method 1 to 5 to one fixed command each; any other number sends the same command as 1.
	 * Both gating codes are returned before the running flag is touched.
	 */
	public int msr_setDecodingMethod(int method){
		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		// Set before the wait, so the flag covers both the wait and the send; it is cleared only
		// after sendCommand_helper returns.
		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;
		switch(method){
		case 1: r = sendCommand_helper("02531D0131037F",0,respData); break;
		case 2: r = sendCommand_helper("02531D0133037D",0,respData); break;
		case 3: r = sendCommand_helper("02531D0132037C",0,respData); break;
		case 4: r = sendCommand_helper("02531D0130037E",0,respData); break;
		case 5: r = sendCommand_helper("02531D0134037A",0,respData); break;
		default: r = sendCommand_helper("02531D0131037F",0,respData);break;
		}

		// Cleared before returnACK runs, so the flag does not cover the response check.
		isCommandRunning = false;
		return returnACK(r,respData);
	}

	/**
	 * Picks one of two fixed commands by isFixed, with the same gating and flag order as
	 * msr_setDecodingMethod.
	 */
	public int msr_setKeyManagement(boolean isFixed){

		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;
		if(isFixed){
			r = sendCommand_helper("0253580130033B",0,respData);		
		}else{
			r = sendCommand_helper("0253580131033A",0,respData);
		}

		isCommandRunning = false;
		return returnACK(r,respData);
	}

	/**
	 * Tracks 1 to 10 each map to a fixed command; any other value, including 0 and negatives,
	 * sends the track 1 command.
	 */
	public int msr_selectMagneticTrack(int track) {

		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;

		switch(track){
		case 1: r = sendCommand_helper("02531301300370",0,respData);break;
		case 2: r = sendCommand_helper("02531301310371",0,respData);break;
		case 3: r = sendCommand_helper("02531301320372",0,respData);break;
		case 4: r = sendCommand_helper("02531301330373",0,respData);break;
		case 5: r = sendCommand_helper("02531301340374",0,respData);break;
		case 6: r = sendCommand_helper("02531301350375",0,respData);break;
		case 7: r = sendCommand_helper("02531301360376",0,respData);break;
		case 8: r = sendCommand_helper("02531301370377",0,respData);break;
		case 9: r = sendCommand_helper("02531301380378",0,respData);break;
		case 10: r = sendCommand_helper("02531301390379",0,respData);break;
		default: r = sendCommand_helper("02531301300370",0,respData);break;
		}

		isCommandRunning = false;
		return returnACK(r,respData);

	}

	/**
	 * Options 1 and 2 send fixed commands and ignore value; option 3 sends value as hex text after
	 * a fixed header with no length field; anything else falls back to option 1.
	 */
	public int msr_setTrackSeparator(int track_selection, String value){
		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;

		switch(track_selection){
		case 1: r = sendCommand_helper("025317010D0349",0,respData);break;
		case 2: r = sendCommand_helper("02531701000344",0,respData);break;
		case 3:
			if(value == null) value = "";
			// The checksum is taken over the command without its leading "02" and without the "03"
			// that precedes the checksum; only the first list element is used.
			List<String> list = Common.getSUM_And_LRC("531701"+value);
			String lrc = list.get(0);
			r = sendCommand_helper("02531701"+value+"03"+lrc,0,respData);break;
			default: r = sendCommand_helper("025317010D0349",0,respData);break;
		}

		isCommandRunning = false;
		return returnACK(r,respData);
	}

	/**
	 * Same layout as msr_setTrackSeparator under a different header: 1 and 2 are fixed, 3 is built
	 * from value, and other numbers act as 1.
	 */
	public int msr_setTerminator(int terminator_seleciton, String value){

		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;

		switch(terminator_seleciton){
		case 1: r = sendCommand_helper("025321010D037F",0,respData);break;
		case 2: r = sendCommand_helper("02532101000372",0,respData);break;
		case 3: 
			if(value == null) value = "";
			List<String> list = Common.getSUM_And_LRC("532101"+value);
			String lrc = list.get(0);
			r = sendCommand_helper("02532101"+value+"03"+lrc,0,respData);break;
			default: r = sendCommand_helper("025321010D037F",0,respData);break;
		}

		isCommandRunning = false;
		return returnACK(r,respData);
	}

	/**
	 * Tracks 1, 2 and 3 each have their own header, and other numbers use track 1's. Unlike the
	 * separator and terminator, the payload carries two length bytes ahead of value.
	 */
	public int msr_setTrackPrefix(int track_selection, String value){
		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		if (value == null) value = "";
		// value is hex text, so its byte count is half its length: for "2A2B" the first byte is 2
		// and the second is 3, one more. An odd length drops the last half byte from the count,
		// and the cast keeps only the low eight bits.
		byte[] lenByte = new byte[2];
		lenByte[0] = (byte) (value.length()/2);
		lenByte[1] = (byte) (lenByte[0] +1);

		String xxyy = Common.bytesToHex(lenByte);

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;

		switch(track_selection){
		case 1: 
			// The checksum covers header, length bytes and value, which is the same text that sits
			// between "02" and "03" in the command sent.
			List<String> list = Common.getSUM_And_LRC("5334"+xxyy+value);
			String lrc = list.get(0);
			r = sendCommand_helper("025334"+xxyy+value+"03"+lrc,0,respData); break;
		case 2: 
			List<String>  list1 = Common.getSUM_And_LRC("5335"+xxyy+value);
			String lrc1 = list1.get(0);
			r = sendCommand_helper("025335"+xxyy+value+"03"+lrc1,0,respData); break;
		case 3: 
			List<String> list2 = Common.getSUM_And_LRC("5336"+xxyy+value);
			String lrc2 = list2.get(0);
			r = sendCommand_helper("025336"+xxyy+value+"03"+lrc2,0,respData);break;
			default:  List<String> list3 = Common.getSUM_And_LRC("5334"+xxyy+value);
			String lrc3 = list3.get(0);
			r = sendCommand_helper("025334"+xxyy+value+"03"+lrc3,0,respData); break;
		}

		isCommandRunning = false;
		return returnACK(r,respData);
	}

	/**
	 * Mirrors msr_setTrackPrefix with its own three headers, using the same length bytes, checksum
	 * and fallback to track 1.
	 */
	public int msr_setTrackSuffix(int track_selcetion, String value){

		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		if (value == null) value = "";
		byte[] lenByte = new byte[2];
		lenByte[0] = (byte) (value.length()/2);
		lenByte[1] = (byte) (lenByte[0] +1);

		String xxyy = Common.bytesToHex(lenByte);

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;

		switch(track_selcetion){
		case 1: 
			List<String> list = Common.getSUM_And_LRC("5337"+xxyy+value);
			String lrc = list.get(0);
			r =sendCommand_helper("025337"+xxyy+value+"03"+lrc,0,respData); break;
		case 2:
			List<String> list1 = Common.getSUM_And_LRC("5338"+xxyy+value);
			String lrc1 = list1.get(0);
			r = sendCommand_helper("025338"+xxyy+value+"03"+lrc1,0,respData); break;
		case 3:
			List<String> list2 = Common.getSUM_And_LRC("5339"+xxyy+value);
			String lrc2 = list2.get(0);
			r = sendCommand_helper("025339"+xxyy+value+"03"+lrc2,0,respData);break;
			default:
				List<String> list3 = Common.getSUM_And_LRC("5337"+xxyy+value);
				String lrc3 = list3.get(0);
				r = sendCommand_helper("025337"+xxyy+value+"03"+lrc3,0,respData); break;
		}

		isCommandRunning = false;
		return returnACK(r,respData);

	}

	/**
	 * Sends one of three short fixed commands with no payload; other numbers use track 1's
	 * command.
	 */
	public int msr_showTrackPrefixMessage(int track_selection){
		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;

		switch(track_selection){
		case 1: 		    r = sendCommand_helper("0252340367",0,respData);break;
		case 2:r = sendCommand_helper("0252350366",0,respData);break;
		case 3:r = sendCommand_helper("0252360365",0,respData);break;
		default:    r = sendCommand_helper("0252340367",0,respData);break;
		}

		isCommandRunning = false;
		return returnACK(r,respData);
	}

	/**
	 * Same pattern as msr_showTrackPrefixMessage with the suffix commands.
	 */
	public int msr_showTrackSuffixMessage(int track_selection){
		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r;

		switch(track_selection){
		case 1: 	    	    		   r = sendCommand_helper("0252370364",0,respData);break;
		case 2:      r = sendCommand_helper("025238036B", 0, respData);break;
		case 3:       r = sendCommand_helper("025239036A", 0, respData);break;
		default:       		   r = sendCommand_helper("0252370364",0,respData);break;
		}

		isCommandRunning = false;
		return returnACK(r,respData);
	}

	/**
	 * Returns whatever msr_defaultAllSetting returns, including its gating codes.
	 */
	public int msr_changeToDefault(){
		return msr_defaultAllSetting(); 
	}

	/**
	 * Appends value as hex text after a fixed header, followed by its checksum; null is sent as an
	 * empty payload. Accepts BTMAG only.
	 */
	public int msr_setPreamble(String value){
		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		if (value == null)value = "";
		List<String> list = Common.getSUM_And_LRC("53D20201" + value);
		String lrc = list.get(0);
		TaskManager.TaskStartRet r = sendCommand_helper("0253D20201" + value + "03" + lrc, 0, respData);

		isCommandRunning = false;
		return returnACK(r,respData);
	}

	/**
	 * Same as msr_setPreamble under the postamble header.
	 */
	public int msr_setPostamble(String value){
		if (connectedDevice != DEVICE_TYPE.DEVICE_BTMAG) {
			return 20;
		}

		if(!device_isConnected()){
			return 1;
		}

		ResDataStruct respData = new ResDataStruct();

		isCommandRunning = true;
		waitForNotification();

		if (value == null)value = "";
		List<String> list = Common.getSUM_And_LRC("53D30201" + value);
		String lrc = list.get(0);
		TaskManager.TaskStartRet r = sendCommand_helper("0253D30201" + value + "03"+lrc, 0, respData);

		isCommandRunning = false;
		return returnACK(r,respData);
	}

	/**
	 * Checks the connection before the reader type, so a disconnected, unsupported reader gets 1
	 * here rather than 20. Five reader types are accepted, and each family has its own reset path.
	 */
	public int msr_defaultAllSetting(){

		if(!device_isConnected()){
			return 1;
		}

		if(connectedDevice !=  DEVICE_TYPE.DEVICE_UNIPAY 
				&&connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB
				&& connectedDevice != DEVICE_TYPE.DEVICE_BTMAG
				&& connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG
				&& connectedDevice != DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
			return 20;
		}

		isCommandRunning = true;
		waitForNotification();

		if(connectedDevice == DEVICE_TYPE.DEVICE_BTMAG){

			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r;

			// each step runs only if the previous one started successfully
			TaskManager.TaskStartRet r1 = sendCommand_helper("025318034A",0,respData);
			// All five steps share respData, so returnACK sees the response from the last command
			// sent; r ends up holding the first failing result or the last success.
			if(r1 == TaskManager.TaskStartRet.SUCCESS){

				r = sendCommand_helper("0253D20201020381",0,respData);
				if(r == TaskManager.TaskStartRet.SUCCESS){

					r = sendCommand_helper("0253D30201030381",0,respData);
					if(r == TaskManager.TaskStartRet.SUCCESS){

						r = sendCommand_helper("0253190135037F",0,respData);
						if(r == TaskManager.TaskStartRet.SUCCESS){

							r = sendCommand_helper("025385013103E7",0,respData);
						}
					}
				}
			}else{
				// When the first step fails, its result becomes the one returned.
				r = r1;
			}

			isCommandRunning = false;
			return returnACK(r,respData);
		}else if(connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG ||
				connectedDevice == DEVICE_TYPE.DEVICE_SECUREMAG_KB){

			ResDataStruct respData = new ResDataStruct();


			// The SecureMag variants send one command with 6 as the second argument, where every
			// other call here passes 0.
			TaskManager.TaskStartRet r = sendCommand_helper("025318034A",6,respData);

			isCommandRunning = false;
			return returnACK(r,respData);		
		}else{
			ResDataStruct respData = new ResDataStruct();

			// Given the type check above, only UNIPAY and UNIPAY_USB reach this branch.
			TaskManager.TaskStartRet r = sendCommand_helper("735300",0,respData);

			isCommandRunning = false;
			return returnACK(r,respData);
		}
	}

	/**
	 * Reads one byte setting from a UniPay reader into response[0]. Checks run in this order:
	 * readiness flags (29696), connection (1), reader type (20), then the response buffer and
	 * funcID (4).
	 */
	public int msr_getSingleSetting(byte funcID, byte response[]){

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if(!device_isConnected()){
			return 1;
		}

		if(connectedDevice !=  DEVICE_TYPE.DEVICE_UNIPAY 
				&&connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}

		if(response == null || response.length < 1){
			return 4;
		}

		// Only these eight function IDs are accepted; any other byte returns 4 before anything is
		// sent.
		if(funcID != (byte)0x49 && funcID != (byte)0x4A &&
				funcID != (byte)0x4B && funcID != (byte)0x4C &&
				funcID != (byte)0x50 && funcID != (byte)0x7e &&
				funcID != (byte)0x84 && funcID != (byte)0x86){
			return 4;
		}

		ResDataStruct respData = new ResDataStruct();

		byte[] funcByte = new byte[1];
		funcByte[0] = funcID;

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r = 
				sendCommand_helper("735201"+Common.getHexStringFromBytes(funcByte),0,respData);
		// rtn is computed before the flag is cleared, so here the flag covers the response check
		// too.
		int rtn =  returnACK(r,respData);

		// response is written only on success and otherwise keeps its prior content; the setting
		// is byte index 8 of the reply data.
		if(rtn == 0){
			byte[] buffer = respData.resData;
			response[0] = buffer[8];
		}

		isCommandRunning = false;
		return rtn;

	}

	/**
	 * Writes one byte setting: the command carries funcID, then "01", then setData, all as hex
	 * text. It uses the same gating order and funcID list as msr_getSingleSetting, without a
	 * response buffer.
	 */
	public int msr_setSingleSetting(byte funcID, byte setData){

		if (!readyForNextCommand || !readyForCardSwipe) {
			return 29696;
		}

		if(!device_isConnected()){
			return 1;
		}

		if(connectedDevice !=  DEVICE_TYPE.DEVICE_UNIPAY 
				&&connectedDevice != DEVICE_TYPE.DEVICE_UNIPAY_USB) {
			return 20;
		}

		if(funcID != (byte)0x49 && funcID != (byte)0x4A &&
				funcID != (byte)0x4B && funcID != (byte)0x4C &&
				funcID != (byte)0x50 && funcID != (byte)0x7e &&
				funcID != (byte)0x84 && funcID != (byte)0x86){
			return 4;
		}

		ResDataStruct respData = new ResDataStruct();

		byte[] funcByte = new byte[1];
		funcByte[0] = funcID;

		byte[] setByte = new byte[1];
		setByte[0] = setData;

		isCommandRunning = true;
		waitForNotification();

		TaskManager.TaskStartRet r = 
				sendCommand_helper("735301"+Common.getHexStringFromBytes(funcByte)+"01"+
						Common.getHexStringFromBytes(setByte),0,respData);
		isCommandRunning = false;
		return returnACK(r,respData);
	}
}
