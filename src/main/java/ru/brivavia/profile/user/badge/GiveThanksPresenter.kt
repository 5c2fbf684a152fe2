/*
 * Loads the rewards the signed-in user can send and publishes a badge post addressed to the user
 * identified by userId, reporting every outcome to a passive View. Loading chains two use cases:
 * getMyUser yields the current user, whose id is passed to getRewardsForSend, and results are
 * delivered on uiScheduler. createPost shows loading first, then sends the chosen badge, text and
 * target id. Each subscription is added to the inherited subscriptions container.
 */
package ru.brivavia.profile.user.badge

import io.reactivex.Scheduler

import java.util.Collections

import ru.brivavia.auth.GetMyUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.publications.CreateBadgePublicationUseCase
import ru.brivavia.rewards.GetRewardsForSend
import ru.brivavia.rewards.RewardForSend

class GiveThanksPresenter(
        private val view: View,
        private val getRewardsForSend: GetRewardsForSend,
        private val createBadgePublicationUseCase: CreateBadgePublicationUseCase,
        private val uiScheduler: Scheduler,
        private val getMyUser: GetMyUser,
        private val userId: Long) : SubscriptionsPresenter() {

    override fun start() {
        getRewardsForSend()
    }

    fun getRewardsForSend() {
        subscriptions += getMyUser.execute(null)
                .flatMap { getRewardsForSend.execute(GetRewardsForSend.Params(it.id)) }
                .observeOn(uiScheduler)
                .subscribe({
                    view.onRewardsLoaded(it)
                    view.showContent()
                }, {
                    view.showError(it.message)
                })
    }

    fun addHashTag(topicName: String) {
        // The trailing space separates the tag from later typing, e.g. topic "news" appends "#news
        // ".
        view.addPostText("#$topicName ")
    }

    fun createPost(text: String, selectedBadgeId: Long) {
        view.showLoading()
        // The target userId is sent as a string in a one-element list, so each post names exactly
        // one recipient.
        subscriptions += createBadgePublicationUseCase.execute(CreateBadgePublicationUseCase.Params(selectedBadgeId, text, Collections.singletonList(userId.toString())))
                .observeOn(uiScheduler)
                .subscribe({ view.onPosted() }, { view.showError(it.message) })
    }

    interface View {
        fun onRewardsLoaded(badges: List<RewardForSend>)
        fun addPostText(text: String)
        fun showContent()
        fun showError(message: String?)
        fun showLoading()
        fun onPosted()
    }
}
