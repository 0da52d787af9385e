/*
 * Shows an idiom pair given as "first,second" and highlights one character that links the two
 * parts. The constructor reports the show, splits the string, and finds the first character of the
 * first part that also occurs in the second. It colors that character in each part of the
 * idiom_tips text, sets the title and switches to the success state. The continue button hands off
 * to onContinueClick.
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

import com.sdk.comm.StatsReporter;
import com.beltenix.clean.R;

import java.util.List;

import kotlin.text.StringsKt;

public final class IdiomDialog extends ContentDialog {
   private final String idiom;

   public IdiomDialog(long id, String idiom, Activity activity) {
      super(activity, 205, -1);
      this.idiom = idiom;
      StatsReporter.INSTANCE.reportIdiomShow(String.valueOf(id));
      // The idiom must have at least two comma-separated parts, or parts.get(1) throws; any parts
      // after the second are ignored.
      List<String> parts = StringsKt.split(this.idiom, new String[]{","}, false, 0);
      String first = parts.get(0);
      String second = parts.get(1);
      int length = first.length();
      int firstIndex = 0;
      int secondIndex;

      // Find the first character of the first part that also occurs in the second part
      while(true) {
         // With no shared character both indices fall back to 0, so each part's first character is
         // highlighted; for "abc,xbz" the loop stops at 'b' with firstIndex 1 and secondIndex 1.
         if (firstIndex >= length) {
            firstIndex = 0;
            secondIndex = 0;
            break;
         }

         if (StringsKt.contains(second, first.charAt(firstIndex), false)) {
            secondIndex = StringsKt.indexOf(second, first.charAt(firstIndex), 0, false);
            break;
         }

         ++firstIndex;
      }

      String string = activity.getString(R.string.idiom_tips, first, second);
      // Each highlight is the part's first position in the formatted tip plus the shared
      // character's index within that part; each span covers one character.
      int firstHighlight = StringsKt.indexOf(string, first, 0, false) + firstIndex;
      int secondHighlight = StringsKt.indexOf(string, second, 0, false) + secondIndex;
      SpannableStringBuilder builder = new SpannableStringBuilder(string);
      builder.setSpan(new ForegroundColorSpan(Color.parseColor("#F76C1C")), firstHighlight, firstHighlight + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      builder.setSpan(new ForegroundColorSpan(Color.parseColor("#F76C1C")), secondHighlight, secondHighlight + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView idiomView = (TextView)this.findViewById(R.id.tv_idiom);
      idiomView.setText(builder);
      ((TextView)this.findViewById(R.id.tv_fail_continue)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View v) {
            IdiomDialog.this.onContinueClick();
         }
      });

      // The title comes from the idiom_title resource.
      showText(null, R.string.idiom_title);
      this.showSuccessState();
   }

   @Override
   public void createContent(FrameLayout flContent) {
      this.getLayoutInflater().inflate(R.layout.layout_idiom_content, flContent);
   }

   @Override
   public boolean isCancelable() {
      return true;
   }
}
