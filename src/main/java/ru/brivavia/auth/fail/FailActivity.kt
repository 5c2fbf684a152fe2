/*
 * Shows a failure screen whose title, button text and button action come from FailPresenter. The
 * presenter chooses them from the EXTRA_CATEGORY value that one of the two companion factories
 * puts into the intent. onCreate builds and starts the presenter from that extra and forwards
 * button clicks to it. The presenter answers through the View callbacks, either closing the
 * activity or opening feedback.
 */
package ru.brivavia.auth.fail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.widget.Toolbar

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.feedback.FeedbackActivity
import ru.team.R

import timber.log.Timber

class FailActivity : BaseActivity(), FailPresenter.View {
    /**
     * When no toolbar is bound, the title request is dropped.
     */
    override fun setTitle(resource: Int) {
        val toolbar: Toolbar? = toolbar
        // The bound action bar shows the activity's title (it replaces the toolbar's own at onPostCreate)
        if (toolbar != null) super.setTitle(resource)
    }

    override fun setButtonText(resource: Int) {
        findViewById<Button>(ru.brivavia.app.R.id.btnFeedback).setText(resource)
    }

    override fun kill() {
        finish()
    }

    override fun openFeedback() {
        startActivity(FeedbackActivity.createIntent(this, null))
    }

    companion object {
        /**
         * The factories store one of the two marker values under this key, and FailPresenter
         * compares against those same constants.
         */
        const val EXTRA_CATEGORY = "EXTRA_CATEGORY"
        const val EXTRA_FROM_AUTH = "EXTRA_FROM_AUTH"
        const val EXTRA_FROM_SMS = "EXTRA_FROM_SMS"

        fun createIntentFromAuth(context: Context): Intent {
            return Intent(context, FailActivity::class.java).apply {
                putExtra(EXTRA_CATEGORY, EXTRA_FROM_AUTH)
            }
        }

        fun createIntentFromSms(context: Context): Intent {
            return Intent(context, FailActivity::class.java).apply {
                putExtra(EXTRA_CATEGORY, EXTRA_FROM_SMS)
            }
        }
    }

    lateinit var presenter: FailPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fail)
        Timber.i("Opened FailActivity")

        // The !! throws if the activity is started without EXTRA_CATEGORY, so open it only through
        // createIntentFromAuth or createIntentFromSms.
        presenter = FailPresenter(this, intent.getStringExtra(EXTRA_CATEGORY)!!)
        // Runs after setContentView, so the button and toolbar the presenter configures already
        // exist.
        presenter.start()

        // Ignores repeated clicks until the delay has passed
        findViewById<Button>(ru.brivavia.app.R.id.btnFeedback).setOnClickListener(object : View.OnClickListener {
            private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
            // Each listener has its own flag, and a message posted on the clicked view resets it
            // after delayMs. Two taps within that delay call onButtonClick once.
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    presenter.onButtonClick()
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
    }
}
