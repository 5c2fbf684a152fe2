package ru.brivavia.chat.share

import android.os.Parcelable

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter

/**
 * Keeps what another app shares until the user has chosen the chats to send it to.
 */
class SharePresenter(
    private val view: View,
    private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    var imageContent: Parcelable? = null
    var videoContent: Parcelable? = null
    var textPlainContent: String? = null
    var multipleImageContent: ArrayList<Parcelable>? = null
    var multipleVideoContent: ArrayList<Parcelable>? = null

    /**
     * The chat choice opens at once; the content is read back when the choice returns.
     */
    override fun start() {
        uiScheduler.scheduleDirect { view.openSelection() }
    }

    interface View {
        fun openSelection()
    }
}
