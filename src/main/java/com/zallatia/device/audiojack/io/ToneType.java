/*
 * Each constant carries the frequency in Hz from which TonePlayer builds its looped sine.
 */
package com.zallatia.device.audiojack.io;

/**
 * The steady tones played to the reader to power or wake it (TonePlayer.setPlayingTone).
 */
public enum ToneType {
    T_2400Hz(2400);

    // tone frequency in Hz
    final int frequency;

    ToneType(int frequency) {
        this.frequency = frequency;
    }
}
