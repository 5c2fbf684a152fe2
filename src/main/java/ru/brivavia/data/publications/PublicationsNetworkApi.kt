/*
 * Adapts the publications REST service to the PublicationsNetworkGateway interface. Each method
 * builds a service call, passes it through RestApi.prepareRequest and subscribes it on the io
 * scheduler. Actions that change something return a Completable that drops the response body.
 * Reads turn response DTOs into domain models through the top-level toModel extensions below.
 * Paged feeds come in pairs: one call loads the first page, and a second takes the loadMoreUrl
 * from the previous PostsData to fetch the next page.
 */
package ru.brivavia.data.publications

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.PublicationsService
import ru.brivavia.network.requests.CreateBadgePublicationRequest
import ru.brivavia.network.requests.CreateCommentRequest
import ru.brivavia.network.requests.CreatePublicationRequest
import ru.brivavia.network.requests.CreateRepostPublicationRequest
import ru.brivavia.network.requests.EditPublicationRequest
import ru.brivavia.network.response.publications.AttachedWikiesShortResponse
import ru.brivavia.network.response.publications.AttachmentResponse
import ru.brivavia.network.response.publications.ImageResponse
import ru.brivavia.network.response.publications.PostByIdResponse
import ru.brivavia.network.response.publications.PostResponse
import ru.brivavia.network.response.publications.PostsResponse
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.Post
import ru.brivavia.publications.PostsData
import ru.brivavia.publications.PublicationsNetworkGateway
import ru.brivavia.utils.DateTimeParser

/**
 * The only state is the injected schedulers and one service proxy, so one instance can serve all
 * publication calls; every method subscribes on rxSchedulers.io.
 */
