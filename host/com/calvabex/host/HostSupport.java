package com.calvabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.calvabex.alerttable.AlertTable;
import com.calvabex.database.Database;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

/**
 * The host's part of an app start that Robolectric leaves out: the manifest's content providers,
 * created as Android creates them at start-up (highest initOrder first).
 */
public final class HostSupport {
    private HostSupport() {
    }

    public static void startProviders() throws Exception {
        // A new process has none of the app's static state, which Robolectric keeps from one test to the next:
        // drop an earlier app's alert bar and open database.
        AlertTable.pause();
        AlertTable.destroy();
        Field database = Database.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        FirebaseApp.clearInstancesForTest();
        android.app.Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class), provider.authority);
        }
    }

    /** Lets the main looper run, for up to 10 s, until the app's background work has done what is asked. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
