/*
 * Walks the logged-in app's browsing screens against the server's data. The checks cover the home
 * banner and its dots, category and movie lists with paging and sort orders, shows and their
 * episodes, and movie details with the intents they hand the player. Search, rental and session
 * messages, and the server's help dialog and site link are covered too. Tests reach a screen in
 * one of two ways. home() with openRow() or open() taps through the UI, while screen() logs in and
 * then builds the target activity directly with a data-url. Lists that fill later are checked with
 * waitUntil or scrollAll. Where a case needs it, such as a short banner display time, the server
 * data is changed before the screen loads.
 */
package com.belvitor.android.dolce.phonelib;

import static com.belvitor.android.dolce.phone.AppStart.next;
import static com.belvitor.android.dolce.phone.AppStart.texts;
import static com.belvitor.android.dolce.phone.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.belvitor.android.dolce.phonelib.screens.CategoriesScreen;
import com.belvitor.android.dolce.phonelib.screens.EpisodesScreen;
import com.belvitor.android.dolce.phonelib.screens.HomeScreen;
import com.belvitor.android.dolce.phonelib.screens.LiveTVScreen;
import com.belvitor.android.dolce.phonelib.screens.LoginScreen;
import com.belvitor.android.dolce.phonelib.screens.MovieDescriptionScreen;
import com.belvitor.android.dolce.phonelib.screens.MovieDetailsScreen;
import com.belvitor.android.dolce.phonelib.screens.MoviesScreen;
import com.belvitor.android.dolce.phonelib.screens.PagedEpisodesScreen;
import com.belvitor.android.dolce.phonelib.screens.ShowListScreen;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ro.garnerio.android.player.GarneRioPlayer;

import standin.StandInServer;

