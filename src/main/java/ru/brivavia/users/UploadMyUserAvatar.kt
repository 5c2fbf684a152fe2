/*
 * Uploads the current user's avatar from the given file path by delegating entirely to the users
 * source, which completes without a value.
 */
package ru.brivavia.users

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

class UploadMyUserAvatar(private val usersDataSource: UsersDataSource) : CompletableUseCase<UploadMyUserAvatar.Params>() {
    class Params(val filePath: String)

    override fun execute(params: Params): Completable {
        return usersDataSource.uploadMyUserAvatar(params.filePath)
    }
}
