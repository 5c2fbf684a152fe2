/*
 * Logs each throwable it receives through Timber as an error.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Consumer

import timber.log.Timber

internal object MarkAsReadErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        Timber.e(t)
    }
}
