/*
 * Implements GroupsDataSource by combining a locally stored document list with remote group
 * requests. The document list is kept as JSON under one key in the default shared preferences, and
 * the save and get methods share that key, so what one writes the other reads back. Every remote
 * method wraps a GroupsService call in RestApi.prepareRequest, maps the response to domain models
 * with the toModel extensions and subscribes on the io scheduler.
 */
package ru.brivavia.data.group

import android.content.Context
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.Completable
import io.reactivex.Single

import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.GroupsService
import ru.brivavia.files.Doc
import ru.brivavia.group.AddedParticipants
import ru.brivavia.group.Group
import ru.brivavia.group.GroupsDataSource
import ru.brivavia.network.response.group.GroupsResponse

class GroupsRepository(
    private val rxSchedulers: RxSchedulers,
    private val gson: Gson,
    context: Context
) : GroupsDataSource {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Created once per repository instance and reused by every remote call below.
     */
    private val groupsService = RestApi.createService(GroupsService::class.java)

    /**
     * The JSON read and Gson parsing run on the computation scheduler.
     */
    override fun getLoadedDocsInFullscreen(): Single<List<Doc>> =
        Single.fromCallable {
            // Before anything is saved, the empty JSON list is read, so an empty list is emitted.
            gson.fromJson<List<Doc>>(prefs.getString(FULLSCREEN_DOCS, "[]"),
                object : TypeToken<List<Doc>>() {}.type
            )
        }.subscribeOn(rxSchedulers.computation)

    override fun saveLoadedDocsInFullscreen(docs: List<Doc>): Completable =
        Completable.fromCallable {
            // commit writes synchronously, and no subscribeOn is applied, so the write happens on
            // whichever thread subscribes; its boolean result is discarded by the Completable.
            prefs.edit().putString(FULLSCREEN_DOCS, gson.toJson(docs)).commit()
        }

    private companion object {
        /**
         * Both the read and the write of the fullscreen docs use this key.
         */
        const val FULLSCREEN_DOCS = "docs.fullscreen"
    }

    /**
     * The page number is passed unchanged to the service, and each GroupsResponse.Group in the
     * response becomes a Group model.
     */
    override fun getAllGroups(page: Int): Single<List<Group>> =
        RestApi.prepareRequest(groupsService.getAllGroups(page))
            .map(GroupsResponse::groups)
            .map { groupResponse -> groupResponse.map { it.toModel() } }
            .subscribeOn(rxSchedulers.io)

    override fun getGroupsForUser(userId: Long, page: Int): Single<List<Group>> =
        RestApi.prepareRequest(groupsService.getGroupsForUser(userId, page))
            .map(GroupsResponse::groups)
            .map { groupResponse -> groupResponse.map { it.toModel() } }
            .subscribeOn(rxSchedulers.io)

    override fun create(title: String, description: String, groupType: String): Single<Group> =
        RestApi.prepareRequest(groupsService.create(title, description, groupType))
            .map { it.group.toModel() }
            .subscribeOn(rxSchedulers.io)

    override fun addParticipants(
        groupId: Long,
        users: List<Long>
    ): Single<AddedParticipants> =
        RestApi.prepareRequest(groupsService.addParticipants(groupId, users))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)

    /**
     * fromSingle drops the response body: it completes when the request succeeds and passes on its
     * error otherwise.
     */
    override fun leaveGroup(groupId: Long): Completable =
        Completable.fromSingle(
            RestApi.prepareRequest(groupsService.leave(groupId))
                .subscribeOn(rxSchedulers.io)
        )

    override fun joinGroup(groupId: Long): Completable =
        Completable.fromSingle(
            RestApi.prepareRequest(groupsService.join(groupId))
                .subscribeOn(rxSchedulers.io)
        )

    override fun getGroup(groupId: Long): Single<Group> =
        RestApi.prepareRequest(groupsService.getGroup(groupId))
            .map { it.group.toModel() }
            .subscribeOn(rxSchedulers.io)

    /**
     * includeAllClosedGroups is always sent as false for this search.
     */
    override fun autoComplete(searchText: String): Single<List<Group>> =
        RestApi.prepareRequest(groupsService.autocomplete(searchText = searchText, includeAllClosedGroups = false))
            .map(GroupsResponse::groups)
            .map { groupResponse -> groupResponse.map { it.toModel() } }
            .subscribeOn(rxSchedulers.io)

}
