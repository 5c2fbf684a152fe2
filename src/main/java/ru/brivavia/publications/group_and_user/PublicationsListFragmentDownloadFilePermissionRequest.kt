/*
 * Holds one attachment download waiting on a storage permission, and passes proceed, cancel or
 * grant back to the fragment, unless the fragment has already been collected.
 */
package ru.brivavia.publications.group_and_user

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

import ru.brivavia.publications.Attachment

internal class PublicationsListFragmentDownloadFilePermissionRequest(
        target: PublicationsListFragment,
        private val attachment: Attachment) : GrantableRequest {

    /**
     * Weak, so a pending request does not keep a destroyed fragment alive; each callback then does
     * nothing.
     */
    private val weakTarget: WeakReference<PublicationsListFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onDeniedForDownloadFile()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.downloadFile(attachment)
    }
}
