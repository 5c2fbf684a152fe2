/*
 * Declares the group operations the use cases build on: single groups and paged lists, search,
 * creation, joining and leaving, adding participants, and storing docs loaded in fullscreen, each
 * returned as an Rx Single or Completable.
 */
package ru.brivavia.group

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.files.Doc

interface GroupsDataSource {

    fun getGroup(groupId: Long): Single<Group>

    fun getGroupsForUser(userId: Long, page: Int): Single<List<Group>>

    fun autoComplete(searchText: String): Single<List<Group>>

    fun getAllGroups(page: Int): Single<List<Group>>

    fun create(title: String, description: String, groupType: String): Single<Group>

    fun joinGroup(groupId: Long): Completable

    fun leaveGroup(groupId: Long): Completable

    fun saveLoadedDocsInFullscreen(docs: List<Doc>): Completable

    fun getLoadedDocsInFullscreen(): Single<List<Doc>>

    fun addParticipants(groupId: Long, users: List<Long>): Single<AddedParticipants>
}
