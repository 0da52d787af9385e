/*
 * Scans app caches and files on a background thread, shows the results as a grouped list whose
 * groups can be collapsed, tracks what the user selects, and hands the checked items to the
 * cleanup screen. The "clean_type" extra picks the groups. A value of 1 shows app caches and
 * installers. A value of 2 shows installers, big files and other files. Any other value shows app
 * caches, installers and big files. startScan fills one item list per group and posts progress and
 * results to the main thread. It then builds displayItems, which holds each header followed by its
 * children, and turns the clean button back on. The adapter maps positions through getItemAt and
 * getFlatPosition. The view holders change per-group counters and sizes, which drive the header
 * icons and the totals.
 */
package com.beltenix.clean

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.sdk.comm.CommLog
import com.beltenix.clean.util.AppUtils
import com.beltenix.clean.util.ScanCallback
import com.beltenix.clean.util.TaskExecutor
import com.beltenix.clean.bean.AppInfo
import com.beltenix.clean.bean.BaseInfo
import com.beltenix.clean.bean.FileInfo
import com.beltenix.clean.bean.SecondData

/**
 * Nearly all state here is read and written on the main thread. The exceptions are the scanner
 * calls inside startScan and the walk over the lists inside startClean.
 */
class CleanActivity : BaseActivity() {
    /**
     * These hold one selected size and one count of checked items for each group. Select-all and
     * the row toggles keep them in step with the items' isChecked flags, and the totals add up the
     * four sizes.
     */
    private var appSize: Long = 0
    private var appCount = 0
    private var fileSize: Long = 0
    private var fileCount = 0
    private var bigFileSize: Long = 0
    private var bigFileCount = 0
    private var otherSize: Long = 0
    private var otherCount = 0
    /**
     * This is copied from the "clean_type" intent extra in onCreate. 1, 2 and every other value
     * each choose a different set of groups.
     */
    private var cleanType = 0

    /**
     * A header tap sets this. Once it is set, the end of the scan no longer forces the installer
     * group open.
     */
    private var hasPendingChange = false
    /**
     * This holds the thread running the scan runnable, so that onDestroy can pass it to
     * AppUtils.stopThread. It goes back to null when that runnable returns.
     */
    private var workerThread: Thread? = null

    /**
     * These are the scan results for each group. They are appended on the main thread after each
     * scanner returns, and startClean and the select-all handler walk them.
     */
    private val appItems = ArrayList<AppInfo>()
    private val apkItems = ArrayList<FileInfo>()
    private val bigFileItems = ArrayList<FileInfo>()
    private val otherFileItems = ArrayList<FileInfo>()

    /**
     * These header objects are reset and reused by startScan. They are BaseInfo entries of
     * displayItems, and the adapter shows them as TYPE_GROUP rows.
     */
    private val appGroup = SecondData()
    private val apkGroup = SecondData()
    private val bigFileGroup = SecondData()
    private val otherFileGroup = SecondData()

    /**
     * These are the headers now shown, in display order. getItemCount, getFlatPosition and every
     * groups.indexOf notification depend on this order and on each header's count and isExpanded.
     * Empty groups are removed from it at the end of the scan.
     */
    private val groups = ArrayList<SecondData>()

    /**
     * At the end of each scan this collects every child item in group order.
     */
    private val adapterItems = ArrayList<BaseInfo>()

    /**
     * This flat list puts each header before all of its children, including the children of
     * collapsed headers. getItemAt skips collapsed children to get adapter positions. Until the
     * scan ends it holds only the headers.
     */
    private val displayItems = ArrayList<BaseInfo>()

    /**
     * This starts true. While it is true, the choose, select-all and expand handlers ignore taps,
     * and the headers show progress instead of the choose icon.
     */
    private var isScanning = true

    /**
     * This keeps the clean button disabled for as long as isScanning is true. startClean also
     * calls it with true, so the button cannot start a second cleanup.
     */
    private fun setScanning(scanning: Boolean) {
        isScanning = scanning
        findViewById<TextView>(R.id.tv_clean).apply {
            isEnabled=!isScanning
        }

    }

