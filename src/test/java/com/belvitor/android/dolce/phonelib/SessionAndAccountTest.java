/*
 * Tests for login state, the account tab with its rented-movie and rented-package screens, and the
 * search tab. They move between screens with open and next, which return the activity a tap led
 * to, and with openCell, which taps a holder's button. They read the visible strings with texts.
 * Some tests end the server's sessions or change the demo user's password to force the app to log
 * in again.
 */
package com.belvitor.android.dolce.phonelib;

import static com.belvitor.android.dolce.phone.AppStart.launch;
import static com.belvitor.android.dolce.phone.AppStart.next;
import static com.belvitor.android.dolce.phone.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.screens.AccountScreen;
import com.belvitor.android.dolce.phonelib.screens.HomeScreen;
import com.belvitor.android.dolce.phonelib.screens.LoginScreen;
import com.belvitor.android.dolce.phonelib.screens.MovieDetailsScreen;
import com.belvitor.android.dolce.phonelib.screens.RentedMoviesScreen;
import com.belvitor.android.dolce.phonelib.screens.RentedPackagesScreen;
import com.belvitor.android.dolce.phonelib.screens.SearchScreen;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionAndAccountTest extends AppTestBase {

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.title)).getText().toString();
    }

    /** Taps the cell in one of the account screen's holders and follows what it opens. */
    private static Activity openCell(Activity account, int holder) throws Exception {
        // Each holder has its own button, so the search is scoped to the holder to reach the right
        // cell.
        account.findViewById(holder).findViewById(R.id.button).performClick();
        return next(account);
    }

    private Activity account() throws Exception {
        return open(home(), R.id.account_tab);
    }

    @Test
    public void expiredSessionLogsInAgainWithTheStoredCredentials() throws Exception {
        Activity home = home();
        // With sessions ended, reopening home still lists categories, because the stored
        // credentials log in again.
        server.endSessions();
        Activity again = open(home, R.id.home_tab);
        assertTrue(again instanceof HomeScreen);
        assertTrue(texts(again.findViewById(R.id.categories_list)).contains("Filme"));
    }

    @Test
    public void failedReloginClearsThePasswordAndOpensLogin() throws Exception {
        Activity home = home();
        server.endSessions();
        // Changing the password on the server makes the stored credentials fail on re-login.
        demo.put("password", "changed1");
        Activity again = open(home, R.id.home_tab);
        assertTrue(next(again) instanceof LoginScreen);
        // The stored password is set to an empty string, not removed; a removed key would return
        // the null default instead.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("DolcePreferences", 0).getString("password", null));
    }

    @Test
    public void accountTabShowsTheEmailVersionAndCells() throws Exception {
        Activity account = account();
        assertTrue(account instanceof AccountScreen);
        assertEquals("Contul meu", title(account));
        assertTrue(account.findViewById(R.id.account_tab).isSelected());
        assertFalse(account.findViewById(R.id.home_tab).isSelected());
        List<String> shown = texts(account.getWindow().getDecorView());
        // The version text, including its two trailing spaces, must match exactly.
        assertTrue(shown.containsAll(Arrays.asList("demo@example.com", "Filme inchiriate", "Abonamente active", "app version: 1.0 (1)  ")));
    }

    @Test
    public void accountWithoutASessionShowsTheServersMessage() throws Exception {
        Activity home = home();
        server.endSessions();
        Activity account = open(home, R.id.account_tab);
        List<String> shown = texts(account.getWindow().getDecorView());
        assertTrue(shown.contains("Nu sunteti autentificat."));
        assertFalse(shown.contains("demo@example.com"));
    }

    @Test
    public void logoutOpensLoginAndTheNextStartGoesToLogin() throws Exception {
        Activity login = open(account(), R.id.logout_button);
        assertTrue(login instanceof LoginScreen);
        // Launching the app again goes to login, so the logout persisted.
        assertTrue(next(launch()) instanceof LoginScreen);
    }

    @Test
    public void rentedMoviesListTheUsersMoviesAndOpenTheirDetails() throws Exception {
        Activity account = account();
        Activity rented = openCell(account, R.id.rented_movies_holder);
        assertTrue(rented instanceof RentedMoviesScreen);
        assertEquals("Filme inchiriate", title(rented));
        assertEquals(Arrays.asList("Muntele tacut", "Inchiriat pana la 31.12.2026", "Semnalul", "Inchiriat pana la 05.01.2027"),
                texts(rented.findViewById(R.id.rented_list)));
        // findViewById returns the first button in the tree, so this opens the details of the
        // first rented movie.
        Activity details = open(rented, R.id.button);
        assertTrue(details instanceof MovieDetailsScreen);
        // Reused to assert that the rented movie's play button starts the player.
        PlaybackTest.tap(details, details.findViewById(R.id.play_movie_button));
    }

    @Test
    public void aUserWithNoRentalsSeesAnEmptyList() throws Exception {
        Activity login = next(launch());
        ((EditText) login.findViewById(R.id.email_edit)).setText("nou@example.com");
        ((EditText) login.findViewById(R.id.pass_edit)).setText("nou12345");
        // A new user logs in from the login screen and then opens the account tab.
        Activity account = open(open(login, R.id.login_button), R.id.account_tab);
        Activity rented = openCell(account, R.id.rented_movies_holder);
        // A user with no rentals gets a list with no rows at all.
        assertEquals(0, ((android.view.ViewGroup) rented.findViewById(R.id.rented_list)).getChildCount());
    }

    @Test
    public void rentedPackagesListTheUsersPackages() throws Exception {
        Activity account = account();
        Activity packages = openCell(account, R.id.rented_packages_holder);
        assertTrue(packages instanceof RentedPackagesScreen);
        assertEquals(Arrays.asList("Pachet Filme", "Activ pana la 31.12.2026", "Pachet Sport", "Activ pana la 15.01.2027"),
                texts(packages.findViewById(R.id.rented_list)));
    }

    @Test
    public void searchTabOpensSearchSelectedAndBackFinishes() throws Exception {
        Activity search = open(home(), R.id.search_tab);
        assertTrue(search instanceof SearchScreen);
        assertEquals("Cautare", title(search));
        assertTrue(search.findViewById(R.id.search_tab).isSelected());
        search.findViewById(R.id.back_button).performClick();
        // Back finishes the search screen itself.
        assertTrue(search.isFinishing());
    }
}
