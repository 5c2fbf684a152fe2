/*
 * Shows the fixed list of outside libraries and their licences. start wraps the constant list in a
 * Single, switches delivery to the UI scheduler and hands it to the view in one call. The
 * subscription goes into the subscriptions kept by SubscriptionsPresenter, and a failure is only
 * logged.
 */
package ru.brivavia.about.licenses

import io.reactivex.Scheduler
import io.reactivex.Single
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class LicensesPresenter(
    private val view: View,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Implemented by the screen, which receives the whole list at once, in the order written in
     * LICENSES.
     */
    interface View {
        fun onLicensesLoaded(licenses: List<License>)
    }

    override fun start() {
        // observeOn moves the view call onto uiScheduler, so it runs later on that scheduler
        // rather than inside start itself.
        subscriptions += Single.just(LICENSES)
            .observeOn(uiScheduler)
            .subscribe(view::onLicensesLoaded) { Timber.e(it) }
    }

    private companion object {
        /**
         * These licence names are shown to the user as written, in Russian. The list reuses them
         * wherever a library has exactly that licence and writes other licences inline.
         */
        const val APACHE = "Лицензия Apache 2.0"
        const val MIT = "Лицензия MIT"

        /**
         * The outside libraries the app is built with.
         */
        val LICENSES = listOf(
            License("RxJava", APACHE, "https://github.com/ReactiveX/RxJava"),
            License("RxAndroid", APACHE, "https://github.com/ReactiveX/RxAndroid"),
            License("Retrofit", APACHE, "https://github.com/square/retrofit"),
            License("OkHttp", APACHE, "https://github.com/square/okhttp"),
            License("Gson", APACHE, "https://github.com/google/gson"),
            License("Timber", APACHE, "https://github.com/JakeWharton/timber"),
            License("ThreeTenBP", "Лицензия BSD", "https://github.com/ThreeTen/threetenbp"),
            License("Glide", "Лицензии BSD, MIT и Apache 2.0", "https://github.com/bumptech/glide"),
            License("Fresco", MIT, "https://github.com/facebook/fresco"),
            License("BigImageViewer", MIT, "https://github.com/Piasy/BigImageViewer"),
            License("ExoPlayer", APACHE, "https://github.com/google/ExoPlayer"),
            License("AdapterDelegates", APACHE, "https://github.com/sockeqwe/AdapterDelegates"),
            License("PermissionsDispatcher", APACHE, "https://github.com/permissions-dispatcher/PermissionsDispatcher"),
            License("Paper", APACHE, "https://github.com/pilgr/Paper"),
            License("Anko", APACHE, "https://github.com/Kotlin/anko"),
            License("Input Mask", MIT, "https://github.com/RedMadRobot/input-mask-android"),
            License("AppIntro", APACHE, "https://github.com/AppIntro/AppIntro"),
            License("SignalR", MIT, "https://github.com/dotnet/aspnetcore"),
            License("XLog", APACHE, "https://github.com/elvishew/xLog"),
            License("Amplitude", MIT, "https://github.com/amplitude/Amplitude-Android")
        )
    }
}
