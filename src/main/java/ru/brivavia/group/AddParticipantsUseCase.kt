/*
 * Exposes the data source's participant-adding call as a single-result use case, passing the group
 * id and user ids through unchanged.
 */
package ru.brivavia.group

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class AddParticipantsUseCase constructor(val groupsDataSource: GroupsDataSource) :
    SingleUseCase<AddedParticipants, AddParticipantsUseCase.Params>() {
    override fun execute(params: Params): Single<AddedParticipants> =
        groupsDataSource.addParticipants(params.groupId, params.userIds)

    class Params(val groupId: Long, val userIds: List<Long>)
}
