/*
 * Turns the JSON list handed over by the fragment into events and tells the view whether to list
 * them or show the empty state. start() must run before clickedOnEvent, since a click looks up its
 * position in the deserialized array.
 */
package ru.brivavia.event.my.fragment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.event.my.EventPastFutureType
import ru.brivavia.events.Event

import timber.log.Timber

class EventsMyFragmentPresenter (private val view: EventsMyFragmentPresenter.View,
                                 val serializedArray: String,
                                 val type: EventPastFutureType
                                 ) : SubscriptionsPresenter() {
    interface View {
        fun showEvents(array: List<Event>)
        fun showError (message: String?)
        fun openEvent(event: Event)
        fun switchToEmpty()
    }

    var array: List<Event> = arrayListOf()

    private fun deserializeArray () {
        val listType: Type = object : TypeToken<List<Event>>() {}.type
        array = Gson().fromJson(serializedArray, listType)
    }


    override fun start() {
        deserializeArray()

        Timber.i("Length of array is: ${array.size}")


        if (array.isNotEmpty()) {
            view.showEvents(array)
        } else {
            Timber.i("Showing empty")
            view.switchToEmpty()
        }
    }

    /**
     * Uses position as an index into array, so a position outside 0 until array.size throws.
     */
    fun clickedOnEvent(position: Int) {
        val event = array[position]
        view.openEvent(event)
    }


}
