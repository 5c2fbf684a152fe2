package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * Emits the ids of chats that hold unread messages.
 */
class GetUnreadMessages(private val dataSource: MessageDataSource) : SingleUseCase<List<Long>, Void?>() {

    override fun execute(params: Void?): Single<List<Long>> = dataSource.getUnreadChats()
}
