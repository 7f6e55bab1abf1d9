/*
 * Checks the live TV list with its now/next panel and programme guide, and the football rounds and
 * standings screens. Each screen is built with screen() or controller() after logging in. The
 * server's clock is fixed so the now/next lines are known in advance. Guides and reloads are
 * awaited with waitUntil because they fill in after the tap. Some tests first edit the server's
 * channel or football data to reach edge cases: fewer channels after a resume, no live colour, no
 * first round, or a null overlay colour.
 */
package com.belvitor.android.dolce.phonelib;

import static com.belvitor.android.dolce.phone.AppStart.next;
import static com.belvitor.android.dolce.phone.AppStart.texts;
import static com.belvitor.android.dolce.phone.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.belvitor.android.dolce.phonelib.screens.FootballScreen;
import com.belvitor.android.dolce.phonelib.screens.LiveTVScreen;
import com.belvitor.android.dolce.phonelib.screens.StandingsScreen;

import java.time.LocalTime;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveAndFootballTest extends AppTestBase {

    @Test
    public void liveTvShowsNowAndNextThenTheGuideAndPlaysAChannel() throws Exception {
        // At 20:30 the 20:00 news is airing and the 21:00 film comes next, which gives the two
        // now/next lines below.
        server.clock = LocalTime.of(20, 30);
        Activity live = screen(LiveTVScreen.class, "TV Live", "/live");
        ViewGroup channels = (ViewGroup) live.findViewById(R.id.livetv_list);
        View news = channels.getChildAt(0);
        assertEquals(Arrays.asList("Acum:\n20:00 Stiri", "Urmeaza:\n21:00 Film"), texts(news));

        news.findViewById(R.id.buttonStartScroll).performClick();
        ViewGroup guide = (ViewGroup) news.findViewById(R.id.rightContent);
        // The guide is ready once the row's right side has three children; the third is the
        // horizontal scroller of programmes.
        waitUntil(() -> guide.getChildCount() == 3);
        HorizontalScrollView scroll = (HorizontalScrollView) guide.getChildAt(2);
        ViewGroup programmes = (ViewGroup) scroll.getChildAt(0);
        // The fifth programme cell is the one airing at 20:30.
        assertEquals(Arrays.asList("20:00 Stiri", "Jurnalul de seara"), texts(programmes.getChildAt(4)));
        // That cell alone is checked for its exact ARGB background colour.
        assertEquals(0x4D007F9B, ((ColorDrawable) programmes.getChildAt(4).getBackground()).getColor());
        // The now/next panel is hidden while the channel's guide is open.
        assertEquals(View.INVISIBLE, news.findViewById(R.id.rightContent_nownext).getVisibility());
        // The guide scrolls itself sideways once it opens, so scrollX moves past 0.
        waitUntil(() -> scroll.getScrollX() > 0);

        // a channel with an empty guide keeps its now/next panel, and the first one gets its own back
        View music = channels.getChildAt(2);
        // The third channel has an empty guide, so opening it leaves its now/next panel visible.
        music.findViewById(R.id.buttonStartScroll).performClick();
        waitUntil(() -> music.findViewById(R.id.rightContent_nownext).getVisibility() == View.VISIBLE);
        // Opening another channel's guide gives the news channel its now/next panel back.
        assertEquals(View.VISIBLE, news.findViewById(R.id.rightContent_nownext).getVisibility());

        news.findViewById(R.id.button).performClick();
        Intent play = shadowOf(live).getNextStartedActivity();
        // A channel's own button starts the player with that channel's high stream.
        assertEquals("stiri_hd", play.getStringExtra("streamHigh"));
    }

    @Test
    public void aLiveListReloadedWithFewerChannelsStillOpensAGuide() throws Exception {
        // The controller is kept so the screen can be paused and resumed below.
        ActivityController<LiveTVScreen> live = controller(LiveTVScreen.class, "TV Live", "/live");
        ViewGroup channels = (ViewGroup) live.get().findViewById(R.id.livetv_list);
        View sport = channels.getChildAt(1);
        sport.findViewById(R.id.buttonStartScroll).performClick();
        // A guide is left open on the second channel, a row that the reload below removes.
        waitUntil(() -> ((ViewGroup) sport.findViewById(R.id.rightContent)).getChildCount() == 3);

        // Index 2 is removed before index 1 so the first removal does not shift the second one's
        // target.
        server.data.getJSONArray("channels").remove(2);
        server.data.getJSONArray("channels").remove(1);
        // Resuming reloads the list from the changed data, which now has one channel.
        live.pause().resume();
        assertEquals(1, channels.getChildCount());
        View news = channels.getChildAt(0);
        news.findViewById(R.id.buttonStartScroll).performClick();
        // The remaining channel still opens its guide, even though the earlier guide was open on a
        // row that no longer exists.
        waitUntil(() -> ((ViewGroup) news.findViewById(R.id.rightContent)).getChildCount() == 3);
    }

    @Test
    public void footballPagesThroughRoundsAndPlaysALiveMatch() throws Exception {
        Activity football = screen(FootballScreen.class, "Fotbal", "/football");
        // The screen opens on round 12.
        assertEquals("Etapa 12", text(football, R.id.paging_toolbar_title));
        ViewGroup round = (ViewGroup) ((ViewGroup) football.findViewById(R.id.football_scroll)).getChildAt(0);
        // The round's first row is the league heading; the matches follow it.
        assertEquals(Arrays.asList("Liga 1"), texts(round.getChildAt(0)));
        View match = round.getChildAt(1);
        assertTrue(texts(match).containsAll(Arrays.asList("Oltul Slatina", "Dunarea Galati", "1 - 0", "Azi, 19:30", "Live")));
        // The third row's play button is hidden.
        assertEquals(View.INVISIBLE, round.getChildAt(2).findViewById(R.id.button).getVisibility());

        match.findViewById(R.id.button).performClick();
        // The match's play intent carries its high stream address in the pbxHigh1 extra.
        assertEquals("http://localhost/pbx/match-0-0/hd", shadowOf(football).getNextStartedActivity().getStringExtra("pbxHigh1"));

        football.findViewById(R.id.paging_prev_button).performClick();
        // The title is checked right after the tap with no wait, so changing rounds updates it at
        // once.
        assertEquals("Etapa 11", text(football, R.id.paging_toolbar_title));
        assertTrue(texts(football.findViewById(R.id.football_scroll)).contains("2 - 1"));
        football.findViewById(R.id.paging_next_button).performClick();
        assertEquals("Etapa 12", text(football, R.id.paging_toolbar_title));
    }

    @Test
    public void aFootballPageWithoutLiveColourStillOpens() throws Exception {
        JSONObject data = server.data.getJSONObject("football");
        // Without live-color and with the first round removed, the screen must still fill its
        // rows.
        data.remove("live-color");
        data.getJSONArray("rounds").remove(0);
        Activity football = screen(FootballScreen.class, "Fotbal", "/football");
        assertTrue(texts(football.findViewById(R.id.football_scroll)).containsAll(Arrays.asList("Oltul Slatina", "Cupa", "Jiul Petrosani")));
        // A height of 0 is how the paging toolbar is hidden in this case.
        assertEquals(0, football.findViewById(R.id.paging_toolbar).getLayoutParams().height);
    }

    @Test
    public void aNullOverlayColourLeavesFootballAndStandingsWithoutOverlay() throws Exception {
        // The key is present with a JSON null, which is not the same case as a missing key.
        server.data.getJSONObject("football").put("overlay-color", JSONObject.NULL);
        Activity football = screen(FootballScreen.class, "Fotbal", "/football");
        assertEquals("Etapa 12", text(football, R.id.paging_toolbar_title));
        // The right-side button opens the standings.
        Activity standings = open(football, R.id.rightside_button);
        assertEquals(Arrays.asList("Liga 1", "J", "V", "E", "I", "GM", "GP", "GV", "P"), texts(((ViewGroup) standings.findViewById(R.id.standings_list)).getChildAt(0)));
    }

    @Test
    public void standingsNumberTheRowsUnderTheirColumnsAndTheInfoButtonTogglesTheLegend() throws Exception {
        Activity football = screen(FootballScreen.class, "Fotbal", "/football");
        Activity standings = open(football, R.id.rightside_button);
        assertTrue(standings instanceof StandingsScreen);
        assertEquals("Clasament", text(standings, R.id.title));
        ViewGroup table = (ViewGroup) standings.findViewById(R.id.standings_list);
        assertEquals(Arrays.asList("Liga 1", "J", "V", "E", "I", "GM", "GP", "GV", "P"), texts(table.getChildAt(0)));
        // Row columns are place, team, then the stats under the header; goal difference is goals
        // for minus against, 21 - 10 = 11, and points are three per win plus draws, 8*3 + 2 = 26.
        assertEquals(Arrays.asList("1", "Dunarea Galati", "12", "8", "2", "2", "21", "10", "11", "26"), texts(table.getChildAt(1)));
        // The same rules give a negative difference, 7 - 20 = -13, and 1*3 + 3 = 6 points.
        assertEquals(Arrays.asList("4", "Muresul Targu", "12", "1", "3", "8", "7", "20", "-13", "6"), texts(table.getChildAt(4)));

        View legend = standings.findViewById(R.id.info_box);
        // The legend starts hidden, and each tap on the right-side button switches it between
        // hidden and shown.
        assertEquals(View.INVISIBLE, legend.getVisibility());
        standings.findViewById(R.id.rightside_button).performClick();
        assertEquals(View.VISIBLE, legend.getVisibility());
        standings.findViewById(R.id.rightside_button).performClick();
        assertEquals(View.INVISIBLE, legend.getVisibility());
    }
}
