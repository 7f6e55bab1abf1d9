/*
 * Robolectric tests drive AudioPlayer through a caller built in setUp: a live Activity, one fixed
 * Notification and a delegate that turns each callback into a short string in events.
 * StandInServer is started before each test and stopped after it, so the player's balancer
 * requests get answers, and ShadowMediaPlayer reports every source as playable. Most tests call
 * the player, idle the main looper so the work it queued there runs, then check the shadowed
 * MediaPlayer and the last intent sent to the notify service.
 */
package ro.garnerio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Each callback adds one entry: "changed N", "paused" or "playing", or the error name, a space
     * and the index; the two prepare callbacks add nothing.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * The same object is returned for every entry, so the service test can check that the
     * foreground notification is this very one.
     */
    private final Notification notification = new Notification();
    private AudioPlayer audio;
    /** Held here: the player keeps its delegate only weakly, as a caller's activity holds its own. */
    private AudioPlayer.AudioPlayerDelegate delegate;

    /** A caller of the audio player: its activity and notification, and a delegate that notes each event. */
    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Every data source reports a 60000 ms duration and a preparation delay of 0, so
        // preparation completes as soon as the main looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup() takes the activity through create, start and resume; its AudioManager is the one
        // the focus test inspects.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = new AudioPlayer(new AudioPlayer.AudioPlayerGlobalHandler() {
            public Notification getNotification(JSONObject entry) {
                return notification;
            }

            public Activity getActivity() {
                return activity;
            }
        });
        audio.setDelegate(delegate = new AudioPlayer.AudioPlayerDelegate() {
            public void AudioItemChanged(int index) {
                events.add("changed " + index);
            }

            public void AudioItemPauseChanged(boolean isPaused) {
                events.add(isPaused ? "paused" : "playing");
            }

            public void AudioItemPrepareStart(int index) {
            }

            public void AudioItemPrepareStop(int index) {
            }

            public void AudioItemOnError(int index, AudioPlayer.AudioPlayerError error, String message) {
                events.add(error + " " + index);
            }
        });
        // Indexes matter below: entry 0 has no stream type and plays over RTSP, entry 1 is marked
        // hls and plays an HTTP playlist, and entry 2 carries a geoProtection code.
        audio.setItems(new JSONArray()
                .put(new JSONObject().put("audio stream name", "radio1").put("application name", "live").put("application instance", "_definst_"))
                .put(new JSONObject().put("audio stream name", "radio2").put("application name", "live").put("application instance", "_definst_").put("stream type", "hls"))
                .put(new JSONObject().put("audio stream name", "radio3").put("application name", "live").put("geoProtection", "DE")));
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /**
     * The field is read at each call, so after next() or prev() this gives the shadow of whatever
     * MediaPlayer the player holds at that moment.
     */
    private ShadowMediaPlayer media() throws Exception {
        Field field = AudioPlayer.class.getDeclaredField("m_player");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(audio));
    }

    /**
     * Robolectric's DataSource keeps the string it was built from in a private field; reading it
     * gives the exact URL passed to setDataSource.
     */
    private String source() throws Exception {
        Field field = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        return (String) field.get(media().getDataSource());
    }

    /** The last request to the notify service. */
    private static Intent lastService() {
        Intent last = null;
        // getNextStartedService removes each intent it returns, so the loop drains the queue and
        // keeps the newest; with nothing started since the last drain the result is null.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            last = next;
        }
        return last;
    }

    @Test
    public void itemsPlayOneAfterAnotherThroughTheBalancer() throws Exception {
        audio.playItem(0);
        // Without this idle the prepare completion has not run and the state would not yet be
        // STARTED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rtsp://index.audio-balancer.example/live/_definst_/radio1?publisher=0", source());
        assertEquals(ShadowMediaPlayer.State.STARTED, media().getState());
        assertTrue(lastService().getBooleanExtra("isPlaying", false));

        audio.next();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://index.audio-balancer.example/live/_definst_/radio2/playlist.m3u8?publisher=0", source());
        audio.prev();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.currentItem());

        // Pausing is checked without idling: the paused flag and the service request are set
        // during togglePlay itself.
        audio.togglePlay();
        assertTrue(audio.isPaused());
        assertFalse(lastService().getBooleanExtra("isPlaying", true));
        audio.togglePlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, media().getState());
        // media() still finds a MediaPlayer in the field after Stop, now back in IDLE.
        audio.Stop();
        assertEquals(ShadowMediaPlayer.State.IDLE, media().getState());
    }

    @Test
    public void theNotifyServiceShowsTheNotificationWhilePlaying() {
        // The service is built directly, so onStartCommand is called by hand with the isPlaying
        // extra the player puts in its intents.
        AudioPlayer.AudioPlayerNotifyService service = Robolectric.buildService(AudioPlayer.AudioPlayerNotifyService.class).create().get();
        audio.playItem(0);
        service.onStartCommand(new Intent().putExtra("isPlaying", true), 0, 1);
        // isPlaying true puts the service in the foreground with the handler's notification.
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());
        service.onStartCommand(new Intent().putExtra("isPlaying", false), 0, 2);
        // isPlaying false takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aGeoProtectedItemAndABadBalancerAnswerAreReported() throws Exception {
        // No looper idle happens here: the geo check and its error report happen within playItem.
        audio.playItem(2);
        assertTrue(events.toString(), events.contains("GeoProtected 2"));
        // With the server down the balancer gets no usable answer, reported as
        // InvalidBalancerReply for index 0.
        StandInServer.stop();
        audio.playItem(0);
        assertTrue(events.toString(), events.contains("InvalidBalancerReply 0"));
    }

    @Test
    public void aStopWhilePreparingLetsTheNextItemPlay() throws Exception {
        audio.playItem(0);
        // The toggle comes while item 0 is still preparing; after playItem(1) and an idle, item
        // 1's source is the one set and started.
        audio.togglePlay();
        audio.playItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://index.audio-balancer.example/live/_definst_/radio2/playlist.m3u8?publisher=0", source());
        assertEquals(ShadowMediaPlayer.State.STARTED, media().getState());
    }

    @Test
    public void aStopOrALastingFocusLossGivesUpTheFocusAndTheService() throws Exception {
        // The AudioManager comes from the handler's activity; its shadow records the last listener
        // that abandoned focus.
        ShadowAudioManager manager = shadowOf((AudioManager) audio.m_globalHandler.getActivity().getSystemService(Context.AUDIO_SERVICE));
        audio.playItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        audio.Stop();
        // Stop abandons focus with the player itself as listener.
        assertEquals(audio, manager.getLastAbandonedAudioFocusListener());

        audio.playItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastService().getBooleanExtra("isPlaying", false));
        // A lasting loss is delivered straight to the player's listener method, and the service
        // must then be told that nothing plays.
        audio.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(lastService().getBooleanExtra("isPlaying", true));
    }
}
