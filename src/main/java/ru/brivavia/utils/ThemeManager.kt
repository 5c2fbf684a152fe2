/*
 * Keeps the dark-theme flag in a companion field backed by default shared preferences. Building a
 * ThemeManager loads the stored value, and setDefaultTheme updates both. setTheme applies the
 * single AppTheme style.
 */
package ru.brivavia.utils

import android.app.Activity
import org.jetbrains.anko.defaultSharedPreferences
import ru.brivavia.MainApp
import ru.team.R

class ThemeManager {

    init {
        getTheme()
    }

    fun setDefaultTheme(dark: Boolean) {
        isDark = dark
        // apply() writes asynchronously, while isDark changes at once.
        MainApp.instance.defaultSharedPreferences.edit().putBoolean(IS_DARK_THEME, dark).apply()
    }

    private fun getTheme() {
        isDark = MainApp.instance.defaultSharedPreferences.getBoolean(IS_DARK_THEME, false)
    }

    companion object {
        var IS_DARK_THEME = "IS_DARK_THEME"
        var isDark = false

        fun setTheme(activity: Activity) {
            activity.setTheme(R.style.AppTheme)
        }

        @get:JvmName("accentColor")
        val accentColor: Int
            get() = R.color.absolute_red

        fun getAccentColor() = accentColor
    }
}
