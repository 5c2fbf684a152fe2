/*
 * Keeps a SignalR hub connection to the chat server, turns incoming hub events into model objects
 * posted on the global RxBus, and forwards SendTypingModel events from that bus back to the hub.
 * The connection flag and the state string live in the companion object, so every instance shares
 * them. tryToConnect reads them to decide whether to call init or to restart. init builds the
 * connection, registers the event handlers and the typing subscription, then starts the hub on the
 * io scheduler. A close that disconnect did not cause leads to a reconnect through tryToConnect.
 */
package ru.brivavia.chat.network

import android.net.Uri

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import com.microsoft.signalr.HubException
import com.microsoft.signalr.TransportEnum

import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import ru.brivavia.MainApp
import ru.brivavia.chat.network.ConnectionService.ChatEvents.Companion.DELETE_MESSAGES
import ru.brivavia.chat.network.ConnectionService.ChatEvents.Companion.EDIT_MESSAGE
import ru.brivavia.chat.network.ConnectionService.ChatEvents.Companion.MARK_AS_READ
import ru.brivavia.chat.network.ConnectionService.ChatEvents.Companion.ON_CHAT_CREATED
import ru.brivavia.chat.network.ConnectionService.ChatEvents.Companion.ON_NEW_MESSAGE
import ru.brivavia.chat.network.ConnectionService.ChatEvents.Companion.ON_NEW_USER_CONNECTED
import ru.brivavia.chat.network.ConnectionService.ChatEvents.Companion.ON_TYPING
import ru.brivavia.chat.network.ConnectionService.ChatEvents.Companion.ON_USER_DISCONNECTED
import ru.brivavia.chat.network.ConnectionService.ChatEvents.Companion.SEND_TYPING
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.GetTypingModel
import ru.brivavia.messenger.SendTypingModel
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.requests.MessageReadEvent
import ru.brivavia.network.requests.chat.DeleteMessagesBody
import ru.brivavia.network.requests.chat.EditMessageLocalBody
import ru.brivavia.utils.NotificationUtils
import ru.brivavia.utils.RxBus

import timber.log.Timber

