/*
 * Runs chat actions that need storage access: at once if the permission is already held, otherwise
 * after asking the system. Each action has its own request code and permission array, and the
 * request carries that code so the result handler can send the answer back to the same action.
 * Only the download action takes an argument, so it parks a GrantableRequest holding the
 * attachment in a file-level variable, which the result handler grants and then clears. The result
 * handler is an extension, not an override, so it runs only when the activity's own permission
 * callback forwards the code and grant results.
 */
package ru.brivavia.chat.chats

import android.Manifest

import androidx.core.app.ActivityCompat

import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

import ru.brivavia.publications.Attachment

/**
 * Holds one pending download at a time: a second request before the answer replaces the first, and
 * being top-level it is shared by every activity instance.
 */
private var PENDING_DOWNLOADFILE: GrantableRequest? = null

/**
 * Codes 9 through 13 are distinct, so the result handler can tell which action asked.
 */
internal const val REQUEST_DOWNLOADFILE = 9

/**
 * Download, photo, video and chooser ask for write access; shared content asks only for read
 * access.
 */
internal val PERMISSION_DOWNLOADFILE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

private const val REQUEST_LOADSHAREDCONTENT = 10

private val PERMISSION_LOADSHAREDCONTENT = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

private const val REQUEST_OPENATTACHPHOTO = 11

private val PERMISSION_OPENATTACHPHOTO = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

private const val REQUEST_OPENATTACHVIDEO = 12

private val PERMISSION_OPENATTACHVIDEO = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

private const val REQUEST_OPENFILECHOOSER = 13

private val PERMISSION_OPENFILECHOOSER = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * If read access is missing it only asks; loadSharedContent then runs from the result handler once
 * access is granted.
 */
fun SingleChatActivity.loadSharedContentWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(
            this,
            *PERMISSION_LOADSHAREDCONTENT
        )
    ) {
        loadSharedContent()
    } else {
        ActivityCompat.requestPermissions(
            this, PERMISSION_LOADSHAREDCONTENT,
            REQUEST_LOADSHAREDCONTENT
        )
    }
}

fun SingleChatActivity.downloadFileWithPermissionCheck(attachment: Attachment) {
    if (PermissionUtils.hasSelfPermissions(
            this,
            *PERMISSION_DOWNLOADFILE
        )
    ) {
        downloadFile(attachment)
    } else {
        // Stored before asking, so the attachment is still known when the answer arrives later.
        PENDING_DOWNLOADFILE = SingleChatActivityDownloadFilePermissionRequest(this, attachment)
        ActivityCompat.requestPermissions(
            this, PERMISSION_DOWNLOADFILE,
            REQUEST_DOWNLOADFILE
        )
    }
}

fun SingleChatActivity.openFileChooserWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(
            this,
            *PERMISSION_OPENFILECHOOSER
        )
    ) {
        openFileChooser()
    } else {
        ActivityCompat.requestPermissions(
            this, PERMISSION_OPENFILECHOOSER,
            REQUEST_OPENFILECHOOSER
        )
    }
}

fun SingleChatActivity.openAttachPhotoWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(
            this,
            *PERMISSION_OPENATTACHPHOTO
        )
    ) {
        openAttachPhoto()
    } else {
        ActivityCompat.requestPermissions(
            this, PERMISSION_OPENATTACHPHOTO,
            REQUEST_OPENATTACHPHOTO
        )
    }
}

fun SingleChatActivity.openAttachVideoWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(
            this,
            *PERMISSION_OPENATTACHVIDEO
        )
    ) {
        openAttachVideo()
    } else {
        ActivityCompat.requestPermissions(
            this, PERMISSION_OPENATTACHVIDEO,
            REQUEST_OPENATTACHVIDEO
        )
    }
}

/**
 * Request codes other than these five are ignored.
 */
fun SingleChatActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        // verifyPermissions needs every result granted, so an empty grantResults array counts as
        // denied; a denial here calls nothing.
        REQUEST_LOADSHAREDCONTENT -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            loadSharedContent()
        }
        REQUEST_DOWNLOADFILE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // Nothing runs if no request is pending, since the stored value may be null.
                PENDING_DOWNLOADFILE?.grant()
            } else {
                // After a denial, no rationale to show means further prompts will not appear, so
                // the never handler runs; otherwise it is treated as an ordinary denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *ru.brivavia.chat.chats.PERMISSION_DOWNLOADFILE)) {
                    onNeverForFileRead()
                } else {
                    onDeniedForFileRead()
                }
            }
            // Cleared on every outcome, so a later answer cannot grant a stale attachment.
            PENDING_DOWNLOADFILE = null
        }
        // Same denial split as the download case, but nothing is pending, so a grant simply calls
        // openFileChooser again.
        REQUEST_OPENFILECHOOSER -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openFileChooser()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *ru.brivavia.chat.chats.PERMISSION_OPENFILECHOOSER)) {
                    onNeverForFileRead()
                } else {
                    onDeniedForFileRead()
                }
            }
        }
        // Photo and video follow the chooser pattern and share the same file-read denial handlers.
        REQUEST_OPENATTACHPHOTO -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openAttachPhoto()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *ru.brivavia.chat.chats.PERMISSION_OPENATTACHPHOTO)) {
                    onNeverForFileRead()
                } else {
                    onDeniedForFileRead()
                }
            }
        }
        REQUEST_OPENATTACHVIDEO -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openAttachVideo()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *ru.brivavia.chat.chats.PERMISSION_OPENATTACHVIDEO)) {
                    onNeverForFileRead()
                } else {
                    onDeniedForFileRead()
                }
            }
        }
    }

}
