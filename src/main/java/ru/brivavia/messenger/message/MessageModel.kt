/*
 * Models one chat message read from JSON by Gson, with keys mapped through @SerializedName. It
 * answers questions about the message: who sent it relative to a given user, which type group it
 * belongs to, and when it was created. The creation time is parsed lazily from the ISO-8601 string
 * and cached in createdAtMillis. A message can nest an original message and carry a MessageFiles
 * whose attachment lists are split on demand.
 */
package ru.brivavia.messenger.message

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import ru.brivavia.messenger.Sticker

class MessageModel{

    var id: Long = 0L

    @SerializedName("author_id")
    var authorId: Long = 0L

    @SerializedName("author_avatar_url")
    var authorAvatarUrl: String?=null

    @SerializedName("author_full_name")
    var authorFullName: String? = null

    @SerializedName("author_alias")
    var authorAlias: String?=null

    var status: ReadStatusEnum? = null

    var payload: String?=null

    /**
     * ISO-8601 date time format
     */
    @SerializedName("created_at")
    private var createdAtString: String?=null

    /**
     * Only a zero cache triggers parsing, so a nonzero created_at_millis from JSON is returned
     * unparsed. The value comes from toEpochSecond, so it is in seconds, and changing the zone
     * leaves it unchanged. If the cache is zero, a null or malformed string makes parse throw.
     */
    val createdAt: Long
        get() {
            if (createdAtMillis == 0L){
                val zonedDateTime = ZonedDateTime.parse(createdAtString)
                createdAtMillis = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault()).toEpochSecond()
            }
            return createdAtMillis
        }

    @SerializedName("created_at_millis")
    var createdAtMillis: Long = 0L

    @SerializedName("body_html")
    var message: String?=null

    @SerializedName("message_type")
    var messageType: MessageTypeEnum? = null

    @SerializedName("updated_at")
    var updatedAt: String? = null

    /**
     * Never null despite the nullable type; true whenever updated_at was present.
     */
    val isUpdated: Boolean?
        get() = updatedAt != null

    /**
     * Gson skips transient fields, so text is neither read from nor written to JSON.
     */
    @Transient
    var text: String? = null

    @SerializedName("original_message")
    var originalMessage: MessageModel? = null

    @SerializedName("chain_id")
    var chatId: Long = 0L

    @SerializedName("attached_files")
    var files: MessageFiles? = null

    var sticker: Sticker? = null

    init {
        val data = files?.data
        if (data != null) {
            for (attachment in data) {
            }
        }
    }

    /**
     * Outgoing exactly when authorId equals selfId.
     */
    fun getDirection(selfId: Long): DirectionEnum {
        return when (authorId == selfId) {
            true -> DirectionEnum.OUTGOING
            false -> DirectionEnum.INCOMING
        }
    }

    fun isMeRemovedMessageType(): Boolean {
        return MessageTypeEnum.SELF_REMOVE == messageType || MessageTypeEnum.REMOVE_YOU == messageType
    }

    /**
     * A null messageType, STICKER and any other unlisted type all give false.
     */
    fun isBubbleMessage(): Boolean {
        return MessageTypeEnum.MESSAGE == messageType
                || MessageTypeEnum.FORWARD == messageType
                || MessageTypeEnum.QUOTE == messageType
                || MessageTypeEnum.FILE_VIDEO == messageType
                || MessageTypeEnum.FILE_IMAGE == messageType
                || MessageTypeEnum.FILE_DOCUMENT == messageType
    }

    fun isStickerMessage(): Boolean {
        return MessageTypeEnum.STICKER == messageType
    }

    /**
     * Equality and hashCode use id alone, so an edited copy with the same id counts as the same
     * message in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is MessageModel -> other.id == this.id
            else -> false
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    companion object {
        /**
         * Deserializes a model from JSON
         */
        fun fromString(text: String): MessageModel {
            // Keys with no matching field are ignored, and missing keys leave the defaults above.
            return Gson().fromJson(text, MessageModel::class.java)
        }
    }
}
