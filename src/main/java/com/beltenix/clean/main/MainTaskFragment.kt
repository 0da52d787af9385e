/*
 * Drives the task and rewards screen: it loads user info, signs the user in for the day, shows the
 * weekly sign-in state and the task list, and launches the boost, clean and game activities. User
 * info arrives through the repository's user LiveData. The first successful value shows the
 * one-time new-user envelope and starts the try-sign-in request, whose result fills
 * signInWeekData, the sign-in view and the task rows. Dialogs follow a set order: the envelope
 * comes first, and the sign-in reward dialog follows when it is dismissed. Both wait while an auto
 * boost started in onCreate is still running. updateLoadingState switches the content, failure and
 * loading panels, and loadFailCode records which request the retry button repeats.
 */
package com.beltenix.clean.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.sdk.comm.CommLog
import com.sdk.comm.StatsReporter
import com.sdk.comm.util.CommUtil
import com.sdk.comm.util.track.FunctionTracker
import com.sdk.network.ApiResult
import com.sdk.network.NetworkCallbacks
import com.sdk.network.bean.BaseResponseData
import com.beltenix.clean.AppToast
import com.beltenix.clean.R
import com.beltenix.clean.base.BonusDialog
import com.beltenix.clean.base.CheckInDialog
import com.beltenix.clean.base.TaskRewardDialog
import com.beltenix.clean.bean.SignInWeekResponse
import com.beltenix.clean.bean.TrySignInResponse
import com.beltenix.clean.bean.UserInfoBean
import com.beltenix.clean.bean.UserTask
import com.beltenix.clean.repository.GoldRepository
import com.beltenix.clean.AlreadyCleanActivity
import com.beltenix.clean.BoostActivity
import com.beltenix.clean.CleanActivity
import com.beltenix.clean.CoolDownActivity
import com.beltenix.clean.idiom.GuessIdiomActivity
import com.beltenix.clean.lottery.LotteryActivity
import com.beltenix.clean.scratch.ScratchActivity
import com.beltenix.clean.view.SignInLayout
import com.beltenix.clean.withdraw.WithdrawActivity
import kotlinx.android.synthetic.main.fragment_task.*
import me.yokeyword.fragmentation.SupportFragment
import permissions.dispatcher.PermissionRequest

class MainTaskFragment : SupportFragment() {
    /**
     * True while the BonusDialog is up; maybeShowSignInDialog returns early then, so the two
     * reward dialogs never stack, and the envelope's dismissal retries the sign-in dialog.
     */
    private var isEnvelopeShowing = false
    /**
     * Set only after the auto boost launched in onCreate; blocks both reward dialogs until
     * onActivityResult sees request code 1.
     */
    private var waitingForActivityResult = false
    /**
     * Tasks in display order; entry i is bound to the i-th child view of ll_task_content, so its
     * size must not exceed the inflated rows.
     */
    private val taskList = ArrayList<UserTask>()
    /**
     * Makes sure the user-info request and the LiveData observer are set up once, on the first
     * visibility only.
     */
    private var isFirstVisible = true
    private var awaitingFirstUserData = true    //尚未收到首个用户数据
    /**
     * -1 means no failure recorded, 1 a user-info failure and 2 a sign-in failure; the retry
     * button uses it to choose which request to repeat.
     */
    private var loadFailCode = -1

    //等待启动（加速或清理）
    private var pendingFunctionType = -1

    /**
     * Null until trySignIn succeeds; the sign-in dialogs update its bit masks in place and then
     * call refreshSignInView.
     */
    private var signInWeekData: SignInWeekResponse? = null

    /**
     * Gold from today's sign-in that has not been shown in a dialog yet; it is zeroed when the
     * dialog opens, so the dialog appears at most once per award.
     */
    private var pendingAddGold = 0L

