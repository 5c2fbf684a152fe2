/*
 * Applies one color filter to the icon of every item in the menu, skipping items without an icon.
 */
package ru.brivavia.base.extensions

import android.graphics.ColorFilter
import android.view.Menu

fun Menu.setColorFilter(colorFilter: ColorFilter) {
    for (i in 0 until size()) {
        val menuItem = getItem(i)
        val menuIcon = menuItem.icon
        if (menuIcon != null) {
            menuIcon.colorFilter = colorFilter
            menuItem.icon = menuIcon
        }
    }
}
