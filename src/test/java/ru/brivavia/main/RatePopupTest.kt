package ru.brivavia.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.jetbrains.anko.defaultSharedPreferences
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

/** The "rate us" popup of the main screen: shown when due, "Оценить" opens the store page, "Нет, спасибо" ends it. */
class RatePopupTest : SignedInTest() {

    private fun popup(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    @Test
    fun ratePopupOpensTheStoreAndWaitsAWeek() {
        logIn()
        // Never shown before: the first main screen asks
        val main = start<MainActivity>(MainActivity.createIntent(app))
        assertEquals("Нравится приложение?", org.robolectric.Shadows.shadowOf(popup()!!).title.toString())
        popup()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(Uri.parse("market://details?id=ru.brivavia"), started(main).data)
        waitUntil("the popup closed") { popup() == null }

        // Just shown: not again within the week
        start<MainActivity>(MainActivity.createIntent(app))
        assertNull(popup())
    }

    @Test
    fun noThanksStopsThePopupForGood() {
        logIn()
        start<MainActivity>(MainActivity.createIntent(app))
        popup()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil("the popup closed") { popup() == null }
        // A week and a day later
        app.defaultSharedPreferences.edit().putLong("LAST_SEEN_GOOGLE_PLAY_TIME", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit()
        start<MainActivity>(MainActivity.createIntent(app))
        assertNull(popup())
    }
}
