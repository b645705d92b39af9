/*
 * Drives AuxDirectActivity under Robolectric with the main looper's clock paused, checking the two
 * tabs, the drawer menu, the dialogs its items open and the doze dialog. Each test builds a fresh
 * activity through start. The activity waits 300 ms before acting on a click, so clickMenu and the
 * idle(300) calls after button clicks advance the clock past that wait, and an assert placed
 * before such an idle sees the state before the action. Dialogs are read through
 * ShadowDialog.getLatestDialog, so each check sees the dialog shown most recently. Preferences are
 * read from the same "preffile" that the app classes use.
 */
package calrerel.auxdirect.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.spotify.sdk.android.authentication.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AuxDirectActivityTest {

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due by
     * then; idle(0) runs only the tasks that are already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static AuxDirectActivity start() {
        // setup runs create, start and resume; the idle(0) that follows runs work posted during
        // those steps, so it has run before any assert.
        AuxDirectActivity activity = Robolectric.buildActivity(AuxDirectActivity.class).setup().get();
        idle(0);
        return activity;
    }

    /** Lets time pass frame by frame, drawing the screen, which moves a sliding drawer on. */
    private static void frames(AuxDirectActivity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps in 16 ms frames, so 1000 ms gives 63 draws (t = 0, 16, … 992).
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            screen.draw(canvas);
        }
    }

    /** Clicks a drawer item and lets the ripple delay pass. */
    private static void clickMenu(AuxDirectActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.drawer)).performItemClick(null, position, position);
        // Positions are adapter rows: 0 is the version header, and 1 to 4 are Settings, Spotify
        // login, Info and Disclaimer, in the order checked in the drawer test.
        idle(300);
    }

    @Test
    public void showsBothTabsAndTheOwnerOnlyOnTheSpotifyTab() {
        AuxDirectActivity activity = start();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Spotify", tabs.getTabAt(0).getText().toString());
        assertEquals("Apps", tabs.getTabAt(1).getText().toString());

        // mViewPager and the owner views are static fields of AuxDirectActivity, so they refer to
        // the views of the activity created last; idle(0) runs any work posted by the page change.
        AuxDirectActivity.mViewPager.setCurrentItem(1);
        idle(0);
        assertEquals(View.GONE, AuxDirectActivity.iv_owner.getVisibility());
        assertEquals(View.GONE, AuxDirectActivity.tv_spotify_owner.getVisibility());
        assertEquals(View.GONE, AuxDirectActivity.tv_sub_owner.getVisibility());

        AuxDirectActivity.mViewPager.setCurrentItem(0);
        idle(0);
        // Back on the Spotify tab only the image and the first owner text are checked;
        // tv_sub_owner is not asserted here.
        assertEquals(View.VISIBLE, AuxDirectActivity.iv_owner.getVisibility());
        assertEquals(View.VISIBLE, AuxDirectActivity.tv_spotify_owner.getVisibility());
    }

    @Test
    public void drawerIconOpensAndClosesTheMenuOfHeaderAndFourItems() {
        AuxDirectActivity activity = start();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView drawer = (ListView) activity.findViewById(R.id.drawer);
        View icon = activity.findViewById(R.id.imagebutton_drawer);

        NsMenuAdapter menu = (NsMenuAdapter) drawer.getAdapter();
        // Five rows: the header added by addHeader, with icon 0, and four items.
        assertEquals(5, menu.getCount());
        assertTrue(menu.getItem(0).isHeader);
        assertEquals(R.string.str_version, menu.getItem(0).title);
        int[] titles = {R.string.str_settings, R.string.str_spotify_login, R.string.str_info, R.string.str_disclaimer};
        int[] icons = {R.drawable.icon_settings, R.drawable.icon_spotify, R.drawable.icon_info, R.drawable.icon_disclaimer};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], menu.getItem(i + 1).title);
            assertEquals(icons[i], menu.getItem(i + 1).iconRes);
        }

        // A second of drawn frames lets the drawer finish sliding; getCreatedFromResId gives the
        // resource the icon's background was loaded from, arrow_back while the drawer is open and
        // ic_drawer once it is closed.
        icon.performClick();
        frames(activity, 1000);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        assertEquals(R.drawable.arrow_back, shadowOf(icon.getBackground()).getCreatedFromResId());

        icon.performClick();
        frames(activity, 1000);
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        assertEquals(R.drawable.ic_drawer, shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    @Test
    public void settingsToggleAndRowStoreShowNotificationAlways() {
        AuxDirectActivity activity = start();
        clickMenu(activity, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ToggleButton toggle = (ToggleButton) dialog.findViewById(R.id.togglebutton_show_always_notification);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // Read with default false, so this passes only if true was actually stored; the read below
        // uses default true for the same reason.
        assertTrue(activity.getSharedPreferences("preffile", Context.MODE_PRIVATE).getBoolean("SHOW_NOTIFICATION_ALWAYS", false));
        // Clicking the row flips the toggle too, so one toggle click and two row clicks leave the
        // value true for the reopened dialog.
        dialog.findViewById(R.id.linearlayout_show_always_notification).performClick();
        assertFalse(toggle.isChecked());
        assertFalse(activity.getSharedPreferences("preffile", Context.MODE_PRIVATE).getBoolean("SHOW_NOTIFICATION_ALWAYS", true));
        dialog.findViewById(R.id.linearlayout_show_always_notification).performClick();

        dialog.findViewById(R.id.button_no).performClick();
        // The dialog is still showing until the 300 ms wait has passed.
        assertTrue(dialog.isShowing());
        idle(300);
        assertFalse(dialog.isShowing());

        clickMenu(activity, 1);
        Dialog reopened = ShadowDialog.getLatestDialog();
        // The reopened dialog reads the stored value back into its toggle.
        assertTrue(((ToggleButton) reopened.findViewById(R.id.togglebutton_show_always_notification)).isChecked());
    }

    @Test
    public void infoLinksOpenTheirStorePagesAndBackCloses() {
        AuxDirectActivity activity = start();
        clickMenu(activity, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each pair of buttons leads to the same store page, so the eight links cover four package
        // ids.
        int[] links = {R.id.button_link1, R.id.button_link1a, R.id.button_link1aa, R.id.button_link1aaa,
                R.id.button_link2, R.id.button_link2a, R.id.button_link3, R.id.button_link3a};
        String[] pages = {"calrerel.auxdirectpro.de", "calrerel.auxdirectpro.de", "de.android.telnet2", "de.android.telnet2",
                "de.android.wifioverviewpro", "de.android.wifioverviewpro", "de.android.wlan_o_matic_pro", "de.android.wlan_o_matic_pro"};
        for (int i = 0; i < links.length; i++) {
            dialog.findViewById(links[i]).performClick();
            idle(300);
            // getNextStartedActivity takes the intent off the shadow's queue, so each pass reads
            // the intent started by that pass's click.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("http://market.android.com/details?id=" + pages[i], opened.getDataString());
        }
        dialog.findViewById(R.id.button_info_back).performClick();
        idle(300);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void disclaimerClosesOnItsButton() {
        AuxDirectActivity activity = start();
        clickMenu(activity, 4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The disclaimer's close button has the same id, button_no, as the settings dialog's.
        dialog.findViewById(R.id.button_no).performClick();
        idle(300);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void spotifyLoginItemOpensTheSignIn() {
        AuxDirectActivity activity = start();
        clickMenu(activity, 2);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 1487 is also AuxDirectServiceActivity.REQUEST_CODE; LoginActivity is the sign-in screen
        // of the Spotify authentication library.
        assertEquals(1487, started.requestCode);
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void dozeDialogShowsInPowerSaveModeUntilDoNotShowAgain() {
        Context context = RuntimeEnvironment.getApplication();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // With power save mode on, the activity shows the doze dialog as soon as it starts.
        shadowOf(powerManager).setIsPowerSaveMode(true);

        AuxDirectActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.checkbox1)).setChecked(true);
        dialog.findViewById(R.id.button_yes2).performClick();
        idle(300);
        assertFalse(dialog.isShowing());
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The request targets the app's own package.
        assertEquals("package:calrerel.auxdirect.de", request.getDataString());

        // Clearing the shadow's record means a null below proves the second activity showed no
        // dialog, even though power save mode is still on.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
