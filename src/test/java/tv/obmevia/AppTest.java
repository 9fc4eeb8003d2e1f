/*
 * Drives both activities through Robolectric: it checks the start with and without a network, the
 * no-internet and load-error snackbars, their buttons and their timed retries. The network is
 * switched off and on through the shadow ConnectivityManager, and the main looper is advanced by
 * hand so that posted work runs. Each test starts from cleared Utils snackbar flags and a saved
 * copy of the default network. Load failures are injected by calling the WebView's client
 * directly.
 */
package tv.obmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import tv.obmevia.utils.Utils;
import tv.obmevia.views.MainActivity;
import tv.obmevia.views.SplashActivity;

/** The start and the two snackbars, through the activities that the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void resetFlags() {
        // Both snackbar flags are static, so they are cleared before each test; otherwise a
        // snackbar that an earlier test left showing could stop this test's snackbar from
        // appearing.
        Utils.resetDialogShowing();
        Utils.isLoadErrorDialogShowing = false;
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default active network is kept so that setOnline(true) can put it back after
        // setOnline(false) has set it to null.
        network = connectivity.getActiveNetworkInfo();
    }

    private void setOnline(boolean online) {
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static View find(Activity activity, int id) {
        // One second of the main looper is run first so that posted work, such as showing or
        // removing a snackbar, is finished before the lookup; findViewById gives null once the
        // view has gone.
        idleFor(Duration.ofSeconds(1));
        return activity.getWindow().getDecorView().findViewById(id);
    }

    private static void click(Activity activity, int id) {
        find(activity, id).performClick();
        idleFor(Duration.ofSeconds(1));
    }

    private SplashActivity startOffline() {
        setOnline(false);
        // The network is cut before setup(), so SplashActivity.onCreate already sees it offline.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private MainActivity startWebScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static void failLoad(MainActivity activity) {
        WebView webView = webView(activity);
        // The client is called directly because Robolectric's WebView loads nothing, and the error
        // is reported for Utils.URL as a main-frame failure would be.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", Utils.URL);
        // Loading about:blank changes the last loaded URL, so a later check that it equals
        // Utils.URL proves that a retry reloaded the page.
        webView.loadUrl("about:blank");
    }

    @Test
    public void startOnlineOpensTheWebScreenWithUrl() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(Utils.URL, shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void startOfflineShowsOneCentredNoInternetSnackbarWhoseRetryRestartsTheSplash() {
        SplashActivity splash = startOffline();
        assertNull(shadowOf(splash).getNextStartedActivity());
        ViewGroup decor = (ViewGroup) splash.getWindow().getDecorView();
        // Goes three parents up from the Retry button to the snackbar's root, so this depends on
        // how the snackbar layout nests that button.
        View snackbar = (View) find(splash, R.id.btn_retry).getParent().getParent().getParent();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) snackbar.getLayoutParams();
        // Centred means the left margin is half the free width: a 1080-wide decor and a 600-wide
        // snackbar give (1080 - 600) / 2 = 240.
        assertEquals((decor.getWidth() - snackbar.getWidth()) / 2, params.leftMargin);
        int children = decor.getChildCount();
        Utils.showNoInternetDialog(splash, true);
        idleFor(Duration.ofSeconds(1));
        // A second show while one is already up must add no view to the decor.
        assertEquals(children, decor.getChildCount());

        click(splash, R.id.btn_retry);
        assertEquals(SplashActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noInternetSettingsOpensWifiSettingsAndLetsTheSnackbarShowAgain() {
        SplashActivity splash = startOffline();
        click(splash, R.id.button_settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(splash).getNextStartedActivity().getAction());
        // Settings removes the snackbar, and the show call after it must work again, which proves
        // that the showing flag was cleared.
        assertNull(find(splash, R.id.button_settings));
        Utils.showNoInternetDialog(splash, true);
        assertNotNull(find(splash, R.id.button_settings));
    }

    @Test
    public void noInternetCloseFinishesTheActivity() {
        SplashActivity splash = startOffline();
        click(splash, R.id.btn_close);
        assertTrue(splash.isFinishing());
        assertNull(find(splash, R.id.btn_close));
    }

    @Test
    public void noInternetRetriesByItselfOnceTheNetworkIsBack() {
        SplashActivity splash = startOffline();
        // While offline, a minute passes without a restart; once online, the next minute of
        // polling starts SplashActivity again.
        idleFor(Duration.ofMinutes(1));
        assertNull(shadowOf(splash).getNextStartedActivity());
        setOnline(true);
        idleFor(Duration.ofMinutes(1));
        assertEquals(SplashActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lostNetworkOnTheWebScreenShowsNoInternetWhoseRetryReloadsUrl() {
        MainActivity main = startWebScreen();
        setOnline(false);
        failLoad(main);
        // The no-internet snackbar has no message view, and that is what tells it apart from the
        // load-error snackbar.
        assertNull(find(main, R.id.message));
        click(main, R.id.btn_retry);
        assertEquals(Utils.URL, shadowOf(webView(main)).getLastLoadedUrl());
        assertNull(find(main, R.id.btn_retry));
    }

    @Test
    public void loadErrorShowsDetailsAndRetryReloadsUrlAndDismisses() {
        MainActivity main = startWebScreen();
        failLoad(main);
        TextView message = (TextView) find(main, R.id.message);
        // Only the end is checked: the failure description follows a fixed label.
        assertTrue(message.getText().toString().endsWith("جزئیات: net::ERR_NAME_NOT_RESOLVED"));
        click(main, R.id.button_retry);
        assertTrue(shadowOf(webView(main)).wasClearHistoryCalled());
        assertEquals(Utils.URL, shadowOf(webView(main)).getLastLoadedUrl());
        assertNull(find(main, R.id.message));
    }

    @Test
    public void loadErrorCloseDismissesAndALaterErrorShowsAgain() {
        MainActivity main = startWebScreen();
        // A show with the application context instead of an activity must not leave the flag set,
        // or the failLoad below would show nothing.
        Utils.showLoadErrorDialog(main.getApplicationContext(), "no activity");
        failLoad(main);
        assertNotNull(find(main, R.id.message));
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        int children = decor.getChildCount();
        failLoad(main);
        // A repeated failure while the load-error snackbar is up adds no view.
        idleFor(Duration.ofSeconds(1));
        assertEquals(children, decor.getChildCount());
        click(main, R.id.button_close);
        assertNull(find(main, R.id.message));
        failLoad(main);
        assertNotNull(find(main, R.id.message));
    }

    @Test
    public void loadErrorRetriesByItselfAfterAMinute() {
        MainActivity main = startWebScreen();
        failLoad(main);
        // With no click, a minute later the page is reloaded and the snackbar removed.
        idleFor(Duration.ofMinutes(1));
        assertEquals(Utils.URL, shadowOf(webView(main)).getLastLoadedUrl());
        assertNull(find(main, R.id.message));
    }
}
