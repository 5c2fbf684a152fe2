/*
 * Carries one pending write-storage request for a fragment and its attachment: proceed asks again,
 * cancel reports the denial, and grant starts the download.
 */
package ru.brivavia.group.docs

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

import ru.brivavia.publications.Attachment

internal class GroupDocsFragmentNeedsDownloadFilePermissionRequest(target: GroupDocsFragment, private val file: Attachment) :
    GrantableRequest {

    /**
     * Held weakly, so a pending request does not keep a destroyed fragment reachable; each
     * callback is skipped once the fragment is gone.
     */
    private val weakTarget: WeakReference<GroupDocsFragment> = WeakReference(target)

    override fun proceed() {
        weakTarget.get()?.requestPermissions(PERMISSION_NEEDSDOWNLOADFILE, REQUEST_NEEDSDOWNLOADFILE)
    }

    override fun cancel() {
        weakTarget.get()?.onDeniedForFileRead()
    }

    override fun grant() {
        weakTarget.get()?.needsDownloadFile(file)
    }

}
