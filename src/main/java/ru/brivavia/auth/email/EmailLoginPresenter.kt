/*
 * Drives the email login screen. On start it hides the help or forgot-password controls depending
 * on MainApp flags, then loads any saved network and login into the view. A login attempt removes
 * spaces from the network and phone and runs LoginByEmail, and it saves the network and login only
 * after that completes. Results come back on the UI scheduler. All disposables are added to the
 * inherited subscriptions.
 */
package ru.brivavia.auth.email

import io.reactivex.Scheduler

import ru.brivavia.MainApp
import ru.brivavia.auth.GetUserLoginData
import ru.brivavia.auth.LoginByEmail
import ru.brivavia.auth.SaveUserLoginData
import ru.brivavia.auth.UserLoginData
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.ServerError
import ru.brivavia.utils.rx.UiThread
import ru.team.R

import timber.log.Timber

class EmailLoginPresenter(
        val view: View,
        private val loginByEmail: LoginByEmail,
        private val getUserLoginData: GetUserLoginData,
        private val saveUserLoginData: SaveUserLoginData,
        @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    /**
     * Starts true only when MainApp.isMarka(). While it is true, login() shows the email text and
     * main view instead of logging in. switchSeen() clears it.
     */
    public var shouldSeePopup: Boolean = MainApp.isMarka()

    interface View {
        fun showNetError()
        fun showMain()
        fun showEmailText()
        fun onLoginSuccess()
        fun onLoginDataLoaded(network: String, login: String)
        fun showError(message: String?)
        fun showError(messageRes: Int)
        fun hideHelp()
        fun hideForgetPassword()
    }

    override fun start() {
        if (MainApp.isMarka())
            view.hideHelp()
        if (MainApp.isUley())
            view.hideForgetPassword()
        getUserLoginData()
    }

    fun switchSeen() {
        shouldSeePopup = false;
    }

    private fun getUserLoginData() {
        // The saved data may be null, and then the view is left unchanged. Load errors are logged
        // and shown through processError.
        subscriptions += getUserLoginData
                .execute(null)
                .observeOn(uiScheduler)
                .subscribe({ data ->
                    data?.let { view.onLoginDataLoaded(it.netAddress, it.login) }
                }, { processError(it) })
    }

    fun login(network: String, login: String, password: String, phone: String?) {
        if (shouldSeePopup) {
            view.showEmailText()
            view.showMain();
            return
        }

        // Spaces are removed, so "12 34" is sent and saved as "1234". A null phone stays null.
        val clearedNetwork = network.replace(" ", "")
        val clearedPhone = phone?.replace(" ", "")
        // Because of andThen, the login data is saved only after the login completes; a failed
        // login skips the save.
        subscriptions += loginByEmail
                .execute(LoginByEmail.Params(clearedNetwork, login, password, clearedPhone))
                .andThen(saveUserLoginData.execute(SaveUserLoginData.Params(UserLoginData(clearedNetwork, login))))
                .observeOn(uiScheduler)
                .subscribe({ view.onLoginSuccess() }, { e ->
                    if (e is ServerError && "invalid_grant".equals(e.errorType, ignoreCase = true)) {
                        // An invalid_grant server error, matched ignoring case, gets the fixed
                        // wrong-login-or-password text. Every other error shows its own message.
                        view.showError(R.string.email_login_error_wrong_login_or_pass)
                    } else {
                        if (e is RuntimeException)
                            processError(e)
                        else
                            processError(e)
                    }
                })
    }

    /**
     * Logs the error and shows its message, which may be null.
     */
    fun processError(error: Throwable) {
        Timber.e(error)
        view.showError(error.message)
    }
}
