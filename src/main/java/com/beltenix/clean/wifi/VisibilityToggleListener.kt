/*
 * Switches an EditText between plain and masked text on each tap of an icon, and uses the icon's
 * selected state to record which one is shown.
 */
package com.beltenix.clean.wifi

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView

/** Shows the password while the icon is selected and hides it otherwise. */
class VisibilityToggleListener(private val icon: ImageView, private val password: EditText) : View.OnClickListener {
    override fun onClick(v: View?) {
        icon.isSelected = !icon.isSelected
        password.transformationMethod =
            if (icon.isSelected) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        // Moves the cursor back to the end of the text after the transformation changes.
        password.setSelection(password.text.length)
    }
}
