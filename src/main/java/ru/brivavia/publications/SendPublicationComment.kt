/*
 * Sends a comment on a publication: it first waits for the current user from authDataSource, then
 * posts the text and the IDs of any attached files.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.CompletableUseCase
import ru.brivavia.files.FileInfo

class SendPublicationComment(
        private val networkGateway: PublicationsNetworkGateway,
        private val authDataSource: AuthDataSource
) : CompletableUseCase<SendPublicationComment.Params>() {


    override fun execute(params: Params): Completable {
        return authDataSource.myUser()
                .flatMapCompletable {
                    // A null filesInfo is passed on as null rather than as an empty ID list.
                    networkGateway.sendPublicationComment(params.postId,
                            params.text, params.filesInfo?.map { it.id })
                }
    }

    class Params(val postId: Long, val text: String, val filesInfo: List<FileInfo>?)
}
