package ru.brivavia.publications.images

/**
 * Извлечение хранящегося в объекте Uri и типа содержимого
 */
interface ImageUriExtractor<in T> {
    /**
     * Contravariant in T, so an extractor for a supertype serves any subtype.
     */
    fun extractUri(from: T?): String?
    fun getContentType(from: T?): ContentType
}
