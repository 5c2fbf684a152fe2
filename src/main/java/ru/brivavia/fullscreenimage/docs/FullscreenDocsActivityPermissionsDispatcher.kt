/*
 * Gates the docs activity's file download behind the external storage write permission.
 * downloadFileWithPermissionCheck calls downloadFile at once if the permission is held, otherwise
 * it asks the system, and onRequestPermissionsResult routes the answer by request code.
 */
package ru.brivavia.fullscreenimage.docs

import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_DOWNLOADFILE = 2

private val PERMISSION_DOWNLOADFILE = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun FullscreenDocsActivity.downloadFileWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_DOWNLOADFILE)) {
        downloadFile()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }
}

/**
 * Must be forwarded from the activity's own result callback; any other request code is ignored and
 * returns Unit.
 */
fun FullscreenDocsActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) = when (requestCode) {
    REQUEST_DOWNLOADFILE -> when {
        PermissionUtils.verifyPermissions(*grantResults) -> downloadFile()
        // A denial with no rationale to show is treated as a permanent refusal, unlike a plain
        // denial.
        !PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADFILE) -> onNeverForFileRead()
        else -> onDeniedForDownloadFile()
    }
    else -> Unit
}
