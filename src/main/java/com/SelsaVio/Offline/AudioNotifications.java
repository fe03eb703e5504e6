/*
 * Holds the playback states that audio notices report; the class itself cannot be instantiated.
 */
package com.SelsaVio.Offline;

/**
 * The playback notices of the audio service.
 */
public final class AudioNotifications {
    public enum PlaybackState {
        Playing,
        Paused,
        Stopped
    }

    private AudioNotifications() {}
}
