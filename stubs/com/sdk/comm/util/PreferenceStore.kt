// Stand-in for the maker's in-house SDK preference store: one SharedPreferences file shared by the
// SDK (CommUtil.sp, FunctionTracker) and the app.
package com.sdk.comm.util

import android.content.Context
import android.content.SharedPreferences

class PreferenceStore private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("sdk_prefs", Context.MODE_PRIVATE)

    /** The stored value, or [default] when the key is absent; the default's type picks the reader. */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T {
        if (!prefs.contains(key)) return default
        return when (default) {
            is Long -> prefs.getLong(key, default)
            is Int -> prefs.getInt(key, default)
            is Boolean -> prefs.getBoolean(key, default)
            is Float -> prefs.getFloat(key, default)
            else -> prefs.all[key]
        } as T
    }

    fun put(key: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            null -> editor.remove(key)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = put(key, value)

    fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    companion object {
        /** A light wrapper: the framework caches the SharedPreferences behind it per context. */
        @JvmStatic
        fun getInstance(context: Context): PreferenceStore = PreferenceStore(context)
    }
}
