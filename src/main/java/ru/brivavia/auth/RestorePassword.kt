package ru.brivavia.auth

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

/**
 * Asks the network at networkUrl to mail a new password to login.
 */
class RestorePassword(private val networkGateway: AuthNetworkGateway) : CompletableUseCase<RestorePassword.Params>() {
    override fun execute(params: Params): Completable = networkGateway.restorePassword(params.networkUrl, params.login)

    class Params(val networkUrl: String, val login: String)
}
