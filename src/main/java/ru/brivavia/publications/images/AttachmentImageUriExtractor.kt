/*
 * Gives an attachment's large image URL, or failing that its video preview URL, and reports VIDEO
 * whenever a large preview URL exists.
 */
package ru.brivavia.publications.images

import ru.brivavia.publications.Attachment

class AttachmentImageUriExtractor : ImageUriExtractor<Attachment> {

    override fun extractUri(from: Attachment?): String? {
        return from?.image?.urlLarge ?: from?.videoPreview?.urlLarge
    }

    override fun getContentType(from: Attachment?): ContentType {
        return if (from?.videoPreview?.urlLarge == null) {
            ContentType.PHOTO
        } else {
            ContentType.VIDEO
        }
    }
}
