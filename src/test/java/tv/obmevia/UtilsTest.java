/*
 * Checks each helper in Utils against host state set through Robolectric shadows: connectivity,
 * installed packages, running services and processes, and Build fields. The hashing helpers are
 * checked against fixed expected strings.
 */
package tv.obmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import tv.obmevia.utils.Utils;

/** The helpers, with the host's state set through Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    @Test
    public void networkIsAvailableOnlyWithAnActiveNetwork() {
        // Robolectric's default environment has an active network, so this is true before it is
        // set to null.
        assertTrue(Utils.isNetworkAvailable(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Utils.isNetworkAvailable(context));
    }

    @Test
    public void checkPackageGivesTheVersionNameOrThrowsForAMissingPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.player";
        info.versionName = "2.4.1";
        shadowOf(context.getPackageManager()).installPackage(info);
        assertEquals("2.4.1", Utils.checkPackage(context, "com.example.player"));
        // The exception type is RuntimeException, so a wrapped NameNotFoundException also matches.
        assertThrows(RuntimeException.class, () -> Utils.checkPackage(context, "com.example.missing"));
    }

    @Test
    public void serviceIsRunningOnlyByItsClassName() {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(context, Utils.SERVICE_FORGROUND_NAME);
        // Only the foreground service's name is listed, so the minute worker must show as not
        // running.
        shadowOf(activityManager).setServices(List.of(service));
        assertTrue(Utils.isServiceRunning(context, Utils.SERVICE_FORGROUND_NAME));
        assertFalse(Utils.isServiceRunning(context, Utils.SERVICE_MINUTE_WORKER_NAME));
    }

    @Test
    public void appIsInForegroundOnlyWhenItsProcessIsForeground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activityManager).setProcesses(List.of(process));
        assertTrue(Utils.isAppInForeground(context));
        // The shadow keeps the same process object, so changing its importance here changes what
        // the next call sees; VISIBLE counts as not foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        assertFalse(Utils.isAppInForeground(context));
        shadowOf(activityManager).setProcesses(List.of());
        assertFalse(Utils.isAppInForeground(context));
    }

    @Test
    public void cacheKeyIsTheLowercaseHexSha256() {
        // The expected value is the SHA-256 of "abc" in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.generateCacheKey("abc"));
        // Each byte gives two digits: 10 becomes "0a" with a leading zero, and -1 (0xff) becomes
        // "ff", not a sign-extended value.
        assertEquals("0aff", Utils.bytesToHex(new byte[] {10, -1}));
    }

    @Test
    public void deviceInfoComesFromBuild() {
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setModel("Pixel 9");
        assertEquals("15", Utils.getAndroidVersion());
        assertEquals("Pixel 9", Utils.getDeviceModel());
    }
}
