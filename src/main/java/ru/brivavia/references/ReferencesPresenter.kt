/*
 * Loads the reference catalogue (a list of categories, each holding resources) and sends the view
 * to the right screen for a resource. loadReferences delivers the whole list. openCertainReference
 * searches for the resource whose URL ends in a given id and opens it, or shows the full list when
 * nothing matches. Opening a resource first fetches the current user, because web screens need
 * that user's id, and then picks a web view, the wiki or nothing by document type. Each
 * subscription is added to subscriptions, and each view call is made on uiScheduler.
 */
package ru.brivavia.references

import android.net.Uri
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import ru.brivavia.auth.GetMyUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.files.Category
import ru.brivavia.files.DocumentType
import ru.brivavia.files.GetReferences
import ru.brivavia.files.Resource
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

/**
 * Реализация контракта для обработки данных в списке справочной информации.
 */
class ReferencesPresenter(private val view: View, getReferences: GetReferences,
        private val networkSettings: NetworkSettings,
        @UiThread
        private val uiScheduler: Scheduler, private val getMyUser: GetMyUser) : SubscriptionsPresenter() {

    private val getReferences: GetReferences = getReferences

    /**
     * Starting the presenter shows the full list right away.
     */
    override fun start() {
        loadReferences()
    }

    fun openCertainReference(id: Long) {
        // Results are observed on the io scheduler, so the search runs off the UI thread. Each
        // view call below is therefore wrapped in a Completable subscribed on uiScheduler to get
        // back to it.
        plusAssign(subscriptions,
                getReferences.execute(null).observeOn(Schedulers.io()).subscribe({
                    // found stops the search after the first match, so at most one resource is
                    // opened per emitted list.
                    var found = false
                    // Перебор прекращается целиком, как только ресурс найден
                    run loop@{
                        it.forEach {
                            Timber.i("Category ${it.title}")
                            it.resources.forEach {
                                // The check comes before each resource, so the loop ends on the
                                // resource after the match. return@loop leaves the whole run
                                // block, not just the inner forEach.
                                if (found)
                                    return@loop
                                Timber.i("Resource id: ${it.id}, id: $id")
                                // Matching is by URL suffix with a leading slash. For id 42,
                                // ".../docs/42" matches but ".../docs/142" does not. Resources
                                // without a url never match.
                                val condition = it.url != null && it.url!!.endsWith("/$id")
                                if (condition) {
                                    found = true
                                    openResource(it)
                                }
                            }
                        }
                    }
                    // With no match, the user sees the full list instead, the same result
                    // loadReferences gives.
                    if (!found)
                        Completable.fromCallable { view.onReferencesLoaded(it) }
                                .subscribeOn(uiScheduler)
                                .observeOn(uiScheduler)
                                .subscribe()
                }, { e ->
                    Completable.fromCallable { view.showError(e.message) }
                            .subscribeOn(uiScheduler)
                            .observeOn(uiScheduler)
                            .subscribe()
                }))
    }

    fun loadReferences() {
        plusAssign(subscriptions,
                getReferences.execute(null).observeOn(uiScheduler).subscribe(
                        { view.onReferencesLoaded(it) },
                        { view.showError(it.message) }))
    }

    fun openResource(resource: Resource) {
        plusAssign(subscriptions, getMyUser.execute(null).observeOn(uiScheduler).subscribe(
                {
                    // it is the current user, and its id is passed to web pages as currentUserId.
                    // Types other than the three below are ignored without any feedback.
                    when (resource.type) {
                        // Custom forms hold a path relative to the server, so their url is
                        // resolved against the base URL. Plain URL resources are used as given.
                        DocumentType.CUSTOM_FORM -> view.goToWebView(resource.title, constructWebFormUrl(resource.url!!), resource.grantType, resource.clientSecret, resource.code, it.id)
                        DocumentType.WIKI -> view.goToWiki(resource.resourceId!!, resource.title!!)
                        DocumentType.URL -> view.goToWebView(resource.title, resource.url!!, resource.grantType, resource.clientSecret, resource.code, it.id)
                        else -> return@subscribe

                    }
                }, { view.showError(it.message) }))
    }

    private fun constructWebFormUrl(url: String): String {
        val baseUri = Uri.parse(networkSettings.baseUrl)
        return baseUri.scheme + "://" + baseUri.host + "/" + url
    }

    /**
     * Цель для доставки справочной информации.
     */
    interface View {
        /**
         * Вызывается, если произошла ошибка во время обработки запроса на получение списка справочной информации.
         * @param message Сообщение для отображения.
         */
        fun showError(message: String?)

        /**
         * Доставка загруженного списка справочной информации.
         * @param references Список категорий.
         */
        fun onReferencesLoaded(references: List<Category>)

        fun goToWebView(title: String?, url: String, grantType: String?, clientSecret: String?, code: String?, currentUserId: Long)

        fun goToWiki(wikiId: Long, title: String)
    }
}
