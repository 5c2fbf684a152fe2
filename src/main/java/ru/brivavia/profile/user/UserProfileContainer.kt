/*
 * Declares a callback that receives an updated User object.
 */
package ru.brivavia.profile.user

import ru.brivavia.users.User

interface UserProfileContainer {
    fun onUserInfoUpdated(user: User)
}
