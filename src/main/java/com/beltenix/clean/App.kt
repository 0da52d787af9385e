package com.beltenix.clean

import android.app.Application
import com.sdk.comm.util.CommUtil

/**
 * Holds the application context for the helpers that take none (AppToast, AppUtils,
 * GoldRepository) and initialises the SDK.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        CommUtil.init(this)
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
