/*
 * Gates file downloads in GroupDocsFragment behind the write-storage permission. The check
 * downloads at once if the permission is held; otherwise it stores a pending request and asks the
 * system. The result handler then grants that request or routes to a denial handler, and clears it
 * afterwards.
 */
@file:JvmName("GroupDocsFragmentPermissionsDispatcher")

package ru.brivavia.group.docs

import android.Manifest

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

import ru.brivavia.publications.Attachment

internal const val REQUEST_NEEDSDOWNLOADFILE = 3

internal val PERMISSION_NEEDSDOWNLOADFILE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * Shared by every fragment instance and holds only one request, so a second check before the
 * answer replaces the first.
 */
private var PENDING_NEEDSDOWNLOADFILE: GrantableRequest? = null

fun GroupDocsFragment.needsDownloadFileWithPermissionCheck(file: Attachment) {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_NEEDSDOWNLOADFILE)) {
        needsDownloadFile(file)
    } else {
        PENDING_NEEDSDOWNLOADFILE = GroupDocsFragmentNeedsDownloadFilePermissionRequest(this, file)
        requestPermissions(PERMISSION_NEEDSDOWNLOADFILE, REQUEST_NEEDSDOWNLOADFILE)
    }
}

fun GroupDocsFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_NEEDSDOWNLOADFILE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_NEEDSDOWNLOADFILE?.grant()
            } else {
                // No rationale after a denial means the user chose not to be asked again.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_NEEDSDOWNLOADFILE)) {
                    onNeverForFileRead()
                } else {
                    onDeniedForFileRead()
                }
            }
            PENDING_NEEDSDOWNLOADFILE = null
        }
    }
}
