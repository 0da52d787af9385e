package com.beltenix.clean;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.function.BooleanSupplier;

/** Runs the main looper until background work (server calls, scans) has delivered what a test waits for. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Installs a user app the boost and cool-down lists can show. */
    public static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(
                packageName, new android.graphics.drawable.ColorDrawable(0xFF4CAF50));
    }

    /** Usage access off (the lists then show the installed apps) and the given memory in MB. */
    public static void setDevice(long totalMb, long availMb) {
        Context app = RuntimeEnvironment.getApplication();
        setUsageAccess(app, AppOpsManager.MODE_IGNORED);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = totalMb << 20;
        memory.availMem = availMb << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** Usage access on, with one usage bucket per name, used in the given order; a name may come more than once. */
    public static void setRecentApps(String... packageNames) {
        Context app = RuntimeEnvironment.getApplication();
        setUsageAccess(app, AppOpsManager.MODE_ALLOWED);
        for (int i = 0; i < packageNames.length; i++) {
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                    ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageNames[i])
                            .setFirstTimeStamp(i * 1000L).setLastTimeStamp(i * 1000L + 500).setLastTimeUsed(i * 1000L + 500).build());
        }
    }

    private static void setUsageAccess(Context app, int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** Lays the list out anew and returns the view of one adapter position. */
    public static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The user id the app sends to the gold server. */
    public static String userId() {
        String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Gives the app notification-listener access or takes it away. androidx caches this setting
     * across tests, so each test that depends on it sets it.
     */
    public static void setListenerAccess(boolean granted) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                granted ? "com.beltenix.clean/com.beltenix.clean.service.MyNotificationListenerService" : "");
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
