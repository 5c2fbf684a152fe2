/*
 * Gates downloading an attachment behind the external storage write permission: the check
 * downloads at once when granted, else stores one pending request and asks the system. The
 * fragment must pass its permission result to onRequestPermissionsResult, which grants the stored
 * request or reports a permanent or ordinary denial, then clears it.
 */
@file:JvmName("MainPublicationsListFragmentPermissionsDispatcher")

package ru.brivavia.publications

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_DOWNLOADFILE = 4

internal val PERMISSION_DOWNLOADFILE = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

fun MainPublicationsListFragment.downloadFileWithPermissionCheck(attachment: Attachment) {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_DOWNLOADFILE)) {
        downloadFile(attachment)
    } else {
        PENDING_DOWNLOADFILE = MainPublicationsListFragmentDownloadFilePermissionRequest(this, attachment)
        requestPermissions(PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }
}

private var PENDING_DOWNLOADFILE: GrantableRequest? = null

fun MainPublicationsListFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_DOWNLOADFILE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_DOWNLOADFILE?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADFILE)) {
                onNeverForFileRead()
            } else {
                onDeniedForAttachFile()
            }
            PENDING_DOWNLOADFILE = null
        }
    }
}
