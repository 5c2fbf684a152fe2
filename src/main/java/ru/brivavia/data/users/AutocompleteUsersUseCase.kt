/*
 * Hands the typed text straight to the users source as a search.
 */
package ru.brivavia.data.users

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource

/**
 * Users found by the typed text.
 */
class AutocompleteUsersUseCase(private val usersDataSource: UsersDataSource) : SingleUseCase<List<User>, String>() {
    /**
     * Unlike the topic search, the text here can't be null.
     */
    override fun execute(params: String): Single<List<User>> = usersDataSource.search(params)
}
