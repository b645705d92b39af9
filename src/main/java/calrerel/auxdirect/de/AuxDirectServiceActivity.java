package calrerel.auxdirect.de;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

/**
 * Opened by AuxDirectService when the token must be renewed: the player cannot start, its
 * sign-in fails or a track look-up fails. It opens the Spotify sign-in and, with a new token,
 * restarts AuxDirectService with the stored playlist.
 */
public class AuxDirectServiceActivity extends Activity {

    private static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    private static final String REDIRECT_URI = "auxdirect://callback";
    /**
     * Must equal the request code used by FragmentSpotify.spotifyLogIn.
     */
    private static final int REQUEST_CODE = 1487;
    public static String PREF_FILE_NAME = "preffile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same request as FragmentSpotify.spotifyLogIn
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID, AuthenticationResponse.Type.TOKEN, REDIRECT_URI);
        builder.setScopes(new String[]{"user-read-private", "playlist-read", "playlist-read-private", "playlist-modify-public", "playlist-read-collaborative", "streaming", "user-library-read", "user-top-read"});
        builder.setShowDialog(true);
        AuthenticationClient.openLoginActivity(this, REQUEST_CODE, builder.build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE) {
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);
            if (response.getType() == AuthenticationResponse.Type.TOKEN) {
                SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("ACCESS_TOKEN", response.getAccessToken());
                editor.apply();

                // Stopped and started again, as FragmentSpotify restarts a running service
                stopService(new Intent(this, AuxDirectService.class));
                Intent i = new Intent(this, AuxDirectService.class);
                i.setAction("calrerel.auxdirect.de.play");
                i.putExtra("ACCESSTOKEN", response.getAccessToken());
                i.putExtra("PLAYLISTURI", settings.getString("PLAYLIST_URI", null));
                i.putExtra("PLAYLISTNAME", settings.getString("PLAYLIST_NAME", null));
                i.putExtra("SHUFFLE_PLAY", settings.getBoolean("SHUFFLE_PLAY", false));
                i.putExtra("ENDLESS_PLAY", settings.getBoolean("ENDLESS_PLAY", false));
                i.putExtra("NO_AUX_DIRECT_SERVICE_ACTIVITY_START", true);
                startService(i);
            }
            finish();
        }
    }
}
