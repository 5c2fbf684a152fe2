/*
 * Loads build info through GetBuildInfo on start, formats its timestamp as a date, pairs it with
 * the app's version name and hands both to the view on the UI scheduler; errors are only logged.
 * It also counts logo taps to open the debug screen.
 */
package ru.brivavia.about

import io.reactivex.Scheduler

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.brivavia.MainApp
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.LocaleProvider
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class AboutPresenter(
    private val view: View,
    private val getBuildInfo: GetBuildInfo,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    interface View {
        fun onBuildInfoFetched(buildVersion: String, buildDate: String)
        fun openDebug()
    }

    override fun start() {
        subscriptions += getBuildInfo.execute(null).observeOn(uiScheduler).subscribe({ info ->
            val buildDate = if (LocaleProvider.DEFAULT_LOCALE.language == Locale("de").language) {
                buildInfoFormatterDe.format(Date(info.buildDate))
            } else buildInfoFormatter.format(Date(info.buildDate))
            val packageInfo = MainApp.instance.packageManager.getPackageInfo(MainApp.instance.packageName, 0)
            view.onBuildInfoFetched(packageInfo.versionName, buildDate)
        }, {
            Timber.e(it)
        })
    }

    var logoCounter = 0

    fun clickedOnLogo() {
        // The counter never resets, so the fifth tap and every later one call openDebug.
        ++logoCounter
        if (logoCounter > 4) {
            view.openDebug()
        }
    }

    companion object {
        private val buildInfoFormatter = SimpleDateFormat("d MMMM yyyy", LocaleProvider.DEFAULT_LOCALE)
        private val buildInfoFormatterDe = SimpleDateFormat("d. MMMM yyyy", LocaleProvider.DEFAULT_LOCALE)
    }
}
