/*
 * Drives the chat-editing screen: it renames a chat, uploads a new group avatar, and passes chat
 * updates on to the view. Each server call runs off the main thread and reports to the View
 * callbacks on the main thread. Each subscription is kept in the presenter's subscriptions so
 * onDestroy can cancel it. The chat listener is registered with ChatUpdateManager at construction
 * and removed in onDestroy, which the owner must call. chatModel is shared state, and a successful
 * avatar upload writes the new photo into it.
 */
package ru.brivavia.chat.chats.single.settings.edit

import android.content.Context
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.chat.chats.single.ChatUpdateManager
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.messenger.ChatModel
import ru.brivavia.network.requests.chat.RenameChatBody
import ru.brivavia.network.response.chat.ChatResponse
import ru.brivavia.utils.BitmapUtilsChat

class RenameChatPresenter(
    val view: View,
    var chatModel: ChatModel,
    private val chatUpdateManager: ChatUpdateManager,
    val authDataSource: AuthDataSource
) : SubscriptionsPresenter() {

    private val chatUpdateListener = object : ChatUpdateManager.Listener {
        override fun onError(error: ServerError) {}


        // Only updates that carry a chat refresh the toolbar avatars, so a null response or null
        // chat is ignored.
        override fun onNext(result: ChatResponse?, needOnlyParticipantsUpdate: Boolean) {
            result?.chat?.let { chat ->
                val chatAdmins = ArrayList<Any?>()
                chatAdmins.addAll(chatModel.adminsList)
                view.updateToolbarParticipantsAvatar(chat)
            }
        }
    }

    private val messagesService = RestApi.createService(MessagesService::class.java)

    override fun start() {}

    val selfUserId = authDataSource.myUserId()

    init {
        // Registered under this chat's id at construction, and it stays registered until onDestroy
        // removes it.
        chatUpdateManager.addListener(chatModel.id, chatUpdateListener)
    }

    interface View {
        fun showLoading()
        fun showError(message: String?)
        fun onChatRenamed(name: String)
        fun showViewLoadingDialog()
        fun dismissViewLoadingDialog()
        fun setGroupAvatar(chatAvatar: String)
        fun updateToolbarParticipantsAvatar(chat: ChatModel)
    }

    fun renameChat(chat: ChatModel, name: String) {
        view.showLoading()

        val request = messagesService.renameChat(RenameChatBody(name, chat.id))

        getSubscriptions() += RestApi.prepareRequest(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The caller's model is changed only after the server accepts the name, so a
                    // failed rename keeps the old title.
                    chat.title = name
                    view.onChatRenamed(name)
                },
                {
                    // An error whose message is null shows nothing to the user.
                    it.message?.let { message -> view.showError(message) }
                })
    }

    /**
     * Compresses on the computation scheduler, then fixes the orientation of the compressed copy,
     * passing the original file's path alongside it.
     */
    fun compressAndRotate(context: Context, original: File): Single<File> {
        return BitmapUtilsChat.compressImage(context, original)
            .subscribeOn(Schedulers.computation())
            .flatMap { compressedFile ->
                BitmapUtilsChat.fixOrientation(context, compressedFile, original.absolutePath)
            }
    }


    /**
     * Wraps the file as a JPEG multipart part named "file" on the computation scheduler and
     * uploads it for the current chatModel. The loading dialog is dismissed after either success
     * or failure.
     */
    fun changeChatAvatar(avatarFile: File) {
        view.showViewLoadingDialog()
        getSubscriptions() += Single.just(avatarFile)
            .subscribeOn(Schedulers.computation())
            .map { file ->
                val imageFile = RequestBody.create(MEDIA_TYPE_IMAGE, file)
                MultipartBody.Part.createFormData("file", file.name, imageFile)
            }
            .observeOn(Schedulers.io())
            .flatMap { file -> messagesService.uploadChatAvatar(file, chatModel.id) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { view.dismissViewLoadingDialog() }
            .subscribe({ newAvatar ->
                chatModel.photo = newAvatar.chatAvatar
                // The model takes the returned avatar even when it is null, but the view is
                // updated only for a non-null value.
                newAvatar.chatAvatar?.let { view.setGroupAvatar(it) }
            }, {
                view.showError(it.message)
            })

    }

    fun onDestroy() {
        // Cancels pending rename and upload requests and stops chat updates, so their callbacks
        // never reach a destroyed view.
        getSubscriptions().clear()
        chatUpdateManager.removeListener(chatUpdateListener)
    }

    companion object {
        /**
         * Content type sent with every avatar upload.
         */
        private val MEDIA_TYPE_IMAGE = "image/jpeg".toMediaTypeOrNull()
    }
}
