/*
 * Supplies the tint filter and the back-arrow icon for a toolbar in its collapsed or expanded
 * state, using the two colors given at construction.
 */
package ru.brivavia.base

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

import androidx.core.graphics.drawable.DrawableCompat

import ru.brivavia.base.extensions.DrawableUtils
import ru.team.R

class CollapsingToolbarColorsHelper(val context: Context, val primaryToolbarColor: Int, val collapsedToolbarColor: Int) {

    /**
     * This is a getter, so each read builds a new filter.
     */
    private val unCollapsedFilter: PorterDuffColorFilter
        get() = PorterDuffColorFilter(primaryToolbarColor, PorterDuff.Mode.SRC_IN)

    private val collapsedFilter: PorterDuffColorFilter
        get() = PorterDuffColorFilter(collapsedToolbarColor, PorterDuff.Mode.SRC_IN)

    private val unCollapsedMenuIcon: Drawable by lazy {
        // mutate() gives this copy its own state, so tinting it doesn't change other drawables
        // loaded from the same resource; the collapsed icon is a separate copy.
        DrawableUtils.loadVector(R.drawable.ic_arrow_back, context).mutate().apply {
            DrawableCompat.setTint(this, primaryToolbarColor)
        }
    }

    private val collapsedMenuIcon: Drawable by lazy {
        DrawableUtils.loadVector(R.drawable.ic_arrow_back, context).mutate().apply {
            DrawableCompat.setTint(this, collapsedToolbarColor)
        }
    }

    fun getColorFilter(isCollapsed: Boolean) = if (isCollapsed) collapsedFilter else unCollapsedFilter
    fun getToolbarMenuIcon(isCollapsed: Boolean) = if (isCollapsed) collapsedMenuIcon else unCollapsedMenuIcon
}
