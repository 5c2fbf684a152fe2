/*
 * Pending file-download permission request. It holds its activity only through a weak reference,
 * so it does not keep a destroyed activity alive. proceed asks the system for the permission,
 * cancel reports the denial, and grant downloads the stored attachment. Each of these does nothing
 * once the activity has been collected.
 */
package ru.brivavia.chat.chats

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

import ru.brivavia.publications.Attachment

internal class SingleChatActivityDownloadFilePermissionRequest(target: SingleChatActivity, private val attachment: Attachment) : GrantableRequest {
    private val weakTarget: WeakReference<SingleChatActivity>

    init {
        this.weakTarget = WeakReference(target)
    }

    override fun proceed() {
        val target = this.weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }

    override fun cancel() {
        val target = this.weakTarget.get() ?: return
        target.onDeniedForFileRead()
    }

    override fun grant() {
        val target = this.weakTarget.get() ?: return
        target.downloadFile(attachment)
    }
}
