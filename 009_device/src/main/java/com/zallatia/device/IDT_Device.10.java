/*
 * Sends certificate-list commands (CAPK and CRL retrieval, removal and loading) to a connected
 * card reader as hex command strings and turns the replies into int status codes. Each public
 * method checks, in order, readyForNextCommand, the connectedDevice model and
 * device_isConnected(), and only then sets the shared isCommandRunning flag and calls
 * waitForNotification() before sending anything. The command is framed in one of two ways, chosen
 * by connectedDevice. For one family of models it is built with Common.grsiP2Command and resent up
 * to three times until the reply confirms it. For the other models a fixed hex prefix is sent
 * once. sendCommand_helper fills a ResDataStruct, returnACK turns the task result and that reply
 * into the int code, and convertIDG reshapes the reply data for some commands.
 */
package com.zallatia.device;
import com.zallatia.device.audiojack.tasks.TaskManager;

/**
 * Every public method returns an int status. The literal codes returned before a command is sent
 * (29696, 20, 1, 27392) and inside the retry loops (21, 3) are passed to the caller as they are;
 * other results come from returnACK.
 */
public class IDT_Device
{
        /**
         * Checked first by every method. While false, each method returns 29696 at once without
         * touching the device or isCommandRunning.
         */
        private boolean readyForNextCommand = true;
        /**
         * Static and public, so it is shared by all instances and readable from outside. Each
         * method sets it to true before waitForNotification() and sets it back to false on the
         * exits that follow, including the early returns inside the retry loops.
         */
        public static boolean isCommandRunning = false;
        /**
         * Selects both whether a method is allowed and how its command is framed. With the default
         * DEVICE_UNIMAG, the two ctls_ methods, emv_removeAllCAPK and emv_removeAllCRL return 20,
         * because that model is not in their allowed lists.
         */
        private ReaderInfo.DEVICE_TYPE connectedDevice = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;

        /**
         * Works in two phases. First it fetches a list of 5-byte records. Then it sends one
         * follow-up command per record and packs the first 6 bytes of each reply into
         * respData.resData. On an early failure respData holds only the status code, and on a
         * short or failed follow-up it holds that reply's raw data.
         */
        public int ctls_retrieveCAPKList(ResDataStruct respData)
        {
                if (!this.readyForNextCommand) {
                        return 29696;
                }
                // Only six models pass this check: KIOSK_III, VENDI, UNIPAY_III, VP4880,
                // UNIPAY_III_USB and UNIPAY_III_BT. Every other model gets 20.
                if ((this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {
                        return 20;
                }
                if (!device_isConnected()) {
                        return 1;
                }
                int retry = 0;
                int lgt = 0;
                // Starting sw1 at 9 (nonzero) makes the loop condition true until a reply actually
                // reports a zero status byte.
                byte sw1 = 9;

                isCommandRunning = true;

                // Runs after the flag is raised, so isCommandRunning is already true while this
                // call waits.
                waitForNotification();

                int cmdCount = 0;
                ResDataStruct tempData = new ResDataStruct();
                TaskManager.TaskStartRet r;
                // Sends at most three times, because cmdCount is checked after it is incremented
                // (1, 2, 3). The loop stops early only when reply byte 11 is 0 and reply byte 10
                // equals -48, the same group byte the command was built with. For example, a reply
                // whose bytes 10 and 11 are 0xD0 and 0x00 ends the loop after one send.
                do
                {
                        // (byte)-48 is the signed form of 0xD0. It is the value the loop condition
                        // expects to see echoed back in reply byte 10.
                        String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)-48, (byte)6, new byte[0]));
                        r = sendCommand_helper(cmd, 0, tempData);

                        cmdCount++;
                        if (r != TaskManager.TaskStartRet.SUCCESS) {
                                // In a do-while, continue jumps straight to the condition. A
                                // failed send therefore still uses up one of the three attempts,
                                // and sw1 and retry keep the values from the previous reply.
                                continue;
                        }
                        if (tempData.resData == null) {
                                isCommandRunning = false;
                                return 21;
                        }
                        // A reply made of a single zero byte ends the method with 3, with no
                        // further attempts.
                        if ((tempData.resData.length == 1) && (tempData.resData[0] == 0)) {
                                isCommandRunning = false;
                                return 3;
                        }

                        sw1 = 9;
                        lgt = tempData.resData.length;
                        // Replies of 11 bytes or fewer have no bytes 10 and 11 to read. sw1 stays
                        // 9, so they always lead to another attempt while any remain.
                        if (lgt > 11) {
                                sw1 = tempData.resData[11];
                                retry = tempData.resData[10];
                                // Any nonzero status byte is collapsed to 9, so the loop only
                                // distinguishes zero from nonzero.
                                if (sw1 != 0)
                                        sw1 = 9;
                        }
                }
                while ((cmdCount <= 2) && ((sw1 != 0) || (retry != -48)));

