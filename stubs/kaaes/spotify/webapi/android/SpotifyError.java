/*
 * Stand-in for the Spotify Web API client (see SpotifyApi): a failed call.
 */
package kaaes.spotify.webapi.android;

import retrofit.RetrofitError;

public class SpotifyError extends Exception {

    public SpotifyError(RetrofitError error) {
        super(error.getMessage(), error);
    }
}
