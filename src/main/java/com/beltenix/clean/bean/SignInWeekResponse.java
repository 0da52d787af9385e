package com.beltenix.clean.bean;

/**
 * The sign-in week. Bit d (1..7) of sign_in_week is set when day d was signed, and of
 * sign_in_week_double when its gold was doubled by a video.
 */
public class SignInWeekResponse {
    public SignInPlan sign_in_plan_data = new SignInPlan();
    public int sign_in_week;
    public int sign_in_week_double;
    public String date_week;
    public int day_of_week;

    /** Gold for each day of the week, Monday (1) first. */
    public static class SignInPlan {
        public long[] day_gold = new long[7];

        public long getDayInWeekGold(int day) {
            return day_gold[day - 1];
        }
    }
}