                // returnACK sees the result and reply of the last attempt only. A nonzero code is
                // stored in respData.statusCode and returned before any per-record work starts.
                int returnCode = returnACK(r, tempData);
                if (returnCode != 0) {
                        respData.statusCode = returnCode;
                        isCommandRunning = false;
                        return returnCode;
                }

                convertIDG(tempData, 0);

                // Integer division drops a partial record. For example, a 12-byte list gives
                // numRid = 2, and its last 2 bytes are ignored. An empty list gives 0 records, an
                // empty result array and the list call's code.
                int numRid = tempData.resData.length / 5;
                ResDataStruct tmpData = new ResDataStruct();
                int index = 0;

                // Sized for 6 bytes per record. For example, 2 records give a 12-byte array filled
                // at offsets 0 and 6.
                respData.resData = new byte[numRid * 6];
                for (int i = 0; i < numRid; i++) {
                        byte[] data = new byte[5];
                        System.arraycopy(tempData.resData, i * 5, data, 0, 5);
                        int cmdCount2 = 0;
                        do {
                                // Sub-command 7 carries the current 5-byte record as its payload.
                                // It uses the same three-attempt rule as the list request.
                                String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)-48, (byte)7, data));
                                // tmpData is one object reused for every record, so each reply
                                // overwrites the previous record's data.
                                r = sendCommand_helper(cmd, 0, tmpData);

                                cmdCount2++;
                                if (r != TaskManager.TaskStartRet.SUCCESS) {
                                        continue;
                                }
                                if (tmpData.resData == null) {
                                        isCommandRunning = false;
                                        return 21;
                                }
                                if ((tmpData.resData.length == 1) && (tmpData.resData[0] == 0)) {
                                        isCommandRunning = false;
                                        return 3;
                                }

                                sw1 = 9;
                                lgt = tmpData.resData.length;
                                if (lgt > 11) {
                                        sw1 = tmpData.resData[11];
                                        retry = tmpData.resData[10];
                                        if (sw1 != 0)
                                                sw1 = 9;
                                }
                        }
                        while ((cmdCount2 <= 2) && ((sw1 != 0) || (retry != -48)));

                        returnCode = returnACK(r, tmpData);
                        // statusCode is overwritten for each record, so after a full run it holds
                        // the last record's code.
                        respData.statusCode = returnCode;
                        if (tmpData.resData == null) {
                                isCommandRunning = false;
                                return returnCode;
                        }
                        convertIDG(tmpData, 0);
                        // A failed follow-up, or one whose converted reply is 5 bytes or shorter,
                        // replaces the whole packed buffer with that reply's raw data. The entries
                        // already collected for earlier records are lost.
                        if ((returnCode != 0) || (tmpData.resData.length <= 5)) {
                                respData.resData = new byte[tmpData.resData.length];
                                System.arraycopy(tmpData.resData, 0, respData.resData, 0, tmpData.resData.length);
                                isCommandRunning = false;
                                return returnCode;
                        }
                        // Only the first 6 bytes of each converted reply are kept. index advances
                        // 0, 6, 12, … in step with i * 6.
                        System.arraycopy(tmpData.resData, 0, respData.resData, index, 6);
                        index += 6;
                }

                isCommandRunning = false;
                // Returns the last record's code, or, when numRid is 0, the code from the list
                // request.
                return returnCode;
        }

        /**
         * Writes the reply straight into the caller's respData. After returnACK,
         * respData.statusCode holds the code and the data has been passed through convertIDG mode
         * 0.
         */
        public int emv_retrieveCAPKList(ResDataStruct respData)
        {
                if (!this.readyForNextCommand) {
                        return 29696;
                }
                // Returns 20 when no ICC device is selected, or the model is UNIPAY or UNIPAY_USB.
                // KIOSK_III and VENDI are exempt from this rule, so they always pass this check.
                if (((!isICCDeviceSelected()) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB)) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI))
                {
                        return 20;
                }
                if (!device_isConnected()) {
                        return 1;
                }
                int retry = 0;
                int lgt = 0;
                byte sw1 = 9;

                isCommandRunning = true;

                waitForNotification();

                TaskManager.TaskStartRet r;
                // These six models use the framed command with the retry loop. MINISMART_II and
                // AUGUSTA use one fixed string, and every other allowed model uses another, each
                // sent once.
                if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {
                        if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
                                // Only UNIPAY_III and UNIPAY_I_V call waitForVivo() before
                                // sending. The USB, BT and VP4880 variants in the same branch skip
                                // it.
                                waitForVivo();
                        }
                        int cmdCount = 0;
                        do
                        {
                                // The group byte here is 96. The loop accordingly waits for reply
                                // byte 10 to equal 96, rather than the -48 used by the ctls_
                                // methods.
                                String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)11, new byte[0]));
                                r = sendCommand_helper(cmd, 0, respData);

                                cmdCount++;
                                if (r != TaskManager.TaskStartRet.SUCCESS) {
                                        continue;
                                }
                                if (respData.resData == null) {
                                        isCommandRunning = false;
                                        return 21;
                                }
                                if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                                        isCommandRunning = false;
                                        return 3;
                                }

                                sw1 = 9;
                                lgt = respData.resData.length;
                                if (lgt > 11) {
                                        sw1 = respData.resData[11];
                                        retry = respData.resData[10];
                                        if (sw1 != 0)
                                                sw1 = 9;
                                }
                        }
                        while ((cmdCount <= 2) && ((sw1 != 0) || (retry != 96)));
                }
                else if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
                        r = sendCommand_helper("72460405", 0, respData);
                }
                else {
                        r = sendCommand_helper("72468404", 0, respData);
                }
                int returnCode = returnACK(r, respData);
                respData.statusCode = returnCode;
                // Runs whatever returnACK returned, so a failed reply is still passed through
                // convertIDG.
                convertIDG(respData, 0);

                isCommandRunning = false;

                return returnCode;
        }

        /**
         * Uses the same six-model list and three-attempt loop as ctls_retrieveCAPKList, with
         * sub-command 5 and no payload.
         */
        public int ctls_removeAllCAPK()
        {
                if (!this.readyForNextCommand) {
                        return 29696;
                }
                if ((this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VP4880) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {
                        return 20;
                }
                if (!device_isConnected()) {
                        return 1;
                }
                // The reply is kept in a local object, so the caller learns only the returned
                // code.
                ResDataStruct respData = new ResDataStruct();

                int retry = 0;
                int lgt = 0;
                byte sw1 = 9;

                isCommandRunning = true;

                waitForNotification();

                int cmdCount = 0;
                TaskManager.TaskStartRet r;
                do
                {
                        String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)-48, (byte)5, new byte[0]));
                        r = sendCommand_helper(cmd, 0, respData);

                        cmdCount++;
                        if (r != TaskManager.TaskStartRet.SUCCESS) {
                                continue;
                        }
                        if (respData.resData == null) {
                                isCommandRunning = false;
                                return 21;
                        }
                        if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                                isCommandRunning = false;
                                return 3;
                        }

                        sw1 = 9;
                        lgt = respData.resData.length;
                        if (lgt > 11) {
                                sw1 = respData.resData[11];
                                retry = respData.resData[10];
                                if (sw1 != 0)
                                        sw1 = 9;
                        }
                }
                while ((cmdCount <= 2) && ((sw1 != 0) || (retry != -48)));

                int returnCode = returnACK(r, respData);
                respData.statusCode = returnCode;

                isCommandRunning = false;

                return returnCode;
        }

        /**
         * Accepts only MINISMART_II, AUGUSTA, KIOSK_III and VENDI. It sends one fixed command
         * once, with no retry loop, and returns returnACK's code.
         */
        public int emv_removeAllCAPK()
        {
                if (!this.readyForNextCommand) {
                        return 29696;
                }
                if ((this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_KIOSK_III) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_VENDI)) {
                        return 20;
                }
                if (!device_isConnected()) {
                        return 1;
                }
                ResDataStruct respData = new ResDataStruct();

                int retry = 0;
                byte sw1 = 9;

                isCommandRunning = true;

                waitForNotification();

                // A single attempt, so returnACK sees a failed start directly.
                TaskManager.TaskStartRet r = sendCommand_helper("72460404", 0, respData);

                int returnCode = returnACK(r, respData);
                respData.statusCode = returnCode;

                isCommandRunning = false;

                return returnCode;
        }

        /**
         * Chooses its framing like emv_retrieveCAPKList (sub-command 12 for the framed family) but
         * has no KIOSK_III or VENDI exemption in its model check.
         */
        public int emv_retrieveCRL(ResDataStruct respData)
        {
                if (!this.readyForNextCommand) {
                        return 29696;
                }
                if ((!isICCDeviceSelected()) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
                {
                        return 20;
                }
                if (!device_isConnected()) {
                        return 1;
                }
                int retry = 0;
                int lgt = 0;
                byte sw1 = 9;

                isCommandRunning = true;

                waitForNotification();

                TaskManager.TaskStartRet r;
                if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {
                        if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
                                waitForVivo();
                        }
                        int cmdCount = 0;
                        do
                        {
                                String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)12, new byte[0]));
                                r = sendCommand_helper(cmd, 0, respData);

                                cmdCount++;
                                if (r != TaskManager.TaskStartRet.SUCCESS) {
                                        continue;
                                }
                                if (respData.resData == null) {
                                        isCommandRunning = false;
                                        return 21;
                                }
                                if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                                        isCommandRunning = false;
                                        return 3;
                                }

                                sw1 = 9;
                                lgt = respData.resData.length;
                                if (lgt > 11) {
                                        sw1 = respData.resData[11];
                                        retry = respData.resData[10];
                                        if (sw1 != 0)
                                                sw1 = 9;
                                }
                        }
                        while ((cmdCount <= 2) && ((sw1 != 0) || (retry != 96)));
                }
                else if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
                        r = sendCommand_helper("72468501", 0, respData);
                }
                else {
                        r = sendCommand_helper("72468504", 0, respData);
                }
                int returnCode = returnACK(r, respData);
                respData.statusCode = returnCode;
                // Converts with mode 2, where the other retrieval methods pass 0.
                convertIDG(respData, 2);

                isCommandRunning = false;

                return returnCode;
        }

        /**
         * Sends crlList for removal. For MINISMART_II and AUGUSTA, a 2-byte length is placed
         * before the list first. A null crlList throws NullPointerException at the first length
         * access.
         */
        public int emv_removeCRL(byte[] crlList, ResDataStruct respData)
        {
                if (!this.readyForNextCommand) {
                        return 29696;
                }
                if ((!isICCDeviceSelected()) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
                {
                        return 20;
                }
                if (!device_isConnected()) {
                        return 1;
                }
                if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
                        byte[] data = new byte[crlList.length + 2];
                        // The length goes low byte first. For example, a 300-byte list gives
                        // data[0] = 44 (300 & 0xFF) and data[1] = 1 (300 >> 8).
                        data[0] = (byte)(crlList.length & 0xFF);
                        data[1] = (byte)(crlList.length >> 8 & 0xFF);
                        System.arraycopy(crlList, 0, data, 2, crlList.length);
                        crlList = data;
                }
                // This check runs after the prefix is added. For MINISMART_II and AUGUSTA an empty
                // list becomes 2 bytes and is still sent, while other models return 27392 without
                // sending.
                if (crlList.length < 1) {
                        return 27392;
                }
                int retry = 0;
                int lgt = 0;
                byte sw1 = 9;

                isCommandRunning = true;

                waitForNotification();

                TaskManager.TaskStartRet r;
                if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {
                        if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
                                waitForVivo();
                        }
                        int cmdCount = 0;
                        do
                        {
                                // The framed family sends crlList without a length prefix, because
                                // the prefix is only added for MINISMART_II and AUGUSTA.
                                String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)13, crlList));
                                r = sendCommand_helper(cmd, 0, respData);

                                cmdCount++;
                                if (r != TaskManager.TaskStartRet.SUCCESS) {
                                        continue;
                                }
                                if (respData.resData == null) {
                                        isCommandRunning = false;
                                        return 21;
                                }
                                if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                                        isCommandRunning = false;
                                        return 3;
                                }

                                sw1 = 9;
                                lgt = respData.resData.length;
                                if (lgt > 11) {
                                        sw1 = respData.resData[11];
                                        retry = respData.resData[10];
                                        if (sw1 != 0)
                                                sw1 = 9;
                                }
                        }
                        while ((cmdCount <= 2) && ((sw1 != 0) || (retry != 96)));
                }
                else {
                        // MINISMART_II, AUGUSTA and all other non-framed models send one fixed
                        // prefix followed by the list in hex. For the first two, that hex includes
                        // the length prefix.
                        r = sendCommand_helper("72468502" + Common.bytesToHex(crlList), 0, respData);
                }

                int returnCode = returnACK(r, respData);
                respData.statusCode = returnCode;

                isCommandRunning = false;

                return returnCode;
        }

        /**
         * Accepts only MINISMART_II and AUGUSTA. It uses a local reply object, so the caller
         * receives only the returned code.
         */
        public int emv_removeAllCRL()
        {
                if (!this.readyForNextCommand) {
                        return 29696;
                }
                if ((this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA))
                        return 20;
                if (!device_isConnected()) {
                        return 1;
                }
                isCommandRunning = true;

                waitForNotification();

                ResDataStruct respData = new ResDataStruct();

                TaskManager.TaskStartRet r = sendCommand_helper("72468504", 0, respData);

                int returnCode = returnACK(r, respData);
                respData.statusCode = returnCode;

                isCommandRunning = false;

                return returnCode;
        }

        /**
         * Sends data after a fixed hex prefix to remove CRL entries. A null data throws
         * NullPointerException, and an empty array returns 27392 before the flag is set.
         */
        public int icc_removeCRLByRIDIndex(byte[] data, ResDataStruct respData)
        {
                if (!this.readyForNextCommand) {
                        return 29696;
                }
                if (!isICCDeviceSelected()) {
                        return 20;
                }
                if (!device_isConnected()) {
                        return 1;
                }
                int dataLen = data.length;
                if (dataLen < 1) {
                        return 27392;
                }
                isCommandRunning = true;

                waitForNotification();

                // Unlike the other methods, this model check comes after the flag is raised and
                // waitForNotification() has run. The flag is therefore cleared here before 20 is
                // returned.
                if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {
                        isCommandRunning = false;
                        return 20;
                }

                TaskManager.TaskStartRet r = sendCommand_helper("72468505" + Common.bytesToHex(data), 0, respData);

                // The flag is cleared before returnACK runs. respData.statusCode is never set by
                // this method, so only the return value carries the code.
                isCommandRunning = false;

                return returnACK(r, respData);
        }

        /**
         * Adds a 2-byte length prefix to crlList and sends it. The framed family uses the retry
         * loop with sub-command 14, BTPAY models send the list without the prefix, and the rest
         * send the prefixed data.
         */
        public int emv_setCRL(byte[] crlList, ResDataStruct respData)
        {
                if (!this.readyForNextCommand) {
                        return 29696;
                }
                if ((!isICCDeviceSelected()) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB))
                {
                        return 20;
                }
                if (!device_isConnected()) {
                        return 1;
                }
                // data always has two more bytes than crlList. The copy below fills them from
                // offset 2.
                byte[] data = new byte[crlList.length + 2];
                if ((this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II) && (this.connectedDevice != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)) {
                        data[0] = (byte)(crlList.length & 0xFF);
                }
                else {
                        // For MINISMART_II and AUGUSTA the low length byte is reduced by 2. For
                        // example, a 10-byte list gives data[0] = 8, while a 1-byte list wraps to
                        // 0xFF after the byte cast.
                        data[0] = (byte)((crlList.length & 0xFF) - 2);
                }
                // The high byte is not adjusted. For example, a 300-byte list on MINISMART_II
                // gives 42 and 1, against 44 and 1 on the other models.
                data[1] = (byte)(crlList.length >> 8 & 0xFF);
                System.arraycopy(crlList, 0, data, 2, crlList.length);

                // dataLen counts the two prefix bytes, so it is at least 2, and an empty crlList
                // still goes on to be sent.
                int dataLen = data.length;
                if (dataLen < 1) {
                        return 27392;
                }
                int retry = 0;
                int lgt = 0;
                byte sw1 = 9;

                isCommandRunning = true;

                waitForNotification();

                TaskManager.TaskStartRet r;
                if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_USB) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_VP4880) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III_BT)) {
                        if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_III) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)) {
                                waitForVivo();
                        }
                        int cmdCount = 0;
                        do
                        {
                                // The framed family sends the prefixed data, while emv_removeCRL
                                // sends this family the bare list.
                                String cmd = Common.getHexStringFromBytes(Common.grsiP2Command((byte)96, (byte)14, data));
                                r = sendCommand_helper(cmd, 0, respData);

                                cmdCount++;
                                if (r != TaskManager.TaskStartRet.SUCCESS) {
                                        continue;
                                }
                                if (respData.resData == null) {
                                        isCommandRunning = false;
                                        return 21;
                                }
                                if ((respData.resData.length == 1) && (respData.resData[0] == 0)) {
                                        isCommandRunning = false;
                                        return 3;
                                }

                                sw1 = 9;
                                lgt = respData.resData.length;
                                if (lgt > 11) {
                                        sw1 = respData.resData[11];
                                        retry = respData.resData[10];
                                        if (sw1 != 0)
                                                sw1 = 9;
                                }
                        }
                        while ((cmdCount <= 2) && ((sw1 != 0) || (retry != 96)));
                }
                else if ((this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY) || (this.connectedDevice == ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_USB)) {
                        // BTPAY and BTPAY_USB get the bare crlList in hex. The prefix built above
                        // is not used for them.
                        r = sendCommand_helper("72468503" + Common.bytesToHex(crlList), 0, respData);
                }
                else {
                        r = sendCommand_helper("72468503" + Common.bytesToHex(data), 0, respData);
                }

                // The code from the last send, or from the last of up to three attempts, is stored
                // in respData.statusCode and returned. Unlike the retrieval methods, the reply is
                // not passed through convertIDG.
                int returnCode = returnACK(r, respData);
                respData.statusCode = returnCode;

                isCommandRunning = false;

                return returnCode;
        }
}
