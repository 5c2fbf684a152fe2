/*
 * Shows one wiki page in a WebView. onCreate reads the id and title that createIntent put in the
 * intent, builds a WikiPresenter, shows the loading state and starts the presenter. The presenter
 * then calls back either loadWebPage, which loads the wiki's HTML into the WebView, or showError,
 * which puts the message on the error view. reloadAction starts another load. Links to the app's
 * base-url domain go to DeeplinksActivity, and onDestroy stops the presenter.
 */
package ru.brivavia.group.docs.wiki

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_wiki.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.deeplinks.DeeplinksActivity
import ru.brivavia.files.Wiki
import ru.brivavia.internal.di.Injection
import ru.brivavia.utils.checkIfDomainUrl
import ru.team.R

class WikiActivity : BaseActivity(), LoadState, WikiPresenter.View {

    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override val mainView: View get() = webView

    private lateinit var presenter: WikiPresenter

    companion object {

        private const val EXTRA_WIKI_ID = "ru.team.extra.EXTRA_WIKI_ID"
        private const val EXTRA_WIKI_TITLE = "ru.team.extra.EXTRA_WIKI_TITLE"

        fun createIntent(context: Context, wikiId: Long, title: String): Intent =
                Intent(context, WikiActivity::class.java)
                        .putExtra(EXTRA_WIKI_ID, wikiId)
                        .putExtra(EXTRA_WIKI_TITLE, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wiki)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this)

        // The client is set before the presenter starts, so it is already active when the first
        // page loads and links to the app's own domain are caught.
        webView.webViewClient = WebViewWiki()
        webView.settings?.javaScriptEnabled = true

        supportActionBar?.title = intent.getStringExtra(EXTRA_WIKI_TITLE)
        // If the extra is missing, the id is 0, and that 0 is passed on to the presenter
        // unchanged.
        val wikiId = intent.getLongExtra(EXTRA_WIKI_ID, 0)

        Amplitude.getInstance().logEvent("Opened Wiki")

        presenter = WikiPresenter(this, Injection.provideGetWiki(), Injection.uiScheduler, wikiId)

        switchToLoad(true)
        presenter.start()
    }

    override fun loadWebPage(wiki: Wiki) {
        switchToMain()
        val wikiBody = wiki.bodyHtml
        // The HTML is base64-encoded so that characters such as '#' or '%' are not read as URL
        // syntax by loadData. A null bodyHtml throws a NullPointerException here.
        val encodedHtml = Base64.encodeToString(wikiBody!!.toByteArray(), Base64.NO_PADDING)
        webView.loadData(encodedHtml, "text/html", "base64")
    }

    override fun reloadAction() {
        switchToLoad()
        presenter.loadWiki()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    inner class WebViewWiki : WebViewClient() {

        // Links to the app's own domain are opened as deeplinks instead of inside the WebView
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString()

            // The link is intercepted only when the check returns true. A null request gives a
            // null url, which falls through to the default handling.
            if (url?.checkIfDomainUrl(Injection.provideNetworkSettings(this@WikiActivity).baseUrl) == true) {
                openDeeplink(request!!.url)
                // Returning true stops the WebView from loading the link itself.
                return true

            }

            // All other URLs get the default handling.
            return super.shouldOverrideUrlLoading(view, request)
        }


    }

    fun openDeeplink(uri: Uri) {
        startActivity(DeeplinksActivity.createIntent(this, uri))
    }

}
