package com.zallatia.device;
import android.os.Environment;

import com.zallatia.device.audiojack.CommManagerAudio;
import com.zallatia.device.audiojack.tasks.TaskManager;
import com.zallatia.device.bluetooth.IDTechBluetooth;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Gates each command on the static connection and busy flags and on the static device type, then
 * sends it through sendCommand and turns the result into an int status code, where 0x0015 means a
 * null response and 3 means a single zero byte.
 */
public class IDT_Device {
    private final CommManagerAudio audioCommManager;
    private final TaskManager taskManager;
    private IDTechBluetooth bluetooth = null;

    private OnReceiverListenerLCD lcdListener;
    /**
     * Number of attempts the retry loops make per request; since they are do-while loops, a value
     * of 0 or less still sends once.
     */
    public static int maxLoopNum = 1;
    /**
     * These flags are static, so every instance shares them; any of the first two being false
     * makes the device_ methods return 29696 without sending.
     */
    public static boolean readyForNextCommand = true;
    public static boolean isCommandRunning = false;
    public static boolean readyForCardSwipe = true;
    /**
     * Set by device_rrcDownloadApp when it sends its final packet and kept afterwards, so later
     * install, uninstall and run requests pass at least 5 but may pass more.
     */
    private int retryCount = 0;
    /**
     * Static and shared by every instance; each method checks it before sending anything.
     */
    private static ReaderInfo.DEVICE_TYPE deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
    public static boolean _isTTK = false;
    public static boolean _isThales = false;

    /**
     * Gets the key status from the device.
     *
     * @param status an object that will be filled with the key status info
     * @return statusCode
     */
    public int device_getKeyStatus(ResDataStruct status) {
        // A null holder cannot carry a status code back, so only the return value reports 27392.
        if (status == null) {
            return 27392;
        }
        if (!readyForNextCommand || !readyForCardSwipe) {
            status.statusCode = 29696;
            return 29696;
        }
        if (!device_isConnected()) {
            status.statusCode = 1;
            return 1;
        }
        if (deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA) {
            status.statusCode = 20;
            return 20;
        }

        // Set before waiting so other callers see the reader as busy while this command waits for
        // idle and runs.
        isCommandRunning = true;
        waitForIdle();

        TaskManager.TaskStartRet taskReturn;

        // The check above already returned for every type except Augusta, so only _isTTK picks the
        // command here.
        if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK) {
            taskReturn = sendCommand("784625", 0, status);
        } else{
            taskReturn = sendCommand("784630", 0, status);
        }

        int statusCode = mapResponseCode(taskReturn, status);
        parseResponseData(status, 0);

        isCommandRunning = false;

