package com.beltenix.clean.service

import android.app.Notification
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.beltenix.clean.App

/**
 * While notify clean is on, takes the notifications of apps that are not on the whitelist off the
 * status bar and keeps them for NotifyCleanActivity. The switch and the whitelist persist.
 */
class MyNotificationListenerService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!isNotifyCleanEnabled || sbn.packageName == packageName || sbn.packageName in getWhitelist()) return
        val extras = sbn.notification.extras
        kept.add(KeptNotification(sbn.packageName,
            extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
            extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()))
        cancelNotification(sbn.key)
    }

    class KeptNotification(val packageName: String, val title: String?, val text: String?)

    companion object {
        private const val KEY_OPEN = "key_notify_clean_open"
        private const val KEY_WHITELIST = "key_notify_clean_whitelist"

        /** The notifications taken off the status bar, oldest first. */
        val kept = ArrayList<KeptNotification>()

        private val prefs get() = App.instance.getSharedPreferences("notify_clean", Context.MODE_PRIVATE)

        val isNotifyCleanEnabled: Boolean
            get() = prefs.getBoolean(KEY_OPEN, false)

        @JvmStatic
        fun enableNotifyClean(open: Boolean) {
            prefs.edit().putBoolean(KEY_OPEN, open).apply()
        }

        fun getWhitelist(): Set<String> = prefs.getStringSet(KEY_WHITELIST, emptySet())!!

        fun addToWhitelist(packageName: String) {
            prefs.edit().putStringSet(KEY_WHITELIST, getWhitelist() + packageName).apply()
        }

        fun removeFromWhitelist(packageName: String) {
            prefs.edit().putStringSet(KEY_WHITELIST, getWhitelist() - packageName).apply()
        }
    }
}
