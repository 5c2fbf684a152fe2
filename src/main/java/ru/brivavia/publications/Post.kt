/*
 * Holds the data shapes for one feed post as Gson reads them, with every nested part declared
 * inside Post. Post and Comment both implement LikesProvider by returning their own likes, so
 * likes can be handled the same way for either. SharedMessages holds full Post values, so a post
 * can contain other posts. MessageType turns a type string into an enum constant.
 */
package ru.brivavia.publications

import com.google.gson.annotations.SerializedName
import org.threeten.bp.OffsetDateTime

data class Post(
    val id: Long,
    val title: String?,
    val bodyHtml: String?,
    val attachedFiles: AttachedFiles,
    val likes: Likes,
    val createdAt: OffsetDateTime,
    val author: UserShortInfo,
    val viewsCount: Int?,
    val sharedMessages: SharedMessages,
    val comments: Comments,
    val webUrl: String,
    val url: String,
    val messageType: MessageType?,
    val isManual: Boolean,
    val isEditable: Boolean,
    val attachedWikies: AttachedWikies,
    val group: Group?,
    val attachedBadge: AttachedBadge?,
    val attachedLink: AttachedLink?,
    val pollData: PollData?,
    val topics: Topics?,
    val ccUsers: List<UserShortInfo>?,
    val isPinned: Boolean?,
    val canPinUnpinPost: Boolean?,
    val eventData: EventData?,
    val announcementImages: AnnouncementImages?,
    val ideaData: IdeaData?
) : LikesProvider {
    /**
     * Returns the stored Likes object itself, not a copy.
     */
    override fun getItemLikes(): Likes {
        return likes
    }

    data class Likes(
        val count: Long,
        val users: List<UserShortInfo>
    ) {
    }

    /**
     * The total count, the size of data and countRemains are separate fields, and nothing here
     * keeps them in step; loadMoreUrl may be null.
     */
    data class Comments(
        val count: Long,
        val data: List<Comment>,
        val loadMoreUrl: String?,
        val countRemains: Long,
    ) {
    }

    /**
     * Unlike Post, isEditable and attachedFiles may be null here.
     */
    data class Comment(
        val id: Long,
        val createdAt: OffsetDateTime,
        val author: UserShortInfo,
        val bodyHtml: String?,
        val isManual: Boolean,
        val isHelpful: Boolean,
        val isEditable: Boolean?,
        val attachedFiles: AttachedFiles?,
        val attachedWikies: AttachedWikies,
        val likes: Likes
    ) : LikesProvider {
        override fun getItemLikes(): Likes {
            return likes
        }
    }

    data class Topics(
        val count: Int?,
        val data: List<TopicShort>
    )

    data class TopicShort(
        val label: String,
        val title: String,
    )

    data class UserShortInfo(
        val id: Long,
        val fullName: String?,
        val photoUrl: String?,
        val photoUrlX2: String?,
        val mainAlias: String?,
    )

    data class AttachedFiles(
        val count: Int,
        val attachment: List<Attachment>
    )

    /**
     * With SerializedName, Gson reads these from the url_small and url_large keys whatever naming
     * policy it uses.
     */
    data class Image(
        @SerializedName("url_small")
        val urlSmall: String?,
        @SerializedName("url_large")
        val urlLarge: String?,
    )

    data class AttachedWikies(
        val count: Int,
        val data: List<AttachedWikiesShort>
    )

    /**
     * Nesting is recursive: each shared Post has its own sharedMessages, which can hold further
     * posts.
     */
    data class SharedMessages(
        val count: Int,
        val data: List<Post>
    )

    data class Group(
        val id: Long?,
        val title: String?,
        val type: String
    )

    data class AttachedLink(
        val url: String,
        val title: String,
        val description: String,
        val urlImage: String?,
        val urlVideo: String?
    )

    data class AttachedBadge(
        val id: Long,
        val assignedTo: List<UserShortInfo>,
        val urlImage: String?
    )

    data class PollData(
        val mainHtml: String,
        val options: List<PollOption>,
        val allowAddOptions: Boolean
    )

    data class PollOption(
        val text: String,
        val votes: PollVote
    )

    /**
     * The count and the userIds list are stored separately, and nothing checks that they match.
     */
    data class PollVote(
        val count: Int,
        val userIds: List<Long>
    )

    /**
     * The datetime keeps its offset, and durationMinutes is a whole number of minutes.
     */
    data class EventData(
        val title: String,
        val location: String,
        val datetime: OffsetDateTime,
        val durationMinutes: Int
    )

    data class AnnouncementImages(
        val smallImage: String?,
        val largeImage: String?
    )

    data class IdeaData(
        val title: String?,
        val problem: String?,
        val solution: String?,
        val results: String?,
        val status: String?
    )

    /**
     * The private string holds the exact text that parse matches against.
     */
    enum class MessageType(
        private val string: String
    ) {
        // Matching is case-sensitive, so only "Text" gives TEXT and "text" gives null.
        TEXT("Text"),
        BADGE("Badge"),
        POLL("Poll"),
        PUBLISHEREVENT("PublisherEvent"),
        IDEA("Idea"),
        ANNOUNCEMENT("Announcement"),
        USERCREATED("UserCreated"),
        GROUPCREATED("GroupCreated");

        companion object {
            // Returns null when no type matches the given value.
            fun parse(value: String): MessageType? {
                // Scans the constants in declaration order and returns the first exact match, so
                // parse("Idea") returns IDEA and parse("Unknown") returns null.
                return MessageType.values().find {
                    it.string == value
                }
            }
        }
    }
}
