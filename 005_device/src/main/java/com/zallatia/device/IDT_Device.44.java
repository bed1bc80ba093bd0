/*
 * Handles connect, disconnect, card-data, timeout and response events from an RS232 link and a
 * Bluetooth LE link, and passes the results to one registered OnReceiverListener. Both callback
 * classes share static flags (burst mode, auto poll, card seated, command running, ready for
 * swipe) that other parts of the class also read. On connect, each callback probes the reader: it
 * turns ICC passthrough off, reads contactless terminal data, sets the burst and auto-poll flags
 * from substrings of its hex form, and then starts card listening. Card-data events are sorted by
 * their leading bytes and result code into forwarding, ICC status polling or an automatic EMV
 * start. TaskExport gives outside code reader-type selection, task stop, config access and
 * connect.
 */
package com.zallatia.device;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetoothLE;
import com.zallatia.device.bluetooth.IDTechBluetoothMsg;
import com.zallatia.device.rs232.IDTechRS232;
import com.zallatia.device.rs232.IDTechRS232Msg;
import com.zallatia.device.usb.IDTechUsbHid;

/**
 * Holds per-instance links and the listener, but most state flags are static, so every instance
 * shares them and the last event from any link decides their values.
 */
public class IDT_Device{

    //local variables
    private final CommManagerAudio _umMan;
    private final TaskManager
        taskManager;

    /**
     * USB handle is static and shared across instances, unlike the RS232 and Bluetooth handles
     * below.
     */
    private static IDTechUsbHid _usb=null;
    /**
     * RS232 handle; the RS232 callbacks start and stop card listening on it, so it must be set
     * before a connect event arrives.
     */
    private IDTechRS232		  _com=null;
    /**
     * Bluetooth LE handle; the Bluetooth callbacks start and stop listening on it, and a failed
     * probe marks it not connected.
     */
    private IDTechBluetoothLE  _btle=null;

    /**
     * Every callback calls this listener without a null check, so it must be assigned before any
     * transport event is delivered.
     */
    private OnReceiverListener m_recListener;
    private IDTMSRData cardData;
    /**
     * Set to 1 on an RS232 connect and to 2 on a Bluetooth connect, including the reconnect
     * shortcut.
     */
    public static int 		maxLoopNum = 1;
    /**
     * Set back to true on each RS232 connect that passes the audio check.
     */
    private boolean readyForNextCommand = true;

    /**
     * Set from the terminal data read at connect; together with isAutoPollOn, the case of burst
     * off and auto poll on sends card packets to the ICC status polling path.
     */
    public static boolean isBurstModeOn = false;
    public static boolean isAutoPollOn  = false;
    /**
     * When true, the auto-poll path also forwards packets whose result is 0 to swipeMSRData before
     * it polls status.
     */
    public static boolean isMonitorCtlsData = false;
    /**
     * While true, the auto-poll path skips its ICC status query so that two commands do not
     * overlap; the BTPay path sets it around its own command.
     */
    public static boolean isCommandRunning = false;
    public static boolean isCheckingNotification = false;
    private int timeout = 30;
    /**
     * Set back to true after most card-data outcomes and on disconnect; the 0xEEA0 and 0xEEF0
     * timeout returns leave it unchanged.
     */
    public static boolean readyForCardSwipe = true;
    /**
     * Amount, type, timeout and tags passed to emv_startTransaction whenever a transaction is
     * started automatically from a callback.
     */
    public static double emv_amount = 1.0;
    public static int emv_type = 0;
    public static int emv_timeout = 30;
    public static byte[] emv_tags = null;
    /**
     * Gates only the start on card seating; a packet beginning 03 A3 starts a transaction whatever
     * this value is.
     */
    public static boolean autoEMV = true;

    /**
     * Last known seated state, used to start a transaction only on the change from not seated to
     * seated.
     */
    public static boolean cardSeated 		= false;
    /**
     * When true, the next Bluetooth connect only reports the connection and clears this flag, with
     * no probing.
     */
    public static boolean btleReConnect	 	= false;
    public static boolean isVP6300 			= false;

    /**
     * Static and shared, so setReaderType on any TaskExport changes which branches every callback
     * takes; it starts as the UniMag type.
     */
    private static ReaderInfo.DEVICE_TYPE		connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

