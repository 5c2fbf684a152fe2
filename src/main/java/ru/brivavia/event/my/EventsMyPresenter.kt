/*
 * Splits the user's events into past and future lists for a tabbed screen. start() builds array
 * from the JSON given at construction, while reload() fetches it again through getMyEvents. Both
 * paths end in handle(), which sorts array against the current clock and then, on the main thread,
 * passes both lists to the view and shows the main content.
 */
package ru.brivavia.event.my

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.lang.reflect.Type

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.events.Event
import ru.brivavia.events.GetMyEvents

import timber.log.Timber

class EventsMyPresenter (private val view: EventsMyPresenter.View,
                        val serializedArray: String,
                        val getMyEvents: GetMyEvents
                        ) : SubscriptionsPresenter() {
    interface View {
        fun showError(message: String?)
        fun showMain()
        fun switchToEmpty()
        fun showLoading()
        fun initTabs(futureArray: List<Event>, pastArray: List<Event>)
    }

    var array: List<Event> = arrayListOf()
    var futureArray: List<Event> = listOf()
    var pastArray: List<Event> = listOf()


    private fun deserializeArray () {
        view.showLoading()

        // Gson needs the reflected List<Event> type, because a plain class literal would lose the
        // element type.
        val listType: Type = object : TypeToken<List<Event>>() {}.type
        array = Gson().fromJson(serializedArray, listType)
    }


    fun reload () {
        view.showLoading()

        subscriptions += getMyEvents.execute(null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                array = it
                handle()
            }, {
                Timber.e(it)
                view.showError(it.message)
            })
    }

    private fun handle () {
        subscriptions += Completable.fromCallable {
            val currentTime = System.currentTimeMillis()

            // Events without a date go into neither list
            pastArray = array.filter { event ->
                event.date != null && event.date!!.time < currentTime
            }

            // An event dated exactly now counts as future: with currentTime 1000, a date of 999
            // goes to pastArray and a date of 1000 goes to futureArray.
            futureArray = array.filter { event ->
                event.date != null && event.date!!.time >= currentTime
            }

            futureArray
        }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view.initTabs(futureArray, pastArray)
                view.showMain()
            }

    }

    override fun start() {
        deserializeArray()

        handle()


    }


}
