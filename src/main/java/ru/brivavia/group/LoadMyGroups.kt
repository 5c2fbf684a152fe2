/*
 * Fetches a page of groups for the signed-in user, looking up that user's id once and reusing it.
 */
package ru.brivavia.group

import io.reactivex.Single
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SingleUseCase

class LoadMyGroups(
        private val groupsDataSource: GroupsDataSource,
        authDataSource: AuthDataSource
) : SingleUseCase<List<Group>, Int>() {

    /**
     * cache() keeps the first result, id or error, for this instance, so later pages do not query
     * the auth source again.
     */
    private val myUserId = authDataSource.myUser()
            .map { it.id }
            .cache()

    override fun execute(page: Int): Single<List<Group>> {
        return myUserId.flatMap { groupsDataSource.getGroupsForUser(it, page) }
    }
}
