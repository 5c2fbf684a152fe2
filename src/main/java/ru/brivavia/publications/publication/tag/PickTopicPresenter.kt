/*
 * Turns the use case's Topic results into TopicViewModels and delivers them on the UI scheduler to
 * the View. Failures are logged and their message is passed to showError. Each request is added to
 * the inherited subscriptions collection.
 */
package ru.brivavia.publications.publication.tag

import io.reactivex.Scheduler

import timber.log.Timber

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.topics.AutocompleteTopicsUseCase
import ru.brivavia.topic.Topic
import ru.brivavia.utils.rx.UiThread

class PickTopicPresenter(private val view: View,
                         private val autocompleteTopicsUseCase: AutocompleteTopicsUseCase,
                         @UiThread
                         private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    private var curPage = START_PAGE

    override fun start() {}

    /**
     * searchText is passed to the use case unchanged, including null.
     */
    fun autocompleteTags(searchText: String?) {
        subscriptions.add(autocompleteTopicsUseCase.execute(searchText)
                .map { list -> list.map { it.toViewModel() } }
                .observeOn(uiScheduler)
                .subscribe({ view.onTagsLoaded(it) }, {
                    Timber.e(it)
                    view.showError(it.message)
                }))
    }

    interface View {
        fun onTagsLoaded(users: List<TopicViewModel>)
        fun showError(text: String?)
    }

    companion object {
        private const val START_PAGE = 1
    }
}

/**
 * Copies title and label; the list shows the title, and the activity returns the label.
 */
fun Topic.toViewModel() = TopicViewModel(title, label)
