/*
 * Shows one event's details and lets the user set their own attendance, leaving the logic to
 * SingleEventPresenter, which calls back through the View interface. onCreate inflates the layout,
 * prepares the load/error states, wires the click listeners, logs an analytics event, reads the
 * event string from the intent and builds and starts the presenter. The presenter then pushes the
 * title, place, date, counts and current attendance into the views, switches to the main or error
 * state, or asks to open the participants list. The LoadState members let the shared loading/error
 * views restart the presenter through reloadAction.
 */
package ru.brivavia.event.single

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.amplitude.api.Amplitude

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_single_event.*

import org.jetbrains.anko.backgroundDrawable

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.getThemeAccentColor
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.event.participants.ParticipantsActivity
import ru.brivavia.event.participants.ParticipantsType
import ru.brivavia.events.Event
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.team.R

import timber.log.Timber

/**
 * Serves as both the presenter's view and the LoadState host, so the presenter drives the loading,
 * error and main states through the overrides below.
 */
class SingleEventActivity : BaseActivity(), SingleEventPresenter.View, LoadState {

    /**
     * Assigned in onCreate before start(); reloadAction and every click listener depend on it.
     */
    private lateinit var singleEventPresenter: SingleEventPresenter

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * Resolved through the synthetic view lookup each time it is read, so it is only valid after
     * setContentView.
     */
    override val mainView: View get() = llBase
    /**
     * Retry from the error state just runs the presenter's start() again, reloading with the same
     * event string.
     */
    override fun reloadAction() {
        singleEventPresenter.start()
    }

    /**
     * Lateinit, so showError throws UninitializedPropertyAccessException if it runs before this is
     * assigned.
     */
    override lateinit var tvErrorMessage: TextView

    /**
     * The message is shown as given, and a null message leaves the error text empty before
     * switching to the error state.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showPotentialCount(count: Int) {
        textViewPotentialParticipantsCount.text = count.toString()
    }

    override fun showSureCount(count: Int) {
        textViewParticipantsCount.text = count.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_event)
        initCrossFadeAnimator()
        // Called after the layout and animator are set up, and before the presenter starts, so the
        // load and error views exist when the presenter reports a state.
        addLoadAndErrorViews(this, this)
        setupListeners()

        Amplitude.getInstance().logEvent("Opened SingleEvent")

        // Returns null if the extra is missing, and that null is passed to the presenter
        // unchanged.
        val eventStr = intent.getStringExtra(EXTRA_EVENT)

        val changeEventAttendanceStatus = Injection.provideChangeEventAttendanceStatus()

        // The presenter gets this activity as its view, the raw event string and the
        // attendance-change use case from Injection.
        singleEventPresenter = SingleEventPresenter(this, eventStr, changeEventAttendanceStatus)
        singleEventPresenter.start()
    }

    override fun openParticipantsActivity(list: ArrayList<UserViewModel>,  type: ParticipantsType) {
        startActivity(ParticipantsActivity.createIntent(this, list, type))
    }

    private fun activateSure() {
        rlSure.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_left_chosen)
        tvSure.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun deactivateSure() {
        rlSure.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_left_not_chosen)
        tvSure.setTextColor(getThemeAccentColor())
    }

    private fun activateNotSure() {
        rlNotSure.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_middle_chosen)
        tvNotSure.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun deactivateNotSure() {
        rlNotSure.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_middle_not_chosen)
        tvNotSure.setTextColor(getThemeAccentColor())
    }

    private fun activateNotGoing() {
        rlNotGoing.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_right_chosen)
        tvNotGoing.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun deactivateNotGoing() {
        rlNotGoing.backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.back_button_right_not_chosen)
        tvNotGoing.setTextColor(getThemeAccentColor())
    }

    override fun showMain() {
        switchToMain(true)
    }

    // status: 0 = definitely going, 1 = not sure, 2 = not going
    override fun setupButton(status: Int) {
        // Each branch sets all three buttons, so exactly one ends up highlighted. For NOT_SURE the
        // middle button becomes chosen with white text, and the left and right ones go back to the
        // not-chosen background with the theme accent text. A status matching no constant falls
        // through the when unchanged, leaving the previous highlight.
        when (status) {
            SingleEventPresenter.DEFINITELY_GOING -> {
                Timber.i("Activating definitely going")
                deactivateNotGoing()
                activateSure()
                deactivateNotSure()
            }
            SingleEventPresenter.NOT_SURE -> {
                Timber.i("Activating not sure")
                deactivateNotGoing()
                deactivateSure()
                activateNotSure()
            }
            SingleEventPresenter.NOT_GOING -> {
                Timber.i("Activating not going")
                activateNotGoing()
                deactivateSure()
                deactivateNotSure()
            }
        }
    }

    /**
     * A null date clears textViewDate, because TextView treats null text as empty.
     */
    override fun setInfo(place: String, date: String?, title: String) {
        textViewTitle.text = title
        textViewDate.text = date
        textViewPlace.text = place
    }

    // Each listener ignores further clicks until DEFAULT_DELAY_MS has passed
    private fun setupListeners() {
        // Each anonymous listener keeps its own notClicked flag, so the delay blocks only repeat
        // taps on the same view; taps on different buttons are not blocked by each other.
        relativeLayoutPotential.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            private val potentialDelayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    singleEventPresenter.openParticipantsActivity(ParticipantsType.NOT_SURE)
                    // The flag is reset by a runnable posted to the tapped view after the delay,
                    // not by the presenter finishing its work.
                    view.postDelayed({ notClicked = true }, potentialDelayMs)
                }
            }
        })

        // Opens the SURE participants list, while the potential block above opens NOT_SURE.
        relativeLayoutParticipants.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            private val participantsDelayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    singleEventPresenter.openParticipantsActivity(ParticipantsType.SURE)
                    view.postDelayed({ notClicked = true }, participantsDelayMs)
                }
            }
        })

        rlNotGoing.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            private val notGoingDelayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // These codes must match the ones setupButton switches on.
                    singleEventPresenter.clickedOnAttendance(SingleEventPresenter.NOT_GOING)
                    view.postDelayed({ notClicked = true }, notGoingDelayMs)
                }
            }
        })

        rlSure.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            private val sureDelayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    singleEventPresenter.clickedOnAttendance(SingleEventPresenter.DEFINITELY_GOING)
                    view.postDelayed({ notClicked = true }, sureDelayMs)
                }
            }
        })

        rlNotSure.setOnClickListener(object : View.OnClickListener {
            private var notClicked = true
            private val notSureDelayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    singleEventPresenter.clickedOnAttendance(SingleEventPresenter.NOT_SURE)
                    view.postDelayed({ notClicked = true }, notSureDelayMs)
                }
            }
        })
    }

    companion object {

        /**
         * The same key is written by createIntent and read in onCreate, so both must stay in step.
         */
        private const val EXTRA_EVENT = "EXTRA_EVENT"

        fun createIntent(context: Context, event: Event): Intent {
            val intent = Intent(context, SingleEventActivity::class.java)
            // Only Event.toString() is passed, so the presenter receives that string form rather
            // than the Event object.
            intent.putExtra(EXTRA_EVENT, event.toString())
            return intent
        }
    }
}
