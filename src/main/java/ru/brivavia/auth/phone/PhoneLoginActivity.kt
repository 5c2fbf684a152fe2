/*
 * Runs the phone-number login screen. The phone field is masked with the current country code as a
 * prefix, and the send button is enabled once enough characters are typed. On send, the field text
 * goes to the presenter. The presenter answers through the View overrides, which either switch the
 * screen to its main or error state or open the next screen: code confirmation, registration,
 * company choice, policy acceptance or help. The presenter is created in onCreate, where either
 * signupExisting or start is called, and it is stopped in onDestroy. Picking a country returns
 * through onActivityResult, which rebuilds the mask.
 */
package ru.brivavia.auth.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude
import com.redmadrobot.inputmask.MaskedTextChangedListener

import kotlinx.android.synthetic.main.activity_phone_login.*

import org.jetbrains.anko.browse
import org.jetbrains.anko.textChangedListener

import ru.brivavia.agreement.AgreementActivity
import ru.brivavia.auth.email.EmailLoginActivity
import ru.brivavia.auth.fail.FailActivity
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.auth.phone.companies.SelectCompanyActivity
import ru.brivavia.auth.phone.countries.CountriesCodesActivity
import ru.brivavia.auth.signup.RegisterUserActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.hideSoftKeyboard
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.extensions.setTextWithSelection
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.internal.di.Injection
import ru.team.R

class PhoneLoginActivity : BaseActivity(), LoadState, PhoneLoginPresenter.View {

    override val mainView: View
        get() = vgContainer

