/*
 * Converts between StructConfigParameters and JSON. JSONtoProfile reads the first entry of a
 * profiles array, and ProfileToJSON wraps a profile under deviceProfile together with this
 * device's model and maker. Both methods log JSONException instead of throwing it.
 */
package com.dorvetec.dblibrarybeta;

import android.os.Build;
import android.util.Log;

import com.zallatia.device.StructConfigParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileUtility {

    // do nothing, just to prevent instantiation
    private ProfileUtility() {}

    /**
     * A key that is missing or can't be read as an int keeps the default of a new
     * StructConfigParameters, because each getter supplies the fallback. Narrowing casts keep only
     * the low bits, so shuttle_channel 300 becomes (byte) 44. If parsing fails, for example on
     * malformed text, a missing profiles key or an empty array, the error is logged and the
     * profile is returned with only the fields set so far.
     */
    public static StructConfigParameters JSONtoProfile(String JsonDevice){

        StructConfigParameters profile = new StructConfigParameters();
        try {
            JSONObject jDevice = new JSONObject(JsonDevice);
            JSONArray profileArrayJson = jDevice.getJSONArray("profiles");
            // Only the first profile is read, and any later entries are ignored.
            JSONObject jProfile = profileArrayJson.getJSONObject(0);

            profile.setBaudRate(jProfile.optInt("baud", profile.getBaudRate()));
            profile.setFrequenceInput(jProfile.optInt("input_frq", profile.getFrequenceInput()));
            profile.setFrequenceOutput(jProfile.optInt("output_frq", profile.getFrequenceOutput()));
            profile.setRecordBufferSize(jProfile.optInt("rec_buff_size", profile.getRecordBufferSize()));
            profile.setRecordReadBufferSize(jProfile.optInt("rec_read_buffer_size",
                    profile.getRecordReadBufferSize()));
            profile.setVolumeLevelAdjust((short)jProfile.optInt("volume_adjust", profile.getVolumeLevelAdjust()));
            profile.setDirectionOutputWave((short)jProfile.optInt("dir_output_wave", profile.getDirectionOutputWave()));
            profile.setUseVoiceRecognition((short)jProfile.optInt("use_voice_recognition",
                    profile.getUseVoiceRecognition()));
            profile.setShuttleChannel((byte)jProfile.optInt("shuttle_channel", profile.getShuttleChannel()));
            profile.setPowerupWhenSwipe((short)jProfile.optInt("powerup_when_swipe",
                    profile.getPowerupWhenSwipe()));
            profile.setPowerupLastBeforeCMD((short)jProfile.optInt("powerup_last_before_cmd",
                    profile.getPowerupLastBeforeCMD()));
            profile.setForceHeadsetPlug((short)jProfile.optInt("force_headset", profile.getForceHeadsetPlug()));
            profile.setReverseAudioEvents((short)jProfile.optInt("reverse_audio_events", profile.getReverseAudioEvents()));

        } catch(JSONException e){
            Log.d("json to profile", e.toString());
        }
        return profile;
    }

    /**
     * The result has the form {"deviceProfile":{13 keys},"model":...,"manufacture":...}. Its keys
     * match the ones JSONtoProfile reads, but they sit under deviceProfile rather than inside a
     * profiles array.
     */
    public static JSONObject ProfileToJSON(StructConfigParameters profile){
        JSONObject jDevice = new JSONObject();
        JSONObject jProfile = new JSONObject();
        try {
            // accumulate works like put here because each key is added once to a new object;
            // adding a key a second time would turn its value into an array.
            jProfile.accumulate("baud", profile.getBaudRate());
            jProfile.accumulate("input_frq", profile.getFrequenceInput());
            jProfile.accumulate("output_frq", profile.getFrequenceOutput());
            jProfile.accumulate("rec_buff_size", profile.getRecordBufferSize());
            jProfile.accumulate("rec_read_buffer_size", profile.getRecordReadBufferSize());
            jProfile.accumulate("volume_adjust", profile.getVolumeLevelAdjust());
            jProfile.accumulate("dir_output_wave", profile.getDirectionOutputWave());
            jProfile.accumulate("use_voice_recognition", profile.getUseVoiceRecognition());
            jProfile.accumulate("shuttle_channel", profile.getShuttleChannel());
            jProfile.accumulate("powerup_when_swipe", profile.getPowerupWhenSwipe());
            jProfile.accumulate("powerup_last_before_cmd", profile.getPowerupLastBeforeCMD());
            jProfile.accumulate("force_headset", profile.getForceHeadsetPlug());
            jProfile.accumulate("reverse_audio_events", profile.getReverseAudioEvents());

            jDevice.accumulate("deviceProfile", jProfile);
            // Model and maker come from the running device, not from the profile argument.
            jDevice.accumulate("model", android.os.Build.MODEL);
            jDevice.accumulate("manufacture", android.os.Build.MANUFACTURER);

        } catch(JSONException e){
            Log.d("profile to json", e.toString());
        }
        return jDevice;
    }
}
