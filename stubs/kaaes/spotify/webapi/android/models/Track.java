/*
 * Stand-in for the Spotify Web API client (see SpotifyApi): a track. Only the fields that
 * AuxDirect reads.
 */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Track {
    public String name;
    public AlbumSimple album;
    public List<ArtistSimple> artists;
}
