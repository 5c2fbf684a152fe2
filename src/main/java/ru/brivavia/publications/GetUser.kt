/*
 * Looks up a single user by id in the users data source and emits the result as a Single.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource

class GetUser(private val usersDataSource: UsersDataSource) : SingleUseCase<User, GetUser.Params>() {

    class Params(val userId: Long)

    override fun execute(params: Params): Single<User> = usersDataSource.getUser(params.userId)
}
