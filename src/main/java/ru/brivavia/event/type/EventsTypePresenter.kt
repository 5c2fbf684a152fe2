/*
 * Presents a flat list of events taken from data grouped by year and month. start parses the JSON
 * passed to the constructor and flattens it. reload instead fetches invited or past events, picked
 * by type, and flattens the reply the same way. Flattening runs on the IO scheduler and the view
 * is updated on the main thread with the list or the empty state. Each subscription joins the
 * inherited subscriptions, and clickedOnEvent indexes the last flattened list, so it needs handle
 * to have finished first.
 */
package ru.brivavia.event.type

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.event.list.EventListType
import ru.brivavia.events.Event
import ru.brivavia.events.GetInvitedEvents
import ru.brivavia.events.GetPastEvents
import ru.brivavia.events.YearEvents

class EventsTypePresenter(private val view: EventsTypePresenter.View,
                          val serializedArray: String,
                          val type: EventListType,
                          private val getInvitedEvents: GetInvitedEvents,
                          private val getPastEvents: GetPastEvents)
    : SubscriptionsPresenter() {

    interface View {
        fun showEvents(array: List<Event>)
        fun openEvent(event: Event)
        fun showMain()
        fun showLoading()
        fun switchToEmpty()
        fun showError(message: String?)
    }

    /**
     * Grouped source data, replaced as a whole by parsing or by each fetch.
     */
    var array: MutableList<YearEvents> = arrayListOf()
    /**
     * Flat list the view shows; click positions index into it.
     */
    var formattedArray: MutableList<Event> = arrayListOf()
    fun reload() {
        // Types other than INVITED and PAST do nothing and keep the current list.
        when(type){
            EventListType.INVITED -> updateInvitedEvents()
            EventListType.PAST -> updatePastEvents()
            else -> {}
        }
    }

    private fun updatePastEvents(){
        view.showLoading()
        // Errors are logged and their message is shown; on success the result goes to handle.
        subscriptions += getPastEvents.execute(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            array = it
                            handle()
                        },
                        {
                            Timber.e(it)
                            view.showError(it.message)
                        })
    }

    private fun updateInvitedEvents(){
        view.showLoading()
        subscriptions += getInvitedEvents.execute(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            array = it
                            handle()
                        },
                        {
                            Timber.e(it)
                            view.showError(it.message)
                        })
    }

    private fun deserializeArray(){
        val arrayType = object : TypeToken<List<YearEvents>>(){}.type
        array = Gson().fromJson(serializedArray, arrayType)
    }

    private fun handle(){
        subscriptions += Completable
                .fromCallable {
                    // Events keep year order, then month order: two years of two months with three
                    // events each give twelve events.
                    formattedArray = array.map { yearEvents ->  yearEvents.months.map{ it.events }.flatten() }.flatten().toMutableList()
                    formattedArray
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe {
                    when{
                        formattedArray.isNotEmpty() -> {
                            view.showEvents(formattedArray)
                            view.showMain()
                        }
                        // An empty result switches to the empty state without calling showMain.
                        formattedArray.isEmpty() -> view.switchToEmpty()
                    }
                }
    }

    override fun start() {
        deserializeArray()
        handle()
    }

    fun clickedOnEvent(position: Int) {
        // Throws if position is outside the last flattened list.
        val event = formattedArray[position]
        view.openEvent(event)
    }
}
