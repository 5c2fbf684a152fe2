/*
 * Shows one list of the user's events with loading, error and empty states. createFragment packs
 * the events as JSON and an EventPastFutureType into the arguments. onViewCreated reads them back,
 * builds the recycler view and hands the JSON to EventsMyFragmentPresenter, which either fills the
 * adapter or shows the empty state. Taps on an item go back through the presenter, which forwards
 * the chosen event to the hosting EventsMyActivity.
 */
package ru.brivavia.event.my.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import ru.brivavia.app.R
import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.event.delegates.EventDelegate
import ru.brivavia.event.my.EventPastFutureType
import ru.brivavia.event.my.EventsMyActivity
import ru.brivavia.events.Event

import timber.log.Timber

class EventsMyFragment : BaseFragment(), LoadState, EventsMyFragmentPresenter.View {


    private lateinit var presenter: EventsMyFragmentPresenter

    //LOAD STATE
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    override val mainView: View
        get() = requireView().findViewById(R.id.vgRoot)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(ru.team.R.layout.fragment_my_events, container, false)
    }

    /**
     * Retrying from the error state reruns start(), which deserializes the JSON argument again
     * rather than fetching anything.
     */
    override fun reloadAction() {
        presenter.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both arguments must be present, so the fragment has to be created through
        // createFragment; otherwise the non-null assertions throw.
        val array = arguments!!.getString("EXTRA_EVENTS_ARRAY")!!
        val type = arguments!!.getSerializable("EXTRA_TYPE") as EventPastFutureType

        //LOAD STATE
        this.initCrossFadeAnimator()
        this.addLoadAndErrorViews(context!!)

        // The adapter must exist before presenter.start(), because start() may call showEvents at
        // once and eventsAdapter is lateinit.
        setupRecyclerView ()

        presenter = EventsMyFragmentPresenter(this, array, type)

        presenter.start()



    }

    private lateinit var eventsAdapter: DelegationAdapter

    private fun setupRecyclerView () {
        eventsAdapter = DelegationAdapter()

        eventsAdapter.delegatesManager.addDelegate(EventDelegate(activity!!) {
            Timber.i("Clicked on $it")
            presenter.clickedOnEvent(it)
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = eventsAdapter
    }

    override fun showEvents(array: List<Event>) {
        eventsAdapter.addAll(array)
        eventsAdapter.notifyDataSetChanged()
    }

    /**
     * The message is not shown; only the shared error state is switched on.
     */
    override fun showError(message: String?) {
        switchToError(true)
    }

    /**
     * Assumes the host activity is an EventsMyActivity; with any other host the cast throws.
     */
    override fun openEvent(event: Event) {
        (activity as EventsMyActivity).openEvent(event)
    }

    override fun switchToEmpty() {
        switchToEmpty(true)
    }

    companion object {
        fun createFragment (type: EventPastFutureType,
                            array: List<Event>):EventsMyFragment {
            val fragment = EventsMyFragment()
            val b = Bundle()

            b.putString("EXTRA_EVENTS_ARRAY", Gson().toJson(array))
            b.putSerializable("EXTRA_TYPE", type)
            fragment.arguments = b

            return fragment
        }
    }
}
