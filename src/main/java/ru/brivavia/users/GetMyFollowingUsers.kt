/*
 * Loads one page of the users the current user follows: it fetches the current user from the auth
 * source, takes its id, then requests that page of following from the users source.
 */
package ru.brivavia.users

import io.reactivex.Single

import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.DataPage
import ru.brivavia.base.PagedSingleUseCase

class GetMyFollowingUsers(
        private val usersDataSource: UsersDataSource,
        private val authDataSource: AuthDataSource
) : PagedSingleUseCase<User>() {


    override fun execute(params: Params): Single<DataPage<User>> {
        return authDataSource.myUser().map { it.id }
                .flatMap { usersDataSource.getFollowing(it, params.page) }

    }
}
