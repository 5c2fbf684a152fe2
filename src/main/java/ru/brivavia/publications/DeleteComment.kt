/*
 * Deletes a comment on the server by its id, which is taken from the Post.Comment passed in
 * Params.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class DeleteComment(private val networkGateway: PublicationsNetworkGateway) : CompletableUseCase<DeleteComment.Params>() {

    class Params(val comment: Post.Comment)

    override fun execute(params: Params): Completable = networkGateway.deleteComment(params.comment.id)
}
