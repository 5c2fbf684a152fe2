/*
 * Runs the activity's sharing setup only once camera and storage permissions are held, either at
 * once when all three are already granted or after the system prompt answers request code 1.
 */
@file:JvmName("EditPostActivityPermissionsDispatcher")

package ru.brivavia.main.post

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

private const val REQUEST_SETUPSHARING = 1

private val PERMISSION_SETUPSHARING = arrayOf("android.permission.CAMERA", 
        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

fun EditPostActivity.setupSharingWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SETUPSHARING)) {
        setupSharing()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_SETUPSHARING, REQUEST_SETUPSHARING)
    }
}

fun EditPostActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SETUPSHARING -> {
            // Setup runs only if every grant result is granted; any denial leaves sharing unset
            // with no further prompt from here.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                setupSharing()
            }
        }
    }
}
