/*
 * Holds a file download that is waiting on write permission. The activity is kept only weakly, so
 * it can still be collected after it is destroyed. Once it is gone, every callback does nothing.
 */
package ru.brivavia.publications.publication

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

import ru.brivavia.publications.Attachment

internal class PublicationActivityDownloadFilePermissionRequest(
        target: PublicationActivity,
        private val attachment: Attachment)
    : GrantableRequest {
    private val weakTarget: WeakReference<PublicationActivity> = WeakReference(target)

    override fun grant() {
        weakTarget.get()?.downloadFile(attachment)
    }

    override fun cancel() {
        weakTarget.get()?.onDeniedForFileRead()
    }

    /**
     * Asks again for the write permission under the download request code, so the result is routed
     * back to the download branch.
     */
    override fun proceed() {
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }
}
