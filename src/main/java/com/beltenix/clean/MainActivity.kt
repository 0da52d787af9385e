package com.beltenix.clean

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import com.beltenix.clean.function.NotifyCleanGuideActivity
import com.beltenix.clean.main.MainTaskFragment
import kotlinx.android.synthetic.main.activity_main.*

/**
 * The launcher screen: the function grid and, below it, the task tab.
 */
class MainActivity : BaseActivity() {
    private val functionPage: FunctionPage = CleanFunctionPage()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        layoutInflater.inflate(functionPage.getLayoutId(), fl_function, true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fl_task, MainTaskFragment()).commitNow()
        }
        functionPage.bindActivity(this)
    }

    override fun onResume() {
        super.onResume()
        functionPage.onResume()
    }

    /** Notify clean has its guide; every other type goes to the task tab, which knows the rest. */
    fun openFunction(type: Int, from: String? = null) {
        if (type == 8) {
            startActivity(Intent(this, NotifyCleanGuideActivity::class.java))
        } else {
            (supportFragmentManager.findFragmentById(R.id.fl_task) as MainTaskFragment).openFunction(type)
        }
    }

    companion object {
        /** The battery temperature in whole degrees Celsius (0 when unknown). */
        @JvmStatic
        fun getTemperature(): Int {
            val battery = App.instance.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            return (battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10
        }
    }
}
