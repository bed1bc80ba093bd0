/*
 * Callbacks of a firmware update; the audio-jack tasks call them on the main thread and skip them
 * once cancelled.
 */
package com.zallatia.device.audiojack.tools;

/**
 * What a firmware update reports to the application. Results: 301 finished, 302 the reader could
 * not be put into its loader, 303 a block was refused or not answered, 304 the checksum block was
 * refused, 310 the reader entered its loader (send the image next).
 */
public interface FirmwareUpdateToolMsg {
    // percent done, 0 to 100
    void onReceiveMsgUpdateFirmwareProgress(int progressValue);

    /**
     * The audio-jack tasks call this at most once per run, and not at all when cancelled.
     */
    void onReceiveMsgUpdateFirmwareResult(int result);

    // the reader's challenge for an encrypted update (result 0) or the failure code with null
    void onReceiveMsgChallengeResult(int result, byte[] challenge);
}
