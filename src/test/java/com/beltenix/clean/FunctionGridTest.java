/*
 * Drives MainActivity's function grid under Robolectric and checks what each tile launches and
 * whether its description is selected. A selected description marks a function not yet done today.
 * Tapping the function, a stored completion time from today, or notification-listener access
 * clears it. Each test builds a fresh activity with start, and click taps a tile and reads the
 * intent Robolectric recorded, which is null when the tap started nothing.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.beltenix.clean.function.NotifyCleanGuideActivity;
import com.sdk.comm.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** The function grid opens each function and shows what is done today. */
@RunWith(RobolectricTestRunner.class)
public class FunctionGridTest {

    private ActivityController<MainActivity> start() {
        // setup runs create, start, postCreate, resume and visible, so the grid is laid out and
        // its resume-time state applied before any assertion.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private Intent click(MainActivity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        // getNextStartedActivity removes the oldest recorded start, so each call sees the intent
        // this tap produced only if nothing else was queued before it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tappingBoostOpensItAndMarksItDoneToday() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Before anything is done today, the boost description is selected.
        assertTrue(activity.findViewById(R.id.tv_boost_des).isSelected());

        Intent intent = click(activity, R.id.cl_fun_boost);
        assertEquals(BoostActivity.class.getName(), intent.getComponent().getClassName());

        // Pausing and resuming reruns the resume-time refresh, which is where the tap's completion
        // is expected to clear the selection and switch the text.
        controller.pause().resume();
        assertFalse(activity.findViewById(R.id.tv_boost_des).isSelected());
        assertEquals(activity.getString(R.string.main_fun_boost_des),
                ((android.widget.TextView) activity.findViewById(R.id.tv_boost_des)).getText().toString());
    }

    @Test
    public void eachItemOpensWhatItsTypeHas() {
        // With storage permissions already held, tapping the clean tiles starts CleanActivity at
        // once instead of asking for them first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start().get();

        Intent garbage = click(activity, R.id.cl_fun_clean);
        assertEquals(CleanActivity.class.getName(), garbage.getComponent().getClassName());
        // clean_type tells CleanActivity which clean to run: 1 for cl_fun_clean and 2 for
        // cl_file_clean, with -1 read back if the extra were missing.
        assertEquals(1, garbage.getIntExtra("clean_type", -1));
        assertEquals(2, click(activity, R.id.cl_file_clean).getIntExtra("clean_type", -1));
        assertEquals(CoolDownActivity.class.getName(), click(activity, R.id.cl_fun_cool_down).getComponent().getClassName());
        assertEquals(NotifyCleanGuideActivity.class.getName(), click(activity, R.id.cl_notify).getComponent().getClassName());
        // cl_img and cl_fun_wechat start no activity, so the shadow returns null.
        assertNull(click(activity, R.id.cl_img));
        assertNull(click(activity, R.id.cl_fun_wechat));
    }

    @Test
    public void doneMeansDoneOnTodaysCalendarDay() {
        // Yesterday at 23:59 is only minutes before today at 00:01, so the pair shows that done
        // means the same calendar day, not the last 24 hours.
        Calendar yesterdayLate = Calendar.getInstance();
        yesterdayLate.add(Calendar.DAY_OF_MONTH, -1);
        yesterdayLate.set(Calendar.HOUR_OF_DAY, 23);
        yesterdayLate.set(Calendar.MINUTE, 59);
        Calendar todayEarly = Calendar.getInstance();
        todayEarly.set(Calendar.HOUR_OF_DAY, 0);
        todayEarly.set(Calendar.MINUTE, 1);
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // Key suffix 3 drives the cool-down tile and 7 the tv_wechat_des tile. Only the entry from
        // today counts, so only the latter reads as done.
        store.put("key_fun_completed_time_3", yesterdayLate.getTimeInMillis());
        store.put("key_fun_completed_time_7", todayEarly.getTimeInMillis());

        MainActivity activity = start().get();

        assertTrue(activity.findViewById(R.id.tv_cool_down_des).isSelected());
        assertFalse(activity.findViewById(R.id.tv_wechat_des).isSelected());
        assertFalse(activity.findViewById(R.id.tv_clean_des).isSelected());
    }

    @Test
    public void notifyCleanIsDoneWhileTheAppIsAnEnabledListener() {
        TestUtil.setListenerAccess(true);
        // Listener access counts as the notify function being done, so its description is not
        // selected. Without access it is.
        assertFalse(start().get().findViewById(R.id.tv_notify_desc).isSelected());

        TestUtil.setListenerAccess(false);
        assertTrue(start().get().findViewById(R.id.tv_notify_desc).isSelected());
    }

    @Test
    public void firstRunAutoBoostOpensBoostForAResultOnce() {
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("key_first_auto_boost", true);
        // With key_first_auto_boost set, the first start launches BoostActivity for a result
        // rather than as a plain start.
        Intent first = shadowOf(start().get()).getNextStartedActivityForResult().intent;
        assertEquals(BoostActivity.class.getName(), first.getComponent().getClassName());
        // Clearing the recorded starts keeps the first activity's launch from showing up in the
        // second start's check.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // A second launch starts nothing, so the first run used up the flag.
        assertNull(shadowOf(start().get()).getNextStartedActivity());
    }
}
