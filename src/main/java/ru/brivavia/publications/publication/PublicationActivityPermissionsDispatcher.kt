/*
 * Gates file attach and file download behind runtime storage permissions. Each entry point runs
 * its action at once when the permission is already held; otherwise it requests the permission.
 * The activity passes the permission result back here, and the request code selects the branch.
 * Attach keeps no state and simply calls attachFile again on grant. Download keeps its attachment
 * in a pending request until the result arrives. On denial, if no rationale should be shown, the
 * 'never' handler runs; otherwise the 'denied' handler runs.
 */
@file:JvmName("PublicationActivityPermissionsDispatcher")

package ru.brivavia.publications.publication

import androidx.core.app.ActivityCompat

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

import ru.brivavia.publications.Attachment

private const val REQUEST_ATTACHFILE = 5
fun PublicationActivity.attachFileWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_ATTACHFILE)) {
        attachFile()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_ATTACHFILE, REQUEST_ATTACHFILE)
    }
}

internal val REQUEST_DOWNLOADFILE = 6
/**
 * This is shared across the process. A new download request replaces any earlier one still
 * waiting.
 */
private var PENDING_DOWNLOADFILE: GrantableRequest? = null

fun PublicationActivity.downloadFileWithPermissionCheck(attachment: Attachment) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_DOWNLOADFILE)) {
        downloadFile(attachment)
    } else {
        PENDING_DOWNLOADFILE = PublicationActivityDownloadFilePermissionRequest(this, attachment)
        ActivityCompat.requestPermissions(this, PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }
}

private val PERMISSION_ATTACHFILE = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

internal val PERMISSION_DOWNLOADFILE = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun PublicationActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_ATTACHFILE -> run {
            if (!PermissionUtils.verifyPermissions(*grantResults)) {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_ATTACHFILE)) {
                    onNeverForAttachFile()
                } else {
                    onDeniedForAttachFile()
                }
            } else {
                attachFile()
            }
            return
        }
        REQUEST_DOWNLOADFILE -> run {
            if (!PermissionUtils.verifyPermissions(*grantResults)) {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADFILE)) {
                    onNeverForFileRead()
                } else {
                    onDeniedForFileRead()
                }
            } else {
                PENDING_DOWNLOADFILE?.grant()
            }
            // The pending request is cleared after both grant and denial, so a later result cannot
            // rerun an old download.
            PENDING_DOWNLOADFILE = null
            return
        }
        else -> {
        }
    }
}
