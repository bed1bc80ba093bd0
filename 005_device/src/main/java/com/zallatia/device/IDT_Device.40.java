/*
 * Builds and sends LCD commands for a reader with a display. Each public method first checks the
 * ready flags, that connectedDevice is one of the two VP8800 types and that the device is
 * connected. It then validates its arguments and packs them into a payload of NUL-terminated ASCII
 * fields. Common.grsiP2Command wraps that payload with first byte 0x83 and a per-method
 * sub-command, and the hex form is sent through sendCommand_helper up to maxLoopNum times. The
 * static isCommandRunning flag is set before waitForNotification and cleared on each return after
 * that; the final code comes from returnACK before convertIDG handles the response.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.tasks.TaskManager;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Holds the state the lcd methods share: the static fields are common to all instances, while
 * readyForNextCommand belongs to each instance.
 */
public class IDT_Device
{
	/**
	 * Only DEVICE_VP8800 and DEVICE_VP8800_BT get the lcd methods past their type check; any other
	 * value makes them return 20.
	 */
	private static ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
	/**
	 * Upper bound on sends in each retry loop; the do-while tests it only after the first send, so
	 * a value of 1 means exactly one attempt.
	 */
	public static int maxLoopNum = 1;
	/**
	 * Checked together with readyForCardSwipe at the start of every lcd method; if either is
	 * false, the method returns 29696 without sending anything.
	 */
	private boolean readyForNextCommand = true;
	/**
	 * Set true just before waitForNotification and set back to false on every return that follows,
	 * whether the exit comes from an error response or the normal end.
	 */
	public static boolean isCommandRunning = false;
	public static boolean readyForCardSwipe = true;
	
	
	
