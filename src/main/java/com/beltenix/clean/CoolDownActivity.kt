/*
 * Lists apps for a cool-down screen and hands the selected ones to CoolDownCleanActivity. loadData
 * puts one summary header into dataList, then builds the app list on a background thread, either
 * from all installed packages or, when usage access is granted, from usage statistics. It then
 * appends the apps on the main thread and re-enables the boost button. The adapter turns dataList
 * into visible rows through getDataItem, where a collapsed header hides its count children. The
 * shared boosting flag blocks boosting and header toggling and picks which state icon the header
 * shows. onResume themes the screen from MainActivity.getTemperature.
 */
package com.beltenix.clean

import android.annotation.SuppressLint
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.sdk.comm.CommLog
import com.sdk.comm.util.CommUtil
import com.beltenix.clean.util.AppUtils
import com.beltenix.clean.util.TaskExecutor
import com.beltenix.clean.bean.AppInfo
import com.beltenix.clean.bean.BaseInfo
import com.beltenix.clean.bean.SecondData
import java.util.ArrayList
import java.util.TreeMap

class CoolDownActivity : BaseActivity() {

    /**
     * Set to the number of loaded apps when loading finishes.
     */
    private var itemCount: Int = 0
    /**
     * Starts true so the button stays disabled until loadData finishes; SecondDataHolder reads it
     * to choose the header icons and to allow toggling.
     */
    private var boosting: Boolean = true
    /**
     * Group headers only; getItemCount counts each one plus the children of expanded ones.
     */
    private val secondDataList: ArrayList<SecondData> = ArrayList()
    private val appInfoList: ArrayList<AppInfo> = ArrayList()
    /**
     * Flat list of each header followed by its children; getDataItem depends on this order.
     */
    private val dataList: ArrayList<BaseInfo> = ArrayList()
    /**
     * The single header, shared by reference between secondDataList and dataList, so changing its
     * fields updates both.
     */
    private val summaryData = SecondData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.initStatusBar(this)

