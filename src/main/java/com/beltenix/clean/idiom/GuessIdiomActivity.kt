package com.beltenix.clean.idiom

import android.os.Bundle
import android.widget.TextView
import com.beltenix.clean.BaseActivity
import com.beltenix.clean.R

/** Opened from the task tab; shows its title and goes back. */
class GuessIdiomActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple)
        findViewById<TextView>(R.id.tv_title).setText(R.string.guess_idiom)
        findViewById<android.view.View>(R.id.iv_back).setOnClickListener { finish() }
    }
}
