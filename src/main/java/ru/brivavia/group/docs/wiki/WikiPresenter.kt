/*
 * Fetches one wiki by its id through GetWiki and passes either the wiki or the error to its View.
 * start runs the first load, and loadWiki is also called again for retries. Each subscription is
 * added to the inherited subscriptions container.
 */
package ru.brivavia.group.docs.wiki

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.files.GetWiki
import ru.brivavia.files.Wiki
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class WikiPresenter(val view: View,
                    private val getWiki: GetWiki,
                    @UiThread private val uiScheduler: Scheduler,
                    private val wikiId: Long
) : SubscriptionsPresenter() {

    override fun start() {
        loadWiki()
    }

    internal fun loadWiki() {
        subscriptions.add(
                getWiki.execute(GetWiki.Params(wikiId))
                        .observeOn(uiScheduler)
                        .subscribe(
                                { view.loadWebPage(it) },
                                { processError(it) }
                        )
        )
    }

    private fun processError(error: Throwable) {
        Timber.e(error)
        view.showError(error.message)
    }

    interface View {

        fun loadWebPage(wiki: Wiki)

        fun showError(message: String?)
    }

}
