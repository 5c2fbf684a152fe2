/*
 * Shows the contacts screen: one RecyclerView, filled through a delegation adapter, holding
 * followed users and other users under section subtitles, with pull-to-refresh, infinite scrolling
 * and autocomplete search in the host activity's search view. The presenter built in onViewCreated
 * drives the list through the View callbacks (clear, addFollowingTitle, addOtherTitle,
 * addContacts), and the item delegates call back here for follow, unfollow, profile and chat taps.
 * searchView must be fetched in onCreateView before setupSearchView and onCreateOptionsMenu use
 * it, and the presenter is stopped in onDestroyView. Results from the profile screen update the
 * follow state of the matching row.
 */
package ru.brivavia.main.contacts

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.amplitude.api.Amplitude
import com.search.material.library.MaterialSearchView

import kotlinx.android.synthetic.main.activity_contacts.view.*

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.BaseSearchListener
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.common.SubtitleDelegate
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.main.contacts.delegates.FollowingContactDelegate
import ru.brivavia.main.contacts.delegates.OtherContactDelegate
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.users.User
import ru.brivavia.utils.ThemeManager
import ru.brivavia.utils.helpers.ColorGenerator
import ru.team.R

/**
 * Implements the presenter view, both delegate callbacks and the search listener, so this same
 * instance is passed as the callback everywhere it is needed.
 */
