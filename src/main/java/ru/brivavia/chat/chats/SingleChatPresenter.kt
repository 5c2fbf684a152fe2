/*
 * Runs one chat screen. On start it restores the given chat, showing cached messages, then
 * fetching fresh ones and chat details, or it looks up the chat with a user. setChat then wires
 * the update listener, the bus streams and the first page load. Bus events are filtered to the
 * current chat id and reach the view on uiScheduler, while network work runs on the io scheduler.
 * subscriptions holds one-shot work for the presenter's lifetime; chatSubscriptions holds per-chat
 * streams and typing timers, cleared whenever a chat is set and on stop. onResume and onPause
 * toggle isVisible, which decides whether loaded or arriving messages are marked read.
 */
package ru.brivavia.chat.chats

import android.content.Context

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.chat.chats.single.ChatUpdateManager
import ru.brivavia.chat.chats.single.delegates.NewMessagesBarDelegate
import ru.brivavia.chat.chats.single.future.FutureMessagesService
import ru.brivavia.chat.chats.single.future.message.ForwardFutureMessage
import ru.brivavia.chat.chats.single.future.message.TextFutureMessage
import ru.brivavia.chat.extensions.getCorrectDirection
import ru.brivavia.chat.extensions.getText
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.data.databases.MessagesBase
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.services.FilesService
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.device.MakeVideoByCamera
import ru.brivavia.device.PickFileFromGallery
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.device.PickVideosFromGallery
import ru.brivavia.files.DownloadFile
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.GetTypingModel
import ru.brivavia.messenger.MessageDataSource
import ru.brivavia.messenger.SendTypingModel
import ru.brivavia.messenger.Sticker
import ru.brivavia.messenger.StickerSet
import ru.brivavia.messenger.message.DirectionEnum
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.messenger.message.MessageTypeEnum
import ru.brivavia.messenger.message.ReadStatusEnum
import ru.brivavia.network.requests.MessageReadEvent
import ru.brivavia.network.requests.chat.DeleteMessagesBody
import ru.brivavia.network.requests.chat.EditMessageBody
import ru.brivavia.network.requests.chat.EditMessageLocalBody
import ru.brivavia.network.response.chat.ChatResponse
import ru.brivavia.publications.Attachment
import ru.brivavia.users.User
import ru.brivavia.utils.RxBus

import timber.log.Timber

/**
 * One chat: its messages (cached ones first, older pages on demand), the hub's events for it, and
 * what the user does in it. Messages wait in [FutureMessagesService] until the server has them, so
 * they survive being offline; the chat shows them at once. With no chat yet (a first message to
 * [user]) the chat is created together with the first message or sticker. Text shared from other
 * apps goes to every chat of [forwardChats] once.
 */
