/*
 * Lists one category of events in a RecyclerView and hands the logic to EventsTypePresenter, which
 * calls back through its View interface. onCreate keeps an order: the load and error views are
 * prepared, then the adapter delegate is registered, then the presenter is built from the
 * serialized events string, the list type and two injected use cases, and only then started.
 * Tapping an event opens SingleEventActivity for a result, and any return from it triggers a
 * reload so changes made there show up. The LoadState switches pick which of the main, loading,
 * error or empty views is visible.
 */
package ru.brivavia.event.type

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_event_type.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.event.delegates.EventDelegate
import ru.brivavia.event.list.EventListType
import ru.brivavia.event.single.SingleEventActivity
import ru.brivavia.events.Event
import ru.brivavia.events.YearEvents
import ru.brivavia.internal.di.Injection
import ru.team.R

import timber.log.Timber

class EventsTypeActivity : BaseActivity(), EventsTypePresenter.View, LoadState {

    companion object{
        const val EXTRA_EVENTS_ARRAY = "EXTRA_EVENTS_ARRAY"
        const val EXTRA_TYPE = "EXTRA_TYPE"

        /**
         * Request code for SingleEventActivity; onActivityResult reloads whatever the request code
         * is.
         */
        const val ACTIVITY_EVENT = 0

        /**
         * The list travels as its toString() text and the type as a Serializable extra, which
         * onCreate casts back.
         */
        fun createIntent(context: Context, events: ArrayList<YearEvents>, type: EventListType): Intent {
            val intent = Intent(context, EventsTypeActivity::class.java)
            intent.putExtra(EXTRA_EVENTS_ARRAY, events.toString())
            intent.putExtra(EXTRA_TYPE, type)
            return intent
        }

    }

    /**
     * LoadState members; onCreate prepares the load-state views before the presenter starts, so
     * presenter-driven switches find them ready.
     */
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    private lateinit var typePresenter: EventsTypePresenter

    private val eventsAdapter = DelegationAdapter()

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showMain() {
        switchToMain(true)
    }

    /**
     * The view LoadState treats as the main content when switching to and from loading or error.
     */
    override val mainView: View get() {
        return rvEvents
    }

    override fun reloadAction() {
        typePresenter.reload()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_event_type)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)

        setupRecyclerView()

        Amplitude.getInstance().logEvent("Opened TypeEvents")

        val serializedEvents = intent.getStringExtra(EXTRA_EVENTS_ARRAY)
        // A missing or wrong-typed extra makes this cast throw before the presenter is built.
        val type = intent.getSerializableExtra(EXTRA_TYPE) as EventListType

        typePresenter = EventsTypePresenter(this,
                serializedEvents,
                type,
                Injection.provideGetInvitedEvents(),
                Injection.provideGetPastEvents())

        setupTitle(type)

        typePresenter.start()
    }

    private fun setupTitle(type: EventListType) {
        // Each EventListType picks the string resource used as the toolbar title.
        val titleID = when(type){
            EventListType.NEAR -> R.string.events_near
            EventListType.INVITED -> R.string.events_invites
            EventListType.MY -> R.string.events_yours
            EventListType.CANCELLED -> R.string.events_cancelled
            EventListType.PAST -> R.string.events_past
        }

        // The toolbar must become the support action bar first, or supportActionBar stays null and
        // no title is set.
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(titleID)
    }

    override fun switchToEmpty() {
        switchToEmpty(true)
    }

    private fun setupRecyclerView() {
        // Registered before the presenter starts so the first showEvents can render items; a click
        // only forwards the event, and the presenter decides whether to call openEvent.
        eventsAdapter.delegatesManager.addDelegate(EventDelegate(this){
            Timber.i("Clicked on $it")
            typePresenter.clickedOnEvent(it)
        })
        rvEvents.layoutManager = LinearLayoutManager(this)
        rvEvents.adapter = eventsAdapter
    }

    /**
     * Replaces the whole list each time and redraws everything with notifyDataSetChanged.
     */
    override fun showEvents(array: List<Event>) {
        eventsAdapter.clear()
        eventsAdapter.addAll(array)
        eventsAdapter.notifyDataSetChanged()
    }

    override fun openEvent(event: Event) {
        startActivityForResult(SingleEventActivity.createIntent(this, event), ACTIVITY_EVENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs for every result code, cancel included, so attendance changes made in the event
        // screen show up here.
        typePresenter.reload()
    }

}
