/*
 * Shows a gold box that pays out gold after the user watches a rewarded ad, then displays the
 * amount won. Launcher builds the starting Intent with the "other" text, the button label and the
 * game type, and onCreate reads these back into fields. Tapping the box or the open label loads an
 * ad through AdLoader while a loading layer blocks back presses. On load, the ad is shown with a
 * callback whose onReward asks GoldRepository to add gold. A successful reply switches the screen
 * to its opened state with the amount highlighted; a failed load or a failed gold request shows a
 * toast, and a failed gold request also closes the screen.
 */
package com.beltenix.clean.idiom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sdk.AdLoader;
import com.sdk.AdManager;
import com.sdk.AdRequest;
import com.sdk.RewardAd;
import com.sdk.comm.StatsReporter;
import com.sdk.comm.util.CommUtil;
import com.sdk.network.NetworkCallbacks;
import com.sdk.network.bean.BaseResponseData;
import com.beltenix.clean.AppToast;
import com.beltenix.clean.R;
import com.beltenix.clean.RewardRequest;
import com.beltenix.clean.bean.UserAddGoldResponse;
import com.beltenix.clean.repository.GoldRepository;

import java.util.HashMap;

public final class GoldBoxRewardActivity extends AppCompatActivity {

    /**
     * Reached through the static Companion instance; its private constructor keeps that the only
     * instance.
     */
    public static final class Launcher {

        private Launcher() {
        }

        /**
         * The extra keys here must match those read in onCreate; game_type falls back to 0 there
         * when it is absent.
         */
        public final Intent createIntent(Context context, String other, String btnText, int gameType) {
            Intent intent = new Intent(context, GoldBoxRewardActivity.class);
            intent.putExtra("other", other);
            intent.putExtra("btn_text", btnText);
            intent.putExtra("game_type", gameType);
            return intent;
        }
    }

    public static final Launcher Companion = new Launcher();

    /**
     * These defaults are replaced in onCreate by getStringExtra, which yields null when the extra
     * is missing.
     */
    private String otherText = "";
    private String buttonText = "";
    private int gameType;

    /**
     * Starts at 0 and is sent as it stands with each gold request; onSuccess overwrites it with
     * the amount the server returned.
     */
    private long rewardGold;

    private HashMap<Integer, View> viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommUtil.INSTANCE.release(this);
        CommUtil.INSTANCE.setup(this);
        setContentView(R.layout.activity_gold_box_reward);

        otherText = getIntent().getStringExtra("other");
        buttonText = getIntent().getStringExtra("btn_text");
        // The game type is sent as a string with every stats event and as an int with the gold
        // request.
        gameType = getIntent().getIntExtra("game_type", 0);

        StatsReporter.INSTANCE.reportBoxOpen(String.valueOf(gameType));

        ((ImageView) findCachedViewById(R.id.iv_del)).postDelayed(() -> {
            // The close button appears only after 3000 ms, and this check stops the delayed task
            // from touching a screen that has already been closed.
            if (!isDestroyed() && !isFinishing()) {
                ((ImageView) findCachedViewById(R.id.iv_del)).setVisibility(View.VISIBLE);
            }
        }, 3000);
        ((ImageView) findCachedViewById(R.id.iv_del)).setOnClickListener(v -> finish());

        ((ImageView) findCachedViewById(R.id.iv_gold_box)).setOnClickListener(v -> loadAndShowAd());
        // The open label is a second trigger for the same ad flow as the box image.
        CommUtil.INSTANCE.showView((TextView) findCachedViewById(R.id.tv_open));
        ((TextView) findCachedViewById(R.id.tv_open)).setOnClickListener(v -> loadAndShowAd());

