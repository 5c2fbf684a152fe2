/*
 * Loads an attachment image into an ImageView through ImageLoader, passing null for both extra
 * arguments.
 */
package ru.brivavia.publications.images

import android.widget.ImageView
import ru.brivavia.data.network.ImageLoader

class SimpleImageBinder : ImageBinder {
    override fun bind(imageView: ImageView, uri: String?) {
        ImageLoader.loadDrawable(imageView, uri, null, null)
    }
}
