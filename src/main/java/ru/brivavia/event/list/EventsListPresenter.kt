/*
 * Loads the user's own, invited, near and past events one after another, keeps each result in a
 * field, and then updates the screen on the main thread. Each request in start waits for the
 * previous one to succeed, so a failure at any step skips the remaining requests and shows an
 * error instead. After a full load, displayData sends the counts and the filtered near-events list
 * to the view. Click handlers read the stored lists, so taps on the category rows are ignored
 * until the first full load finishes.
 */
package ru.brivavia.event.list

import io.reactivex.android.schedulers.AndroidSchedulers
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.event.single.SingleEventPresenter
import ru.brivavia.events.Event
import ru.brivavia.events.GetInvitedEvents
import ru.brivavia.events.GetMyEvents
import ru.brivavia.events.GetNearEvents
import ru.brivavia.events.GetPastEvents
import ru.brivavia.events.MonthEvents
import ru.brivavia.events.YearEvents
import timber.log.Timber

class EventsListPresenter(
	private val view: EventsListPresenter.View,
	private val getMyEvents: GetMyEvents,
	private val getInvitedEvents: GetInvitedEvents,
	private val getNearEvents: GetNearEvents,
	private val getPastEvents: GetPastEvents
) : SubscriptionsPresenter() {
	/**
	 * Becomes true only in the success handler of start, after all four lists are stored, and is
	 * never reset afterwards.
	 */
	private var isInited = false
	private var myEvents = ArrayList<Event>()
	private var invitedEvents = ArrayList<YearEvents>()
	private var nearEvents = ArrayList<YearEvents>()
	/**
	 * This is the exact list passed to view.showNearEvents, so the positions given to
	 * clickedOnEvent index into it.
	 */
	private var reparsedNearEvents: List<Event> = ArrayList()
	private var pastEvents = ArrayList<YearEvents>()

	/**
	 * Sums events over every month of every year. For example, one year with months of 3 and 2
	 * events plus a second year with one month of 4 events gives 9. An empty list gives 0.
	 */
	fun getEventsCount(array: ArrayList<YearEvents>): Int {
		var count = 0

		for (year: YearEvents in array) {
			for (month in year.months) {
				count += month.events.size
			}
		}

		return count
	}

	private fun displayData() {
		view.showCount(myEvents.size, EventListType.MY)
		view.showCount(getEventsCount(invitedEvents), EventListType.INVITED)
		// NEAR gets no count here, because showNearEvents shows its filtered list instead.
		view.showCount(getEventsCount(pastEvents), EventListType.PAST)

		showNearEvents()
	}

	fun reload() {
		// This simply runs start again and adds a new subscription to subscriptions.
		start()
	}

	private fun showNearEvents() {
		// Only events with attendance status 1 or 0 are shown
		reparsedNearEvents = nearEvents.flatMap { year: YearEvents ->
			year.months.flatMap { month: MonthEvents ->
				month.events
			}
		}.filter { event ->
			event.attend == SingleEventPresenter.NOT_SURE ||
			event.attend == SingleEventPresenter.DEFINITELY_GOING
		}

		view.showNearEvents(reparsedNearEvents)
	}

	fun clickedOnThing(type: EventListType) {
		if (!isInited) {
			return
		}

		when (type) {
			EventListType.MY -> view.openMyEventsActivity(myEvents)
			EventListType.INVITED -> view.openEventsActivity(invitedEvents, type)
			EventListType.NEAR -> view.openEventsActivity(nearEvents, type)
			EventListType.PAST -> view.openEventsActivity(pastEvents, type)
			else -> {
			}
		}
	}

	fun clickedOnEvent(position: Int) {
		// The position must lie within the list last shown by showNearEvents, or the index lookup
		// throws.
		val event: Event = reparsedNearEvents[position]
		view.openEvent(event)
	}

	override fun start() {
		view.showLoading()

		// If a later request fails, the fields already set in earlier steps keep their new values,
		// while isInited and the view counts stay as they were.
		subscriptions += getMyEvents.execute(null)
			.flatMap {
				myEvents = it

				getInvitedEvents.execute(null)
			}.flatMap {
				invitedEvents = it

				getNearEvents.execute(null)
			}.flatMap {
				nearEvents = it

				getPastEvents.execute(null)
			}
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe({
				view.showMain()
				// pastEvents is stored before isInited is set and displayData runs, so the counts
				// see all four lists.
				pastEvents = it

				isInited = true
				displayData()
			}, { e ->
				view.showError(e.message)

				Timber.e(e)
			})
	}

	interface View {
		fun openEventsActivity(array: ArrayList<YearEvents>, type: EventListType)
		fun showLoading()
		fun showMain()
		fun showError(message: String?)
		fun openEvent(event: Event)
		fun openMyEventsActivity(array: ArrayList<Event>)
		fun showCount(number: Int, type: EventListType)
		fun showNearEvents(array: List<Event>)
	}

}
