package com.beltenix.clean.bean;

import java.util.ArrayList;
import java.util.List;

/** The answer to the automatic sign-in: the gold it added (0 if already signed), the week and the tasks. */
public class TrySignInResponse {
    public SignInWeekResponse sign_in_week_data;
    public long add_gold;
    public List<UserTask> user_tasks = new ArrayList<>();
}