	/**
	 * Sends sub-command 0x20 with posX, posY, the mode in hex, delay, loops and the file list as
	 * the payload. It uses its own ResDataStruct, so callers see only the returned code. delay and
	 * loops are not range-checked.
	 */
	public int lcd_startSlideShow( String files,
			int posX,
			int posY,
			int posMode,
			boolean touchEnable,
			boolean recursion,
			boolean touchTerminate,
			int delay,
			int loops,
			boolean clearScreen )
	{
		// The ready check comes first, so a busy state returns 29696 even when the device type or
		// the arguments are also wrong.
		if(readyForNextCommand && readyForCardSwipe)
		{
			
			if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT )
			{
				return 20;
			}
			
			if( !device_isConnected() )
			{
				return 1;
			}
			
			// files may hold 1 to 3999 characters, posX must be 0..271 and posY 0..479; anything
			// else returns 27392.
			if( files == null || files.length() < 1|| files.length() > 3999 )
			{
				return 27392;
			}
			if( posX < 0 || posX > 271 || posY < 0 || posY > 479 )
			{
				return 27392;
			}
			
			int loopNum = 0;
			int ecr = 0;
			int rt = 9;
			int mode = 0;
			
			// mode bits: position mode shifted by one, bit 0 clear screen, then touch, recursion, touch terminate
			mode = posMode * 2;
			if( clearScreen )
				mode += 1; 
		    if( touchEnable ) 
                mode += 8;
			if( recursion ) 
                mode += 16;
			if( touchTerminate ) 
                mode += 32;
		    // Example: posMode 2 with clearScreen and recursion gives 4 + 1 + 16 = 21, hex "15";
		    // posMode 0 with only touchEnable gives 8, hex "8", which is padded below to "08".
		    String modeString = Integer.toHexString( mode );
		    // Pads a single hex digit so the mode field has at least two characters. posMode is
		    // not range-checked, so a negative value yields an eight-digit hex string, and the
		    // tmpData sizing covers that through modeString.length().
		    if( modeString.length() == 1 )
		    {
		    	modeString = "0" + modeString;
		    }
			
			ResDataStruct respData;
			byte[] data;
			TaskManager.TaskStartRet r;
			// The spare bytes must hold the digits and NUL of all five numeric fields plus the
			// NUL after files. They are sized from the actual mode, delay and loops text, so
			// every field fits. Example: posX 271, posY 479, mode "0B", delay 5 and loops 3 give
			// "271\0479\00B\05\03\0", which is 15 bytes, then files and one NUL.
			byte[] tmpData = new byte[files.length() + 22 + modeString.length()
					+ Integer.toString( delay ).length() + Integer.toString( loops ).length()];
			int idx = 0;
			String temp = "";
			byte [] tmp;
			
			// Each numeric field is written as decimal text in ISO-8859-1 followed by a 0 byte,
			// and idx moves past both. toUpperCase leaves digits alone and only changes the hex
			// letters of the mode field.
			temp = Integer.toString( posX ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			temp = Integer.toString( posY ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;

			temp = modeString.toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			temp = Integer.toString( delay ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;

			temp = Integer.toString( loops ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;

			// files is copied without change; ISO-8859-1 produces at most one byte per character,
			// and characters outside that set become '?'.
			tmp = files.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			// Trims the payload to the idx bytes actually written, so the unused spare bytes at
			// the end of tmpData are not sent.
			data = new byte[idx];
			System.arraycopy( tmpData, 0, data, 0, idx );
			
			isCommandRunning = true;
			// waitForNotification is called after isCommandRunning is raised and before the first
			// send.
			waitForNotification();
			respData = new ResDataStruct();
			// Repeats the send until maxLoopNum attempts are made or a response has byte 11 equal
			// to 0 and byte 10 equal to -125. -125 is (byte)0x83, the same value as the first byte
			// given to grsiP2Command. A start result other than SUCCESS leaves rt and ecr
			// unchanged, so the loop goes on while attempts remain.
			do
			{
				r = sendCommand_helper( Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x20, data)), 0 , respData);
				loopNum++;
				if( r == TaskManager.TaskStartRet.SUCCESS )
				{
					// A successful start with no response data ends the command with 21, and a
					// response of a single zero byte ends it with 3; neither case reaches
					// returnACK.
					if( respData.resData == null )
					{
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if( respData.resData.length == 1 && respData.resData[0] == 0)
					{
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					
					// rt is reset on each pass, so a response of 11 bytes or fewer counts as not
					// done, and any nonzero byte 11 is folded into 9. ecr is not reset, so after a
					// short response it keeps its value from an earlier pass.
					rt = 9;
					int len = respData.resData.length;
					if( len > 11 )
					{
						rt = respData.resData[11];
						ecr = respData.resData[10];
						if( rt != 0 )
							rt = 9;
					}
				}
			}
			while( loopNum < maxLoopNum && !(rt==0&&ecr==-125) );
			
			// The code comes from the last attempt's r and respData. convertIDG then runs on the
			// same respData with 0 as its second argument.
			int returnCode = returnACK( r, respData );	
			convertIDG( respData, 0 );	
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			// Returned when readyForNextCommand or readyForCardSwipe is false.
			return 29696;
		}
	}
	
	/**
	 * Sends sub-command 0x21 with an empty payload through the same retry loop. Unlike the
	 * slide-show method, it reports into the caller's respData and sets statusCode on every exit.
	 * A null respData returns 27392 before any other check.
	 */
	public int lcd_cancelSlideShow( ResDataStruct respData )
	{
		if( respData != null )
		{
			if(readyForNextCommand && readyForCardSwipe)
			{		
				if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT )
				{
					respData.statusCode = 20;
					return 20;
				}
				
				if( !device_isConnected() )
				{
					respData.statusCode = 1;
					return 1;
				}
				
				int loopNum = 0;
				int ecr = 0;
				int rt = 9;
				
				byte[] data;
				TaskManager.TaskStartRet r;
				// The cancel takes no arguments, so grsiP2Command receives a zero-length data
				// array.
				data = new byte[0];
				
				isCommandRunning = true;
				waitForNotification();
				do
				{
					r = sendCommand_helper( Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x21, data)), 0, respData);
					loopNum++;
					if( r == TaskManager.TaskStartRet.SUCCESS )
					{
						if( respData.resData == null )
						{
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						if( respData.resData.length == 1 && respData.resData[0] == 0)
						{
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
						
						rt = 9;
						int len = respData.resData.length;
						if( len > 11 )
						{
							rt = respData.resData[11];
							ecr = respData.resData[10];
							if( rt != 0 )
								rt = 9;
						}
					}
				}
				while( loopNum < maxLoopNum && !(rt==0&&ecr==-125) );
				
				int returnCode = returnACK( r, respData );		
				convertIDG( respData, 0 );	
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
			}
			else
			{
				respData.statusCode = 29696;
				return 29696;
			}
		}
		else
			return 27392;
	}
	
	/**
	 * Sends sub-command 0x0E with posX, posY, the mode in hex and one file name, each
	 * NUL-terminated. The mode uses only the position shift, the clear-screen bit and the touch
	 * bit; recursion and touch-terminate are not offered here.
	 */
	public int lcd_setDisplayImage( String files,
			int posX,
			int posY,
			int posMode,
			boolean touchEnable,
			boolean clearScreen )
	{
		if(readyForNextCommand && readyForCardSwipe)
		{		
			if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT )
			{
				return 20;
			}
			
			if( !device_isConnected() )
			{
				return 1;
			}
			
			// The file name is limited to 1..127 characters, much shorter than the slide-show
			// list.
			if( files == null || files.length() < 1|| files.length() > 127 )
			{
				return 27392;
			}
			if( posX < 0 || posX > 271 || posY < 0 || posY > 479 )
			{
				return 27392;
			}
			
			int loopNum = 0;
			int ecr = 0;
			int rt = 9;
			int mode = 0;
			
			mode = posMode * 2;
			if( clearScreen )
				mode += 1; 
		    if( touchEnable ) 
                mode += 8;
		    // This mode string is not zero-padded. posMode 0 with touchEnable and clearScreen
		    // gives 9 and is sent as the single character "9"; a value of 11 goes out as "B" after
		    // toUpperCase.
		    String modeString = Integer.toHexString( mode );
			
			ResDataStruct respData;
			byte[] data;
			TaskManager.TaskStartRet r;
			byte[] tmpData = new byte[files.length() + 11];
			int idx = 0;
			String temp = "";
			byte [] tmp;
			
			temp = Integer.toString( posX ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			temp = Integer.toString( posY ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;

			temp = modeString.toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			tmp = files.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			// Keeps only the idx bytes filled by the four fields and their NULs.
			data = new byte[idx];
			System.arraycopy( tmpData, 0, data, 0, idx );
			
			isCommandRunning = true;
			waitForNotification();
			respData = new ResDataStruct();
			do
			{
				// Same retry and response checks as the slide-show method, with 0x0E as the
				// sub-command.
				r = sendCommand_helper(Common.getHexStringFromBytes( Common.grsiP2Command((byte)0x83, (byte)0x0E, data) ), 0, respData);
				loopNum++;
				if( r == TaskManager.TaskStartRet.SUCCESS )
				{
					if( respData.resData == null )
					{
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if( respData.resData.length == 1 && respData.resData[0] == 0)
					{
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					
					rt = 9;
					int len = respData.resData.length;
					if( len > 11 )
					{
						rt = respData.resData[11];
						ecr = respData.resData[10];
						if( rt != 0 )
							rt = 9;
					}
				}
			}
			while( loopNum < maxLoopNum && !(rt==0&&ecr==-125) );
			
			int returnCode = returnACK( r, respData );		
			convertIDG( respData, 0 );
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			return 29696;
		}
	}
	
	/**
	 * Sends sub-command 0x29 with a flag field. enable sends "1", NUL, the file name and NUL;
	 * disable sends only "0" and NUL and ignores files. files is validated either way, so
	 * disabling still needs a name of 1..127 characters.
	 */
	public int lcd_setBackgroundImage( String files,
			boolean enable
			)
	{
		if(readyForNextCommand && readyForCardSwipe)
		{		
			if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT )
			{
				return 20;
			}
			
			if( !device_isConnected() )
			{
				return 1;
			}
			
			if( files == null || files.length() < 1|| files.length() > 127 )
			{
				return 27392;
			}
			
			int loopNum = 0;
			int ecr = 0;
			int rt = 9;
			
			ResDataStruct respData;
			byte[] data;
			TaskManager.TaskStartRet r;
			// The three spare bytes hold the flag character and the NULs after the flag and after
			// the name.
			byte[] tmpData = new byte[files.length() + 3];
			int idx = 0;
			byte [] tmp;
			
			if( enable )
			{
				// The flag digit comes from the platform default encoding of "1", while the name
				// after it is encoded as ISO-8859-1.
				tmpData[idx++] = "1".getBytes()[0];
				tmpData[idx++] = 0;
				tmp = files.getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
				idx += tmp.length;
				tmpData[idx++] = 0;
			}
			else
			{
				tmpData[idx++] = "0".getBytes()[0];
				tmpData[idx++] = 0;
			}
			
			data = new byte[idx];
			System.arraycopy( tmpData, 0, data, 0, idx );

			isCommandRunning = true;
			waitForNotification();
			respData = new ResDataStruct();
			do
			{
				r = sendCommand_helper( Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x83, (byte)0x29, data)), 0, respData);
				loopNum++;
				if( r == TaskManager.TaskStartRet.SUCCESS )
				{
					if( respData.resData == null )
					{
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if( respData.resData.length == 1 && respData.resData[0] == 0)
					{
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					
					rt = 9;
					int len = respData.resData.length;
					if( len > 11 )
					{
						rt = respData.resData[11];
						ecr = respData.resData[10];
						if( rt != 0 )
							rt = 9;
					}
				}
			}
			while( loopNum < maxLoopNum && !(rt==0&&ecr==-125) );
			
			int returnCode = returnACK( r, respData );		
			convertIDG( respData, 0 );
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			return 29696;
		}
	}
	
	/**
	 * Sends sub-command 0x03 with seven NUL-terminated decimal fields (posX, posY, width, height,
	 * fontDesignation, fontID, screenPosition) followed by the text. Like the cancel method, it
	 * writes statusCode into the caller's respData on every exit. It returns 27392 without
	 * touching anything when respData is null.
	 */
	public int lcd_displayText( int posX,
			int posY,
			int displayWidth,
			int displayHeight,
			int fontDesignation,
			int fontID,
			int screenPosition,
			String displayText,
			ResDataStruct respData )
	{
		if( respData != null )
		{
			if(readyForNextCommand && readyForCardSwipe)
			{		
				if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT )
				{
					respData.statusCode = 20;
					return 20;
				}
				
				if( !device_isConnected() )
				{
					respData.statusCode = 1;
					return 1;
				}
				
				// The text must hold 1..1900 characters.
				if( displayText == null || displayText.length() < 1 || displayText.length() > 1900 )
				{
					respData.statusCode = 27392;
					return 27392;
				}
				if( posX < 0 || posX > 271 || posY < 0 || posY > 479 )
				{
					respData.statusCode = 27392;
					return 27392;
				}
				// fontID must be 0..18 and screenPosition 0..7. fontDesignation only has to be
				// non-negative, and displayWidth and displayHeight are not checked.
				if( fontDesignation < 0 ||
					fontID < 0 || fontID > 18 ||
					screenPosition < 0 || screenPosition > 7 )
				{
					respData.statusCode = 27392;
					return 27392;
				}
				
				int loopNum = 0;
				int ecr = 0;
				int rt = 9;
				
				byte[] data;
				TaskManager.TaskStartRet r;
				// Reserves 28 bytes beyond the text for the numeric fields, their NULs and the
				// text's NUL. Example: 10, 20, 200, 40, 0, 3, 1 take 2+2+3+2+1+1+1 = 12 digits,
				// plus 7 NULs and the text's NUL, so 20 extra bytes are used and the rest is
				// trimmed off.
				byte[] tmpData = new byte[displayText.length() + 28];
				int idx = 0;
				String temp = "";
				byte [] tmp;
				
				temp = Integer.toString( posX ).toUpperCase(Locale.US);
				tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
				idx += tmp.length;
				tmpData[idx++] = 0;
				
				temp = Integer.toString( posY ).toUpperCase(Locale.US);
				tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
				idx += tmp.length;
				tmpData[idx++] = 0;

				temp = Integer.toString( displayWidth ).toUpperCase(Locale.US);
				tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
				idx += tmp.length;
				tmpData[idx++] = 0;

				temp = Integer.toString( displayHeight ).toUpperCase(Locale.US);
				tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
				idx += tmp.length;
				tmpData[idx++] = 0;
				
				temp = Integer.toString( fontDesignation ).toUpperCase(Locale.US);
				tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
				idx += tmp.length;
				tmpData[idx++] = 0;

				temp = Integer.toString( fontID ).toUpperCase(Locale.US);
				tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
				idx += tmp.length;
				tmpData[idx++] = 0;
				
				temp = Integer.toString( screenPosition ).toUpperCase(Locale.US);
				tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
				idx += tmp.length;
				tmpData[idx++] = 0;
				
				tmp = displayText.getBytes(StandardCharsets.ISO_8859_1);
				System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
				idx += tmp.length;
				tmpData[idx++] = 0;
				
				data = new byte[idx];
				System.arraycopy( tmpData, 0, data, 0, idx );

				isCommandRunning = true;
				waitForNotification();
				do
				{
					// The response of each attempt lands in the caller's respData, which the
					// status checks below read directly.
					r = sendCommand_helper(Common.getHexStringFromBytes( Common.grsiP2Command( (byte)0x83, (byte)0x03, data) ), 0, respData);
					loopNum++;
					if( r == TaskManager.TaskStartRet.SUCCESS )
					{
						if( respData.resData == null )
						{
							isCommandRunning = false;
							respData.statusCode = 21;
							return 21;
						}
						if( respData.resData.length == 1 && respData.resData[0] == 0)
						{
							isCommandRunning = false;
							respData.statusCode = 3;
							return 3;
						}
						
						rt = 9;
						int len = respData.resData.length;
						if( len > 11 )
						{
							rt = respData.resData[11];
							ecr = respData.resData[10];
							if( rt != 0 )
								rt = 9;
						}
					}
				}
				while( loopNum < maxLoopNum && !(rt==0&&ecr==-125) );
				
				int returnCode = returnACK( r, respData );		
				convertIDG( respData, 0 );	
				isCommandRunning = false;
				respData.statusCode = returnCode;
				return returnCode;
			}
			else
			{
				respData.statusCode = 29696;
				return 29696;
			}
		}
		else
			return 27392;
	}
	
	/**
	 * Builds the same seven-field layout as lcd_displayText but sends sub-command 0x28 and puts
	 * displayProperties (0..5) in the last numeric slot instead of screenPosition. It uses its own
	 * ResDataStruct, so only the returned code reaches the caller.
	 */
	public int lcd_displayParagraph( int posX,
			int posY,
			int displayWidth,
			int displayHeight,
			int fontDesignation,
			int fontID,
			int displayProperties,
			String displayText )
	{
		if(readyForNextCommand && readyForCardSwipe)
		{		
			if( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800 && connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT )
			{
				return 20;
			}
			
			if( !device_isConnected() )
			{
				return 1;
			}
			
			if( displayText == null || displayText.length() < 1 || displayText.length() > 1900 )
			{
				return 27392;
			}
			if( posX < 0 || posX > 271 || posY < 0 || posY > 479 ) 
			{
				return 27392;
			}
			if( fontDesignation < 0 ||
				fontID < 0 || fontID > 18 ||
				displayProperties < 0 || displayProperties > 5 ) 
			{
				return 27392;
			}
			
			int loopNum = 0;
			int ecr = 0;
			int rt = 9;
			
			ResDataStruct respData;
			byte[] data;
			TaskManager.TaskStartRet r;
			byte[] tmpData = new byte[displayText.length() + 28];
			int idx = 0;
			String temp = "";
			byte [] tmp;
			
			temp = Integer.toString( posX ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			temp = Integer.toString( posY ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;

			temp = Integer.toString( displayWidth ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;

			temp = Integer.toString( displayHeight ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			temp = Integer.toString( fontDesignation ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;

			temp = Integer.toString( fontID ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			temp = Integer.toString( displayProperties ).toUpperCase(Locale.US);
			tmp = temp.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			tmp = displayText.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy( tmp, 0, tmpData, idx, tmp.length );
			idx += tmp.length;
			tmpData[idx++] = 0;
			
			data = new byte[idx];
			System.arraycopy( tmpData, 0, data, 0, idx );

			// The response holder is created after the payload is built and before
			// isCommandRunning is raised; the validation exits above return before it exists.
			respData = new ResDataStruct();

			isCommandRunning = true;
			waitForNotification();
			do
			{
				r = sendCommand_helper( Common.getHexStringFromBytes( Common.grsiP2Command( (byte)0x83, (byte)0x28, data) ), 0 , respData);
				loopNum++;
				if( r == TaskManager.TaskStartRet.SUCCESS )
				{
					if( respData.resData == null )
					{
						isCommandRunning = false;
						respData.statusCode = 21;
						return 21;
					}
					if( respData.resData.length == 1 && respData.resData[0] == 0)
					{
						isCommandRunning = false;
						respData.statusCode = 3;
						return 3;
					}
					
					rt = 9;
					int len = respData.resData.length;
					if( len > 11 )
					{
						rt = respData.resData[11];
						ecr = respData.resData[10];
						if( rt != 0 )
							rt = 9;
					}
				}
			}
			while( loopNum < maxLoopNum && !(rt==0&&ecr==-125) );
			
			int returnCode = returnACK( r, respData );	
			convertIDG( respData, 0 );
			isCommandRunning = false;
			respData.statusCode = returnCode;
			return returnCode;
		}
		else
		{
			// Reached when either ready flag is false; nothing is built or sent on this path.
			return 29696;
		}
	
	}
	
	
}
