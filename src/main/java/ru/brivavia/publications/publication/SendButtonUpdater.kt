/*
 * Runs on each text change and matches the send icon to the text. Non-blank text shows the active
 * drawable and enables the icon. Null, empty or whitespace-only text, such as "  ", shows the
 * plain drawable and disables it. Only s is read; the position arguments are unused.
 */
package ru.brivavia.publications.publication

import android.widget.ImageView

import ru.brivavia.app.R

internal class SendButtonUpdater (val owner: SendButtonWatcherInit) :
        Function4<CharSequence?, Int, Int, Int, Unit> {
    override fun invoke(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s != null && !s.isBlank()) {
            owner.activity.findViewById<ImageView>(R.id.ivSend)
                    .setImageDrawable(owner.activity.vectorSendAct)
            owner.activity.findViewById<ImageView>(R.id.ivSend).apply {
                isEnabled = true
            }
        } else {
            owner.activity.findViewById<ImageView>(R.id.ivSend)
                    .setImageDrawable(owner.activity.vectorSend)
            owner.activity.findViewById<ImageView>(R.id.ivSend).apply {
                isEnabled = false
            }
        }
    }
}
