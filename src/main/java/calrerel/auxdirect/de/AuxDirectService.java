/*
 * Runs a background Spotify playlist player that follows the headset jack: plugging in starts or
 * resumes playback, unplugging pauses it, and a custom foreground notification offers previous,
 * play/pause, next and close buttons. onStartCommand takes the playlist URI, token and play
 * options from the starting intent's extras, or from the shared preferences file when there are
 * none, and then handles the button actions that the notification sends back as service intents.
 * The nested receiver records headset, screen and connectivity broadcasts in static flags, which
 * showNotification reads. initPlayer builds the player, and its playback events start Web API
 * lookups of title, artist and cover, each of which ends by rebuilding the notification. Two
 * self-restarting countdown timers refresh the notification from time to time.
 */
package calrerel.auxdirect.de;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.PlaybackBitrate;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerNotificationCallback;
import com.spotify.sdk.android.player.PlayerState;
import com.spotify.sdk.android.player.PlayerStateCallback;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.Track;

/**
 * Most state is static, so the receiver, the timers, the async tasks and the player callbacks all
 * read and write the same values. The prev, play and next actions only act while
 * HEADSET_IS_PLUGGED is true.
 */
public class AuxDirectService extends Service
{
    private static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    /**
     * Set to the application context in onCreate and again in each onStartCommand. The receiver,
     * the timers and the async tasks pass it to showNotification and startActivity.
     */
    static Context context;
    private static Notification myNotification;
    static String TAG = "AuxDirectPro";
    /**
     * Starts as a single space so the playlist line built in showNotification has a value before
     * any playlist name arrives. Extras or preferences overwrite it on each start command.
     */
    private static String playlistname = " ";
    /**
     * Comes from the ACCESSTOKEN extra or the ACCESS_TOKEN preference. initPlayer uses it for both
     * the player and the Web API service.
     */
    public static String accessToken = null;
    /**
     * Stays null until the first player finishes initializing. After that it is only replaced
     * inside onInitialized, so the isShutdown checks elsewhere decide whether it can still be
     * used.
     */
    public static Player myPlayer = null;
    public static String PREF_FILE_NAME = "preffile";
    /**
     * One-shot guard. The receiver and the track lookup set it to true before opening
     * AuxDirectServiceActivity, so that a burst of events opens the activity once. Their delayed
     * runnables only write false to the preferences. The field itself is reloaded from extras or
     * preferences on the next start command. It also decides whether TITELNAME is persisted and
     * whether AUDIO_FLUSH triggers the title comparison.
     */
    public static boolean NO_AUX_DIRECT_SERVICE_ACTIVITY_START = false;
    /**
     * Recomputed on every broadcast the receiver gets and on temporary player errors. When false,
     * showNotification shows the no-internet strip.
     */
    public static boolean HAVE_INTERNET_CONNECTION = false;
    /**
     * The service's own view of playback, kept in step with pause, resume and player events. It is
     * only used to pick the play or pause icon.
     */
    public static boolean IS_PLAYING = false;
    /**
     * A one-shot pass that lets showNotification rebuild the notification while the screen is off.
     * The three-hour timer sets it, and showNotification clears it on entry.
     */
    public static boolean SHOW_NOTIFICATION = false;
    private static Bitmap bitmap = null;
    public static boolean SCREEN_IS_ON = false;
    /**
     * False until an ACTION_HEADSET_PLUG broadcast with state 1 reaches the receiver. It gates the
     * playback actions, the notification buttons and whether the notification stays in the
     * foreground.
     */
    public static boolean HEADSET_IS_PLUGGED = false;
    /**
     * Filled from the first listed artist by DownloadTrackInfoFromURL. An empty artist list keeps
     * the previous value.
     */
    private static String myArtist = null;
    private static String albumname = null;
    /**
     * Filled from the first album image. DownloadTrackInfoFromURL hands it to DownloadImageTask
     * for the cover bitmap.
     */
    private static String imageURL = null;
    /**
     * Position and length text shown in the large notification view, for example "1:05 / 3:35 s.".
     */
    private static String trackDuration = " ";
    private AuxDirectReceiver myReceiver;
    private String playlisturi = null;
    /**
     * Name of the current track. It is loaded from the TITELNAME preference on each start command
     * and updated by each successful track lookup. DownloadTrackAndCompare compares the playing
     * track's name against it.
     */
    private String TITELNAME = null;
    private Player.Builder myOwnPlayer = null;
    private boolean SHUFFLE_PLAY = false;
    private boolean ENDLESS_PLAY = false;
    private boolean SHOW_NOTIFICATION_ALWAYS = false;
    private SpotifyApi api = null;
    /**
     * Web API client. initPlayer creates it with the same token as the player, and both download
     * tasks use it for getTrack.
     */
    private kaaes.spotify.webapi.android.SpotifyService spotifyService = null;
    /**
     * Repeating 1.5-second refresh. onFinish restarts it, and initPlayer cancels and restarts it
     * once playback begins. The 1000 ms interval only drives onTick, which is empty.
     */
    public MyCount counter = new MyCount(1500L, 1000L);
    /**
     * Placeholder instance. Each onStartCommand cancels it and replaces it with a three-hour timer
     * before starting it.
     */
    public MyCountThreeHours counterThreeHours = new MyCountThreeHours(1500L, 1000L);
    /**
     * Tracks whether myReceiver is registered, so that unregisterReceiver in onDestroy and the
     * check in onStartCommand stay in step.
     */
    public boolean RECEIVER_IS_REGISTERED = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();

