/*
 * Opens the about screen from the signed-in menu and waits for the build line to match the
 * expected version text. It then checks that the terms entry sends a view intent, that the
 * licences list names the expected libraries, and that tapping a library's row opens its page.
 */
package ru.brivavia.about

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.brivavia.about.licenses.LicensesActivity
import ru.brivavia.main.SignedInTest
import ru.team.R

/** The about screen shows the build, opens the terms of use and lists the licences of the libraries. */
class AboutTest : SignedInTest() {

    @Test
    fun aboutShowsTheBuildTermsAndLicences() {
        val about = openFromMore("О приложении")
        val build = about.findViewById<TextView>(R.id.tvBuildInfo)
        waitUntil("the build info") { build.text.matches(Regex("Версия 1\\.34 от 1[23] \\S+ 2021")) }

        tap(about, "Условия использования")
        val terms = started(about)
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals(Uri.parse("https://core.portal.example/terms-of-use"), terms.data)

        tap(about, "Лицензии")
        // next starts the activity that the about screen asked for, so the licences screen really
        // runs and loads here.
        val licenses = next(about) as LicensesActivity
        val list = licenses.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the licences") { list.childCount > 0 }
        assertTrue(texts(licenses).containsAll(listOf("RxJava", "Retrofit", "Лицензия Apache 2.0")))
        clickRow(list, "Retrofit")
        assertEquals(Uri.parse("https://github.com/square/retrofit"), started(licenses).data)
        println("Picture: ${snapshot(about, "about")}")
    }
}
