/*
 * Shows a prompt in one of two fixed looks: variant true uses the boost icon and strings, false
 * the clean ones. The show is reported as "1" and a button click as "2", each with "1" for true or
 * "2" for false. The close icon dismisses the dialog. The main button passes the dialog to
 * clickCallback, which decides what happens next.
 */
package com.beltenix.clean.base;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sdk.comm.StatsReporter;
import com.beltenix.clean.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PromptDialog extends BaseDialog {
   private boolean variant;

   /**
    * clickCallback is called with this dialog on each button click and is not null-checked.
    */
   public PromptDialog(Activity activity, boolean variant, final Function1<? super Dialog, Unit> clickCallback) {
      super(activity);
      this.variant = variant;
      // The layout must be set before any findViewById call below, since those views come from it.
      this.setContentView(R.layout.dialog_prompt);
      if (this.variant) {
         ((ImageView)this.findViewById(R.id.iv_icon)).setImageResource(R.mipmap.icon_prompt_boost);
         TextView title = (TextView)this.findViewById(R.id.tv_title);
         title.setText(activity.getString(R.string.prompt_boost_title));
         TextView desc = (TextView)this.findViewById(R.id.tv_desc);
         desc.setText(activity.getString(R.string.prompt_boost_desc));
         TextView button = (TextView)this.findViewById(R.id.tv_btn);
         button.setText(activity.getString(R.string.prompt_boost_btn));
      } else {
         ((ImageView)this.findViewById(R.id.iv_icon)).setImageResource(R.mipmap.icon_prompt_clean);
         TextView title = (TextView)this.findViewById(R.id.tv_title);
         title.setText(activity.getString(R.string.prompt_clean_title));
         TextView desc = (TextView)this.findViewById(R.id.tv_desc);
         desc.setText(activity.getString(R.string.prompt_clean_desc));
         TextView button = (TextView)this.findViewById(R.id.tv_btn);
         button.setText(activity.getString(R.string.prompt_clean_btn));
      }

      // Show event: action "1" with the variant code.
      StatsReporter.INSTANCE.reportPrompt("1", this.variant ? "1" : "2");
      ((ImageView)this.findViewById(R.id.iv_close)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            PromptDialog.this.dismiss();
         }
      });

      ((TextView)this.findViewById(R.id.tv_btn)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            StatsReporter.INSTANCE.reportPrompt("2", PromptDialog.this.getVariant() ? "1" : "2");
            // The button does not dismiss the dialog itself; the callback receives the dialog so
            // it can.
            clickCallback.invoke(PromptDialog.this);
         }
      });

   }

   public final boolean getVariant() {
      return this.variant;
   }
}
