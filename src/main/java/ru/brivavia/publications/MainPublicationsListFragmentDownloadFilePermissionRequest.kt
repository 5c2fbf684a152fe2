/*
 * Holds a pending attachment download for MainPublicationsListFragment while storage permission is
 * asked for, keeping the fragment only through a WeakReference so each callback does nothing once
 * it is gone: grant downloads, cancel reports a denial, proceed asks again.
 */
package ru.brivavia.publications

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

internal class MainPublicationsListFragmentDownloadFilePermissionRequest(
        target: MainPublicationsListFragment,
        private val attachment: Attachment
) : GrantableRequest {

    private val weakTarget: WeakReference<MainPublicationsListFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_DOWNLOADFILE, REQUEST_DOWNLOADFILE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onDeniedForAttachFile()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.downloadFile(attachment)
    }
}
