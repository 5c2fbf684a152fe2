/*
 * Describes, for Gson, the JSON shape of one post and every nested block inside it. Each
 * @SerializedName ties a snake_case key to a camelCase property, and unannotated properties are
 * read under their own names. SharedMessagesResponse holds full PostResponse objects, so a shared
 * post is parsed by this same class at any depth. Comments come in pages, with CommentsResponse
 * inline and MoreCommentsStatusResponse wrapping a later page of the same shape.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

/**
 * Nullable properties are the keys the code treats as possibly absent; all others are typed as
 * always present.
 */
class PostResponse(
    val id: Long,
    val title: String?,
    @SerializedName("body_html")
    val bodyHtml: String?,
    @SerializedName("attached_files")
    val attachedFiles: AttachedFilesResponse,
    val likes: LikesResponse,
    @SerializedName("created_at")
    val createdAt: String,
    val author: UserShortInfoResponse,
    @SerializedName("view_count")
    val viewsCount: Int?,
    @SerializedName("shared_messages")
    val sharedMessages: SharedMessagesResponse,
    val comments: CommentsResponse,
    @SerializedName("web_url")
    val webUrl: String,
    val url: String,
    @SerializedName("message_type")
    val messageType: String,
    @SerializedName("is_manual")
    val isManual: Boolean,
    @SerializedName("is_editable")
    val isEditable: Boolean,
    @SerializedName("attached_wikies")
    val attachedWikies: AttachedWikiesResponse,
    val group: GroupResponse?,
    @SerializedName("attached_badge")
    val attachedBadge: AttachedBadgeResponse?,
    @SerializedName("attached_link")
    val attachedLink: AttachedLinkResponse?,
    @SerializedName("poll_data")
    val pollData: PollDataResponse?,
    val topics: TopicsResponse?,
    @SerializedName("cc_users")
    val ccUsers: List<UserShortInfoResponse>?,
    @SerializedName("is_pinned")
    val isPinned: Boolean?,
    @SerializedName("can_pin_unpin_post")
    val canPinUnpinPost: Boolean?,
    @SerializedName("event_data")
    val eventData: EventDataResponse?,
    @SerializedName("announcement_images")
    val announcementImages: AnnouncementImagesResponse?,
    @SerializedName("idea_data")
    val ideaData: IdeaDataResponse?,
) {
    // Pairs the count key with the list of attachments, for both posts and comments.
    class AttachedFilesResponse(
        val count: Int,
        val data: List<AttachmentResponse>,
    )

    // The users who liked arrive under "data" and are exposed as users next to the count.
    class LikesResponse(
        val count: Long,
        @SerializedName("data")
        val users: List<UserShortInfoResponse>,
    )

    // Compact user record reused for post authors, commenters, likers, cc users and badge holders.
    class UserShortInfoResponse(
        val id: Long,
        @SerializedName("full_name")
        val fullName: String,
        @SerializedName("url_photo")
        val photoUrl: String?,
        @SerializedName("url_photo_x2")
        val photoUrlX2: String?,
        @SerializedName("main_alias")
        val mainAlias: String?,
    )

    // Standalone response envelope that wraps one further page of comments under the comments key.
    class MoreCommentsStatusResponse(
        val comments: MoreCommentsResponse,
    ) : BaseResponse()

    // Same fields as CommentsResponse, so a later page can be handled like the inline first page.
    class MoreCommentsResponse(
        val count: Long,
        val data: List<CommentResponse>,
        @SerializedName("load_more_url")
        val loadMoreUrl: String?,
        @SerializedName("count_remains")
        val countRemains: Long,
    )

    // Inline first page of a post's comments, with loadMoreUrl and countRemains describing what is
    // left.
    class CommentsResponse(
        val count: Long,
        val data: List<CommentResponse>,
        @SerializedName("load_more_url")
        val loadMoreUrl: String?,
        @SerializedName("count_remains")
        val countRemains: Long,
    )

    // Unlike on a post, isEditable and attachedFiles may be null here, but wikies and likes may
    // not.
    class CommentResponse(
        val id: Long,
        @SerializedName("created_at")
        val createdAt: String,
        val author: UserShortInfoResponse,
        @SerializedName("body_html")
        val bodyHtml: String?,
        @SerializedName("is_manual")
        val isManual: Boolean,
        @SerializedName("is_helpful")
        val isHelpful: Boolean,
        @SerializedName("is_editable")
        val isEditable: Boolean?,
        @SerializedName("attached_files")
        val attachedFiles: AttachedFilesResponse?,
        @SerializedName("attached_wikies")
        val attachedWikies: AttachedWikiesResponse,
        val likes: LikesResponse,
    )

    // Count plus list of attached wiki entries, shared by posts and comments.
    class AttachedWikiesResponse(
        val count: Int,
        val data: List<AttachedWikiesShortResponse>,
    )

    // Only type is non-null, so a group may arrive with neither id nor title.
    class GroupResponse(
        val id: Long?,
        val title: String?,
        val type: String,
    )

    // Posts shared inside this one, each parsed recursively as a full PostResponse.
    class SharedMessagesResponse(
        val count: Int,
        val data: List<PostResponse>,
    )

    // Badge attachment with the users it is assigned to and an optional image URL.
    class AttachedBadgeResponse(
        val id: Long,
        @SerializedName("assigned_to")
        val assignedTo: List<UserShortInfoResponse>,
        @SerializedName("url_image")
        val urlImage: String?,
    )

    // Link preview where url, title and description are required and image and video URLs are
    // optional.
    class AttachedLinkResponse(
        val url: String,
        val title: String,
        val description: String,
        @SerializedName("url_image")
        val urlImage: String?,
        @SerializedName("url_video")
        val urlVideo: String?,
    )

    // Poll body as HTML, its options, and whether more options may be added.
    class PollDataResponse(
        @SerializedName("main_html")
        val mainHtml: String,
        val options: List<PollOptionResponse>,
        @SerializedName("allow_add_options")
        val allowAddOptions: Boolean,
    )

    class PollOptionResponse(
        val text: String,
        val votes: PollVoteResponse,
    )

    // Vote count alongside a list of Long values read from "data".
    class PollVoteResponse(
        val count: Int,
        val data: List<Long>,
    )

    // The count may be null while the topic list is required.
    class TopicsResponse(
        val count: Int?,
        @SerializedName("data")
        val data: List<TopicShortResponse>,
    )

    class TopicShortResponse(
        val label: String,
        val title: String,
    )

    // Every idea field is nullable, so an idea with only some fields still parses.
    class IdeaDataResponse(
        val title: String?,
        val problem: String?,
        val solution: String?,
        val results: String?,
        val status: String?,
    )

    // Event block whose datetime stays a raw string and whose duration is in whole minutes.
    class EventDataResponse(
        val title: String,
        val location: String,
        val datetime: String,
        @SerializedName("duration_minutes")
        val durationMinutes: Int,
    )

    // Optional small and large announcement images, read from small_image and large_image.
    class AnnouncementImagesResponse(
        @SerializedName("small_image")
        val smallImage: String?,
        @SerializedName("large_image")
        val largeImage: String?,
    )
}
