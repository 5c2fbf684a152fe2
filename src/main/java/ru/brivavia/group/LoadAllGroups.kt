/*
 * Fetches one page of all groups and passes the page number straight to the data source.
 */
package ru.brivavia.group

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class LoadAllGroups(
        private val groupsDataSource: GroupsDataSource
) : SingleUseCase<List<Group>, Int>() {
    override fun execute(page: Int): Single<List<Group>> {
        return groupsDataSource.getAllGroups(page)
    }
}