class PublicationsNetworkApi(
		private val rxSchedulers: RxSchedulers
) : PublicationsNetworkGateway {

	/**
	 * Created once when the object is built and reused by every method, so no call recreates the
	 * service.
	 */
	private val publicationsService = RestApi.createService(PublicationsService::class.java)

	/**
	 * Completable.fromSingle completes when the wrapped Single succeeds, ignoring its value, and
	 * passes its error on; the other write methods follow the same pattern.
	 */
	override fun deleteComment(commentId: Long): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.deleteComment(commentId))
					.subscribeOn(rxSchedulers.io)
	)

	override fun editComment(commentId: Long, text: String): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.editComment(commentId, text))
					.subscribeOn(rxSchedulers.io)
	)

	/**
	 * Only the comment field of the response reaches the caller; the rest of the body is
	 * discarded.
	 */
	override fun getClearComment(commentId: Long): Single<String> = RestApi.prepareRequest(publicationsService.getClearComment(commentId))
			.subscribeOn(rxSchedulers.io)
			.map { it.comment }

	/**
	 * The attachment list is flattened into one string by joinToString's default ", " separator,
	 * so ["a.png", "b.png"] is sent as "a.png, b.png".
	 */
	override fun sendPublicationComment(postId: Long, text: String, attachmentPaths: List<String>?): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.sendPublicationComment(CreateCommentRequest(postId, text, attachmentPaths?.joinToString().toString())))
					.subscribeOn(rxSchedulers.io)
	)

	override fun addCommentLike(commentId: Long): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.addCommentLike(commentId))
					.subscribeOn(rxSchedulers.io)
	)

	override fun removeCommentLike(commentId: Long): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.removeCommentLike(commentId))
					.subscribeOn(rxSchedulers.io)
	)

	/**
	 * addVote and removeVote address a poll option by its index within the post's options list.
	 */
	override fun addVote(postId: Long, optionIndex: Int): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.addVote(postId, optionIndex))
					.subscribeOn(rxSchedulers.io)
	)

	override fun updateFeedType(feedType: String): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.updateFeedType(feedType))
					.subscribeOn(rxSchedulers.io)
	)

	override fun removeVote(postId: Long, optionIndex: Int): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.removeVote(postId, optionIndex))
					.subscribeOn(rxSchedulers.io)
	)

	/**
	 * subscribeOn affects the subscription of the whole chain wherever it sits, so placing it
	 * after map does not move the request off the io scheduler.
	 */
	override fun getUserPublications(userId: Long): Single<PostsData> = RestApi.prepareRequest(publicationsService.getUserPublications(userId, false))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	/**
	 * Continues a listing from the loadMoreUrl of an earlier PostsData instead of the user id; the
	 * caller must hold the URL from the previous page.
	 */
	override fun getUserPublications(loadMoreUrl: String): Single<PostsData> = RestApi.prepareRequest(publicationsService.getUserPublications(loadMoreUrl))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	override fun getGroupPublications(groupId: Long): Single<PostsData> = RestApi.prepareRequest(publicationsService.getGroupPublications(groupId))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	/**
	 * Same mapping as getGroupPublications, but the service overload takes the next-page URL
	 * rather than a group id.
	 */
	override fun getMoreGroupPublications(loadMoreUrl: String): Single<PostsData> = RestApi.prepareRequest(publicationsService.getGroupPublications(loadMoreUrl))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	override fun getAllPublications(): Single<PostsData> = RestApi.prepareRequest(publicationsService.getAllPublications())
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	override fun getAllPublications(loadMoreUrl: String): Single<PostsData> = RestApi.prepareRequest(publicationsService.getMoreAllPublications(loadMoreUrl))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	override fun getPublicationsByTopicLabel(label: String): Single<PostsData> = RestApi.prepareRequest(publicationsService.getPublicationsByTopicLabel(label))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	override fun getMorePublicationsByTopicLabel(loadMoreUrl: String): Single<PostsData> = RestApi.prepareRequest(publicationsService.getMorePublicationsByTopicLabel(loadMoreUrl))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	override fun getMyFollowingPublications(): Single<PostsData> = RestApi.prepareRequest(publicationsService.getMyFollowingPublications())
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	override fun getMyFollowingPublications(loadMoreUrl: String): Single<PostsData> = RestApi.prepareRequest(publicationsService.getMoreMyFollowingPublications(loadMoreUrl))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	override fun deletePublication(postId: Long): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.deletePublication(postId))
					.subscribeOn(rxSchedulers.io)
	)

	override fun addPostLike(postId: Long): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.addlike(postId))
					.subscribeOn(rxSchedulers.io)
	)

	override fun removePostLike(postId: Long): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.removelike(postId))
					.subscribeOn(rxSchedulers.io)
	)

	/**
	 * commentsMode is passed through unchanged, null included; the PostByIdResponse is unwrapped
	 * to its inner post by toModel.
	 */
	override fun getPublication(postId: Long, commentsMode: String?): Single<Post> = RestApi.prepareRequest(publicationsService.getPublication(postId, commentsMode))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	/**
	 * The response wraps the comment block, so the result is only the next slice of comments with
	 * its own loadMoreUrl, not a whole Post.
	 */
	override fun getMoreComments(loadMoreUrl: String): Single<Post.Comments> = RestApi.prepareRequest(publicationsService.getMoreComments(loadMoreUrl))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	/**
	 * Resolves to the server-assigned publication id. The attachment ids are joined with ", ", and
	 * a null list leaves the request field null through the safe call.
	 */
	override fun createPublication(groupId: Long?, text: String, attachmentIds: List<String>?): Single<Long> = RestApi.prepareRequest(publicationsService.createPublication(CreatePublicationRequest(groupId, text, attachmentIds?.joinToString())))
			.map { it.publicationId }
			.subscribeOn(rxSchedulers.io)

	override fun getPublicationWithPlainText(postId: Long, commentsMode: String?): Single<Post> = RestApi.prepareRequest(publicationsService.getPublicationWithPlainText(postId, commentsMode))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	/**
	 * The server returns the edited post, so callers get the updated model without a second fetch.
	 */
	override fun editPublication(postId: Long, text: String): Single<Post> = RestApi.prepareRequest(publicationsService.editPublication(EditPublicationRequest(postId, text)))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	/**
	 * Reuses EditPublicationRequest with an extra title argument; otherwise the same as
	 * editPublication.
	 */
	override fun editAnnouncement(postId: Long, text: String, title: String): Single<Post> = RestApi.prepareRequest(publicationsService.editAnnouncement(EditPublicationRequest(postId, text, title)))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	/**
	 * The list is not nullable here and is always joined, so an empty list yields an empty string.
	 */
	override fun createBadgePublication(badgeId: Long, text: String, assignToUserIds: List<String>): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.createBadgePublication(CreateBadgePublicationRequest(badgeId, text, assignToUserIds.joinToString())))
					.subscribeOn(rxSchedulers.io)
	)

	/**
	 * The second request argument is always the literal "Group", so this method only builds that
	 * one kind of repost; groupId names the target.
	 */
	override fun createRepostPublication(text: String, sharedPostId: Long, groupId: Long, assignToUserIds: List<String>?): Completable = Completable.fromSingle(
			RestApi.prepareRequest(publicationsService.createRepostPublication(CreateRepostPublicationRequest(text, "Group", groupId, sharedPostId, assignToUserIds?.joinToString())))
					.subscribeOn(rxSchedulers.io)
	)

	override fun getRecommended(): Single<PostsData> = RestApi.prepareRequest(publicationsService.getRecommended())
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	override fun getMoreRecommended(loadMoreUrl: String): Single<PostsData> = RestApi.prepareRequest(publicationsService.getMoreRecommended(loadMoreUrl))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	/**
	 * The gateway calls these items news, while the service calls them announcements; the result
	 * is the same paged PostsData.
	 */
	override fun loadNews(): Single<PostsData> = RestApi.prepareRequest(publicationsService.loadAnnouncements())
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)

	override fun loadMoreNews(url: String): Single<PostsData> = RestApi.prepareRequest(publicationsService.loadMoreAnnouncements(url))
			.map { it.toModel() }
			.subscribeOn(rxSchedulers.io)
}

