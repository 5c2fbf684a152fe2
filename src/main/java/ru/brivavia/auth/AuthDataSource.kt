package ru.brivavia.auth

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.users.User

/**
 * The signed-in user and the last e-mail login, kept on the device.
 */
interface AuthDataSource {
    fun isLogged(): Single<Boolean>
    fun myUserId(): Long
    fun saveUser(me: User?)
    fun myUser(): Single<User>
    fun saveUserLoginData(userLoginData: UserLoginData): Completable
    fun getUserLoginData(): Single<UserLoginData>
}
