/*
 * Drives the group form's avatar picker through its dialog into EmptyMediaActivity, then answers
 * the picker as the camera, the gallery or the permission prompt would. Each test opens the form
 * and taps a dialog item: 0 is the camera, 1 the gallery. It then takes the EmptyMediaActivity
 * that was started, checks the intent that activity launched for a result, and delivers a result
 * or a permission answer to it. Success is read by listing the dialog's items again, since the
 * remove item is expected only once an avatar is set. The two success tests grant permissions
 * before the form opens; the refusal test grants none.
 */
package ru.brivavia.device

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.AppTest
import ru.brivavia.data.device.photo.EmptyMediaActivity
import ru.brivavia.group.appContext
import ru.brivavia.group.forgetFileProviderRoots
import ru.brivavia.group.logIn
import ru.brivavia.group.modify.ModifyGroupActivity
import ru.brivavia.group.pngFile
import ru.brivavia.group.providedFile
import ru.brivavia.group.shownTexts
import ru.team.R

/** FV5 the camera and gallery pickers (EmptyMediaActivity) behind the group avatar; the camera and gallery apps are the host's part. */
class MediaPickersTest : AppTest() {

    @Before
    fun start() = logIn()

    private fun openForm() = Robolectric.buildActivity(ModifyGroupActivity::class.java, ModifyGroupActivity.create(appContext)).setup().get()

    /** Taps item [index] of the avatar's picker dialog and returns the dialog's items. */
    private fun pickAvatar(form: Activity, index: Int?): List<String> {
        // Each call opens a new dialog, and getLatestDialog returns the newest one, so every call
        // reads the current state.
        form.findViewById<android.view.View>(R.id.ivAvatar).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Items are turned into strings so they can be compared with string resources such as
        // photo_picker_remove.
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // With null the dialog is only read. Otherwise the item is clicked with the adapter's
        // view, its position and its id, as a real tap would deliver them.
        if (index != null) list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        return items
    }

    @Test
    fun cameraPhotoBecomesTheAvatar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val form = openForm()
        forgetFileProviderRoots()
        pickAvatar(form, 0)
        val media = next(form) as EmptyMediaActivity
        val remove = appContext.getString(R.string.photo_picker_remove)
        // The item list is read before the camera answers, so no remove item may be present yet.
        assertFalse("nothing taken before the camera answers", remove in pickAvatar(form, null))
        val camera = shadowOf(media).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera app writes its shot where the picker asked (through the app's file provider)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI must come from the app's file provider authority, or providedFile below
        // could not map it back to a file.
        assertEquals("ru.brivavia.provider", output.authority)
        // The file is filled before RESULT_OK is delivered, so the picker finds a shot when the
        // result arrives.
        providedFile(output).writeBytes(pngFile("shot.png").readBytes())
        // The data intent is null because a capture to EXTRA_OUTPUT returns its picture through
        // that file, not through the result.
        shadowOf(media).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The picker finishes as soon as it has its result, and the avatar is set afterwards.
        assertTrue(media.isFinishing)
        waitUntil("the avatar is taken") { remove in pickAvatar(form, null) }
    }

    @Test
    fun galleryPhotoIsCopiedForTheApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val form = openForm()
        pickAvatar(form, 1)
        val media = next(form) as EmptyMediaActivity
        val remove = appContext.getString(R.string.photo_picker_remove)
        assertFalse("nothing taken before the gallery answers", remove in pickAvatar(form, null))
        val chooser = shadowOf(media).nextStartedActivityForResult
        // The gallery request is wrapped in a chooser, so the real GET_CONTENT intent is read from
        // EXTRA_INTENT.
        val pick = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        shadowOf(media).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pngFile("Отпуск.png"))))
        waitUntil("the avatar is taken") { remove in pickAvatar(form, null) }
    }

    @Test
    fun cameraRefusedForGoodOffersTheSettings() {
        val form = openForm()
        pickAvatar(form, 0)
        val media = next(form) as EmptyMediaActivity
        // Nothing was granted in this test, so the picker asks for permissions first, and the
        // camera must be among them.
        val asked = shadowOf(media).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in asked.requestedPermissions)
        // Every requested permission is denied, with a result array as long as the request.
        media.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(media.isFinishing)
        waitUntil("the explanation") {
            // Each step is null-safe because the dialog may not exist or be shown yet while
            // waiting.
            ShadowDialog.getLatestDialog()?.window?.decorView?.shownTexts()?.contains(appContext.getString(R.string.permissions_camera_denied)) == true
        }
        // The same dialog also offers the way to the app's settings.
        assertTrue(appContext.getString(R.string.permissions_alert_open_settings) in ShadowDialog.getLatestDialog().window!!.decorView.shownTexts())
    }
}
