// Stand-in for the maker's in-house ad SDK (not rebuilt): a load answers on the main thread after
// load() returns, with a RewardAd for the request's ad id, or fails while failLoads is set (tests set it).
package com.sdk

import android.os.Handler
import android.os.Looper

object AdLoader {
    interface Listener {
        fun onLoaded(adId: Int)

        fun onFailed(adId: Int)
    }

    @JvmField
    var failLoads = false

    private val loaded = HashMap<Int, RewardAd>()

    fun load(request: AdRequest) {
        val listener = request.listener
        val fail = failLoads
        Handler(Looper.getMainLooper()).post {
            if (fail) {
                listener?.onFailed(request.adId)
            } else {
                loaded[request.adId] = RewardAd(request.adId)
                listener?.onLoaded(request.adId)
            }
        }
    }

    /** The ad loaded for this id, handed out once. */
    fun getAd(adId: Int): RewardAd? = loaded.remove(adId)
}
