/*
 * Drives an agreement screen by loading the agreement text and then accepting it, either during
 * registration or as an updated agreement. Loading, content, errors and navigation are all
 * reported through View. Each action shows loading, runs a use case observed on uiScheduler, and
 * adds the subscription to the inherited subscriptions. The accept URL from the loaded text is
 * kept in shared state, so the registration accept path needs the text to have loaded first.
 */
package ru.brivavia.agreement

import io.reactivex.Scheduler
import ru.brivavia.auth.AcceptRegistrationAgreement
import ru.brivavia.auth.AcceptUpdatedAgreement
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.GetAgreementText
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class AgreementPresenter(
    private val view: View,
    private val getAgreementText: GetAgreementText,
    private val acceptAgreement: AcceptUpdatedAgreement,
    private val acceptRegistrationAgreement: AcceptRegistrationAgreement,
    @UiThread private val uiScheduler: Scheduler,
    private val phoneNumber: String?,
    private val nextStepUrl: String?
) : SubscriptionsPresenter() {

    /**
     * Set only when the agreement text loads; reading it on the registration path before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var acceptRegistrationUrl: String

    override fun start() {
        getAgreementText()
    }

    fun getAgreementText() {
        view.showLoading()
        subscriptions += getAgreementText.execute(GetAgreementText.Params(nextStepUrl))
            .observeOn(uiScheduler)
            .doOnSuccess { view.showContent() }
            .subscribe(
                { usageRule ->
                    acceptRegistrationUrl = usageRule.acceptUrl
                    view.showAgreementText(
                        usageRule.agreementTitle,
                        usageRule.agreementText
                    )
                },
                this::processError
            )
    }

    fun acceptAgreement() {
        view.showLoading()
        // The registration path needs both values; for example, a nextStepUrl with a null
        // phoneNumber still falls through to the updated-agreement acceptance.
        if (nextStepUrl != null && phoneNumber != null) {
            acceptRegistrationAgreement(phoneNumber)
        } else {
            acceptUpdatedAgreement()
        }
    }

    private fun acceptUpdatedAgreement() {
        subscriptions += acceptAgreement.execute(null)
            .observeOn(uiScheduler)
            .doOnComplete { view.showContent() }
            .subscribe(
                { view.closeAgreement() },
                this::processError
            )
    }

    private fun acceptRegistrationAgreement(phoneNumber: String) {
        // Any AuthState other than RegisterUser or SkipRegistration is ignored, leaving content
        // shown with no navigation.
        subscriptions += acceptRegistrationAgreement
            .execute(AcceptRegistrationAgreement.Params(phoneNumber, acceptRegistrationUrl))
            .observeOn(uiScheduler)
            .doOnSuccess { view.showContent() }
            .subscribe(
                { authState ->
                    when (authState) {
                        is AuthState.RegisterUser ->
                            view.goToRegister(authState.phoneNumber, authState.url)
                        is AuthState.SkipRegistration ->
                            view.goSignUpExisting(authState.phoneNumber, authState.url, true)
                        else -> {}
                    }
                },
                this::processError
            )
    }

    /**
     * Logs the error and passes its possibly null message to the view.
     */
    fun processError(error: Throwable) {
        Timber.e(error)
        view.showError(error.message)
    }

    interface View {
        fun showLoading()
        fun showAgreementText(title: String, content: String)
        fun showError(message: String?)
        fun showContent()
        fun closeAgreement()
        fun goToRegister(phoneNumber: String, url: String)
        fun goSignUpExisting(phoneNumber: String, url: String, policyAccepted: Boolean?)
    }
}
