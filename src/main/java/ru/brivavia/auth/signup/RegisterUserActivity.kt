/*
 * Registration form that checks the name and last name fields, then hands them to
 * RegisterUserPresenter together with the URL, phone number and policy flag carried in the
 * launching Intent. The presenter is created in onCreate and stopped in onDestroy. While it works,
 * the screen sits in the load state. It answers with goToCodeConfirmation, which opens
 * AuthCodeActivity, or with showError, which switches to the error state.
 */
package ru.brivavia.auth.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.amplitude.api.Amplitude
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.activity_register_user.*
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.extensions.onClickDebounce
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.internal.di.Injection
import ru.team.R

class RegisterUserActivity
    : BaseActivity()
    , LoadState
    , RegisterUserPresenter.View {

    companion object {

        private const val EXTRA_URL_IN = "ru.brivavia.extra.URL_IN"
        private const val EXTRA_PHONE_NUMBER_IN = "ru.brivavia.extra.PHONE_NUMBER_IN"
        private const val EXTRA_POLICY_ACCEPTED = "ru.brivavia.extra.POLICY_ACCEPTED"

        /**
         * Callers must build the Intent here, because registerUser reads these exact extras back;
         * policyAccepted defaults to false.
         */
        fun createIntent(context: Context, url: String, phoneNumber: String,
                         policyAccepted: Boolean = false): Intent {
            return Intent(context, RegisterUserActivity::class.java)
                    .putExtra(EXTRA_URL_IN, url)
                    .putExtra(EXTRA_PHONE_NUMBER_IN, phoneNumber)
                    .putExtra(EXTRA_POLICY_ACCEPTED, policyAccepted)
        }
    }

    override val mainView: View get() = vgContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_user)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        btnReady.onClickDebounce { registerUser() }
        Amplitude.getInstance().logEvent("Opened RegisterUser")
        presenter = RegisterUserPresenter(this, Injection.provideSignUpInteractor(this),
                Injection.uiScheduler)
        presenter.start()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    // Reloading after an error only returns to the form; nothing is sent again until the button is
    // pressed.
    override fun reloadAction() = switchToMain(true)

    private fun registerUser() {
        Amplitude.getInstance().logEvent("RegisterUser: registered")

        // Checks stop at the first blank field, so with both fields empty only tilName shows an
        // error and tilLastName keeps its earlier state.
        if (isErrorEnabled(etName, tilName))
            return
        if (isErrorEnabled(etLastName, tilLastName))
            return

        DisplayUtils.hideSoftKeyboard(this)
        // The load state stays up until the presenter calls goToCodeConfirmation or showError.
        switchToLoad()
        presenter.register(
                intent.getStringExtra(EXTRA_URL_IN), intent.getStringExtra(EXTRA_PHONE_NUMBER_IN),
                etName.text.toString(),
                etLastName.text.toString(),
                etPosition.text.toString(), etSubdivision.text.toString(),
                intent.getBooleanExtra(EXTRA_POLICY_ACCEPTED, false))
    }

    override fun goToCodeConfirmation(url: String, confirmId: String) {
        // Leaves the load state before navigating, so the form is visible again when the user
        // comes back.
        switchToMain()
        startActivity(AuthCodeActivity.createIntent(this@RegisterUserActivity, url, confirmId))
    }

    // Returns true and shows the required-field error when the text is empty or whitespace only;
    // otherwise clears the error and returns false.
    private fun isErrorEnabled(et: EditText, til: TextInputLayout): Boolean {
        return if (et.text.isBlank()) {
            til.error = getString(R.string.sign_up_fill_required)
            til.isErrorEnabled = true
            true
        }
        else {
            til.isErrorEnabled = false
            false
        }
    }

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override lateinit var tvErrorMessage: TextView

    // The message may be null, in which case the error text is set to null.
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    private lateinit var presenter: RegisterUserPresenter
}
