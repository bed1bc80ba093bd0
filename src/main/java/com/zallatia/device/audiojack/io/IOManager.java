/*
 * Drives an audio-jack card reader by playing command waveforms through AudioOutputController and
 * recording microphone samples on a background DecodeThread. The thread feeds those samples to
 * RWaveParser, which hands each decoded packet back through processParsedData into the shared
 * parsedPackets list. recordPlayDecode plays a command, then waits on ioLock until the decode
 * thread signals new packets, and passes them to a ResponseProcessor until it accepts them or time
 * runs out. notifyTaskFinished clears the packets and wakes the decode thread, which pauses on
 * taskLock after each hand-over. setConfig must be called before recordPlayDecode or before a
 * decode thread starts, since both throw without a configuration.
 */
package com.zallatia.device.audiojack.io;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RWaveParser is built with this object as its client, so decoded packets and sound detection come
 * back through processParsedData and soundDetected.
 */
public class IOManager implements RWaveParser.Client
{
	protected final OnReceiverListener _umrMsg;
	private final TonePlayer tonePlayer;
	/**
	 * Stays null until a DecodeThread runs, and each run replaces it with a fresh list.
	 * processParsedData, recordPlayDecode and notifyTaskFinished lock on the list itself, while
	 * the decode thread reads and clears it inside ioLock.
	 */
	private List<byte[]> parsedPackets = null;
	private String logFilePath;
	private IDT_Device.TaskExport taskExport;
	private final Context appContext;		// application context
	private final AudioInputRecorder inputRecorder;
	private AudioOutputController outputPlayer;
	private final RWaveParser waveParser;
	private StructConfigParameters config;
	private boolean saveLog;
	private ResponseProcessor responseProcessor;
	/**
	 * Decides whether setConfig restarts recording after applying new settings.
	 */
	private boolean attached = false;
	/**
	 * Set by the decode thread on ICC status 0x11, then read and reset by recordPlayDecode, which
	 * turns it into a CANCELED result.
	 */
	private boolean swipeDisabled = false;
	// signals a waiting task that packets were parsed or the swipe was disabled
	private Object ioLock = new Object();
	/**
	 * Static, so it is shared by every IOManager. It receives the same ICC notifications as
	 * _umrMsg, except battery-low.
	 */
	public static OnReceiverListener emvListener = null;
	
	private Object taskLock = new Object();   //condition variable while task is finishing
	private DecodeThread recordThread = null;
	/**
	 * Cleared by stopRecordThread to ask the decode loop to end, and cleared again by the thread
	 * itself when it exits for any reason.
	 */
	boolean recording=false;

    /**
     * A null context throws at once. taskExport is dereferenced here for the reader type, so it
     * must be non-null as well.
     */
    public IOManager(OnReceiverListener umrMsg, Context appContext, IDT_Device.TaskExport taskExport) {
        if (appContext==null) {
            throw new NullPointerException();
        }
        this.taskExport = taskExport;
        this.appContext=appContext;
        this._umrMsg = umrMsg;
        this.tonePlayer = new TonePlayer();
        this.outputPlayer = new AudioOutputController(taskExport.getReaderType());
        this.inputRecorder = new AudioInputRecorder(appContext);
        this.waveParser = new RWaveParser(this);

        // Wave logging stays off until setSaveLog turns it on.
        waveParser.setLogging(false, false);


        // Only a name prefix: when a log is written, a "MM.dd_HH-mm-ss" timestamp is appended to
        // it. deleteLogs cleans the parent folder of this path.
        this.logFilePath = Common.getDir_externalOrSandbox(appContext).getAbsolutePath() + "/IDT_Log_Wave";
        this.config = null;
        this.saveLog = false;
    }

    /**
     * Frees the three audio objects but does not stop a running decode thread; stopRecordThread
     * handles that.
     */
    public void release() {
        tonePlayer.release();
        outputPlayer.release();
        inputRecorder.release();
    }

    public void setAttached(boolean b) {
        attached = b;
    }

