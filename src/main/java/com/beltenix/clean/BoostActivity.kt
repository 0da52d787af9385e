/*
 * Shows how much memory is in use, lists apps that can be closed and passes the chosen ones to the
 * memory cleanup screen. onCreate sets the usage number and colour theme, installs BoostAdapter
 * and calls loadAppList, which builds AppInfo entries on a background thread and posts them back
 * to the main thread. One header, runningHeader, sits first in displayList with the app entries
 * after it, and getItemAt and getItemCount turn that flat list into adapter positions. The
 * scanning flag and selectedCount are shared by the adapter's click handlers and
 * cleanSelectedApps, so selection clicks and the boost button do nothing until loading ends.
 */
package com.beltenix.clean

import android.annotation.SuppressLint
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.sdk.comm.CommLog
import com.sdk.comm.util.CommUtil
import com.beltenix.clean.util.AppUtils
import com.beltenix.clean.util.TaskExecutor
import com.beltenix.clean.bean.AppInfo
import com.beltenix.clean.bean.BaseInfo
import com.beltenix.clean.bean.SecondData
import kotlinx.android.synthetic.main.activity_boost.*
import java.util.TreeMap

class BoostActivity : BaseActivity() {

    /**
     * Group headers. loadAppList adds exactly one, runningHeader.
     */
    private val headerList: ArrayList<SecondData> = ArrayList()
    private val appList = ArrayList<AppInfo>()
    /**
     * Flat sequence of each header followed directly by its children. getItemAt depends on this
     * order.
     */
    private val displayList = ArrayList<BaseInfo>()
    /**
     * Starts true so that clicks arriving before the app list has loaded are ignored.
     * updateScanning keeps it in step with the boost button.
     */
    private var scanning = true
    /**
     * Number of appList entries currently selected. A header compares it with its own count to
     * choose the all or none icon.
     */
    private var selectedCount = 0
    val runningHeader = SecondData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.initStatusBar(this)
        setContentView(R.layout.activity_boost)
        AppUtils.setupToolbar(tool_bar)
        val params = tv_suggest.layoutParams as ViewGroup.MarginLayoutParams
        // The margin is the difference between the two fonts' descents, for example 12 and 5 give
        // a margin of 7 pixels.
        params.bottomMargin = tv_suggest_number.paint.fontMetrics.descent.toInt() - tv_suggest.paint.fontMetrics.descent.toInt()
        iv_back.setOnClickListener {
            finish()
        }

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = BoostAdapter()

        tv_boost.setOnClickListener {
            cleanSelectedApps()
        }

