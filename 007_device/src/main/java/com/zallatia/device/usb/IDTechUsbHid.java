/*
 * Connects the SDK's reader API to one USB HID reader and runs firmware updates over that link.
 * The constructor picks the numeric ID pair for UsbController from the reader type. registerListen
 * and the inner ControllerListener keep the volatile connected flag and the taskExport reader type
 * in step with attach and detach events, and report through IDTechUsbHidMsg. Command methods check
 * that flag, pause an optional background wakeup thread around each exchange and pass framed bytes
 * to the controller. updateFirmware starts FwUpdateThread, which picks a transfer protocol from
 * the device type, the update type and whether a command script is present. Two static flags carry
 * update state from one update call to the next.
 */
package com.zallatia.device.usb;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.USBBypassListener;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;

/**
 * One instance owns one UsbController for its whole life. The constructor always assigns it, and
 * every command, listen and firmware path below goes through it. Changing the reader type later
 * does not rebuild the controller, so the ID pair chosen at construction stays in use.
 */
public class IDTechUsbHid
{
	/**
	 * Receives the connected, disconnected and card-data notifications. Both registerListen and
	 * the ControllerListener callbacks send to it.
	 */
	private final IDTechUsbHidMsg msg;
	/**
	 * Holds the current reader type. The constructor reads it once to choose the USB IDs.
	 * registerListen and onDeviceAttached overwrite it after a successful init, so the value after
	 * connecting can differ from the one used at construction.
	 */
	private IDT_Device.TaskExport taskExport;
	/**
	 * True only after usbController.init() has succeeded. It is cleared on detach and by
	 * unregisterListen. sendCommand, sendCommandOnly, sendCommandForRKI and the listen or swipe
	 * starters return null or false while it is false. Being volatile, a write on one thread is
	 * seen by reads on any other thread.
	 */
	private volatile boolean connected;
	/**
	 * Created in the constructor with the same listener, message sink and bypass listener on every
	 * branch. Only the two hex values differ.
	 */
	private UsbController usbController = null;
	/**
	 * Passed unchanged to the UsbController. This class never calls it directly.
	 */
	private USBBypassListener bypassListener;
	
	/**
	 * All three external* methods forward to the controller only when IDT_Device.getUSBBypass()
	 * returns true. Otherwise the call does nothing, so callers can invoke them unconditionally.
	 */
	public void externalConnect()
	{
		if(IDT_Device.getUSBBypass())
		{
			if(this.usbController != null)
			{
				this.usbController.externalConnect();
			}
		}
	}
	
	/**
	 * Same bypass gate as externalConnect. Any state change comes from the controller; connected
	 * is not cleared here.
	 */
	public void externalDisconnect()
	{
		if(IDT_Device.getUSBBypass())
		{
			if(this.usbController != null)
			{
				this.usbController.externalDisconnect();
			}
		}
	}
	
	/**
	 * Same bypass gate. Whatever the controller does afterwards, such as calling onDeviceNotFound,
	 * happens on its side.
	 */
	public void externalDeviceNotFound()
	{
		if(IDT_Device.getUSBBypass())
		{
			if(this.usbController != null)
			{
				this.usbController.externalDeviceNotFound();
			}
		}
	}
	
	/**
	 * Loop flag for WakeupThread. startWakeup and stopWakeup write it, the thread reads it on
	 * every pass, and the thread's finally block clears it when the thread ends.
	 */
	boolean wakeupActive = false;
	/**
	 * The running wakeup thread, kept so stopWakeup can join it. It is null before the first start
	 * and after every stop.
	 */
	private WakeupThread wakeupThread = null;
	

