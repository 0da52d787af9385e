/*
 * Covers notification cleaning end to end. The listener service removes posted notifications
 * unless cleaning is off or their package is whitelisted, and records what it removed for the
 * clean screen. The guide turns cleaning on and sends the user to listener settings, and the
 * settings screen groups installed apps by the whitelist. The service's companion holds this
 * shared state, so reset empties the kept list and the recorded stats events before each test.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.beltenix.clean.function.NotifyCleanActivity;
import com.beltenix.clean.function.NotifyCleanGuideActivity;
import com.beltenix.clean.function.NotifyCleanSettingActivity;
import com.beltenix.clean.service.MyNotificationListenerService;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sdk.comm.StatsReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The listener service, the guide and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class NotifyCleanTest {
    /**
     * The companion is static state shared by the service, the screens and these tests.
     */
    private static final MyNotificationListenerService.Companion SERVICE = MyNotificationListenerService.Companion;

    @Before
    public void reset() {
        SERVICE.getKept().clear();
        StatsReporter.INSTANCE.getEvents().clear();
    }

    private static Notification notification(String title, String text) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.star_on).build();
    }

    /**
     * Adds one active notification from com.noisy and one from com.keep, feeds each to
     * onNotificationPosted as the system would, then returns the packages still active.
     */
    private static List<String> post(MyNotificationListenerService service) {
        shadowOf(service).addActiveNotification("com.noisy", 1, notification("Sale", "50% off"));
        shadowOf(service).addActiveNotification("com.keep", 2, notification("Chat", "hi"));
        // getActiveNotifications returns an array, so a cancel made inside the loop does not
        // change what is being iterated.
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            service.onNotificationPosted(sbn);
        }
        List<String> left = new ArrayList<>();
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            left.add(sbn.getPackageName());
        }
        return left;
    }

    @Test
    public void serviceTakesOffAndKeepsWhatIsNotWhitelisted() {
        SERVICE.addToWhitelist("com.keep");
        SERVICE.enableNotifyClean(false);
        // With cleaning off, both notifications stay and nothing is kept, though com.noisy is not
        // whitelisted.
        assertEquals(2, post(Robolectric.buildService(MyNotificationListenerService.class).create().get()).size());
        assertTrue(SERVICE.getKept().isEmpty());

        SERVICE.enableNotifyClean(true);
        List<String> left = post(Robolectric.buildService(MyNotificationListenerService.class).create().get());
        // With cleaning on, only the whitelisted package survives, and the removed one is kept.
        assertEquals(List.of("com.keep"), left);
        assertEquals(1, SERVICE.getKept().size());

        NotifyCleanActivity screen = Robolectric.buildActivity(NotifyCleanActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_notify);
        // A kept notification is listed as its package, a colon, then title and text joined by a
        // dash.
        assertEquals("com.noisy: Sale - 50% off", list.getAdapter().getItem(0));
    }

    @Test
    public void guideTurnsCleanOnAndForwardsOnceAccessIsGiven() {
        TestUtil.setListenerAccess(false);
        ActivityController<NotifyCleanGuideActivity> controller = Robolectric.buildActivity(NotifyCleanGuideActivity.class).setup();
        NotifyCleanGuideActivity guide = controller.get();
        guide.findViewById(R.id.tv_clean).performClick();
        // Without access, the clean button opens the system listener settings and turns cleaning
        // on first.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
        assertTrue(SERVICE.isNotifyCleanEnabled());
        // reportEvent(2) is the stats record this tap must leave. The toast's custom view fills in
        // the app name and shows an unchecked switch.
        assertTrue(StatsReporter.INSTANCE.getEvents().contains("reportEvent(2)"));
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(guide.getString(R.string.notify_guide_toast, guide.getString(R.string.app_name)),
                ((TextView) toast.findViewById(R.id.tv_guide_tips)).getText().toString());
        assertFalse(((SwitchMaterial) toast.findViewById(R.id.switch_guide)).isChecked());

        // Back without access: one toast, then none.
        controller.pause().resume();
        assertEquals("\u672a\u6388\u6743", ShadowToast.getTextOfLatestToast());
        // Storing the count lets the next check prove that the second resume showed nothing new,
        // not merely that the latest text is unchanged.
        int toasts = ShadowToast.shownToastCount();
        controller.pause().resume();
        assertEquals(toasts, ShadowToast.shownToastCount());

        TestUtil.setListenerAccess(true);
        // Once access is given, the next resume forwards to NotifyCleanActivity and finishes the
        // guide.
        controller.pause().resume();
        Intent forward = shadowOf(guide).getNextStartedActivity();
        assertEquals(NotifyCleanActivity.class.getName(), forward.getComponent().getClassName());
        // Building the forwarded screen from that intent checks that it starts with what the guide
        // sent.
        Robolectric.buildActivity(NotifyCleanActivity.class, forward).setup();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void settingsGroupAppsByTheWhitelistAndSwitchesMoveThem() throws Exception {
        TestUtil.installApp("com.example.alpha", "Alpha");
        TestUtil.installApp("com.example.beta", "Beta");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(
                RuntimeEnvironment.getApplication().getPackageName(), new android.graphics.drawable.ColorDrawable(0));
        SERVICE.addToWhitelist("com.example.alpha");
        NotifyCleanSettingActivity activity = Robolectric.buildActivity(NotifyCleanSettingActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv);
        // The list fills asynchronously. More than two rows means apps have arrived beyond the two
        // group headers.
        TestUtil.waitMain(() -> list.getAdapter().getItemCount() > 2);
        // Every later row index is taken from this count, with index 0 holding the intercept
        // group's header.
        int count = list.getAdapter().getItemCount();
        // Intercepted apps first (switch on), then the allow header and Alpha (switch off) last.
        assertEquals("Alpha", ((TextView) TestUtil.row(list, count - 1).findViewById(R.id.tv_text)).getText().toString());
        assertFalse(((SwitchCompat) TestUtil.row(list, count - 1).findViewById(R.id.icon_switch)).isChecked());
        assertEquals(activity.getString(R.string.app_allow_notify),
                ((TextView) TestUtil.row(list, count - 2).findViewById(R.id.tv_text)).getText().toString());

        // Turning Alpha's switch on cleans its notifications: it leaves the whitelist.
        ((SwitchCompat) TestUtil.row(list, count - 1).findViewById(R.id.icon_switch)).setChecked(true);
        assertFalse(SERVICE.getWhitelist().contains("com.example.alpha"));
        int beta = -1;
        // Beta is searched only between the intercept header and the allow header, the rows of
        // intercepted apps. It stays -1 if absent.
        for (int i = 1; i < count - 2; i++) {
            if ("Beta".equals(((TextView) TestUtil.row(list, i).findViewById(R.id.tv_text)).getText().toString())) beta = i;
        }
        assertTrue(((SwitchCompat) TestUtil.row(list, beta).findViewById(R.id.icon_switch)).isChecked());
        ((SwitchCompat) TestUtil.row(list, beta).findViewById(R.id.icon_switch)).setChecked(false);
        // Unchecking Beta's switch does the reverse and whitelists it.
        assertTrue(SERVICE.getWhitelist().contains("com.example.beta"));

        // Collapsing the intercept group leaves its header, the allow header and Alpha.
        TestUtil.row(list, 0).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Alpha", ((TextView) TestUtil.row(list, 2).findViewById(R.id.tv_text)).getText().toString());

        // Checking the master switch turns cleaning on and sets the label beside it to the on
        // string.
        SwitchCompat master = activity.findViewById(R.id.switch_all);
        assertFalse(master.isChecked());
        master.setChecked(true);
        assertTrue(SERVICE.isNotifyCleanEnabled());
        assertEquals(activity.getString(R.string.on), ((TextView) activity.findViewById(R.id.tv_switch)).getText().toString());
    }
}
