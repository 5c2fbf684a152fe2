/*
 * Signs in as Мария Петрова and tests her view of user 1's profile against the in-process server:
 * profile details and follow toggling, contact intents, giving thanks, and a badge's monthly
 * allowance. @Before signs in again for every test. Screens are built with Robolectric, and
 * results are checked both on screen and in server.db under its lock. The methods carry a letter
 * prefix and the class fixes name-ascending order, so they always run a_, b_, c_, d_.
 */
package ru.brivavia.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.AppTest
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.main.profile.reward.RewardInfoActivity
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.profile.user.UserProfileAdapter
import ru.brivavia.profile.user.badge.GiveThanksActivity
import ru.team.R

/** Мария Петрова opens the profile of Иван Иванов (whom she follows; he holds two «Спасибо»). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ProfileTest : AppTest() {

    /**
     * A getter, so each use reads the application Robolectric holds for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Uses logIn's default phone, so every test starts signed in as Мария.
     */
    @Before
    fun loggedIn() = logIn()

    /**
     * The work phone text counts as the sign that the profile data has arrived.
     */
    private fun openIvan(): UserProfileActivity {
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.createIntent(app, 1)).setup().get()
        waitUntil("Иван's profile") { profile.findViewById<TextView>(R.id.tvWorkPhone)?.text?.isNotEmpty() == true }
        return profile
    }

    /**
     * Checks the server's follow list; for example, follows(2, 1) asks whether user 2, Мария,
     * follows user 1, Иван.
     */
    private fun follows(who: Long, whom: Long) = synchronized(server.db) { whom in server.db.companies[0].users.first { it.id == who }.follows }

    /**
     * Reads the tvAmount of each laid-out award row. Иван's profile is expected to show one such
     * row.
     */
    private fun badgeCounts(a: Activity) = a.findViewById<RecyclerView>(R.id.rvAwards).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvAmount).text.toString() }
    }

    @Test
    fun a_profileInfoPublicationsFollowAndWrite() {
        val profile = openIvan()
        println("Profile: ${texts(profile)}")
        snapshot(profile, "profile")
        assertEquals("Иван Иванов", profile.findViewById<TextView>(R.id.tvName).text)
        assertEquals("Продажи, Руководитель отдела продаж", profile.findViewById<TextView>(R.id.tvDescription).text)
        assertTrue(texts(profile).containsAll(listOf("Отвечаю за продажи в регионах.", "+74950000101", "ivanov@brivavia.example", "ivanov.sales")))

        val follow = profile.findViewById<Button>(R.id.btnFollow)
        // She starts out following him, so the button offers unfollow; each click is checked on
        // the button and on the server.
        assertEquals(profile.getString(R.string.user_profile_action_unfollow), follow.text)
        follow.performClick()
        waitUntil("the unfollow") { follow.text == profile.getString(R.string.user_profile_action_follow) }
        assertTrue(!follows(2, 1))
        // Two seconds pass on the main looper so the debounce of the first click is over and the
        // second click is not dropped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        follow.performClick()
        waitUntil("the follow") { follow.text == profile.getString(R.string.user_profile_action_unfollow) }
        assertTrue(follows(2, 1))

        // The publications page of the pager loads his posts, and the newest is expected among the
        // texts.
        profile.findViewById<ViewPager>(R.id.vpProfile).currentItem = UserProfileAdapter.PUBLICATIONS
        // His newest publication heads the tab
        waitUntil("his publications") { texts(profile).contains("С понедельника мы работаем в новом офисе на Лесной, 5.") }

        profile.findViewById<View>(R.id.btnWriteMessage).performClick()
        // Only the started intent is checked; the chat screen is never launched.
        val chat = shadowOf(profile).nextStartedActivity
        assertEquals(SingleChatActivity::class.java.name, chat.component!!.className)
    }

    @Test
    fun b_callMailAndSkypeAColleague() {
        val profile = openIvan()
        // The phone and email rows start intents at once. The Skype row first shows a dialog,
        // which is confirmed with its positive button.
        profile.findViewById<View>(R.id.vgWorkPhone).performClick()
        shadowOf(profile).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals(Uri.parse("tel:+74950000101"), it.data)
        }
        profile.findViewById<View>(R.id.vgEmail).performClick()
        shadowOf(profile).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals(Uri.parse("mailto:ivanov@brivavia.example"), it.data)
        }
        profile.findViewById<View>(R.id.vgSkype).performClick()
        // Idling shows the dialog before it is looked up; the idle after the click lets the Skype
        // intent start.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        shadowOf(profile).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse("skype:ivanov.sales"), it.data)
        }
    }

    @Test
    fun c_giveThanksAndSeeTheBadgeCountGrow() {
        val profile = openIvan()
        // Before the thanks, Иван holds one badge with a count of 2.
        assertEquals(listOf("2"), badgeCounts(profile))
        profile.findViewById<View>(R.id.tvAwardsAction).performClick()
        val thanks = next(profile)
        assertEquals(GiveThanksActivity::class.java, thanks.javaClass)
        val badges = thanks.findViewById<RecyclerView>(R.id.rvAwards)
        // She may give three badges, and the screen waits until all three rows are laid out.
        waitUntil("the badges she can give") { badges.childCount == 3 }
        snapshot(thanks, "give-thanks")
        // Her monthly allowance per badge, as the server counts it
        assertEquals(listOf("5", "3", "3"), (0 until 3).map { badges.getChildAt(it).findViewById<TextView>(R.id.tvAmount).text.toString() })

        // Picks the first badge, «Спасибо», whose count on the profile should then grow from 2 to
        // 3.
        badges.getChildAt(0).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        thanks.findViewById<EditText>(R.id.etText).setText("Спасибо за отчёт!")
        val post = thanks.findViewById<Button>(R.id.btnPost)
        assertTrue(post.isEnabled)
        post.performClick()
        waitUntil("the thanks post") { thanks.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(thanks).resultCode)
        // The accepted thanks is stored as the company's last post, carrying her text.
        synchronized(server.db) { assertEquals("Спасибо за отчёт!", server.db.companies[0].posts.last().text) }

        // Hands the profile the result the thanks screen returned; the profile is then expected to
        // reload the count to 3.
        shadowOf(profile).receiveResult(Intent(app, GiveThanksActivity::class.java), Activity.RESULT_OK, null)
        waitUntil("the grown badge count") { badgeCounts(profile) == listOf("3") }

        // the badge opens its details
        profile.findViewById<RecyclerView>(R.id.rvAwards).getChildAt(0).performClick()
        val reward = next(profile)
        assertEquals(RewardInfoActivity::class.java, reward.javaClass)
        waitUntil("the reward details") { reward.findViewById<TextView>(R.id.ivTitle).text.isNotEmpty() }
        assertEquals("Спасибо", reward.findViewById<TextView>(R.id.ivTitle).text)
        assertEquals("За помощь коллегам", reward.findViewById<TextView>(R.id.ivDescription).text)
    }

    /**
     * Builds the thanks screen for user 1 directly, without going through the profile.
     */
    private fun openThanks(): Pair<Activity, RecyclerView> {
        val thanks = Robolectric.buildActivity(GiveThanksActivity::class.java, GiveThanksActivity.createIntent(app, 1, "Иван Иванов")).setup().get()
        val badges = thanks.findViewById<RecyclerView>(R.id.rvAwards)
        waitUntil("the badges she can give") { badges.childCount == 3 }
        return thanks to badges
    }

    /**
     * Each pass expects the amount left before the attempt: 3, 2 and 1 are accepted. The null pass
     * expects the amount hidden, and the server then refuses the thanks. Afterwards the server
     * holds 3 of badge id 2 for user 1.
     */
    @Test
    fun d_thanksBeyondTheMonthlyAllowanceAreRefused() {
        // «Профессионал» may be given three times a month
        for (left in listOf("3", "2", "1", null)) {
            val (thanks, badges) = openThanks()
            val amount = badges.getChildAt(1).findViewById<TextView>(R.id.tvAmount)
            // takeIf turns a hidden amount view into null, which is how a used-up badge is
            // expected to look.
            assertEquals(left, amount.takeIf { it.isShown }?.text?.toString())
            badges.getChildAt(1).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            thanks.findViewById<EditText>(R.id.etText).setText("За экспертизу")
            thanks.findViewById<Button>(R.id.btnPost).performClick()
            // An accepted thanks finishes the screen; a refused one keeps it open and shows the
            // refusal text.
            if (left != null) waitUntil("thanks number $left") { thanks.isFinishing }
            else waitUntil("the refusal") { texts(thanks).contains("Награды «Профессионал» больше нет в наличии") }
        }
        synchronized(server.db) { assertEquals(3, server.db.companies[0].users.first { it.id == 1L }.badges[2L]) }
    }
}
