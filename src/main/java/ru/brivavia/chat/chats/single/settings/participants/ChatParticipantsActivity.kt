/*
 * Shows a group chat's participant list and lets an admin add, remove, promote or demote members,
 * or leave or delete the group. The chat arrives serialized in the launch intent and is handed to
 * ChatParticipantsPresenter, which carries out each change and reports back through the View
 * callbacks; the activity then edits adapter rows and the count title to match. A long press by an
 * admin opens a contextual action mode in which clicks record users through presenter.chosenUser
 * and the delete action removes them. On back or chat removal, the presenter's chat is serialized
 * into the result so the caller can read it with unpackUpdatedChat.
 */
package ru.brivavia.chat.chats.single.settings.participants

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.pagination.chat.DelegationAdapter
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.chat.chats.single.settings.LeaveGroupDelegate
import ru.brivavia.chat.chats.single.settings.RemoveGroupDelegate
import ru.brivavia.group.modify.addparticipant.AddParticipantActivity
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.users.User
import ru.brivavia.utils.DimensionUtils
import ru.brivavia.utils.helpers.ItemDividerDecorator
import ru.brivavia.utils.toViewModel
import ru.team.R
import timber.log.Timber

class ChatParticipantsActivity : BaseActivity(), ChatParticipantDelegate.Callback,
    ChatParticipantsPresenter.View, LoadState, LeaveGroupDelegate.Callback, RemoveGroupDelegate.Callback {
    /**
     * Holds mixed item types: UserViewModel rows first, then footer items that depend on whether
     * the user is still in the chat.
     */
    private val adapter = DelegationAdapter<Any>()
    private lateinit var presenter: ChatParticipantsPresenter
    /**
     * Non-null only while the contextual action mode is shown; isInActionMode reads it to decide
     * whether a click chooses a user or opens the dialog.
     */
    private var actionMode: ActionMode? = null
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    private val actionCallback = object : ActionMode.Callback {
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            // Deletes whatever users and positions the presenter has collected through chosenUser,
            // then closes the mode.
            if (item!!.getItemId() == R.id.action_delete) {
                presenter.removeUserFromGroup();
                this@ChatParticipantsActivity.disableActionMode();
                return true;
            }

            return false;
        }

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode!!.getMenuInflater().inflate(R.menu.menu_participants_actions, menu);
            return true;
        }

        // Clearing the field here makes later clicks open the user dialog again instead of adding
        // to the selection.
        override fun onDestroyActionMode(mode: ActionMode?) {
            this@ChatParticipantsActivity.disableActionMode();
            this@ChatParticipantsActivity.actionMode = null;
        }
    };

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_participants);
        initCrossFadeAnimator();
        addLoadAndErrorViews(this, this);

        // The presenter must exist before the calls below, since they read presenter.chat and
        // presenter.isMeAdmin; the chat string is the one written by getIntent under
        // EXTRA_IN_CHAT.
        presenter = ChatParticipantsPresenter(this, ChatModel.fromString(getIntent()!!.getStringExtra(EXTRA_IN_CHAT)!!),
            Injection.provideChatUpdateManager(), Injection.provideAuthDataSource(this),
            Injection.provideGlobalBus(), Injection.provideConnectionService(this));

        setupRecyclerView();
        updateUserCountTitle()
        setupActionBar();
        updateAdminPossibilities();

        Amplitude.getInstance().logEvent("Opened ChatParticipants");
        // Starts in the list state without animation.
        switchToMain(false);
    }

    override fun switchToError(message: String?) {
        tvErrorMessage.text = message;
        switchToError(true);
    }

    override fun showViewLoadingDialog() {
        switchToLoad(true);
    }

    override fun dismissViewLoadingDialog() {
        switchToMain(true);
    }

    private fun invalidateActionMode() {
        // The title shows how many users are currently chosen, taken from presenter.users.
        actionMode!!.title = presenter.users.size.toString();
        actionMode!!.invalidate();
    }

    /**
     * With no active mode, the !! throws and the exception is caught and printed, so this can be
     * called whether or not a mode is open.
     */
    fun disableActionMode() {
        try {
            actionMode!!.finish();
        } catch (e: Exception) {
            e.printStackTrace();
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = getMenuInflater();

        // Only admins get the settings menu; invalidateOptions re-runs this method after admin
        // status changes.
        if (presenter.isMeAdmin) {
            inflater.inflate(R.menu.menu_participants_settings, menu);
        }

        return true;
    }

    private fun isInActionMode(): Boolean {
        return actionMode != null;
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item!!.getItemId()) {
            R.id.action_add -> onAddUserClick()
            // Home goes through onBackPressed so the updated chat is returned as the result.
            android.R.id.home -> onBackPressed()
            else -> return false;
        }
        return true;
    }

    private fun invalidateOptions() {
        invalidateOptionsMenu();
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar);
    }

    private fun updateAdminPossibilities() {
        invalidateOptions();
    }

    /**
     * Non-admins get the same dialog as a short click.
     */
    override fun proceedLongClick(position: Int) {
        if (presenter.isMeAdmin) {
            actionMode = startSupportActionMode(actionCallback);
            // Indexes presenter.chat.users by adapter position, which holds because
            // setupRecyclerView puts user rows first and in chat order.
            presenter.chosenUser(presenter.chat!!.users[position].id, position);
            invalidateActionMode()
        } else {
            onUserClick(position);
        }
    }

    override fun removeMe(selfUserId: Long) {
        Amplitude.getInstance().logEvent("ChatSettings: removed me");
        var position = findPosByUserId(selfUserId);
        // Redraws the own row after losing membership and refreshes the menu.
        adapter.notifyItemChanged(position);
        updateAdminPossibilities();
    }

    override fun addMe() {
        Amplitude.getInstance().logEvent("ChatSettings: added me");
        invalidateOptions();
    }

    private fun createItemDivider(): ItemDividerDecorator {
        val dividerHeight = DimensionUtils.dp(1F);
        val leftOffset = DimensionUtils.dp(66F);
        val rightOffset = DimensionUtils.dp(16F);
        val dividerColor = ContextCompat.getColor(this, R.color.gray_divider);

        // Example: a 1dp line inset 66dp from the left and 16dp from the right of each row.
        return ItemDividerDecorator(dividerColor, dividerHeight, Rect(leftOffset, 0, rightOffset,     0));
    }

    private fun setupRecyclerView() {
        adapter.manager.addDelegate(ChatParticipantDelegate(this, this, Injection.provideColorGenerator(this)));
        val rvUsers = findViewById<RecyclerView>(ru.brivavia.app.R.id.rvUsers);
        rvUsers.layoutManager = LinearLayoutManager(this);
        rvUsers.adapter = adapter;
        rvUsers.addItemDecoration(createItemDivider());

        val listItems = arrayListOf<Any>();
        // Users are added first, in the chat's order, which the position-based presenter calls
        // rely on.
        val items = presenter.chat!!.users.map { it.toViewModel() }
        listItems.addAll(items);
        // The list ends with leaving the chat, or, once out of it, with deleting it.
        adapter.manager.addDelegate(LeaveGroupDelegate(this, this))
        adapter.manager.addDelegate(YouNoLongerParticipantDelegate(this))
        adapter.manager.addDelegate(RemoveGroupDelegate(this, this))
        // Example: while in the chat the list is [users..., Leave]; otherwise it is [users...,
        // YouNoLongerParticipant, RemoveGroup].
        if (presenter.chat!!.isInChain) {
            listItems.add(LeaveGroupDelegate.Item())
        } else {
            listItems.addAll(listOf(YouNoLongerParticipantDelegate.Item(), RemoveGroupDelegate.Item()))
        }
        adapter.addAll(listItems);
    }

    override fun onLeaveGroupClick() {
        presenter.leaveGroup()
    }

    override fun onRemoveGroupClick() {
        presenter.removeGroup()
    }

    private fun updateUserCountTitle() {
        val size = presenter.chat!!.users.size;
        // The plural form and the number shown both come from the current member count.
        val countText = resources.getQuantityString(R.plurals.group_chat_count, size, size);
        findViewById<TextView>(ru.brivavia.app.R.id.tvStatus).setText(countText);
    }

    override fun onUserClick(position: Int) {
        Amplitude.getInstance().logEvent("ChatSettings: clicked on user");
        // The cast assumes the position is a user row; footer rows report clicks through their own
        // callbacks.
        val currentPositionUser = (adapter.getItem(position)) as UserViewModel;
        val currentUserId = currentPositionUser.id;
        // The own row does nothing, both in and out of action mode.
        if (currentUserId == presenter.selfUserId) {
            return;
        }

        if (isInActionMode()) {
            presenter.chosenUser(currentUserId, position);
            invalidateActionMode();
            return;
        }

        // Entries are added in the order matching OPEN_PROFILE, GIVE_OR_WITHDRAW_ADMIN_RULES and
        // REMOVE_FROM_GROUP, so a dialog index maps straight to an action; non-admins see only
        // index 0.
        val items = arrayListOf<CharSequence>();
        items.add(getString(R.string.chat_participants_alert_open_user_profile));
        if (presenter.isMeAdmin) {
            val userAdmin = presenter.isUserAdmin(currentUserId);
            if (userAdmin) {
                items.add(getString(ru.team.R.string.chat_participants_alert_withdraw_admin_rules));
            } else if (!userAdmin) {
                items.add(getString(ru.team.R.string.chat_participants_alert_give_admin_rules));
            }
            items.add(getString(ru.team.R.string.chat_participants_alert_remove_from_group));
        }

        AlertDialog.Builder(this)
                .setItems(items.toTypedArray()) { di, which ->
                    Timber.i("Open dialog: $which");
                    when (which) {
                        OPEN_PROFILE -> startActivity(UserProfileActivity.createIntent(this, currentUserId));
                        GIVE_OR_WITHDRAW_ADMIN_RULES -> {
                            // Admin status is read again at click time, so the action matches the
                            // user's current state.
                            if (presenter.isUserAdmin(currentUserId)) {
                                presenter.removeFromChainAdmins(currentUserId, position);
                            } else {
                                presenter.addToChainAdmins(currentUserId, position);
                            }
                        }
                        REMOVE_FROM_GROUP -> showRemoveUserAlert(currentUserId, position);
                    }
                }
                .show();
    }

    private fun showRemoveUserAlert(userId: Long, position: Int) {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.chat_participants_alert_remove_from_group_question))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    presenter.users = arrayListOf(userId);
                    // A single removal replaces the presenter's selection with just this user and
                    // position, then reuses the same removal path as the action mode's delete.
                    presenter.positions = arrayListOf(position);
                    presenter.removeUserFromGroup();
                }
                .show();
    }

    override fun getAdminsList(): List<Long> {
        return presenter.chat!!.adminsList;
    }

    private fun onAddUserClick() {
        Amplitude.getInstance().logEvent("ChatSettings: clicked on add user");
        // Passes the current members to the picker; the chosen users come back in onActivityResult
        // under REQUEST_ADD_USER.
        startActivityForResult(
            AddParticipantActivity.navigateComplex(
                this,
                true,
                ArrayList(presenter.chat!!.users)
            ),
            REQUEST_ADD_USER
        );
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks change nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_ADD_USER) {
            val addedUsers = AddParticipantActivity.unpackAddedParticipantsComplex(data!!);
            AddParticipantActivity.unpackRemovedParticipantsComplex(data);

            presenter.addUsersToGroup(addedUsers!!);
        }
    }

    override fun onBackPressed() {
        setResultAndFinish();
    }

    private fun setResultAndFinish() {
        // The result is always RESULT_OK and carries the presenter's chat as a string, which
        // unpackUpdatedChat parses.
        setResult(
            RESULT_OK,
            Intent().putExtra(EXTRA_OUT_UPDATED_CHAT, presenter.chat.toString())
        );
        finish();
    }

    override fun onDestroy() {
        // The presenter is shut down before the activity's own teardown.
        presenter.onDestroy();
        super.onDestroy();
    }

    override fun onUsersAdded(users: ArrayList<User>) {
        // New users go in front of the last adapter item
        for (user in users.map { it.toViewModel() }) {
            // Example: with items [A, B, Leave] the size is 3, so C is inserted at index 2, giving
            // [A, B, C, Leave].
            adapter.add(user, adapter.items.size - 1);
        }
        updateUserCountTitle();
    }

    override fun onUserRemoved(position: Int) {
        adapter.remove(position);
        updateUserCountTitle();
    }

    override fun onUserRemovedFromAdmins(position: Int) {
        adapter.notifyItemChanged(position);
    }

    override fun setUserAsAdmin(position: Int) {
        // A negative position means no matching row, so nothing is redrawn.
        if (position >= 0) {
            adapter.notifyItemChanged(position);
        }
    }

    override fun setMeAsAdmin() {
        // Redraws the own row and the menu once this user becomes admin; if the row is missing,
        // neither happens.
        var position = findPosByUserId(presenter.selfUserId);
        if (position >= 0) {
            adapter.notifyItemChanged(position);
            updateAdminPossibilities();
        }
    }

    /**
     * Only items of type UserViewModel are matched; -1 means no match, which callers check before
     * notifying.
     */
    private fun findPosByUserId(userId: Long): Int {
        for (countItem in 0 until adapter.getItemCount()) {
            var item = adapter.getItem(countItem);
            if (item is UserViewModel && item.id == userId) {
                return countItem;
            }
        }
        return -1;
    }

    override fun updateUsers(
        prevAdminsList: List<Long>,
        newAdminsList: List<Long>,
        users: List<User>
    ) {
        // Walks from the end so removing a row does not shift the indices of rows still to be
        // visited.
        for (pos in adapter.getItemCount() - 1 downTo 0) {
            var item = adapter.getItem(pos);
            if (item is UserViewModel) {
                // Rows whose user is no longer in the chat are dropped.
                if (users.none { it.id == item.id }) {
                    adapter.remove(pos);
                } else {
                    var userId = item.id;
                    var wasAdmin = prevAdminsList.contains(userId);
                    var isAdmin = newAdminsList.contains(userId);

                    // Only a change in admin status triggers a redraw: with prev [5] and new [],
                    // user 5 fails the first test and passes the second, so its row is redrawn.
                    if (wasAdmin && isAdmin) {
                        continue;
                    } else if (wasAdmin || isAdmin) {
                        adapter.notifyItemChanged(pos);
                    }
                }

            }
        }

        for (i in users.indices) {
            val model = users[i].toViewModel();
            // Depends on UserViewModel equality to detect users already shown.
            if (!adapter.items.contains(model)) {
                if (adapter.getItemCount() > 0) {
                    // New users go before a trailing Leave item and are appended otherwise; an
                    // empty adapter receives no rows here.
                    if (adapter.getItem(adapter.getItemCount() - 1) is LeaveGroupDelegate.Item) {
                        adapter.add(
                            model,
                            adapter.getItemCount() - 1
                        );
                    } else {
                        adapter.add(model);
                    }
                }
            }
        }

        // Refreshes the menu and the count once the list matches the new user set.
        updateAdminPossibilities();
        updateUserCountTitle();
    }

    override fun reloadAction() {
        Amplitude.getInstance().logEvent("ChatSettings: clicked on retry");
        // Retry only switches back to the list without animation.
        switchToMain(false);
    }

    override val mainView: View
        get() = findViewById<RecyclerView>(ru.brivavia.app.R.id.rvUsers);

    override fun onChatRemoved() {
        setResultAndFinish();
    }

    override fun onResume() {
        super.onResume();
        // The presenter is notified on every resume, after the base class.
        presenter.onResume()
    }

    companion object {
        /**
         * Intent extra keys: the chat goes in under the first and comes back under the second,
         * both as ChatModel strings.
         */
        private const val EXTRA_IN_CHAT = "extra.IN_CHAT";
        private const val EXTRA_OUT_UPDATED_CHAT = "extra.OUT_UPDATED_CHAT";

        /**
         * Request code that onActivityResult matches to handle the add-participant result.
         */
        private const val REQUEST_ADD_USER = 100;
        private const val REQUEST_RENAME_CHAT = 200;

        // Item indices of the user actions dialog
        private const val OPEN_PROFILE = 0;
        private const val GIVE_OR_WITHDRAW_ADMIN_RULES = 1;
        private const val REMOVE_FROM_GROUP = 2;

        /**
         * Serializes the chat into the intent that onCreate parses with ChatModel.fromString.
         */
        fun getIntent(context: Context, chat: ChatModel): Intent {
            return Intent(context, ChatParticipantsActivity::class.java)
                .putExtra(EXTRA_IN_CHAT, chat.toString());
        }

        /**
         * Reads the chat written by setResultAndFinish; the !! throws if the extra is absent.
         */
        fun unpackUpdatedChat(data: Intent): ChatModel {
            return ChatModel.fromString(data.getStringExtra(EXTRA_OUT_UPDATED_CHAT)!!);
        }
    }
}
