/*
 * Click listener that passes a button tap, with its activity and snackbar, to one of three Utils
 * handlers. The handler is chosen by an integer action code fixed at construction: 0 retries the
 * page load, 1 opens Wi-Fi settings, and any other value closes the no-internet dialog.
 */
package tv.obmevia.utils;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarClickListener implements View.OnClickListener {
    public final int action;
    public final Snackbar snackbar;
    public final Activity activity;

    public SnackbarClickListener(Activity activity, Snackbar snackbar, int action) {
        this.action = action;
        this.activity = activity;
        this.snackbar = snackbar;
    }

    /**
     * Sets action 2, which onClick handles like any value other than 0 or 1: it dismisses the
     * snackbar and finishes the activity.
     */
    public SnackbarClickListener(Activity activity, Snackbar snackbar) {
        this.action = 2;
        this.snackbar = snackbar;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0 -> Utils.onLoadRetryClick(activity, snackbar, view);
            case 1 -> Utils.openWifiSettings(activity, snackbar, view);
            default -> Utils.closeNoInternetDialog(activity, snackbar, view);
        }
    }
}
