/*
 * Checks that the manifest names DataClearActivity as the app's manage-space activity, then starts
 * it, confirms its AlertDialog and expects the user data to be cleared. The dialog and the
 * clearing are awaited with waitUntil rather than asserted at once, because neither need be ready
 * when the starting or clicking call returns.
 */
package ru.brivavia.clearer

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.main.SignedInTest

/** The system's "Manage space" button of the app opens a dialog that erases all of the app's data. */
class DataClearTest : SignedInTest() {

    @Test
    fun manageSpaceClearsTheAppData() {
        // manageSpaceActivityName comes from the installed application info; flags 0 ask for
        // nothing beyond the basic fields.
        val manageSpace = app.packageManager.getApplicationInfo(app.packageName, 0).manageSpaceActivityName
        assertEquals(DataClearActivity::class.java.name, manageSpace)
        start<DataClearActivity>(DataClearActivity.createIntent(app))
        lateinit var dialog: AlertDialog
        // The dialog is captured whenever the latest dialog is an AlertDialog, but the wait ends
        // only once it is showing; until then the lateinit stays unset and reading it would throw.
        waitUntil("the dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.also { dialog = it }?.isShowing == true }
        assertEquals("Очистить все данные приложения на этом устройстве?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The ActivityManager shadow records the clear request, so this proves the positive button
        // reached clearApplicationUserData.
        waitUntil("the app data cleared") { shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isApplicationUserDataCleared }
    }
}