	/**
	 * Only builds the UsbController; it does not open the device. registerListen does that. usbPID
	 * matters only for DEVICE_NEO2_USB and for non-SRED DEVICE_KIOSK_III. Every other type uses a
	 * fixed second hex value, and every branch uses 0x0ACD as the first.
	 */
	public IDTechUsbHid(IDTechUsbHidMsg msg,
	                    Context context,
	                    IDT_Device.TaskExport taskExport,
			    USBBypassListener bypassListener,
	                    int usbPID)
	{
		this.bypassListener = bypassListener;
		this.msg = msg;
		this.connected = false;
		
		this.taskExport = taskExport;
		
		// The reader type is read once, here. For example, DEVICE_VP8800 yields the pair 0x0ACD
		// and 0x4210, and any type not listed falls to the default pair ending 0x3110.
		switch (taskExport.getReaderType()) 
        {
            case DEVICE_MINISMART_II:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3410, this.bypassListener);
                break;
            case DEVICE_VP3300_AJ_USB:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3520, this.bypassListener);
                break;
            case DEVICE_VP3300_BT_USB:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3540, this.bypassListener);
                break;
            case DEVICE_UNIPAY_I_V_USB:
                // The static IDT_Device._isTTK flag selects between the two values for this reader
                // type. It is read at construction time only.
                if (IDT_Device._isTTK){
                    this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3140, this.bypassListener);
                }else{
                    this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3130, this.bypassListener);
                }
                break;
            case DEVICE_VENDI:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3510, this.bypassListener);
                break;
            case DEVICE_BTPAY_USB:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x2910, this.bypassListener);
                break;
            case DEVICE_AUGUSTA:
                // The flags are tested in order SRED, then TTK, then Thales, so when several are
                // set the first one wins. For example, SRED and TTK both true gives 0x3920.
                if(IDT_Device._isSRED) {
                    this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3920, this.bypassListener);
                }
                else if(IDT_Device._isTTK) {
                    this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3830, this.bypassListener);
                }
		else if(IDT_Device._isThales) {
			this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x4410, this.bypassListener);
		}
                else{
                    this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3820, this.bypassListener);
                }
                break;
            case DEVICE_KIOSK_III:
                // SRED takes priority. Only the non-SRED case looks at usbPID.
                if(IDT_Device._isSRED) {
                    this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x2830, this.bypassListener);
                }
                else {
                    // Zero means no ID was supplied. For example, usbPID 0 gives 0x3710, and
                    // usbPID 0x3715 is passed through as is.
                    if (usbPID ==0){
                        this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3710, this.bypassListener);
                    }else
                        this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, usbPID, this.bypassListener);
                }
                break;
            case DEVICE_PIP_READER:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x4640, this.bypassListener);
                break;
            case DEVICE_VP3300_USB:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3530, this.bypassListener);
                break;
	    case DEVICE_VP2000:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x4434, this.bypassListener);
                break;
	    case DEVICE_NEO2_USB:
		    // Unlike Kiosk III, there is no zero check here, so usbPID is passed through even when
		    // it is 0.
		    this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, usbPID, this.bypassListener);
		    break;
            case DEVICE_VP8800:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x4210, this.bypassListener);
                break;
            case DEVICE_SECUREMAG:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x2010, this.bypassListener);
                break;
            case DEVICE_SECUREMAG_KB:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x2030, this.bypassListener);
                break;
            // Any reader type without its own case, including non-USB ones, gets this default
            // pair.
            default:
                this.usbController = new UsbController(context, msg, new ControllerListener(), 0x0ACD, 0x3110, this.bypassListener);
                break;

        }

	}
	
	/**
	 * Registers the controller's receiver once, guarded by isRegistered so repeated calls do not
	 * register twice, then tries init. On success it sets connected, copies the device type into
	 * taskExport and notifies msg. If init fails nothing changes and no message is sent; a later
	 * attach reaches onDeviceAttached instead.
	 */
	public void registerListen()
	{
		if(!this.usbController.isRegistered()) 
		{
			this.usbController.registerReceiver();
		}
		
		if (usbController.init())
		{
			this.connected = true;
			
			// Copies Common.getDeviceType() into taskExport for each listed USB type. Any other
			// value, including a non-USB type, becomes DEVICE_UNIPAY_USB. For example,
			// DEVICE_VP8800 stays DEVICE_VP8800, while DEVICE_UNIPAY becomes DEVICE_UNIPAY_USB.
			if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) 
			{
				taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB);
			}
			else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) 
			{
				taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
			}
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) 
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) 
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) 
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) 
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VENDI);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER);
            }
	    else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP2000);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG)
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG);
            }
            else if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
            {
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB);
            }
			else
			{
				taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB);
			}
			
			// Sent only after connected and the reader type are both updated, so a listener that
			// queries either during the callback sees the new values.
			this.msg.usb_onReceiveMsgConnected();
		}
	}
	
	/**
	 * Clears connected without calling usb_onReceiveMsgDisconnected, unlike onDeviceDetached.
	 * Commands return null after this until registerListen succeeds again.
	 */
	public void unregisterListen()
	{
		if(this.usbController.isRegistered())
		{
			this.usbController.unregisterReceiver();
		}
		this.connected = false;
	}
	
	public boolean isReaderConnected()
	{
		return this.connected;
	}
	
	/**
	 * Callback target handed to UsbController. Each callback writes the outer instance's connected
	 * and taskExport fields through the hid alias.
	 */
	private final class ControllerListener implements UsbControllerMsg
	{
		private IDTechUsbHid hid;
		
		private ControllerListener()
		{
			// An alias for the outer instance. The callbacks go through it instead of the implicit
			// outer reference.
			this.hid = IDTechUsbHid.this;
		}
		
		/**
		 * Runs init again on attach and does nothing if it fails. On success it marks the link
		 * connected, converts the reader type to its USB form and notifies msg, in the same order
		 * as registerListen.
		 */
		public final void onDeviceAttached()
		{
			if(this.hid.usbController.init())
			{
				this.hid.connected = true;

                // Four non-USB types are mapped to their USB counterparts: UNIPAY, VP3300_AJ,
                // UNIPAY_I_V and BTPAY. For example, DEVICE_BTPAY becomes DEVICE_BTPAY_USB. The
                // other listed types are set to themselves, and any unlisted type, such as
                // DEVICE_UNIPAY_USB, is left as it was.
                if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) 
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) 
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
                } 
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP2000);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) 
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VENDI);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800);
                }
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG);
                } 
                else if(this.hid.taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
                {
                    this.hid.taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB);
                }

				// Unlike registerListen, there is no fallback to DEVICE_UNIPAY_USB before
				// notifying.
				this.hid.msg.usb_onReceiveMsgConnected();
			}
		}
		
		/**
		 * Clears connected before sending the message, so a listener calling isReaderConnected
		 * sees false. It then restarts the controller's connection check so a later reattach can
		 * reach onDeviceAttached.
		 */
		public final void onDeviceDetached()
		{
			this.hid.connected = false;
			this.hid.msg.usb_onReceiveMsgDisconnected();
			
			if (this.hid.usbController != null)
			{
				this.hid.usbController.startCheckingConnection();
			}
		}
		
		/**
		 * Leaves connected and msg untouched. It only restarts the controller's connection check.
		 */
		public final void onDeviceNotFound()
		{
			if (this.hid.usbController != null)
			{
				this.hid.usbController.startCheckingConnection();
			}
		}
		
		/**
		 * Logs the whole payload as hex, then forwards the same array to msg without copying or
		 * parsing it.
		 */
		public final void onDeviceMSRData(byte[] data)
		{
			UMLog.i("SDK::USB", "Data: " + Common.getHexStringFromBytes(data));
			
			this.hid.msg.usb_onReceiveMsgCardData(data);
		}
	}
	
	/**
	 * Returns null at once when not connected, without touching the wakeup thread. Otherwise it
	 * pauses wakeup, disables swipe except on SecureMag types, frames the text with
	 * Common.makeCommand and blocks in usbController.sendCommand. It then restarts wakeup and
	 * returns the controller's reply, which may be null.
	 */
	public byte[] sendCommand(String data, int timeout)
	{
		if (!this.connected) 
		{
			return null;
		}

		// The wakeup thread also writes through usbController. It is joined here so its zero
		// packet cannot be sent while this command is in progress.
		if (Common.isNeedWakeup())
		{
			stopWakeup();
		}
		
		// Both SecureMag types skip disableSwipe. Every other type has swipe disabled before each
		// command.
		if(Common.getDeviceType() !=  ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG && Common.getDeviceType() !=  ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
		    usbController.disableSwipe();
		}
		
		byte[] command = Common.makeCommand(data);
		
		UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: " + timeout);
		
		byte[] respData = this.usbController.sendCommand(command, timeout);
		
		// Common.isNeedWakeup() is read again here, so a wakeup thread starts only if it is still
		// needed after the reply arrives.
		if (Common.isNeedWakeup())
		{
			startWakeup();
		}
		
		return respData;
	}
	
	/**
	 * Same flow as sendCommand, but it always disables swipe, with no SecureMag exception, and
	 * hands the frame to usbController.sendCommandOnly instead.
	 */
	public byte[] sendCommandOnly(String data, int timeout)
	{
		if (!this.connected)
		{
			return null;
		}
		
		if (Common.isNeedWakeup())
		{
			stopWakeup();
		}
		
		this.usbController.disableSwipe();
		
		byte[] command = Common.makeCommand(data);
		
		UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: " + timeout);
		
		byte[] respData = this.usbController.sendCommandOnly(command, timeout);
		
		if (Common.isNeedWakeup())
		{
			startWakeup();
		}
		
		return respData;
	}

    /**
     * One-off manual wakeup. It disables swipe, calls writeNothing and logs the returned code. It
     * does not check connected or touch the wakeup thread.
     */
    public void PAT_Wakeup()
    {
        byte[] command = null;

        this.usbController.disableSwipe();
        command = new byte[1];
        command[0] = 0;
        int ret = this.usbController.writeNothing();
        
        UMLog.i("**writeNothing:"," ret = "+ret);
    }

    // Sends a zero packet every 4 seconds while wakeup is active
    final class WakeupThread extends Thread
    {
        /**
         * The outer instance, used to reach usbController from the thread.
         */
        private IDTechUsbHid hid;
        
        WakeupThread()
        {
            this.hid = IDTechUsbHid.this;
        }
        
        /**
         * Polls the clock every 300 ms and sends a one-byte zero packet, with 5 as the last
         * argument, once more than 4000 ms have passed since the last send. For example, with
         * lasttime at 0, passes at roughly 300, 600 ... 3900 only sleep, and the pass near 4200
         * sends and resets lasttime. An interrupt during the sleep ends the thread at once.
         */
        public final void run()
        {
            setName("Wakeup PAT-110 Thread Background");
    
            try
            {
                long lasttime = System.currentTimeMillis();
                
                // The flag is checked at the top and after every send or sleep, so a clear from
                // stopWakeup is noticed within about one 300 ms sleep or one send.
                while (wakeupActive)
                {
                    if (!wakeupActive)
                    {
                        return;
                    }
    
                    try
                    {
                        long current = System.currentTimeMillis() - lasttime;
                        
                        if( current > 4000 )
                        {
                            lasttime = System.currentTimeMillis();

                            // Swipe is disabled before each zero packet, as in the foreground
                            // command methods.
                            hid.usbController.disableSwipe();
                            byte []cmd = new byte[1];
                            cmd[0] = 0;
                            hid.usbController.PAT_wakeup_sendCommand(cmd, 5);
                            
                            UMLog.i( "**Wakeup: Zero Packet **"+current, " Zero Packet  ");
                        }
                        else
                        {
                            Thread.sleep(300);
                        }
                    }
                    catch (InterruptedException localInterruptedException)
                    {
                        return;
                    }
    
                    if (!wakeupActive)
                    {
                        return;
                    }
                    
                }
            }
            catch (Exception localException)
            {
                // Any other exception ends the loop after its stack trace is printed. The finally
                // block still clears the flag.
                localException.printStackTrace();
            }
            finally
            {
                // Clears the flag on every exit path, so wakeupActive never stays true after the
                // thread has died.
                wakeupActive = false;
            }
        }
    }
    
    /**
     * Stops and joins any running thread first, so calls through this method never leave two
     * wakeup threads sending. The flag is set before start so the new thread's first loop test
     * sees true.
     */
    private void  startWakeup()
    {
        if(wakeupActive == true)
        {
            stopWakeup();
        }

        wakeupActive = true;
        wakeupThread = new WakeupThread();
        wakeupThread.start();
    }

    /**
     * Returns at once if no thread is active. Otherwise it clears the flag, gives the thread 200
     * ms to notice, then joins until it is dead, retrying join if interrupted. When it returns, no
     * zero packet is being sent, and the reference is dropped.
     */
    private void stopWakeup()
    {
        if (!wakeupActive)
        {
            return;
        }

        wakeupActive = false;
        
        try
        {
            Thread.sleep(200);
        }
        catch (InterruptedException localInterruptedException)
        {
            localInterruptedException.printStackTrace();
        }
        
        if (wakeupThread != null)
        {
            while (wakeupThread.isAlive())
            {
                try
                {
                    wakeupThread.join();
                }
                catch (InterruptedException localInterruptedException1)
                {
                }
            }
            wakeupThread = null;
        }
    }
    
    
	/**
	 * Builds its own frame instead of using Common.makeCommand: 0x02, a two-byte payload length
	 * with the low byte first, the payload, an XOR checksum, an additive checksum, and 0x03. It
	 * does not pause the wakeup thread. A null data value sends a null command to the controller.
	 */
	public byte[] sendCommandForRKI(String data, int timeout)
	{
		byte[] command = null;
	    if (!this.connected)
	    {
	    	return null;
	    }

	    this.usbController.disableSwipe();
	    
	    if (data == null)
	    {
	      command = null;
	    }
	    else
	    {
	      String str1 = data;
	      // data is hex text. The first byte seeds the sum, and the loop adds each later byte.
	      byte[] arrayOfByte1 = Common.getByteArray(data);
	      byte[] arrayOfByte2 = new byte[1];
	      arrayOfByte2[0] = arrayOfByte1[0];
	      
	      // additive checksum
	      for (int j = 1; j < arrayOfByte1.length; j++)
	      {
	    	  // The cast to byte wraps the sum modulo 256. For example, 0xF0 plus 0x20 gives 0x10.
	    	  arrayOfByte2[0] = ((byte)(arrayOfByte2[0] + arrayOfByte1[j]));
	      }
	      
	      String str2 = Common.getHexStringFromBytes(arrayOfByte2);
	      // The payload is parsed again from the same text, so the XOR pass starts from the
	      // original bytes.
	      arrayOfByte1 = Common.getByteArray(str1);
	      arrayOfByte2 = new byte[1];
	      arrayOfByte2[0] = arrayOfByte1[0];
	      
	      // XOR checksum
	      for (int i = 1; i < arrayOfByte1.length; i++)
	      {
	    	  arrayOfByte2[0] = ((byte)(arrayOfByte2[0] ^ arrayOfByte1[i]));
	      }
	      
	      String str3 = Common.getHexStringFromBytes(arrayOfByte2);
	      byte[] arrayOfByte3 = new byte[2];
	      byte[] arrayOfByte4 = new byte[1];
	      // Length is half the hex character count, which is the payload byte count. It is stored
	      // low byte first: 300 bytes gives 2C 01.
	      short val = (short) (str1.length() / 2);
	      arrayOfByte3[0] = ((byte)val);
	      arrayOfByte3[1] = ((byte)(val >> 8));
	      arrayOfByte4[0] = arrayOfByte3[0];
	      
	      String str4 = Common.getHexStringFromBytes(arrayOfByte3);
	      // XOR comes before the sum in the frame. For example, data "0303" gives sum 06 and XOR
	      // 00, so the frame is 02 0200 0303 00 06 03.
	      command = Common.getByteArray("02" + str4 + str1 + str3 + str2 + "03");
	    }
	    
	    byte[] command1 = command;
	    UMLog.i("**sendCommandForRKI**", Common.base16Encode(command1) + " timeout: " + timeout);
	    byte[] localByte1 = this.usbController.sendCommandForRKI(command1, timeout);
	    return localByte1;		
	}

	
	/**
	 * When not connected, it clears IDT_Device.isCommandRunning before returning false, so a
	 * caller that set it is not left marked busy. Otherwise it returns the controller's
	 * enableSwipe result.
	 */
	public boolean startSwipeCard()
	{
		UMLog.i("SDK::USB", "To enable Swipe...");

		if(!this.connected)
		{
			IDT_Device.isCommandRunning = false;
			return false;
		}
	
		return this.usbController.enableSwipe();
	}

	/**
	 * Returns false when not connected. Unlike startSwipeCard, it leaves isCommandRunning alone.
	 */
	public boolean startListenCard()
	{
		UMLog.i("SDK::USB", "To enable Listen...");

		if(!this.connected)
		{
			return false;
		}
	
		return this.usbController.enableListen();
	}

	/**
	 * Delegates directly, without a connected check. The controller fills resDataReceive, and
	 * timeOutOK is passed through unchanged.
	 */
	public boolean readMessage(int timeout, long time, ResDataStruct resDataReceive, boolean timeOutOK)
	{
		return usbController.readMessage(timeout,time,resDataReceive, timeOutOK);
	}

	/**
	 * No connected check. The controller's disableListen result is returned as is.
	 */
	public boolean stopListenCard()
	{
		UMLog.i("SDK::USB", "To disable Listen...");

		return this.usbController.disableListen();
		
	}

	/**
	 * Always returns true, whatever the controller does with the value.
	 */
	public boolean setTimeoutOfSwipeCard(int puTimeout)
	{
		this.usbController.setTimeoutOfSwipeCard(puTimeout);
		return true;
	}
	
	/**
	 * Delegates directly. The controller fills resDataS, and there is no connected check.
	 */
	public void readBuffer(ResDataStruct resDataS)
	{
		usbController.readBuffer(resDataS);
	}
	
	/**
	 * Shared by all instances and threads. True means the next update call runs the first phase,
	 * which ends by reporting 310 and setting this false. Most failure and success exits set it
	 * back to true. Script runs on Kiosk III and PIP also use it to skip the C7 41 line in the
	 * second pass.
	 */
	public static boolean isFirstTimeEraseSpace = true;
	/**
	 * Set while the NEO2 application block transfer runs, so a second call made during a transfer
	 * returns at once. Failures and completion clear it.
	 */
	public static boolean isStartFirmwareUpadte = false;

	/**
	 * Returns as soon as the thread has started. True means only that the update began; progress
	 * and result codes arrive later through msg. It returns false only when usbController is null.
	 */
	public boolean updateFirmware(FirmwareUpdateToolMsg msg, FirmwareUpdateTool.FMStruct fmData)
	{
		if (usbController == null) {
			return false;
		}

		FwUpdateThread localFwUpdateThread = new FwUpdateThread(fmData, msg);
		localFwUpdateThread.start();
		
		return true;
	}
	
	/**
	 * Runs one transfer per start. The path is chosen at run time from Common.getDeviceType(),
	 * Common.update_type and whether fmStruct.commands is null.
	 */
	public class FwUpdateThread extends Thread
	{
		private FirmwareUpdateTool.FMStruct fmStruct;
		private FirmwareUpdateToolMsg updateMsg;
		private IDTechUsbHid hid;
		
		private FwUpdateThread(FirmwareUpdateTool.FMStruct paramFMData, FirmwareUpdateToolMsg paramMsg)
		{
			this.fmStruct = paramFMData;
			this.updateMsg = paramMsg;
			this.hid = IDTechUsbHid.this;
		}
		
		/**
		 * Picks one of two families. The first family handles devices not in the script list, plus
		 * NEO2 when fmStruct.commands is null; it splits into three NEO2 paths by update type and
		 * one path for other devices. The second family is the line-by-line script loop after the
		 * big branch. Reply checks differ by path: most NEO2 paths require length at least 16 and
		 * byte 11 equal to zero, and the other-device path tests byte 3.
		 */
		public void run()
		{
            byte[] src;
            String srccStr;
            int timeout = 0;

            // For example, DEVICE_NEO2_USB with a script goes to the script loop, DEVICE_NEO2_USB
            // without one stays here, and DEVICE_AUGUSTA always stays here.
            if(Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
              && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
              && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
              && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
              && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
              && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
              && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
	      && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
	      && !(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB && this.fmStruct.commands != null))
            {
                byte[] compareByte = null;
                byte[] templenCommand0 = null;
                
                // NEO2 without a script splits on Common.update_type into application, RT1050 and
                // kernel transfers.
                if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                {
                    // Application update takes two calls. The first call brings the reader into
                    // bootloader mode and reports 310. The next call, with isFirstTimeEraseSpace
                    // false, sends the image blocks.
                    if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_APPLICATION)
                    {
                        IDT_Device.kernel = false;
                        if(isFirstTimeEraseSpace == true)
                        {
                            IDT_Device.isCommandRunning = true;
                            
                            // Sends query 29 00 through sendCommand, so wakeup and swipe handling
                            // apply. isCommandRunning is set only for the duration of that
                            // exchange.
                            byte cmd[] = Common.grsiP2Command((byte)0x29, (byte)0x00, new byte[0]);
                            src = hid.sendCommand(Common.getHexStringFromBytes(cmd), 3);

                            IDT_Device.isCommandRunning = false;
                            if ((src != null) && (src.length >= 16) && src[11] == (byte)0x00)
                            {
                                srccStr = Common.getHexStringFromBytes(src);
                                // A reply containing this hex text means no C7 41 is sent.
                                // Bootloader mode is set, 310 is reported and the first phase
                                // ends.
                                if ( srccStr.contains("426F6F746C6F61646572"))
                                {
                                    Common.setBootLoaderMode(true);
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(310);
                                    isFirstTimeEraseSpace = false;
                                    IDT_Device.isCommandRunning = false; 
                                    return;
                                }
                                else
                                {
                                    IDT_Device.isCommandRunning = true;
                                    // Otherwise C7 41 is sent. Success takes the same 310 exit and
                                    // also clears isStartFirmwareUpadte.
                                    src = hid.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0xC7, (byte)0x41, new byte[0])), 3);
                                    IDT_Device.isCommandRunning = false;
                                    if (src != null && src.length >= 16 && src[11] == (byte)0x00) 
                                    {
                                        Common.setBootLoaderMode(true);
                                        updateMsg.onReceiveMsgUpdateFirmwareResult(310);
                                        isFirstTimeEraseSpace = false;
                                        isStartFirmwareUpadte = false;
                                        IDT_Device.isCommandRunning = false;
                                        return;
                                    }
                                    
                                    // A failed C7 41 reports 302 and keeps isFirstTimeEraseSpace
                                    // true, so the next call repeats the first phase.
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(302);
                                    IDT_Device.isCommandRunning = false; 
                                    isFirstTimeEraseSpace = true;
                                    return;
                                }
                            }
                            else
                            {
                                // A failed or short reply to the query also reports 302, leaving
                                // the flags untouched.
                                updateMsg.onReceiveMsgUpdateFirmwareResult(302);
                                IDT_Device.isCommandRunning = false; 
                                return;
                            }
                        }
                        else
                        {
                            // A second-phase call made while one is already running returns
                            // without reporting anything.
                            if(isStartFirmwareUpadte == true)
                            {
                               return;
                            }
                            
                            isStartFirmwareUpadte = true;
                            
                            // block0 holds a 4-byte header plus 256 data bytes; blockN holds a
                            // 4-byte header plus 1024.
                            byte[] block0 = new byte[260];
                            byte[] blockN = new byte[1028];
                            
                            // Block count is read from bytes 16 and 17 of blockS, low byte first.
                            // For example, 2C 01 gives 300.
                            int nCount = (0x000000FF & fmStruct.blockS[16]) + ((0x000000FF & fmStruct.blockS[17])<< 8);
                            
                            // Image data starts at offset 64, and pos walks through it in send
                            // order: 2 × 256 bytes, then nCount × 1024, then a final 256.
                            int pos = 64;
                            int block0Pos = 1, blockNPos = 0;
                            block0[block0Pos] = 0x00; block0Pos++;
                            block0[block0Pos] = 0x00; block0Pos++;
                            block0[block0Pos] = 0x00; block0Pos++;
                            
                            UMLog.i("**FwUpdateThread**", "Update K81 or Bootloader");
                            
                            // Two small blocks. Header byte 0 is the index, 0 or 1, and bytes 1–3
                            // are zero.
                            for(int i =0; i < 2; i++)
                            {
                                block0Pos = 1;
                                
                                blockNPos = 0;
                                block0[blockNPos] = (byte)i; blockNPos++;

                                System.arraycopy(fmStruct.blockS, pos, block0, 4, 256);
                                pos = pos + 256;
                                
                                UMLog.i("**FwUpdateThread**", i + " " +"smallBlock.length="+block0.length + " "+Common.base16Encode(block0));
                                // Sent with sendCommandFw and a timeout of 3, bypassing the wakeup
                                // and swipe handling in sendCommand. Any failed block reports 303
                                // and resets both flags.
                                src = hid.usbController.sendCommandFw(Common.grsiP2Command((byte)0xC7, (byte)0x43, block0),3);
                                if ((src != null) && (src.length >= 16) && src[11] == (byte)0x00)
                                {
                                    try
                                    {
                                        Thread.sleep(100);
                                    }
                                    catch (InterruptedException ex)
                                    {
                                    }
                                 
                                    if(isFirstTimeEraseSpace == false)
                                    {
                                        // With nCount 300 the divisor is (303/100) = 3, so both
                                        // small blocks report 0. Integer division keeps progress
                                        // low until the large blocks.
                                        updateMsg.onReceiveMsgUpdateFirmwareProgress(
                                                i / (((nCount+3) / 100) == 0 ? 1 : ((nCount+3) / 100))); 
                                    }
                                }
                                else
                                {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                    isStartFirmwareUpadte = false;
                                    isFirstTimeEraseSpace = true;
                                    IDT_Device.isCommandRunning = false;
                                    return;
                                }
                            }
                            
                            byte[] blockBase= new byte[4]; 
                            blockBase[0] = 0x00;
                            blockBase[1] = 0x00;
                            blockBase[2] = fmStruct.blockS[17];
                            blockBase[3] = fmStruct.blockS[16];
                            
                            // Start address is read big-endian from bytes 18–21. For example, 00
                            // 01 20 00 gives 0x12000.
                            int address = ((0xFF & fmStruct.blockS[18])<<24) + ((0xFF & fmStruct.blockS[19])<<16) + ((0xFF & fmStruct.blockS[20])<<8) + (0xFF & fmStruct.blockS[21]);
                            for (int i=0; i<nCount; i++)
                            {
                                blockNPos = 0;
                                // Each large block's header is the address low byte first. 0x12000
                                // gives 00 20 01 00. After each success the address grows by
                                // 0x400, so the next header is 00 24 01 00.
                                blockN[blockNPos] = (byte)(address);blockNPos++;
                                blockN[blockNPos] = (byte)(address >> 8);blockNPos++;
                                blockN[blockNPos] = (byte)(address >> 16);blockNPos++;
                                blockN[blockNPos] = (byte)(address >>> 24);blockNPos++;
                                System.arraycopy(fmStruct.blockS, pos, blockN, 4, 0x400);
                                
                                UMLog.i("**FwUpdateThread**", i+2 + " " +"largeBlock.length="+blockN.length + " " + Common.base16Encode(blockN));
                                
                                src = hid.usbController.sendCommandFw(Common.grsiP2Command((byte)0xC7, (byte)0x43, blockN), 3);
                                if ((src != null) && (src.length >= 16) && src[11] == (byte)0x00)
                                {
                                    pos = pos + 0x400;
                                    address = address + 0x400;
                                    
                                    blockBase[0] = (byte)((i+1)>>8);
                                    blockBase[1] = (byte)(i+1);
                                    
                                    // With nCount 300 the divisor is 3, so block i reports
                                    // (i+2)/3, reaching 100 at i = 298. When nCount is below 97
                                    // the divisor is forced to 1, so progress equals i+2, capped
                                    // at 100.
                                    int percent = (i+2) / 
                                            (((nCount+3) / 100) == 0 ? 1 : ((nCount+3) / 100)); 
                                    
                                    if(percent > 100)
                                    {
                                       percent = 100; 
                                    }
                                    if(isFirstTimeEraseSpace == false)
                                    {
                                        updateMsg.onReceiveMsgUpdateFirmwareProgress(percent); 
                                    } 
                                }
                                else
                                {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                    isStartFirmwareUpadte = false;
                                    isFirstTimeEraseSpace = true;
                                    IDT_Device.isCommandRunning = false;
                                    return;
                                }
                            }
                            
                            try
                            {
                                // Waits 2 s after the last large block before the closing block is
                                // sent.
                                Thread.sleep(2000);
                            }
                            catch (InterruptedException ex)
                            {

                            }
                            
                            block0Pos = 0;
                            // The closing block has header FF FF FF FF and carries the 256 bytes
                            // that follow the last large block, at offset 64 + 512 + nCount ×
                            // 1024. It gets a longer timeout of 7.
                            block0[block0Pos] = (byte)0xFF; block0Pos++;
                            block0[block0Pos] = (byte)0xFF; block0Pos++;
                            block0[block0Pos] = (byte)0xFF; block0Pos++;
                            block0[block0Pos] = (byte)0xFF; block0Pos++;
                            System.arraycopy(fmStruct.blockS, pos, block0, 4, 256);
                            src = hid.usbController.sendCommandFw(Common.grsiP2Command((byte)0xC7, (byte)0x43, block0),7);
                            if ((src == null) || (src.length < 16) || src[11] != (byte)0x00)
                            {
                                updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                isStartFirmwareUpadte = false;
                                isFirstTimeEraseSpace = true;
                                IDT_Device.isCommandRunning = false;
                                return;
                            }
                            if(isFirstTimeEraseSpace == false)
                            {
                                updateMsg.onReceiveMsgUpdateFirmwareProgress(100); 
                            }
                            
                            try
                            {
                                // Waits 3 s before reporting 301. Bootloader mode is then cleared
                                // and both flags reset, so the next call starts again with the
                                // first phase.
                                Thread.sleep(3000);
                            }
                            catch (InterruptedException ex)
                            {

                            }
                            
                            UMLog.i("**FwUpdateThread**", "Second smallBlock done");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(301);  
                            Common.setBootLoaderMode(false);
                            isFirstTimeEraseSpace = true;
                            isStartFirmwareUpadte = false;
                            IDT_Device.isCommandRunning = false;
                        }
                    }
                    else if(Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_RT1050)
                    {
                        // RT1050 path, single call. It sends C7 45 or C7 48 with the total length,
                        // then 1024-byte C7 46 blocks, then a C7 47 remainder.
                        IDT_Device.kernel = false;   
                        int offset = 0;
                        
                        IDT_Device.isCommandRunning = true;
                        
                        byte cmd[]=null;
                        // Start data is 0x10 followed by the image length as four bytes, low byte
                        // first. For example, 5000 bytes (0x1388) gives 10 88 13 00 00.
                        byte data1[]=new byte[5];
                        data1[offset] = (byte)0x10;offset++;
                        
                        data1[offset] = (byte)(fmStruct.blockS.length);offset++;
                        data1[offset] = (byte)(fmStruct.blockS.length>>8 & 0xFF);offset++;
                        data1[offset] = (byte)(fmStruct.blockS.length>>16 & 0xFF);offset++;
                        data1[offset] = (byte)(fmStruct.blockS.length>>24);offset++;
                        int cmdIndex = 0x45;
                        
     
                        // Version query 29 80, sent through sendCommand. A failed or short reply
                        // reports 303 before anything is written.
                        src = hid.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte)0x29, (byte) 0x80, new byte[0])), 3);
                        if ((src != null) && (src.length >= 16) && src[11] == 0x00) {
                            // The reply is read as ASCII, and the 14 characters starting at the
                            // first 'v' are compared as strings, character by character.
                            String resp = Common.getAsciiFromByte(src);
                            int startC = resp.indexOf("v");
                            int endC = startC + 14;
                            String ver = new String(resp.substring(startC, endC));
                            
                            // For example, v1.00.030.0001 is below v1.00.040.0000 and above
                            // v1.00.001.0098, so it uses 0x48. v1.00.100.0000 is not below
                            // v1.00.040.0000 and not above v1.00.500.0020, so it keeps 0x45.
                            if(ver.compareTo("v1.00.040.0000") < 0) {
                                // versions above v1.00.001.0098 and below v1.00.040.0000 use 0x48
                                if(ver.compareTo("v1.00.001.0098") > 0) {
                                    cmdIndex = 0x48;
                                }
                            } else {
                                // but if ver is > v1.00.500.0020, use 0x48
                                if(ver.compareTo("v1.00.500.0020") > 0) {
                                    cmdIndex = 0x48;
                                }
                            }
                        }
                        else
                        {
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                            IDT_Device.isCommandRunning = false; 
                            return;
                        }
                        
                        
                        UMLog.i("**FwUpdateThread**", "Update RT1050");
                        cmd = Common.grsiP2Command((byte)0xC7,(byte)cmdIndex, data1);

                        src = hid.usbController.sendCommandFw(cmd,3);
                        
                        // A failed start command is resent up to ten more times, 500 ms apart. If
                        // the tenth resend also fails, 303 is reported, so there are at most
                        // eleven attempts.
                        if(src == null || src.length < 16 || src[11] != 0x00) {
                            for(int i=0; i<10; i++) {
                                try
                                {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException localInterruptedException1)
                                {
                                    localInterruptedException1.printStackTrace();
                                }

                                src = hid.usbController.sendCommandFw(cmd, 3);

                                if(src != null && src.length >= 16 && src[11] == (byte)0x00) {
                                    break;
                                }

                                if(i == 9) {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                    IDT_Device.isCommandRunning = false;
                                    return;
                                }
                            }
                        }

                        
                        try
                        {
                            // Waits 1.5 s after the start command is accepted, before the first
                            // data block.
                            Thread.sleep(1500);
                        }
                        catch (InterruptedException localInterruptedException1)
                        {
                            localInterruptedException1.printStackTrace();
                        }
                        
                        
                        byte[] block1 = new byte[1028];
                                                
                        // Example: 5000 bytes give 4 full blocks and 904 remaining bytes.
                        int blocks = fmStruct.blockS.length / 1024;
                        int remaining = fmStruct.blockS.length % 1024;
                        int pos = 0;
                        
                        int percent;
                        for(int i = 0; i < blocks; i++)
                        {
                            // Header is 0x10, 0x00, then the block index low byte first. Block 300
                            // gives 10 00 2C 01.
                            block1[0] = 0x10;
                            block1[1] = 0x0;
                            block1[2] = (byte)i;
                            block1[3] = (byte)(i >> 8);
                            
                            System.arraycopy(fmStruct.blockS, pos, block1, 4, 1024);
                            
                            src = hid.usbController.sendCommandFw(Common.grsiP2Command((byte)0xC7, (byte)0x46, block1),3);

                            // Same retry rule as the start command: up to ten resends of the same
                            // block, then 303.
                            if(src == null || src.length < 16 || src[11] != 0x00) {
                                for(int k=0; k<10; k++) {           //loop 10 times if failed
                                    try
                                    {
                                        Thread.sleep(500);
                                    }
                                    catch (InterruptedException localInterruptedException1)
                                    {
                                        localInterruptedException1.printStackTrace();
                                    }

                                    src = hid.usbController.sendCommandFw(Common.grsiP2Command((byte)0xC7, (byte)0x46, block1),3);

                                    if(src != null && src.length >= 16 && src[11] == (byte)0x00) {
                                        break;
                                    }

                                    if(k == 9) {
                                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                        IDT_Device.isCommandRunning = false;
                                        return;
                                    }
                                }
                            }


                            pos += 1024;

                            // The divisor is (blocks+1)/100, forced to 1 when that is zero. With
                            // 500 blocks it is 5, so block 499 reports 500/5 = 100. With 4 blocks
                            // each step reports i+1.
                            percent = ((i+1) / (((blocks+1) / 100) == 0 ? 1 : ((blocks+1) / 100)));
                            
                            if(percent > 100)
                            {
                               percent = 100; 
                            }

                            if( i == blocks){
                                updateMsg.onReceiveMsgUpdateFirmwareProgress(100);
                            }else{   
                                updateMsg.onReceiveMsgUpdateFirmwareProgress(percent); 
                            }
                            
                        }
                        
                        // Done block N sending
                        try
                        {
                            // Waits 2 s after the last full block before sending the remainder.
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException localInterruptedException1)
                        {
                            localInterruptedException1.printStackTrace();
                        }
                        
                        // The remainder frame is 0x10 followed by the leftover bytes, with no
                        // index. If the length divides by 1024 exactly, this is a single byte,
                        // 0x10.
                        byte[] blockN = new byte[remaining + 1];
                        blockN[0] = 0x10;
                        System.arraycopy(fmStruct.blockS,pos, blockN, 1,remaining);  

                        src = hid.usbController.sendCommandFw(Common.grsiP2Command((byte)0xC7, (byte)0x47, blockN),7);

                        // The first attempt accepts byte 11 equal to 0x00 or 0x63. The up to ten
                        // retries accept only 0x00.
                        if(src == null || src.length < 16 || 
                            (src[11] != 0x00 && src[11] != (byte)0x63)) {
                            for(int k=0; k<10; k++) {
                                try
                                {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException localInterruptedException1)
                                {
                                    localInterruptedException1.printStackTrace();
                                }

                                src = hid.usbController.sendCommandFw(Common.grsiP2Command((byte)0xC7, (byte)0x47, blockN),7);

                                if(src != null && src.length >= 16 && 
                                    src[11] == (byte)0x00) {
                                    break;
                                }

                                if(k == 9) {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                    IDT_Device.isCommandRunning = false;
                                    return;
                                }
                            }
                        }
                        
                        ResDataStruct resDataS = new ResDataStruct();
                        
                        // Reads one more message with a timeout of 6 and timeOutOK true. 301 is
                        // reported whatever readMessage returns.
                        hid.readMessage(6, System.currentTimeMillis(), resDataS, true);
                        
                        IDT_Device.isCommandRunning = false;
                        updateMsg.onReceiveMsgUpdateFirmwareResult(301); 
                    }
                    else
                    {
                        // Kernel path. showData holds the kernel ID in byte 0 and the image length
                        // in bytes 1–3. The remaining bytes stay zero.
                        byte[] showData = new byte[12];
                        
                        // Marks a kernel transfer. kernelDone is set on every exit of this path.
                        IDT_Device.kernel = true;

                        // first byte is the kernel ID
                        if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_CT)
                        {
                            showData[0] = 0x0;
                            UMLog.i("**FwUpdateThread**", "Update CT");
                        }
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_PPSE)
                        {
                            showData[0] = 0x1;
                            UMLog.i("**FwUpdateThread**", "Update PPSE");
                        } 
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_VCPS)
                        {
                            showData[0] = 0x2;
                            UMLog.i("**FwUpdateThread**", "Update VCPS");
                        } 
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_MCHIP)
                        {
                            showData[0] = 0x3;
                            UMLog.i("**FwUpdateThread**", "Update MCHIP");
                        }
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DPASS)
                        {
                            showData[0] = 0x4;
                            UMLog.i("**FwUpdateThread**", "Update DPASS");
                        } 
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_AMEX)
                        {
                            showData[0] = 0x5;
                            UMLog.i("**FwUpdateThread**", "Update AMEX");
                        }   
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_INTERAC)
                        {
                            showData[0] = 0x06;
                            UMLog.i("**FwUpdateThread**", "Update INTERAC");
                        }  
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_CUP)
                        {
                            showData[0] = 0x07;
                            UMLog.i("**FwUpdateThread**", "Update CUP");
                        } 
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_JCP)
                        {
                            showData[0] = 0x08;
                            UMLog.i("**FwUpdateThread**", "Update JCP");
                        }     
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_APVAS)
                        {
                            showData[0] = 0x09;
                            UMLog.i("**FwUpdateThread**", "Update APVAS");
                        } 
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_SMARTTAP)
                        {
                            showData[0] = 0x0A;
                            UMLog.i("**FwUpdateThread**", "Update SMARTTAP");
                        } 
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_SCRP)
                        {
                            showData[0] = 0x0B;
                            UMLog.i("**FwUpdateThread**", "Update SCRP");
                        } 
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_SEC)
                        {
                            showData[0] = 0x30;
                            UMLog.i("**FwUpdateThread**", "Update DT SEC");
                        }
                        else  if (Common.update_type == ReaderInfo.FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ)
                        {
                            showData[0] = 0x31;
                            UMLog.i("**FwUpdateThread**", "Update DT PRJ");
                        }

                        int offset = 1;
                        // Only the low three bytes of the length are sent, low first. For example,
                        // 5000 gives 88 13 00.
                        showData[offset] = (byte)fmStruct.blockS.length;
                        offset++; 
                        showData[offset] = (byte)(fmStruct.blockS.length>>8 & 0xFF);

                        offset++; 
                        showData[offset] = (byte)(fmStruct.blockS.length>>16 & 0xFF);

                        int nCount = 0; 

                        // C7 11 opens the kernel load. The loop below sends it up to ten times,
                        // 500 ms apart. The failure test comes before the sleep, so there is no
                        // pause after the tenth attempt.
                        byte cmd[] = Common.grsiP2Command((byte)0xC7, (byte)0x11, showData); 

                        while(nCount < 10)
                        {
                            src = hid.usbController.sendCommandFw(cmd,3);
                            if ((src != null) && (src.length >= 16) && src[11] == (byte)0x00)
                            { 
                                break;
                            }

                            if (nCount == 9)
                            {
                                updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                IDT_Device.isCommandRunning = false;

                                IDT_Device.kernelDone = true;
                                return;   
                            } 

                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException localInterruptedException1)
                            {
                                localInterruptedException1.printStackTrace();
                            }

                            nCount++;
                        } 

                        // Each packet is a 4-byte header plus 2048 data bytes.
                        byte[] showData_ = new byte[2048 + 4];
                        // Example: 5000 bytes give 2 full packets and a 904-byte remainder.
                        int nCheckPacket = fmStruct.blockS.length / 2048;
                        int nRemainBytes = fmStruct.blockS.length % 2048;
                        int nDataBytes = 0;

                        int offset_ = 0;
                        int percent_;
                        for (int i = 0; i < nCheckPacket; i++)
                        {
                            offset_ = 0;
                            // Header is the kernel ID and three zero bytes. Packets carry no
                            // index, so order depends entirely on sending them one after another.
                            showData_[offset_] = showData[0]; //Kernel ID
                            offset_++;
                            showData_[offset_] = 0x00;
                            offset_++;
                            showData_[offset_] = 0x00;
                            offset_++;
                            showData_[offset_] = 0x00;
                            offset_++;

                            System.arraycopy(fmStruct.blockS, nDataBytes , showData_, 4, 2048);
                            nDataBytes += 2048;

                            //Send 0xC7, 0x14 instruction to Kernel_Load_Process
                            byte[] cmd_ = Common.grsiP2Command((byte)0xC7, (byte)0x14, showData_);
                            src = hid.usbController.sendCommandFw(cmd_,3);

                            if ((src == null) || (src.length < 16) || src[11] != (byte)0x00)
                            { 
                                // A failed packet is resent up to ten times, 500 ms apart. Final
                                // failure reports 303 and sets kernelDone.
                                nCount = 0;

                                while (nCount < 10)
                                {
                                    try
                                    {
                                        Thread.sleep(500);
                                    }
                                    catch (InterruptedException localInterruptedException1)
                                    {
                                        localInterruptedException1.printStackTrace();
                                    }

                                    byte[] cmdtmp = Common.grsiP2Command((byte)0xC7, (byte)0x14, showData_);


                                    src = hid.usbController.sendCommandFw(cmdtmp,3);
                                    if ((src != null) && (src.length >= 16) && src[11] == (byte)0x00)
                                    { 
                                        break;
                                    }

                                    if (nCount == 9)
                                    {
                                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                        IDT_Device.isCommandRunning = false;

                                        IDT_Device.kernelDone = true;
                                        return;
                                    }

                                    nCount++;
                                }
                            }

                            // Progress divisor is (nCheckPacket+1)/100, forced to 1 when zero.
                            // With 2 packets the reports are 1 and 2; with 999 packets, packet 999
                            // reports 100.
                            percent_ = (i+1) / (((nCheckPacket+1) / 100) == 0 ? 1 : ((nCheckPacket+1) / 100)); 

                            if(percent_ > 100)
                            {
                               percent_ = 100; 
                            }

                            if(i == nCheckPacket){
                                updateMsg.onReceiveMsgUpdateFirmwareProgress(100);
                            }
                            else{
                                updateMsg.onReceiveMsgUpdateFirmwareProgress(percent_); 
                            }   
                        }   


                        // The remainder packet is always sent, even when nRemainBytes is 0. It
                        // then carries only the 4-byte header.
                        showData_ = new byte[nRemainBytes + 4];
                        offset_ = 0;
                        showData_[offset_] = showData[0];//Kernel ID
                        offset_++;
                        showData_[offset_] = 0x00;
                        offset_++;
                        showData_[offset_] = 0x00;
                        offset_++;
                        showData_[offset_] = 0x00;
                        offset_++;

                        System.arraycopy(fmStruct.blockS, nDataBytes , showData_, 4, nRemainBytes); 

                        byte[] cmd_ = Common.grsiP2Command((byte)0xC7, (byte)0x14, showData_);
                        
                        src = hid.usbController.sendCommandFw(cmd_,3);
                        if ((src == null) || (src.length < 16) || src[11] != (byte)0x00)
                        { 
                            nCount = 0;

                            while (nCount < 10)
                            {
                                try
                                {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException localInterruptedException1)
                                {
                                    localInterruptedException1.printStackTrace();
                                }

                                src = hid.usbController.sendCommandFw(cmd_,3);
                                if ((src != null) && (src.length >= 16) && src[11] == (byte)0x00)
                                { 
                                    break;
                                }

                                if (nCount == 9)
                                {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                    IDT_Device.isCommandRunning = false;

                                    IDT_Device.kernelDone = true;
                                    return;
                                }

                                nCount++;
                            }
                        }
                        // C7 15 with the kernel ID closes the load, using the same ten-resend
                        // rule.
                        showData_ = new byte[1]; 
                        showData_[0] = showData[0]; //Kernel ID 
                        
                        src = hid.usbController.sendCommandFw(Common.grsiP2Command((byte)0xC7, (byte)0x15, showData_),3);

                        if ((src == null) || (src.length < 16) || src[11] != (byte)0x00)
                        {     
                            nCount = 0;

                            while (nCount < 10)
                            {
                                try
                                {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException localInterruptedException1)
                                {
                                    localInterruptedException1.printStackTrace();
                                }

                                src = hid.usbController.sendCommandFw(Common.grsiP2Command((byte)0xC7, (byte)0x15, showData_),3);
                                if ((src != null) && (src.length >= 16) && src[11] == (byte)0x00)
                                { 
                                    break;
                                }

                                if (nCount == 9)
                                {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                    IDT_Device.isCommandRunning = false;

                                    IDT_Device.kernelDone = true;
                                    return;
                                }

                                nCount++;
                            }
                        }
                        
                        // Success reports 301, clears isCommandRunning and sets kernelDone.
                        // isFirstTimeEraseSpace is not used on this path.
                        updateMsg.onReceiveMsgUpdateFirmwareResult(301);
                        IDT_Device.isCommandRunning = false;
                        IDT_Device.kernelDone = true;
                        return;
                    }
                }
                else
                {
                    // Path for devices outside the script list. Progress 0 and then 1 are reported
                    // before block 0 is sent as 42 00 00 followed by getBlock(0).
                    updateMsg.onReceiveMsgUpdateFirmwareProgress(0);
                    updateMsg.onReceiveMsgUpdateFirmwareProgress(1);
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException localInterruptedException1)
                    {
                        localInterruptedException1.printStackTrace();
                    }

                    templenCommand0 = null;
                    // If the link dropped, templenCommand0 stays null and the block counts as
                    // failed with 303. Each later frame repeats this check.
                    if (this.hid.connected) {
                        templenCommand0 = this.hid.usbController.sendCommandFw(Common.makeCommand("420000" + Common.base16Encode(fmStruct.getBlock(0))));
                    }

                    if (templenCommand0 == null) {
                        UMLog.i("SDK::USB", "notify failed firmware update (Block #0)");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                        return;
                    }

                    // This protocol accepts a reply only when byte 3 equals 0x06, unlike the
                    // byte-11 test the NEO2 paths use.
                    if (templenCommand0[3] != (byte) 0x06) {
                        UMLog.i("SDK::USB", "notify failed firmware update (Block #0)");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                        return;
                    } else {
                        UMLog.i("SDK::USB", "Block #0 sent successfully.");
                    }

                    // Each of the N blocks goes out as three frames, 42 n 00, 42 n 01 and 42 n 02,
                    // carrying 1024, 1024 and 256 bytes of getBlock(n): 2304 bytes in all. The
                    // block number is a single cast byte.
                    for (int i = 0; i < this.fmStruct.N; i++) {
                        // Progress is (i+2)×100/(N+3). With N = 10, block 1 reports 15 and block
                        // 10 reports 84.
                        int percent_ = ((i + 2) * 100) / (this.fmStruct.N + 3);
                        updateMsg.onReceiveMsgUpdateFirmwareProgress(percent_);
                        int blockNumber = i + 1;

                        compareByte = new byte[(1027)];
                        compareByte[0] = 0x42;
                        compareByte[1] = (byte) blockNumber;
                        compareByte[2] = 0x00;
                        // getBlock(blockNumber) must hold at least 2304 bytes, since the three
                        // copies read up to offset 2304.
                        System.arraycopy(fmStruct.getBlock(blockNumber), 0, compareByte, 3, 1024);

                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException localInterruptedException1)
                        {
                            localInterruptedException1.printStackTrace();
                        }
                        templenCommand0 = null;
                        if (this.hid.connected) {
                            templenCommand0 = this.hid.usbController.sendCommandFw(Common.makeCommand(Common.getHexStringFromBytes(compareByte)));
                        }
                        // A failed sub-frame reports 303 and ends the update.
                        if (templenCommand0 == null) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNumber + "-0)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                            return;
                        } else if (templenCommand0[3] != (byte) 0x06) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNumber + "-0)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                            return;
                        } else {
                            // Only after this frame succeeds is the second third of the block
                            // prepared.
                            UMLog.i("SDK::USB", "Block #" + blockNumber + "-0 sent successfully.");
                        }

                        compareByte = new byte[(1027)];
                        compareByte[0] = 0x42;
                        compareByte[1] = (byte) blockNumber;
                        compareByte[2] = 0x01;
                        System.arraycopy(fmStruct.getBlock(blockNumber), 1024, compareByte, 3, 1024);

                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException localInterruptedException1)
                        {
                            localInterruptedException1.printStackTrace();
                        }
                        templenCommand0 = null;
                        if (this.hid.connected) {
                            templenCommand0 = this.hid.usbController.sendCommandFw(Common.makeCommand(Common.getHexStringFromBytes(compareByte)));
                        }
                        if (templenCommand0 == null) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNumber + "-1)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                            return;
                        } else if (templenCommand0[3] != (byte) 0x06) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNumber + "-1)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                            return;
                        } else {
                            UMLog.i("SDK::USB", "Block #" + blockNumber + "-1 sent successfully.");
                        }

                        compareByte = new byte[(259)];
                        compareByte[0] = 0x42;
                        compareByte[1] = (byte) blockNumber;
                        compareByte[2] = 0x02;
                        System.arraycopy(fmStruct.getBlock(blockNumber), 2048, compareByte, 3, 256);

                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException localInterruptedException1)
                        {
                            localInterruptedException1.printStackTrace();
                        }
                        templenCommand0 = null;
                        if (this.hid.connected) {
                            templenCommand0 = this.hid.usbController.sendCommandFw(Common.makeCommand(Common.getHexStringFromBytes(compareByte)));
                        }
                        if (templenCommand0 == null) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNumber + "-2)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                            return;
                        } else if (templenCommand0[3] != (byte) 0x06) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNumber + "-2)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                            return;
                        } else {
                            UMLog.i("SDK::USB", "Block #" + blockNumber + "-2 sent successfully.");
                        }
                    }

                    // With N = 10 this reports 12×100/13 = 92. The closing frame is 42 FF FF with
                    // the first 256 bytes of fmStruct.blockN.
                    int percent_ = ((this.fmStruct.N + 2) * 100) / (this.fmStruct.N + 3);
                    updateMsg.onReceiveMsgUpdateFirmwareProgress(percent_);
                    compareByte = new byte[(259)];
                    compareByte[0] = 0x42;
                    compareByte[1] = (byte) 0xFF;
                    compareByte[2] = (byte) 0xFF;
                    int intLeftLength = 256;
                    System.arraycopy(this.fmStruct.blockN, 0, compareByte, 3, intLeftLength);

                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException localInterruptedException1)
                    {
                        localInterruptedException1.printStackTrace();
                    }
                    templenCommand0 = null;
                    if (this.hid.connected) {
                        templenCommand0 = this.hid.usbController.sendCommandFw(Common.makeCommand(Common.base16Encode(compareByte)));
                    }
                    if (templenCommand0 == null) {
                        UMLog.i("SDK::USB", "notify failed firmware update (checksum block)");
                        // Failure of the closing frame reports 304 instead of the 303 used for
                        // data blocks.
                        updateMsg.onReceiveMsgUpdateFirmwareResult(304);
                        return;
                    }

                    if (templenCommand0[3] != (byte) 0x06) {
                        UMLog.i("SDK::USB", "notify failed firmware update ((checksum block))");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(304);
                        return;
                    } else {
                        UMLog.i("SDK::USB", "Checksum block sent successfully.");
                    }

                    UMLog.i("SDK::USB", "notify finished successfully");

                    // This path leaves isCommandRunning, bootloader mode and both static flags as
                    // they were.
                    updateMsg.onReceiveMsgUpdateFirmwareResult(301);
                }

            	// Ends every non-script path here, so none of them falls through into the script
            	// loop.
            	return;
            }
            
            // Script state: rds holds the last reply for the next WAIT to compare. lastSendIndex
            // and sameSendIndex count resends of one SEND line. isOther widens the rewind.
            // isPowerOn marks the power-on SEND near the end.
            ResDataStruct rds = new ResDataStruct();
            int lastSendIndex = -1;
            int sameSendIndex = 0; // will abort the update if sendCommand for the same data >3
            boolean isOther = false;
            boolean isPowerOn = false;
            // Each line is KEYWORD:argument. A line with no known keyword does nothing, and a
            // blank line also sets isOther for the rest of the run.
            for(int i = 0; i < this.fmStruct.commands.length; i++)
            {
                if(this.fmStruct.commands[i].length() == 0)
                {
                	isOther = true; // meet some blank lines or spaces
                }
                
                String[] cmdArray = fmStruct.commands[i].split(":");
                if(cmdArray[0].equalsIgnoreCase("TIMEOUT"))
                {
                    // TIMEOUT is in milliseconds and raised to at least 2000. For example, 1500
                    // becomes 2000, commandTime becomes 2.0, and later SENDs pass 2000/1000 = 2.
                    // Zero is stored as 5 with commandTime 5.0.
                    timeout = Integer.parseInt(cmdArray[1]);
                    if (timeout == 0) {
                        Common.commandTime = 5.0D;
                        timeout = 5;
                    }else{
                        if(timeout < 2000){
                            timeout = 2000;
                        }
                        Common.commandTime = timeout / 1000;
                    }
                    
                    if(isFirstTimeEraseSpace == false)
                    {
                        updateMsg.onReceiveMsgUpdateFirmwareProgress(i / this.fmStruct.commands.length + 1);
                    }
                } 
                else if (cmdArray[0].equalsIgnoreCase("SLEEP"))
                {
                    // SLEEP waits the given milliseconds. An interrupt ends the update with 303.
                    int val = Integer.parseInt(cmdArray[1]);
                    try
                    {
                        Thread.sleep(val);
                    }
                    catch (InterruptedException localInterruptedException1)
                    {
                        UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") SLEEP");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                        IDT_Device.isCommandRunning = false;
                        return;
                    }

                    if(isFirstTimeEraseSpace == false)
                    {
                        updateMsg.onReceiveMsgUpdateFirmwareProgress(i * 100 / this.fmStruct.commands.length + 1);
                    }
                }
                else if (cmdArray[0].equalsIgnoreCase("SEND"))
                {
                    // The argument is hex with report IDs removed. Bytes 10 and 11 are then tested
                    // as a command pair to trigger special handling.
                    byte[] compareByte = Common.removeReportIds(cmdArray[1]);
                    String hexString = Common.getHexStringFromBytes(compareByte);
                    byte[] templenCommand0;

                    // A C7 15 line waits 10 s before it is sent.
                    if ((compareByte[10] == (byte)0xC7) && (compareByte[11] == (byte)0x15))
                    {
                        try
                        {
                            Thread.sleep(10000);
                        } 
                        catch (InterruptedException localInterruptedException)
                        {
                            UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") SEND");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                            IDT_Device.isCommandRunning = false;
                            return;
                        }
                    }
                    else if ((compareByte[10] == (byte)0xC7) && (compareByte[11] == (byte)0x41))
                    {
                        // A C7 41 line turns bootloader mode on. On Kiosk III and PIP in the
                        // second pass it is skipped entirely, before the resend counters are
                        // touched.
                        Common.setBootLoaderMode(true);
                        if (((Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) || (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)) && (!isFirstTimeEraseSpace))
                        {
                        	continue;
                        } 
                    }

                    if (lastSendIndex == i) {
                        sameSendIndex++;
                    }
                    else {
                        sameSendIndex = 0;
                    }
                    lastSendIndex = i;
                    
                    // The listed types send with sendCommandFw, and any other type uses the
                    // controller's sendCommand. The timeout is the TIMEOUT value in whole seconds.
                    if ((Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
                            || (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
                            || (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                            || (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
                            || (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
                            || (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
                            || (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
                            || (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) 
                    {
                        // A line among the last four whose argument contains this hex text sets
                        // isPowerOn. It waits 2 s and gets at least 7 s: TIMEOUT 10000 gives 10,
                        // and 5000 gives 7.
                        if( i > (this.fmStruct.commands.length - 5)
                                && (cmdArray[1].contains("5669564F746563683200C74301" + "04")))
                        {
                            isPowerOn = true;
                            
                            try
                            {
                                Thread.sleep(2000);
                            }
                            catch (InterruptedException localInterruptedException)
                            {
                                UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") SEND");
                                updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                IDT_Device.isCommandRunning = false;
                                return;
                            }
                            
                            if(timeout / 1000 > 7){
                                templenCommand0 = this.hid.usbController.sendCommandFw(compareByte, timeout / 1000);
                            }else{
                                templenCommand0 = this.hid.usbController.sendCommandFw(compareByte, 7);
                            }
                        }
                        else
                        {
                            templenCommand0 = this.hid.usbController.sendCommandFw(compareByte, timeout / 1000);
                        }
                    }
                    else
                    {
                        templenCommand0 = 
                            this.hid.usbController.sendCommand(compareByte, timeout / 1000);
                    }

                    // On Kiosk III, PIP and NEO2 the reply is handled by command. The first pass
                    // stops after C7 41 with 310. C7 16 stores a fixed 16-byte reply in rds for
                    // the next WAIT and skips the null check. A power-on SEND adds a 3 s wait.
                    if ((Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) 
                            || (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
                            || (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)) 
                    {
                        if ((compareByte[10] == (byte)0xC7) && (compareByte[11] == (byte)0x41))
                        {
                            if (isFirstTimeEraseSpace) {
                                updateMsg.onReceiveMsgUpdateFirmwareResult(310);
                                isFirstTimeEraseSpace = false;
                                IDT_Device.isCommandRunning = false;
                                return;
                            }
                        }
                        else if ((compareByte[10] == (byte)0xC7) && (compareByte[11] == (byte)0x16)) 
                        {
                            rds.resData = new byte[16];
                            System.arraycopy(Common.getByteArray("5669564F746563683200C7000000866E"), 0, rds.resData, 0, 16);
                            continue;
                        }
                        else if(isPowerOn == true)
                        {
                            try
                            {
                                Thread.sleep(3000);
                            }
                            catch (InterruptedException localInterruptedException)
                            {
                                UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") SEND");
                                updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                                IDT_Device.isCommandRunning = false;
                                return;
                            }
                        }
                    }
                    else if ((compareByte[10] == (byte)0xC7) && (compareByte[11] == (byte)0x12) && (isFirstTimeEraseSpace)) {
                        updateMsg.onReceiveMsgUpdateFirmwareResult(310);
                        isFirstTimeEraseSpace = false;
                        IDT_Device.isCommandRunning = false;
                        return;
                    }

                    // Any other SEND with no reply ends the update with 303.
                    if (templenCommand0 == null) {
                        UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") SEND");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                        IDT_Device.isCommandRunning = false;
                        return;
                    } 
                    UMLog.i("SDK::USB", "Line#" + i + " sent successfully.");
                    UMLog.i("SDK::USB", hexString);
                    // Hex text longer than 4053 characters has its tail logged again separately.
                    if (hexString.length() > 4053) {
                        UMLog.i("SDK::USB", hexString.substring(4053));
                    }
                    

                    // The reply is copied into rds so the following WAIT line compares against
                    // exactly these bytes.
                    rds.resData = new byte[templenCommand0.length];
                    System.arraycopy(templenCommand0, 0, rds.resData, 0, templenCommand0.length);

                    if(isFirstTimeEraseSpace == false)
                    {
                        updateMsg.onReceiveMsgUpdateFirmwareProgress(i * 100 / this.fmStruct.commands.length + 1);
                    }
                }
                else if (cmdArray[0].equalsIgnoreCase("WAIT"))
                {
                    // WAIT compares its expected bytes with rds.resData. The check is skipped
                    // while isPowerOn is set or when the argument contains this hex text.
                    byte[] compareByte1 = Common.removeReportIds(cmdArray[1]);

                    if( (isPowerOn == false) 
                            && (!Arrays.equals(compareByte1, rds.resData)
                            && !cmdArray[1].contains("5669564F7465636832002900")))
                    {
                        if (sameSendIndex < 3)
                        {
                        	if(isOther == true){
                        		i = i - 3;
                        	} else {
                        		i = i - 2;
                        	}
                        }
                        else
                        {
                        	UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") WAIT");
                        	updateMsg.onReceiveMsgUpdateFirmwareResult(303);
                        	IDT_Device.isCommandRunning = false;
                        	return;
                        }
                    }

                    if(isFirstTimeEraseSpace == false)
                    {
                        updateMsg.onReceiveMsgUpdateFirmwareProgress(i * 100 / this.fmStruct.commands.length + 1);
                    }

                    // Pause after each WAIT: 100 ms for NEO2, 500 ms for all other types.
                    try
                    {
                    	if( Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                        {
                    		Thread.sleep(100);
                    	}
                    	else
                    	{
                            Thread.sleep(500);
                    	}
                    }
                    catch (InterruptedException localInterruptedException)
                    {
                    }

                    // isPowerOn covers only the WAIT right after the power-on SEND.
                    if(isPowerOn == true)
                    {
                        isPowerOn = false;
                    }
                }
            }

            // A script that reaches its end reports 301, leaves bootloader mode and resets
            // isFirstTimeEraseSpace, so the next update call starts again with the first pass.
            updateMsg.onReceiveMsgUpdateFirmwareResult(301);
            Common.setBootLoaderMode(false);
            isFirstTimeEraseSpace = true;
            IDT_Device.isCommandRunning = false; 
        }
	}
	
}
