/*
 * Holds the data for one playlist entry in public fields, either left at their defaults or set all
 * at once by the full constructor. The adapter reads the name, track count, owner, URI and bitmap
 * to fill a row and writes SELECTED when its mark button is tapped.
 */
package calrerel.auxdirect.de;

import android.graphics.Bitmap;

public class PlaylistInfos {
    public int number;
    public String playlistName;
    public String playlistOwner;
    public String playlistID;
    public int playlistTracknumber;
    public String playlistImage;
    public String playlistURI;
    public Bitmap playlistBitmap;
    /**
     * Set to true for only the tapped entry by the adapter's click handler, which clears it on
     * every other entry.
     */
    public boolean SELECTED;

    public PlaylistInfos() {
    }

    public PlaylistInfos(int number, String playlistName, String playlistURI, String playlistID, String playlistOwner, int playlistTracknumber, String playlistImage, Bitmap playlistBitmap, boolean SELECTED) {
        this.number = number;
        this.playlistName = playlistName;
        this.playlistOwner = playlistOwner;
        this.playlistID = playlistID;
        this.playlistTracknumber = playlistTracknumber;
        this.playlistImage = playlistImage;
        this.playlistURI = playlistURI;
        this.playlistBitmap = playlistBitmap;
        this.SELECTED = SELECTED;
    }
}
