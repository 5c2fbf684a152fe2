/*
 * Runs the email login screen. It collects a network address, a login and a password, rejects
 * blank fields, and passes the values to EmailLoginPresenter. The presenter answers through the
 * View callbacks: it fills saved data, reports success or errors, and hides the help or
 * password-restore buttons. Through LoadState, the screen cross-fades between the form, a loading
 * view and an error view. onCreate builds those views before it creates and starts the presenter,
 * and onDestroy stops the presenter before the activity goes away.
 */
package ru.brivavia.auth.email

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.amplitude.api.Amplitude
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.activity_email_login.*
import org.jetbrains.anko.browse
import ru.brivavia.auth.restore.RestorePasswordActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.createDefaultErrorView
import ru.brivavia.base.states.createDefaultLoadView
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.onboarding.OnboardingActivity
import ru.brivavia.onboarding.OnboardingPresenter
import ru.team.R
import timber.log.Timber

class EmailLoginActivity : BaseActivity(), EmailLoginPresenter.View, LoadState {

    private lateinit var presenter: EmailLoginPresenter
    private lateinit var termsOfUseUrl: String

    /**
     * Read lazily from the launching intent. It is null when the screen was opened with
     * createIntent rather than forConfirmPhone, and it is forwarded as-is to the feedback screen
     * and to presenter.login.
     */
    val phone: String? by lazy {
        intent.getStringExtra(EXTRA_PHONE_NUMBER)
    }

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    override val mainView: View
        get() = vgContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_login)

        termsOfUseUrl = getString(R.string.terms_of_use_url)

        // The address field starts with only the https scheme. selectAll selects that text, so the
        // first typed characters replace it.
        setTextWithoutHintAnimation(DEFAULT_ADDRESS_SCHEME, etNetAddress, tilNetAddress)
        etNetAddress?.selectAll()

        // Every button here uses the same guard: the first tap clears notClicked, and a posted
        // runnable sets it back after DELAY_MS. Repeat taps in that window are ignored, so a
        // double tap cannot start two logins or open a screen twice.
        btnEnter.setOnClickListener(object : View.OnClickListener {
            private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    onLoginClick()
                    view.postDelayed({ notClicked = true }, DELAY_MS)
                }
            }
        })
        btnTermsOfUse.setOnClickListener(object : View.OnClickListener {
            private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // browse reports failure when the URL cannot be opened, and that case shows
                    // the alert instead.
                    if (!browse(termsOfUseUrl)) {
                        showBrowserNotExistsAlert()
                    }
                    view.postDelayed({ notClicked = true }, DELAY_MS)
                }
            }
        })
        btnFeedback.setOnClickListener(object : View.OnClickListener {
            private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    startActivity(FeedbackActivity.createIntent(this@EmailLoginActivity, phone))
                    view.postDelayed({ notClicked = true }, DELAY_MS)
                }
            }
        })

        btnForget.setOnClickListener(object : View.OnClickListener {
            private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // The restore screen receives the current address and the login text, so the
                    // user does not have to type them again.
                    startActivity(RestorePasswordActivity.withAuthData(this@EmailLoginActivity,
                            address, etLogin.text.toString()))
                    view.postDelayed({ notClicked = true }, DELAY_MS)
                }
            }
        })

        // The animator and its LOAD and ERROR views are set up before the presenter is created and
        // started, so the state switches made from presenter callbacks have views to show.
        initCrossFadeAnimator()
        viewCrossFadeAnimator.addState(ViewCrossFadeAnimator.LOAD, createDefaultLoadView(this))
        viewCrossFadeAnimator.addState(ViewCrossFadeAnimator.ERROR,
                createDefaultErrorView(this, R.string.data_loading_back))

        Amplitude.getInstance().logEvent("Opened EmailLogin")

        presenter = EmailLoginPresenter(
                this,
                Injection.provideEmailLoginInteractor(this),
                Injection.provideGetUserLoginData(this),
                Injection.provideSaveUserLoginData(this),
                Injection.uiScheduler)
        presenter.start()
    }

    override fun showEmailText() {
        AlertDialog.Builder(this)
                .setTitle(R.string.email_login_official_email_notice_title)
                .setMessage(R.string.email_login_official_email_notice)
                .setPositiveButton(R.string.email_login_official_email_notice_button,
                        { dialog, _ ->
                            presenter.switchSeen()
                            dialog.dismiss()
                        })
                .show()
    }

    override fun hideHelp() {
        btnFeedback.visibility = View.GONE
    }

    override fun hideForgetPassword() {
        btnForget.visibility = View.GONE
    }

    private fun setTextWithoutHintAnimation(text: String, editText: EditText?, textInputLayout: TextInputLayout?) {
        // Hint animation is off while the text is set in code, so the floating hint jumps into
        // place without animating. It is turned back on afterwards so user typing animates
        // normally.
        textInputLayout?.isHintAnimationEnabled = false
        editText?.setText(text)
        textInputLayout?.isHintAnimationEnabled = true
    }

    override fun onLoginDataLoaded(network: String, login: String) {
        // The saved network value is forced to https before it is shown. Focus then moves to the
        // password field, because the other two fields are now filled.
        setTextWithoutHintAnimation(
                getCorrectNetworkAddress(network),
                etNetAddress,
                tilNetAddress)
        setTextWithoutHintAnimation(login, etLogin, tilLogin)
        etPassword.requestFocus()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }


    /**
     * Retrying from the error view just returns to the form. It does not repeat the login request.
     */
    override fun reloadAction() {
        switchToMain(true)
    }

    fun onLoginClick() {
        Amplitude.getInstance().logEvent("EmailLogin: clicked on login")
        // The address is checked only when this package uses a network field. A blank address
        // returns early, so the login and password errors are not refreshed on that click.
        if (NetworkSettings.Connection.withNetworkField(packageName) && etNetAddress.isErrorEnabled(tilNetAddress)) {
            return
        }
        // Because of short-circuiting, a blank login stops the password check, so only the login
        // field shows its error on that click.
        if (!etLogin.isErrorEnabled(tilLogin) && !etPassword.isErrorEnabled(tilPassword)) {
            DisplayUtils.hideSoftKeyboard(this)
            // The loading view stays up until the presenter calls onLoginSuccess or one of the
            // showError variants.
            switchToLoad()
            Timber.i("Address: $address")
            presenter.login(address, etLogin.text.toString(), etPassword.text.toString(), phone)
        }
    }

    override fun showMain() {
        switchToMain(true)
    }

    val address: String
        get() = if (NetworkSettings.Connection.withNetworkField(packageName)) {
            getCorrectNetworkAddress(etNetAddress?.text.toString())
        } else {
            NetworkSettings.Connection.getBaseCoreUrl(packageName)
        }

    // Forces the https scheme on the entered network address
    private fun getCorrectNetworkAddress(netAddress: String): String {
        return when {
            netAddress.contains(DEFAULT_ADDRESS_SCHEME) -> netAddress
            netAddress.contains(UNSAFE_ADDRESS_SCHEME) -> netAddress.replace(UNSAFE_ADDRESS_SCHEME, DEFAULT_ADDRESS_SCHEME)
            else -> DEFAULT_ADDRESS_SCHEME + netAddress
        }
    }

    override fun onLoginSuccess() {
        Amplitude.getInstance().logEvent("EmailLogin: logged in")
        // checkIfNoFeatures decides between the main screen and onboarding. finish removes the
        // login screen from the back stack in both cases.
        if (OnboardingPresenter.checkIfNoFeatures()) {
            startActivity(MainActivity.createIntent(this))
        } else {
            startActivity(OnboardingActivity.createIntent(this))
        }
        finish()
    }

    override fun showError(message: String?) {
        // The text is set before switching, so the error view already shows the new message when
        // it appears. A null message shows empty text.
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showNetError() {
        showError(getString(R.string.email_login_net_error))
    }

    override fun showError(messageRes: Int) {
        showError(getString(messageRes))
    }

    /**
     * Returns true and shows the required-field error when the text is blank; whitespace-only text
     * counts as blank. Otherwise it clears the error and returns false. A null EditText never
     * counts as an error.
     */
    private fun EditText?.isErrorEnabled(textInputLayout: TextInputLayout?): Boolean {
        if (this != null) {
            if (this.text?.isBlank()!!) {
                textInputLayout?.error = getString(R.string.email_login_fill_required)
                textInputLayout?.isErrorEnabled = true
                return true
            } else {
                textInputLayout?.isErrorEnabled = false
            }
        }
        return false
    }

    fun showBrowserNotExistsAlert() {
        AlertDialog.Builder(this)
                .setMessage(R.string.browser_not_exist)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    companion object {
        private const val UNSAFE_ADDRESS_SCHEME = "http://"
        private const val DEFAULT_ADDRESS_SCHEME = "https://"
        private const val EXTRA_PHONE_NUMBER = "ru.brivavia.extra.PHONE_NUMBER"

        fun createIntent(context: Context) = Intent(context, EmailLoginActivity::class.java)

        /**
         * This is the only factory that sets EXTRA_PHONE_NUMBER, which is what fills phone.
         */
        fun forConfirmPhone(context: Context, phone: String) =
                Intent(context, EmailLoginActivity::class.java).apply {
                    putExtra(EXTRA_PHONE_NUMBER, phone)
                }
    }
}
