/*
 * Declares the Retrofit calls for groups: paged listing, joining and leaving, adding members,
 * search autocomplete, creation, and lookup by user or id. Every call sends the same fixed custom
 * header and returns a single-value RxJava Single.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.group.AddedParticipantsResponse
import ru.brivavia.network.response.group.GroupResponse
import ru.brivavia.network.response.group.GroupsResponse

interface GroupsService {

    /**
     * A null page drops the page parameter from the query.
     */
    @GET("api/v2/groups/all")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getAllGroups(@Query("page") page: Int?): Single<GroupsResponse>

    /**
     * Join and leave pass the group id as a query parameter and post no body.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/groups/join")
    fun join(@Query("id") groupId: Long): Single<BaseResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/groups/leave")
    fun leave(@Query("id") groupId: Long): Single<BaseResponse>

    /**
     * Retrofit repeats users_ids once per list element, e.g. ids 3 and 7 give
     * users_ids=3&users_ids=7.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v2/groups/add_users")
    fun addParticipants(@Query("group_id") groupId: Long, @Query("users_ids") usersIds: List<Long>): Single<AddedParticipantsResponse>

    @GET("api/v2/groups/autocomplete")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun autocomplete(@Query("search_text") searchText: String,
                     @Query("include_all_closed_groups") includeAllClosedGroups: Boolean
    ): Single<GroupsResponse>

    /**
     * Creation is a GET, with title, description and type encoded in the query string.
     */
    @GET("api/v3/groups/create")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun create(@Query("title") title: String,
               @Query("description") description: String,
               @Query("group_type") groupType: String
    ): Single<GroupResponse>

    @GET("api/v2/groups/by_user/{userId}")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getGroupsForUser(
            @Path("userId") userId: Long,
            @Query("page") page: Int?
    ): Single<GroupsResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v2/groups/by_id/{id}")
    fun getGroup(@Path("id") groupId: Long): Single<GroupResponse>
}
