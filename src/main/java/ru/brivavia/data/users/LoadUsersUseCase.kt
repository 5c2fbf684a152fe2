package ru.brivavia.data.users

import io.reactivex.Single
import ru.brivavia.base.DataPage
import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource

/**
 * One page of all users of the network; the parameter is the page number.
 */
class LoadUsersUseCase(private val usersDataSource: UsersDataSource) : SingleUseCase<DataPage<User>, Int>() {
    override fun execute(params: Int): Single<DataPage<User>> = usersDataSource.getUsers(params)
}
