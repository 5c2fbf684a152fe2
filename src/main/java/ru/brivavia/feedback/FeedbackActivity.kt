/*
 * Runs the support form. The screen checks the message, gathers the optional fields and hands
 * everything to FeedbackPresenter, which answers through the View callbacks: success closes the
 * form, and an error shows a dialog. The presenter also decides whether the company field is
 * shown. The presenter is started in onCreate and stopped in onDestroy.
 */
package ru.brivavia.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_feedback.*

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.internal.di.Injection
import ru.team.R

import timber.log.Timber

/**
 * Support form: the message goes to the support service with the app, version and device data.
 */
class FeedbackActivity : BaseActivity(), FeedbackPresenter.View {

    companion object {
        /**
         * Phone number used to prefill the form; a null extra leaves the field empty.
         */
        private const val EXTRA_PHONE = "ru.team.extra.FEEDBACK_PHONE"

        fun createIntent(context: Context, phone: String? = null): Intent {
            return Intent(context, FeedbackActivity::class.java).apply {
                putExtra(EXTRA_PHONE, phone)
            }
        }
    }

    private lateinit var presenter: FeedbackPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feedback)
        supportActionBar?.setTitle(R.string.feedback_title)
        Amplitude.getInstance().logEvent("Opened Feedback")

        etPhone.setText(intent.getStringExtra(EXTRA_PHONE))
        btnSend.setOnClickListener { send() }

        presenter = FeedbackPresenter(this, Injection.provideFeedback(this), Injection.uiScheduler)
        presenter.start()
    }

    private fun send() {
        // The text is trimmed, so a message made only of spaces counts as empty and is refused.
        val text = etMessage.text.toString().trim()
        if (text.isEmpty()) {
            etMessage.error = getString(R.string.feedback_empty_message)
            return
        }
        // The button stays disabled until onError re-enables it or feedbackSent closes the screen,
        // so one message can't be sent twice while the first is on its way.
        btnSend.isEnabled = false
        presenter.sendFeedback(
            getString(R.string.app_name),
            etCompany.valueOrNull(),
            etEmail.valueOrNull(),
            etPhone.valueOrNull(),
            etLogin.valueOrNull(),
            text
        )
    }

    /**
     * Hidden and blank fields are sent as null.
     */
    private fun EditText.valueOrNull(): String? =
        text.toString().trim().takeIf { visibility == View.VISIBLE && it.isNotEmpty() }

    override fun feedbackSent() {
        toast(R.string.feedback_sent)
        // Closes the form after success, so the typed text is not kept.
        finish()
    }

    override fun showCompany() {
        etCompany.visibility = View.VISIBLE
    }

    override fun hideCompany() {
        etCompany.visibility = View.GONE
    }

    override fun onError(throwable: Throwable) {
        Timber.e(throwable)
        // Re-enabled so the user can retry with the same text still in the fields.
        btnSend.isEnabled = true
        AlertDialog.Builder(this)
            .setMessage(R.string.feedback_not_sent)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }
}
