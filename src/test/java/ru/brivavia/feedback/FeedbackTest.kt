/*
 * Fills the support form reached from the More screen and checks the line the server stores with
 * it. It also checks that an empty message stays on the device with a field error. Both tests
 * compare the feedback count before and after, so entries already on the server do not affect
 * them.
 */
package ru.brivavia.feedback

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ru.brivavia.main.SignedInTest
import ru.team.R

/** The support form sends the user's message with the app's and the device's data to the server. */
class FeedbackTest : SignedInTest() {

    /**
     * The entries are copied into a list under the lock, so later reads compare against a
     * snapshot.
     */
    private fun sent() = synchronized(server.db) { server.db.feedback.toList() }

    @Test
    fun supportFormSendsTheMessage() {
        val form = openFromMore("Поддержка") as FeedbackActivity
        val before = sent().size
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.etCompany).visibility)
        form.findViewById<EditText>(R.id.etCompany).setText("Бривавиа")
        form.findViewById<EditText>(R.id.etEmail).setText("ivanov@brivavia.example")
        form.findViewById<EditText>(R.id.etMessage).setText("Не открывается лента")
        tap(form, "Отправить")

        waitUntil("the message on the server") { sent().size > before }
        val line = sent().last()
        // The stored line joins its fields with " / ". The empty field between the email and the
        // name shows as "/  /".
        assertTrue(line, line.startsWith("[FEEDBACK] Бривавия / Бривавиа / ivanov@brivavia.example /  / Иван Иванов: Не открывается лента"))
        assertTrue(line, line.contains("Версия приложения: 1.34"))
        waitUntil("the form closed") { form.isFinishing }
        assertEquals("Сообщение отправлено", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        val form = openFromMore("Поддержка") as FeedbackActivity
        val before = sent().size
        tap(form, "Отправить")
        // The error is set on the message field itself, and the unchanged count shows that nothing
        // was sent.
        assertEquals("Напишите сообщение", form.findViewById<EditText>(R.id.etMessage).error?.toString())
        assertEquals(before, sent().size)
    }
}
