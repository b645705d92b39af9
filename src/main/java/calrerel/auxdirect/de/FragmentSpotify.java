/*
 * Lets the user sign in to Spotify through the SDK's login activity, loads their profile and first
 * page of playlists through the Web API wrapper, lists the playlists that have tracks and images,
 * and starts AuxDirectService with the chosen playlist. Almost all state is static: views,
 * context, activity, adapter, the playlist array and the current choice, so it outlives a single
 * fragment instance and is shared by the nested tasks and listeners. Choices and flags are also
 * persisted in the "preffile" SharedPreferences, which the start button re-reads before building
 * the service intent. onCreateView must run before onResume or initSpotify, because both use the
 * context and views it binds.
 */
package calrerel.auxdirect.de;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.PlayerNotificationCallback;
import com.spotify.sdk.android.player.PlayerState;
import com.spotify.sdk.android.player.Spotify;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyCallback;
import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.UserPrivate;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment with a singleton reference in fragment; it implements the player and connection
 * callback interfaces, but every callback body here does nothing, so playback state is not tracked
 * by this class.
 */
public class FragmentSpotify extends Fragment implements PlayerNotificationCallback, ConnectionStateCallback {

    static String TAG = "AuxDirectPro";
    /**
     * Client id passed to every AuthenticationRequest built in this class, together with
     * REDIRECT_URI and REQUEST_CODE.
     */
    private static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_SPOTIFY_CLIENT_SECRET";
    /**
     * Singleton slot: each newInstance overload replaces it, and getInstance fills it lazily.
     */
    static FragmentSpotify fragment = null;
    /**
     * Redirect target given to each authorization request; the token response comes back through
     * it.
     */
    private static final String REDIRECT_URI = "auxdirect://callback";
    /**
     * Request code handed to openLoginActivity, so the hosting activity receives the login result
     * under this code.
     */
    private static final int REQUEST_CODE = 1487;
    /**
     * Set true by DownloadPlaylistImagesTask while bitmaps are pushed into the list, and reset
     * 2000 ms later; public so other list code can read it.
     */
    public static boolean NO_ANMATION = false;
    /**
     * Hosting activity, used to open the login screen and to be finished once the service has been
     * started.
     */
    private static Activity activity;
    /**
     * Number of playlists kept after filtering in the last load; it sizes myPlaylistData and the
     * image task's bitmap array and bounds the random pick. It stays 0 until a load succeeds,
     * which keeps the start handler's random choice from running.
     */
    private static int myPlaylistSize = 0;


    /**
     * Banner shown or hidden by checkInternetConnection.
     */
    private LinearLayout ll_no_internet = null;

    private static Button bu_cancelMyservice = null;
    private static Button bu_startMyservice = null;
    private static TextView tv_playlists_sub = null;
    /**
     * Name of the one preferences file that every read and write in this class uses.
     */
    public static String PREF_FILE_NAME = "preffile";

    private SharedPreferences preferences;

    /**
     * Mirrors preference key SHUFFLE_PLAY; the toggle writes it and the start handler passes it to
     * the service.
     */
    private static boolean SHUFFLE_PLAY = false;
    /**
     * Mirrors preference key ENDLESS_PLAY, with the same flow as SHUFFLE_PLAY.
     */
    private static boolean ENDLESS_PLAY = false;


    private TextView tv_ueberschrift = null;
    private SharedPreferences.Editor editor;

    private static ListView lv_playlist;
    private List<PlaylistSimple> myPlayList;
    private static PlaylistAdapter adapter;

    /**
     * Web API token, read from preference key ACCESS_TOKEN; no code in this class writes that key.
     * The start button does nothing while it is null.
     */
    public static String accessToken = null;
    /**
     * Starts non-null, so the start handler's random pick only happens once a preference read has
     * set this to null.
     */
    private static String playlistUri = "empty";
    private static String playlistName = " ";

    /**
     * Index into myPlaylistData. -1 is treated as "nothing chosen yet" by the playlist loader.
     */
    private static int PLAYLIST_POSITION = -1;
    /**
     * Rebuilt on each initSpotify call, with the token set before any request is made.
     */
    private static SpotifyApi api = null;

    /**
     * One entry per kept playlist, in the order the API returned them; the array index matches the
     * bitmap index used by DownloadPlaylistImagesTask.
     */
    private static PlaylistInfos[] myPlaylistData;
    /**
     * Taken from the container in onCreateView; static, so the static methods and nested tasks can
     * reach resources and services.
     */
    private static Context context;

