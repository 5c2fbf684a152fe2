/*
 * Passes a search string to the data source and emits the list of groups it returns.
 */
package ru.brivavia.group

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GroupAutoComplete constructor(private val groupsDataSource: GroupsDataSource) : SingleUseCase<List<Group>, String>() {
    override fun execute(params: String): Single<List<Group>> =
            groupsDataSource.autoComplete(params)
}