/**
 * Each test starts from AppTestBase's fresh global state and server, so changes to server.data
 * here do not carry over to the next test.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest extends AppTestBase {

    /**
     * Dots sit in the slideshow's top row from child 2 on, one at every second child, so index 0
     * reads child 2 and index 1 reads child 4. The value returned is the resource id the dot's
     * drawable was created from, which the tests compare with the grey and white dot drawables.
     */
    static int dot(Activity screen, int index) {
        ViewGroup row = (ViewGroup) screen.findViewById(R.id.slideshow_top_row);
        return shadowOf(((ImageView) row.getChildAt(2 + 2 * index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeBannerMovesOnWithItsDotsAndASlideOpensWhatItSays() throws Exception {
        // A short displayTime lets the banner reach its second slide within the waitUntil below.
        server.data.getJSONObject("home").put("displayTime", 1);
        final Activity home = home();
        assertEquals("Raul de argint", text(home, R.id.slideshow_title));
        waitUntil(() -> text(home, R.id.slideshow_title).equals("Stiri in direct"));
        // After the move the first dot is grey and the second white, the white one marking the
        // slide on screen.
        assertEquals(R.drawable.slideshow_dot_grey, dot(home, 0));
        assertEquals(R.drawable.slideshow_dot_white, dot(home, 1));
        // The second slide's button opens live TV, which shows that a slide opens what its own
        // data names.
        assertTrue(open(home, R.id.slideshow_button) instanceof LiveTVScreen);
    }

    @Test
    public void aBannerShowsItsCurrentSlideAgainOnReturn() throws Exception {
        // A longer displayTime keeps the next slide from coming due during the checks after the
        // resume.
        server.data.getJSONObject("home").put("displayTime", 3);
        ActivityController<HomeScreen> home = controller(HomeScreen.class, "", "/home");
        waitUntil(() -> text(home.get(), R.id.slideshow_title).equals("Stiri in direct"));
        // Leaving and returning to the screen, as when another activity covers it.
        home.pause().stop().start().resume();
        ImageView slide = (ImageView) home.get().findViewById(R.id.slideshow_image);
        // well before the next slide is due
        for (long end = System.currentTimeMillis() + 1500; slide.getDrawable() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNotNull(slide.getDrawable());
        // The title is still the second slide's, so returning does not send the banner back to its
        // first slide.
        assertEquals("Stiri in direct", text(home.get(), R.id.slideshow_title));
    }

    @Test
    public void aCategoryWithoutBannerHidesTheSlideshow() throws Exception {
        Activity kids = openRow(home(), R.id.categories_list, "Copii");
        assertTrue(kids instanceof CategoriesScreen);
        assertEquals("Copii", text(kids, R.id.title));
        // A height of 0 is how the category screen hides the banner when its data has none.
        assertEquals(0, kids.findViewById(R.id.slideshow_widget).getLayoutParams().height);
        assertEquals(Arrays.asList("Desene animate", "Filme de familie"), texts(kids.findViewById(R.id.categories_list)));
        assertTrue(openRow(kids, R.id.categories_list, "Filme de familie") instanceof MoviesScreen);
    }

    @Test
    public void moviesLoadPastTwentyRowsInEachSortOrder() throws Exception {
        Activity movies = openRow(home(), R.id.categories_list, "Filme");
        // The first sort button starts out selected, before any tap.
        assertTrue(movies.findViewById(R.id.sort_button_0).isSelected());
        // Reaching 24 rows goes past the first twenty, so scrolling must have loaded at least one
        // more page.
        scrollAll(movies, R.id.movies_scroll, 24);

        // Changing the sort order reloads the list, so the checks below wait for the new rows.
        movies.findViewById(R.id.sort_button_2).performClick();
        assertTrue(movies.findViewById(R.id.sort_button_2).isSelected());
        waitUntil(() -> texts(movies.findViewById(R.id.movies_scroll)).contains("Ancora"));
        // After the reload, Ancora heads the list in the third sort order.
        assertEquals("Ancora", texts(movies.findViewById(R.id.movies_scroll)).get(0));
        // Scrolling fills the list to 24 rows again in the new order.
        assertTrue(texts(scrollAll(movies, R.id.movies_scroll, 24)).contains("Vioara"));
    }

    @Test
    public void showListWithBannerThenEpisodesWithTheShowsHeader() throws Exception {
        Activity shows = openRow(home(), R.id.categories_list, "Seriale");
        assertTrue(shows instanceof ShowListScreen);
        assertEquals("Familia de la port", text(shows, R.id.slideshow_title));
        // Each show contributes three texts in order: its title, genre and season count.
        assertEquals(Arrays.asList("Familia de la port", "Serial de familie", "2 sezoane", "Detectivii", "Serial politist", "3 sezoane"),
                texts(shows.findViewById(R.id.shows_list)));

        Activity episodes = openRow(shows, R.id.shows_list, "Familia de la port");
        assertTrue(episodes instanceof EpisodesScreen);
        // The episodes screen's header repeats the tapped show's title and description.
        assertEquals("Familia de la port", text(episodes, R.id.header_title));
        assertEquals("O familie de pescari si vecinii lor, de la o zi la alta.", text(episodes, R.id.header_description));
        // The 27 scrolled rows include the season headings among the episodes, such as Sezonul 2.
        assertTrue(texts(scrollAll(episodes, R.id.episodes_scroll, 27)).contains("Sezonul 2"));
    }

    @Test
    public void pagedEpisodesMoveBetweenSeasonsAndLeaveOutAnEmptyOne() throws Exception {
        // Built straight from the show's data path, skipping the browsing steps.
        Activity show = screen(PagedEpisodesScreen.class, "Detectivii", "/shows/detectives");
        View episodes = show.findViewById(R.id.content_for_scroll);
        waitUntil(() -> texts(episodes).contains("Episodul 3"));
        assertEquals("Sezonul 1", text(show, R.id.page_title));
        // the empty second season is left out, and the screen stays on the first
        show.findViewById(R.id.page_next).performClick();
        // The first next tap lands on the empty second season, which is skipped, so the title and
        // rows stay those of season 1.
        waitUntil(() -> texts(episodes).contains("Episodul 3"));
        assertEquals("Sezonul 1", text(show, R.id.page_title));
        show.findViewById(R.id.page_next).performClick();
        waitUntil(() -> text(show, R.id.page_title).equals("Sezonul 3") && texts(episodes).contains("Episodul 2"));
        // Episodul 3 is gone, so turning the page replaced the rows instead of adding to them.
        assertTrue(!texts(episodes).contains("Episodul 3"));
        show.findViewById(R.id.page_prev).performClick();
        // Going back from season 3 also skips the empty season and lands on season 1.
        waitUntil(() -> text(show, R.id.page_title).equals("Sezonul 1") && texts(episodes).contains("Episodul 3"));
    }

    @Test
    public void movieDetailsPlayTheMovieAndItsTrailerAndOpenTheDescription() throws Exception {
        Activity details = screen(MovieDetailsScreen.class, "Raul de argint", "/movies/river");
        assertEquals("Raul de argint", text(details, R.id.movie_title));
        assertEquals("Drama, 1995", text(details, R.id.details));
        // The IMDB cell holds a label and the score on two lines.
        assertEquals("Rating IMDB\n5.0/10", text(details, R.id.imdb));
        assertEquals(Arrays.asList("Trailer"), texts(details.findViewById(R.id.trailer_holder)));
        assertEquals(Arrays.asList("Descriere"), texts(details.findViewById(R.id.description_holder)));

        details.findViewById(R.id.play_movie_button).performClick();
        // The player intent is read without starting the player; it names GarneRioPlayer and
        // carries the movie's stream URL.
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(GarneRioPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("http://localhost/media/movies/river.mp4", play.getStringExtra("streamLow"));

        details.findViewById(R.id.trailer_holder).findViewById(R.id.button).performClick();
        Intent trailer = shadowOf(details).getNextStartedActivity();
        // The trailer's stream extra is an id rather than a URL. Passing -1 as the default tells a
        // connectionType of 0 apart from a missing extra.
        assertEquals("river-trailer", trailer.getStringExtra("streamHigh"));
        assertEquals(0, trailer.getIntExtra("connectionType", -1));

        details.findViewById(R.id.description_holder).findViewById(R.id.button).performClick();
        Activity description = next(details);
        assertTrue(description instanceof MovieDescriptionScreen);
        // The description screen loads the movie's description URL into its WebView.
        assertEquals("http://localhost/movies/river/description", shadowOf((WebView) description.findViewById(R.id.content)).getLastLoadedUrl());
    }

    @Test
    public void aMovieWithoutTrailerShowsOnlyTheDescriptionCell() throws Exception {
        Activity details = screen(MovieDetailsScreen.class, "Muntele tacut", "/movies/mountain");
        // Without a trailer, the description cell takes the trailer's place and the description
        // holder stays empty.
        assertEquals(Arrays.asList("Descriere"), texts(details.findViewById(R.id.trailer_holder)));
        assertEquals(0, ((ViewGroup) details.findViewById(R.id.description_holder)).getChildCount());
    }

    /**
     * Sets the query and fires the keyboard's search action. It returns the result list, which may
     * still be filling when it returns.
     */
    private ViewGroup search(Activity screen, String query) throws Exception {
        EditText edit = (EditText) screen.findViewById(R.id.search_edit);
        edit.setText(query);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return (ViewGroup) screen.findViewById(R.id.search_list);
    }

    @Test
    public void searchListsMatchingMoviesAndShowsAndLoadsMoreAsOneScrolls() throws Exception {
        Activity screen = open(home(), R.id.search_tab);
        // An upper-case query finds Portul vechi and Familia de la port, so matching ignores case;
        // the movie row comes before the show row.
        ViewGroup list = search(screen, "PORT");
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Portul vechi", "Drama, 2009"), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Familia de la port", "Serial de familie", "2 sezoane"), texts(list.getChildAt(1)));

        // A new search replaces the old rows: there are still two, and the second is now Iarna
        // lunga.
        search(screen, "iarna");
        waitUntil(() -> list.getChildCount() == 2 && texts(list.getChildAt(1)).contains("Iarna lunga"));

        search(screen, "a");
        // A one-letter query matches enough items that 21 rows are only reached by scrolling.
        scrollAll(screen, R.id.search_scroll, 21);
    }

    @Test
    public void aNewSearchReplacesOneStillLoadingAndAPageThatFailsShowsTheError() throws Exception {
        Activity screen = open(home(), R.id.search_tab);
        // The first search is followed at once by another, so its pages are still loading when it
        // is replaced, and the list must end with only the second search's two rows.
        search(screen, "a");
        ViewGroup list = search(screen, "PORT");
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Portul vechi", "Drama, 2009"), texts(list.getChildAt(0)));

        search(screen, "a");
        waitUntil(() -> list.getChildCount() == 21);
        // With 21 rows shown, the server is stopped so that the next page's request fails.
        StandInServer.stop();
        View scroll = screen.findViewById(R.id.search_scroll);
        // Keeps scrolling to the end until the failed page has put up a dialog.
        waitUntil(() -> {
            scroll.scrollTo(0, list.getHeight());
            return ShadowDialog.getLatestDialog() != null;
        });
        assertEquals("Comunicarea cu serverul a esuat.", message(dialog()));
    }

    @Test
    public void aSearchMatchingNothingListsNoRows() throws Exception {
        Activity screen = open(home(), R.id.search_tab);
        ViewGroup list = search(screen, "zzz");
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void serverDialogsAndLinks() throws Exception {
        Activity home = home();
        ViewGroup rows = (ViewGroup) home.findViewById(R.id.categories_list);
        // On the home list, row 5 opens a help dialog and row 6 opens a link, as set in the
        // server's data.
        rows.getChildAt(5).findViewById(R.id.button).performClick();
        AlertDialog help = dialog();
        assertEquals("Pentru asistenta scrieti-ne la ajutor@example.com.", message(help));
        help.dismiss();

        rows.getChildAt(6).findViewById(R.id.button).performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost/site", link.getDataString());
    }

    @Test
    public void aMovieNotRentedShowsTheRentMessage() throws Exception {
        Activity details = screen(MovieDetailsScreen.class, "Felinarul", "/movies/lantern");
        details.findViewById(R.id.play_movie_button).performClick();
        // The message names the movie, and no player intent is started.
        assertEquals("Filmul Felinarul nu este inchiriat. Il puteti inchiria de pe site.", message(dialog()));
        assertEquals(null, shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void anAnonymousItemShowsTheSessionDialogWhoseOkOpensLogin() throws Exception {
        DolceActivity home = (DolceActivity) home();
        // An item whose status is anonim is passed straight to OpenPlayerOrNextView, with a stream
        // URL present.
        home.OpenPlayerOrNextView(new JSONObject().put("stream high url", "http://localhost/media/x.mp4").put("status", "anonim"));
        AlertDialog expired = dialog();
        // The neutral button of the session dialog is the one that leads to the login screen.
        expired.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(next(home) instanceof LoginScreen);
    }
}
