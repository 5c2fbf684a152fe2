/*
 * Shows a read-only list of event participants passed in through the launching Intent.
 * createIntent packs the participant list as a string plus a ParticipantsType, and onCreate reads
 * both back, builds a ParticipantsPresenter from them and picks the toolbar title from the type.
 * The presenter calls back through ParticipantsPresenter.View, either filling participantsAdapter
 * or switching to the empty state, while the LoadState members supply the main view and the retry
 * action. Tapping a row opens that user's profile.
 */
package ru.brivavia.event.participants

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import kotlinx.android.synthetic.main.activity_event_participants.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.group.participants.GroupParticipantDelegate
import ru.brivavia.internal.di.Injection
import ru.brivavia.profile.user.UserProfileActivity
import ru.team.R

class ParticipantsActivity : BaseActivity(), ParticipantsPresenter.View, LoadState {

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    private lateinit var presenter: ParticipantsPresenter
    private var participantsAdapter = DelegationAdapter()

    /**
     * The list is the content view that the load, empty and error states take turns with.
     */
    override val mainView: View get() {
        return rvParticipants
    }

    /**
     * Retry re-runs presenter.start, which parses the Intent string again and picks the list or
     * the empty state anew.
     */
    override fun reloadAction() {
        presenter.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_participants)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)
        setupRecyclerView()
        Amplitude.getInstance().logEvent("Opened ParticipantsList")
        val participantsArrayString = intent.getStringExtra(EXTRA_PARTICIPANTS_ARRAY)
        // The cast is non-null, so an Intent without EXTRA_TYPE throws here; createIntent always
        // sets it.
        val type = intent.getSerializableExtra(EXTRA_TYPE) as ParticipantsType
        presenter = ParticipantsPresenter(this, participantsArrayString, type)
        setupTitle(type)

        // This runs after setupRecyclerView because showParticipants appends into participantsAdapter,
        // which must already be attached to rvParticipants.
        presenter.start()
    }

    private fun setupTitle(type: ParticipantsType) {
        val title: Int = when (type) {
            ParticipantsType.SURE -> R.string.events_participants
            ParticipantsType.NOT_SURE -> R.string.events_potential_participants
        }
        // The toolbar must be installed first, otherwise supportActionBar may be null and the safe
        // call would skip the title.
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(title)
    }

    private fun setupRecyclerView() {
        participantsAdapter.delegatesManager.addDelegate(
            GroupParticipantDelegate(
                this,
                Injection.provideColorGenerator(this),
                { position ->
                    if (position == RecyclerView.NO_POSITION) return@GroupParticipantDelegate
                    // NO_POSITION (-1) means the tapped row has no current adapter position, and
                    // indexing items with it would throw. The cast holds because showParticipants
                    // is the only code here that adds items, and it adds only UserViewModel.
                    val model = participantsAdapter.items[position] as UserViewModel
                    startActivity(UserProfileActivity.createIntent(this, model.id))
                }
            )
        )
        rvParticipants.layoutManager = LinearLayoutManager(this)
        rvParticipants.adapter = participantsAdapter
    }

    override fun showParticipants(array: List<UserViewModel>) {
        participantsAdapter.addAll(array)
        participantsAdapter.notifyDataSetChanged()
    }

    override fun switchToEmpty() {
        switchToEmpty(true)
    }

    override fun showError(message: String) {
        tvErrorMessage.text = message
        switchToError()
    }

    companion object {

        const val EXTRA_PARTICIPANTS_ARRAY = "EXTRA_PARTICIPANTS_ARRAY"
        const val EXTRA_TYPE = "EXTRA_TYPE"

        /**
         * The type travels as a Serializable extra, which onCreate reads back with
         * getSerializableExtra under the same key.
         */
        fun createIntent(context: Context, participants: ArrayList<UserViewModel>, type: ParticipantsType): Intent = Intent(context, ParticipantsActivity::class.java)
            .apply {
                putExtra(EXTRA_PARTICIPANTS_ARRAY, participants.toString())
                putExtra(EXTRA_TYPE, type)
            }
    }
}
