/*
 * Finishes a phone login by sending the confirmation id and SMS code to the given url, then loads
 * the user by the returned id and saves it with AuthDataSource, giving callers only completion or
 * error.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.UsersDataSource

class LoginBySmsCode(private val networkGateway: AuthNetworkGateway,
                     private val authDataSource: AuthDataSource,
                     private val usersDataSource: UsersDataSource) : CompletableUseCase<LoginBySmsCode.Params>() {

    override fun execute(params: Params): Completable {

        // Any failure, including in getUser, removes the gateway's auth token; doOnError only
        // observes, so the error still reaches the caller.
        return Completable.fromSingle(networkGateway.completeLoginByPhone(params.url, params.confirmationId, params.smsCode)
                .flatMap { userId -> usersDataSource.getUser(userId) }
                .doOnSuccess { user -> authDataSource.saveUser(user) }
                .doOnError { networkGateway.removeAuthToken() })
    }

    class Params(val url: String,
                 val confirmationId: String,
                 val smsCode: String)
}
