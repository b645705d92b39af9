/*
 * Stand-in for the Spotify player SDK (see Player): receives the state that getPlayerState asks for.
 */
package com.spotify.sdk.android.player;

public interface PlayerStateCallback {
    void onPlayerState(PlayerState playerState);
}
