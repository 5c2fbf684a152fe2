/*
 * Passes a new phone number straight to the users source and returns the updated user it emits.
 */
package ru.brivavia.users

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class UpdateMyPhone(private val usersDataSource: UsersDataSource) : SingleUseCase<User, String>() {
    override fun execute(params: String): Single<User> {
        return usersDataSource.updateMyPhone(params)
    }
}
