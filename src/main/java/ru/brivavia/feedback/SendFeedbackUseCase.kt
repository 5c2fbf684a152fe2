/*
 * Hands a support message and its optional contact fields to the feedback source to be sent in one
 * call.
 */
package ru.brivavia.feedback

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class SendFeedbackUseCase(private val feedbackDataSource: FeedbackDataSource) : CompletableUseCase<SendFeedbackUseCase.Params>() {
    /**
     * The fields go to the source unchanged, in its parameter order; the use case completes or
     * fails as the source's Completable does.
     */
    override fun execute(params: Params): Completable = feedbackDataSource.sendFeedback(
            params.appName, params.companyTitle, params.email, params.phoneNumber, params.login, params.text)

    /**
     * The contact fields are optional; login is added to the message when known.
     */
    class Params(val appName: String,
                 val companyTitle: String?,
                 val email: String?,
                 val phoneNumber: String?,
                 val login: String?,
                 val text: String)
}
