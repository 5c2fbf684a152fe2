/*
 * Walks the profile editor for the user signed in by logIn. It is opened from the own profile's
 * edit menu item, then used to save changed fields, to set an avatar picked through a chooser, and
 * to attempt a save the server refuses. Each step is confirmed both on screen and in the stub
 * server's record of user 2, read under the db lock. The profile screen gets the editor's result
 * by hand so that it reloads.
 */
package ru.brivavia.main.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.brivavia.AppTest
import ru.brivavia.profile.logIn
import ru.brivavia.profile.user.UserProfileActivity
import ru.team.R

/** Мария Петрова edits her own profile from her profile's menu, and sets an avatar from the gallery. */
class EditProfileTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun loggedIn() = logIn()

    private fun maria() = synchronized(server.db) { server.db.companies[0].users.first { it.id == 2L } }

    @Test
    fun editOwnProfileAndAvatar() {
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.createIntent(app, 2)).setup().get()
        waitUntil("her profile") { profile.findViewById<TextView>(R.id.tvName).text.isNotEmpty() }
        // The follow button is gone on one's own profile.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.btnFollow).visibility)
        shadowOf(profile).clickMenuItem(R.id.action_edit)
        val edit = next(profile)
        assertEquals(EditProfileActivity::class.java, edit.javaClass)
        waitUntil("her fields") { edit.findViewById<EditText>(R.id.etFullName).text.toString() == "Мария Петрова" }
        snapshot(edit, "edit-profile")

        edit.findViewById<EditText>(R.id.etPosition).setText("Ведущий дизайнер")
        edit.findViewById<EditText>(R.id.etSkype).setText("petrova.design")
        shadowOf(edit).clickMenuItem(R.id.action_ready)
        // A toast carrying the save message marks the save as done.
        waitUntil("the saved profile") { ShadowToast.getTextOfLatestToast() == edit.getString(R.string.edit_profile_save_complete_message) }
        assertEquals("Ведущий дизайнер", maria().position)

        // Back on her profile, the information is read again from the server
        shadowOf(profile).receiveResult(Intent(app, EditProfileActivity::class.java), Activity.RESULT_OK, null)
        // Example: the department and the new position are joined by a comma, giving "Маркетинг,
        // Ведущий дизайнер".
        waitUntil("the new position") { profile.findViewById<TextView>(R.id.tvDescription).text == "Маркетинг, Ведущий дизайнер" }
        assertEquals("petrova.design", profile.findViewById<TextView>(R.id.tvSkype).text)

        // Avatar: camera or gallery; the gallery (the host's picker) hands back a picture
        val picture = File(app.cacheDir, "avatar.jpg").apply {
            // A 64×64 JPEG at quality 90 gives a real file whose byte length can be compared after
            // upload.
            outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        edit.findViewById<View>(R.id.fabAvatar).performClick()
        // Idling the main looper lets the choice dialog show before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        // Item 1 of the dialog, the gallery, opens a media screen that itself starts the system
        // chooser for a result.
        val media = next(edit)
        val chooser = shadowOf(media).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The chooser's result carries a file Uri for the picture, as a gallery app would return
        // it.
        shadowOf(media).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitUntil("the uploaded avatar") { maria().photo != null }
        // The stored file must have exactly as many bytes as the local picture.
        synchronized(server.db) { assertEquals(picture.length().toInt(), server.db.files[maria().photo]!!.bytes.size) }
        assertNotNull(edit.findViewById<android.widget.ImageView>(R.id.ivAvatar).drawable)

        // A save that the server refuses (no name) changes nothing there
        edit.findViewById<EditText>(R.id.etFullName).setText("")
        edit.findViewById<EditText>(R.id.etPosition).setText("Стажёр")
        shadowOf(edit).clickMenuItem(R.id.action_ready)
        // The refusal text is read off the editor's own screen.
        waitUntil("the refusal") { "Имя не может быть пустым" in texts(edit) }
        // The server record keeps the earlier first name and position.
        assertEquals("Мария" to "Ведущий дизайнер", maria().let { it.firstName to it.position })
    }
}
