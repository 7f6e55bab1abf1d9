/*
 * Tests for player features chosen through intent extras rather than through the app screens.
 * intent logs in through home and builds an intent holding a play URL and a resume-check URL, both
 * on the local server. stations reads a station-list JSON from the server, plays its first item
 * and passes the raw lists with a kind number. One test reaches private fields of the media player
 * and the player by reflection to fire a video size change.
 */
package com.belvitor.android.dolce.phonelib;

import static com.belvitor.android.dolce.phone.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalTime;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import ro.garnerio.android.commonlibrary.HorizontalListView;
import ro.garnerio.android.player.GarneRioPlayer;
import ro.garnerio.android.player.R.drawable;
import ro.garnerio.android.player.R.id;

@RunWith(RobolectricTestRunner.class)
public class PlayerExtrasTest extends AppTestBase {

    /**
     * Every URL the player is given in these tests starts with this prefix, so stations can strip
     * it and intent can add it back.
     */
    static final String BASE = "http://localhost";

    static String fetch(String path) throws Exception {
        try (Scanner scanner = new Scanner(new URL(BASE + path).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body; an empty body makes next() throw.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** A player intent as a caller builds it: a play URL and the resume check, after logging in. */
    Intent intent(String playPath) throws Exception {
        home();
        return new Intent().putExtra("playURL", BASE + playPath).putExtra("shouldResumeURL", BASE + "/player/resume");
    }

    /** The player with a station list of the given kind, starting at its first station. */
    GarneRioPlayer stations(int kind, String path) throws Exception {
        String lists = fetch(path);
        String first = new JSONArray(lists).getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("playURL");
        // Kinds 1, 2 and 3 are used below for channels, series and trailers.
        return player(intent(first.substring(BASE.length())).putExtra("useStationList", kind).putExtra("stationLists", lists));
    }

    static HorizontalListView list(GarneRioPlayer player, int listId) throws Exception {
        HorizontalListView list = (HorizontalListView) player.findViewById(listId);
        // The list lays out its rows after its adapter is filled, so callers get it only once it
        // has children.
        waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    static void tapItem(HorizontalListView list, int position) {
        // The position is passed as both position and id of the clicked row.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void thePlayerFetchesItsPlayUrlAndPlaysTheStream() throws Exception {
        GarneRioPlayer player = player(intent("/play/movies/orchard"));
        assertEquals("http://localhost/media/movies/orchard.mp4", source(player));
        assertEquals(State.STARTED, media(player).getState());
    }

    @Test
    public void theChannelStripShowsTheStationsAndATapPlaysOne() throws Exception {
        server.clock = LocalTime.of(12, 0);
        GarneRioPlayer player = stations(1, "/stations/channels");
        assertTrue(source(player).startsWith("http://index.streamhost.example/live/_definst_/stiri_sd/playlist.m3u8"));
        HorizontalListView strip = list(player, id.list_view);
        // Three stations with the first one selected, and no left arrow while the strip is at its
        // start.
        assertEquals(3, strip.getChildCount());
        assertTrue(strip.getChildAt(0).isSelected());
        assertEquals(View.INVISIBLE, player.findViewById(id.arrow_left).getVisibility());
        tapItem(strip, 2);
        waitUntil(() -> "http://localhost/media/live/muzica.m3u8".equals(source(player)) && media(player).getState() == State.STARTED);
    }

    @Test
    public void theSeriesPanelPlaysEpisodesChangesSeasonsAndMarksWatched() throws Exception {
        GarneRioPlayer player = stations(2, "/stations/series/harbor");
        assertEquals("http://localhost/media/shows/harbor/1/1.mp4", source(player));
        HorizontalListView episodes = list(player, id.list_view);
        // Row index 2 is episode 3 of season 1.
        tapItem(episodes, 2);
        waitUntil(() -> "http://localhost/media/shows/harbor/1/3.mp4".equals(source(player)) && media(player).getState() == State.STARTED);
        // Completing episode 3 moves on to episode 4, and the watched marks land on row 0 (played
        // at start) and row 2 (played to its end).
        media(player).invokeCompletionListener();
        waitUntil(() -> "http://localhost/media/shows/harbor/1/4.mp4".equals(source(player)));
        waitUntil(() -> episodes.getChildAt(0).findViewById(id.thumbnail_watched_mark).getVisibility() == View.VISIBLE
                && episodes.getChildAt(2).findViewById(id.thumbnail_watched_mark).getVisibility() == View.VISIBLE);

        // The right button moves to season 2, and the list then holds 4 episodes.
        player.findViewById(id.button_right).performClick();
        assertEquals("Sezonul 2", ((TextView) player.findViewById(id.season_title)).getText().toString());
        waitUntil(() -> episodes.getChildCount() == 4);
    }

    @Test
    public void theTrailerStripPagesPlaysTheNextAndOpensTheMovie() throws Exception {
        GarneRioPlayer player = stations(3, "/stations/trailers");
        assertEquals("http://localhost/media/trailers/river.mp4", source(player));
        player.findViewById(id.trailer_right_arrow).performClick();
        waitUntil(() -> "http://localhost/media/trailers/comet.mp4".equals(source(player)) && media(player).getState() == State.STARTED);
        media(player).invokeCompletionListener();
        waitUntil(() -> "http://localhost/media/trailers/bridge.mp4".equals(source(player)));

        HorizontalListView strip = list(player, id.trailer_hlv);
        strip.getChildAt(2).findViewById(id.trailer_icon).performClick();
        assertTrue(player.isFinishing());
        // Opening a movie finishes the player with result code 3 and leaves that movie's URL in
        // the static trailer JSON for the caller.
        assertEquals(3, shadowOf(player).getResultCode());
        assertEquals("http://localhost/movies/bridge", GarneRioPlayer.g_trailerJson.getString("url"));
    }

    @Test
    public void anAuthorisedStreamAnswersTheChallengeAndGetsAToken() throws Exception {
        // The key is taken from the server's device table, so it matches the signature given.
        Intent intent = intent("/play/auth/orchard").putExtra("deviceSignature", "tv-box-1")
                .putExtra("privateKeyHex", server.data.getJSONObject("devices").getString("tv-box-1"));
        GarneRioPlayer player = player(intent);
        // The token must be a positive integer with no leading zero, and anything may follow it.
        assertTrue(source(player), source(player).matches("http://localhost/vod/_definst_/orchard/playlist.m3u8\\?publisher=0&token=[1-9][0-9]*.*"));
        assertEquals(State.STARTED, media(player).getState());
    }

    @Test
    public void aWrongDeviceKeyGetsNoTokenAndNothingPlays() throws Exception {
        // A key that does not match the device still brings up a dialog, and no source is ever
        // set.
        GarneRioPlayer player = player(intent("/play/auth/orchard").putExtra("deviceSignature", "tv-box-1").putExtra("privateKeyHex", "0badc0de"));
        dialog();
        assertEquals(null, source(player));
    }

    @Test
    public void theWideScreenSwitchChangesThePictureSize() throws Exception {
        GarneRioPlayer player = player(intent("/play/movies/orchard").putExtra("enableWideScreenSwitch", true));
        TextView toggle = (TextView) player.findViewById(id.togglebutton_widescreen);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        // Reflection fetches the size listener the player set on its media player and calls it
        // with 720x576, giving the surface a video size to switch between.
        Field field = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
        field.setAccessible(true);
        Field harness = GarneRioPlayer.class.getDeclaredField("m_player");
        harness.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) harness.get(player);
        ((MediaPlayer.OnVideoSizeChangedListener) field.get(mediaPlayer)).onVideoSizeChanged(mediaPlayer, 720, 576);
        ViewGroup.LayoutParams picture = player.findViewById(id.surface).getLayoutParams();
        int width = picture.width;
        toggle.performClick();
        // The width only has to differ after the toggle, whichever way it changes.
        assertNotEquals(width, player.findViewById(id.surface).getLayoutParams().width);
    }

    @Test
    public void theRunningApplicationChoosesTheThemeAndItsPlayButton() throws Exception {
        GarneRioPlayer player = player(intent("/play/movies/orchard").putExtra("runningApplication", "seenow"));
        player.findViewById(id.button_play).performClick();
        // The running-application extra picks both the play button's drawable, checked after a
        // click, and the activity theme.
        assertEquals(drawable.play_seenow, shadowOf(((android.widget.ImageButton) player.findViewById(id.button_play)).getDrawable()).getCreatedFromResId());
        assertEquals(ro.garnerio.android.player.R.style.PlayerTheme_Seenow, (int) shadowOf(player).callGetThemeResId());
    }

    @Test
    public void aServerOverrideReplacesTheBalancersServer() throws Exception {
        // Only the host of the balancer's stream URL is replaced; the path stays the same.
        GarneRioPlayer player = player(intent("/play/live/stiri").putExtra("serverOverrideName", "edge.streamhost.example"));
        assertTrue(source(player), source(player).startsWith("http://edge.streamhost.example/live/_definst_/stiri_sd/playlist.m3u8"));
    }
}
