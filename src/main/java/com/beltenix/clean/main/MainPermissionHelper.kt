/*
 * checkPermission either opens the clean screen at once or stores the function type and asks for
 * permission, showing a rationale first when the system wants one. handleResult, given the
 * fragment's result, opens the stored type or shows the settings dialog or the toast. The pending
 * type is one shared field, so only the latest request's type survives.
 */
package com.beltenix.clean.main

import android.Manifest
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils
import java.lang.ref.WeakReference

/**
 * The storage permission that cleaning needs, asked for in PermissionsDispatcher's way: granted →
 * the clean screen; a rationale first when the system wants one; denied → a toast; denied for good →
 * the settings dialog.
 */
object MainPermissionHelper {
    private const val REQUEST_CODE = 10
    private val PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private var pendingFunType = 0

    fun checkPermission(fragment: MainTaskFragment, funType: Int) {
        if (PermissionUtils.hasSelfPermissions(fragment.requireContext(), *PERMISSIONS)) {
            fragment.startCleanActivity(funType)
            return
        }
        pendingFunType = funType
        if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, *PERMISSIONS)) {
            fragment.showPermissionRationale(CleanPermissionRequest(fragment))
        } else {
            fragment.requestPermissions(PERMISSIONS, REQUEST_CODE)
        }
    }

    fun handleResult(fragment: MainTaskFragment, requestCode: Int, grantResults: IntArray) {
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_CODE) return
        when {
            PermissionUtils.verifyPermissions(*grantResults) -> fragment.startCleanActivity(pendingFunType)
            // A denial with no rationale wanted means the user chose never to be asked again, so
            // only the settings screen can grant it.
            !PermissionUtils.shouldShowRequestPermissionRationale(fragment, *PERMISSIONS) -> fragment.showSettingsDialog()
            else -> fragment.showToast()
        }
    }

    private class CleanPermissionRequest(fragment: MainTaskFragment) : PermissionRequest {
        /**
         * Held weakly, so a waiting rationale prompt does not keep a destroyed fragment, and
         * proceed and cancel then do nothing.
         */
        private val fragment = WeakReference(fragment)

        override fun proceed() {
            fragment.get()?.requestPermissions(PERMISSIONS, REQUEST_CODE)
        }

        override fun cancel() {
            fragment.get()?.showToast()
        }
    }
}
