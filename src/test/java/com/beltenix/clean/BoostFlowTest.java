/*
 * Robolectric tests of the boost flow on a device set up with two installed apps. loaded opens
 * BoostActivity and waits for its app list. The tests then drive the header and row checkboxes and
 * the boost button, and read the intents the screen starts. The main test follows the chosen app
 * into CleanupActivity and on to CleanResultActivity, checking the kill and the back-key toast
 * along the way.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltenix.clean.bean.AppInfo;
import com.beltenix.clean.bean.BaseInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** Boost lists running apps, toggles the selection and kills the selected ones. */
@RunWith(RobolectricTestRunner.class)
public class BoostFlowTest {

    @Before
    public void device() {
        TestUtil.setDevice(4000, 1000);
        TestUtil.installApp("com.example.alpha", "Alpha");
        TestUtil.installApp("com.example.beta", "Beta");
    }

    /**
     * Advances the main looper 500 ms per check until the list holds more than its header row,
     * that is, until at least one app has arrived.
     */
    private BoostActivity loaded() throws InterruptedException {
        BoostActivity activity = Robolectric.buildActivity(BoostActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestUtil.waitMain(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return list.getAdapter().getItemCount() > 1;
        });
        return activity;
    }

    private View row(BoostActivity activity, int position) {
        return TestUtil.row(activity.findViewById(R.id.recyclerView), position);
    }

    @Test
    public void boostKillsTheSelectedAppsAndShowsTheResult() throws Exception {
        BoostActivity activity = loaded();
        assertEquals("75", ((TextView) activity.findViewById(R.id.tv_suggest_number)).getText().toString());
        // Row 0 is the header, so the app count is the item count minus one, and both installed
        // apps must be among those rows.
        int apps = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() - 1;
        assertTrue(apps >= 2);

        // Unselect every app with the header, then select Alpha alone.
        row(activity, 0).findViewById(R.id.iv_choose).performClick();
        // Rows are found by their shown name, not by a fixed position.
        for (int i = 1; i <= apps; i++) {
            if ("Alpha".equals(((TextView) row(activity, i).findViewById(R.id.tv_name)).getText().toString())) {
                row(activity, i).findViewById(R.id.iv_choose).performClick();
            }
        }
        activity.findViewById(R.id.tv_boost).performClick();
        // Runs the work posted to the main looper, so the started intent is there to read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent cleanup = shadowOf(activity).getNextStartedActivity();
        assertEquals(CleanupActivity.class.getName(), cleanup.getComponent().getClassName());
        assertEquals(1, cleanup.getIntExtra("clean_type", -1));
        @SuppressWarnings("unchecked")
        ArrayList<BaseInfo> data = (ArrayList<BaseInfo>) cleanup.getSerializableExtra("clean_data");
        // Only Alpha's AppInfo travels in clean_data, which shows that the header and row
        // deselections are what reach the cleanup screen.
        assertEquals(1, data.size());
        assertEquals("com.example.alpha", ((AppInfo) data.get(0)).getPackageName());
        assertTrue(activity.isFinishing());

        // Starts CleanupActivity from the same intent that the boost screen sent.
        CleanupActivity cleaning = Robolectric.buildActivity(CleanupActivity.class, cleanup).setup().get();
        // Back is consumed, since onKeyDown returns true, and only shows the cleaning tip while
        // the clean runs.
        assertTrue(cleaning.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(cleaning.getString(R.string.cleaning_tips), ShadowToast.getTextOfLatestToast());
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        TestUtil.waitMain(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return cleaning.isFinishing();
        });
        // Robolectric's ActivityManager shadow keeps the package last passed to
        // killBackgroundProcesses, so this checks that Alpha was the app killed.
        assertEquals("com.example.alpha", shadowOf(manager).getBackgroundPackage());
        Intent result = shadowOf(cleaning).getNextStartedActivity();
        assertEquals(CleanResultActivity.class.getName(), result.getComponent().getClassName());
    }

    @Test
    public void usageAccessListsEachRecentAppOnceLatestFirst() throws Exception {
        // Alpha is given twice. The three expected rows are the header plus one row per distinct
        // app, with Alpha before Beta.
        TestUtil.setRecentApps("com.example.alpha", "com.example.beta", "com.example.alpha");
        BoostActivity activity = loaded();
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("Alpha", ((TextView) row(activity, 1).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Beta", ((TextView) row(activity, 2).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void nothingSelectedShowsTheTip() throws Exception {
        BoostActivity activity = loaded();
        // The header click clears every selection, so boost has nothing to act on: it shows a tip
        // toast and starts no activity.
        row(activity, 0).findViewById(R.id.iv_choose).performClick();
        activity.findViewById(R.id.tv_boost).performClick();
        assertEquals(activity.getString(R.string.no_choose_app_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
