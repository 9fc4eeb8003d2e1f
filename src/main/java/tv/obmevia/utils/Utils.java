/*
 * Static helpers for package and service lookups, URL hashing, device info, network checks,
 * encrypted preference storage and two dialogs built inside snackbars. showLoadErrorDialog and
 * showNoInternetDialog each put a custom layout into an indefinite snackbar and wire its buttons.
 * Some buttons use lambdas and others use SnackbarClickListener action codes that call back into
 * the public handlers here. Each dialog posts a SnackbarCenterRunnable to set margins after layout
 * and polls connectivity every 60 seconds to retry automatically. Two static flags, one per
 * dialog, block a second copy until a button, a retry or the dismiss callback clears them.
 */
package tv.obmevia.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import tv.obmevia.R;
import tv.obmevia.views.SplashActivity;

public class Utils {
    public static final String MY_PREFS_NAME = "obmevia";
    /**
     * Fully qualified class names, the form isServiceRunning compares against each running
     * service's component class name.
     */
    public static final String SERVICE_FORGROUND_NAME = "tv.obmevia.services.MyForegroundService";
    public static final String SERVICE_MINUTE_WORKER_NAME = "tv.obmevia.services.MinuteWorkerService"; 
    public static final String MY_SECRET_PREFS_NAME = "obmevia_secret_shared_prefs";
    public static final String ENCRYPTED_KEY = "ENCRYPTED_KEY";
    /**
     * Page loaded again by both retry paths; it is a mutable static, so a change here affects
     * every later retry.
     */
    public static String URL = "https://streaming.example";
    /**
     * Cleared by the Wi-Fi settings and close handlers, by performRetry and by the dismiss
     * callback through resetDialogShowing.
     */
    private static boolean isDialogShowing = false; // Flag to prevent multiple dialogs
    /**
     * Cleared by handleLoadClose, performLoadRetry and the load-error dismiss callback; being
     * public, other classes can also set it.
     */
    public static boolean isLoadErrorDialogShowing = false; // Flag for load error dialog

