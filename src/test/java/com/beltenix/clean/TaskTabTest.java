/*
 * Runs the main screen's task tab against a local GoldServer whose clock is fixed. It covers
 * user-info retry, the daily automatic sign-in, the envelope and check-in dialogs, the weekly
 * sign-in row, task claims and the storage permission flow for garbage clean. start waits for five
 * task rows and for the gold text to match the server before returning, so later steps see loaded
 * data. Sign-in days are bits of an int, day d being 1 << d.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beltenix.clean.base.BonusDialog;
import com.beltenix.clean.base.CheckInDialog;
import com.beltenix.clean.base.TaskRewardDialog;
import com.beltenix.clean.idiom.GuessIdiomActivity;
import com.beltenix.clean.lottery.LotteryActivity;
import com.beltenix.clean.scratch.ScratchActivity;
import com.beltenix.clean.view.SignInLayout;
import com.beltenix.clean.withdraw.WithdrawActivity;
import com.sdk.AdLoader;
import com.sdk.comm.util.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import goldserver.GoldServer;

/** The task tab against the gold server stand-in (a Wednesday, day 3 of the week). */
@RunWith(RobolectricTestRunner.class)
public class TaskTabTest {
    private GoldServer server;
    private GoldServer.User user;

    @Before
    public void startServer() throws Exception {
        server = GoldServer.start(8321);
        // The fixed clock gives the server the same day of the week on every run, so today's
        // sign-in bit is 1 << 3.
        server.setClock(Clock.fixed(Instant.parse("2026-12-16T10:00:00Z"), ZoneOffset.UTC));
        user = server.user(TestUtil.userId());
    }

    @After
    public void stopServer() {
        server.stop();
        AdLoader.failLoads = false;
    }

