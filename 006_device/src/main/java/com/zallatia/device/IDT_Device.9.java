/*
 * Configures and starts card swiping on several reader models by sending framed hex command
 * strings through sendCommand_helper and turning each reply into an int result code. Most msr_
 * setting methods first check connectedDevice and return 20 for models they do not handle. They
 * then pick or build a command string, send it with respData as the reply holder, and map the
 * outcome the same way: 3 for a one-byte zero reply, 0 for an accepted reply, the code from
 * Common.Response.ErrorCode for a rejected one, 9 for anything else, and returnResult(r) when the
 * send itself does not succeed. msr_startMSRSwipe is the one entry point that also shares state:
 * it posts runnableStartMSRSwipe to handler, or fills emvTags and runs activateTransaction() on a
 * new thread.
 */
package com.zallatia.device;

import android.os.Handler;
import com.zallatia.device.audiojack.tasks.TaskManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IDT_Device {
	/**
	 * Set to true by msr_startMSRSwipe just before the transaction thread starts on UNIPAY III and
	 * UNIPAY I_V readers.
	 */
	private boolean			activateTransaction = false;

	/**
	 * Replaced with a fresh map holding fixed tag values on each UNIPAY III or I_V swipe start, so
	 * values from an earlier start never carry over.
	 */
	private Map<String,String> emvTags;

	/**
	 * Drives every device gate and command choice below; it starts as DEVICE_UNIMAG, so BTMAG-only
	 * methods return 20 until it is changed.
	 */
	private ReaderInfo.DEVICE_TYPE  connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this object; on a
	 * thread without a Looper Android throws at construction.
	 */
	private Handler 			handler = new Handler();
	/**
	 * Shared by both swipe paths in msr_startMSRSwipe, so _msr_startSwipeCard runs on the
	 * handler's thread rather than the caller's.
	 */
	private Runnable runnableStartMSRSwipe = new Runnable() {
		@Override
		public void run() {
			_msr_startSwipeCard();
		}
	};

	//===========================Ver9Key===========================
	/**
	 * set the key management method to 9Key or DUKPT
	 * @param isUse9Key is true to set 9Key; false to set DUKPT
	 * @return int Return Result
	 */
	public int msr_setKeyManagement(boolean isUse9Key) {
		// Only a BTMAG reader accepts this command; any other model gets 20 and nothing is sent.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] res;
		
		// Each boolean value maps to one fixed, fully framed command; no checksum is computed at
		// run time.
		if (isUse9Key == true){
			r = sendCommand_helper("0253580130033B", 0, respData);
		} else {
			r = sendCommand_helper("0253580131033A", 0, respData);
		}
		// When the send succeeds, the reply in respData.resData decides the result; the same
		// mapping is used by the other BTMAG setting methods below.
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;
			// A reply of exactly one zero byte is reported as 3 before any ACK parsing is tried.
			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			// checkUMACK returning 1 gives 0, returning 0 passes the reply to ErrorCode for its
			// own code, and any other value gives 9.
			int checkUMCode = Common.Response.checkUMACK(respData.resData);
			if(1 == checkUMCode ){
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		// A send that does not report SUCCESS is mapped by returnResult, so no reply bytes are
		// read in that case.
		return returnResult(r);
	}
	
	/**
	 * select track for magnetic stripe data output
	 * @param trackMode track selection code (1 to 10); any other value selects mode 1
	 * @return int Return Result
	 */
	public int msr_selectMagneticTrack(int trackMode){
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] res;

		// Modes 1 to 10 each have their own fixed command; 0, negative and values above 10 fall
		// into default, which sends the same command as mode 1.
		switch (trackMode) {

			case 1:
				r = sendCommand_helper("02531301300370", 0, respData);
				break;
			case 2:
				r = sendCommand_helper("02531301310371", 0, respData);
				break;
			case 3:
				r = sendCommand_helper("02531301320372", 0, respData);
				break;
			case 4:
				r = sendCommand_helper("02531301330373", 0, respData);
				break;
			case 5:
				r = sendCommand_helper("02531301340374", 0, respData);
				break;
			case 6:
				r = sendCommand_helper("02531301350375", 0, respData);
				break;
			case 7:
				r = sendCommand_helper("02531301360376", 0, respData);
				break;
			case 8:
				r = sendCommand_helper("02531301370377", 0, respData);
				break;
			case 9:
				r = sendCommand_helper("02531301380378", 0, respData);
				break;
			case 10:
				r = sendCommand_helper("02531301390379", 0, respData);
				break;
			default:
				r = sendCommand_helper("02531301300370", 0, respData);
				break;
		}
		// Same reply mapping as msr_setKeyManagement.
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;
			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			int checkUMCode = Common.Response.checkUMACK(respData.resData);
			if(1 == checkUMCode ){
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		return returnResult(r);
	}
	
	/**
	 * set the track separator
	 * @param index 1 - <CR> (0x0D), 2 - none (0x00), 3 - custom value given in spe
	 * @param spe custom separator as a hex string (used with index 3)
	 * @return int Return Result
	 */
	public int msr_setTrackSeparator(int index, String spe){
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] res;

		// Indexes 1 and 2 use fixed frames; 3 builds one from spe; any other index sends the same
		// frame as index 1.
		switch (index) {
		case 1:
			r = sendCommand_helper("025317010D0349", 0, respData);
			break;
		case 2:
			r = sendCommand_helper("02531701000344", 0, respData);
			break;
		case 3:
			// For spe "2C" the body is "5317012C" and the frame is "02" + "5317012C" + "03" + the
			// first string from getSUM_And_LRC; the length field stays "01" whatever spe holds.
			List<String> temp = Common.getSUM_And_LRC("5317"+"01"+spe);
			String XX = temp.get(0);
			r = sendCommand_helper("02"+"5317"+"01"+spe+"03"+XX, 0, respData);
			break;
		default:
			// send default separator
			r = sendCommand_helper("025317010D0349", 0, respData);
			break;
		}
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;
			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			int checkUMCode = Common.Response.checkUMACK(respData.resData);
			if(1 == checkUMCode ){
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		return returnResult(r);
	}
	
	/**
	 * set the terminator
	 * @param index 1 - <CR> (0x0D), 2 - none (0x00), 3 - custom value given in ter
	 * @param ter custom terminator as a hex string (used with index 3)
	 * @return int Return Result
	 */
	public int msr_setTerminator(int index, String ter){
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] res;

		switch (index) {
		case 1:
			r = sendCommand_helper("025321010D037F", 0, respData);
			break;
		case 2:
			r = sendCommand_helper("02532101000372", 0, respData);
			break;
		case 3:
			// Built like the custom separator frame but with "5321" in the body, for example
			// "5321012C" when ter is "2C".
			List<String> temp = Common.getSUM_And_LRC("5321"+"01"+ter);
			String XX = temp.get(0);
			r = sendCommand_helper("02"+"5321"+"01"+ter+"03"+XX, 0, respData);
			break;
		default:
			// send default terminator
			r = sendCommand_helper("025321010D037F", 0, respData);
			break;
		}
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;
			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			int checkUMCode = Common.Response.checkUMACK(respData.resData);
			if(1 == checkUMCode ){
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		return returnResult(r);
	}
	
	/**
	 * set the prefix of a track
	 * @param index track number (1 to 3); any other value selects track 1
	 * @param Prefixxxyy prefix as a hex string, without length bytes and LRC
	 * @return int Return Result
	 */
	public int msr_setTrackPrefix(int index, String Prefixxxyy){
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] res;

		// length bytes: prefix length and prefix length + 1
		byte ByteLen[] = new byte[2];
		// For a prefix "4142", 4 hex characters give 2 bytes, so ByteLen is {2, 3} and xxyy
		// becomes the hex of those two bytes; an odd-length string loses its last character in the
		// division.
		ByteLen[0] = (byte) (Prefixxxyy.length()/2);
		ByteLen[1] = (byte) (ByteLen[0]+1);
		String xxyy = Common.bytesToHex(ByteLen);

		// Only the second byte of the body changes per track (34, 35 or 36); index values outside
		// 1 to 3 send the track 1 frame.
		switch (index) {
		case 1:
			List<String> temp = Common.getSUM_And_LRC("5334"+xxyy+Prefixxxyy);
			String XX = temp.get(0);
			r = sendCommand_helper("02"+"5334"+xxyy+Prefixxxyy+"03"+XX, 0, respData);
			break;
		case 2:
			List<String> temp2 = Common.getSUM_And_LRC("5335"+xxyy+Prefixxxyy);
			String XX2 = temp2.get(0);
			r = sendCommand_helper("02"+"5335"+xxyy+Prefixxxyy+"03"+XX2, 0, respData);
			break;
		case 3:
			List<String> temp3 = Common.getSUM_And_LRC("5336"+xxyy+Prefixxxyy);
			String XX3 = temp3.get(0);
			r = sendCommand_helper("02"+"5336"+xxyy+Prefixxxyy+"03"+XX3, 0, respData);
			break;
		default:
			List<String> temp4 = Common.getSUM_And_LRC("5334"+xxyy+Prefixxxyy);
			String XX4 = temp4.get(0);
			r = sendCommand_helper("02"+"5334"+xxyy+Prefixxxyy+"03"+XX4, 0, respData);
			break;

		}

		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;
			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			int checkUMCode = Common.Response.checkUMACK(respData.resData);
			if(1 == checkUMCode ){
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		return returnResult(r);
	}
	
	/**
	 * set the suffix of a track
	 * @param index track number (1 to 3); any other value selects track 1
	 * @param Suffixxxyy suffix as a hex string, without length bytes and LRC
	 * @return int Return Result
	 */
	public int msr_setTrackSuffix(int index, String Suffixxxyy){
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] res;

		// length bytes: suffix length and suffix length + 1
		byte ByteLen[] = new byte[2];
		// Same length-byte scheme as msr_setTrackPrefix, counting the suffix's hex characters
		// divided by two.
		ByteLen[0] = (byte) (Suffixxxyy.length()/2);
		ByteLen[1] = (byte) (ByteLen[0]+1);
		String xxyy = Common.bytesToHex(ByteLen);

		// Tracks 1 to 3 use bodies starting 5337, 5338 and 5339; other indexes send the track 1
		// frame.
		switch (index) {
		case 1:
			List<String> temp = Common.getSUM_And_LRC("5337"+xxyy+Suffixxxyy);
			String XX = temp.get(0);
			r = sendCommand_helper("02"+"5337"+xxyy+Suffixxxyy+"03"+XX, 0, respData);
			break;
		case 2:
			List<String> temp2 = Common.getSUM_And_LRC("5338"+xxyy+Suffixxxyy);
			String XX2 = temp2.get(0);
			r = sendCommand_helper("02"+"5338"+xxyy+Suffixxxyy+"03"+XX2, 0, respData);
			break;
		case 3:
			List<String> temp3 = Common.getSUM_And_LRC("5339"+xxyy+Suffixxxyy);
			String XX3 = temp3.get(0);
			r = sendCommand_helper("02"+"5339"+xxyy+Suffixxxyy+"03"+XX3, 0, respData);
			break;
		default:
			List<String> temp4 = Common.getSUM_And_LRC("5337"+xxyy+Suffixxxyy);
			String XX4 = temp4.get(0);
			r = sendCommand_helper("02"+"5337"+xxyy+Suffixxxyy+"03"+XX4, 0, respData);

			break;
		}
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;
			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			int checkUMCode = Common.Response.checkUMACK(respData.resData);
			if(1 == checkUMCode ){
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		return returnResult(r);
	}
	
	/**
	Show Track Prefix message
	 **@return int Return Result
	**/
	public int msr_showTrackPrefixMessage(int index){
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] res;

		// Each track has a fixed short frame; indexes other than 2 and 3 send the track 1 frame.
		switch (index) {
		case 1:
			r = sendCommand_helper("0252340367", 0, respData);
			break;
		case 2:
			r = sendCommand_helper("0252350366", 0, respData);
			break;
		case 3:
			r = sendCommand_helper("0252360365", 0, respData);
			break;
		default:
			r = sendCommand_helper("0252340367", 0, respData);
			break;
		}
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;
			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			int checkUMCode = Common.Response.checkUMACK(respData.resData);
			if(1 == checkUMCode ){
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		return returnResult(r);
	}
	/**
	Show Track Suffix message
	 **@return int Return Result
	**/
	public int msr_showTrackSuffixMessage(int index){
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] res;

		// Same selection as msr_showTrackPrefixMessage, with its own fixed frame for each track
		// and track 1 as the fallback.
		switch (index) {
		case 1:
			r = sendCommand_helper("0252370364", 0, respData);
			break;
		case 2:
			r = sendCommand_helper("025238036B", 0, respData);
			break;
		case 3:
			r = sendCommand_helper("025239036A", 0, respData);
			break;
		default:
			r = sendCommand_helper("0252370364", 0, respData);
			break;
		}
		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;
			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			int checkUMCode = Common.Response.checkUMACK(respData.resData);
			if(1 == checkUMCode ){
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		return returnResult(r);
	}
		
	/**
	Changes all settings to default
	 **@return int Return Result
	**/
	public int msr_changeToDefault(){
		// Device gating therefore follows msr_defaultAllSetting: UNIPAY, UNIPAY_USB and BTMAG are
		// accepted, all others get 20.
		return msr_defaultAllSetting();
	}

	/**
	set preamble of swipe string data
	 @param Preamble is a hex string
	 **@return int Return Result
	**/
	public int msr_setPreamble(String Preamble){
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] res;

		// Preamble is appended to the fixed body unchanged and the checksum string from
		// getSUM_And_LRC is computed over that full body, so Preamble must be hex text.
		List<String> temp = Common.getSUM_And_LRC("53D20201"+Preamble);
		String XX = temp.get(0);
		r = sendCommand_helper("02"+"53D20201"+Preamble+"03"+XX, 0, respData);

		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;
			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			int checkUMCode = Common.Response.checkUMACK(respData.resData);
			if(1 == checkUMCode ){
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		return returnResult(r);
	}
		
	/**
	set postamble of swipe string data
	 @param Postamble is a hex string
	 **@return int Return Result
	**/
	public int msr_setPostamble(String Postamble){
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] res;

		// Built like msr_setPreamble with "53D3" in place of "53D2".
		List<String> temp = Common.getSUM_And_LRC("53D30201"+Postamble);
		String XX = temp.get(0);
		r = sendCommand_helper("02"+"53D30201"+Postamble+"03"+XX, 0, respData);

		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;
			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			int checkUMCode = Common.Response.checkUMACK(respData.resData);
			if(1 == checkUMCode ){
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		return returnResult(r);
	}		
	
	/**
	restore default values for all setting items	
	 **@return int Return Result
	**/
	public int msr_defaultAllSetting(){
		// Three models pass; BTMAG takes the multi-command path and the two UNIPAY models take the
		// single-command path below.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			return 20;
		}

		if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r;

			// Five fixed commands are sent in order, and each is sent only if the previous send
			// returned SUCCESS; the first failure stops the chain and leaves r holding that
			// failure.
			r = sendCommand_helper("025318034A", 0, respData);
			if(r == TaskManager.TaskStartRet.SUCCESS){

				r = sendCommand_helper("0253D20201020381", 0, respData);
				if(r == TaskManager.TaskStartRet.SUCCESS){

					r = sendCommand_helper("0253D30201030381", 0, respData);
					if(r == TaskManager.TaskStartRet.SUCCESS){

						r = sendCommand_helper("0253190135037F", 0, respData);
						if(r == TaskManager.TaskStartRet.SUCCESS){

							r = sendCommand_helper("025385013103E7", 0, respData);
						}
					}
				}
			}

            // respData is reused by every send, so only the reply of the last command sent is
            // checked; replies to the earlier commands are not inspected.
            if (r == TaskManager.TaskStartRet.SUCCESS){
                byte[] res = respData.resData;
                if(res.length == 1 && res[0] == (byte) 0x00){
                    return 3;
                }

                int checkUMCode = Common.Response.checkUMACK(respData.resData);
                if(1 == checkUMCode ){
                    return 0;
                }
                else if(0 == checkUMCode){
                    return Common.Response.ErrorCode(respData.resData);
                }else{
                    return 9;
                }
            }
            return returnResult(r);
        }else{
			// UNIPAY and UNIPAY_USB reset with one command, and returnACK maps both the send
			// result and the reply.
			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r;
			r = sendCommand_helper("735300", 0, respData);
			return returnACK(r, respData);
		}
	}
	
	/**
	 * get a single setting of the reader
	 * @param funcID setting function ID (0x49, 0x4A, 0x4B, 0x4C, 0x50, 0x7E, 0x84 or 0x86)
	 * @param response receives the setting value in response[0]
	 * @return int Return Result
	 */
	public int msr_getSingleSetting(byte funcID, byte[] response){
		// Unlike the BTMAG setters, only the two UNIPAY models are accepted here.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB){
			return 20;
		}

		// Byte is signed in Java, so the IDs 0x84 and 0x86 from the javadoc appear as -124 and
		// -122; any other ID returns 4 before anything is sent.
		if (funcID != 73 && funcID != 74
				&& funcID != 75 && funcID != 76
				&& funcID != 80 && funcID != 126
				&& funcID != -124 && funcID != -122){
			return 4;
		}
		
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] funcIDByte = new byte[1];
		byte[] res;
		
		funcIDByte[0] = funcID;
		
		// For funcID 0x49 the command is "735201" followed by the hex form of that single byte.
		String cmd = "7352"+"01"+Common.getHexStringFromBytes(funcIDByte);
		r = sendCommand_helper(cmd, 0, respData);

		if (r == TaskManager.TaskStartRet.SUCCESS) {
			res = respData.resData;

			if(res.length == 1 && res[0] == (byte) 0x00){
				return 3;
			}

			// This reply is parsed with checkACK, not the checkUMACK used for BTMAG replies.
			int checkUMCode = Common.Response.checkACK(respData.resData);
			if(1 == checkUMCode ){
				byte[] resData = respData.resData;
				// The setting value is taken from byte 8 of an accepted reply; response must have
				// room for at least one element.
				response[0] = resData[8];
				return 0;
			}
			else if(0 == checkUMCode){
				return Common.Response.ErrorCode(respData.resData);
			}else{
				return 9;
			}
		}
		return returnResult(r);
	}
	
	/**
	 * set a single setting of the reader
	 * @param funcID setting function ID (0x49, 0x4A, 0x4B, 0x4C, 0x50, 0x7E, 0x84 or 0x86)
	 * @param setData value to set
	 * @return int Return Result
	 */
	public int msr_setSingleSetting(byte funcID, byte setData){
		// Same device gate and funcID check as msr_getSingleSetting.
		if(connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB){
			return 20;
		}

		if (funcID != 73 && funcID != 74
				&& funcID != 75 && funcID != 76
				&& funcID != 80 && funcID != 126
				&& funcID != -124 && funcID != -122){
			return 4;
		}
		
		ResDataStruct respData = new ResDataStruct();
		TaskManager.TaskStartRet r;
		byte[] funcIDByte = new byte[1];
		byte[] setDataByte = new byte[1];
		
		funcIDByte[0] = funcID;
		setDataByte[0] = setData;
		
		// Command layout: "7353", a length "01", the function ID byte, another "01", then the
		// value byte, each byte as hex.
		String cmd = "7353"+"01"+Common.getHexStringFromBytes(funcIDByte)+
							 "01"+Common.getHexStringFromBytes(setDataByte);
		r = sendCommand_helper(cmd, 0, respData);

		// returnACK maps both the send result and the reply, so no separate reply checks are
		// needed here.
		return returnACK(r, respData);
	}
		
	/** Start MSR Swipe */
	public int ctls_startTransaction(){
		// Has the same device-dependent behaviour and result codes as msr_startMSRSwipe.
		return msr_startMSRSwipe();
	}

	/** Start MSR Swipe */
	public int msr_startMSRSwipe(){
		// Returns 1 without sending anything when no reader is connected.
		if (!device_isConnected()){
			return 1;
		}

		// UniMag models send no command here; the swipe start is queued on handler and 0 is
		// returned before it runs.
		if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO){
			handler.post(runnableStartMSRSwipe);
			return 0;
		}
		else if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V
				|| connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) {

			if (!device_isConnected()){
				return 1;
			}

			// The flag is set and emvTags rebuilt before the thread starts, so
			// activateTransaction() sees both from its first step.
			activateTransaction = true;
			emvTags = new HashMap<>();
			emvTags.put("5F2A", "0840");
			emvTags.put("9F02", "000000000100");
			emvTags.put("9F1A", "0840");
			emvTags.put("9A", "140530");
			emvTags.put("9F21", "153100");
			emvTags.put("9C", "00");
			// The transaction runs on a new thread, so this method returns 0 as soon as the thread
			// is started, not when the transaction ends.
			Thread processThread = new Thread(new Runnable(){
				@Override
				public void run(){
					activateTransaction();
				}
			});
			processThread.start();

			return 0;
		}
		else{
			ResDataStruct respData = new ResDataStruct();
			TaskManager.TaskStartRet r;
			byte[] res;

			// Each remaining model gets its own start command; any model not named here, including
			// UNIPAY and UNIPAY_USB, sends "73465130".
			if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK){
				r = sendCommand_helper("00", 0, respData);
			}else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
				r = sendCommand_helper("02531A01310378", 0, respData);
			}else if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA){
				// Augusta needs two commands; this first one must be accepted, checked with
				// checkACK, before the second is sent.
				r = sendCommand_helper("7353011A0132", 0, respData);
				if (r == TaskManager.TaskStartRet.SUCCESS) {
					if(respData.resData == null){
						return 59136;
					}

					byte[] restemp = respData.resData;

					if(restemp.length == 1 && restemp[0] == (byte) 0x00){
						return 3;
					}


					int checkACKCode = Common.Response.checkACK(respData.resData);
					if(1 == checkACKCode ){
						// The second command's reply overwrites respData and is checked by the
						// shared code below like the other models' replies.
						r = sendCommand_helper("7346500130", 0, respData);
					}
					else if(0 == checkACKCode){
						return Common.Response.ErrorCode(respData.resData);
					}else{
						return 9;
					}
				}
				else{
					return returnResult(r);
				}
			}else{
				r = sendCommand_helper("73465130", 0, respData);
			}

			if ((r == TaskManager.TaskStartRet.SUCCESS)) {
				res = respData.resData;

				// A SUCCESS send with no reply data gives 59136 instead of going on to the length
				// check.
				if(respData.resData == null){
					return 59136;
				}

				if(res.length == 1 && res[0] == (byte) 0x00){
					return 3;
				}

				// UniJack and BTMAG replies are parsed with checkUMACK; every other model in this
				// branch uses checkACK.
				int checkACKCode = 0;
				if(connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK ||
						connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG){
					checkACKCode = Common.Response.checkUMACK(respData.resData);
				}else{
					checkACKCode = Common.Response.checkACK(respData.resData);
				}

				// Only an accepted reply queues the swipe start on handler; a rejected or
				// unreadable reply returns its code and no swipe is started.
				if(1 == checkACKCode ){
					handler.post(runnableStartMSRSwipe);
					return 0;
				}
				else if(0 == checkACKCode){
					return Common.Response.ErrorCode(respData.resData);
				}else{
					return 9;
				}
			}
			else{
				return returnResult(r);
			}
		}
	}
}
