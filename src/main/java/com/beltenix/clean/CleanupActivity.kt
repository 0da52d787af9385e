/*
 * Runs a cleanup pass over a serialized list of items while a Lottie animation plays, then opens
 * the result screen. onCreate reads the list and mode from the launching intent, attaches the
 * animation listener and starts the background work. In junk mode the work sums item sizes and
 * deletes each item's file; in memory mode it records available memory and kills each item's
 * background processes. When the work is done it sets the repeat count to 0, and the listener then
 * plays the end animation and finally calls toResult.
 */
package com.beltenix.clean

import android.animation.Animator
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.airbnb.lottie.LottieCompositionFactory
import com.sdk.comm.CommLog
import com.sdk.comm.util.CommUtil
import com.beltenix.clean.util.AppUtils
import com.beltenix.clean.util.TaskExecutor
import com.beltenix.clean.bean.AppInfo
import com.beltenix.clean.bean.BaseInfo
import kotlinx.android.synthetic.main.activity_cleanup.*
import java.io.File
import java.util.Random

class CleanupActivity : BaseActivity() {

    companion object {

        const val CLEAN_DATA: String = "clean_data"
        const val CLEAN_TYPE: String = "clean_type" // 0:junk 1:memory

        /**
         * Both starters put the list under CLEAN_DATA and differ only in the CLEAN_TYPE value,
         * which selects the branch in cleanUp and toResult.
         */
        fun startCleanup(context: Context, data: ArrayList<BaseInfo>) {
            val cleanIntent = Intent(context, CleanupActivity::class.java)
            cleanIntent.putExtra(CleanupActivity.CLEAN_DATA, data)
            cleanIntent.putExtra(CleanupActivity.CLEAN_TYPE, 0)
            context.startActivity(cleanIntent)
        }

        /**
         * Every item passed here must be an AppInfo, because the memory branch casts each one.
         */
        fun startMemoryClean(context: Context, data: ArrayList<BaseInfo>) {
            val cleanIntent = Intent(context, CleanupActivity::class.java)
            cleanIntent.putExtra(CleanupActivity.CLEAN_DATA, data)
            cleanIntent.putExtra(CleanupActivity.CLEAN_TYPE, 1)
            context.startActivity(cleanIntent)
        }
    }


    /**
     * Null until onCreate reads the intent extra; cleanUp returns without doing any work while it
     * is null.
     */
    private var cleanItems: ArrayList<BaseInfo>? = null
    private var cleanType = 0 // 0:junk 1:memory
    /**
     * Written on the background thread in junk mode and read later on the main thread in toResult,
     * after both animations have ended.
     */
    private var freedSize = 0L

    // for memory
    private var originMemory = 0L

    /**
     * True while the next end event belongs to the working animation, and false once the end
     * animation has been swapped in.
     */
    private var isFirstTime = true

    private fun playEndAnimation() {
        var composition = LottieCompositionFactory.fromAsset(this, "anim_comm_end.json")
        composition.addListener {
            CommLog.log(getLogTag(), "composition: return")
        }

        lottieView.addAnimatorListener(object :Animator.AnimatorListener{
            override fun onAnimationCancel(animator: Animator?) {
                CommLog.log(getLogTag(), "onAnimationCancel")
            }

            override fun onAnimationEnd(animator: Animator?) {
                CommLog.log(getLogTag(), "onAnimationEnd")
                // The first end event swaps in the end asset and replays it; the second end event
                // opens the result screen.
                if (isFirstTime == true) {
                    isFirstTime = false
                    lottieView.setImageAssetsFolder("images/")
                    lottieView.setAnimation("anim_comm_end.json")
                    lottieView.playAnimation()
                } else {
                    toResult()
                }
            }

            override fun onAnimationRepeat(animator: Animator?) {
                CommLog.log(getLogTag(), "onAnimationRepeat")
            }

            override fun onAnimationStart(animator: Animator?) {
                CommLog.log(getLogTag(), "onAnimationStart")
            }
        })
    }

    private fun cleanUp() {
        cleanItems ?: return

        TaskExecutor.runOnBackground(Runnable {
            if (cleanType == 0) {
                // cal file size
                val totalSize = cleanItems!!.map { it.size }.sum()
                freedSize = totalSize
                CommLog.log(getLogTag(), "size " + AppUtils.formatSize(totalSize))

                cleanItems!!.forEach {
                    // In junk mode path must be non-null for every item, or this throws.
                    if (!AppUtils.deleteFile(File(it.path!!), true)) {
                        CommLog.log(getLogTag(), "deleted failure，filePath = " + it.path)
                    }
                }
            } else {
                val memoryInfo = AppUtils.getMemoryInfo()
                // Snapshot taken before killing processes; toResult subtracts it from a later
                // reading.
                originMemory = memoryInfo.availMem
                val mActivityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                for (item in cleanItems!!) {
                    mActivityManager.killBackgroundProcesses((item as AppInfo).packageName)
                }
            }

            // Runs only after all deletions or kills, so the animation can stop after its current
            // loop and the listener chain can go on.
            TaskExecutor.runOnMainThread(Runnable {
                lottieView.setRepeatCount(0)
            })
        })
    }

    private fun toResult() {
        if (cleanType == 1) {
            val memoryNow = AppUtils.getMemoryInfo().availMem
            // Example: 500 MB available before and 620 MB after gives 120 MB freed; if available
            // memory stayed the same or fell, the result is zero or negative.
            freedSize = memoryNow - originMemory
            if (freedSize <=0 ) {
                // In that case a random value from 0 to 10239 is used instead.
                freedSize = Random().nextInt(10240).toLong()
            }
        }

        // A first boost (memory) or clean (junk) is done, which the task tab rewards.
        CommUtil.sp.putBoolean(if (cleanType == 1) "key_first_boost" else "key_first_clean", false)
        CleanResultActivity.start(this, freedSize, 0)
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.setDelBasePath(this)
        setContentView(R.layout.activity_cleanup)

        // Both extras are read before playEndAnimation and cleanUp, which depend on cleanItems and
        // cleanType.
        cleanItems = intent.getSerializableExtra(CLEAN_DATA) as ArrayList<BaseInfo>
        cleanType =  intent.getIntExtra(CLEAN_TYPE, 0)

        playEndAnimation()
        cleanUp()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Back is consumed and only shows a tip, so the screen cannot be left this way while
            // cleanup runs; all other keys fall through to the default handling.
            KeyEvent.KEYCODE_BACK -> {
                AppToast.showMessage(getString(R.string.cleaning_tips))
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }
}
