/*
 * Robolectric tests for the in-app web page and the Wi-Fi password dialog, driven through their
 * views and framework shadows rather than a real browser or radio. The web test opens WebActivity
 * with a url extra, fires the shadow WebView's client callbacks by hand in page order, and checks
 * the progress bar, the title and the back handling. The dialog tests build a WifiPasswordDialog
 * over a bare Activity through wifiDialog, which counts successful connects in the connected
 * field. They read each outcome from the dialog's views, the latest toast and the networks stored
 * by the shadow WifiManager.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltenix.clean.wifi.WifiPasswordDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kotlin.Unit;

/** The web page and the Wi-Fi password dialog. */
@RunWith(RobolectricTestRunner.class)
public class WebAndWifiTest {

    @Test
    public void webPageLoadsTheUrlShowsProgressAndTitleAndGoesBack() {
        // The address arrives only through the url extra; setup() takes the activity through
        // create, start and resume, so the page is already requested when get() returns.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "https://example.com/a")).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());

        ProgressBar progress = activity.findViewById(R.id.progressBar);
        // The test fires the callbacks itself in the order of a real load (start, progress, title,
        // finish), so each step's effect on the bar and title is checked on its own.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/a", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Example");
        assertEquals("Example", ((TextView) activity.findViewById(R.id.tv_text)).getText().toString());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/a");
        assertEquals(View.GONE, progress.getVisibility());

        shadowOf(web).setCanGoBack(true);
        // With history available, a lone down event is enough for the activity to call goBack once
        // and stay open.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        // Without history the full down-up pair is sent, since the platform's default back
        // handling acts on the key's release, not its press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        WebActivity other = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "about:blank")).setup().get();
        other.findViewById(R.id.back).performClick();
        assertTrue(other.isFinishing());
    }

    /**
     * A one-slot array lets the Java lambda count; JUnit makes a new test instance for each test
     * method, so every test starts at zero.
     */
    private final int[] connected = {0};

    private WifiPasswordDialog wifiDialog(Activity activity) {
        WifiPasswordDialog dialog = new WifiPasswordDialog(activity, "HomeNet", () -> {
            connected[0]++;
            // The dialog takes a Kotlin function returning Unit, so a Java lambda must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void wifiDialogAsksForAPasswordConnectsAndShowsFailures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiPasswordDialog dialog = wifiDialog(activity);
        assertEquals("HomeNet", ((TextView) dialog.findViewById(R.id.tv_wifi_name)).getText().toString());
        EditText password = dialog.findViewById(R.id.et_password);

        // With an empty password the click only raises a toast: the dialog stays open and the
        // callback does not run.
        dialog.findViewById(R.id.bt_connect).performClick();
        assertEquals(activity.getString(R.string.please_input_wifi_password), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The eye shows and hides the password; typing hides a connect error.
        ImageView eye = dialog.findViewById(R.id.iv_visible);
        eye.performClick();
        assertTrue(eye.isSelected());
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The error is forced visible by hand so that the next line shows any text change hiding
        // it.
        dialog.findViewById(R.id.tv_connect_error).setVisibility(View.VISIBLE);
        password.setText("secret12");
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_connect_error).getVisibility());

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        dialog.findViewById(R.id.bt_connect).performClick();
        assertEquals(1, connected[0]);
        assertFalse(dialog.isShowing());
        // SSID and key are stored wrapped in double quotes, the form WifiConfiguration uses for
        // plain-text values.
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"HomeNet\"", added.SSID);
        assertEquals("\"secret12\"", added.preSharedKey);
    }

    @Test
    public void failedConnectShowsTheErrorAndStays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiPasswordDialog dialog = wifiDialog(activity);
        // Makes the shadow's addNetwork report failure, so the click must show the error instead
        // of closing.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setAddNetworkFailure();
        ((EditText) dialog.findViewById(R.id.et_password)).setText("wrong");
        dialog.findViewById(R.id.bt_connect).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_connect_error).getVisibility());
        assertTrue(dialog.isShowing());
        assertEquals(0, connected[0]);

        // Cancel closes the dialog without running the connect callback.
        dialog.findViewById(R.id.bt_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, connected[0]);
    }
}
