/*
 * Shows a web page in a WebView with JavaScript on and sends an OAuth Authorization header built
 * from the stored auth token, or from the limited token when there is none. Callers build the
 * Intent with createIntent, and the lazy properties read the same extras back. fullUrl appends the
 * grant type, client secret, code and user id as query parameters. After the first load, links to
 * the same origin are reloaded with the header, while other links are left to the WebView.
 */
package ru.brivavia.references

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.android.synthetic.main.activity_web_view.*
import ru.brivavia.base.BaseActivity
import ru.brivavia.internal.di.Injection
import ru.team.R
import timber.log.Timber

/**
 * Activity для отображения WebView.
 */
class WebViewActivity : BaseActivity() {

    private val url: String? by lazy {
        intent.getStringExtra(EXTRA_URL)
    }
    private val pageTitle: String? by lazy {
        intent.getStringExtra(EXTRA_TITLE)
    }
    private val grantType: String? by lazy {
        intent.getStringExtra(EXTRA_GRANT_TYPE)
    }
    private val clientSecret: String? by lazy {
        intent.getStringExtra(EXTRA_CLIENT_SECRET)
    }
    private val code: String? by lazy {
        intent.getStringExtra(EXTRA_CODE)
    }
    /**
     * Defaults to 0 when the extra is missing.
     */
    private val currentUserId: Long by lazy {
        intent.getLongExtra(EXTRA_CURRENT_USER_ID, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // The page title from the intent becomes the activity title.
        title = pageTitle

        webView.webViewClient = WebViewClient()
        webView.settings?.javaScriptEnabled = true

        val networkSettings = Injection.provideNetworkSettings(this)

        // authToken takes precedence, and limitedToken is used only when authToken is null.
        var token = networkSettings.authToken
        if (token == null)
            token = networkSettings.limitedToken

        Timber.i("Url for current WebPage: $url")
        webView.loadUrl(fullUrl, mapOf("Authorization" to "OAuth $token"))

        // The origin of the first page is fixed here. Later links are compared with it, not with
        // whatever page is currently shown.
        val pageUri = Uri.parse(fullUrl)
        webView.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load other-origin links itself, without the
                // Authorization header.
                if (!isSameOrigin(pageUri, Uri.parse(url)))
                    return false
                // Same-origin links are loaded by hand so the header goes with them. Returning
                // true stops the default load.
                webView.loadUrl(url, mapOf("Authorization" to "OAuth $token"))
                return true
            }
        }
    }

    private fun isSameOrigin(base: Uri, target: Uri): Boolean {
        val host = base.host ?: return false
        return host.equals(target.host, ignoreCase = true)
                && base.scheme.equals(target.scheme, ignoreCase = true)
                && base.port == target.port
    }

    private val fullUrl: String
    get() = "$url?grant_type=$grantType&client_secret=$clientSecret&code=$code&current_user_id=$currentUserId"

    companion object {
        private const val EXTRA_URL = "ru.team.extra.URL"
        private const val EXTRA_TITLE = "ru.team.extra.TITLE"
        private const val EXTRA_GRANT_TYPE = "ru.team.extra.GRANT_TYPE"
        private const val EXTRA_CLIENT_SECRET = "ru.team.extra.CLIENT_SECRET"
        private const val EXTRA_CODE = "ru.team.extra.CODE"
        private const val EXTRA_CURRENT_USER_ID = "ru.team.extra.CURRENT_USER_ID"

        /**
         * The keys used here must match those read by the lazy properties.
         */
        fun createIntent(context: Context, title: String?, url: String, grantType: String?, clientSecret: String?, code: String?, currentUserId: Long): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_GRANT_TYPE, grantType)
            intent.putExtra(EXTRA_CLIENT_SECRET, clientSecret)
            intent.putExtra(EXTRA_CODE, code)
            intent.putExtra(EXTRA_CURRENT_USER_ID, currentUserId)

            return intent
        }
    }
}
