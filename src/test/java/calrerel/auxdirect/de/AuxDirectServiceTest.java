/*
 * Runs AuxDirectService under Robolectric against a local WebApiServer that Host starts with the
 * DATA fixture. The tests check the playback notification, headset plug and unplug, the
 * notification buttons, and token renewal through AuxDirectServiceActivity. Before each test
 * Host.reset receives name and value pairs for the service's fields, starting with myPlayer,
 * because myPlayer is static and would otherwise carry over between tests. The usual path is:
 * start delivers the Spotify tab's start intent, plugAndProbe sends a headset plug and attaches an
 * event probe to the player built in response, and waitForTrack polls until the notification shows
 * the fixture's track. Notification buttons are exercised by click, which delivers the intent the
 * button sends back to the service.
 */
package calrerel.auxdirect.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerNotificationCallback;
import com.spotify.sdk.android.player.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import webapiserver.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class AuxDirectServiceTest {

    /**
     * The fixture holds the token "good" and one track keyed p1, whose name, album, cover and
     * artist the notification is expected to show; PLAYLIST ends in p1, and a URI ending in
     * "unknown" has no entry.
     */
    private static final String DATA = "{'token': 'good', 'me': {}, 'playlists': [], 'tracks': {'p1': {'name': 'Open Highway',"
            + " 'album': {'name': 'Miles', 'images': [{'url': '{base}/cover.png'}]}, 'artists': [{'name': 'The Drivers'}]}}}";
    private static final String PLAYLIST = "spotify:user:auxfan:playlist:p1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WebApiServer server;
    private ServiceController<AuxDirectService> controller;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The events that the service's player reports, as a probe on the player sees them. */
    private final List<PlayerNotificationCallback.EventType> events = new ArrayList<>();

    @Before
    public void newProcess() throws Exception {
        Host.reset(AuxDirectService.class, "myPlayer", null, "HEADSET_IS_PLUGGED", false,
                "NO_AUX_DIRECT_SERVICE_ACTIVITY_START", false, "myArtist", null, "bitmap", null);
        // "renewed" is the token the sign-in answers with, as the renewal test asserts.
        server = Host.server(folder.getRoot(), DATA, "renewed");
    }

    @After
    public void stop() {
        // Tests that destroy the service themselves set controller to null, so it is not destroyed
        // a second time here.
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the service with the Spotify tab's start intent. */
    private AuxDirectService start(boolean showAlways, String playlistUri) {
        // Written before the service is built, so the service reads it when the start command
        // arrives.
        app.getSharedPreferences("preffile", Context.MODE_PRIVATE).edit().putBoolean("SHOW_NOTIFICATION_ALWAYS", showAlways).apply();
        // These extras use the same keys that AuxDirectServiceActivity puts on its restart intent;
        // shuffle on and endless off are what the notification's icons are later checked against.
        Intent intent = new Intent(app, AuxDirectService.class)
                .setAction("calrerel.auxdirect.de.customnotification.action.startforeground")
                .putExtra("ACCESSTOKEN", "good").putExtra("PLAYLISTURI", playlistUri).putExtra("PLAYLISTNAME", "Road Trip")
                .putExtra("SHUFFLE_PLAY", true).putExtra("ENDLESS_PLAY", false);
        // Flags 0 and startId 1; intents delivered later by click use startId 2.
        controller = Robolectric.buildService(AuxDirectService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private void plug(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    /** Plugs a headset and runs until the service's player exists, then puts the probe on it. */
    private void plugAndProbe() {
        plug(1);
        // Runs main-looper tasks one at a time until the plug has built a player.
        while (AuxDirectService.myPlayer == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Only events reported after this point are recorded, so a test that compares the whole
        // list either clears it first or expects only what follows.
        AuxDirectService.myPlayer.addPlayerNotificationCallback(new PlayerNotificationCallback() {
            @Override
            public void onPlaybackEvent(EventType eventType, PlayerState playerState) {
                events.add(eventType);
            }

            @Override
            public void onPlaybackError(ErrorType errorType, String message) {
            }
        });
    }

    private View notification(AuxDirectService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // bigContentView is the expanded layout as RemoteViews; apply inflates it into real views
        // under a throwaway parent. Every call inflates it again, so a view read earlier does not
        // update, and tests read it again after a change.
        return notification.bigContentView.apply(app, new FrameLayout(app));
    }

    private void waitForTrack(final AuxDirectService service) throws InterruptedException {
        // "Open Highway" is the name of track p1 in DATA, so the track look-up has finished once
        // the notification shows it.
        Host.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null
                && "Open Highway".equals(text(notification(service), R.id.status_bar_track_name)));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Clicks a notification button and hands the service the intent that the click sends. */
    private void click(AuxDirectService service, int id) {
        // Under Robolectric the service intent sent by the click is only recorded, so it is taken
        // from the queue and delivered to the service by hand.
        notification(service).findViewById(id).performClick();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle(0);
    }

    private PlayerState playerState() {
        // getPlayerState answers through a callback; the one-element array carries the answer out
        // of the lambda, and without idle(0) state[0] would still be null.
        final PlayerState[] state = new PlayerState[1];
        AuxDirectService.myPlayer.getPlayerState(playerState -> state[0] = playerState);
        idle(0);
        return state[0];
    }

    private int serviceActivityStarts() {
        int count = 0;
        // Drains the whole queue of started activities, so a second call counts only the starts
        // made since the first.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            if (AuxDirectServiceActivity.class.getName().equals(started.getComponent().getClassName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startGoesToTheForegroundOnlyWithShowAlways() {
        AuxDirectService service = start(true, PLAYLIST);
        // 164 is this service's notification id, separate from the 165 used by
        // AuxDirectAppService; the album line shows "Playlist " followed by the playlist name.
        assertEquals(164, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Playlist Road Trip", text(notification(service), R.id.status_bar_album_name));
        controller.destroy();

        // With show-always off, a newly started service puts up no foreground notification before
        // any plug.
        assertNull(shadowOf(start(false, PLAYLIST)).getLastForegroundNotification());
    }

    @Test
    public void plugPlaysThePlaylistAndShowsTheTrackAndUnplugPauses() throws Exception {
        final AuxDirectService service = start(true, PLAYLIST);
        plugAndProbe();
        // The player was given the playlist URI itself as its track URI.
        assertEquals(PLAYLIST, playerState().trackUri);
        assertTrue(playerState().playing);
        waitForTrack(service);
        View shown = notification(service);
        assertEquals("The Drivers", text(shown, R.id.status_bar_artist_name));
        assertEquals("Playlist Road Trip", text(shown, R.id.status_bar_album_name));
        assertTrue(((ImageView) shown.findViewById(R.id.status_bar_album_art)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.imagview_shuffle_play).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.imagview_endless_play).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.linearlayout_no_internet).getVisibility());

        // State 0 is an unplug; the service pauses, and the row also used for the no-internet
        // message now reads "Headset unplugged".
        plug(0);
        idle(0);
        assertFalse(playerState().playing);
        assertTrue(events.contains(PlayerNotificationCallback.EventType.PAUSE));
        shown = notification(service);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.linearlayout_no_internet).getVisibility());
        assertEquals("Headset unplugged", text(shown, R.id.textview_no_internet));
    }

    @Test
    public void notificationButtonsToggleSkipAndStop() throws Exception {
        AuxDirectService service = start(false, PLAYLIST);
        plugAndProbe();
        waitForTrack(service);
        events.clear();

        // Play toggles between pause and resume, and prev and next each produce TRACK_CHANGED; the
        // list is compared in order.
        click(service, R.id.status_bar_play);
        assertFalse(playerState().playing);
        click(service, R.id.status_bar_play);
        assertTrue(playerState().playing);
        click(service, R.id.status_bar_prev);
        click(service, R.id.status_bar_next);
        assertEquals(List.of(PlayerNotificationCallback.EventType.PAUSE, PlayerNotificationCallback.EventType.PLAY,
                PlayerNotificationCallback.EventType.TRACK_CHANGED, PlayerNotificationCallback.EventType.TRACK_CHANGED), events);

        // Collapse pauses at once, but the service stops itself only later, after no more than
        // 1000 ms.
        click(service, R.id.status_bar_collapse);
        assertFalse(playerState().playing);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(1000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        controller = null;
        // After destroy the player is shut down and no AuxDirectReceiver remains registered.
        assertTrue(AuxDirectService.myPlayer.isShutdown());
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof AuxDirectService.AuxDirectReceiver);
        }
    }

    @Test
    public void everyStartCommandLeavesOneThreeHourRefreshThatStopsWithTheService() {
        AuxDirectService service = start(true, PLAYLIST);
        // A second start command before destroy; four hours (14,400,000 ms) is longer than any
        // three-hour refresh, so an unchanged notification object means no refresh ran after the
        // service stopped.
        controller.startCommand(0, 2);
        controller.destroy();
        controller = null;
        Notification last = shadowOf(service).getLastForegroundNotification();
        idle(4 * 60 * 60 * 1000L);
        assertSame(last, shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void plugBuildsOnePlayerAndAReplacedPlayerIsShutDown() throws Exception {
        // The sign-in activity was already opened for an earlier plug
        start(false, PLAYLIST);
        // Only the sign-in guard is changed; the other fields keep what this test's start set.
        Host.reset(AuxDirectService.class, "NO_AUX_DIRECT_SERVICE_ACTIVITY_START", true);
        plugAndProbe();
        Player first = AuxDirectService.myPlayer;
        // Idling further leaves the same player, so one plug built exactly one.
        idle(0);
        assertSame(first, AuxDirectService.myPlayer);
        assertFalse(events.contains(PlayerNotificationCallback.EventType.LOST_PERMISSION));

        // A player that is not signed in is replaced on the next plug
        controller.destroy();
        // This start intent has no ACCESSTOKEN extra, and the player built on the next plug
        // reports that it is not logged in.
        controller = Robolectric.buildService(AuxDirectService.class, new Intent(app, AuxDirectService.class)
                .setAction("calrerel.auxdirect.de.customnotification.action.startforeground").putExtra("PLAYLISTURI", PLAYLIST))
                .create().startCommand(0, 1);
        plug(1);
        idle(0);
        first = AuxDirectService.myPlayer;
        assertFalse(first.isLoggedIn());
        // A second plug replaces that player, and the replaced one is shut down.
        plug(1);
        idle(0);
        assertNotSame(first, AuxDirectService.myPlayer);
        assertTrue(first.isShutdown());
    }

    @Test
    public void restartWithoutIntentReadsTheStoredChoice() throws Exception {
        app.getSharedPreferences("preffile", Context.MODE_PRIVATE).edit().putString("ACCESS_TOKEN", "good").putString("PLAYLIST_URI", PLAYLIST)
                .putString("PLAYLIST_NAME", "Road Trip").putBoolean("SHOW_NOTIFICATION_ALWAYS", true).apply();
        // Calling onStartCommand with a null intent makes the service take its token, playlist and
        // name from the preferences written above.
        controller = Robolectric.buildService(AuxDirectService.class, null).create();
        controller.get().onStartCommand(null, 0, 1);
        final AuxDirectService service = controller.get();
        plugAndProbe();
        assertEquals(PLAYLIST, playerState().trackUri);
        waitForTrack(service);
        assertEquals("Playlist Road Trip", text(notification(service), R.id.status_bar_album_name));
    }

    @Test
    public void lostPermissionShowsTheTwoLineMessage() throws Exception {
        AuxDirectService service = start(false, PLAYLIST);
        plugAndProbe();
        waitForTrack(service);
        // Another device of the same account starts playing
        Player other = new Player.Builder(new Config(app, "good", "other")).build(new Player.InitializationObserver() {
            @Override
            public void onInitialized(Player player) {
                player.play("spotify:user:auxfan:playlist:p1");
            }

            @Override
            public void onError(Throwable error) {
            }
        });
        idle(0);
        other.shutdown();
        assertTrue(events.contains(PlayerNotificationCallback.EventType.LOST_PERMISSION));
        View shown = notification(service);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.linearlayout_no_internet).getVisibility());
        // The two lines of the message are joined by a newline.
        assertEquals("Spotify playback permission lost\nPlayback was started on another device", text(shown, R.id.textview_no_internet));
    }

    @Test
    public void playbackErrorSkipsToTheNextTrack() {
        // Playback of a URI that is not a Spotify URI fails, and the service skips ahead, so
        // TRACK_CHANGED is the only event.
        start(false, "not a spotify uri");
        plugAndProbe();
        idle(0);
        assertEquals(List.of(PlayerNotificationCallback.EventType.TRACK_CHANGED), events);
    }

    @Test
    public void failedTrackLookUpOpensTheServiceActivityOnce() throws Exception {
        AuxDirectService service = start(false, "spotify:user:auxfan:playlist:unknown");
        plugAndProbe();
        // The sleep gives the failing look-up time to finish before the clock is moved past 2.5 s.
        Thread.sleep(500);
        idle(3000);
        // The plug itself opened it, so the failed look-up did not open it again
        assertEquals(1, serviceActivityStarts());

        // The guard was cleared after 2.5 s; a notification intent reads it again
        click(service, R.id.status_bar_play);
        // Pause and then play, two intents delivered; afterwards exactly one new start of the
        // sign-in activity is counted.
        click(service, R.id.status_bar_play);
        Thread.sleep(500);
        idle(0);
        assertEquals(1, serviceActivityStarts());
    }

    @Test
    public void serviceActivitySignsInAgainAndRestartsTheService() {
        // ENDLESS_PLAY is left unset, so the restart intent carries the preference default of
        // false; it is read below with default true, so the assert can tell a carried false from a
        // missing extra.
        app.getSharedPreferences("preffile", Context.MODE_PRIVATE).edit().putString("PLAYLIST_URI", PLAYLIST).putString("PLAYLIST_NAME", "Road Trip")
                .putBoolean("SHUFFLE_PLAY", true).apply();
        ActivityController<AuxDirectServiceActivity> activity = Robolectric.buildActivity(AuxDirectServiceActivity.class).setup();
        Host.answerSignIn(activity.get());

        assertEquals("renewed", app.getSharedPreferences("preffile", Context.MODE_PRIVATE).getString("ACCESS_TOKEN", null));
        assertEquals(AuxDirectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("calrerel.auxdirect.de.play", restart.getAction());
        assertEquals("renewed", restart.getStringExtra("ACCESSTOKEN"));
        assertEquals(PLAYLIST, restart.getStringExtra("PLAYLISTURI"));
        assertEquals("Road Trip", restart.getStringExtra("PLAYLISTNAME"));
        assertTrue(restart.getBooleanExtra("SHUFFLE_PLAY", false));
        assertFalse(restart.getBooleanExtra("ENDLESS_PLAY", true));
        // The restart intent sets the guard, so the restarted service does not open the sign-in
        // activity again.
        assertTrue(restart.getBooleanExtra("NO_AUX_DIRECT_SERVICE_ACTIVITY_START", false));
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void serviceActivityOnlyFinishesWhenSignInFails() {
        // With the spotify.stub.token property cleared, the sign-in returns no token, so no
        // service is started, yet the activity still finishes.
        System.clearProperty("spotify.stub.token");
        ActivityController<AuxDirectServiceActivity> activity = Robolectric.buildActivity(AuxDirectServiceActivity.class).setup();
        Host.answerSignIn(activity.get());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.get().isFinishing());
    }
}
