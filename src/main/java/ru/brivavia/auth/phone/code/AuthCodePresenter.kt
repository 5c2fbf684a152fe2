/*
 * Runs the SMS-code screen's phone confirmation and SMS login, sending each use case's result,
 * observed on the UI scheduler, to a View callback and keeping the subscription in the inherited
 * collection. Confirmation takes two steps: startCompletePhone stores the confirmation id the
 * server returns, and completeConfirmPhone later sends the entered code with that id.
 * loginBySmsCode is separate and takes its confirmation id as an argument. Failures from both
 * code-submitting calls go through processError, which tells a wrong-code server reply apart from
 * other errors.
 */
package ru.brivavia.auth.phone.code

import io.reactivex.Scheduler

import ru.brivavia.MainApp
import ru.brivavia.auth.CompleteConfirmPhone
import ru.brivavia.auth.LoginBySmsCode
import ru.brivavia.auth.StartConfirmPhone
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.ServerError
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class AuthCodePresenter(
        private val view: View,
        private val loginBySmsCode: LoginBySmsCode,
        private val startConfirmPhone: StartConfirmPhone,
        private val completeConfirmPhone: CompleteConfirmPhone,
        @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Written only by a successful startCompletePhone and read by completeConfirmPhone.
     */
    private var confirmationId: String? = null

    companion object {
        /**
         * Compared case-insensitively with a ServerError's message in processError to pick the
         * inline wrong-code state.
         */
        private const val ERROR_INCORRECT_CODE = "Неправильный код"
    }

    override fun start() {
    }

    fun clickedOnProblem() {
        when (MainApp.isKingdom()) {
            true -> view.openExplanation()
            false -> view.openFeedback()
        }
    }

    fun startCompletePhone(phone: String) {
        // Spaces are stripped, so "+7 900 123" is sent as "+7900123".
        val noSpacePhone = phone.replace(" ", "")

        subscriptions += startConfirmPhone.execute(StartConfirmPhone.Params(noSpacePhone, MainApp.version))
                .observeOn(uiScheduler).subscribe({
                    confirmationId = it
                    view.showContent()
                }, { e ->
                    Timber.e(e)
                    // A ServerError gets the view's dedicated start-confirmation handler; any
                    // other failure shows its message, which may be null.
                    if (e is ServerError) {
                        view.processStartConfirmPhoneError()
                    } else {
                        view.showError(e.message)
                    }
                })
    }

    fun completeConfirmPhone(code: String) {
        val noSpaceCode = code.replace(" ", "")
        Timber.i("ConfirmationId: $confirmationId")

        // Precondition: startCompletePhone must have succeeded first, otherwise the non-null
        // assertion throws before the request is built.
        subscriptions += completeConfirmPhone.execute(CompleteConfirmPhone.Params(confirmationId!!, noSpaceCode))
                .observeOn(uiScheduler).subscribe({
                    view.onConfirmedPhone()
                }, { e ->
                    processError(e)
                })
    }

    fun loginBySmsCode(url: String, confirmationId: String, code: String) {
        Timber.i("I am here")
        val noSpaceCode = code.replace(" ", "")

        subscriptions += loginBySmsCode.execute(LoginBySmsCode.Params(url, confirmationId, noSpaceCode))
                .observeOn(uiScheduler).doOnComplete { view.showContent() }
                .subscribe({
                    view.onLoginFinished()
                }, { throwable ->
                    processError(throwable)
                })
    }

    fun processError(throwable: Throwable) {
        Timber.e(throwable)
        if (throwable is ServerError) {
            // Example: a ServerError whose message matches the constant apart from letter case
            // shows content and flags the code field; a ServerError with any other message, and
            // any non-ServerError, ends in showError.
            if (throwable.message.equals(ERROR_INCORRECT_CODE, true)) {
                view.showContent()
                view.enableCodeError(true)
            } else {
                view.showError(throwable.message)
            }
        } else {
            view.showError(throwable.message)
        }
    }

    interface View {
        fun openExplanation()
        fun openFeedback()
        fun processStartConfirmPhoneError()
        fun showContent()
        fun showError(message: String?)
        fun enableCodeError(enable: Boolean)
        fun onConfirmedPhone()
        fun onLoginFinished()
    }
}
