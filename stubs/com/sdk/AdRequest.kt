// Stand-in for the maker's in-house ad SDK (not rebuilt): what to load, and who hears the result.
package com.sdk

import android.app.Activity

open class AdRequest(val activity: Activity, val adId: Int) {
    var listener: AdLoader.Listener? = null
}
