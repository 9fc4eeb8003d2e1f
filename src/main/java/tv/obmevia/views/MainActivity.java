package tv.obmevia.views;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.obmevia.R;
import tv.obmevia.utils.Utils;

/**
 * The web screen: shows Utils.URL, and puts up the no-internet or load-error snackbar when the
 * main page fails to load.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            // Called for main-frame errors only.
            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!Utils.isNetworkAvailable(MainActivity.this)) {
                    Utils.showNoInternetDialog(MainActivity.this, false);
                } else {
                    Utils.showLoadErrorDialog(MainActivity.this, description);
                }
            }
        });
        webView.loadUrl(Utils.URL);
    }
}
