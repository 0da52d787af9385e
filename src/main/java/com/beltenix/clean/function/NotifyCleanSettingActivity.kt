/*
 * Builds a settings screen that lists installed apps in two collapsible groups, apps whose
 * notifications are cleaned and apps on the whitelist, under a master switch for the whole
 * feature. onCreate loads the packages on an IO coroutine and sorts each into a temporary list by
 * whitelist membership. It then copies those lists into the activity's fields on the main thread
 * and refreshes the adapter. The adapter and both view holders share those lists and the two
 * expanded flags. getItemAt and getItemCount count positions the same way, so a change to one must
 * be matched in the other, and header taps and row switches write back to the flags and to the
 * listener service's whitelist.
 */
package com.beltenix.clean.function

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sdk.comm.StatsReporter
import com.sdk.comm.util.CommUtil
import com.beltenix.clean.BaseActivity
import com.beltenix.clean.R
import com.beltenix.clean.service.MyNotificationListenerService
import com.beltenix.clean.util.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotifyCleanSettingActivity : BaseActivity() {

    var recyclerView: RecyclerView? = null

    /**
     * Read by getItemAt, getItemCount and the header arrows, and flipped only by header taps; both
     * start true so both groups open expanded.
     */
    var interceptExpanded = true
    var whiteExpanded = true

    /**
     * Filled once, on the main thread, after loading; headerList then holds exactly two items, the
     * intercept header at index 0 and the allow header at index 1.
     */
    val interceptList = ArrayList<NotifyItem>()
    val whiteList = ArrayList<NotifyItem>()
    val headerList = ArrayList<NotifyItem>()

    // Maps an adapter position to the intercept header, an intercepted app,
    // the allow header or an allowed app; collapsed groups take no positions.
    private fun getItemAt(position: Int): NotifyItem {
        // Before loading, getItemCount is 0, so this is never reached while headerList is empty.
        // Example with 3 intercepted and 2 allowed apps, both expanded: position 0 is the
        // intercept header, 1 to 3 are intercepted apps, 4 is the allow header, 5 and 6 are
        // allowed apps. If intercept is collapsed, position 1 is the allow header.
        if (position < 1) {
            return headerList[0]
        }
        var prePosition = 1
        // temp is the exclusive end of the intercept range, and prePosition is its start, used to
        // turn a position into a list index.
        var temp = prePosition + if (interceptExpanded) interceptList.size else 0
        if (position < temp) {
            return interceptList[position - prePosition]
        }
        prePosition = temp
        temp += 1
        if (position < temp) {
            return headerList[1]
        }
        prePosition = temp
        temp += if (whiteExpanded) whiteList.size else 0
        if (position < temp) {
            return whiteList[position - prePosition]
        }
        // Reached only for a position at or past getItemCount, for example 7 in the example above.
        throw IllegalStateException("position = $position temp = $temp prePosition = $prePosition")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommUtil.setup(this)
        setContentView(R.layout.activity_notify_clean_setting)
        val topBar = findViewById<ConstraintLayout>(R.id.tool_bar)
        CommUtil.setupToolBar(topBar)
        StatsReporter.reportEvent("1")

        findViewById<View>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // The initial state is set before the listener is attached, so opening the screen does not
        // call enableNotifyClean or report a toggle.
        findViewById<SwitchCompat>(R.id.switch_all)
            .isChecked = MyNotificationListenerService.isNotifyCleanEnabled
        if (MyNotificationListenerService.isNotifyCleanEnabled) {
            findViewById<TextView>(R.id.tv_switch).text = getString(R.string.on)
        } else {
            findViewById<TextView>(R.id.tv_switch).text = getString(R.string.off)
        }
        // Each user toggle passes the new state to the service, reports event "2" when turned on
        // or "3" when turned off, and updates the on/off label.
        findViewById<SwitchCompat>(R.id.switch_all).setOnCheckedChangeListener { _, isChecked ->
            MyNotificationListenerService.enableNotifyClean(isChecked)
            if (isChecked) {
                StatsReporter.reportEvent("2")
                findViewById<TextView>(R.id.tv_switch).text = getString(R.string.on)
            } else {
                StatsReporter.reportEvent("3")
                findViewById<TextView>(R.id.tv_switch).text = getString(R.string.off)
            }
        }
        recyclerView = findViewById(R.id.rv)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = NotifyAdapter()

        // Load installed apps off the main thread, then publish the lists on the main thread
        GlobalScope.launch(Dispatchers.IO) {
            val tempInterceptList = mutableListOf<NotifyItem>()
            val tempWhiteList = mutableListOf<NotifyItem>()
            val tempHeaderList = mutableListOf<NotifyItem>()
            // Each installed package lands in exactly one list. Whitelisted apps go into group 1
            // with the switch off, and all others go into group 0 with the switch on.
            for (i in CommUtil.installedPackages()) {
                val packageName = i.packageName
                if (MyNotificationListenerService.getWhitelist().contains(packageName)) {
                    tempWhiteList.add(NotifyItem().also { item ->
                        item.viewType = 2
                        item.group = 1
                        // Falls back to the generic app string when no name is found.
                        item.label = AppUtils.getAppName(this@NotifyCleanSettingActivity, packageName) ?: getString(R.string.app)
                        item.icon = AppUtils.getAppIcon(this@NotifyCleanSettingActivity, packageName)
                        item.switchOn = false
                        item.packageName = packageName
                    })
                } else {
                    tempInterceptList.add(NotifyItem().also { item ->
                        item.viewType = 2
                        item.group = 0
                        item.label = AppUtils.getAppName(this@NotifyCleanSettingActivity, packageName) ?: getString(R.string.app)
                        item.icon = AppUtils.getAppIcon(this@NotifyCleanSettingActivity, packageName)
                        item.switchOn = true
                        item.packageName = packageName
                    })
                }
            }
            // The header view types 0 and 1 select the header branches in onCreateViewHolder and
            // onBindViewHolder. The insertion order must match the indices getItemAt reads.
            tempHeaderList.add(NotifyItem().also { item ->
                item.group = 0
                item.label = getString(R.string.app_intercept_notify)
                item.viewType = 0
            })
            tempHeaderList.add(NotifyItem().also { item ->
                item.group = 1
                item.label = getString(R.string.app_allow_notify)
                item.viewType = 1
            })
            // The shared lists change only here on the main thread, so the adapter never counts a
            // half-filled list.
            launch(Dispatchers.Main) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                interceptList.addAll(tempInterceptList)
                whiteList.addAll(tempWhiteList)
                headerList.addAll(tempHeaderList)
                recyclerView?.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * viewType 0 is the intercept header, 1 the allow header and 2 an app row; group 0 is
     * intercepted and 1 allowed. App rows always get an icon assigned, which binding dereferences
     * with !!.
     */
    inner class NotifyItem {
        var viewType = 0
        var group = 0
        var label = ""
        var icon: Drawable? = null
        var switchOn = false
        var packageName = ""
    }

    inner class NotifyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // headerList.size is 0 before loading and 2 after, so a collapsed group contributes
            // only its header.
            return headerList.size + (if (interceptExpanded) interceptList.size else 0) + (if (whiteExpanded) whiteList.size else 0)
        }

        override fun getItemViewType(position: Int): Int {
            return getItemAt(position).viewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Both headers share one layout; every other type gets the switch row.
            return if (viewType == 0 || viewType == 1) {
                HeaderViewHolder(layoutInflater.inflate(R.layout.item_notification_setting_base, parent, false))
            } else {
                SwitchViewHolder(layoutInflater.inflate(R.layout.item_notification_setting, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Header titles come from string resources, not from the item's label. The header
            // click handler tells the groups apart by this text, so the two strings must differ.
            if (getItemViewType(position) == 0) {
                (holder as HeaderViewHolder).arrow.setImageResource(
                    if (interceptExpanded) R.mipmap.btn_uninstall_arrow_down else R.mipmap.btn_uninstall_arrow_right
                )
                holder.title.text = getString(R.string.app_intercept_notify)
            } else if (getItemViewType(position) == 1) {
                (holder as HeaderViewHolder).arrow.setImageResource(
                    if (whiteExpanded) R.mipmap.btn_uninstall_arrow_down else R.mipmap.btn_uninstall_arrow_right
                )
                holder.title.text = getString(R.string.app_allow_notify)
            } else {
                val item = getItemAt(position)
                if ((item.group != 0 || interceptExpanded) && (item.group != 1 || whiteExpanded)) {
                    (holder as SwitchViewHolder).itemView.visibility = View.VISIBLE
                    holder.title.text = item.label
                    holder.icon.setImageDrawable(item.icon!!)
                    // Setting isChecked here fires the row's listener, which returns early because
                    // switchOn already matches.
                    holder.switchView.isChecked = item.switchOn
                } else {
                    (holder as SwitchViewHolder).itemView.visibility = View.GONE
                }
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tv_text)
        val arrow: ImageView = itemView.findViewById(R.id.iv_arrow)

        init {
            // Tapping a header collapses or expands its group
            itemView.setOnClickListener {
                // The group is identified by the displayed title; any title other than the allow
                // string toggles the intercept group.
                if (title.text.toString() == getString(R.string.app_allow_notify)) {
                    whiteExpanded = !whiteExpanded
                } else {
                    interceptExpanded = !interceptExpanded
                }
                // A full refresh is needed because the item count grows or shrinks by the whole
                // group's size.
                recyclerView?.adapter?.notifyDataSetChanged()
            }
        }
    }

    inner class SwitchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tv_text)
        val icon: ImageView = itemView.findViewById(R.id.iv_icon)
        val switchView: SwitchCompat = itemView.findViewById(R.id.icon_switch)

        init {
            switchView.setOnCheckedChangeListener { _, isChecked ->
                val item = getItemAt(adapterPosition)
                // Stops the change that binding makes from also editing the whitelist.
                if (item.switchOn == isChecked) return@setOnCheckedChangeListener
                item.switchOn = isChecked
                if (isChecked) {
                    // A checked switch cleans the app's notifications, as intercepted rows load
                    // checked, so it leaves the whitelist; an unchecked one joins it.
                    MyNotificationListenerService.removeFromWhitelist(item.packageName)
                } else {
                    MyNotificationListenerService.addToWhitelist(item.packageName)
                }
                // Rebinding sets isChecked to the value just stored, so the listener returns at
                // the equality check and does not loop.
                recyclerView?.adapter?.notifyItemChanged(adapterPosition)
            }
        }
    }
}
