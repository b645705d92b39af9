/*
 * Drives the app end to end once. The replacement server's endpoint and the sign-in token go into
 * system properties before the activity is built. A click on the drawer's item at position 2
 * starts the sign-in, and Host answers it. The run then waits for the playlist adapter and the
 * owner image before drawing the window into a PNG, and the server is stopped whatever happens.
 */
package calrerel.auxdirect.de;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.spotify.sdk.android.authentication.LoginActivity;

import kaaes.spotify.webapi.android.SpotifyApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import webapiserver.WebApiServer;

/**
 * The README's start command, not a test: opens AuxDirectActivity under Robolectric with the Web
 * API replacement server on stubs/data/sample.json, signs in through the drawer's Spotify login,
 * and writes the screen to target/auxdirect.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebApiServer server = new WebApiServer(new File("stubs/data/sample.json"), 0);
        // Both properties are set before the activity is built, because SpotifyApi reads the
        // endpoint in its constructor and LoginActivity reads the token in its onCreate.
        System.setProperty(SpotifyApi.ENDPOINT_PROPERTY, server.getEndpoint());
        System.setProperty(LoginActivity.TOKEN_PROPERTY, "sample-token");
        try {
            AuxDirectActivity activity = Robolectric.buildActivity(AuxDirectActivity.class).setup().get();
            ListView drawer = (ListView) activity.findViewById(R.id.drawer);
            drawer.performItemClick(null, 2, 2);
            // Advancing the main looper by 300 ms lets the click's work run, so the sign-in
            // activity has been started for a result before Host.answerSignIn picks it up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Host.answerSignIn(activity);
            final ListView playlists = (ListView) activity.findViewById(R.id.listview_playlist);
            // Both values come from network work off the main thread, and waitFor keeps idling the
            // main looper until they are set, failing after 10 seconds.
            Host.waitFor(() -> playlists.getAdapter() != null && AuxDirectActivity.iv_owner.getBackground() != null);
            // A real pause, then 3 s of looper time, lets work still in flight (such as image
            // loads) land before the screen is drawn.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            View screen = activity.getWindow().getDecorView();
            // The size comes from the laid-out decor view, and the NATIVE graphics mode on the
            // class is what makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/auxdirect.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // The server is stopped even when a wait times out or drawing fails, which frees its
            // port.
            server.stop();
        }
    }
}
