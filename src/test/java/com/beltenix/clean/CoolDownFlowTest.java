/*
 * Robolectric tests of the cool-down flow, of the screen shown while the cool-down window is still
 * open, and of AlreadyCleanActivity's delayed hand-off. device installs one app and posts a sticky
 * battery broadcast. loaded opens CoolDownActivity and waits for its boost button. The main test
 * follows the kill through CoolDownCleanActivity, checks the key_cool_down_time it stores, and
 * then expects MainActivity's cool-down tile to go straight to AlreadyCleanActivity.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sdk.comm.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Cool down shows the temperature and apps, kills them, and is skipped within the cool-down time. */
@RunWith(RobolectricTestRunner.class)
public class CoolDownFlowTest {

    @Before
    public void device() {
        TestUtil.setDevice(4000, 1000);
        TestUtil.installApp("com.example.alpha", "Alpha");
        // Sticky, so a registerReceiver call with a null receiver still returns this intent. The
        // temperature extra is in tenths of a degree, so 452 means 45.2 °C.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 452));
    }

    private CoolDownActivity loaded() throws InterruptedException {
        CoolDownActivity activity = Robolectric.buildActivity(CoolDownActivity.class).setup().get();
        TestUtil.waitMain(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return activity.findViewById(R.id.tv_boost).isEnabled();
        });
        return activity;
    }

    @Test
    public void coolDownKillsTheAppsAndStartsTheWindow() throws Exception {
        CoolDownActivity activity = loaded();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(activity.getString(R.string.temperature_too_high), ((TextView) activity.findViewById(R.id.tv_memory)).getText());
        // The expected 45 is the whole-degree part of the 452 reading.
        assertEquals("45", ((TextView) activity.findViewById(R.id.tv_suggest_number)).getText().toString());
        int apps = list.getAdapter().getItemCount() - 1;
        assertTrue(apps >= 1);
        // The header row reports how many app rows follow it.
        assertEquals(activity.getString(R.string.clean_number_tips, apps),
                ((TextView) TestUtil.row(list, 0).findViewById(R.id.tv_clean_number)).getText().toString());

        activity.findViewById(R.id.tv_boost).performClick();
        TestUtil.waitMain(activity::isFinishing);
        Intent clean = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoolDownCleanActivity.class.getName(), clean.getComponent().getClassName());

        // The screen is only created, not started, yet back is already consumed with the cleaning
        // tip and does not finish it.
        ActivityController<CoolDownCleanActivity> controller = Robolectric.buildActivity(CoolDownCleanActivity.class, clean).create();
        CoolDownCleanActivity cleaning = controller.get();
        assertTrue(cleaning.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(cleaning.getString(R.string.cleaning_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(cleaning.isFinishing());
        // The test waits for the finish only after the screen has been started, resumed and made
        // visible.
        controller.start().resume().visible();
        TestUtil.waitMain(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return cleaning.isFinishing();
        });
        Intent result = shadowOf(cleaning).getNextStartedActivity();
        assertEquals(1, result.getIntExtra("type", -1));
        long coolDownTime = PreferenceStore.getInstance(cleaning).getLong("key_cool_down_time", 0L);
        // The stored time must come from this run, within the last minute, for the window check
        // below to hold.
        assertTrue(System.currentTimeMillis() - coolDownTime < 60000);

        // Within time_cool_down the grid's cool down gives AlreadyCleanActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the intents queued by the earlier screens, so the next read returns the one from
        // the tile click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.cl_fun_cool_down).performClick();
        assertEquals(AlreadyCleanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usageAccessListsEachRecentAppOnce() throws Exception {
        TestUtil.installApp("com.example.beta", "Beta");
        // Alpha twice and Beta once give three rows, the header plus two distinct apps, and a
        // count of 2 in the header.
        TestUtil.setRecentApps("com.example.alpha", "com.example.beta", "com.example.alpha");
        CoolDownActivity activity = loaded();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.clean_number_tips, 2),
                ((TextView) TestUtil.row(list, 0).findViewById(R.id.tv_clean_number)).getText().toString());
    }

    @Test
    public void alreadyCleanMovesOnAfterOneSecondUnlessLeft() {
        AlreadyCleanActivity shown = Robolectric.buildActivity(AlreadyCleanActivity.class).setup().get();
        // After one second of looper time, the screen starts CleanResultActivity and finishes
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(CleanResultActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown.isFinishing());

        ActivityController<AlreadyCleanActivity> left = Robolectric.buildActivity(AlreadyCleanActivity.class).setup();
        // Leaving by back and destroying the screen must cancel the delayed start, so after the
        // same second nothing has been started.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