        // SHOW_NOTIFICATION_ALWAYS is read only here, so a changed preference takes effect the
        // next time the service is created.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SHOW_NOTIFICATION_ALWAYS = prefs.getBoolean("SHOW_NOTIFICATION_ALWAYS", SHOW_NOTIFICATION_ALWAYS);

        myReceiver = new AuxDirectReceiver();
        // One receiver listens for connectivity, headset plug, screen on/off and media button
        // broadcasts. The same filter is built again in onStartCommand.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        // Gives the flag a value before the first broadcast arrives.
        HAVE_INTERNET_CONNECTION = checkInternetConnection();

        this.registerReceiver(myReceiver, filter);
        RECEIVER_IS_REGISTERED = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);


        context = getApplicationContext();

        // 3 * 60 * 60 * 1000 = 10,800,000 ms. The long literal keeps the product in long
        // arithmetic.
        long threeHours = 3 * 60 * 60 * 1000L;
        // The 30-minute interval only drives onTick, which is empty, so only onFinish matters.
        // The timer of an earlier start command is cancelled, so one refresh runs.
        counterThreeHours.cancel();
        counterThreeHours = new MyCountThreeHours(threeHours, 30 * 60 * 1000);
        counterThreeHours.start();

        // Reads the current screen state on every start, so the showNotification calls further
        // down pass their screen check without waiting for a screen broadcast.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            //isInteractive() ist erst ab API 20 verfügbar
            SCREEN_IS_ON = pm.isInteractive();
        } else
        {
            SCREEN_IS_ON = pm.isScreenOn();
        }

        // Registers only when the flag is false, so repeated start commands do not register a
        // second receiver.
        if (!RECEIVER_IS_REGISTERED)
        {
            myReceiver = new AuxDirectReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

            this.registerReceiver(myReceiver, filter);
            RECEIVER_IS_REGISTERED = true;
        }

        // Settings come from the extras when the intent has any. Otherwise, and also when the
        // system restarts the service with a null intent, they come from the preferences file.
        if (intent != null)
        {
            if (intent.getExtras() != null)
            {
                // getStringExtra yields null for a missing key, so a start intent lacking
                // PLAYLISTURI clears the playlist URI. The boolean reads fall back to the current
                // field values.
                playlisturi = intent.getStringExtra("PLAYLISTURI");
                playlistname = intent.getStringExtra("PLAYLISTNAME");
                accessToken = intent.getStringExtra("ACCESSTOKEN");
                SHUFFLE_PLAY = intent.getBooleanExtra("SHUFFLE_PLAY", SHUFFLE_PLAY);
                ENDLESS_PLAY = intent.getBooleanExtra("ENDLESS_PLAY", ENDLESS_PLAY);
                NO_AUX_DIRECT_SERVICE_ACTIVITY_START = intent.getBooleanExtra("NO_AUX_DIRECT_SERVICE_ACTIVITY_START", NO_AUX_DIRECT_SERVICE_ACTIVITY_START);
            } else //Ohne Extras werden die Werte aus den Preferences gelesen
            {
                // Each preference read falls back to the field's current value when the key is
                // absent.
                SharedPreferences savedPrefs = getSharedPreferences(AuxDirectService.PREF_FILE_NAME, Context.MODE_PRIVATE);
                accessToken = savedPrefs.getString("ACCESS_TOKEN", accessToken);
                playlisturi = savedPrefs.getString("PLAYLIST_URI", playlisturi);
                playlistname = savedPrefs.getString("PLAYLIST_NAME", playlistname);
                SHUFFLE_PLAY = savedPrefs.getBoolean("SHUFFLE_PLAY", SHUFFLE_PLAY);
                ENDLESS_PLAY = savedPrefs.getBoolean("ENDLESS_PLAY", ENDLESS_PLAY);
                NO_AUX_DIRECT_SERVICE_ACTIVITY_START = savedPrefs.getBoolean("NO_AUX_DIRECT_SERVICE_ACTIVITY_START", NO_AUX_DIRECT_SERVICE_ACTIVITY_START);
            }
        } else //Ohne Intent werden die Werte aus den Preferences gelesen
        {
            SharedPreferences savedPrefs = getSharedPreferences(AuxDirectService.PREF_FILE_NAME, Context.MODE_PRIVATE);
            accessToken = savedPrefs.getString("ACCESS_TOKEN", accessToken);
            playlisturi = savedPrefs.getString("PLAYLIST_URI", playlisturi);
            playlistname = savedPrefs.getString("PLAYLIST_NAME", playlistname);
            SHUFFLE_PLAY = savedPrefs.getBoolean("SHUFFLE_PLAY", SHUFFLE_PLAY);
            ENDLESS_PLAY = savedPrefs.getBoolean("ENDLESS_PLAY", ENDLESS_PLAY);
            NO_AUX_DIRECT_SERVICE_ACTIVITY_START = savedPrefs.getBoolean("NO_AUX_DIRECT_SERVICE_ACTIVITY_START", NO_AUX_DIRECT_SERVICE_ACTIVITY_START);
        }

        // Loads the last persisted title, so notification updates made before the next lookup
        // completes still show a title.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        TITELNAME = prefs.getString("TITELNAME", TITELNAME);
        editor.apply();

        if (intent != null)
        {
            // The startforeground action only posts an empty notification. Every other action is
            // compared against the prev, play, next and stopforeground strings, and an unmatched
            // action does nothing.
            if (!intent.getAction().equals("calrerel.auxdirect.de.customnotification.action.startforeground"))
            {
                if (intent.getAction().equals("calrerel.auxdirect.de.prev"))
                {
                    // Requires a plugged headset and a player that is not shut down. Otherwise the
                    // tap is ignored.
                    if ((HEADSET_IS_PLUGGED) && (myPlayer != null) && (!myPlayer.isShutdown()))
                    {
                        myPlayer.skipToPrevious();
                        // play_previous is true, so showNotification swaps in the back-button
                        // icon.
                        showNotification(context, myArtist, TITELNAME, bitmap, true, false, false, playlistname, null);
                    }
                } else if (intent.getAction().equals("calrerel.auxdirect.de.play"))
                {
                    if (HEADSET_IS_PLUGGED)
                    {
                        // An existing player is toggled. With no player, or a shut-down one, a new
                        // player is built and the playlist starts instead.
                        if ((myPlayer != null) && (!myPlayer.isShutdown()))
                        {
                            myPlayer.getPlayerState(new PlayerStateCallback()
                            {
                                @Override
                                public void onPlayerState(PlayerState playerState)
                                {
                                    // Example: durationInMs 215000 gives h = 215, which is 3:35;
                                    // positionInMs 65000 gives m = 65, which is 1:05.
                                    // trackDuration becomes "1:05/3:35 " followed by the str_sec
                                    // text.
                                    int h = playerState.durationInMs / 1000;
                                    int h_min = h / 60;
                                    int h_sec = h % 60;
                                    int m = playerState.positionInMs / 1000;
                                    int m_min = m / 60;
                                    int m_sec = m % 60;

                                    trackDuration = "" + m_min + ":" + (m_sec < 10 ? "0" + m_sec : "" + m_sec) + "/" + h_min + ":" + (h_sec < 10 ? "0" + h_sec : "" + h_sec) + " " + getString(R.string.str_sec);
                                    // Toggles on the state the SDK reports, not on IS_PLAYING, so
                                    // the icon and the actual playback cannot drift apart on this
                                    // path.
                                    if (playerState.playing)
                                    {
                                        IS_PLAYING = false;
                                        myPlayer.pause();
                                        showNotification(context, myArtist, TITELNAME, bitmap, false, true, false, playlistname, null);
                                    } else
                                    {
                                        IS_PLAYING = true;
                                        // Repeat and shuffle are applied again before resuming, so
                                        // options loaded by a later start command take effect.
                                        myPlayer.setRepeat(ENDLESS_PLAY);
                                        myPlayer.setShuffle(SHUFFLE_PLAY);
                                        myPlayer.resume();
                                        showNotification(context, myArtist, TITELNAME, bitmap, false, true, false, playlistname, null);
                                    }
                                }
                            });
                        } else
                        {
                            // initPlayer starts playlisturi from the beginning with the current
                            // token.
                            initPlayer(accessToken, playlisturi);
                        }
                    }
                } else if (intent.getAction().equals("calrerel.auxdirect.de.action.next"))
                {

                    if ((HEADSET_IS_PLUGGED) && (myPlayer != null) && (!myPlayer.isShutdown()))
                    {
                        // Repeat and shuffle are applied before skipping, so the next track is
                        // chosen with the current options.
                        myPlayer.setRepeat(ENDLESS_PLAY);
                        myPlayer.setShuffle(SHUFFLE_PLAY);
                        myPlayer.skipToNext();
                        showNotification(context, myArtist, TITELNAME, bitmap, false, false, true, playlistname, null);
                    }
                } else if (intent.getAction().equals("calrerel.auxdirect.de.customnotification.action.stopforeground"))
                {
                    // Pauses first. Shutting down the player is left to onDestroy, which stopSelf
                    // triggers.
                    if ((myPlayer != null) && (!myPlayer.isShutdown()))
                    {
                        myPlayer.pause();
                        IS_PLAYING = false;
                    }
                    // Removes the notification and stops the service one second after the pause is
                    // issued.
                    final Handler handler_check = new Handler();
                    handler_check.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stopForeground(true);
                            stopSelf();
                        }
                    }, 1000);

                }
            } else
            {
                showNotification(context, "", "", null, false, false, false, playlistname, null);
            }

        }
        // START_STICKY lets the system restart the service with a null intent, which is the case
        // the preference branch above covers.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Unregisters the receiver and cancels both timers. Without the cancels, their onFinish
        // methods would keep restarting themselves and touching the notification and the player
        // after destruction.
        unregisterReceiver(myReceiver);
        RECEIVER_IS_REGISTERED = false;
        counter.cancel();
        counterThreeHours.cancel();
        if (myPlayer != null)
        {
            IS_PLAYING = false;
            // Shuts the player down so it stops playing once the service is gone.
            myPlayer.shutdown();
        }
        super.onDestroy();
    }

    //BroadcastKlasse, welche Headsetplug, ScreenON, ScreenOFF und Konnektivitätsänderungen auswertet
    public class AuxDirectReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, Intent intent)
        {
            if (intent != null)
            {
                // Every broadcast, not only connectivity changes, refreshes this flag before its
                // action is handled.
                HAVE_INTERNET_CONNECTION  = checkInternetConnection();
                if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
                {

                    // state is 0 when unplugged and 1 when plugged. A missing extra yields -1 and
                    // falls to the default branch, so nothing changes.
                    int state = intent.getIntExtra("state", -1);
                    switch (state)
                    {
                        case 0: //Headset ausgesteckt
                            HEADSET_IS_PLUGGED = false;
                            IS_PLAYING = false;
                            // Pauses only a player that has finished initializing. The
                            // notification is updated either way.
                            if ((myPlayer != null) && (!myPlayer.isShutdown()) && (myPlayer.isInitialized()))
                            {
                                myPlayer.pause();
                            }
                            // With HEADSET_IS_PLUGGED now false, showNotification drops the
                            // foreground notification unless SHOW_NOTIFICATION_ALWAYS is set. If
                            // it is set, the notification shows the headset-unplugged strip.
                            showNotification(context, myArtist, TITELNAME, bitmap, false, true, false, playlistname, null);
                            break;
                        case 1: //Headset eingesteckt
                            HEADSET_IS_PLUGGED = true;
                            if ((myPlayer != null) && (!myPlayer.isShutdown()))
                            {
                                if (myPlayer.isInitialized())
                                {
                                    // A logged-in player simply resumes. Otherwise the player is
                                    // rebuilt with the stored token and playlist, and playback
                                    // starts over.
                                    if (myPlayer.isLoggedIn())
                                    {
                                        myPlayer.resume();
                                    } else
                                    {
                                        initPlayer(accessToken, playlisturi);
                                    }
                                    showNotification(context, myArtist, TITELNAME, bitmap, false, false, false, playlistname, null);
                                } else
                                {
                                    // The player exists but is not yet initialized, so no playback
                                    // command is sent. The activity is opened once instead.
                                    if (!NO_AUX_DIRECT_SERVICE_ACTIVITY_START) //Damit von receiver nur einmal AuxDirectServiceActivity gestartet wird
                                    {
                                        NO_AUX_DIRECT_SERVICE_ACTIVITY_START = true;
                                        if (checkInternetConnection())
                                        {
                                            Intent activityIntent = new Intent(context, AuxDirectServiceActivity.class);
                                            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(activityIntent);
                                        }
                                        // The runnable only resets the preference value after 2.5
                                        // s. The in-memory flag stays true until a start command
                                        // reloads it.
                                        Handler handler_check = new Handler();
                                        handler_check.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("NO_AUX_DIRECT_SERVICE_ACTIVITY_START", false);
                                                editor.apply();
                                            }
                                        }, 2500);
                                    }
                                }
                            } else
                            {
                                // With no usable player, a new one is built once. The activity is
                                // additionally opened once.
                                initPlayer(accessToken, playlisturi);
                                if (!NO_AUX_DIRECT_SERVICE_ACTIVITY_START) //Damit von receiver nur einmal AuxDirectServiceActivity gestartet wird
                                {
                                    NO_AUX_DIRECT_SERVICE_ACTIVITY_START = true;
                                    if (checkInternetConnection())
                                    {
                                        Intent activityIntent = new Intent(context, AuxDirectServiceActivity.class);
                                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(activityIntent);
                                    }
                                    Handler handler_check = new Handler();
                                    handler_check.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("NO_AUX_DIRECT_SERVICE_ACTIVITY_START", false);
                                            editor.apply();
                                        }
                                    }, 2500);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                {
                    // Turning the screen on triggers an immediate refresh, since showNotification
                    // skips updates while the screen is off.
                    SCREEN_IS_ON = true;
                    showNotification(context, myArtist, TITELNAME, bitmap, false, false, false, playlistname, null);
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                {
                    // Only records the state. Later updates are then skipped until the screen
                    // comes back on or the three-hour timer grants a pass.
                    SCREEN_IS_ON = false;
                } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    HAVE_INTERNET_CONNECTION = checkInternetConnection();
                }
            }
        }
    }

    /**
     * Drives the repeating position refresh. The notification's time text only advances while
     * playback is reported as playing.
     */
    private class MyCount extends CountDownTimer
    {
        public MyCount(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {

            // Asks the SDK for position and length. The callback only refreshes the notification
            // when playback is running, so a paused track keeps its last time text.
            myPlayer.getPlayerState(new PlayerStateCallback()
            {
                @Override
                public void onPlayerState(PlayerState playerState)
                {
                    if (playerState.playing)
                    {
                        // Example: positionInMs 75000 gives 1:15, and durationInMs 200000 gives
                        // 3:20, so trackDuration becomes "1:15 / 3:20 s.".
                        int m = playerState.positionInMs / 1000;
                        int m_min = m / 60;
                        int m_sec = m % 60;
                        String s_m_sec = m_sec < 10 ? "0" + m_sec : m_sec + "";

                        int h = playerState.durationInMs / 1000;
                        String h_sec = h % 60 < 10 ? "0" + h % 60 : h % 60 + "";
                        int h_min = h / 60;

                        trackDuration = m_min + ":" + s_m_sec + " / " + h_min + ":" + h_sec + " s.";
                        showNotification(context, myArtist, TITELNAME, bitmap, false, false, false, playlistname, null);
                    }
                }
            });


            // Restarting from onFinish makes the timer fire about every 1.5 s until onDestroy or
            // initPlayer cancels it.
            AuxDirectService.this.counter.start();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {

        }
    }

    /**
     * Every three hours it forces one notification rebuild, even while the screen is off.
     */
    private class MyCountThreeHours extends CountDownTimer
    {
        public MyCountThreeHours(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // Grants showNotification a single pass past its screen check. showNotification clears
            // the flag again on entry.
            SHOW_NOTIFICATION = true;
            showNotification(context, myArtist, TITELNAME, bitmap, false, false, false, playlistname, null);

            // Restarts itself, so the refresh repeats until the next start command or onDestroy
            // cancels it.
            AuxDirectService.this.counterThreeHours.start();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
    }

    /**
     * Looks up the name of the track the player reports and skips ahead when it differs from
     * TITELNAME. It is only started on AUDIO_FLUSH while the activity-start flag is set.
     */
    private class DownloadTrackAndCompare extends AsyncTask<String, String, String>
    {

        Track track = null;


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... trackUri)
        {

            try
            {

                // The last ':'-separated part of the track URI is passed to getTrack as the ID.
                // For example, "spotify:track:abc" gives "abc".
                String tmp[] = trackUri[0].split("\\:");
                track = spotifyService.getTrack(tmp[tmp.length - 1]);

            } catch (Exception e)
            {
                // Any failure, including a network error, returns null, and onPostExecute then
                // leaves playback alone.
                Log.e(TAG, " * CRASH, ERROR: " + e.getMessage());
                return null;
            }

            return track.name;
        }

        @Override
        protected void onPostExecute(String trackName)
        {
            System.out.println("Downloaded");

            // Skips only when a name was fetched and it differs from the stored title. A null
            // result or a match keeps the current track.
            if ((trackName != null) && (!trackName.equals(TITELNAME)))
            {
                myPlayer.skipToNext();
            }

        }
    }

    /**
     * Fetches details for the track the player reports. In the background it sets the album name,
     * cover URL and artist. On the main thread it stores and persists the title, then downloads
     * the cover and rebuilds the notification.
     */
    private class DownloadTrackInfoFromURL extends AsyncTask<String, String, String>
    {

        Track track = null;


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... trackUri)
        {

            try
            {

                // Uses the same URI-to-ID split as DownloadTrackAndCompare.
                String tmp[] = trackUri[0].split("\\:");
                track = spotifyService.getTrack(tmp[tmp.length - 1]);

                // The two loops take only the first image and the first artist. An empty list
                // leaves the previous imageURL or myArtist in place.
                AlbumSimple albumsimple = track.album;
                albumname = albumsimple.name;
                List<Image> myImages = albumsimple.images;
                for (Image image : myImages)
                {
                    imageURL = image.url;
                    break;
                }
                List<ArtistSimple> myl = track.artists;
                for (ArtistSimple as : myl)
                {
                    myArtist = as.name;
                    break;
                }

            } catch (Exception e)
            {

                // Any failed lookup opens the activity, once per guard cycle, when a connection is
                // assumed.
                if (!NO_AUX_DIRECT_SERVICE_ACTIVITY_START) //Damit von receiver nur einmal AuxDirectServiceActivity gestartet wird
                {
                    NO_AUX_DIRECT_SERVICE_ACTIVITY_START = true;
                    if (checkInternetConnection())
                    {
                        Intent activityIntent = new Intent(context, AuxDirectServiceActivity.class);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(activityIntent);
                    }
                    // Uses the main looper explicitly because doInBackground runs on a worker
                    // thread that has no looper of its own.
                    Handler handler_check = new Handler(Looper.getMainLooper());
                    handler_check.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("NO_AUX_DIRECT_SERVICE_ACTIVITY_START", false);
                            editor.apply();
                        }
                    }, 2500);
                }

                // A null result makes onPostExecute skip the title, image and notification
                // updates.
                return null;
            }

            return track.name;
        }

        @Override
        protected void onPostExecute(String titelname)
        {

            if (titelname != null)
            {

                // Runs on the main thread, so TITELNAME changes here and not in the background
                // step.
                TITELNAME = titelname;

                // Persists the title only while the activity-start guard is false. The stored
                // value is what onStartCommand reads back on a restart.
                if (!NO_AUX_DIRECT_SERVICE_ACTIVITY_START)
                {
                    SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);//Preferences, kann verwendet werden, wenn Service aus irgendeinem Grund gestoppt wurde
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("TITELNAME", TITELNAME);
                    editor.apply();
                }
                // Chains the cover download. When the bitmap arrives, it is stored and the
                // notification is rebuilt. A failed download stores null, which clears the cover.
                DownloadImageTask downloadImageTask = new DownloadImageTask();
                downloadImageTask.setOnTaskFinishedEvent(new DownloadImageTask.OnTaskExecutionFinished()
                {
                    @Override
                    public void OnTaskFihishedEvent(final Bitmap result)
                    {
                        bitmap = result;
                        showNotification(context, myArtist, TITELNAME, bitmap, false, true, false, playlistname, null);
                    }
                });
                downloadImageTask.execute(imageURL);
            }

        }
    }


    /**
     * Downloads one image URL into a Bitmap and reports it to a single listener on the main
     * thread.
     */
    public static class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {

        private OnTaskExecutionFinished _task_finished_event;

        /**
         * A null listener is ignored and the previous listener is kept.
         */
        public void setOnTaskFinishedEvent(OnTaskExecutionFinished _listener)
        {
            if (_listener != null)
            {
                this._task_finished_event = _listener;
            }
        }

        public interface OnTaskExecutionFinished
        {
            void OnTaskFihishedEvent(Bitmap result);
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            String urldisplay = params[0];
            Bitmap downloadedBitmap = null;
            try
            {
                // Any failure to open or decode the stream is printed, and the task returns null.
                InputStream in = new URL(urldisplay).openStream();
                downloadedBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return downloadedBitmap;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * onPostExecute runs on the main thread, so the listener can update fields and the
         * notification directly.
         */
        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);
            if (this._task_finished_event != null)
            {
                this._task_finished_event.OnTaskFihishedEvent(result);
            }
        }
    }


    public void initPlayer(String accessToken, final String trackUri)
    {
        // Each call builds a new player and a new Web API service from the given token, so later
        // track lookups also use this token. A player built before is shut down.
        if (myPlayer != null)
        {
            myPlayer.shutdown();
        }
        // The Config ties the player to this context, the token and the client ID. The builder
        // then creates the player asynchronously.
        final Config playerConfig = new Config(this, accessToken, CLIENT_ID);

        myOwnPlayer = new Player.Builder(playerConfig);

        api = new SpotifyApi();
        api.setAccessToken(accessToken);
        spotifyService = api.getService();
        // myPlayer is only assigned inside onInitialized. Until then it keeps referring to the
        // previous, shut-down player, which the isShutdown checks elsewhere treat as unusable.
        myOwnPlayer.build(new Player.InitializationObserver()
        {
            @Override
            public void onInitialized(Player player)
            {
                myPlayer = player;
                myPlayer.setPlaybackBitrate(PlaybackBitrate.BITRATE_NORMAL);

                // Applies the current repeat and shuffle options to the new player before anything
                // is played.
                myPlayer.setRepeat(ENDLESS_PLAY);
                myPlayer.setShuffle(SHUFFLE_PLAY);


                myPlayer.addPlayerNotificationCallback(new PlayerNotificationCallback()
                {
                    @Override
                    public void onPlaybackEvent(PlayerNotificationCallback.EventType eventType, PlayerState playerState)
                    {

                        // Dispatches on the event's name. PLAY, AUDIO_FLUSH and TRACK_CHANGED all
                        // start a fresh track lookup, and that lookup rebuilds the notification
                        // when it finishes.
                        if (eventType.toString().equals("PAUSE"))
                        {
                            IS_PLAYING = false;
                            showNotification(context, myArtist, TITELNAME, bitmap, false, true, false, playlistname, null);
                        } else if (eventType.name().equals("PLAY"))
                        {
                            IS_PLAYING = true;
                            new DownloadTrackInfoFromURL().execute(playerState.trackUri);
                        } else if (eventType.toString().equals("AUDIO_FLUSH"))
                        {
                            // The comparison only runs while the activity-start flag is true, so
                            // an off-list track is skipped in that case.
                            new DownloadTrackInfoFromURL().execute(playerState.trackUri);
                            //Gespielten Titel mit dem gespeicherten Titel vergleichen und bei Abweichung weiterspringen
                            if (NO_AUX_DIRECT_SERVICE_ACTIVITY_START)
                            {
                                new DownloadTrackAndCompare().execute(playerState.trackUri);
                            }
                        } else if (eventType.toString().equals("TRACK_CHANGED"))
                        {
                            new DownloadTrackInfoFromURL().execute(playerState.trackUri);

                            // Refreshes right away with the old details. The lookup started above
                            // refreshes again with the new ones.
                            showNotification(context, myArtist, TITELNAME, bitmap, false, true, false, playlistname, null);
                        } else if ((eventType.toString().equals("TRACK_START")) || (eventType.toString().equals("TRACK_END")))
                        {
                        } else if ((eventType.toString().equals("LOST_PERMISSION")))
                        {
                            // On LOST_PERMISSION, a built-in image and an error text are shown for
                            // this one update. The stored cover bitmap is left unchanged.
                            Bitmap bitmaplost = BitmapFactory.decodeResource(context.getResources(), R.drawable.noten_unselected);
                            showNotification(context, myArtist, TITELNAME, bitmaplost, false, false, false, playlistname, getString(R.string.str_lost_permission) + "\n" + getString(R.string.str_playback_was_started_on_another_device));
                        } else if ((eventType.toString().equals("BECAME_ACTIVE")))
                        {
                            showNotification(context, myArtist, TITELNAME, bitmap, false, false, false, playlistname, null);
                        }
                    }

                    @Override
                    public void onPlaybackError(PlayerNotificationCallback.ErrorType errorType, String s)
                    {
                        // Any playback error skips to the next track.
                        myPlayer.skipToNext();
                    }
                });
                myPlayer.addConnectionStateCallback(new ConnectionStateCallback()
                {
                    @Override
                    public void onLoggedIn()
                    {
                    }


                    @Override
                    public void onLoggedOut()
                    {
                    }

                    @Override
                    public void onLoginFailed(Throwable throwable)
                    {
                        // Every failed login opens the activity. This path does not use the
                        // activity-start guard.
                        Intent activityIntent = new Intent(context, AuxDirectServiceActivity.class);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(activityIntent);


                    }

                    @Override
                    public void onTemporaryError()
                    {
                        // A temporary error refreshes the connection flag. The notification is
                        // only redrawn when that check reports no connection.
                        HAVE_INTERNET_CONNECTION = checkInternetConnection();

                        if (!HAVE_INTERNET_CONNECTION)
                        {
                            showNotification(context, myArtist, TITELNAME, bitmap, false, false, false, playlistname, null);
                        }

                    }

                    @Override
                    public void onConnectionMessage(String s)
                    {

                    }
                });

                //Erste Abfrage des Player-Status nach der Initialisierung
                myPlayer.getPlayerState(new PlayerStateCallback()
                {
                    @Override
                    public void onPlayerState(PlayerState playerState)
                    {
                        // Sets the first time text from the initial player state. Example:
                        // durationInMs 180000 with position 0 gives "0:00 / 3:00 s.".
                        int h = playerState.durationInMs / 1000;
                        int h_min = h / 60;
                        int h_sec = h % 60;
                        int m = playerState.positionInMs / 1000;
                        int m_min = m / 60;
                        int m_sec = m % 60;
                        trackDuration = "" + m_min + ":" + (m_sec < 10 ? "0" + m_sec : "" + m_sec) + " / " + h_min + ":" + (h_sec < 10 ? "0" + h_sec : "" + h_sec) + " s.";
                    }
                });


                // Starts the given URI, marks the state as playing and restarts the 1.5-second
                // refresh timer from the beginning.
                myPlayer.play(trackUri);
                IS_PLAYING = true;
                counter.cancel();
                counter.start();

            }


            // Initialization errors are not acted on, so myPlayer keeps its previous value.
            @Override
            public void onError(Throwable throwable)
            {
            }
        });

    }

    //Die Netzwerkprüfung ist deaktiviert; es wird immer eine Verbindung angenommen
    public boolean checkInternetConnection()
    {

        // HAVECONNECTEDONWIFI starts false, so the block below is skipped and the method returns
        // true.
        boolean haveConnection = true;
        boolean HAVECONNECTEDONWIFI = false;
        if (HAVECONNECTEDONWIFI)
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null)
            {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();

                if (netInfo != null)
                {
                    // Any network in the CONNECTED state counts, not only Wi-Fi.
                    for (int i = 0; i < netInfo.length; i++)
                    {
                        if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                            HAVECONNECTEDONWIFI = true;
                    }
                }
            }
            if (!HAVECONNECTEDONWIFI)
                haveConnection = false;
        }
        return haveConnection;
    }

    /**
     * Rebuilds both notification layouts from the given title, artist and cover, and posts them
     * through startForeground. The three booleans choose at most one button icon to update, with
     * play taking precedence, and errorMessage, when not null, fills the status strip.
     */
    public void showNotification(Context context, String songArtist, String songTitle, Bitmap cover, boolean play_previous, boolean play, boolean play_next, String playlistname, String errorMessage)
    {


        // Skips the update entirely while the screen is off, unless the three-hour timer has
        // granted a one-time pass.
        if ((SHOW_NOTIFICATION) || (SCREEN_IS_ON))
        {
            SHOW_NOTIFICATION = false;
            // Both operands are plain booleans, so the non-short-circuit & gives the same result
            // as &&. With neither option set, the notification is removed instead of drawn.
            if (SHOW_NOTIFICATION_ALWAYS == false & HEADSET_IS_PLUGGED == false)
            {
                stopForeground(true);
            } else
            {

                // Each call builds fresh RemoteViews, so nothing carries over from the previous
                // notification except what is set again here.
                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.custom_notif_small);
                final RemoteViews bigViews = new RemoteViews(context.getPackageName(), R.layout.custom_notif_big);

                //Display coverBitmap
                bigViews.setImageViewBitmap(R.id.status_bar_album_art, cover);
                // A null cover clears the album art in both views.
                views.setImageViewBitmap(R.id.status_bar_album_art, cover);

                //Unterscheidung, ob Shuffle gedrückt wurde
                if (SHUFFLE_PLAY)
                {
                    bigViews.setViewVisibility(R.id.imagview_shuffle_play, View.VISIBLE);
                } else
                {
                    bigViews.setViewVisibility(R.id.imagview_shuffle_play, View.GONE);
                }

                //Unterscheidung, ob Endlos-Wiedergabe gedrückt wurde
                if (ENDLESS_PLAY)
                {
                    bigViews.setViewVisibility(R.id.imagview_endless_play, View.VISIBLE);
                } else
                {
                    bigViews.setViewVisibility(R.id.imagview_endless_play, View.GONE);
                }

                //Die Benachrichtigung im allg soll die AuxDirectActivity oeffnen
                Intent notificationIntent = new Intent(context, AuxDirectActivity.class);

                // The content intent opens AuxDirectActivity in a new, cleared task.
                notificationIntent.setAction("calrerel.auxdirect.de.main");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // A fixed ID makes each startForeground call replace the same notification instead
                // of adding another.
                int NOTIFICATION_ID = 164;
                // Request code 0 and flags 0 are shared by all the PendingIntents here. The
                // different actions and target classes keep them distinct from one another.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context
                                , 0, notificationIntent, 0);

                //Previous
                if (HEADSET_IS_PLUGGED)
                {
                    // The prev, play and next buttons get click intents only while the headset is
                    // plugged. Unplugged, tapping them does nothing.
                    Intent noteIntent = new Intent(context, AuxDirectService.class);
                    noteIntent.setAction("calrerel.auxdirect.de.prev");
                    PendingIntent ppreviousIntent = PendingIntent.getService(context, 0,
                            noteIntent, 0);

                    //Play
                    Intent notePlay = new Intent(context, AuxDirectService.class);
                    notePlay.setAction("calrerel.auxdirect.de.play");
                    PendingIntent pplayIntent = PendingIntent.getService(context, 0,
                            notePlay, 0);

                    //Next
                    Intent noteNext = new Intent(context, AuxDirectService.class);
                    noteNext.setAction("calrerel.auxdirect.de.action.next");
                    PendingIntent pnextIntent = PendingIntent.getService(context, 0,
                            noteNext, 0);

                    views.setOnClickPendingIntent(R.id.status_bar_play_small, pplayIntent);
                    bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

                    views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
                    bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

                    views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
                    bigViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
                }

                // The close button is always wired. It leads to the stopforeground action in
                // onStartCommand.
                Intent closeIntent = new Intent(context, AuxDirectService.class);
                closeIntent.setAction("calrerel.auxdirect.de.customnotification.action.stopforeground");
                PendingIntent pcloseIntent = PendingIntent.getService(context, 0,
                        closeIntent, 0);

                views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
                bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);


                views.setTextViewText(R.id.status_bar_track_name, songTitle);
                bigViews.setTextViewText(R.id.status_bar_track_name, songTitle);

                views.setTextViewText(R.id.status_bar_artist_name, songArtist);
                bigViews.setTextViewText(R.id.status_bar_artist_name, songArtist);

                // The playlist line and the time text exist only in the large layout.
                bigViews.setTextViewText(R.id.status_bar_album_name, getString(R.string.str_playlist) + " " + playlistname);
                bigViews.setTextViewText(R.id.textview_duration, trackDuration);

                // The status strip is hidden when a connection is assumed. Otherwise it shows the
                // no-internet text and icon.
                if (HAVE_INTERNET_CONNECTION)
                {
                    views.setViewVisibility(R.id.linearlayout_no_internet, View.GONE);
                    bigViews.setViewVisibility(R.id.linearlayout_no_internet, View.GONE);
                } else
                {
                    views.setViewVisibility(R.id.linearlayout_no_internet, View.VISIBLE);
                    views.setTextViewText(R.id.textview_no_internet, getString(R.string.str_no_internet_connection));
                    views.setInt(R.id.imageview_no_internet, "setBackgroundResource", R.drawable.icon_no_intenet);

                    bigViews.setViewVisibility(R.id.linearlayout_no_internet, View.VISIBLE);
                    bigViews.setTextViewText(R.id.textview_no_internet, getString(R.string.str_no_internet_connection));
                    bigViews.setInt(R.id.imageview_no_internet, "setBackgroundResource", R.drawable.icon_no_intenet);
                }

                // The headset-unplugged message overrides both the no-internet text and any
                // errorMessage. errorMessage is only shown while the headset is plugged.
                if (!HEADSET_IS_PLUGGED)
                {
                    views.setViewVisibility(R.id.linearlayout_no_internet, View.VISIBLE);
                    views.setTextViewText(R.id.textview_no_internet, getString(R.string.str_headset_unplugged));
                    views.setInt(R.id.imageview_no_internet, "setBackgroundResource", R.drawable.unplugged);

                    bigViews.setViewVisibility(R.id.linearlayout_no_internet, View.VISIBLE);
                    bigViews.setTextViewText(R.id.textview_no_internet, getString(R.string.str_headset_unplugged));
                    bigViews.setInt(R.id.imageview_no_internet, "setBackgroundResource", R.drawable.unplugged);
                } else if (errorMessage != null)
                {
                    views.setViewVisibility(R.id.linearlayout_no_internet, View.VISIBLE);
                    views.setTextViewText(R.id.textview_no_internet, errorMessage);
                    views.setInt(R.id.imageview_no_internet, "setBackgroundResource", R.drawable.icon_no_intenet);

                    bigViews.setViewVisibility(R.id.linearlayout_no_internet, View.VISIBLE);
                    bigViews.setTextViewText(R.id.textview_no_internet, errorMessage);
                    bigViews.setInt(R.id.imageview_no_internet, "setBackgroundResource", R.drawable.icon_no_intenet);
                }


                // play updates the play icon to match IS_PLAYING. Otherwise play_previous or
                // play_next sets its button icon.
                if (play)
                {
                    if (IS_PLAYING)
                    {
                        views.setImageViewResource(R.id.status_bar_play_small, R.drawable.button_play_on_32x32);
                        bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_play_on);
                    } else
                    {
                        views.setImageViewResource(R.id.status_bar_play_small, R.drawable.button_play_off_32x32);
                        bigViews.setImageViewResource(R.id.status_bar_play, R.drawable.button_play_off);
                    }
                } else if (play_previous)
                {
                    views.setImageViewResource(R.id.status_bar_prev, R.drawable.button_selector_back_32x32);
                    bigViews.setImageViewResource(R.id.status_bar_prev, R.drawable.button_selector_back);

                    //Icon nach kurzer Verzögerung erneut setzen
                    final Handler handler_check = new Handler();
                    // Sets the back icon again after 500 ms, on the same RemoteViews objects.
                    handler_check.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            views.setImageViewResource(R.id.status_bar_prev, R.drawable.button_selector_back_32x32);
                            bigViews.setImageViewResource(R.id.status_bar_prev, R.drawable.button_selector_back);
                        }
                    }, 500);
                } else if (play_next)
                {
                    views.setImageViewResource(R.id.status_bar_next, R.drawable.button_selector_next_32x32);
                    bigViews.setImageViewResource(R.id.status_bar_next, R.drawable.button_selector_next);

                    //Icon nach kurzer Verzögerung erneut setzen
                    final Handler handler_check = new Handler();
                    // Sets the next icon again after 200 ms, on the same RemoteViews objects.
                    handler_check.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            views.setImageViewResource(R.id.status_bar_next, R.drawable.button_selector_next_32x32);
                            bigViews.setImageViewResource(R.id.status_bar_next, R.drawable.button_selector_next);
                        }
                    }, 200);

                }


                // Builds an empty Notification and then assigns the layouts, flags, icon and
                // content intent directly on its fields.
                myNotification = new Notification.Builder(context).build();

                myNotification.contentView = views;
                myNotification.bigContentView = bigViews;

                // FLAG_ONGOING_EVENT keeps the notification from being swiped away. It is removed
                // only through stopForeground.
                myNotification.flags = Notification.FLAG_ONGOING_EVENT;
                myNotification.icon = R.drawable.icon_aux_direct;
                myNotification.contentIntent = pendingIntent;

                // Each call keeps the service in the foreground and replaces the notification that
                // has ID 164.
                startForeground(NOTIFICATION_ID, myNotification);
            }

        }
    }


}
