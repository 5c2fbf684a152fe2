/*
 * Derives MIME types, names and sizes from paths, and opens downloaded files in another app. The
 * download-id form of openDownloadedAttachment looks the download up in DownloadManager. It passes
 * the local URI and media type to the Uri form only when the download succeeded and has a local
 * URI. The Uri form turns file URIs into content URIs before starting a view intent.
 */
package ru.brivavia.utils

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import org.jetbrains.anko.toast
import ru.team.R

object FileHandlingUtils {

    fun getMimeType(url: String): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)

        // The result is null when the platform table has no type for the extension.
        return extension?.let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
    }

    /**
     * The extension is lowercased before lookup, so "Report.PDF" becomes "pdf" and then
     * "application/pdf". An extension missing from the table gives "unknown".
     */
    fun getMimeTypeFromLocal(path: String): String =
        MimeTypeMap.getFileExtensionFromUrl(path).lowercase(Locale.ROOT)?.let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) ?: "unknown"
        } ?: "*/*"

    fun getName(path: String): String = File(path).name

    /**
     * File.length returns 0 for a missing path, so a missing file and an empty file look the same.
     */
    fun getSize(url: String): Long = File(url).length()

    /**
     * @param context Application context
     * @param downloadId id Of downloadManager request
     * Opens the downloaded attachment if the download has completed.
     */
    fun openDownloadedAttachment(
            context: Context,
            downloadId: Long
    ) {
        val downloadManager = context
                .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor: Cursor = downloadManager!!.query(query)
        // An empty cursor means no download has this id, so nothing is opened.
        if (cursor.moveToFirst()) {
            val downloadStatus: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
            val downloadMimeType: String = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)) ?: "*/*"
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType)
            }
        }
        cursor.close()
    }

    fun openDownloadedAttachment(
            context: Context,
            attachmentUri: Uri,
            attachmentMimeType: String
    ) {
        // Shadows the parameter so the URI can be reassigned.
        var attachmentUri: Uri = attachmentUri
        // Get Content Uri.
        if (ContentResolver.SCHEME_FILE == attachmentUri.scheme) {
            // FileUri - Convert it to contentUri.
            val file = File(attachmentUri.path)
            // The authority is packageName plus ".provider". It has to match a declared
            // FileProvider, or getUriForFile throws.
            attachmentUri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        }
        val openAttachmentIntent = Intent(Intent.ACTION_VIEW)
        openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType)
        // Grants the receiving app access to the content URI, which it could not open otherwise.
        openAttachmentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        openAttachmentIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            context.startActivity(openAttachmentIntent)
        } catch (e: ActivityNotFoundException) {
            //Show Error Here.
            context.toast(context.getString(R.string.publication_unable_to_open_file))
        }
    }
}
