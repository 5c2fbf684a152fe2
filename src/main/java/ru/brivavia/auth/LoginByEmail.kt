/*
 * Signs a user in by login and password, loads their profile by the returned user id, and stores
 * it with AuthDataSource. The Single chain runs gateway login, then getUser, then an optional
 * phone update, then the save, so each step starts only after the previous one succeeds.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.users.UsersDataSource

class LoginByEmail(private val networkGateway: AuthNetworkGateway,
                   private val authDataSource: AuthDataSource,
                   private val usersDataSource: UsersDataSource) : CompletableUseCase<LoginByEmail.Params>() {

    override fun execute(params: Params): Completable {

        // Completable.fromSingle discards the user, so callers only see success or failure, and
        // any failed step skips the save.
        return Completable.fromSingle(networkGateway.loginByLoginPassword(params.network, params.login, params.password)
                .flatMap { userId -> usersDataSource.getUser(userId) }
                .flatMap { user ->
                    // Fill in the mobile phone from the login form if the profile has none yet
                    if (user.contacts.phone_mobile.isNullOrEmpty()
                            && !params.phone.isNullOrEmpty()) {
                        // Whatever user this update emits, not the one loaded above, is what gets
                        // saved.
                        usersDataSource.updateMyPhone(params.phone!!)

                    } else Single.just(user)
                }
                .doOnSuccess(authDataSource::saveUser))
    }

    class Params(val network: String,
                 val login: String,
                 val password: String,
                 val phone: String? = null)
}
