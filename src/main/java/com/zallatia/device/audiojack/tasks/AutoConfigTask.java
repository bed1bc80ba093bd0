/*
 * Searches for audio-jack settings under which a card reader answers reliably, then hands the
 * found profile to the listener. taskSetup stops the tone and snapshots the I/O config, and
 * taskCleanup restores both. That lets the probing in taskMain rewrite the I/O config freely. The
 * search first retries each supplied candidate in four voice-recognition and output-direction
 * variants through testStability. If none passes and fastSearch is off, findOutputParams looks for
 * an output direction and rate that draws a packet, and findInputParams then sweeps shuttle
 * channel, voice recognition and input rate, confirming each hit with closedLoopTest. Every search
 * step returns a ConfigSearchResult that keeps an abort apart from a plain miss.
 */
package com.zallatia.device.audiojack.tasks;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

import com.zallatia.device.Common;
import com.zallatia.device.IDT_Device;
import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.ReaderCommunication;
import com.zallatia.device.audiojack.UMLog;
import com.zallatia.device.audiojack.io.IOManager.RPDResult;
import com.zallatia.device.audiojack.io.ToneType;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Holds the task inputs and the config snapshot; the search methods share _ioManager's current
 * config, which each probe overwrites before it sends.
 */
public class AutoConfigTask extends Task
{
    /**
     * Candidate profiles tried first; taskMain's variant loops modify these list elements in
     * place.
     */
    private final List<StructConfigParameters> candidates;
    /**
     * When false, probing plays a 2400 Hz tone instead of sending commands, and only 9600 baud is
     * used.
     */
    private final boolean                      commandMode;
    /**
     * Snapshot of the I/O config from taskSetup; taskCleanup restores it, and its support statuses
     * are copied onto a found profile.
     */
    private StructConfigParameters             savedConfig;
    /**
     * Supplies the reader type, which picks command formats, timeouts and reply checks.
     */
    private IDT_Device.TaskExport              taskExport;
    /**
     * Input sampling rates, highest first, filled once by the static block and shared by the
     * fallback template and findInputParams.
     */
    private static int[]                       inputSampleRates;
    /**
     * Exact reply that long-command readers other than UNIMAG must return in each stability trial.
     */
    private final byte[]                       expectedReply       = Common.base16Decode("023100064142434445464748494a4b4c4d4e4f505152535455565758595a6162636465666768696a6b6c6d6e6f707172737475760a2203");
    /**
     * Exact reply that a UNIMAG reader must return in each stability trial.
     */
    private final byte[]                       expectedReplyUniMag = Common.base16Decode("06024142434445464748494a4b4c4d4e4f505152535455565758595a6162636465666768696a6b6c6d6e6f70717273747576030d");

    static
    {
        // Samsung devices get a shorter list of three rates; others also try 32000 and 24000.
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung"))
        {
            inputSampleRates = new int[] {
                48000, 44100, 22050
            };
        }
        else
        {
            inputSampleRates = new int[] {
                48000, 44100, 32000, 24000, 22050
            };
        }
    }

    /**
     * Outcome of one search step: aborted true means the whole task stops; otherwise a null config
     * is a miss and a non-null one is the passing profile.
     */
    private static final class ConfigSearchResult
    {
        public boolean              aborted;
        public StructConfigParameters config;
    }

    public AutoConfigTask(final TaskManager manager, final ReaderCommunication readerCommunication, final boolean commandMode, final List<StructConfigParameters> candidateConfigs, IDT_Device.TaskExport TaskExport)
    {
        super(manager, readerCommunication);

        taskExport = TaskExport;
        this.commandMode = commandMode;
        this.candidates = candidateConfigs;
    }

    @Override
    protected boolean taskSetup()
    {
        // Paired with tone_restore in taskCleanup, since probing plays its own tones.
        this.tone_saveAndStop();

        if(_ioManager != null)
        {
            // Snapshot restored in taskCleanup, because every probe replaces the I/O config.
            savedConfig = _ioManager.getConfigCopy();
        }
        return true;
    }

    @Override
    protected void taskCleanup()
    {
        if(_ioManager != null)
        {
            _ioManager.notifyTaskFinished();
            // Restores the snapshot, undoing whichever probe config was set last.
            _ioManager.setConfig(savedConfig);
        }
        this.tone_restore();
    }