    /**
     * Registered at most once, from onResume while null, and unregistered and cleared in
     * onDestroy; static, so it survives fragment recreation.
     */
    public static NetworkChangedReceiver networkChangedReceiver = null;

    /**
     * Cached owner avatar and profile, so onResume can restore the header without fetching again.
     */
    static BitmapDrawable myDrawable = null;
    static UserPrivate myUserPrivate = null;

    public FragmentSpotify() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Ignores sectionNumber and always replaces the singleton with a new fragment.
     */
    public static FragmentSpotify newInstance(int sectionNumber) {
        fragment = new FragmentSpotify();
        return fragment;
    }

    /**
     * Returns the existing singleton, creating one only if none exists yet.
     */
    public static FragmentSpotify getInstance() {
        if (fragment == null) {
            fragment = new FragmentSpotify();
        }
        return fragment;
    }

    /**
     * Same as the int overload; the string is ignored.
     */
    public static FragmentSpotify newInstance(String string) {
        fragment = new FragmentSpotify();
        return fragment;
    }

    private View rootView = null;

    /**
     * Reloads persisted state, syncs the toggles and service buttons, restores a previously loaded
     * list into the new views, and wires the two service buttons.
     */
    @Override
    public void onResume() {
        // Needs context from onCreateView; the current field values act as defaults, so stored
        // values win whenever present.
        preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        accessToken = preferences.getString("ACCESS_TOKEN", accessToken);
        playlistUri = preferences.getString("PLAYLIST_URI", playlistUri);
        playlistName = preferences.getString("PLAYLIST_NAME", playlistName);

        SHUFFLE_PLAY = preferences.getBoolean("SHUFFLE_PLAY", SHUFFLE_PLAY);
        ENDLESS_PLAY = preferences.getBoolean("ENDLESS_PLAY", ENDLESS_PLAY);

        PLAYLIST_POSITION = preferences.getInt("PLAYLIST_POSITION", PLAYLIST_POSITION);

        // Guarding on null keeps repeated resumes from registering a second receiver.
        if (networkChangedReceiver == null) {
            networkChangedReceiver = new NetworkChangedReceiver();
            IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkChangedReceiver, filter);
        }


        // setChecked fires the toggle listeners from onCreateView, which write the same values
        // straight back to preferences.
        tb_shuffle.setChecked(SHUFFLE_PLAY);
        tb_endless.setChecked(ENDLESS_PLAY);

        // A running AuxDirectService shows the cancel button and relabels start as restart;
        // otherwise only the start label appears.
        if (isServiceRunning(AuxDirectService.class)) {
            bu_cancelMyservice.setVisibility(View.VISIBLE);
            bu_startMyservice.setText(getString(R.string.str_restart_service));
        } else {
            bu_cancelMyservice.setVisibility(View.GONE);
            bu_startMyservice.setText(getString(R.string.str_start_service));
        }

        // Restore the already loaded owner data and playlists
        if (adapter != null && myPlaylistData != null) {
            if (myUserPrivate != null) {
                AuxDirectActivity.tv_spotify_owner.setText("" + myUserPrivate.display_name);
                AuxDirectActivity.tv_sub_owner.setText("(" + myUserPrivate.id + ")");
            }
            if (myDrawable != null) {
                AuxDirectActivity.iv_owner.setBackground(myDrawable);
            }
            // The data is static but the ListView is new after recreation, so a fresh adapter over
            // the same array is attached.
            adapter = new PlaylistAdapter(context, R.layout.listview_playlist, myPlaylistData);
            lv_playlist.setAdapter(adapter);
            adapter.setNotifyOnChange(true);
        }

        // Stops the service, plays the collapse animation and hides the button, then restores the
        // plain start label.
        bu_cancelMyservice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                context.stopService(new Intent(context, AuxDirectService.class));

