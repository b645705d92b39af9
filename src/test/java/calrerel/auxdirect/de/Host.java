package calrerel.auxdirect.de;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.spotify.sdk.android.authentication.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import kaaes.spotify.webapi.android.SpotifyApi;
import webapiserver.WebApiServer;

/**
 * Does what Android does between the app's parts where Robolectric does not: runs the sign-in
 * activity that the app opened for a result and hands its result back, and waits for work that
 * comes back from other threads (HTTP, AsyncTask). Also starts the Web API replacement server on
 * test data, and gives each test the static state of a new process.
 */
class Host {

    /**
     * Starts the server on the JSON (single quotes for double), with a cover.png beside it, and
     * points the Web API client and the sign-in stand-in (with the given token) at it.
     */
    static WebApiServer server(File folder, String json, String signInToken) throws IOException {
        File data = new File(folder, "data.json");
        Files.write(data.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("stubs/data/cover_road.png"), new File(folder, "cover.png").toPath());
        WebApiServer server = new WebApiServer(data, 0);
        System.setProperty(SpotifyApi.ENDPOINT_PROPERTY, server.getEndpoint());
        if (signInToken == null) {
            System.clearProperty(LoginActivity.TOKEN_PROPERTY);
        } else {
            System.setProperty(LoginActivity.TOKEN_PROPERTY, signInToken);
        }
        return server;
    }

    /** Sets static fields back to what a new process starts with: name, value, name, value... */
    static void reset(Class<?> owner, Object... namesAndValues) throws ReflectiveOperationException {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Field field = owner.getDeclaredField((String) namesAndValues[i]);
            field.setAccessible(true);
            field.set(null, namesAndValues[i + 1]);
        }
    }

    /** The static state of the Spotify tab in a new process. */
    static void newProcess() throws ReflectiveOperationException {
        reset(FragmentSpotify.class, "accessToken", null, "adapter", null, "myPlaylistData", null,
                "myUserPrivate", null, "myDrawable", null, "PLAYLIST_POSITION", -1, "playlistUri", "empty",
                "networkChangedReceiver", null, "SHUFFLE_PLAY", false, "ENDLESS_PLAY", false);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the LoginActivity that the activity started, and returns its result to it. */
    static void answerSignIn(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).create().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }
}