        setContentView(R.layout.activity_cool_down)
        val toolBar = findViewById<LinearLayout>(R.id.tool_bar)
        AppUtils.setupToolbar(toolBar)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_boost).setOnClickListener {
            if (AppUtils.hasUsageAccess(this@CoolDownActivity)) {
                val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                startActivity(intent)
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = CoolDownAdapter()
        findViewById<TextView>(R.id.tv_boost).setOnClickListener {
            startBoost()
        }

        loadData()
    }

    /**
     * Stores the flag for the holders and disables the boost button while it is true.
     */
    private fun updateBoostButton(boosting: Boolean) {
        this.boosting = boosting
        findViewById<TextView>(R.id.tv_boost).isEnabled = !boosting
    }

    /**
     * Setting boosting before any work makes repeated taps return at once, so only one clean
     * screen is launched. The selected apps are gathered off the main thread, then the clean
     * screen starts and this activity finishes. Every app built in loadData is marked selected.
     */
    private fun startBoost() {
        if (!boosting) {
            updateBoostButton(true)
            TaskExecutor.runOnBackground(object : Runnable {
                override fun run() {
                    val arrayList = ArrayList<BaseInfo>()
                    for (obj in appInfoList) {
                        if (obj.isSelected) {
                            arrayList.add(obj)
                        }
                    }
                    TaskExecutor.runOnMainThread(object : Runnable {
                        override fun run() {
                            CoolDownCleanActivity.start(this@CoolDownActivity, arrayList)
                            this@CoolDownActivity.finish()
                        }
                    })
                }
            })
        }
    }

    private fun loadData() {
        // Keeps the button disabled and the header in its loading state until the apps arrive.
        updateBoostButton(true)
        summaryData.reset()
        summaryData.isExpanded = true
        summaryData.title = "正在运行的所有程序"
        summaryData.progress = 0
        summaryData.isLoading = true
        // getItemCount uses count while expanded; it is set to the number of apps once they load.
        summaryData.count = 0
        // With count 0 and the header expanded, getItemCount returns 1, so only the header row
        // shows during the scan.
        secondDataList.add(summaryData)
        dataList.addAll(secondDataList)
        TaskExecutor.runOnBackground(object : Runnable {
            override fun run() {
                val appList: ArrayList<AppInfo>
                var appInfo: AppInfo
                // Without usage access the recently used apps can't be read, so the installed ones are listed.
                if (!AppUtils.hasUsageAccess(this@CoolDownActivity)) {
                    val queryFilteredNonSystemPackages = CommUtil.installedPackages()
                    appList = ArrayList<AppInfo>(queryFilteredNonSystemPackages.size)
                    for (packageInfo in queryFilteredNonSystemPackages) {
                        appInfo = AppInfo()
                        val packageName = packageInfo.packageName
                        appInfo.icon = AppUtils.getAppIcon(this@CoolDownActivity, packageName)
                        appInfo.name = AppUtils.getAppName(this@CoolDownActivity, packageName)
                        // Type 5 makes onBindViewHolder bind the row with AppViewHolder; any type
                        // other than 0 gets the item_boost layout.
                        appInfo.type = 5
                        appInfo.isSelected = true
                        appInfo.packageName = packageInfo.packageName
                        appList.add(appInfo)
                    }
                } else {
                    // Already ordered from the most recently used app down.
                    val queryRecentPackages = queryRecentPackages()
                    appList = ArrayList<AppInfo>(queryRecentPackages.size)
                    for (packageInfo in queryRecentPackages) {
                        appInfo = AppInfo()
                        val packageName = packageInfo.packageName
                        appInfo.icon = AppUtils.getAppIcon(this@CoolDownActivity, packageName)
                        appInfo.name = AppUtils.getAppName(this@CoolDownActivity, packageName)
                        appInfo.type = 5
                        appInfo.isSelected = true
                        appInfo.packageName = packageInfo.packageName
                        appList.add(appInfo)
                    }
                }
                // First main-thread task: clears the loading flag and redraws only row 0, so the
                // header swaps the spinner for the scan-complete icon while boosting is still
                // true.
                TaskExecutor.runOnMainThread(object : Runnable {
                    override fun run() {
                        summaryData.isLoading = false
                        findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyItemChanged(0)
                    }
                })
                val loadedApps = appList
                // Second main-thread task: leaves boosting, appends the apps after the header and
                // sets count, so rows become 1 + n. For example, 3 apps give 4 rows, with the
                // header at 0 and the apps at 1 to 3.
                TaskExecutor.runOnMainThread(object : Runnable {
                    override fun run() {
                        this@CoolDownActivity.updateBoostButton(false)
                        appInfoList.addAll(loadedApps)
                        dataList.addAll(appInfoList)
                        itemCount = appInfoList.size
                        summaryData.progress = appInfoList.size
                        summaryData.count = appInfoList.size
                        findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
                    }
                }, 500L)
            }
        })
    }

    @SuppressLint("WrongConstant")
    private fun queryRecentPackages(): List<PackageInfo> {
        val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // Asks for every stat from time 0 up to now, at the interval the system picks.
        val queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, System.currentTimeMillis())
        // Keyed by lastTimeUsed, so entries with the same timestamp collapse and the later one is
        // kept; a package with several entries at different times is kept once, below.
        val treeMap = TreeMap<Long, UsageStats>()
        if (queryUsageStats != null) {
            for (usageStats in queryUsageStats) {
                treeMap[usageStats.lastTimeUsed] = usageStats
            }
        }
        // TreeMap iterates in ascending time, so reversing puts the most recently used package
        // first, and distinctBy keeps that latest entry of each package.
        val arrayList = ArrayList<UsageStats>(treeMap.values.reversed().distinctBy { it.packageName })
        val collection = ArrayList<PackageInfo>()
        // The most-recent-first order is kept in the returned list.
        for (stats in arrayList) {
            val packageInfo = AppUtils.getPackageInfo(this, stats.packageName)
            // Packages for which getPackageInfo returns null are dropped.
            if (packageInfo != null) {
                collection.add(packageInfo)
            }
        }
        return collection
    }

    // Maps an adapter position to its item, skipping the children of collapsed groups
    fun getDataItem(position: Int): BaseInfo? {
        // visibleIndex counts rows shown; index walks dataList, jumping past hidden children.
        var visibleIndex = 0
        val size = dataList.size
        var index = 0
        while (index < size) {
            // Checked before the skip, so a collapsed header is still returned for its own row.
            if (visibleIndex == position) {
                return dataList[index]
            }
            val baseInfo = dataList[index]
            visibleIndex++
            if (baseInfo is SecondData && !(baseInfo as SecondData).isExpanded) {
                // Relies on the header's children directly following it and on count matching how
                // many there are. For example, with [header(count 3, collapsed), a, b, c],
                // position 0 returns the header and position 1 returns null. If the header is
                // expanded, position 2 returns b.
                index += (baseInfo as SecondData).count
            }
            index++
        }
        // Reached when position is at or past the number of visible rows.
        return null
    }

    override fun onResume() {
        super.onResume()
        val memoryNumber = MainActivity.getTemperature()
        // Values under 40 count as good, 40 to 59 as too high, and 60 or more as extremely high.
        // For example, 45 picks the second look.
        if (memoryNumber < 40) {
            findViewById<View>(R.id.bg).setBackgroundResource(R.drawable.bg_function_one)
            findViewById<ImageView>(R.id.iv_icon_clean).setImageResource(R.mipmap.icon_cool_down_one)
            findViewById<TextView>(R.id.tv_memory).text = getString(R.string.temperature_good)
        } else if (memoryNumber < 60) {
            findViewById<View>(R.id.bg).setBackgroundResource(R.drawable.bg_function_two)
            findViewById<ImageView>(R.id.iv_icon_clean).setImageResource(R.mipmap.icon_cool_down_two)
            findViewById<TextView>(R.id.tv_memory).text = getString(R.string.temperature_too_high)
        } else {
            findViewById<View>(R.id.bg).setBackgroundResource(R.drawable.bg_function_three)
            findViewById<ImageView>(R.id.iv_icon_clean).setImageResource(R.mipmap.icon_cool_down_three)
            findViewById<TextView>(R.id.tv_memory).text = getString(R.string.temperature_extremely_high)
        }
        findViewById<TextView>(R.id.tv_suggest_number).text = MainActivity.getTemperature().toString()
    }

    inner class CoolDownAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Matches getDataItem's walk, so every position below this count maps to an item.
         */
        override fun getItemCount(): Int {
            var i = 0 + secondDataList.size
            for (secondData in secondDataList) {
                if (secondData.isExpanded) {
                    i += secondData.count
                }
            }
            return i
        }

        /**
         * Header rows have type 0 and app rows type 5. If no item is found, the lookup is logged
         * and the !! below throws.
         */
        override fun getItemViewType(position: Int): Int {
            val dataItem = getDataItem(position)
            if (dataItem == null) {
                CommLog.log(this@CoolDownActivity.getLogTag(), "adapterData = null")
                getDataItem(position)
            }
            return dataItem!!.type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Only type 0 gets the header layout; every other type gets the app-row layout.
            return if (viewType == 0) {
                val layoutInflater = LayoutInflater.from(parent.context)
                SecondDataHolder(layoutInflater.inflate(R.layout.item_cool_down_base, parent, false))
            } else {
                val layoutInflater2 = LayoutInflater.from(parent.context)
                AppViewHolder(layoutInflater2.inflate(R.layout.item_boost, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val dataItem = getDataItem(position)
            // Types other than 0 and 5 leave the holder unbound.
            when (dataItem!!.type) {
                0 -> (holder as SecondDataHolder).bindSecondData(dataItem as SecondData)
                5 -> (holder as AppViewHolder).bindAppInfo(dataItem as AppInfo)
            }
        }
    }

    /**
     * Holds the header row; the view must not be null, because of the !! in the constructor.
     */
    internal inner class SecondDataHolder(view: View?) : RecyclerView.ViewHolder(view!!) {
        private var arrowIcon: ImageView? = null
        private var appContainer: RelativeLayout? = null
        private var cleanNumberText: TextView? = null
        private var progressWheel: ProgressBar? = null
        private var scanCompletedIcon: ImageView? = null

        init {
            cleanNumberText = view?.findViewById(R.id.tv_clean_number)
            progressWheel = view?.findViewById(R.id.progress_wheel)
            scanCompletedIcon = view?.findViewById(R.id.iv_scan_completed)
            appContainer = view?.findViewById(R.id.app_view)
            arrowIcon = view?.findViewById(R.id.iv_arrow)
        }

        /**
         * Shows the app count and puts app icons into the first children of app_view, cast as
         * ImageViews. It fills as many as the smaller of the app count and the child count, so 10
         * apps and 4 children fill children 0 to 3 with the first four icons.
         */
        fun bindSecondData(info: SecondData) {
            cleanNumberText?.text = getString(R.string.clean_number_tips, Integer.valueOf(info.count))
            val arrayList = java.util.ArrayList<Int>()
            for (i in appInfoList.indices) {
                if (i < appContainer!!.childCount) {
                    arrayList.add(i)
                }
            }
            for (num in arrayList) {
                (appContainer?.getChildAt(num) as ImageView).setImageDrawable(appInfoList[num].icon)
            }
            arrowIcon?.setImageResource(if (info.isExpanded) R.mipmap.icon_arrow_up else R.mipmap.icon_arrow_down)
            // While boosting, the header shows the spinner during loading and the check after it.
            // Once boosting ends, only the expand arrow shows.
            if (boosting) {
                arrowIcon?.visibility = View.INVISIBLE
                if (info.isLoading) {
                    progressWheel?.visibility = View.VISIBLE
                    scanCompletedIcon?.visibility = View.GONE
                } else {
                    progressWheel?.visibility = View.GONE
                    scanCompletedIcon?.visibility = View.VISIBLE
                }
            } else {
                arrowIcon?.visibility = View.VISIBLE
                progressWheel?.visibility = View.GONE
                scanCompletedIcon?.visibility = View.GONE
            }
            // Toggling changes the row count by count, so the whole list is refreshed rather than
            // a single row.
            itemView.setOnClickListener {
                if (!boosting) {
                    info.isExpanded = !info.isExpanded
                    findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Holds one app row; the view must not be null, because of the !! in the constructor.
     */
    internal inner class AppViewHolder(view: View?) : RecyclerView.ViewHolder(view!!) {
        private var chooseIcon: ImageView? = null
        private var iconView: ImageView? = null
        private var nameText: TextView? = null

        init {
            nameText = view?.findViewById(R.id.tv_name)
            iconView = view?.findViewById(R.id.icon)
            chooseIcon = view?.findViewById(R.id.iv_choose)
            // The choose icon stays hidden, so rows offer no way to deselect an app.
            chooseIcon?.visibility = View.GONE
        }

        fun bindAppInfo(info: AppInfo) {
            // Glide loads the app's icon into the row.
            Glide.with(this@CoolDownActivity as FragmentActivity).load(info.icon).into(iconView!!)
            nameText?.text = info.name
        }
    }
}
