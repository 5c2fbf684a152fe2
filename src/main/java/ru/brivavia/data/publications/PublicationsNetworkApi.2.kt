package ru.brivavia.data.publications

import org.threeten.bp.OffsetDateTime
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
import ru.brivavia.utils.DateTimeParser

/**
 * The single-post response wraps one post, so this just unwraps it and reuses the PostResponse
 * mapping.
 */
fun PostByIdResponse.toModel() = post.toModel()

fun PostsResponse.toModel() = PostsData(
    posts = posts.map { it.toModel() },
    loadMoreUrl = loadMoreUrl,
)


/**
 * Nested blocks typed as nullable stay null when absent, while the rest are always mapped.
 * createdAt goes through DateTimeParser, so every post date comes out in one parsed form.
 */
fun PostResponse.toModel() = Post(
    id = id,
    title = title,
    bodyHtml = bodyHtml,
    attachedFiles = attachedFiles.toModel(),
    likes = likes.toModel(),
    date = DateTimeParser.parse(createdAt),
    user = author.toModel(),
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
    images = announcementImages?.toModel(),
    idea = ideaData?.toModel(),
)

/**
 * count is copied as sent and is not recomputed from data.size, so it can differ from the number
 * of mapped attachments.
 */
fun PostResponse.AttachedFilesResponse.toModel() = Post.AttachedFiles(
    count = count,
    data = data.map(AttachmentResponse::toModel)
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

fun PostResponse.CommentsResponse.toModel() = Post.Comments(
    count = count,
    countRemains = countRemains,
    loadMoreUrl = loadMoreUrl,
    data = data.map(PostResponse.CommentResponse::toModel)
)

/**
 * Builds the same Post.Comments, field for field, as CommentsResponse.toModel. A follow-up page
 * therefore has the same shape as the first one, including its own loadMoreUrl and countRemains.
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
 * Unlike a post, a comment may have no attachedFiles block, so it maps to null rather than to an
 * empty list.
 */
fun PostResponse.CommentResponse.toModel() = Post.Comment(
    id = id,
    date = DateTimeParser.parse(createdAt),
    user = author.toModel(),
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
 * data is passed through unchanged, with no per-item mapping.
 */
fun PostResponse.PollVoteResponse.toModel() = Post.PollVote(
    count = count,
    data = data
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
 * The event time is parsed with the same parser as post and comment dates.
 */
fun PostResponse.EventDataResponse.toModel() = Post.EventData(
    title = title,
    location = location,
    date = DateTimeParser.parse(datetime),
    durationMinutes = durationMinutes
)

/**
 * Field names change here: smallImage becomes smallUrl and largeImage becomes largeUrl.
 */
fun PostResponse.AnnouncementImagesResponse.toModel() = Post.AnnouncementImages(
    smallUrl = smallImage,
    largeUrl = largeImage
)

fun PostResponse.IdeaDataResponse.toModel() = Post.IdeaData(
    title = title,
    problem = problem,
    solution = solution,
    results = results,
    status = status
)
