/*
 * Use case with no parameters that hands back, as one Single, the list of users the users data
 * source returns for this query.
 */
package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource

class GetUsersInstalledMessenger(
        private val dataSource: UsersDataSource
) : SingleUseCase<List<User>, Void?>() {

    override fun execute(params: Void?): Single<List<User>> {
        return dataSource.getUsersInstalledMessenger()
    }
}
