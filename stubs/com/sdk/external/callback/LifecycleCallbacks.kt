// Stand-in for the maker's in-house SDK lifecycle callbacks: an ActivityLifecycleCallbacks adapter
// whose methods do nothing until overridden.
package com.sdk.external.callback

import android.app.Activity
import android.app.Application
import android.os.Bundle

open class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
