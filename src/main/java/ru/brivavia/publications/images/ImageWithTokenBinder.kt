/*
 * Loads each URI through ImageLoader.loadWithTokenAndDrawable, passing one collage placeholder
 * that is built at construction and shared by every image view.
 */
package ru.brivavia.publications.images

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.widget.ImageView

import ru.brivavia.data.network.ImageLoader

/**
 * [ImageBinder] для изображений требующих авторизации для загрузки.
 */
class ImageWithTokenBinder(context: Context) : ImageBinder {
    val placeholder: LayerDrawable = CollagePlaceholderCreator.create(context)
    override fun bind(imageView: ImageView, uri: String?) {
        ImageLoader.loadWithTokenAndDrawable(imageView, uri, placeholder, null)
    }
}
