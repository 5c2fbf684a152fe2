/*
 * Shows the user agreement text that AgreementPresenter loads, and reveals the accept button only
 * once the text is scrolled to its end or already fits on screen. An accept click goes to the
 * presenter. The presenter calls back through AgreementPresenter.View to switch between loading,
 * content and error states, and to route to registration, existing-user sign-up or plain closing.
 * The extras written by createIntent decide whether back navigation is allowed and can carry a
 * phone number and a next-step URL. The presenter is built and started in onCreate and stopped in
 * onDestroy.
 */
package ru.brivavia.agreement

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.amplitude.api.Amplitude

import kotlin.LazyThreadSafetyMode

import kotlinx.android.synthetic.main.activity_agreement.*

import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.auth.signup.RegisterUserActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.team.R

/**
 * Активити пользователького соглашения
 */
class AgreementActivity : BaseActivity(),
        LoadState, AgreementPresenter.View {

    /**
     * This is only read on the main thread, so an unsynchronized lazy is enough; a missing extra
     * means going back is allowed.
     */
    private val canGoBack by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra(EXTRA_CAN_GO_BACK, true)
    }

    /**
     * The synthetic view is looked up on each read, so this is valid only after setContentView.
     */
    override val mainView: View get() = vgMain
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    private lateinit var presenter: AgreementPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        // This must follow setContentView, because the synthetic views used from here on exist
        // only once the layout is inflated.
        initCrossFadeAnimator()

        addLoadAndErrorViews(this)
        if (canGoBack) {
            // mutate() gives this icon its own drawable state, so later tinting does not change
            // other users of the same vector.
            toolbar?.setNavigationIcon(
                    DrawableUtils.loadVector(R.drawable.ic_close, this).mutate()
            )
        } else {
            // No up arrow is shown; onBackPressed keeps the user here instead.
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }

        var nextStepUrl: String? = null
        var phoneNumber: String? = null
        // Both extras must be present: if only one was supplied, the presenter gets null for both.
        if (intent.hasExtra(EXTRA_PHONE_NUMBER) && intent.hasExtra(EXTRA_NEXT_STEP_URL)) {
            phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER)
            nextStepUrl = intent.getStringExtra(EXTRA_NEXT_STEP_URL)
        }

        Amplitude.getInstance().logEvent("Opened Agreement")
        presenter = AgreementPresenter(
                this,
                Injection.provideGetAgreementText(this),
                Injection.provideAcceptUpdatedAgreement(this),
                Injection.provideAcceptRegistrationAgreement(this),
                Injection.uiScheduler,
                phoneNumber,
                nextStepUrl
        )

        setOnScrollListener()
        val delayMs = DEFAULT_DELAY_MS
        // Ignores repeated clicks until delayMs has passed since the last accepted one
        btnAccept.setOnClickListener(object : View.OnClickListener {
            // The flag lives in this listener object, so it is shared by all clicks on the button.
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    Amplitude.getInstance().logEvent("Agreement: accepted")
                    presenter.acceptAgreement()
                    // The flag is reset through the button's message queue after the delay, so a
                    // failed accept can be retried.
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })

        // start() runs last, after the presenter and the listeners exist, so callbacks find the
        // views wired.
        presenter.start()
    }

    private fun setOnScrollListener() {
        svAgreement.viewTreeObserver.addOnScrollChangedListener {
            // Example: scrollY 400 plus viewport 600 is at least the text height 1000, so the
            // button shows. Nothing here hides it again.
            if (svAgreement.scrollY + svAgreement.height >= tvAgreement.height) {
                btnAccept.visibility = View.VISIBLE
            }
        }
    }

    override fun showAgreementText(title: String, content: String) {
        tvAgreementTitle.text = title
        tvAgreement.apply {
            text = content
            // The height comparison needs the TextView measured with the new text, so it runs 50
            // ms later instead of right away.
            postDelayed({ setAcceptButtonVisibility() }, 50)
        }
    }

    private fun setAcceptButtonVisibility() {
        // Text shorter than the viewport never scrolls, so the scroll listener would never reveal
        // the button; this check covers that case.
        if (tvAgreement.height <= svAgreement.height) {
            btnAccept.visibility = View.VISIBLE
        }
    }

    override fun goToRegister(phoneNumber: String, url: String) {
        startActivity(RegisterUserActivity.createIntent(this, url, phoneNumber, true))
        finish()
    }

    /**
     * The intent always passes true for the acceptance flag, whatever policyAccepted holds.
     */
    override fun goSignUpExisting(phoneNumber: String, url: String, policyAccepted: Boolean?) {
        startActivity(PhoneLoginActivity.createIntentForSignUpExisting(
                this, phoneNumber, true, url)
        )
        finish()
    }

    override fun closeAgreement() {
        finish()
    }

    override fun reloadAction() {
        // The retry action from the error view loads the text again.
        presenter.getAgreementText()
    }

    override fun showLoading() {
        switchToLoad(true)
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun onBackPressed() {
        if (canGoBack) {
            super.onBackPressed()
        } else {
            // When leaving is not allowed, the task goes to the background instead of finishing,
            // so the agreement is still open on return.
            moveTaskToBack(true)
        }
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_CAN_GO_BACK = "ru.team.extra.CAN_GO_BACK"
        private const val EXTRA_NEXT_STEP_URL = "ru.team.extra.NEXT_STEP_URL"
        private const val EXTRA_PHONE_NUMBER = "ru.team.extra.PHONE_NUMBER"

        fun createIntent(
                context: Context,
                canGoBack: Boolean,
                phoneNumber: String? = null,
                url: String? = null
        ): Intent {
            val intent = Intent(context, AgreementActivity::class.java)
            intent.putExtra(EXTRA_CAN_GO_BACK, canGoBack)
            // Null arguments add no extra, so onCreate's hasExtra check fails and the presenter
            // gets nulls.
            phoneNumber?.let { intent.putExtra(EXTRA_PHONE_NUMBER, it) }
            url?.let { intent.putExtra(EXTRA_NEXT_STEP_URL, it) }
            return intent
        }
    }
}
