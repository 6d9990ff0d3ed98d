/*
 * Runs the app in Robolectric and prints its start-up state. main runs the single @Test through
 * JUnitCore so that the Robolectric runner builds the Android environment, and it maps success to
 * exit code 0. start finds the activity through the manifest's launch intent instead of naming a
 * class, and takes it to the resumed state. It then reports the loaded URL, web settings and
 * visibility of the three inherited views.
 */
package at.melrito.alpaka;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as its launcher icon does, and prints what its screen holds.
 * Not a test: the README's start command runs it through its main method.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // System.exit returns the test outcome to the calling shell as 0 or 1.
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the launch component is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so onCreate has already run loadUrl; the cast needs
        // the launcher class to extend WebviewActivity.
        WebviewActivity activity = (WebviewActivity) Robolectric.buildActivity(type, launch).setup().get();

        System.out.println("Started:     " + activity.getClass().getName());
        // The shadow records the last loadUrl argument; no page is fetched.
        System.out.println("URL loaded:  " + shadowOf(activity.mWebView).getLastLoadedUrl());
        System.out.println("User agent:  " + activity.mWebView.getSettings().getUserAgentString());
        System.out.println("JavaScript:  " + activity.mWebView.getSettings().getJavaScriptEnabled());
        System.out.println("WebView:     " + shows(activity.mWebView) + ", alpha " + activity.mWebView.getAlpha());
        System.out.println("Loader:      " + shows(activity.mProgressbar));
        System.out.println("No internet: " + shows(activity.mNoInternet) + " (\"" + activity.mNoInternet.getText() + "\")");
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, reports as hidden.
     */
    private static String shows(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
