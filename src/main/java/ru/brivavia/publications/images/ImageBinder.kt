package ru.brivavia.publications.images

import android.widget.ImageView

/**
 * Интерфейс используется для загрузки изображения по Uri в ImageView
 */
fun interface ImageBinder {
    /**
     * data may be null; implementations decide how to handle it.
     */
    fun bind(view: ImageView, data: String?)
}
