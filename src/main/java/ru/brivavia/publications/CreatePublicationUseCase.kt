/*
 * Use case that creates a publication through the gateway and emits the Long it returns; a null
 * groupId or null attachment list is passed on unchanged.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class CreatePublicationUseCase(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<Long, CreatePublicationUseCase.Params>() {
    class Params(val groupId: Long?, val text: String, val attachmentIds: MutableList<String>? = null)

    override fun execute(params: Params): Single<Long> = networkGateway
        .createPublication(params.groupId, params.text, params.attachmentIds)
}
