package com.beltenix.clean;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Runs the main looper until background work (server calls, scans) has delivered what a test waits for. */
public final class TestUtil {
    private TestUtil() {
    }

    /** The user id the app sends to the gold server. */
    public static String userId() {
        String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static void waitMain(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