    /**
     * This returns at once while a scan runs. When the four counters add up to zero it only shows
     * a toast. Otherwise it disables the button and gathers the checked items of the four lists in
     * the background, in the order app, installer, big file, other. It then opens the cleanup
     * screen on the main thread and finishes this activity.
     */
    private fun startClean() {
        if (!isScanning) {
            // The choice rests on the counters, not on the lists. For example, if every counter is
            // 0 the toast appears even when items are checked.
            if (fileCount + appCount + bigFileCount + otherCount <= 0) {
                AppToast.showMessage(getString(R.string.no_choose_file_tips))
            } else {
                setScanning(true)
                TaskExecutor.runOnBackground {
                    val allItems: MutableList<BaseInfo> = ArrayList()
                    appItems.forEach {
                        if (it.isChecked) {
                            allItems.add(it)
                        }
                    }
                    apkItems.forEach {
                        if (it.isChecked) {
                            allItems.add(it)
                        }
                    }
                    bigFileItems.forEach {
                        if (it.isChecked) {
                            allItems.add(it)
                        }
                    }
                    otherFileItems.forEach {
                        if (it.isChecked) {
                            allItems.add(it)
                        }
                    }
                    TaskExecutor.runOnMainThread {
                        CleanupActivity.startCleanup(this, ArrayList(allItems))
                        finish()
                    }
                }
            }
        }
    }

