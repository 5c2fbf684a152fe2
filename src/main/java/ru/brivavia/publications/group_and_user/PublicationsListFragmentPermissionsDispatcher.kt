/*
 * Runs a download only once WRITE_EXTERNAL_STORAGE is held. If it is held, the file downloads at
 * once; otherwise the attachment is parked in a single file-level slot and permission is requested
 * under code 7. The fragment must forward its permission result to onRequestPermissionsResult,
 * which grants the download or reports denial, then clears the slot.
 */
@file:JvmName("PublicationsListFragmentPermissionsDispatcher")

package ru.brivavia.publications.group_and_user

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

import ru.brivavia.publications.Attachment

/**
 * Holds one pending request at a time, so a second request made before the result arrives replaces
 * the first.
 */
private var PENDING_DOWNLOADFILE: GrantableRequest? = null

internal val PERMISSION_DOWNLOADFILE = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
internal const val REQUEST_DOWNLOADFILE = 7



fun PublicationsListFragment.downloadFileWithPermissionCheck(attachment: Attachment) {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_DOWNLOADFILE)) {
        downloadFile(attachment)
    } else {

        PENDING_DOWNLOADFILE = PublicationsListFragmentDownloadFilePermissionRequest(this, attachment)

        requestPermissions(PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }
}

fun PublicationsListFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_DOWNLOADFILE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_DOWNLOADFILE?.grant()
            } else {
                // No rationale to show means the user chose "never ask again"
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_DOWNLOADFILE)) {
                    onNeverForFileRead()
                } else {
                    onDeniedForDownloadFile()
                }
            }
            // Cleared on every outcome so that a later result cannot replay an old download.
            PENDING_DOWNLOADFILE = null
        }
    }
}
