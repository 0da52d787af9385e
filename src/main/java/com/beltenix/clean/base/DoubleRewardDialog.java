/*
 * Shows a gold reward tied to an ad id and offers a chance to multiply it. The constructor picks a
 * random multiplier, shows a loading layout and requests the base grant (type 1) from
 * GoldRepository. It also registers an observer that keeps the user's gold total line current. On
 * a one-in-four roll a pulsing double button is offered; clicking it plays a reward video, and
 * onRewardRequested then asks for a second grant (type 2) with the same multiplier and the stored
 * first amount. Every outcome is reported through StatsReporter, and a failed request shows a
 * toast and dismisses the dialog.
 */
package com.beltenix.clean.base;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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

import java.util.Arrays;

import kotlin.random.Random;
import kotlin.text.StringsKt;

public final class DoubleRewardDialog extends ContentDialog {
   /**
    * Sent as a string with the grant request and with every stats report, so the reports can be
    * matched to the ad.
    */
   private final long adId;
   /**
    * Zero until the first grant succeeds, then the add_gold of the latest successful response; it
    * is passed back to requestAddGold, so the type 2 request carries the amount granted by type 1.
    */
   private long addedGold;
   private final UserInfoObserver goldObserver;
   /**
    * Fixed once in the constructor and reused for both grant requests and all reports; it lies in
    * 0.60–0.79 or 0.20–0.39.
    */
   private float multiplier;