    /**
     * Re-renders the rows on every visibility, because the done state of the boost and clean tasks
     * is read from preferences that other screens can change.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        CommLog.log("MainTaskFragment", "onSupportVisible")
        StatsReporter.reportPageVisible(2)
        renderTaskList()
        if (isFirstVisible) {
            isFirstVisible = false

            requestUserInfo()
            GoldRepository.get().getUserLiveData()
                .observe(viewLifecycleOwner, Observer {
                    when (it) {
                        is ApiResult.Success<*> -> {
                            // The sign-in request waits for the first user data. The flag is
                            // cleared before maybeShowRedEnvelope because that method returns
                            // while the flag is still set.
                            if (awaitingFirstUserData) {
                                awaitingFirstUserData = false
                                maybeShowRedEnvelope()

                                requestTrySignIn()
                            }
                            handleUserInfo(it)
                        }

                        is ApiResult.ErrorResult -> {
                            AppToast.showMessage(getString(R.string.user_info_load_fail))
                            // Failure code 1 makes the retry button repeat requestUserInfo.
                            updateLoadingState(false, true, false, 1)
                        }
                    }
                })
        }
    }

    /**
     * Shows the loading panel, then asks the repository to sign in for today. On a non-null result
     * it stores the week data, handles any gold awarded, rebuilds the sign-in view and task rows,
     * and shows the content.
     */
    private fun requestTrySignIn() {
        updateLoadingState(false, false, true)      //显示加载中

        GoldRepository.get().trySignIn(
            this,
            object : NetworkCallbacks.ResponseListener<TrySignInResponse> {
                override fun onSuccess(responseData: BaseResponseData<TrySignInResponse>) {
                    responseData.result?.let {
                        signInWeekData = it.sign_in_week_data

                        // A positive add_gold means this call awarded gold; the dialog may be
                        // deferred if the envelope or an auto boost is pending.
                        if (it.add_gold > 0) {
                            StatsReporter.reportSignIn(1)
                            StatsReporter.reportAddGold(it.add_gold.toString())
                            pendingAddGold = it.add_gold
                            maybeShowSignInDialog()
                        } else {
                            StatsReporter.reportSignIn(2)
                            AppToast.showMessage("已签到")
                        }

                        refreshSignInView()             //显示签到布局
                        // Rows are appended to ll_task_content on every call to buildTaskList.
                        buildTaskList(it.user_tasks)    //构建任务列表

                        updateLoadingState(true, false, false)  //显示完成
                    }
                }

                override fun onError(t: Throwable) {
                    AppToast.showMessage(getString(R.string.sign_in_load_fail))
                    // Failure code 2 makes the retry button repeat requestTrySignIn.
                    updateLoadingState(
                        false,
                        true,
                        false,
                        2
                    )     //显示失败
                }
            }
        )

    }

