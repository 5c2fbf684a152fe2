/*
 * Use case that asks the groups data source to join the group with the given id.
 */
package ru.brivavia.group

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class JoinGroup(private val groupsDataSource: GroupsDataSource) : CompletableUseCase<Long>() {

    override fun execute(params: Long): Completable = groupsDataSource.joinGroup(params)
}
