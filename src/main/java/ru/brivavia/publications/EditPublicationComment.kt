/*
 * Use case that edits a comment's text. It first fetches the current user, ignores the result and
 * only then sends the edit, so a failed user lookup stops the edit.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.CompletableUseCase

class EditPublicationComment constructor(
    private val networkGateway: PublicationsNetworkGateway,
    private val authDataSource: AuthDataSource
) : CompletableUseCase<EditPublicationComment.Params>() {

    class Params(val commentId: Long, val text: String)

    override fun execute(params: Params): Completable =
        authDataSource.myUser()
            .flatMapCompletable { networkGateway.editComment(params.commentId, params.text) }
}
