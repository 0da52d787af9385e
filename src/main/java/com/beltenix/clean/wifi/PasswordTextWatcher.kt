package com.beltenix.clean.wifi

import android.text.Editable
import android.text.TextWatcher
import android.view.View

/** Hides the connect error while the password is being typed. */
class PasswordTextWatcher(private val errorView: View) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        errorView.visibility = View.GONE
    }

    override fun afterTextChanged(s: Editable?) {}
}
