/*
 * Tests the Common HTTP and device helpers, Base64, HorizontalListView, PagedScrollView and
 * DecoyView under Robolectric. setUp starts a JDK HttpServer on a free loopback port whose one
 * handler logs each request path into paths and answers by path: /list/ returns slices of a
 * 45-item array, /form echoes the method and decoded body, /text returns non-JSON, and anything
 * else echoes its path as JSON. waitFor polls a condition while draining the main looper, so
 * posted callbacks and background results can land. The view tests build widgets inside a real
 * Activity and idle the main looper to run layout before checking positions and counts.
 */
package ro.garnerio.android.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.garnerio.android.commonlibrary.common.Common;

@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {

    private HttpServer server;
    /**
     * Synchronized because the server's handler threads add to it while the test thread counts
     * entries.
     */
    private final List<String> paths = java.util.Collections.synchronizedList(new ArrayList<String>());
    private String base;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            String body;
            if (path.startsWith("/list/")) {
                // /list/start/K/limit/L over 45 items
                String[] p = path.split("/");
                // "/list/start/10/limit/20".split("/") gives "", "list", "start", "10", "limit",
                // "20", so index 3 is the start and index 5 the limit.
                int start = Integer.parseInt(p[3]), limit = Integer.parseInt(p[5]);
                JSONArray items = new JSONArray();
                // The end is capped at 45: start 40 with limit 20 returns 40 to 44, five items,
                // and any start of 45 or more returns an empty array.
                for (int i = start; i < Math.min(45, start + limit); i++) {
                    items.put(i);
                }
                body = "{\"items\":" + items + "}";
            } else if (path.equals("/form")) {
                // The "\\A" delimiter makes Scanner return the whole request body as a single
                // token.
                String form = new Scanner(exchange.getRequestBody()).useDelimiter("\\A").next();
                // The body is URL-decoded before being echoed, so the test compares the plain form
                // text whatever percent-encoding the client used.
                body = "{\"method\":\"" + exchange.getRequestMethod() + "\",\"form\":\"" + URLDecoder.decode(form, "UTF-8") + "\"}";
            } else if (path.equals("/text")) {
                body = "not json";
            } else {
                body = "{\"path\":\"" + path + "\"}";
            }
            // The Content-Length sent is the UTF-8 byte count, not the character count.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Each failed check idles the main looper, so Handler posts and AsyncTask results run between
     * polls; after 10 seconds the assertion fails.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void httpHelpersGetPostAndNonJson() throws Exception {
        // Without a form list the helper issues a GET and parses the reply as a JSON object.
        assertEquals("/a/b", Common.jsonDictWithContentsOfURL(base + "/a/b").getString("path"));

        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("email", "a@b.c"));
        // Passing form pairs makes the helper send a POST with them as the body.
        JSONObject posted = Common.jsonDictWithContentsOfURL(base + "/form", form);
        assertEquals("POST", posted.getString("method"));
        assertEquals("email=a@b.c", posted.getString("form"));

        // A reply that is not JSON yields an empty object instead of an exception.
        assertEquals(0, Common.jsonDictWithContentsOfURL(base + "/text").length());
    }

    @Test
    public void backgroundCallsLeaveTheSharedClientItsConnections() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Fire-and-forget calls; the test only knows they ran once the server has logged /ping
            // twice.
            Common.backgroundCallToURL(base + "/ping", new ArrayList<NameValuePair>(), 5000);
        }
        waitFor(() -> java.util.Collections.frequency(paths, "/ping") == 2);
        // Runs the next request on its own thread with a 10 second bound, so a client left without
        // free connections fails the test instead of hanging it.
        java.util.concurrent.FutureTask<String> after = new java.util.concurrent.FutureTask<String>(() -> Common.stringWithContentsOfURL(base + "/after"));
        new Thread(after).start();
        assertEquals("{\"path\":\"/after\"}", after.get(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void anHttpsServerThatNeverAnswersTimesOut() throws Exception {
        int timeout = Common.getDefaultTimeout();
        // Backlog 1 and the socket never accepts, so the TCP connection can complete but the TLS
        // handshake gets no reply.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The default timeout is static and shared by every test, hence the finally that
            // restores the saved value.
            Common.setDefaultTimeout(1000);
            java.util.concurrent.FutureTask<String> answer = new java.util.concurrent.FutureTask<String>(
                    () -> Common.getHttpsString("https://127.0.0.1:" + silent.getLocalPort() + "/", new ArrayList<NameValuePair>()));
            new Thread(answer).start();
            // After the 1000 ms timeout the helper is expected to return an empty string.
            assertEquals("", answer.get(10, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            Common.setDefaultTimeout(timeout);
        }
    }

    @Test
    public void httpHelpersRunInsideAnotherAsyncTask() throws Exception {
        // A one-element array lets the anonymous AsyncTask hand its result back to the test
        // thread.
        final String[] result = new String[1];
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The helper is called from inside another AsyncTask's background method, and the
                // test expects it to return the body.
                result[0] = Common.stringWithContentsOfURL(base + "/nested");
                return null;
            }
        }.execute();
        waitFor(() -> result[0] != null);
        assertEquals("{\"path\":\"/nested\"}", result[0]);
    }

    @Test
    public void httpHelpersGiveEmptyResultsWhenServerIsDown() throws Exception {
        // With the server stopped, connections are refused; the helpers return "" or an empty
        // array, and so does an empty URL.
        server.stop(0);
        assertEquals("", Common.stringWithContentsOfURL(base + "/a"));
        assertEquals(0, Common.jsonArrayWithContentsOfURL(base + "/a").length());
        assertEquals("", Common.stringWithContentsOfURL(""));
    }

    @Test
    public void deviceHelpersReturnDefaultsAndPackageVersion() {
        // The emulated environment has no device identifiers, so the given fallback comes back;
        // the test expects version 1.0 and code 1 for its own package.
        assertEquals("NULL", Common.getIMEI(activity, "NULL"));
        assertEquals("NULL", Common.getIMSI(activity, "NULL"));
        assertEquals("1.0", Common.getAppVersionName(activity, "x"));
        assertEquals(1, Common.getAppVersionCode(activity));
    }

    @Test
    public void base64EncodesWithoutLineBreaksAndDecodes() {
        byte[] data = new byte[100];
        // The boolean selects line wrapping: 100 bytes encode to 136 characters, which stay on one
        // line with false and contain a newline with true.
        String encoded = Base64.encodeToString(data, false);
        assertTrue(!encoded.contains("\n"));
        assertTrue(Base64.encodeToString(data, true).contains("\n"));
        // Decoding the unwrapped form restores the original 100 bytes.
        assertTrue(Arrays.equals(data, Base64.decode(encoded)));
        assertEquals("abcdefghij", Common.optUtfEncodedString("abcdefghij"));
    }

    /**
     * Every cell is 100 px wide inside a 300 px by 100 px list, so three cells fit on screen at
     * once.
     */
    private HorizontalListView showList(int items) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < items; i++) {
            names.add("item " + i);
        }
        HorizontalListView list = new HorizontalListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, 0, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = new TextView(getContext());
                cell.setText(getItem(position));
                cell.setTag(position);
                cell.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
                return cell;
            }
        });
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(300, 100));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void horizontalListLaysOutItemsAndReportsClickWithChild() {
        HorizontalListView list = showList(10);
        list.interItemSpace = 0;
        // The test expects one child for every item, and with 100 px cells and no gap the second
        // cell starts at x 100.
        assertEquals(10, list.getChildCount());
        assertEquals(100, list.getChildAt(1).getLeft());

        final Object[] clicked = new Object[2];
        list.setOnItemClickListener((parent, view, position, id) -> {
            clicked[0] = view;
            clicked[1] = position;
        });
        long t = SystemClock.uptimeMillis();
        // Down and up at x 150 fall inside the second cell (100 to 199), so the click reports that
        // child and position 1.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150, 50, 0));
        assertSame(list.getChildAt(1), clicked[0]);
        assertEquals(1, clicked[1]);
    }

    @Test
    public void horizontalListClampsOffsetAndPages() {
        HorizontalListView list = showList(10);
        final int[] scrolled = { -1 };
        list.setOnScrollListener((v, x) -> scrolled[0] = x);
        // Content is 10 × 100 = 1000 px in a 300 px list, so the offset clamps to 700 and the
        // first child moves to -700; -50 clamps to 0.
        list.setCurrX(5000);
        assertEquals(700, scrolled[0]);
        assertEquals(-700, list.getChildAt(0).getLeft());
        list.setCurrX(-50);
        assertEquals(0, scrolled[0]);
        // One arrow step to the right scrolls by one cell width, 100 px.
        list.arrowScroll(View.FOCUS_RIGHT);
        assertEquals(100, scrolled[0]);

        final int[] page = { -1 };
        list.enablePaging(position -> page[0] = position);
        // After the looper runs, the pager reports page 2 and the offset reaches 600, two widths
        // of the 300 px list.
        list.setPageIndex(2);
        assertEquals(2, list.getPageIndex());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page[0]);
        assertEquals(600, scrolled[0]);
    }

    @Test
    public void pagedScrollViewLoadsAllRowsPastTheFirstBatch() throws Exception {
        final PagedScrollView scroll = new PagedScrollView(activity);
        activity.setContentView(scroll, new ViewGroup.LayoutParams(300, 400));
        final List<Integer> shown = new ArrayList<Integer>();
        scroll.Initialize(new PagedScrollView.PagedScrollViewDelegate() {
            @Override
            public void UpdateCell(View row, JSONObject json) {
                // The delegate logs -1 for a null row object and 0 otherwise, so shown counts
                // every UpdateCell call.
                shown.add(json == null ? -1 : 0);
            }

            @Override
            public View CreateCell() {
                return new TextView(activity);
            }
        }, 50, 400, 45, base + "/list");
        final LinearLayout container = (LinearLayout) scroll.getChildAt(0);
        // Each poll scrolls to the bottom of the row container, so more batches keep being
        // requested until all 45 rows exist.
        waitFor(() -> {
            scroll.scrollTo(0, container.getHeight());
            return container.getChildCount() == 45;
        });
        assertTrue(shown.size() > 20);
    }

    @Test
    public void pagedScrollViewResumesAPausedLoadAndStopsAtItsCount() throws Exception {
        final PagedScrollView scroll = new PagedScrollView(activity);
        activity.setContentView(scroll, new ViewGroup.LayoutParams(300, 400));
        scroll.Initialize(new PagedScrollView.PagedScrollViewDelegate() {
            @Override
            public void UpdateCell(View row, JSONObject json) {
            }

            @Override
            public View CreateCell() {
                return new TextView(activity);
            }
        }, 50, 400, 25, base + "/list");
        // Pausing and resuming before any scroll must still let the load go on.
        scroll.onPause();
        scroll.onResume();
        // the server holds 45 items: its second batch is larger than the 5 rows left
        final LinearLayout container = (LinearLayout) scroll.getChildAt(0);
        waitFor(() -> {
            scroll.scrollTo(0, container.getHeight());
            return container.getChildCount() == 25;
        });
        // Sleeps and drains the looper once more, so a late batch would show up; the count must
        // stay at the 25 given to Initialize.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, container.getChildCount());
    }

    @Test
    public void decoyViewReportsItsSize() {
        final int[] size = new int[2];
        // The callback receives the view's size once layout runs, which the idle call below
        // forces.
        DecoyView view = DecoyView.CreateAndAddDecoyView(activity, (w, h) -> {
            size[0] = w;
            size[1] = h;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(size[0] > 0 && size[1] > 0);
        assertEquals(view.getWidth(), size[0]);
        assertEquals(view.getHeight(), size[1]);
    }
}
