/*
 * Robolectric tests start GarneRioPlayer for a direct stream URL and check that it first asks the
 * resume URL, answered here by a local JDK HTTP server whose /resume body each test chooses. A
 * success answer leads to playback of the given URL; a refusal leads to a dialog with the server's
 * message and no playback.
 */
package ro.garnerio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.AppTestBase;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GarneRioPlayerTest {

    private HttpServer server;
    private String base;
    /**
     * volatile because the server's handler thread reads it while the test thread sets it before
     * starting the player; each test must set it before its request arrives.
     */
    private volatile String resumeAnswer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so base is built afterwards from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/resume", exchange -> {
            byte[] body = resumeAnswer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the player as the app does for a direct stream URL, with its surface ready. */
    private GarneRioPlayer startDirect(String clip) throws Exception {
        return AppTestBase.player(new Intent()
                .putExtra("connectionType", GarneRioPlayer.CONNECTIONTYPE_DIRECTURL)
                .putExtra("streamType", "http")
                .putExtra("streamHigh", clip)
                .putExtra("isVOD", false)
                .putExtra("shouldResumeURL", base + "/resume"));
    }

    @Test
    public void playsADirectUrlOnceTheServerAllowsIt() throws Exception {
        resumeAnswer = "{\"success\":true}";
        String clip = base + "/clips/news.mp4";
        GarneRioPlayer player = startDirect(clip);
        // The player is already STARTED when startDirect returns, with no looper idling in
        // between.
        assertEquals(clip, player.getPlayURL().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, AppTestBase.media(player).getState());
    }

    @Test
    public void refusedResumeShowsTheServerMessageAndPlaysNothing() throws Exception {
        resumeAnswer = "{\"success\":false,\"message\":\"Abonamentul a expirat\"}";
        GarneRioPlayer player = startDirect(base + "/clips/news.mp4");
        // Idling the main looper for a second lets the refusal reach the UI and the dialog be
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the AlertDialog's own message view, which holds the server's
        // text.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals("Abonamentul a expirat", message.getText().toString());
        // The MediaPlayer stays IDLE: nothing was prepared or started.
        assertEquals(ShadowMediaPlayer.State.IDLE, AppTestBase.media(player).getState());
    }
}
