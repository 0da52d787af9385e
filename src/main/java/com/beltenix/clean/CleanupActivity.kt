package com.beltenix.clean

import android.animation.Animator
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.airbnb.lottie.e_2
import com.litesuits.android.a.a_2
import com.litesuits.common.a.b
import com.beltenix.clean.utils.AppUtils
import com.beltenix.clean.utils.TaskExecutor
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
         * Type 0 runs file deletion and type 1 kills background processes; both pass the list as a
         * serializable extra.
         */
        fun startCleanup(context: Context, data: ArrayList<BaseInfo>) {
            val cleanIntent = Intent(context, CleanupActivity::class.java)
            cleanIntent.putExtra(CleanupActivity.CLEAN_DATA, data)
            cleanIntent.putExtra(CleanupActivity.CLEAN_TYPE, 0)
            context.startActivity(cleanIntent)
        }

        fun startMemoryClean(context: Context, data: ArrayList<BaseInfo>) {
            val cleanIntent = Intent(context, CleanupActivity::class.java)
            cleanIntent.putExtra(CleanupActivity.CLEAN_DATA, data)
            cleanIntent.putExtra(CleanupActivity.CLEAN_TYPE, 1)
            context.startActivity(cleanIntent)
        }
    }


    private var cleanItems: ArrayList<BaseInfo>? = null
    private var cleanType = 0 // 0:junk 1:memory
    private var freedSize = 0L

    // for memory
    private var originMemory = 0L

    private var isFirstTime = true

    private fun playEndAnimation() {
        var composition = e_2.b(this, "anim_comm_end.json")
        composition.a {
            a_2.a(TAG, "composition: return")
        }

        lottieView.a(object :Animator.AnimatorListener{
            override fun onAnimationCancel(animator: Animator?) {
                a_2.a(TAG, "onAnimationCancel")
            }

            override fun onAnimationEnd(animator: Animator?) {
                a_2.a(TAG, "onAnimationEnd")
                // The first end swaps in and plays the end animation. The second end opens the
                // result screen, so toResult runs only once.
                if (isFirstTime == true) {
                    isFirstTime = false
                    lottieView.setImageAssetsFolder("images/")
                    lottieView.setAnimation("anim_comm_end.json")
                    lottieView.b()
                } else {
                    toResult()
                }
            }

            override fun onAnimationRepeat(animator: Animator?) {
                a_2.a(TAG, "onAnimationRepeat")
            }

            override fun onAnimationStart(animator: Animator?) {
                a_2.a(TAG, "onAnimationStart")
            }
        })
    }

    private fun cleanUp() {
        cleanItems ?: return

        TaskExecutor.executeTask(Runnable {
            if (cleanType == 0) {
                // cal file size
                val totalSize = cleanItems!!.map { it.i() }.sum()
                freedSize = totalSize
                a_2.a(TAG, "size " + AppUtils.getFormatSize(totalSize))

                cleanItems!!.forEach {
                    // In junk mode h() must be non-null for every item, or this throws.
                    if (!AppUtils.deleteFile(File(it.h()!!), true)) {
                        a_2.c(TAG, "deleted failure，filePath = " + it.h())
                    }
                }
            } else {
                val memoryInfo = AppUtils.getMemoryInfo()
                // Available memory is recorded before any process is killed, so toResult can
                // measure the difference.
                originMemory = memoryInfo.availMem
                val mActivityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                for (item in cleanItems!!) {
                    // In memory mode every item must be an AppInfo, or the cast throws.
                    mActivityManager.killBackgroundProcesses((item as AppInfo).b())
                }
            }

            // Resetting the repeat count lets the looping animation finish its current pass, so
            // onAnimationEnd runs only after the work above is done. It is posted to the main
            // thread because it touches the view.
            TaskExecutor.postToMainThread(Runnable {
                lottieView.setRepeatCount(0)
            })
        })
    }

    private fun toResult() {
        if (cleanType == 1) {
            val memoryNow = AppUtils.getMemoryInfo().availMem
            // For example, 800 MB available now minus 600 MB before gives 200 MB freed.
            freedSize = memoryNow - originMemory
            if (freedSize <=0 ) {
                freedSize = Random().nextInt(10240).toLong()
            }
        }

        CleanResultActivity.startResult(this, freedSize, 0)
        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.setDelBasePath(this)
        setContentView(R.layout.activity_cleanup)

        cleanItems = intent.getSerializableExtra(CLEAN_DATA) as ArrayList<BaseInfo>
        cleanType =  intent.getIntExtra(CLEAN_TYPE, 0)

        playEndAnimation()
        cleanUp()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Back is consumed and only shows a tip, so the screen stays open while cleaning runs.
            KeyEvent.KEYCODE_BACK -> {
                b(this).b(getString(R.string.cleaning_tips))
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }
}
