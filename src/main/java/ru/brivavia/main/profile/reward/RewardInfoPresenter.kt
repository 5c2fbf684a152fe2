/*
 * Fetches one reward by id through GetRewardUseCase and reports its states to View. It expects
 * setRewardId before start(), and getReward can be called again to retry.
 */
package ru.brivavia.main.profile.reward

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.internal.di.Injection
import ru.brivavia.rewards.GetRewardUseCase

class RewardInfoPresenter(

        private val view: View,

        private val rewardUseCase: GetRewardUseCase

) : SubscriptionsPresenter() {

    interface View {

        fun showLoading()

        fun showContent()

        fun showError(message: String?)

        fun showRewardInfo(icon: String, name: String, description: String)

    }

    /**
     * Stays 0L until setRewardId is called.
     */
    private var rewardId: Long = 0L

    fun setRewardId(rewardIdValue: Long) {
        rewardId = rewardIdValue
    }

    override fun start() {
        getReward()
    }

    /**
     * Calls showLoading first. The result is then observed on the UI scheduler, and doOnSuccess
     * calls showContent before the subscribe callback fills in the reward fields. On failure, only
     * showError(error.message) runs and showContent is skipped. Each call adds a new subscription
     * to subscriptions.
     */
    fun getReward() {
        view.showLoading()

        subscriptions += rewardUseCase.execute(GetRewardUseCase.Params(rewardId))
                .observeOn(Injection.uiScheduler)
                .doOnSuccess { view.showContent() }
                .subscribe({ reward ->
                    view.showRewardInfo(reward.largeIcon, reward.title, reward.description)
                }, { error ->
                    view.showError(error.message)
                })
    }
}
