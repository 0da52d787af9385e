package com.beltenix.clean

import android.os.Bundle
import android.view.View
import android.widget.TextView

/** A screen the task tab only opens: its title and a way back. */
open class SimpleScreenActivity(private val titleRes: Int) : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple)
        findViewById<TextView>(R.id.tv_title).setText(titleRes)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
    }
}
