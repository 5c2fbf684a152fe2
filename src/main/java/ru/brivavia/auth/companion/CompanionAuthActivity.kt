/*
 * Shows a confirmation screen that lets a companion caller reuse the account already signed in
 * here, and returns the outcome as an activity result. onCreate wires three buttons, sets up load
 * and error states on the cross-fade animator, then creates and starts a CompanionAuthPresenter.
 * The presenter fills in the user's name and avatar, or asks the screen to close at once when no
 * auth token is stored. Pressing Enter shows the load state and has the presenter hand back the
 * token, user data and server URLs through finishWithData.
 */
package ru.brivavia.auth.companion

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_companion_auth.*

import ru.brivavia.Image
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.createDefaultErrorView
import ru.brivavia.base.states.createDefaultLoadView
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.internal.di.Injection
import ru.team.R

/**
 * Acts as the presenter's View and as a LoadState host, so the presenter's callbacks drive which
 * state is visible.
 */
class CompanionAuthActivity : BaseActivity(), LoadState, CompanionAuthPresenter.View {

    companion object {
        /**
         * Keys under which finishWithData puts the token, user string and URLs into the result
         * intent for the calling activity.
         */
        const val EXTRA_TOKEN = "EXTRA_TOKEN"
        const val EXTRA_USER = "EXTRA_USER"
        const val EXTRA_BASE_URL = "EXTRA_BASE_URL"
        const val EXTRA_API_URL = "EXTRA_API_URL"

        /**
         * Result codes passed to setResult: GRANTED with the extras when the user confirms,
         * REJECTED when no token exists.
         */
        const val COMPANION_AUTH_GRANTED: Int = 0
        const val COMPANION_AUTH_REJECTED: Int = 1
    }

    private lateinit var presenter: CompanionAuthPresenter

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    /**
     * The content container that the animator fades back to when leaving the load or error state.
     */
    override val mainView: View get() {
        return vgContainer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_companion_auth)
        // Each listener ignores taps until its flag is reset by a delayed post on the same view,
        // so a quick second tap within DEFAULT_DELAY_MS after the first does nothing.
        btnEnter.setOnClickListener(object : View.OnClickListener {
            private val delay = ViewCompatUtils.DEFAULT_DELAY_MS
            // This is workaround to eliminate double clicks
            private var notClicked = true

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    onLoginClick()
                    v.postDelayed({ notClicked = true }, delay)
                }
            }
        })

        btnReject.setOnClickListener(object : View.OnClickListener {
            private val delay = ViewCompatUtils.DEFAULT_DELAY_MS
            // This is workaround to eliminate double clicks
            private var notClicked = true

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    onRejectClick()
                    v.postDelayed({ notClicked = true }, delay)
                }
            }
        })

        // Opens the feedback screen, using the same tap guard as the other buttons.
        btnFeedback.setOnClickListener(object : View.OnClickListener {
            private val delay = ViewCompatUtils.DEFAULT_DELAY_MS
            // This is workaround to eliminate double clicks
            private var notClicked = true

            override fun onClick(v: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(FeedbackActivity.createIntent(this@CompanionAuthActivity))
                    v.postDelayed({ notClicked = true }, delay)
                }
            }
        })

        // Must run before addState because viewCrossFadeAnimator is lateinit and throws if it is
        // read before it is assigned.
        initCrossFadeAnimator()

        viewCrossFadeAnimator.addState(ViewCrossFadeAnimator.LOAD, createDefaultLoadView(this, this))
        viewCrossFadeAnimator.addState(ViewCrossFadeAnimator.ERROR, createDefaultErrorView(this,
                this, R.string.data_loading_back))

        Amplitude.getInstance().logEvent("Opened EmailLogin")
        // start() can call finishWithoutData right away, so the activity may finish while onCreate
        // is still running.
        presenter = CompanionAuthPresenter(this,
                Injection.provideNetworkSettings(this),
                Injection.provideGetMyUser(this),
                Injection.uiScheduler)
        presenter.start()
    }

    override fun onDestroy() {
        // Stopped here to pair with start() in onCreate.
        presenter.stop()
        super.onDestroy()
    }

    override fun reloadAction() {
        // Retry from the error view only fades back to the main content; it does not reload the
        // user.
        switchToMain(true)
    }

    fun onLoginClick() {
        Amplitude.getInstance().logEvent("CompanionAuth: clicked on login")
        // Shows the load state first; finishWithToken then finishes the activity from inside this
        // same call.
        switchToLoad()
        presenter.finishWithToken()
    }

    fun onRejectClick() {
        // Closes the screen directly, without going through the presenter or setResult.
        finish()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showError(messageRes: Int) {
        showError(getString(messageRes))
    }

    override fun showAvatar(image: Image?) {
        // Passes a null URL when image is null, with the members placeholder drawable as fallback.
        ImageLoader.loadAsCircular(ivAvatar, image?.thumbX2, R.drawable.bg_members_placeholder)
    }

    override fun setName(name: String?) {
        tvAuth.text = "Авторизоваться как $name?"
    }

    /**
     * The calling activity reads the four EXTRA_ keys from the intent passed to setResult.
     */
    override fun finishWithData(json: String, token: String, baseUrl: String, apiUrl: String) {
        val intent = Intent()
        setResult(COMPANION_AUTH_GRANTED, intent)
        intent.putExtra(EXTRA_TOKEN, token)
        intent.putExtra(EXTRA_USER, json)
        intent.putExtra(EXTRA_BASE_URL, baseUrl)
        intent.putExtra(EXTRA_API_URL, apiUrl)
        finish()
    }

    override fun finishWithoutData() {
        val intent = Intent()
        setResult(COMPANION_AUTH_REJECTED, intent)
        finish()
    }
}
