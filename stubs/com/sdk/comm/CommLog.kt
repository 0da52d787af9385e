// Stand-in for the maker's in-house SDK logger: writes debug lines to logcat.
package com.sdk.comm

import android.util.Log

object CommLog {
    @JvmStatic
    fun log(tag: String?, msg: String) {
        Log.d(tag ?: "CommLog", msg)
    }
}
