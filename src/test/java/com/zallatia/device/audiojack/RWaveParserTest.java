/*
 * Tests RWaveParser on synthetic waves made by makeWave at 44100 samples per second and 9600 baud,
 * fed in fixed-size blocks. The cases are a packet after noise and split across blocks, a
 * truncated packet followed by a good one, and a wave at the wrong baud rate.
 */
package com.zallatia.device.audiojack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallatia.device.audiojack.io.AudioOutputController;
import com.zallatia.device.audiojack.io.RWaveParser;
import com.zallatia.sim.AudioLink;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Waves made by AudioOutputController.makeWave, read back by RWaveParser. */
public class RWaveParserTest {
    private static final int RATE = 44100;
    private static final int BAUD = 9600;

    private final List<byte[]> packets = new ArrayList<byte[]>();
    private RWaveParser parser;

    @Before
    public void setUp() {
        // A fresh parser for each test, whose completed packets go to packets.
        parser = AudioLink.parser(packets, RATE, BAUD);
    }

    private static short[] concat(short[]... parts) {
        int n = 0;
        for (short[] p : parts) {
            n += p.length;
        }
        short[] out = new short[n];
        int k = 0;
        for (short[] p : parts) {
            System.arraycopy(p, 0, out, k, p.length);
            k += p.length;
        }
        return out;
    }

    /**
     * Cuts the samples into block-sized copies and processes them in order; the last copy is
     * shorter when the length is not a multiple of block.
     */
    private void feed(short[] samples, int block) {
        for (int i = 0; i < samples.length; i += block) {
            short[] b = Arrays.copyOfRange(samples, i, Math.min(samples.length, i + block));
            parser.process(b, b.length);
        }
    }

    @Test
    public void packetSplitAcrossBlocksAfterNoiseIsFoundOnce() {
        byte[] reply = {0x02, 0x01, 0x00, 0x4E, 0x11, 0x7F, 0x03};
        // The fixed seed makes the noise the same on every run.
        Random r = new Random(7);
        short[] noise = new short[4000];
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (short) (r.nextGaussian() * 6000);
        }
        // blocks of 333 samples cut the packet at many points, bits included
        feed(concat(noise, AudioOutputController.makeWave(reply, RATE, BAUD, 0), new short[1000]), 333);

        assertTrue(parser.isPacketDetected());
        assertEquals(1, packets.size());
        assertArrayEquals(reply, packets.get(0));
    }

    @Test
    public void packetThatNeverEndsIsDroppedAndTheNextOneFound() {
        byte[] first = "first packet, cut short".getBytes();
        byte[] second = {0x06, 0x41, 0x03};
        short[] cut = AudioOutputController.makeWave(first, RATE, BAUD, 0);
        // Keeps only the first half of the wave, so the packet starts but never ends.
        cut = Arrays.copyOf(cut, cut.length / 2);

        feed(concat(cut, new short[2000]), 512);
        // Detection fired, yet the cut packet gave no output, even with 2000 silent samples after
        // it.
        assertTrue(parser.isPacketDetected());
        assertTrue(packets.isEmpty());

        // The next complete packet is still decoded, so dropping the cut one left the parser
        // ready.
        feed(AudioOutputController.makeWave(second, RATE, BAUD, 0), 512);
        assertEquals(1, packets.size());
        assertArrayEquals(second, packets.get(0));
    }

    @Test
    public void waveAtAnotherBaudRateIsNotDetected() {
        parser.resetDetection();
        // A 2400-baud wave is fed to a parser set for 9600 baud.
        feed(AudioOutputController.makeWave(new byte[] {1, 2, 3}, RATE, 2400, 0), 512);
        assertFalse(parser.isPacketDetected());
        assertTrue(packets.isEmpty());
    }
}
