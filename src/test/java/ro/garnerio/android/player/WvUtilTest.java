/*
 * One Robolectric test runs WvUtil's proxy path for an HTTP stream: the DRM client shadow lists no
 * engines, a local JDK server acts as origin for a 200000-byte pattern, and the test checks that
 * the URI WvUtil hands back points at a local proxy that yields the origin's bytes. WvUtil is set
 * up through static calls to setWVServer, initializeWV and setWVParam, and stopWV and terminateWV
 * end it, after which URIs come back unchanged.
 */
package ro.garnerio.android.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.drm.DrmManagerClient;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WvUtilTest.ShadowDrmManagerClient.class)
public class WvUtilTest {

    /** The host has no DRM framework: it lists no engines, so WvUtil takes its WVPlayback path. */
    @Implements(DrmManagerClient.class)
    public static class ShadowDrmManagerClient {
        @Implementation
        protected String[] getAvailableDrmEngines() {
            // An empty array, not null, so the engine list is present but has no entries.
            return new String[0];
        }
    }

    @Test
    public void anEncodedHttpStreamPlaysThroughTheLocalDrmProxy() throws Exception {
        byte[] asset = new byte[200000];
        for (int i = 0; i < asset.length; i++) {
            // Byte i is i times 13 modulo 256, so neighbouring bytes differ and any offset that is
            // not a multiple of 256 shows up in the comparison.
            asset[i] = (byte) (i * 13);
        }
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, asset.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(asset);
            } catch (Exception ignored) {
                // the proxy stops reading
            }
        });
        origin.start();
        try {
            WvUtil.setWVServer("http://127.0.0.1/drm", "portal");
            WvUtil.initializeWV(RuntimeEnvironment.getApplication());
            WvUtil.setWVParam(true, "device-1", RuntimeEnvironment.getApplication());
            // The pause gives the proxy started by setWVParam time before getPlayUri is called.
            Thread.sleep(500);

            Uri stream = Uri.parse("http://127.0.0.1:" + origin.getAddress().getPort() + "/movie.mp4");
            Uri play = WvUtil.getPlayUri(stream);
            assertTrue(play.toString(), play.toString().matches("http://127\\.0\\.0\\.1:\\d+/[a-zA-Z0-9]{20}"));
            try (InputStream in = new URL(play.toString()).openStream()) {
                // Only the first 40000 of the 200000 bytes are read before the stream is closed.
                assertArrayEquals(Arrays.copyOf(asset, 40000), in.readNBytes(40000));
            }
            WvUtil.stopWV();
            WvUtil.terminateWV();
            // once terminated, a stream is played as it is
            assertEquals(stream, WvUtil.getPlayUri(stream));
        } finally {
            origin.stop(0);
        }
    }
}
