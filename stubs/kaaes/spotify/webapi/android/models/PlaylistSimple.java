/*
 * Stand-in for the Spotify Web API client (see SpotifyApi): a playlist in a list of playlists.
 * Only the fields that AuxDirect reads.
 */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class PlaylistSimple {
    public String id;
    public String name;
    public String uri;
    public Owner owner;
    public Tracks tracks;
    public List<Image> images;

    public static class Owner {
        public String href;
    }

    public static class Tracks {
        public int total;
    }
}