    /**
     * This clears state, sets up the headers that cleanType selects, and runs the scanners one
     * after another inside a single background runnable. Each scanner's progress callback posts
     * header and counter updates to the main thread. After each scanner returns, a post adds its
     * results and stops that header's spinner. A last post, delayed by 500 ms, builds the final
     * list and ends the scan.
     */
    private fun startScan() {
        setScanning(true)
        appItems.clear()
        apkItems.clear()
        bigFileItems.clear()
        groups.clear()

        appSize = 0
        appCount = 0
        fileSize = 0
        fileCount = 0
        bigFileSize = 0
        bigFileCount = 0

        appGroup.reset()
        appGroup.isLoading = true
        appGroup.title = "应用缓存"
        appGroup.groupType = TYPE_APP
        // The order of the adds fixes the display order: app caches, installers, big files, other
        // files.
        if (cleanType != 2) groups.add(appGroup)

        apkGroup.reset()
        apkGroup.isLoading = true
        apkGroup.title = "安装包"
        apkGroup.groupType = TYPE_FILE
        groups.add(apkGroup)

        bigFileGroup.reset()
        bigFileGroup.isLoading = true
        bigFileGroup.title = "大文件"
        bigFileGroup.groupType = TYPE_BIG_FILE
        if (cleanType != 1) groups.add(bigFileGroup)

        otherFileGroup.reset()
        otherFileGroup.isLoading = true
        otherFileGroup.title = "其他文件"
        otherFileGroup.groupType = TYPE_OTHER
        if (cleanType == 2) groups.add(otherFileGroup)

        // While the scan runs only the headers are listed, each with its own spinner. Children
        // join the list in the final post.
        displayItems.addAll(groups)

        TaskExecutor.runOnBackground(Runnable {
            // This is stored so that onDestroy can stop a scan that is still running.
            workerThread = Thread.currentThread()
            if (cleanType != 2) {
                // The scan runs synchronously on this thread. A null result adds nothing.
                val result = AppUtils.scanAppCache(this@CleanActivity, object : ScanCallback {
                    // The header size and appSize both take the progress size. appCount counts
                    // only the items reported as already checked.
                    override fun onProgress(size: Long, total: Long, info: BaseInfo) {
                        TaskExecutor.runOnMainThread(Runnable {
                            appGroup.sizeText = AppUtils.formatSize(size)
                            appGroup.size = size
                            findViewById<RecyclerView>(R.id.recyclerView)
                                .adapter?.notifyItemChanged(groups.indexOf(appGroup))
                            appSize = size
                            if (info.isChecked) {
                                appCount++
                            }
                            updateSizeText()
                        })
                    }
                })
                TaskExecutor.runOnMainThread(Runnable {
                    result?.let { appItems.addAll(it) }
                    appGroup.isLoading = false
                    findViewById<RecyclerView>(R.id.recyclerView)
                        .adapter?.notifyItemChanged(groups.indexOf(appGroup))
                })
            }

            // This runs for every cleanType. Its first argument is true unless cleanType is 1.
            val apks = AppUtils.scanApkFiles(cleanType != 1, object : ScanCallback {
                override fun onProgress(size: Long, total: Long, info: BaseInfo) {
                    TaskExecutor.runOnMainThread(Runnable {
                        apkGroup.sizeText = AppUtils.formatSize(size)
                        apkGroup.size = size
                        // Unlike the header, which takes size, fileSize takes the scanner's total,
                        // and that total feeds the summed figure.
                        fileSize = total
                        updateSizeText()
                        findViewById<RecyclerView>(R.id.recyclerView)
                            .adapter?.notifyItemChanged(groups.indexOf(apkGroup))
                        if (info.isChecked) {
                            fileCount++
                        }
                    })
                }
            })
            TaskExecutor.runOnMainThread(Runnable {
                apkItems.addAll(apks)
                apkGroup.isLoading = false
                findViewById<RecyclerView>(R.id.recyclerView)
                    .adapter?.notifyItemChanged(groups.indexOf(apkGroup))
            })

            if (cleanType != 1) {
                val bigFiles = AppUtils.scanBigFiles(object : ScanCallback {
                    override fun onProgress(size: Long, total: Long, info: BaseInfo) {
                        TaskExecutor.runOnMainThread(Runnable {
                            bigFileGroup.sizeText = AppUtils.formatSize(size)
                            bigFileGroup.size = size
                            findViewById<RecyclerView>(R.id.recyclerView)
                                .adapter?.notifyItemChanged(groups.indexOf(bigFileGroup))
                            // bigFileSize takes total while the header shows size.
                            bigFileSize = total
                            updateSizeText()
                            if (info.isChecked) {
                                bigFileCount++
                            }
                        })
                    }
                })
                TaskExecutor.runOnMainThread(Runnable {
                    if (bigFiles.isNotEmpty()) {
                        bigFileItems.addAll(bigFiles)
                    }
                    bigFileGroup.isLoading = false
                    findViewById<RecyclerView>(R.id.recyclerView)
                        .adapter?.notifyItemChanged(groups.indexOf(bigFileGroup))
                })
            }

            if (cleanType == 2) {
                val otherFiles = AppUtils.scanOtherFiles(object : ScanCallback {
                    override fun onProgress(size: Long, total: Long, info: BaseInfo) {
                        TaskExecutor.runOnMainThread(Runnable {
                            otherFileGroup.sizeText =
                                AppUtils.formatSize(size)
                            otherFileGroup.size = size
                            findViewById<RecyclerView>(R.id.recyclerView)
                                .adapter?.notifyItemChanged(groups.indexOf(otherFileGroup))
                            // otherSize takes total while the header shows size.
                            otherSize = total
                            updateSizeText()
                            if (info.isChecked) {
                                otherCount++
                            }
                        })
                    }
                })
                TaskExecutor.runOnMainThread(Runnable {
                    if (otherFiles.isNotEmpty()) {
                        otherFileItems.addAll(otherFiles)
                    }
                    otherFileGroup.isLoading = false
                    findViewById<RecyclerView>(R.id.recyclerView)
                        .adapter?.notifyItemChanged(groups.indexOf(otherFileGroup))
                })

            }
            // This runs 500 ms after it is posted. For each group that has items, it sets the
            // header's count and adds the header and then its items to displayItems. Empty groups
            // are removed from groups, so the adapter stops counting them. For example, three app
            // items and no installers give [appGroup, a1, a2, a3, ...], and apkGroup leaves
            // groups.
            TaskExecutor.runOnMainThread(Runnable {
                displayItems.clear()
                if (appItems.isNotEmpty()) {
                    appGroup.count = appItems.size
                    displayItems.add(appGroup)
                    displayItems.addAll(appItems)
                } else {
                    groups.remove(appGroup)
                }
                if (apkItems.isNotEmpty()) {
                    // The installer group opens by itself unless a header tap has set
                    // hasPendingChange.
                    if (!hasPendingChange) {
                        apkGroup.isExpanded = true
                    }
                    apkGroup.count = apkItems.size
                    displayItems.add(apkGroup)
                    displayItems.addAll(apkItems)
                } else {
                    groups.remove(apkGroup)
                }
                if (bigFileItems.isNotEmpty()) {
                    bigFileGroup.count = bigFileItems.size
                    displayItems.add(bigFileGroup)
                    displayItems.addAll(bigFileItems)
                } else {
                    groups.remove(bigFileGroup)
                }
                if (otherFileItems.isNotEmpty()) {
                    otherFileGroup.count = otherFileItems.size
                    displayItems.add(otherFileGroup)
                    displayItems.addAll(otherFileItems)
                }else {
                    groups.remove(otherFileGroup)
                }
                adapterItems.addAll(appItems)
                adapterItems.addAll(apkItems)
                adapterItems.addAll(bigFileItems)
                adapterItems.addAll(otherFileItems)

               findViewById<RecyclerView>(R.id.recyclerView)
                    .adapter?.notifyDataSetChanged()

                // This turns the clean button and the choose and expand handlers back on, and it
                // hides the header spinners on the next bind.
                setScanning(false)
            }, 500L)
            // This clears the reference once the scanners return, although the 500 ms post may
            // still be waiting.
            workerThread = null
        })
    }

