package ru.brivavia.chat.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import com.amplitude.api.Amplitude
import java.io.Serializable
import ru.brivavia.base.BaseActivity
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.chat.chats.single.selection.ChatSelectionActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.messenger.ChatModel
import ru.team.R
import timber.log.Timber

/**
 * Давольно простая активити, котория нужна только для того, чтобы получить
 * данные, которыми делится пользователь.
 *
 * The main purpose of activity is to get information about what user wants to share.
 * This information appears as Intent that we can get in onCreate.
 *
 * As user can choose and share multiple content (e.g multiple photos or video),
 * we must support arrays of content.
 *
 * After all data was parsed, activity opens up specialized "SelectionActivity"
 * and launches it for result.
 *
 * After we get result that represents user chat selection we start another activity that
 * open up single chat that acts as sender for multiple users.
 */
class ShareActivity : BaseActivity(), SharePresenter.View {
    companion object {
        const val TEXT_PREFIX = "text/plain"
        const val IMAGE_PREFIX = "image/"
        const val VIDEO_PREFIX = "video/"

        fun createIntent(context: Context): Intent {
            return Intent(context, ShareActivity::class.java)
        }
    }

    private lateinit var presenter: SharePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        Amplitude.getInstance().logEvent("Opened ShareActivity")

        // The presenter must exist before the intent branches below, which all hand content to it.
        // Text needs the type exactly "text/plain", while images and video match by prefix, e.g.
        // "image/png". Any other action or type sets no content.
        presenter = SharePresenter(this, Injection.uiScheduler)

        // Handle intent
        if (intent?.action == Intent.ACTION_SEND && TEXT_PREFIX == intent.type) {
            handleSendText(intent)
        } else if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith(IMAGE_PREFIX) == true) {
            handleSendImage(intent)
        } else if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith(VIDEO_PREFIX) == true) {
            handleSendVideo(intent)
        } else if (intent?.action == Intent.ACTION_SEND_MULTIPLE && intent.type?.startsWith(IMAGE_PREFIX) == true) {
            handleSendMultipleImages(intent)
        } else if (intent?.action == Intent.ACTION_SEND_MULTIPLE && intent.type?.startsWith(VIDEO_PREFIX) == true) {
            handleSendMultipleVideos(intent)
        }

        presenter.start()
    }

    private fun handleSendText(intent: Intent) {
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            presenter.textPlainContent = intent.getStringExtra(Intent.EXTRA_TEXT)
        }
    }

    private fun handleSendImage(intent: Intent) {
        (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM))?.let {
            presenter.imageContent = it
        }
    }

    private fun handleSendVideo(intent: Intent) {
        (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM))?.let {
            presenter.videoContent = it
        }
    }

    private fun handleSendMultipleImages(intent: Intent) {
        intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.let {
            presenter.multipleImageContent = it
        }
    }

    private fun handleSendMultipleVideos(intent: Intent) {
        intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.let {
            Timber.i("Got content: $it")
            presenter.multipleVideoContent = it
        }
    }

    override fun openSelection() {
        // The chosen chats come back through onActivityResult.
        startActivityForResult(ChatSelectionActivity.getIntent(this, true), 333)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled selection returns here without finish(), so this activity stays open.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // An OK result is assumed to carry data. Null data throws here.
        val chats = ChatSelectionActivity.unpackSelectedChats(data!!)
        val chatForOpen = ChatSelectionActivity.unpackChatForOpen(data)

        // If either value cannot be unpacked, nothing opens and this activity stays.
        if (chats != null && chatForOpen != null) {
            startActivity(openChatForSending(this, chats, chatForOpen))
            finish()
        }
    }

    // Build intent that will open sending activity.
    private fun openChatForSending(
        context: Context,
        selectedChats: ArrayList<ChatModel>,
        chatForOpen: ChatModel
    ): Intent {
        // Chats are passed as toString() text, so the receiver must parse that exact format. The
        // lists are cast to Serializable to pick the putExtra(String, Serializable) overload, and
        // null stays null. The forwarding flag is true only when no text, video, image or
        // multiple-image content was set.
        return Intent(context, SingleChatActivity::class.java)
            .putExtra("extra.SHARING_STRING", presenter.textPlainContent)
            .putExtra("extra.SHARING_VIDEO", presenter.videoContent)
            .putExtra("extra.SHARING_IMAGE", presenter.imageContent)
            .putExtra("extra.SHARING_MULTIPLE_IMAGES", presenter.multipleImageContent as Serializable?)
            .putExtra("extra.SHARING_MULTIPLE_VIDEOS", presenter.multipleVideoContent as Serializable?)
            .putExtra("extra.FORWARD_CHAT_FOR_OPEN", chatForOpen.toString())
            .putExtra("extra.FORWARD_CHATS", selectedChats.toString())
            .putExtra(
                "extra.IS_FORWARDING_MESSAGE",
                // Это форвардинг, если не указано sharing
                presenter.imageContent == null &&
                        presenter.multipleImageContent == null &&
                        presenter.textPlainContent == null &&
                        presenter.videoContent == null
            )
    }
}
