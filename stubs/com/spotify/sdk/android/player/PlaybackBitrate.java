/*
 * Stand-in for the Spotify player SDK (see Player): the streaming quality.
 */
package com.spotify.sdk.android.player;

public enum PlaybackBitrate {
    BITRATE_NORMAL
}
