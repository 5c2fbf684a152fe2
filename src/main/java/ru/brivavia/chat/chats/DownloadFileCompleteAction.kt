/*
 * An RxJava completion Action whose run does nothing at all.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Action

internal object DownloadFileCompleteAction : Action {
    override fun run() {
    }
}
