/*
 * Serves as the text-watcher setup block that registers SendButtonUpdater as its onTextChanged
 * handler.
 */
package ru.brivavia.publications.publication

import org.jetbrains.anko.__TextWatcher

internal class SendButtonWatcherInit(val activity: PublicationActivity) : (__TextWatcher) -> Unit {
    override fun invoke(receiver: __TextWatcher) {
        receiver.onTextChanged(SendButtonUpdater(this))
    }
}
