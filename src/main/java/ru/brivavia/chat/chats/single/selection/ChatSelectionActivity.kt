/*
 * Lists the chats from ChatsPresenter, keeps only those flagged isInChain and lets the user pick
 * among them. In single mode a tap ends the screen at once. In multiple mode taps toggle entries
 * in an ordered set, and each toggle redraws the row, updates the subtitle count and rebuilds the
 * menu, so the done action appears only while something is chosen. The result is a JSON array of
 * the picked chats plus the first one serialized on its own.
 */
package ru.brivavia.chat.chats.single.selection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude
import com.google.gson.Gson

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.pagination.chat.DelegationAdapter
import ru.brivavia.chat.chats.list.ChatDelegate
import ru.brivavia.chat.chats.list.ChatsPresenter
import ru.brivavia.data.databases.ChatsBase
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.team.R

/**
 * Picks the chats to forward or share to, among those the user is in. With multiple choice the
 * chats are ticked and confirmed from the menu; otherwise a tap picks one. The result holds the
 * chosen chats and the chat to open afterwards, the first chosen.
 */
class ChatSelectionActivity : BaseActivity(), ChatsPresenter.View, ChatDelegate.Callback {

    private lateinit var presenter: ChatsPresenter
    private val adapter = DelegationAdapter<Any>()
    /**
     * Insertion order is kept, so the first chat tapped stays first in the result and becomes the
     * chat to open.
     */
    private val chosenChats = LinkedHashSet<ChatModel>()
    private var isMultiple = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_selection)
        Amplitude.getInstance().logEvent("Opened ChatSelection")
        isMultiple = intent.getBooleanExtra(EXTRA_IS_MULTIPLE, false)
        setTitle(R.string.chat_selection_title)

        val selfUserId = Injection.provideAuthDataSource(this).myUserId()
        presenter = ChatsPresenter(this, selfUserId, Injection.provideGlobalBus(), ChatsBase(),
            Injection.provideInviteUserViaChat(this), Injection.uiScheduler)
        adapter.manager.addDelegate(ChatDelegate(this, selfUserId, Injection.provideColorGenerator(this), this))
        val rvChats = findViewById(R.id.rvChats) as RecyclerView
        val layoutManager = LinearLayoutManager(this)
        rvChats.layoutManager = layoutManager
        rvChats.adapter = adapter
        rvChats.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Asks for the next page once the last visible row is within three of the end,
                // e.g. with 20 rows at position 17 or later; it runs on every scroll event that
                // meets this test.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 3) presenter.loadMore()
            }
        })
        presenter.start()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (isMultiple) menuInflater.inflate(R.menu.menu_chat_selection, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // In single mode the menu has no done item, so findItem gives null and the safe call skips
        // it.
        menu.findItem(R.id.action_done)?.isVisible = chosenChats.isNotEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_done) {
            finishWithChats(chosenChats.toList())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun finishWithChats(chats: List<ChatModel>) {
        // Callers pass only non-empty lists: the done item is hidden while nothing is chosen, so
        // first() has an element.
        setResult(Activity.RESULT_OK, Intent()
            .putExtra(EXTRA_SELECTED_CHATS, Gson().toJson(chats))
            .putExtra(EXTRA_CHAT_FOR_OPEN, chats.first().toString()))
        finish()
    }

    override fun onChatClick(position: Int) {
        val chat = adapter.getItem(position) as ChatModel
        if (!isMultiple) return finishWithChats(listOf(chat))
        // Toggle: remove returns false when the chat was absent, and only then is it added.
        if (!chosenChats.remove(chat)) chosenChats.add(chat)
        adapter.notifyItemChanged(position)
        supportActionBar?.subtitle = getString(R.string.chat_selection_chosen, chosenChats.size)
        invalidateOptionsMenu()
    }

    override fun onChatLongClick(position: Int) = onChatClick(position)

    /**
     * Null in single mode, so rows are given no chosen state; in multiple mode it reports set
     * membership.
     */
    override fun isChosen(chat: ChatModel): Boolean? = if (isMultiple) chosenChats.contains(chat) else null

    override fun showChats(chats: List<ChatModel>) {
        // Only chats flagged isInChain reach the adapter, so positions in onChatClick refer to
        // this filtered list.
        adapter.replaceAll(chats.filter { it.isInChain })
    }

    override fun showProgress() {
        findViewById<View>(R.id.pbLoading).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        findViewById<View>(R.id.pbLoading).visibility = View.GONE
    }

    override fun showError(message: String?) {
        toast(message ?: getString(R.string.data_request_error_message))
    }

    /**
     * Does nothing here; chosen chats leave through the activity result instead.
     */
    override fun openChat(chat: ChatModel) {}

    override fun onUsersInvited() {}

    companion object {
        private const val EXTRA_IS_MULTIPLE = "extra.IS_MULTIPLE"
        private const val EXTRA_SELECTED_CHATS = "extra.SELECTED_CHATS"
        private const val EXTRA_CHAT_FOR_OPEN = "extra.CHAT_FOR_OPEN"

        fun getIntent(context: Context, isMultiple: Boolean): Intent =
            Intent(context, ChatSelectionActivity::class.java).putExtra(EXTRA_IS_MULTIPLE, isMultiple)

        /**
         * Returns null when the extra is missing.
         */
        fun unpackSelectedChats(data: Intent): ArrayList<ChatModel>? =
            data.getStringExtra(EXTRA_SELECTED_CHATS)?.let { parseChats(it) }

        fun unpackChatForOpen(data: Intent?): ChatModel? =
            data?.getStringExtra(EXTRA_CHAT_FOR_OPEN)?.let { ChatModel.fromString(it) }

        /**
         * Reads a JSON array of chats, such as a list of chats joined by their toString().
         */
        fun parseChats(json: String): ArrayList<ChatModel> =
            Gson().fromJson(json, Array<ChatModel>::class.java).toCollection(ArrayList())
    }
}
