/*
 * Stand-in for the Spotify Web API client (see SpotifyApi): an artist of a track. Only the fields
 * that AuxDirect reads.
 */
package kaaes.spotify.webapi.android.models;

public class ArtistSimple {
    public String name;
}
