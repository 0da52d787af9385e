/*
 * The constructor sends the claim at once, with the dialog as lifecycle owner, and hides the
 * content behind the loading layer until the answer comes. On success it fills in the added gold,
 * reveals and pops the content, then runs the listener. On error it toasts and dismisses.
 */
package com.beltenix.clean.base;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltenix.clean.AppToast;
import com.beltenix.clean.R;
import com.beltenix.clean.bean.UserAddGoldResponse;
import com.beltenix.clean.repository.GoldRepository;
import com.sdk.network.NetworkCallbacks;
import com.sdk.network.bean.BaseResponseData;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Claims a done task's prepaid gold on the server and shows what was added; the listener runs once
 * the gold is granted. A failed claim shows the fail toast and closes.
 */
public final class TaskRewardDialog extends ContentDialog {
    public TaskRewardDialog(long prepaidGold, int taskType, Activity activity, Function0<Unit> rewardListener) {
        super(activity, 0, -1);
        showText(null, R.string.task_reward_title);
        findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.content).setVisibility(View.INVISIBLE);
        // Because the dialog is the owner, an answer that arrives after dismiss has made it
        // DESTROYED is dropped by GoldRepository and touches no views.
        GoldRepository.get().requestTaskReward(this, taskType, new NetworkCallbacks.ResponseListener<UserAddGoldResponse>() {
            @Override
            public void onSuccess(BaseResponseData<UserAddGoldResponse> responseData) {
                TextView description = findViewById(R.id.tv_des);
                description.setText(getContext().getString(R.string.reward_gold_tips, responseData.result.add_gold));
                findViewById(R.id.layout_loading).setVisibility(View.GONE);
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                showSuccessState();
                // The listener runs only on success, after the content is visible.
                rewardListener.invoke();
            }

            @Override
            public void onError(Throwable t) {
                AppToast.showMessage(R.string.gold_request_fail);
                dismiss();
            }
        });
    }

    @Override
    public void createContent(FrameLayout flContent) {
        getLayoutInflater().inflate(R.layout.layout_reward_content, flContent);
        // The shared reward layout's earn-more control is hidden, since this dialog only reports a
        // grant.
        findViewById(R.id.tv_to_earn_gold).setVisibility(View.GONE);
    }

    @Override
    public boolean isCancelable() {
        // The base constructor reads this through setCancelable, so back press can close the
        // dialog even while the claim is still loading.
        return true;
    }
}
