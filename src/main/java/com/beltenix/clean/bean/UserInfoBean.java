package com.beltenix.clean.bean;

/** The user's gold, the gold added today and the new-user red envelope, as the server keeps them. */
public class UserInfoBean {
    public long user_gold;
    public long add_gold_today;
    public long red_envelope;
}
