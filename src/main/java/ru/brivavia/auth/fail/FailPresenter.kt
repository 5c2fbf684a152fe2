/*
 * Maps the category string to the failure screen's title and button text, and to the button
 * action. The auth category closes the screen and the sms category opens feedback. Any other
 * category leaves the view unchanged on start and makes clicks do nothing.
 */
package ru.brivavia.auth.fail

import ru.brivavia.base.SubscriptionsPresenter
import ru.team.R

class FailPresenter(private val view: View, val category: String): SubscriptionsPresenter() {
    interface View {
        fun openFeedback()
        fun setButtonText(resource: Int)
        fun setTitle(resource: Int)
        fun kill()
    }

    override fun start() {
        when (category) {
            FailActivity.EXTRA_FROM_AUTH -> {
                view.setButtonText(R.string.fail_enter)
                view.setTitle(R.string.fail_title)
            }
            FailActivity.EXTRA_FROM_SMS -> {
                view.setButtonText(R.string.feedback_title)
                view.setTitle(R.string.feedback_problem_with_auth)
            }
        }
    }

    fun onButtonClick() {
        // Matches the same categories as start, so the action fits the text shown on the button.
        when (category) {
            FailActivity.EXTRA_FROM_AUTH -> {
                view.kill()
            }
            FailActivity.EXTRA_FROM_SMS -> {
                view.openFeedback()
            }
        }
    }
}
