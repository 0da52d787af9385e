package com.beltenix.clean;

/**
 * The function grid at the top of MainActivity: its layout, its binding to the activity and the
 * selected state of its items.
 */
public interface FunctionPage {
    int getLayoutId();

    void bindActivity(MainActivity activity);

    void onResume();

    boolean isBoostSelected();
}