    /**
     * This formats the sum of the four sizes and splits it at the first space into the number view
     * and the unit view. A string such as "12.5 MB" gives "12.5" and "MB", so the formatted text
     * needs a space. Only the scan callbacks call this.
     */
    private fun updateSizeText() {
        val size = AppUtils.formatSize(appSize + fileSize + bigFileSize+otherSize)
        findViewById<TextView>(R.id.tv_suggest_number).apply {
            text = size.substring(0, size.indexOf(" "))
        }
        findViewById<TextView>(R.id.tv_suggest_unit).apply {
            text = size.substring(size.indexOf(" ") + 1, size.length)
        }

        updateSelectedText()
    }

    /**
     * This puts the same summed size into the selected label and into the clean button text.
     * Selection changes call only this, so the number and unit views keep the last value set
     * during the scan.
     */
    private fun updateSelectedText() {
        val size = AppUtils.formatSize(appSize + fileSize + bigFileSize+otherSize)
        findViewById<TextView>(R.id.tv_selected).apply {
            text = getString(R.string.chosen_size, size)
        }

        findViewById<TextView>(R.id.tv_clean).apply {
            text = getString(R.string.clean_chosen_size, size)
        }
    }

    /**
     * Maps an adapter position to its item; the children of a collapsed group are skipped.
     */
    fun getItemAt(index: Int): BaseInfo? {
        val size = displayItems.size
        var counter = 0
        var i = 0
        while (i < size) {
            if (counter == index) return displayItems[i]
            val item = displayItems[i]
            i++
            counter++
            if (item is SecondData && !item.isExpanded) {
                i += item.count
            }
        }
        return null
    }