class SingleChatPresenter(
    private val view: View,
    private val context: Context,
    private var chat: ChatModel?,
    private val user: User?,
    private var forwardChats: List<ChatModel>,
    private val selfUserId: Long,
    private val messageDataSource: MessageDataSource,
    private val chatUpdateManager: ChatUpdateManager,
    private val globalBus: RxBus<Any>,
    private val connectionService: ConnectionService,
    private val makePhotoByCamera: MakePhotoByCamera,
    private val pickPhotosFromGallery: PickPhotosFromGallery,
    private val makeVideoByCamera: MakeVideoByCamera,
    private val pickVideosFromGallery: PickVideosFromGallery,
    private val pickFileFromGallery: PickFileFromGallery,
    private val downloadFile: DownloadFile,
    private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    private val messagesService = RestApi.createService(MessagesService::class.java)
    private val filesService = RestApi.createService(FilesService::class.java)
    /**
     * Kept apart from subscriptions so that switching chats can drop the old chat's streams
     * without cancelling other requests in flight.
     */
    private val chatSubscriptions = CompositeDisposable()
    /**
     * Next-page link from the latest page response; null means there is nothing older to fetch,
     * and loadMore returns at once.
     */
    private var loadMoreUrl: String? = null
    /**
     * Allows only one older-page request at a time; doFinally resets it on success, error or
     * dispose.
     */
    private var isLoadingMore = false
    private var isVisible = false
    /**
     * Insertion order is kept, so names reach showTyping in the order users started typing.
     * Re-putting a name already present keeps its place.
     */
    private val typingUsers = LinkedHashMap<Long, String>()
    /**
     * One expiry timer per typing user. Each timer is also in chatSubscriptions, so removing it
     * there disposes it.
     */
    private val typingTimers = HashMap<Long, Disposable>()

    private val chatUpdateListener = object : ChatUpdateManager.Listener {
        override fun onNext(result: ChatResponse?, needOnlyParticipantsUpdate: Boolean) {
            // A null result, or one without a chat, leaves the current chat unchanged.
            result?.chat?.let { updateChat(it) }
        }

        override fun onError(error: ServerError) {
            view.showError(error.message)
        }
    }

    override fun start() {
        // Picks up a one-to-one chat with user that appears on the bus while there is no chat yet.
        // Once chat is set, the filter rejects every later event.
        subscriptions += globalBus.observeEvents(ChatModel::class.java)
            .filter { chat == null && it.isOneToOne && it.users.any { u -> u.id == user?.id } }
            .observeOn(uiScheduler)
            .subscribe({ setChat(it) }, Timber::e)
        val current = chat
        when {
            current != null -> {
                // setChat starts the network load before the cache is read. Because
                // showCachedMessages draws only into an empty view, a server list that arrives
                // first is never overwritten by the older cache.
                setChat(current)
                showCachedMessages(current.id)
                // The nullable Disposable is kept in subscriptions so the request ends with the
                // presenter.
                chatUpdateManager.getChatById(current.id, false)?.let { subscriptions += it }
            }
            // With neither a chat nor a user, nothing is loaded.
            user != null -> findChatWithUser(user)
        }
    }

    override fun stop() {
        // Unregistering first stops chat updates from reaching the view during teardown.
        chatUpdateManager.removeListener(chatUpdateListener)
        chatSubscriptions.clear()
        super.stop()
    }

    fun onResume() {
        isVisible = true
        ConnectionService.tryToConnect(connectionService)
        // Incoming messages that arrived while paused are marked read when the screen returns. An
        // empty list sends no request.
        view.getUnreadIncomingMessages().takeIf { it.isNotEmpty() }?.let { markAsRead(it) }
    }

    fun onPause() {
        isVisible = false
        // Tells the chat that typing stopped whenever the screen is left.
        sendTyping(false)
    }

    private fun findChatWithUser(user: User) {
        view.showProgress()
        subscriptions += RestApi.prepareRequest(messagesService.getChatByUser(user.id))
            // A user without a chat yet comes back with no chat.
            .map { listOfNotNull<ChatModel>(it.chat) }
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({ found ->
                view.hideProgress()
                // If no chat is found, the view shows an empty new chat. The first sendMessage or
                // sendSticker then creates the chat.
                found.firstOrNull()?.let { setChat(it) } ?: view.showNewChat(user)
            }, ::processError)
    }

    /**
     * The single place where a chat becomes current. The view is updated first, then the listener
     * and bus streams are attached; subscribeToChatEvents drops the previous chat's streams.
     * Calling it again reloads the first page.
     */
    private fun setChat(newChat: ChatModel) {
        chat = newChat
        view.showChat(newChat)
        chatUpdateManager.addListener(newChat.id, chatUpdateListener)
        subscribeToChatEvents(newChat.id)
        loadMessages(newChat.id)
    }

    private fun updateChat(newChat: ChatModel) {
        chat = newChat
        view.showChat(newChat)
    }

    private fun showCachedMessages(chatId: Long) {
        val base = MessagesBase(chatId.toString())
        // Returns without subscribing when this chat has nothing cached.
        if (!base.isMessagesResponseAvailable()) return
        // Cached messages are shown with an unread count of 0, so no new-messages bar, and only
        // into an empty view.
        subscriptions += base.getMessagesResponse()
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({ cached -> if (view.isEmpty()) showMessages(cached.data.orEmpty(), 0) }, Timber::e)
    }

    private fun loadMessages(chatId: Long) {
        // The first page is saved to the cache before it is shown. toSingleDefault passes the same
        // list on once the save completes, so a failed save goes to processError and nothing is
        // shown.
        subscriptions += RestApi.prepareRequest(messagesService.getMessagesForChat(chatId))
            .flatMap { list -> MessagesBase(chatId.toString()).saveMessagesResponse(list).toSingleDefault(list) }
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({ list ->
                view.hideProgress()
                loadMoreUrl = list.loadMoreUrl
                val messages = list.data.orEmpty()
                // With no chat, the count is 0 and no bar is added.
                showMessages(messages, chat?.unreadMessagesCount ?: 0)
                if (isVisible) markAsRead(messages)
            }, ::processError)
    }

    /**
     * Puts the bar of new messages before the last [unreadCount] messages, and the messages still
     * waiting to be sent after all.
     */
    private fun showMessages(messages: List<MessageModel>, unreadCount: Int) {
        // getText is called on each message and its result discarded. The same step precedes every
        // path by which messages reach the view.
        messages.forEach { it.getText() }
        val items = ArrayList<Any>(messages)
        // Example: 20 messages and 3 unread put the bar at index 17. A count of 20 puts it first.
        // A count of 0 or 25 adds no bar, so the index never leaves the list.
        if (unreadCount in 1..messages.size) items.add(messages.size - unreadCount, NewMessagesBarDelegate.NEW_MESSAGES)
        // Queued text messages are converted without a quoted reply and always come after the
        // server's messages.
        chat?.let { current ->
            items.addAll(FutureMessagesService.pendingTextMessages(current.id).map { it.toMessageModel(selfUserId) })
        }
        view.showMessages(items)
    }

    fun loadMore() {
        val url = loadMoreUrl ?: return
        // Drops repeated calls, such as from scrolling, while a page is loading.
        if (isLoadingMore) return
        isLoadingMore = true
        subscriptions += RestApi.prepareRequest(messagesService.getMessages(url))
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .doFinally { isLoadingMore = false }
            .subscribe({ list ->
                loadMoreUrl = list.loadMoreUrl
                val messages = list.data.orEmpty()
                messages.forEach { it.getText() }
                // Older pages get no unread bar and no queued messages; those belong only to the
                // first list.
                view.addOlderMessages(messages)
            }, ::processError)
    }

    private fun subscribeToChatEvents(chatId: Long) {
        // Disposes the previous chat's streams and typing timers, so events for the old chat stop
        // reaching the view.
        chatSubscriptions.clear()
        chatSubscriptions.add(globalBus.observeEvents(MessageModel::class.java)
            .filter(ReceiveMessageChatPredicate(chatId))
            .observeOn(uiScheduler)
            .subscribe({ onMessageReceived(it) }, Timber::e))
        chatSubscriptions.add(globalBus.observeEvents(EditMessageLocalBody::class.java)
            .filter(EditMessageChatPredicate(chatId))
            .observeOn(uiScheduler)
            .subscribe({ view.updateMessage(it.message.apply { getText() }) }, Timber::e))
        chatSubscriptions.add(globalBus.observeEvents(DeleteMessagesBody::class.java)
            .filter(DeleteMessagesChatPredicate(chatId))
            .observeOn(uiScheduler)
            .subscribe({ view.removeMessages(it.messageIds) }, Timber::e))
        // A read receipt from anyone but this user marks this user's outgoing messages as read.
        // The user's own read events are ignored.
        chatSubscriptions.add(globalBus.observeEvents(MessageReadEvent::class.java)
            .filter(DeliveringMessageChatPredicate(chatId))
            .filter { it.userId != selfUserId }
            .observeOn(uiScheduler)
            .subscribe({ view.markOutgoingAsRead() }, Timber::e))
        chatSubscriptions.add(globalBus.observeEvents(GetTypingModel::class.java)
            .filter(TypingEventChatPredicate(chatId))
            .filter { it.userId != selfUserId }
            .observeOn(uiScheduler)
            .subscribe({ onTyping(it) }, Timber::e))
        // When a queued send to this chat fails, its pending bubble is matched by payload and
        // removed, then the error is shown.
        chatSubscriptions.add(globalBus.observeEvents(FutureMessagesService.Failed::class.java)
            .filter { it.chatId == chatId }
            .observeOn(uiScheduler)
            .subscribe({
                view.removePendingMessage(it.payload)
                view.showError(it.error.message)
            }, Timber::e))
        // Not filtered by chat. Any user's status change redraws the current chat header.
        chatSubscriptions.add(globalBus.observeEvents(OnlineUsersHolder.UserStatusUpdate::class.java)
            .observeOn(uiScheduler)
            .subscribe({ chat?.let { view.showChat(it) } }, Timber::e))
    }

    private fun onMessageReceived(message: MessageModel) {
        message.getText()
        view.showMessage(message)
        // Direction is judged relative to selfUserId, so a message is incoming only when it comes
        // from someone else.
        val isIncoming = message.getCorrectDirection(selfUserId) == DirectionEnum.INCOMING
        if (isIncoming) {
            // A message from a user ends their typing mark at once, without waiting for the timer.
            typingUsers.remove(message.authorId)
            view.showTyping(typingUsers.values.toList())
            if (isVisible) markAsRead(listOf(message))
        }
        // Every received message, incoming or outgoing, is appended to this chat's cache.
        subscriptions += MessagesBase(message.chatId.toString()).saveMessage(message).subscribe({}, Timber::e)
        val current = chat ?: return
        when {
            // Being removed takes the user out of the chain and the admin list, and the header is
            // redrawn.
            message.isMeRemovedMessageType() -> {
                current.isInChain = false
                current.adminsList.remove(selfUserId)
                view.showChat(current)
            }
            // The header is not redrawn here.
            message.messageType == MessageTypeEnum.YOU_NEW_ADMIN -> current.adminsList.add(selfUserId)
            // Other messages that are neither bubbles nor stickers cause the chat to be fetched
            // again. Ordinary bubbles and stickers do not.
            !message.isBubbleMessage() && !message.isStickerMessage() ->
                chatUpdateManager.getChatById(current.id, true)?.let { subscriptions += it }
        }
    }

    /**
     * A typing mark lasts until the user stops typing, sends, or [TYPING_TIMEOUT_S] passes.
     */
    private fun onTyping(event: GetTypingModel) {
        if (event.isTyping) {
            typingUsers[event.userId] = event.name
            // CompositeDisposable.remove also disposes the old timer, so each new event restarts
            // the countdown. Events at 0 s and 3 s make the mark expire at 8 s.
            typingTimers.remove(event.userId)?.let { chatSubscriptions.remove(it) }
            val timer = Single.timer(TYPING_TIMEOUT_S, TimeUnit.SECONDS, uiScheduler)
                .subscribe({ _ ->
                    typingTimers.remove(event.userId)?.let { chatSubscriptions.remove(it) }
                    typingUsers.remove(event.userId)
                    view.showTyping(typingUsers.values.toList())
                }, Timber::e)
            typingTimers[event.userId] = timer
            chatSubscriptions.add(timer)
        } else {
            typingUsers.remove(event.userId)
            typingTimers.remove(event.userId)?.let { chatSubscriptions.remove(it) }
        }
        view.showTyping(typingUsers.values.toList())
    }

    fun sendTyping(isTyping: Boolean) {
        chat?.let { globalBus.send(SendTypingModel(selfUserId, it.id, isTyping)) }
    }

    /**
     * Queues the message for this chat (and, the first time, for every shared-to chat) and shows
     * it at once; with no chat yet the chat is created with it.
     */
    fun sendMessage(text: String, filePaths: List<String>, replyTo: MessageModel?) {
        // With no chat, the text and files go to createChat, and replyTo is not used.
        val current = chat ?: return createChat(text, filePaths)
        // distinct keeps one copy when the current chat is also a share target. Current 7 with
        // targets [7, 9] gives [7, 9].
        val chatIds = (listOf(current.id) + forwardChats.map { it.id }).distinct()
        // Cleared before queuing, so shared text is sent to the other chats only once.
        forwardChats = emptyList()
        chatIds.forEach { chatId ->
            val quoteId = replyTo?.id?.takeIf { chatId == current.id }
            // Each copy gets its own random payload, which later matches a failure or the sent
            // message back to its bubble.
            val message = TextFutureMessage(chatId, text, ArrayList(filePaths), UUID.randomUUID().toString(), quoteId)
            FutureMessagesService.send(context, message)
            // Copies for other chats are queued but never shown here.
            if (chatId == current.id) view.showMessage(message.toMessageModel(selfUserId, replyTo))
        }
    }

    private fun createChat(text: String, filePaths: List<String>) {
        // Without a user, no chat can be created, so the call does nothing.
        val userId = user?.id ?: return
        view.showProgress()
        val fileIds = ArrayList<Any>()
        // Files are uploaded one after another in path order. CreateChatFileIdCollector fills
        // fileIds as each upload finishes.
        subscriptions += Observable.fromIterable(filePaths)
            .map(StringToFileMapper)
            .map(FileToMultipartPartMapper)
            .concatMap { filesService.uploadFile(it) }
            .doOnNext(CreateChatFileIdCollector(fileIds))
            .ignoreElements()
            .andThen(Single.defer { messageDataSource.createChat(userId, text, fileIds.map { it.toString() }) })
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({ setChat(it) }, ::processError)
    }

    fun sendSticker(sticker: Sticker) {
        val current = chat
        if (current == null) {
            val userId = user?.id ?: return
            // The chat is created together with its first sticker, then set as the current chat.
            subscriptions += messageDataSource.createChatWithStickerSend(userId, sticker.id)
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({ setChat(it) }, ::processError)
        } else {
            // A fresh payload is used per send. The result goes to showMessage, which replaces an
            // existing message with the same id.
            subscriptions += messageDataSource.sendSticker(sticker.id, current.id, UUID.randomUUID().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({ view.showMessage(it) }, ::processError)
        }
    }

    fun loadStickerSets() {
        subscriptions += messageDataSource.getStickerSets()
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({ view.showStickerSets(it) }, ::processError)
    }

    fun editMessage(message: MessageModel, text: String) {
        // Only this user's edit is applied here. Edits from elsewhere arrive on the bus.
        subscriptions += RestApi.prepareRequest(messagesService.editMessage(EditMessageBody(message.id, text)))
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({ view.updateMessage(it.message.apply { getText() }) }, ::processError)
    }

    fun deleteMessages(messages: List<MessageModel>) {
        val current = chat ?: return
        val ids = messages.map { it.id }
        // The view removes the messages only after the server confirms. Errors go to
        // DeleteMessageErrorConsumer, not processError.
        subscriptions += RestApi.prepareRequest(messagesService.deleteMessages(DeleteMessagesBody(current.id, ids)))
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({ view.removeMessages(ids) }, DeleteMessageErrorConsumer)
    }

    /**
     * Queues a forward of each message, oldest first, to each chat.
     */
    fun forwardMessages(messages: List<MessageModel>, chats: List<ChatModel>) {
        // Messages with an id of 0 or less are left out. Ids 5, -1 and 3 send only 5 and 3, in
        // order of createdAt.
        val ordered = messages.filter { it.id > 0 }.sortedBy { it.createdAt }
        // All messages for one chat are queued before the next chat's.
        chats.forEach { target ->
            ordered.forEach { FutureMessagesService.send(context, ForwardFutureMessage(it.id, target.id, UUID.randomUUID().toString())) }
        }
    }

    private fun markAsRead(messages: List<MessageModel>) {
        // Only messages known to the server, not yet read, and incoming are sent.
        val ids = messages
            .filter { it.id > 0 && it.status != ReadStatusEnum.READ && it.getCorrectDirection(selfUserId) == DirectionEnum.INCOMING }
            .map { it.id }
        // No request is made when nothing qualifies.
        if (ids.isEmpty()) return
        subscriptions += RestApi.prepareRequest(messagesService.markMessageAsRead(ids))
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({
                // After success, the chat is marked read, and only the passed messages whose ids
                // were sent are set to READ in place.
                chat?.setIsRead()
                messages.filter { it.id in ids }.forEach { it.status = ReadStatusEnum.READ }
            }, MarkAsReadErrorConsumer)
    }

    /**
     * The camera result is turned into a file list by PhotoFilesMapper. makeVideo does the same
     * with VideoFilesMapper.
     */
    fun makePhoto() = attach(makePhotoByCamera.execute(null).map(PhotoFilesMapper))

    fun pickPhotos() = attach(pickPhotosFromGallery.execute(PickPhotosFromGallery.Params(true)))

    fun makeVideo() = attach(makeVideoByCamera.execute(null).map(VideoFilesMapper))

    fun pickVideos() = attach(pickVideosFromGallery.execute(PickVideosFromGallery.Params(true)))

    fun pickFiles() = attach(pickFileFromGallery.execute(PickFileFromGallery.Params(true)))

    /**
     * Picked files only go to the view. They are uploaded later, by sendMessage or createChat.
     */
    private fun attach(files: Single<List<File>>) {
        subscriptions += files
            .observeOn(uiScheduler)
            .subscribe({ view.addAttachedFiles(it) }, ::processError)
    }

    fun downloadFile(attachment: Attachment) {
        // An attachment without a url is not downloaded.
        val url = attachment.url ?: return
        // Completion and errors are handled by dedicated objects, not by processError.
        subscriptions += downloadFile.execute(DownloadFile.Params(url, attachment.name))
            .subscribe(DownloadFileCompleteAction, DownloadFileErrorConsumer)
    }

    /**
     * Shared error path: log, hide any progress, and show the message, which may be null.
     */
    private fun processError(error: Throwable) {
        Timber.e(error)
        view.hideProgress()
        view.showError(error.message)
    }

    interface View {
        fun showChat(chat: ChatModel)
        fun showNewChat(user: User)
        fun showMessages(items: List<Any>)
        fun addOlderMessages(messages: List<MessageModel>)

        /**
         * Adds the message, or replaces the one with its id or, while it is being sent, its
         * payload.
         */
        fun showMessage(message: MessageModel)
        fun updateMessage(message: MessageModel)
        fun removeMessages(ids: List<Long>)
        /**
         * The payload is the random id given to a queued message when it was sent.
         */
        fun removePendingMessage(payload: String?)
        fun markOutgoingAsRead()
        fun showTyping(names: List<String>)
        fun showStickerSets(sets: List<StickerSet>)
        fun addAttachedFiles(files: List<File>)
        /**
         * Read by onResume to mark messages that arrived while paused.
         */
        fun getUnreadIncomingMessages(): List<MessageModel>
        /**
         * Read by showCachedMessages so that cached data never replaces a loaded list.
         */
        fun isEmpty(): Boolean
        fun showProgress()
        fun hideProgress()
        fun showError(message: String?)
    }

    companion object {
        val MEDIA_TYPE = "multipart/form-data".toMediaTypeOrNull()
        /**
         * Seconds a typing mark lasts without a new typing event.
         */
        private const val TYPING_TIMEOUT_S = 5L
    }
}
