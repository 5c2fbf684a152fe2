/*
 * Reports whether a user is logged in, and treats any error from the data source as not logged in.
 */
package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class CheckUserLoggedIn(private val dataSource: AuthDataSource) : SingleUseCase<Boolean, Void?>() {
    override fun execute(params: Void?): Single<Boolean> {
        return dataSource.isLogged()
                .onErrorReturn { false }
    }
}
