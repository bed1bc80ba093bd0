/*
 * A mutable bean. Each setting has a plain getter and setter, the support map is copied whenever
 * it is set, clone gives an independent copy, and toXMLString writes the settings back in the
 * element layout that UmXmlParser reads. The getters for short and byte fields widen the value to
 * int while the setters take the narrow type, so a value read and set back needs a cast.
 */
package com.zallatia.device;

import java.util.HashMap;
import java.util.Map;

/**
 * An audio-jack profile: the tone and sampling settings that let this phone talk to a reader
 * through the headset jack, and which readers the profile supports.
 */
public class StructConfigParameters implements Cloneable {
	private String modelNumber = "";
	/**
	 * These defaults hold until a setter or UmXmlParser.readConfig changes them: 9600 baud and
	 * 48000 for both frequencies. The fields with no initializer start at 0.
	 */
	private int baudRate = 9600;
	private int frequenceInput = 48000;
	private int frequenceOutput = 48000;
	private int recordBufferSize;
	private int recordReadBufferSize;
	private short volumeLevelAdjust;
	private short directionOutputWave;
	private short useVoiceRecognition;
	// 48 is the usual channel; AutoConfigTask marks any other value in the model number.
	private byte shuttleChannel = 48;
	private short powerupWhenSwipe;
	// AutoConfigTask powers up for 200 when it has no profile to take this from.
	private short powerupLastBeforeCMD = 200;
	private short forceHeadsetPlug;
	private short reverseAudioEvents;
	/**
	 * Never null: the field starts as an empty map, and setSupportStatuses always builds a new
	 * one.
	 */
	private Map<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus> supportStatuses =
			new HashMap<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus>();

