/*
 * Runs a daily check-in popup that grants gold either through a plain check-in request or, when
 * videoReward is set, through an ad-linked request. The constructor either shows the prompt or, if
 * the day is already checked in, hides the content and starts the reward video at once; tapping
 * the earn-gold button also starts the video. The onRewardRequested override sends the matching
 * GoldRepository request. On success the server's add_gold replaces gold, rewardClaimed turns
 * true, updateView redraws the claimed state and rewardListener fires. On failure it reports
 * stats, shows a toast and dismisses the dialog.
 */
package com.beltenix.clean.base;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sdk.comm.CommLog;
import com.sdk.comm.StatsReporter;
import com.sdk.network.NetworkCallbacks;
import com.sdk.network.bean.BaseResponseData;
import com.beltenix.clean.AppToast;
import com.beltenix.clean.R;
import com.beltenix.clean.bean.UserAddGoldResponse;
import com.beltenix.clean.repository.GoldRepository;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class CheckInDialog extends ContentDialog {
    /**
     * Starts as the amount passed in and is overwritten with the server's add_gold on success, so
     * the redrawn text and the success stats use the granted amount.
     */
    private long gold;
    private final String dateWeek;
    private final int day;
    /**
     * Read only in the constructor; the earn-gold click later sets it to true.
     */
    private boolean checkedIn;
    /**
     * Chooses the request in onRewardRequested and the icon and title of the claimed view.
     */
    private final boolean videoReward;
    private final Function0<Unit> rewardListener;
    /**
     * Switches updateView between the prompt and the claimed layout; stays false until a request
     * succeeds.
     */
    private boolean rewardClaimed;
    /**
     * Set by the earn-gold click; check-in stats report it as "2", otherwise as "1".
     */
    private boolean adWatched;

    /**
     * Fields are assigned first so the branch, the stats call and updateView below see the passed
     * values; rewardClaimed starts false, so this first updateView always draws the unclaimed
     * prompt.
     */
    public CheckInDialog(long gold, String dateWeek, int day, boolean checkedIn, boolean videoReward, Function0<Unit> rewardListener, Activity activity) {
        super(activity, 201, 250);

        this.gold = gold;
        this.dateWeek = dateWeek;
        this.day = day;
        this.checkedIn = checkedIn;
        this.videoReward = videoReward;
        this.rewardListener = rewardListener;
        // Already checked in: hide the content and go straight to the video; the content becomes
        // visible again only in a request's onSuccess.
        if (this.checkedIn) {
            ConstraintLayout content = this.findViewById(R.id.content);
            content.setVisibility(View.INVISIBLE);
            this.showRewardVideo();
        }

        if (this.videoReward) {
            // The stats label joins week and day with a dash, so dateWeek "w2" and day 3 give
            // "w2-3".
            StatsReporter.INSTANCE.reportCheckInShown(String.valueOf(this.gold), this.dateWeek + "-" + this.day);
        }

        this.updateView();
    }

    /**
     * Builds the description and styles the gold-coins word inside it black at 18dp; start is that
     * word's first index in the formatted text, so a 10-character match at index 4 gives a span
     * from 4 to 14.
     */
    private final void updateView() {
        String goldText = this.getContext().getString(R.string.reward_gold_des, this.gold);
        String goldString = this.getContext().getString(R.string.gold_coins);
        int start = StringsKt.indexOf(goldText, goldString, 0, false);
        int end = goldString.length() + start;
        SpannableStringBuilder builder = new SpannableStringBuilder(goldText);
        builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(18, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tvDes = this.findViewById(R.id.tv_des);
        tvDes.setText(builder);
        // Claimed state: hide loading, show the success icon and title, and stop and hide the
        // earn-gold button so it can't start another video.
        if (this.rewardClaimed) {
            // 隐藏加载中布局
            View layoutLoading = this.findViewById(R.id.layout_loading);
            layoutLoading.setVisibility(View.GONE);

            int titleRes = R.string.check_in_success;
            if (this.videoReward) {
                ((ImageView) this.findViewById(R.id.iv_gold)).setImageResource(R.mipmap.icon_gold_coin_video);
                titleRes = R.string.check_in_video_success;
            } else {
                ((ImageView) this.findViewById(R.id.iv_gold)).setImageResource(R.mipmap.icon_gold_coin);
            }

            showText(null, titleRes);

            TextView tvToEarnGold = this.findViewById(R.id.tv_to_earn_gold);
            tvToEarnGold.setAnimation(null);
            tvToEarnGold.setVisibility(View.GONE);
        } else {
            ((ImageView) this.findViewById(R.id.iv_gold)).setImageResource(R.mipmap.icon_gold_coin_video);
            showText(null, R.string.check_in_title);
            TextView tvToEarnGold = this.findViewById(R.id.tv_to_earn_gold);
            this.startPulse(tvToEarnGold);
            tvToEarnGold.setVisibility(View.VISIBLE);
            this.showSuccessState();
        }

    }

    public final Function0<Unit> getRewardListener() {
        return this.rewardListener;
    }

    public final void setRewardClaimed(boolean rewardClaimed) {
        this.rewardClaimed = rewardClaimed;
    }

    public final void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    @Override
    public void createContent(FrameLayout flContent) {
        LayoutInflater inflater = this.getLayoutInflater();
        inflater.inflate(R.layout.layout_reward_content, flContent);
        TextView tvToEarnGold = this.findViewById(R.id.tv_to_earn_gold);
        tvToEarnGold.setOnClickListener((view) -> {
            CheckInDialog.this.adWatched = true;
            StatsReporter.INSTANCE.reportCheckInClick(String.valueOf(CheckInDialog.this.gold), String.valueOf(2));
            setCheckedIn(true);
            showRewardVideo();
        });
    }

    @Override
    public void onLoadFailed() {
        AppToast.showMessage(this.getContext().getString(R.string.ad_load_fail));
        this.dismiss();
    }

    @Override
    public void onRewardRequested() {
        // Both requests pass this dialog, dateWeek and day, and both callbacks share the same
        // shape: failure reports, toasts and dismisses, while success stores add_gold, redraws,
        // reports and then calls rewardListener.
        if (this.videoReward) {
            CommLog.log(getClass().getSimpleName(), "" + this.day + "");

            GoldRepository.Companion.get().requestCheckInAd(this, this.dateWeek, this.day,
                    new NetworkCallbacks.ResponseListener<UserAddGoldResponse>() {
                        @Override
                        public void onError(Throwable throwable) {
                            StatsReporter.INSTANCE.reportVideoRewardFailed(String.valueOf(CheckInDialog.this.gold), CheckInDialog.this.dateWeek + "-" + CheckInDialog.this.day);
                            AppToast.showMessage("");
                            CheckInDialog.this.dismiss();
                        }

                        @Override
                        public void onSuccess(BaseResponseData<UserAddGoldResponse> responseData) {
                            ConstraintLayout content = CheckInDialog.this.findViewById(R.id.content);
                            content.setVisibility(View.VISIBLE);
                            // Store the server amount before updateView so the description shows
                            // what was granted, not the amount passed in.
                            long add_gold = responseData.result.add_gold;
                            CheckInDialog.this.gold = add_gold;
                            CheckInDialog.this.setRewardClaimed(true);
                            CheckInDialog.this.updateView();

                            // 统计奖励成功
                            StatsReporter.INSTANCE.reportVideoRewardSuccess(String.valueOf(CheckInDialog.this.gold), CheckInDialog.this.dateWeek + "-" + CheckInDialog.this.day);

                            // The listener runs last, after the view and the stats are updated.
                            CheckInDialog.this.getRewardListener().invoke();
                        }
                    });
        } else {
            CommLog.log(getClass().getSimpleName(), "" + this.day + "");

            GoldRepository.Companion.get().requestCheckIn(this, this.dateWeek, this.day,
                    new NetworkCallbacks.ResponseListener<UserAddGoldResponse>() {
                        @Override
                        public void onError(Throwable throwable) {
                            // adWatched tells stats whether this check-in followed the earn-gold
                            // click.
                            StatsReporter.INSTANCE.reportCheckInFailed(String.valueOf(CheckInDialog.this.gold), CheckInDialog.this.adWatched ? "2" : "1");

                            AppToast.showMessage(R.string.sign_in_fail);
                            CheckInDialog.this.dismiss();
                        }

                        @Override
                        public void onSuccess(BaseResponseData<UserAddGoldResponse> responseData) {
                            ConstraintLayout content = CheckInDialog.this.findViewById(R.id.content);
                            content.setVisibility(View.VISIBLE);
                            long add_gold = responseData.result.add_gold;
                            CheckInDialog.this.gold = add_gold;
                            CheckInDialog.this.setRewardClaimed(true);
                            CheckInDialog.this.updateView();
                            // Unlike the video path, this path calls showSuccessState again after
                            // the redraw.
                            CheckInDialog.this.showSuccessState();

                            // 统计奖励成功
                            StatsReporter.INSTANCE.reportCheckInSuccess(String.valueOf(CheckInDialog.this.gold),
                                    CheckInDialog.this.adWatched ? "2" : "1");

                            CheckInDialog.this.getRewardListener().invoke();
                        }
                    });
        }
    }
}
