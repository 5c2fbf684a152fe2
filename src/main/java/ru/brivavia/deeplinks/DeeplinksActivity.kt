/*
 * Entry screen for incoming links. onCreate builds a DeeplinksPresenter from injected dependencies
 * and hands it the intent's data URI as a string. The presenter then calls back through the View
 * methods to launch the matching screen. Publication, form and note screens are started for a
 * result, so this activity stays underneath them and onActivityResult sends the user to splash
 * when they return. Group and user screens finish this activity at once instead.
 */
package ru.brivavia.deeplinks

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import com.amplitude.api.Amplitude

import ru.brivavia.base.BaseActivity
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.references.ReferencesActivity
import ru.brivavia.splash.SplashActivity
import ru.team.R

import timber.log.Timber

class DeeplinksActivity : BaseActivity(), DeeplinksPresenter.View {

    private lateinit var presenter: DeeplinksPresenter

    companion object {
        /**
         * Request codes passed to startActivityForResult. onActivityResult does not check which
         * one came back, so every child screen started this way ends in splash.
         */
        const val SPLASH_INTENT = 0
        const val PUBLICATION_INTENT = 1
        const val WIKI_INTENT = 2
        const val FORM_INTENT = 3

        /**
         * Stores the link as the intent's data, which onCreate reads back through intent.data.
         */
        fun createIntent(context: Context, uri: Uri): Intent {
            return Intent(context, DeeplinksActivity::class.java).apply {
               data = uri
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("Opened DeeplinksActivity")
        presenter = DeeplinksPresenter(
            this,
            Injection.provideNetworkSettings(this),
            Injection.provideGetDudeAlias(),
            Injection.provideGetGroupAlias(),
            Injection.provideGetFileAlias(),
            Injection.provideDownloadFile(this)
        )
        // start is called before routing begins, even though DeeplinksPresenter.start has an empty
        // body.
        presenter.start()
        val uri = intent.data
        Timber.i("Uri: $uri")
        // An intent without data has no link to route, so it falls straight back to splash.
        if (uri == null) {
            goToSplash()
        } else {
            val url = uri.toString()
            presenter.openThingByUrl(url)
        }
    }

    override fun goToChat(id: Long) {
        // The chat id goes under the key "extra.CHAT_ID". This activity is not finished here, so
        // it stays in the back stack below the chat.
        Intent(this, SingleChatActivity::class.java).let {
            it.putExtra("extra.CHAT_ID", id)
            startActivity(it)
        }
    }

    override fun goToDocument(id: Long) {

    }

    override fun goToForm(id: Long) {
        Amplitude.getInstance().logEvent("Deeplinks: opened form")
        startActivityForResult(ReferencesActivity.createFormIntent(this, id), FORM_INTENT)
    }

    override fun goToNote(id: Long) {
        Amplitude.getInstance().logEvent("Deeplinks: opened note")
        startActivityForResult(WikiActivity.createIntent(this, id, "Страница"), WIKI_INTENT)
    }

    override fun goToGroup(id: Long) {
        startActivity(GroupActivity.createIntent(this, id))
        // These screens are not started for a result, and this activity finishes right away, so
        // returning from a group or profile does not pass through onActivityResult.
        finish()
    }

    override fun goToUser(id: Long) {
        startActivity(UserProfileActivity.createIntent(this, id))
        finish()
    }

    override fun showDownloadingMessage() {
        Toast.makeText(
            this,
            R.string.deeplinks_file_downloading,
            Toast.LENGTH_LONG
        ).show()
    }

    override fun goToPublication(id: Long) {
        Amplitude.getInstance().logEvent("Deeplinks: opened publication")
        startActivityForResult(
            PublicationActivity.createIntent(this, id),
            PUBLICATION_INTENT
        )
    }

    override fun goToSplash() {
        startActivityForResult(
            SplashActivity.createIntent(this),
            SPLASH_INTENT
        )
        // finish runs right after splash is launched, so this activity closes instead of waiting
        // for a result.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Whatever the request code or result, coming back from a child screen leads to splash.
        goToSplash()
    }
}