        val memoryInfo = AppUtils.getMemoryInfo()
        // Integer percentage of memory in use. With totalMem 8000 and availMem 3000 this gives
        // 5000 * 100 / 8000 = 62, which then selects the second theme below.
        tv_suggest_number.text = ((memoryInfo.totalMem - memoryInfo.availMem) * 100 / memoryInfo.totalMem).toString()
        // Float division is used here, so 39.6 counts as under 40 while the text above shows 39.
        if ((memoryInfo.totalMem - memoryInfo.availMem) * 100f / memoryInfo.totalMem < 40) {
            bg.setBackgroundResource(R.drawable.bg_function_one)
            iv_icon_clean.setImageResource(R.mipmap.icon_boost_one)
        } else if ((memoryInfo.totalMem - memoryInfo.availMem) * 100f / memoryInfo.totalMem < 70) {
            bg.setBackgroundResource(R.drawable.bg_function_two)
            iv_icon_clean.setImageResource(R.mipmap.icon_boost_two)
        } else {
            bg.setBackgroundResource(R.drawable.bg_function_three)
            iv_icon_clean.setImageResource(R.mipmap.icon_boost_three)
        }
        loadAppList()
    }

    private fun updateScanning(scanning: Boolean) {
        this.scanning = scanning
        // The boost button is disabled for as long as scanning is true.
        tv_boost.isEnabled = !this.scanning
    }

    inner class BoostAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Type 0 builds a header holder. Any other type builds an app holder.
         */
        override fun getItemViewType(position: Int): Int {
            val adapterData: BaseInfo? = getItemAt(position)
            if (adapterData == null) {
                CommLog.log(this@BoostActivity.getLogTag(), "adapterData = null")
                getItemAt(position)
            }
            return adapterData!!.getType()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                if (viewType == 0)
                    SecondViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_boost_base, parent, false))
                else
                    AppViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_boost, parent, false))

        /**
         * Every header counts as a row, and its children count only while it is expanded. One
         * expanded header with count 12 gives 13 rows, and while loading (count 0) only the header
         * shows.
         */
        override fun getItemCount() = headerList.size + headerList.filter { it.isExpanded() }.sumBy { it.getCount() }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Types other than 0 and 5 are left unbound.
            val data: BaseInfo = getItemAt(position)!!
            when (data.getType()) {
                0 -> (holder as SecondViewHolder).bindHeader(data as SecondData)
                5 -> (holder as AppViewHolder).bindApp(data as AppInfo)
            }
        }
    }

    // Maps an adapter position to an entry of the display list, skipping the children of collapsed headers.
    fun getItemAt(position: Int): BaseInfo? {
        // For example, with [header(count 3, collapsed), a, b, c, header2], position 1 returns
        // header2 because i jumps from 0 to 4.
        var visibleIndex = 0
        val size = displayList.size
        var i = 0
        while (i < size) {
            if (visibleIndex == position) return displayList[i]
            visibleIndex++
            val info: BaseInfo = displayList[i]
            if (info is SecondData && !info.isExpanded()) {
                // This assumes a header's getCount children follow it immediately in displayList.
                i += info.getCount()
            }
            ++i
        }
        return null
    }

    inner class SecondViewHolder(root: View?) : RecyclerView.ViewHolder(root!!) {
        private var nameView: TextView? = null
        private var progressBar: ProgressBar? = null
        private var doneIcon: ImageView? = null
        private var chooseIcon: ImageView? = null

        init {
            nameView = root?.findViewById(R.id.tv_name)
            progressBar = root?.findViewById(R.id.progress_wheel)
            doneIcon = root?.findViewById(R.id.iv_scan_completed)
            chooseIcon = root?.findViewById(R.id.iv_choose)
        }

        fun bindHeader(info: SecondData) {
            nameView?.text = info.getTitle()
            // Shows the "all" icon only while every counted app is selected.
            @DrawableRes val chooseIconRes: Int = if (selectedCount == info.getCount())
                R.mipmap.iv_choose_all
            else
                R.mipmap.iv_choose_no
            chooseIcon?.setImageResource(chooseIconRes)
            chooseIcon?.setOnClickListener {
                if (!scanning) {
                    // Toggles every entry of appList, then redraws all rows so each app icon and
                    // the header icon match.
                    if (selectedCount == info.getCount()) {
                        appList.forEach {
                            it.setSelected(false)
                        }
                        selectedCount = 0
                    } else {
                        appList.forEach {
                            it.setSelected(true)
                        }
                        selectedCount = info.getCount()
                    }
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            }
            // While scanning, the choose icon is hidden and the header shows the spinner while
            // loading, then the done icon. After scanning only the choose icon is shown.
            if (scanning) {
                chooseIcon?.visibility = View.INVISIBLE
                if (info.isLoading()) {
                    progressBar?.visibility = View.VISIBLE
                    doneIcon?.visibility = View.GONE
                } else {
                    progressBar?.visibility = View.GONE
                    doneIcon?.visibility = View.VISIBLE
                }
            } else {
                chooseIcon?.visibility = View.VISIBLE
                progressBar?.visibility = View.GONE
                doneIcon?.visibility = View.GONE
            }
        }

    }

    inner class AppViewHolder(root: View?) : RecyclerView.ViewHolder(root!!) {
        private var nameView: TextView? = null
        private var iconView: ImageView? = null
        private var chooseIcon: ImageView? = null

        init {
            nameView = root?.findViewById(R.id.tv_name)
            iconView = root?.findViewById(R.id.icon)
            chooseIcon = root?.findViewById(R.id.iv_choose)
        }

        fun bindApp(info: AppInfo) {
            // Glide loads the app icon into the row's image view.
            Glide.with(this@BoostActivity).load(info.getIcon()).into(iconView!!)
            nameView?.text = info.getName()
            @DrawableRes val chooseIconRes: Int = if (info.isSelected())
                R.mipmap.iv_choose_all
            else
                R.mipmap.iv_choose_no
            chooseIcon?.setImageResource(chooseIconRes)
            chooseIcon?.setOnClickListener {
                if (!scanning) {
                    // selectedCount is adjusted from the state before the flip, so it matches the
                    // new state afterwards.
                    if (info.isSelected()) {
                        selectedCount--
                    } else {
                        selectedCount++
                    }
                    info.setSelected(!info.isSelected())
                    // Position 0 is the header, whose icon depends on selectedCount, so it is
                    // redrawn together with this row.
                    recyclerView.adapter?.notifyItemChanged(adapterPosition)
                    recyclerView.adapter?.notifyItemChanged(0)
                }
            }

        }

    }

    private fun cleanSelectedApps() {
        // Does nothing while scanning. With nothing selected it shows a toast instead.
        if (!scanning) {
            if (selectedCount <= 0) {
                AppToast.showMessage(getString(R.string.no_choose_app_tips))
            } else {
                // Setting scanning again disables the button and the selection clicks before the
                // screen changes.
                updateScanning(true)
                val list: ArrayList<AppInfo> = ArrayList()
                appList.forEach { if (it.isSelected()) list.add(it) }
                // The task runs on the main thread, opens the cleanup screen with the selected
                // apps and then finishes this activity.
                TaskExecutor.runOnMainThread(CleanAndFinishTask(list, this))
            }
        }
    }

    private fun loadAppList() {
        // The header is set up and added before the background work starts, so it shows at once
        // with its spinner and a count of 0.
        updateScanning(true)
        runningHeader.reset()
        runningHeader.setExpanded(true)
        runningHeader.setTitle("正在运行的所有程序")
        runningHeader.setCount(0)
        runningHeader.setLoading(true)
        runningHeader.setGroupType(5)
        headerList.add(runningHeader)
        displayList.addAll(headerList)

        TaskExecutor.runOnBackground(Runnable {
            // Without usage access every installed package is listed. With it, only packages from
            // usage stats are listed. Each entry is given type 5 and starts selected.
            val loaded: ArrayList<AppInfo> = if (!AppUtils.hasUsageAccess(this)) {
                var infos: List<PackageInfo> = CommUtil.installedPackages()
                ArrayList(infos.map {
                    val info = AppInfo()
                    info.setName(AppUtils.getAppName(this@BoostActivity, it.packageName))
                    info.setIcon(AppUtils.getAppIcon(this, it.packageName))
                    info.setType(5)
                    info.setSelected(true)
                    info.setPackageName(it.packageName)
                    info
                })
            } else {
                var infos: List<PackageInfo> = getRecentPackageList()
                ArrayList(infos.map {
                    val info = AppInfo()
                    info.setName(AppUtils.getAppName(this@BoostActivity, it.packageName))
                    info.setIcon(AppUtils.getAppIcon(this, it.packageName))
                    info.setType(5)
                    info.setSelected(true)
                    info.setPackageName(it.packageName)
                    info
                })
            }
            // The first post stops the header spinner so the done icon appears. The second post,
            // 500 ms later, fills the list.
            TaskExecutor.runOnMainThread(Runnable { runningHeader.setLoading(false); recyclerView.adapter?.notifyItemChanged(0) })
            TaskExecutor.runOnMainThread(Runnable {
                updateScanning(false)
                appList.addAll(loaded)
                displayList.addAll(appList)
                // Every loaded app starts selected, so selectedCount equals the list size and the
                // header shows the "all" icon.
                selectedCount = appList.size
                runningHeader.setCount(appList.size)
                recyclerView.adapter?.notifyDataSetChanged()
            }, 500L)
        })
    }

    /**
     * Wraps the selected AppInfo items as a BaseInfo list, the type startMemoryClean takes.
     */
    private class CleanAndFinishTask(private val list: ArrayList<AppInfo>, private val activity: BoostActivity) : Runnable {
        override fun run() {
            CleanupActivity.startMemoryClean(activity, ArrayList<BaseInfo>(list))
            activity.finish()
        }
    }

    @SuppressLint("WrongConstant")
    private fun getRecentPackageList(): List<PackageInfo> {
        val usageStatsManager = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        val systemTime = System.currentTimeMillis()
        // Queries stats from time 0 up to now.
        val usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, systemTime)
        // Keyed by lastTimeUsed, so values iterate from oldest to newest use. Stats with equal
        // times overwrite each other, and the one that comes later in the list is kept.
        val lruMap = TreeMap<Long, UsageStats>()
        if (usageStatsList != null) {
            for (usageStats in usageStatsList) {
                lruMap.put(usageStats.lastTimeUsed, usageStats)
            }
        }
        // Each package is kept once, at its latest use; packages whose lookup returns null are dropped.
        return lruMap.values.reversed().distinctBy { it.packageName }.mapNotNull { stats ->
            AppUtils.getPackageInfo(this@BoostActivity, stats.packageName)
        }
    }

}
