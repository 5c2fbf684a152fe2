/*
 * Builds the onboarding slides and records that they were seen. start reads the last-seen version
 * from default shared preferences. It turns each newer entry, keeping at most the newest seven,
 * into a SliderPage for the view. saveViewed stores the current version code on an IO thread, then
 * calls goToMain on the main thread. checkIfNoFeatures lets callers tell whether any unseen entry
 * exists.
 */
package ru.brivavia.onboarding

import androidx.core.content.ContextCompat

import com.github.paolorotolo.appintro.model.SliderPage

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.defaultSharedPreferences

import ru.brivavia.MainApp
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.main.popups.GooglePlayController
import ru.team.R

class OnboardingPresenter(private val view: OnboardingPresenter.View) : SubscriptionsPresenter() {

    override fun start() {
        GooglePlayController.saveLastSeen().subscribe()
        val entries = OnboardingEntry.getAvailableEntries(getLastSeen()).let {
            // takeLast keeps the seven newest entries, since the list is in ascending release
            // order.
            if (it.size > 7) it.takeLast(7) else it
        }
        entries.forEach { entry ->
            val sliderPage = SliderPage().apply {
                // The entry's color resource id is resolved against the application context, not
                // the activity.
                bgColor = ContextCompat.getColor(MainApp.instance, entry.color)
                title = MainApp.instance.getString(entry.title)
                description = MainApp.instance.getString(entry.description)
                titleColor = ContextCompat.getColor(MainApp.instance, R.color.grey900)
                descColor = ContextCompat.getColor(MainApp.instance, R.color.grey850)
                imageDrawable = entry.icon
            }
            view.addNewSlide(sliderPage)
        }
    }

    fun saveViewed() {
        // The write runs on the IO scheduler because commit writes synchronously. The view
        // switches screens only after it finishes.
        saveLastSeen().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            view.goToMain()
        }
    }

    interface View {

        fun addNewSlide(slider: SliderPage)
        fun goToMain()

    }

    companion object {
        private val LAST_SEEN_VERSION = "LAST_SEEN_VERSION"


        private fun getLastSeen(): Int {
            // The default of 0 is below every release code, so on first run all entries count as
            // unseen.
            return MainApp.instance.defaultSharedPreferences.getInt(LAST_SEEN_VERSION, 0)
        }

        private fun saveLastSeen(): Completable {
            // commit blocks until the value is stored, so the Completable completes only after the
            // version code is saved. Its boolean result is not checked.
            return Completable.fromCallable {
                MainApp.instance.defaultSharedPreferences.edit()
                        .putInt(LAST_SEEN_VERSION, MainApp.getVersionCode()).commit()
            }

        }

        fun checkIfNoFeatures(): Boolean {
            // The list is empty only when the stored version is at or above the newest entry's
            // release, 134.
            return OnboardingEntry.getAvailableEntries(getLastSeen()).isEmpty()
        }
    }

}
