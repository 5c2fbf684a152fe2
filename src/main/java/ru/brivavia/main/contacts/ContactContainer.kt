package ru.brivavia.main.contacts

import ru.brivavia.users.User

/**
 * A row of the contacts list that stands for one user.
 */
interface ContactContainer {
    val contact: User
}

/**
 * A user whom the current user follows (the upper section).
 */
data class FollowingContactModel(val user: User) : ContactContainer {
    override val contact: User get() = user
}

/**
 * Any other user of the company (the lower section).
 */
data class OtherContactModel(val user: User) : ContactContainer {
    override val contact: User get() = user
}
