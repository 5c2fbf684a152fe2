/*
 * Declares the network operations of the publications feature as RxJava calls. Completable is used
 * for actions that only succeed or fail, and Single for those that return a post, a page of posts,
 * comment text or a new id. The feed loaders come in pairs: one fetches the first page and the
 * other takes a loadMoreUrl to fetch the next one. Implementations supply the actual transport.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import io.reactivex.Single

interface PublicationsNetworkGateway {
    fun sendPublicationComment(
        postId: Long,
        text: String,
        attachmentPaths: List<String>?
    ): Completable

    fun getClearComment(commentId: Long): Single<String>

    fun editComment(
        commentId: Long,
        text: String
    ): Completable

    fun removeCommentLike(commentId: Long): Completable
    fun getPublication(postId: Long, commentsMode: String?): Single<Post>

    fun addCommentLike(commentId: Long): Completable

    fun deleteComment(commentId: Long): Completable
    fun loadNews(): Single<PostsData>
    fun loadMoreNews(url: String): Single<PostsData>
    fun getPublicationsByTopicLabel(label: String): Single<PostsData>
    fun getMorePublicationsByTopicLabel(loadMoreUrl: String): Single<PostsData>
    fun updateFeedType(feedType: String): Completable
    fun getRecommended(): Single<PostsData>
    fun getMoreRecommended(loadMoreUrl: String): Single<PostsData>
    fun addPostLike(postId: Long): Completable
    fun removePostLike(postId: Long): Completable
    /**
     * Votes are addressed by post id and by the option's index within the poll, the same index
     * that PollOptionDelegate.Option carries.
     */
    fun addVote(postId: Long, optionIndex: Int): Completable
    fun removeVote(postId: Long, optionIndex: Int): Completable
    /**
     * These overloads differ by argument: with no argument they load the first page, and with a
     * loadMoreUrl string they continue from it. getUserPublications works the same way, taking a
     * Long user id for the first page and a String URL for later ones.
     */
    fun getMyFollowingPublications(): Single<PostsData>
    fun getMyFollowingPublications(loadMoreUrl: String): Single<PostsData>
    fun getAllPublications(): Single<PostsData>
    fun getAllPublications(loadMoreUrl: String): Single<PostsData>
    fun deletePublication(postId: Long): Completable
    fun getPublicationWithPlainText(postId: Long, commentsMode: String?): Single<Post>
    fun getMoreComments(loadMoreUrl: String): Single<Post.Comments>
    fun editPublication(postId: Long, text: String): Single<Post>
    /**
     * assignToUserIds is nullable here but required for badge publications below.
     */
    fun createRepostPublication(
        text: String,
        sharedPostId: Long,
        groupId: Long,
        assignToUserIds: List<String>?
    ): Completable

    fun createBadgePublication(
        badgeId: Long,
        text: String,
        assignToUserIds: List<String>
    ): Completable

    fun getGroupPublications(groupId: Long): Single<PostsData>
    fun getMoreGroupPublications(loadMoreUrl: String): Single<PostsData>
    /**
     * The only creation call that returns a value, the new publication's Long id; groupId and
     * attachmentIds may both be null.
     */
    fun createPublication(
        groupId: Long?,
        text: String,
        attachmentIds: List<String>?
    ): Single<Long>

    fun editAnnouncement(
        postId: Long,
        text: String,
        title: String
    ): Single<Post>

    fun getUserPublications(userId: Long): Single<PostsData>
    fun getUserPublications(loadMoreUrl: String): Single<PostsData>
}
