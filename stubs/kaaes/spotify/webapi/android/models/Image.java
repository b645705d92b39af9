/*
 * Stand-in for the Spotify Web API client (see SpotifyApi): image of a user, playlist or album.
 * Only the fields that AuxDirect reads.
 */
package kaaes.spotify.webapi.android.models;

public class Image {
    public String url;
}
