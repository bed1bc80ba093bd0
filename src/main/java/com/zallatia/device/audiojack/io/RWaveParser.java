/*
 * Decodes biphase packets one sample at a time. process thresholds each sample into a high, low or
 * unchanged level and measures the samples between level changes. edge turns each interval into
 * half or whole cells, and bit turns those into bits: it finds the preamble and start bit, gathers
 * bytes, and passes a finished packet to endPacket for the check. Broken timing goes through lost,
 * which drops the packet and restarts the preamble search. Decoder fields persist between process
 * calls until prepare, reset or construction clears them.
 */
package com.zallatia.device.audiojack.io;

import com.zallatia.device.audiojack.UMLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Finds the reader's packets in recorded samples.
 *
 * The wave format (the same in both directions; AudioOutputController.makeWave writes it):
 * <ul>
 * <li>Bits are sent at the configured baud rate in two-frequency (biphase) code: the level flips at the
 * start of every bit cell, and a 1 bit flips again in the middle of its cell. Only the flips count,
 * so the polarity of the wave does not matter. One cell lasts sampleRate / baudRate samples.</li>
 * <li>A packet is: a preamble of at least {@link #PREAMBLE_BITS} zero bits; then each byte as a 1
 * (start bit) followed by its 8 bits, least significant first; the last byte is a check byte, the XOR
 * of all the bytes before it; then a 0 where a start bit would stand, which ends the packet; then
 * {@link #POSTAMBLE_BITS} zero bits, one last flip half a cell before the end, and silence.</li>
 * <li>Phone to reader: 8-bit PCM stereo at the output sampling rate, both channels alike, the level
 * inverted when the output direction is 0, with a lead of zero bits lasting the power-up time.
 * Reader to phone: 16-bit PCM mono at the input sampling rate.</li>
 * </ul>
 * The decoder needs {@link #SYNC_ZEROS} zero bits and then a start bit to lock on (the packet is then
 * "detected"). A packet whose check byte is wrong, whose flips stop (no flip for 1.6 cells) or whose
 * timing breaks before its end is dropped, and the search for a preamble starts again. The decoder's
 * state carries from one block of samples to the next.
 */
public class RWaveParser {
    private final static String TAG = "SDK::RWaveParser";

    /** zero bits sent before a packet (more are sent for a longer power-up lead) */
    public static final int PREAMBLE_BITS = 24;
    /** zero bits the decoder needs before a start bit */
    public static final int SYNC_ZEROS = 8;
    /** zero bits sent after the end bit */
    public static final int POSTAMBLE_BITS = 4;
    // longest packet taken, in bytes
    private static final int MAX_PACKET = 4096;
    // samples quieter than this are silence (16-bit scale)
    private static final int MIN_LEVEL = 1000;
    // longest wave log kept, in seconds
    private static final int MAX_LOG_SECONDS = 30;

    public interface Client {
        /** called with each packet found (its bytes without the check byte) */
        boolean processParsedData(byte[] data);

        /** called once after a reset when the input first gets louder than silence */
        void soundDetected();
    }

    private final Client client;

    private int inputFrequency = 48000;
    private int baudRate = 9600;
    /**
     * Samples per bit cell, e.g. 48000 / 9600 = 5. Every timing test in process and edge scales
     * from it, so both rate setters recompute it.
     */
    private double cell;
    private boolean removeDcOffset = false;
    private boolean lowLevel = false;

    // decoder state
    private int level;
    /**
     * Samples since level last changed. level is the last thresholded sign: 1, -1, or 0 before the
     * first crossing.
     */
    private int sinceEdge;
    /**
     * envelope follows the peak absolute sample and dcOffset the running mean; both start from 0
     * after a decoder reset.
     */
    private int envelope;
    private int dcOffset;
    /**
     * Set after one half-cell interval; a second half-cell completes a 1 bit and clears it.
     */
    private boolean halfPending;
    private int zeros;
    private boolean inPacket;
    /**
     * Position of the next data bit in curByte (0 to 7), or -1 between bytes, where a 1 is the
     * next start bit and a 0 ends the packet.
     */
    private int bitIndex;
    private int curByte;
    private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
    private boolean soundReported;
    /**
     * Volatile because isPacketDetected reads it without the lock. bit sets it; only
     * resetDetection clears it, not the decoder resets.
     */
    private volatile boolean packetDetected = false;

    // wave log
    private boolean saveLog = false;
    private boolean verbose = false;
    private String logFileName = null;
    /**
     * Grows by doubling as samples are kept. logLen is the part in use, so reset empties the log
     * by zeroing logLen without freeing the array.
     */
    private short[] log = new short[0];
    private int logLen = 0;

    public RWaveParser(Client client) {
        this.client = client;
        updateCell();
        resetDecoder();
    }

    public synchronized void setInputFrequency(int frequency) {
        if (frequency > 0) {
            inputFrequency = frequency;
            updateCell();
        }
    }

    public synchronized void setBaudRate(int baudRate) {
        if (baudRate > 0) {
            this.baudRate = baudRate;
            updateCell();
        }
    }

    /**
     * Work-arounds for phones whose input needs them: removeDcOffset takes a slowly moving offset
     * out of the samples, lowLevel halves the level that counts as sound.
     */
    public synchronized void setModelWorkaround(boolean removeDcOffset, boolean lowLevel) {
        this.removeDcOffset = removeDcOffset;
        this.lowLevel = lowLevel;
    }

    /** saveLog keeps the samples for writeLog; verbose logs each packet found or dropped. */
    public synchronized void setLogging(boolean saveLog, boolean verbose) {
        this.saveLog = saveLog;
        this.verbose = verbose;
        if (!saveLog) {
            log = new short[0];
            logLen = 0;
        }
    }

    /** The wave log goes to this name plus ".wav". */
    public synchronized void setLogFileName(String name) {
        logFileName = name;
    }

    /** Writes the samples kept since the last reset as a WAV file; nothing without samples or a name. */
    public synchronized void writeLog() {
        if (logFileName == null || logLen == 0) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(logFileName + ".wav");
            out.write(wavHeader(logLen * 2));
            byte[] data = new byte[logLen * 2];
            for (int i = 0; i < logLen; i++) {
                // Samples are written little-endian, low byte first, matching the 16-bit PCM the
                // header declares.
                data[2 * i] = (byte) log[i];
                data[2 * i + 1] = (byte) (log[i] >> 8);
            }
            out.write(data);
        } catch (IOException e) {
            UMLog.w(TAG, "write wave log failed: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Called when recording starts: clears the decoder, keeps the log. */
    public synchronized void prepare() {
        // The rates may have changed since the last run, so cell is recomputed before the decoder
        // restarts.
        updateCell();
        resetDecoder();
    }

    /** Clears the decoder and the wave log. */
    public synchronized void reset() {
        resetDecoder();
        logLen = 0;
    }

    public synchronized void resetDetection() {
        packetDetected = false;
    }

    /** True once a packet's start has been found since resetDetection. */
    public boolean isPacketDetected() {
        return packetDetected;
    }

    public synchronized void process(short[] samples, int len) {
        len = Math.min(len, samples.length);
        if (saveLog) {
            keepLog(samples, len);
        }
        // A level held this long means the flips stopped: at cell 5 this is (int) 8.0 + 1 = 9
        // samples. Longer intervals never reach edge, and the count reaching exactly this value
        // drops the packet once.
        int gapLimit = (int) (cell * 1.6) + 1;
        int minLevel = lowLevel ? MIN_LEVEL / 2 : MIN_LEVEL;
        for (int i = 0; i < len; i++) {
            int s = samples[i];
            if (removeDcOffset) {
                // A one-pole average: the offset moves 1/256 of the way toward each sample, so it
                // tracks a slowly moving offset.
                dcOffset += (s - dcOffset) >> 8;
                s -= dcOffset;
            }
            int a = Math.abs(s);
            // Jumps up to any louder sample and otherwise decays by 1/1024 per sample, so the
            // threshold follows the recent peak. An envelope of 24000 gives a threshold of 6000.
            envelope = (a > envelope) ? a : envelope - (envelope >> 10);
            int threshold = Math.max(minLevel, envelope / 4);
            if (!soundReported && a >= minLevel) {
                soundReported = true;
                client.soundDetected();
            }
            sinceEdge++;
            // Samples between -threshold and threshold keep the previous level, so noise near zero
            // does not make extra edges.
            int newLevel = (s > threshold) ? 1 : ((s < -threshold) ? -1 : level);
            if (newLevel != level) {
                // The first crossing after a reset (level 0) has no earlier edge to measure from,
                // and an interval longer than gapLimit was already handled as lost.
                if (level != 0 && sinceEdge <= gapLimit) {
                    edge(sinceEdge);
                }
                level = newLevel;
                sinceEdge = 0;
            } else if (sinceEdge == gapLimit) {
                lost("signal stopped");
            }
        }
    }

    /**
     * Classifies an interval at cell 5: under 1.25 samples (so 1) drops the packet, 2 or 3 samples
     * is half a cell, and 4 up to gapLimit is a whole cell. Two halves in a row make a 1. A whole
     * cell after a lone half does not occur in biphase code, so it drops the packet.
     */
    private void edge(int interval) {
        if (interval < cell / 4) {
            lost("timing");
        } else if (interval < cell * 0.75) {
            if (halfPending) {
                halfPending = false;
                bit(1);
            } else {
                halfPending = true;
            }
        } else if (halfPending) {
            lost("timing");
        } else {
            bit(0);
        }
    }

    private void bit(int b) {
        // Outside a packet only the length of the 0 run matters; a 1 after fewer than SYNC_ZEROS
        // zeros restarts the count.
        if (!inPacket) {
            if (b == 0) {
                zeros++;
            } else if (zeros >= SYNC_ZEROS) {
                // this 1 is the first byte's start bit
                inPacket = true;
                packetDetected = true;
                packet.reset();
                bitIndex = 0;
                curByte = 0;
                zeros = 0;
            } else {
                zeros = 0;
            }
        } else if (bitIndex < 0) {
            if (b == 1) {
                bitIndex = 0;
                curByte = 0;
            } else {
                endPacket();
            }
        } else {
            curByte |= b << bitIndex;
            if (++bitIndex == 8) {
                packet.write(curByte);
                bitIndex = -1;
                // The check byte counts too, so at most 4096 bytes including the check are kept.
                if (packet.size() > MAX_PACKET) {
                    lost("too long");
                }
            }
        }
    }

    private void endPacket() {
        inPacket = false;
        // The end bit was a 0, so it already counts as the first zero toward the next preamble.
        zeros = 1;
        byte[] bytes = packet.toByteArray();
        packet.reset();
        int check = 0;
        for (byte b : bytes) {
            check ^= b;
        }
        // The XOR over all bytes, check byte included, is 0 exactly when the check matches. At
        // least one data byte plus the check is required.
        if (bytes.length < 2 || check != 0) {
            if (verbose) {
                UMLog.i(TAG, "packet dropped: bad check, " + bytes.length + " bytes");
            }
            return;
        }
        byte[] data = Arrays.copyOf(bytes, bytes.length - 1);
        if (verbose) {
            UMLog.i(TAG, "packet found: " + data.length + " bytes");
        }
        client.processParsedData(data);
    }

    /**
     * Leaves level, sinceEdge and envelope as they are, so decoding picks up again on the next
     * edges. bitIndex and curByte are set again by the next start bit.
     */
    private void lost(String why) {
        if (inPacket && verbose) {
            UMLog.i(TAG, "packet dropped: " + why + " after " + packet.size() + " bytes");
        }
        inPacket = false;
        packet.reset();
        halfPending = false;
        zeros = 0;
    }

    private void resetDecoder() {
        level = 0;
        sinceEdge = 0;
        envelope = 0;
        dcOffset = 0;
        halfPending = false;
        zeros = 0;
        inPacket = false;
        bitIndex = -1;
        curByte = 0;
        packet.reset();
        soundReported = false;
    }

    private void updateCell() {
        cell = (double) inputFrequency / baudRate;
    }

    private void keepLog(short[] samples, int len) {
        // Caps the log at MAX_LOG_SECONDS of input, e.g. 48000 * 30 = 1,440,000 samples. A block
        // that would pass the cap is skipped whole, so keeping stops there.
        int max = inputFrequency * MAX_LOG_SECONDS;
        if (logLen + len > max) {
            return;
        }
        if (logLen + len > log.length) {
            log = Arrays.copyOf(log, Math.min(max, Math.max(logLen + len, log.length * 2)));
        }
        System.arraycopy(samples, 0, log, logLen, len);
        logLen += len;
    }

    private byte[] wavHeader(int dataBytes) {
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        // For example, 48000 samples give 96000 data bytes and a size of 96036.
        putInt(h, 4, 36 + dataBytes);
        putAscii(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        putInt(h, 20, 1 | (1 << 16));          // PCM, one channel
        putInt(h, 24, inputFrequency);
        putInt(h, 28, inputFrequency * 2);     // bytes per second
        putInt(h, 32, 2 | (16 << 16));         // block align 2, 16 bits
        putAscii(h, 36, "data");
        putInt(h, 40, dataBytes);
        return h;
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Writes v as four bytes, least significant first, as WAV requires.
     */
    private static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}
