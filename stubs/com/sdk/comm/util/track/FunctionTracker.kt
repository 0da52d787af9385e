// Stand-in for the maker's in-house SDK function tracker: records when each function type was
// last run, under key_fun_completed_time_<type> in the SDK preference store.
package com.sdk.comm.util.track

import com.sdk.comm.util.CommUtil

object FunctionTracker {
    @JvmStatic
    fun track(funType: Int) {
        CommUtil.sp.put("key_fun_completed_time_$funType", System.currentTimeMillis())
    }
}
