/*
 * Hosts the chat list. It builds ChatsPresenter and a DelegationAdapter holding one ChatDelegate
 * when the view is created, and stops the presenter when the view is destroyed. As the presenter's
 * View it shows chats, progress and errors. As ChatDelegate's Callback it handles taps and long
 * presses. As LoadState it swaps the list with load and error views. New chats go through
 * AddParticipantActivity, and the request code decides whether the chosen users form a group chat
 * after a title prompt or receive invite messages.
 */
package ru.brivavia.chat.chats.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.amplitude.api.Amplitude
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.pagination.chat.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.chat.utils.SmsModel
import ru.brivavia.data.databases.ChatsBase
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.team.R

/**
 * The messenger tab when the chat is built in: the user's chats with their last messages and
 * unread counts. The button starts a group chat or invites colleagues; a long press deletes a chat.
 */
class ChatsFragment : BaseFragment(), ChatsPresenter.View, ChatDelegate.Callback, LoadState {

    /**
     * LoadState swaps this swipe layout with its load and error views. view!! means it may be read
     * only while the view exists.
     */
    override val mainView: View
        get() = view!!.findViewById(R.id.srlChats) as View

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    private lateinit var presenter: ChatsPresenter
    private lateinit var adapter: DelegationAdapter<Any>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_chats, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Amplitude.getInstance().logEvent("Opened Chats")
        // Both LoadState steps run before presenter.start(), which can call showProgress at once
        // when there is no cache.
        initCrossFadeAnimator()
        addLoadAndErrorViews(requireContext())
        // The presenter and the delegate share one user id, so both tell the current user's
        // messages and members apart.
        val selfUserId = Injection.provideAuthDataSource(requireContext()).myUserId()
        presenter = ChatsPresenter(this, selfUserId, Injection.provideGlobalBus(), ChatsBase(),
            Injection.provideInviteUserViaChat(requireContext()), Injection.uiScheduler)

        // A new view gets a new list, so delegates are added once per list.
        adapter = DelegationAdapter()
        // This fragment is the delegate's callback. isChosen returns null here, so no check boxes
        // show.
        adapter.manager.addDelegate(ChatDelegate(requireContext(), selfUserId, Injection.provideColorGenerator(requireContext()), this))
        val rvChats = view.findViewById(R.id.rvChats) as RecyclerView
        val layoutManager = LinearLayoutManager(requireContext())
        rvChats.layoutManager = layoutManager
        rvChats.adapter = adapter
        rvChats.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Example: with 20 items, a last visible position of 17 meets 20 - 3 and asks for
                // more. This runs on every scroll callback; presenter.loadMore ignores calls when
                // there is no next page or a page is already loading.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 3) presenter.loadMore()
            }
        })
        val srlChats = view.findViewById(R.id.srlChats) as SwipeRefreshLayout
        // A pull reloads the first page; hideProgress then stops the spinner.
        srlChats.setOnRefreshListener { presenter.loadChats() }
        (view.findViewById(R.id.fabNewChat) as FloatingActionButton).setOnClickListener { showNewChatDialog() }

        // Runs after the adapter is attached, so the first showChats has a list to fill.
        presenter.start()
    }

    override fun onDestroyView() {
        // Stops before the view goes; the presenter's results reach view!! through showChats and
        // hideProgress.
        presenter.stop()
        super.onDestroyView()
    }

    private fun showNewChatDialog() {
        val items = arrayOf(getString(R.string.chat_new_group), getString(R.string.chat_invite_colleagues))
        AlertDialog.Builder(requireContext())
            .setItems(items) { _, which ->
                val request = if (which == 0) REQUEST_GROUP_USERS else REQUEST_INVITE_USERS
                // Both choices open the same picker with the same arguments, so only the request
                // code tells the results apart.
                startActivityForResult(AddParticipantActivity.navigateComplex(requireContext(), false, arrayListOf()), request)
            }
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker does nothing.
        if (resultCode != Activity.RESULT_OK) return
        // A null or empty selection ends here, so neither a group nor an invite starts with no
        // users.
        val users = AddParticipantActivity.unpackAddedParticipantsComplex(data)?.takeIf { it.isNotEmpty() } ?: return
        when (requestCode) {
            REQUEST_GROUP_USERS -> {
                val etTitle = EditText(requireContext()).apply { setHint(R.string.chat_group_title_hint) }
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.chat_new_group)
                    .setView(etTitle)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        presenter.createGroupChat(users, etTitle.text.toString().trim())
                    }
                    .show()
            }
            // The invite text is a Single that the presenter resolves before sending to anyone.
            REQUEST_INVITE_USERS -> presenter.inviteUsers(users, SmsModel.getChatInviteMessage(requireContext()))
        }
    }

    override fun showChats(chats: List<ChatModel>) {
        // Receives the presenter's own chats list each time.
        adapter.replaceAll(chats)
        (view!!.findViewById(R.id.tvEmpty) as View).visibility = if (chats.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun showProgress() {
        switchToLoad(true)
    }

    override fun hideProgress() {
        // Also ends the pull-to-refresh spinner, so every path that hides progress resets it.
        switchToMain(true)
        (view!!.findViewById(R.id.srlChats) as SwipeRefreshLayout).isRefreshing = false
    }

    override fun showError(message: String?) {
        // A null error message falls back to the generic request error.
        requireActivity().toast(message ?: getString(R.string.data_request_error_message))
    }

    /**
     * Called from LoadState's error view: it shows progress, then reloads the first page.
     */
    override fun reloadAction() {
        showProgress()
        presenter.loadChats()
    }

    override fun openChat(chat: ChatModel) {
        startActivity(SingleChatActivity.openChat(requireContext(), chat))
    }

    override fun onUsersInvited() {
        requireActivity().toast(R.string.chat_invite_sent)
    }

    override fun onChatClick(position: Int) {
        Amplitude.getInstance().logEvent("Chats: clicked on chat")
        // The cast holds because ChatDelegate is the only delegate added to this adapter.
        openChat(adapter.getItem(position) as ChatModel)
    }

    override fun onChatLongClick(position: Int) {
        // The chat is taken before the dialog, so a list change while it is open does not change
        // which chat is deleted.
        val chat = adapter.getItem(position) as ChatModel
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.chat_delete_question)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> presenter.deleteChat(chat) }
            .show()
    }

    /**
     * This screen has no choosing mode.
     */
    override fun isChosen(chat: ChatModel): Boolean? = null

    private companion object {
        /**
         * Tells apart the two AddParticipantActivity results in onActivityResult.
         */
        const val REQUEST_GROUP_USERS = 401
        const val REQUEST_INVITE_USERS = 402
    }
}
