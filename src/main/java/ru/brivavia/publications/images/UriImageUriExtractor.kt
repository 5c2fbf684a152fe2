/*
 * Maps a Uri to its path and classifies it as video or photo by the text after the last dot in
 * that path.
 */
package ru.brivavia.publications.images

import android.net.Uri

import ru.brivavia.publications.AttachmentRouter

class UriImageUriExtractor : ImageUriExtractor<Uri> {
    override fun extractUri(from: Uri?): String? = from?.path
    override fun getContentType(from: Uri?): ContentType {
        val format = from?.path?.split(".")?.last()?: return ContentType.PHOTO
        return if(AttachmentRouter.isVideoType(format)) ContentType.VIDEO else ContentType.PHOTO
    }
}
