package ru.brivavia.main.post.delegates

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * Entry of the composer's top menu. text is a literal String or an Int string resource; isActive is
 * switched in place when the screen mode changes.
 */
data class TopMenuItem(
        val id: TopMenuEnum,
        @DrawableRes val icon: Int,
        val text: Any,
        var isActive: Boolean,
        @ColorRes val color: Int
)
