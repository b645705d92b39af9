/*
 * Stand-in for the Spotify Web API client (see SpotifyApi): the calls that AuxDirect makes, as a
 * retrofit 1.9 interface.
 */
package kaaes.spotify.webapi.android;

import java.util.Map;

import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.UserPrivate;
import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public interface SpotifyService {

    @GET("/me")
    void getMe(Callback<UserPrivate> callback);

    @GET("/me/playlists")
    void getMyPlaylists(@QueryMap Map<String, Object> options, Callback<Pager<PlaylistSimple>> callback);

    /** Blocking; throws a RetrofitError when the server refuses or does not know the track. */
    @GET("/tracks/{id}")
    Track getTrack(@Path("id") String trackId);
}
