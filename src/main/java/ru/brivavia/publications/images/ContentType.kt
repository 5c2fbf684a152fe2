package ru.brivavia.publications.images

/**
 * What an image cell shows: a photo, or a video preview with a play mark.
 */
enum class ContentType {
    PHOTO,
    VIDEO
}