    private lateinit var presenter: PhoneLoginPresenter
    private lateinit var termsOfUseUrl: String

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    /**
     * The country code serves as the mask prefix and as part of the send-button length threshold,
     * so changing it affects both.
     */
    @Deprecated("move to presenter or useCase")
    private var countryCode = "+7"
    /**
     * The listener is kept so it can be removed before a new mask is attached; otherwise two masks
     * would both reformat the same field.
     */
    private var phoneMaskListener: MaskedTextChangedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_login)

        termsOfUseUrl = getString(R.string.terms_of_use_url)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        setOnClickListeners()

        Amplitude.getInstance().logEvent("Opened PhoneLogin")

        presenter = PhoneLoginPresenter(
            view = this,
            loginByPhone = Injection.providePhoneLoginInteractor(this),
            signUpExisting = Injection.provideSignupExistingUser(this),
            networkSettings = Injection.provideNetworkSettings(this),
            uiScheduler = Injection.uiScheduler
        )

        // The mask must be attached before the prefix is written, so that the prefix written below
        // is formatted by it.
        updatePhoneTextListener()

        // The floating hint animation is turned off while the prefix is filled in and turned back
        // on afterwards.
        tilPhone.isHintAnimationEnabled = false
        etPhone.setTextWithSelection(countryCode)
        tilPhone.isHintAnimationEnabled = true

        // When the intent comes from createIntentForSignUpExisting, the loader is shown at once
        // and signupExisting is called instead of start. Missing string extras arrive as null.
        val isSignupExisting = intent.getBooleanExtra(EXTRA_SIGN_UP_EXISTING, false)
        if (isSignupExisting) {
            switchToLoad(true)

            val phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER)
            val url = intent.getStringExtra(EXTRA_NET_ADDRESS)
            val policyAccepted = intent.getBooleanExtra(EXTRA_POLICY_ACCEPTED, false)

            presenter.signupExisting(phoneNumber, url, policyAccepted)
        } else {
            presenter.start()
        }
    }

    override fun openExplanation() {
        startActivity(FailActivity.createIntentFromAuth(this))
    }

    override fun showInteractionNoticePopup() {
        AlertDialog.Builder(this)
            .setTitle(R.string.phone_login_interaction_notice_popup_title)
            .setMessage(R.string.phone_login_interaction_notice_popup_text)
            .setPositiveButton(R.string.phone_login_interaction_notice_popup_button) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun setOnClickListeners() {
        btnSendCode.onClick { sendCodeClick() }
        etCountry.onClick {
            startActivityForResult(
                CountriesCodesActivity.createIntent(this@PhoneLoginActivity),
                REQUEST_COUNTRIES
            )
        }
        // This listener is separate from the mask listener and only toggles the send button.
        etPhone.textChangedListener { onTextChanged { charSequence, _, _, _ ->
            charSequence?.let {
                // The length counts the formatted text, spaces included. With "+7" and a minimum
                // of 1, the threshold is 3, so "+7 9" (4 characters) already enables the button.
                btnSendCode.isEnabled = it.length > countryCode.length + MIN_DIGITS_TO_SEND_ENABLE
            }
        } }
        btnEmailLogin.onClick {
            Amplitude.getInstance().logEvent("PhoneLogin: clicked on email login")
            startActivity(EmailLoginActivity.createIntent(this))
        }
        btnTermsOfUse.onClick {
            Amplitude.getInstance().logEvent("PhoneLogin: clicked on terms of use")
            // Anko's browse returns false when no app can open the URL, and in that case an alert
            // is shown instead.
            if (!browse(termsOfUseUrl)) showBrowserNotExistsAlert()
        }
        btnFeedback.onClick { presenter.onFeedbackButtonClick() }
    }

    override fun openFeedback() {
        startActivity(FeedbackActivity.createIntent(this))
    }

    override fun openProblemExplanation() {
        startActivity(FailActivity.createIntentFromSms(this))
    }

    private fun showBrowserNotExistsAlert() {
        AlertDialog.Builder(this)
            .setMessage(R.string.browser_not_exist)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun hideHelp() {
        btnFeedback.visibility = View.GONE
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity is torn down, while the view it calls back
        // into still exists.
        presenter.stop()
        super.onDestroy()
    }

    private fun sendCodeClick() {
        Amplitude.getInstance().logEvent("PhoneLogin: clicked on send code")

        hideSoftKeyboard()
        // The loader is shown before login, and each presenter callback then switches back to the
        // main or error state.
        switchToLoad()
        presenter.login(etPhone.text.toString())
    }

    private fun updatePhoneTextListener() {
        phoneMaskListener?.let { etPhone.removeTextChangedListener(it) }
        // The mask places the country code before ten digits, grouped three, three, two, two.
        phoneMaskListener = MaskedTextChangedListener("$countryCode [000] [000] [00] [00]", false, etPhone, null, null)
        etPhone.addTextChangedListener(phoneMaskListener!!)
    }

    /**
     * Retry from the error view only returns to the form; it does not resend the request.
     */
    override fun reloadAction() {
        switchToMain(true)
    }

    /**
     * A result other than RESULT_OK, such as a cancelled country picker, returns here and leaves
     * the code, mask and field untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            REQUEST_COUNTRIES -> {
                // This local value shadows the field of the same name. A null code keeps the
                // previous prefix in the field, but the mask is still rebuilt.
                val countryCode = CountriesCodesActivity.unpackCountryCode(data)
                val countryName = CountriesCodesActivity.unpackCountryName(data)
                if (countryCode != null) this.countryCode = countryCode
                updatePhoneTextListener()
                etCountry.setText(countryName)
                // The phone field is reset to just the new prefix, which drops any digits typed
                // under the old country.
                etPhone.setTextWithSelection(countryCode)
            }
        }
    }

    override fun showNotRegisteredText() {
        switchToMain()
        AlertDialog.Builder(this)
            .setTitle(R.string.phone_login_not_registered_title)
            .setMessage(R.string.phone_login_not_registered)
            .setPositiveButton(R.string.phone_login_not_registered_button) { dialog, _ -> dialog.cancel() }
            .show()
    }

    override fun goToCodeConfirmation(url: String, confirmId: String) {
        switchToMain()
        startActivity(AuthCodeActivity.createIntent(this, url, confirmId))
    }

    override fun goToRegister(phoneNumber: String, url: String) {
        switchToMain()
        startActivity(RegisterUserActivity.createIntent(this, url, phoneNumber))
    }

    /**
     * The url argument is not used here; only the phone number is passed on to phone confirmation.
     */
    override fun goToCreateCompany(phoneNumber: String, url: String) {
        switchToMain()
        startActivity(AuthCodeActivity.confirmPhone(this, phoneNumber))
    }

    override fun goToChooseCompany(phoneNumber: String) {
        switchToMain()
        startActivity(SelectCompanyActivity.createIntent(this, phoneNumber))
    }

    /**
     * The presenter's message is shown in the error view; retry from there goes through
     * reloadAction.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun goToAcceptPolicy(phoneNumber: String, url: String) {
        switchToMain()
        startActivity(AgreementActivity.createIntent(this, true, phoneNumber, url))
    }

    companion object {
        /**
         * This request code links the country picker's result back to the REQUEST_COUNTRIES branch
         * in onActivityResult.
         */
        private const val REQUEST_COUNTRIES = 111
        /**
         * This is the number of characters beyond the country code prefix that the field must
         * exceed before sending is allowed.
         */
        private const val MIN_DIGITS_TO_SEND_ENABLE = 1

        private const val EXTRA_PHONE_NUMBER = "ru.team.extra.PHONE_NUMBER"
        private const val EXTRA_POLICY_ACCEPTED = "ru.team.extra.POLICY_ACCEPTED"
        private const val EXTRA_SIGN_UP_EXISTING = "ru.team.extra.SIGN_UP_EXISTING"
        private const val EXTRA_NET_ADDRESS = "ru.team.extra.NET_ADDRESS"

        fun createIntent(context: Context) = Intent(context, PhoneLoginActivity::class.java)

        /**
         * Builds the intent for the sign-up-existing path. It sets the flag that onCreate checks,
         * along with the number, policy flag and address read there.
         */
        fun createIntentForSignUpExisting(
            context: Context,
            phoneNumber: String,
            acceptedPolicy: Boolean?,
            url: String
        ) =
            Intent(context, PhoneLoginActivity::class.java).apply {
                putExtra(EXTRA_PHONE_NUMBER, phoneNumber)
                putExtra(EXTRA_POLICY_ACCEPTED, acceptedPolicy)
                putExtra(EXTRA_SIGN_UP_EXISTING, true)
                putExtra(EXTRA_NET_ADDRESS, url)
            }
    }
}
