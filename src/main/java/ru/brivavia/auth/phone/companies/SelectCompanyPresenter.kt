/*
 * Runs the two requests of the company picker: fetching the companies for a phone number, and
 * starting phone login for a chosen company. Each request calls showLoading first, is observed on
 * the UI scheduler and is added to the shared subscriptions. On success it calls showContent
 * before the result handler runs, and it reports errors through processError. stop clears those
 * subscriptions; start does nothing.
 */
package ru.brivavia.auth.phone.companies

import io.reactivex.Scheduler

import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.CompanyNetwork
import ru.brivavia.auth.GetAvailableCompanies
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread

class SelectCompanyPresenter(
        val view: View,
        private val getAvailableCompanies: GetAvailableCompanies,
        private val loginByPhone: LoginByPhone,
        @param:UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    override fun start() {

    }

    override fun stop() {
        subscriptions.clear()
    }

    fun getCompanies(phoneNumber: String) {

        view.showLoading()

        // On success the view is switched to content, then the list is handed to showCompanies; on
        // error only showError runs.
        subscriptions += getAvailableCompanies.execute(GetAvailableCompanies.Params(phoneNumber))
                .observeOn(uiScheduler)
                .doOnSuccess { view.showContent() }
                .subscribe(
                        { d ->
                            view.showCompanies(d)
                        },
                        { error ->
                            processError(error)
                        }
                )
    }

    fun startLoginBySMS(number: String, companyNetwork: CompanyNetwork) {
        view.showLoading()

        // The login params carry the phone number, null, the company and MainApp.version.
        subscriptions += loginByPhone.execute(LoginByPhone.Params(number, null, companyNetwork, MainApp.version))
                .observeOn(uiScheduler)
                .doOnSuccess { view.showContent() }
                .subscribe(
                        { state: AuthState ->
                            when (state) {
                                is AuthState.GetToken -> view.goToCodeConfirmation(state.url, state.confirmationId)
                                is AuthState.RegisterUser -> view.goToRegister(state.phoneNumber, state.url)
                                is AuthState.GoToAcceptPolicy -> view.goToAcceptPolicy(state.phoneNumber, state.url)
                                else -> {}
                            }
                        },
                        { error ->
                            processError(error)
                        }
                )
    }

    fun processError(error: Throwable) {
        // The throwable's message may be null and is passed on unchanged.
        view.showError(error.message)
    }

    interface View {
        fun showContent()

        fun showCompanies(companies: List<CompanyNetwork>)

        fun showLoading()

        fun showError(message: String?)

        fun goToCodeConfirmation(url: String, confirmId: String)

        fun goToRegister(phoneNumber: String, url: String)

        fun goToAcceptPolicy(phoneNumber: String, url: String)

        fun showBrowserLink()
    }
}