    /**
     * Returns the installed version name of packageName. API 33 and up use the PackageInfoFlags
     * overload, older levels take int flags, and 0 asks for no extra package data.
     */
    public static String checkPackage(Context context, String packageName) {
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? context.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).versionName
                    : context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed becomes an unchecked RuntimeException wrapping
            // NameNotFoundException, so callers must catch it or know the package exists.
            throw new RuntimeException(e);
        }
    }

    /**
     * Scans the running services and returns true at the first whose component class name equals
     * serviceName exactly; Integer.MAX_VALUE asks for the whole list.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the process named after this package has importance IMPORTANCE_FOREGROUND. A
     * missing manager, a null process list, no matching process or any thrown exception all give
     * false.
     */
    public static boolean isAppInForeground(Context context) {
    try {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) return false;
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Returns at the first process with the package name, so only that process's
            // importance decides the result.
            if (process.processName.equals(packageName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
    } catch (Exception ignored) {
    }
    return false;
}

    /**
     * Builds a cache key as the lowercase hex of the URL's UTF-8 SHA-256 digest; 32 bytes give 64
     * characters.
     */
    public static String generateCacheKey(String url) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(url.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return bytesToHex(hash);
        } catch (java.security.NoSuchAlgorithmException e) {
            // Used only if SHA-256 is unavailable: the decimal String.hashCode, which is 32 bits
            // wide and may carry a leading minus sign.
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * Writes two lowercase hex digits per byte, in order. %02x on a Byte reads negatives as
     * unsigned, so 0x0A gives "0a" and -1 gives "ff"; an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    private static void handleLoadRetry(Activity activity, Snackbar snackbar, View v) {
        performLoadRetry(activity, snackbar);
    }

    /**
     * Target of SnackbarClickListener action 0; the call ends in performLoadRetry, which reloads
     * the page and dismisses the snackbar.
     */
    public static void onLoadRetryClick(Activity activity, Snackbar snackbar, View v) {
        handleLoadRetry(activity, snackbar, v);
    }

    /**
     * The same retry as the button, run by the load-error dialog's connectivity poll once a
     * network is found.
     */
    public static void retryLoad(Activity activity, Snackbar snackbar) {
        performLoadRetry(activity, snackbar);
    }

    /**
     * Clears the flag before dismissing; the dismiss callback then clears it again and stops the
     * connectivity poll.
     */
    private static void handleLoadClose(Snackbar snackbar, View v) {
        isLoadErrorDialogShowing = false;
        snackbar.dismiss();
    }

    public static void dismissLoadErrorDialog(Snackbar snackbar, View v) {
        handleLoadClose(snackbar, v);
    }

    /**
     * Centers the snackbar by giving it equal left and right margins. For example, a 1080 px
     * parent and a 600 px snackbar give (1080 - 600) / 2 = 240 px on each side, plus a 32 px
     * bottom margin. Widths exist only after layout, so this runs from a posted
     * SnackbarCenterRunnable, and it does nothing without a parent.
     */
    private static void centerLoadErrorLayoutMargins(Snackbar.SnackbarLayout layout) {
        ViewGroup parent = (ViewGroup) layout.getParent();
        if (parent != null) {
            int parentWidth = parent.getWidth();
            int snackbarWidth = layout.getWidth();
            int marginSide = (parentWidth - snackbarWidth) / 2;
            // A snackbar wider than its parent gives a negative marginSide, which is applied as it
            // is.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
            params.leftMargin = marginSide;
            params.rightMargin = marginSide;
            params.bottomMargin = 32;
            layout.setLayoutParams(params);
        }
    }

    public static void centerLoadErrorLayout(Snackbar.SnackbarLayout layout) {
        centerLoadErrorLayoutMargins(layout);
    }

    /**
     * Same arithmetic and 32 px bottom margin as centerLoadErrorLayoutMargins, reached through
     * SnackbarCenterRunnable with a non-zero action.
     */
    private static void centerNoInternetLayoutMargins(Snackbar.SnackbarLayout layout) {
        ViewGroup parent = (ViewGroup) layout.getParent();
        if (parent != null) {
            int parentWidth = parent.getWidth();
            int snackbarWidth = layout.getWidth();
            int marginSide = (parentWidth - snackbarWidth) / 2;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
            params.leftMargin = marginSide;
            params.rightMargin = marginSide;
            params.bottomMargin = 32;
            layout.setLayoutParams(params);
        }
    }

    public static void centerNoInternetLayout(Snackbar.SnackbarLayout layout) {
        centerNoInternetLayoutMargins(layout);
    }

    /**
     * Starts the system Wi-Fi settings screen, then dismisses the snackbar and clears the flag,
     * leaving the current activity running underneath.
     */
    private static void handleOpenWifiSettings(Activity activity, Snackbar snackbar, View v) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        activity.startActivity(intent);
        snackbar.dismiss();
        isDialogShowing = false;
    }

    public static void openWifiSettings(Activity activity, Snackbar snackbar, View v) {
        handleOpenWifiSettings(activity, snackbar, v);
    }

    /**
     * Dismisses the snackbar, clears the flag, then finishes the activity, so the user leaves the
     * screen instead of waiting for the poll.
     */
    private static void handleNoInternetClose(Snackbar snackbar, Activity activity, View v) {
        snackbar.dismiss();
        isDialogShowing = false;
        activity.finish();
    }

    public static void closeNoInternetDialog(Activity activity, Snackbar snackbar, View v) {
        handleNoInternetClose(snackbar, activity, v);
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @SuppressLint("RestrictedApi")
    public static void showLoadErrorDialog(Context context, String errorMessage) {
        // Needs an Activity for its window and for the web view retry; any other context returns
        // before the flag is touched.
        if (!(context instanceof Activity)) return;

        // Shows one load-error snackbar at a time; setting the flag before building makes repeat
        // calls return at once.
        if (isLoadErrorDialogShowing) return;
        isLoadErrorDialogShowing = true;
        final Activity activity = (Activity) context;

        // Uses empty text with LENGTH_INDEFINITE because the inflated layout supplies the content,
        // and the snackbar stays until a button or a retry dismisses it.
        Snackbar snackbar = Snackbar.make(
                activity.getWindow().getDecorView().getRootView(),
                "",
                Snackbar.LENGTH_INDEFINITE
        );

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        // Zero padding lets the inflated view fill the snackbar edge to edge.
        layout.setPadding(0, 0, 0, 0);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_load_error, layout, false);
        // Index 0 places the custom view ahead of the snackbar's own children.
        layout.addView(dialogView, 0);

        TextView messageTextView = dialogView.findViewById(R.id.message);
        // A fixed prefix followed by the caller's error detail.
        messageTextView.setText("صفحه قابل بارگذاری نیست.\nجزئیات: " + errorMessage);

        Button retryButton = dialogView.findViewById(R.id.button_retry);
        retryButton.setOnClickListener(new SnackbarClickListener(activity, snackbar, 0)); // action 0 for onLoadRetryClick

        Button closeButton = dialogView.findViewById(R.id.button_close);
        closeButton.setOnClickListener(v -> handleLoadClose(snackbar, v));

        // Wrap content so the snackbar sizes to the dialog instead of spanning the parent's width.
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(params);

        // Gravity and the 32 px margins are set only for coordinator or frame params; other types
        // keep their defaults. The posted centering later replaces the left and right margins.
        if (params instanceof androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) {
            androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams coordinatorParams = (androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) params;
            coordinatorParams.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
            coordinatorParams.setMargins(32, 0, 32, 32);
        } else if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
            frameParams.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
            frameParams.setMargins(32, 0, 32, 32);
        }

        // Posted rather than called directly because the parent and snackbar widths are still zero
        // before this layout pass.
        layout.post(new SnackbarCenterRunnable(layout, 0)); // action 0 for centerLoadErrorLayout

        snackbar.show();
        // Checks connectivity every 60000 ms (60 s) on the main looper. On success it retries,
        // which dismisses the snackbar; otherwise it reschedules itself.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable checkInternetRunnable = new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable(context)) {
                    retryLoad(activity, snackbar);
                } else {
                    handler.postDelayed(this, 60000);
                }
            }
        };
        handler.postDelayed(checkInternetRunnable, 60000);

        // Every dismissal, whatever caused it, stops the poll and clears the flag, so a later
        // error can show a new dialog.
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                handler.removeCallbacks(checkInternetRunnable);
                isLoadErrorDialogShowing = false;
            }
        });
    }

    @SuppressLint("RestrictedApi")
    public static void showNoInternetDialog(Activity activity, boolean isSplashActivity) {
        // A null activity or a no-internet dialog already on screen returns without effect.
        if (isDialogShowing || activity == null) return;
        isDialogShowing = true;

        Snackbar snackbar = Snackbar.make(
                activity.getWindow().getDecorView().getRootView(),
                "",
                Snackbar.LENGTH_INDEFINITE
        );

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setPadding(0, 0, 0, 0);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_no_internet, layout, false);
        layout.addView(dialogView, 0);

        Button btnRetry = dialogView.findViewById(R.id.btn_retry);
        Button btnClose = dialogView.findViewById(R.id.btn_close);
        Button btnSettings = dialogView.findViewById(R.id.button_settings);

        // Retry restarts SplashActivity when shown from the splash screen and otherwise reloads
        // the web view; both paths dismiss the snackbar.
        btnRetry.setOnClickListener(v -> retryConnection(activity, isSplashActivity, snackbar));
        btnSettings.setOnClickListener(new SnackbarClickListener(activity, snackbar, 1)); // action 1 for openWifiSettings
        btnClose.setOnClickListener(new SnackbarClickListener(activity, snackbar)); // action 2 for closeNoInternetDialog

        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(params);

        // Same placement rules and 32 px margins as the load-error dialog.
        if (params instanceof androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) {
            androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams coordinatorParams = (androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) params;
            coordinatorParams.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
            coordinatorParams.setMargins(32, 0, 32, 32);
        } else if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
            frameParams.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
            frameParams.setMargins(32, 0, 32, 32);
        }

        layout.post(new SnackbarCenterRunnable(layout, 1)); // action 1 for centerNoInternetLayout

        snackbar.show();
        // Same 60 s poll as the load-error dialog, but on success it runs retryConnection with the
        // isSplashActivity value captured here.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable checkInternetRunnable = new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable(activity)) {
                    retryConnection(activity, isSplashActivity, snackbar);
                } else {
                    handler.postDelayed(this, 60000);
                }
            }
        };
        handler.postDelayed(checkInternetRunnable, 60000);

        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // Stops the poll on every dismissal, including the close button that finishes the
                // activity, so no check fires afterwards.
                handler.removeCallbacks(checkInternetRunnable);
                resetDialogShowing();
            }
        });
    }

    /**
     * Clears history and cache, including disk files, stops any load in progress, then loads URL.
     * A screen without R.id.webview skips the reload but still clears the flag and dismisses.
     */
    private static void performLoadRetry(Activity activity, Snackbar snackbar) {
        WebView webView = activity.findViewById(R.id.webview);
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.stopLoading();
            webView.loadUrl(URL);
        }
        // Cleared here as well as in the dismiss callback, so either one frees the next load-error
        // dialog.
        isLoadErrorDialogShowing = false;
        snackbar.dismiss();
    }

    /**
     * With isSplashActivity true it starts a new SplashActivity and finishes the current one;
     * otherwise it reloads the web view like performLoadRetry. The snackbar is dismissed and the
     * flag cleared in both cases.
     */
    private static void performRetry(Activity activity, boolean isSplashActivity, Snackbar snackbar) {
        if (isSplashActivity) {
            activity.startActivity(new Intent(activity, SplashActivity.class));
            activity.finish();
        } else {
            WebView webView = activity.findViewById(R.id.webview);
            if (webView != null) {
                webView.clearHistory();
                webView.clearCache(true);
                webView.stopLoading();
                webView.loadUrl(URL);
            }
        }
        snackbar.dismiss();
        resetDialogShowing();
    }

    public static void retryConnection(Activity activity, boolean isSplashActivity, Snackbar snackbar) {
        performRetry(activity, isSplashActivity, snackbar);
    }

    /**
     * Public so other classes can clear the no-internet guard; performRetry and the no-internet
     * dismiss callback both call it.
     */
    public static void resetDialogShowing() {
        isDialogShowing = false;
    }

    /**
     * Builds an AES256-GCM master key and opens the encrypted preferences file, then reads
     * ENCRYPTED_KEY. Names use SIV, which is deterministic, so the same name encrypts the same way
     * on each lookup. Null means no stored value, or the store failed to open and the error was
     * only printed.
     */
    public static String retrieveEncryptedKey(Context context) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(
                    context,
                    MY_SECRET_PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return encryptedPrefs.getString(ENCRYPTED_KEY, null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the store with the same file name and schemes as retrieveEncryptedKey; they must match
     * or the value cannot be read back. apply writes to disk in the background, and if the store
     * fails to open the error is printed and the key is not saved.
     */
    public static void saveEncryptedKey(Context context, String key) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(
                    context,
                    MY_SECRET_PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            encryptedPrefs.edit().putString(ENCRYPTED_KEY, key).apply();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }
}