fun PostByIdResponse.toModel() = post.toModel()

/**
 * The next-page URL is copied as is, so a caller can pass it to the matching load-more method.
 */
fun PostsResponse.toModel() = PostsData(
    posts = posts.map { it.toModel() },
    loadMoreUrl = loadMoreUrl,
)


/**
 * Required sections are mapped directly, and optional ones use ?. so an absent section stays null
 * in the model. createdAt goes through DateTimeParser and messageType through
 * Post.MessageType.parse, so how they handle an unexpected input decides what this mapping does
 * with it.
 */
fun PostResponse.toModel(): Post = Post(
    id = id,
    title = title,
    bodyHtml = bodyHtml,
    attachedFiles = attachedFiles.toModel(),
    likes = likes.toModel(),
    createdAt = DateTimeParser.parse(createdAt),
    author = author.toModel(),
    viewsCount = viewsCount,
    sharedMessages = sharedMessages.toModel(),
    comments = comments.toModel(),
    webUrl = webUrl,
    url = url,
    messageType = Post.MessageType.parse(messageType),
    isManual = isManual,
    isEditable = isEditable,
    attachedWikies = attachedWikies.toModel(),
    group = group?.toModel(),
    attachedBadge = attachedBadge?.toModel(),
    attachedLink = attachedLink?.toModel(),
    pollData = pollData?.toModel(),
    topics = topics?.toModel(),
    ccUsers = ccUsers?.map(PostResponse.UserShortInfoResponse::toModel),
    isPinned = isPinned,
    canPinUnpinPost = canPinUnpinPost,
    eventData = eventData?.toModel(),
    announcementImages = announcementImages?.toModel(),
    ideaData = ideaData?.toModel(),
)

/**
 * count is copied from the response rather than taken from the list size, so the two may differ if
 * the server sends only part of the files.
 */
fun PostResponse.AttachedFilesResponse.toModel() = Post.AttachedFiles(
    count = count,
    attachment = data.map(AttachmentResponse::toModel)
)

fun AttachmentResponse.toModel() = Attachment(
    id = id,
    name = name,
    type = type,
    url = url,
    size = size,
    image = image?.toModel(),
    videoPreview = videoPreview?.toModel(),
    providerType = providerType,
    authToken = authToken,
)

fun ImageResponse.toModel() = Post.Image(
    urlSmall = urlSmall,
    urlLarge = urlLarge,
)

/**
 * Each liking user is mapped through UserShortInfoResponse.toModel, the same mapping used for
 * authors and ccUsers.
 */
fun PostResponse.LikesResponse.toModel() = Post.Likes(
    count = count,
    users = users.map { it.toModel() }
)