   public DoubleRewardDialog(long adId, Activity activity) {
      super(activity, 206, 260);
      this.adId = adId;
      this.goldObserver = new UserInfoObserver(activity);
      // nextInt(4) == 0 is a one-in-four chance; nextInt(60, 80) excludes 80, so a roll of 73
      // gives 0.73 and the range is 0.60–0.79.
      if (Random.Default.nextInt(4) == 0) {
         this.multiplier = Random.Default.nextInt(60, 80) / 100.0F;
         TextView doubleButton = (TextView)this.findViewById(R.id.tv_double);
         this.startPulse(doubleButton);
      } else {
         // Low multiplier of 0.20–0.39 with no double offer: the double button is disabled and
         // hidden, and the obvious continue button replaces the plain one so the user still has a
         // way to close.
         this.multiplier = Random.Default.nextInt(20, 40) / 100.0F;
         TextView view = (TextView)this.findViewById(R.id.tv_double);
         view.setEnabled(false);
         view = (TextView)this.findViewById(R.id.tv_double);
         view.setAnimation(null);
         view = (TextView)this.findViewById(R.id.tv_double);
         view.setVisibility(View.GONE);
         view = (TextView)this.findViewById(R.id.tv_success_continue_obvious);
         view.setVisibility(View.VISIBLE);
         view = (TextView)this.findViewById(R.id.tv_success_continue);
         view.setVisibility(View.GONE);
      }

      StatsReporter.INSTANCE.reportDoubleShow(String.valueOf(this.multiplier), String.valueOf(this.adId));
      // The loading layout stays up until the first grant's onSuccess swaps it for the content; on
      // error the dialog is dismissed instead.
      View loading = this.findViewById(R.id.layout_loading);
      loading.setVisibility(View.VISIBLE);
      ConstraintLayout content = (ConstraintLayout)this.findViewById(R.id.content);
      content.setVisibility(View.GONE);
      // Base grant; addedGold is still 0 at this point.
      this.requestReward(1, this.multiplier);
      ((TextView)this.findViewById(R.id.tv_success_continue)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            DoubleRewardDialog.this.onContinueClick();
         }
      });

      ((TextView)this.findViewById(R.id.tv_success_continue_obvious)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            DoubleRewardDialog.this.onContinueClick();
         }
      });

      ((TextView)this.findViewById(R.id.tv_double)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            // The click is reported with the same multiplier and ad id before the video starts.
            StatsReporter.INSTANCE.reportDoubleClick(String.valueOf(DoubleRewardDialog.this.multiplier), String.valueOf(DoubleRewardDialog.this.adId));
            DoubleRewardDialog.this.showRewardVideo();
         }
      });

      // The dialog is the LifecycleOwner here, so updates reach goldObserver only while the
      // dialog's lifecycle is active.
      GoldRepository.Companion.get().getUserLiveData().observe(this, this.goldObserver);
   }

   /**
    * Static read of a dialog's multiplier, for callers outside the instance.
    */
   public static final float getMultiplier(DoubleRewardDialog dialog) {
      return dialog.multiplier;
   }

   /**
    * type 1 is the base grant and type 2 the multiplied one; the callbacks use the captured type
    * to pick reports and UI changes.
    */
   private final void requestReward(final int type, final float multiplier) {
      GoldRepository.Companion.get().requestAddGold(this, type, String.valueOf(this.adId), multiplier, this.addedGold, new NetworkCallbacks.ResponseListener<UserAddGoldResponse>() {
         @Override
         public void onError(Throwable t) {
            // Only the failure report depends on type; both cases toast and dismiss.
            if (type == 2) {
               StatsReporter.INSTANCE.reportDoubleFail(String.valueOf(multiplier), String.valueOf(DoubleRewardDialog.this.adId));
            } else {
               StatsReporter.INSTANCE.reportRewardFail(String.valueOf(multiplier), String.valueOf(DoubleRewardDialog.this.adId));
            }

            AppToast.showMessage(DoubleRewardDialog.this.getActivity().getString(R.string.gold_request_fail));
            DoubleRewardDialog.this.dismiss();
         }

         @Override
         public void onSuccess(BaseResponseData<UserAddGoldResponse> responseData) {
            // Stored so a later type 2 request sends the amount just granted.
            long addGold = responseData.result.add_gold;
            DoubleRewardDialog.this.addedGold = addGold;
            String string = DoubleRewardDialog.this.getActivity().getString(R.string.reward_gold_tips, Long.valueOf(addGold));
            SpannableStringBuilder builder = new SpannableStringBuilder(string);
            // Finds the amount's digits in the formatted tip to color just them red, e.g. a tip of
            // "Got 150 gold" with addGold 150 gives start 4 and a span of 4 to 7.
            int start = StringsKt.indexOf(string, String.valueOf(addGold), 0, false);
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#F44336")), start, String.valueOf(addGold).length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView view = (TextView)DoubleRewardDialog.this.findViewById(R.id.tv_success_tips);
            view.setText(builder);
            // After the double grant the double offer is removed the same way as in the
            // low-multiplier setup, leaving the obvious continue button.
            if (type == 2) {
               view = (TextView)DoubleRewardDialog.this.findViewById(R.id.tv_double);
               view.setEnabled(false);
               view = (TextView)DoubleRewardDialog.this.findViewById(R.id.tv_double);
               view.setAnimation(null);
               view = (TextView)DoubleRewardDialog.this.findViewById(R.id.tv_double);
               view.setVisibility(View.GONE);
               view = (TextView)DoubleRewardDialog.this.findViewById(R.id.tv_success_continue_obvious);
               view.setVisibility(View.VISIBLE);
               view = (TextView)DoubleRewardDialog.this.findViewById(R.id.tv_success_continue);
               view.setVisibility(View.GONE);
               StatsReporter.INSTANCE.reportDoubleSuccess(String.valueOf(multiplier), String.valueOf(DoubleRewardDialog.this.adId));
            } else {
               StatsReporter.INSTANCE.reportRewardSuccess(String.valueOf(addGold), String.valueOf(DoubleRewardDialog.this.adId));
               // showSuccessState runs only for the base grant.
               DoubleRewardDialog.this.showSuccessState();
            }

            // Both types end by revealing the content in place of the loading layout.
            View loading = DoubleRewardDialog.this.findViewById(R.id.layout_loading);
            loading.setVisibility(View.GONE);
            ConstraintLayout content = (ConstraintLayout)DoubleRewardDialog.this.findViewById(R.id.content);
            content.setVisibility(View.VISIBLE);
         }
      });
   }

   @Override
   public void createContent(FrameLayout flContent) {
      this.getLayoutInflater().inflate(R.layout.layout_double_content, flContent);
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   @Override
   public void onRewardRequested() {
      // Parent handling runs first, then the type 2 grant with the constructor's multiplier.
      super.onRewardRequested();
      this.requestReward(2, this.multiplier);
   }

   /**
    * Refreshes the gold total line from GoldRepository's user data; holds the activity only to
    * format the string.
    */
   private final class UserInfoObserver implements Observer<ApiResult> {
      private final Activity activity;

      UserInfoObserver(Activity activity) {
         this.activity = activity;
      }

      @Override
      public void onChanged(ApiResult result) {
         // Anything but a successful result carrying a UserInfoBean is ignored, leaving the
         // previous text.
         if (!(result instanceof ApiResult.Success)) {
            return;
         }

         Object data = result.getData();
         if (!(data instanceof UserInfoBean)) {
            return;
         }

         long userGold = ((UserInfoBean)data).user_gold;
         String goldText;
         // Gold is shown divided by 10000 with two decimals in the default locale, e.g. 12345
         // gives 1.2345 and "1.23"; zero or negative gives "0".
         if (userGold > 0L) {
            goldText = String.format("%.2f", Arrays.copyOf(new Object[]{Float.valueOf(userGold * 1.0F / 10000)}, 1));
         } else {
            goldText = "0";
         }

         TextView goldTips = (TextView)DoubleRewardDialog.this.findViewById(R.id.tv_gold_tips);
         // The tip gets both the raw count and the converted value.
         goldTips.setText(this.activity.getString(R.string.user_gold_tips, String.valueOf(userGold), goldText));
      }
   }
}
