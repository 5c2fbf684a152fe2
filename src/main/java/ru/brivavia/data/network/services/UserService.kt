/*
 * Declares the Retrofit endpoints for user data: profiles, the user directory and search, contacts
 * and invitations, group participants, following, and the chat API address. Each method returns an
 * RxJava Single, so a call yields either one parsed response or one error. Every endpoint sends
 * the same fixed header, and fixed paths are resolved against the base URL that the Retrofit
 * instance was built with. Two methods take a URL from the caller instead of a fixed path.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import ru.brivavia.network.response.ApiUrl
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.ListUsersResponse
import ru.brivavia.network.response.UserResponse
import ru.brivavia.network.response.group.GroupParticipantsResponse

interface UserService {
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/users/by_id/{userId}")
    fun getUser(
        @Path(value = "userId")
        userId: Long
    ): Single<UserResponse>

    /**
     * Sends the profile update as a form-encoded body. Retrofit leaves out any field whose value
     * is null, so passing null for last name, birthday, VK URL or Facebook URL omits that key
     * rather than sending it empty.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/update_user")
    @FormUrlEncoded
    fun updateMyUser(
        @Field(value = "first_name")
        firstName: String,

        @Field(value = "last_name")
        lastName: String?,

        @Field(value = "subdivision")
        subdivision: String,

        @Field(value = "position")
        position: String,

        @Field(value = "date_Of_Birth")
        birthday: String?,

        @Field(value = "phone_mobile")
        phoneMobile: String,

        @Field(value = "phone_work")
        phoneWork: String,

        @Field(value = "skype")
        skype: String,

        @Field(value = "google_Talk")
        googleTalk: String,

        @Field(value = "twitter")
        twitter: String,

        @Field(value = "VKUrl")
        vkUrl: String?,

        @Field(value = "facebook_Url")
        facebookUrl: String?,

        @Field(value = "ICQ")
        icq: String,

        @Field(value = "room_Location")
        roomLocation: String,

        @Field(value = "about_Me")
        about: String,

        @Field(value = "hobby")
        hobby: String,

        @Field(value = "education")
        education: String,

        @Field(value = "work_experience")
        workExperience: String,

        @Field(value = "region")
        region: String
    ): Single<UserResponse>

    /**
     * The body is sent exactly as the caller builds it, so the caller's RequestBody sets the
     * content type and encoding of the uploaded photo.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/users/upload_photo")
    fun updateMyUserAvatar(
        @Body
        body: RequestBody
    ): Single<BaseResponse>

    /**
     * Posts to the same endpoint as updateMyUser but sends only the mobile phone field.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/users/update_user")
    @FormUrlEncoded
    fun updateMyPhone(
        @Field(value = "phone_mobile")
        phoneMobile: String
    ): Single<UserResponse>

    /**
     * Retrofit repeats the query key once for each list element, so ids [3, 7] becomes ids=3&ids=7
     * in the URL of this POST.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/users/by_ids")
    fun getUsers(
        @Query(value = "ids")
        ids: List<Long>
    ): Single<ListUsersResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/users/all")
    fun getUsers(
        @Query(value = "page")
        page: Int
    ): Single<ListUsersResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET
    fun getUsers(
        @Url
        url: String
    ): Single<ListUsersResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/users/autocomplete")
    fun searchUsers(
        @Query(value = "search_text")
        searchText: String
    ): Single<ListUsersResponse>

    /**
     * Callers that omit the argument send the private constant as app_name.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @FormUrlEncoded
    @POST("api/v3/users/get_users_installed_app")
    fun getUsersInstalledMessenger(
        @Field("app_name") appName: String = MESSENGER_APP_NAME
    ): Single<ListUsersResponse>

    /**
     * A null page is dropped from the query string.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/privatemessages/contacts")
    fun getContacts(
        @Query("page")
        page: Int?
    ): Single<ListUsersResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/privatemessages/contacts_autocomplete")
    fun searchContact(
        @Query("search_text")
        query: String
    ): Single<ListUsersResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/privatemessages/invite_user")
    fun inviteUser(
        @Query("user_id")
        userId: Long
    ): Single<BaseResponse>

    /**
     * Uses the same paging rule as getContacts, where a null page is left out of the query.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/users/by_group/{id}")
    fun getGroupParticipants(
        @Path("id")
        groupId: Long,
        @Query("page")
        page: Int?
    ): Single<GroupParticipantsResponse>

    /**
     * Like the URL overload of getUsers, this fetches participants from a URL the caller supplies
     * rather than from a built path.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET
    fun getMoreGroupParticipants(
        @Url
        url: String
    ): Single<GroupParticipantsResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/users/following/{userId}")
    fun getFollowing(
        @Path("userId")
        userId: Long,
        @Query("page")
        page: Int
    ): Single<ListUsersResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/users/followers/{userId}")
    fun getFollowers(
        @Path("userId")
        userId: Long,
        @Query("page")
        page: Int
    ): Single<ListUsersResponse>

    /**
     * Both follow and unfollow are sent as GET requests, with the target user id in the path.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/users/unfollow/{id}")
    fun unFollowUser(
        @Path("id")
        userId: Long
    ): Single<BaseResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/users/follow/{id}")
    fun followUser(
        @Path("id")
        userId: Long
    ): Single<BaseResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/settings/chat_api_url")
    fun getApiUrl() : Single<ApiUrl>

    private companion object {
        private const val MESSENGER_APP_NAME = "Messenger"
    }
}
