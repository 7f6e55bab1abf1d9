package com.belvitor.android.dolce.phonelib;

import static com.belvitor.android.dolce.phone.AppStart.launch;
import static com.belvitor.android.dolce.phone.AppStart.next;
import static com.belvitor.android.dolce.phone.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.screens.HomeScreen;
import com.belvitor.android.dolce.phonelib.screens.LoginScreen;
import com.belvitor.android.dolce.phonelib.screens.UpdateScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void savedCredentialsGoStraightToHomeWithTheServersCategories() throws Exception {
        Activity home = home();
        assertTrue(home instanceof HomeScreen);
        assertTrue(texts(home.findViewById(R.id.categories_list)).containsAll(Arrays.asList("Filme", "Seriale", "TV Live", "Fotbal")));
    }

    @Test
    public void aSavedSizeThatLandsAfterTheMeasuredOneLeavesTheMeasuredSize() throws Exception {
        saveCredentials(demo.getString("password"));
        List<Runnable> initialize = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(initialize::add);
        Activity splash = launch();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        int width = DolceGlobal.getInstance().m_screenWidth, height = DolceGlobal.getInstance().m_screenHeight;
        assertTrue(width > 0 && height > 0);
        // as on a new install whose preferences were read before the size was measured
        splash.getSharedPreferences("DolcePreferences", 0).edit().remove("screenWidth").remove("screenHeight").commit();
        initialize.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertTrue(next(splash) instanceof HomeScreen);
        assertEquals(width, DolceGlobal.getInstance().m_screenWidth);
        assertEquals(height, DolceGlobal.getInstance().m_screenHeight);
    }

    @Test
    public void loginScreenShowsTheServersMessageThenOpensHome() throws Exception {
        Activity login = next(launch());
        assertTrue(login instanceof LoginScreen);
        ((EditText) login.findViewById(R.id.email_edit)).setText(demo.getString("email"));
        ((EditText) login.findViewById(R.id.pass_edit)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Adresa de e-mail sau parola sunt gresite.", message(dialog()));

        ((EditText) login.findViewById(R.id.pass_edit)).setText(demo.getString("password"));
        login.findViewById(R.id.login_button).performClick();
        Activity home = next(login);
        assertTrue(home instanceof HomeScreen);
        assertTrue(texts(home.findViewById(R.id.categories_list)).contains("Filme"));
    }

    @Test
    public void needsUpdateOpensTheUpdateScreenWhoseButtonOpensTheUpdateUrl() throws Exception {
        server.data.put("needsUpdate", true);
        Activity update = next(launch());
        assertTrue(update instanceof UpdateScreen);
        assertEquals(server.data.getString("updateMessage"), ((TextView) update.findViewById(R.id.update_message)).getText().toString());
        update.findViewById(R.id.update_button).performClick();
        Intent view = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/download/app.apk", view.getDataString());
    }

    @Test
    public void serverDownShowsTheErrorDialogAndReloadTriesAgain() throws Exception {
        StandInServer.stop();
        saveCredentials(demo.getString("password"));
        Activity splash = launch();
        AlertDialog error = dialog();
        assertEquals("Comunicarea cu serverul a esuat.", message(error));

        StandInServer.start();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(next(splash) instanceof HomeScreen);
    }
}
