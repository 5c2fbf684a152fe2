/*
 * Sends a support message with optional contact fields as one Completable.
 */
package ru.brivavia.feedback

import io.reactivex.Completable

interface FeedbackDataSource {
    fun sendFeedback(appName: String, companyTitle: String?, email: String?, phoneNumber: String?, login: String?, text: String): Completable
}