    /**
     * Receives RS232 events; each handler runs the listener calls and any follow-up commands on
     * the thread that delivers the event.
     */
    private class ComCallback implements IDTechRS232Msg {
        public void com_onReceiveMsgConnected(){
            UMLog.i("IDT_Device::RS232 callback", "Connected");

            if ( !_umMan.getState_isConnected() )
            {
                // Runs device_disconnect before reporting the new connection and before any
                // probing.
                device_disconnect();
                maxLoopNum = 1;

                m_recListener.deviceConnected();
                readyForNextCommand = true;

                {
                    // Only VP3300 over RS232 is probed and put into listening mode; other types
                    // just get the listener notification.
                    if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM )
                    {
                        // In bootloader mode the probe commands are skipped, but the seated and
                        // running flags are still reset and listening still starts.
                        if ( !Common.getBootLoaderMode() )
                        {
                            // If passthrough-off returns 0xEE0B, a command built from 0x05, 0x01
                            // and an empty payload is sent, and its response is ignored.
                            int ret = icc_passthroughOffICC();
                            if ( ret == 0xEE0B )
                            {
                                ResDataStruct respData = new ResDataStruct();
                                String command = Common.getHexStringFromBytes(
                                        Common.grsiP2Command((byte)0x05, (byte)0x01, new byte[0]));
                                sendCommand_helper(command, 0, respData);
                            }

                            ResDataStruct respData = new ResDataStruct();
                            // Terminal data is read up to twice; the second read runs only when
                            // the first fails or returns no bytes.
                            ret = ctls_retrieveTerminalData(respData);

                            if ( ret == 0 && respData.resData != null && respData.resData.length > 0 )
                            {
                                String str = Common.base16Encode(respData.resData);
                                // Burst mode is on when the hex text contains either substring,
                                // for example a response whose hex includes DFEE7E0101, and off
                                // for any other text.
                                if ( str.contains("DFEE7E0101") || str.contains("FFF70101") )
                                    isBurstModeOn = true;
                                else
                                    isBurstModeOn = false;

                                // Auto poll is decided in the same way from two other substrings
                                // of the same hex text.
                                if ( str.contains("DFED180100") || str.contains("DF891B0100") )
                                    isAutoPollOn = true;
                                else
                                    isAutoPollOn = false;
                            }
                            else
                            {
                                // If this retry also fails, both flags keep the values they had
                                // before this connect.
                                ret = ctls_retrieveTerminalData(respData);
                                if ( ret == 0 && respData.resData != null && respData.resData.length > 0 )
                                {
                                    String str = Common.base16Encode(respData.resData);
                                    if ( str.contains("DFEE7E0101") || str.contains("FFF70101") )
                                        isBurstModeOn = true;
                                    else
                                        isBurstModeOn = false;

                                    if ( str.contains("DFED180100") || str.contains("DF891B0100") )
                                        isAutoPollOn = true;
                                    else
                                        isAutoPollOn = false;
                                }
                            }
                        }

                        // Clears stale seated and running state so the first status poll after
                        // connect can start a transaction.
                        cardSeated = false;
                        isCommandRunning = false;

                        // Listening starts only after probing, so card events do not arrive while
                        // the probe commands are still in progress.
                        _com.startListenCard();
                    }
                }
            }
        }

        /**
         * Resets the shared flags so a later connection starts with no running command, ready for
         * a swipe and no model detected.
         */
        public void com_onReceiveMsgDisconnected(){
            UMLog.i("IDT_Device::USB callback", "Disconnected");

            {
                _com.stopListenCard();
            }
            isCommandRunning = false;
            readyForCardSwipe = true;
            // Also clears the model flags that only the Bluetooth connect sets.
            isVP3310 = false;
            isVP6300 = false;

            m_recListener.deviceDisconnected();
        }

