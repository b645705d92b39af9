/*
 * Stand-in for the Spotify player SDK (see Player): a snapshot of a player's state.
 */
package com.spotify.sdk.android.player;

public class PlayerState {
    public boolean playing;
    public String trackUri;
    public int positionInMs;
    public int durationInMs;
}
