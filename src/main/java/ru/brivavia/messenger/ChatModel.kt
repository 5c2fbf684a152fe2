/*
 * Holds one chat as parsed from server JSON by Gson, where annotated fields take snake_case keys
 * and the rest keep their own names. Equality and hashing use only the id, so copies with
 * different counts or users count as one chat in sets and maps. toString and fromString round-trip
 * the whole object through JSON.
 */
package ru.brivavia.messenger

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import ru.brivavia.network.response.chat.ChatSettingsResponse
import ru.brivavia.users.User

class ChatModel {

    @SerializedName("chain_id")
    var id: Long = 0
    var title: String? = null

    @SerializedName("unread_messages_count")
    var unreadMessagesCount: Int = 0

    @SerializedName("last_message")
    var lastMessage: LastChatMessage? = null
    var isLastMessageDeleted: Boolean = false  // Was last chat message deleted?

    @SerializedName("chain_avatar_large")
    var photo: String? = null

    @SerializedName("is_group_chain")
    private var isGroupChain: Boolean = false

    @SerializedName("is_in_chain")
    var isInChain: Boolean = false  // Current user is in chat

    /**
     * True whenever is_group_chain is false, including when the key is absent and the default
     * stays.
     */
    val isOneToOne: Boolean
        get() = !isGroupChain

    var isTyping: Boolean = false

    var isTypingSomewhereElse: Boolean = false

    var isInActionMode: Boolean = false

    var typingPersons = ArrayList<String>()

    @SerializedName("admin_list")
    var adminsList = ArrayList<Long>()

    @SerializedName("settings")
    var settings: ChatSettingsResponse? = null

    @SerializedName("users")
    var users = ArrayList<User>()

    /**
     * Chats are equal when their ids match, whatever the other fields hold, so hashCode must also
     * depend on the id alone.
     */
    override fun equals(other: Any?): Boolean {
        return (other is ChatModel
                && other.id == this.id)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Joins the full names of every user except excludedUserId with ", ", so users 1 A, 2 B, 3 C
     * with 2 excluded give "A, C"; no other users gives an empty string.
     */
    fun getName(excludedUserId: Long): String {
        val name = StringBuilder(15 * users.size)
        for (i in users.indices) {
            val user = users[i]
            if (user.id != excludedUserId) {
                if (name.isNotEmpty())
                    name.append(", ")
                name.append(user.fullName)
            }
        }
        return name.toString()
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {
        fun fromString(thing: String): ChatModel {
            return Gson().fromJson(thing, ChatModel::class.java)
        }
    }

    fun describeContents(): Int {
        return 0
    }

    fun increaseUnreadMessagesCount() {
        unreadMessagesCount++
    }

    fun setIsRead() { unreadMessagesCount = 0 }

}
