package com.belvitor.android.dolce.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belvitor.android.dolce.phonelib.R;
import com.belvitor.android.dolce.phonelib.screens.CategoriesScreen;
import com.belvitor.android.dolce.phonelib.screens.LoginScreen;
import com.belvitor.android.dolce.phonelib.screens.SplashScreen;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The app's start on this host: starts the stand-in server, then starts the launcher SplashScreen
 * under Robolectric as a device would, follows each activity it starts and prints each screen with
 * the texts it shows, logging in with the catalogue's demo user, until the home screen.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        JSONObject demo = StandInServer.start().data.getJSONArray("users").getJSONObject(0);
        Activity screen = launch();
        print(screen);
        while (!(screen instanceof CategoriesScreen)) {
            if (screen instanceof LoginScreen) {
                ((EditText) screen.findViewById(R.id.email_edit)).setText(demo.getString("email"));
                ((EditText) screen.findViewById(R.id.pass_edit)).setText(demo.getString("password"));
                screen.findViewById(R.id.login_button).performClick();
            }
            screen = next(screen);
            print(screen);
        }
        StandInServer.stop();
    }

    /** Starts the app from its launcher. */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
    }

    /** Runs the app's loopers until the screen starts another activity, and starts that one. */
    public static Activity next(Activity screen) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Lets the main looper and the clock run until the condition holds, for 20 seconds at most. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The texts of the screen's shown text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void print(Activity screen) {
        System.out.println("[screen] " + screen.getClass().getSimpleName() + " " + texts(screen.getWindow().getDecorView()));
    }
}
