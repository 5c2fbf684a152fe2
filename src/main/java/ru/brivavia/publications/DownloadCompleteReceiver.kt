/*
 * Receives DownloadManager's completion broadcast and hands the finished download's id to
 * FileHandlingUtils, which opens it.
 */
package ru.brivavia.publications

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.brivavia.utils.FileHandlingUtils

import timber.log.Timber

/**
 * Opens an attachment once DownloadManager reports its download complete.
 */
class DownloadCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 is the fallback when the broadcast carries no download id.
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        Timber.i("Download complete: %d", downloadId)
        // Broadcasts without an id are skipped, so nothing is opened for -1.
        if (downloadId != -1L) {
            FileHandlingUtils.openDownloadedAttachment(context, downloadId)
        }
    }
}
