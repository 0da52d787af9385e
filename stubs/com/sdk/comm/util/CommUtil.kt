// Stand-in for the maker's in-house SDK common utilities: status bar and toolbar insets, small view
// effects, the installed package list and the SDK preference store (sp). init() takes the context.
package com.sdk.comm.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView

@SuppressLint("StaticFieldLeak")
object CommUtil {
    private lateinit var context: Context

    /** Called once by the host application before any other member. */
    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    val sp: PreferenceStore
        get() = PreferenceStore.getInstance(context)

    /** Promotion builds open boost on the first run; this build is not one. */
    fun isPromotionPackage(): Boolean = false

    /** Draws the activity behind a transparent status bar; setupToolBar makes room for it. */
    fun setup(activity: Activity) {
        activity.window.statusBarColor = Color.TRANSPARENT
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /** Undoes setup, giving the window back its normal status bar. */
    fun release(activity: Activity) {
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    fun setupToolBar(toolBar: View) {
        toolBar.setPadding(toolBar.paddingLeft, toolBar.paddingTop + statusBarHeight(toolBar.context),
            toolBar.paddingRight, toolBar.paddingBottom)
    }

    private fun statusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Shows the view and keeps it pulsing. */
    fun showView(view: TextView) {
        view.visibility = View.VISIBLE
        view.startAnimation(ScaleAnimation(1f, 1.1f, 1f, 1.1f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 600
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        })
    }

    /** Dims the image while it is pressed. */
    @SuppressLint("ClickableViewAccessibility")
    fun setClickEffect(view: ImageView) {
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.6f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            false
        }
    }

    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Installed packages that are not part of the system image. */
    fun installedPackages(): List<PackageInfo> =
        context.packageManager.getInstalledPackages(0).filter {
            it.applicationInfo == null || it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0
        }
}
