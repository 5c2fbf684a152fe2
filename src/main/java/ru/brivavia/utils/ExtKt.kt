/*
 * Maps a User to a UserViewModel, taking the picture from avatar.maxAvailable, else photoX2, else
 * photo.
 */
@file:JvmName("ExtKt")

package ru.brivavia.utils

import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.users.User
import timber.log.Timber

fun User.toViewModel(): UserViewModel {
    Timber.i("User to viewModel: $this")
    return UserViewModel(
        id, fullName, (avatar?.maxAvailable ?: photoX2 ?: photo))
}
