/*
 * Robolectric tests that drive the app's screens until they start the player activity, then check
 * several things: which stream it loads, the shadow media player's state, which requests reached
 * the inherited test server, and which dialogs or overlays appear. The helpers movie, channel and
 * match each open a screen and tap its play control. They pass the started intent through tap,
 * which asserts that the intent targets the player, and the inherited player method then starts
 * the player from that intent. Before a player starts, tests change the server's data, clock or
 * sessions so the player meets a chosen case. Steps that finish later are awaited with waitUntil.
 */
package com.belvitor.android.dolce.phonelib;

import static com.belvitor.android.dolce.phone.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.belvitor.android.dolce.phonelib.screens.EpisodesScreen;
import com.belvitor.android.dolce.phonelib.screens.FootballScreen;
import com.belvitor.android.dolce.phonelib.screens.LiveTVScreen;
import com.belvitor.android.dolce.phonelib.screens.MovieDetailsScreen;

import java.time.LocalTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.player.GarneRioPlayer;
import ro.garnerio.android.player.R.id;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTestBase {

    /** The player intent a screen started after a tap on the view. */
    static Intent tap(Activity screen, View view) {
        // performClick runs the click listener synchronously, so the screen's startActivity call
        // is already recorded when the shadow is asked for it.
        view.performClick();
        // This consumes the recorded intent; if the click started nothing the result is null and
        // the next line fails with an exception instead of an assertion message.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(GarneRioPlayer.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    Intent movie(String id) throws Exception {
        // The id goes both into the second argument and into the loaded path, so "orchard" opens
        // /movies/orchard.
        Activity details = screen(MovieDetailsScreen.class, id, "/movies/" + id);
        return tap(details, details.findViewById(R.id.play_movie_button));
    }

    Intent channel(int index) throws Exception {
        Activity live = screen(LiveTVScreen.class, "TV Live", "/live");
        // The index picks a row of the live list; the tests below use row 0 for a playable
        // channel, row 1 for a geo-blocked one and row 2 for a time-restricted one.
        return tap(live, ((ViewGroup) live.findViewById(R.id.livetv_list)).getChildAt(index).findViewById(R.id.button));
    }

    Intent match() throws Exception {
        Activity football = screen(FootballScreen.class, "Fotbal", "/football");
        // The scroll view's first child holds the round, and that round's child 1 is the match
        // whose pbx entry the match tests edit as match-0-0.
        ViewGroup round = (ViewGroup) ((ViewGroup) football.findViewById(R.id.football_scroll)).getChildAt(0);
        return tap(football, round.getChildAt(1).findViewById(R.id.button));
    }

    @Test
    public void aDirectMoviePlaysAfterTheChecksAndTheHdChoiceIsRemembered() throws Exception {
        GarneRioPlayer player = player(movie("orchard"));
        assertEquals("http://localhost/media/movies/orchard.mp4", source(player));
        assertEquals(State.STARTED, media(player).getState());
        // Finds where the first resume-check request sits in the server's request log, so the
        // start request can be ordered against it.
        int resume = server.requests.indexOf(server.requests.stream().filter(r -> r.startsWith("/player/resume?")).findFirst().get());
        // The start request must come after the resume check; if it never arrived, indexOf gives
        // -1 and this fails too.
        assertTrue(server.requests.indexOf("/player/start/orchard") > resume);

        player.findViewById(ro.garnerio.android.player.R.id.togglebutton_highdef).performClick();
        // The HD toggle swaps the source to the -hd file and restarts playback; waiting for both
        // keeps the next step from running while the old source is still set.
        waitUntil(() -> source(player).endsWith("orchard-hd.mp4") && media(player).getState() == State.STARTED);
        // A fresh player for the same movie starts on the hd file, so the choice outlives the
        // player instance.
        assertEquals("http://localhost/media/movies/orchard-hd.mp4", source(player(movie("orchard"))));
    }

    @Test
    public void aChannelPlaysThroughTheIndexHostItsItemNames() throws Exception {
        GarneRioPlayer player = player(channel(0));
        // The first argument prints the actual source when the prefix check fails.
        assertTrue(source(player), source(player).startsWith("http://index.streamhost.example/live/_definst_/stiri_sd/playlist.m3u8?publisher=7"));
        assertEquals(State.STARTED, media(player).getState());
        // The request log shows the player asked for the URL with the same instance and publisher
        // that appear in the stream URL.
        assertTrue(server.requests.contains("/getUrl?inst=_definst_&publisher=7"));
    }

    @Test
    public void aCountryOtherThanTheItemsShowsTheGeoDialog() throws Exception {
        GarneRioPlayer player = player(channel(1));
        // The item of channel 1 is for another country, so the geo error text is shown and
        // playback never leaves IDLE.
        assertEquals(Tr.ERROR_CONTENT_GEO_RO.get(), message(dialog()));
        assertEquals(State.IDLE, media(player).getState());
    }

    @Test
    public void aLiveMatchPlaysThePbxClipAndReportsEachFailedTry() throws Exception {
        // With one failure set on this pbx entry the clip still plays; the assertions pin the fail
        // reports sent: tries 1 and 2 with their mgmt values, and no third try.
        server.data.getJSONObject("pbx").getJSONObject("match-0-0").put("failures", 1);
        GarneRioPlayer player = player(match());
        assertEquals("http://localhost/media/live/match-0-0.m3u8", source(player));
        assertTrue(server.requests.contains("/pbx/fail?hd=false&try=1&mgmt=1"));
        assertTrue(server.requests.contains("/pbx/fail?hd=false&try=2&mgmt=2"));
        assertFalse(server.requests.contains("/pbx/fail?hd=false&try=3&mgmt=1"));
    }

    @Test
    public void aPbxErrorMessageShowsInTheCannotStartDialog() throws Exception {
        // The server's error string reaches the dialog word for word, and the media player stays
        // idle.
        server.data.getJSONObject("pbx").getJSONObject("match-0-0").put("error", "Meciul nu a inceput inca.");
        GarneRioPlayer player = player(match());
        assertEquals("Meciul nu a inceput inca.", message(dialog()));
        assertEquals(State.IDLE, media(player).getState());
    }

    @Test
    public void aPbxDelayShowsTheCountdownBeforePlaying() throws Exception {
        // A delay on the pbx entry makes the player show a countdown overlay first, with no source
        // set until it ends.
        server.data.getJSONObject("pbx").getJSONObject("match-0-0").put("delay", 3);
        GarneRioPlayer player = player(match());
        View overlay = player.findViewById(ro.garnerio.android.player.R.id.restriction_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(null, source(player));
        TextView label = (TextView) view(player, id.restriction_label);
        waitUntil(() -> label.getText().toString().startsWith(Tr.STREAM_WILL_START_IN.get()));
        String first = label.getText().toString();
        // Waits for the label to change once, so two readings of the countdown can be compared.
        waitUntil(() -> !label.getText().toString().equals(first));
        // The later text must sort before the first, as a falling countdown does when compared as
        // strings, e.g. a text ending in 3 followed by one ending in 2.
        assertTrue(first + " then " + label.getText(), label.getText().toString().compareTo(first) < 0);
        waitUntil(() -> media(player).getState() == State.STARTED);
        // Once playback starts, the overlay is removed from layout with GONE, not just hidden.
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void anItemWithAPlayUrlPlaysWhatItReturns() throws Exception {
        Activity episodes = screen(EpisodesScreen.class, "Familia de la port", "/shows/harbor");
        ViewGroup list = (ViewGroup) ((ViewGroup) episodes.findViewById(R.id.episodes_scroll)).getChildAt(0);
        // The episode rows fill in only after their data arrives, so the test waits for the first
        // row's button before tapping it.
        waitUntil(() -> list.getChildAt(0).findViewById(R.id.button) != null);
        GarneRioPlayer player = player(tap(episodes, list.getChildAt(0).findViewById(R.id.button)));
        assertEquals("http://localhost/media/shows/harbor/1/1.mp4", source(player));
    }

    @Test
    public void aRefusedResumeShowsTheServersMessage() throws Exception {
        Intent intent = movie("orchard");
        // Sessions end after the intent is built but before the player starts, so it is the
        // player's own resume check that gets refused.
        server.endSessions();
        GarneRioPlayer player = player(intent);
        assertEquals("Sesiunea a expirat. Autentificati-va din nou.", message(dialog()));
        assertEquals(State.IDLE, media(player).getState());
    }

    /**
     * Shorthand lookup used by the tests below for the player's views.
     */
    static View view(GarneRioPlayer player, int id) {
        return player.findViewById(id);
    }

    @Test
    public void aLiveRestrictionShowsItsOverlayUntilItsWindowEnds() throws Exception {
        // The server clock is set two seconds before 06:00, so the restriction on channel 2 is in
        // force when the player opens.
        server.clock = LocalTime.of(5, 59, 58);
        GarneRioPlayer player = player(channel(2));
        assertEquals(View.VISIBLE, view(player, id.restriction_view).getVisibility());
        waitUntil(() -> ((TextView) view(player, id.restriction_label)).getText().toString().startsWith("Emisiune disponibila dupa ora 6 "));
        waitUntil(() -> ((ImageView) view(player, id.restriction_image)).getDrawable() != null);
        // Moving the clock past the window lets a later check by the player find the restriction
        // over, so it starts playing and hides the overlay.
        server.clock = LocalTime.of(7, 0);
        waitUntil(() -> media(player).getState() == State.STARTED);
        assertEquals(View.GONE, view(player, id.restriction_view).getVisibility());
    }

    @Test
    public void aRedirectRestrictionOffersOkAndCancelAndOkOpensItsApp() throws Exception {
        // With this extra the same channel leads to an OK/Cancel redirect prompt instead of
        // playing.
        Intent intent = channel(2).putExtra("redirectRestrictionURL", "http://localhost/restrictions/redirect");
        GarneRioPlayer player = player(intent);
        assertEquals(View.VISIBLE, view(player, id.restriction_redirect_cancel).getVisibility());
        view(player, id.restriction_redirect_ok).performClick();
        // OK starts an activity for the redirect's own link and finishes the player.
        assertEquals("partner://live/muzica", shadowOf(player).getNextStartedActivity().getDataString());
        assertTrue(player.isFinishing());
    }

    @Test
    public void subtitlesShowAtTheirTimesAndTheFontButtonsResizeThem() throws Exception {
        // The first movie entry loses its adroot before the player starts; the subtitle waits
        // below depend on that change.
        server.data.getJSONArray("movies").getJSONObject(0).remove("adroot");
        GarneRioPlayer player = player(movie("river"));
        TextView subtitles = (TextView) view(player, id.player_subtitles);
        // The first cue must be visible before the next one is awaited, so the order of the cues
        // is checked as well.
        waitUntil(() -> subtitles.getVisibility() == View.VISIBLE && subtitles.getText().toString().equals("Buna seara."));
        waitUntil(() -> subtitles.getText().toString().equals("Unde mergem?"));
        float start = subtitles.getTextSize();
        // Each font button moves the size one step, and the down button is checked first from the
        // starting size.
        view(player, id.button_font_down).performClick();
        assertTrue(subtitles.getTextSize() < start);
        view(player, id.button_font_up).performClick();
        // The reference size is taken after one down and one up, so the later up and the two downs
        // test both directions from the same point.
        float size = subtitles.getTextSize();
        view(player, id.button_font_up).performClick();
        assertTrue(subtitles.getTextSize() > size);
        view(player, id.button_font_down).performClick();
        view(player, id.button_font_down).performClick();
        assertTrue(subtitles.getTextSize() < size);
    }

    @Test
    public void vodClockFollowsTheSeekbarDragsSeekAndThePositionIsResumed() throws Exception {
        GarneRioPlayer player = player(movie("orchard"));
        SeekBar seekbar = (SeekBar) view(player, id.seekbar_clock);
        // Progress is in milliseconds: at least 1000 together with a clock of 00:0X / 01:00 means
        // a second or more of a one-minute movie has played.
        waitUntil(() -> seekbar.getProgress() >= 1000 && ((TextView) view(player, id.textview_clock)).getText().toString().matches("00:0[1-9] / 01:00"));

        // The test plays the drag itself: start tracking, move the progress, stop tracking. The
        // seek is expected to follow the stop.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekbar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekbar);
        seekbar.setProgress(30000);
        listener.onStopTrackingTouch(seekbar);
        // 30000 ms is 00:30, so the clock text begins "00:3".
        waitUntil(() -> media(player).getCurrentPositionRaw() >= 30000
                && ((TextView) view(player, id.textview_clock)).getText().toString().startsWith("00:3"));

        // After the pause, a new player for the same movie must resume at or beyond 30 s.
        pause(player);
        GarneRioPlayer again = player(movie("orchard"));
        waitUntil(() -> media(again).getState() == State.STARTED && media(again).getCurrentPositionRaw() >= 30000);
    }

    @Test
    public void theServersStartSecondIsUsedWhenItAnnouncesPositions() throws Exception {
        Intent intent = movie("orchard").putExtra("playURL", "http://localhost/play/movies/orchard");
        GarneRioPlayer player = player(intent);
        // Jumping the shadow player to 42 s lets the seekbar and the reported position follow it.
        media(player).setCurrentPosition(42000);
        waitUntil(() -> ((SeekBar) view(player, id.seekbar_clock)).getProgress() >= 42000);
        pause(player);
        // The prefix "position=4" matches a report of either 42 or 42000, so it holds whatever
        // unit the player sends.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("/movies/position/orchard?position=4")));
        // without the player's own saved positions only the reported one can resume it
        RuntimeEnvironment.getApplication().getSharedPreferences("MDPlayerPreferences", 0).edit().clear().commit();

        // The same intent is reused; with the player's preferences cleared, the 42 s resume can
        // only come from the server.
        GarneRioPlayer again = player(intent);
        waitUntil(() -> media(again).getState() == State.STARTED && media(again).getCurrentPositionRaw() >= 42000);
    }

    @Test
    public void aPrerollPlaysFirstThenTheContentAndABannerOpensItsLink() throws Exception {
        GarneRioPlayer player = player(movie("river"));
        // river plays a preroll from the ad host before its content.
        assertEquals("http://ads.videoads.example/media/ads/preroll.mp4", source(player));
        assertEquals(State.STARTED, media(player).getState());
        // Completing the preroll is what moves the player on to the content file.
        media(player).invokeCompletionListener();
        waitUntil(() -> "http://localhost/media/movies/river.mp4".equals(source(player)) && media(player).getState() == State.STARTED);

        ImageView banner = (ImageView) view(player, id.banner_holder);
        // Both must hold: the banner image has loaded and a viewed report has reached the server.
        waitUntil(() -> banner.getDrawable() != null && server.requests.stream().anyMatch(r -> r.startsWith("/preroll/filme/index/viewed/")));
        // The opened link is on the ad host, just as the later link below is, even though that one
        // is set as a bare path.
        assertEquals("http://ads.videoads.example/ads/banner-click", linkOpenedByTap(player, 100000));

        // a later banner offers its own link
        server.data.getJSONObject("ads").getJSONObject("filme").getJSONObject("banner").put("link", "/ads/other-click");
        // A second viewed report shows a later banner was fetched after the link changed.
        waitUntil(() -> server.requests.stream().filter(r -> r.startsWith("/preroll/filme/index/viewed/")).count() >= 2);
        // Runs the main-looper tasks queued by that fetch, so the new banner link is in place
        // before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://ads.videoads.example/ads/other-click", linkOpenedByTap(player, 100000));
    }

    @Test
    public void aTapOnThePrerollOffersItsLinkAndYesOpensIt() throws Exception {
        GarneRioPlayer player = player(movie("river"));
        // A tap at the centre during the preroll offers the preroll's own click link.
        assertEquals("http://ads.videoads.example/ads/preroll-click", linkOpenedByTap(player, player.getWindow().getDecorView().getWidth() / 2));
    }

    /** Taps the player at x, halfway down, presses Yes on the dialog that offers a link, and returns the link it opened. */
    static String linkOpenedByTap(GarneRioPlayer player, float x) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN event is sent, at the given x and halfway down the window, and the
        // player acts on it with no matching UP.
        player.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, player.getWindow().getDecorView().getHeight() / 2, 0));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity waits without consuming the intent, so getNextStartedActivity
        // below can still return it.
        waitUntil(() -> shadowOf(player).peekNextStartedActivity() != null);
        return shadowOf(player).getNextStartedActivity().getDataString();
    }

    @Test
    public void offWifiTheWarningAsksFirstAndYesPlays() throws Exception {
        // comet gets the off-Wi-Fi warning before anything plays, so the source stays null until
        // the dialog is answered.
        GarneRioPlayer player = player(movie("comet"));
        AlertDialog warning = dialog();
        assertEquals("Filmul consuma mult trafic. Continuati fara Wi-Fi?", message(warning));
        assertEquals(null, source(player));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> media(player).getState() == State.STARTED);
    }

    @Test
    public void offWifiNoClosesThePlayer() throws Exception {
        GarneRioPlayer player = player(movie("comet"));
        // No closes the player without a source ever being set.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> player.isFinishing());
        assertEquals(null, source(player));
    }

    @Test
    public void aStreamWithATimeLimitEndsThePlayer() throws Exception {
        // A play URL for falcon carries a time limit, and the player finishes by itself with
        // result code 2.
        GarneRioPlayer player = player(movie("falcon").putExtra("playURL", "http://localhost/play/movies/falcon"));
        waitUntil(() -> player.isFinishing());
        assertEquals(2, shadowOf(player).getResultCode());
    }

    @Test
    public void theTrailerFromMovieDetailsPlaysThroughTheBalancer() throws Exception {
        Activity details = screen(MovieDetailsScreen.class, "Raul de argint", "/movies/river");
        // The trailer's play button is looked up inside trailer_holder, not among the screen's
        // other buttons.
        GarneRioPlayer player = player(tap(details, details.findViewById(R.id.trailer_holder).findViewById(R.id.button)));
        assertTrue(source(player), source(player).startsWith("http://localhost/vod/_definst_/river-trailer/playlist.m3u8?publisher=7"));
        assertEquals(State.STARTED, media(player).getState());
    }

    @Test
    public void aTapTogglesTheControlsAndTheButtonsPauseResumeAndClose() throws Exception {
        GarneRioPlayer player = player(movie("orchard"));
        View controls = view(player, id.controls_holder);
        View root = player.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        boolean shown = controls.getVisibility() == View.VISIBLE;
        // A centre tap flips the controls from whatever state they were in, so the test records
        // that state first.
        player.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.getWidth() / 2, root.getHeight() / 2, 0));
        assertEquals(!shown, controls.getVisibility() == View.VISIBLE);

        // The same play button pauses and then resumes, and the close button finishes the
        // activity.
        view(player, id.button_play).performClick();
        assertEquals(State.PAUSED, media(player).getState());
        view(player, id.button_play).performClick();
        assertEquals(State.STARTED, media(player).getState());
        view(player, id.button_close).performClick();
        assertTrue(player.isFinishing());
    }
}
