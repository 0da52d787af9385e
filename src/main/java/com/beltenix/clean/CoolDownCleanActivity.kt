/*
 * Kills the background processes of the apps handed over by CoolDownActivity while a Lottie
 * animation plays, then opens the result screen. onCreate reads the list, registers the animation
 * listener and starts the kills on a background thread. When the kills finish, the repeat count is
 * set to 0 so the animation ends, and onAnimationEnd calls finishWithResult. That stores the time,
 * computes the change in available memory and starts CleanResultActivity. The back key is blocked
 * the whole time.
 */
package com.beltenix.clean

import android.animation.Animator
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.airbnb.lottie.LottieAnimationView
import com.sdk.comm.CommLog
import com.beltenix.clean.util.AppUtils
import com.beltenix.clean.util.TaskExecutor
import com.beltenix.clean.bean.AppInfo
import com.beltenix.clean.bean.BaseInfo
import java.util.ArrayList

class CoolDownCleanActivity : BaseActivity() {

    private var freedMemory: Long = 0
    /**
     * Available memory recorded just before the kills; finishWithResult measures the change
     * against it.
     */
    private var initialAvailMem: Long = 0
    private var cleanData: ArrayList<BaseInfo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.initStatusBar(this)
        setContentView(R.layout.activity_cool_down_clean)

        // Needs the extra set by start(); if the extra is missing, this cast to a non-null type
        // throws.
        cleanData = intent.getSerializableExtra("clean_data") as ArrayList<BaseInfo>
        registerAnimationListener()
        killBackgroundApps()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed and a toast is shown, so the user cannot leave mid-clean.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppToast.showMessage(getString(R.string.cleaning_tips))
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun registerAnimationListener() {
        findViewById<LottieAnimationView>(R.id.lottieView).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
                CommLog.log(this@CoolDownCleanActivity.getLogTag(), "onAnimationCancel")
            }

            override fun onAnimationEnd(animation: Animator) {
                CommLog.log(this@CoolDownCleanActivity.getLogTag(), "onAnimationEnd")
                finishWithResult()
            }

            override fun onAnimationRepeat(animation: Animator) {
                CommLog.log(this@CoolDownCleanActivity.getLogTag(), "onAnimationRepeat")
            }

            override fun onAnimationStart(animation: Animator) {
                CommLog.log(this@CoolDownCleanActivity.getLogTag(), "onAnimationStart")
            }
        })
    }

    private fun killBackgroundApps() {
        if (cleanData != null) {
            TaskExecutor.runOnBackground(object : Runnable {
                override fun run() {
                    val memoryInfo = AppUtils.getMemoryInfo()
                    initialAvailMem = memoryInfo.availMem
                    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // Every entry must be an AppInfo, or the cast throws.
                    for (baseInfo in cleanData!!) {
                        activityManager.killBackgroundProcesses((baseInfo as AppInfo).packageName)
                    }
                    TaskExecutor.runOnMainThread(object : Runnable {
                        override fun run() {
                            // Stops the looping, so the current play ends and onAnimationEnd moves
                            // on to the result.
                            findViewById<LottieAnimationView>(R.id.lottieView).setRepeatCount(0)
                        }
                    })
                }
            })
        }
    }

    private fun finishWithResult() {
        AppUtils.preferences().put("key_cool_down_time", System.currentTimeMillis())
        // The change in available memory. For example, 1,200 MB before and 1,350 MB after gives
        // 150 MB; it is negative if memory dropped.
        freedMemory = AppUtils.getMemoryInfo().availMem - initialAvailMem
        CleanResultActivity.start(this, freedMemory, 1)
        finish()
    }

    companion object CleanLauncher {
        /**
         * Passes the list as a Serializable extra, so its elements must be serializable for the
         * launch to succeed.
         */
        fun start(context: Context, data: ArrayList<BaseInfo>) {
            val intent = Intent(context, CoolDownCleanActivity::class.java)
            intent.putExtra("clean_data", data)
            context.startActivity(intent)
        }
    }
}
