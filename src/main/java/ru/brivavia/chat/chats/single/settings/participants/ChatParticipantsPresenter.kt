/*
 * Backs a chat's participant settings screen by keeping a ChatModel in step with server actions
 * and pushed events, and telling the View what to redraw. Each action shows a loading dialog,
 * sends a MessagesService request on the io scheduler, and on the main thread changes the local
 * chat only after the server succeeds; errors go to switchToError. chosenUser builds a selection
 * that removeUserFromGroup sends and then clears. A ChatUpdateManager listener and a global bus
 * subscription, both set up in init, feed in outside changes, and onDestroy must be called to
 * unregister the listener.
 */
package ru.brivavia.chat.chats.single.settings.participants

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.properties.Delegates
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.chat.chats.single.ChatUpdateManager
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.LastChatMessage
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.messenger.message.MessageTypeEnum
import ru.brivavia.network.requests.chat.AddChainAdminBody
import ru.brivavia.network.requests.chat.AddParticipantBody
import ru.brivavia.network.requests.chat.RemoveFromChainAdminsBody
import ru.brivavia.network.requests.chat.RemoveParticipantBody
import ru.brivavia.network.response.chat.ChatResponse
import ru.brivavia.network.response.chat.MessageResponse
import ru.brivavia.users.User
import ru.brivavia.utils.RxBus

