/*
 * Stand-in for the Spotify Web API client (see SpotifyApi): the album of a track. Only the fields
 * that AuxDirect reads.
 */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class AlbumSimple {
    public String name;
    public List<Image> images;
}
