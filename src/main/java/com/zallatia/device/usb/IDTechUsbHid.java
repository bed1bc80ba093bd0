/*
 * Connects a USB HID card reader to the SDK. It picks the USB product ID for the configured reader
 * type, owns a UsbController, and passes attach, detach and card-data events from it to an
 * IDTechUsbHidMsg listener. Command calls are gated on the volatile connected flag, which attach,
 * detach, registerListen and unregisterListen set. For readers that Common.isNeedWakeup marks,
 * each command stops a background thread that periodically writes a zero packet and restarts it
 * afterwards, so keep-alive writes are paused while the command runs. Firmware updates run on
 * FwUpdateThread, which chooses a block protocol or a line-based script from the reader type and
 * Common.update_type, reports progress and result codes through FirmwareUpdateToolMsg, and uses
 * static flags to split an update into a first run that stops after switching the reader and a
 * second run that sends the image.
 */
package com.zallatia.device.usb;

import android.content.Context;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.ReaderInfo.FIRMWARE_UPDATE_TYPES;
import com.zallatia.device.ResDataStruct;
import com.zallatia.device.USBBypassListener;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tools.FirmwareUpdateTool.FMStruct;
import com.zallatia.device.audiojack.tools.FirmwareUpdateToolMsg;

import java.util.Arrays;

public class IDTechUsbHid {

    /**
     * Keep-alive loop for readers that need waking. While wakeupRunning stays true it writes a
     * one-byte zero packet roughly every 4 seconds. startWakeupThread creates it and
     * stopWakeupThread ends it by clearing the flag and joining.
     */
    final class WakeupThread extends Thread {
        /**
         * Captured outer instance. The loop rereads owner.wakeupRunning on every pass and exits
         * once it is false.
         */
        private IDTechUsbHid owner;

        WakeupThread() {
            super();
            owner = IDTechUsbHid.this;
        }

        @Override
        public final void run() {
            setName("Wakeup PAT-110 Thread Background");
            try {
                byte[] buffer;
                long elapsed;
                // The clock starts when the thread starts, so the first zero packet goes out only
                // after a full 4 seconds with no command. A command that stops and restarts the
                // thread inside that window starts the count again.
                long startTime = System.currentTimeMillis();
                // The inner do-while does all the work. The outer while only re-enters it, and
                // both end on the same flag.
                while (owner.wakeupRunning)
                    do {
                        if (false == owner.wakeupRunning)
                            return;
                        try {
                            // Example: started at t=0, the passes 300 ms apart see elapsed values
                            // of 0, 300 and so on until elapsed exceeds 4000 (about 4.2 s). One
                            // packet is then sent and the clock restarts.
                            if ((elapsed = System.currentTimeMillis() - startTime) > (4000)) {
                                startTime = System.currentTimeMillis();
                                // Swipe is turned off before every keep-alive write, as the
                                // command paths do before they send.
                                owner.usbController.disableSwipe();
                                buffer = new byte[1];
                                buffer[0] = 0; // Send Zero Packet
                                // Writes the single zero byte through the controller's wakeup
                                // call, passing 5 as its second argument.
                                owner.usbController.PAT_wakeup_sendCommand(buffer, 5);
                                UMLog.i("**Wakeup: Zero Packet **" + elapsed, " Zero Packet  ");
                            } else
                                Thread.sleep(300);
                        } catch (InterruptedException e) {
                            // An interrupt ends the thread at once, and the finally block still
                            // clears wakeupRunning.
                            return;
                        }
                    } while (owner.wakeupRunning);
                if (false == owner.wakeupRunning)
                    return;
            } catch (Exception e) {
                // Any other exception, such as one thrown by the controller, is printed and also
                // ends the thread.
                e.printStackTrace();
            } finally {
                // Clearing the flag on every exit lets startWakeupThread create a fresh thread
                // later. It also makes stopWakeupThread return early once the thread has ended by
                // itself.
                owner.wakeupRunning = false;
            }

        }

    }

    /**
     * Receives controller events and turns them into changes to the outer instance's state and
     * into callbacks on msgListener. Each constructor branch hands a new instance to the
     * UsbController it creates.
     */
    private final class UsbMsgHandler implements UsbControllerMsg {

