/*
 * Shows the events screen: four category tiles with counters, a list of near events, and loading
 * and error states. onCreate wires the views and the list first, then builds the presenter from
 * four injected use cases and starts it. The presenter then drives the screen through the View
 * callbacks for counts, near events, loading, main content and errors, and asks it to open other
 * screens. Taps on tiles and rows go back to the presenter, and returning from any opened screen
 * makes the presenter reload.
 */
package ru.brivavia.event.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_event_list.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.event.delegates.EventDelegate
import ru.brivavia.event.my.EventsMyActivity
import ru.brivavia.event.single.SingleEventActivity
import ru.brivavia.event.type.EventsTypeActivity
import ru.brivavia.events.Event
import ru.brivavia.events.YearEvents
import ru.brivavia.internal.di.Injection
import ru.team.R

class EventsListActivity : BaseActivity(), EventsListPresenter.View, LoadState {

    companion object {
        const val ACTIVITY_EVENT = 0
        const val ACTIVITY_TYPE = 1
        fun createIntent(context: Context): Intent {
            return Intent(context, EventsListActivity::class.java)
        }
    }

    override lateinit var tvErrorMessage: TextView

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override val mainView: View
        get() = vgRoot

    private lateinit var presenter: EventsListPresenter

    private val eventsAdapter = DelegationAdapter()

    /**
     * The message may be null; the text is set before switching, so the error view appears with
     * the new message.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_list)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)
        setupListeners()
        setupRecyclerView()
        /**
         * Amplitude
         */
        Amplitude.getInstance().logEvent("Opened EventsList")

        // The row callback from setupRecyclerView reads presenter only when a row is tapped, so
        // assigning this lateinit field afterwards is fine; start() comes last so its View
        // callbacks find the views and adapter ready.
        presenter = EventsListPresenter(
                this, Injection.provideGetMyEvents(), Injection.provideGetInvitedEvents(), Injection.provideGetNearEvents(), Injection.provideGetPastEvents()
        )
        presenter.start()
    }

    private fun setupRecyclerView() {
        // The delegate reports the tapped row's adapter position, so the presenter receives an
        // index rather than an Event.
        eventsAdapter.delegatesManager.addDelegate(EventDelegate(this) { presenter.clickedOnEvent(it) })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = eventsAdapter
    }

    override fun openEvent(event: Event) {
        startActivityForResult(SingleEventActivity.createIntent(this, event), 1)
    }

    override fun openMyEventsActivity(array: ArrayList<Event>) {
        startActivityForResult(EventsMyActivity.createIntent(this, array), 1)
    }


    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showMain() {
        switchToMain(true)
    }

    /**
     * An empty list hides the header and clears rows from an earlier non-empty result.
     */
    override fun showNearEvents(array: List<Event>) {
        if (array.isNotEmpty()) {
            tvNearEvents.visibility = View.VISIBLE
            // Replaces the whole content, so repeated calls never stack duplicate rows.
            eventsAdapter.clear()
            eventsAdapter.addAll(array)
            eventsAdapter.notifyDataSetChanged()
        } else {
            tvNearEvents.visibility = View.GONE
            eventsAdapter.clear()
        }
    }

    override fun reloadAction() {
        presenter.start()
    }

    private fun setupListeners() {
        // Each tile gets its own debounced listener, so a fast double tap opens its category
        // screen once.
        relativeLayoutInvites.applyClickWithDebounce(DEFAULT_DELAY_MS) {
            presenter.clickedOnThing(EventListType.INVITED)
        }
        relativeLayoutYours.applyClickWithDebounce(DEFAULT_DELAY_MS) {
            presenter.clickedOnThing(EventListType.MY)
        }
        relativeLayoutPassed.applyClickWithDebounce(DEFAULT_DELAY_MS) {
            presenter.clickedOnThing(EventListType.PAST)
        }
        relativeLayoutCancelled.applyClickWithDebounce(DEFAULT_DELAY_MS) {
            presenter.clickedOnThing(EventListType.CANCELLED)
        }
    }

    // Ignores further clicks until delayMs has passed since the last accepted one
    private fun View.applyClickWithDebounce(delayMs: Long, action: () -> Unit) {
        setOnClickListener(object : View.OnClickListener {
            // Each listener has its own flag, which stays false from an accepted click until the
            // delayed post restores it: a click at 0 ms runs, one at delayMs/2 is dropped, and one
            // after delayMs runs again.
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    action()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
    }

    /**
     * Writes the number into the counter of the matching tile; enum values other than these four
     * change nothing.
     */
    override fun showCount(number: Int, type: EventListType) {
        val text = number.toString()
        when (type) {
            EventListType.INVITED -> textViewInvitesCount.text = text
            EventListType.MY -> textViewYoursCount.text = text
            EventListType.PAST -> textViewPassedCount.text = text
            EventListType.CANCELLED -> textViewCancelledCount.text = text
            else -> Unit
        }
    }

    override fun openEventsActivity(array: ArrayList<YearEvents>, type: EventListType) {
        startActivityForResult(EventsTypeActivity.createIntent(this, array, type), ACTIVITY_TYPE)
    }

    /**
     * Reloads after every return, whatever the request or result code, so the screen is refreshed
     * whenever an opened screen closes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.reload();
    }
}
