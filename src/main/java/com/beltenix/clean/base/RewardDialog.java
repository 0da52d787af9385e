/*
 * Grants gold in two steps around a reward video. Construction shows loading and requests a type 7
 * grant; on success it stores the amount, calls rewardListener, and reveals the content with the
 * video icon and a pulsing earn button. That button runs showRewardVideo, and onRewardRequested
 * then requests type 8 with the stored amount; its success marks the dialog rewarded so
 * updateDescription switches to the reward_title_doubled look. A failed request toasts and
 * dismisses, and onLoadFailed shows the sign-in failure toast and dismisses.
 */
package com.beltenix.clean.base;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sdk.network.NetworkCallbacks;
import com.sdk.network.bean.BaseResponseData;
import com.beltenix.clean.AppToast;
import com.beltenix.clean.R;
import com.beltenix.clean.bean.UserAddGoldResponse;
import com.beltenix.clean.repository.GoldRepository;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class RewardDialog extends ContentDialog {
   /**
    * Zero until the first grant succeeds; sent back as the previous amount with the type 8
    * request.
    */
   private long goldAmount;
   private final Function0<Unit> rewardListener;
   /**
    * False until a type 8 grant succeeds; selects updateDescription's branch.
    */
   private boolean rewarded;

   public RewardDialog(Function0<Unit> rewardListener, Activity activity) {
      super(activity, 210, 260);
      this.rewardListener = rewardListener;
      View loading = this.findViewById(R.id.layout_loading);
      loading.setVisibility(View.VISIBLE);
      ConstraintLayout content = (ConstraintLayout)this.findViewById(R.id.content);
      // INVISIBLE keeps the content's layout space while loading.
      content.setVisibility(View.INVISIBLE);
      this.requestReward(7);
   }

   private final void requestReward(final int type) {
      // This grant uses no ad id and a fixed multiplier of 1.0.
      GoldRepository.Companion.get().requestAddGold(this, type, "", 1.0F, this.goldAmount, new NetworkCallbacks.ResponseListener<UserAddGoldResponse>() {
         @Override
         public void onError(Throwable t) {
            AppToast.showMessage(RewardDialog.this.getActivity().getString(R.string.gold_request_fail));
            RewardDialog.this.dismiss();
         }

         @Override
         public void onSuccess(BaseResponseData<UserAddGoldResponse> responseData) {
            // Must be set before updateDescription, which formats goldAmount into the text.
            RewardDialog.this.setGoldAmount(responseData.result.add_gold);
            // rewardListener fires only on a type 7 success, so the type 8 grant does not call it
            // again.
            if (type == 8) {
               RewardDialog.this.setRewarded(true);
            } else {
               RewardDialog.this.getRewardListener().invoke();
            }

            RewardDialog.this.updateDescription();
            View loading = RewardDialog.this.findViewById(R.id.layout_loading);
            loading.setVisibility(View.GONE);
            ConstraintLayout content = (ConstraintLayout)RewardDialog.this.findViewById(R.id.content);
            content.setVisibility(View.VISIBLE);
            RewardDialog.this.showSuccessState();
         }
      });
   }

   private final void updateDescription() {
      String string = this.getContext().getString(R.string.reward_gold_des, Long.valueOf(this.goldAmount));
      String goldString = this.getContext().getString(R.string.gold_coins);
      // Locates the gold_coins word in the description to style it; if it starts at 5 and is 10
      // characters long, the span covers 5 to 15.
      int start = StringsKt.indexOf(string, goldString, 0, false);
      int end = goldString.length();
      end += start;
      SpannableStringBuilder builder = new SpannableStringBuilder(string);
      // Text inserted at either edge is not styled.
      builder.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // true makes 18 a dip size rather than pixels.
      builder.setSpan(new AbsoluteSizeSpan(18, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView description = (TextView)this.findViewById(R.id.tv_des);
      description.setText(builder);
      // After the type 8 grant: gold icon, reward_title_doubled title, and the earn button stops
      // animating and is hidden.
      if (this.rewarded) {
         View loading = this.findViewById(R.id.layout_loading);
         loading.setVisibility(View.GONE);
         ((ImageView)this.findViewById(R.id.iv_gold)).setImageResource(R.mipmap.icon_gold_coin);
         this.showText(null, R.string.reward_title_doubled);
         TextView earnGold = (TextView)this.findViewById(R.id.tv_to_earn_gold);
         earnGold.setAnimation(null);
         earnGold = (TextView)this.findViewById(R.id.tv_to_earn_gold);
         earnGold.setVisibility(View.GONE);
      } else {
         ((ImageView)this.findViewById(R.id.iv_gold)).setImageResource(R.mipmap.icon_gold_coin_video);
         this.showText(null, R.string.reward_title);
         TextView earnGold = (TextView)this.findViewById(R.id.tv_to_earn_gold);
         earnGold.setVisibility(View.VISIBLE);
         earnGold = (TextView)this.findViewById(R.id.tv_to_earn_gold);
         this.startPulse(earnGold);
      }

   }

   public final Function0<Unit> getRewardListener() {
      return this.rewardListener;
   }

   public final void setGoldAmount(long goldAmount) {
      this.goldAmount = goldAmount;
   }

   public final void setRewarded(boolean rewarded) {
      this.rewarded = rewarded;
   }

   @Override
   public void createContent(FrameLayout flContent) {
      this.getLayoutInflater().inflate(R.layout.layout_reward_content, flContent);
      ((TextView)this.findViewById(R.id.tv_to_earn_gold)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            RewardDialog.this.showRewardVideo();
         }
      });

   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   @Override
   public void onLoadFailed() {
      // A failed load shows the sign_in_fail message and closes the dialog.
      AppToast.showMessage(R.string.sign_in_fail);
      this.dismiss();
   }

   @Override
   public void onRewardRequested() {
      // Parent handling runs first, then the type 8 grant with the stored goldAmount.
      super.onRewardRequested();
      this.requestReward(8);
   }
}
