/*
 * Exercises GoldBoxRewardActivity against a local GoldServer. The close icon appears after a
 * delay, tapping open plays a rewarded ad under a loading layer that blocks back, and the server's
 * grant is stored and shown. AdLoader.failLoads is a static switch, so stopServer resets it to
 * keep the failure test from leaking into later ones.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beltenix.clean.idiom.GoldBoxRewardActivity;
import com.sdk.AdLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import goldserver.GoldServer;

/** The gold box opens a rewarded ad and adds the gold the server grants. */
@RunWith(RobolectricTestRunner.class)
public class GoldBoxTest {
    private GoldServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh server, so the user named by TestUtil.userId starts with no gold.
        server = GoldServer.start(8321);
    }

    @After
    public void stopServer() {
        server.stop();
        AdLoader.failLoads = false;
    }

    private GoldBoxRewardActivity open() {
        return Robolectric.buildActivity(GoldBoxRewardActivity.class, GoldBoxRewardActivity.Companion.createIntent(
                RuntimeEnvironment.getApplication(), "box", "Done", 9)).setup().get();
    }

    @Test
    public void openingTheBoxAddsAndShowsTheGold() throws Exception {
        GoldBoxRewardActivity activity = open();
        assertFalse(activity.findViewById(R.id.iv_del).getVisibility() == View.VISIBLE);
        // idleFor advances the paused main looper by three seconds, running the delayed task that
        // reveals iv_del.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_del).getVisibility());

        activity.findViewById(R.id.tv_open).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_loading).getVisibility());
        // While the loading layer is up, back is swallowed and the activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        TestUtil.waitMain(() -> activity.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
        // The grant adds 100 gold on the server. The success tips repeat that amount, and the box
        // is then disabled.
        assertEquals(100, server.user(TestUtil.userId()).gold);
        assertEquals(activity.getString(R.string.reward_gold_tips, 100L),
                ((TextView) activity.findViewById(R.id.tv_success_tips)).getText().toString());
        assertFalse(activity.findViewById(R.id.iv_gold_box).isEnabled());
        TextView done = activity.findViewById(R.id.tv_success_continue_obvious);
        assertEquals("Done", done.getText().toString());
        done.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adFailureHidesTheLoadingAndToasts() {
        AdLoader.failLoads = true;
        GoldBoxRewardActivity activity = open();
        activity.findViewById(R.id.iv_gold_box).performClick();
        // idle runs the posted failure callbacks so the loading layer and toast are settled before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_loading).getVisibility());
        assertEquals(activity.getString(R.string.ad_load_fail), ShadowToast.getTextOfLatestToast());
        // A failed ad load never reaches the server, so the gold stays 0.
        assertEquals(0, server.user(TestUtil.userId()).gold);
    }
}
