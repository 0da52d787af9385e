/*
 * Dialog click listener that ignores clicks, used for the cancel button.
 */
package com.beltenix.clean

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
    }
}
