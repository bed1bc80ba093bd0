package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import com.zallatia.device.usb.IDTechUsbHid;
import com.zallatia.device.usb.IDTechUsbHidMsg;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IDT_Device {
    private final CommManagerAudio audioCommManager;
    private static IDTechUsbHid usbHid = null;
    private IDTechBluetooth bluetooth = null;
    public OnReceiverListener m_recListener;
    private OnReceiverListenerLCD lcdListener;
    private BluetoothMessageHandler bluetoothMsgHandler = null;

    public static boolean emvCancelTransaction = false;

    private IDTMSRData msrData;

    public static int maxLoopNum = 1;
    public static boolean readyForNextCommand = true;

    public static boolean isBurstModeOn = false;        // set default to false.
    public static boolean isAutoPollOn = false;
    public static boolean isMonitorCtlsData = false;
    public static boolean isNotificationOn = true;      // a device that supports icc, set default to true.

    public static boolean isCommandRunning = false;										// set while a command is running
    public static boolean isCheckingNotification = false;
    public static boolean readyForCardSwipe = true;
    public static double emv_amount = 1.0;
    public static int emv_type = 0;
    public static int emv_timeout = 30;
    public static byte[] emv_tags = null;
    public static boolean autoEMV=true;
    public static boolean cardSeated = false;
    private boolean isAlternateMode = false;
    public static boolean isVP6300 = false;

    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    public static boolean allowReceiverCallback;

    /**
     * Receives USB HID events and passes them to m_recListener, reading and writing the static
     * state flags shared with the rest of IDT_Device.
     */
    private final class UsbHidReceiver implements IDTechUsbHidMsg {
        private IDT_Device device;

        private UsbHidReceiver() {
            this.device = IDT_Device.this;
        }

        @Override
        public final void usb_onReceiveMsgConnected() {
            int ret;
            emvCancelTransaction = false;

            // In USB bypass mode, allowReceiverCallback lets exactly one connect callback through.
            // It is cleared here, so later connects are ignored until it is set true again.
            if (IDT_Device.getUSBBypass() == true) {
                if (!allowReceiverCallback) {
                    return;
                }

                IDT_Device.allowReceiverCallback = false;
            }

            UMLog.i("IDT_Device::USB callback", "Connected");

            // Setup runs only when the audio jack is not connected.
            if (!device.audioCommManager.getState_isConnected()) {
                int i;
                device.startListenCard();

                IDT_Device.maxLoopNum = 1;

                // For NEO2 USB, deviceConnected is delayed until after setup, so the listener is
                // told only once burst mode, auto poll and the firmware flags are known.
                if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                    device.m_recListener.deviceConnected();
                }

                readyForNextCommand = true;

                if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) {
                    // isCommandRunning stays true during setup commands so the card-data handler
                    // does not send its status poll at the same time.
                    isCommandRunning = true;
                    Common.CheckIfNeedWakeup();
                    device.clearBuffers();

                    ResDataStruct response1 = new ResDataStruct();
                    device.sendCommand("7253012F0142", 0, response1);

                    // Augusta has ICC turned off first and then back on only when notifications
                    // are on. MiniSmart II is only ever enabled here.
                    if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                        device.icc_enable(false);
                    }

                    if (IDT_Device.isNotificationOn == true)
                    {
                        device.icc_enable(true);
                    }

                    isCommandRunning = false;
                    usbHid.startListenCard();

                    return;
                }
                else if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III ||
                        deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER ||
                        deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VENDI ||
                        deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                        deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                        deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                        deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                    if (!Common.getBootLoaderMode())
                    {
                        // Up to 10 pings, with 500 ms between failures, which is at most 9 sleeps
                        // or about 4.5 s. If the tenth ping fails, the handler returns without
                        // starting the card listener and, for NEO2 USB, without calling
                        // deviceConnected. An interrupt only prints the stack trace, and the loop
                        // continues.
                        for (i = 0; i < 10 && (ret = device_pingDevice()) != 0; i++) {
                            if (i == 9) // give up after 10 attempts
                                return;

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        int ret1 = device.icc_passthroughOffICC();

                        if (ret1 == 60939) {
                            if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                                byte[] dataField = new byte[1];
                                dataField[0] = (byte)0x01;
                                ResDataStruct response2 = new ResDataStruct();
                                device.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, dataField)), 0, response2);
                            } else {
                                ResDataStruct response2 = new ResDataStruct();
                                device.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x05, (byte) 0x01, new byte[0])), 0, response2);
                            }
                        }

                        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                            StringBuilder fw_version = new StringBuilder();
                            // If the firmware version cannot be read, the handler returns early,
                            // so card listening is not started and deviceConnected is never sent.
                            if ((ret = device_getFirmwareVersion(fw_version)) != 0)
                                return;

                            if (fw_version.toString().contains("VP3310") || fw_version.toString().contains("VP3320")) {
                                device.isAlternateMode = true;
                            }
                            else if (fw_version.toString().contains("VP6300")) {
                                device.isVP6300 = true;
                            }
                        }

                        ResDataStruct response2 = new ResDataStruct();
                        // If the first read fails or returns no data, the same read is tried once
                        // more. If both attempts fail, isBurstModeOn and isAutoPollOn keep their
                        // earlier values.
                        if ((ret = device.ctls_retrieveTerminalData(response2)) == 0 && response2.resData != null && response2.resData.length > 0) {
                            String re = Common.base16Encode(response2.resData);
                            // This is a substring search on the hex text, so a pattern can also
                            // match across byte boundaries or inside another tag's value.
                            if (re.contains("DFEE7E0101") || re.contains("FFF70101")) {
                                isBurstModeOn = true;
                            } else {
                                isBurstModeOn = false;
                            }
                            if (re.contains("DFED180100") || re.contains("DF891B0100")) {
                                isAutoPollOn = true;
                            } else {
                                isAutoPollOn = false;
                            }
                        } else if ((ret = device.ctls_retrieveTerminalData(response2)) == 0 && response2.resData != null && response2.resData.length > 0) {
                            String re = Common.base16Encode(response2.resData);
                            if (re.contains("DFEE7E0101") || re.contains("FFF70101")) {
                                isBurstModeOn = true;
                            } else {
                                isBurstModeOn = false;
                            }
                            if (re.contains("DFED180100") || re.contains("DF891B0100")) {
                                isAutoPollOn = true;
                            } else {
                                isAutoPollOn = false;
                            }
                        }

                        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB ||
                            deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB ||
                            deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB ||
                            deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_PIP_READER) {
                            // set the reader's date and time
                            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            Date d = new Date();
                            String date = fmt.format(d);

                            // The 14-digit stamp is split into the first 8 digits (date) and the
                            // next 4 (hour and minute); the last 2 digits, the seconds, are not
                            // sent. Locale.US keeps the digits ASCII.
                            device.device_sendDataCommand("2503", true, date.substring(0, 8), response2);
                            device.device_sendDataCommand("2501", true, date.substring(8, 12), response2);
                        }
                    }

                    // Clearing this means the first seated status after connect starts a
                    // transaction.
                    cardSeated = false;

                    // start listening for cards
                    isCommandRunning = false;
                    usbHid.startListenCard();

                    if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                        device.m_recListener.deviceConnected();
                    }
                } else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG ||
                        deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_SECUREMAG_KB) {
                    // SecureMag readers are put into swipe mode and skip the ping and
                    // terminal-data setup.
                    usbHid.startSwipeCard();
                    return;
                }
            }

        }

        @Override
        public final void usb_onReceiveMsgDisconnected() {
            UMLog.i("IDT_Device::USB callback", "Disconnected");
            // This stops any EMV transaction in progress; the connect handler clears the flag
            // again.
            emvCancelTransaction = true;
            usbHid.stopListenCard();
            isCommandRunning = false;
            readyForCardSwipe = true;
            // These firmware-derived flags are reset so the next connect can detect a different
            // reader.
            isAlternateMode = false;
            isVP6300 = false;
            device.m_recListener.deviceDisconnected();
        }

        @Override
        public final void usb_onReceiveMsgCardData(IDTMSRData msr) {
            UMLog.i("IDT_Device::USB callback", "Card Data Received");

            if (deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
                if (msr != null) {
                    device.msrData = new IDTMSRData();
                    device.msrData.cardData = new byte[msr.cardData.length];
                    System.arraycopy(msr.cardData, 0, device.msrData.cardData, 0, msr.cardData.length);
                    Common.parseEMVFormat1(msr.cardData, device.msrData);
                    device.m_recListener.swipeMSRData(device.msrData);
                }
                // After each swipe, the reader is re-armed with isCommandRunning set and the
                // buffers cleared before the command is sent, so the poll above stays idle and
                // stale bytes are not read as the reply.
                ResDataStruct response1 = new ResDataStruct();
                isCommandRunning = true;
                device.clearBuffers();
                device.sendCommand("7346E131", 0, response1);
                isCommandRunning = false;
                readyForCardSwipe = true;
                return;
            }

            if (deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                if (msr != null) {
                    device.m_recListener.swipeMSRData(msr);
                }
                ResDataStruct response1 = new ResDataStruct();
                isCommandRunning = true;
                device.clearBuffers();
                device.sendCommand("7353011A0130", 0, response1);
                isCommandRunning = false;
                readyForCardSwipe = true;
                return;
            }

            if (msr != null) {
                // A prefix of 02 01 6B 4C needs at least four bytes. The result is overwritten
                // with 58880 and there is no return, so the code falls through to the result
                // checks below and the data is passed to swipeMSRData with that result.
                if (msr.cardData != null && msr.cardData.length > 3 && msr.cardData[0] == 0x02 && msr.cardData[1] == 0x01 && msr.cardData[2] == 0x6B && msr.cardData[3] == 0x4C)
                {
                    msr.result = 58880;
                }
                else if(isBurstModeOn == true || isAutoPollOn == false) {
                    if (msr.cardData != null && msr.cardData.length > 2 && msr.cardData[0] == 0x03 && msr.cardData[1] == (byte) 0xa3) {
                        readyForCardSwipe = true;
                        isCheckingNotification = false;
                        device.emv_startTransaction(emv_amount, 0, emv_type, emv_timeout, emv_tags, false);

                        return;
                    }
                }
                else {
                    // With auto poll on and burst mode off, this branch always returns. Card data
                    // reaches swipeMSRData only for VP3300 variants with isMonitorCtlsData set and
                    // result 0; all other data is dropped here.
                    if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB
                            || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB) {
                        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB
                                || deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) {
                            if (isMonitorCtlsData == true) {
                                if (msr.result == 0) {
                                    device.m_recListener.swipeMSRData(msr);
                                }
                            }
                        }

                        // The status poll is skipped while a command is running, so it never
                        // overlaps a command sent from the connect handler or from a re-arm.
                        if (!isCommandRunning) {
                            if (autoEMV) {
                                readyForCardSwipe = true;

                                ICCReaderStatusStruct ctlsReaderStatus = new ICCReaderStatusStruct();
                                ctlsReaderStatus.cardSeated = false;
                                ResDataStruct response = new ResDataStruct();
                                byte[] buffer1 = new byte[1];
                                buffer1[0] = 0x20;
                                TaskManager.TaskStartRet ret = device.sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) 0x60, (byte) 0x14, buffer1)), 0, response);

                                int CmdStatus = 9;
                                if (ret == TaskManager.TaskStartRet.SUCCESS) {
                                    // The status byte is index 11, so at least 14 bytes are
                                    // needed. CmdStatus starts at 9, so a send that does not
                                    // succeed, or a short reply, counts as a non-zero status and
                                    // the seated check below is ignored.
                                    if (response.resData.length > 13) {
                                        CmdStatus = response.resData[11];
                                    }
                                }

                                if (response.resData.length > 14) {
                                    if (response.resData[10] == 0x60 && response.resData[11] == 0x00 && response.resData[13] == 0x01) {
                                        // Byte 14 holds bit 0 for ICC power and bit 1 for card
                                        // seated. For example, 0x03 means powered and seated, and
                                        // 0x02 means seated but not powered.
                                        ctlsReaderStatus.iccPower = ((response.resData[14] & 0x01) == 0x01);
                                        ctlsReaderStatus.cardSeated = ((response.resData[14] & 0x02) == 0x02);
                                    }
                                }

                                if (CmdStatus == 0) {
                                    if (ctlsReaderStatus.cardSeated) {
                                        // A transaction starts only when the state changes from
                                        // not seated to seated. While the card stays seated, each
                                        // poll only returns, and a removal is recorded so the next
                                        // seat starts a new transaction.
                                        if (!cardSeated) {
                                            cardSeated = true;
                                            if (autoEMV) {
                                                device.emv_startTransaction(emv_amount, 0, emv_type, emv_timeout, emv_tags, false);
                                            }
                                        }
                                        cardSeated = true;
                                        return;
                                    } else {
                                        cardSeated = false;
                                    }
                                }
                            }
                        }
                    }

                    return;
                }

                // these result codes are reported as timeouts instead of card data
                if (msr.result != 61092) {
                    if (msr.result == 61088) {
                        device.m_recListener.timeout(61088);
                        return;
                    }
                    if (msr.result == 61168) {
                        device.m_recListener.timeout(61168);
                        readyForCardSwipe = true;
                        return;
                    }
                    if (msr.result == 61093) {
                        device.m_recListener.timeout(61093);
                        return;
                    }
                    if (msr.result == 61094) {
                        device.m_recListener.timeout(61094);
                        return;
                    }
                    device.m_recListener.swipeMSRData(msr);
                }
            }

            readyForCardSwipe = true;
        }

        @Override
        public final void usb_onReceiveMsgSwipeTimeout() {
            UMLog.i("IDT_Device::USB callback", "Swipe timeout");
            // The timeout is reported before the re-arm command, and for every device type. Unlike
            // after card data, readyForCardSwipe is not reset here.
            device.m_recListener.timeout(24);

            if (deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB) {
                ResDataStruct response1 = new ResDataStruct();
                isCommandRunning = true;
                device.clearBuffers();
                device.sendCommand("7346E131", 0, response1);
                isCommandRunning = false;
                return;
            }

            if (deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
                ResDataStruct response1 = new ResDataStruct();
                isCommandRunning = true;
                device.clearBuffers();
                device.sendCommand("7353011A0130", 0, response1);
                isCommandRunning = false;
            }
        }

        @Override
        public final void usb_onReceiveMsgToSwipeCard() {
        }

        @Override
        public final void usb_onReceiveMsgCommandResult(int commandResult, byte[] response) {
        }

        @Override
        public final void usb_onReceiveMsgCommandTimeout() {
        }

        @Override
        public final void usb_onReceiveMsgGetResponse(byte[] response) {
            device.m_recListener.dataInOutMonitor(response, true);
        }


        @Override
        public final void usb_onReceiveMsgGetICCNotifyInfo(byte[] response) {
            String msg = "";

            // Only a 4-byte notice matching one of these two patterns gets a message. Any other
            // response, including null, is still forwarded, with an empty message.
            if (response != null && response.length == 4) {
                if (response[0] == 0x4E && response[1] == 0x20 && response[2] == 0x00 && response[3] == 0x00) {
                    msg = "ICC card removed";
                }
                else if (response[0] == 0x4E && response[1] == 0x20 && response[2] == 0x00 && response[3] == 0x01) {
                    msg = "ICC card seated";
                }
            }

            device.m_recListener.ICCNotifyInfo(response, msg);
        }

        @Override
        public final void usb_onReceiveMsgFailureInfo(int failureID) {
            device.m_recListener.timeout(failureID);
        }

        @Override
        public final void usb_onReceiveMsgCardData(byte[] cardDataBuffer) {
            // Raw bytes are copied without parsing. A null buffer sends no callback, but the
            // command and swipe flags are still reset.
            if(cardDataBuffer!=null){
                device.msrData = new IDTMSRData();
                device.msrData.cardData = new byte[cardDataBuffer.length];
                System.arraycopy(cardDataBuffer, 0, device.msrData.cardData, 0, cardDataBuffer.length);
                device.m_recListener.swipeMSRData(device.msrData);
            }

            isCommandRunning = false;
            readyForCardSwipe = true;
        }

        @Override
        public final void usb_onReceiveMsgLcdData(IDTLCDData lcdData) {
            if (lcdListener != null) {
                lcdListener.lcdData(lcdData);
            }
        }
    }

}
