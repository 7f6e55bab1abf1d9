package com.belvitor.android.dolce.phonelib;

import static com.belvitor.android.dolce.phone.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.belvitor.android.dolce.phonelib.screens.EpisodesScreen;
import com.belvitor.android.dolce.phonelib.screens.FootballScreen;
import com.belvitor.android.dolce.phonelib.screens.LiveTVScreen;
import com.belvitor.android.dolce.phonelib.screens.MovieDetailsScreen;

import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.player.GarneRioPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTestBase {

    /** The player intent a screen started after a tap on the view. */
    static Intent tap(Activity screen, View view) {
        view.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(GarneRioPlayer.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    Intent movie(String id) throws Exception {
        Activity details = screen(MovieDetailsScreen.class, id, "/movies/" + id);
        return tap(details, details.findViewById(R.id.play_movie_button));
    }

    Intent channel(int index) throws Exception {
        Activity live = screen(LiveTVScreen.class, "TV Live", "/live");
        return tap(live, ((ViewGroup) live.findViewById(R.id.livetv_list)).getChildAt(index).findViewById(R.id.button));
    }

    Intent match() throws Exception {
        Activity football = screen(FootballScreen.class, "Fotbal", "/football");
        ViewGroup round = (ViewGroup) ((ViewGroup) football.findViewById(R.id.football_scroll)).getChildAt(0);
        return tap(football, round.getChildAt(1).findViewById(R.id.button));
    }

    @Test
    public void aDirectMoviePlaysAfterTheChecksAndTheHdChoiceIsRemembered() throws Exception {
        GarneRioPlayer player = player(movie("orchard"));
        assertEquals("http://localhost/media/movies/orchard.mp4", source(player));
        assertEquals(State.STARTED, media(player).getState());
        int resume = server.requests.indexOf(server.requests.stream().filter(r -> r.startsWith("/player/resume?")).findFirst().get());
        assertTrue(server.requests.indexOf("/player/start/orchard") > resume);

        player.findViewById(ro.garnerio.android.player.R.id.togglebutton_highdef).performClick();
        waitUntil(() -> source(player).endsWith("orchard-hd.mp4") && media(player).getState() == State.STARTED);
        assertEquals("http://localhost/media/movies/orchard-hd.mp4", source(player(movie("orchard"))));
    }

    @Test
    public void aChannelPlaysThroughTheIndexHostItsItemNames() throws Exception {
        GarneRioPlayer player = player(channel(0));
        assertTrue(source(player), source(player).startsWith("http://index.streamhost.example/live/_definst_/stiri_sd/playlist.m3u8?publisher=7"));
        assertEquals(State.STARTED, media(player).getState());
        assertTrue(server.requests.contains("/getUrl?inst=_definst_&publisher=7"));
    }

    @Test
    public void aCountryOtherThanTheItemsShowsTheGeoDialog() throws Exception {
        GarneRioPlayer player = player(channel(1));
        assertEquals(Tr.ERROR_CONTENT_GEO_RO.get(), message(dialog()));
        assertEquals(State.IDLE, media(player).getState());
    }

    @Test
    public void aLiveMatchPlaysThePbxClipAndReportsEachFailedTry() throws Exception {
        server.data.getJSONObject("pbx").getJSONObject("match-0-0").put("failures", 1);
        GarneRioPlayer player = player(match());
        assertEquals("http://localhost/media/live/match-0-0.m3u8", source(player));
        assertTrue(server.requests.contains("/pbx/fail?hd=false&try=1&mgmt=1"));
        assertTrue(server.requests.contains("/pbx/fail?hd=false&try=2&mgmt=2"));
        assertFalse(server.requests.contains("/pbx/fail?hd=false&try=3&mgmt=1"));
    }

    @Test
    public void aPbxErrorMessageShowsInTheCannotStartDialog() throws Exception {
        server.data.getJSONObject("pbx").getJSONObject("match-0-0").put("error", "Meciul nu a inceput inca.");
        GarneRioPlayer player = player(match());
        assertEquals("Meciul nu a inceput inca.", message(dialog()));
        assertEquals(State.IDLE, media(player).getState());
    }

    @Test
    public void aPbxDelayShowsTheCountdownBeforePlaying() throws Exception {
        server.data.getJSONObject("pbx").getJSONObject("match-0-0").put("delay", 2);
        GarneRioPlayer player = player(match());
        View overlay = player.findViewById(ro.garnerio.android.player.R.id.restriction_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(null, source(player));
        waitUntil(() -> media(player).getState() == State.STARTED);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void anItemWithAPlayUrlPlaysWhatItReturns() throws Exception {
        Activity episodes = screen(EpisodesScreen.class, "Familia de la port", "/shows/harbor");
        ViewGroup list = (ViewGroup) ((ViewGroup) episodes.findViewById(R.id.episodes_scroll)).getChildAt(0);
        waitUntil(() -> list.getChildAt(0).findViewById(R.id.button) != null);
        GarneRioPlayer player = player(tap(episodes, list.getChildAt(0).findViewById(R.id.button)));
        assertEquals("http://localhost/media/shows/harbor/1/1.mp4", source(player));
    }

    @Test
    public void aRefusedResumeShowsTheServersMessage() throws Exception {
        Intent intent = movie("orchard");
        server.endSessions();
        GarneRioPlayer player = player(intent);
        assertEquals("Sesiunea a expirat. Autentificati-va din nou.", message(dialog()));
        assertEquals(State.IDLE, media(player).getState());
    }
}
