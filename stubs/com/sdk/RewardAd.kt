// Stand-in for the maker's in-house ad SDK (not rebuilt): a loaded rewarded ad; showing it rewards
// at once and then closes.
package com.sdk

class RewardAd(val adId: Int) {
    open class Callback {
        open fun onReward() {}

        open fun onAdClosed() {}
    }

    var callback: Callback? = null

    /** What AdManager.showAd plays. */
    fun getAdData(): RewardAd = this
}
