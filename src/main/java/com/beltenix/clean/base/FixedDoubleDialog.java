/*
 * Shows a full-screen reward popup that can grant gold twice. A first grant (type 3) is requested
 * as soon as the dialog is built. An optional second grant (type 4) follows a reward video. The
 * multiplier passed in decides whether the double button is offered, at 0.6 or more, or replaced
 * by a plain continue button. Both requests send the multiplier and addedGold, so the second
 * carries the first grant's amount; every success redraws the tip and swaps loading for content,
 * while any failure shows a toast and dismisses. A LiveData observer keeps the balance line
 * current.
 */
package com.beltenix.clean.base;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;

import com.sdk.comm.StatsReporter;
import com.sdk.network.ApiResult;
import com.sdk.network.NetworkCallbacks;
import com.sdk.network.bean.BaseResponseData;
import com.beltenix.clean.AppToast;
import com.beltenix.clean.R;
import com.beltenix.clean.bean.UserAddGoldResponse;
import com.beltenix.clean.bean.UserInfoBean;
import com.beltenix.clean.repository.GoldRepository;

import kotlin.text.StringsKt;

public final class FixedDoubleDialog extends ContentDialog {
    /**
     * Fixed for the dialog's lifetime; gates the double button and goes with both requests and all
     * stats.
     */
    private final float multiplier;
    /**
     * Zero on the first request; each success stores add_gold here, so the type 4 request sends
     * the type 3 grant.
     */
    private long addedGold;
    /**
     * Redraws the balance tip from the user LiveData.
     */
    private final Observer<ApiResult> goldObserver;




    public FixedDoubleDialog(float multiplier, Activity activity) {

        super(activity, 208, 260);

        this.multiplier = multiplier;

        goldObserver = new Observer<ApiResult>() {
            @Override
            public void onChanged(ApiResult result) {
                // Only successful results carrying a UserInfoBean update the tip; anything else
                // leaves it unchanged.
                if (!(result instanceof ApiResult.Success)) {
                    return;
                }
                Object data = result.getData();
                if (!(data instanceof UserInfoBean)) {
                    return;
                }
                long userGold = ((UserInfoBean) data).user_gold;
                CharSequence money;
                // A positive balance is divided by 10000 before formatting, so 25000 becomes 2.5;
                // zero or a negative balance shows "0".
                if (userGold > 0L) {
                    money = String.format("", Float.valueOf(userGold * 1.0F / 10000));
                } else {
                    money = "0";
                }
                TextView tvGoldTips = findViewById(R.id.tv_gold_tips);
                tvGoldTips.setText(activity.getString(R.string.user_gold_tips, String.valueOf(userGold), money));
            }
        };

        StatsReporter.INSTANCE.reportFixedShown(String.valueOf(this.multiplier));


        // The threshold is inclusive: 0.6 or 0.75 pulse the double button, while 0.3 hides it and
        // shows the prominent continue button in place of the normal one.
        if (this.multiplier >= 0.6F) {
            TextView tvDouble = findViewById(R.id.tv_double);
            startPulse(tvDouble);
        } else {
            TextView tvDouble = findViewById(R.id.tv_double);
            tvDouble.setEnabled(false);
            tvDouble.setAnimation(null);
            tvDouble.setVisibility(View.GONE);
            TextView tvFinish = findViewById(R.id.tv_success_continue_obvious);
            tvFinish.setVisibility(View.VISIBLE);
            TextView tvNext = findViewById(R.id.tv_success_continue);
            tvNext.setVisibility(View.GONE);
        }

        // Loading stays visible and content stays hidden until the first grant's onSuccess swaps
        // them.
        View layoutLoading = findViewById(R.id.layout_loading);
        layoutLoading.setVisibility(View.VISIBLE);

        ConstraintLayout content = findViewById(R.id.content);
        content.setVisibility(View.GONE);

        // The first grant is requested before the click listeners and the observer are attached.
        requestReward(3);


        // Both continue buttons lead to the same onContinueClick, whichever one is visible.
        TextView tvNext = findViewById(R.id.tv_success_continue);
        tvNext.setOnClickListener((view) -> {
            onContinueClick();
        });
        tvNext = findViewById(R.id.tv_success_continue_obvious);
        tvNext.setOnClickListener((view) -> {
            onContinueClick();
        });

        TextView tvDouble = findViewById(R.id.tv_double);
        // The double button only reports and starts the video; the doubled grant is requested
        // later in onRewardRequested.
        tvDouble.setOnClickListener((view) -> {
            StatsReporter.INSTANCE.reportFixedDoubleClick(String.valueOf(multiplier));
            showRewardVideo();
        });

        // The dialog is the LifecycleOwner here, so LiveData drops the observer once that
        // lifecycle is destroyed.
        GoldRepository.Companion.get().getUserLiveData()
                .observe(this, goldObserver);
    }

