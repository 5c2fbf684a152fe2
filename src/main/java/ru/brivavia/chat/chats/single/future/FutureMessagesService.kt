package ru.brivavia.chat.chats.single.future

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.TimeUnit

import ru.brivavia.chat.chats.single.future.message.ForwardFutureMessage
import ru.brivavia.chat.chats.single.future.message.InvalidFutureMessage
import ru.brivavia.chat.chats.single.future.message.TextFutureMessage
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.message.MessageModel

import timber.log.Timber

/**
 * Sends the chat messages that wait in a Paper book, oldest first, one at a time. A message leaves
 * the book once the server has stored it, and the stored message goes out on the global bus. When
 * the network fails the queue stays as it is and sending starts again after [RETRY_DELAY_S]
 * seconds; a message the server refuses is dropped and reported as [Failed].
 */
class FutureMessagesService : Service() {

    class Failed(val chatId: Long, val payload: String?, val error: Throwable)

    private val subscriptions = CompositeDisposable()
    private var isSending = false
    private lateinit var sendTextMessage: SendTextMessage
    private lateinit var sendForwardMessage: SendForwardMessage

    override fun onCreate() {
        super.onCreate()
        val messageDataSource = Injection.provideMessageDataSource()
        sendTextMessage = SendTextMessage(SendMessageHelper(Injection.provideUploadFiles(this)), messageDataSource)
        sendForwardMessage = SendForwardMessage(messageDataSource)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sendNext()
        return START_STICKY
    }

    override fun onDestroy() {
        subscriptions.clear()
        super.onDestroy()
    }

    private fun sendNext() {
        if (isSending) return
        val key = book().allKeys.minOrNull() ?: return stopSelf()
        val message = book().read<Any?>(key)
        isSending = true
        subscriptions.add(send(message)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sent ->
                isSending = false
                book().delete(key)
                Injection.provideGlobalBus().send(sent)
                sendNext()
            }, { error ->
                isSending = false
                Timber.e(error)
                if (error is IOException) {
                    // Keeps what the upload pruned from the message (missing files).
                    message?.let { book().write(key, it) }
                    subscriptions.add(Completable.timer(RETRY_DELAY_S, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                        .subscribe { sendNext() })
                } else {
                    book().delete(key)
                    Injection.provideGlobalBus().send(when (message) {
                        is TextFutureMessage -> Failed(message.chatId, message.payload, error)
                        is ForwardFutureMessage -> Failed(message.chatId, message.payload, error)
                        else -> Failed(0L, null, error)
                    })
                    sendNext()
                }
            }))
    }

    private fun send(message: Any?): Single<MessageModel> = when (message) {
        is TextFutureMessage -> sendTextMessage.execute(message)
        is ForwardFutureMessage -> sendForwardMessage.execute(message)
        else -> Single.error(InvalidFutureMessage())
    }

    companion object {
        private const val BOOK = "future_messages"
        private const val RETRY_DELAY_S = 10L

        fun getIntent(context: Context) = Intent(context, FutureMessagesService::class.java)

        /**
         * Queues a [TextFutureMessage] or [ForwardFutureMessage] and starts sending. Keys begin with
         * the time, so the queue keeps the order of writing.
         */
        fun send(context: Context, message: Any) {
            book().write("${System.currentTimeMillis()}_${System.nanoTime()}", message)
            context.startService(getIntent(context))
        }

        /**
         * The text messages for [chatId] still waiting to be sent, oldest first.
         */
        fun pendingTextMessages(chatId: Long): List<TextFutureMessage> =
            book().allKeys.sorted()
                .mapNotNull { book().read<Any?>(it) as? TextFutureMessage }
                .filter { it.chatId == chatId }

        private fun book() = Paper.book(BOOK)
    }
}