class ConnectionService(val userId: Long,
                        val settings: NetworkSettings,
                        val globalBus: RxBus<Any>,
                        val gson: Gson)
{
    /**
     * These names are matched against the method names that the server uses in on and send calls.
     */
    interface ChatEvents {
        companion object {
            const val ON_CHAT_CREATED = "create_chat"
            const val ON_CONNECTED = "on_connected"
            const val ON_NEW_MESSAGE = "send_message"
            const val EDIT_MESSAGE = "mobile_update_message"
            const val ON_NEW_USER_CONNECTED = "connect_user"
            const val ON_USER_DISCONNECTED = "disconnect_user"
            const val DELETE_MESSAGES = "deleted_messages"
            const val MARK_AS_READ = "marked_as_read"

            const val ON_TYPING = "typing"
            const val SEND_TYPING = "sendTyping"
        }
    }

    /**
     * Set by disconnect before stop, so the onClosed handler can tell a deliberate stop from a
     * dropped link; cleared in init and when the hub reports DISCONNECTED.
     */
    private var isDisconnecting = false
    private var connection: HubConnection? = null
    /**
     * Holds the typing subscription made in init; disconnect clears it, so a later init does not
     * stack a second subscription.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * Joins host, path, "__" and the user id: a base URL with host h and path /p, for user 42,
     * gives "h/p__42".
     */
    private fun getArgs() = arrayOf<Any>(Uri.parse(settings.baseUrl).host
                                             + Uri.parse(settings.baseUrl).path + "__" + userId)

    companion object {
        // Shared by all instances; true means init ran and disconnect has not run since, not that
        // the hub is actually connected.
        private var isConnected = false

        private const val STATE_CONNECTED = "Connected"
        private const val STATE_CONNECTING = "Connecting"
        private const val STATE_NOT_INITIATED = "Not initiated"
        const val STATE_DISCONNECTED = "Disconnected"
        var signalRState = STATE_NOT_INITIATED

        // Not yet initialised: calls init. Initialised, with the state reading Connecting or
        // Disconnected (any case): tears down and calls init again. With Connected or Not
        // initiated it does nothing.
        fun tryToConnect(instance: ConnectionService) {
            if (!isConnected) {
                instance.init()
            } else {
                if (STATE_CONNECTING.equals(signalRState, true)
                    || STATE_DISCONNECTED.equals(signalRState, true))
                {
                    instance.disconnect()
                    instance.init()
                }
            }
        }

        // Wrapping the call in a Completable defers the disconnect until subscription, on the
        // subscriber's scheduler.
        fun disconnect(instance: ConnectionService) : Completable {
            return Completable.fromCallable { instance.disconnect() }
        }
    }

    /**
     * isDisconnecting is set before stop so the resulting onClosed does not reconnect; resetting
     * isConnected makes the next tryToConnect call init.
     */
    fun disconnect() {
        connection?.apply {
            isDisconnecting = true
            stop()
        }

        signalRState = STATE_DISCONNECTED
        compositeDisposable.clear()
        isConnected = false

        Timber.d("Disconnected")
    }

    /**
     * Copies the hub's real state into signalRState; it runs only from event handlers, so the
     * string updates as events arrive, and any other state leaves it unchanged.
     */
    private fun changeState() = run {
        when(connection?.connectionState) {
            HubConnectionState.DISCONNECTED -> {
                signalRState = STATE_DISCONNECTED
                isDisconnecting = false
            }

            HubConnectionState.CONNECTED -> {signalRState = STATE_CONNECTED}

            else -> {}
        }
    }

    /**
     * With a null apiUrl only the flags change and no connection is built.
     */
    fun init() {
        isConnected = true
        isDisconnecting = false

        if (settings.apiUrl != null) {
            try {
                val apiHost = Uri.parse(settings.apiUrl).host

                // Only the host is kept from apiUrl, so its scheme, port and path are replaced by
                // https and /hub/chat.
                val url = "https://${apiHost}/hub/chat"
                val accessToken = "OAuth ${settings.authToken}"

                Timber.i(url)

                Timber.i("I am connecting")

                connection = HubConnectionBuilder.create(url)
                        .withTransport(TransportEnum.ALL)
                        .withHeader("Authorization", accessToken)
                        .build()

                // Captures this connection so that, if an older connection closes after init has
                // replaced it, the identity check below stops it from triggering a reconnect.
                val hub = connection
                connection?.onClosed {
                    Timber.e(it)
                    if (!isDisconnecting && hub === connection) {
                        disconnect()
                        // disconnect has just cleared isConnected, so this call goes straight to
                        // init.
                        tryToConnect(this)
                    }
                }

                // Payloads arrive as JsonElement and are re-serialised to a string for Gson; a
                // parse failure is printed and the event is dropped.
                connection?.on(ON_CHAT_CREATED,
                    {
                        Timber.i("Chat is created")
                        changeState()
                        try {
                            val sMessage = it.toString()
                            val chatModel = gson.fromJson(sMessage, ChatModel::class.java)
                            globalBus.send(chatModel)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, JsonElement::class.java)

                connection?.on(ON_NEW_USER_CONNECTED,
                    {
                        Timber.i("New user is connected")
                        changeState()
                        // The cast expects the number to arrive as a Double (42.0 becomes 42); a
                        // non-numeric payload throws inside the handler. An id of 0 is ignored.
                        val userId = ((it as Double)).toLong()
                        Timber.i("Id is $userId")

                        if (userId != 0L) {
                            OnlineUsersHolder.userNowOnline(userId)
                        }
                    }, Any::class.java)

                connection?.on(ON_USER_DISCONNECTED,
                    {
                        Timber.i("New user is disconnected")
                        changeState()
                        val userId = ((it as Double)).toLong()
                        Timber.i("Id is $userId")

                        if (userId != 0L) {
                            OnlineUsersHolder.userNowOffline(userId)
                        }
                    }, Any::class.java)

                connection?.on(ON_NEW_MESSAGE,
                    {
                        Timber.i("I obtained new message: $it")
                        changeState()

                        try {
                            val sMessage = it.toString()
                            val message = gson.fromJson(sMessage, MessageModel::class.java)
                            globalBus.send(message)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, JsonElement::class.java)

                connection?.on(EDIT_MESSAGE,
                    {
                        Timber.i("I obtained new edited message: $it")
                        changeState()

                        try {
                            val messageModel = gson.fromJson(it.toString(), MessageModel::class.java)
                            val editMessageLocalBody = EditMessageLocalBody(messageModel)
                            globalBus.send(editMessageLocalBody)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, JsonElement::class.java)

                connection?.on(MARK_AS_READ,
                    {
                        Timber.i("Marked as read")
                        changeState()

                        try {
                            val messageReadEvent = gson.fromJson(it.toString(), MessageReadEvent::class.java)

                            Timber.i("I am in service, messageReadEvent arrived, $messageReadEvent")

                            // Notifications for the chain are removed only when this user did the
                            // reading; the event is posted to the bus in either case.
                            if (userId == messageReadEvent.userId) {
                                NotificationUtils.deleteNotifications(MainApp.getInstance(), messageReadEvent.chainId)
                            }

                            globalBus.send(messageReadEvent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, JsonElement::class.java)

                connection?.on(DELETE_MESSAGES,
                    {
                        Timber.i("I obtained new message: $it")
                        changeState()

                        try {
                            val sMessage = it.toString()
                            val message = gson.fromJson(sMessage, DeleteMessagesBody::class.java)
                            globalBus.send(message)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, JsonElement::class.java)

                // Unlike the other handlers, this one does not refresh signalRState, and it parses
                // the payload with GetTypingModel.fromString instead of Gson.
                connection?.on(ON_TYPING,
                    {
                        Timber.i("Typing somewhere")
                        try {
                            val sData = it.toString()
                            Timber.i(sData)
                            val getTypingModel = GetTypingModel.fromString(sData)
                            globalBus.send(getTypingModel)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, JsonElement::class.java)

                // Every typing model sent on the bus is pushed to the hub through the connection
                // current at that moment.
                compositeDisposable.add(globalBus.observeEvents(SendTypingModel::class.java)
                    .subscribe { sendTypingModel ->
                        run {
                            // Before the hub has started (or after it closed) send throws: the notice is dropped.
                            try {
                                connection?.send(SEND_TYPING, sendTypingModel)
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                        }
                    })

                // The start is asynchronous, so init returns before the hub is connected.
                connectSignalr()
            } catch (e: HubException) {
                Timber.e(e)
                disconnect()
                init()
            }
        }
    }

    /**
     * start blocks until the connection is made, so it runs on the io scheduler. Failures are only
     * logged and not rethrown, so the Completable still completes normally.
     */
    private fun connectSignalr() {
        Completable
            .fromCallable {
                try {
                    Timber.i("Started connecting")
                    connection?.let {
                        it.start()
                        Timber.i("Started connection")
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe()
    }

}