    /**
     * If the first-auto-boost flag was never written, it defaults to
     * CommUtil.isPromotionPackage(). When it is true, the flag is cleared, the boost is launched
     * for a result, and the reward dialogs are held back. Otherwise any function stored through
     * setPendingFunction runs now.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val autoBoost = CommUtil.sp.getBoolean(
            "key_first_auto_boost",
            CommUtil.isPromotionPackage()
        )
        if (autoBoost) {
            CommUtil.sp.putBoolean("key_first_auto_boost", false)
            // Passing true keeps openFunction from clearing key_first_auto_boost_ad.
            openFunction(2, true)
            waitingForActivityResult = true
        } else {
            consumePendingFunction()
        }
    }

    /**
     * Runs and clears the stored function type. Values of 0 or less mean nothing is pending. Only
     * 1 and 2 launch anything; larger values are cleared without effect.
     */
    fun consumePendingFunction() {
        val pendingType = pendingFunctionType
        if (pendingType <= 0) {
            return
        }
        if (pendingType == 1) {
            openFunction(1)
        } else if (pendingType == 2) {
            openFunction(2)
        }
        pendingFunctionType = -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_task, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Request code 1 comes from the BoostActivity launch in openFunction. Clearing the wait lets
     * the envelope show, and its dismissal then tries the sign-in dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && waitingForActivityResult) {
            waitingForActivityResult = false
            maybeShowRedEnvelope()
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant results are passed, with this fragment, to MainPermissionHelper.
        MainPermissionHelper.handleResult(this, requestCode, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CommUtil.setupToolBar(tool_bar)

        tv_withdraw.setOnClickListener {
            StatsReporter.reportWithdraw(1, GoldRepository.get().currentUserInfo())
            startActivity(Intent(context, WithdrawActivity::class.java))
        }

        // Placeholder zeros remain until handleUserInfo receives the first user data.
        tv_gold_count.text = "0"
        tv_earn_money.text = getString(R.string.format_earn_money, "0")
        tv_today_obtain_gold_number.text = getString(R.string.today_get_count, "0")
        tv_already_sign_in_day.text = getString(R.string.format_sign_in_day_count, 0)

        (layout_sign_in as SignInLayout).signInClickCallback = object : SignInLayout.SignInClickCallback {
            override fun onAdSignIn(dateWeek: String, day: Int) {
                // Reads signInWeekData with !!, so this expects the sign-in data to have loaded
                // before the layout reports a click.
                val dayGold = signInWeekData!!.sign_in_plan_data.getDayInWeekGold(day)
                StatsReporter.reportSignInGold(dayGold.toString(), 1.toString())
                CheckInDialog(dayGold, dateWeek, day, true, false, {
                    //点击签到
                    signInWeekData?.let {
                        // Confirming the ad sign-in sets the day's bit in the double mask; for
                        // example, day 3 turns mask 0 into 8.
                        it.sign_in_week_double =
                            it.sign_in_week_double.setBit(day)
                        refreshSignInView()
                    }

                }, activity!!).show()
            }

            override fun onSignIn(dateWeek: String, day: Int) {
                val dayGold = signInWeekData!!.sign_in_plan_data.getDayInWeekGold(day)
                CheckInDialog(dayGold, dateWeek, day, true, true, {
                    //点击签到
                    signInWeekData?.let {
                        // A plain sign-in sets the same day bit, but in sign_in_week, which is the
                        // mask refreshSignInView counts.
                        it.sign_in_week = it.sign_in_week.setBit(day)
                        refreshSignInView()
                    }
                }, activity!!).show()
            }

            override fun onTodayUnused() {
                throw  IllegalStateException("今日签到 理论应该不需要用到")
            }

            override fun onIdle() {
                //不处理
            }
        }

        //加载失败布局重试
        layout_load_fail.findViewById<View>(R.id.tv_retry).setOnClickListener {
            // Code 1 repeats the user-info request; any other recorded code repeats the sign-in
            // request.
            StatsReporter.reportLoadRetry(loadFailCode)
            if (loadFailCode == 1)
                requestUserInfo()
            else
                requestTrySignIn()
        }

        updateLoadingState(false, false, true)
    }

    /**
     * The result is not returned here; it arrives through the LiveData observed in
     * onSupportVisible.
     */
    private fun requestUserInfo() {
        updateLoadingState(false, false, true)      //显示加载中
        GoldRepository.get().loadUserInfo()
    }

    private fun Boolean.toVisibility(): Int {
        return if (this) View.VISIBLE else View.GONE
    }

    /**
     * Each panel's visibility is set on its own. A failure code is reported and stored only when
     * it is positive and the failure panel is not already visible, so a second failure before any
     * retry keeps the first code. The default of -1 and a null value record nothing.
     */
    private fun updateLoadingState(
        isSuccess: Boolean,
        isFail: Boolean,
        isLoading: Boolean,
        loadFailCode: Int? = -1
    ) {
        if (loadFailCode != null && loadFailCode > 0 && layout_load_fail.visibility != View.VISIBLE) {
            StatsReporter.reportLoadFail(loadFailCode)
            this.loadFailCode = loadFailCode
        }
        content.visibility = isSuccess.toVisibility()
        layout_load_fail.visibility = isFail.toVisibility()
        layout_loading.visibility = isLoading.toVisibility()
    }

    private fun handleUserInfo(result: ApiResult<*>) {
        when (result) {
            is ApiResult.Success<*> -> {
                // Any data that is not a UserInfoBean is ignored.
                val userInfo = result.getData() as? UserInfoBean ?: return
                val gold = userInfo.user_gold
                //金币
                tv_gold_count.text = gold.toString()
                //金额
                (if (gold > 0) String.format("%.2f", gold * 1f / 10000) else "0").let {
                    tv_earn_money.text = getString(R.string.format_earn_money, it)
                }
                //今日获得
                val get = userInfo.add_gold_today
                tv_today_obtain_gold_number.text = getString(R.string.today_get_count, get.toString())
            }
        }
    }

    /**
     * The envelope shows only when no auto boost is pending, the first user data has arrived, and
     * the preference is still at its default of true. It is called after the first user data and
     * again after the boost result, and whichever call passes all checks shows it.
     */
    private fun maybeShowRedEnvelope() {
        if (waitingForActivityResult) return
        if (awaitingFirstUserData) return
        //新人红包，仅仅弹出一次，无论是否领取过
        if (!CommUtil.sp.getBoolean("key_new_user_envelope", true))
            return

        // Written before the dialog opens, so the envelope never appears again, whether or not it
        // is claimed.
        CommUtil.sp.putBoolean("key_new_user_envelope", false)


        // Relies on the first user data having arrived, which awaitingFirstUserData being false
        // guarantees here.
        val user = GoldRepository.get().currentUserInfo()!!
        // Set before show so that a sign-in result arriving meanwhile defers its dialog until
        // dismissal.
        isEnvelopeShowing = true
        BonusDialog(requireActivity(), user.red_envelope).apply {
            setOnDismissListener {
                isEnvelopeShowing = false
                maybeShowSignInDialog()
            }
        }.show()
    }

    /**
     * Shows today's sign-in reward once nothing blocks it. It is called from the sign-in success
     * and from the envelope's dismissal, and the later of the two calls passes. Confirming sets
     * today's bit in the double mask.
     */
    private fun maybeShowSignInDialog() {
        if (isEnvelopeShowing) {
            return
        }
        if (waitingForActivityResult) {
            return
        }
        if (pendingAddGold <= 0) {
            return
        }
        val data = signInWeekData ?: return
        val activity = requireActivity()
        val dialog = CheckInDialog(
            pendingAddGold,
            data.date_week,
            data.day_of_week,
            false,
            false,
            {
                //点击签到
                signInWeekData?.let {
                    it.sign_in_week_double =
                        it.sign_in_week_double.setBit(it.day_of_week)
                    refreshSignInView()
                }
            },
            activity
        )
        pendingAddGold = 0L
        dialog.show()
    }

    /**
     * Bit index equals the day number, so day 1 maps to 2 and day 7 to 128; bit 0 stays unused
     * because days run from 1 to 7.
     */
    fun Int.setBit(day: Int): Int {
        return this or (1 shl day)
    }

    private fun Int.isBitSet(bit: Int): Boolean {
        // The infix calls bind tighter than the comparison, so this reads as ((1 shl bit) and
        // this) > 0; for example, mask 10 with bit 3 gives 8, which is true.
        return 1 shl bit and this > 0
    }

    /**
     * Counts the signed-in days from 1 through today in sign_in_week, so later days are ignored;
     * for example, day_of_week 3 with mask 10 (days 1 and 3) gives 2. The returns inside let leave
     * the whole method, so bind is skipped when the view is missing or the day is outside 1..7.
     */
    private fun refreshSignInView() {
        signInWeekData?.let {
            //视图尚未创建时不刷新
            tv_already_sign_in_day ?: return

            if (it.day_of_week <= 0 || it.day_of_week > 7) {
                AppToast.showMessage("it.day_of_week <= 0 || it.day_of_week > 7")
                return
            }

            //统计已签到天数
            var count = 0
            for (day in (1..it.day_of_week).reversed()) {
                if (it.sign_in_week.isBitSet(day)) {
                    count++
                }
            }
            tv_already_sign_in_day.text = getString(R.string.format_sign_in_day_count, count)
        }


        (layout_sign_in as SignInLayout).bind(signInWeekData)
    }

    /**
     * A task already claimed (progress 1) stops here. A boost or clean task already done opens the
     * reward dialog. Anything else launches the task's screen; note that task type 1 maps to
     * function 2 and task type 2 to function 1.
     */
    private fun handleTaskClick(userTask: UserTask) {
        AppToast.showMessage(userTask.toString())

        //检测是否已领取
        if (userTask.task_progress == 1L) {
            AppToast.showMessage("task已经领过金币")
            return
        }

        //判断首次or非首次
        if (isTaskDone(userTask.task_type)) {
            //完成状态，去领取金币
            AppToast.showMessage("完成状态，去领取金币")
            TaskRewardDialog(
                userTask.prepaid_gold,
                userTask.task_type,
                requireActivity(),
                {
                    // Marks the task claimed in memory only; sortTasks then moves it to the bottom
                    // and redraws the rows.
                    userTask.task_progress = 1L
                    sortTasks(taskList)
                }).show()
            return
        }

        //未完成状态，去执行操作
        AppToast.showMessage("未完成状态，去执行操作")
        StatsReporter.reportTaskClick(userTask.task_type)
        when (userTask.task_type) {
            //boost
            1 -> {
                openFunction(2)
            }

            //clean
            2 -> {
                openFunction(1)
            }

            //猜成语
            101 -> {
                Intent(context, GuessIdiomActivity::class.java).run {
                    startActivity(this)
                }
            }

            //抽奖
            102 -> {
                Intent(requireContext(), LotteryActivity::class.java).run {
                    startActivity(this)
                }
            }

            //刮刮卡
            103 -> {
                Intent(context, ScratchActivity::class.java).run {
                    startActivity(this)
                }
            }
        }
    }

    /// task_type 值为：
    /// - 1: 完成一次加速
    /// - 2: 完成一次清理
    /// - 101: 猜成语送金币
    /// - 102: 抽iPhone11
    /// - 103: 刮100元现金
    /// 加速或清理已做过一次时返回 true，其他类型返回 false
    private fun isTaskDone(taskType: Int): Boolean {
        // An absent preference counts as not done; only a stored false marks the boost or clean as
        // done.
        return when (taskType) {
            1 ->
                !CommUtil.sp.getBoolean("key_first_boost", true)
            2 ->
                !CommUtil.sp.getBoolean("key_first_clean", true)
            else -> false
        }
    }

    //构建数据
    //隐藏后台未使用任务
    private fun buildTaskList(userTasks: List<UserTask>) {
        // Keeps only server tasks of types 1 and 2 and appends the three fixed local tasks,
        // inflating one row per task. For example, server types [1, 2, 7] produce five rows: 1, 2,
        // 101, 102 and 103.
        val tasks = ArrayList<UserTask>()
        for (userTask in userTasks) {
            var task: UserTask? = null
            when (userTask.task_type) {
                //boost
                1, 2 -> {
                    task = UserTask()
                    if (userTask.task_type == 1) {
                        task.task_type = 1
                        task.resId = R.drawable.ic_task_boost
                        task.title = "完成一次加速"
                    } else {
                        task.task_type = 2
                        task.resId = R.drawable.ic_task_clean
                        task.title = "完成一次清理"
                    }
                    task.undoneText = "去完成"
                    task.doneText = "领取奖励"
                    task.task_progress = userTask.task_progress
                    task.prepaid_gold = userTask.prepaid_gold
                }
            }
            task?.let {
                addTaskView()
                tasks.add(it)
            }
        }

        //猜成语送金币
        var task = UserTask()
        task.task_type = 101
        task.resId = R.drawable.ic_task_guess_idiom
        task.title = "猜成语送金币"
        task.text = "可获得大量金币"
        task.undoneText = "领金币"
        task.doneText = "领金币"
        task.task_progress = 0L
        task.prepaid_gold = 0L
        addTaskView()
        tasks.add(task)

        //抽奖
        task = UserTask()
        task.task_type = 102
        task.resId = R.drawable.ic_task_lucky_draw
        task.title = "抽iPhone11"
        task.text = "可获得大量金币"
        task.undoneText = "去试试"
        task.doneText = "领金币"
        task.task_progress = 0L
        task.prepaid_gold = 0L
        addTaskView()
        tasks.add(task)

        //刮开送现金
        task = UserTask()
        task.task_type = 103
        task.resId = R.drawable.ic_task_scratch
        task.title = "刮100元现金"
        task.text = "可获得大量金币"
        task.undoneText = "去试试"
        task.doneText = "领金币"
        task.task_progress = 0L
        task.prepaid_gold = 0L
        addTaskView()
        tasks.add(task)

        sortTasks(tasks)
    }

    private fun addTaskView() {
        // attachToRoot is true, so each call appends another row to ll_task_content.
        layoutInflater.inflate(R.layout.layout_task_item, ll_task_content, true)
    }

    /**
     * A stable split that keeps the original order within each group; for example, [1 claimed, 2,
     * 101] becomes [2, 101, 1]. It replaces taskList's contents and redraws the rows.
     */
    private fun sortTasks(tasks: ArrayList<UserTask>) {
        //按照未完成->已完成的顺序填充
        val undoTasks = ArrayList<UserTask>()
        val doneTasks = ArrayList<UserTask>()
        for (t in tasks) {
            if (t.task_progress == 1L) {
                doneTasks.add(t)
            } else {
                undoTasks.add(t)
            }
        }
        taskList.clear()
        taskList.addAll(undoTasks)
        //已领取状态置底
        taskList.addAll(doneTasks)
        renderTaskList()
    }

    /**
     * Binds entry i to child i. The subtitle uses the task text, or the prepaid gold when the text
     * is empty and the gold is positive, or otherwise nothing. The click listener is set again
     * each time so that it captures the task now in that row.
     */
    private fun renderTaskList() {
        val size = taskList.size
        for (i in 0 until size) {
            val userTask = taskList[i]
            val taskView = ll_task_content.getChildAt(i)
            taskView.findViewById<ImageView>(R.id.iv_icon).setImageResource(userTask.resId)
            taskView.findViewById<TextView>(R.id.tv_task_title).text = userTask.title
            taskView.findViewById<TextView>(R.id.tv_task_content).text =
                if (TextUtils.isEmpty(userTask.text)) {
                    if (userTask.prepaid_gold > 0)
                        userTask.prepaid_gold.toString()
                    else null
                } else
                    userTask.text
            val button = taskView.findViewById<TextView>(R.id.tv_task_btn).also { tvButton ->
                tvButton.setOnClickListener {
                    handleTaskClick(userTask)
                }
            }

            if (userTask.task_progress == 1L) {
                button.isEnabled = false
                button.text = "已完成"
            } else {
                button.isEnabled = true
                val isDone = isTaskDone(userTask.task_type)
                // For boost and clean, the label switches to doneText once isTaskDone reports
                // true; the local tasks always show undoneText.
                button.text = if (isDone) userTask.doneText else userTask.undoneText
            }
        }
    }

    /**
     * A false autoBoost (the default) clears key_first_auto_boost_ad; true or null leaves it as it
     * is. Types 1, 4 and 5 go through the permission check, 2 starts BoostActivity, and 3 chooses
     * between two screens. Any other type is only tracked.
     */
    fun openFunction(funType: Int, autoBoost: Boolean? = false) {
        if (autoBoost == false)
            CommUtil.sp.putBoolean(
                "key_first_auto_boost_ad",
                false
            )
        FunctionTracker.track(funType)
        when (funType) {
            1, 4, 5 -> {
                //检查权限>>>>>>
                MainPermissionHelper.checkPermission(this, funType)
            }
            2 -> {
                Intent(requireContext(), BoostActivity::class.java)
                    .also {
                        it.putExtra("fun_type", funType)
                        // Request code 1 is the code that onActivityResult waits for.
                        startActivityForResult(it, 1)
                    }
            }
            3 -> {
                val currentTimeMillis = System.currentTimeMillis()
                // Time left equals the stored cool-down timestamp plus the configured interval
                // minus now; for example, 1000 + 600 - 1300 = 300, which is positive, so
                // AlreadyCleanActivity opens.
                val loseTime =
                    CommUtil.sp.getLong("key_cool_down_time", 0L) + resources.getInteger(R.integer.time_cool_down) - currentTimeMillis
                if (loseTime > 0) {
                    Intent(requireContext(), AlreadyCleanActivity::class.java)
                        .also {
                            it.putExtra("fun_type", funType)
                            startActivity(it)
                        }
                } else {
                    Intent(requireContext(), CoolDownActivity::class.java)
                        .also {
                            it.putExtra("fun_type", funType)
                            startActivity(it)
                        }
                }
            }
        }
    }

    fun startCleanActivity(funType: Int) {
        //clean
        Intent(requireContext(), CleanActivity::class.java)
            .also {
                // CleanActivity's modes: 1 garbage clean (type 5), 2 file clean (type 4), 0 space clean.
                it.putExtra("clean_type", when (funType) { 5 -> 1; 4 -> 2; else -> 0 })
                // Started without a result, so it does not touch waitingForActivityResult.
                startActivity(it)
            }
    }

    /**
     * Stored until consumePendingFunction runs it.
     */
    fun setPendingFunction(funType: Int) {
        this.pendingFunctionType = funType
    }

    fun showPermissionRationale(request: PermissionRequest) {
        // The positive button lets PermissionsDispatcher continue the request, and the negative
        // button cancels it.
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.permission_rationale_tips))
            .setPositiveButton(
                getString(R.string.refuse_rationale_set_permission)
            ) { _, _ -> request.proceed() }
            .setNegativeButton(
                getString(R.string.refuse_rationale_cancel)
            ) { _, _ -> request.cancel() }
            .setTitle(getString(R.string.permission_rationale_title))
            .show()
    }

    fun showToast() {
        AppToast.showMessage(R.string.permission_fail_to_use_service)
    }

    fun showSettingsDialog() {
        CommLog.log(tag, "引导用户至设置页手动授权")
        // The positive button opens this app's details page in system settings; the negative
        // button only dismisses the dialog.
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.permission_rationale_tips))
            .setPositiveButton(getString(R.string.refuse_rationale_set_permission)) { _, _ ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).run {
                    data = Uri.fromParts("package", requireContext().packageName, null)
                    startActivity(this)
                }
            }

            .setNegativeButton(getString(R.string.refuse_rationale_cancel), null)
            .setTitle(getString(R.string.permission_rationale_title))
            .show()
    }
}
