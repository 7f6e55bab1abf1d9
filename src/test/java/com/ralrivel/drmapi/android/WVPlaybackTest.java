/*
 * Drives WVPlayback under Robolectric and checks both the status codes its calls return and the
 * events its listener receives. The listener appends each event and its attribute map to two
 * parallel lists under the events lock and wakes any waiter. waitFor polls those lists for up to
 * 20 seconds and returns the map logged with the first matching event. The playback tests serve
 * media from a JDK HttpServer on a free loopback port or from a temp file, and read the first
 * 50000 bytes back through the URL that play returns. tearDown terminates the playback and stops
 * any server.
 */
package com.ralrivel.drmapi.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WVPlaybackTest {

    /**
     * Index i of attributes holds the map delivered with events[i], so both lists are only touched
     * while holding the events monitor.
     */
    private final List<WVEvent> events = new ArrayList<WVEvent>();
    private final List<HashMap<String, Object>> attributes = new ArrayList<HashMap<String, Object>>();
    private final WVPlayback playback = new WVPlayback();
    /**
     * Three million bytes, far more than the 50000 the tests read, so the server is still writing
     * when the client stops.
     */
    private final byte[] asset = new byte[3000000];
    private HttpServer server;

    private final WVEventListener listener = new WVEventListener() {
        @Override
        public WVStatus onEvent(WVEvent event, HashMap<String, Object> attrs) {
            // Adding to both lists in one synchronized block keeps their indices aligned, and
            // notifyAll wakes a waitFor blocked in events.wait.
            synchronized (events) {
                events.add(event);
                attributes.add(attrs);
                events.notifyAll();
            }
            return WVStatus.OK;
        }
    };

    @After
    public void tearDown() {
        // Before initialize, terminateSynchronous returns NotInitialized (the last test asserts
        // this), so tearDown can call it in every test.
        playback.terminateSynchronous();
        // Only the HTTP playback test assigns server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Waits in 100 ms slices instead of indefinitely, so the deadline check still runs if no
     * notification ever arrives; indexOf picks the first occurrence when an event repeats.
     */
    private HashMap<String, Object> waitFor(WVEvent event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        synchronized (events) {
            while (!events.contains(event)) {
                assertTrue("no " + event + " in " + events, System.currentTimeMillis() < end);
                events.wait(100);
            }
            return attributes.get(events.indexOf(event));
        }
    }

    private void initialize() throws InterruptedException {
        HashMap<String, Object> settings = new HashMap<String, Object>();
        // Both keys are given so initialize can succeed; the first test shows an empty settings
        // map ends in InitializeFailed with MandatorySettingAbsent.
        settings.put("WVDRMServer", "http://127.0.0.1/drm");
        settings.put("WVPortalKey", "portal");
        assertEquals(WVStatus.OK, playback.initialize(RuntimeEnvironment.getApplication(), settings, listener));
        waitFor(WVEvent.Initialized);
    }

    /**
     * Loops because one read call may return fewer bytes than asked for.
     */
    private byte[] readStart(String url, int length) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            byte[] start = new byte[length];
            int read = 0;
            while (read < length) {
                read += in.read(start, read, length - read);
            }
            return start;
        }
    }

    @Test
    public void initializeWithoutSettingsFailsAndPlayIsRefused() throws Exception {
        playback.initialize(RuntimeEnvironment.getApplication(), new HashMap<String, Object>(), listener);
        HashMap<String, Object> failed = waitFor(WVEvent.InitializeFailed);
        assertEquals(WVStatus.MandatorySettingAbsent, failed.get("WVStatusKey"));

        // Without a successful initialize, play returns null at once and reports the reason later
        // through a PlayFailed event.
        assertNull(playback.play("http://127.0.0.1/a.mp4"));
        assertEquals(WVStatus.NotInitialized, waitFor(WVEvent.PlayFailed).get("WVStatusKey"));
    }

    @Test
    public void playsAnHttpAssetThroughTheLocalProxyUntilStopped() throws Exception {
        for (int i = 0; i < asset.length; i++) {
            // The pattern i*7 truncated to a byte varies along the array (index 40 gives 280,
            // stored as 24), so a shifted or reordered copy fails assertArrayEquals.
            asset[i] = (byte) (i * 7);
        }
        List<String> requested = new ArrayList<String>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the raw path and query, so the test can check that the escaped space and the
            // query reach the server unchanged.
            requested.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, asset.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(asset);
            } catch (Exception ignored) {
                // the proxy stops reading
            }
        });
        server.start();
        initialize();

        String url = playback.play("http://127.0.0.1:" + server.getAddress().getPort() + "/the%20movie.mp4?part=1");
        // The returned URL is not the source URL but a loopback address with a 20-character
        // alphanumeric path.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/[a-zA-Z0-9]{20}"));
        waitFor(WVEvent.Playing);
        assertArrayEquals(Arrays.copyOf(asset, 50000), readStart(url, 50000));
        assertEquals("/the%20movie.mp4?part=1", requested.get(0));

        assertEquals(WVStatus.OK, playback.stop());
        waitFor(WVEvent.Stopped);
    }

    @Test
    public void aMediaServerThatRefusesTheConnectionStopsThePlayback() throws Exception {
        initialize();
        // Binding to port 0 and closing at once yields a port with no listener, so connecting to
        // it is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        playback.play("http://127.0.0.1:" + closed.getLocalPort() + "/movie.mp4");
        // The refused connection is reported as Stopped carrying CantConnectToMediaServer.
        assertEquals(WVStatus.CantConnectToMediaServer, waitFor(WVEvent.Stopped).get("WVStatusKey"));
    }

    @Test
    public void playsALocalFileThroughTheLocalMediaServer() throws Exception {
        Arrays.fill(asset, (byte) 42);
        File file = File.createTempFile("asset", ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(asset);
        }
        initialize();

        // A file URL is also turned into a loopback HTTP URL that serves the file's bytes.
        String url = playback.play("file://" + file.getAbsolutePath());
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertArrayEquals(Arrays.copyOf(asset, 50000), readStart(url, 50000));
        playback.stop();
        waitFor(WVEvent.Stopped);
    }

    @Test
    public void synchronousCallsReachTheEngineOnlyAfterInitialize() throws Exception {
        // Every synchronous call, terminate included, returns NotInitialized before initialize.
        assertEquals(WVStatus.NotInitialized, playback.queryAssetStatusSynchronous("a.mp4"));
        assertEquals(WVStatus.NotInitialized, playback.registerAssetSynchronous("a.mp4"));
        assertEquals(WVStatus.NotInitialized, playback.unregisterAssetSynchronous("a.mp4"));
        assertEquals(WVStatus.NotInitialized, playback.secureStore("secret"));
        assertEquals(WVStatus.NotInitialized, playback.terminateSynchronous());

        initialize();
        assertEquals(WVStatus.OK, playback.registerAssetSynchronous("a.mp4"));
        // The Registered event carries the registered path under WVAssetPathKey.
        assertEquals("a.mp4", waitFor(WVEvent.Registered).get("WVAssetPathKey"));
        assertEquals(WVStatus.OK, playback.queryAssetStatusSynchronous("a.mp4"));
        waitFor(WVEvent.QueryStatus);
        assertEquals(WVStatus.OK, playback.unregisterAssetSynchronous("a.mp4"));
        waitFor(WVEvent.Unregistered);
        assertEquals(WVStatus.OK, playback.secureStore("secret"));
        // secureRetrieve returns what secureStore saved in the same initialized session.
        assertEquals("secret", playback.secureRetrieve());
        assertEquals(WVStatus.OK, playback.terminateSynchronous());
        waitFor(WVEvent.Terminated);
    }
}
