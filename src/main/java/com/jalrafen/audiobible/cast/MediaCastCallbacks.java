package com.jalrafen.audiobible.cast;

/**
 * Playback events of media sent to a cast receiver or second screen. Called on the main thread.
 */
public interface MediaCastCallbacks {
    void onMediaPlaybackStarted();

    void onMediaPlaying();

    void onMediaPaused();

    void onMediaFinished();

    void onMediaError(Exception exception);
}
