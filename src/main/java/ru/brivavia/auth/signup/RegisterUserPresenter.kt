/*
 * Sends a registration request built from the form values and reports the result back on the UI
 * scheduler. The phone number is reduced to digits, and a false policy flag becomes null before
 * the request is built. Each subscription goes into the inherited subscriptions collection.
 */
package ru.brivavia.auth.signup

import io.reactivex.Scheduler
import io.reactivex.functions.Consumer
import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.RegisterUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread

class RegisterUserPresenter(val view: View,
                            private val registerUser: RegisterUser,
                            @UiThread private val uiScheduler: Scheduler)
    : SubscriptionsPresenter() {

    override fun start() {}

    fun register(
            url: String,
            phoneNumber: String,
            name: String,
            lastName: String,
            position: String,
            subDivision: String,
            policyAccepted: Boolean
    ) {
        // Params only ever receives true or null, never false.
        val accepted: Boolean? = if (policyAccepted) true else null
        subscriptions += registerUser.execute(RegisterUser.Params(url,
                phoneNumber.replace(numberFormatRegex, ""),
                name, lastName, position, subDivision, accepted, MainApp.version))
                .observeOn(uiScheduler)
                .subscribe(Consumer {
                    // Any other AuthState is ignored, which leaves the view in its load state.
                    if (it is AuthState.GetToken) view.goToCodeConfirmation(it.url, it.confirmationId)
                }, ::processError)
    }

    fun processError(error: Throwable) {
        view.showError(error.message)
    }

    interface View {
        fun goToCodeConfirmation(url: String, confirmId: String)

        fun showError(message: String?)
    }

    /**
     * Matches each run of one or more non-digit characters.
     */
    private val numberFormatRegex = "\\D+".toRegex()
}
