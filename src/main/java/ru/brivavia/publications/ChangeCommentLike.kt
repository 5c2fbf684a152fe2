package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class ChangeCommentLike(private val networkGateway: PublicationsNetworkGateway) : CompletableUseCase<ChangeCommentLike.Params>() {

    /**
     * isLiked is the state before the change: true removes my like, false adds it.
     */
    class Params(val isLiked: Boolean, val comment: Post.Comment)

    override fun execute(params: Params): Completable =
        if (params.isLiked) networkGateway.removeCommentLike(params.comment.id)
        else networkGateway.addCommentLike(params.comment.id)
}
