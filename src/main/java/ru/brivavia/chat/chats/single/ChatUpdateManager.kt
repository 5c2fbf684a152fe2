package ru.brivavia.chat.chats.single

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.network.response.chat.ChatResponse

import timber.log.Timber

/**
 * Fetches a chat again from the server and hands the answer to every listener registered for that
 * chat, so the screens of one chat (settings, participants) stay in step.
 */
class ChatUpdateManager {

    interface Listener {
        fun onNext(result: ChatResponse?, needOnlyParticipantsUpdate: Boolean)
        fun onError(error: ServerError)
    }

    private val messagesService = RestApi.createService(MessagesService::class.java)

    // Listener -> id of the chat it follows
    private val listeners = LinkedHashMap<Listener, Long>()

    fun addListener(chatId: Long, listener: Listener) {
        listeners[listener] = chatId
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Returns the request, so the caller can dispose it with its own subscriptions. Other errors
     * than a server answer are only logged.
     */
    fun getChatById(chatId: Long, needOnlyParticipantsUpdate: Boolean): Disposable? {
        return RestApi.prepareRequest(messagesService.getChat(chatId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                listenersOf(chatId).forEach { it.onNext(response, needOnlyParticipantsUpdate) }
            }, { error ->
                if (error is ServerError) listenersOf(chatId).forEach { it.onError(error) } else Timber.e(error)
            })
    }

    private fun listenersOf(chatId: Long) = listeners.filterValues { it == chatId }.keys.toList()
}
