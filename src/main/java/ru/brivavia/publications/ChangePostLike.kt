package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class ChangePostLike(private val networkGateway: PublicationsNetworkGateway) : CompletableUseCase<ChangePostLike.Params>() {

    /**
     * isLiked is the state before the change: true removes my like, false adds it.
     */
    class Params(val isLiked: Boolean, val post: Post)

    override fun execute(params: Params): Completable =
        if (params.isLiked) networkGateway.removePostLike(params.post.id)
        else networkGateway.addPostLike(params.post.id)
}