    // type 3 is the first reward, type 4 the doubled one after the video
    private void requestReward(int type) {
        // The type chooses which stats fire and how the buttons change after the response.
        GoldRepository.Companion.get().requestAddGold(this,
                type, "", this.multiplier, this.addedGold, new NetworkCallbacks.ResponseListener<UserAddGoldResponse>() {

            @Override
            public void onError(Throwable throwable) {
                // Stats depend on the type, but every failure shows the same toast and closes the
                // dialog.
                switch (type) {
                    case 3:
                        StatsReporter.INSTANCE.reportFixedFirstFailed(String.valueOf(multiplier));
                        break;
                    case 4:
                        StatsReporter.INSTANCE.reportFixedSecondFailed(String.valueOf(multiplier));
                        break;
                }
                AppToast.showMessage(getActivity().getString(R.string.gold_request_fail));
                dismiss();
            }

            @Override
            public void onSuccess(BaseResponseData<UserAddGoldResponse> responseData) {
                long add_gold = responseData.result.add_gold;
                // Saved so a later type 4 request can send this amount back.
                addedGold = add_gold;

                String message = getActivity().getString(R.string.reward_gold_tips, add_gold);

                switch (type) {
                    case 3:
                        StatsReporter.INSTANCE.reportFixedFirstSuccess(String.valueOf(add_gold));
                        showSuccessState();
                        break;
                    case 4:
                        StatsReporter.INSTANCE.reportFixedSecondSuccess(String.valueOf(multiplier));
                        // After the doubled grant the double button is stopped, disabled and
                        // hidden, leaving only the prominent continue button.
                        TextView tvDouble = findViewById(R.id.tv_double);
                        tvDouble.setAnimation(null);
                        tvDouble.setEnabled(false);
                        tvDouble.setVisibility(View.GONE);
                        TextView tvContinueObvious = findViewById(R.id.tv_success_continue_obvious);
                        tvContinueObvious.setVisibility(View.VISIBLE);
                        TextView tvContinue = findViewById(R.id.tv_success_continue);
                        tvContinue.setVisibility(View.GONE);
                        break;
                }

                SpannableStringBuilder builder = new SpannableStringBuilder(message);


                // The span covers the first occurrence of the amount's digits in the message, so
                // add_gold 500 colours three characters starting where "500" first appears.
                int start = StringsKt.indexOf(message, String.valueOf(add_gold), 0, false);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("")), start, String.valueOf(add_gold).length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView tvSuccessTips = findViewById(R.id.tv_success_tips);
                tvSuccessTips.setText(builder);

                // Reached after either type succeeds, so the content is shown after the first
                // grant and shown again after the second.
                View layoutLoading = findViewById(R.id.layout_loading);
                layoutLoading.setVisibility(View.GONE);

                ConstraintLayout constraintLayout = findViewById(R.id.content);
                constraintLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void createContent(FrameLayout flContent) {
        LayoutInflater inflater = this.getLayoutInflater();
        inflater.inflate(R.layout.layout_fixed_double_content, flContent);
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onRewardRequested() {
        super.onRewardRequested();
        requestReward(4);
    }
}
