/*
 * Shows a chat's title, participant count and avatar, and passes renames and new avatar images to
 * RenameChatPresenter. presenter.chatModel is the shared state: it seeds the screen, is replaced
 * by the participants screen's result, and is what the back press returns. Avatar picks run
 * through a camera-or-gallery dialog, are compressed and rotated by the presenter, and reach it on
 * the main thread.
 */
package ru.brivavia.chat.chats.single.settings.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.amplitude.api.Amplitude

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.io.File

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.chat.chats.single.settings.participants.ChatParticipantsActivity
import ru.brivavia.chat.people.TextDrawable
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection
import ru.brivavia.device.PickPhotosFromGallery
import ru.brivavia.messenger.ChatModel
import ru.brivavia.utils.DimensionUtils
import ru.brivavia.utils.helpers.UserNameHelper
import ru.team.R

import timber.log.Timber

/**
 * Settings of a group chat: its name and avatar, and the way to its participants. The updated chat is the result.
 */
class RenameChatActivity : BaseActivity(), RenameChatPresenter.View {

    private lateinit var presenter: RenameChatPresenter
    private val subscriptions = CompositeDisposable()

    /**
     * A getter, so each access calls findViewById again.
     */
    private val ivChatAvatar get() = findViewById(R.id.ivChatAvatar) as ImageView
    private val etChatName get() = findViewById(R.id.etChatName) as EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rename_chat)
        Amplitude.getInstance().logEvent("Opened RenameChat")
        // The input chat extra is required; if the screen is started without getIntent, the !!
        // throws.
        presenter = RenameChatPresenter(this, ChatModel.fromString(intent.getStringExtra(EXTRA_IN_CHAT)!!),
            Injection.provideChatUpdateManager(), Injection.provideAuthDataSource(this))
        val chat = presenter.chatModel

        etChatName.setText(chat.title)
        updateToolbarParticipantsAvatar(chat)
        ivChatAvatar.setOnClickListener { onAvatarChangeClickWithPermissionCheck() }
        (findViewById(R.id.btnSave) as Button).setOnClickListener {
            // The name is trimmed first, so a blank name such as "   " becomes empty and nothing
            // is sent.
            val name = etChatName.text.toString().trim()
            if (name.isNotEmpty()) presenter.renameChat(presenter.chatModel, name)
        }
        (findViewById(R.id.tvParticipants) as TextView).setOnClickListener {
            // The updated chat comes back in onActivityResult under REQUEST_PARTICIPANTS.
            startActivityForResult(ChatParticipantsActivity.getIntent(this, presenter.chatModel), REQUEST_PARTICIPANTS)
        }
    }

    override fun onDestroy() {
        // Disposing pending picks stops changeChatAvatar from running after the screen is gone.
        subscriptions.clear()
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Always RESULT_OK with the current chatModel, including participant changes, even if
        // nothing was edited.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_OUT_UPDATED_CHAT, presenter.chatModel.toString()))
        super.onBackPressed()
    }

    fun onAvatarChangeClick() {
        val items = arrayOf(getString(R.string.chat_attach_camera), getString(R.string.chat_attach_gallery))
        AlertDialog.Builder(this)
            .setItems(items) { _, which ->
                val picked: Single<List<File>> = if (which == 0) {
                    // Item 0 is the camera; its single file is wrapped in a list so both branches
                    // yield List<File>.
                    Injection.provideMakePhotoByCamera(this).execute(null).map { listOf(it) }
                } else {
                    Injection.providePickPhotosFromGallery(this).execute(PickPhotosFromGallery.Params(false))
                }
                // Only the first picked file is used; an empty list makes first() throw, and that
                // error is only logged.
                subscriptions.add(picked
                    .flatMap { files -> presenter.compressAndRotate(this, files.first()) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ presenter.changeChatAvatar(it) }, { Timber.e(it) }))
            }
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Also hands the request code and grant results to the two-argument overload.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PARTICIPANTS && resultCode == Activity.RESULT_OK && data != null) {
            // Replaces the presenter's chat before redrawing the title, count and avatar from it.
            presenter.chatModel = ChatParticipantsActivity.unpackUpdatedChat(data)
            updateToolbarParticipantsAvatar(presenter.chatModel)
        }
    }

    override fun showLoading() {
        showViewLoadingDialog()
    }

    override fun showError(message: String?) {
        // Both the error and the rename result hide the progress that showLoading made visible.
        dismissViewLoadingDialog()
        toast(message ?: getString(R.string.data_request_error_message))
    }

    override fun onChatRenamed(name: String) {
        dismissViewLoadingDialog()
        title = name
        toast(R.string.chat_renamed)
    }

    override fun showViewLoadingDialog() {
        findViewById<View>(R.id.pbLoading).visibility = View.VISIBLE
    }

    override fun dismissViewLoadingDialog() {
        findViewById<View>(R.id.pbLoading).visibility = View.GONE
    }

    override fun setGroupAvatar(chatAvatar: String) {
        // 96 dp converted to pixels, used for both sides of the initials drawable.
        val size = DimensionUtils.dp(96f)
        val initials = TextDrawable(size, size, ContextCompat.getColor(this, R.color.primary), UserNameHelper.getInitials(presenter.chatModel.title.orEmpty()), true)
        ImageLoader.loadAsCircular(ivChatAvatar, chatAvatar, null, initials)
    }

    override fun updateToolbarParticipantsAvatar(chat: ChatModel) {
        title = chat.title
        // The count is both the plural selector and the format argument, e.g. 3 users picks the
        // form for 3 and fills it with 3.
        supportActionBar?.subtitle = resources.getQuantityString(R.plurals.group_chat_count, chat.users.size, chat.users.size)
        // A null photo is passed as an empty string.
        setGroupAvatar(chat.photo.orEmpty())
    }

    companion object {
        private const val EXTRA_IN_CHAT = "extra.IN_CHAT"
        private const val EXTRA_OUT_UPDATED_CHAT = "extra.OUT_UPDATED_CHAT"
        private const val REQUEST_PARTICIPANTS = 100

        fun getIntent(context: Context, chat: ChatModel): Intent =
            Intent(context, RenameChatActivity::class.java).putExtra(EXTRA_IN_CHAT, chat.toString())

        fun unpackUpdatedChat(data: Intent): ChatModel =
            ChatModel.fromString(data.getStringExtra(EXTRA_OUT_UPDATED_CHAT)!!)
    }
}