class ChatParticipantsPresenter
(val view: View,
 chatModel: ChatModel,
 private val chatUpdateManager: ChatUpdateManager,
 val authDataSource: AuthDataSource,
 val globalBus: RxBus<Any>,
 val connectionService: ConnectionService) : SubscriptionsPresenter() {

    // Parallel to positions: entry i of users was picked at list position positions[i], and
    // removeUserFromGroup relies on that pairing.
    var users = arrayListOf<Long>()
    var positions = arrayListOf<Int>()
    // notNull delegate: reading it before init assigns it throws.
    var isMeAdmin by Delegates.notNull<Boolean>()
    // Nullable, but it starts from the non-null constructor argument and no shown code sets it to
    // null, which the many !! reads depend on.
    var chat: ChatModel? = chatModel
    val selfUserId = authDataSource.myUserId()
    private val messagesService = RestApi.createService(MessagesService::class.java)

    private val chatUpdateListener = object : ChatUpdateManager.Listener {
        // Reads the constructor's chatModel rather than chat and ignores
        // needOnlyParticipantsUpdate; the copy and the live admin list have the same contents when
        // the call is made.
        override fun onNext(result: ChatResponse?, needOnlyParticipantsUpdate: Boolean) {
            if (result != null && result.chat != null) {
                val adminCopy = ArrayList<Long>()
                adminCopy.addAll(chatModel.adminsList)
                view.updateUsers(adminCopy, chatModel.adminsList, chatModel.users)
            }
        }

        // Update errors are ignored here.
        override fun onError(error: ServerError) {
        }
    }

    // Property initializers run before this block in declaration order, so chat and selfUserId are
    // set before isUserAdmin reads them.
    init {
        chatUpdateManager.addListener(chatModel.id, chatUpdateListener)
        isMeAdmin = chatModel.isInChain && isUserAdmin(selfUserId)
        subscribeToReceiveMessage(selfUserId)
    }

    // Toggles a selection, for example choosing user 7 at position 2 and user 9 at position 5
    // gives users [7, 9] and positions [2, 5], and choosing user 7 at position 2 again leaves [9]
    // and [5]; positions.remove takes the Int as a value to remove, not an index.
    fun chosenUser(user: Long, position: Int) {
        if (users.contains(user)) {
            positions.remove(position)
            users.remove(user)
        } else {
            positions.add(position)
            users.add(user)
        }
    }

    private fun clearUsers() {
        positions.clear()
        users.clear()
    }

    fun onResume() {
        ConnectionService.tryToConnect(connectionService)
    }

    // Looks only at the admin list; unlike init, it does not check isInChain.
    fun isUserAdmin(userId: Long): Boolean {
        return chat!!.adminsList.contains(userId)
    }

    override fun start() {

    }

    private fun updateLastMessage(message: MessageModel) {
        chat!!.lastMessage = LastChatMessage(message)
    }

    // Walks from the end and removes only the first matching entry it meets; an absent id changes
    // nothing.
    private fun removeChatUser(id: Long) {
        for (i in chat!!.users.size - 1 downTo 0) {
            val user = chat!!.users[i]
            if (user.id == id) {
                chat!!.users.removeAt(i)
                return
            }
        }
    }

    // The request carries only ids, but on success the full User objects are appended to the chat.
    // doAfterTerminate runs after either the success or the error handler, so the dialog closes in
    // both cases.
    fun addUsersToGroup(users: ArrayList<User>) {
        val usersId = users.map { it.id }
        view.showViewLoadingDialog()
        subscriptions.add(messagesService
                .addParticipant(AddParticipantBody(chat!!.id, usersId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({ response: MessageResponse ->
                    updateLastMessage(response.message)
                    chat!!.users.addAll(users)
                    view.onUsersAdded(users)
                }, { e ->
                    view.switchToError(e.message)
                }))
    }

    // Sends the current selection; on error the selection is kept, so a retry resends the same
    // users.
    fun removeUserFromGroup() {
        view.showViewLoadingDialog()
        subscriptions.add(messagesService
                .removeParticipant(RemoveParticipantBody(chat!!.id, users))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({ response ->
                    updateLastMessage(response.message)
                    // Each removed user's view position is read at the same index, so the view
                    // gets positions in the order they were chosen.
                    for (i in 0 until users.size) {
                        removeChatUser(users[i])
                        view.onUserRemoved(positions[i])
                    }
                    // Clearing only after all removals keeps users and positions aligned during
                    // the loop.
                    clearUsers()
                }, { e ->
                    view.switchToError(e.message)
                }))
    }

    // The local admin list changes only after the server confirms.
    fun addToChainAdmins(userId: Long, position: Int) {
        view.showViewLoadingDialog()
        subscriptions.add(messagesService
                .addToChainAdmins(AddChainAdminBody(chat!!.id, listOf(userId)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({ _ ->
                    chat!!.adminsList.add(userId)
                    view.setUserAsAdmin(position)
                }, { e ->
                    view.switchToError(e.message)
                }))
    }

    fun removeFromChainAdmins(userId: Long, position: Int) {
        view.showViewLoadingDialog()
        subscriptions.add(messagesService
                .removeFromChainAdmins(RemoveFromChainAdminsBody(chat!!.id, listOf(userId)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({ _ ->
                    chat!!.adminsList.remove(userId)
                    view.onUserRemovedFromAdmins(position)
                }, { e ->
                    view.switchToError(e.message)
                }))
    }

    // Leaving drops membership and own admin rights locally before the view closes the chat.
    fun leaveGroup() {
        view.showViewLoadingDialog()
        subscriptions.add(messagesService
                .leaveGroup(chat!!.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({ _ ->
                    chat!!.isInChain = false
                    chat!!.adminsList.remove(selfUserId)
                    view.onChatRemoved()
                }, { e ->
                    view.switchToError(e.message)
                }))
    }

    // Only the view is told; the local chat model is left unchanged.
    fun removeGroup() {
        view.showViewLoadingDialog()
        subscriptions.add(messagesService
                .deleteChain(chat!!.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { view.dismissViewLoadingDialog() }
                .subscribe({ _ ->
                    view.onChatRemoved()
                }, { e ->
                    view.switchToError(e.message)
                }))
    }

    // The manager may return no subscription; when it returns one, it is kept in subscriptions
    // with the others.
    private fun getChatById(chatId: Long) {
        chatUpdateManager.getChatById(chatId, true)?.let {
            subscriptions.add(it)
        }
    }

    // Only undoes the addListener call from init; the bus and request subscriptions live in
    // subscriptions and are not touched here.
    fun onDestroy() {
        chatUpdateManager.removeListener(chatUpdateListener)
    }

    private fun subscribeToReceiveMessage(selfUserId: Long) {
        subscriptions.add(globalBus.observeEvents(MessageModel::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    // Events for other chats are dropped before any state changes.
                    it.chatId == chat!!.id
                }
                .subscribe({
                    // Adds self to the admin list only if absent, so repeated events leave one
                    // entry.
                    if (MessageTypeEnum.YOU_NEW_ADMIN == it.messageType) {
                        if (!chat!!.adminsList.contains(selfUserId)) {
                            chat!!.adminsList.add(selfUserId)
                        }
                        isMeAdmin = true
                        view.setMeAsAdmin()
                    }

                    // Any event for this chat that is not a "me removed" type marks the user as a
                    // member and calls addMe. For example, REMOVE_PARTICIPANT for another user
                    // takes the else branch and then also triggers the refetch below.
                    if (it.isMeRemovedMessageType()) {
                        chat!!.isInChain = false
                        chat!!.adminsList.remove(selfUserId)
                        view.removeMe(selfUserId)
                    } else {
                        chat!!.isInChain = true
                        view.addMe()
                    }
                    // Participant changes refetch the chat so the listener can rebuild the user
                    // list.
                    if (MessageTypeEnum.REMOVE_PARTICIPANT == it.messageType || MessageTypeEnum.ADD_PARTICIPANT == it.messageType) {
                        getChatById(chat!!.id)
                    }
                })
        )
    }

    // Callbacks the screen implements; the presenter calls them on the main thread after local
    // state is updated.
    interface View {
        fun showViewLoadingDialog()

        fun dismissViewLoadingDialog()

        fun switchToError(message: String?)

        fun onUserRemoved(position: Int)

        fun setUserAsAdmin(position: Int)

        fun onChatRemoved()

        fun onUserRemovedFromAdmins(position: Int)

        fun removeMe(id: Long)

        fun onUsersAdded(users: ArrayList<User>)

        fun addMe()

        fun setMeAsAdmin()

        /**
         * currentAdmins is a copy made before the call and newAdminList is the chat's live list.
         */
        fun updateUsers(currentAdmins: List<Long>, newAdminList: List<Long>, users: List<User>)
    }
}
