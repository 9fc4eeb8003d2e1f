package tv.obmevia.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tv.obmevia.utils.Utils;

/**
 * The launcher: with a network it goes on to the web screen, without one it shows the
 * no-internet snackbar, whose Retry starts this activity again.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isNetworkAvailable(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            Utils.showNoInternetDialog(this, true);
        }
    }
}
