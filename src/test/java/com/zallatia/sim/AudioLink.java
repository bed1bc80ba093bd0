/*
 * Stands in for the headset-jack connection of an audio-jack card reader, a device that is not
 * here: it plugs the simulated reader into the phone's jack (the ACTION_HEADSET_PLUG broadcast),
 * listens to what the SDK plays (Robolectric's ShadowAudioTrack), decodes each wave's packets
 * and hands them to the reader, and plays the reader's messages back into the microphone input
 * (ShadowAudioRecord) in the same wave format (RWaveParser's comment describes it).
 *
 * What the SDK plays is 8-bit unsigned PCM, stereo with both channels alike: the left channel is
 * taken, at the track's own sampling rate. The reader answers as 16-bit mono at the input rate of
 * the profile the link is given. The input is paced: while the reader has nothing to send, each
 * read returns silence after the time its samples would take to record.
 */
package com.zallatia.sim;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.io.AudioOutputController;
import com.zallatia.device.audiojack.io.RWaveParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AudioLink implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {

	public final SimulatedReader reader;
	private final int inputRate;
	private final int baudRate;
	/**
	 * The reader's current message as wave samples, and pos is the next sample to hand out. The
	 * empty start makes the first read ask the reader.
	 */
	private short[] wave = new short[0];
	private int pos;

	private AudioLink(SimulatedReader reader, StructConfigParameters profile) {
		this.reader = reader;
		this.inputRate = profile.getFrequenceInput();
		this.baudRate = profile.getBaudRate();
	}

	/** Plugs the reader into the jack, its waves in the format of this profile. */
	public static AudioLink plug(SimulatedReader reader, StructConfigParameters profile) {
		final AudioLink link = new AudioLink(reader, profile);
		// Both are static hooks, so the link hears every track written and feeds every recorder
		// read in the process.
		ShadowAudioTrack.addAudioDataListener(link);
		ShadowAudioRecord.setSource(link);
		link.headset(1);
		// When the reader disconnects by itself, the jack reports the unplug too.
		reader.onDisconnect(new Runnable() {
			@Override
			public void run() {
				link.unplug();
			}
		});
		return link;
	}

	/** Pulls the plug: the jack reports it and nothing more is heard or played. */
	public void unplug() {
		ShadowAudioTrack.removeAudioDataListener(this);
		ShadowAudioRecord.clearSource();
		headset(0);
	}

	private void headset(int state) {
		Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
		i.putExtra("state", state);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
	}

	/** A parser of this sampling rate and baud rate that adds each packet it reads to packets. */
	public static RWaveParser parser(final List<byte[]> packets, int rate, int baud) {
		RWaveParser parser = new RWaveParser(new RWaveParser.Client() {
			@Override
			public boolean processParsedData(byte[] data) {
				packets.add(data);
				return true;
			}

			@Override
			public void soundDetected() {
			}
		});
		parser.setInputFrequency(rate);
		parser.setBaudRate(baud);
		parser.prepare();
		return parser;
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
		if (format.getEncoding() != AudioFormat.ENCODING_PCM_8BIT) {
			return;
		}
		// At least one channel, so a format without a count divides by 1 rather than zero. Only
		// every channels-th byte, the left channel, is kept.
		int channels = Math.max(1, format.getChannelCount());
		short[] left = new short[pcm.length / channels];
		for (int i = 0; i < left.length; i++) {
			// Unsigned 8-bit becomes signed 16-bit: 0x80 becomes 0, 0xFF becomes 127 << 8 = 32512,
			// and 0x00 becomes -32768.
			left[i] = (short) (((pcm[i * channels] & 0xff) - 128) << 8);
		}
		final List<byte[]> packets = new ArrayList<byte[]>();
		// A fresh parser for each write, so nothing carries over from one write to the next.
		RWaveParser parser = parser(packets, format.getSampleRate(), baudRate);
		parser.process(left, left.length);
		for (byte[] p : packets) {
			reader.receive(p);
		}
	}

	@Override
	public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
		if (pos >= wave.length) {
			// Waits as long as the requested samples would take to record: 4410 samples at 44100
			// Hz is 100 ms. The wait is at least 1 ms when the product rounds down to zero.
			byte[] m = reader.take(Math.max(1, size * 1000L / inputRate));
			if (m == null) {
				// With nothing to send, the whole request is filled with silence.
				Arrays.fill(data, offset, offset + size, (short) 0);
				return size;
			}
			wave = AudioOutputController.makeWave(m, inputRate, baudRate, 0);
			pos = 0;
		}
		// A read may return fewer samples than asked when the wave ends first; the next read then
		// starts on the next message.
		int n = Math.min(size, wave.length - pos);
		System.arraycopy(wave, pos, data, offset, n);
		pos += n;
		return n;
	}
}
