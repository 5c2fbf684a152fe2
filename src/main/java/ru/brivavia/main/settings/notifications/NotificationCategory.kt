/*
 * Maps an incoming notification, given its type string and message text, onto one of a fixed set
 * of categories. Each category pairs a string resource with a type, a text fragment to look for in
 * the message, and an id. reparseMessageToNotificationCategory first dispatches on type. For
 * goto_message it scans the message-based categories in order and returns the first whose fragment
 * appears in the text. STRANGE is the fallback for unknown types and unmatched messages, and it is
 * left out of the public allCategories list.
 */
package ru.brivavia.main.settings.notifications

import ru.team.R

/**
 * resourceName holds an R.string resource id, not a name. checkString is the fragment searched for
 * in the message text, and only matters for goto_message categories.
 */
class NotificationCategory(
        val resourceName: Int,
        val type: String,
        val checkString: String,
        val id: String
) {

    /**
     * All constants and instances are private; only allCategories and
     * reparseMessageToNotificationCategory are reachable from outside.
     */
    companion object {
        private const val TYPE_GOTO_MESSAGE = "goto_message"
        private const val TYPE_INVITED_TO_GROUP = "invited_to_group"
        private const val TYPE_NEW_FOLLOWER = "new_follower"
        private const val TYPE_ADDED_TO_GROUP = "added_to_group"
        private const val TYPE_STRANGE = "strange"

        private const val ID_POST_REPLY = "ID_POST_REPLY"
        private const val ID_COMMENTED_POST_REPLY = "ID_COMMENTED_POST_REPLY"
        private const val ID_COMMENT_LIKE = "ID_COMMENT_LIKE"
        private const val ID_POST_LIKE = "ID_POST_LIKE"
        private const val ID_COMMENT_USEFUL = "ID_COMMENT_USEFUL"
        private const val ID_COMMENT_MENTION = "ID_COMMENT_MENTION"
        private const val ID_POST_MENTION = "ID_POST_MENTION"
        private const val ID_INVITED_TO_GROUP = "ID_INVITED_TO_GROUP"
        private const val ID_ADDED_TO_GROUP = "ID_ADDED_TO_GROUP"
        private const val ID_NEW_FOLLOWER = "ID_NEW_FOLLOWER"
        private const val ID_STRANGE = "ID_STRANGE"

        /**
         * These instances use the TYPE_ and ID_ constants declared above. The constants are
         * compile-time values, so declaration order does not matter.
         */
        private val POST_REPLY =
                NotificationCategory(R.string.settings_notifications_post_reply, TYPE_GOTO_MESSAGE, "на вашу публикацию", ID_POST_REPLY)
        private val COMMENTED_POST_REPLY = NotificationCategory(R.string.settings_notifications_commented_post_reply,
                TYPE_GOTO_MESSAGE, "на публикацию от", ID_COMMENTED_POST_REPLY)
        private val COMMENT_LIKE =
                NotificationCategory(R.string.settings_notifications_comment_like, TYPE_GOTO_MESSAGE, "понравился Ваш комментарий", ID_COMMENT_LIKE)
        private val POST_LIKE = NotificationCategory(R.string.settings_notifications_post_like,
                TYPE_GOTO_MESSAGE, "понравилась Ваша публикация", ID_POST_LIKE)
        private val COMMENT_USEFUL = NotificationCategory(R.string.settings_notifications_comment_useful, TYPE_GOTO_MESSAGE,
                "ваш ответ как полезный", ID_COMMENT_USEFUL)
        private val COMMENT_MENTION = NotificationCategory(R.string.settings_notifications_comment_mention,
                TYPE_GOTO_MESSAGE, "Вас в комментарии", ID_COMMENT_MENTION)
        private val POST_MENTION = NotificationCategory(R.string.settings_notifications_post_mention, TYPE_GOTO_MESSAGE,
                "Вас в публикации", ID_POST_MENTION)
        private val ADDED_TO_GROUP =
                NotificationCategory(R.string.settings_notifications_added_to_group, TYPE_ADDED_TO_GROUP, "добавил", ID_ADDED_TO_GROUP)
        private val INVITED_TO_GROUP = NotificationCategory(
                R.string.settings_notifications_invited_to_group, TYPE_INVITED_TO_GROUP, "пригласил", ID_INVITED_TO_GROUP)
        private val NEW_FOLLOWER = NotificationCategory(R.string.settings_notifications_new_follower, TYPE_NEW_FOLLOWER,
                "новый читатель", ID_NEW_FOLLOWER)
        /**
         * Returned whenever no category fits. It appears in neither list, so it is never offered
         * as a setting or tried as a match.
         */
        private val STRANGE = NotificationCategory(R.string.settings_notifications_new_follower, TYPE_STRANGE, "", ID_STRANGE)

        /**
         * The getter builds a new list of the ten categories on each access, without STRANGE.
         */
        val allCategories: List<NotificationCategory>
            get() = listOf(POST_REPLY, COMMENTED_POST_REPLY, COMMENT_LIKE, POST_LIKE,
                    COMMENT_USEFUL, COMMENT_MENTION, POST_MENTION, ADDED_TO_GROUP, INVITED_TO_GROUP, NEW_FOLLOWER)

        /**
         * The order matters, because the first match wins. A message containing the fragments of
         * both POST_REPLY and POST_LIKE would return POST_REPLY.
         */
        private val gotoMessageCategories: List<NotificationCategory>
            get() = listOf(POST_REPLY, COMMENTED_POST_REPLY, COMMENT_LIKE, POST_LIKE, COMMENT_USEFUL, COMMENT_MENTION,
                    POST_MENTION)

        /**
         * A null message matches nothing and yields STRANGE.
         */
        private fun getGotoMessageNotificationCategory(message: String?): NotificationCategory {
            for (category in gotoMessageCategories) {
                // The false argument makes this a case-sensitive substring test.
                if (message != null && message.contains(category.checkString, false)) {
                    return category
                }
            }
            return STRANGE
        }

        /**
         * The message is consulted only for goto_message. For example, type new_follower returns
         * NEW_FOLLOWER whatever the text says, goto_message with a null message returns STRANGE,
         * and an unrecognised type returns STRANGE.
         */
        fun reparseMessageToNotificationCategory(message: String?, type: String): NotificationCategory {
            return when (type) {
                TYPE_ADDED_TO_GROUP -> ADDED_TO_GROUP
                TYPE_INVITED_TO_GROUP -> INVITED_TO_GROUP
                TYPE_NEW_FOLLOWER -> NEW_FOLLOWER
                TYPE_GOTO_MESSAGE -> getGotoMessageNotificationCategory(message)
                else -> STRANGE
            }
        }
    }
}
