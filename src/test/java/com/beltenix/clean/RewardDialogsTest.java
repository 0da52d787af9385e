/*
 * Tests the reward dialogs against a local GoldServer. Showing a dialog asks the server for a
 * first grant, a video tap asks for a second, and a failed request or ad closes the dialog with a
 * toast. Every dialog is hosted by a WithdrawActivity built in setUp, and the stats events are
 * cleared so each test sees only its own.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.beltenix.clean.base.DoubleRewardDialog;
import com.beltenix.clean.base.FixedDoubleDialog;
import com.beltenix.clean.base.RandomDoubleDialog;
import com.beltenix.clean.base.RewardDialog;
import com.beltenix.clean.withdraw.WithdrawActivity;
import com.sdk.AdLoader;
import com.sdk.comm.StatsReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import goldserver.GoldServer;
import kotlin.Unit;

/** The reward dialogs grant gold from the server, double it after a video and close on failure. */
@RunWith(RobolectricTestRunner.class)
public class RewardDialogsTest {
    private GoldServer server;
    /**
     * The test reads gold from this record after each action and waits on its changes, so it
     * reflects the server's current total.
     */
    private GoldServer.User user;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GoldServer.start(8321);
        user = server.user(TestUtil.userId());
        activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        StatsReporter.INSTANCE.getEvents().clear();
    }

    @After
    public void tearDown() {
        server.stop();
        // failLoads is static, so it is reset after every test.
        AdLoader.failLoads = false;
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void rewardDialogGrantsThenDoublesAfterTheVideo() throws Exception {
        // A one-element array lets the lambda count calls, since a captured local must be
        // effectively final.
        int[] listenerCalls = {0};
        RewardDialog dialog = new RewardDialog(() -> {
            listenerCalls[0]++;
            // The callback has to return Unit, so the Java lambda returns Unit.INSTANCE.
            return Unit.INSTANCE;
        }, activity);
        dialog.show();
        // The content appears once the first grant of 100 has returned.
        TestUtil.waitMain(() -> dialog.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals(100, user.gold);
        assertEquals(activity.getString(R.string.reward_gold_des, 100L), text(dialog, R.id.tv_des));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_to_earn_gold).getVisibility());

        dialog.findViewById(R.id.tv_to_earn_gold).performClick();
        // The video adds another 100, taking 100 to 200. The button then hides and the title
        // changes to the doubled text.
        TestUtil.waitMain(() -> user.gold == 200);
        TestUtil.waitMain(() -> dialog.findViewById(R.id.tv_to_earn_gold).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.reward_title_doubled), text(dialog, R.id.tv_title));
        assertEquals(1, listenerCalls[0]);
    }

    @Test
    public void failedGrantToastsAndCloses() throws Exception {
        // With the server failing, the first grant fails, and the dialog closes itself with
        // gold_request_fail.
        server.setFailing(true);
        RewardDialog dialog = new RewardDialog(() -> Unit.INSTANCE, activity);
        dialog.show();
        TestUtil.waitMain(() -> !dialog.isShowing());
        assertEquals(activity.getString(R.string.gold_request_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedVideoToastsAndCloses() throws Exception {
        RewardDialog dialog = new RewardDialog(() -> Unit.INSTANCE, activity);
        dialog.show();
        TestUtil.waitMain(() -> dialog.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        // failLoads is set only after the first grant, so only the video load fails.
        AdLoader.failLoads = true;
        dialog.findViewById(R.id.tv_to_earn_gold).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.sign_in_fail), ShadowToast.getTextOfLatestToast());
        // The first 100 stays, and the failed video adds nothing.
        assertEquals(100, user.gold);
    }

    @Test
    public void doubleRewardDrawsItsMultiplierOnceAndAsksTheSecondGrantWithTheFirst() throws Exception {
        DoubleRewardDialog dialog = null;
        // Each DoubleRewardDialog draws its multiplier when built: from 0.6 to under 0.8 shows
        // tv_double, and from 0.2 to under 0.4 hides it. Up to 100 draws are made to get a high
        // one for the doubling path.
        for (int i = 0; i < 100 && dialog == null; i++) {
            DoubleRewardDialog drawn = new DoubleRewardDialog(261, activity);
            float multiplier = DoubleRewardDialog.getMultiplier(drawn);
            boolean high = multiplier >= 0.6f;
            assertTrue(high ? multiplier < 0.8f : multiplier >= 0.2f && multiplier < 0.4f);
            assertEquals(high, drawn.findViewById(R.id.tv_double).getVisibility() == View.VISIBLE);
            if (high) dialog = drawn;
        }
        DoubleRewardDialog shown = dialog;
        shown.show();
        float multiplier = DoubleRewardDialog.getMultiplier(shown);
        // The first grant is 100 scaled by the multiplier, so 0.7 gives 70.
        long first = Math.round(100 * multiplier);
        TestUtil.waitMain(() -> text(shown, R.id.tv_success_tips).equals(activity.getString(R.string.reward_gold_tips, first)));
        // The gold tips show the total and the total divided by 10000 to two decimals, so 700 gold
        // reads 0.07.
        TestUtil.waitMain(() -> text(shown, R.id.tv_gold_tips).equals(activity.getString(R.string.user_gold_tips,
                String.valueOf(user.gold), String.format("%.2f", user.gold / 10000f))));

        long before = user.gold;
        shown.findViewById(R.id.tv_double).performClick();
        // The second grant scales the first by the same multiplier, with a floor of 1. For 0.7
        // that is round(70 × 0.7) = 49.
        long second = Math.max(1, Math.round(first * multiplier));
        TestUtil.waitMain(() -> user.gold == before + second);
        TestUtil.waitMain(() -> shown.findViewById(R.id.tv_double).getVisibility() == View.GONE);
        // The multiplier is unchanged after the second grant, so it is drawn once per dialog.
        assertEquals(multiplier, DoubleRewardDialog.getMultiplier(shown), 0f);
        // The event holds the multiplier as Float.toString prints it and the 261 passed to the
        // constructor.
        assertTrue(StatsReporter.INSTANCE.getEvents().contains("reportDoubleSuccess(" + multiplier + ",261)"));

        shown.findViewById(R.id.tv_success_continue_obvious).performClick();
        assertFalse(shown.isShowing());
    }

    @Test
    public void fixedAndRandomDialogsAskTheirFirstGrantButStopOnTheirHiddenColour() throws Exception {
        // FixedDoubleDialog takes its multiplier from the constructor. With 0.7 it shows tv_double
        // and asks for a first grant of 70.
        FixedDoubleDialog fixed = new FixedDoubleDialog(0.7f, activity);
        fixed.show();
        assertEquals(View.VISIBLE, fixed.findViewById(R.id.tv_double).getVisibility());
        // The success text's colour is an empty literal in the shipped code: Color.parseColor("") throws.
        assertThrows(StringIndexOutOfBoundsException.class, () -> TestUtil.waitMain(() -> false));
        assertEquals(70, user.gold);
        assertTrue(StatsReporter.INSTANCE.getEvents().contains("reportFixedFirstSuccess(70)"));

        RandomDoubleDialog random = new RandomDoubleDialog(activity);
        random.show();
        assertThrows(StringIndexOutOfBoundsException.class, () -> TestUtil.waitMain(() -> false));
        // RandomDoubleDialog's first grant adds to the 70 already granted, so the total passes 70.
        assertTrue(user.gold > 70);
        assertTrue(StatsReporter.INSTANCE.getEvents().stream().anyMatch(e -> e.startsWith("reportRandomFirstSuccess(")));
    }
}
