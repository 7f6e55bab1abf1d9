package ro.garnerio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GarneRioPlayerTest {

    private HttpServer server;
    private String base;
    private volatile String resumeAnswer;

    @Before
    public void setUp() throws Exception {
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
    private GarneRioPlayer startDirect(String clip) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = new Intent()
                .putExtra("connectionType", GarneRioPlayer.CONNECTIONTYPE_DIRECTURL)
                .putExtra("streamType", "http")
                .putExtra("streamHigh", clip)
                .putExtra("isVOD", false)
                .putExtra("shouldResumeURL", base + "/resume");
        ActivityController<GarneRioPlayer> controller = Robolectric.buildActivity(GarneRioPlayer.class, intent).setup();
        GarneRioPlayer player = controller.get();
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    private ShadowMediaPlayer.State playerState(GarneRioPlayer player) throws Exception {
        java.lang.reflect.Field field = GarneRioPlayer.class.getDeclaredField("m_player");
        field.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) field.get(player);
        return shadowOf(mediaPlayer).getState();
    }

    @Test
    public void playsADirectUrlOnceTheServerAllowsIt() throws Exception {
        resumeAnswer = "{\"success\":true}";
        String clip = base + "/clips/news.mp4";
        GarneRioPlayer player = startDirect(clip);
        assertEquals(clip, player.getPlayURL().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(player));
    }

    @Test
    public void refusedResumeShowsTheServerMessageAndPlaysNothing() throws Exception {
        resumeAnswer = "{\"success\":false,\"message\":\"Abonamentul a expirat\"}";
        GarneRioPlayer player = startDirect(base + "/clips/news.mp4");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals("Abonamentul a expirat", message.getText().toString());
        assertEquals(ShadowMediaPlayer.State.IDLE, playerState(player));
    }
}