        ((TextView) findCachedViewById(R.id.tv_success_continue_obvious)).setOnClickListener(v -> finish());
        ((TextView) findCachedViewById(R.id.tv_success_continue_obvious)).setText(buttonText);
    }

    @Override
    public void onBackPressed() {
        // While the loading layer is visible, an ad load or a gold request is in flight, so back
        // is swallowed and the screen cannot be left mid-flow.
        if (findCachedViewById(R.id.layout_loading).getVisibility() == View.VISIBLE) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // CommUtil.release runs after super.finish on every close path, including the close
        // button, the continue button and a failed gold request.
        super.finish();
        CommUtil.INSTANCE.release(this);
    }

    private void loadAndShowAd() {
        StatsReporter.INSTANCE.reportAdRequest(String.valueOf(gameType));
        // The loading layer stays up until onFailed runs or the gold request succeeds.
        findCachedViewById(R.id.layout_loading).setVisibility(View.VISIBLE);

        AdRequest request = new RewardRequest(this, 261);
        request.setListener(new AdLoader.Listener() {
            @Override
            public void onLoaded(int adId) {
                // The id from onLoaded is turned into the ad object here; a null ad is handled
                // like a failed load, which hides the loading layer and shows the error toast.
                RewardAd rewardAd = AdLoader.INSTANCE.getAd(adId);
                if (rewardAd != null) {
                    rewardAd.setCallback(new RewardAd.Callback() {
                        @Override
                        public void onReward() {
                            super.onReward();
                            // Gold is requested only when the ad reports a reward, not when it is
                            // merely closed.
                            requestReward();
                        }

                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }
                    });
                    showRewardAd(rewardAd);
                } else {
                    onFailed(adId);
                }
            }

            @Override
            public void onFailed(int adId) {
                findCachedViewById(R.id.layout_loading).setVisibility(View.GONE);
                showErrorToast();
            }
        });
        AdLoader.INSTANCE.load(request);
    }

    private void showRewardAd(RewardAd action) {
        AdManager.INSTANCE.showAd(action.getAdData(), this, null);
    }

    public final void showErrorToast() {
        AppToast.showMessage(getString(R.string.ad_load_fail));
    }

    private void requestReward() {
        // Requests the gold with the game type, the "other" text from the Intent, a count of 1 and
        // the current rewardGold.
        GoldRepository.Companion.get().requestAddGold(this, gameType,
                otherText, 1,
                rewardGold,
                new NetworkCallbacks.ResponseListener<UserAddGoldResponse>() {
                    @Override
                    public void onError(Throwable t) {
                        // Any failure is reported, toasted and ends the screen, so no retry is
                        // offered.
                        StatsReporter.INSTANCE.reportRewardError(String.valueOf(gameType));
                        AppToast.showMessage(getString(R.string.gold_request_fail));
                        finish();
                    }

                    @Override
                    public void onSuccess(BaseResponseData<UserAddGoldResponse> responseData) {
                        long rewardNum = responseData.result.add_gold;
                        rewardGold = rewardNum;
                        String tips = getString(R.string.reward_gold_tips, rewardNum);
                        StatsReporter.INSTANCE.reportRewardSuccess(String.valueOf(gameType));

                        SpannableStringBuilder spannableString =
                                new SpannableStringBuilder(tips);
                        // Colours the first occurrence of the amount red: for 50, if tips read
                        // "You got 50 gold", index is 8 and the span covers 8 to 10.
                        int index = tips.indexOf(String.valueOf(rewardNum));
                        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(
                                "#F44336"));
                        spannableString.setSpan(span, index, index + String.valueOf(rewardNum)
                                        .length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ((TextView) findCachedViewById(R.id.tv_success_tips)).setText(spannableString);
                        ((ImageView) findCachedViewById(R.id.iv_gold_box)).setEnabled(false);
                        ((TextView) findCachedViewById(R.id.tv_success_continue_obvious)).setVisibility(View.VISIBLE);
                        ((TextView) findCachedViewById(R.id.tv_open)).setAnimation(null);
                        ((TextView) findCachedViewById(R.id.tv_open)).setVisibility(View.GONE);
                        // Opened state: the box is disabled so it cannot start another ad, the
                        // open label is hidden, the continue button is shown and the loading layer
                        // is removed.
                        findCachedViewById(R.id.layout_loading).setVisibility(View.GONE);
                        ((ImageView) findCachedViewById(R.id.iv_del)).setImageResource(R.mipmap.icon_close);
                        ((ImageView) findCachedViewById(R.id.iv_gold_box)).setImageResource(R.mipmap.icon_gold_box_open);
                    }
                });
    }

    // Caches view lookups by id.
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // Whatever findViewById returns is stored, so an id absent from the layout is not
        // remembered as absent and is searched again each time.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
