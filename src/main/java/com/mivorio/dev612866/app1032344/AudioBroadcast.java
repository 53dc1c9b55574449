/*
 * Holds the kinds of broadcast the audio service sends; Paused is the only one.
 */
package com.mivorio.dev612866.app1032344;

/**
 * What the audio service broadcasts.
 */
public final class AudioBroadcast {
    public enum ActionType {
        Paused
    }

    private AudioBroadcast() {
    }
}