    @Override
    public TaskManager.TaskType getType()
    {
        return TaskManager.TaskType.AutoConfig;
    }

    @Override
    protected Runnable taskMain()
    {
        // Progress starts at 0 here. It rises to 70 across the candidate phase, runs from 70 to 90
        // in findOutputParams and from 90 to 100 in findInputParams.
        this.reportProgress(0);
        _ioManager.stopRecordThread();

        StructConfigParameters goodConfig = null;

        // Null candidates go straight to the fallback search.
        if(candidates != null)
        {
            int progress = 0;
            for(int ci = 0; ci < candidates.size(); ci++)
            {
                StructConfigParameters config = candidates.get(ci);
                // Non-command mode probes only at 9600 baud (see testStability), so other
                // candidates are skipped.
                if((!commandMode) && (config.getBaudRate() != 9600))
                {
                    continue;
                }
                if(!Common.checkInputFrequencySupported(config.getFrequenceInput()))
                {
                    continue;
                }
                // On API level 8 the headset plug is forced on for every probed candidate.
                if(Build.VERSION.SDK_INT == 8)
                {
                    config.setForceHeadsetPlug((short) 1);
                }
                // Four variants per candidate: voice recognition 1 then 0, each with output
                // direction 1 then 0. The first passing variant ends all three loops.
                for(int UseVoiceRecognitionCounter = 1; UseVoiceRecognitionCounter >= 0; UseVoiceRecognitionCounter--)
                {
                    config.setUseVoiceRecognition((short) UseVoiceRecognitionCounter);
                    for(int OutputDirCounter = 1; OutputDirCounter >= 0; OutputDirCounter--)
                    {
                        UMLog.i(TAG, "template: " + config.getModelNumber() + " (vr:" + UseVoiceRecognitionCounter + ", dir:" + OutputDirCounter + ")");
                        config.setDirectionOutputWave((short) OutputDirCounter);
                        progress++;

                        // Integer division; with 3 candidates the first step gives 70/3=23, /2=11,
                        // /2=5, and the twelfth gives 840/3/2/2=70. Skipped candidates leave the
                        // final value below 70.
                        int progressValue = (progress * 70) / candidates.size() / 2 / 2;
                        // Small ratios round down to 0, so the value is clamped to 1 and this
                        // phase never reports 0.
                        if(progressValue == 0)
                            progressValue = 1;
                        this.reportProgress(progressValue);

                        // Tests at the candidate's own baud rate; testStability works on a clone,
                        // so a pass returns that clone.
                        ConfigSearchResult result = testStability(config, config.getBaudRate());
                        if(result.aborted)
                        {
                            // Abort: no completion Runnable is returned, so this code sends
                            // neither autoConfigCompleted nor timeout.
                            return null;
                        }
                        if(result.config != null)
                        {
                            goodConfig = result.config;
                            break;
                        }
                    }
                    if(goodConfig != null)
                    {
                        break;
                    }
                }
                if(goodConfig != null)
                {
                    break;
                }
            }
        }

        // The fallback sweep runs only when no candidate passed and Common.fastSearch is off.
        if((goodConfig == null) && (!Common.fastSearch))
        {
            boolean freqSet = false;
            StructConfigParameters configTemplate = new StructConfigParameters();
            if(Build.VERSION.SDK_INT == 8)
            {
                configTemplate.setForceHeadsetPlug((short) 1);
            }
            // Takes the first supported rate, highest first; findInputParams later sweeps all of
            // them.
            for(int fs : inputSampleRates)
            {
                if(Common.checkInputFrequencySupported(fs))
                {
                    configTemplate.setFrequenceInput(fs);
                    freqSet = true;
                    break;
                }
            }
            if(!freqSet)
            {
                UMLog.e(TAG, "aborted. Device does not support any input sampling rate");
                return null;
            }

            ConfigSearchResult result;

            // Output side first, then input; the output result's template feeds the input sweep.
            result = findOutputParams(configTemplate);
            if(result.aborted)
            {
                return null;
            }
            if(result.config != null)
            {
                UMLog.i(TAG, "output parameters found");
                result = findInputParams(result.config);
                if(result.aborted)
                {
                    return null;
                }
                if(result.config != null)
                {
                    goodConfig = result.config;
                }
            }
        }

        if(goodConfig != null)
        {
            UMLog.i(TAG, "profile found");
            if(savedConfig != null)
            {
                // Carries the support statuses from the snapshot onto the found profile.
                goodConfig.setSupportStatuses(savedConfig.getSupportStatuses());
            }
        }

        // Captured in a final local so the anonymous Runnable can read it.
        final StructConfigParameters finalConfig = goodConfig;
        // The returned Runnable carries the completion step; the abort paths above return null
        // instead.
        return new Runnable()
        {
            @Override
            public void run()
            {
                // save config to file
                if(finalConfig != null)
                {
                    try
                    {
                        // Writes the profile's XML to an AutoConfig log in the external or sandbox
                        // directory. A failure here is only logged, and completion is still
                        // reported.
                        File directory = Common.getDir_externalOrSandbox(IDT_Device.context);
                        UMLog.open(directory, "AutoConfig");
                        UMLog.i("AutoConfig", finalConfig.toXMLString());
                        UMLog.close();
                    }
                    catch(Exception e1)
                    {
                        UMLog.e(TAG, "***=== saveConfigToFile:" + e1.toString());
                    }
                    _umrMsg.autoConfigCompleted(finalConfig);
                }
                else
                {
                    // No profile found: recording stops and timeout(25) goes to the listener.
                    _ioManager.stopRecordThread();
                    _umrMsg.timeout(25);
                }
            }
        };
    }