    /**
     * Returns the adapter position of the group header that holds the given position.
     */
    fun getFlatPosition(index: Int): Int {
        // pos is the position of the current header, and end is its last child when expanded or
        // the header itself when collapsed. The first group whose range reaches index wins. With A
        // collapsed and B expanded with count 1, index 2 gives A at 0 to 0, then B at 1 to 2, and
        // returns 1. An index beyond every group returns 0.
        var pos = 0
        for (group in groups) {
            if (pos == index) return pos
            val end = if (group.isExpanded) group.count + pos else pos
            if (end >= index) {
                return pos
            }
            pos = end + 1
        }
        return 0
    }

    /**
     * The adapter is attached before startScan, so the scan's notify posts always find it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.initStatusBar(this)
        setContentView(R.layout.activity_clean)

        findViewById<LinearLayout>(R.id.tool_bar).apply {
            AppUtils.setupToolbar(this)
        }

        findViewById<ImageView>(R.id.iv_back).apply {
            setOnClickListener {
                finish()
            }
        }

        findViewById<TextView>(R.id.tv_suggest).apply {
            val params = this.layoutParams as ViewGroup.MarginLayoutParams
            // This sets the label's bottom margin to the number view's font descent minus its own.
            // For example, descents of 20 and 8 give a margin of 12.
            params.bottomMargin =
                this@CleanActivity.findViewById<TextView>(R.id.tv_suggest_number).paint.fontMetrics.descent.toInt() - this@CleanActivity.findViewById<TextView>(
                    R.id.tv_suggest
                ).paint.fontMetrics.descent.toInt()
        }

        findViewById<TextView>(R.id.tv_clean).apply {
            setOnClickListener {
                startClean()
            }
        }

        // When the extra is missing this is 0, which takes every "else" branch.
        cleanType = intent.getIntExtra("clean_type", 0)

        findViewById<TextView>(R.id.tv_title).apply {
            when (cleanType) {
                1 -> setText(R.string.garbage_cleanup)
                2 -> setText(R.string.file_clean)
                else -> setText(R.string.space_clean)
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@CleanActivity, LinearLayoutManager.VERTICAL, false)
            adapter = CleanAdapter()
        }
        // Before any selection this shows the formatted size of zero.
        updateSelectedText()
        val totalRam = AppUtils.getTotalMemory()
        val usedRam: Float = (totalRam - AppUtils.getAvailableMemory()).toFloat()
        // r is used memory as a percentage of total memory. Below 40 gives the first background
        // and icon, below 70 the second, and anything else the third. For example, total 8000 with
        // 3000 free gives 62.5, which picks the second set.
        val r: Float = usedRam * 100 / totalRam
        if (r < 40) {
            findViewById<View>(R.id.bg).setBackgroundResource(R.drawable.bg_function_one)
            findViewById<ImageView>(R.id.iv_icon_clean).setImageResource(R.mipmap.icon_clean_one)
        } else if (r < 70) {
            findViewById<View>(R.id.bg).setBackgroundResource(R.drawable.bg_function_two)
            findViewById<ImageView>(R.id.iv_icon_clean).setImageResource(R.mipmap.icon_clean_two)
        } else {
            findViewById<View>(R.id.bg).setBackgroundResource(R.drawable.bg_function_three)
            findViewById<ImageView>(R.id.iv_icon_clean).setImageResource(R.mipmap.icon_clean_three)
        }

        startScan()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This passes the scan thread, or null once the scan runnable has returned.
        AppUtils.stopThread(workerThread)
    }

    /**
     * The adapter reads the activity's groups and displayItems directly. Every change to
     * expansion, counts or group membership must therefore be followed by a notify call on it.
     */
    inner class CleanAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // The count is the number of headers plus the children of the expanded headers. For
            // example, two headers where one is expanded with count 3 give 5. This must agree with
            // getItemAt, which returns null past its last position.
            var count = 0 + groups.size
            for (group in groups) {
                count = if (group.isExpanded) count + group.count else count
            }
            return count
        }

        /**
         * The view type is the item's own type field: TYPE_GROUP for headers, or the item kind for
         * children.
         */
        override fun getItemViewType(position: Int): Int {
            val item = getItemAt(position)
            if (item == null) {
                CommLog.log(getLogTag(), "adapterData = null")
                getItemAt(position)
            }
            return item!!.type
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // File, other and big file types all fall into this else branch and share
            // FileViewHolder. They also use the same row layout as apps.
            return when (viewType) {
                TYPE_GROUP -> GroupViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_clean_base, parent, false)
                )
                TYPE_APP -> AppViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_clean, parent, false)
                )
                else -> FileViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_clean, parent, false)
                )
            }

        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {
            // The casts follow the same type mapping as onCreateViewHolder. A type outside the
            // five constants binds nothing.
            val data: BaseInfo = getItemAt(position)!!
            when (data.type) {
                TYPE_GROUP -> (holder as GroupViewHolder).bind(data as SecondData)
                TYPE_APP -> (holder as AppViewHolder).bind(data as AppInfo)
                TYPE_FILE,TYPE_OTHER,TYPE_BIG_FILE -> (holder as FileViewHolder).bind(data as FileInfo)
            }
        }

    }

    /**
     * This holder shows a group header. Each view lookup may be null, and every use goes through a
     * safe call.
     */
    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView? = itemView.findViewById(R.id.tv_name)
        private val tvSize: TextView? = itemView.findViewById(R.id.tv_size)
        private val progressWheel: ProgressBar? = itemView.findViewById(R.id.progress_wheel)
        private val ivScanCompleted: ImageView? = itemView.findViewById(R.id.iv_scan_completed)
        private val ivChoose: ImageView? = itemView.findViewById(R.id.iv_choose)
        private val ivArrow: ImageView? = itemView.findViewById(R.id.iv_arrow)
        fun bind(groupData: SecondData) {
            tvName?.setText(groupData.title)
            tvSize?.text = groupData.sizeText


            val arrowIcon = if (groupData.isExpanded) R.mipmap.icon_arrow_up
            else R.mipmap.icon_arrow_down

            // The choose icon shows all selected only when the group's counter equals its item
            // count. For example, 4 installers with fileCount 3 show the unselected icon. The last
            // branch covers TYPE_BIG_FILE and any other groupType.
            var icon = R.mipmap.iv_choose_no
            if (TYPE_APP == groupData.groupType) {
                if (appCount == groupData.count) {
                    icon = R.mipmap.iv_choose_all
                }
            } else if (TYPE_FILE == groupData.groupType) {
                if (fileCount == groupData.count) {
                    icon = R.mipmap.iv_choose_all
                }
            }else if (TYPE_OTHER == groupData.groupType) {
                if (otherCount == groupData.count) {
                    icon = R.mipmap.iv_choose_all
                }
            } else {
                if (bigFileCount == groupData.count) {
                    icon = R.mipmap.iv_choose_all
                }
            }
            ivChoose?.setImageResource(icon)
            // This is select-all. If the counter equals the count, every item is unchecked and the
            // counter and size go to zero. Otherwise every item is checked, the size becomes the
            // sum and the counter becomes the count. The whole list refreshes because child check
            // states changed.
            ivChoose?.setOnClickListener {
                if (!isScanning) {
                    if (TYPE_APP == groupData.groupType) {
                        if (appCount == groupData.count) {
                            appItems.forEach { it.isChecked = false }
                            appSize = 0
                            appCount = 0
                        } else {
                            // For example, app items of size 100 and 300 give appSize 400 and
                            // appCount 2.
                            var size: Long = 0
                            appItems.forEach {
                                size += it.size
                                it.isChecked = true
                            }
                            appSize = size
                            appCount = groupData.count
                        }
                    } else if (TYPE_FILE == groupData.groupType) {
                        if (fileCount == groupData.count) {
                            apkItems.forEach { it.isChecked = false }
                            fileCount = 0
                            fileSize = 0

                        } else {
                            var size: Long = 0
                            apkItems.forEach {
                                it.isChecked = true
                                size += it.size
                            }
                            fileSize = size
                            fileCount = groupData.count
                        }
                    }else if (TYPE_OTHER == groupData.groupType) {
                        if (otherCount == groupData.count) {
                            otherFileItems.forEach { it.isChecked = false }
                            otherSize = 0
                            otherCount = 0

                        } else {
                            var size: Long = 0
                            otherFileItems.forEach {
                                it.isChecked = true
                                size += it.size
                            }
                            otherSize = size
                            otherCount = groupData.count
                        }
                    } else {
                        if (bigFileCount == groupData.count) {
                            bigFileItems.forEach { it.isChecked = false }
                            bigFileSize = 0
                            bigFileCount = 0
                        } else {
                            var size: Long = 0
                            bigFileItems.forEach {
                                it.isChecked = true
                                size += it.size
                            }
                            bigFileSize = size
                            bigFileCount = groupData.count
                        }
                    }
                    updateSelectedText()
                    this@CleanActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                }
            }
            ivArrow?.setImageResource(arrowIcon)
            // During the scan the choose icon is hidden, and isLoading picks either the spinner or
            // the completed mark. After the scan only the choose icon is visible.
            if (isScanning) {
                ivChoose?.setVisibility(View.INVISIBLE)
                if (groupData.isLoading) {
                    progressWheel?.setVisibility(View.VISIBLE)
                    ivScanCompleted?.setVisibility(View.GONE)
                } else {
                    progressWheel?.setVisibility(View.GONE)
                    ivScanCompleted?.setVisibility(View.VISIBLE)
                }
            } else {
                ivChoose?.setVisibility(View.VISIBLE)
                progressWheel?.setVisibility(View.GONE)
                ivScanCompleted?.setVisibility(View.GONE)
            }
            // A full refresh is needed because expanding or collapsing changes the item count and
            // shifts every later position.
            itemView.setOnClickListener {
                if (!isScanning) {
                    hasPendingChange = true
                    groupData.isExpanded = !groupData.isExpanded
                    this@CleanActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * This holder is used for installer, big file and other file rows.
     */
    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView? = itemView.findViewById(R.id.tv_name)
        private val icon: ImageView? = itemView.findViewById(R.id.icon)
        private val ivChoose: ImageView? = itemView.findViewById(R.id.iv_choose)
        private val tvSize: TextView? = itemView.findViewById(R.id.tv_size)
        private val tvCleanDes: TextView? = itemView.findViewById(R.id.tv_clean_des)
        fun bind(fileInfo: FileInfo) {
            fileInfo.apply {
                // Rows with an empty desc take their icon from the path. Rows with a desc use the
                // installer icon. Without a path the icon is left unchanged.
                if (path != null) {
                    if (TextUtils.isEmpty(fileInfo.desc)){
                        Glide.with(this@CleanActivity)
                            .load(AppUtils.fileIconRes(path!!))
                            .into(icon!!)
                    }else{
                        Glide.with(this@CleanActivity)
                            .load(R.mipmap.icon_apk)
                            .into(icon!!)
                    }
                }
                // A tap shows the path and the formatted size. The positive button performs the
                // choose click only when the item is unchecked, so it can select but never
                // deselect.
                itemView.setOnClickListener {
                    if (fileInfo.path!=null){
                        val builder = AlertDialog.Builder(this@CleanActivity)
                        builder.setMessage(path.toString())
                            .setPositiveButton("选中", DialogInterface.OnClickListener { _, _ ->
                                if (!isChecked) {
                                    ivChoose?.performClick()
                                }
                            })
                            .setNegativeButton("取消",NoOpClickListener)
                            .setTitle(AppUtils.formatSize(fileInfo.size))
                            .show()
                    }
                }

                tvName?.setText(fileInfo.name)
                tvSize?.text = AppUtils.formatSize(fileInfo.size)
                // The desc is shown when present. Otherwise the formatted modification time is
                // shown.
                if (TextUtils.isEmpty(fileInfo.desc)){
                    tvCleanDes?.setText(AppUtils.formatDate(fileInfo.modifiedTime))
                }else{
                    tvCleanDes?.setText(fileInfo.desc)
                }


                val i = if (isChecked) R.mipmap.iv_choose_all
                else R.mipmap.iv_choose_no

                ivChoose?.setImageResource(i)
                // The item type picks the counters: big file, other, or installer for every other
                // type. The counters change before isChecked flips. The row refreshes, and then
                // its header, found through getFlatPosition, refreshes so its select-all icon
                // follows the new count.
                ivChoose?.setOnClickListener {
                    if (!isScanning) {
                        // This captures the state before the flip. Both branches and the negation
                        // read it.
                        val isChecked = isChecked
                        if (isChecked) {
                            if (TYPE_BIG_FILE == fileInfo.type) {
                                bigFileCount--
                                bigFileSize -= fileInfo.size
                            } else if (TYPE_OTHER == fileInfo.type) {
                                otherCount--
                                otherSize -= fileInfo.size
                            }else {
                                fileCount--
                                fileSize -= fileInfo.size
                            }

                        } else {
                            if (TYPE_BIG_FILE == fileInfo.type) {
                                bigFileCount++
                                bigFileSize += fileInfo.size
                            } else if (TYPE_OTHER == fileInfo.type) {
                                otherCount++
                                otherSize += fileInfo.size
                            }else {
                                fileCount++
                                fileSize += fileInfo.size
                            }
                        }
                        updateSelectedText()
                        fileInfo.isChecked = !isChecked
                        this@CleanActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemChanged(adapterPosition)
                        this@CleanActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemChanged(getFlatPosition(adapterPosition))
                    }
                }
            }
        }
    }

    /**
     * This holder shows an app cache row.
     */
    inner class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView? = itemView.findViewById(R.id.tv_name)
        private val icon: ImageView? = itemView.findViewById(R.id.icon)
        private val ivChoose: ImageView? = itemView.findViewById(R.id.iv_choose)
        private val tvSize: TextView? = itemView.findViewById(R.id.tv_size)
        private val tvCleanDes: TextView? = itemView.findViewById(R.id.tv_clean_des)
        fun bind(appInfo: AppInfo) {
            tvSize?.text = appInfo.sizeText
            // The size is captured at bind time, and the toggle below adds or subtracts it.
            val size = appInfo.size
            // Leftovers from uninstalled apps show their name with a suffix. Installed apps show
            // their label.
            if (appInfo.isUninstalled) {
                tvName?.text = appInfo.name + " （卸载残留）"
            } else {
                tvName?.text = appInfo.label
            }
            val i =
                if (appInfo.isChecked) R.mipmap.iv_choose_all else R.mipmap.iv_choose_no
            ivChoose?.apply {
                setImageResource(i)
            }
            // This follows the same pattern as file rows: it adjusts appCount and appSize, flips
            // the flag, and refreshes the row and then its header.
            ivChoose?.setOnClickListener {
                if (!isScanning) {
                    val isChecked = appInfo.isChecked
                    if (isChecked) {
                        appCount--
                        appSize -= size
                    } else {
                        appCount++
                        appSize += size
                    }
                    appInfo.isChecked = !isChecked
                    this@CleanActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemChanged(adapterPosition)
                    this@CleanActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemChanged(getFlatPosition(adapterPosition))

                    updateSelectedText()
                }
            }

            tvCleanDes?.setText(R.string.does_not_affect_use_after_cleaning)
            icon?.setImageDrawable(appInfo.icon)
        }
    }

    /**
     * TYPE_GROUP marks header rows. The other values serve both as a child item's type and as a
     * header's groupType.
     */
    companion object {
        const val TYPE_GROUP = 0
        const val TYPE_APP = 1
        const val TYPE_FILE = 2
        const val TYPE_OTHER = 3
        const val TYPE_BIG_FILE = 4
    }
}
