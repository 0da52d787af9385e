package com.beltenix.clean.bean;

/** The server's answer to a gold grant: the gold added. */
public class UserAddGoldResponse {
    public long add_gold;
}
