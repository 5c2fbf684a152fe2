/*
 * Builds a collage placeholder by loading the placeholder layer-list and placing the post
 * placeholder vector into its vector layer.
 */
package ru.brivavia.publications.images

import android.content.Context
import android.graphics.drawable.LayerDrawable

import androidx.core.content.ContextCompat

import ru.brivavia.base.extensions.DrawableUtils
import ru.team.R

object CollagePlaceholderCreator {

    fun create(context: Context): LayerDrawable {
        val vector = DrawableUtils.loadVector(R.drawable.ic_post_placeholder, context)
        // The cast throws ClassCastException if this resource is not a layer-list.
        val placeholder = ContextCompat.getDrawable(
            context, R.drawable.placeholder_layer_list_collage) as LayerDrawable
        placeholder.setDrawableByLayerId(R.id.vector, vector)
        return placeholder
    }
}
