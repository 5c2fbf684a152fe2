/*
 * Robolectric tests of the settings screens, run signed in. The first flips the sound switch and
 * blocks one category in the block screen, then feeds a cancelled result back to settings. It
 * checks the count shown and the settings read back through the app's use case. The second taps
 * two e-mail rows, waits until the fake server's stored user JSON reflects both, and reopens the
 * screen to check the icons it loads. A row's state is read from the drawable resource its icon
 * was created from.
 */
package ru.brivavia.settings

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.SignedInTest
import ru.brivavia.main.settings.SettingsActivity
import ru.brivavia.main.settings.email.EmailSettingsActivity
import ru.brivavia.main.settings.notifications.NotificationsBlockActivity
import ru.team.R

/** Push settings and blocked categories (kept on the device) and e-mail settings (kept on the server). */
class SettingsTest : SignedInTest() {

    /**
     * Searches only children currently laid out for the first whose title equals [title], and
     * returns the resource id Robolectric recorded for its icon drawable; first() throws if no row
     * matches.
     */
    private fun RecyclerView.icon(title: String): Int {
        val row = (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvTitle).text == title }
        return shadowOf(row.findViewById<ImageView>(R.id.ivDismissed).drawable).createdFromResId
    }

    @Test
    fun pushSwitchesAndBlockedCategoriesAreKept() {
        val settings = openFromMore("Настройки") as SettingsActivity
        // The sound tap comes only after the screen shows push as on, that is, once its starting
        // state is in place.
        waitUntil("the switches") { settings.findViewById<SwitchCompat>(R.id.scEnablePush).isChecked }
        settings.findViewById<SwitchCompat>(R.id.scEnableSound).performClick()

        tap(settings, "Чаты без уведомлений")
        // started() returns the intent settings fired; the block screen is built from it by hand,
        // and the same intent later carries the result back.
        val blockIntent = started(settings)
        val block = start<NotificationsBlockActivity>(blockIntent)
        val list = block.findViewById<RecyclerView>(R.id.rvChats)
        waitUntil("the categories") { list.adapter?.itemCount == 10 }
        clickRow(list, "Новый подписчик")
        waitUntil("the category shown blocked") { list.icon("Новый подписчик") == R.drawable.notifications_off }
        assertEquals(R.drawable.notifications_active, list.icon("Меня пригласили в группу"))
        block.finish()
        // The result is cancelled and carries no data, yet the next wait expects the count "1", so
        // the count comes from the stored blocked categories.
        shadowOf(settings).receiveResult(blockIntent, Activity.RESULT_CANCELED, null)
        waitUntil("one blocked category counted") { settings.findViewById<TextView>(R.id.textViewBlockedChatsCount).text == "1" }

        val kept = Injection.provideGetAllSettingsUseCase(app).execute(null).blockingGet()
        // Order is push, vibration, sound, LED; only sound is false, so the single tap turned it
        // from on to off.
        assertEquals(listOf(true, true, false, true), listOf(kept.isPushEnabled, kept.isVibrationEnabled, kept.isSoundEnabled, kept.isLEDEnabled))
        // The tapped row is stored as its category id string, and it is the only entry.
        assertEquals(setOf("ID_NEW_FOLLOWER"), kept.blockedChatsForNotifications)
        println("Picture: ${snapshot(block, "notifications-block")}")
    }

    @Test
    fun emailSettingsAreSavedOnTheServer() {
        val settings = openFromMore("Настройки")
        tap(settings, "Уведомления на почту")
        val email = next(settings) as EmailSettingsActivity
        val list = email.findViewById<RecyclerView>(R.id.rvChats)
        // Eight kinds of letters, then one row per group of Иван ("Продажи" among them)
        waitUntil("the e-mail settings") { (list.adapter?.itemCount ?: 0) > 8 }
        // Titles of the children now laid out, not of every adapter item.
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
        assertEquals(listOf("Меня упомянули в сообщении", "Мне ответили"), rows.take(2))

        clickRow(list, "Мне ответили")
        clickRow(list, "Продажи")
        // Reads the e-mail settings JSON the fake server stores for the user with IVAN_ID, under
        // the db lock.
        fun saved(): JsonObject? = synchronized(server.db) { server.db.companies[0].users.first { it.id == IVAN_ID }.email }
        // Picks the sales group's entry in GroupNotifications and returns its SubscribeNewMessage
        // flag; first() throws if the group is absent.
        fun salesLetters(kept: JsonObject) = kept.getAsJsonArray("GroupNotifications").map { it.asJsonObject }
            .first { it.get("GroupName").asString == "Продажи" }.get("SubscribeNewMessage").asBoolean
        // each tap is saved on its own: both have landed when neither kind of letter comes any more
        waitUntil("the settings on the server") { saved()?.let { it.get("SubscribeReceiveReplies").asBoolean == false && !salesLetters(it) } == true }
        // The untapped mention setting stays true after both saves.
        assertEquals(true, saved()!!.get("SubscribeMentionMeInMessage").asBoolean)

        // Shown again from the server
        val again = start<EmailSettingsActivity>(email.intent)
        val list2 = again.findViewById<RecyclerView>(R.id.rvChats)
        waitUntil("the e-mail settings again") { (list2.adapter?.itemCount ?: 0) > 8 }
        // The server holds mentions as true and replies as false, and the icons show off and
        // active, so an icon reads the inverse of its Subscribe flag.
        assertEquals(R.drawable.notifications_off, list2.icon("Меня упомянули в сообщении"))
        assertEquals(R.drawable.notifications_active, list2.icon("Мне ответили"))
    }
}
