/*
 * Starts the app the way a launcher would, prints the front activity, its WebView's URL and the
 * visible text. Started intents are followed one at a time: each one is built into a fresh
 * activity until an activity starts nothing more. The network is cut beforehand when the offline
 * system property is true.
 */
package tv.obmevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test: does the host's part of launching the app from its
 * launcher entry, follows the activities it starts, and prints what the screen then shows.
 * -Doffline=true takes the network away first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("offline")) {
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        Activity activity = null;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Each loop builds the activity named by the last started intent, so the Splash to Main
        // hop is followed. The loop ends when the newest activity starts nothing, as the offline
        // splash does while its snackbar shows.
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Running posted work lets snackbars attach and any startActivity happen before the
            // next intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Activity in front: " + activity.getClass().getName());
        WebView webView = activity.findViewById(R.id.webview);
        if (webView != null) {
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Walks the view tree depth-first and prints only shown, non-empty TextViews. Buttons are
        // TextViews too, so their labels appear.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