    private void reportProgress(final int progress)
    {
        // Posted rather than called directly, so autoConfigProgress runs where post delivers it,
        // outside the probe loop.
        this.post(new Runnable()
        {
            @Override
            public void run()
            {
                _umrMsg.autoConfigProgress(progress);
            }
        });
    }

    /**
     * Sweeps output direction 1 then 0 across the output rates with one probe per setting, and
     * stops at the first setting that detects a packet. The passing result is template itself,
     * mutated, not a copy.
     */
    private ConfigSearchResult findOutputParams(StructConfigParameters template)
    {
        ConfigSearchResult result = new ConfigSearchResult();
        // Starts as aborted, so every early return reports an abort; only the two normal exits
        // clear it.
        result.aborted = true;
        result.config = null;

        short[] DirectionOutputWaveArray;
        DirectionOutputWaveArray = new short[] {
            1, 0
        }; // Default is DirectionOutputWave="1"

        // Limit the output sampling rate to 24000 or 48000.
        int[] frequenceOutputArray;
        // Samsung probes only 48000; others try 24000 first.
        if(Build.MANUFACTURER.equalsIgnoreCase("samsung"))
        {
            frequenceOutputArray = new int[] {
                48000
            };
        }
        else
        {
            frequenceOutputArray = new int[] {
                24000, 48000
            };
        }

        boolean packetDetected = false;
        int counter = 0;
        int progress = 0;
        for(int dwIdx = 0; (!packetDetected) && dwIdx < DirectionOutputWaveArray.length; dwIdx++)
        {
            template.setDirectionOutputWave(DirectionOutputWaveArray[dwIdx]);
            for(int foIdx = 0; foIdx < frequenceOutputArray.length; foIdx++)
            {
                // AudioTrack.getMinBufferSize returns a negative error code for parameters the
                // device can't play, so it serves as a support check for 8-bit stereo at this
                // rate.
                int supportedOutputRate = AudioTrack.getMinBufferSize(frequenceOutputArray[foIdx], AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
                if(supportedOutputRate < 0)
                {
                    UMLog.i(TAG, "skipped unsupported output sampling rate: " + frequenceOutputArray[foIdx]);
                    continue;
                }
                template.setFrequenceOutput(frequenceOutputArray[foIdx]);
                // Relabelled after each change so the log line names the exact settings probed.
                updateModelNumber(template);
                UMLog.i(TAG, template.getModelNumber());
                _ioManager.setConfig(template);

                RPDResult rpdResult;

                counter++;
                // Skipped rates don't count. With two rates, counter 1 gives 70+20/4=75 and
                // counter 4 gives 90; Samsung's single rate reaches 70+40/2=90 at counter 2.
                progress = 70 + ((counter * 20) / (2 * frequenceOutputArray.length));
                reportProgress(progress);

                if(commandMode)
                {
                    // Command mode sends a set-baud-and-level command built from template and
                    // waits 2.0 s.
                    rpdResult = _readerCommunication.sendCommand(Common.makeSetBaudAndLevelCommand(template, template.getBaudRate()), 2.0, this, this);
                }
                else
                {
                    // Non-command mode plays a 2400 Hz tone while listening 2.5 s with no command,
                    // then silences it.
                    _tonePlayer.setPlayingTone(ToneType.T_2400Hz);
                    rpdResult = _readerCommunication.sendCommand(null, 2.5, this, this);
                    _tonePlayer.setPlayingTone(null);
                }
                byte[] response;
                // The response is only logged; the decision below uses packetDetected, not these
                // bytes.
                if(rpdResult.isParsed())
                {
                    response = rpdResult.data.get(0);
                }
                else
                {
                    response = new byte[] {
                        0
                    };
                }
                UMLog.i(TAG, "findParam_output:" + Common.getHexStringFromBytes(response));

                // A canceled or failed send counts as an abort.
                if(rpdResult.isCanceledOrFailed())
                {
                    return result;
                }

                // A detected packet is enough here; parsing isn't required.
                if(rpdResult.packetDetected)
                {
                    packetDetected = true;
                    // The break leaves the rate loop, and the direction loop's packetDetected
                    // condition then ends that loop too.
                    break;
                }

                // Pause between probes; a true return from safeWait is treated as an abort.
                boolean waitResult = this.safeWait(1.6);
                if(waitResult)
                {
                    return result;
                }
            }
        }

        // Normal miss: not aborted, config null.
        if(!packetDetected)
        {
            result.aborted = false;
            return result;
        }
        result.aborted = false;
        result.config = template;
        return result;
    }

    private ConfigSearchResult findInputParams(StructConfigParameters foundConfig)
    {
        // Works on a clone, then fixes the baud and sweeps shuttle channel, voice recognition and
        // input rate. Each probe that parses is confirmed with closedLoopTest, and the first
        // confirmed profile is returned.
        StructConfigParameters config = foundConfig.clone();

        ConfigSearchResult result = new ConfigSearchResult();
        result.aborted = true;
        result.config = null;

        UMLog.i(TAG, "set channel");
        // Command mode starts at 2400 baud, non-command mode at 9600.
        config.setBaudRate((this.commandMode ? 2400 : 9600));
        _ioManager.setConfig(config);
        RPDResult rpdResult;
        // Command mode sends the reader-specific set-baud command once before the sweep; a cancel
        // or failure aborts.
        if(commandMode)
        {
            if(taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIMAG)
            {
                rpdResult = _readerCommunication.sendCommand(Common.makeSetBaudCommand(config), 1.5, this, this);
            }
            else if(taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIJACK)
            {
                rpdResult = _readerCommunication.sendCommand(Common.makeSetBaudCommandForUniJack(config), 1.5, this, this);
            }
            else
            {
                final double WAIT_PERIOD = 2.5;
                rpdResult = _readerCommunication.sendCommand(Common.makeSetBaudAndLevelCommand(config, config.getBaudRate()), WAIT_PERIOD, this, this);
            }
            if(rpdResult.isCanceledOrFailed())
            {
                return result;
            }
        }

        // Shuttle channel 0x30 is tried first, then 0x00; updateModelNumber marks any value other
        // than 48.
        byte[] ShuttleChannelArray = new byte[] {
            0x30, 0x00
        }; // Default is ShuttleChannel=48 (0x30)

        short[] UseVoiceRecognitionArray;

        // Voice recognition is tried only from API level 7; below that only 0 is used.
        if(Build.VERSION.SDK_INT >= 7)
        {
            UseVoiceRecognitionArray = new short[] {
                1, 0
            };
        }
        else
        {
            UseVoiceRecognitionArray = new short[] {
                0
            }; 	// Default is UseVoiceRecognition=0
            // Voice recognition unavailable on platform < 2.1
        }

        final int[] frequenceInputArray = AutoConfigTask.inputSampleRates;

        boolean packetDetected = false;
        int iterationCount = 0;
        int progress = 0;
        // The packetDetected guard on each loop lets one inner break end the whole sweep.
        for(int slIdx = 0; (!packetDetected) && slIdx < ShuttleChannelArray.length; slIdx++)
        {
            config.setShuttleChannel(ShuttleChannelArray[slIdx]);
            UMLog.i(TAG, "LEVEL: " + ShuttleChannelArray[slIdx]);

            for(int vrIdx = 0; (!packetDetected) && vrIdx < UseVoiceRecognitionArray.length; vrIdx++)
            {
                config.setUseVoiceRecognition(UseVoiceRecognitionArray[vrIdx]);

                for(int fiIdx = 0; (!packetDetected) && fiIdx < frequenceInputArray.length; fiIdx++)
                {
                    if(!Common.checkInputFrequencySupported(frequenceInputArray[fiIdx]))
                    {
                        UMLog.i(TAG, "skipped unsupported input sampling rate: " + frequenceInputArray[fiIdx]);
                        continue;
                    }
                    config.setFrequenceInput(frequenceInputArray[fiIdx]);
                    updateModelNumber(config);
                    UMLog.i(TAG, config.getModelNumber());
                    _ioManager.setConfig(config);

                    RPDResult outputRpdResult;
                    iterationCount++;
                    // With two voice options and five rates the divisor is 20: iteration 1 gives
                    // 90+10/20=90 and iteration 20 gives 100. Skipped rates don't increment the
                    // count.
                    progress = 90 + ((iterationCount * 10) / (2 * UseVoiceRecognitionArray.length * frequenceInputArray.length));
                    reportProgress(progress);

                    // The same reader-specific command as before the sweep is resent with each new
                    // input setting.
                    if(commandMode)
                    {
                        if(taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIMAG)
                        {
                            outputRpdResult = _readerCommunication.sendCommand(Common.makeSetBaudCommand(config), 1.5, this, this);
                        }
                        else if(taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIJACK)
                        {
                            outputRpdResult = _readerCommunication.sendCommand(Common.makeSetBaudCommandForUniJack(config), 1.5, this, this);
                        }
                        else
                        {
                            final double WAIT_PERIOD = 2.5;
                            outputRpdResult = _readerCommunication.sendCommand(Common.makeSetBaudAndLevelCommand(config, config.getBaudRate()), WAIT_PERIOD, this, this);
                        }
                    }
                    else
                    {
                        _tonePlayer.setPlayingTone(ToneType.T_2400Hz);
                        outputRpdResult = _readerCommunication.sendCommand(null, 2.5, this, this);
                        _tonePlayer.setPlayingTone(null);
                    }
                    byte[] response;
                    if(outputRpdResult.isParsed())
                    {
                        response = outputRpdResult.data.get(0);
                    }
                    else
                    {
                        response = new byte[] {
                            0
                        };
                    }
                    UMLog.i(TAG, "findParam_output:" + Common.getHexStringFromBytes(response));

                    final double WAIT_PERIOD = 1.6;

                    if(outputRpdResult.isCanceledOrFailed())
                    {
                        return result;
                    }

                    // A parsed reply alone isn't accepted. closedLoopTest must also pass, and its
                    // clone, carrying the chosen baud, replaces config.
                    if(outputRpdResult.isParsed())
                    {
                        ConfigSearchResult closedLoopTestOutputResult = closedLoopTest(config);
                        if(closedLoopTestOutputResult.aborted)
                        {
                            return result;
                        }
                        if(closedLoopTestOutputResult.config != null)
                        {
                            // loopback test passed
                            config = closedLoopTestOutputResult.config;
                            updateModelNumber(config);
                            UMLog.i(TAG, "found stable profile: " + config.getModelNumber());
                            packetDetected = true;
                            break;
                        }
                    }

                    // Runs only after a miss; a true return aborts.
                    boolean waitResult = this.safeWait(WAIT_PERIOD);
                    if(waitResult)
                    {
                        return result;
                    }
                }
            }
        }

        if(!packetDetected)
        {
            result.aborted = false;
            return result;
        }
        result.aborted = false;
        result.config = config;
        return result;
    }

    // Runs the stability test on a copy of the configuration at the baud rates to use.
    private ConfigSearchResult closedLoopTest(StructConfigParameters sourceConfig)
    {
        StructConfigParameters config = sourceConfig.clone();

        ConfigSearchResult result = new ConfigSearchResult();
        result.aborted = true;
        result.config = null;

        // Command mode tries 4800 first. If it passes, 9600 is tried and kept only if it also
        // passes, otherwise 4800 is set. If 4800 fails, the 2400 result is returned as it is.
        // Non-command mode tests 9600 only.
        if(commandMode)
        {
            ConfigSearchResult result4800 = testStability(config, 4800);
            if(result4800.aborted)
            {
                return result;
            }
            if(result4800.config != null)
            {
                ConfigSearchResult result9600 = testStability(config, 9600);
                if(result9600.aborted)
                {
                    return result;
                }
                // The 9600 result's own clone is discarded, and the baud is set on this method's
                // copy, which testStability left untouched.
                config.setBaudRate(result9600.config != null ? 9600 : 4800);
                result.config = config;
                result.aborted = false;
                return result;
            }
            // Aborts, misses and passes at 2400 all pass straight through.
            return testStability(config, 2400);
        }
        return testStability(config, 9600);
    }

    /**
     * True only in command mode for UNIMAG, UNIPAY and UNIJACK readers; every other case, listed
     * or not, gives false. A true result makes testStability require an exact reply match.
     */
    private Boolean isLongCmdSupported()
    {
        UMLog.i(TAG, "helper_isLongCmdSupported 1");

        // return Boolean class
        boolean isSupported = false;
        if(!commandMode)
        {
            isSupported = false;
        }
        else
        {
            DEVICE_TYPE data = taskExport.getReaderType();
            if((data == DEVICE_TYPE.DEVICE_UNIMAG) || (data == DEVICE_TYPE.DEVICE_UNIPAY) || (data == DEVICE_TYPE.DEVICE_UNIJACK))
            {
                isSupported = true;
            }
            else if((data == DEVICE_TYPE.DEVICE_UNIMAG_PRO) || (data == DEVICE_TYPE.DEVICE_VP3300_AJ) || (data == DEVICE_TYPE.DEVICE_UNIPAY_I_V))
            {
                isSupported = false;
            }
        }
        return isSupported;
    }

    // Test stability of specified configuration. Returns ConfigSearchResult:
    // if result.config is non-null -- configuration was found
    // if result.aborted is true -- aborted.
    private ConfigSearchResult testStability(StructConfigParameters sourceConfig, int baudrate)
    {
        // A clone keeps baud and power-up changes off the caller's config; on a pass this clone is
        // the result.
        StructConfigParameters config = sourceConfig.clone();

        ConfigSearchResult result = new ConfigSearchResult();
        result.aborted = true;
        result.config = null;

        // Installed first with its incoming baud, then reinstalled below once the test baud is
        // set.
        _ioManager.setConfig(config);

        Boolean isLongCmdSupported = isLongCmdSupported();

        if(commandMode)
        {
            UMLog.i(TAG, "Stability test: for baud: " + baudrate);
            // Command mode switches the reader to the test baud with a reader-specific command.
            // VP3300_AJ and UNIPAY_I_V wait 1.5 s for the generic command, other readers 2.5 s.
            config.setBaudRate(baudrate);
            _ioManager.setConfig(config);
            RPDResult rpdResult;

            if(taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIMAG)
            {
                rpdResult = _readerCommunication.sendCommand(Common.makeSetBaudCommand(config), 1.5, this, this);
            }
            else if(taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIJACK)
            {
                rpdResult = _readerCommunication.sendCommand(Common.makeSetBaudCommandForUniJack(config), 1.5, this, this);
            }
            else if((taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ) || (taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V))
            {
                final double WAIT_PERIOD = 1.5;
                rpdResult = _readerCommunication.sendCommand(Common.makeSetBaudAndLevelCommand(config, config.getBaudRate()), WAIT_PERIOD, this, this);
            }
            else
            {
                final double WAIT_PERIOD = 2.5;
                rpdResult = _readerCommunication.sendCommand(Common.makeSetBaudAndLevelCommand(config, config.getBaudRate()), WAIT_PERIOD, this, this);
            }
            if(rpdResult.isCanceledOrFailed())
            {
                return result;
            }
        }
        else
        {
            // Non-command mode can test only 9600; it waits 2.0 s instead of sending a command.
            config.setBaudRate(9600);
            _ioManager.setConfig(config);
            final double WAIT_PERIOD = 2.0;
            boolean waitResult = this.safeWait(WAIT_PERIOD);
            if(waitResult)
            {
                return result;
            }
        }

        byte[] successEnquireStatusCommand = Common.base16Decode("0252200373"); // For UniMag
        byte[] successEnquireStatusCommandForMAC;

        // Three consecutive good replies are needed; one bad reply ends the test as a plain miss.
        final int NUMBER_TRIES = 3;
        for(int currentTrial = 1; currentTrial <= NUMBER_TRIES; currentTrial++)
        {
            UMLog.i(TAG, "Stability test: trial " + currentTrial);

            RPDResult rpdResult;

            short PowerupLastBeforeCMD;
            // Power-up time comes from the inherited _config when present, else 200. It is also
            // passed to makeCommand for the generic status command.
            if(_config != null)
            {
                PowerupLastBeforeCMD = _config.getPowerupLastBeforeCMD();
            }
            else
            {
                PowerupLastBeforeCMD = 200;
            }
            config.setPowerupLastBeforeCMD(PowerupLastBeforeCMD);
            _ioManager.setConfig(config);

            // Probe command per reader: the fixed status command for UNIMAG, a packaged version
            // request for VP3300_AJ and UNIPAY_I_V, and a makeCommand build for the rest.
            if(taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIMAG)
            {
                rpdResult = _readerCommunication.sendCommand(successEnquireStatusCommand, 2.5, this, this);
            }
            else if((taskExport.getReaderType() == DEVICE_TYPE.DEVICE_VP3300_AJ) || (taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIPAY_I_V))
            {
                String getVersionCMDForVendi = "5669564F74656368320018010000B3CD";
                String cmdForVendi = Common.packageCommandForVendi(getVersionCMDForVendi);
                byte[] getVersionCMDForVendiToBuffer = Common.getBytesFromHexString(cmdForVendi);
                final double WAIT_PERIOD = 2.0;
                rpdResult = _readerCommunication.sendCommand(getVersionCMDForVendiToBuffer, WAIT_PERIOD, this, this);
            }
            else
            {
                successEnquireStatusCommandForMAC = Common.makeCommand("7D4600", PowerupLastBeforeCMD);
                final double WAIT_PERIOD = 2.0;
                rpdResult = _readerCommunication.sendCommand(successEnquireStatusCommandForMAC, WAIT_PERIOD, this, this);
            }
            if(rpdResult.isCanceledOrFailed())
            {
                return result;
            }

            boolean testPassedThisTime;
            // Long-command readers must return the exact expected bytes; others pass on any parsed
            // reply.
            if(commandMode && isLongCmdSupported)
            {
                if(taskExport.getReaderType() == DEVICE_TYPE.DEVICE_UNIMAG)
                {
                    testPassedThisTime = rpdResult.isParsed() && rpdResult.matches(expectedReplyUniMag);
                }
                else
                {
                    testPassedThisTime = rpdResult.isParsed() && rpdResult.matches(expectedReply);
                }
            }
            else
            {
                testPassedThisTime = rpdResult.isParsed();
            }

            if(!testPassedThisTime)
            {
                UMLog.i(TAG, "Stability test: failed");
                result.config = null;
                result.aborted = false;
                return result;
            }

            // One second between trials; a true return from safeWait aborts.
            final double INTER_TRY_DELAY = 1.0;
            boolean waitResult = this.safeWait(INTER_TRY_DELAY);
            if(waitResult)
            {
                return result;
            }
        }

        UMLog.i(TAG, "Stability test: passed");
        result.config = config;
        result.aborted = false;
        return result;
    }

    /**
     * Builds a readable label from the settings, for example
     * <outDir=1,psamp=24000,baud=9600,rsamp=48000,vr=1>. The suffix ",shuttleChannel" is added
     * only when the channel isn't 48.
     */
    private static void updateModelNumber(StructConfigParameters template)
    {
        // update model number:
        template.setModelNumber(
            new StringBuilder()
                .append("<outDir=").append(template.getDirectionOutputWave())
                .append(",psamp=").append(template.getFrequenceOutput())
                .append(",baud=").append(template.getBaudRate())
                .append(",rsamp=").append(template.getFrequenceInput())
                .append(",vr=").append(template.getUseVoiceRecognition())
                .append((template.getShuttleChannel() != 48) ? ",shuttleChannel" : "")
                .append(">")
                .toString());
    }

}
