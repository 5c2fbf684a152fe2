/*
 * Drives group creation end to end against the stub server, from the group list's add button to
 * the form and back to the list. Each new screen is reached with next(). A finished screen's
 * result is handed back by hand with receiveResult. The form is checked in order: validation on an
 * empty save, the closed type, and a participant from the picker. After saving, the test checks
 * the list in both of its modes and the stored group, whose members must be the logged-in user and
 * the picked one.
 */
package ru.brivavia.group

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.AppTest
import ru.brivavia.group.list.GroupButtonToggle
import ru.brivavia.publications.groups.GroupListActivity
import ru.team.R

/** G6 create a group: required fields, the closed type, a participant picked on the form. */
class GroupCreateTest : AppTest() {

    @Before
    fun start() = logIn()

    @Test
    fun createAClosedGroupWithAParticipant() {
        val list = Robolectric.buildActivity(GroupListActivity::class.java, GroupListActivity.forOpenGroup(appContext)).setup().get()
        val rows = list.view<RecyclerView>(R.id.rvGroups)
        // The list fills from the server asynchronously, so the test waits for a known group
        // before tapping the add button.
        waitUntil("my groups") { "Продажи" in rows.shownTexts() }
        list.view<FloatingActionButton>(R.id.fab).performClick()
        val form = next(list)

        // Nothing typed: both fields are asked for and nothing is sent
        form.view<FloatingActionButton>(R.id.fabSave).performClick()
        // Both input layouts must show the same need-filling message after a save with nothing
        // typed.
        val need = appContext.getString(R.string.group_create_error_need_filling)
        assertEquals(need, form.view<TextInputLayout>(R.id.tilTitle).error)
        assertEquals(need, form.view<TextInputLayout>(R.id.tilDescription).error)

        form.view<EditText>(R.id.etTitle).setText("Дизайн")
        form.view<EditText>(R.id.etDescription).setText("Макеты и иконки")
        // Setting the text alone must clear the title's earlier error, with no second save tap.
        assertNull(form.view<TextInputLayout>(R.id.tilTitle).error)
        form.view<android.view.View>(R.id.vgGroupType).performClick()
        val types = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Position 1 in the type dialog is the closed type, as the next line checks against
        // group_type_closed; the server stores it as PrivateVisible.
        types.performItemClick(types.adapter.getView(1, null, types), 1, 1)
        assertEquals(appContext.getString(R.string.group_type_closed), form.view<TextView>(R.id.tvGroupType).text)

        form.view<TextView>(R.id.tvAddParticipants).performClick()
        val picker = next(form)
        val users = picker.view<RecyclerView>(R.id.rvUsers)
        waitUntil("colleagues") { users.shownTexts().any { it.contains("Мария") } }
        users.tapRow(users.shownTexts().first { it.contains("Мария") })
        picker.view<android.view.View>(R.id.vgAddParticipants).performClick()
        // The picker's result code and intent are passed to the form by hand, as the system would
        // on finish.
        shadowOf(form).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The count string is formatted with 1, for the single user picked.
        assertEquals(appContext.getString(R.string.group_create_participants_count, 1), form.view<TextView>(R.id.tvParticipants).text)
        println("Picture: ${snapshot(form, "group-create")}")

        // The save button ignores taps for a moment after the first one
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        form.view<FloatingActionButton>(R.id.fabSave).performClick()
        waitUntil("the group is created") { form.isFinishing }
        shadowOf(list).receiveResult(form.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        waitUntil("the new group in my groups") { "Дизайн" in rows.shownTexts() }
        // The stub server's data is read under its lock, as the other tests do.
        synchronized(server.db) {
            val g = server.db.companies[0].groups.first { it.title == "Дизайн" }
            assertEquals("PrivateVisible", g.type)
            assertEquals(setOf(1L, 2L), g.members.toSet())
        }
        // tbGroups switches from my groups to all groups, where the new group must appear beside
        // «Спорт и отдых», a group the user is not in.
        list.view<GroupButtonToggle>(R.id.tbGroups).performClick()
        waitUntil("all groups") { "Спорт и отдых" in rows.shownTexts() && "Дизайн" in rows.shownTexts() }
    }
}
