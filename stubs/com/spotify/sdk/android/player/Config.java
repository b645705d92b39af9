/*
 * Stand-in for the Spotify player SDK (com.spotify.sdk.android.player), which no registry serves
 * and which drives a device: the settings a player is built with.
 */
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    final String accessToken;
    final String clientId;

    public Config(Context context, String accessToken, String clientId) {
        this.accessToken = accessToken;
        this.clientId = clientId;
    }
}
