/*
 * Lets the user request a password restore for a network address and login, both prefilled from
 * the extras that withAuthData packs into the intent. Tapping the restore button validates both
 * fields, shows the load view and hands the values to RestorePasswordPresenter. The presenter
 * calls back into showSuccessRestoredDialog or showError, and the cross-fade animator switches
 * between the form, load and error views. The presenter and animator states are set up in onCreate
 * before listeners are attached, so a tap never reaches an uninitialized presenter.
 */
package ru.brivavia.auth.restore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_restore_password.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.createDefaultErrorView
import ru.brivavia.base.states.createDefaultLoadView
import ru.brivavia.internal.di.Injection
import ru.team.R

class RestorePasswordActivity : BaseActivity(), LoadState, RestorePasswordPresenter.View {

    companion object {

        private const val EXTRA_NETWORK_URL = "extra.NETWORK_URL"
        private const val EXTRA_USER_LOGIN = "extra.USER_LOGIN"

        /**
         * Builds the launch intent; onCreate reads both extras back into the address and login
         * fields.
         */
        fun withAuthData(context: Context, networkUrl: String, userLogin: String): Intent {
            return Intent(context, RestorePasswordActivity::class.java).apply {
                putExtra(EXTRA_NETWORK_URL, networkUrl)
                putExtra(EXTRA_USER_LOGIN, userLogin)
            }
        }
    }

    private lateinit var presenter: RestorePasswordPresenter
    override lateinit var tvErrorMessage: TextView

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator

    override val mainView: View get() {
        return vgContainer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_restore_password)

        etNetAddress.setText(intent.getStringExtra(EXTRA_NETWORK_URL))
        // Puts the cursor at the end of the prefilled address so typing appends to it.
        etNetAddress.setSelection(etNetAddress.text!!.length)
        etLogin.setText(intent.getStringExtra(EXTRA_USER_LOGIN))

        Amplitude.getInstance().logEvent("Opened RestorePassword")

        presenter = RestorePasswordPresenter(this, Injection.provideRestorePassword(this),
                Injection.uiScheduler)

        // Must run before the addState calls below, since they use the lateinit
        // viewCrossFadeAnimator.
        initCrossFadeAnimator()
        viewCrossFadeAnimator.addState(ViewCrossFadeAnimator.LOAD, createDefaultLoadView(this, this))
        viewCrossFadeAnimator.addState(ViewCrossFadeAnimator.ERROR, createDefaultErrorView(this, this,
                R.string.data_loading_back))

        setListeners()

        // Starts on the form rather than the load or error view.
        switchToMain(false)
    }

    private fun setListeners() {
        btnRestore.setOnClickListener(object: View.OnClickListener {

            // Ignores repeat taps until DEFAULT_DELAY_MS has passed, so a double tap sends only
            // one restore request.
            var notClicked = true

            override fun onClick(view: View) {
                if(notClicked) {
                    notClicked = false
                    checkFieldsAndRestore()
                    view.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                }
            }
        })
    }

    /**
     * Checks both fields on every call, so both errors can show at once. Only the trimmed text is
     * checked for emptiness, but the untrimmed text is what goes to the presenter.
     */
    fun checkFieldsAndRestore() {
        Amplitude.getInstance().logEvent("RestorePassword: clicked on restore")

        var canRestore = true

        if (etNetAddress.text.toString().trim().isEmpty()) {
            tilNetAddress.error = getString(R.string.email_login_fill_required)
            tilNetAddress.isErrorEnabled = true
            canRestore = false
        } else {
            tilNetAddress.isErrorEnabled = false
            tilNetAddress.error = null
        }

        if (etLogin.text.toString().trim().isEmpty()) {
            tilLogin.error = getString(R.string.email_login_fill_required)
            tilLogin.isErrorEnabled = true
            canRestore = false
        } else {
            tilLogin.isErrorEnabled = false
            tilLogin.error = null
        }

        if (canRestore) {
            DisplayUtils.hideSoftKeyboard(this)
            switchToLoad()
            presenter.restorePassword(etNetAddress.text.toString(), etLogin.text.toString())
        }
    }

    /**
     * A null message leaves the error text empty while still switching to the error view.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showSuccessRestoredDialog() {
        Amplitude.getInstance().logEvent("RestorePassword: restored")

        switchToMain()

        // Linkify turns e-mail addresses in the message into link spans. The LinkMovementMethod
        // set on the dialog's message view below makes those links respond to taps.
        val s = SpannableString(getString(R.string.restore_password_password_successfully_restored))
        Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES)

        // The dialog cannot be cancelled, so OK is the only way out, and it closes this screen.
        AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, { _, _ -> finish() })
                .setCancelable(false)
                .show()
                .findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()

    }

    /**
     * Called from the error view; it returns to the form rather than retrying, so the user can
     * edit the fields first.
     */
    override fun reloadAction() {
        switchToMain()
    }

    /**
     * The presenter holds this activity as its view, so it is stopped here, where the activity's
     * lifetime ends.
     */
    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }
}
