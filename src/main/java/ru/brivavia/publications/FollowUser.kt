/*
 * Subscribes to or unsubscribes from a user through the users data source, and Params.follow picks
 * which of the two calls is made.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.UsersDataSource

class FollowUser(private val usersDataSource: UsersDataSource) : CompletableUseCase<FollowUser.Params>() {

    /**
     * follow true subscribes to the user, false unsubscribes.
     */
    class Params(val userId: Long, val follow: Boolean)

    /**
     * For example, Params(42, false) calls unFollowUser(42).
     */
    override fun execute(params: Params): Completable =
        if (params.follow) usersDataSource.followUser(params.userId)
        else usersDataSource.unFollowUser(params.userId)
}
