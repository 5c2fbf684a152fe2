/*
 * Maps one boolean onto a join or a leave request for the same group on the data source,
 * completing without a value.
 */
package ru.brivavia.group

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class ChangeJoinGroupState constructor(private val groupsDataSource: GroupsDataSource) :
    CompletableUseCase<ChangeJoinGroupState.Params>() {
    /**
     * True in needJoinGroup joins and false leaves; exactly one of the two calls is made.
     */
    override fun execute(params: Params): Completable =
        if (params.needJoinGroup)
            groupsDataSource.joinGroup(params.groupId)
        else
            groupsDataSource.leaveGroup(params.groupId)

    class Params(val groupId: Long, val needJoinGroup: Boolean)
}
