/*
 * Lets the user check and uncheck people in a paged, searchable user list, then returns the added
 * and removed participants to the calling screen as an activity result. Callers build the launch
 * intent with navigate, which passes view models as parcelables, or navigateComplex, which passes
 * each User as its toString text. They read the answer back with the matching unpack functions.
 * ParticipantPresenter loads users and reports back through onUsersLoaded or showError.
 * ParticipantDelegate reports clicks through onItemClick, which updates the add button and
 * forwards the change to the presenter.
 */
package ru.brivavia.group.modify.addparticipant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_add_participant.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.BaseSearchWatcherListener
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.brivavia.users.User
import ru.brivavia.utils.toViewModel
import ru.team.R

class AddParticipantActivity : BaseActivity(), ParticipantDelegate.Callback,
        BaseSearchWatcherListener.SearchEventListener, ParticipantPresenter.View, LoadState {

    private lateinit var participantDelegate: ParticipantDelegate

    private lateinit var adapter: AddParticipantAdapter

    override val mainView: View
        get() = vgMain

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    private lateinit var presenter: ParticipantPresenter

    /**
     * Holds the trimmed text of the last search that ran, so doSearch can skip a query that
     * differs only by surrounding spaces.
     */
    private var lastSearchQuery: String = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_participant)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)

        Amplitude.getInstance().logEvent("Opened AddParticipant")

        // The presenter must exist before initRecyclerView, which reads
        // presenter.needCheckInitial. The text participants stay null when that extra is absent,
        // since the safe calls stop the mapping through User.fromJson.
        presenter = ParticipantPresenter(
                this,
                intent.getBooleanExtra(EXTRA_NEED_CHECK_INITIAL, false),
                intent.getParcelableArrayListExtra(EXTRA_PARTICIPANTS),
                intent.getStringArrayListExtra(EXTRA_TEXT_PARTICIPANTS)?.map { User.fromJson(it) }?.let { ArrayList(it) },
                Injection.provideGetMyUser(this),
                Injection.provideLoadUsersUseCase(this),
                Injection.provideAutompleteUsersUseCase(this),
                Injection.uiScheduler
        )

        // initRecyclerView creates participantDelegate, so it must run before updateBtnAddCount
        // reads checkedUsers.
        initRecyclerView()

        setListeners()

        updateBtnAddCount(participantDelegate.checkedUsers.size)

        presenter.start()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    private fun initRecyclerView() {
        rvUsers.layoutManager = LinearLayoutManager(this)
        adapter = AddParticipantAdapter()

        // When needCheckInitial is set, the delegate starts from the parcelable list or, if that
        // is absent, from the string list parsed into view models. The !! means a launch with the
        // flag set and neither extra present throws.
        participantDelegate = ParticipantDelegate(
                this,
                if (presenter.needCheckInitial) {
                    intent.getParcelableArrayListExtra(EXTRA_PARTICIPANTS)
                        ?: intent.getStringArrayListExtra(EXTRA_TEXT_PARTICIPANTS)!!.mapTo(ArrayList()) { User.fromJson(it).toViewModel() }
                } else {
                    arrayListOf()
                }, adapter, this)
        adapter
                .delegatesManager
                .addDelegate(participantDelegate)

        rvUsers.adapter = adapter
        // Paging: the listener calls presenter.loadUsers with the value it supplies, and the
        // results arrive in onUsersLoaded, which appends them to the adapter.
        rvUsers.addOnScrollListener(InfiniteScrollListener(rvUsers, adapter) { presenter.loadUsers(it) })
    }

    private fun setListeners() {
        // Text changes reach doSearch through BaseSearchWatcherListener, with 200L passed as its
        // delay.
        etSearch.addTextChangedListener(BaseSearchWatcherListener(this, 200L))
        vgAddParticipants.setOnClickListener(object : View.OnClickListener {
            // Ignores repeated clicks until the delay has passed
            private var notClicked = true

            override fun onClick(view: View) {
                // The flag blocks a second click from building and setting the result twice before
                // finish takes effect.
                if (notClicked) {
                    notClicked = false

                    DisplayUtils.hideSoftKeyboard(this@AddParticipantActivity)

                    // In complex mode the presenter's lists are cast to User and sent as strings,
                    // so unpackAddedParticipantsComplex and unpackRemovedParticipantsComplex must
                    // read them. Otherwise the lists are cast to ArrayList of UserViewModel and
                    // sent as parcelables for unpackAddedParticipants and
                    // unpackRemovedParticipants.
                    if (presenter.isComplex) {
                        val intent = Intent()
                        intent.putStringArrayListExtra(EXTRA_ADDED_PARTICIPANTS, ArrayList(presenter.getAddedParticipants().map { (it as User).toString() }))
                        intent.putStringArrayListExtra(EXTRA_REMOVED_PARTICIPANTS, ArrayList(presenter.getRemovedParticipants().map { (it as User).toString() }))
                        setResult(Activity.RESULT_OK, intent)
                    } else {
                        val intent = Intent()
                        intent.putExtra(EXTRA_ADDED_PARTICIPANTS, presenter.getAddedParticipants() as ArrayList<UserViewModel>)
                        intent.putExtra(EXTRA_REMOVED_PARTICIPANTS, presenter.getRemovedParticipants() as ArrayList<UserViewModel>)
                        setResult(Activity.RESULT_OK, intent)
                    }
                    finish()

                    // Re-arms the click guard after DEFAULT_DELAY_MS milliseconds.
                    view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS.toLong())
                }
            }
        })
    }

    override fun onItemClick(userViewModel: UserViewModel, isChecked: Boolean) {
        Amplitude.getInstance().logEvent("AddParticipant: clicked on item")
        // The button count comes from the delegate's checked set, while the presenter separately
        // tracks the change through updateParticipantStatus.
        updateBtnAddCount(participantDelegate.checkedUsers.size)
        presenter.updateParticipantStatus(userViewModel, isChecked)
    }

    private fun updateBtnAddCount(count: Int) {
        // With zero checked users the button is hidden; with three, for example, it shows and its
        // label is formatted with 3.
        if (count == 0) {
            vgAddParticipants.visibility = View.GONE
        } else {
            vgAddParticipants.visibility = View.VISIBLE
            tvActionAdd.text = getString(R.string.group_add_participant_action_add, count)
        }
    }

    override fun onUsersLoaded(users: List<UserViewModel>) {
        switchToMain()
        adapter.addAll(users)
    }

    override fun showError(text: String?) {
        tvErrorMessage.text = text
        switchToError()
    }

    override fun doSearch(query: String) {
        Amplitude.getInstance().logEvent("AddParticipant: searching")

        // For example, typing " bob " after a search for "bob" trims to "bob" and returns at once,
        // so the list is not reloaded.
        if (query.trim().equals(lastSearchQuery)) {
            return
        }
        lastSearchQuery = query.trim()
        // The adapter is cleared first so the new results replace the old ones instead of being
        // appended by onUsersLoaded.
        adapter.clear()
        switchToLoad()
        // An empty query goes back to the full paged list, and any other query uses autocomplete.
        if (lastSearchQuery.isEmpty()) {
            presenter.loadUsers()
        } else {
            presenter.autocompleteUsers(lastSearchQuery)
        }
    }

    /**
     * Retries from the error state by showing the loader and reloading the unfiltered list.
     */
    override fun reloadAction() {
        switchToLoad()
        presenter.loadUsers()
    }

    companion object {
        private const val EXTRA_PARTICIPANTS = "ru.team.EXTRA_PARTICIPANTS"
        private const val EXTRA_NEED_CHECK_INITIAL = "ru.team.EXTRA_NEED_CHECK_INITIAL"
        private const val EXTRA_TEXT_PARTICIPANTS = "ru.team.EXTRA_TEXT_PARTICIPANTS"
        private const val EXTRA_REMOVED_PARTICIPANTS = "ru.team.EXTRA_REMOVED_PARTICIPANTS"
        private const val EXTRA_ADDED_PARTICIPANTS = "ru.team.EXTRA_ADDED_PARTICIPANTS"

        fun navigate(context: Context, needCheckInitial: Boolean, participants: ArrayList<UserViewModel>): Intent {
            val intent = Intent(context, AddParticipantActivity::class.java)
            intent.putExtra(EXTRA_PARTICIPANTS, participants)
            intent.putExtra(EXTRA_NEED_CHECK_INITIAL, needCheckInitial)
            return intent
        }

        fun navigateComplex(context: Context, needCheckInitial: Boolean, participants: ArrayList<User>): Intent {
            val intent = Intent(context, AddParticipantActivity::class.java)
            intent.putStringArrayListExtra(EXTRA_TEXT_PARTICIPANTS, ArrayList(participants.map { it.toString() }))
            intent.putExtra(EXTRA_NEED_CHECK_INITIAL, needCheckInitial)
            return intent
        }

        /**
         * Returns null when data is null or the extra is missing. Reads only results set in the
         * non-complex mode.
         */
        fun unpackAddedParticipants(data: Intent?): ArrayList<UserViewModel>? {
            return data?.getParcelableArrayListExtra(EXTRA_ADDED_PARTICIPANTS)
        }

        fun unpackRemovedParticipants(data: Intent?): ArrayList<UserViewModel>? {
            return data?.getParcelableArrayListExtra(EXTRA_REMOVED_PARTICIPANTS)
        }

        /**
         * Each string is parsed back with User.fromJson, and null is returned when data or the
         * extra is missing.
         */
        fun unpackAddedParticipantsComplex(data: Intent?): ArrayList<User>? {
            val participantsString = data?.getStringArrayListExtra(EXTRA_ADDED_PARTICIPANTS) ?: return null
            return ArrayList(participantsString.map { User.fromJson(it) })
        }

        fun unpackRemovedParticipantsComplex(data: Intent?): ArrayList<User>? {
            val participantsString = data?.getStringArrayListExtra(EXTRA_REMOVED_PARTICIPANTS) ?: return null
            return ArrayList(participantsString.map { User.fromJson(it) })
        }
    }
}
