/*
 * Stores the network address and login of an e-mail login on the device so that GetUserLoginData
 * can offer them again.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class SaveUserLoginData(private val authDataSource: AuthDataSource) : CompletableUseCase<SaveUserLoginData.Params>() {
    override fun execute(params: Params): Completable = authDataSource.saveUserLoginData(params.userLoginData)

    class Params(val userLoginData: UserLoginData)
}