        public void com_onReceiveMsgCardData(IDTMSRData msrData){
            UMLog.i("IDT_Device::USB callback", "Card Data Received");

            // In bootloader mode, card data is dropped and only the ready flag is restored.
            if ( msrData != null )
            {
                if ( Common.getBootLoaderMode() )
                {
                    readyForCardSwipe = true;
                    return;
                }
            }

            if (msrData!=null) {
                // A packet beginning 02 01 6B 4C gets result 0xE600 and then falls through to the
                // result dispatch below, which forwards it through swipeMSRData because 0xE600 is
                // none of the special codes.
                if (msrData.cardData != null
                        && msrData.cardData.length > 3
                        && msrData.cardData[0] == 0x02
                        && msrData.cardData[1] == 0x01
                        && msrData.cardData[2] == 0x6b
                        && msrData.cardData[3] == 0x4c) {
                    msrData.result = 0xE600;
                }
                else if (!isBurstModeOn && isAutoPollOn)
                {
                    if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_COM )
                    {
                        if ( isMonitorCtlsData && msrData.result == 0 )
                        {
                            m_recListener.swipeMSRData(msrData);
                        }

                        // The status query runs only when no other command is in progress.
                        if ( !isCommandRunning )
                        {
                            readyForCardSwipe = true;
                            ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
                            iccStatus.cardSeated = false;
                            ResDataStruct respData = new ResDataStruct();
                            // ret starts at 0x09 so it stays nonzero unless the query succeeds
                            // with more than 13 response bytes.
                            int ret=0x09;

                            String command = Common.getHexStringFromBytes(
                                    Common.grsiP2Command((byte)0x60, (byte)0x14, new byte[]{0x20}));
                            TaskManager.TaskStartRet res = sendCommand_helper(command, 0, respData);
                            if(res==TaskManager.TaskStartRet.SUCCESS){
                                // ret takes the signed value of response byte 11.
                                int len = (respData.resData != null) ? respData.resData.length : 0;
                                if(len > 13)
                                    ret = (int)(respData.resData[11]);
                            }

                            // Byte 14 is decoded only when byte 10 is 0x60, byte 11 is 0 and byte
                            // 13 is 1; for example 0x03 gives power and seated, and 0x02 gives
                            // seated without power.
                            if ( respData.resData != null && respData.resData.length > 14 )
                            {
                                if ( respData.resData[10] == 0x60 && respData.resData[11] == 0 && respData.resData[13] == 1 )
                                {
                                    byte iccPowerOff = respData.resData[14];
                                    iccStatus.iccPower = ((iccPowerOff & 0x01)==1) ? true : false;
                                    iccStatus.cardSeated = ((iccPowerOff & 0x02)==2) ? true : false;
                                }
                            }

                            // Notify application that card has been seated
                            if ( ret == 0 )
                            {
                                // Starts a transaction only on the change to seated; a card that
                                // stays seated does not restart one, and removal clears the flag.
                                // If ret is nonzero, cardSeated stays as it was.
                                if ( iccStatus.cardSeated )
                                {
                                    if ( !cardSeated )
                                    {
                                        cardSeated = true;
                                        if ( autoEMV )
                                        {
                                            emv_startTransaction(emv_amount, 0.00, emv_type, emv_timeout, emv_tags, false);
                                        }
                                    }

                                    cardSeated = true;
                                }
                                else
                                {
                                    cardSeated = false;
                                }
                            }
                        }
                    }
                    return;
                }
                else if (msrData.cardData != null
                        && msrData.cardData.length>2
                        && msrData.cardData[0] == 0x03
                        && msrData.cardData[1] == (byte)0xA3)
                {
                    readyForCardSwipe = true;
                    isCheckingNotification = false;
                    emv_startTransaction(emv_amount, 0.00, emv_type, emv_timeout, emv_tags, false);
                    return;
                }

                // Result 0xEEA4 is dropped but still reaches the ready reset; 0xEEA0 and 0xEEF0
                // are reported as timeouts and return before it; every other result is forwarded
                // as card data.
                if(msrData.result!=0xEEA4) {
                    if (msrData.result == 0xEEA0) {
                        m_recListener.timeout(0xEEA0);
                        return;
                    } else if (msrData.result == 0xEEF0) {
                        m_recListener.timeout(0xEEF0);
                        return;
                    } else {
                        m_recListener.swipeMSRData(msrData);
                    }
                }
            }


