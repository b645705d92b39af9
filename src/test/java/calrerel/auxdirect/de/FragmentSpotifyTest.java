/*
 * Robolectric tests for the Spotify tab, run against a local WebApiServer that serves the DATA
 * account from a temporary folder. start builds that server with the product and sign-in token for
 * the test and opens AuxDirectActivity. signedIn then drives the SDK login through
 * Host.answerSignIn and waits until the playlists and their covers have loaded. The tests check
 * the values written to "preffile", the static profile views on AuxDirectActivity, dialogs, the
 * extras in the service start intent, and the swipe and connectivity paths that open the sign-in.
 * The server field is shared so stopServer can close it after each test.
 */
package calrerel.auxdirect.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.spotify.sdk.android.authentication.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

import webapiserver.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentSpotifyTest {

    /** Two playlists are kept; one without a cover and one without tracks are left out. */
    private static final String DATA = "{'token': 'good', 'me': {'id': 'auxfan', 'display_name': 'Aux Fan',"
            + " 'product': 'PRODUCT', 'images': [{'url': '{base}/cover.png'}]}, 'tracks': {}, 'playlists': ["
            + "{'id': 'p1', 'name': 'Road Trip', 'uri': 'spotify:user:auxfan:playlist:p1', 'owner': {'href': '{base}/v1/users/auxfan'},"
            + " 'tracks': {'total': 12}, 'images': [{'url': '{base}/cover.png'}]},"
            + "{'id': 'p2', 'name': 'No Cover', 'uri': 'spotify:user:auxfan:playlist:p2', 'owner': {'href': '{base}/v1/users/auxfan'},"
            + " 'tracks': {'total': 3}, 'images': []},"
            + "{'id': 'p3', 'name': 'Empty', 'uri': 'spotify:user:auxfan:playlist:p3', 'owner': {'href': '{base}/v1/users/auxfan'},"
            + " 'tracks': {'total': 0}, 'images': [{'url': '{base}/cover.png'}]},"
            + "{'id': 'p4', 'name': 'Morning Run', 'uri': 'spotify:user:runclub:playlist:p4', 'owner': {'href': '{base}/v1/users/runclub'},"
            + " 'tracks': {'total': 8}, 'images': [{'url': '{base}/missing.png'}]}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by start or directly by a test. Left null by tests that never need the web API, which is
     * why stopServer checks it.
     */
    private WebApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private AuxDirectActivity start(String product, String signInToken) throws Exception {
        // PRODUCT is replaced by the account type, such as "premium" or "open". signInToken is
        // what the sign-in returns: "good" matches the token in DATA and loads the account,
        // "wrong" is stored but loads nothing, and null leaves ACCESS_TOKEN unset.
        server = Host.server(folder.getRoot(), DATA.replace("PRODUCT", product), signInToken);
        AuxDirectActivity activity = Robolectric.buildActivity(AuxDirectActivity.class).setup().get();
        // Runs the work that setup posted to the main thread, so the tab is in its initial state
        // before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Signs in through the drawer's login and waits until the playlists and covers are there. */
    private AuxDirectActivity signedIn(String product) throws Exception {
        AuxDirectActivity activity = start(product, "good");
        FragmentSpotify.spotifyLogIn();
        Host.answerSignIn(activity);
        final ListView list = playlists(activity);
        // The covers load after the list itself, so this waits for both bitmaps. Items 0 and 1
        // exist because DATA keeps exactly two playlists.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && ((PlaylistInfos) list.getAdapter().getItem(0)).playlistBitmap != null
                && ((PlaylistInfos) list.getAdapter().getItem(1)).playlistBitmap != null);
        return activity;
    }

    private static ListView playlists(AuxDirectActivity activity) {
        return (ListView) activity.findViewById(R.id.listview_playlist);
    }

    private static View row(AuxDirectActivity activity, int position) {
        ListView list = playlists(activity);
        // Passing a null convertView makes the adapter build a fresh row from its current state,
        // so the marks seen here reflect clicks made after the list loaded.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String pref(String key) {
        return app.getSharedPreferences("preffile", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void signInStoresTheTokenAndLoadsTheAccount() throws Exception {
        AuxDirectActivity activity = signedIn("premium");
        assertEquals("good", pref("ACCESS_TOKEN"));
        // DATA has four playlists. "No Cover" and "Empty" are dropped, which leaves two.
        assertEquals(2, playlists(activity).getAdapter().getCount());
    }

    @Test
    public void failedSignInLoadsNothing() throws Exception {
        AuxDirectActivity activity = start("premium", null);
        FragmentSpotify.spotifyLogIn();
        Host.answerSignIn(activity);
        // A failed sign-in produces no visible change to wait for, so the test sleeps to let
        // background work end and then idles the main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pref("ACCESS_TOKEN"));
        assertNull(playlists(activity).getAdapter());
        // The owner label keeps its default text "Spotify" when no profile has loaded.
        assertEquals("Spotify", AuxDirectActivity.tv_spotify_owner.getText().toString());
    }

    @Test
    public void signInRedirectSetsTheTokenInMemory() throws Exception {
        AuxDirectActivity activity = start("premium", null);
        // The access_token in the redirect URI fragment ("fresh") is set on FragmentSpotify in
        // memory only. It is not written to ACCESS_TOKEN.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("auxdirect://callback#access_token=fresh&token_type=Bearer")));
        assertEquals("fresh", FragmentSpotify.accessToken);
        assertNull(pref("ACCESS_TOKEN"));
    }

    @Test
    public void profileShowsInTheBarAndAFreeAccountGetsTheNoPremiumDialog() throws Exception {
        signedIn("open");
        // The profile picture is set as the view's background once it has been downloaded, so the
        // test waits for a BitmapDrawable before checking the bar.
        Host.waitFor(() -> AuxDirectActivity.iv_owner.getBackground() instanceof BitmapDrawable);
        assertEquals("Aux Fan", AuxDirectActivity.tv_spotify_owner.getText().toString());
        // The bar shows display_name, and the sub line shows the account id in parentheses:
        // "auxfan" becomes "(auxfan)".
        assertEquals("(auxfan)", AuxDirectActivity.tv_sub_owner.getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content view wraps one layout, and its first child holds the no-premium
        // text shown for the "open" product.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.str_no_premium), ((TextView) layout.getChildAt(0)).getText().toString());
    }

    @Test
    public void premiumAccountGetsNoDialog() throws Exception {
        signedIn("premium");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongTokenChangesNothingOnScreen() throws Exception {
        AuxDirectActivity activity = start("premium", "wrong");
        FragmentSpotify.spotifyLogIn();
        Host.answerSignIn(activity);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wrong", pref("ACCESS_TOKEN"));
        assertEquals("Spotify", AuxDirectActivity.tv_spotify_owner.getText().toString());
        assertNull(playlists(activity).getAdapter());
    }

    @Test
    public void playlistRowsShowNameTracksOwnerAndCoverAndOneIsPicked() throws Exception {
        AuxDirectActivity activity = signedIn("premium");
        assertEquals("Playlists: 2", text(activity.findViewById(android.R.id.content), R.id.textview_playlist_subs));
        View first = row(activity, 0);
        assertEquals("Road Trip", text(first, R.id.textview_playlist_name));
        // The track count comes from tracks.total. The owner is the last path segment of
        // owner.href in upper case, so .../users/auxfan becomes "AUXFAN".
        assertEquals("Tracks: 12", text(first, R.id.textview_playlist_greator));
        assertEquals("Owner: AUXFAN", text(first, R.id.textview_playlist_discription));
        PlaylistInfos road = (PlaylistInfos) playlists(activity).getAdapter().getItem(0);
        PlaylistInfos run = (PlaylistInfos) playlists(activity).getAdapter().getItem(1);
        // p1's cover.png loads as a real image. p4 points at missing.png and ends up with the
        // noten drawable instead, but it is still listed.
        assertNotEquals(R.drawable.noten, shadowOf(road.playlistBitmap).getCreatedFromResId());
        assertEquals(R.drawable.noten, shadowOf(run.playlistBitmap).getCreatedFromResId());
        assertEquals("Owner: RUNCLUB", text(row(activity, 1), R.id.textview_playlist_discription));

        // With nothing saved, one of the two playlists is chosen automatically. The test accepts
        // either one but requires the stored URI, position and name to describe the same item.
        String picked = pref("PLAYLIST_URI");
        assertTrue(picked.equals(road.playlistURI) || picked.equals(run.playlistURI));
        int position = app.getSharedPreferences("preffile", Context.MODE_PRIVATE).getInt("PLAYLIST_POSITION", -1);
        assertEquals(picked, ((PlaylistInfos) playlists(activity).getAdapter().getItem(position)).playlistURI);
        assertEquals(pref("PLAYLIST_NAME"), ((PlaylistInfos) playlists(activity).getAdapter().getItem(position)).playlistName);
    }

    @Test
    public void savedChoiceIsMarked() throws Exception {
        // Seeds p4 at position 1 so that signing in must mark row 1 and leave row 0 unmarked.
        app.getSharedPreferences("preffile", Context.MODE_PRIVATE).edit().putString("PLAYLIST_URI", "spotify:user:runclub:playlist:p4")
                .putInt("PLAYLIST_POSITION", 1).apply();
        AuxDirectActivity activity = signedIn("premium");
        assertTrue(((ToggleButton) row(activity, 1).findViewById(R.id.tooglebutton_mark)).isChecked());
        assertFalse(((ToggleButton) row(activity, 0).findViewById(R.id.tooglebutton_mark)).isChecked());
    }

    @Test
    public void savedChoiceAtTheFirstPositionIsKept() throws Exception {
        // Chosen as the first playlist, under the name it had then
        app.getSharedPreferences("preffile", Context.MODE_PRIVATE).edit().putString("PLAYLIST_URI", "spotify:user:auxfan:playlist:p1")
                .putString("PLAYLIST_NAME", "Roadtrip").putInt("PLAYLIST_POSITION", 0).apply();
        // The saved URI and the old name "Roadtrip" must survive loading, even though the playlist
        // is now called "Road Trip", and row 1 must stay unmarked.
        AuxDirectActivity activity = signedIn("premium");
        assertEquals("spotify:user:auxfan:playlist:p1", pref("PLAYLIST_URI"));
        assertEquals("Roadtrip", pref("PLAYLIST_NAME"));
        assertFalse(((ToggleButton) row(activity, 1).findViewById(R.id.tooglebutton_mark)).isChecked());
    }

    @Test
    public void markButtonChoosesThatPlaylistAlone() throws Exception {
        AuxDirectActivity activity = signedIn("premium");
        // Clicks each row's mark button in turn. After each click only that row is checked, and 1
        // - position is the other of the two rows.
        for (int position = 0; position < 2; position++) {
            row(activity, position).findViewById(R.id.button_mark_playlist).performClick();
            assertEquals(position, app.getSharedPreferences("preffile", Context.MODE_PRIVATE).getInt("PLAYLIST_POSITION", -1));
            assertEquals(((PlaylistInfos) playlists(activity).getAdapter().getItem(position)).playlistURI, pref("PLAYLIST_URI"));
            assertTrue(((ToggleButton) row(activity, position).findViewById(R.id.tooglebutton_mark)).isChecked());
            assertFalse(((ToggleButton) row(activity, 1 - position).findViewById(R.id.tooglebutton_mark)).isChecked());
        }
    }

    @Test
    public void shuffleAndEndlessAreStoredAndShownOnResume() throws Exception {
        // Needs no server. Shuffle is clicked once (on) and endless twice (back off). Reading
        // ENDLESS_PLAY with a default of true proves that false was actually written.
        AuxDirectActivity activity = Robolectric.buildActivity(AuxDirectActivity.class).setup().get();
        ((ToggleButton) activity.findViewById(R.id.tooglebutton_shuffle_play)).performClick();
        ((ToggleButton) activity.findViewById(R.id.tooglebutton_endless_play)).performClick();
        ((ToggleButton) activity.findViewById(R.id.tooglebutton_endless_play)).performClick();
        assertTrue(app.getSharedPreferences("preffile", Context.MODE_PRIVATE).getBoolean("SHUFFLE_PLAY", false));
        assertFalse(app.getSharedPreferences("preffile", Context.MODE_PRIVATE).getBoolean("ENDLESS_PLAY", true));

        // A fresh process and a new activity must restore both toggles from the stored
        // preferences.
        Host.newProcess();
        AuxDirectActivity reopened = Robolectric.buildActivity(AuxDirectActivity.class).setup().get();
        assertTrue(((ToggleButton) reopened.findViewById(R.id.tooglebutton_shuffle_play)).isChecked());
        assertFalse(((ToggleButton) reopened.findViewById(R.id.tooglebutton_endless_play)).isChecked());
    }

    @Test
    public void startButtonStartsTheServiceWithTheChosenPlaylistAndCloses() throws Exception {
        // With AuxDirectAppService reported as running, the start button must stop it before
        // starting AuxDirectService.
        ActivityManager.RunningServiceInfo appService = new ActivityManager.RunningServiceInfo();
        appService.service = new ComponentName(app, AuxDirectAppService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(appService));
        AuxDirectActivity activity = signedIn("premium");
        // Picks row 1 (p4, "Morning Run") and turns endless on. Shuffle is left untouched, so its
        // extra must be false.
        row(activity, 1).findViewById(R.id.button_mark_playlist).performClick();
        ((ToggleButton) activity.findViewById(R.id.tooglebutton_endless_play)).performClick();

        activity.findViewById(R.id.button_start_service).performClick();
        assertEquals(AuxDirectAppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AuxDirectService.class.getName(), started.getComponent().getClassName());
        assertEquals("calrerel.auxdirect.de.customnotification.action.startforeground", started.getAction());
        // The start intent carries the token, the chosen playlist's URI and name, and both play
        // flags as extras.
        assertEquals("good", started.getStringExtra("ACCESSTOKEN"));
        assertEquals("spotify:user:runclub:playlist:p4", started.getStringExtra("PLAYLISTURI"));
        assertEquals("Morning Run", started.getStringExtra("PLAYLISTNAME"));
        assertFalse(started.getBooleanExtra("SHUFFLE_PLAY", true));
        assertTrue(started.getBooleanExtra("ENDLESS_PLAY", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startButtonSendsTheSavedChoiceWhenTheListShrank() throws Exception {
        // Saved as the sixth playlist when there were more
        app.getSharedPreferences("preffile", Context.MODE_PRIVATE).edit().putString("PLAYLIST_URI", "spotify:user:runclub:playlist:p4")
                .putString("PLAYLIST_NAME", "Morning Run").putInt("PLAYLIST_POSITION", 5).apply();
        // The saved position 5 is past the end of the two-item list, and the start button must
        // still send the saved URI.
        AuxDirectActivity activity = signedIn("premium");
        activity.findViewById(R.id.button_start_service).performClick();
        assertEquals("spotify:user:runclub:playlist:p4", shadowOf(app).getNextStartedService().getStringExtra("PLAYLISTURI"));

        // The tab shown again with the loaded list
        AuxDirectActivity reopened = Robolectric.buildActivity(AuxDirectActivity.class).setup().get();
        // This activity is built without signing in again, yet it must send the saved URI and name
        // and then close.
        reopened.findViewById(R.id.button_start_service).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("spotify:user:runclub:playlist:p4", started.getStringExtra("PLAYLISTURI"));
        assertEquals("Morning Run", started.getStringExtra("PLAYLISTNAME"));
        assertTrue(reopened.isFinishing());
    }

    @Test
    public void startButtonWithNoPlaylistsStartsNothing() throws Exception {
        // An account with no playlists. The test waits for "Playlists: 0", then clicks start
        // twice, and neither click may start a service or close the activity.
        server = Host.server(folder.getRoot(), "{'token': 'good', 'me': {'id': 'auxfan', 'product': 'premium', 'images': []},"
                + " 'tracks': {}, 'playlists': []}", "good");
        AuxDirectActivity activity = Robolectric.buildActivity(AuxDirectActivity.class).setup().get();
        FragmentSpotify.spotifyLogIn();
        Host.answerSignIn(activity);
        Host.waitFor(() -> "Playlists: 0".equals(text(activity.findViewById(android.R.id.content), R.id.textview_playlist_subs)));
        activity.findViewById(R.id.button_start_service).performClick();
        activity.findViewById(R.id.button_start_service).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startButtonWithoutTokenDoesNothing() throws Exception {
        // With no token, start does nothing, even though the service is not running.
        AuxDirectActivity activity = start("premium", null);
        activity.findViewById(R.id.button_start_service).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelButtonStopsTheRunningService() throws Exception {
        // While AuxDirectService is reported as running, the cancel button is visible and start
        // reads "Restart service". Cancel stops it, hides itself and restores the label to "Start
        // service".
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, AuxDirectService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
        AuxDirectActivity activity = start("premium", null);
        TextView startButton = (TextView) activity.findViewById(R.id.button_start_service);
        View cancel = activity.findViewById(R.id.button_cancel_service);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("Restart service", startButton.getText().toString());

        cancel.performClick();
        assertEquals(AuxDirectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals("Start service", startButton.getText().toString());
    }

    /**
     * A refresh normally needs a real gesture, so the private mListener field is read by
     * reflection and its onRefresh is called directly. Setting refreshing to true first makes the
     * final check show that the handler cleared the spinner.
     */
    private static void swipe(AuxDirectActivity activity) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_playlists);
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void swipeOpensTheSignInWhileOnline() throws Exception {
        AuxDirectActivity activity = start("premium", null);
        swipe(activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // While online, a swipe opens the Spotify SDK LoginActivity for result with request code
        // 1487 and keeps the no-internet banner hidden.
        assertEquals(1487, started.requestCode);
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.linearlayout_no_internet).getVisibility());
    }

    @Test
    public void swipeWithoutNetworkShowsTheBannerInstead() throws Exception {
        AuxDirectActivity activity = start("premium", null);
        // A null active network counts as offline. The swipe must then show the banner and open no
        // sign-in.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        swipe(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearlayout_no_internet).getVisibility());
    }

    @Test
    public void connectivityBroadcastWithANetworkOpensTheSignInAlsoOnceReopened() throws Exception {
        // An earlier activity is created and destroyed first. The connectivity broadcast must
        // still open the sign-in on the new activity, which shows that the reaction follows the
        // current activity rather than the destroyed one.
        Robolectric.buildActivity(AuxDirectActivity.class).setup().destroy();
        AuxDirectActivity activity = start("premium", null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1487, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
