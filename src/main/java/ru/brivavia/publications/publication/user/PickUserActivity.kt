/*
 * Shows a paged, searchable list of users and returns the tapped one to the calling screen.
 * onCreate builds the presenter, wires the list and the search field, then requests the first
 * page. The presenter answers through onUsersLoaded or showError, which switch between the load,
 * error and main views. Paging and search share lastSearchQuery: while it is empty, scrolling
 * loads further pages, and once a query is set only autocomplete results fill the list.
 */
package ru.brivavia.publications.publication.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_pick_user.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.BaseSearchWatcherListener
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.team.R

class PickUserActivity : BaseActivity(), UserDelegate.Callback,
    BaseSearchWatcherListener.SearchEventListener, UserPresenter.View, LoadState {

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    private lateinit var presenter: UserPresenter
    private lateinit var adapter: DelegationAdapter
    private lateinit var participantDelegate: UserDelegate

    /**
     * Trimmed text of the last search. Scrolling loads more pages only while this is empty.
     */
    private var lastSearchQuery : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_user)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)

        Amplitude.getInstance().logEvent("Opened PickUser")

        presenter = UserPresenter(
            this,
            Injection.provideLoadUsersUseCase(this),
            Injection.provideAutompleteUsersUseCase(this),
            Injection.uiScheduler)

        initRecyclerView()
        setListeners()
        presenter.loadUsers()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    private fun initRecyclerView() {
        rvUsers.layoutManager = LinearLayoutManager(this)

        adapter = DelegationAdapter()

        participantDelegate = UserDelegate(this, adapter, this)
        adapter.delegatesManager.addDelegate(participantDelegate)

        rvUsers.adapter = adapter

        rvUsers.addOnScrollListener(
            InfiniteScrollListener(rvUsers, adapter) { offset ->
                if (lastSearchQuery.isEmpty()) {
                    // Search results are not paged, so more pages are requested only when no query
                    // is active. A non-zero offset makes the presenter move on to the next page
                    // instead of restarting.
                    presenter.loadUsers(offset)
                }
            }
        )
    }

    private fun setListeners() {
        etSearch.addTextChangedListener(BaseSearchWatcherListener(this, 200))
    }

    override fun onUsersLoaded(users: List<UserViewModel>) {
        switchToMain()
        // Results are appended rather than replacing the list, which is why doSearch and
        // reloadAction clear the adapter first.
        adapter.addAll(users)
    }

    override fun onItemClick(userViewModel: UserViewModel) {
        Amplitude.getInstance().logEvent("PickUser: picked user")
        // The picked model goes back as a parcelable extra under EXTRA_USER, which unpackUser
        // reads.
        setResult(Activity.RESULT_OK, Intent().apply { putExtra(EXTRA_USER, userViewModel) })
        finish()
    }

    override fun showError(text: String?) {
        tvErrorMessage.text = text
        switchToError()
    }

    override fun doSearch(query: String) {
        Amplitude.getInstance().logEvent("PickUser: searching")
        // Comparisons use trimmed text, so typing "ann " after "ann" returns here without a new
        // request.
        if (query.trim() == lastSearchQuery) {
            return
        }

        lastSearchQuery = query.trim()

        adapter.clear()
        switchToLoad()
        presenter.autocompleteUsers(lastSearchQuery)
    }

    override fun reloadAction() {
        adapter.clear()
        switchToLoad()
        presenter.loadUsers()
    }

    override val mainView: View
        get() = rvUsers

    companion object {
        fun navigate(context: Context): Intent {
            return Intent(context, PickUserActivity::class.java)
        }

        fun unpackUser(data: Intent?): UserViewModel? {
            // Returns null when data is null or has no user extra, for example when the screen
            // closed without a pick.
            return data?.getParcelableExtra(EXTRA_USER)
        }

        private const val EXTRA_USER = "ru.team.EXTRA_USER"
    }
}
