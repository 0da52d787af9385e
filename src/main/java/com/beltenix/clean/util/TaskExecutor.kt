package com.beltenix.clean.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/** Runs work on a background pool and hands results back to the main thread. */
object TaskExecutor {
    private val pool = Executors.newCachedThreadPool()

    fun runOnBackground(task: Runnable) {
        pool.execute(task)
    }

    fun runOnMainThread(task: Runnable) = runOnMainThread(task, 0L)

    fun runOnMainThread(task: Runnable, delayMillis: Long) {
        Handler(Looper.getMainLooper()).postDelayed(task, delayMillis)
    }
}
