/*
 * Maps a notification type string to a fixed set of constants, with UNKNOWN as the catch-all.
 */
package ru.brivavia.data.notifications

enum class NotificationType(private val value: String) {
    ADDED_TO_GROUP("added_to_group"),
    INVITED_TO_GROUP("invited_to_group"),
    GOTO_MESSAGE("goto_message"),
    GOTO_PRIVATEMESSAGE("goto_privatemessage"),
    NEW_FOLLOWER("new_follower"),
    EXTERNAL_URL("external_url"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Compares the input with each constant's name, not with its value field, and ignores
         * case. For example, "Goto_Message" gives GOTO_MESSAGE, while null or any unlisted text
         * falls through to UNKNOWN.
         */
        fun fromString(value: String?): NotificationType {
            return if (ADDED_TO_GROUP.name.equals(value, true))
                ADDED_TO_GROUP
            else if (INVITED_TO_GROUP.name.equals(value, true))
                INVITED_TO_GROUP
            else if (GOTO_MESSAGE.name.equals(value, true))
                GOTO_MESSAGE
            else if (GOTO_PRIVATEMESSAGE.name.equals(value, true))
                GOTO_PRIVATEMESSAGE
            else if (NEW_FOLLOWER.name.equals(value, true))
                NEW_FOLLOWER
            else if (EXTERNAL_URL.name.equals(value, true))
                EXTERNAL_URL
            else
                UNKNOWN
        }
    }
}
