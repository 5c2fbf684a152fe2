/*
 * Invites a user by opening a chat with them and then marking them as invited. The marking step
 * runs only after the chat is created, so the two steps happen in a fixed order.
 */
package ru.brivavia.users

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.messenger.MessageDataSource

class InviteUserViaChat(
        private val userDataSource: UsersDataSource,
        private val messageDataSource: MessageDataSource
) : CompletableUseCase<InviteUserViaChat.Params>() {

    class Params(
            val userId: Long,
            val message: String
    )

    /**
     * If chat creation fails, andThen never subscribes to markUserAsInvited, so the user is not
     * marked as invited.
     */
    override fun execute(params: Params): Completable {
        return sendInviteToChat(params.userId, params.message)
                .andThen(
                        userDataSource.markUserAsInvited(params.userId)
                )
    }

    private fun sendInviteToChat(userId: Long, message: String): Completable {
        // Drops the value the Single emits and keeps only whether it succeeds or fails.
        return Completable.fromSingle(
                messageDataSource.createChat(userId, message, emptyList())
        )
    }

}
