// Stand-in for the maker's in-house ad SDK (not rebuilt): "plays" a rewarded ad by calling its
// callback's onReward and then onAdClosed.
package com.sdk

import android.app.Activity
import android.view.ViewGroup

object AdManager {
    @JvmOverloads
    fun showAd(adData: Any?, activity: Activity, container: ViewGroup?, preload: Boolean = false) {
        val callback = (adData as? RewardAd)?.callback ?: return
        callback.onReward()
        callback.onAdClosed()
    }
}
