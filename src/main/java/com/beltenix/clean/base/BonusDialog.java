/*
 * Shows a bonus popup whose amount arrives in ten-thousandths and is shown divided by 10000, cut
 * down to at most two decimals; a tap anywhere on the root layout closes it.
 */
package com.beltenix.clean.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.sdk.comm.util.CommUtil;
import com.beltenix.clean.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public final class BonusDialog extends BaseDialog {
    public BonusDialog(Activity activity, long bonus) {
        super(activity);

        LayoutInflater inflater = this.getLayoutInflater();

        setContentView(inflater.inflate(R.layout.dialog_bonus, null));

        // FLOOR rounding cuts toward negative infinity rather than rounding half up, so bonus
        // 12345 becomes 1.2345 and shows as 1.23, never 1.24, and a bonus of 0 shows as 0.
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setGroupingSize(0);
        decimalFormat.setRoundingMode(RoundingMode.FLOOR);

        TextView txtBonus = findViewById(R.id.txt_bonus);
        txtBonus.setText(decimalFormat.format(bonus / 10000f));

        CommUtil commUtil = CommUtil.INSTANCE;
        // The button only gets the press effect here; closing comes from the root layout's click
        // listener below.
        ImageView btnGetIt = findViewById(R.id.btn_get_it);
        commUtil.setClickEffect(btnGetIt);

        ConstraintLayout layout = findViewById(R.id.quiz_dialog_compose);
        layout.setOnClickListener((view) -> {
            this.dismiss();
        });
    }
}
