/*
 * This is the screen where the user types an SMS code. It runs in one of two modes, chosen by
 * which extras the launching intent carries: login by SMS code (login URL and confirmation id) or
 * confirmation of a phone number (phone extra). onCreate builds an AuthCodePresenter, and user
 * actions are forwarded to it. The presenter answers through the View callbacks, which navigate to
 * another screen, show an error or return to the form. Loading, error and content states are
 * switched through LoadState, and the presenter is stopped in onDestroy.
 */
package ru.brivavia.auth.phone.code

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_auth_code.*

import ru.brivavia.auth.email.EmailLoginActivity
import ru.brivavia.auth.fail.FailActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.onboarding.OnboardingActivity
import ru.brivavia.onboarding.OnboardingPresenter
import ru.team.R

class AuthCodeActivity : BaseActivity(), LoadState, AuthCodePresenter.View {

    companion object {
        /**
         * These are the intent extra keys. The two factories fill separate sets of keys, and
         * isOnlyConfirm relies on that to pick the mode.
         */
        private val EXTRA_LOGIN_URL = "ru.brivavia.extra.LOGIN_URL"
        private val EXTRA_CONFIRMATION_ID = "ru.brivavia.extra.CONFIRMATION_ID"
        private val EXTRA_PHONE = "ru.brivavia.extra.PHONE"

        /**
         * Builds the login-mode intent. With no phone extra, isOnlyConfirm is false, so Enter
         * sends the code together with these two values.
         */
        fun createIntent(context: Context, loginUrl: String, confirmationId: String): Intent {
            val intent = Intent(context, AuthCodeActivity::class.java)
            intent.putExtra(EXTRA_LOGIN_URL, loginUrl)
            intent.putExtra(EXTRA_CONFIRMATION_ID, confirmationId)
            return intent
        }

        /**
         * Builds the confirm-mode intent. The phone extra alone switches the screen to
         * confirm-only behaviour.
         */
        fun confirmPhone(context: Context, phone: String): Intent {
            val intent = Intent(context, AuthCodeActivity::class.java)
            intent.putExtra(EXTRA_PHONE, phone)
            return intent
        }
    }

    override val mainView: View get() = vgContainer

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    /**
     * This is read lazily once and is null when the screen was started by createIntent. The
     * phone!! uses below run only where isOnlyConfirm returned true, so phone is non-empty there.
     */
    private val phone by lazy { intent.getStringExtra(EXTRA_PHONE) }
    override lateinit var tvErrorMessage: TextView

    private lateinit var presenter: AuthCodePresenter

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_code)

        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)

        // Each listener debounces itself with its own flag. Taps are ignored until
        // DEFAULT_DELAY_MS after an accepted tap, so a double tap sends one request.
        btnEnter.setOnClickListener(object : View.OnClickListener { private var notClicked = true; override fun onClick(view: View) { if (notClicked) { notClicked = false; onEnterClick(); view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS) } } })

        btnFeedback.setOnClickListener(object : View.OnClickListener { private var notClicked = true; override fun onClick(view: View) { if (notClicked) { notClicked = false; presenter.clickedOnProblem(); view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS) } } })

        Amplitude.getInstance().logEvent("Opened AuthCode")

        val context = this
        // The presenter must exist before the confirm start below and before any tap reaches a
        // listener.
        presenter = AuthCodePresenter(this,
                Injection.provideAuthCodeInteractor(context),
                Injection.provideStartConfirmPhone(context),
                Injection.provideCompleteConfirmPhone(context),
                Injection.uiScheduler)

        // In confirm mode the process starts right away, and the loader stays up until the
        // presenter calls back.
        if (isOnlyConfirm()) {
            switchToLoad()
            presenter.startCompletePhone(phone!!)
        }
    }

    override fun openExplanation() {
        startActivity(FailActivity.createIntentFromSms(this))
    }

    override fun openFeedback() {
        startActivity(FeedbackActivity.createIntent(this, phone))
    }

    /**
     * Enabling the error also relabels Enter with the send-again text and cuts its top margin from
     * 142dp to 109.5dp. The margin is changed on the existing params object, so the parent must be
     * asked to lay out again.
     */
    override fun enableCodeError(enable: Boolean) {
        val params = btnEnter.getLayoutParams() as LinearLayout.LayoutParams
        if (enable) {
            tilAuthCode.error = getString(R.string.auth_code_incorrect_code)
            tilAuthCode.isErrorEnabled = true
            btnEnter.setText(R.string.auth_code_send_again)
            params.topMargin = DimensionUtils.getDp(109.5f)
        } else {
            tilAuthCode.isErrorEnabled = false
            tilAuthCode.error = null
            params.topMargin = DimensionUtils.getDp(142f)
        }
        btnEnter.parent.requestLayout()
    }

    internal fun onEnterClick() {
        Amplitude.getInstance().logEvent("AuthCode: clicked on enter")
        DisplayUtils.hideSoftKeyboard(this)

        // The loader is shown before the request. The presenter later ends it through showContent,
        // showError or a navigation callback.
        switchToLoad()
        if (isOnlyConfirm()) {
            presenter.completeConfirmPhone(etAuthCode.text.toString())
        } else {
            val loginUrl = intent.getStringExtra(EXTRA_LOGIN_URL)
            val confirmationId = intent.getStringExtra(EXTRA_CONFIRMATION_ID)
            presenter.loginBySmsCode(loginUrl, confirmationId, etAuthCode.text.toString())
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it finishes this activity.
     */
    override fun processStartConfirmPhoneError() {
        AlertDialog.Builder(this)
                .setMessage(R.string.auth_code_alert_code_enter_blocked)
                .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        finish()
                    }
                })
                .setCancelable(false)
                .show()
    }

    override fun onLoginFinished() {
        Amplitude.getInstance().logEvent("AuthCode: logged in")
        // Opens the main screen when checkIfNoFeatures returns true, and onboarding otherwise.
        // This activity is not finished here.
        if (OnboardingPresenter.checkIfNoFeatures()) {
            startActivity(MainActivity.createIntent(this))
        } else {
            startActivity(OnboardingActivity.createIntent(this))
        }
    }

    /**
     * This is the retry from the error view. Confirm mode restarts the phone confirmation, while
     * login mode just returns to the form so the user can resend the code.
     */
    override fun reloadAction() {
        if (isOnlyConfirm()) {
            switchToLoad()
            presenter.startCompletePhone(phone!!)
        } else if (!isOnlyConfirm()) {
            switchToMain(true)
        }
    }

    override fun showContent() {
        switchToMain(true)
    }

    override fun onConfirmedPhone() {
        Amplitude.getInstance().logEvent("AuthCode: confirmed phone")
        startActivity(EmailLoginActivity.forConfirmPhone(this, phone!!))
    }

    /**
     * A null message leaves the error text empty.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity is torn down.
        presenter.stop()
        super.onDestroy()
    }

    // A phone extra means the screen only confirms that phone instead of logging in by SMS code.
    private fun isOnlyConfirm(): Boolean {
        // An empty phone extra is treated the same as a missing one.
        return !phone.isNullOrEmpty()
    }
}
