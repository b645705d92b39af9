/*
 * Stand-in for the Spotify Web API client (see SpotifyApi): the signed-in user. Only the fields
 * that AuxDirect reads.
 */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class UserPrivate {
    public String id;
    public String display_name;
    public String product;
    public List<Image> images;
}