    private MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tasks = activity.findViewById(R.id.ll_task_content);
        // Rows and gold come from separate data, so both are waited for before any assertion.
        TestUtil.waitMain(() -> tasks.getChildCount() == 5
                && text(activity, R.id.tv_gold_count).equals(String.valueOf(user.gold)));
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        // Views are looked up from a root. The activity form starts from the window's decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static View task(MainActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.ll_task_content)).getChildAt(index);
    }

    /**
     * Requires the newest dialog to be the envelope and taps its close target. It then idles the
     * main looper, so whatever the dismissal posts, such as the check-in dialog, has run.
     */
    private static void dismissEnvelope() {
        Dialog bonus = ShadowDialog.getLatestDialog();
        assertTrue(bonus instanceof BonusDialog);
        bonus.findViewById(R.id.quiz_dialog_compose).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void userInfoFailureShowsRetryWhichReloads() throws Exception {
        // With the server failing, loading the user info shows the fail layout and a toast.
        server.setFailing(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View fail = activity.findViewById(R.id.layout_load_fail);
        TestUtil.waitMain(() -> fail.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.user_info_load_fail), ShadowToast.getTextOfLatestToast());

        server.setFailing(false);
        // Retry reloads. At 300 gold the earn-money text shows 300 / 10000 = 0.03.
        fail.findViewById(R.id.tv_retry).performClick();
        // The content shows on the sign-in's answer; the gold texts come with the user data reloaded after it.
        TestUtil.waitMain(() -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE
                && text(activity, R.id.tv_gold_count).equals("300")
                && text(activity, R.id.tv_earn_money).equals(activity.getString(R.string.format_earn_money, "0.03"))
                && text(activity, R.id.tv_today_obtain_gold_number).equals(activity.getString(R.string.today_get_count, "300")));
        assertEquals(View.GONE, fail.getVisibility());
    }

    @Test
    public void autoSignInAddsTodaysGoldOncePerDay() throws Exception {
        MainActivity first = start();
        // Today's sign-in sets only bit 3, value 8, and grants 300 gold.
        assertEquals(1 << 3, user.signInWeek);
        assertEquals(300, user.gold);
        assertEquals(first.getString(R.string.format_sign_in_day_count, 1), text(first, R.id.tv_already_sign_in_day));

        // A second start on the same day tries again, shows the toast below and grants nothing.
        start();
        assertEquals("已签到", ShadowToast.getTextOfLatestToast());
        assertEquals(300, user.gold);
    }

    @Test
    public void envelopeShowsOnceAndItsDismissalShowsTheSignInDialog() throws Exception {
        start();
        // The first envelope shows 0.5.
        assertEquals("0.5", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_bonus));
        dismissEnvelope();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CheckInDialog);

        start();
        // Counting every BonusDialog shown during the test proves the second start added none.
        long envelopes = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof BonusDialog).count();
        assertEquals(1, envelopes);
    }

    @Test
    public void firstRunEnvelopeWaitsForTheAutoBoostResult() throws Exception {
        // With the first-run flag set, boost starts for a result, and the envelope waits for that
        // result.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("key_first_auto_boost", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.content.Intent boost = shadowOf(activity).getNextStartedActivityForResult().intent;
        TestUtil.waitMain(() -> ((ViewGroup) activity.findViewById(R.id.ll_task_content)).getChildCount() == 5);
        // The tasks are loaded, yet no dialog has shown while boost is pending.
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // A result, even RESULT_CANCELED, releases the envelope.
        shadowOf(activity).receiveResult(boost, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BonusDialog);
        dismissEnvelope();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CheckInDialog);
    }

    @Test
    public void checkInVideoDoublesTodayAndMakeUpSignsAMissedDay() throws Exception {
        MainActivity activity = start();
        dismissEnvelope();
        Dialog checkIn = ShadowDialog.getLatestDialog();
        // The check-in video doubles today's 300 to 600 and sets bit 3 in signInWeekDouble.
        checkIn.findViewById(R.id.tv_to_earn_gold).performClick();
        TestUtil.waitMain(() -> user.gold == 600);
        assertEquals(1 << 3, user.signInWeekDouble);
        TestUtil.waitMain(() -> checkIn.findViewById(R.id.tv_to_earn_gold).getVisibility() == View.GONE);
        checkIn.findViewById(R.id.iv_close).performClick();
        assertFalse(checkIn.isShowing());

        // Day 1 was missed: tapping it plays the video and signs it in.
        SignInLayout week = activity.findViewById(R.id.layout_sign_in);
        // Child 2 is day 3. Its text ends with "x2" once the doubled state is drawn, so the row
        // has refreshed before the next tap.
        TestUtil.waitMain(() -> ((TextView) week.getChildAt(2)).getText().toString().endsWith("x2"));
        // Child 0 is day 1, before today with its bit clear. Making it up adds 100, taking 600 to
        // 700, and sets bit 1: 8 | 2 = 10.
        week.getChildAt(0).performClick();
        TestUtil.waitMain(() -> text(activity, R.id.tv_already_sign_in_day)
                .equals(activity.getString(R.string.format_sign_in_day_count, 2)));
        assertEquals((1 << 3) | (1 << 1), user.signInWeek);
        assertEquals(700, user.gold);
    }

    @Test
    public void failedVideoOnAMissedDayLeavesNoDialog() throws Exception {
        MainActivity activity = start();
        dismissEnvelope();
        // The check-in dialog is closed first, so only the missed-day path could open a new one.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        AdLoader.failLoads = true;
        ((SignInLayout) activity.findViewById(R.id.layout_sign_in)).getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The latest dialog is still the closed check-in one, so the failed video opened no new
        // dialog, and none is showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CheckInDialog);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(activity.getString(R.string.ad_load_fail), ShadowToast.getTextOfLatestToast());
        // Gold and bits stay as today's sign-in left them.
        assertEquals(300, user.gold);
        assertEquals(1 << 3, user.signInWeek);
    }

    @Test
    public void dayStatesFollowTheBits() {
        // dayState reads day d's bit in sign_in_week and in sign_in_week_double against
        // day_of_week. Here today is 4, bits 1, 3 and 4 are set, and day 3 is doubled.
        com.beltenix.clean.bean.SignInWeekResponse week = new com.beltenix.clean.bean.SignInWeekResponse();
        week.day_of_week = 4;
        week.sign_in_week = (1 << 1) | (1 << 3) | (1 << 4);
        week.sign_in_week_double = 1 << 3;
        assertEquals(SignInLayout.DayState.SIGNED, SignInLayout.Companion.dayState(week, 1));
        // Day 2 lies before today with its bit clear, so it is missed. Day 5 lies after today, so
        // it is future.
        assertEquals(SignInLayout.DayState.MISSED, SignInLayout.Companion.dayState(week, 2));
        assertEquals(SignInLayout.DayState.DOUBLED, SignInLayout.Companion.dayState(week, 3));
        assertEquals(SignInLayout.DayState.SIGNED, SignInLayout.Companion.dayState(week, 4));
        assertEquals(SignInLayout.DayState.FUTURE, SignInLayout.Companion.dayState(week, 5));
        week.sign_in_week = 0;
        // With no bits set, today reads TODAY rather than MISSED.
        assertEquals(SignInLayout.DayState.TODAY, SignInLayout.Companion.dayState(week, 4));
    }

    @Test
    public void doneTaskClaimsItsGoldAndMovesToTheBottom() throws Exception {
        // Progress 1 on task 1 marks it claimed, so it sorts to the last row with its button
        // disabled.
        user.tasks.get(1).taskProgress = 1;
        // Clearing key_first_boost lets the boost task show its claim button.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("key_first_boost", false);
        MainActivity activity = start();
        // Claimed tasks sort last; boost was done once, so it offers its reward.
        assertEquals("完成一次加速", text(task(activity, 0), R.id.tv_task_title));
        assertEquals("领取奖励", text(task(activity, 0), R.id.tv_task_btn));
        assertEquals("完成一次清理", text(task(activity, 4), R.id.tv_task_title));
        assertFalse(task(activity, 4).findViewById(R.id.tv_task_btn).isEnabled());

        // Claiming opens TaskRewardDialog. The boost task then moves down to row 3, just above the
        // task claimed earlier.
        task(activity, 0).findViewById(R.id.tv_task_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TaskRewardDialog);
        TestUtil.waitMain(() -> text(task(activity, 3), R.id.tv_task_title).equals("完成一次加速"));
        // The claim adds 500, taking 300 to 800, and task 0's progress on the server becomes 1.
        assertEquals(800, user.gold);
        assertEquals(1, user.tasks.get(0).taskProgress);
        assertEquals("已完成", text(task(activity, 3), R.id.tv_task_btn));
    }

    @Test
    public void undoneTasksOpenTheirScreens() throws Exception {
        // Storage permissions granted up front let the clean task open CleanActivity without a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        // Earlier recorded starts are cleared, so each tap's intent is the next one read.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Unclaimed rows keep their task order, so row i opens screens[i].
        Class<?>[] screens = {BoostActivity.class, CleanActivity.class, GuessIdiomActivity.class,
                LotteryActivity.class, ScratchActivity.class};
        for (int i = 0; i < screens.length; i++) {
            task(activity, i).findViewById(R.id.tv_task_btn).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        activity.findViewById(R.id.tv_withdraw).performClick();
        assertEquals(WithdrawActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sets whether the shadow package manager reports a rationale as due for both storage
     * permissions.
     */
    private static void rationale(MainActivity activity, boolean show) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, show);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, show);
    }

    /** Taps garbage clean on a new main screen and answers its permission request with grant. */
    private MainActivity answerPermission(boolean showRationale, int grant) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No rationale is due before the tap, so the tap requests the permissions at once.
        rationale(activity, false);
        activity.findViewById(R.id.cl_fun_clean).performClick();
        // The rationale flag after the answer lets MainActivity tell a plain denial from a
        // permanent one.
        rationale(activity, showRationale);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, and both permissions get the same
        // answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant, grant});
        return activity;
    }

    @Test
    public void cleaningPermissionFlow() {
        MainActivity granted = answerPermission(false, 0);
        // After a grant, garbage clean opens.
        assertEquals(CleanActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());

        MainActivity denied = answerPermission(true, -1);
        // A denial with a rationale still due gives a toast.
        assertEquals(denied.getString(R.string.permission_fail_to_use_service), ShadowToast.getTextOfLatestToast());

        MainActivity neverAsk = answerPermission(false, -1);
        // A denial with no rationale is permanent, so a dialog offers the system settings.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Its positive button opens this app's details settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(neverAsk).getNextStartedActivity().getAction());

        // With a rationale due, the dialog comes first and its positive button asks again.
        MainActivity asked = Robolectric.buildActivity(MainActivity.class).setup().get();
        rationale(asked, true);
        asked.findViewById(R.id.cl_fun_clean).performClick();
        // With a rationale due, the tap requests nothing yet.
        assertEquals(null, shadowOf(asked).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(asked).getLastRequestedPermission().requestedPermissions[0]);
    }
}
