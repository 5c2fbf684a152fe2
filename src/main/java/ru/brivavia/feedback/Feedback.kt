/*
 * Immutable holder of feedback text plus app, company and contact details.
 */
package ru.brivavia.feedback

data class Feedback(
    val appName: String,
    val companyTitle: String,
    val email: String,
    val phoneNumber: String,
    val text: String
)