        status.statusCode = statusCode;
        return statusCode;
    }

    public int device_getDRS(ResDataStruct status) {
        if (status == null) {
            return 27392;
        }
        if (!readyForNextCommand || !readyForCardSwipe) {
            status.statusCode = 29696;
            return 29696;
        }
        if (!device_isConnected()) {
            status.statusCode = 1;
            return 1;
        }
        // Besides the type, the reader must be TTK or Thales; this early return leaves
        // status.statusCode untouched.
        if ((deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V &&deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB) || (!_isTTK&&!_isThales)) {
            return 20;
        }


        isCommandRunning = true;
        waitForIdle();

        byte respondCode2=0,respondCode1=9;
        TaskManager.TaskStartRet taskReturn;

        // UniPay I V variants use the 0xC7 0x3A request with retries; Augusta gets one fixed
        // command with no retry.
        if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V || deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V_USB){

            int loopCounter = 0;
            do{
                taskReturn = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) (0xC7 & 0xFF), (byte) (0x3A & 0xFF), new byte[0])), 0, status);
                loopCounter++;
                if(taskReturn == TaskManager.TaskStartRet.SUCCESS){
                    if(status.resData==null){
                        isCommandRunning = false;
                        status.statusCode = 0x0015;
                        return status.statusCode;
                    }
                    if(status.resData.length==1&&status.resData[0]==0){
                        isCommandRunning = false;
                        status.statusCode = 3;
                        return status.statusCode;
                    }
                    // Success needs byte 11 to be 0 and byte 10 to echo the command byte 0xC7; a
                    // shorter response stays at 9 so the loop tries again.
                    respondCode1=9;
                    int responsesLength = status.resData.length;
                    if(responsesLength>11){
                        respondCode1 = status.resData[11];
                        respondCode2 = status.resData[10];
                        // 0xEE 0xF0 in the response ends the retries
                        if(respondCode2==(byte)(0xEE&0xFF)&&respondCode1==(byte)(0xF0&0xFF)){
                            break;
                        }
                        // Every nonzero result code becomes 9, so the loop condition only has to
                        // tell zero from nonzero.
                        if(respondCode1!=0){
                            respondCode1=9;
                        }
                    }
                }

                // Sleeps only when another attempt follows, so the last attempt returns at once.
                if(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0xC7&0xFF))) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }while(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0xC7&0xFF)));
        }else {
            taskReturn = sendCommand("75460DFF55", 0, status);
        }

        int statusCode = mapResponseCode(taskReturn, status);
        parseResponseData(status, 0);

        isCommandRunning = false;

        status.statusCode = statusCode;
        return statusCode;
    }

    /**
     * This function verifies the backdoor key
     *
     * @return statusCode
     */
    public int device_verifyBackdoorKey() {
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if(deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA && _isTTK) {
            isCommandRunning = true;
            waitForIdle();

            // The response goes into this local holder and is used only for the status code;
            // parseResponseData is not called here.
            ResDataStruct status = new ResDataStruct();
            TaskManager.TaskStartRet taskReturn;


            taskReturn = sendCommand("784D0155555555AAAAAAAA", 0, status);

            // Cleared before the response is mapped, unlike the other methods, which clear it
            // after parsing.
            isCommandRunning = false;

            int statusCode = mapResponseCode(taskReturn, status);

            return statusCode;
        }

        return 20;
    }

    public int device_loadCertCA(byte certIndex,byte[] cert) {
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        // The device type is checked before the connection here, so an unsupported type returns 20
        // even when not connected.
        if (deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB&&deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if(cert==null||cert.length<=0){
            return 27392;
        }

        byte respondCode2 = 0,respondCode1 = 9;
        // Layout is the index in byte 0, three zero bytes, then the certificate from offset 4; a
        // 256-byte certificate gives a 260-byte buffer.
        byte[] buffer = new byte[4+cert.length];

        isCommandRunning = true;
        waitForIdle();

        buffer[0]=certIndex;
        System.arraycopy(cert,0,buffer,4,cert.length);

        int loopCounter = 0;
        ResDataStruct status = new ResDataStruct();
        TaskManager.TaskStartRet taskReturn;
        do{

            taskReturn = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) (0xC7 & 0xFF), (byte) (0x17 & 0xFF), buffer)), 0, status);
            loopCounter++;
            if(taskReturn == TaskManager.TaskStartRet.SUCCESS){
                // A null response returns 0x0015 at once, without retrying or mapping the task
                // result.
                if(status.resData==null){
                    isCommandRunning = false;
                    status.statusCode = 0x0015;
                    return status.statusCode;
                }
                // A response of one zero byte returns 3 at once and ends the retries.
                if(status.resData.length==1&&status.resData[0]==0){
                    isCommandRunning = false;
                    status.statusCode = 3;
                    return status.statusCode;
                }
                respondCode1 = 9;
                int responsesLength = status.resData.length;
                if(responsesLength>11){
                    respondCode1 = status.resData[11];
                    respondCode2 = status.resData[10];
                    // 0xEE 0xF0 ends the retries.
                    if(respondCode2==(byte)(0xEE&0xFF)&&respondCode1==(byte)(0xF0&0xFF)){
                        break;
                    }
                    if(respondCode1!=0){
                        respondCode1 = 9;
                    }
                }
            }

            if(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0xC7&0xFF))) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }while(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0xC7&0xFF)));

        int statusCode = mapResponseCode(taskReturn, status);
        parseResponseData(status, 0);

        isCommandRunning = false;
        status.statusCode = statusCode;

        return statusCode;
    }
    public int device_rrcUninstallApp(String appNamespaceName){
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB&&deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        // Names must be 2 to 128 characters; sendData gets one extra byte for the terminating
        // zero.
        if(appNamespaceName==null||appNamespaceName.length()<2||appNamespaceName.length()>128){
            return 27392;
        }

        byte respondCode2 = 0,respondCode1 = 9;
        byte[] sendData = new byte[1+appNamespaceName.length()];
        byte[] temp=null;
        try {
            temp = appNamespaceName.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            return 10;
        }
        // Rejects the name with 10 when the ASCII encoding does not give exactly one byte per
        // character.
        if(temp.length!=appNamespaceName.length()){
            return 10;
        }

        isCommandRunning = true;
        waitForIdle();

        System.arraycopy(temp,0,sendData,0,temp.length);
        // The name is sent zero-terminated; for "ab" the payload is 'a', 'b', 0.
        sendData[temp.length]=(byte)(0&0xFF);

        int loopCounter = 0;
        ResDataStruct status = new ResDataStruct();
        TaskManager.TaskStartRet taskReturn;
        do{

            // Passes the retry count from the last download, but never less than 5.
            taskReturn = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) (0x64 & 0xFF), (byte) (0x2C & 0xFF), sendData)), (retryCount<5 ? 5:retryCount), status);
            loopCounter++;
            if(taskReturn == TaskManager.TaskStartRet.SUCCESS){
                if(status.resData==null){
                    isCommandRunning = false;
                    status.statusCode = 0x0015;
                    return status.statusCode;
                }
                if(status.resData.length==1&&status.resData[0]==0){
                    isCommandRunning = false;
                    status.statusCode = 3;
                    return status.statusCode;
                }
                respondCode1 = 9;
                int responsesLength = status.resData.length;
                if(responsesLength>11){
                    respondCode1 = status.resData[11];
                    respondCode2 = status.resData[10];
                    if(respondCode2==(byte)(0xEE&0xFF)&&respondCode1==(byte)(0xF0&0xFF)){
                        break;
                    }
                    if(respondCode1!=0){
                        respondCode1 = 9;
                    }
                }
            }

            // For 0x64 requests, success means byte 10 echoes 0x64 and byte 11 is 0.
            if(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0x64&0xFF))) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }while(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0x64&0xFF)));

        int statusCode = mapResponseCode(taskReturn, status);
        parseResponseData(status, 0);

        isCommandRunning = false;
        status.statusCode = statusCode;

        return statusCode;
    }
    public int device_rrcInstallApp(String appNamespaceName){
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB&&deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if(appNamespaceName==null||appNamespaceName.length()<2||appNamespaceName.length()>128){
            return 27392;
        }

        byte respondCode2 = 0,respondCode1 = 9;
        byte[] sendData = new byte[1+appNamespaceName.length()];
        byte[] temp=null;
        try {
            temp = appNamespaceName.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            return 10;
        }
        if(temp.length!=appNamespaceName.length()){
            return 10;
        }

        isCommandRunning = true;
        waitForIdle();

        System.arraycopy(temp,0,sendData,0,temp.length);
        sendData[temp.length]=(byte)(0&0xFF);

        int loopCounter = 0;
        ResDataStruct status = new ResDataStruct();
        TaskManager.TaskStartRet taskReturn;
        do{

            taskReturn = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) (0x64 & 0xFF), (byte) (0x29 & 0xFF), sendData)), (retryCount<5 ? 5:retryCount), status);
            loopCounter++;
            if(taskReturn == TaskManager.TaskStartRet.SUCCESS){
                if(status.resData==null){
                    isCommandRunning = false;
                    status.statusCode = 0x0015;
                    return status.statusCode;
                }
                if(status.resData.length==1&&status.resData[0]==0){
                    isCommandRunning = false;
                    status.statusCode = 3;
                    return status.statusCode;
                }
                respondCode1 = 9;
                int responsesLength = status.resData.length;
                if(responsesLength>11){
                    respondCode1 = status.resData[11];
                    respondCode2 = status.resData[10];
                    if(respondCode2==(byte)(0xEE&0xFF)&&respondCode1==(byte)(0xF0&0xFF)){
                        break;
                    }
                    if(respondCode1!=0){
                        respondCode1 = 9;
                    }
                }
            }

            if(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0x64&0xFF))) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }while(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0x64&0xFF)));

        int statusCode = mapResponseCode(taskReturn, status);
        parseResponseData(status, 0);

        isCommandRunning = false;
        status.statusCode = statusCode;

        return statusCode;
    }
    public int device_rrcRunApp(String appNamespaceName){
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB&&deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if(appNamespaceName==null||appNamespaceName.length()<2||appNamespaceName.length()>128){
            return 27392;
        }

        byte respondCode2 = 0,respondCode1 = 9;
        byte[] sendData = new byte[1+appNamespaceName.length()];
        byte[] temp=null;
        try {
            temp = appNamespaceName.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            return 10;
        }
        if(temp.length!=appNamespaceName.length()){
            return 10;
        }

        isCommandRunning = true;
        waitForIdle();

        System.arraycopy(temp,0,sendData,0,temp.length);
        sendData[temp.length]=(byte)(0&0xFF);

        int loopCounter = 0;
        ResDataStruct status = new ResDataStruct();
        TaskManager.TaskStartRet taskReturn;
        do{

            taskReturn = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) (0x64 & 0xFF), (byte) (0x2A & 0xFF), sendData)), (retryCount<5 ? 5:retryCount), status);
            loopCounter++;
            if(taskReturn == TaskManager.TaskStartRet.SUCCESS){
                if(status.resData==null){
                    isCommandRunning = false;
                    status.statusCode = 0x0015;
                    return status.statusCode;
                }
                if(status.resData.length==1&&status.resData[0]==0){
                    isCommandRunning = false;
                    status.statusCode = 3;
                    return status.statusCode;
                }
                respondCode1 = 9;
                int responsesLength = status.resData.length;
                if(responsesLength>11){
                    respondCode1 = status.resData[11];
                    respondCode2 = status.resData[10];
                    if(respondCode2==(byte)(0xEE&0xFF)&&respondCode1==(byte)(0xF0&0xFF)){
                        break;
                    }
                    if(respondCode1!=0){
                        respondCode1 = 9;
                    }
                }
            }

            if(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0x64&0xFF))) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }while(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0x64&0xFF)));

        int statusCode = mapResponseCode(taskReturn, status);
        parseResponseData(status, 0);

        isCommandRunning = false;
        status.statusCode = statusCode;

        return statusCode;
    }
    public int device_rrcDownloadApp(String sdkDir,String appNamespaceName){
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB&&deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }
        if(sdkDir==null||sdkDir.length()<4||appNamespaceName==null||appNamespaceName.length()<2||appNamespaceName.length()>128){
            return 27392;
        }

        // The file is looked up relative to external storage; File.length() gives 0 when it does
        // not exist, which the size check turns into 10.
        String path = Environment.getExternalStorageDirectory().toString();
        path=path+File.separator+sdkDir;
        File folder = new File(path);
        // Size must be 1 to 0x1000000 bytes (16777216), which also keeps the int casts below from
        // overflowing.
        if(folder.length()<1||folder.length()>0x1000000){
            return 10;
        }

        int loopCounter = 0;
        ResDataStruct status = new ResDataStruct();
        byte respondCode2 = 0,respondCode1 = 9;
        int statusCode = 0;
        int blockSize=1000;
        int lastBlockSize=0;
        // Files go out in 1000-byte blocks; 2500 bytes gives 2 full blocks and a 500-byte
        // remainder, sent as 3 packets.
        int numOfBlock = (int)folder.length()/blockSize;
        lastBlockSize=(int)folder.length()%1000;
        byte[] currentBlockData=new byte[blockSize];
        byte[] lastBlockData=null;
        if(lastBlockSize>0){
            lastBlockData = new byte[lastBlockSize];
        }


        DataInputStream input;
        try{
            input = new DataInputStream(new FileInputStream(folder));
        }catch(FileNotFoundException e){
            e.printStackTrace();
            return 10;
        }

        byte[] bytes=null;
        try {
            bytes = appNamespaceName.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            return 10;
        }
        if(bytes.length!=appNamespaceName.length()){
            return 10;
        }

        String folderSize = String.valueOf(folder.length());
        byte[] folderSizeBytes=null;
        try {
            folderSizeBytes = folderSize.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            return 10;
        }
        if(folderSizeBytes.length!=folderSize.length()){
            return 10;
        }

        // True when a short remainder follows the full blocks, which adds one packet to the loop.
        boolean isLastBlock = lastBlockSize>0 ? true:false;

        for(int i=0;i<(isLastBlock ? numOfBlock+1:numOfBlock);i++){
            byte packageStatus = (byte)0x30;
            // whether this block carries the remaining bytes shorter than a full block
            boolean useLastBlockData = false;
            // A file under 1000 bytes is sent as one packet marked 0x33 that carries only the
            // remainder.
            if(numOfBlock==0&&isLastBlock==true){
                packageStatus=(byte)0x33;
                useLastBlockData = true;
                try{
                    input.readFully(lastBlockData);
                }catch(IOException e){
                    e.printStackTrace();
                    return 10;
                }
            }else if(i==0){
                packageStatus=(byte)0x32;
                try{
                    input.readFully(currentBlockData);
                }catch(IOException e){
                    e.printStackTrace();
                    return 10;
                }
            }else if(i==(isLastBlock ? numOfBlock:numOfBlock-1)){
                packageStatus=(byte)0x31;
                if(isLastBlock){
                    useLastBlockData = true;
                    try{
                        input.readFully(lastBlockData);
                    }catch(IOException e){
                        e.printStackTrace();
                        return 10;
                    }
                }else{
                    try{
                        input.readFully(currentBlockData);
                    }catch(IOException e){
                        e.printStackTrace();
                        return 10;
                    }
                }
            }else{
                try{
                    input.readFully(currentBlockData);
                }catch(IOException e){
                    e.printStackTrace();
                    return 10;
                }
            }
            // Attempt count and result codes are reset so each packet gets its own full set of
            // retries.
            loopCounter = 0;
            respondCode2 = 0;
            respondCode1 = 9;

            isCommandRunning = true;
            waitForIdle();

            // Four bytes go beyond the name, the size text and the data: a zero after the name, a
            // zero after the size, the status byte and a zero before the data.
            byte[] sendData=new byte[appNamespaceName.length()+folderSize.length()+4+(useLastBlockData ? lastBlockSize:blockSize)];

            System.arraycopy(bytes,0,sendData,0,bytes.length);
            // The size is written as ASCII decimal after a zero separator; for name "app" and size
            // "2500", bytes 0-2 are the name, 3 is 0, 4-7 are "2500", 8 is 0, 9 is the status, 10
            // is 0 and data starts at 11, 1011 bytes in all.
            System.arraycopy(folderSizeBytes,0,sendData,bytes.length+1,folderSizeBytes.length);
            sendData[bytes.length+folderSizeBytes.length+2]=(byte)(packageStatus&0xFF);
            if(useLastBlockData){
                System.arraycopy(lastBlockData,0,sendData,bytes.length+folderSizeBytes.length+4,lastBlockData.length);
            }else{
                System.arraycopy(currentBlockData,0,sendData,bytes.length+folderSizeBytes.length+4,blockSize);
            }

            // Only the final packet recomputes the retry count as file size / 11000, with 3 or
            // less turned into 0; a 50000-byte file gives 4, a 40000-byte file gives 0.
            if(packageStatus==0x31){
                retryCount = (int)(folder.length()/0x2af8);
                if(retryCount<=3) {
                    retryCount=0;
                }
            }
            TaskManager.TaskStartRet taskReturn;
            do{
                // Packets before the last use whatever retryCount holds from earlier calls.
                taskReturn = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) (0x64 & 0xFF), (byte) (0x2B & 0xFF), sendData)), retryCount, status);
                loopCounter++;
                if(taskReturn == TaskManager.TaskStartRet.SUCCESS){
                    if(status.resData==null){
                        isCommandRunning = false;
                        status.statusCode = 0x0015;
                        return status.statusCode;
                    }
                    if(status.resData.length==1&&status.resData[0]==0){
                        isCommandRunning = false;
                        status.statusCode = 3;
                        return status.statusCode;
                    }
                    respondCode1 = 9;
                    int responsesLength = status.resData.length;
                    if(responsesLength>11){
                        respondCode1 = status.resData[11];
                        respondCode2 = status.resData[10];
                        if(respondCode2==(byte)(0xEE&0xFF)&&respondCode1==(byte)(0xF0&0xFF)){
                            break;
                        }
                        if(respondCode1!=0){
                            respondCode1 = 9;
                        }
                    }
                }

                if(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0x64&0xFF))) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }while(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0x64&0xFF)));
            statusCode = mapResponseCode(taskReturn, status);
            parseResponseData(status, 0);
            status.statusCode = statusCode;

            // Stops at the first packet the reader does not accept, so the returned code is from
            // the last packet sent.
            if(!(respondCode1==0x00&&respondCode2==0x64)) {
                break;
            }
        }
        // Stays set through every packet and is cleared only once the whole transfer has ended.
        isCommandRunning = false;
        try{
            input.close();
        }catch(IOException e){
            e.printStackTrace();
            return 10;
        }

        return statusCode;
    }
    public int device_rrcConnect(){
        if (!readyForNextCommand || !readyForCardSwipe) {
            return 29696;
        }
        if (deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_USB&&deviceType!=ReaderInfo.DEVICE_TYPE.DEVICE_NEO2_BT) {
            return 20;
        }
        if (!device_isConnected()) {
            return 1;
        }

        byte respondCode2 = 0,respondCode1 = 9;

        isCommandRunning = true;
        waitForIdle();

        int loopCounter = 0;
        ResDataStruct status = new ResDataStruct();
        TaskManager.TaskStartRet taskReturn;
        do{

            // Connect sends the 0x64 0x20 request with no payload and passes 0 as the retry count.
            taskReturn = sendCommand(Common.getHexStringFromBytes(Common.grsiP2Command((byte) (0x64 & 0xFF), (byte) (0x20 & 0xFF), new byte[0])), 0, status);
            loopCounter++;
            if(taskReturn == TaskManager.TaskStartRet.SUCCESS){
                if(status.resData==null){
                    isCommandRunning = false;
                    status.statusCode = 0x0015;
                    return status.statusCode;
                }
                if(status.resData.length==1&&status.resData[0]==0){
                    isCommandRunning = false;
                    status.statusCode = 3;
                    return status.statusCode;
                }
                respondCode1 = 9;
                int responsesLength = status.resData.length;
                if(responsesLength>11){
                    respondCode1 = status.resData[11];
                    respondCode2 = status.resData[10];
                    if(respondCode2==(byte)(0xEE&0xFF)&&respondCode1==(byte)(0xF0&0xFF)){
                        break;
                    }
                    if(respondCode1!=0){
                        respondCode1 = 9;
                    }
                }
            }

            if(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0x64&0xFF))) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }while(loopCounter<maxLoopNum&&(respondCode1!=0x00||respondCode2!=(byte)(0x64&0xFF)));

        int statusCode = mapResponseCode(taskReturn, status);
        parseResponseData(status, 0);

        isCommandRunning = false;
        status.statusCode = statusCode;

        return statusCode;
    }
}
