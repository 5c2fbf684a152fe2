package ru.brivavia.data.users

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.group.GroupParticipants
import ru.brivavia.users.UsersDataSource

class GetGroupParticipants(private val usersDataSource: UsersDataSource) : SingleUseCase<GroupParticipants, GetGroupParticipants.Params>() {
    override fun execute(params: Params): Single<GroupParticipants> {
        // The first page is asked by group id, the next ones by the URL the previous page gave.
        val loadMoreUrl = params.loadMoreUrl
        return if (loadMoreUrl == null) usersDataSource.getGroupParticipants(params.groupId, null)
        else usersDataSource.getMoreGroupParticipants(loadMoreUrl)
    }

    class Params(val groupId: Long, val loadMoreUrl: String?)
}
