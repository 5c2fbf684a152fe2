/*
 * Supplies country code lists to its View, the full list once start is called and a filtered list
 * for each new search. Each request is observed on uiScheduler, so showCountyCodes runs there, and
 * each subscription is added to the inherited subscriptions. Errors are only logged, and the list
 * on screen stays as it was.
 */
package ru.brivavia.auth.phone.countries

import io.reactivex.Scheduler
import ru.brivavia.auth.CountryCode
import ru.brivavia.auth.FilterCountryCodes
import ru.brivavia.auth.GetCountryCodes
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class CountriesCodesPresenter(
    val view: View,
    private val getCountryCodes: GetCountryCodes,
    private val filterCountryCodes: FilterCountryCodes,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Holds the trimmed form of the last query, so a repeat of it does not start a new search.
     */
    private var lastSearchQuery: String? = null

    override fun start() {
        loadCountryCodes()
    }

    private fun loadCountryCodes() {
        plusAssign(subscriptions, getCountryCodes.execute()
            .observeOn(uiScheduler)
            .subscribe({ countryCodes ->
                view.showCountyCodes(countryCodes)
            }) { Timber.e(it) })
    }

    fun findCountries(query: String) {
        // For example, "ru " arriving after "ru" is skipped, because both trim to "ru".
        if (query.trim() == lastSearchQuery) return

        lastSearchQuery = query.trim()

        // Every new query adds another subscription, and any earlier one is kept.
        plusAssign(subscriptions, filterCountryCodes.execute(FilterCountryCodes.Params(query))
            .observeOn(uiScheduler)
            .subscribe({ filteredCodes ->
                view.showCountyCodes(filteredCodes)
            }) { Timber.e(it) })
    }

    interface View {
        fun showCountyCodes(countries: List<CountryCode>)
    }
}
