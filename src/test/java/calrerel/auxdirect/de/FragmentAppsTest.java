/*
 * Robolectric tests for the Apps tab that fake installed music apps through the shadow package
 * manager, open AuxDirectActivity and wait for its scan, then check the rows, the choice stored in
 * "preffile", the start and cancel buttons, and how AuxDirectAppService reacts to headset
 * broadcasts. The four arrays are indexed by the same app position, and that index is what the
 * code stores under WHICH_APP_START. Every test depends on newProcess running first and reads or
 * seeds the shared prefs object.
 */
package calrerel.auxdirect.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FragmentAppsTest {

    /**
     * ROWS, SELECT, TOGGLES and PACKAGES are parallel: index i names the same app in each, and i
     * is the value expected under WHICH_APP_START, so tunein.player is 2 and the Samsung player is
     * 3.
     */
    private static final int[] ROWS = {R.id.relativelayout_deezer, R.id.relativelayout_google, R.id.relativelayout_tunein, R.id.relativelayout_samsung_music};
    private static final int[] SELECT = {R.id.button_select_deezer, R.id.button_select_google, R.id.button_select_tunein, R.id.button_select_samsung};
    private static final int[] TOGGLES = {R.id.tooglebutton_app_deezer, R.id.tooglebutton_app_google, R.id.tooglebutton_app_tunein, R.id.tooglebutton_app_samsung};
    private static final String[] PACKAGES = {"deezer.android.app", "com.google.android.music", "tunein.player", "com.sec.android.app.music"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the file and mode the code under test uses. The tests read the choices it writes
     * here and seed choices for it to pick up on the next start.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("preffile", Context.MODE_PRIVATE);

    @Before
    public void newProcess() throws Exception {
        // Runs before every test so that each one starts from what Host.reset sets up for
        // FragmentApps and the two preference keys given with their values.
        Host.reset(FragmentApps.class, "WHICH_APP_START", 10, "APP_PACKAGE_NAME", null);
    }

    /** Installs a launchable app on the host. */
    private void install(String packageName) {
        // A package entry alone is not launchable. The activity and the MAIN/LAUNCHER filter added
        // below let a launcher query for this package resolve, which is what the scan and the
        // headset launch need.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The launch activity is the package name plus ".Main", for example
        // deezer.android.app.Main.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Opens the app and waits for the Apps tab's scan. */
    private AuxDirectActivity start() throws Exception {
        final AuxDirectActivity activity = Robolectric.buildActivity(AuxDirectActivity.class).setup().get();
        // The scan finishes after setup returns, so this polls until its result is visible. Every
        // test installs Deezer, TuneIn or neither, so one of these three views always appears.
        Host.waitFor(() -> activity.findViewById(R.id.textview_no_apps).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.relativelayout_deezer).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.relativelayout_tunein).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static boolean checked(AuxDirectActivity activity, int toggle) {
        return ((ToggleButton) activity.findViewById(toggle)).isChecked();
    }

    @Test
    public void scanShowsARowWithItsIconForEachAppFound() throws Exception {
        install("deezer.android.app");
        install("tunein.player");
        // Spotify is not one of the four known packages, so it gets no row and its install must
        // not change the result.
        install("com.spotify.music");
        AuxDirectActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativelayout_deezer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativelayout_tunein).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relativelayout_google).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.relativelayout_samsung_music).getVisibility());
        // An ImageView with a drawable shows that the icon was taken from the installed package,
        // not just that the row was shown.
        assertNotNull(((ImageView) activity.findViewById(R.id.imageview_deezer)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageview_tunein)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.textview_no_apps).getVisibility());
    }

    @Test
    public void withNoAppTheStartButtonOnlyShowsItsToast() throws Exception {
        AuxDirectActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_no_apps).getVisibility());
        // With no app found, the start button only shows a toast. It starts no service and does
        // not close the activity.
        activity.findViewById(R.id.button_start_app_service).performClick();
        assertEquals(app.getString(R.string.str_no_apps_found_cannot_start_service), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstAppFoundIsChosenAndAStoredChoiceIsShown() throws Exception {
        install("tunein.player");
        install("com.sec.android.app.music");
        AuxDirectActivity activity = start();
        // TuneIn (index 2) and the Samsung player (index 3) are both installed, and the lower
        // index, which is the first one found, is stored with its package name.
        assertEquals(2, prefs.getInt("WHICH_APP_START", -1));
        assertEquals("tunein.player", prefs.getString("APP_PACKAGE_NAME", null));
        assertTrue(checked(activity, R.id.tooglebutton_app_tunein));
        assertFalse(checked(activity, R.id.tooglebutton_app_samsung));

        // Storing index 3 before reopening shows that a saved choice wins over the first-found
        // default and is not overwritten.
        prefs.edit().putInt("WHICH_APP_START", 3).putString("APP_PACKAGE_NAME", "com.sec.android.app.music").apply();
        AuxDirectActivity reopened = start();
        assertTrue(checked(reopened, R.id.tooglebutton_app_samsung));
        assertFalse(checked(reopened, R.id.tooglebutton_app_tunein));
        assertEquals("com.sec.android.app.music", prefs.getString("APP_PACKAGE_NAME", null));
    }

    @Test
    public void eachSelectButtonChoosesItsAppAlone() throws Exception {
        for (String packageName : PACKAGES) {
            install(packageName);
        }
        AuxDirectActivity activity = start();
        // After clicking SELECT[i], only TOGGLES[i] may be checked. The inner loop compares i == j
        // for all four toggles, and the prefs must hold i and PACKAGES[i].
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, activity.findViewById(ROWS[i]).getVisibility());
            activity.findViewById(SELECT[i]).performClick();
            assertEquals(i, prefs.getInt("WHICH_APP_START", -1));
            assertEquals(PACKAGES[i], prefs.getString("APP_PACKAGE_NAME", null));
            for (int j = 0; j < 4; j++) {
                assertEquals(i == j, checked(activity, TOGGLES[j]));
            }
        }
    }

    @Test
    public void startStopsTheSpotifyServiceStartsTheAppServiceAndCloses() throws Exception {
        // Pretends AuxDirectService is already running. The start click must stop it before
        // starting AuxDirectAppService with the startforeground action and then finish the
        // activity.
        ActivityManager.RunningServiceInfo spotifyService = new ActivityManager.RunningServiceInfo();
        spotifyService.service = new ComponentName(app, AuxDirectService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(spotifyService));
        install("deezer.android.app");
        AuxDirectActivity activity = start();
        activity.findViewById(R.id.button_start_app_service).performClick();
        assertEquals(AuxDirectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AuxDirectAppService.class.getName(), started.getComponent().getClassName());
        assertEquals("calrerel.auxdirect.de.customnotification.action.startforeground", started.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStopsTheAppService() throws Exception {
        // While AuxDirectAppService is reported as running, the cancel button is shown. Clicking
        // it stops the service, shows a toast, hides itself and resets the start button's label to
        // "Start service".
        ActivityManager.RunningServiceInfo appService = new ActivityManager.RunningServiceInfo();
        appService.service = new ComponentName(app, AuxDirectAppService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(appService));
        AuxDirectActivity activity = start();
        View cancel = activity.findViewById(R.id.button_cancel_app_start_service);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertEquals(AuxDirectAppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.str_aux_direct_service_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals("Start service", ((TextView) activity.findViewById(R.id.button_start_app_service)).getText().toString());
    }

    /**
     * Starts the service the way the start button does, with the same action, then runs
     * onStartCommand with flags 0 and startId 1.
     */
    private ServiceController<AuxDirectAppService> startAppService() {
        Intent intent = new Intent(app, AuxDirectAppService.class).setAction("calrerel.auxdirect.de.customnotification.action.startforeground");
        return Robolectric.buildService(AuxDirectAppService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Sends a headset plug broadcast with the given "state" extra, then idles the main looper so
     * the receiver has handled it before the test asserts.
     */
    private void plug(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void appServiceLaunchesTheChosenAppWhenAHeadsetIsPlugged() {
        install("deezer.android.app");
        prefs.edit().putString("APP_PACKAGE_NAME", "deezer.android.app").apply();
        ServiceController<AuxDirectAppService> controller = startAppService();
        // The foreground notification must use the app icon, and its content intent must reopen
        // AuxDirectActivity.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(R.drawable.icon_aux_direct, notification.getSmallIcon().getResId());
        assertEquals(AuxDirectActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // State 0 (unplugged) launches nothing. State 1 launches the stored package, and that
        // launch needs FLAG_ACTIVITY_NEW_TASK because it comes from a service rather than an
        // activity.
        plug(0);
        assertNull(shadowOf(app).getNextStartedActivity());
        plug(1);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("deezer.android.app", launched.getComponent().getPackageName());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Destroying the service must leave foreground mode and unregister its HeadsetReceiver, or
        // plug events would keep launching apps.
        controller.destroy();
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof AuxDirectAppService.HeadsetReceiver);
        }
    }

    @Test
    public void appServiceLaunchesNothingForAnUnsetOrUninstalledApp() {
        // The first plug comes with no package stored. The second comes with a package stored that
        // is not installed, since this test installs nothing. Neither plug may start an activity.
        ServiceController<AuxDirectAppService> controller = startAppService();
        plug(1);
        prefs.edit().putString("APP_PACKAGE_NAME", "deezer.android.app").apply();
        plug(1);
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.destroy();
    }
}
