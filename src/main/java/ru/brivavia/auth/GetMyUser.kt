/*
 * Returns the current user as a Single, taken directly from the auth data source without changes.
 */
package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.User

class GetMyUser(private val authDataSource: AuthDataSource) : SingleUseCase<User, Void?>() {
    override fun execute(params: Void?): Single<User> {
        return authDataSource.myUser()
    }
}