                scaleView(bu_cancelMyservice, 1f, 0.f);
                bu_cancelMyservice.setVisibility(View.GONE);
                bu_startMyservice.setText(context.getString(R.string.str_start_service));

            }
        });

        // Starts or restarts AuxDirectService with the current token, playlist and flags, then
        // finishes the hosting activity.
        bu_startMyservice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Without a token nothing happens.
                if (accessToken != null) {

                    Spotify.destroyPlayer(this);

                    SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

                    if (playlistUri == null && myPlaylistSize > 0) {
                        // Reached only when playlistUri is null and a loaded myPlaylistData holds
                        // playlists, because randInt(0, -1) throws.
                        int rndm = randInt(0, myPlaylistSize - 1);
                        playlistUri = myPlaylistData[rndm].playlistURI;
                        playlistName = myPlaylistData[rndm].playlistName;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("PLAYLIST_URI", myPlaylistData[rndm].playlistURI);
                        editor.putString("PLAYLIST_NAME", myPlaylistData[rndm].playlistName);
                        editor.putInt("PLAYLIST_POSITION", rndm);
                        editor.apply();
                    }
                    // Re-reading after the possible random write means the intent carries what
                    // preferences hold, including values written by the toggles and the loader.
                    accessToken = preferences.getString("ACCESS_TOKEN", accessToken);

                    // Null default: if no playlist was ever stored, playlistUri becomes null and
                    // the block below is skipped.
                    playlistUri = preferences.getString("PLAYLIST_URI", null);
                    playlistName = preferences.getString("PLAYLIST_NAME", null);
                    SHUFFLE_PLAY = preferences.getBoolean("SHUFFLE_PLAY", SHUFFLE_PLAY);
                    ENDLESS_PLAY = preferences.getBoolean("ENDLESS_PLAY", ENDLESS_PLAY);



                    // The stored choice is started, so a list that shrank since it was saved
                    // does not matter; with no choice nothing is started.
                    if (myPlaylistData != null && playlistUri != null) {

                        // AuxDirectAppService is stopped first if it runs, so the two services are
                        // not left active together.
                        if (isServiceRunning(AuxDirectAppService.class)) {
                            context.stopService(new Intent(context, AuxDirectAppService.class));
                        }
                        // A running AuxDirectService is stopped and started again with fresh
                        // extras; both branches send an identical intent.
                        if (isServiceRunning(AuxDirectService.class)) {

                            context.stopService(new Intent(context, AuxDirectService.class));
                            Intent i = new Intent(context, AuxDirectService.class);

                            // Action string and extra keys form the contract with AuxDirectService
                            // and must match what it reads.
                            i.setAction("calrerel.auxdirect.de.customnotification.action.startforeground");
                            i.putExtra("ACCESSTOKEN", accessToken);
                            i.putExtra("PLAYLISTURI", playlistUri);
                            i.putExtra("PLAYLISTNAME", playlistName);
                            i.putExtra("SHUFFLE_PLAY", SHUFFLE_PLAY);
                            i.putExtra("ENDLESS_PLAY", ENDLESS_PLAY);
                            context.startService(i);

                        } else {
                            Intent i = new Intent(context, AuxDirectService.class);
                            i.setAction("calrerel.auxdirect.de.customnotification.action.startforeground");
                            i.putExtra("ACCESSTOKEN", accessToken);
                            i.putExtra("PLAYLISTURI", playlistUri);
                            i.putExtra("PLAYLISTNAME", playlistName);
                            i.putExtra("SHUFFLE_PLAY", SHUFFLE_PLAY);
                            i.putExtra("ENDLESS_PLAY", ENDLESS_PLAY);
                            context.startService(i);

                        }


                        // Closes the hosting activity once the service request is sent.
                        activity.finish();
                    }
                }
            }
        });


        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Releases the player and the connectivity receiver before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {

        Spotify.destroyPlayer(this);

        // unregisterReceiver throws IllegalArgumentException for a receiver this context does not
        // hold; in that case the field is not cleared and the error is only logged.
        if (networkChangedReceiver != null) {
            try {
                context.unregisterReceiver(networkChangedReceiver);
                networkChangedReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Exception, IllegalArgumentException: " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    /**
     * True only when an active network exists and reports connected; a connecting network counts
     * as false.
     */
    public static boolean isInternetReachable(Context c) {
        ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs one ping as a child process and blocks the calling thread until it exits; exit status 0
     * means reachable.
     */
    public boolean isConnected() throws InterruptedException, IOException {
        String command = "ping -c 1 google.com";
        return (Runtime.getRuntime().exec(command).waitFor() == 0);
    }

    /**
     * Both bounds are inclusive, e.g. randInt(0, 4) calls nextInt(5), giving 0..4. With max < min
     * the bound is 0 or less and nextInt throws IllegalArgumentException.
     */
    private static int randInt(int min, int max) {

        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    /**
     * Scales only horizontally, pivoting on the left edge (x 0) and bottom edge (y 1) over 400 ms;
     * called with 1 to 0 it collapses a view toward its left side.
     */
    public static void scaleView(View v, float startScale, float endScale) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                1f, 1f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(400);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        v.startAnimation(anim);
    }

    /**
     * Matches by fully qualified class name against the services that ActivityManager reports as
     * running; uses the static context.
     */
    private static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a cancelable, untitled dialog from the dialog_no_primium layout; called when the
     * profile reports a free account.
     */
    public static void showNoPremiumDialog(final Context context) {

        Dialog dialog = new Dialog(context);
        dialog.getWindow();

        // The window feature must be requested before setContentView, or Dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_no_primium);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Looser than isInternetReachable: a connecting network counts as online. It also toggles the
     * no-internet banner, so it needs onCreateView to have bound ll_no_internet.
     */
    public boolean checkInternetConnection() {

        boolean have_internet = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting() == true) {
            have_internet = true;
        } else {
            have_internet = false;
        }

        if (have_internet) {
            ll_no_internet.setVisibility(View.GONE);
        } else {
            ll_no_internet.setVisibility(View.VISIBLE);
        }
        return have_internet;
    }

    /**
     * Opens the login activity for a token response with the full scope list; setShowDialog(true)
     * makes the login screen appear even when already authorized, unlike the swipe and receiver
     * requests.
     */
    public static void spotifyLogIn() {

        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID, AuthenticationResponse.Type.TOKEN, REDIRECT_URI);
        builder.setScopes(new String[]{"user-read-private", "playlist-read", "playlist-read-private", "playlist-modify-public", "playlist-read-collaborative", "streaming", "user-library-read", "user-top-read"});

        builder.setShowDialog(true);
        AuthenticationRequest request = builder.build();
        AuthenticationClient.openLoginActivity(activity, REQUEST_CODE, request);
    }

    /**
     * Binds all static views and listeners; container must be non-null, because context is read
     * from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = container.getContext();
        rootView = inflater.inflate(R.layout.fragment_main_spotify, container, false);


        // The cast requires the hosting activity to be AuxDirectActivity, otherwise
        // ClassCastException is thrown.
        activity = (AuxDirectActivity) getActivity();

        ll_no_internet = (LinearLayout) rootView.findViewById(R.id.linearlayout_no_internet);
        tv_playlists_sub = (TextView) rootView.findViewById(R.id.textview_playlist_subs);
        bu_startMyservice = (Button) rootView.findViewById(R.id.button_start_service);
        bu_cancelMyservice = (Button) rootView.findViewById(R.id.button_cancel_service);
        tb_shuffle = (ToggleButton) rootView.findViewById(R.id.tooglebutton_shuffle_play);
        tb_endless = (ToggleButton) rootView.findViewById(R.id.tooglebutton_endless_play);
        lv_playlist = (ListView) rootView.findViewById(R.id.listview_playlist);
        // Each toggle keeps its static flag and its preference key in step on every change.
        tb_shuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                                  public void onCheckedChanged(CompoundButton buttonView,
                                                                               boolean isChecked) {
                                                      SHUFFLE_PLAY = isChecked;
                                                      SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                                                      SharedPreferences.Editor editor = preferences.edit();
                                                      editor.putBoolean("SHUFFLE_PLAY", SHUFFLE_PLAY);
                                                      editor.apply();

                                                  }
                                              }
        );

        tb_endless.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                  public void onCheckedChanged(CompoundButton buttonView,
                                                                               boolean isChecked) {
                                                      ENDLESS_PLAY = isChecked;
                                                      SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                                                      SharedPreferences.Editor editor = preferences.edit();
                                                      editor.putBoolean("ENDLESS_PLAY", ENDLESS_PLAY);
                                                      editor.apply();
                                                  }
                                              }
        );

        swipe_playlists = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_playlists);
        swipe_playlists.setColorSchemeResources(android.R.color.holo_blue_bright,
                R.color.dark_light_blue2, R.color.light_blue);

        // A pull to refresh reopens the login flow only when online; the spinner is cleared at
        // once because the login activity runs on its own.
        swipe_playlists.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                {
                    if (checkInternetConnection()) {

                        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID, AuthenticationResponse.Type.TOKEN, REDIRECT_URI);
                        builder.setScopes(new String[]{"user-read-private", "playlist-read", "playlist-read-private", "playlist-modify-public", "playlist-read-collaborative", "streaming", "user-library-read", "user-top-read"});

                        AuthenticationRequest request = builder.build();
                        AuthenticationClient.openLoginActivity(activity, REQUEST_CODE, request);

                    }
                    swipe_playlists.setRefreshing(false);
                }
            }
        });

        // Needs rootView already inflated, because the ad view is looked up from it.
        initGoogleAdMob();

        return rootView;
    }

    /**
     * Login and connection callbacks are intentionally empty; nothing here reacts to them.
     */
    @Override
    public void onLoggedIn() {

    }

    @Override
    public void onLoggedOut() {

    }

    @Override
    public void onLoginFailed(Throwable throwable) {

    }

    @Override
    public void onTemporaryError() {

    }

    @Override
    public void onConnectionMessage(String s) {

    }

    /**
     * Every event type falls to the default branch, so playback events are ignored.
     */
    @Override
    public void onPlaybackEvent(PlayerNotificationCallback.EventType eventType, PlayerState playerState) {

        switch (eventType) {
            default:
                break;
        }
    }

    /**
     * All error types are ignored in the same way.
     */
    @Override
    public void onPlaybackError(PlayerNotificationCallback.ErrorType errorType, String s) {

        switch (errorType) {
            default:
                break;
        }
    }


    private SwipeRefreshLayout swipe_playlists = null;
    private ToggleButton tb_shuffle = null;
    private ToggleButton tb_endless = null;

    private NativeExpressAdView adViewNativeSpotify;


    /**
     * Initializes the ads SDK, hides the native ad view, requests an ad with registered test
     * devices, and makes the view visible only once an ad loads.
     */
    private void initGoogleAdMob() {
        MobileAds.initialize(context.getApplicationContext(), "YOUR_ADMOB_APP_ID");


        adViewNativeSpotify = (NativeExpressAdView) rootView.findViewById(R.id.adViewNativeSpotify);
        adViewNativeSpotify.setVisibility(View.GONE);

        // Test devices
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("69593880161F925874DBCAFC04D6DB65")
                .addTestDevice("10595507129D5EBA855FF7600777EDFC")
                .build();

        // Start loading the ad in the background.
        adViewNativeSpotify.loadAd(adRequest);

        // Register an AdListener.
        adViewNativeSpotify.setAdListener(new AdListener() {


            private void showToast(String message) {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAdLoaded() {
                // The view stays GONE until the first successful load; failures leave it hidden.
                if (adViewNativeSpotify.getVisibility() == View.GONE) {
                    adViewNativeSpotify.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        });
    }


    /**
     * Entry point after a token is obtained: fetches the profile and playlists asynchronously and
     * rewires the service buttons. Nothing happens while offline.
     */
    public static void initSpotify(String myToken) {


        if (isInternetReachable(context)) {

            // A fresh client per call carries the given token; accessToken itself is not changed
            // here.
            api = new SpotifyApi();

            api.setAccessToken(myToken);
            kaaes.spotify.webapi.android.SpotifyService spotify = api.getService();


            // Fills the owner header and caches the profile; failures are ignored, so the header
            // keeps its previous text.
            spotify.getMe(new SpotifyCallback<UserPrivate>() {
                @Override
                public void success(UserPrivate userPrivate, Response response) {

                    myUserPrivate = userPrivate;
                    List<Image> myList = userPrivate.images;
                    AuxDirectActivity.tv_spotify_owner.setText("" + userPrivate.display_name);
                    AuxDirectActivity.tv_sub_owner.setText("(" + userPrivate.id + ")");

                    // "open" marks a free account without premium
                    if (userPrivate.product.equals("open")) {


                        showNoPremiumDialog(context);


                    }


                    // The avatar download starts only if the profile has at least one image, and
                    // uses the first.
                    DownloadImageTask downloadImageTask = new DownloadImageTask();
                    downloadImageTask.setOnTaskFinishedEvent(new DownloadImageTask.OnTaskExecutionFinished() {
                        @Override
                        public void OnTaskFihishedEvent(final Bitmap bitmap) {
                            myDrawable = new BitmapDrawable(context.getResources(), bitmap);

                            AuxDirectActivity.iv_owner.setBackground(myDrawable);

                        }
                    });
                    if (myList != null && !myList.isEmpty()) {
                        downloadImageTask.execute(myList.get(0).url);
                    }


                }

                @Override
                public void failure(SpotifyError spotifyError) {
                }
            });


            // Only the first page is requested: at most 50 playlists from offset 0.
            Map<String, Object> mymap = new HashMap<>();
            mymap.put("limit", 50);
            mymap.put("offset", 0);
            spotify.getMyPlaylists(mymap, new Callback<Pager<PlaylistSimple>>() {

                @Override
                public void success(Pager<PlaylistSimple> playlistSimplePager, Response response) {
                    List<PlaylistSimple> myPlayList = playlistSimplePager.items;
                    // First pass counts kept playlists. counter2 starts at 1, so the count is
                    // counter2 - 1; e.g. track totals 3, 0, 5 with images give 1→2→2→3, so size 2.
                    int counter2 = 1;

                    for (PlaylistSimple simplePlayList : myPlayList) {
                        // Filter out empty playlists
                        if (simplePlayList.tracks.total < 1 | simplePlayList.images.size() < 1) {

                        } else {

                            counter2++;

                        }
                    }
                    myPlaylistSize = counter2 - 1;
                    tv_playlists_sub.setText(context.getString(R.string.str_number_of_playlists) + " " + myPlaylistSize);
                    // Create an array, on which you can write the Name, Owner, Number of Tracks and the Uri

                    myPlaylistData = new PlaylistInfos[myPlaylistSize];

                    myPlayList = playlistSimplePager.items;

                    if (myPlayList.size() >= 1) {

                        int counter = 0;

                        for (PlaylistSimple simplePlayList : myPlayList) {

                            // Filter out empty playlists
                            if (simplePlayList.tracks.total < 1 | simplePlayList.images.size() < 1) {

                            } else {
                                String name = simplePlayList.name;
                                String playlistOwner = "-";
                                String theplaylistUri = simplePlayList.uri;
                                String playlistID = simplePlayList.id;
                                // Owner is the last path segment of the owner href, e.g.
                                // ".../users/abc" gives "abc"; "-" when the href is null.
                                if (simplePlayList.owner.href != null) {
                                    String[] tmp = simplePlayList.owner.href.split("\\/");
                                    playlistOwner = tmp[tmp.length - 1];
                                }

                                int playlistTracknumber = simplePlayList.tracks.total;

                                String playlistImageURL = null;
                                if (simplePlayList.images.size() > 0) {
                                    playlistImageURL = simplePlayList.images.get(0).url;
                                }


                                // Marks the entry whose URI equals the current choice; MARK_IT
                                // stays false when either URI is null.
                                boolean MARK_IT = false;
                                if (playlistUri != null && simplePlayList.uri != null) {
                                    if (playlistUri.equals(simplePlayList.uri)) {
                                        MARK_IT = true;
                                    } else {
                                        MARK_IT = false;
                                    }
                                }
                                // Display number is counter + 1, so the list shows 1-based
                                // positions while the array is 0-based.
                                myPlaylistData[counter] = new PlaylistInfos(counter + 1, name, theplaylistUri, playlistID, playlistOwner, playlistTracknumber, playlistImageURL, null, MARK_IT);
                                counter++;
                            }
                        }


                        // Pick a random playlist if no position was saved yet
                        if (PLAYLIST_POSITION < 0 && counter > 0) {
                            // Only when no position was saved and at least one playlist was kept;
                            // the pick is marked, persisted with its URI and name, and later
                            // scrolled to.
                            PLAYLIST_POSITION = randInt(0, counter - 1);
                            myPlaylistData[PLAYLIST_POSITION].SELECTED = true;

                            SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putString("PLAYLIST_URI", myPlaylistData[PLAYLIST_POSITION].playlistURI);
                            editor.putString("PLAYLIST_NAME", myPlaylistData[PLAYLIST_POSITION].playlistName);
                            editor.putInt("PLAYLIST_POSITION", PLAYLIST_POSITION);
                            editor.apply();
                        }


                        // The adapter must exist before the image task starts, because its
                        // onPostExecute calls notifyDataSetChanged on it.
                        adapter = new PlaylistAdapter(context, R.layout.listview_playlist, myPlaylistData);

                        lv_playlist.setAdapter(adapter);

                        adapter.setNotifyOnChange(true);


                        DownloadPlaylistImagesTask downloadMyImagesTask = new DownloadPlaylistImagesTask();


                        // Receives the same pager, so its filter reproduces the same order and
                        // indices as myPlaylistData.
                        downloadMyImagesTask.execute(playlistSimplePager);


                        // After each adapter data change, copies URI and name of the SELECTED
                        // entry into the static choice; if several are selected, the last one
                        // wins.
                        adapter.setOnDataSetChangedListener(new PlaylistAdapter.OnDataSetChangeListener() {

                            @Override
                            public void onDataSetChangeFinished() {
                                for (int i = 0; i < myPlaylistSize; i++) {
                                    if (myPlaylistData[i].SELECTED == true) {
                                        playlistUri = myPlaylistData[i].playlistURI;
                                        playlistName = myPlaylistData[i].playlistName;

                                    }

                                }


                            }
                        });

                        // Posted so the scroll runs after the list has laid out with the new
                        // adapter.
                        lv_playlist.post(new Runnable() {
                            @Override
                            public void run() {

                                lv_playlist.smoothScrollToPosition(PLAYLIST_POSITION);

                            }
                        });

                    }


                }


                // Playlist load failures are ignored; the previous list, if any, stays.
                @Override
                public void failure(RetrofitError error) {
                }
            });


            // Replaces the listeners set in onResume with the same stop and start behavior.
            bu_cancelMyservice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.stopService(new Intent(context, AuxDirectService.class));
                    scaleView(bu_cancelMyservice, 1f, 0.f);
                    bu_cancelMyservice.setVisibility(View.GONE);
                    bu_startMyservice.setText(context.getString(R.string.str_start_service));

                }
            });

            bu_startMyservice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (accessToken != null) {


                        Spotify.destroyPlayer(this);

                        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

                        // Same random fallback as in onResume: only when no choice exists and a
                        // load kept playlists.
                        if (playlistUri == null && myPlaylistSize > 0) {
                            int rndm = randInt(0, myPlaylistSize - 1);
                            playlistUri = myPlaylistData[rndm].playlistURI;
                            playlistName = myPlaylistData[rndm].playlistName;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("PLAYLIST_URI", myPlaylistData[rndm].playlistURI);
                            editor.putString("PLAYLIST_NAME", myPlaylistData[rndm].playlistName);
                            editor.putInt("PLAYLIST_POSITION", rndm);
                            editor.apply();
                        }
                        accessToken = preferences.getString("ACCESS_TOKEN", accessToken);

                        playlistUri = preferences.getString("PLAYLIST_URI", null);
                        playlistName = preferences.getString("PLAYLIST_NAME", null);
                        SHUFFLE_PLAY = preferences.getBoolean("SHUFFLE_PLAY", SHUFFLE_PLAY);
                        ENDLESS_PLAY = preferences.getBoolean("ENDLESS_PLAY", ENDLESS_PLAY);


                        if (myPlaylistData != null && playlistUri != null) {

                            if (isServiceRunning(AuxDirectAppService.class)) {
                                context.stopService(new Intent(context, AuxDirectAppService.class));
                            }
                            if (isServiceRunning(AuxDirectService.class)) {

                                context.stopService(new Intent(context, AuxDirectService.class));
                                Intent i = new Intent(context, AuxDirectService.class);


                                i.setAction("calrerel.auxdirect.de.customnotification.action.startforeground");
                                i.putExtra("ACCESSTOKEN", accessToken);
                                i.putExtra("PLAYLISTURI", playlistUri);
                                i.putExtra("PLAYLISTNAME", playlistName);
                                i.putExtra("SHUFFLE_PLAY", SHUFFLE_PLAY);
                                i.putExtra("ENDLESS_PLAY", ENDLESS_PLAY);
                                context.startService(i);

                            } else {
                                Intent i = new Intent(context, AuxDirectService.class);
                                i.setAction("calrerel.auxdirect.de.customnotification.action.startforeground");
                                i.putExtra("ACCESSTOKEN", accessToken);
                                i.putExtra("PLAYLISTURI", playlistUri);
                                i.putExtra("PLAYLISTNAME", playlistName);
                                i.putExtra("SHUFFLE_PLAY", SHUFFLE_PLAY);
                                i.putExtra("ENDLESS_PLAY", ENDLESS_PLAY);
                                context.startService(i);

                            }


                            activity.finish();
                        }
                    }
                }


            });
        }
    }


    /**
     * On each connectivity change, if checkInternetConnection reports online, opens the login
     * activity again. Because the connectivity broadcast is sticky, registering it in onResume
     * delivers the current state at once.
     */
    public class NetworkChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (checkInternetConnection()) {
                    AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID, AuthenticationResponse.Type.TOKEN, REDIRECT_URI);
                    builder.setScopes(new String[]{"user-read-private", "playlist-read", "playlist-read-private", "playlist-modify-public", "playlist-read-collaborative", "streaming", "user-library-read", "user-top-read"});

                    AuthenticationRequest request = builder.build();
                    AuthenticationClient.openLoginActivity(activity, REQUEST_CODE, request);


                }
            }
        }
    }

    /**
     * Downloads the first image of each kept playlist in the background and attaches the bitmaps
     * to myPlaylistData on the UI thread.
     */
    public static class DownloadPlaylistImagesTask extends
            AsyncTask<Pager<PlaylistSimple>, Void, Bitmap> {

        /**
         * Replaced in doInBackground; the result is passed to onPostExecute through this field,
         * not through the return value.
         */
        Bitmap bitmapArray[] = new Bitmap[0];

        /**
         * Fallback used when a download or decode fails; decoded from a drawable in onPreExecute.
         */
        Bitmap myBitmap = null;

        @Override
        protected Bitmap doInBackground(Pager<PlaylistSimple>... params) {

            List<PlaylistSimple> pl = params[0].items;
            // Sized by myPlaylistSize, so the count from the preceding load must match the number
            // of entries this filter keeps.
            bitmapArray = new Bitmap[myPlaylistSize];

            int counter = 0;
            for (PlaylistSimple simplePlayList : pl) {
                // Filter out empty playlists
                if (simplePlayList.tracks.total < 1 | simplePlayList.images.size() < 1) {

                } else {


                    if(!simplePlayList.images.isEmpty()) {
                        String urldisplay = simplePlayList.images.get(0).url;
                        try {
                            InputStream in = new URL(urldisplay).openStream();
                            bitmapArray[counter] = BitmapFactory.decodeStream(in);
                            in.close();

                        } catch (Exception | OutOfMemoryError e) {
                            bitmapArray[counter] = myBitmap;
                            e.printStackTrace();
                        }
                    }else{
                        bitmapArray[counter] = myBitmap;
                        }
                    counter++;
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            try {
                // If decoding runs out of memory, myBitmap stays null and failed slots get no
                // image.
                myBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noten);

            } catch (OutOfMemoryError e) {

            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Disable the list animation while the images are applied
            NO_ANMATION = true;

            // Copies by index, so slot i of bitmapArray lands on entry i of myPlaylistData.
            for (int i = 0; i < myPlaylistSize; i++) {
                myPlaylistData[i].playlistBitmap = bitmapArray[i];
            }
            adapter.notifyDataSetChanged();

            // Created on the UI thread, since onPostExecute runs there; it re-enables the list
            // animation after 2000 ms.
            Handler handler_wait = new Handler();

            handler_wait.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NO_ANMATION = false;
                }
            }, 2000);
        }
    }

    /**
     * Downloads the image at the first URL and hands the bitmap to the registered callback on the
     * UI thread; the bitmap is null if opening or decoding failed.
     */
    public static class DownloadImageTask extends
            AsyncTask<String, Void, Bitmap> {
        private OnTaskExecutionFinished _task_finished_event;

        /**
         * A null argument is ignored and keeps any listener set before.
         */
        public void setOnTaskFinishedEvent(OnTaskExecutionFinished _event) {
            if (_event != null) {
                this._task_finished_event = _event;
            }
        }

        public interface OnTaskExecutionFinished {
            public void OnTaskFihishedEvent(Bitmap bitmap);
        }


        protected Bitmap doInBackground(String... params) {
            String urldisplay = params[0];
            Bitmap downloadedBitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                downloadedBitmap = BitmapFactory.decodeStream(in);
                in.close();

            } catch (Exception e) {
                e.printStackTrace();

            }
            return downloadedBitmap;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Without a registered listener the downloaded bitmap is simply dropped.
         */
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (_task_finished_event != null) {
                _task_finished_event.OnTaskFihishedEvent(result);
            }
        }
    }


    /**
     * Downloads the image at the first URL and stores the result in myBitmap on completion;
     * myBitmap is null if the stream failed to open or decode.
     */
    private class DownloadImageTask4 extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        Bitmap myBitmap;

        public DownloadImageTask4(AsyncTask<String, Void, Bitmap> bmImage) {
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap downloadedBitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                downloadedBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();

            }
            return downloadedBitmap;
        }

        protected void onPostExecute(Bitmap result) {
            myBitmap = result;
        }
    }
}
