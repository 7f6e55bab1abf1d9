/*
 * Drives the app's start from launch, checking where the splash leads. With saved credentials it
 * goes to home, without them to login, and with the server's needsUpdate flag to the update
 * screen. With the server stopped it shows an error dialog whose positive button retries. Several
 * tests hold the splash's background work by swapping AsyncTask's executor for a list, then
 * restore the thread pool and run the held work themselves. That lets a test change preferences or
 * the activity's lifecycle between launch and initialization. Each test relies on AppTestBase
 * having cleared the app's global instance and started a fresh server.
 */
package com.belvitor.android.dolce.phonelib;

import static com.belvitor.android.dolce.phone.AppStart.launch;
import static com.belvitor.android.dolce.phone.AppStart.next;
import static com.belvitor.android.dolce.phone.AppStart.texts;
import static com.belvitor.android.dolce.phone.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.screens.HomeScreen;
import com.belvitor.android.dolce.phonelib.screens.LoginScreen;
import com.belvitor.android.dolce.phonelib.screens.SplashScreen;
import com.belvitor.android.dolce.phonelib.screens.UpdateScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/**
 * Robolectric runs these tests on a simulated main looper, so dialogs and started intents are read
 * through its shadows rather than shown on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void savedCredentialsGoStraightToHomeWithTheServersCategories() throws Exception {
        // home() stores the demo user's email and password in the preferences before launching, so
        // the splash skips login.
        Activity home = home();
        assertTrue(home instanceof HomeScreen);
        // containsAll rather than equals leaves room for the list's further rows, such as the help
        // and link rows that BrowsingTest taps at positions 5 and 6.
        assertTrue(texts(home.findViewById(R.id.categories_list)).containsAll(Arrays.asList("Filme", "Seriale", "TV Live", "Fotbal")));
    }

    @Test
    public void aSavedSizeThatLandsAfterTheMeasuredOneLeavesTheMeasuredSize() throws Exception {
        saveCredentials(demo.getString("password"));
        List<Runnable> initialize = new ArrayList<Runnable>();
        // Queuing the task instead of running it keeps the splash's initialization from reading
        // the preferences until the test has edited them.
        ShadowPausedAsyncTask.overrideExecutor(initialize::add);
        Activity splash = launch();
        // The pool is restored before the held work runs, so AsyncTasks started later, such as the
        // home screen's loading, run on threads again.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The screen size is already measured when launch returns; the values are kept to compare
        // once initialization has run.
        int width = DolceGlobal.getInstance().m_screenWidth, height = DolceGlobal.getInstance().m_screenHeight;
        assertTrue(width > 0 && height > 0);
        // as on a new install whose preferences were read before the size was measured
        splash.getSharedPreferences("DolcePreferences", 0).edit().remove("screenWidth").remove("screenHeight").commit();
        // Only now does the held initialization run, against preferences without the size keys;
        // the asserts below require it to keep the measured width and height rather than replace
        // them.
        initialize.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertTrue(next(splash) instanceof HomeScreen);
        assertEquals(width, DolceGlobal.getInstance().m_screenWidth);
        assertEquals(height, DolceGlobal.getInstance().m_screenHeight);
    }

    @Test
    public void loginScreenShowsTheServersMessageThenOpensHome() throws Exception {
        // No credentials are saved in this test, so the splash is expected to lead to the login
        // screen.
        Activity login = next(launch());
        assertTrue(login instanceof LoginScreen);
        ((EditText) login.findViewById(R.id.email_edit)).setText(demo.getString("email"));
        ((EditText) login.findViewById(R.id.pass_edit)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // dialog() waits until a dialog is showing, so this check does not depend on how quickly
        // the server's reply arrives.
        assertEquals("Adresa de e-mail sau parola sunt gresite.", message(dialog()));

        ((EditText) login.findViewById(R.id.pass_edit)).setText(demo.getString("password"));
        login.findViewById(R.id.login_button).performClick();
        Activity home = next(login);
        assertTrue(home instanceof HomeScreen);
        assertTrue(texts(home.findViewById(R.id.categories_list)).contains("Filme"));
    }

    @Test
    public void needsUpdateOpensTheUpdateScreenWhoseButtonOpensTheUpdateUrl() throws Exception {
        // Set before launch so that the very first reply the splash gets carries the flag.
        server.data.put("needsUpdate", true);
        Activity update = next(launch());
        assertTrue(update instanceof UpdateScreen);
        // The expected text is read from the server data rather than written out, so the check
        // follows whatever message that data holds.
        assertEquals(server.data.getString("updateMessage"), ((TextView) update.findViewById(R.id.update_message)).getText().toString());
        update.findViewById(R.id.update_button).performClick();
        // getNextStartedActivity returns the intent the button fired without running it, so no
        // browser is needed.
        Intent view = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/download/app.apk", view.getDataString());
    }

    @Test
    public void serverDownShowsTheErrorDialogAndReloadTriesAgain() throws Exception {
        // Stopped before launch so the splash's first request fails.
        StandInServer.stop();
        saveCredentials(demo.getString("password"));
        Activity splash = launch();
        AlertDialog error = dialog();
        assertEquals("Comunicarea cu serverul a esuat.", message(error));

        // The server is back before the button is pressed, so the retry can reach it and finish
        // the start.
        StandInServer.start();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(next(splash) instanceof HomeScreen);
    }

    @Test
    public void aSplashResumedTwiceInitializesOnceAndOpensOneScreen() throws Exception {
        saveCredentials(demo.getString("password"));
        List<Runnable> initialize = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(initialize::add);
        // setup() already creates, starts and resumes the splash; the line below adds a second
        // resume while the first initialization is still held.
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        splash.pause().stop().start().resume();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // If the second resume had queued another initialization, the list would hold two tasks
        // here and the count below would be two.
        initialize.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertTrue(next(splash.get()) instanceof HomeScreen);
        // Only requests whose path starts with /base are counted, and exactly one must have
        // reached the server.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/base")).count());
        // next() took the home intent, so any second opening started by a duplicate initialization
        // would still be waiting here.
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void aSplashLeftBeforeItsEndOpensNothingAndShowsNoError() throws Exception {
        // a start that fails after Back shows no dialog
        StandInServer.stop();
        // The start is held so the activity can be finished before its failing request runs.
        List<Runnable> initialize = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(initialize::add);
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        left.get().finish();
        // The held work runs straight on the test thread, and idling the main looper then delivers
        // whatever it posted, such as a failure dialog.
        initialize.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Back during the pause after a new splash fades in opens no screen
        StandInServer.start().data.put("branding", new JSONObject().put("splashURL", "/images/splash"));
        saveCredentials(demo.getString("password"));
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // Waits until the fade-in animation has ended, which puts the Back below inside the pause
        // that follows it.
        waitUntil(() -> {
            Animation fade = splash.get().findViewById(R.id.splash_image).getAnimation();
            return fade != null && fade.hasEnded();
        });
        // finish() stands for Back; the lifecycle calls below then take the activity through to
        // destroyed.
        splash.get().finish();
        splash.pause().stop().destroy();
        // Waits 3.5 seconds of real time, so that a delayed opening would have had time to fire
        // before the check.
        Thread.sleep(3500);
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void aScreenStartedWithoutExtrasOpensUntitled() throws Exception {
        // home() runs first so the app has started and logged in; the HomeScreen built next gets
        // an intent with no extras, and its title must be empty.
        home();
        assertEquals("", text(Robolectric.buildActivity(HomeScreen.class).setup().get(), R.id.title));
    }
}