    /**
     * Builds a fresh output controller for the current reader type and reapplies the stored
     * configuration, so playback keeps its settings. The tone player is released but kept as the
     * same object.
     */
    public void resetPlayer(){
        tonePlayer.release();
        outputPlayer.release();
        outputPlayer = new AudioOutputController(taskExport.getReaderType());
        if (this.config != null) {
            outputPlayer.setConfig(this.config);
        }
    }

    /**
     * A null config only clears the stored copy; the players keep their old settings and recording
     * is left running. Otherwise the decode thread is stopped first so it never decodes with mixed
     * settings, and a clone is stored so later edits by the caller cannot change it. Recording is
     * restarted only while attached.
     */
    public void setConfig(StructConfigParameters config) {
        if (config == null) {
            this.config = null;
            return;
        }
        stopRecordThread();
        this.config = config.clone();
        tonePlayer.setConfig(this.config);
        outputPlayer.setConfig(config);
        inputRecorder.setConfig(config);

        waveParser.setInputFrequency(config.getFrequenceInput());
        waveParser.setBaudRate(config.getBaudRate());

        // Parser workaround applied only when the running device reports this exact Build.MODEL,
        // compared without regard to case.
        if (Build.MODEL.equalsIgnoreCase("samsung-sgh-i337")) {
            waveParser.setModelWorkaround(true, false);
        }

        if (attached) {
            startRecordThread();
        }
    }

    /**
     * Hands out a clone so callers cannot change the stored configuration.
     */
    public StructConfigParameters getConfigCopy() {
        return (this.config != null) ? this.config.clone() : null;
    }

    public void setSaveLog(boolean b) {
        this.saveLog = b;
        waveParser.setLogging(b, false);
    }

