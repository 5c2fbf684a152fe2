package ru.brivavia.base.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID
import timber.log.Timber

object UriUtils {

    /**
     * A file path for [uri]: the path of a file uri, the media store's file of a content uri, or
     * else a copy of the content in the cache directory. Null when the content can't be read.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        val resolver = context.contentResolver
        return try {
            var name: String? = null
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    @Suppress("DEPRECATION")
                    val data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    val path = if (data >= 0) cursor.getString(data) else null
                    if (path != null && File(path).canRead()) return path
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) name = cursor.getString(nameIndex)
                }
            }
            val copy = File(File(File(context.cacheDir, "shared"), UUID.randomUUID().toString()).apply { mkdirs() }, (name ?: uri.lastPathSegment ?: "file").substringAfterLast('/'))
            resolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } } ?: return null
            copy.path
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }
}
