/*
 * Creates a group through the data source and emits the resulting Group.
 */
package ru.brivavia.group

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class CreateGroupUseCase constructor(val groupsDataSource: GroupsDataSource) :
    SingleUseCase<Group, CreateGroupUseCase.Params>() {
    override fun execute(params: Params): Single<Group> =
        groupsDataSource.create(params.title, params.description, params.groupType.value)

    class Params(val title: String, val description: String, val groupType: GroupType)
}
