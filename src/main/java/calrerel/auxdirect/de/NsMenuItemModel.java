package calrerel.auxdirect.de;

/**
 * One row of the drawer menu: a title and an icon, both resource ids. A header row has no icon.
 */
public class NsMenuItemModel {
    public int title;
    public int iconRes;
    public boolean isHeader = false;

    public NsMenuItemModel(int title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
