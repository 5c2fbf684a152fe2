/*
 * Persists the signed-in user and login form data as JSON in the default SharedPreferences, with
 * the user id also kept as a separate long for synchronous reads. saveUser writes both the JSON
 * and the id; myUserId falls back to parsing the stored user when the id is 0 and caches what it
 * finds. Reads that return Rx types parse on the computation scheduler.
 */
package ru.brivavia.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.auth.UserLoginData
import ru.brivavia.data.RxSchedulers
import ru.brivavia.users.User

class AuthRepository(context: Context,
                     private val gson: Gson,
                     private val rxSchedulers: RxSchedulers) : AuthDataSource {
    private companion object {
        const val USER = "auth.user"
        const val USER_ID = "auth.user_id"
        const val USER_LOGIN_DATA = "auth.user_login_data"
    }

    private val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun isLogged(): Single<Boolean> {
        return this.myUser().map { it.login != null }
    }

    /**
     * 0 stands for no id; when the saved user cannot be parsed into an object, 0 is returned and
     * nothing is written.
     */
    override fun myUserId(): Long {
        var userId = prefs.getLong(USER_ID, 0L)
        if (userId == 0L) {
            // Id not stored yet: take it from the saved user and remember it
            val user = gson.fromJson(prefs.getString(USER, ""), User::class.java) ?: return userId
            saveUserId(user.id)
            userId = user.id
        }
        return userId
    }


    /**
     * A null user is serialized by Gson and stores id 0, so myUserId later falls back to the user
     * JSON.
     */
    override fun saveUser(me: User?) {
        val editor = prefs.edit()
        editor.putString(USER, gson.toJson(me))
        editor.putLong(USER_ID, me?.id ?: 0L)
        editor.apply()
    }

    private fun saveUserId(id: Long) {
        val editor = prefs.edit()
        editor.putLong(USER_ID, id)
        editor.apply()
    }

    override fun myUser(): Single<User> {
        return Single
                .fromCallable { gson.fromJson(prefs.getString(USER, ""), User::class.java) }
                .subscribeOn(rxSchedulers.computation)
    }

    /**
     * Uses commit rather than apply, so the write is finished when the Completable completes; with
     * no subscribeOn it runs on the subscribing thread.
     */
    override fun saveUserLoginData(userLoginData: UserLoginData) : Completable{
        return Completable.fromCallable {
            prefs.edit()
                .putString(USER_LOGIN_DATA, gson.toJson(userLoginData))
                .commit()
        }
    }

    /**
     * When nothing is saved, a default JSON object with blank netAddress and login is parsed, so a
     * UserLoginData is emitted instead of nothing.
     */
    override fun getUserLoginData(): Single<UserLoginData> {
        return Single
            .fromCallable { gson.fromJson(prefs.getString(USER_LOGIN_DATA, "{netAddress: \"\", login:\"\"}"), UserLoginData::class.java) }
            .subscribeOn(rxSchedulers.computation)
    }

}
