/*
 * Describes one email subscription row: a title, a fixed id and a switchable active flag that the
 * email settings screen toggles and saves.
 */
package ru.brivavia.main.settings.email

/**
 * title holds either a string resource Int or a String, since the delegate binds it by checking
 * for Int and otherwise casting to String.
 */
class EmailCategory(val title: Any, val id: Long, var isActive: Boolean) {
    companion object {
        const val ID_SUBSCRIBE_MENTION_ME_IN_MESSAGE: Long = -1
        const val ID_SUBSCRIBE_RECEIVE_REPLIES: Long = -2
        const val ID_SUBSCRIBE_RECEIVE_PRIVATE_MESSAGE: Long = -3
        const val ID_SUBSCRIBE_INVITED_TO_GROUP: Long = -4

        const val ID_SUBSCRIBE_GET_NEW_FOLLOWERS: Long = -5
        const val ID_SUBSCRIBE_NEW_MESSAGE_IN_MY_FOLLOWERS: Long = -6
        const val ID_SUBSCRIBE_NEW_MESSAGE_IN_ALL_SITE: Long = -7
        const val ID_SUBSCRIBE_LIKED_POSTED_MESSAGE: Long = -8
        const val ID_SUBSCRIBE_COMPLAIN_MESSAGE: Long = -9

        const val ID_SUBSCRIBE_REQUEST_REGISTRATION_TO_NETWORK: Long = -10
        const val ID_SUBSCRIBE_ANNOUNCEMENTS_NOTIFICATION: Long = -11
    }
}