fun PostResponse.UserShortInfoResponse.toModel() = Post.UserShortInfo(
    id = id,
    fullName = fullName,
    photoUrl = photoUrl,
    photoUrlX2 = photoUrlX2,
    mainAlias = mainAlias
)

fun PostResponse.SharedMessagesResponse.toModel() = Post.SharedMessages(
    count = count,
    data = data.map { it.toModel() }
)

/**
 * countRemains and loadMoreUrl carry the paging state that getMoreComments needs for the next
 * batch.
 */
fun PostResponse.CommentsResponse.toModel() = Post.Comments(
    count = count,
    countRemains = countRemains,
    loadMoreUrl = loadMoreUrl,
    data = data.map(PostResponse.CommentResponse::toModel)
)

/**
 * Builds the same Post.Comments as CommentsResponse.toModel, but reads the fields from the nested
 * comments object; i is that nested object.
 */
fun PostResponse.MoreCommentsStatusResponse.toModel() = comments.let { i ->
    Post.Comments(
        count = i.count,
        countRemains = i.countRemains,
        loadMoreUrl = i.loadMoreUrl,
        data = i.data.map(PostResponse.CommentResponse::toModel)
    )
}

/**
 * attachedFiles is nullable on a comment and kept null when absent, while attachedWikies and likes
 * are required and always mapped.
 */
fun PostResponse.CommentResponse.toModel() = Post.Comment(
    id = id,
    createdAt = DateTimeParser.parse(createdAt),
    author = author.toModel(),
    bodyHtml = bodyHtml,
    isManual = isManual,
    isHelpful = isHelpful,
    isEditable = isEditable,
    attachedFiles = attachedFiles?.toModel(),
    attachedWikies = attachedWikies.toModel(),
    likes = likes.toModel()
)

fun PostResponse.AttachedWikiesResponse.toModel() = Post.AttachedWikies(
    count = count,
    data = data.map { it.toModel() }
)

fun AttachedWikiesShortResponse.toModel() = AttachedWikiesShort(
    id = id,
    name = name,
    webUrl = webUrl,
    url = url,
    bodyShortText = bodyShortText
)

fun PostResponse.GroupResponse.toModel() = Post.Group(
    id = id,
    title = title,
    type = type
)

/**
 * Every user the badge is assigned to is mapped to the short user model.
 */
fun PostResponse.AttachedBadgeResponse.toModel() = Post.AttachedBadge(
    id = id,
    assignedTo = assignedTo.map { it.toModel() },
    urlImage = urlImage
)

fun PostResponse.AttachedLinkResponse.toModel() = Post.AttachedLink(
    url = url,
    title = title,
    description = description,
    urlImage = urlImage,
    urlVideo = urlVideo,
)

/**
 * Options keep their server order, which matters because addVote and removeVote address them by
 * index.
 */
fun PostResponse.PollDataResponse.toModel() = Post.PollData(
    mainHtml = mainHtml,
    options = options.map { it.toModel() },
    allowAddOptions = allowAddOptions,
)

fun PostResponse.PollOptionResponse.toModel() = Post.PollOption(
    text = text,
    votes = votes.toModel(),
)

/**
 * The raw data list is passed through under the name userIds without per-item mapping.
 */
fun PostResponse.PollVoteResponse.toModel() = Post.PollVote(
    count = count,
    userIds = data
)

fun PostResponse.TopicsResponse.toModel() = Post.Topics(
    count = count,
    data = data.map { it.toModel() }
)

fun PostResponse.TopicShortResponse.toModel() = Post.TopicShort(
    label = label,
    title = title
)

/**
 * datetime is parsed like the other timestamps; durationMinutes is copied unchanged.
 */
fun PostResponse.EventDataResponse.toModel() = Post.EventData(
    title = title,
    location = location,
    datetime = DateTimeParser.parse(datetime),
    durationMinutes = durationMinutes
)

/**
 * The small and large image URLs are copied under the same names.
 */
fun PostResponse.AnnouncementImagesResponse.toModel() = Post.AnnouncementImages(
    smallImage = smallImage,
    largeImage = largeImage
)

/**
 * All idea fields, status included, are copied unchanged, with no parsing or validation.
 */
fun PostResponse.IdeaDataResponse.toModel() = Post.IdeaData(
    title = title,
    problem = problem,
    solution = solution,
    results = results,
    status = status
)
