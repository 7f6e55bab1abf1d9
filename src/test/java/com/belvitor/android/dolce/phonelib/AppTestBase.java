package com.belvitor.android.dolce.phonelib;

import static com.belvitor.android.dolce.phone.AppStart.launch;
import static com.belvitor.android.dolce.phone.AppStart.next;
import static com.belvitor.android.dolce.phone.AppStart.texts;
import static com.belvitor.android.dolce.phone.AppStart.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ro.garnerio.android.player.GarneRioPlayer;

import standin.StandInServer;

/** Starts the stand-in server for each test, with helpers that drive the app's screens. */
public abstract class AppTestBase {

    protected StandInServer server;
    protected JSONObject demo;

    @Before
    public void setUp() throws Exception {
        // each test starts like a new process: the app's global state comes from its preferences
        Field global = DolceGlobal.class.getDeclaredField("instance");
        global.setAccessible(true);
        global.set(null, null);
        server = StandInServer.start();
        demo = server.data.getJSONArray("users").getJSONObject(0);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    static AlertDialog dialog() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    void saveCredentials(String password) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("DolcePreferences", 0).edit()
                .putString("email", demo.getString("email")).putString("password", password).commit();
    }

    /** Starts the app with the demo user's saved credentials and returns its home screen. */
    Activity home() throws Exception {
        saveCredentials(demo.getString("password"));
        return next(launch());
    }

    /** Taps a view and follows the activity it starts. */
    static Activity open(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return next(from);
    }

    /** Taps the list row whose texts include the given one, and follows what it opens. */
    static Activity openRow(Activity screen, int list, String text) throws Exception {
        ViewGroup rows = (ViewGroup) screen.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) {
                rows.getChildAt(i).findViewById(R.id.button).performClick();
                return next(screen);
            }
        }
        throw new AssertionError(text + " not in " + texts(rows));
    }

    /** Opens a screen as OpenActivity does, after the app has started and logged in. */
    Activity screen(Class<? extends Activity> type, String title, String path) throws Exception {
        return controller(type, title, path).get();
    }

    /** Opens a screen as screen() does, and keeps its controller for pausing and resuming it. */
    <T extends Activity> ActivityController<T> controller(Class<T> type, String title, String path) throws Exception {
        Activity home = home();
        Intent intent = new Intent(home.getApplication(), type).putExtra("view-index", 3).putExtra("view-name", title)
                .putExtra("data-url", "http://localhost" + path);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Scrolls a paged list to its end until it holds the given number of rows. */
    static ViewGroup scrollAll(Activity screen, int scroll, int rows) throws Exception {
        final ScrollView view = (ScrollView) screen.findViewById(scroll);
        final ViewGroup list = (ViewGroup) view.getChildAt(0);
        waitUntil(() -> {
            view.scrollTo(0, list.getHeight());
            return list.getChildCount() == rows;
        });
        return list;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Starts the player with the intent the app built, gives it its surface, and lets it run. */
    public static GarneRioPlayer player(Intent intent) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<GarneRioPlayer> controller = Robolectric.buildActivity(GarneRioPlayer.class, intent).setup();
        GarneRioPlayer player = controller.get();
        controllers.put(player, controller);
        SurfaceView surface = (SurfaceView) player.findViewById(ro.garnerio.android.player.R.id.surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

    /** Pauses a player, as when the user leaves it. */
    public static void pause(GarneRioPlayer player) {
        controllers.remove(player).pause();
    }

    /** The player's media player, as Robolectric's shadow sees it. */
    public static ShadowMediaPlayer media(GarneRioPlayer player) throws Exception {
        Field field = GarneRioPlayer.class.getDeclaredField("m_player");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(player));
    }

    /** The URL the player's media player was given. */
    public static String source(GarneRioPlayer player) throws Exception {
        Field field = DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        return media(player).getDataSource() == null ? null : (String) field.get(media(player).getDataSource());
    }
}
