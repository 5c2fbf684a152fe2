/*
 * Describes the feed, post, comment, like and poll endpoints as a Retrofit interface returning
 * RxJava Singles. Feeds come in pairs: a fixed-path method loads the first page, and a @Url method
 * loads a later page from an address the caller passes; both decode PostsResponse. Writes that
 * create or edit posts send a request object as the body. Likes, deletions, comment edits and
 * votes are GET requests whose inputs sit in the path or query string. Every method adds the same
 * fixed CUSTOM_TOKEN_KEY header.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

import ru.brivavia.network.requests.CreateBadgePublicationRequest
import ru.brivavia.network.requests.CreateCommentRequest
import ru.brivavia.network.requests.CreatePublicationRequest
import ru.brivavia.network.requests.CreateRepostPublicationRequest
import ru.brivavia.network.requests.EditPublicationRequest
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.publications.ClearCommentResponse
import ru.brivavia.network.response.publications.PostByIdResponse
import ru.brivavia.network.response.publications.PostIdResponse
import ru.brivavia.network.response.publications.PostResponse
import ru.brivavia.network.response.publications.PostsResponse

interface PublicationsService {

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/messages/all")
    fun getAllPublications(): Single<PostsResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET
    fun getMoreAllPublications(@Url url: String): Single<PostsResponse>

    /**
     * Overloaded with the id-based version below; Kotlin picks by argument type, a String address
     * here versus a Long id plus showAll there.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET
    fun getUserPublications(@Url userPostsUrl: String): Single<PostsResponse>

    /**
     * showAll is always sent, as showAll=true or showAll=false, since a non-null Boolean query
     * value is never dropped.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/messages/from_user/{id}")
    fun getUserPublications(
        @Path("id") id: Long,
        @Query("showAll") showAll: Boolean
    ): Single<PostsResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/messages/in_group/{id}")
    fun getGroupPublications(@Path("id") id: Long): Single<PostsResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET
    fun getGroupPublications(@Url nextPageUrl: String): Single<PostsResponse>

    /**
     * The feed type string is sent percent-encoded as the feedType query value, and the reply
     * carries only the base status.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/users/update_defaultfeedtype")
    fun updateFeedType(@Query("feedType") feedType: String): Single<BaseResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/messages/following")
    fun getMyFollowingPublications(): Single<PostsResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET
    fun getMoreMyFollowingPublications(@Url url: String): Single<PostsResponse>

    @GET("api/v3/messages/recommended")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getRecommended(): Single<PostsResponse>

    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMoreRecommended(@Url url: String): Single<PostsResponse>

    @GET("api/v3/messages/announcements")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun loadAnnouncements(): Single<PostsResponse>

    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun loadMoreAnnouncements(@Url url: String): Single<PostsResponse>

    @GET("api/v3/messages/by_topic_label/{label}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getPublicationsByTopicLabel(@Path("label") label: String): Single<PostsResponse>

    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMorePublicationsByTopicLabel(@Url url: String): Single<PostsResponse>

    /**
     * Comment pages are decoded into the nested PostResponse.MoreCommentsStatusResponse type
     * rather than a feed response.
     */
    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMoreComments(@Url url: String): Single<PostResponse.MoreCommentsStatusResponse>

    @GET("api/v3/comments/plain_text/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getClearComment(@Path("id") commentId: Long): Single<ClearCommentResponse>

    /**
     * When commentsMode is null, Retrofit omits comments_mode entirely, so no parameter is sent
     * rather than an empty value.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/messages/by_id/{id}")
    fun getPublication(
        @Path("id") id: Long,
        @Query("comments_mode") commentsMode: String?
    ): Single<PostByIdResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/messages/by_id_plain_text/{id}")
    fun getPublicationWithPlainText(
        @Path("id") id: Long,
        @Query("comments_mode") commentsMode: String?
    ): Single<PostByIdResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/messages/create")
    fun createPublication(@Body request: CreatePublicationRequest): Single<PostIdResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/messages/create_badge")
    fun createBadgePublication(@Body request: CreateBadgePublicationRequest): Single<PostIdResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/comments/create")
    fun sendPublicationComment(@Body request: CreateCommentRequest): Single<BaseResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/messages/share_post")
    fun createRepostPublication(@Body request: CreateRepostPublicationRequest): Single<BaseResponse>

    @GET("api/v3/messages/addlike/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addlike(@Path("id") postId: Long): Single<BaseResponse>

    @GET("api/v3/messages/removelike/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun removelike(@Path("id") postId: Long): Single<BaseResponse>

    @GET("api/v3/messages/delete/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun deletePublication(@Path("id") postId: Long): Single<BaseResponse>

    @GET("api/v2/comments/addlike/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addCommentLike(@Path("id") commentId: Long): Single<BaseResponse>

    @GET("api/v2/comments/removelike/{id}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun removeCommentLike(@Path("id") commentId: Long): Single<BaseResponse>

    /**
     * The id goes in the query of a path ending in a slash, e.g. 9 gives
     * comments/delete/?commentId=9.
     */
    @GET("api/v3/comments/delete/")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun deleteComment(@Query("commentId") commentId: Long): Single<BaseResponse>

    /**
     * The new text travels in the URL, percent-encoded by Retrofit, so an & in "a&b" becomes a%26b
     * and cannot split the query.
     */
    @GET("api/v3/comments/edit/")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun editComment(
        @Query("commentId") commentId: Long,
        @Query("text") text: String
    ): Single<BaseResponse>

    /**
     * The poll option is chosen by index: postId 12 with optionId 0 gives
     * add_vote?message_id=12&option_index=0; removeVote takes the same pair.
     */
    @GET("api/v2/polls/add_vote")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun addVote(
        @Query("message_id") postId: Long,
        @Query("option_index") optionId: Int
    ): Single<BaseResponse>

    @GET("api/v2/polls/remove_vote")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun removeVote(
        @Query("message_id") postId: Long,
        @Query("option_index") optionId: Int
    ): Single<BaseResponse>

    /**
     * Edits return a PostByIdResponse rather than the base status, and editAnnouncement reuses the
     * same EditPublicationRequest with a different path.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/messages/edit")
    fun editPublication(@Body request: EditPublicationRequest): Single<PostByIdResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/messages/edit_announcement")
    fun editAnnouncement(@Body request: EditPublicationRequest): Single<PostByIdResponse>
}