	/** A copy that shares nothing with this one, so a task can change it freely. */
	@Override
	public StructConfigParameters clone() {
		StructConfigParameters copy;
		try {
			// super.clone copies every field, including the map reference, so until the next step
			// the copy would share this profile's map.
			copy = (StructConfigParameters) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen while the class implements Cloneable; the AssertionError marks a
			// broken rule rather than a runtime condition.
			throw new AssertionError(e);
		}
		// Gives the copy its own map; the String and number fields need no deep copy because they
		// cannot be changed in place.
		copy.setSupportStatuses(supportStatuses);
		return copy;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public int getFrequenceInput() {
		return frequenceInput;
	}

	public void setFrequenceInput(int frequenceInput) {
		this.frequenceInput = frequenceInput;
	}

	public int getFrequenceOutput() {
		return frequenceOutput;
	}

	public void setFrequenceOutput(int frequenceOutput) {
		this.frequenceOutput = frequenceOutput;
	}

	public int getRecordBufferSize() {
		return recordBufferSize;
	}

	public void setRecordBufferSize(int recordBufferSize) {
		this.recordBufferSize = recordBufferSize;
	}

	public int getRecordReadBufferSize() {
		return recordReadBufferSize;
	}

	public void setRecordReadBufferSize(int recordReadBufferSize) {
		this.recordReadBufferSize = recordReadBufferSize;
	}

	/**
	 * Returns int from a short. A caller that passes the value back to setVolumeLevelAdjust must
	 * cast it, and the same holds for the other short and byte getters except
	 * getPowerupLastBeforeCMD, which returns short.
	 */
	public int getVolumeLevelAdjust() {
		return volumeLevelAdjust;
	}

	public void setVolumeLevelAdjust(short volumeLevelAdjust) {
		this.volumeLevelAdjust = volumeLevelAdjust;
	}

	public int getDirectionOutputWave() {
		return directionOutputWave;
	}

	public void setDirectionOutputWave(short directionOutputWave) {
		this.directionOutputWave = directionOutputWave;
	}

	public int getUseVoiceRecognition() {
		return useVoiceRecognition;
	}

	public void setUseVoiceRecognition(short useVoiceRecognition) {
		this.useVoiceRecognition = useVoiceRecognition;
	}

	/**
	 * Widens the byte with its sign, so a stored -56 reads back as -56, not 200.
	 */
	public int getShuttleChannel() {
		return shuttleChannel;
	}

	public void setShuttleChannel(byte shuttleChannel) {
		this.shuttleChannel = shuttleChannel;
	}

	public int getPowerupWhenSwipe() {
		return powerupWhenSwipe;
	}

	public void setPowerupWhenSwipe(short powerupWhenSwipe) {
		this.powerupWhenSwipe = powerupWhenSwipe;
	}

	public short getPowerupLastBeforeCMD() {
		return powerupLastBeforeCMD;
	}

	public void setPowerupLastBeforeCMD(short powerupLastBeforeCMD) {
		this.powerupLastBeforeCMD = powerupLastBeforeCMD;
	}

	public int getForceHeadsetPlug() {
		return forceHeadsetPlug;
	}

	public void setForceHeadsetPlug(short forceHeadsetPlug) {
		this.forceHeadsetPlug = forceHeadsetPlug;
	}

	public int getReverseAudioEvents() {
		return reverseAudioEvents;
	}

	public void setReverseAudioEvents(short reverseAudioEvents) {
		this.reverseAudioEvents = reverseAudioEvents;
	}

	public Map<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus> getSupportStatuses() {
		// Returns the live map, so changes made through it alter this profile; only
		// setSupportStatuses and clone make copies.
		return supportStatuses;
	}

	/** Takes a copy, so the profile the statuses came from can change without touching this one. */
	public void setSupportStatuses(Map<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus> supportStatuses) {
		// A null argument leaves an empty map, so querySupportStatus and toXMLString never meet a
		// null map.
		this.supportStatuses = new HashMap<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus>();
		if (supportStatuses != null) {
			this.supportStatuses.putAll(supportStatuses);
		}
	}

	/** A reader this profile gives no status for is unsupported. */
	public ReaderInfo.SupportStatus querySupportStatus(ReaderInfo.DEVICE_TYPE deviceType) {
		// For example, a profile that lists only DEVICE_VP3300_AJ answers UNSUPPORTED for
		// DEVICE_VP3300_BT.
		ReaderInfo.SupportStatus status = supportStatuses.get(deviceType);
		return status != null ? status : ReaderInfo.SupportStatus.UNSUPPORTED;
	}

	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		// The element names match those UmXmlParser.readConfig reads, so the numbers written here
		// read back to the same values; a shuttle channel of -56, for instance, is written as
		// "-56" and cast back to the same byte.
		sb.append("<ReaderConfig model=\"").append(modelNumber).append("\">")
			.append("<baud>").append(baudRate).append("</baud>")
			.append("<input_frq>").append(frequenceInput).append("</input_frq>")
			.append("<output_frq>").append(frequenceOutput).append("</output_frq>")
			.append("<rec_buff_size>").append(recordBufferSize).append("</rec_buff_size>")
			.append("<rec_read_buffer_size>").append(recordReadBufferSize).append("</rec_read_buffer_size>")
			.append("<volume_adjust>").append(volumeLevelAdjust).append("</volume_adjust>")
			.append("<dir_output_wave>").append(directionOutputWave).append("</dir_output_wave>")
			.append("<use_voice_recognition>").append(useVoiceRecognition).append("</use_voice_recognition>")
			.append("<shuttle_channel>").append(shuttleChannel).append("</shuttle_channel>")
			.append("<powerup_when_swipe>").append(powerupWhenSwipe).append("</powerup_when_swipe>")
			.append("<powerup_last_before_cmd>").append(powerupLastBeforeCMD).append("</powerup_last_before_cmd>")
			.append("<force_headset>").append(forceHeadsetPlug).append("</force_headset>")
			.append("<reverse_audio_events>").append(reverseAudioEvents).append("</reverse_audio_events>");
		// HashMap iteration order is unspecified, so the support elements come out in no fixed
		// order.
		for (Map.Entry<ReaderInfo.DEVICE_TYPE, ReaderInfo.SupportStatus> e : supportStatuses.entrySet()) {
			sb.append("<support device=\"").append(e.getKey()).append("\">").append(e.getValue()).append("</support>");
		}
		// The closing tag follows the support elements, so the result is a single ReaderConfig
		// element with no XML declaration.
		return sb.append("</ReaderConfig>").toString();
	}
}
