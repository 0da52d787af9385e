/*
 * Common activity base whose log tag is the concrete subclass's simple name.
 */
package com.beltenix.clean

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    open fun getLogTag(): String = javaClass.simpleName
}
