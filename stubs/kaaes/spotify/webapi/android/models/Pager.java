/*
 * Stand-in for the Spotify Web API client (see SpotifyApi): one page of a list. Only the fields
 * that AuxDirect reads.
 */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Pager<T> {
    public List<T> items;
}
