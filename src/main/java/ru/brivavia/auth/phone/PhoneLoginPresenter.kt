/*
 * Drives the phone login screen by turning user actions into auth requests and routing the
 * resulting state to the view. start and onFeedbackButtonClick pick view actions from the MainApp
 * flavor checks. login and signupExisting strip spaces from the number, run their use case,
 * observe on uiScheduler and hand each AuthState to handler. handler maps that state to one View
 * navigation call. Failures are logged and their message shown, and each subscription is added to
 * the inherited subscriptions container.
 */
package ru.brivavia.auth.phone

import io.reactivex.Scheduler
import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.auth.SignUpExisting
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class PhoneLoginPresenter(private val view: View,
                          private val loginByPhone: LoginByPhone,
                          private val signUpExisting: SignUpExisting,
                          private val networkSettings: NetworkSettings,
                          @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    /**
     * Because when stops at the first true branch, the isMarka branch wins if both checks are
     * true, and nothing happens if neither is.
     */
    override fun start() {
        when {
            // Если авторизация через морку, то показываем разметную всплывашку с инфой
            MainApp.isMarka() -> {
                view.hideHelp()
                view.showInteractionNoticePopup()
            }
            // Если авторизация через царство, то показываем экран с поясняшкой
            MainApp.isKingdom() -> view.openExplanation()
        }
    }

    fun onFeedbackButtonClick() {
        val isKingdom = MainApp.isKingdom()
        when {
            isKingdom -> view.openProblemExplanation()
            !isKingdom -> view.openFeedback()
        }
    }

    /**
     * Logs whether the raw number equals the constant, but switches baseUrl only when the number
     * with spaces removed matches. For example, "+7 000 000 00 00" switches it.
     */
    private fun checkIfTestUrl(number: String) {
        val phone = "+70000000000"
        val isTestNumber = number == phone
        Timber.i("Number: $number, test: $phone, is_test: $isTestNumber")
        if (number.replace(" ", "") == phone) {
            networkSettings.baseUrl = "https://stage.example/net_home/"
        }
    }

    fun login(number: String) {
        val phoneNumber = number.replace(" ", "")

        // Runs before the request is built, so any baseUrl change is made before execute is
        // called.
        checkIfTestUrl(number)
        plusAssign(
            subscriptions,
            loginByPhone.execute(LoginByPhone.Params(phoneNumber, null, null, MainApp.getVersion()))
                .observeOn(uiScheduler)
                .subscribe({ handler(it) }, this::processError)
        )
    }

    fun signupExisting(number: String, url: String, policyAccepted: Boolean) {
        val phoneNumber = number.replace(" ", "")

        plusAssign(
            subscriptions,
            signUpExisting.execute(SignUpExisting.Params(phoneNumber, policyAccepted, url, MainApp.getVersion()))
                .observeOn(uiScheduler)
                .subscribe({ handler(it) }, this::processError)
        )
    }

    /**
     * States not listed fall into the else branch and leave the screen unchanged.
     */
    private fun handler(authState: AuthState) {
        when (authState) {
            is AuthState.ChoseCompany -> view.goToChooseCompany(authState.phoneNumber)
            is AuthState.CreateCompany -> view.goToCreateCompany(authState.phoneNumber, authState.url)
            is AuthState.GetToken -> view.goToCodeConfirmation(authState.url, authState.confirmationId)
            is AuthState.RegisterUser -> view.goToRegister(authState.phoneNumber, authState.url)
            is AuthState.GoToAcceptPolicy -> view.goToAcceptPolicy(authState.phoneNumber, authState.url)
            is AuthState.ShowNotRegisteredText -> view.showNotRegisteredText()
            else -> {}
        }
    }

    /**
     * Throwable.message can be null, which is why View.showError takes String?.
     */
    fun processError(error: Throwable) {
        Timber.e(error)
        view.showError(error.message)
    }

    /**
     * The navigation, error and not-registered methods are called from subscribers after
     * observeOn(uiScheduler).
     */
    interface View {
        fun goToChooseCompany(phoneNumber: String)
        fun goToCreateCompany(phoneNumber: String, url: String)
        fun goToCodeConfirmation(url: String, confirmId: String)
        fun goToAcceptPolicy(phoneNumber: String, url: String)
        fun goToRegister(phoneNumber: String, url: String)
        fun showError(message: String?)
        fun showInteractionNoticePopup()
        fun showNotRegisteredText()

        fun openExplanation()
        fun openProblemExplanation()
        fun openFeedback()
        fun hideHelp()
    }
}
