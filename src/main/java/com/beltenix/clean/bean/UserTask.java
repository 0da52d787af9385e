package com.beltenix.clean.bean;

/** A task row. task_progress 1 means its gold has been claimed. */
public class UserTask {
    public int task_type;
    public int resId;
    public String title;
    public String text;
    public String undoneText;
    public String doneText;
    public long task_progress;
    public long prepaid_gold;

    @Override
    public String toString() {
        return "UserTask{type=" + task_type + ", progress=" + task_progress + ", gold=" + prepaid_gold + "}";
    }
}
