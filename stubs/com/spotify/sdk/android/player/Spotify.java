/*
 * Stand-in for the Spotify player SDK (see Player): releases the players built for an observer.
 */
package com.spotify.sdk.android.player;

public class Spotify {

    public static void destroyPlayer(Object observer) {
        for (Player player : Player.livePlayers()) {
            if (player.observer == observer) {
                player.shutdown();
            }
        }
    }
}
