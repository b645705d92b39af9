/*
 * Stand-in for the Spotify Web API client (see SpotifyApi): a retrofit callback that hands a
 * failure on as a SpotifyError.
 */
package kaaes.spotify.webapi.android;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class SpotifyCallback<T> implements Callback<T> {

    public abstract void failure(SpotifyError error);

    @Override
    public void failure(RetrofitError error) {
        failure(new SpotifyError(error));
    }
}
