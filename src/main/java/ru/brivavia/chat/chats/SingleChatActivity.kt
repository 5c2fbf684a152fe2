/*
 * Connects the chat screen to SingleChatPresenter. onCreate works out from the intent which chat
 * to open, builds the presenter, sets up the message list, input and sticker panels, and then
 * starts the presenter, which answers through the View methods that add, replace or remove rows in
 * one delegation adapter. Local state holds the message being edited, the message being replied to
 * and the set chosen in action mode, and the input, edit bar and selection bar are shown to match.
 * Typing is reported only when it changes, and a timer ends it after a pause. Attaching, sharing
 * and downloading files go through storage permission checks first.
 */
package ru.brivavia.chat.chats

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude

import java.io.File

import kotlinx.android.synthetic.main.activity_single_chat.*

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.onClickDebounce
import ru.brivavia.base.pagination.chat.DelegationAdapter
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.base.utils.UriUtils
import ru.brivavia.chat.chats.files.AttachedFilesAdapter
import ru.brivavia.chat.chats.single.delegates.MessageBindHelper
import ru.brivavia.chat.chats.single.delegates.MessageDelegate
import ru.brivavia.chat.chats.single.delegates.NewMessagesBarDelegate
import ru.brivavia.chat.chats.single.delegates.SystemMessageDelegate
import ru.brivavia.chat.chats.single.selection.ChatSelectionActivity
import ru.brivavia.chat.chats.single.settings.edit.RenameChatActivity
import ru.brivavia.chat.chats.single.settings.participants.ChatParticipantsActivity
import ru.brivavia.chat.extensions.getCorrectDirection
import ru.brivavia.chat.extensions.getText
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.StickerSet
import ru.brivavia.messenger.message.DirectionEnum
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.messenger.message.MessageTypeEnum
import ru.brivavia.messenger.message.ReadStatusEnum
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.AttachmentRouter
import ru.brivavia.users.User
import ru.brivavia.utils.DisplayUtils
import ru.team.R

/**
 * One chat: its messages, newest at the bottom, older ones loading on scrolling up; the input with
 * attached files, stickers, a reply or the message being edited; and, after a long press, the
 * chosen messages to reply to, forward, copy, edit or delete. Content shared from another app
 * arrives with the sharing extras and goes with the first message to every chosen chat.
 */
