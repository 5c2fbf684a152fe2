package ru.brivavia

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import ru.brivavia.auth.phone.countries.CountriesCodesActivity
import ru.brivavia.data.users.GetGroupParticipants
import ru.brivavia.event.participants.ParticipantsActivity
import ru.brivavia.event.participants.ParticipantsType
import ru.brivavia.group.SALES
import ru.brivavia.group.await
import ru.brivavia.group.logIn
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.publication.photo.AttachPhotoActivity
import ru.brivavia.publications.publication.tag.PickTopicActivity
import ru.brivavia.publications.publication.user.toViewModel

/**
 * The screens of the manifest that no job test opens (the others are opened there) open on their own, from the intent
 * the app builds for them with the stand-in's seed ids, and show their views: a text they load or always show.
 */
class ScreensTest : AppTest() {

    /** A screen, a text it must show once laid out (null: any content), and the intent the app builds for it. */
    private class Screen(val name: String, val shows: String?, val intent: () -> Intent)

    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens each screen, waits until it shows what it should, draws it, and lists those that don't. */
    private fun check(screens: List<Screen>) {
        val failed = ArrayList<String>()
        for (s in screens) try {
            val intent = s.intent()
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            try {
                waitUntil("${s.name} to show ${s.shows}") {
                    content.childCount > 0 && content.getChildAt(0).height > 0 && (s.shows == null || texts(activity).any { s.shows in it })
                }
            } finally {
                println("${s.name} (${activity.javaClass.simpleName}): ${texts(activity)} -> ${snapshot(activity, "screen-${s.name}")}")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            failed += "${s.name}: $e"
        }
        assertTrue(failed.joinToString("\n"), failed.isEmpty())
    }

    @Test
    fun screensThatNoJobTestOpens() {
        logIn()
        val members = await(Injection.provideGetGroupParticipants(app).execute(GetGroupParticipants.Params(SALES, null))).users.map { it.toViewModel() }
        check(listOf(
            Screen("countries", "Россия") { CountriesCodesActivity.createIntent(app) },
            Screen("attach-photo", "Сделать фото") { AttachPhotoActivity.getIntent(app) },
            Screen("pick-topic", null) { PickTopicActivity.navigate(app) },
            Screen("event-participants", members.first().name) { ParticipantsActivity.createIntent(app, ArrayList(members), ParticipantsType.SURE) },
        ))
    }
}
