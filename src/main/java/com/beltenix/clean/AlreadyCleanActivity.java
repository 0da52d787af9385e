/*
 * Shows the "already clean" screen after styling the status bar and toolbar, lets the back icon
 * close it, and after one second opens the clean result screen and closes itself. View lookups go
 * through a per-instance cache keyed by view id.
 */
package com.beltenix.clean;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.beltenix.clean.util.AppUtils;
import com.beltenix.clean.util.TaskExecutor;

import java.util.HashMap;

public final class AlreadyCleanActivity extends AppCompatActivity {
    private HashMap _$_findViewCache;

    /**
     * Lazily creates the map on first call; a null lookup result is stored but never returned from
     * the cache, so absent views are searched again on each call.
     */
    public View _$_findCachedViewById(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(i);
        this._$_findViewCache.put(Integer.valueOf(i), findViewById);
        return findViewById;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.INSTANCE.initStatusBar(this);
        setContentView(R.layout.activity_already_clean);
        AppUtils.INSTANCE.setupToolbar(_$_findCachedViewById(R.id.tool_bar));
        ((ImageView) _$_findCachedViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AlreadyCleanActivity.this.finish();
            }
        });
        // Move on to the result screen after a short delay, unless the activity is already gone
        TaskExecutor.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                // The back icon may already have finished the activity during the one-second
                // delay, so the result screen is only opened for a live activity.
                if (!AlreadyCleanActivity.this.isFinishing() && !AlreadyCleanActivity.this.isDestroyed()) {
                    CleanResultActivity.Companion.start(AlreadyCleanActivity.this, 0L, 1);
                    AlreadyCleanActivity.this.finish();
                }
            }
        }, 1000L);
    }
}
