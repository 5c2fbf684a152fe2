/*
 * Shows the user's own events in two tabs, future and past, within a pager. The events arrive as a
 * string extra and are handed to EventsMyPresenter together with a GetMyEvents use case. The
 * presenter then calls back into showLoading, showMain, showError and initTabs. LoadState switches
 * between the loading, error, empty and main views, with the pager acting as the main view. Coming
 * back from a single event screen triggers a reload.
 */
package ru.brivavia.event.my

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.amplitude.api.Amplitude
import com.google.android.material.tabs.TabLayout
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.event.single.SingleEventActivity
import ru.brivavia.events.Event
import ru.brivavia.internal.di.Injection
import ru.team.R

class EventsMyActivity : BaseActivity(), EventsMyPresenter.View, LoadState {
	private lateinit var adapter: EventsAdapter
	private lateinit var myPresenter: EventsMyPresenter

	/**
	 * This is the view that LoadState switches to on showMain.
	 */
	override val mainView: View get() { return findViewById<ViewPager>(ru.brivavia.app.R.id.vpEvents) }
	override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
	override lateinit var tvErrorMessage: TextView
	override fun reloadAction() {
		myPresenter.reload()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_my_events)

		initCrossFadeAnimator()
		addLoadAndErrorViews(this, this)
		Amplitude.getInstance().logEvent("Opened MyEvents")

		// The extra is required, and !! throws if the activity was started without it, as
		// createIntent would add it.
		val events: String = intent.getStringExtra(EXTRA_EVENTS_ARRAY)!!
		myPresenter = EventsMyPresenter(this, events, Injection.provideGetMyEvents())
		myPresenter.start()
	}

	override fun showError(message: String?) {
		tvErrorMessage.text = message
		switchToError()
	}

	fun openEvent(event: Event) {
		startActivityForResult(SingleEventActivity.createIntent(this, event), ACTIVITY_EVENT)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Reloads after every returned result, whatever the request and result codes are.
		myPresenter.reload()
	}

	override fun showLoading() {
		switchToLoad(true)
	}

	override fun showMain() {
		switchToMain(true)
	}

	override fun initTabs(futureArray: List<Event>, pastArray: List<Event>) {
		// A new adapter is built on every initTabs call, replacing the pager's previous pages, for
		// example after a reload.
		adapter = EventsAdapter(this, supportFragmentManager, futureArray, pastArray)
		val vpEvents = findViewById<ViewPager>(ru.brivavia.app.R.id.vpEvents)
		vpEvents.adapter = adapter

		findViewById<TabLayout>(ru.brivavia.app.R.id.tlEvents).setupWithViewPager(vpEvents)
	}

	override fun switchToEmpty() {
		switchToEmpty(true)
	}

	companion object {
		const val EXTRA_TYPE: String = "EXTRA_TYPE"
		const val EXTRA_EVENTS_ARRAY: String = "EXTRA_EVENTS_ARRAY"

		const val ACTIVITY_EVENT = 0

		fun createIntent(context: Context, events: ArrayList<Event>): Intent {
			val intent = Intent(context, EventsMyActivity::class.java)
			// The list is stored as its toString() text, and onCreate reads it back as a plain
			// String.
			intent.putExtra(EXTRA_EVENTS_ARRAY, events.toString())

			return intent
		}
	}
}
