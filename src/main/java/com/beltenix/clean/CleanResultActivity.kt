/*
 * start packs the freed byte count and the result type into the intent, and onCreate reads them
 * back, formats the size and picks the cleaned or cooled-down text.
 */
package com.beltenix.clean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.beltenix.clean.util.AppUtils

/**
 * Shows what a clean did: the size freed and, by type, whether it cleaned (0) or cooled down (1).
 */
class CleanResultActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.initStatusBar(this)
        setContentView(R.layout.activity_clean_result)
        AppUtils.setupToolbar(findViewById(R.id.tool_bar))
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // A missing size extra reads as 0L before it is formatted.
        val size = AppUtils.formatSize(intent.getLongExtra(EXTRA_SIZE, 0L))
        // Only type 1 selects the cooled-down text; 0, any other value or a missing extra falls to
        // the cleaned text.
        findViewById<TextView>(R.id.tv_result).text =
            if (intent.getIntExtra(EXTRA_TYPE, 0) == 1) getString(R.string.result_cooled_down, size)
            else getString(R.string.result_cleaned, size)
    }

    companion object {
        /**
         * The keys are private, so start is the only way to build an intent this screen reads
         * correctly.
         */
        private const val EXTRA_SIZE = "size"
        private const val EXTRA_TYPE = "type"

        fun start(context: Context, size: Long, type: Int) {
            context.startActivity(Intent(context, CleanResultActivity::class.java)
                .putExtra(EXTRA_SIZE, size).putExtra(EXTRA_TYPE, type))
        }
    }
}
