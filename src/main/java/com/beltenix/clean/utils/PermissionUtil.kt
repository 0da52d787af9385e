package com.beltenix.clean.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings

class PermissionUtil {
    companion object {
        /**
         * Asks for notification access by opening its settings screen; true when the screen could
         * be opened, so the caller can guide the user there.
         */
        @JvmStatic
        fun requestNotificationAccess(context: Context): Boolean =
            try {
                context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
    }
}
