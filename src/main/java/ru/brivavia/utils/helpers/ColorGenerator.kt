/*
 * Maps a user id to one of seven holo colors, which are resolved once when the object is built.
 * Both from overloads go through fromId.
 */
package ru.brivavia.utils.helpers

import android.content.Context
import androidx.core.content.ContextCompat
import kotlin.math.abs
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.users.User

/**
 * Picks a placeholder color per user: the same user id always gets the same color.
 */
class ColorGenerator(context: Context) {

    private val colors = intArrayOf(
        android.R.color.holo_blue_dark,
        android.R.color.holo_green_dark,
        android.R.color.holo_orange_dark,
        android.R.color.holo_purple,
        android.R.color.holo_red_dark,
        android.R.color.holo_blue_light,
        android.R.color.holo_green_light
    ).map { ContextCompat.getColor(context, it) }

    fun from(user: User) = fromId(user.id)

    fun from(user: UserViewModel) = fromId(user.id)

    /**
     * abs is applied after the remainder because % keeps the sign of id: -9 % 7 is -2, which gives
     * index 2.
     */
    private fun fromId(id: Long) = colors[abs(id % colors.size).toInt()]
}
