package com.beltenix.clean

import android.app.Activity
import com.sdk.AdRequest

/** A request for the rewarded video ad of the given ad id. */
class RewardRequest(activity: Activity, adId: Int) : AdRequest(activity, adId)