        @Override
        public final void onDeviceAttached() {

            // Only a successful init counts as a connection. When init fails, connected keeps its
            // old value and no callback fires.
            if (usbController.init()) {
                connected = true;

                // The first four reader types listed have a separate USB variant and are switched
                // to it. The rest of the listed types are set to themselves, so for them, and for
                // any type not listed, the reader type stays as it was.
                if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP2000);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VENDI);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG);
                else if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
                    taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB);

                // The connected callback runs on a new thread, so the controller's attach callback
                // returns without waiting for the listener.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        msgListener.usb_onReceiveMsgConnected();
                    }
                });
                t.start();
            }
        }

        @Override
        public final void onDeviceDetached() {
            // The flag is cleared before the listener is told, so a command issued from inside the
            // callback returns null at once.
            connected = false;
            msgListener.usb_onReceiveMsgDisconnected();

            // Restarts the controller's connection check, the same step taken when no device is
            // found. A null controller skips it.
            if (usbController != null)
                usbController.startCheckingConnection();
        }

        @Override
        public final void onDeviceNotFound() {
            // Keeps the controller checking after a failed search. With a null controller the
            // event is ignored.
            if (usbController != null)
                usbController.startCheckingConnection();
        }

        @Override
        public final void onDeviceMSRData(byte[] cardData) {
            // Card data is logged in hex and then handed to the listener as the same array.
            UMLog.i("SDK::USB", "Data: " + Common.getHexStringFromBytes(cardData));

            msgListener.usb_onReceiveMsgCardData(cardData);
        }

    }

    /**
     * Receives connection and card-data callbacks. It is also passed into the UsbController, which
     * may report to it directly.
     */
    private final IDTechUsbHidMsg msgListener;
    /**
     * Set once by the constructor's switch. Because the switch has a default branch, it is
     * non-null once construction ends.
     */
    private UsbController usbController = null;
    /**
     * volatile because controller callbacks write it, while callers and FwUpdateThread read it,
     * possibly on other threads.
     */
    private volatile boolean connected;
    /**
     * Holds the SDK's current reader type. The constructor reads it to pick a product ID, and
     * attach and registerListen rewrite it.
     */
    private IDT_Device.TaskExport taskExport;
    private USBBypassListener bypassListener;
    /**
     * Shared run flag for WakeupThread. startWakeupThread sets it, and stopWakeupThread or the
     * thread itself clears it when the thread ends.
     */
    boolean wakeupRunning = false;
    /**
     * The current keep-alive thread, or null. stopWakeupThread joins it and then resets it to
     * null.
     */
    private WakeupThread wakeupThread = null;

    /**
     * Static, so every instance and the rest of the SDK share it. True means the next firmware run
     * is the first phase, which stops with result 310 once the reader has been switched. False
     * means the next run sends the image. Completed runs, and block failures in the
     * application-image path, set it back to true.
     */
    public static boolean isFirstTimeEraseSpace = true;
    /**
     * Static guard for the application-image path. It is set when block transfer begins, so
     * another run started meanwhile returns at once, and it is cleared when that transfer ends or
     * fails.
     */
    public static boolean isStartFirmwareUpadte = false;

    /**
     * These three methods forward connection events raised outside the controller. They act only
     * when USB bypass is on and a controller exists; otherwise they do nothing.
     */
    public void externalConnect() {
        if (IDT_Device.getUSBBypass() && usbController != null)
            usbController.externalConnect();
    }

    public void externalDisconnect() {
        if (IDT_Device.getUSBBypass() && usbController != null)
            usbController.externalDisconnect();
    }

    public void externalDeviceNotFound() {
        if (IDT_Device.getUSBBypass() && usbController != null)
            usbController.externalDeviceNotFound();
    }

    /**
     * Picks the USB product ID from the reader type in taskExport, with vendor ID 0x0ACD in every
     * branch; some types also vary with the static IDT_Device flags. productIDIn is used only for
     * DEVICE_KIOSK_III (when non-zero and _isSRED is off) and for DEVICE_NEO2_USB. The reader is
     * not opened here; registerListen does that.
     */
    public IDTechUsbHid(IDTechUsbHidMsg sdkMsg, Context context, IDT_Device.TaskExport tExport, USBBypassListener bypassListener, int productIDIn) {
        this.bypassListener = bypassListener;
        msgListener = sdkMsg;
        connected = false;
        taskExport = tExport;

        // The reader type is read once here. Later changes to taskExport do not change the product
        // ID of this controller.
        switch (taskExport.getReaderType()) {
            case DEVICE_MINISMART_II: // MiniSmart II
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3410, bypassListener);
                break;

            case DEVICE_VP3300_AJ_USB: // VP3300-AJ (Aud Jk)
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3520, bypassListener);
                break;

            case DEVICE_VP3300_BT_USB: // VP3300-BT (Bluetooth)
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3540,
                        bypassListener);
                break;

            case DEVICE_UNIPAY_I_V_USB: // UniPay I/V
                // For this type _isTTK selects 0x3140; otherwise the product ID is 0x3130.
                if (IDT_Device._isTTK)
                    usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3140,
                            bypassListener);
                else
                    usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3130,
                            bypassListener);
                break;

            case DEVICE_VENDI: // VENDI
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3510,
                        bypassListener);
                break;

            case DEVICE_BTPAY_USB: // BTPay Aud Jk & USB
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x2910,
                        bypassListener);
                break;

            case DEVICE_AUGUSTA: // Augusta
                // The flags are checked in the order shown and the first one set wins. With both
                // _isSRED and _isTTK set the product ID is 0x3920, and with no flag set it is
                // 0x3820.
                if (IDT_Device._isSRED)
                    usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3920,
                            bypassListener);
                else if (IDT_Device._isTTK)
                    usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3830,
                            bypassListener);
                else if (IDT_Device._isThales)
                    usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x4410,
                            bypassListener);
                else
                    usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3820,
                            bypassListener);
                break;

            case DEVICE_KIOSK_III: // Kiosk III
                // Example: with _isSRED off, a productIDIn of 0 gives 0x3710 and a productIDIn of
                // 0x1234 gives 0x1234. With _isSRED on, productIDIn is ignored and 0x2830 is used.
                if (IDT_Device._isSRED)
                    usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x2830,
                            bypassListener);
                else if (productIDIn == 0) // default: 0x3710
                    usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3710,
                            bypassListener);
                else
                    usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, productIDIn,
                            bypassListener);
                break;

            case DEVICE_PIP_READER: // PIP Reader
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x4640,
                        bypassListener);
                break;

            case DEVICE_VP3300_USB: // VP3300 USB
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3530,
                        bypassListener);
                break;

            case DEVICE_VP2000:
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x4434,
                        bypassListener);
                break;

            case DEVICE_NEO2_USB:
                // This branch has no built-in default: productIDIn is passed through as given,
                // including 0.
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, productIDIn,
                        bypassListener);
                break;

            case DEVICE_VP8800:
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x4210,
                        bypassListener);
                break;

            case DEVICE_SECUREMAG:
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x2010,
                        bypassListener);
                break;

            case DEVICE_SECUREMAG_KB:
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x2030,
                        bypassListener);
                break;
            default:
                // Any type not matched above, including the starting types DEVICE_UNIPAY and
                // DEVICE_VP3300_AJ, gets product ID 0x3110.
                usbController = new UsbController(context, msgListener, new UsbMsgHandler(), 0x0ACD, 0x3110,
                        bypassListener);
                break;
        }

    }

    /**
     * Registers the controller's receiver once and then tries to open the reader straight away. On
     * success it sets connected, copies Common.getDeviceType() into the task's reader type and
     * calls the connected callback. That callback runs on the calling thread here, unlike attach,
     * which uses a new thread.
     */
    public void registerListen() {
        // The isRegistered check stops a repeated call from registering the receiver twice.
        if (!usbController.isRegistered())
            usbController.registerReceiver();

        if (usbController.init()) {
            connected = true;
            // Each listed type is copied as it is. Any other type, including the non-USB variants,
            // falls back to DEVICE_UNIPAY_USB.
            if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VENDI);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP2000)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP2000);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_VP8800);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG);
            else if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB);
            else
                taskExport.setReaderType(ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB);

            // Runs synchronously, so the caller of registerListen waits while the listener handles
            // the event.
            msgListener.usb_onReceiveMsgConnected();
        }
    }

    /**
     * Unregisters only if currently registered, then marks the reader disconnected without calling
     * the disconnected callback.
     */
    public void unregisterListen() {
        if (usbController.isRegistered())
            usbController.unregisterReceiver();

        connected = false;
    }

    /**
     * Reports the flag kept by attach, detach and the register calls; it does not probe the
     * device.
     */
    public boolean isReaderConnected() {
        return connected;
    }

    /**
     * Sends a hex command string and blocks for the reply for up to timeoutInSecond. It returns
     * null at once when not connected, and otherwise whatever the controller returns.
     */
    public byte[] sendCommand(String command, int timeoutInSecond) {
        if (!connected) {
            return null;
        }

        // The keep-alive thread is stopped and joined before the write, so none of its zero
        // packets are sent during this command's exchange.
        if (Common.isNeedWakeup())
            stopWakeupThread();

        // Swipe is disabled before the command for every type except DEVICE_SECUREMAG and
        // DEVICE_SECUREMAG_KB.
        if (Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
            usbController.disableSwipe();

        // Common.makeCommand builds the bytes that are both logged and sent.
        byte[] com = Common.makeCommand(command);
        // When the command contains this fixed pattern, in either letter case, only the pattern
        // and the timeout are logged instead of the command bytes.
        if (command != null && (command.contains("5669564F7465636832009025") || command.contains("5669564f7465636832009025")))
            UMLog.i("**sendCommand**", "5669564F7465636832009025 timeout: " + timeoutInSecond);
        else
            UMLog.i("**sendCommand**", Common.base16Encode(com) + " timeout: " + timeoutInSecond);

        byte[] ret = usbController.sendCommand(com, timeoutInSecond);
        // The keep-alive thread restarts after the reply, whether or not the reply was null.
        if (Common.isNeedWakeup())
            startWakeupThread();
        return ret;

    }

    /**
     * Same flow as the String overload, except that the bytes are sent unchanged, without
     * Common.makeCommand. They are hex-encoded only for the pattern check and the log.
     */
    public byte[] sendCommand(byte[] command, int timeoutInSecond) {
        if (!connected) {
            return null;
        }

        if (Common.isNeedWakeup())
            stopWakeupThread();

        if (Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB)
            usbController.disableSwipe();

        String com = Common.base16Encode(command);
        if (com != null && (com.contains("5669564F7465636832009025") || com.contains("5669564f7465636832009025")))
            UMLog.i("**sendCommand**", "5669564F7465636832009025" + " timeout: " + timeoutInSecond);
        else
            UMLog.i("**sendCommand**", Common.base16Encode(command) + " timeout: " + timeoutInSecond);

        byte[] ret = usbController.sendCommand(command, timeoutInSecond);

        if (Common.isNeedWakeup())
            startWakeupThread();
        return ret;
    }

    /**
     * Same gating and keep-alive handling as sendCommand. However, swipe is disabled for every
     * reader type, the SECUREMAG types included, and the send goes through the controller's
     * sendCommandOnly.
     */
    public byte[] sendCommandOnly(String command, int timeoutInSecond) {
        if (!connected) {
            return null;
        }

        if (Common.isNeedWakeup())
            stopWakeupThread();

        usbController.disableSwipe();

        byte[] com = Common.makeCommand(command);
        if (command != null && (command.contains("5669564F7465636832009025") || command.contains("5669564f7465636832009025")))
            UMLog.i("**sendCommand**", "5669564F7465636832009025" + " timeout: " + timeoutInSecond);
        else
            UMLog.i("**sendCommand**", Common.base16Encode(com) + " timeout: " + timeoutInSecond);

        byte[] ret = usbController.sendCommandOnly(com, timeoutInSecond);

        if (Common.isNeedWakeup())
            startWakeupThread();
        return ret;

    }

    /**
     * One-off manual wake: disables swipe, calls the controller's writeNothing and logs the int it
     * returns. Unlike WakeupThread it does not go through PAT_wakeup_sendCommand, and it does not
     * check connected.
     */
    public void PAT_Wakeup() {
        usbController.disableSwipe();
        byte[] buffer = new byte[1];
        buffer[0] = 0;
        int ret = usbController.writeNothing();
        UMLog.i("**writeNothing:", " ret = " + ret);
    }

    /**
     * Synchronized with stopWakeupThread. A running thread is stopped and joined before the new
     * one is created, so the old thread has ended before the new one starts.
     */
    private synchronized void startWakeupThread() {
        if (wakeupRunning)
            stopWakeupThread();

        // The flag is set before start so that the new thread's first loop check sees true.
        wakeupRunning = true;
        wakeupThread = new WakeupThread();
        wakeupThread.start();
    }

    /**
     * Blocks until the thread has ended. The thread may be mid-send, and interrupts during join
     * are swallowed and the join is repeated. Locked with start: a swipe's re-arm command runs on
     * the swipe thread, and a start between this clear and the join would leave it joining forever.
     */
    private synchronized void stopWakeupThread() {
        // Returns at once when no thread is running. This also covers a thread that already ended
        // and cleared the flag itself.
        if (!wakeupRunning)
            return;

        wakeupRunning = false;
        try {
            // A fixed 200 ms pause comes before the join. An interrupt during the pause is
            // printed, and the join still follows.
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        if (wakeupThread != null) {
            while (wakeupThread.isAlive())
                try {
                    wakeupThread.join();
                } catch (InterruptedException e) {
                }
            wakeupThread = null;
        }
    }

    /**
     * Wraps a hex command in a frame and sends it through the controller's RKI path: 0x02, a
     * two-byte little-endian length, the command, an XOR byte, an 8-bit sum byte, then 0x03. It
     * disables swipe but leaves the keep-alive thread alone. A null command is passed on as a null
     * frame.
     */
    public byte[] sendCommandForRKI(String command, int timeoutInSecond) {
        if (!connected) {
            return null;
        }
        usbController.disableSwipe();

        byte[] com = null;
        if (command == null) {
            com = null;
        } else {
            // The sum wraps at 8 bits because it accumulates in a single byte. Example: for
            // command "AABB", 0xAA + 0xBB = 0x165, which is kept as 0x65.
            byte[] bytesToSum = Common.getByteArray(command);

            byte[] sum = new byte[1];
            sum[0] = bytesToSum[0];
            for (int index = 1; index < bytesToSum.length; index++) {
                sum[0] += bytesToSum[index];
            }
            String sumSTR = Common.getHexStringFromBytes(sum);

            // XOR of all command bytes. For "AABB" this is 0xAA ^ 0xBB = 0x11.
            byte[] bytesToXor = Common.getByteArray(command);
            byte[] xor = new byte[1];
            xor[0] = bytesToXor[0];
            for (int index = 1; index < bytesToXor.length; index++) {
                xor[0] ^= bytesToXor[index];
            }
            String xorSTR = Common.getHexStringFromBytes(xor);

            byte[] bytes = new byte[2];
            byte[] cmdLen = new byte[1];
            // The length counts bytes, at two hex characters each, and is written low byte first.
            // For "AABB" the length is 2, encoded as "0200", so the full frame is 02 0200 AABB 11
            // 65 03, with the XOR byte before the sum byte.
            short commandLen = (short) (command.length() / 2);
            bytes[0] = (byte) commandLen;
            bytes[1] = (byte) (commandLen >> 8);
            cmdLen[0] = bytes[0];

            String lengthSTR = Common.getHexStringFromBytes(bytes);

            com = Common.getByteArray("02" + lengthSTR + command + xorSTR + sumSTR + "03");
        }

        // The log line shows the whole frame, checksum bytes included.
        UMLog.i("**sendCommandForRKI**", Common.base16Encode(com) + " timeout: " + timeoutInSecond);

        // The reply from the RKI path is returned without inspection.
        byte[] ret = usbController.sendCommandForRKI(com, timeoutInSecond);

        return ret;

    }

    /**
     * Passes through to the controller, which fills resDataStruct. The RT1050 update path also
     * calls it to read the reader's last reply.
     */
    public boolean readMessage(int interruptInSecond, long lastReadMSTime, ResDataStruct resDataStruct,
                               boolean bDataIntegrity) {
        return usbController.readMessage(interruptInSecond, lastReadMSTime, resDataStruct, bDataIntegrity);
    }

    /**
     * Enables swipe on the controller. When not connected it returns false and also clears
     * IDT_Device.isCommandRunning, so the SDK's busy flag does not stay set.
     */
    public boolean startSwipeCard() {
        UMLog.i("SDK::USB", "To enable Swipe...");

        boolean ret = false;
        if (!connected) {
            IDT_Device.isCommandRunning = false;
            return ret;
        }

        ret = usbController.enableSwipe();
        return ret;
    }

    /**
     * Same as startSwipeCard but for listen mode, except that the busy flag is left alone when not
     * connected.
     */
    public boolean startListenCard() {
        UMLog.i("SDK::USB", "To enable Listen...");

        boolean ret = false;
        if (!connected) {
            return ret;
        }

        ret = usbController.enableListen();
        return ret;
    }

    /**
     * Unlike the start calls, this does not check connected and always reaches the controller.
     */
    public boolean stopListenCard() {
        UMLog.i("SDK::USB", "To disable Listen...");

        boolean ret = false;
        ret = usbController.disableListen();
        return ret;
    }

    /**
     * Always returns true, whatever the controller does with the value.
     */
    public boolean setTimeoutOfSwipeCard(int timeout) {
        usbController.setTimeoutOfSwipeCard(timeout);
        return true;
    }

    public void readBuffer(ResDataStruct resDataStruct) {
        usbController.readBuffer(resDataStruct);
    }

    /**
     * Runs one firmware update on its own thread and reports through updateMsg. It sends progress
     * as a percentage and a result code: 301 for success, 303 for failure (304 for a failed
     * checksum block, 302 for a failed first step on the application path), and 310 when a
     * first-phase run stops after switching the reader. run picks the path from the reader type,
     * Common.update_type and whether fmStruct carries script lines.
     */
    public class FwUpdateThread extends Thread {

        private FMStruct fmStruct;
        private FirmwareUpdateToolMsg updateMsg;

        private FwUpdateThread(FMStruct theFMStruct, FirmwareUpdateToolMsg theMsgListener) {
            super();
            fmStruct = theFMStruct;
            updateMsg = theMsgListener;
        }

        @Override
        public void run() {

            // Direct-protocol paths run for reader types outside this list, and for
            // DEVICE_NEO2_USB only when fmStruct.commands is null. Every listed type, and
            // DEVICE_NEO2_USB with script lines, skips this block and goes to the script
            // interpreter below.
            if (Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                    && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                    && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                    && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                    && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                    && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                    && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                    && Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_VP2000
                    && (Common.getDeviceType() != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB || fmStruct.commands == null)) {

                // For DEVICE_NEO2_USB the update kind selects one of four block protocols. Any
                // other type that reaches this point uses the older three-part block protocol in
                // the else branch.
                if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) {

                    if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_APPLICATION) { // K81 or bootloader update
                        IDT_Device.kernel = false;

                        // First phase: the reader is queried with 0x29-0x00. A reply whose hex
                        // holds the fixed marker means it is already in bootloader mode; otherwise
                        // 0xC7-0x41 is sent to switch it. Either kind of success returns 310 and
                        // clears isFirstTimeEraseSpace, so the next run goes straight to the
                        // transfer.
                        if (isFirstTimeEraseSpace) {
                            // isCommandRunning is raised around each command to mark the SDK busy
                            // while this thread uses the link.
                            IDT_Device.isCommandRunning = true;
                            byte[] recv = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x00, new byte[0])), 3);
                            IDT_Device.isCommandRunning = false;

                            // A reply counts as success when it has at least 16 bytes and byte 11
                            // is zero. The same test recurs throughout the DEVICE_NEO2_USB paths.
                            if (recv != null && recv.length >= 16 && recv[11] == 0x0) {
                                if (Common.getHexStringFromBytes(recv).contains("426F6F746C6F61646572")) {
                                    Common.setBootLoaderMode(true);
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(310);
                                    isFirstTimeEraseSpace = false;
                                    IDT_Device.isCommandRunning = false;
                                    return;
                                }

                                IDT_Device.isCommandRunning = true;
                                byte[] recv2 = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0xC7, (byte) 0x41, new byte[0])), 3);
                                IDT_Device.isCommandRunning = false;

                                if (recv2 != null && recv2.length >= 16 && recv2[11] == 0x0) {
                                    Common.setBootLoaderMode(true);
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(310);
                                    isFirstTimeEraseSpace = false;
                                    isStartFirmwareUpadte = false;
                                    IDT_Device.isCommandRunning = false;
                                    return;
                                }

                                // A rejected switch reports 302 and keeps the first-phase flag
                                // set, so the next run repeats this step.
                                updateMsg.onReceiveMsgUpdateFirmwareResult(302);
                                IDT_Device.isCommandRunning = false;
                                isFirstTimeEraseSpace = true;
                                return;
                            }

                            // A missing, short or failed status reply also reports 302.
                            // isFirstTimeEraseSpace is left untouched and stays true.
                            updateMsg.onReceiveMsgUpdateFirmwareResult(302);
                            IDT_Device.isCommandRunning = false;
                            return;
                        }

                        // Second phase: if a transfer is already in progress, this run returns
                        // silently without any result callback.
                        if (isStartFirmwareUpadte)
                            return;

                        isStartFirmwareUpadte = true;

                        byte[] rec;
                        byte[] smallBlock = new byte[260];
                        byte[] largeBlock = new byte[1028];
                        // The image header holds the large-block count at bytes 16-17, low byte
                        // first; block data begins at offset 64. Example: if bytes 16-17 are 0xF4
                        // and 0x01, the count is 500 blocks.
                        int largeBlockCount = (fmStruct.blockS[16] & 0xff) + ((fmStruct.blockS[17] & 0xff) << 8);
                        int offset = 64;

                        // Bytes 1-3 of the 4-byte small-block prefix stay zero, and byte 0 carries
                        // the index 0 or 1.
                        smallBlock[1] = 0;
                        smallBlock[2] = 0;
                        smallBlock[3] = 0;
                        UMLog.i("**FwUpdateThread**", "Update K81 or Bootloader");

                        // The two 256-byte small blocks, from offsets 64 and 320, go first, which
                        // moves offset to 576, where the large blocks begin.
                        for (int i = 0; i < 2; i++) {
                            smallBlock[0] = (byte) i;
                            System.arraycopy(fmStruct.blockS, offset, smallBlock, 4, 256);
                            offset += 256;
                            UMLog.i("**FwUpdateThread**", i + " smallBlock.length=260" + " " + Common.base16Encode(smallBlock));

                            // Each block is tried up to 11 times, 100 ms apart. The 11th failure
                            // reports 303 and resets both static flags, so a later run starts
                            // again from the first phase.
                            for (int j = 0; j < 11; j++) {
                                rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x43, smallBlock), 5);

                                if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                    break;
                                }

                                if (j == 10) {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                    isStartFirmwareUpadte = false;
                                    isFirstTimeEraseSpace = true;
                                    IDT_Device.isCommandRunning = false;
                                    return;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }

                            // Progress is i divided by (count + 3) / 100, with 1 used when that
                            // divisor is 0. For 500 large blocks the divisor is 5, so both small
                            // blocks report 0.
                            if (!isFirstTimeEraseSpace)
                                updateMsg.onReceiveMsgUpdateFirmwareProgress(i / ((largeBlockCount + 3) / 100 == 0 ? 1 : (largeBlockCount + 3) / 100));

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }

                        byte[] blockSeq = new byte[4];
                        blockSeq[0] = 0;
                        blockSeq[1] = 0;
                        blockSeq[2] = fmStruct.blockS[17];
                        blockSeq[3] = fmStruct.blockS[16];

                        // The load address is read big-endian from header bytes 18-21 but written
                        // little-endian into each large block's 4-byte prefix, and it advances by
                        // 1024 per block. Example: header bytes 00 01 00 00 give 0x10000, which is
                        // sent as 00 00 01 00.
                        int address = ((fmStruct.blockS[18] & 0xff) << 24) + ((fmStruct.blockS[19] & 0xff) << 16)
                                + ((fmStruct.blockS[20] & 0xff) << 8) + (fmStruct.blockS[21] & 0xff);

                        for (int i = 0; i < largeBlockCount; i++) {
                            largeBlock[0] = (byte) address;
                            largeBlock[1] = (byte) (address >> 8);
                            largeBlock[2] = (byte) (address >> 16);
                            largeBlock[3] = (byte) (address >>> 24);
                            System.arraycopy(fmStruct.blockS, offset, largeBlock, 4, 1024);
                            UMLog.i("**FwUpdateThread**", (i + 2) + " largeBlock.length=1028" + " " + Common.base16Encode(largeBlock));

                            for (int j = 0; j < 11; j++) {
                                rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x43, largeBlock), 5);

                                if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                    break;
                                }

                                if (j == 10) {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                    isStartFirmwareUpadte = false;
                                    isFirstTimeEraseSpace = true;
                                    IDT_Device.isCommandRunning = false;
                                    return;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                            }

                            offset += 1024;
                            address += 1024;
                            blockSeq[0] = (byte) ((i + 1) >> 8);
                            blockSeq[1] = (byte) (i + 1);

                            // Large block i reports (i + 2) / divisor, capped at 100. With 500
                            // blocks, block 498 gives 500 / 5 = 100.
                            int percentage = (i + 2) / ((largeBlockCount + 3) / 100 == 0 ? 1 : (largeBlockCount + 3) / 100);
                            if (percentage > 100)
                                percentage = 100;
                            if (!isFirstTimeEraseSpace)
                                updateMsg.onReceiveMsgUpdateFirmwareProgress(percentage);
                        }

                        // A 3-second pause follows the last large block before the closing small
                        // block is sent.
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                        }

                        // The closing 256-byte small block carries the prefix FF FF FF FF and the
                        // image bytes right after the last large block. Its reply gets a 7-second
                        // timeout.
                        smallBlock[0] = (byte) 0xFF;
                        smallBlock[1] = (byte) 0xFF;
                        smallBlock[2] = (byte) 0xFF;
                        smallBlock[3] = (byte) 0xFF;
                        System.arraycopy(fmStruct.blockS, offset, smallBlock, 4, 256);

                        for (int j = 0; j < 11; j++) {
                            rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x43, smallBlock), 7);

                            if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                break;
                            }

                            if (j == 10) {
                                updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                isStartFirmwareUpadte = false;
                                isFirstTimeEraseSpace = true;
                                IDT_Device.isCommandRunning = false;
                                return;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }

                        if (!isFirstTimeEraseSpace)
                            updateMsg.onReceiveMsgUpdateFirmwareProgress(100);

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                        }

                        // After another 3 seconds, one message is read with a 1-second window.
                        // Then bootloader mode and both static flags are reset, and 301 is
                        // reported.
                        ResDataStruct resDataStruct = new ResDataStruct();
                        usbController.readMessage(1, System.currentTimeMillis(), resDataStruct, true);
                        Common.setBootLoaderMode(false);
                        isFirstTimeEraseSpace = true;
                        isStartFirmwareUpadte = false;
                        IDT_Device.isCommandRunning = false;
                        UMLog.i("**FwUpdateThread**", "Second smallBlock done");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(301);

                    } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_PACKAGE_DOWNLOAD) { // package download
                        byte[] rec;

                        // Set when the reader answers 0x29-0x14; adds a long wait before reporting success
                        boolean deviceResponded = false;
                        // The 0x29-0x14 probe only sets deviceResponded; a missing or failed reply
                        // does not stop the update.
                        if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                            byte[] data = new byte[0];
                            rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0x29, (byte) 0x14, data), 2);
                            if (rec != null && rec.length > 11 && rec[10] == 0x29 && rec[11] == 0x0) {
                                deviceResponded = true;
                            }
                        }

                        // The resume query 0xC7-0x78 sends 04 00 followed by the first 68 bytes of
                        // the package, 70 bytes in all.
                        byte[] cmdBlock = new byte[70];

                        IDT_Device.kernel = false;
                        // Clearing pk_stop here discards any earlier setting. While it is set,
                        // every later reply check in this path treats the reply as a failure.
                        IDT_Device.pk_stop = false;

                        IDT_Device.PackageDownloadStartIndex = 0;

                        cmdBlock[0] = 0x04;
                        cmdBlock[1] = 0x00;
                        System.arraycopy(fmStruct.blockS, 0, cmdBlock, 2, 68);
                        UMLog.i("**sendCommand**", Common.base16Encode(Common.grsiP2Command((byte) 0xC7, (byte) 0x78, cmdBlock)) + " timeout: " + 5);
                        rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x78, cmdBlock), 5);
                        if (rec != null && rec.length > 15) {
                            // A resume reply echoes 0xC7 (-57 as a signed byte) with status bytes
                            // 00 00 02. Bytes 14-15 then give the block to restart from, high byte
                            // first. Example: 0x01 0x2C resumes at block 300.
                            if (rec[10] == -57 && rec[11] == 0 && rec[12] == 0 && rec[13] == 2) {
                                byte byteL = (byte) (rec[15] & (byte) 0xff);
                                byte byteH = (byte) (rec[14] & (byte) 0xff);
                                IDT_Device.PackageDownloadStartIndex = 0;
                                IDT_Device.PackageDownloadStartIndex = IDT_Device.PackageDownloadStartIndex | (byteH & 0xff);
                                IDT_Device.PackageDownloadStartIndex = (IDT_Device.PackageDownloadStartIndex << 8);
                                IDT_Device.PackageDownloadStartIndex = IDT_Device.PackageDownloadStartIndex | (byteL & 0xff);

                                UMLog.i("**FwUpdateThread**", "Resume Index: " + IDT_Device.PackageDownloadStartIndex);
                            } else {
                                UMLog.i("**FwUpdateThread**", "No Resume");
                            }
                        } else {
                            UMLog.i("**FwUpdateThread**", "No Resume");
                        }

                        // The package must start with four fixed signature bytes; anything else
                        // reports 303.
                        if (fmStruct.blockS[0] == (byte) 0x46 && fmStruct.blockS[1] == (byte) 0x57 && fmStruct.blockS[2] == (byte) 0x50 && fmStruct.blockS[3] == (byte) 0x4B) {
                            UMLog.i("**FwUpdateThread**", "Package Download");

                            // Header bytes 6-9 hold the total package length, low byte first, and
                            // it must equal the array's length. Example: bytes 00 10 00 00 declare
                            // 4096 bytes, so the array must be exactly 4096 long.
                            int len1 = ((fmStruct.blockS[9] & 0xff) << 24) | ((fmStruct.blockS[8] & 0xff) << 16) | ((fmStruct.blockS[7] & 0xff) << 8) | (fmStruct.blockS[6] & 0xff);

                            if (len1 != fmStruct.blockS.length) {
                                UMLog.i("**FwUpdateThread**", "File Size Error");
                                updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                IDT_Device.isCommandRunning = false;
                                return;
                            }

                            // Send package size
                            if (IDT_Device.PackageDownloadStartIndex == 0) {
                                // The size command 0xC7-0x71 is sent only on a fresh start. Its 4
                                // bytes repeat the header length high byte first, with a 37-second
                                // reply timeout and up to 10 tries 500 ms apart.
                                for (int a = 0; a < 10; a++) {
                                    byte[] len = {fmStruct.blockS[9], fmStruct.blockS[8], fmStruct.blockS[7], fmStruct.blockS[6]};

                                    rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x71, len), 37);

                                    if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                        break;
                                    } else {
                                        UMLog.i("**FwUpdateThread**", "0xC7-71 retry number " + a);
                                        if (a == 9) {
                                            UMLog.i("**FwUpdateThread**", "0xC7-71");
                                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                            IDT_Device.isCommandRunning = false;
                                            IDT_Device.kernelDone = true;
                                            return;
                                        }

                                    }
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Send package data in 1024-byte blocks, starting at the resume index
                            int N = fmStruct.blockS.length / 1024;
                            // The data splits into N full 1024-byte blocks, plus one partial block
                            // of L bytes when L > 0. Example: 2500 bytes give N = 2 and L = 452,
                            // so blocks 0 and 1 are full and block 2 carries 452 bytes.
                            int L = fmStruct.blockS.length % 1024;

                            int n = N;
                            if (L > 0) n = N + 1;

                            for (int i = IDT_Device.PackageDownloadStartIndex; i < n; i++) {
                                byte[] seq = new byte[1026];
                                // Each block is prefixed with its 1-based sequence number, high
                                // byte first, so block index 2 goes out as 00 03. Its data slice
                                // starts at i << 10, that is i × 1024.
                                int seq_num = i + 1;
                                seq[0] = (byte) (seq_num >> 8);
                                seq[1] = (byte) (seq_num);
                                for (int j = 0; j < 10; j++) {
                                    // Only the final partial block (i == N) is sized to 2 + L.
                                    // When L is 0 the loop stops before i reaches N, so every
                                    // block is a full 1026 bytes.
                                    if (i == N) {
                                        byte[] cmdBlock2 = new byte[2 + L];
                                        System.arraycopy(seq, 0, cmdBlock2, 0, 2);
                                        System.arraycopy(fmStruct.blockS, i << 10, cmdBlock2, 2, L);

                                        rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x72, cmdBlock2), 7);
                                    } else {
                                        System.arraycopy(fmStruct.blockS, i << 10, seq, 2, 1024);
                                        rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x72, seq), 7);
                                    }

                                    // A good reply is ignored while pk_stop is set, so setting it
                                    // ends the transfer with 303 at the next reply.
                                    if (rec != null && rec.length >= 16 && rec[11] == 0x0 && !IDT_Device.pk_stop) {
                                        break;
                                    } else {
                                        UMLog.i("**FwUpdateThread**", "0xC7-72 retry number " + j);

                                        if (j == 9 || IDT_Device.pk_stop) {
                                            UMLog.i("**FwUpdateThread**", "0xC7-72 Block " + i + " pk_stop " + IDT_Device.pk_stop);
                                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                            IDT_Device.isCommandRunning = false;
                                            IDT_Device.kernelDone = true;
                                            IDT_Device.pk_stop = false;
                                            return;
                                        }
                                    }
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Progress uses (N + 1) / 100 as the divisor, or 1 when that is 0.
                                // For 2500 bytes the divisor is 1 and block i reports i + 1. For N
                                // = 200 the divisor is 2.
                                int percentage = (i + 1) / ((N + 1) / 100 == 0 ? 1 : (N + 1) / 100);
                                if (percentage > 100)
                                    percentage = 100;
                                updateMsg.onReceiveMsgUpdateFirmwareProgress(percentage);
                            }
                            // A final 100 is reported after the loop, even when the resume index
                            // skipped every block.
                            updateMsg.onReceiveMsgUpdateFirmwareProgress(100);

                            // 0xC7-0x73 with no data follows the data blocks, then 0xC7-0x75 in
                            // the same way. Each has a 12-second timeout and up to 10 tries, 500
                            // ms apart.
                            for (int b = 0; b < 10; b++) {
                                byte[] len = {};

                                rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x73, len), 12);

                                if (rec != null && rec.length >= 16 && rec[11] == 0x0 && !IDT_Device.pk_stop) {
                                    break;
                                } else {
                                    UMLog.i("**FwUpdateThread**", "0xC7-73 retry number " + b + " pk_stop " + IDT_Device.pk_stop);

                                    if (b == 9 || IDT_Device.pk_stop) {
                                        UMLog.i("**FwUpdateThread**", "0xC7-73");
                                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                        IDT_Device.isCommandRunning = false;
                                        IDT_Device.kernelDone = true;
                                        IDT_Device.pk_stop = false;
                                        return;
                                    }

                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            for (int a = 0; a < 10; a++) {
                                byte[] len = {};

                                rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x75, len), 12);

                                if (rec != null && rec.length >= 16 && rec[11] == 0x0 && !IDT_Device.pk_stop) {

                                    break;
                                } else {
                                    UMLog.i("**FwUpdateThread**", "0xC7-75 retry number " + a + " pk_stop " + IDT_Device.pk_stop);

                                    if (a == 9 || IDT_Device.pk_stop) {
                                        UMLog.i("**FwUpdateThread**", "0xC7-75");
                                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                        IDT_Device.isCommandRunning = false;
                                        IDT_Device.kernelDone = true;
                                        IDT_Device.pk_stop = false;
                                        return;
                                    }

                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // When the probe at the start was answered, success is reported only
                            // after a further 43-second wait.
                            if (deviceResponded) {
                                try {
                                    Thread.sleep(43000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            updateMsg.onReceiveMsgUpdateFirmwareResult(301);

                            IDT_Device.isCommandRunning = false;
                            IDT_Device.kernelDone = true;
                            return;

                        } else {
                            UMLog.i("**FwUpdateThread**", "FWPK Error");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                            IDT_Device.isCommandRunning = false;
                            IDT_Device.kernelDone = true;
                            return;
                        }

                    } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_RT1050 || Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ_RT1050) {
                        IDT_Device.kernel = false;
                        IDT_Device.isCommandRunning = true;

                        byte[] rec;
                        // The start command body is a type byte (0x11 for the device-tree kind,
                        // 0x10 otherwise), followed by the image length in 4 bytes, low byte
                        // first. Example: 300000 bytes (0x493E0) give E0 93 04 00.
                        byte[] cmdBlock = new byte[5];

                        if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ_RT1050) {
                            cmdBlock[0] = 0x11;
                        } else {
                            cmdBlock[0] = 0x10;
                        }

                        cmdBlock[1] = (byte) (fmStruct.blockS.length);
                        cmdBlock[2] = (byte) (((fmStruct.blockS.length) >> 8) & 0xff);
                        cmdBlock[3] = (byte) (((fmStruct.blockS.length) >> 16) & 0xff);
                        cmdBlock[4] = (byte) (((fmStruct.blockS.length) >> 24));

                        // The start command's sub-code defaults to 0x45. It becomes 0x48 when
                        // IDT_Device.neoGen is 3, for the device-tree kind, and for kernel
                        // versions in two ranges read from the reader.
                        int POLY = 0x45;
                        if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_RT1050) {
                            byte[] recv = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x29, (byte) 0x80, new byte[0])), 9);

                            if (recv != null && recv.length >= 16 && recv[11] == 0x0) {
                                // The version is the 14 characters starting at the first 'v' in
                                // the reply's ASCII form, and it is compared as a string. Example:
                                // "v1.00.030.0100" is below "v1.00.040.0000" and above
                                // "v1.00.001.0098", so 0x48 is used. "v1.00.040.0000" itself is
                                // not above "v1.00.500.0020", so it keeps 0x45.
                                String wholeString = Common.getAsciiFromByte(recv);
                                int start = wholeString.indexOf("v");
                                int stop = start + 14;

                                String kernelVersion = new String(wholeString.substring(start, stop));

                                if (IDT_Device.neoGen == 3) {
                                    POLY = 0x48;
                                } else if (kernelVersion.compareTo("v1.00.040.0000") < 0) {
                                    if (kernelVersion.compareTo("v1.00.001.0098") > 0) {
                                        POLY = 0x48;
                                    }
                                } else {
                                    if (kernelVersion.compareTo("v1.00.500.0020") > 0) {
                                        POLY = 0x48;
                                    }
                                }

                                UMLog.i("**FwUpdateThread**", "Update RT1050");
                            } else {
                                // A failed version query ends the update with 303 before anything
                                // is sent.
                                updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                IDT_Device.isCommandRunning = false;
                                return;
                            }
                        } else {
                            POLY = 0x48;
                            UMLog.i("**FwUpdateThread**", "Update RT1050 Device Tree");
                        }

                        rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) POLY, cmdBlock), 3);
                        // After a failed first try, up to 10 retries follow, each sleeping 500 ms
                        // before it sends. The tenth failure reports 303.
                        if (rec == null || rec.length < 16 || rec[11] != 0x0) {
                            for (int a = 0; a < 10; a++) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) POLY, cmdBlock), 3);

                                if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                    break;
                                }

                                if (a == 9) {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                    IDT_Device.isCommandRunning = false;
                                    return;
                                }
                            }
                        }

                        try {
                            // 1.5 seconds pass between the accepted start command and the first
                            // data block.
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Each data block is a type byte, a zero, the block index low byte first,
                        // then 1024 image bytes, sent with 0xC7-0x46. Example: block 258 of the
                        // plain kind carries 10 00 02 01.
                        byte[] dataBlock = new byte[1028];
                        int N = fmStruct.blockS.length / 1024;
                        int L = fmStruct.blockS.length % 1024;
                        int count = 1024;
                        int sentBytes = 0;

                        for (int i = 0; i < N; i++) {
                            if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ_RT1050)
                                dataBlock[0] = 0x11;
                            else
                                dataBlock[0] = 0x10;

                            dataBlock[1] = (byte) 0x00;
                            dataBlock[2] = (byte) i;
                            dataBlock[3] = (byte) (i >> 8);

                            System.arraycopy(fmStruct.blockS, sentBytes, dataBlock, 4, count);

                            rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x46, dataBlock), 3);
                            if (rec == null || rec.length < 16 || rec[11] != 0x0) {
                                for (int j = 0; j < 10; j++) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x46, dataBlock), 3);

                                    if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                        break;
                                    }

                                    if (j == 9) {
                                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                        IDT_Device.isCommandRunning = false;
                                        return;
                                    }
                                }
                            }
                            // sentBytes tracks where the next block starts. After the loop it
                            // points at the first byte of the tail.
                            sentBytes += count;

                            int percentage = (i + 1) / ((N + 1) / 100 == 0 ? 1 : (N + 1) / 100);
                            if (percentage > 100)
                                percentage = 100;
                            if (i == N)
                                percentage = 100;
                            updateMsg.onReceiveMsgUpdateFirmwareProgress(percentage);
                        }

                        // When neoGen is not 3, the remaining L bytes go out in one 0xC7-0x47
                        // command after a 2-second pause. When neoGen is 3, they are sent as a
                        // final indexed 0xC7-0x46 block followed by a one-byte 0xC7-0x47 end
                        // command.
                        if (IDT_Device.neoGen != 3) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // The tail body is 0x10 followed by the last L bytes. On the first
                            // try, status 0x63 is accepted as well as 0, while the retries accept
                            // only 0.
                            byte[] lastBlock = new byte[L + 1];
                            lastBlock[0] = 0x10;
                            System.arraycopy(fmStruct.blockS, sentBytes, lastBlock, 1, L);

                            rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x47, lastBlock), 7);
                            if (rec == null || rec.length < 16 || (rec[11] != 0x0 && rec[11] != 0x63)) {
                                for (int j = 0; j < 10; j++) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x47, lastBlock), 7);

                                    if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                        break;
                                    }

                                    if (j == 9) {
                                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                        IDT_Device.isCommandRunning = false;
                                        return;
                                    }
                                }
                            }

                            ResDataStruct resDataStruct2 = new ResDataStruct();
                            // One message is read with a 6-second window before 301 is reported.
                            readMessage(6, System.currentTimeMillis(), resDataStruct2, true);

                            IDT_Device.isCommandRunning = false;
                            updateMsg.onReceiveMsgUpdateFirmwareResult(301);
                        } else { // Neo Gen 3
                            byte[] lastBlock = new byte[L + 4];
                            if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ_RT1050)
                                lastBlock[0] = 0x11;
                            else
                                lastBlock[0] = 0x10;
                            lastBlock[1] = (byte) 0x00;
                            // The tail block carries index N, continuing the numbering of the full
                            // blocks. Example: N = 292 gives 24 01.
                            lastBlock[2] = (byte) N;
                            lastBlock[3] = (byte) (N >> 8);
                            System.arraycopy(fmStruct.blockS, sentBytes, lastBlock, 4, L);

                            rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x46, lastBlock), 3);
                            // The first reply may also carry 0x63; the retries need 0.
                            if (rec == null || rec.length < 16 || (rec[11] != 0x0 && rec[11] != 0x63)) {
                                for (int j = 0; j < 10; j++) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x46, lastBlock), 3);

                                    if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                        break;
                                    }

                                    if (j == 9) {
                                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                        IDT_Device.isCommandRunning = false;
                                        return;
                                    }
                                }
                            }

                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            byte[] endBlock = new byte[1];
                            if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ_RT1050)
                                endBlock[0] = 0x11;
                            else
                                endBlock[0] = 0x10;

                            // The end command gets a single try with a 10-second timeout, and
                            // status 0 or 0x63 passes.
                            rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x47, endBlock), 10);

                            if (rec == null || rec.length < 16 || (rec[11] != 0x0 && rec[11] != 0x63)) {
                                updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                IDT_Device.isCommandRunning = false;
                                return;
                            }

                            ResDataStruct resDataStruct2 = new ResDataStruct();
                            readMessage(6, System.currentTimeMillis(), resDataStruct2, true);

                            IDT_Device.isCommandRunning = false;
                            updateMsg.onReceiveMsgUpdateFirmwareResult(301);
                        }
                    } else { // kernel update
                        byte[] rec;
                        // The start body is 12 bytes: a kernel-kind code chosen below, the image
                        // length in 3 bytes low byte first, and eight zero bytes. Example: 5000
                        // bytes (0x1388) give 88 13 00.
                        byte[] cmdBlock = new byte[12];

                        // This path sets IDT_Device.kernel to true, and the other DEVICE_NEO2_USB
                        // paths set it to false.
                        IDT_Device.kernel = true;

                        // Any update kind not matched below keeps code 0, the same code as the CT
                        // kind.
                        if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_CT) {
                            cmdBlock[0] = 0;
                            UMLog.i("**FwUpdateThread**", "Update CT");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_PPSE) {
                            cmdBlock[0] = 1;
                            UMLog.i("**FwUpdateThread**", "Update PPSE");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_VCPS) {
                            cmdBlock[0] = 2;
                            UMLog.i("**FwUpdateThread**", "Update VCPS");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_MCHIP) {
                            cmdBlock[0] = 3;
                            UMLog.i("**FwUpdateThread**", "Update MCHIP");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_DPASS) {
                            cmdBlock[0] = 4;
                            UMLog.i("**FwUpdateThread**", "Update DPASS");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_AMEX) {
                            cmdBlock[0] = 5;
                            UMLog.i("**FwUpdateThread**", "Update AMEX");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_INTERAC) {
                            cmdBlock[0] = 6;
                            UMLog.i("**FwUpdateThread**", "Update INTERAC");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_CUP) {
                            cmdBlock[0] = 7;
                            UMLog.i("**FwUpdateThread**", "Update CUP");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_JCP) {
                            cmdBlock[0] = 8;
                            UMLog.i("**FwUpdateThread**", "Update JCP");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_APVAS) {
                            cmdBlock[0] = 9;
                            UMLog.i("**FwUpdateThread**", "Update APVAS");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_SMARTTAP) {
                            cmdBlock[0] = 10;
                            UMLog.i("**FwUpdateThread**", "Update SMARTTAP");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_SCRP) {
                            cmdBlock[0] = 11;
                            UMLog.i("**FwUpdateThread**", "Update SCRP");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_SEC) { // DT_SEC
                            cmdBlock[0] = 48;
                            UMLog.i("**FwUpdateThread**", "Update DT SEC");
                        } else if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ) { // DT_PRJ
                            cmdBlock[0] = 49;
                            UMLog.i("**FwUpdateThread**", "Update DT PRJ");

                            // Images starting with "PC" or "NO" carry a header that is stripped before sending
                            if ((fmStruct.blockS[0] == 0x50 && fmStruct.blockS[1] == 0x43)
                                    || (fmStruct.blockS[0] == 0x4E && fmStruct.blockS[1] == 0x4F)) {

                                // The header strip keeps the bytes from offset 576 up to 256 bytes
                                // before the end, so the kept length is the total minus 832.
                                // Example: 10000 bytes keep 9168 bytes, from offset 576 through
                                // 9743. An image of 832 bytes or less reports 303.
                                if (fmStruct.blockS.length - 832 <= 0) {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                    IDT_Device.isCommandRunning = false;
                                    IDT_Device.kernelDone = true;
                                    return;
                                }

                                byte[] blockS_remove_PC_ = new byte[fmStruct.blockS.length - 832];

                                System.arraycopy(fmStruct.blockS, 576, blockS_remove_PC_, 0, blockS_remove_PC_.length);
                                // The field is replaced on the shared fmStruct, so the caller's
                                // FMStruct holds the stripped image afterwards.
                                fmStruct.blockS = new byte[blockS_remove_PC_.length];
                                System.arraycopy(blockS_remove_PC_, 0, fmStruct.blockS, 0, blockS_remove_PC_.length);
                            }
                        }

                        // The length is taken after any stripping, so it describes the bytes
                        // actually sent.
                        cmdBlock[1] = (byte) (fmStruct.blockS.length);
                        cmdBlock[2] = (byte) (((fmStruct.blockS.length) >> 8) & 0xff);
                        cmdBlock[3] = (byte) (((fmStruct.blockS.length) >> 16) & 0xff);

                        // Unlike the other start commands, this one is tried up to 10 times
                        // without a separate first attempt, 500 ms apart. The tenth failure
                        // reports 303.
                        for (int a = 0; a < 10; a++) {
                            rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x11, cmdBlock), 3);

                            if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                break;
                            } else {
                                if (a == 9) {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                    IDT_Device.isCommandRunning = false;
                                    IDT_Device.kernelDone = true;
                                    return;
                                }

                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Data goes out in 2048-byte blocks, or 1024 for the device-tree project
                        // kind, each with a 4-byte prefix of the kind code and three zeros, via
                        // 0xC7-0x14. Example: 5000 bytes at 2048 per block give N = 2 full blocks
                        // and L = 904.
                        int blockSize = 2048;
                        if (Common.update_type == FIRMWARE_UPDATE_TYPES.FU_KERNEL_DT_PRJ) { // DT_PRJ
                            blockSize = 1024;
                        }

                        byte[] dataBlock = new byte[blockSize + 4];
                        int N = fmStruct.blockS.length / blockSize;
                        int L = fmStruct.blockS.length % blockSize;
                        int count = blockSize;
                        int sentBytes = 0;

                        for (int i = 0; i < N; i++) {
                            // dataBlock is reused across blocks, and each pass overwrites its
                            // prefix and all of its data bytes.
                            dataBlock[0] = cmdBlock[0];
                            dataBlock[1] = 0;
                            dataBlock[2] = 0;
                            dataBlock[3] = 0;
                            System.arraycopy(fmStruct.blockS, sentBytes, dataBlock, 4, count);

                            rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x14, dataBlock), 3);
                            if (rec == null || rec.length < 16 || rec[11] != 0x0) {
                                for (int j = 0; j < 10; j++) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x14, dataBlock), 3);

                                    if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                        break;
                                    }

                                    if (j == 9) {
                                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                        IDT_Device.isCommandRunning = false;
                                        IDT_Device.kernelDone = true;
                                        return;
                                    }
                                }
                            }
                            sentBytes += count;

                            int percentage = (i + 1) / ((N + 1) / 100 == 0 ? 1 : (N + 1) / 100);
                            if (percentage > 100)
                                percentage = 100;
                            if (i == N) percentage = 100;
                            updateMsg.onReceiveMsgUpdateFirmwareProgress(percentage);
                        }

                        // The remainder block is always sent. When L is 0 it is just the 4-byte
                        // prefix with no data.
                        byte[] lastBlock = new byte[L + 4];
                        lastBlock[0] = cmdBlock[0];
                        lastBlock[1] = 0;
                        lastBlock[2] = 0;
                        lastBlock[3] = 0;
                        System.arraycopy(fmStruct.blockS, sentBytes, lastBlock, 4, L);

                        rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x14, lastBlock), 3);
                        if (rec == null || rec.length < 16 || rec[11] != 0x0) {
                            for (int j = 0; j < 10; j++) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x14, lastBlock), 3);

                                if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                    break;
                                }

                                if (j == 9) {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                    IDT_Device.isCommandRunning = false;
                                    IDT_Device.kernelDone = true;
                                    return;
                                }
                            }
                        }

                        // 0xC7-0x15 with the kind code alone closes the transfer. Once it is
                        // accepted, the result is 301 and kernelDone is set.
                        byte[] endBlock = new byte[1];
                        endBlock[0] = cmdBlock[0];

                        rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x15, endBlock), 3);
                        if (rec == null || rec.length < 16 || rec[11] != 0x0) {
                            for (int j = 0; j < 10; j++) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                rec = usbController.sendCommandFw(Common.grsiP2Command((byte) 0xC7, (byte) 0x15, endBlock), 3);

                                if (rec != null && rec.length >= 16 && rec[11] == 0x0) {
                                    break;
                                }

                                if (j == 9) {
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                    IDT_Device.isCommandRunning = false;
                                    IDT_Device.kernelDone = true;
                                    return;
                                }
                            }
                        }

                        updateMsg.onReceiveMsgUpdateFirmwareResult(301);
                        IDT_Device.isCommandRunning = false;
                        IDT_Device.kernelDone = true;
                    }

                } else {
                    // Older block protocol for other reader types: block 0 of fmStruct, then
                    // fmStruct.N blocks each split into parts of 1024, 1024 and 256 bytes, then a
                    // checksum block from fmStruct.blockN. There are no retries, and any failure
                    // ends the run. Progress 0 and then 1 is reported before block 0 goes out.
                    updateMsg.onReceiveMsgUpdateFirmwareProgress(0);

                    updateMsg.onReceiveMsgUpdateFirmwareProgress(1);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    byte[] res = null;
                    // When not connected, res stays null and the run fails with 303 without
                    // sending anything.
                    if (connected) {
                        byte[] cmdBlock = Common.makeCommand(
                                "420000" + Common.base16Encode(fmStruct.getBlock(0)));
                        res = usbController.sendCommandFw(cmdBlock);
                    }

                    if (res == null) {
                        UMLog.i("SDK::USB", "notify failed firmware update (Block #0)");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                        return;
                    }

                    // Byte 3 of the reply must be 0x06; anything else fails the update with 303.
                    if (res[3] != (byte) 0x06) {
                        UMLog.i("SDK::USB", "notify failed firmware update (Block #0)");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                        return;
                    }

                    UMLog.i("SDK::USB", "Block #0 sent successfully.");

                    // Send normal blocks, each in three parts
                    for (int i = 0; i < fmStruct.N; i++) {
                        // Progress is (i + 2) × 100 / (N + 3), reported before each block.
                        // Example: N = 10 gives 15 for block 1 and 84 for block 10, then 92 before
                        // the checksum block.
                        int percentage = (i + 2) * 100 / (fmStruct.N + 3);
                        updateMsg.onReceiveMsgUpdateFirmwareProgress(percentage);

                        /* first part of the block */
                        int blockNum = (i + 1);
                        // Each part is 0x42, the 1-based block number truncated to one byte, the
                        // part index 0-2, and then its slice of the block: bytes 0-1023, 1024-2047
                        // or 2048-2303.
                        byte[] cmdBlockFirst = new byte[1027];
                        cmdBlockFirst[0] = (byte) 0x42;
                        cmdBlockFirst[1] = (byte) blockNum;
                        cmdBlockFirst[2] = (byte) (0);
                        System.arraycopy(fmStruct.getBlock(blockNum), 0, cmdBlockFirst, 3, 1024);
                        try {
                            // A 100 ms pause precedes every send in this path.
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        res = null;
                        if (connected) {
                            res = usbController
                                    .sendCommandFw(Common.makeCommand(Common.getHexStringFromBytes(cmdBlockFirst)));
                        }

                        if (res == null) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNum + "-0)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);// fw update fail
                            return;
                        } else if (res[3] != (byte) 0x06) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNum + "-0)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);// fw update fail
                            return;
                        } else {
                            UMLog.i("SDK::USB", "Block #" + blockNum + "-0 sent successfully.");
                        }

                        /* second part of the block */
                        byte[] cmdBlockSecond = new byte[1027];
                        cmdBlockSecond[0] = (byte) 0x42;
                        cmdBlockSecond[1] = (byte) blockNum;
                        cmdBlockSecond[2] = (byte) (1);
                        System.arraycopy(fmStruct.getBlock(blockNum), 1024, cmdBlockSecond, 3, 1024);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        res = null;
                        if (connected) {
                            res = usbController
                                    .sendCommandFw(Common.makeCommand(Common.getHexStringFromBytes(cmdBlockSecond)));
                        }

                        if (res == null) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNum + "-1)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);// fw update fail
                            return;
                        } else if (res[3] != (byte) 0x06) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNum + "-1)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);// fw update fail
                            return;
                        } else {
                            UMLog.i("SDK::USB", "Block #" + blockNum + "-1 sent successfully.");
                        }

                        /* third part of the block */
                        byte[] cmdBlockThird = new byte[259];
                        cmdBlockThird[0] = (byte) 0x42;
                        cmdBlockThird[1] = (byte) blockNum;
                        cmdBlockThird[2] = (byte) (2);
                        System.arraycopy(fmStruct.getBlock(blockNum), 2048, cmdBlockThird, 3, 256);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        res = null;
                        if (connected) {
                            res = usbController
                                    .sendCommandFw(Common.makeCommand(Common.getHexStringFromBytes(cmdBlockThird)));
                        }

                        if (res == null) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNum + "-2)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);// fw update fail
                            return;
                        } else if (res[3] != (byte) 0x06) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Block #" + blockNum + "-2)");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);// fw update fail
                            return;
                        } else {
                            UMLog.i("SDK::USB", "Block #" + blockNum + "-2 sent successfully.");
                        }
                    }
                    int percentage = (fmStruct.N + 2) * 100 / (fmStruct.N + 3);
                    updateMsg.onReceiveMsgUpdateFirmwareProgress(percentage);

                    // Send checksum block
                    byte[] cmdBlockLast = new byte[259];
                    // The checksum block uses FF FF in place of the block and part numbers and
                    // carries the first 256 bytes of fmStruct.blockN. Its failure reports 304
                    // instead of 303.
                    cmdBlockLast[0] = (byte) 0x42;
                    cmdBlockLast[1] = (byte) 0xFF;
                    cmdBlockLast[2] = (byte) 0xFF;
                    System.arraycopy(fmStruct.blockN, 0, cmdBlockLast, 3, 256);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }


                    res = null;
                    if (connected) {
                        res = usbController.sendCommandFw(Common.makeCommand(Common.base16Encode(cmdBlockLast)));
                    }

                    if (res == null) {
                        UMLog.i("SDK::USB", "notify failed firmware update (checksum block)");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(304);//fw update fail
                        return;
                    }

                    if (res[3] != (byte) 0x06) {
                        UMLog.i("SDK::USB", "notify failed firmware update ((checksum block))");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(304);//fw update fail
                        return;
                    }

                    UMLog.i("SDK::USB", "Checksum block sent successfully.");

                    // Finished update
                    UMLog.i("SDK::USB", "notify finished successfully");
                    updateMsg.onReceiveMsgUpdateFirmwareResult(301);
                }
                // The direct paths end here, so the script interpreter below runs only when the
                // condition above was false.
                return;
            }

            // Script based update: TIMEOUT / SLEEP / SEND / WAIT lines
            ResDataStruct resDataStruct = new ResDataStruct();

            // timeout holds milliseconds and is divided by 1000 at each send.
            // lastCommandLineNumber and sendcounter count repeats of the same SEND line after WAIT
            // mismatches, and waitSkip lets the WAIT after a near-end C743 pass without
            // comparison.
            int timeout = 0;
            int lastCommandLineNumber = -1;
            int sendcounter = 0;
            boolean hasBlankLine = false;
            boolean waitSkip = false;

            for (int i = 0; i < fmStruct.commands.length; i++) {
                // An empty line anywhere before the current one changes how far a failed WAIT
                // steps back, from two lines to three. The flag is set when that line is reached
                // and is never cleared during the run.
                if (fmStruct.commands[i].length() == 0) {
                    hasBlankLine = true;
                }

                // Lines are split at ':' into a keyword and an argument. A line with an unknown
                // keyword, including an empty line, is passed over.
                String[] reference = fmStruct.commands[i].split(":");

                if (reference[0].equalsIgnoreCase("TIMEOUT")) {
                    // Example: TIMEOUT:0 sets timeout to 5 and Common.commandTime to 5.
                    // TIMEOUT:1500 is raised to 3000, so commandTime becomes 3, and TIMEOUT:8000
                    // gives 8.
                    timeout = Integer.parseInt(reference[1]);

                    if (timeout == 0) {
                        Common.commandTime = 5;
                        timeout = 5;
                    } else {
                        if (timeout < 3000)
                            timeout = 3000;
                        Common.commandTime = timeout / 1000;
                    }

                    if (!isFirstTimeEraseSpace) {
                        int percentage = i / fmStruct.commands.length;
                        updateMsg.onReceiveMsgUpdateFirmwareProgress(percentage + 1);
                    }

                } else if (reference[0].equalsIgnoreCase("SLEEP")) {
                    // SLEEP pauses for its argument in milliseconds, and an interrupt fails the
                    // update with 303.
                    int sleep = Integer.parseInt(reference[1]);

                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") SLEEP");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                        IDT_Device.isCommandRunning = false;
                        return;
                    }

                    if (!isFirstTimeEraseSpace) {
                        int percentage = i * 100 / fmStruct.commands.length;
                        updateMsg.onReceiveMsgUpdateFirmwareProgress(percentage + 1);
                    }
                } else if (reference[0].equalsIgnoreCase("SEND")) {
                    byte[] cmdBytes = null;

                    // Common.removeReportIds turns the hex argument into command bytes. Bytes 10
                    // and 11 are then read as the command pair tested below.
                    cmdBytes = Common.removeReportIds(reference[1]);

                    Common.getHexStringFromBytes(cmdBytes);

                    // A C715 line waits 10 seconds before it is sent.
                    if (cmdBytes[10] == (byte) 0xc7 && cmdBytes[11] == (byte) 0x15) { // C715
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") SEND");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                            IDT_Device.isCommandRunning = false;
                            return;
                        }
                    } else if (cmdBytes[10] == (byte) 0xc7 && cmdBytes[11] == (byte) 0x41) { // C741
                        // A C741 line switches the SDK into bootloader mode. In the second phase,
                        // for the two listed types, the line is then skipped entirely, before the
                        // repeat counters below are touched.
                        Common.setBootLoaderMode(true);
                        if ((Common.getDeviceType() == DEVICE_TYPE.DEVICE_KIOSK_III
                                || Common.getDeviceType() == DEVICE_TYPE.DEVICE_PIP_READER)
                                && !isFirstTimeEraseSpace)
                            continue;
                    }

                    // sendcounter counts resends of the same line. A WAIT mismatch steps i back
                    // onto the SEND line, so lastCommandLineNumber equals i and the counter rises;
                    // moving on to a new SEND line resets it to 0.
                    if (lastCommandLineNumber == i)
                        sendcounter++;
                    else
                        sendcounter = 0;

                    lastCommandLineNumber = i;

                    byte[] sendCommand = null;

                    // These types use the controller's firmware send. DEVICE_VP2000, the one
                    // script-path type not listed here, uses the plain sendCommand.
                    if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                            || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                            || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                            || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                            || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI
                            || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                            || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                            || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {

                        // C743 near the end of the script gets a pause and a longer timeout
                        if (i > fmStruct.commands.length - 5 && reference[1].contains("5669564F746563683200C7430104")) {
                            // A matching line among the last four sets waitSkip, waits 2 seconds
                            // and is sent with a timeout of at least 7 seconds. Example: with 40
                            // lines, i must be 36 or more; timeout 3000 gives 7 seconds and 9000
                            // gives 9.
                            waitSkip = true;
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") SEND");
                                updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                IDT_Device.isCommandRunning = false;
                                return;
                            }
                            sendCommand = usbController.sendCommandFw(cmdBytes, timeout / 1000 > 7 ? timeout / 1000 : 7);
                        } else {
                            sendCommand = usbController.sendCommandFw(cmdBytes, timeout / 1000);

                        }
                    } else {
                        sendCommand = usbController.sendCommand(cmdBytes, timeout / 1000);
                    }
                    // For these three types a first-phase run ends with 310 right after C741 is
                    // sent, whatever the reply was. It clears isFirstTimeEraseSpace so the next
                    // run gets past this point.
                    if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III
                            || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER
                            || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                        if (cmdBytes[10] == (byte) 0xc7 && cmdBytes[11] == (byte) 0x41) { // C741
                            if (isFirstTimeEraseSpace) {
                                updateMsg.onReceiveMsgUpdateFirmwareResult(310);
                                isFirstTimeEraseSpace = false;
                                IDT_Device.isCommandRunning = false;
                                return;
                            }
                        } else {
                            // A C716 reply is never checked. resData is set to a fixed 16-byte
                            // reply so the following WAIT compares against it, and the loop moves
                            // on without reporting progress.
                            if (cmdBytes[10] == (byte) 0xc7 && cmdBytes[11] == (byte) 0x16) { // C716
                                resDataStruct.resData = new byte[16];
                                System.arraycopy(Common.getByteArray("5669564F746563683200C7000000866E"), 0, resDataStruct.resData, 0, 16);
                                continue;
                            }

                            // While waitSkip is set, these types pause another 3 seconds after the
                            // send.
                            if (waitSkip) {
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") SEND");
                                    updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                                    IDT_Device.isCommandRunning = false;
                                    return;
                                }
                            }
                        }
                    } else {

                        // Other types end their first phase at a C712 line in the same way.
                        if (cmdBytes[10] == (byte) 0xc7 && cmdBytes[11] == (byte) 0x12) { // C712
                            if (isFirstTimeEraseSpace) {
                                updateMsg.onReceiveMsgUpdateFirmwareResult(310);
                                isFirstTimeEraseSpace = false;
                                IDT_Device.isCommandRunning = false;
                                return;
                            }
                        }
                    }

                    // A null reply fails the update with 303. Any other reply, whatever its
                    // content, becomes resData for the next WAIT.
                    if (sendCommand == null) {
                        UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") SEND");
                        updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                        IDT_Device.isCommandRunning = false;
                        return;
                    } else {
                        UMLog.i("SDK::USB", "Line#" + (i + 1) + " sent successfully.");
                    }

                    resDataStruct.resData = new byte[sendCommand.length];
                    System.arraycopy(sendCommand, 0, resDataStruct.resData, 0, sendCommand.length);

                    if (!isFirstTimeEraseSpace) {
                        int percentage = i * 100 / fmStruct.commands.length;
                        updateMsg.onReceiveMsgUpdateFirmwareProgress(percentage + 1);
                    }
                } else if (reference[0].equalsIgnoreCase("WAIT")) {
                    byte[] readCommand = Common.removeReportIds(reference[1]);

                    if (!waitSkip && !Arrays.equals(readCommand, resDataStruct.resData) && !reference[1].contains("5669564F7465636832002900")) {
                        // After three resends of the same line sendcounter is 3, and the next
                        // mismatch fails with 303, so one line goes out at most four times.
                        if (sendcounter >= 3) {
                            UMLog.i("SDK::USB", "notify failed firmware update (Line#" + i + ") WAIT");
                            updateMsg.onReceiveMsgUpdateFirmwareResult(303);//fw update fail
                            IDT_Device.isCommandRunning = false;
                            return;
                        }

                        // Go back to resend the previous SEND line
                        if (hasBlankLine)
                            i = i - 3;
                        else
                            i = i - 2;
                    }

                    if (!isFirstTimeEraseSpace) {
                        int percentage = i * 100 / fmStruct.commands.length;
                        updateMsg.onReceiveMsgUpdateFirmwareProgress(percentage + 1);
                    }

                    try {
                        // Each WAIT ends with a pause of 100 ms on DEVICE_NEO2_USB and 500 ms on
                        // other types. An interrupt only cuts the pause short.
                        if (Common.getDeviceType() == DEVICE_TYPE.DEVICE_NEO2_USB) {
                            Thread.sleep(100);
                        } else {
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException e) {
                    }

                    // waitSkip covers a single WAIT line.
                    if (waitSkip) {
                        waitSkip = false;
                    }
                }

            }

            // Reaching the end of the script reports 301 and resets bootloader mode, the
            // first-phase flag and the busy flag.
            updateMsg.onReceiveMsgUpdateFirmwareResult(301);
            Common.setBootLoaderMode(false);
            isFirstTimeEraseSpace = true;
            IDT_Device.isCommandRunning = false;
        }

    }

    /**
     * Starts the update on a new FwUpdateThread and returns true at once; the outcome arrives
     * later through msg. It returns false only when there is no controller, and it does not check
     * connected here, since each path handles a missing link through its replies.
     */
    public boolean updateFirmware(FirmwareUpdateToolMsg msg, FMStruct fmStruct) {
        if (usbController == null) {
            return false;
        }

        FwUpdateThread fwUpdateThread = new FwUpdateThread(fmStruct, msg);
        fwUpdateThread.start();

        return true;
    }
}
