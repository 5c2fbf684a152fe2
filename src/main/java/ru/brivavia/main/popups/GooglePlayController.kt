/*
 * Decides when to ask the user to rate the app on Google Play and shows that prompt as a dialog.
 * The companion keeps three values in default shared preferences: when the prompt was last shown,
 * a flag for a permanent refusal, and a flag for agreeing to rate. showPopupIfNeeded reads them
 * through checkIfWeShouldShow. show records the display time before any button is pressed, and
 * each button's effect applies from the next check on.
 */
package ru.brivavia.main.popups

import android.app.AlertDialog
import android.content.Context
import com.amplitude.api.Amplitude
import io.reactivex.Completable
import java.util.Date
import org.jetbrains.anko.defaultSharedPreferences
import ru.brivavia.MainApp
import ru.brivavia.base.utils.ContextUtils
import ru.team.R

class GooglePlayController(val context: Context) {

    companion object {

        /**
         * Seven days in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604,800,000, which fits in Int
         * before it is stored as Long.
         */
        private const val LAST_SEEN_GOOGLE_PLAY_GAP: Long = 1000 * 60 * 60 * 24 * 7
        private const val LAST_SEEN_GOOGLE_PLAY_TIME = "LAST_SEEN_GOOGLE_PLAY_TIME"
        private const val IS_GOOGLE_PLAY_BANNED = "IS_GOOGLE_PLAY_BANNED"
        private const val HAS_RATED_APP = "HAS_RATED_APP"

        /**
         * Defaults to 0 when the prompt has never been shown, so the first check sees the whole
         * epoch time elapsed and passes unless showing is banned.
         */
        private val lastSeen: Long
            get() = MainApp.instance.defaultSharedPreferences.getLong(LAST_SEEN_GOOGLE_PLAY_TIME, 0)

        private val isBannedShowing: Boolean
            get() = MainApp.instance.defaultSharedPreferences.getBoolean(IS_GOOGLE_PLAY_BANNED, false)

        /**
         * Nothing is written until the returned Completable is subscribed; commit then writes
         * synchronously on the subscribing thread.
         */
        fun banShowing(): Completable {
            return Completable.fromCallable {
                MainApp.instance.defaultSharedPreferences
                        .edit().putBoolean(IS_GOOGLE_PLAY_BANNED, true).commit()
            }
        }

        fun saveLastSeen(): Completable {
            return Completable.fromCallable {
                val now = Date().time
                val playPrefs = MainApp.instance.defaultSharedPreferences
                playPrefs.edit().putLong(LAST_SEEN_GOOGLE_PLAY_TIME, now).commit()
            }
        }

        private val hasRatedApp: Boolean
            get() = MainApp.instance.defaultSharedPreferences.getBoolean(HAS_RATED_APP, false)

        private fun saveAsRated(): Completable {
            return Completable.fromCallable {
                MainApp.instance.defaultSharedPreferences
                        .edit().putBoolean(HAS_RATED_APP, true).commit()
            }
        }

        private fun checkIfWeShouldShow(): Boolean {
            val lastViewingDateInMills = lastSeen
            val postDate = Date().time
            val isBanned = isBannedShowing
            val hasRated = hasRatedApp

            // Users who already rated the app are asked again only after four times the usual gap
            return if (hasRated) {
                // The gap is a Long, so the product is computed in Long: 4 * 604,800,000 =
                // 2,419,200,000 ms, or 28 days, which is past the Int range.
                postDate - lastViewingDateInMills > LAST_SEEN_GOOGLE_PLAY_GAP * 4 && !isBanned
            } else {
                (postDate - lastViewingDateInMills) > LAST_SEEN_GOOGLE_PLAY_GAP && !isBanned
            }
        }
    }

    private fun goToGooglePlay() {
        val appPackageName = context.packageName
        ContextUtils.openAppPageInGooglePlay(context, appPackageName)
    }

    fun show() {
        // The time is saved before the dialog is built, so pressing later or dismissing the dialog
        // still postpones the next prompt by the full gap.
        saveLastSeen().subscribe()

        AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.googleplay_title))
                .setMessage(context.getString(R.string.googleplay_description))
                .setPositiveButton(context.getString(R.string.googleplay_ok)) { _, _ ->
                    Amplitude.getInstance().logEvent("GooglePlayPopup: want to help")
                    goToGooglePlay()
                    saveAsRated()
                            .subscribe()
                }
                .setNeutralButton(context.getString(R.string.googleplay_later)) { _, _ ->
                    Amplitude.getInstance().logEvent("GooglePlayPopup: pressed later")
                }
                .setNegativeButton(context.getString(R.string.googleplay_no)) { _, _ ->
                    Amplitude.getInstance().logEvent("GooglePlayPopup: banned popup")
                    // Once this flag is set, both branches of checkIfWeShouldShow return false, so
                    // the prompt never appears again.
                    banShowing().subscribe()
                }
                .show()
    }

    fun showPopupIfNeeded() {
        if (checkIfWeShouldShow()) {
            show()
        }
    }

}
