/*
 * Keeps the ordered chat list that the View shows and changes it in place. start subscribes to bus
 * events, shows the cached response or progress, then requests the first page. loadChats replaces
 * the list and saves the response to ChatsBase; loadMore appends pages by following loadMoreUrl.
 * Every result and event is observed on uiScheduler before it touches chats, and each change
 * pushes the same list object to the View. Requests and event streams go into subscriptions from
 * the base presenter.
 */
package ru.brivavia.chat.chats.list

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.UUID

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.databases.ChatsBase
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.GetTypingModel
import ru.brivavia.messenger.LastChatMessage
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.requests.MessageReadEvent
import ru.brivavia.network.requests.chat.CreateGroupChatBody
import ru.brivavia.network.requests.chat.DeleteMessagesBody
import ru.brivavia.network.requests.chat.EditMessageLocalBody
import ru.brivavia.network.response.chat.ChatList
import ru.brivavia.users.InviteUserViaChat
import ru.brivavia.users.User
import ru.brivavia.utils.RxBus

import timber.log.Timber

/**
 * The user's chats, newest activity first: shown from the cache, then from the server page by
 * page, and kept current by the hub's events (new chats and messages, reads, typing, edits and
 * deletions).
 */
class ChatsPresenter(
    private val view: View,
    private val selfUserId: Long,
    private val globalBus: RxBus<Any>,
    private val chatsBase: ChatsBase,
    private val inviteUserViaChat: InviteUserViaChat,
    private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    private val messagesService = RestApi.createService(MessagesService::class.java)
    /**
     * The View receives this same list object on every update.
     */
    val chats = ArrayList<ChatModel>()
    /**
     * The next page's URL from the latest response. Null means no more pages, which makes loadMore
     * return at once.
     */
    private var loadMoreUrl: String? = null
    /**
     * Stops repeated scroll callbacks from starting overlapping page requests.
     */
    private var isLoadingMore = false

    override fun start() {
        subscribeToEvents()
        if (chatsBase.areChatsAvailable()) {
            subscriptions += chatsBase.getChatsResponse()
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({ if (chats.isEmpty()) showChats(it.data.orEmpty(), false) }, Timber::e)
        } else {
            view.showProgress()
        }
        // The server is asked even when a cache was shown.
        loadChats()
    }

    fun loadChats() {
        // The response is saved before it is shown; a failed save counts as a failed load and goes
        // to processError.
        subscriptions += RestApi.prepareRequest(messagesService.getActiveChats())
            .flatMap { list -> chatsBase.saveChatsResponse(list).toSingleDefault(list) }
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({ list ->
                loadMoreUrl = list.loadMoreUrl
                showChats(list.data.orEmpty(), false)
            }, ::processError)
    }

    fun loadMore() {
        val url = loadMoreUrl ?: return
        if (isLoadingMore) return
        isLoadingMore = true
        // doFinally clears the flag after success, error or disposal alike.
        subscriptions += loadPage(url)
            .doFinally { isLoadingMore = false }
            .subscribe({ list ->
                loadMoreUrl = list.loadMoreUrl
                showChats(list.data.orEmpty(), true)
            }, ::processError)
    }

    private fun loadPage(url: String): Single<ChatList> =
        RestApi.prepareRequest(messagesService.getChats(url))
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)

    fun deleteChat(chat: ChatModel) {
        subscriptions += RestApi.prepareRequest(messagesService.deleteChain(chat.id))
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({
                // Removed only after the server confirms; the lookup uses equals, with the object
                // taken from the list.
                chats.remove(chat)
                view.showChats(chats)
            }, ::processError)
    }

    fun createGroupChat(users: List<User>, title: String) {
        view.showProgress()
        // A fresh random UUID is generated for each call.
        val body = CreateGroupChatBody("", users.map { it.id }, null, UUID.randomUUID().toString(), title)
        subscriptions += RestApi.prepareRequest(messagesService.createGroupChat(body))
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({
                view.hideProgress()
                // Success hides progress here; errors hide it in processError.
                view.openChat(it.chat)
            }, ::processError)
    }

    /**
     * Writes [message] to each user in a private chat, which marks the user as invited.
     */
    fun inviteUsers(users: List<User>, message: Single<String>) {
        view.showProgress()
        subscriptions += message
            .flatMapCompletable { text ->
                Observable.fromIterable(users)
                    .concatMapCompletable { inviteUserViaChat.execute(InviteUserViaChat.Params(it.id, text)) }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(uiScheduler)
            .subscribe({
                view.hideProgress()
                view.onUsersInvited()
                // Reloads so the private chats the invites created show up.
                loadChats()
            }, ::processError)
    }

    private fun showChats(list: List<ChatModel>, append: Boolean) {
        if (!append) chats.clear()
        // Example: appending [A, B] when A is already listed adds only B; equality is ChatModel's
        // equals.
        chats.addAll(list.filter { !chats.contains(it) })
        // Called on every load, so it ends both the full-screen progress and the refresh spinner.
        view.hideProgress()
        view.showChats(chats)
    }

    private fun processError(error: Throwable) {
        Timber.e(error)
        view.hideProgress()
        view.showError(error.message)
    }

    /**
     * A linear search by id; null when the chat is not in the list.
     */
    private fun findChat(chatId: Long) = chats.firstOrNull { it.id == chatId }

    private fun subscribeToEvents() {
        subscriptions += globalBus.observeEvents(MessageModel::class.java)
            .observeOn(uiScheduler)
            .subscribe({ onNewMessage(it) }, Timber::e)
        subscriptions += globalBus.observeEvents(ChatModel::class.java)
            .observeOn(uiScheduler)
            .subscribe({ chat ->
                if (findChat(chat.id) == null) {
                    // A chat not yet listed goes on top; one already present, for example through
                    // a message, is left alone.
                    chats.add(0, chat)
                    view.showChats(chats)
                }
            }, Timber::e)
        subscriptions += globalBus.observeEvents(MessageReadEvent::class.java)
            .filter { it.userId == selfUserId }
            .observeOn(uiScheduler)
            .subscribe({ event ->
                findChat(event.chainId)?.let {
                    it.setIsRead()
                    view.showChats(chats)
                }
            }, Timber::e)
        subscriptions += globalBus.observeEvents(GetTypingModel::class.java)
            .filter { it.userId != selfUserId }
            .observeOn(uiScheduler)
            .subscribe({ event ->
                findChat(event.chatId)?.let {
                    // Removing before adding keeps one entry per name, and a stop event leaves it
                    // removed; isTyping then follows whether anyone is left.
                    it.typingPersons.remove(event.name)
                    if (event.isTyping) it.typingPersons.add(event.name)
                    it.isTyping = it.typingPersons.isNotEmpty()
                    view.showChats(chats)
                }
            }, Timber::e)
        subscriptions += globalBus.observeEvents(EditMessageLocalBody::class.java)
            .observeOn(uiScheduler)
            .subscribe({ event ->
                findChat(event.message.chatId)?.takeIf { it.lastMessage?.message == event.message }?.let {
                    it.lastMessage = LastChatMessage(event.message)
                    view.showChats(chats)
                }
            }, Timber::e)
        subscriptions += globalBus.observeEvents(DeleteMessagesBody::class.java)
            .observeOn(uiScheduler)
            .subscribe({ event ->
                val last: MessageModel? = findChat(event.chatId)?.lastMessage?.message
                // Deleting the last message reloads the whole list, since there is no earlier
                // message kept here to fall back to.
                if (last != null && event.messageIds.contains(last.id)) loadChats()
            }, Timber::e)
    }

    /**
     * The chat of the message moves to the top with it as its last message; a message of a chat
     * not in the list reloads the list.
     */
    private fun onNewMessage(message: MessageModel) {
        // A message for a chat not in the list reloads the whole list instead.
        val chat = findChat(message.chatId) ?: return loadChats()
        // The same message arriving again, by equals, is still moved to the top but does not raise
        // the unread count.
        val isNew = chat.lastMessage?.message != message
        chat.lastMessage = LastChatMessage(message)
        chat.isLastMessageDeleted = false
        if (isNew && message.authorId != selfUserId) chat.increaseUnreadMessagesCount()
        // A message whose type says the current user was removed marks the chat as one they are no
        // longer in.
        if (message.isMeRemovedMessageType()) chat.isInChain = false
        chats.remove(chat)
        // Moving the chat to index 0 keeps the list ordered by latest activity.
        chats.add(0, chat)
        view.showChats(chats)
    }

    interface View {
        fun showChats(chats: List<ChatModel>)
        fun showProgress()
        fun hideProgress()
        fun showError(message: String?)
        fun openChat(chat: ChatModel)
        fun onUsersInvited()
    }
}