    /**
     * Removes files in the parent folder of logFilePath: .wav files starting with "IDT_Log_" and
     * .txt files starting with "IDT_Log". The count includes every matching file whatever delete
     * returns. It is 0 when the folder is missing or cannot be listed.
     */
    public int deleteLogs() {
        int count = 0;
        File logFolder = new File(this.logFilePath).getParentFile();
        if (logFolder != null && logFolder.isDirectory()) {
            File[] files = logFolder.listFiles();
            if (files != null) {
                for (File f : files) {
                    String fname = f.getName();
                    if (fname.endsWith(".wav") && fname.startsWith("IDT_Log_")) {
                        f.delete();
                        count++;
                    }
                    if (fname.endsWith(".txt") && fname.startsWith("IDT_Log")) {
                        f.delete();
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * For the four listed reader types, an adjust of 0 becomes 2, so a max of 15 gives 13. Other
     * types with adjust 0 get the full 15. Without a configuration the adjust is 0.
     */
    public void setDeviceMediaVolumeToMax() {
        int diff = (config != null) ? config.getVolumeLevelAdjust() : 0;
        if (taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY
                || taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK
                || taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                || taskExport.getReaderType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            diff = diff == 0 ? 2: diff;
            setDeviceMediaVolumeToMaxMinusArg(diff);
        } else {
            setDeviceMediaVolumeToMaxMinusArg(diff);
        }
    }

    /**
     * Zero or negative arguments count as 0, e.g. max 15 and arg 2 set 13, while arg -3 sets 15.
     * The volume is written only when it differs, and flag 0 requests no UI.
     */
    public void setDeviceMediaVolumeToMaxMinusArg(int arg) {
        AudioManager mgr = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int maxLevel = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int setLevel = maxLevel - (arg > 0 ? arg : 0);
        int curLevel = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (curLevel != setLevel) {
            mgr.setStreamVolume(AudioManager.STREAM_MUSIC, setLevel, 0);
            mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }

    public TonePlayer getTonePlayer() {
        return tonePlayer;
    }

    /**
     * Throws if unconfigured. Otherwise it starts recording if needed, optionally plays the
     * response waveform, then loops waiting for parsed packets that responseProcessor accepts. The
     * final status is chosen in priority order: canceled, then timed out, then failed or no
     * packets, then parsed.
     */
    public RPDResult recordPlayDecode(final byte[] response, double timeoutInSeconds, ICancel termCond, ResponseProcessor responseProcessor, boolean recordPriorToPlayback, boolean assumeRecording, boolean outputEnabled) {
        if (config == null ) {
            throw new IllegalStateException("not configured");
        }
        boolean canceled=termCond.isCanceled();
        boolean failed=false;
        boolean timedOut=false;
        if (!canceled) {
            try {
                waveParser.reset();
                waveParser.resetDetection();
                // With recordPriorToPlayback false, a stopped recorder is restarted before the
                // command plays. With it true, the restart happens after playback has begun, at
                // the block further down.
                if (false == isRecording() && !recordPriorToPlayback) {
                    stopRecordThread();
                    startRecordThread();
                }

                if (response != null) {
                    // A 700 ms pause before playback, only when forceHeadsetPlug is 1.
                    if(config.getForceHeadsetPlug() == 1) {
                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (outputEnabled) {
                        outputPlayer.startPlayback(response);
                    }
                    // Volume is forced on every call after playback starts, so a volume changed in
                    // between is corrected.
                    setDeviceMediaVolumeToMax();

                    if (false == isRecording() && recordPriorToPlayback) {
                        stopRecordThread();
                        startRecordThread();
                    }
                }
                // Stored so soundDetected can forward parser events to this processor while the
                // call is waiting.
                this.responseProcessor = responseProcessor;
                canceled = termCond.isCanceled();
                // E.g. 2.5 s gives 2500 ms. A timeout below 1 ms yields wait(0), which blocks
                // until the decode thread notifies.
                long timeoutInMs = (long)(timeoutInSeconds*1000.0);
                boolean processed=false;

                long recordStartTimestamp = System.currentTimeMillis();
                // Each pass waits up to the whole timeout for a notify from the decode thread
                // (packets or swipe disabled), then checks elapsed time against the start of the
                // loop.
                do
                {
                    if (ioLock!=null)
                    {
                        synchronized (ioLock) {
                            try {
                                ioLock.wait(timeoutInMs);
                                // Swipe-disabled is checked before cancellation and reset, so the
                                // next call does not start out canceled.
                                if (this.swipeDisabled) {
                                    canceled = true;
                                    this.swipeDisabled = false;
                                    break;
                                }
                                if (termCond.isCanceled()) {
                                    canceled = true;
                                    break;
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    else
                    {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                        }
                    }

                    // For the three listed device types the loop ends right away. For others it
                    // marks timedOut but still lets pending packets be processed once, and an
                    // accepted packet clears timedOut.
                    if (System.currentTimeMillis() - recordStartTimestamp >= timeoutInMs)
                    {
                        processed=true;
                        timedOut=true;
                        if (Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
                        {
                            break;
                        }
                    }
                    // The loop ends once the processor accepts the packets, or after timeout even
                    // if it rejects them.
                    synchronized (parsedPackets)
                    {
                        if (!parsedPackets.isEmpty())
                        {
                            boolean accepted = responseProcessor.processResponse(parsedPackets);
                            processed = accepted || timedOut;
                            if (accepted) {
                                timedOut = false;
                            }

                            // For these device types, rejected packets are dropped so the next
                            // pass sees only new ones. For other types they pile up, and the
                            // processor gets the whole list again.
                            if(Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG || Common.getDeviceType() == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK)
                            {
                                if (processed == false)
                                {
                                    if (parsedPackets != null)
                                    {
                                        parsedPackets.clear();
                                    }
                                }
                            }
                        }
                    }
                } while(!processed);
            } catch (Exception e) {
                failed=true;
            } finally {
                // Playback stops whatever happened. A wave log is written only when saving is on
                // and the call timed out, and the parser is reset afterwards.
                if (outputEnabled) {
                    this.outputPlayer.stopPlayback();
                }
                if (this.saveLog && timedOut) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM.dd_HH-mm-ss", Locale.US);
                    String s = this.logFilePath + sdf.format(new Date());
                    waveParser.setLogFileName(s);

                    waveParser.writeLog();   // 输出Log文件

                    waveParser.reset();
                }
            }
        }
        // On PARSED, data is the live packet list, which notifyTaskFinished later clears and a new
        // decode run replaces.
        RPDResult rc = new RPDResult();
        rc.packetDetected = waveParser.isPacketDetected();
        rc.data = null;
        if (canceled) {
            rc.status = RPDResult.ResultCode.CANCELED;
        } else if (timedOut) {
            rc.status = RPDResult.ResultCode.TIMEDOUT;
        } else if (failed || this.parsedPackets.isEmpty()) {
            rc.status = RPDResult.ResultCode.FAILED;
        } else {
            rc.status = RPDResult.ResultCode.PARSED;
            rc.packetDetected = true;
            rc.data = this.parsedPackets;
        }
        this.responseProcessor = null;
        return rc;
    }

    /**
     * Wakes any recordPlayDecode waiting on ioLock so it rechecks cancellation and the packet list
     * before its timeout.
     */
    public void notifyIoManager() {
        if (this.ioLock != null) {
            synchronized (this.ioLock) {
                ioLock.notifyAll();
            }
        }

    }

    /**
     * Empties the packet list and wakes the decode thread, which after each hand-over waits up to
     * 300 ms on taskLock before decoding more audio.
     */
    public void notifyTaskFinished()
    {
        if (this.parsedPackets!= null)
        {
            synchronized (this.parsedPackets) {
                this.parsedPackets.clear();
            }
        }
        if (this.taskLock != null)
        {
            synchronized (this.taskLock) {
                taskLock.notifyAll();
            }
        }
    }

    /**
     * Polled before waiting and after every wake-up in recordPlayDecode.
     */
    public interface ICancel {
        boolean isCanceled();
    }

    public interface ResponseProcessor {
        // called when the wave parser detects sound
        void processSound();

        // returns true once the parsed packets complete the task
        boolean processResponse(List<byte[]> listData);
    }

    /**
     * status is private, so callers read it only through the three predicates.
     */
    public static class RPDResult {
        private enum ResultCode {
            PARSED, TIMEDOUT, CANCELED, FAILED;
        }

        public boolean packetDetected;

        public List<byte[]> data;

        private ResultCode status;

        /**
         * Set by either matches overload to the first packet that matched.
         */
        public byte[] lastMatch;

        public boolean isParsed() {
            return status == ResultCode.PARSED;
        }

        public boolean isTimedOut() {
            return status == ResultCode.TIMEDOUT;
        }

        public boolean isCanceledOrFailed() {
            return status == ResultCode.CANCELED || status == ResultCode.FAILED;
        }

        /**
         * Throws unless data was filled in, which only a PARSED result does. It returns on the
         * first packet accepted by Common.bytesMatch.
         */
        public boolean matches(String target) {
            if (data == null) {
                throw new RuntimeException("no parsed data");
            }
            for (byte[] d : data) {
                if (Common.bytesMatch(d, target)) {
                    lastMatch = d;
                    return true;
                }
            }
            return false;
        }

        /**
         * Exact byte-for-byte comparison against each packet in turn.
         */
        public boolean matches(byte[] target) {
            if (data == null) {
                throw new RuntimeException("no parsed data");
            }
            for (byte[] d : data) {
                if (Arrays.equals(d, target)) {
                    lastMatch = d;
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Each run owns the recorder from start to finish. The finally block stops and releases it and
     * clears recording, so isRecording turns false even when the thread ends on its own.
     */
    final class DecodeThread extends Thread {
        private IOManager iom = IOManager.this;  //so that inner class has access to enclosing class fields/methods
        @Override
        public final void run() {
            setName("Decode Background");
            try {
                if (iom.config == null)
                    throw new IllegalStateException("not configured");

                iom.inputRecorder.setConfig(iom.config);
                iom.inputRecorder.startRecording();
                BlockingQueue<short[]> audioSamplesQueue = iom.inputRecorder.getSampleQueue();
                iom.waveParser.prepare();
                int silentBlocks=0;
                // A new list for each run, so packets from an earlier run are not seen by later
                // calls.
                iom.parsedPackets = new ArrayList<byte[]>();
                // once 4 seconds have passed since start, stop as soon as no samples arrive
                final long startTime=System.currentTimeMillis();
                final long maxDecodeTimeMs=4000;

                // The inner loop repeats only on empty polls while recording; any processed block
                // jumps back to the outer loop, which resets silentBlocks.
                decode:
                while(iom.recording) {
                    silentBlocks=0;
                    while(false != iom.recording) {
                        short[] samples = null;
                        try {
                            // Empty 250 ms polls are ignored during the first 4000 ms. After that,
                            // the first empty poll breaks out and the thread ends, e.g. a gap at 3
                            // s is tolerated but one at 4.1 s stops decoding.
                            samples = audioSamplesQueue.poll(250, TimeUnit.MILLISECONDS);
                            System.currentTimeMillis();

                            if (samples==null)
                            {
                                silentBlocks++;
                            } else {
                                silentBlocks=0;
                            }
                            if (silentBlocks>0 && System.currentTimeMillis()-startTime>=maxDecodeTimeMs) {
                                break;
                            }
                        } catch (InterruptedException e1) {
                            // Could happen if the process decides to quit while
                            // we're waiting for an audio block.
                            break;
                        }
                        if (samples == null && iom.recording)
                        {
                            continue;
                        }
                        else if(iom.recording == false || samples == null)
                        {
                            break;
                        }
                        int len=samples.length;
                        if (true == iom.recording && samples != null) {
                            iom.waveParser.process(samples, len);

                            if(!iom.parsedPackets.isEmpty())
                            {
                                boolean bEMVParser = false;
                                boolean notified = false;
                                if(iom.ioLock != null)
                                {
                                    synchronized(iom.ioLock)
                                    {
                                        // ICC status notification: STX, 2-byte length (2), 'N', status byte, ..., ETX
                                        for (byte[] data : iom.parsedPackets)
                                        {
                                            // An ICC status frame has first byte 2, last byte 3, a
                                            // length field of 2 and 'N' at index 3. The total is
                                            // length plus 6, so such a frame is exactly 8 bytes.
                                            if (data.length >= 2 && (2 == data[0] && 3 ==data[data.length - 1] && data.length > 6))
                                            {
                                                // The length is little-endian over bytes 1 and 2,
                                                // e.g. 0x02,0x00 gives 2 and 0x00,0x01 gives 256.
                                                short datalength = (short)(data[1]&0xff);
                                                short datalen = (short)(data[2]&0xff);
                                                datalen <<= 8;
                                                datalength = (short)((datalength&0xff) | (datalen&0xff00));
                                                if(data.length == datalength+6 && datalength == 2 && data[3] == 'N')
                                                {
                                                    bEMVParser=true;
                                                    // Status bytes 0x00, 0x01, 0x10 and 0x11 and any
                                                    // other value produce an ICC notice to both
                                                    // listeners; 0x20 only reports battery-low to
                                                    // _umrMsg.
                                                    switch (data[4])
                                                    {
                                                        case 0x0:
                                                        {
                                                            iom._umrMsg.ICCNotifyInfo(data,"ICC Card Not Seated.");
                                                            if(emvListener != null)
                                                            {
                                                                emvListener.ICCNotifyInfo(data,"ICC Card Not Seated.");
                                                            }

                                                        }
                                                        break;
                                                        case 0x1:
                                                        {
                                                            iom._umrMsg.ICCNotifyInfo(data,"ICC Card Seated.");
                                                            if(emvListener != null)
                                                            {
                                                                emvListener.ICCNotifyInfo(data,"ICC Card Seated.");
                                                            }
                                                        }
                                                        break;
                                                        case 0x10:
                                                        {
                                                            iom._umrMsg.ICCNotifyInfo(data,"ICC Card Not Seated and Power off ICC.");
                                                            if(emvListener != null)
                                                            {
                                                                emvListener.ICCNotifyInfo(data,"ICC Card Not Seated and Power off ICC.");
                                                            }
                                                        }
                                                        break;
                                                        case 0x11:
                                                        {
                                                            // Wakes a waiting recordPlayDecode, which sees
                                                            // swipeDisabled and returns CANCELED.
                                                            iom.swipeDisabled = true;
                                                            iom.ioLock.notifyAll();
                                                            iom._umrMsg.ICCNotifyInfo(data,"ICC Card Seated and Disable Swipe MSR Card");
                                                            if(emvListener != null)
                                                            {
                                                                emvListener.ICCNotifyInfo(data,"ICC Card Seated and Disable Swipe MSR Card");
                                                            }
                                                        }
                                                        break;
                                                        case 0x20:
                                                            iom._umrMsg.msgBatteryLow();
                                                            break;
                                                        default:
                                                        {
                                                            iom._umrMsg.ICCNotifyInfo(data,"ICC Card Seated status changed.");
                                                            if(emvListener != null)
                                                            {
                                                                emvListener.ICCNotifyInfo(data,"ICC Card Seated status changed.");
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    // A status frame clears the whole list, including
                                                    // any other packets, and stops the scan; the waiting
                                                    // task is not notified for it.
                                                    iom.parsedPackets.clear();
                                                    break;
                                                }
                                            }
                                        }
                                        // Ordinary packets optionally get a timestamped wave log
                                        // and then wake the waiting task in recordPlayDecode.
                                        if(bEMVParser == false)
                                        {
                                            if(iom.saveLog == true)
                                            {
                                                SimpleDateFormat sdf = new SimpleDateFormat("MM.dd_HH-mm-ss", Locale.US);
                                                String s = iom.logFilePath + sdf.format(new Date());
                                                iom.waveParser.setLogFileName(s);
                                                iom.waveParser.writeLog();
                                                iom.waveParser.reset();
                                            }
                                            iom.ioLock.notifyAll();
                                            notified = true;
                                        }
                                    }
                                }
                                // After a hand-over, the thread sleeps 10 ms and waits up to 300
                                // ms for notifyTaskFinished, giving the task time to consume
                                // packets before more audio is decoded.
                                if(notified)
                                {
                                    Thread.sleep(10);
                                    System.currentTimeMillis();
                                    if(iom.taskLock != null)
                                    {
                                        synchronized(iom.taskLock)
                                        {
                                            try
                                            {
                                                iom.taskLock.wait(300);
                                            }
                                            catch(InterruptedException e)
                                            {

                                            }
                                        }

                                    }
                                    else
                                    {
                                        try
                                        {
                                            Thread.sleep(30);
                                        }
                                        catch (InterruptedException e)
                                        {

                                        }
                                    }
                                }

                            }
                            // Every processed block restarts the outer loop, so silence is counted
                            // again from zero.
                            continue decode;
                        }
                        break decode;
                    }
                    break decode;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                iom.inputRecorder.stopRecording();
                iom.inputRecorder.release();
                iom.recording=false;
            }
        }

    } // end inner class DecodeThread

    public boolean isRecording() {
        return recording;
    }
    /**
     * Any running thread is stopped first so only one decode thread exists. The flag is set before
     * start so the loop condition holds on entry.
     */
    public void startRecordThread() {
        if (recording) {
            stopRecordThread();
        }
        recording=true;
        recordThread=new DecodeThread();
        recordThread.start();
    }

    /**
     * Returns at once if the flag is already false, including after the thread ended on its own.
     * Otherwise it clears the flag, sleeps 200 ms and joins until the thread has exited, which
     * covers a poll of up to 250 ms or a taskLock wait of up to 300 ms.
     */
    public void stopRecordThread() {

        if (!recording) {
            return;
        }
        recording = false;

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (recordThread != null)
        {
            while (recordThread.isAlive()) {
                try {
                    recordThread.join();
                } catch (InterruptedException e) {
                }
            }
            recordThread = null;
        }
    }

    /**
     * Parser callback for each decoded packet: it appends under the list's lock and always reports
     * success.
     */
    @Override
    public boolean processParsedData(byte[] data)
    {
        synchronized (parsedPackets) {
            parsedPackets.add(data);
        }
        return true;
    }



    /**
     * Static, so the listener applies to every IOManager instance.
     */
    public static void setEMVListener(OnReceiverListener emvListener)
    {
        IOManager.emvListener = emvListener;
    }

    /**
     * Forwarded only while a recordPlayDecode call is running, because the field is nulled when
     * that call returns.
     */
    @Override
    public void soundDetected() {
        if (responseProcessor != null) {
            responseProcessor.processSound();
        }
    }

}
