package com.beltenix.clean

import android.widget.Toast

/** Short toasts from anywhere, on the application context. */
object AppToast {
    @JvmStatic
    fun showMessage(text: String) {
        Toast.makeText(App.instance, text, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showMessage(res: Int) {
        showMessage(App.instance.getString(res))
    }
}
