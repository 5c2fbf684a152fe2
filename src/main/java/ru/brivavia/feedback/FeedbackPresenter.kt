/*
 * Sends user feedback through SendFeedbackUseCase and reports success or failure to its View. On
 * start it shows or hides the company field based on the app's package name.
 */
package ru.brivavia.feedback

import io.reactivex.Scheduler

import ru.brivavia.MainApp
import ru.brivavia.base.SubscriptionsPresenter

class FeedbackPresenter(
    private val view: FeedbackPresenter.View,
    private val feedback: SendFeedbackUseCase,
    private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    fun sendFeedback(
        appName: String, companyTitle: String?, email: String?, phoneNumber: String?, login: String?, text: String
    ) {
        // The result is observed on uiScheduler, so feedbackSent or onError runs there. The
        // subscription is added to subscriptions.
        subscriptions += feedback.execute(SendFeedbackUseCase.Params(appName, companyTitle, email, phoneNumber, login, text))
            .observeOn(uiScheduler)
            .subscribe({ view.feedbackSent() }, { view.onError(it) })
    }

    override fun start() {
        // The choice is made again on each start call.
        if (shouldCheckCompany())
            view.showCompany()
        else
            view.hideCompany()
    }

    interface View {
        fun feedbackSent()
        fun showCompany()
        fun hideCompany()
        fun onError(throwable: Throwable)
    }

    /**
     * Only the exact package name "ru.brivavia" shows the company field. Any other package hides
     * it.
     */
    fun shouldCheckCompany(): Boolean =
        when(MainApp.instance.packageName) {
            "ru.brivavia" -> true
            else -> false
        }
}