class ContactsFragment : BaseFragment(), LoadState, ContactsPresenter.View,
        FollowingContactDelegate.Callback,
        OtherContactDelegate.Callback,
        BaseSearchListener.SearchEventListener {

    /**
     * The swipe-refresh layout is the content that LoadState switches against the load and error
     * views; reading it needs the fragment's view to exist.
     */
    override val mainView: View
        get() = requireView().srlContacts

    /**
     * Both are read by the switchTo calls and showError, so they must be set before those run;
     * onViewCreated runs the setup helpers before switchToLoad.
     */
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    private lateinit var presenter: ContactsPresenter
    private lateinit var paginationListener: InfiniteScrollListener
    /**
     * Created with the fragment instance, not the view, so it is built before onViewCreated adds
     * its delegates.
     */
    private val adapter = DelegationAdapter()
    private lateinit var searchViewAdapter: ContactsSearchViewAdapter
    lateinit var searchView: MaterialSearchView
    private var progressDialog: ProgressDialog? = null
    /**
     * Trimmed text of the last query sent, used to skip repeated searches while typing.
     */
    private var lastSearchQuery: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu is never called and the search item is never attached
        // to searchView.
        setHasOptionsMenu(true)
        // The cast needs the host to be MainActivity, whose shared search view is reused here.
        searchView = (requireActivity() as MainActivity).getSearchView()
        return inflater.inflate(R.layout.activity_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().srlContacts.setColorSchemeResources(ThemeManager.getAccentColor())
        // Resetting pagination first makes the reload start again from the first page.
        requireView().srlContacts.setOnRefreshListener {
            paginationListener.resetState()
            presenter.reloadUsers()
        }
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, requireContext())
        initRecyclerView()
        setupSearchView()
        Amplitude.getInstance().logEvent("Opened Contacts")
        // The refresh and scroll lambdas only reach presenter when they run, so they work as long
        // as they fire after this assignment.
        presenter = ContactsPresenter(
                this,
                Injection.provideGetMyUser(requireContext()),
                ContactsPaginator(
                        Injection.provideGetMyFollowingUsers(requireContext()),
                        Injection.provideLoadUsersUseCase(requireContext())
                ),
                Injection.provideFollowUser(requireContext()),
                Injection.provideAutompleteUsersUseCase(requireContext()),
                Injection.uiScheduler
        )
        // Shows the loading state before the first request; addContacts switches to the list when
        // data arrives.
        switchToLoad(true)
        presenter.start()

    }


    private fun initRecyclerView() {
        adapter.delegatesManager
                .addDelegate(FollowingContactDelegate(
                        requireContext(),
                        ColorGenerator(requireContext()),
                        this))
                .addDelegate(OtherContactDelegate(
                        requireContext(),
                        ColorGenerator(requireContext()),
                        this))
                .addDelegate(SubtitleDelegate(requireContext()))
                .addDelegate(LoadMoreDelegate())

        requireView().rvContacts.layoutManager = LinearLayoutManager(requireContext())
        (requireView().rvContacts.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        requireView().rvContacts.adapter = adapter

        // Runs when scrolling nears the end: it shows the footer spinner (LoadMoreDelegate), then
        // asks for the next page; addContacts hides the spinner again.
        paginationListener = InfiniteScrollListener(requireView().rvContacts, adapter) {
            paginationListener.showProgressIndicator()
            presenter.loadUsers()
        }
        requireView().rvContacts.addOnScrollListener(paginationListener)
    }

    /**
     * Puts the model with the new follow state at the row's existing position.
     */
    override fun changeOtherContactFollowingState(contact: OtherContactModel, adapterPosition: Int) {
        adapter.replace(contact, adapterPosition)
    }

    override fun onCheckUserClick(user: User, position: Int) {
        Amplitude.getInstance().logEvent("Contacts: clicked on user")
        presenter.changeFollowingState(user, position)
    }

    override fun onUserClick(user: User) {
        Amplitude.getInstance().logEvent("Contacts: clicked on user")
        val intent = UserProfileActivity.createIntent(requireContext(), user.id)
        startActivityForResult(intent, REQUEST_USER_PROFILE)
    }

    override fun onWriteUserClick(user: User) {
        Amplitude.getInstance().logEvent("Contacts: clicked write to on user")
        val intent = SingleChatActivity.openSingleChat(requireContext(), user)
        startActivityForResult(intent, WRITE_USER)
    }

    override fun onFollowingUserDeleteClick(user: User, position: Int) {
        Amplitude.getInstance().logEvent("Contacts: clicked on delete following user")
        // The adapter position is passed through so the row can be removed later by position.
        presenter.deleteUserFromFollowing(user.id, position)
    }

    override fun showDeleteUserFailAlert() {
        AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.contacts_alert_delete_contact_fail))
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    override fun onUserDeletedFromFollowing(adapterPosition: Int) {
        // After the row is removed, the following section may be empty, so its title is checked.
        adapter.remove(adapterPosition)
        removeFollowingsTitleIfNeed()
    }

    // Removes the first section title when it is directly followed by the last one (empty section)
    private fun removeFollowingsTitleIfNeed() {
        // Example: items [Following title, Follow title, other…] give a first title at 0 and a
        // last title at 1; 1 == 0 + 1, so index 0 is removed. With only one subtitle both
        // positions are equal, and with none both are -1, so nothing is removed.
        var followingsTitle: Any? = adapter.items.find { it is SubtitleDelegate.Item }
        val followingsTitlePosition = adapter.items.indexOf(followingsTitle)
        val lastFollowingsItem = adapter.items.findLast { it is SubtitleDelegate.Item }
        val lastFollowingsItemPosition = adapter.items.indexOf(lastFollowingsItem)
        if (lastFollowingsItemPosition == followingsTitlePosition + 1) {
            adapter.remove(followingsTitlePosition)
        }
    }

    override fun onDestroyView() {
        // The presenter is stopped before the view is torn down, so it is not left pushing updates
        // to a destroyed view.
        presenter.stop()
        super.onDestroyView()
    }

    override fun reloadAction() {
        // The retry from the error view resets pagination and shows loading, like pull-to-refresh.
        paginationListener.resetState()
        switchToLoad()
        presenter.reloadUsers()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun addFollowingTitle() {
        adapter.add(SubtitleDelegate.Item(getString(R.string.contacts_section_following)))
    }

    override fun addOtherTitle() {
        adapter.add(SubtitleDelegate.Item(getString(R.string.contacts_section_follow)))
    }

    override fun clear() {
        adapter.clear()
    }

    override fun addContacts(users: List<Any>) {
        // Ends a pull-to-refresh spinner once the data for that refresh arrives.
        if (requireView().srlContacts != null && requireView().srlContacts.isRefreshing) {
            requireView().srlContacts?.isRefreshing = false
        }
        paginationListener.hideProgressIndicator()
        // Appends to what is already listed, so a full reload relies on clear() being called
        // first.
        adapter.addAll(users)
        switchToMain(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_contacts, menu)
        val searchItem = menu.findItem(R.id.action_search)
        // Ties the menu's search action to the shared MaterialSearchView so tapping it opens the
        // search.
        searchView.setMenuItem(searchItem)

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onAutoCompleteUsersLoaded(searchText: String, users: List<User>) {
        // The adapter keeps searchText with the results; progress is hidden and the view refreshed
        // to show the suggestions.
        searchViewAdapter.replaceAll(searchText, users)
        searchView.hideProgress()
        searchView.update()
    }

    private fun setupSearchView() {
        searchView.visibility = View.VISIBLE
        // A tapped suggestion opens the profile exactly as a list tap does, including the result
        // handling.
        searchViewAdapter = ContactsSearchViewAdapter(requireContext()) { index ->
            onUserClick(searchViewAdapter.getItem(index) as User)
        }
        searchView.setAdapter(searchViewAdapter)
        // BaseSearchListener turns query text events into doSearch calls.
        searchView.setOnQueryTextListener(BaseSearchListener(this))
        searchView.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onVoiceClicked() {
                // Starts speech recognition with a free-form language model and a prompt string.
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.hint_prompt));
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                startActivityForResult(intent, 9999);
            }

            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })
    }

    override fun doSearch(query: String, isSubmit: Boolean) {
        Amplitude.getInstance().logEvent("Contacts: searching")
        // A submit drops focus from the search field.
        if (isSubmit) searchView.clearFocus()

        // Example: after "ann", typing "ann " trims to "ann" and is skipped, while a submit always
        // searches again; the untrimmed query is what goes to the presenter.
        if (query.trim() == lastSearchQuery && !isSubmit) return
        lastSearchQuery = query.trim()

        searchView.showProgress()
        // The lambda hides the progress indicator once the presenter calls it back.
        presenter.searchUsers(query) {
            searchView.hideProgress()
        }
    }

    override fun showLoadingDialog() {
        // Indeterminate and not cancelable; kept in a field so dismissLoadingDialog can close it.
        progressDialog = ProgressDialog.show(requireContext(), null, getString(ru.brivavia.R.string.data_loading_message), true, false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
        // Clearing the field makes a second dismiss call a no-op.
        progressDialog = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result that is not OK is ignored, including the chat request.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == REQUEST_USER_PROFILE) {
            // With no followed flag in the result, it returns before the title cleanup.
            val isFollowedStatus = UserProfileActivity.unpackIsFollowed(data) // followed status
                    ?: return
            val userId = UserProfileActivity.unpackUserId(data)
            // Takes the first container whose contact id matches; if none matches, user is null
            // and the position, -1, is never used.
            val user = adapter.items.find { it is ContactContainer && it.contact.id == userId }
                    as ContactContainer?
            val userPosition = adapter.items.indexOf<Any?>(user)
            // Acts only when the follow state changed on the profile screen: a following row is
            // removed, while another user's row is replaced with a copy whose follow flag is
            // updated.
            if (user != null && user.contact.isFollowedByCurrentUser != isFollowedStatus) {
                if (user is FollowingContactModel) {
                    adapter.remove(userPosition)
                } else if (user is OtherContactModel) {
                    adapter.replace(OtherContactModel(
                            user.user.copy(
                                    isFollowedByCurrentUser = isFollowedStatus
                            )
                    ), userPosition)
                }
            }
            // Runs for every profile result that has the flag, even when no row changed.
            removeFollowingsTitleIfNeed()
        }
    }

    companion object {

        /**
         * Request codes tell the results from the profile screen and the chat screen apart in
         * onActivityResult.
         */
        private const val REQUEST_USER_PROFILE = 99
        private const val WRITE_USER = 100

        fun newInstance(): Fragment {
            return ContactsFragment()
        }
    }
}
