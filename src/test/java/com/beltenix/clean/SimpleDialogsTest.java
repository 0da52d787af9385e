/*
 * Checks three small dialogs hosted by a WithdrawActivity. IdiomDialog colours a shared character
 * in each comma-separated part and records a show event. PromptDialog picks its title, icon and
 * button text from a boolean and calls back only from its button, and BonusDialog shows an amount
 * and closes on a tap. Stats events are cleared first, so each event check sees only the dialog
 * under test.
 */
package com.beltenix.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltenix.clean.base.BonusDialog;
import com.beltenix.clean.base.IdiomDialog;
import com.beltenix.clean.base.PromptDialog;
import com.beltenix.clean.withdraw.WithdrawActivity;
import com.sdk.comm.StatsReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;

/** The idiom, prompt and bonus dialogs show what they are given and act on their buttons. */
@RunWith(RobolectricTestRunner.class)
public class SimpleDialogsTest {
    private Activity activity;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        StatsReporter.INSTANCE.getEvents().clear();
    }

    @Test
    public void idiomHighlightsTheSharedCharacterInEachPart() {
        // The 7 is echoed in the show event, and "abc,xcb" splits at the comma into the two parts
        // that get coloured.
        IdiomDialog dialog = new IdiomDialog(7, "abc,xcb", activity);
        dialog.show();
        Spanned idiom = (Spanned) ((TextView) dialog.findViewById(R.id.tv_idiom)).getText();
        String text = idiom.toString();
        // One ForegroundColorSpan is placed per part, so two parts give two spans.
        ForegroundColorSpan[] spans = idiom.getSpans(0, idiom.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        // 'b' is the first character of "abc" found in "xcb".
        assertEquals(text.indexOf("abc") + 1, idiom.getSpanStart(spans[0]));
        // In "xcb" the same 'b' sits at offset 2, so the second span starts two past that part's
        // start.
        assertEquals(text.indexOf("xcb") + 2, idiom.getSpanStart(spans[1]));
        assertEquals(activity.getString(R.string.idiom_title), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(StatsReporter.INSTANCE.getEvents().contains("reportIdiomShow(7)"));

        // tv_fail_continue dismisses the dialog.
        dialog.findViewById(R.id.tv_fail_continue).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promptShowsItsVariantAndCallsBackOnlyFromItsButton() {
        Dialog[] called = {null};
        // true selects the boost variant, with the boost title and icon_prompt_boost.
        PromptDialog dialog = new PromptDialog(activity, true, d -> {
            called[0] = d;
            return Unit.INSTANCE;
        });
        dialog.show();
        assertEquals(activity.getString(R.string.prompt_boost_title), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // getCreatedFromResId tells which resource the ImageView's drawable was loaded from.
        assertEquals(R.mipmap.icon_prompt_boost,
                shadowOf(((ImageView) dialog.findViewById(R.id.iv_icon)).getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.tv_btn).performClick();
        assertSame(dialog, called[0]);
        // reportPrompt(2,1) is the event the boost variant's button must record.
        assertTrue(StatsReporter.INSTANCE.getEvents().contains("reportPrompt(2,1)"));

        called[0] = null;
        // false selects the clean variant, whose button reads prompt_clean_btn.
        PromptDialog other = new PromptDialog(activity, false, d -> {
            called[0] = d;
            return Unit.INSTANCE;
        });
        other.show();
        assertEquals(activity.getString(R.string.prompt_clean_btn), ((TextView) other.findViewById(R.id.tv_btn)).getText().toString());
        // Closing with iv_close dismisses the dialog without running the callback, so called stays
        // null.
        other.findViewById(R.id.iv_close).performClick();
        assertFalse(other.isShowing());
        assertEquals(null, called[0]);
    }

    @Test
    public void bonusShowsTheAmountInYuanAndClosesOnTap() {
        BonusDialog dialog = new BonusDialog(activity, 12345);
        dialog.show();
        assertEquals("1.23", ((TextView) dialog.findViewById(R.id.txt_bonus)).getText().toString());
        // quiz_dialog_compose is the tap target that closes the dialog.
        dialog.findViewById(R.id.quiz_dialog_compose).performClick();
        assertFalse(dialog.isShowing());
    }
}
