package ru.brivavia.publications.images

import android.widget.ImageView

/**
 * Интерфейс используется для загрузки изображения по Uri в ImageView
 */
fun interface ImageBinder {
    /**
     * uri may be null; implementations decide how to handle it.
     */
    fun bind(imageView: ImageView, uri: String?)
}
