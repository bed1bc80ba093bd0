/*
 * Checks the audio signal path in both directions without a reader. A command played through
 * AudioOutputController is captured from ShadowAudioTrack and decoded by an RWaveParser. A wave
 * fed through a ShadowAudioRecord source must come out of AudioInputRecorder's sample queue
 * intact. Shadow state is reset after each test.
 */
package com.zallatia.device.audiojack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.io.AudioInputRecorder;
import com.zallatia.device.audiojack.io.AudioOutputController;
import com.zallatia.device.audiojack.io.RWaveParser;
import com.zallatia.sim.AudioLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What the SDK plays, as a reader hears it, and what a reader sends, as the SDK records it. */
@RunWith(RobolectricTestRunner.class)
public class AudioLinkTest {
    /**
     * Packets the parser completes, one byte array each.
     */
    private final List<byte[]> packets = new ArrayList<byte[]>();

    private static StructConfigParameters config(int outRate, int inRate, int baud) {
        StructConfigParameters c = new StructConfigParameters();
        c.setFrequenceOutput(outRate);
        c.setFrequenceInput(inRate);
        c.setBaudRate(baud);
        c.setDirectionOutputWave((short) 0);
        return c;
    }

    @After
    public void tearDown() {
        // Clears the shadow listener and the record source set by the tests.
        ShadowAudioTrack.resetTest();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void commandPlayedIsReadFromTheLeftChannel() {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.write(bytes, 0, bytes.length));
        byte[] command = {0x02, 0x52, 0x22, 0x03, 0x71};
        AudioOutputController out = new AudioOutputController(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ);
        out.setConfig(config(24000, 48000, 2400));
        out.startPlayback(command);
        out.release();

        byte[] pcm = played.toByteArray();
        // Reads the captured bytes as 8-bit unsigned stereo pairs and keeps the first of each
        // pair, the left channel, re-centred on zero and scaled to 16 bits. For example, byte 0xC0
        // is 192; minus 128 gives 64, and shifting left by 8 gives 16384.
        short[] left = new short[pcm.length / 2];
        for (int i = 0; i < left.length; i++) {
            left[i] = (short) (((pcm[2 * i] & 0xff) - 128) << 8);
        }
        // Decodes at the playback rate of 24000 and the baud of 2400 that were given to setConfig.
        AudioLink.parser(packets, 24000, 2400).process(left, left.length);
        assertEquals(1, packets.size());
        assertArrayEquals(command, packets.get(0));
    }

    @Test
    public void replyRecordedReachesTheSampleQueue() throws InterruptedException {
        byte[] reply = {0x06, 0x02, 0x41, 0x03};
        // The reply as a 9600-baud wave at 44100 samples per second, the same rates given to the
        // recorder's config.
        final short[] samples = AudioOutputController.makeWave(reply, 44100, 9600, 0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Hands out the wave in the requested slices; once the end is reached n is 0, so
                // reads return nothing.
                int n = Math.min(sizeInShorts, samples.length - pos);
                System.arraycopy(samples, pos, audioData, offsetInShorts, n);
                pos += n;
                return n;
            }
        });
        AudioInputRecorder in = new AudioInputRecorder(RuntimeEnvironment.getApplication());
        in.setConfig(config(48000, 44100, 9600));
        in.startRecording();
        RWaveParser p = AudioLink.parser(packets, 44100, 9600);
        short[] block;
        // Feeds recorded blocks to the parser until a packet appears or no block arrives for 2
        // seconds.
        while (packets.isEmpty() && (block = in.getSampleQueue().poll(2, TimeUnit.SECONDS)) != null) {
            p.process(block, block.length);
        }
        in.release();
        assertEquals(1, packets.size());
        assertArrayEquals(reply, packets.get(0));
    }
}
