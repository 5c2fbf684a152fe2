/*
 * Lists release-note slides, each tagged with the version code that introduced it, and picks those
 * newer than a given version. ALL_RELEASES must stay in ascending release order, because the
 * selection walks from the newest entry back to the first one already seen.
 */
package ru.brivavia.onboarding

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import ru.brivavia.utils.ThemeManager
import ru.team.R

import timber.log.Timber

class OnboardingEntry(@StringRes val title: Int, @StringRes val description: Int, @DrawableRes val icon: Int, @ColorRes val color: Int, val release: Int) {

    companion object {

        /**
         * The accent color is read once, when the companion object is first used, and stays fixed
         * for every entry afterwards.
         */
        private val CROSS_AUTH = OnboardingEntry(R.string.release_crossauth_title, R.string.release_crossauth_description, R.drawable.release_crossauth, ThemeManager.getAccentColor(), 122)
        private val OFFLINE_MODE = OnboardingEntry(R.string.release_offline_title, R.string.release_offline_description, R.drawable.release_offline, ThemeManager.getAccentColor(), 123)
        private val NOTIFICATIONS_BLOCK = OnboardingEntry(R.string.release_notifications_title, R.string.release_notifications_description, R.drawable.release_notifications, ThemeManager.getAccentColor(), 134)

        private val ALL_RELEASES = listOf(
                CROSS_AUTH,
                OFFLINE_MODE,
                NOTIFICATIONS_BLOCK
        )

        // Returns the trailing entries released after the last seen version
        fun getAvailableEntries(lastSeenVersion: Int): List<OnboardingEntry> {
            Timber.i("Last seen version: $lastSeenVersion")
            // For example, with lastSeenVersion 123 the reversed list is 134, 123, 122. Index 0
            // (134) is newer, but index 1 (123) is already seen, so takeLast(1) returns only
            // NOTIFICATIONS_BLOCK. With 200, index 0 matches and the result is empty.
            ALL_RELEASES.asReversed().forEachIndexed { index, release ->
                if (release.release <= lastSeenVersion) {
                    return ALL_RELEASES.takeLast(index)
                }
            }
            // Reached when every entry is newer than lastSeenVersion, for instance 0 on first run,
            // so all three entries are returned.
            return ALL_RELEASES.asSequence().toList()
        }
    }
}