class SingleChatActivity : BaseActivity(), SingleChatPresenter.View, MessageBindHelper.Callback,
    AttachedFilesAdapter.Callback {

    /**
     * The presenter is created in onCreate, started there and stopped in onDestroy; it calls back
     * through the View methods below.
     */
    private lateinit var presenter: SingleChatPresenter
    /**
     * Holds MessageModel rows and any other rows the presenter passes to showMessages;
     * setupMessages registers the delegates for messages, system messages and the new-messages
     * bar.
     */
    private val adapter = DelegationAdapter<Any>()
    private lateinit var attachedFilesAdapter: AttachedFilesAdapter
    lateinit var stickerSetsAdapter: StickerSetsAdapter
    lateinit var stickersAdapter: StickersAdapter
    var selectStickerManager: SelectStickerManager? = null

    /**
     * This is null until the presenter calls showChat; the menu, the subtitle, isGroupChat and the
     * input visibility all read it.
     */
    private var chat: ChatModel? = null
    /**
     * This is read from the auth data source and decides which messages are outgoing and who the
     * other member of a one-to-one chat is.
     */
    private var selfUserId = 0L
    /**
     * Holds the messages picked in action mode. Insertion order is tap order, so firstOrNull is
     * the first one picked, and the set keeps out duplicates. onDestroyActionMode empties it.
     */
    private val chosenMessages = LinkedHashSet<MessageModel>()
    private var actionMode: ActionMode? = null
    /**
     * While this is non-null, the send button edits this message instead of sending a new one.
     */
    private var editedMessage: MessageModel? = null
    /**
     * The message quoted by the next sent message; it is set and cleared only in showReplyContent.
     */
    private var replyMessage: MessageModel? = null
    /**
     * The last typing state sent, so the presenter hears only about changes.
     */
    private var isTyping = false
    /**
     * This is re-posted on each edit, so the stop goes out TYPING_STOP_DELAY_MS after the last
     * keystroke.
     */
    private val stopTyping = Runnable { setTyping(false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_chat)
        Amplitude.getInstance().logEvent("Opened SingleChat")
        // This is read before setupMessages, which hands it to MessageBindHelper.
        selfUserId = Injection.provideAuthDataSource(this).myUserId()

        // The chat chosen for opening after a forward comes first, because it takes precedence
        // over the other chat extras.
        val chatForOpen = intent.getStringExtra(EXTRA_FORWARD_CHAT_FOR_OPEN)?.let { ChatModel.fromString(it) }
        // This is an empty list when the extra is missing.
        val forwardChats = intent.getStringExtra(EXTRA_FORWARD_CHATS)?.let { ChatSelectionActivity.parseChats(it) }.orEmpty()
        // The chat is picked in this order: the chat chosen after forwarding, then the serialized
        // chat, then a bare ChatModel built from a nonzero id and marked as in chain. It is null
        // when none of these is present, as when only a user is passed for a new chat.
        val openedChat = chatForOpen
            ?: intent.getStringExtra(EXTRA_CHAT)?.let { ChatModel.fromString(it) }
            ?: intent.getLongExtra(EXTRA_CHAT_ID, 0L).takeIf { it != 0L }?.let { id -> ChatModel().apply { this.id = id; isInChain = true } }
        val user = intent.getStringExtra(EXTRA_CHAT_USER)?.let { User.fromJson(it) }

        // The presenter gets the opened chat (possibly null), the user for a new chat, the chats
        // to forward to and every source the screen needs.
        presenter = SingleChatPresenter(this, applicationContext, openedChat, user, forwardChats, selfUserId,
            Injection.provideMessageDataSource(), Injection.provideChatUpdateManager(), Injection.provideGlobalBus(),
            Injection.provideConnectionService(this), Injection.provideMakePhotoByCamera(this),
            Injection.providePickPhotosFromGallery(this), Injection.provideMakeVideoByCamera(this),
            Injection.providePickVideosFromGallery(this), Injection.providePickFileFromSystem(this),
            Injection.provideDownloadFile(this), Injection.uiScheduler)

        // The views and adapters are set up before presenter.start, so any View callback the
        // presenter makes finds them ready.
        setupMessages()
        setupInput()
        setupStickers()
        presenter.start()
        // Shared text goes into the input, where the user can still edit it before sending.
        intent.getStringExtra(EXTRA_SHARING_STRING)?.let { etMessage.setText(it) }
        // The storage permission check runs before loadSharedContent reads the shared uris.
        if (hasSharedFiles()) loadSharedContentWithPermissionCheck()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onPause() {
        // The presenter is paused before the activity's own pause handling.
        presenter.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The presenter is stopped before the views are torn down.
        presenter.stop()
        super.onDestroy()
    }

    private fun setupMessages() {
        val bindHelper = MessageBindHelper(this, selfUserId, this)
        adapter.manager.addDelegate(MessageDelegate(this, bindHelper))
        adapter.manager.addDelegate(SystemMessageDelegate(this))
        adapter.manager.addDelegate(NewMessagesBarDelegate(this))
        // Stacking from the end keeps a short chat next to the input and makes the last position
        // the newest message.
        val layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        rvMessages.layoutManager = layoutManager
        rvMessages.adapter = adapter
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Position 0 is the oldest loaded row, and reaching it asks for older messages,
                // which addOlderMessages inserts at index 0. This fires on every scroll callback
                // while the top row is visible.
                if (layoutManager.findFirstVisibleItemPosition() == 0) presenter.loadMore()
                // Any of the last two rows counts as the bottom. With 20 items, a last visible
                // position of 18 or 19 hides the button.
                val isAtBottom = layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 2
                ivGoToLastMessage.visibility = if (isAtBottom) View.GONE else View.VISIBLE
            }
        })
        ivGoToLastMessage.setOnClickListener(GoToLastMessageClickListener(DEFAULT_DELAY_MS, this))
    }

    private fun setupInput() {
        attachedFilesAdapter = AttachedFilesAdapter(this, this)
        rvAttachedFiles.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvAttachedFiles.adapter = attachedFilesAdapter
        ivSend.setOnClickListener(SendMessageClickListener(DEFAULT_DELAY_MS, this))
        ivAttachment.setOnClickListener(AttachmentClickListener(DEFAULT_DELAY_MS, this))
        tvAttachImage.setOnClickListener(AttachImageClickListener(DEFAULT_DELAY_MS, this))
        tvAttachVideo.setOnClickListener(AttachVideoClickListener(DEFAULT_DELAY_MS, this))
        tvAttachFile.setOnClickListener(AttachFileClickListener(DEFAULT_DELAY_MS, this))
        ivReplyCancel.setOnClickListener(ReplyCancelClickListener(DEFAULT_DELAY_MS, this))
        ivEditCancel.setOnClickListener(BackToOrdinaryClickListener(DEFAULT_DELAY_MS, this))
        tvForwardChosen.setOnClickListener(ChatSelectionClickListener(DEFAULT_DELAY_MS, this))
        // Reply uses the only chosen message, since this button shows only when exactly one is
        // chosen. The message is read before disableActionMode, because ending the mode clears the
        // set.
        tvReplyChosen.onClickDebounce {
            showReplyContent(chosenMessages.firstOrNull())
            disableActionMode()
        }
        etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Emptied input ends typing at once and skips the timer.
                if (s.isNullOrEmpty()) return setTyping(false)
                // Each non-empty change marks typing and restarts the timer. Keystrokes at 0 s and
                // 2 s send the stop at 5 s.
                setTyping(true)
                etMessage.removeCallbacks(stopTyping)
                etMessage.postDelayed(stopTyping, TYPING_STOP_DELAY_MS)
            }
        })
    }

    private fun setupStickers() {
        stickerSetsAdapter = StickerSetsAdapter(this, StickerSetSelectedHandler(this))
        selectStickerManager = SelectStickerManager(stickerSetsAdapter)
        rvStickerSets.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvStickerSets.adapter = stickerSetsAdapter
        // Choosing a sticker sends it at once and closes the panel.
        stickersAdapter = StickersAdapter(this) { sticker ->
            presenter.sendSticker(sticker)
            vgStickers.visibility = View.GONE
        }
        rvStickers.layoutManager = GridLayoutManager(this, STICKER_COLUMNS)
        rvStickers.adapter = stickersAdapter
        // Opening the stickers closes the attachments panel, so these toggles never show both
        // panels together.
        tvAttachSticker.onClickDebounce {
            vgAttachments.visibility = View.GONE
            vgStickers.visibility = if (vgStickers.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            // Sets load on the first open, and again on any toggle while the list is still empty.
            if (stickerSetsAdapter.isEmpty()) presenter.loadStickerSets()
        }
    }

    private fun setTyping(typing: Boolean) {
        // A repeated state returns early, so the presenter hears only about changes.
        if (typing == isTyping) return
        isTyping = typing
        presenter.sendTyping(typing)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // A null chat fails both checks, so there is no menu until showChat calls
        // invalidateOptionsMenu. One-to-one chats and chats the user has left never get the menu.
        if (chat?.isOneToOne == false && chat?.isInChain == true) menuInflater.inflate(R.menu.menu_single_chat, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without a loaded chat, every item falls back to the default handling.
        val current = chat ?: return super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.action_chat_settings -> startActivityForResult(RenameChatActivity.getIntent(this, current), REQUEST_SETTINGS)
            R.id.action_chat_participants -> startActivityForResult(ChatParticipantsActivity.getIntent(this, current), REQUEST_PARTICIPANTS)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled screens and results without data are ignored for every request.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_SETTINGS -> showChat(RenameChatActivity.unpackUpdatedChat(data))
            REQUEST_PARTICIPANTS -> showChat(ChatParticipantsActivity.unpackUpdatedChat(data))
            REQUEST_FORWARD -> {
                val chats = ChatSelectionActivity.unpackSelectedChats(data).orEmpty()
                // chosenMessages still holds the picked messages here; disableActionMode clears
                // them afterwards.
                presenter.forwardMessages(chosenMessages.toList(), chats)
                disableActionMode()
                toast(R.string.chat_messages_forwarded)
                val chatForOpen = ChatSelectionActivity.unpackChatForOpen(data)
                // The picked chat opens in a new screen only when it differs from this chat, and
                // this screen then closes.
                if (chatForOpen != null && chatForOpen.id != chat?.id) {
                    startActivity(openChat(this, chatForOpen))
                    finish()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    // Click listeners and the permission dispatcher

    fun onSendMessageClick(view: View) {
        // The text is trimmed, so whitespace alone counts as empty.
        val text = etMessage.text.toString().trim()
        val edited = editedMessage
        // In edit mode, blank text leaves the message unchanged but still ends edit mode.
        // Attachments and the reply are not sent.
        if (edited != null) {
            if (text.isNotEmpty()) presenter.editMessage(edited, text)
            backToOrdinaryMode()
            return
        }
        // Only attached items with a known path are sent.
        val files = attachedFilesAdapter.items.mapNotNull { it.path }
        // With nothing to send, the input keeps what was typed.
        if (text.isEmpty() && files.isEmpty()) return
        presenter.sendMessage(text, files, replyMessage)
        etMessage.setText("")
        attachedFilesAdapter.clear()
        rvAttachedFiles.visibility = View.GONE
        showReplyContent(null)
        // Passing the jump button lets goToLastMessage hide it as well.
        goToLastMessage(ivGoToLastMessage)
    }

    fun onAttachmentClick(view: View) {
        vgStickers.visibility = View.GONE
        // Showing attachments hides stickers; a second tap closes the panel.
        vgAttachments.visibility = if (vgAttachments.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    /**
     * Each attach action passes the permission check before its open method runs.
     */
    fun onAttachImageClick() = openAttachPhotoWithPermissionCheck()

    fun onAttachVideoClick() = openAttachVideoWithPermissionCheck()

    fun onAttachFileClick() = openFileChooserWithPermissionCheck()

    fun openAttachPhoto() {
        chooseSource({ presenter.makePhoto() }, { presenter.pickPhotos() })
    }

    fun openAttachVideo() {
        chooseSource({ presenter.makeVideo() }, { presenter.pickVideos() })
    }

    fun openFileChooser() {
        vgAttachments.visibility = View.GONE
        presenter.pickFiles()
    }

    private fun chooseSource(fromCamera: () -> Unit, fromGallery: () -> Unit) {
        vgAttachments.visibility = View.GONE
        AlertDialog.Builder(this)
            .setItems(arrayOf(getString(R.string.chat_attach_camera), getString(R.string.chat_attach_gallery))) { _, which ->
                if (which == 0) fromCamera() else fromGallery()
            }
            .show()
    }

    fun goToLastMessage(view: View) {
        // Scrolling is skipped for an empty list, but the button is still hidden.
        if (adapter.itemCount > 0) rvMessages.scrollToPosition(adapter.itemCount - 1)
        view.visibility = View.GONE
    }

    fun showReplyContent(message: MessageModel?) {
        replyMessage = message
        vgReply.visibility = if (message == null) View.GONE else View.VISIBLE
        message?.let {
            tvReplyAuthor.text = it.authorFullName
            // Missing or blank text, as on a message with only an attachment, shows the attachment
            // label instead.
            tvReplyText.text = it.getText()?.takeIf { text -> text.isNotBlank() } ?: getString(R.string.chat_message_attachment)
        }
    }

    fun backToOrdinaryMode() {
        editedMessage = null
        vgEdit.visibility = View.GONE
        // The input is emptied; the draft typed before editing is not restored.
        etMessage.setText("")
    }

    fun startChatSelectionActivity(isMultiple: Boolean) {
        // The picked chats come back in onActivityResult under REQUEST_FORWARD.
        startActivityForResult(ChatSelectionActivity.getIntent(this, isMultiple), REQUEST_FORWARD)
    }

    fun disableActionMode() {
        // Finishing runs onDestroyActionMode, which clears the choice; outside action mode this
        // does nothing.
        actionMode?.finish()
    }

    fun downloadFile(attachment: Attachment) {
        toast(getString(R.string.file_download_added_queue, attachment.name))
        presenter.downloadFile(attachment)
    }

    fun onDeniedForFileRead() {
        toast(R.string.publications_alert_permission_explanation_storage)
    }

    /**
     * A permanent denial can only be undone in the app's settings page, so the dialog offers to
     * open it.
     */
    fun onNeverForFileRead() {
        AlertDialog.Builder(this)
            .setMessage(R.string.publications_alert_permission_explanation_storage)
            .setPositiveButton(R.string.permissions_alert_open_settings) { _, _ -> ContextUtils.openAppSettings(this) }
            .setCancelable(true)
            .show()
    }

    // ShareActivity puts every sharing extra, the empty ones as null.
    private fun hasSharedFiles() = SHARED_FILE_EXTRAS.any { intent.extras?.get(it) != null }

    /**
     * Puts the shared images and videos among the attached files.
     */
    fun loadSharedContent() {
        // The single image and video extras come first, then the multiple lists, which are read as
        // serialized lists of parcelables.
        @Suppress("UNCHECKED_CAST")
        val uris = listOfNotNull(intent.getParcelableExtra<Parcelable>(EXTRA_SHARING_IMAGE), intent.getParcelableExtra<Parcelable>(EXTRA_SHARING_VIDEO)) +
            (intent.getSerializableExtra(EXTRA_SHARING_MULTIPLE_IMAGES) as? List<Parcelable>).orEmpty() +
            (intent.getSerializableExtra(EXTRA_SHARING_MULTIPLE_VIDEOS) as? List<Parcelable>).orEmpty()
        // Items that aren't Uris, or whose content can't be read or copied, are dropped. Each
        // remaining uri becomes a file, copied to the cache when needed.
        addAttachedFiles(uris.mapNotNull { (it as? Uri)?.let { uri -> UriUtils.getPath(this, uri) }?.let { path -> File(path) } })
    }

    // SingleChatPresenter.View

    override fun showChat(chat: ChatModel) {
        this.chat = chat
        // A missing or blank title falls back to the name computed for the own user id.
        title = chat.title?.takeIf { it.isNotBlank() } ?: chat.getName(selfUserId)
        // An empty typing list resets the subtitle to the online status or the member count of the
        // new chat.
        showTyping(emptyList())
        // Only members can write; others see the not-participant notice instead of the input.
        val canWrite = chat.isInChain
        vgInput.visibility = if (canWrite) View.VISIBLE else View.GONE
        tvNotParticipant.visibility = if (canWrite) View.GONE else View.VISIBLE
        // The menu is rebuilt because onCreateOptionsMenu depends on the chat.
        invalidateOptionsMenu()
    }

    override fun showNewChat(user: User) {
        title = user.fullName
        // The empty notice stays until the first message arrives.
        tvEmpty.visibility = View.VISIBLE
    }

    override fun showMessages(items: List<Any>) {
        tvEmpty.visibility = View.GONE
        // The whole list is replaced, then the view jumps to the newest message.
        adapter.replaceAll(items)
        if (adapter.itemCount > 0) rvMessages.scrollToPosition(adapter.itemCount - 1)
    }

    override fun addOlderMessages(messages: List<MessageModel>) {
        // Older messages are inserted at index 0, and those already in the list by equality are
        // skipped, so an overlapping page adds no duplicates.
        adapter.addAll(messages.filter { !adapter.items.contains(it) }, 0)
    }

    override fun showMessage(message: MessageModel) {
        tvEmpty.visibility = View.GONE
        // The match is by server id, or by a pending local copy (negative id) with the same
        // payload. This lets the confirmed message take the pending row's place instead of
        // appearing twice.
        val index = adapter.items.indexOfFirst {
            it is MessageModel && (it.id == message.id || it.id < 0 && it.payload != null && it.payload == message.payload)
        }
        if (index >= 0) {
            // The sender's copy and the hub's copy of a message come in either order; neither undoes a read mark.
            if ((adapter.items[index] as MessageModel).status == ReadStatusEnum.READ) message.status = ReadStatusEnum.READ
            adapter.replace(message, index)
        } else {
            // The list auto-scrolls only if the jump button was hidden, so the user was at the
            // bottom; reading older messages is not interrupted.
            val wasAtBottom = ivGoToLastMessage.visibility != View.VISIBLE
            adapter.add(message)
            if (wasAtBottom) rvMessages.scrollToPosition(adapter.itemCount - 1)
        }
    }

    override fun updateMessage(message: MessageModel) {
        // The row is found by list equality, and an unknown message is ignored.
        val index = adapter.items.indexOf(message)
        if (index >= 0) adapter.replace(message, index)
    }

    override fun removeMessages(ids: List<Long>) {
        // The loop walks backwards so that removing a row doesn't shift indexes not yet visited.
        for (index in adapter.itemCount - 1 downTo 0) {
            val item = adapter.getItem(index)
            if (item is MessageModel && ids.contains(item.id)) adapter.remove(index)
        }
    }

    override fun removePendingMessage(payload: String?) {
        // Only the first pending message with this payload is removed.
        val index = adapter.items.indexOfFirst { it is MessageModel && it.id < 0 && it.payload == payload }
        if (index >= 0) adapter.remove(index)
    }

    override fun markOutgoingAsRead() {
        adapter.items.forEachIndexed { index, item ->
            if (item is MessageModel && item.id > 0 && item.status != ReadStatusEnum.READ && isOutgoing(item)) {
                item.status = ReadStatusEnum.READ
                adapter.notifyItemChanged(index)
            }
        }
    }

    override fun showTyping(names: List<String>) {
        val current = chat
        // Typing names come first. Otherwise a one-to-one chat shows online only when the other
        // member is online and no subtitle when offline, and a group shows its member count.
        supportActionBar?.subtitle = when {
            names.isNotEmpty() -> getString(R.string.chat_typing, names.joinToString())
            current == null -> null
            current.isOneToOne -> current.users.firstOrNull { it.id != selfUserId }
                ?.takeIf { OnlineUsersHolder.isOnline(it.id) }?.let { getString(R.string.chat_online) }
            else -> resources.getQuantityString(R.plurals.group_chat_count, current.users.size, current.users.size)
        }
    }

    override fun showStickerSets(sets: List<StickerSet>) {
        stickerSetsAdapter.replaceAll(sets)
        // The first set's stickers are shown at once; the set tabs switch to the others.
        sets.firstOrNull()?.let { stickersAdapter.replaceAll(it.stickers) }
    }

    override fun addAttachedFiles(files: List<File>) {
        // Each file is added as a file uri, and the strip shows only while something is attached.
        files.forEach { attachedFilesAdapter.add(Uri.fromFile(it)) }
        rvAttachedFiles.visibility = if (attachedFilesAdapter.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onFileRemoved(path: String) {
        // This is called after a file is removed, and hides the strip once nothing is left.
        if (attachedFilesAdapter.isEmpty()) rvAttachedFiles.visibility = View.GONE
    }

    override fun getUnreadIncomingMessages(): List<MessageModel> =
        adapter.items.filterIsInstance<MessageModel>().filter { it.status != ReadStatusEnum.READ && !isOutgoing(it) }

    override fun isEmpty() = adapter.isEmpty()

    override fun showProgress() {
        pbLoading.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        pbLoading.visibility = View.GONE
    }

    override fun showError(message: String?) {
        // A null message falls back to the generic request error.
        toast(message ?: getString(R.string.data_request_error_message))
    }

    // MessageBindHelper.Callback

    override fun onImageClick(attachment: Attachment, position: Int) {
        // Without an image or a large url, nothing opens.
        val image = attachment.image ?: return
        val url = image.urlLarge ?: return
        startActivity(FullScreenActivity.createIntent(this, listOf(FullscreenData(url, image.urlSmall))))
    }

    override fun onAttachedFileClick(attachment: Attachment) {
        // The router's download callback goes through the storage permission check first.
        AttachmentRouter { _, file -> downloadFileWithPermissionCheck(file) }.process(this, attachment)
    }

    override fun onMessageClick(position: Int) {
        // A plain tap only toggles selection while action mode is on.
        if (actionMode != null) toggleChosen(position)
    }

    override fun onMessageLongClick(position: Int) {
        // The first long press starts action mode and picks the pressed message; later ones only
        // toggle.
        if (actionMode == null) actionMode = startSupportActionMode(actionModeCallback)
        toggleChosen(position)
    }

    override fun isSelected(message: MessageModel) = chosenMessages.contains(message)

    override fun isGroupChat() = chat?.isOneToOne == false

    private fun isOutgoing(message: MessageModel) = message.getCorrectDirection(selfUserId) == DirectionEnum.OUTGOING

    private fun toggleChosen(position: Int) {
        val message = adapter.items.getOrNull(position) as? MessageModel ?: return
        // Pending messages (negative id) can't be chosen, nor can rows that aren't messages.
        if (message.id < 0) return
        // remove returns false when the message is absent, so one call toggles it either way.
        if (!chosenMessages.remove(message)) chosenMessages.add(message)
        adapter.notifyItemChanged(position)
        // Deselecting the last message ends action mode.
        if (chosenMessages.isEmpty()) return disableActionMode()
        actionMode?.title = chosenMessages.size.toString()
        // This invalidate re-runs onPrepareActionMode, so edit, delete and reply match the new
        // choice.
        actionMode?.invalidate()
    }

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_chat_actions, menu)
            // The keyboard is hidden and the input replaced by the selection bar while messages
            // are chosen.
            DisplayUtils.hideSoftKeyboard(this@SingleChatActivity)
            vgInput.visibility = View.GONE
            vgSelectionActions.visibility = View.VISIBLE
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // On the first call, made as the mode starts and before the pressed message is added,
            // the set is empty; the invalidate in toggleChosen corrects the menu afterwards.
            val ownMessages = chosenMessages.all { isOutgoing(it) }
            val single = chosenMessages.singleOrNull()
            // Edit shows only for one own message of type MESSAGE or QUOTE.
            menu.findItem(R.id.action_edit).isVisible = single != null && ownMessages &&
                (single.messageType == MessageTypeEnum.MESSAGE || single.messageType == MessageTypeEnum.QUOTE)
            // Delete shows only when every chosen message is outgoing.
            menu.findItem(R.id.action_delete).isVisible = ownMessages
            tvReplyChosen.visibility = if (chosenMessages.size == 1) View.VISIBLE else View.GONE
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_copy -> copyChosenMessages()
                R.id.action_edit -> chosenMessages.firstOrNull()?.let { editMessage(it) }
                R.id.action_delete -> presenter.deleteMessages(chosenMessages.toList())
                else -> return false
            }
            // Any handled item ends the mode, which clears the selection.
            mode.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            chosenMessages.clear()
            // Every row is redrawn so that none stays highlighted as chosen.
            adapter.notifyDataSetChanged()
            vgSelectionActions.visibility = View.GONE
            // The input returns unless the chat is known and the user is not in it, so a null chat
            // shows the input.
            vgInput.visibility = if (chat?.isInChain != false) View.VISIBLE else View.GONE
        }
    }

    /**
     * Copies the texts of the chosen messages, oldest first.
     */
    private fun copyChosenMessages() {
        // The messages are sorted by CopyMessageComparator and then reversed; those without text
        // are skipped, one message per line.
        val text = chosenMessages.sortedWith(CopyMessageComparator).reversed().mapNotNull { it.getText() }.joinToString("\n")
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
        toast(R.string.chat_messages_copied)
    }

    private fun editMessage(message: MessageModel) {
        showReplyContent(null)
        editedMessage = message
        vgEdit.visibility = View.VISIBLE
        tvEditText.text = message.getText()
        etMessage.setText(message.getText())
        // The cursor is placed at the end of the loaded text.
        etMessage.setSelection(etMessage.text.length)
    }

    companion object {
        private const val EXTRA_CHAT_ID = "extra.CHAT_ID"
        private const val EXTRA_CHAT = "extra.CHAT"
        private const val EXTRA_CHAT_USER = "extra.CHAT_USER"
        private const val EXTRA_SHARING_STRING = "extra.SHARING_STRING"
        private const val EXTRA_SHARING_VIDEO = "extra.SHARING_VIDEO"
        private const val EXTRA_SHARING_IMAGE = "extra.SHARING_IMAGE"
        private const val EXTRA_SHARING_MULTIPLE_IMAGES = "extra.SHARING_MULTIPLE_IMAGES"
        private const val EXTRA_SHARING_MULTIPLE_VIDEOS = "extra.SHARING_MULTIPLE_VIDEOS"
        private const val EXTRA_FORWARD_CHAT_FOR_OPEN = "extra.FORWARD_CHAT_FOR_OPEN"
        private const val EXTRA_FORWARD_CHATS = "extra.FORWARD_CHATS"
        /**
         * These four extras are the ones hasSharedFiles checks to decide whether files were
         * shared.
         */
        private val SHARED_FILE_EXTRAS = listOf(EXTRA_SHARING_VIDEO, EXTRA_SHARING_IMAGE,
            EXTRA_SHARING_MULTIPLE_IMAGES, EXTRA_SHARING_MULTIPLE_VIDEOS)

        /**
         * These codes tell the results apart in onActivityResult.
         */
        private const val REQUEST_FORWARD = 300
        private const val REQUEST_SETTINGS = 301
        private const val REQUEST_PARTICIPANTS = 302
        /**
         * The pause after the last keystroke before typing is reported as stopped.
         */
        private const val TYPING_STOP_DELAY_MS = 3000L
        /**
         * The number of columns in the sticker grid.
         */
        private const val STICKER_COLUMNS = 4

        /**
         * The chat with [user]; it is created with the first message when there is none yet.
         */
        fun openSingleChat(context: Context, user: User): Intent =
            Intent(context, SingleChatActivity::class.java).putExtra(EXTRA_CHAT_USER, user.toString())

        /**
         * This carries both the id and the serialized chat, and onCreate prefers the serialized
         * chat.
         */
        fun openChat(context: Context, chat: ChatModel): Intent =
            Intent(context, SingleChatActivity::class.java)
                .putExtra(EXTRA_CHAT_ID, chat.id)
                .putExtra(EXTRA_CHAT, chat.toString())
    }
}
