/*
 * Fetches the text of comment commentId through the gateway's getClearComment and emits it as a
 * String; Params carries only that id.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * Emits the comment's text without markup, for editing.
 */
class GetPlainComment(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<String, GetPlainComment.Params>() {

    class Params(val commentId: Long)

    override fun execute(params: Params): Single<String> = networkGateway.getClearComment(params.commentId)
}
