/*
 * Builds one text row per kept notification, in the order the listener service stored them, and
 * shows the empty view when there are none.
 */
package com.beltenix.clean.function

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.beltenix.clean.BaseActivity
import com.beltenix.clean.R
import com.beltenix.clean.service.MyNotificationListenerService
import com.beltenix.clean.util.AppUtils

/** Lists the notifications that notify clean took off the status bar. */
class NotifyCleanActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_clean)
        findViewById<android.view.View>(R.id.iv_back).setOnClickListener { finish() }
        // Each row is the app name (the package name when getAppName returns null), then the
        // non-null title and text joined by " - ", e.g. "Mail: Inbox - 3 new".
        val rows = MyNotificationListenerService.kept.map {
            (AppUtils.getAppName(this, it.packageName) ?: it.packageName) + ": " +
                    listOfNotNull(it.title, it.text).joinToString(" - ")
        }
        val list = findViewById<ListView>(R.id.lv_notify)
        list.emptyView = findViewById(R.id.tv_empty)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }
}
