/*
 * Stand-in for the Spotify player SDK (see Player): receives a player's playback events and errors.
 */
package com.spotify.sdk.android.player;

public interface PlayerNotificationCallback {

    enum EventType {
        PLAY, PAUSE, TRACK_CHANGED, LOST_PERMISSION
    }

    enum ErrorType {
        TRACK_UNAVAILABLE
    }

    void onPlaybackEvent(EventType eventType, PlayerState playerState);

    void onPlaybackError(ErrorType errorType, String message);
}
