package com.beltenix.clean.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.beltenix.clean.AppToast;
import com.beltenix.clean.R;
import com.beltenix.clean.RewardRequest;
import com.sdk.AdLoader;
import com.sdk.AdManager;
import com.sdk.AdRequest;
import com.sdk.RewardAd;

/**
 * A reward dialog: a title, the subclass's content, the user's gold tips, a loading layer and a
 * close control that is always shown. Its video step plays the rewarded ad of videoAdId and calls
 * onRewardRequested on the reward. It is a LifecycleOwner that is destroyed on dismiss, so
 * observers and answers end with it.
 */
public abstract class ContentDialog extends BaseDialog implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private final Activity activity;
    private final int videoAdId;

    public ContentDialog(Activity activity, int dialogId, int videoAdId) {
        super(activity);
        this.activity = activity;
        this.videoAdId = videoAdId;
        setContentView(R.layout.dialog_content);
        createContent((FrameLayout) findViewById(R.id.fl_content));
        findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());
        setCancelable(isCancelable());
        if (isFullScreen()) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }

    /** Inflates the dialog's own views into flContent. */
    public abstract void createContent(FrameLayout flContent);

    public boolean isCancelable() {
        return false;
    }

    public boolean isFullScreen() {
        return false;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void show() {
        super.show();
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
    }

    public void onContinueClick() {
        dismiss();
    }

    /** Sets the title to text, or to the string res when text is null. */
    public void showText(CharSequence text, int res) {
        TextView title = findViewById(R.id.tv_title);
        title.setText(text != null ? text : getContext().getString(res));
    }

    /** Plays the rewarded video; the loading layer stays up until the grant that follows answers. */
    public void showRewardVideo() {
        findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
        AdRequest request = new RewardRequest(activity, videoAdId);
        request.setListener(new AdLoader.Listener() {
            @Override
            public void onLoaded(int adId) {
                RewardAd ad = AdLoader.INSTANCE.getAd(adId);
                if (ad == null) {
                    onFailed(adId);
                    return;
                }
                ad.setCallback(new RewardAd.Callback() {
                    @Override
                    public void onReward() {
                        onRewardRequested();
                    }
                });
                AdManager.INSTANCE.showAd(ad.getAdData(), activity, null);
            }

            @Override
            public void onFailed(int adId) {
                findViewById(R.id.layout_loading).setVisibility(View.GONE);
                onLoadFailed();
            }
        });
        AdLoader.INSTANCE.load(request);
    }

    /** Called when the video has rewarded the user; subclasses ask for their grant here. */
    public void onRewardRequested() {
    }

    public void onLoadFailed() {
        AppToast.showMessage(R.string.ad_load_fail);
    }

    /** Brings the content in with a short pop. */
    public void showSuccessState() {
        ScaleAnimation pop = new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pop.setDuration(200);
        findViewById(R.id.content).startAnimation(pop);
    }

    /** Keeps the view pulsing to draw the eye. */
    public void startPulse(TextView view) {
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(600);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        view.startAnimation(pulse);
    }
}
