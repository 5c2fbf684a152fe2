/*
 * Reads the saved network address and login of the last e-mail login from the device.
 */
package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetUserLoginData(private val authDataSource: AuthDataSource) : SingleUseCase<UserLoginData, Void?>() {
    override fun execute(params: Void?): Single<UserLoginData> = authDataSource.getUserLoginData()
}
