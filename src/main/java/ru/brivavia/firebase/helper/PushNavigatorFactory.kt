/*
 * Maps a push type string to the navigator that handles it. The messenger navigator choice and the
 * map are both built once, when the companion is first used.
 */
package ru.brivavia.firebase.helper

import ru.brivavia.MainApp
import ru.brivavia.internal.di.Injection

class PushNavigatorFactory {
    companion object {
        private val DefaultParser = DefaultPushNavigator()
        /**
         * Define messenger Push parser and add it to Parsers Map for both Api
         */
        var messengerNavigator: AbstractPushNavigator = if (Injection.provideNetworkSettings(MainApp.getInstance()).apiUrl == null) {
            MessagePushNavigator()
        } else {
            ChatPushNavigator()
        }

        /**
         * The map stores whatever navigator messengerNavigator held at initialization, so
         * assigning the var later does not change the "goto_privatemessage" entry.
         */
        private val PARSERS = hashMapOf(
                "added_to_group" to GroupMessagePushNavigator(),
                "goto_message" to PublicationPushNavigator(),
                "goto_privatemessage" to messengerNavigator,
                "invited_to_group" to GroupMessagePushNavigator(),
                "new_follower" to NewFollowerPushNavigator(),
                "external_url" to UrlPushNavigator(),
                "none" to DefaultParser
        )

        /**
         * A null or unlisted type, such as "foo", falls back to DefaultParser.
         */
        fun create(type: String?): AbstractPushNavigator {
            return if (PARSERS.containsKey(type)) PARSERS[type]!! else DefaultParser
        }
    }
}
