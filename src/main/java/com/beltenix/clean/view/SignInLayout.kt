/*
 * Draws a sign-in week as seven equal-width text cells in one row and routes taps to a callback.
 * bind rebuilds every cell from a SignInWeekResponse. dayState derives each day's state from the
 * two bitmasks and the current weekday. click then picks the callback method for that state.
 */
package com.beltenix.clean.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.beltenix.clean.bean.SignInWeekResponse

/**
 * The sign-in week: one cell per day with its gold, coloured by its state. Tapping a day calls the
 * callback its state implies: a signed day not yet doubled → onAdSignIn, a missed day → onSignIn,
 * today unsigned → onTodayUnused, anything else → onIdle.
 */
class SignInLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface SignInClickCallback {
        fun onAdSignIn(dateWeek: String, day: Int)
        fun onSignIn(dateWeek: String, day: Int)
        fun onTodayUnused()
        fun onIdle()
    }

    enum class DayState(val mark: String, val color: Int) {
        DOUBLED("x2", Color.parseColor("#FFC107")),
        SIGNED("✓", Color.parseColor("#4CAF50")),
        MISSED("!", Color.parseColor("#9E9E9E")),
        TODAY("?", Color.parseColor("#FF5722")),
        FUTURE("", Color.parseColor("#E0E0E0"))
    }

    /**
     * Read when a cell is tapped, not when bind runs, so it may be set before or after bind; while
     * it is null, taps do nothing.
     */
    var signInClickCallback: SignInClickCallback? = null

    init {
        orientation = HORIZONTAL
    }

    fun bind(data: SignInWeekResponse?) {
        // Old cells are dropped first, so a null response leaves the row empty instead of showing
        // the previous week.
        removeAllViews()
        data ?: return
        for (day in 1..7) {
            val state = dayState(data, day)
            addView(TextView(context).apply {
                gravity = Gravity.CENTER
                setBackgroundColor(state.color)
                setTextColor(Color.BLACK)
                text = "$day\n+${data.sign_in_plan_data.getDayInWeekGold(day)}\n${state.mark}"
                // The state is captured when the cell is built, so a change in the response
                // reaches the taps only after another bind.
                setOnClickListener { click(data, day, state) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(2, 2, 2, 2) })
        }
    }

    private fun click(data: SignInWeekResponse, day: Int, state: DayState) {
        val callback = signInClickCallback ?: return
        when (state) {
            DayState.SIGNED -> callback.onAdSignIn(data.date_week, day)
            DayState.MISSED -> callback.onSignIn(data.date_week, day)
            DayState.TODAY -> callback.onTodayUnused()
            else -> callback.onIdle()
        }
    }

    companion object {
        fun dayState(data: SignInWeekResponse, day: Int): DayState {
            // Day n is bit n of the mask, so bind reads bits 1 to 7. For example, sign_in_week 6
            // (binary 110) marks days 1 and 2 as signed.
            val signed = data.sign_in_week and (1 shl day) != 0
            return when {
                signed && data.sign_in_week_double and (1 shl day) != 0 -> DayState.DOUBLED
                signed -> DayState.SIGNED
                // Unsigned days before day_of_week count as missed. With day_of_week 3 and nothing
                // signed, days 1 and 2 are MISSED, day 3 is TODAY and days 4 to 7 are FUTURE.
                day < data.day_of_week -> DayState.MISSED
                day == data.day_of_week -> DayState.TODAY
                else -> DayState.FUTURE
            }
        }
    }
}
