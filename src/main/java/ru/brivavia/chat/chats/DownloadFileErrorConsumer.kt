/*
 * Logs each throwable it receives through Timber at error level.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Consumer

import timber.log.Timber

internal object DownloadFileErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        Timber.e(t)
    }
}
