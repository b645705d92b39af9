package calrerel.auxdirect.de;

/**
 * App-wide flags shared between classes.
 */
public class Constants {
    /**
     * Set from the "DO_NOT_SHOW_AGAIN" preference in AuxDirectActivity.onCreate; true hides the
     * doze-mode dialog.
     */
    public static boolean DO_NOT_SHOW_AGAIN = false;
}
