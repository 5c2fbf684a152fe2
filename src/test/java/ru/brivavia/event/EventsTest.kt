/*
 * Exercises the events overview and its counts, the invited and own lists, a single event's three
 * answer buttons and the calendar export, all against the test server's seeded events. The methods
 * run in name order: a reads the seeded answers, b changes the answer to event 200, and d changes
 * and then deletes event 201. Screens load and answer asynchronously, so each check waits for the
 * state it expects. Reads and writes of server.db take its lock.
 */
package ru.brivavia.event

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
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
import ru.brivavia.AppTest
import ru.brivavia.event.list.EventsListActivity
import ru.brivavia.event.my.EventsMyActivity
import ru.brivavia.event.single.SingleEventActivity
import ru.brivavia.event.single.SingleEventPresenter
import ru.brivavia.event.type.EventsTypeActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.profile.logIn
import ru.brivavia.publications.settle
import ru.brivavia.publications.publication.PublicationActivity
import ru.team.R

/** Events of Мария Петрова, in this order (the second test changes her answers): she owns «Тренинг по продажам», is invited to «Презентация…» and was at «Стратегическая сессия». */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class EventsTest : AppTest() {

    /**
     * This is a getter, so each call returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun loggedIn() = logIn()

    private fun openOverview(): EventsListActivity {
        val list = Robolectric.buildActivity(EventsListActivity::class.java, EventsListActivity.createIntent(app)).setup().get()
        // The root view becomes visible only once the counts are loaded, so it serves as the ready
        // signal.
        waitUntil("the event counts") { list.findViewById<View>(R.id.vgRoot).isShown }
        return list
    }

    /**
     * Only the RecyclerView's attached child rows are read, so the result lists the laid-out
     * titles, not every adapter item.
     */
    private fun titles(a: Activity, list: Int) = a.findViewById<RecyclerView>(list).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    /**
     * attend maps user ids to answers, and 2L is the user whose answers are checked. A missing
     * answer gives null, and a missing event makes first throw.
     */
    private fun mariaAttends(event: Long) = synchronized(server.db) { server.db.companies[0].events.first { it.id == event }.attend[2L] }

    @Test
    fun a_overviewCountsNearEventsAndLists() {
        val overview = openOverview()
        println("Events: ${texts(overview)}")
        snapshot(overview, "events")
        assertEquals("1", overview.findViewById<TextView>(R.id.textViewYoursCount).text)
        assertEquals("1", overview.findViewById<TextView>(R.id.textViewInvitesCount).text)
        // Each of the three tiles counts exactly one event for this user.
        assertEquals("1", overview.findViewById<TextView>(R.id.textViewPassedCount).text)
        // Near events are those she answered "going" or "maybe" to: her own training
        assertEquals(listOf("Тренинг по продажам"), titles(overview, R.id.recyclerView))

        overview.findViewById<View>(R.id.relativeLayoutInvites).performClick()
        val invited = next(overview)
        assertEquals(EventsTypeActivity::class.java, invited.javaClass)
        waitUntil("the invited list") { titles(invited, R.id.rvEvents).isNotEmpty() }
        assertEquals(listOf("Презентация продуктовой линейки"), titles(invited, R.id.rvEvents))

        overview.findViewById<View>(R.id.relativeLayoutYours).performClick()
        val mine = next(overview)
        assertEquals(EventsMyActivity::class.java, mine.javaClass)
        waitUntil("her own events") { texts(mine).contains("Тренинг по продажам") }

        // back from her event, the reloaded list shows it once
        clickText(mine, "Тренинг по продажам")
        val tabs = mine.findViewById<ViewPager>(R.id.vpEvents).adapter
        // The result is delivered to the start made by the click. peekNext leaves that start in
        // the queue.
        shadowOf(mine).receiveResult(shadowOf(mine).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null)
        // A reload installs a new ViewPager adapter, so a change of instance shows that the reload
        // happened.
        waitUntil("the reloaded tabs") { mine.findViewById<ViewPager>(R.id.vpEvents).adapter !== tabs }
        settle()
        // Filtering to titles that start with "Тренинг" and expecting one element checks that the
        // reload did not duplicate the event.
        assertEquals(listOf("Тренинг по продажам"), texts(mine).filter { it.startsWith("Тренинг") })
    }

    @Test
    fun b_answerAnInvitationAndSeeItAmongNearEvents() {
        val overview = openOverview()
        overview.findViewById<View>(R.id.relativeLayoutInvites).performClick()
        val invited = next(overview)
        waitUntil("the invited list") { titles(invited, R.id.rvEvents).isNotEmpty() }
        // The row's content area is tapped, not the row itself.
        invited.findViewById<RecyclerView>(R.id.rvEvents).getChildAt(0).findViewById<View>(R.id.linearLayoutContent).performClick()
        val event = next(invited)
        assertEquals(SingleEventActivity::class.java, event.javaClass)
        assertEquals("Презентация продуктовой линейки", event.findViewById<TextView>(R.id.textViewTitle).text)
        assertEquals("Переговорная 3", event.findViewById<TextView>(R.id.textViewPlace).text)
        val date = event.findViewById<TextView>(R.id.textViewDate).text.toString()
        // the 90 minutes of the event run from its start to its end
        val (h1, m1, h2, m2) = Regex(", (\\d\\d):(\\d\\d) — (\\d\\d):(\\d\\d)$").find(date)!!.destructured
        // The assertion's message is the date text. With ", 14:00 — 15:30" the difference is
        // (15*60+30) − (14*60+0) = 930 − 840 = 90.
        assertEquals(date, 90, (h2.toInt() * 60 + m2.toInt()) - (h1.toInt() * 60 + m1.toInt()))
        assertEquals("1", event.findViewById<TextView>(R.id.textViewParticipantsCount).text)
        snapshot(event, "event")

        event.findViewById<View>(R.id.rlNotSure).performClick()
        // The server's stored answer is checked first, then the button's look.
        waitUntil("the answer on the server") { mariaAttends(200) == SingleEventPresenter.NOT_SURE }
        // The chosen answer's label turns white, and the other labels must stay a different
        // colour.
        waitUntil("the chosen answer") { event.findViewById<TextView>(R.id.tvNotSure).currentTextColor == Color.WHITE }
        assertTrue(event.findViewById<TextView>(R.id.tvSure).currentTextColor != Color.WHITE)

        // Back on the overview (it reloads on return), the event is now among her near events
        shadowOf(overview).receiveResult(Intent(app, EventsTypeActivity::class.java), Activity.RESULT_OK, null)
        waitUntil("the reloaded near events") { titles(overview, R.id.recyclerView).size == 2 }
        // After the answer the newly answered presentation comes first, ahead of the training.
        assertEquals(listOf("Презентация продуктовой линейки", "Тренинг по продажам"), titles(overview, R.id.recyclerView))
    }

    @Test
    fun c_addPostEventToCalendar() {
        val post = Robolectric.buildActivity(PublicationActivity::class.java, PublicationActivity.createIntent(app, 104)).setup().get()
        waitUntil("the event post") { post.findViewById<View>(R.id.ivEventAddToCalendar)?.isShown == true }
        // The post's buttons ignore taps in the first moments after the device boots (their tap throttle starts at 0)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        post.findViewById<View>(R.id.ivEventAddToCalendar).performClick()
        val calendar = shadowOf(post).nextStartedActivity
        // ACTION_EDIT with the event item type and the title, eventLocation, beginTime and endTime
        // extras follow the calendar provider's insert contract.
        assertEquals(Intent.ACTION_EDIT, calendar.action)
        assertEquals("vnd.android.cursor.item/event", calendar.type)
        assertEquals("Презентация продуктовой линейки", calendar.getStringExtra("title"))
        assertEquals("Переговорная 3", calendar.getStringExtra("eventLocation"))
        // 90 minutes is 90*60*1000 = 5,400,000 ms between the begin and end extras.
        assertEquals(90 * 60 * 1000L, calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0))
    }

    @Test
    fun d_eachAnswerIsStoredAndShownAndAnAnswerToADeletedEventFails() {
        // single() requires exactly one own event, the training, which is passed whole into the
        // screen's intent.
        val training = Injection.provideGetMyEvents().execute(null).blockingGet().single()
        val event = Robolectric.buildActivity(SingleEventActivity::class.java, SingleEventActivity.createIntent(app, training)).setup().get()
        // chosen() returns the labels drawn white, so exactly one label is expected after each
        // answer.
        fun chosen() = listOf(R.id.tvSure, R.id.tvNotSure, R.id.tvNotGoing).filter { event.findViewById<TextView>(it).currentTextColor == Color.WHITE }
        waitUntil("her own event") { chosen() == listOf(R.id.tvSure) }
        // The loop runs NOT_GOING, then NOT_SURE, then DEFINITELY_GOING. The first tap differs
        // from the starting answer, and the loop ends back on the starting answer.
        for ((button, code, label) in listOf(Triple(R.id.rlNotGoing, SingleEventPresenter.NOT_GOING, R.id.tvNotGoing), Triple(R.id.rlNotSure, SingleEventPresenter.NOT_SURE, R.id.tvNotSure), Triple(R.id.rlSure, SingleEventPresenter.DEFINITELY_GOING, R.id.tvSure))) {
            event.findViewById<View>(button).performClick()
            // Both conditions must hold together: the server stored the code and the screen marks
            // only the matching label.
            waitUntil("answer $code") { mariaAttends(201) == code && chosen() == listOf(label) }
        }
        // Deleted meanwhile: the server refuses, the screen says so and keeps her last answer (a while later: taps on
        // one button are throttled)
        synchronized(server.db) { server.db.companies[0].events.removeAll { it.id == 201L } }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        event.findViewById<View>(R.id.rlNotGoing).performClick()
        waitUntil("the error") { texts(event).contains("Событие не найдено") }
        // After the refused answer the screen still marks the answer set last in the loop.
        assertEquals(listOf(R.id.tvSure), chosen())
    }
}
