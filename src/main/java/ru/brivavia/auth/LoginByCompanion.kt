/*
 * Logs in through the companion flow and reports only completion or error, discarding the
 * AuthState the gateway emits.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.User

class LoginByCompanion(private val networkGateway: AuthNetworkGateway) : CompletableUseCase<LoginByCompanion.Params>() {
    override fun execute(params: Params): Completable {
        return Completable.fromSingle(networkGateway.loginByCompanion(params.network, params.apiUrl, params.user, params.token))
    }

    /**
     * apiUrl may be null and is passed on unchanged.
     */
    class Params(val network: String, val apiUrl: String?, val user: User, val token: String)
}
