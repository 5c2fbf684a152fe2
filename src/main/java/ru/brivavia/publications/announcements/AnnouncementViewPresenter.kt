/*
 * Runs a timed slideshow over a fixed list of announcements. start has the view draw one tab per
 * item with startingIndex selected, then shows that item and marks it read. A five-second timer on
 * the main thread then shows and marks each next item until the last, after which it tells the
 * view to finish rightward. onNext and onPrevious move the index by hand, clearing the timer and
 * pending reads before restarting, or finish and dispose past either end.
 */
package ru.brivavia.publications.announcements

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import ru.brivavia.announcements.ReadAnnouncement
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.network.response.announcements.Announcement
import timber.log.Timber
import java.util.concurrent.TimeUnit

class AnnouncementViewPresenter(val view: View,
                                private val readAnnouncement: ReadAnnouncement,
                                private val announcements: List<Announcement>) : SubscriptionsPresenter() {

    /**
     * Position of the item on screen; set it before start to open at a later item, after which the
     * timer, onNext and onPrevious move it.
     */
    var startingIndex: Int = 0

    var currentAnnouncement: Announcement? = null

    interface View {

        fun resetAnnouncement(announcement: Announcement, index: Int)

        /**
         * @param direction
         *  +1 -- direction right;
         *  -1 -- direction left.
         */
        fun finishedDisplaying(direction: Int)

        fun addTabs(length: Int, start: Int)

    }

    override fun start() {
        view.addTabs(announcements.size, startingIndex)

        startIterating()
    }

    private fun startIterating() {
        Timber.i("Starting index: $startingIndex")
        if (startingIndex < 0) {
            startingIndex = 0
        }

        val announcement = announcements[startingIndex]
        this.currentAnnouncement = announcement
        view.resetAnnouncement(announcement, startingIndex)
        // The one shown first is seen too, not only those the timer moves on to
        readAnnouncement()

        // Each tick moves startingIndex on by one. Once the next index would reach the list
        // size, the view is told to finish.
        subscriptions += Observable.interval(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _ ->
                    val i = startingIndex + 1
                    if (i >= announcements.size) {
                        view.finishedDisplaying(1)
                    } else {
                        startingIndex = i
                        currentAnnouncement = announcements[i]
                        view.resetAnnouncement(currentAnnouncement!!, i)
                        readAnnouncement()
                    }
                }
    }

    private fun readAnnouncement() {
        subscriptions += readAnnouncement.execute(ReadAnnouncement.Params(currentAnnouncement!!.id)).subscribe({
            Timber.i("I have read ${currentAnnouncement!!.id}")
        }, { Timber.e(it) })
    }

    fun onNext() {
        startingIndex++
        if (startingIndex >= announcements.size) {
            view.finishedDisplaying(1)
            subscriptions.dispose()
        } else {
            // Clearing first stops the old timer, so two intervals never advance together; e.g. on
            // item 2 of 5, onNext sets 3, clears, then shows 3 with a fresh five-second wait.
            subscriptions.clear()
            startIterating()
        }
    }

    fun onPrevious() {
        // Example: from index 0 the index becomes -1 and the view finishes leftward; from 3 it
        // becomes 2 and the cycle restarts there.
        startingIndex--
        if (startingIndex < 0) {
            subscriptions.dispose()
            view.finishedDisplaying(-1)
            return
        }
        if (startingIndex >= announcements.size) {
            view.finishedDisplaying(1)
        } else {
            subscriptions.clear()
            startIterating()
        }
    }

    fun onDisposed() {
        subscriptions.dispose()
    }
}
