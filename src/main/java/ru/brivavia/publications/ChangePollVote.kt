package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class ChangePollVote(private val networkGateway: PublicationsNetworkGateway) : CompletableUseCase<ChangePollVote.Params>() {
    class Params(val isSelected: Boolean, val post: Post, val optionIndex: Int, val isRepost: Boolean)

    override fun execute(params: Params): Completable {
        /**
         * For a repost the vote goes to the first shared item. An empty list throws here.
         */
        val id =
            if (params.isRepost) params.post.sharedMessages.data[0].id
            else params.post.id

        /**
         * isSelected true removes the vote, and false adds it.
         */
        return if (params.isSelected) networkGateway.removeVote(id, params.optionIndex)
        else networkGateway.addVote(id, params.optionIndex)
    }
}
