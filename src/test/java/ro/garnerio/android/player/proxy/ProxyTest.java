/*
 * Robolectric tests of the proxy package: PlaylistM3U8 and HTTPMessage parsing, then TSMiddleMan,
 * PassMiddleMan and HLSMiddleMan relaying content from an origin to a fixed local port. setUp
 * fills a map from request path to bytes and serves it with a JDK HTTP server on a free port; a
 * test may move entries in the map before a proxy asks for them. Because the proxies bind fixed
 * ports, setUp waits for port 1935 to be free, and the helpers retry connecting until a proxy
 * listens.
 */
package ro.garnerio.android.player.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

    /**
     * A master playlist with two variants, the low one listed first at 800000 bandwidth.
     */
    static final String MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/playlist.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhigh/playlist.m3u8\n";
    /**
     * A media playlist of two segments, numbered from media sequence 7, closed by the end tag so
     * it counts as final.
     */
    static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:9.5,\nseg7.ts\n#EXTINF:10,\nseg8.ts\n#EXT-X-ENDLIST\n";

    private HttpServer origin;
    /**
     * Origin content by request path; a path not in the map gets 404 with no body.
     */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    @Before
    public void setUp() throws Exception {
        // A proxy destroyed by an earlier test may still hold the port for a moment.
        awaitFreePort(1935);
        files.put("/live/playlist.m3u8", MASTER.getBytes("US-ASCII"));
        files.put("/live/low/playlist.m3u8", MEDIA.getBytes("US-ASCII"));
        files.put("/live/seg7.ts", segment(7, 5000));
        files.put("/live/seg8.ts", segment(8, 3000));
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Any Range header gets the whole body as a 206 with a Content-Range covering all of
            // it, such as bytes 0-4999/5000 for a 5000-byte file; the range asked for is never
            // read.
            boolean partial = body != null && exchange.getRequestHeaders().containsKey("Range");
            if (partial) {
                exchange.getResponseHeaders().set("Content-Range", "bytes 0-" + (body.length - 1) + "/" + body.length);
            }
            // A length of -1 sends a response with no body, used for the 404.
            exchange.sendResponseHeaders(body == null ? 404 : partial ? 206 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        origin.start();
    }

    @After
    public void tearDown() {
        origin.stop(0);
    }

    /**
     * Byte i of segment id is id times 31 plus i, modulo 256, so segment 7 starts at 217 and
     * segment 8 at 248 and the two can be told apart.
     */
    static byte[] segment(int id, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (id * 31 + i);
        }
        return bytes;
    }

    /** Reads the first bytes of a URL on the local proxy port, retrying while the proxy starts listening. */
    static byte[] read(String url, int length) throws Exception {
        try (InputStream in = open(url)) {
            // readNBytes returns fewer than length bytes only when the stream ends first, so a
            // short stream fails a comparison against a longer expected array.
            return in.readNBytes(length);
        }
    }

    /** Waits until a destroyed proxy lets its port go: its accepting thread closes the socket after Destroy returns. */
    static void awaitFreePort(int port) throws Exception {
        for (int attempt = 0;; attempt++) {
            // Binding a probe socket is the test of freedom; it is closed at once, and after 51
            // tries about 100 ms apart the assert fails.
            try (java.net.ServerSocket probe = new java.net.ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                return;
            } catch (java.net.BindException e) {
                assertTrue("the port stays taken", attempt < 50);
                Thread.sleep(100);
            }
        }
    }

    /** Opens a URL on the local proxy port, retrying while the proxy starts listening. */
    static InputStream open(String url) throws Exception {
        for (int attempt = 0;; attempt++) {
            java.net.URLConnection connection = new URL(url).openConnection();
            // A five-second read timeout keeps a stalled proxy from hanging the test.
            connection.setReadTimeout(5000);
            try {
                return connection.getInputStream();
            } catch (ConnectException e) {
                if (attempt > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void aPlaylistListsItsVariantsOrSegments() {
        PlaylistM3U8 master = new PlaylistM3U8(MASTER);
        assertTrue(master.isValid && master.isVariant);
        assertEquals("low/playlist.m3u8", master.variants.getFirst().file);
        // attributes keeps the text after the tag's colon, here BANDWIDTH=2000000.
        assertEquals("BANDWIDTH=2000000", master.variants.getLast().attributes);

        PlaylistM3U8 media = new PlaylistM3U8(MEDIA);
        assertTrue(media.isValid && media.isFinal && !media.isVariant);
        assertEquals(2, media.segments.size());
        assertEquals(9.5, media.segments.getFirst().duration, 0);
        // sequenceID counts on from the media sequence: the second segment after sequence 7 is 8.
        assertEquals(8, media.segments.getLast().sequenceID);

        // An EXTINF with no file after it, and a file with no header, both make the playlist
        // invalid.
        assertFalse(new PlaylistM3U8("#EXTM3U\n#EXTINF:10,\n").isValid);
        assertFalse(new PlaylistM3U8("seg1.ts\n").isValid);
        // A byte-range tag and a blank line between EXTINF and the file still leave the file bound
        // to that segment.
        assertEquals("seg1.ts", new PlaylistM3U8("#EXTM3U\n#EXTINF:10,\n#EXT-X-BYTERANGE:100@0\n\nseg1.ts\n").segments.getFirst().file);
    }

    @Test
    public void aMessageKeepsHeadersWhoseValuesHoldColons() throws Exception {
        HTTPMessage message = new HTTPMessage(new java.io.ByteArrayInputStream(
                "GET /a.ts HTTP/1.1\r\nHost: 127.0.0.1:1935\r\n\r\n".getBytes("US-ASCII")), true, false);
        // Only the first colon splits a header, so the Host value keeps its port; the name is read
        // back in lower case.
        assertEquals("127.0.0.1:1935", message.headers.get("host"));
    }

    @Test
    public void theTsProxyServesTheStreamsSegmentsFromItsLocalPort() throws Exception {
        // the segments stand beside their variant's playlist
        files.put("/live/low/seg7.ts", files.remove("/live/seg7.ts"));
        files.put("/live/low/seg8.ts", files.remove("/live/seg8.ts"));
        TSMiddleMan proxy = new TSMiddleMan(null);
        try {
            // Only the low variant's playlist exists, and the expected bytes are its two segments
            // back to back, 5000 then 3000.
            proxy.setURL("http://127.0.0.1:" + origin.getAddress().getPort() + "/live/playlist.m3u8");
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(files.get("/live/low/seg7.ts"));
            expected.write(files.get("/live/low/seg8.ts"));
            // Asking for 9000 of the 8000 bytes also checks that the stream ends after the last
            // segment of a final playlist.
            assertArrayEquals(expected.toByteArray(), read("http://127.0.0.1:" + TSMiddleMan.SELF_PORT + "/a.ts", 9000));
        } finally {
            proxy.Destroy();
        }

        // a live stream's client is let go when the proxy is destroyed
        files.put("/live/low/playlist.m3u8", MEDIA.replace("#EXT-X-ENDLIST\n", "").replace("DURATION:10", "DURATION:2").getBytes("US-ASCII"));
        awaitFreePort(TSMiddleMan.SELF_PORT);
        proxy = new TSMiddleMan(null);
        proxy.setURL("http://127.0.0.1:" + origin.getAddress().getPort() + "/live/playlist.m3u8");
        try (InputStream in = open("http://127.0.0.1:" + TSMiddleMan.SELF_PORT + "/a.ts")) {
            // After both segments, 8000 bytes, the live stream has nothing more to send, so the
            // client stays connected until Destroy ends it and read() then gives -1.
            in.readNBytes(8000);
            Thread.sleep(500); // the handler waits on its empty queue
            proxy.Destroy();
            assertEquals(-1, in.read());
        } finally {
            proxy.Destroy();
        }
    }

    @Test
    public void thePassProxyPassesAStreamThrough() throws Exception {
        PassMiddleMan proxy = new PassMiddleMan(null);
        try {
            // Only host and port are set; the request path reaches the origin as the client sent
            // it.
            proxy.setServer("127.0.0.1", origin.getAddress().getPort());
            // the whole body, and then its end
            assertArrayEquals(files.get("/live/seg7.ts"), read("http://127.0.0.1:" + PassMiddleMan.MM_PORT + "/live/seg7.ts", 6000));

            // With a Range header the origin's 206 and its Content-Range come back through the
            // proxy.
            java.net.HttpURLConnection partial = (java.net.HttpURLConnection) new URL("http://127.0.0.1:" + PassMiddleMan.MM_PORT + "/live/seg7.ts").openConnection();
            partial.setRequestProperty("Range", "bytes=0-");
            assertEquals(206, partial.getResponseCode());
            assertEquals("bytes 0-4999/5000", partial.getHeaderField("Content-Range"));
            partial.disconnect();

            // a server that gives no length and closes at the end
            try (java.net.ServerSocket plain = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                // The request is read once and ignored, then an HTTP/1.0 status line, an empty
                // header block and seg8's bytes are written before the socket closes.
                new Thread(() -> {
                    try (java.net.Socket client = plain.accept()) {
                        client.getInputStream().read(new byte[4096]);
                        client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes("US-ASCII"));
                        client.getOutputStream().write(files.get("/live/seg8.ts"));
                    } catch (java.io.IOException e) {
                        throw new AssertionError(e);
                    }
                }).start();
                // The same proxy is pointed at the raw server, which answers whatever path is
                // asked.
                proxy.setServer("127.0.0.1", plain.getLocalPort());
                assertArrayEquals(files.get("/live/seg8.ts"), read("http://127.0.0.1:" + PassMiddleMan.MM_PORT + "/seg8.ts", 4000));
            }
        } finally {
            proxy.Destroy();
        }
    }

    @Test
    public void theHlsProxyPassesAPlaylistAndItsSegmentsFromTheOrigin() throws Exception {
        // The folder holds the media playlist, seg7, and seg8's bytes under a name the playlist
        // doesn't list.
        java.nio.file.Path folder = java.nio.file.Files.createTempDirectory("origin");
        java.nio.file.Files.createDirectories(folder.resolve("live"));
        java.nio.file.Files.write(folder.resolve("live/playlist.m3u8"), files.get("/live/low/playlist.m3u8"));
        java.nio.file.Files.write(folder.resolve("live/seg7.ts"), files.get("/live/seg7.ts"));
        java.nio.file.Files.write(folder.resolve("live/other.ts"), files.get("/live/seg8.ts"));
        // The HLS proxy reaches its content server on port 1935 of a fixed address, so the origin
        // is an external bash script serving the folder there.
        Process origin = new ProcessBuilder("bash", "stubs/hls-origin", folder.toString()).inheritIO().start();
        HLSMiddleMan proxy = null;
        try {
            for (int attempt = 0;; attempt++) {
                // Waits until that address accepts on port 1935, giving up after 101 tries about
                // 100 ms apart.
                try (java.net.Socket probe = new java.net.Socket("10.213.0.2", 1935)) {
                    break;
                } catch (java.io.IOException e) {
                    assertTrue("the origin did not start", attempt < 100);
                    Thread.sleep(100);
                }
            }
            proxy = new HLSMiddleMan(null);
            // Only the host is given; the proxy itself answers on local port 1935.
            proxy.SetContentServer("10.213.0.2");
            String playlist = null;
            // Retries until the proxied playlist names seg8.ts; an I/O error counts as no playlist
            // yet.
            for (int attempt = 0; playlist == null || !playlist.contains("seg8.ts"); attempt++) {
                assertTrue("no playlist from the origin", attempt < 50);
                Thread.sleep(200);
                try {
                    playlist = new String(read("http://127.0.0.1:1935/live/playlist.m3u8", 1000), "US-ASCII");
                } catch (java.io.IOException e) {
                    playlist = null;
                }
            }
            assertTrue(playlist, playlist.contains("#EXTINF:9.5,"));
            assertEquals(9000, proxy.GetTotalDuration());
            assertArrayEquals(files.get("/live/seg7.ts"), read("http://127.0.0.1:1935/live/seg7.ts", 5000));

            // after a seek, a file that the playlist doesn't name still passes
            proxy.SetSeekTS(0);
            assertArrayEquals(files.get("/live/seg8.ts"), read("http://127.0.0.1:1935/live/other.ts", 3000));
        } finally {
            if (proxy != null) {
                proxy.Destroy();
            }
            // The external origin process is ended whether the test passed or not.
            origin.destroy();
        }
    }
}
