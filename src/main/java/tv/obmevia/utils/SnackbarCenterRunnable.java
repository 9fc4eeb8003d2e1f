/*
 * Runnable that adjusts a snackbar layout's margins when it runs. Action 0 calls the load-error
 * centering in Utils, and any other value calls the no-internet centering.
 */
package tv.obmevia.utils;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarCenterRunnable implements Runnable {
    public final int action;
    public final Snackbar.SnackbarLayout layout;

    public SnackbarCenterRunnable(Snackbar.SnackbarLayout layout, int action) {
        this.action = action;
        this.layout = layout;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> Utils.centerLoadErrorLayout(layout);
            default -> Utils.centerNoInternetLayout(layout);
        }
    }
}
