/*
 * Guides the user to grant notification-listener access so notifications can be cleaned, then
 * hands off to NotifyCleanActivity. The clean button checks whether this package is among the
 * enabled listener packages. If it is, the button opens NotifyCleanActivity directly; if not, it
 * asks PermissionUtil to open the access settings and shows a custom toast hint. When the user
 * returns, onResume repeats the check and either launches NotifyCleanActivity or reports the
 * refusal once, using the permissionRequested flag set by the button. An application-wide
 * lifecycle callback finishes this guide as soon as NotifyCleanActivity is created, so the guide
 * does not stay behind it.
 */
package com.beltenix.clean.function;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sdk.comm.CommLog;
import com.sdk.comm.StatsReporter;
import com.sdk.comm.util.CommUtil;
import com.sdk.external.callback.LifecycleCallbacks;
import com.beltenix.clean.AppToast;
import com.beltenix.clean.BaseActivity;
import com.beltenix.clean.R;
import com.beltenix.clean.service.MyNotificationListenerService;
import com.beltenix.clean.utils.PermissionUtil;

import java.util.HashMap;

public final class NotifyCleanGuideActivity extends BaseActivity {

    /**
     * Set when the settings screen was opened from the button, so onResume shows the not-granted
     * message only after a real attempt; it is cleared there, so the message shows once per
     * attempt.
     */
    private boolean permissionRequested;

    /**
     * Lazily created map from view id to the view found for it; see findCachedViewById.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Registered on the Application in onCreate, so it is told about every activity created in the
     * process, not just this one.
     */
    private LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            super.onActivityCreated(activity, savedInstanceState);
            // A guide that is already finishing has nothing left to close, so the second finish is
            // skipped.
            if (isFinishing()) {
                return;
            }

            if (activity instanceof NotifyCleanActivity) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommUtil.INSTANCE.setup(this);
        setContentView(R.layout.activity_notify_clean_guide);
        CommUtil.INSTANCE.setupToolBar((ConstraintLayout) findCachedViewById(R.id.tool_bar));
        StatsReporter.INSTANCE.reportEvent("1");
        // Paired with the unregister in onDestroy; if it were left registered, the Application
        // would keep this destroyed activity reachable through the callback.
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        ((TextView) findCachedViewById(R.id.tv_des)).setText(getString(R.string.notify_guide_des, getString(R.string.app_name)));
        findViewById(R.id.iv_guide_back).setOnClickListener(view -> finish());
        ((LottieAnimationView) findCachedViewById(R.id.lottie_anim_view)).addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The clean button is revealed only once the guide animation has finished playing.
                CommUtil.INSTANCE.showView((TextView) findCachedViewById(R.id.tv_clean));
            }
        });
        ((TextView) findCachedViewById(R.id.tv_clean)).setOnClickListener(v -> {
            // The button branches on whether this package already holds notification-listener
            // access; with access it goes straight to NotifyCleanActivity.
            if (!NotificationManagerCompat.getEnabledListenerPackages(this)
                    .contains(getPackageName())) {
                // The true branch runs when PermissionUtil reports that the access screen was
                // opened; the false branch only reports a stats event.
                if (PermissionUtil.requestNotificationAccess(this)) {

                    StatsReporter.INSTANCE.reportEvent("2");
                    MyNotificationListenerService.Companion.enableNotifyClean(true);
                    permissionRequested = true;
                    // The inflated hint holds a switch that turns itself on 1000 ms later, and it
                    // is shown as a long toast 15 dp in from the bottom-right corner while the
                    // user is in settings.
                    View view = getLayoutInflater().inflate(R.layout.toast_notify_guide, null);
                    SwitchMaterial switchMaterial = view.findViewById(R.id.switch_guide);
                    TextView textView = view.findViewById(R.id.tv_guide_tips);
                    textView.setText(getString(R.string.notify_guide_toast, getString(R.string.app_name)));
                    switchMaterial.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchMaterial.setChecked(true);
                        }
                    }, 1000);
                    Toast toast = new Toast(NotifyCleanGuideActivity.this);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(view);
                    toast.setGravity(Gravity.BOTTOM | Gravity.END, CommUtil.INSTANCE.dpToPx(this,
                            15), CommUtil.INSTANCE.dpToPx(this, 15));
                    toast.show();
                } else {
                    StatsReporter.INSTANCE.reportEvent("3");
                }
            } else {
                startActivity(new Intent(this, NotifyCleanActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Reports a stats event on exit only when access ended up granted.
        if (NotificationManagerCompat.getEnabledListenerPackages(this)
                .contains(getPackageName())) {
            StatsReporter.INSTANCE.reportEvent("5");
        }
        CommLog.log(getLogTag(), "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return from settings; with access already granted it
        // launches NotifyCleanActivity, whose creation then finishes this guide through
        // lifecycleCallbacks.
        if (NotificationManagerCompat.getEnabledListenerPackages(this)
                .contains(getPackageName())) {
            startActivity(new Intent(NotifyCleanGuideActivity.this, NotifyCleanActivity.class));
        } else {
            if (permissionRequested) {
                permissionRequested = false;
                // Shows a fixed not-granted message; permissionRequested is cleared first so that
                // later resumes stay silent.
                AppToast.showMessage("\u672a\u6388\u6743");
            }
        }
    }

    // Caches view lookups by id.
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null result from findViewById is stored too, but get returns null again, so an id
        // missing from the layout is looked up anew on every call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
