/*
 * Shows the About screen and connects it to AboutPresenter. onCreate reads the URL strings,
 * creates and starts the presenter, then sets debounced click handlers, and onDestroy stops the
 * presenter. The presenter calls back onBuildInfoFetched to fill in the build text, and openDebug
 * once the logo has been tapped enough times. Terms of use opens in a browser, with an alert when
 * none can take the link, while licenses and debug open their own activities; each of these is
 * logged to Amplitude first.
 */
package ru.brivavia.about

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude

import org.jetbrains.anko.browse

import ru.brivavia.about.licenses.LicensesActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.debug.DebugActivity
import ru.brivavia.internal.di.Injection

class AboutActivity : BaseActivity(), AboutPresenter.View {

    private lateinit var presenter: AboutPresenter

    private lateinit var reportUrl: String
    /**
     * Read in onCreate before any click listener is set, so openTermsOfUse never meets it
     * uninitialized.
     */
    private lateinit var termsOfUseUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ru.team.R.layout.activity_about)

        reportUrl = getString(ru.team.R.string.report_url)
        termsOfUseUrl = getString(ru.team.R.string.terms_of_use_url)

        Amplitude.getInstance().logEvent("Opened About")

        // Built before the listeners below because the logo handler calls it; start() requests
        // build info, which comes back through onBuildInfoFetched on the UI scheduler.
        presenter = AboutPresenter(this, Injection.provideGetBuildInfo(), Injection.uiScheduler)
        presenter.start()

        // Each listener ignores further clicks until the delay has passed
        findViewById<Button>(ru.brivavia.app.R.id.btnTermsOfUse).setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            // Each listener holds its own flag, so a pending delay on one button does not block
            // clicks on the others.
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    openTermsOfUse()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        findViewById<Button>(ru.brivavia.app.R.id.btnLicenses).setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    openLicenses()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        findViewById<ImageView>(ru.brivavia.app.R.id.imageView2).setOnClickListener(object : View.OnClickListener {
            private val delayMs = DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // Because of the debounce, taps closer together than DEFAULT_DELAY_MS count
                    // only once, so reaching the presenter's debug threshold needs taps spaced at
                    // least that far apart.
                    presenter.clickedOnLogo()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
    }

    override fun openDebug() {
        Amplitude.getInstance().logEvent("AboutActivity: clicked on debug")
        startActivity(DebugActivity.createIntent(this))
    }

    internal fun openLicenses() {
        Amplitude.getInstance().logEvent("AboutActivity: clicked on licenses")
        startActivity(LicensesActivity.createIntent(this))
    }

    internal fun openTermsOfUse() {
        Amplitude.getInstance().logEvent("AboutActivity: clicked on terms of use")
        // Anko's browse returns false when no activity can handle the URL, which is the case the
        // alert covers; the false argument means the intent is not started as a new task.
        if (!browse(termsOfUseUrl, false)) {
            showBrowserNotExistsAlert()
        }
    }

    private fun showBrowserNotExistsAlert() {
        AlertDialog.Builder(this)
            .setMessage(ru.team.R.string.browser_not_exist)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onBuildInfoFetched(buildVersion: String, buildDate: String) {
        findViewById<TextView>(ru.brivavia.app.R.id.tvBuildInfo).text =
            getString(ru.team.R.string.about_build_info, buildVersion, buildDate)
    }

    override fun onDestroy() {
        // stop() runs before super.onDestroy() and mirrors the start() call made in onCreate.
        presenter.stop()
        super.onDestroy()
    }
}