            readyForCardSwipe = true;
        }

        public void com_onReceiveMsgSwipeTimeout(){
            UMLog.i("IDT_Device::USB callback", "Swipe timeout");
            // A swipe timeout is reported with the fixed code 24.
            m_recListener.timeout(24);
        }

        public void com_onReceiveMsgGetResponse(byte[] resData){
            // Raw responses go to the data monitor, with true passed as the second argument.
            m_recListener.dataInOutMonitor(resData, true);
        }

        public void com_onReceiveMsgGetICCNotifyInfo(byte[] resData){
            String strMessage="";
            // Only a four-byte notification gets a label, for example 4E 20 00 01 becomes the
            // seated message; any other data, including null, is forwarded with an empty message.
            if(resData!=null && resData.length==4){
                if ( resData[0]==0x4E && resData[1]==0x20 && resData[2]==0x00 && resData[3]==0x00) {
                    strMessage = "ICC card removed";
                } else if ( resData[0]==0x4E && resData[1]==0x20 && resData[2]==0x00 && resData[3]==0x01) {
                    strMessage = "ICC card seated";
                }
            }
            m_recListener.ICCNotifyInfo(resData, strMessage);
        }
    }

    /**
     * Set during a Bluetooth connect from the firmware version of a NEO2 reader and cleared on
     * either kind of disconnect.
     */
    private boolean isVP3310 = false;
    /**
     * Keeps repeated Bluetooth connect events from probing and starting listening again; it is
     * cleared on disconnect and when a probe fails.
     */
    private boolean btleStartListen = false;
    /**
     * Receives Bluetooth LE events; its flow matches the RS232 callback but covers more reader
     * types and adds BTPay handling and model detection.
     */
    private class BluetoothCallback implements IDTechBluetoothMsg {
        public void bt_onReceiveMsgConnected(){
            UMLog.i("IDT_Device::Bluetooth callback", "Connected");

            if (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT)
            {
                try
                {
                    // A NEO2 over Bluetooth waits two seconds before anything else, and the wait
                    // also comes before the reconnect shortcut.
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // Reconnect shortcut: it reports the connection with maxLoopNum 2 and clears the flag,
            // with no audio check, probing or listening.
            if (btleReConnect)
            {
                maxLoopNum = 2;

                m_recListener.deviceConnected();

                btleReConnect = false;
                return;
            }

            if ( !_umMan.getState_isConnected() )
            {
                device_disconnect();

                // Probing runs only for these three Bluetooth types and only if listening has not
                // already been started.
                if (( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT
                        || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800_BT )
                        && !btleStartListen )
                {
                    try{ Thread.sleep(100);} catch(InterruptedException e){}
                    if ( !Common.getBootLoaderMode() )
                    {
                        int ret = icc_passthroughOffICC();
                        if ( ret == 0xEE0B )
                        {
                            ResDataStruct respData = new ResDataStruct();
                            String command = Common.getHexStringFromBytes(
                                    Common.grsiP2Command((byte)0x05, (byte)0x01,
                                            (connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) ? new byte[]{0x01} : new byte[0]));
                            sendCommand_helper(command, 0, respData);
                        }

                        // The firmware version is read up to twice; a VP3310 or VP3320 string is
                        // tested first, so a VP6300 match sets its flag only when neither appears.
                        if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT )
                        {
                            StringBuilder fwVersion = new StringBuilder();
                            ret = device_getFirmwareVersion(fwVersion);
                            if ( ret == 0 )
                            {
                                if ( fwVersion.toString().contains("VP3310") || fwVersion.toString().contains("VP3320") )
                                {
                                    isVP3310 = true;
                                }
                                else if ( fwVersion.toString().contains("VP6300") )
                                {
                                    isVP6300 = true;
                                }
                            }
                            else
                            {
                                ret = device_getFirmwareVersion(fwVersion);
                                if ( ret == 0 )
                                {
                                    if ( fwVersion.toString().contains("VP3310") || fwVersion.toString().contains("VP3320") )
                                    {
                                        isVP3310 = true;
                                    }
                                    else if ( fwVersion.toString().contains("VP6300") )
                                    {
                                        isVP6300 = true;
                                    }
                                }
                            }
                        }

                        ResDataStruct respData = new ResDataStruct();
                        ret = ctls_retrieveTerminalData(respData);

                        if ( ret == 0 && respData.resData != null && respData.resData.length > 0 )
                        {
                            String str = Common.base16Encode(respData.resData);
                            if ( str.contains("DFEE7E0101") || str.contains("FFF70101") )
                                isBurstModeOn = true;
                            else
                                isBurstModeOn = false;

                            if ( str.contains("DFED180100") || str.contains("DF891B0100") )
                                isAutoPollOn = true;
                            else
                                isAutoPollOn = false;
                        }
                        else
                        {
                            // Before the second read, types other than NEO2 send the data command
                            // 0409 and ignore its result.
                            if ( connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT )
                                device_sendDataCommand("0409", true, "", respData);
                            ret = ctls_retrieveTerminalData(respData);
                            if ( ret == 0 && respData.resData != null && respData.resData.length > 0 )
                            {
                                String str = Common.base16Encode(respData.resData);
                                if ( str.contains("DFEE7E0101") || str.contains("FFF70101") )
                                    isBurstModeOn = true;
                                else
                                    isBurstModeOn = false;

                                if ( str.contains("DFED180100") || str.contains("DF891B0100") )
                                    isAutoPollOn = true;
                                else
                                    isAutoPollOn = false;
                            }
                            else if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT && ret != 0xEE08 )
                            {
                                isBurstModeOn = false;
                                isAutoPollOn = false;
                            }
                            else
                            {
                                isCommandRunning = false;
                                readyForCardSwipe = true;
                                btleStartListen = false;
                                _btle.setConnected(false);
                                return;
                            }
                        }
                    }

                    isCommandRunning = false;
                    // btleStartListen is set after listening starts, so later connect events skip
                    // the whole probe block.
                    _btle.startListenCard();
                    btleStartListen = true;
                }

                // Reached for every type that passes the audio check, including bootloader mode,
                // so the listener is always told about the connection here.
                cardSeated = false;
                maxLoopNum = 2;

                m_recListener.deviceConnected();
            }
        }

        public void bt_onReceiveMsgDisconnected(){
            UMLog.i("IDT_Device::Bluetooth callback", "Disconnected");

            // Stops listening and resets the same shared flags as the RS232 disconnect, and also
            // allows probing on the next connect.
            _btle.stopListenCard();

            isCommandRunning = false;
            readyForCardSwipe = true;
            btleStartListen = false;
            isVP3310 = false;
            isVP6300 = false;

            m_recListener.deviceDisconnected();
        }

        public void bt_onReceiveMsgCardData(IDTMSRData msrData){
            UMLog.i("IDT_Device::Bluetooth callback", "Card Data Received");

            // For BTPay, the card bytes are wrapped as 02, length low byte, length high byte, then
            // the data; for example 300 bytes give 02 2C 01 followed by the data, 303 bytes in
            // total, before parsing.
            if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY )
            {
                if ( msrData != null )
                {
                    cardData = new IDTMSRData();
                    // Assumes cardData is non-null whenever msrData is non-null.
                    cardData.cardData = new byte[msrData.cardData.length];
                    System.arraycopy(msrData.cardData, 0, cardData.cardData, 0, msrData.cardData.length);

                    byte[] newData = new byte[msrData.cardData.length+3];
                    newData[0] = 0x02;
                    newData[1] = (byte)(msrData.cardData.length & 0x0FF);
                    newData[2] = (byte)((msrData.cardData.length>>8) & 0x0FF);
                    System.arraycopy(msrData.cardData, 0, newData, 3, msrData.cardData.length);
                    Common.parseEMVFormat1(newData, cardData);
                    m_recListener.swipeMSRData(cardData);
                }

                // After each BTPay card event, even one with null data, it waits for a
                // notification and then sends 7346E131 with the running flag set so the status
                // polling stays idle.
                ResDataStruct respData = new ResDataStruct();
                isCommandRunning = true;
                waitForNotification();
                String command = "7346E131";
                sendCommand_helper(command, 0, respData);
                isCommandRunning = false;
            }
            else
            {
                if ( msrData != null )
                {
                    if (msrData.cardData != null
                            && msrData.cardData.length > 3
                            && msrData.cardData[0] == 0x02
                            && msrData.cardData[1] == 0x01
                            && msrData.cardData[2] == 0x6b
                            && msrData.cardData[3] == 0x4C)
                    {
                        msrData.result = 0xE600;
                    }
                    else if (!isBurstModeOn && isAutoPollOn)
                    {
                        // Only VP3300 and NEO2 over Bluetooth are polled; other types in this mode
                        // return without doing anything.
                        if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                                || connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT )
                        {
                            // Monitor forwarding applies to VP3300 only, not to NEO2.
                            if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT
                                    && isMonitorCtlsData && msrData.result == 0 )
                            {
                                m_recListener.swipeMSRData(msrData);
                            }

                            if ( !isCommandRunning )
                            {
                                readyForCardSwipe = true;
                                ICCReaderStatusStruct iccStatus = new ICCReaderStatusStruct();
                                iccStatus.cardSeated = false;
                                ResDataStruct respData = new ResDataStruct();
                                // The same status query and byte decoding as the RS232 path decide
                                // the seated state and the automatic transaction start.
                                int ret=0x09;

                                String command = Common.getHexStringFromBytes(
                                        Common.grsiP2Command((byte)0x60, (byte)0x14, new byte[]{0x20}));
                                TaskManager.TaskStartRet res = sendCommand_helper(command, 0, respData);
                                if(res==TaskManager.TaskStartRet.SUCCESS){
                                    int len = respData.resData.length;
                                    if(len > 13)
                                        ret = (int)(respData.resData[11]);
                                }

                                if ( respData.resData != null && (respData.resData.length > 14))
                                {
                                    if ( respData.resData[10] == 0x60 && respData.resData[11] == 0 && respData.resData[13] == 1 )
                                    {
                                        byte iccPowerOff = respData.resData[14];
                                        iccStatus.iccPower = ((iccPowerOff & 0x01)==1) ? true : false;
                                        iccStatus.cardSeated = ((iccPowerOff & 0x02)==2) ? true : false;
                                    }
                                }

                                // Notify application that card has been seated
                                if ( ret == 0 )
                                {
                                    if ( iccStatus.cardSeated )
                                    {
                                        if ( !cardSeated )
                                        {
                                            cardSeated = true;
                                            if ( autoEMV )
                                            {
                                                emv_startTransaction(emv_amount, 0.00, emv_type, emv_timeout, emv_tags, false);
                                            }
                                        }

                                        cardSeated = true;
                                    }
                                    else
                                    {
                                        cardSeated = false;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    else if (msrData.cardData != null
                            && msrData.cardData.length>2
                            && msrData.cardData[0] == 0x03
                            && msrData.cardData[1] == (byte)0xA3)
                    {
                        readyForCardSwipe = true;
                        isCheckingNotification = false;
                        emv_startTransaction(emv_amount, 0.00, emv_type, emv_timeout, emv_tags, false);
                        return;
                    }

                    // The result codes are dispatched the same way as on the RS232 path, with the
                    // timeout codes returning before the ready flag is reset.
                    if(msrData.result!=0xEEA4) {
                        if (msrData.result == 0xEEA0) {
                            m_recListener.timeout(0xEEA0);
                            return;
                        } else if (msrData.result == 0xEEF0) {
                            m_recListener.timeout(0xEEF0);
                            return;
                        } else {
                            m_recListener.swipeMSRData(msrData);
                        }
                    }
                }

                readyForCardSwipe = true;
            }
        }

        public void bt_onReceiveMsgSwipeTimeout(){
            UMLog.i("IDT_Device::Bluetooth callback", "Swipe timeout");
            m_recListener.timeout(24);

            // BTPay sends the same follow-up command after a swipe timeout as it does after card
            // data.
            if ( connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY )
            {
                ResDataStruct respData = new ResDataStruct();
                isCommandRunning = true;
                waitForNotification();
                String command = "7346E131";
                sendCommand_helper(command, 0, respData);
                isCommandRunning = false;
            }
        }

        public void bt_onReceiveMsgGetResponse(byte[] resData){
            m_recListener.dataInOutMonitor(resData, true);
        }

        /**
         * Copies the LCD bytes into a new response struct before processing; resData must be
         * non-null.
         */
        public void bt_onReceiveMsgLCD(byte[] resData) {
            ResDataStruct resStruct = new ResDataStruct();
            resStruct.resData = new byte[resData.length];
            System.arraycopy(resData, 0, resStruct.resData, 0, resData.length);

            processLCDMessage(resStruct);
        }
    }

    /**
     * Inner class with a private constructor, so only IDT_Device creates it, and its methods act
     * on the outer instance's shared state.
     */
    public class TaskExport{
        /**
         * When false, setReaderType does nothing, which keeps the current reader type.
         */
        private boolean allowSwitchReaders = true;
        private TaskExport(){}

        public ReaderInfo.DEVICE_TYPE getReaderType() {
            return connectedDevice;
        }

        /**
         * Updates both the shared connectedDevice and the type kept in Common, so the two stay
         * equal after each permitted switch.
         */
        public void setReaderType(ReaderInfo.DEVICE_TYPE readerType) {
            if ( allowSwitchReaders )
            {
                connectedDevice = readerType;
                Common.setDeviceType(readerType);
            }
        }

        public boolean isAllowSwitchReaders() {
            return allowSwitchReaders;
        }

        public void setAllowSwitchReaders(boolean switchReaders) {
            allowSwitchReaders = switchReaders;
        }

        public void stopTasks(){
            // Stops tasks through the outer instance's task manager.
            taskManager.task_stop();
        }

        /**
         * Returns the configuration held by the audio link manager.
         */
        public StructConfigParameters getConfig(){ return _umMan.getCfg_config(); }

        public boolean startConnectTask(){
            // Forwards to device_connect and returns its result unchanged.
            return device_connect();
        }
    }
}
