package com.beltenix.clean.util

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Environment
import android.os.Process
import android.view.View
import com.beltenix.clean.App
import com.beltenix.clean.R
import com.beltenix.clean.bean.AppInfo
import com.beltenix.clean.bean.BaseInfo
import com.beltenix.clean.bean.FileInfo
import com.sdk.comm.util.CommUtil
import com.sdk.comm.util.PreferenceStore
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppUtils {
    /** Files of at least this size count as big files. */
    private const val BIG_FILE_SIZE = 10L * 1024 * 1024
    private val OTHER_FILE_EXTENSIONS = setOf("log", "tmp", "temp", "bak")
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

    private var delBasePath: String? = null

    fun initStatusBar(activity: Activity) = CommUtil.setup(activity)

    fun setupToolbar(toolBar: View) = CommUtil.setupToolBar(toolBar)

    /** The SDK's store, which the task tab reads key_cool_down_time from. */
    fun preferences(): PreferenceStore = CommUtil.sp

    fun getMemoryInfo(): ActivityManager.MemoryInfo {
        val memoryInfo = ActivityManager.MemoryInfo()
        (App.instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    fun getTotalMemory(): Long = getMemoryInfo().totalMem

    fun getAvailableMemory(): Long = getMemoryInfo().availMem

    /** "512 B", "1.5 KB", "12.34 MB": number and unit split by one space. */
    fun formatSize(size: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = size.toDouble()
        var unit = 0
        while (Math.abs(value) >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return DecimalFormat("0.##").format(value) + " " + units[unit]
    }

    fun formatDate(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(time))

    fun getPackageInfo(context: Context, packageName: String): PackageInfo? =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    fun getAppName(context: Context, packageName: String): String? =
        try {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    fun getAppIcon(context: Context, packageName: String): Drawable? =
        try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    /** Whether the user has given this app usage access, so recently used apps can be listed. */
    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
    }

    /** Deletion is confined to shared storage, where the scans find what they list. */
    fun setDelBasePath(context: Context) {
        delBasePath = storageRoot().absolutePath
    }

    /** Deletes a file, or a directory with its contents when recursive; false if anything stays. */
    fun deleteFile(file: File, recursive: Boolean): Boolean {
        val base = delBasePath
        if (base != null && !file.absolutePath.startsWith(base)) return false
        if (file.isDirectory && recursive) {
            file.listFiles()?.forEach { deleteFile(it, true) }
        }
        return file.delete() || !file.exists()
    }

    fun stopThread(thread: Thread?) {
        thread?.interrupt()
    }

    fun fileIconRes(path: String): Int {
        val extension = File(path).extension.toLowerCase(Locale.ROOT)
        return when {
            extension == "apk" -> R.mipmap.icon_apk
            extension in IMAGE_EXTENSIONS -> R.mipmap.main_fun_img_clean
            else -> R.mipmap.icon_file
        }
    }

    private fun storageRoot(): File = Environment.getExternalStorageDirectory()

    /**
     * App caches in shared storage (Android/data/<package>/cache). A package that is no longer
     * installed is a leftover of an uninstalled app. Every cache starts checked.
     */
    fun scanAppCache(context: Context, callback: ScanCallback): Collection<AppInfo>? {
        val dataDirs = File(storageRoot(), "Android/data").listFiles() ?: return null
        val result = ArrayList<AppInfo>()
        var total = 0L
        for (dir in dataDirs.sortedBy { it.name }) {
            if (Thread.currentThread().isInterrupted) break
            val cache = File(dir, "cache")
            val size = sizeOf(cache)
            if (size <= 0) continue
            val info = AppInfo()
            val label = getAppName(context, dir.name)
            info.type = 1
            info.packageName = dir.name
            info.name = label ?: dir.name
            info.label = label
            info.isUninstalled = label == null
            info.icon = getAppIcon(context, dir.name)
            info.path = cache.absolutePath
            info.size = size
            info.sizeText = formatSize(size)
            info.isChecked = true
            result.add(info)
            total += size
            callback.onProgress(total, total, info)
        }
        return result
    }

    /** .apk files anywhere in shared storage; they start checked when checked is true. */
    fun scanApkFiles(checked: Boolean, callback: ScanCallback): List<FileInfo> =
        scanFiles(2, checked, callback) { it.extension.equals("apk", true) }

    /** Files of 10 MB or more that are not apks; none starts checked. */
    fun scanBigFiles(callback: ScanCallback): List<FileInfo> =
        scanFiles(4, false, callback) { !it.extension.equals("apk", true) && it.length() >= BIG_FILE_SIZE }

    /** Log, temporary and backup files; they start checked. */
    fun scanOtherFiles(callback: ScanCallback): List<FileInfo> =
        scanFiles(3, true, callback) {
            it.extension.toLowerCase(Locale.ROOT) in OTHER_FILE_EXTENSIONS && it.length() < BIG_FILE_SIZE
        }

    /**
     * Walks shared storage (skipping Android/, which holds app data) and reports each match: size is
     * the total found so far, total the total of the checked ones. Stops when the thread is
     * interrupted.
     */
    private fun scanFiles(type: Int, checked: Boolean, callback: ScanCallback, accept: (File) -> Boolean): List<FileInfo> {
        val result = ArrayList<FileInfo>()
        var size = 0L
        var total = 0L
        val root = storageRoot()
        root.walkTopDown()
            .onEnter { it == root || it.name != "Android" || it.parentFile != root }
            .filter { it.isFile && accept(it) }
            .forEach {
                if (Thread.currentThread().isInterrupted) return result
                val info = FileInfo()
                info.type = type
                info.path = it.absolutePath
                info.name = it.name
                info.size = it.length()
                info.modifiedTime = it.lastModified()
                info.isChecked = checked
                if (type == 2) {
                    info.desc = apkLabel(it) ?: it.name
                }
                result.add(info)
                size += info.size
                if (checked) total += info.size
                callback.onProgress(size, total, info)
            }
        return result
    }

    private fun apkLabel(apk: File): String? {
        val pm = App.instance.packageManager
        val info = pm.getPackageArchiveInfo(apk.absolutePath, 0)?.applicationInfo ?: return null
        info.sourceDir = apk.absolutePath
        info.publicSourceDir = apk.absolutePath
        return pm.getApplicationLabel(info).toString()
    }

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()
}
