/*
 * Covers two fullscreen flows. In the first, server images page with a "n of m" title, one is
 * shared through a chooser and the app's file provider, and remove mode hands the remaining images
 * back as the result. In the second, 22 PNGs are posted to a group. The document list loads a
 * first page, and the fullscreen pager loads the next page when it reaches its loading page. Its
 * result is handed back to the list, which then holds the documents loaded in fullscreen.
 */
package ru.brivavia.fullscreenimage

import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.brivavia.AppTest
import ru.brivavia.files.Doc
import ru.brivavia.fullscreenimage.docs.FullscreenDocsActivity
import ru.brivavia.group.SALES
import ru.brivavia.group.appContext
import ru.brivavia.group.forgetFileProviderRoots
import ru.brivavia.group.logIn
import ru.brivavia.group.openGroupDocs
import ru.brivavia.group.pngFile
import ru.brivavia.group.postFiles
import ru.brivavia.group.providedFile
import ru.brivavia.group.shownTexts
import ru.brivavia.group.tapRow
import ru.brivavia.group.view
import ru.team.R

/** FV1 the fullscreen gallery (paging through, share, remove mode), FV2 fullscreen group documents and docs paging. */
class FullscreenTest : AppTest() {

    @Before
    fun start() = logIn()

    /**
     * The URL points at the test server's file endpoint, and fileId is kept for comparing the
     * unpacked result.
     */
    private fun seedImage(id: String) = FullscreenData("${server.baseUrl}api/v2/files/get/$id", fileId = id)

    private fun title(activity: android.app.Activity) = (activity as androidx.appcompat.app.AppCompatActivity).supportActionBar?.title?.toString()

    @Test
    fun galleryPagesSharesAndRemoves() {
        val images = arrayListOf(seedImage("f-office"), seedImage("f-football"))
        val screen = Robolectric.buildActivity(FullScreenActivity::class.java, FullScreenActivity.createIntent(appContext, images, 0)).setup().get()
        // The title counts from 1, so index 0 of 2 images shows as 1 of 2.
        assertEquals(appContext.getString(R.string.fullscreen_from, 1, 2), title(screen))
        screen.view<ViewPager>(R.id.vpImages).currentItem = 1
        assertEquals(appContext.getString(R.string.fullscreen_from, 2, 2), title(screen))

        // Share: the picture the server drew goes out through the app's file provider
        forgetFileProviderRoots()
        shadowOf(screen).clickMenuItem(R.id.action_share)
        lateinit var chooser: Intent
        // The wait gets 30 seconds because the picture must be fetched and written before sharing.
        // The started intent is kept when it appears.
        waitUntil("the share sheet", 30000) { shadowOf(screen).nextStartedActivity?.also { chooser = it } != null }
        // The send intent is taken from EXTRA_INTENT when wrapped in a chooser, and otherwise the
        // intent itself is used.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: chooser
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ru.brivavia.provider", stream.authority)
        // content://ru.brivavia.provider/cache/images/<name>.jpg: the JPEG written into the app's cache
        assertTrue(providedFile(stream).length() > 0)

        // Remove mode: the rest is handed back
        val editor = Robolectric.buildActivity(FullScreenActivity::class.java, FullScreenActivity.createIntent(appContext, images, 1, true)).setup().get()
        // Removing the current image, index 1, leaves no title.
        shadowOf(editor).clickMenuItem(R.id.action_remove)
        assertEquals(null, title(editor))
        editor.onBackPressed()
        // On back the result holds only the image that was not removed.
        assertEquals(listOf("f-office"), FullScreenActivity.unpackPhotos(shadowOf(editor).resultIntent)!!.map { it.fileId })
    }

    @Test
    fun documentsPageInTheListAndInFullscreen() {
        // The names are "Фото 01.png" to "Фото 22.png", padded by %02d.
        postFiles(SALES, (1..22).map { pngFile("Фото %02d.png".format(it)) })
        val (screen, docs) = openGroupDocs()
        val adapter = docs.adapter!!
        fun docCount() = (docs.adapter as ru.brivavia.base.DelegationAdapter).items.count { it is Doc }
        // The first page holds 20 documents, so a document beyond it is not shown yet.
        waitUntil("the first page") { docCount() == 20 }
        assertTrue("План продаж.txt" !in docs.shownTexts())

        // Fullscreen from the list: paging on past the last image loads the next page
        docs.tapRow(docs.shownTexts().first { it.endsWith(".png") })
        // A PNG from the list opens fullscreen as the next activity.
        val full = next(screen) as FullscreenDocsActivity
        val pager = full.view<ViewPager>(R.id.vpImages)
        assertEquals(20, pager.adapter!!.count)  // 19 images and the loading page
        // Index 19 is the last page, the loading page, and reaching it starts loading the next
        // page.
        pager.currentItem = 19
        // The count reaching 22 marks that the next page's images were added to the pager.
        waitUntil("the next page's images") { pager.adapter!!.count == 22 }
        assertTrue(title(full)!!.endsWith(".png"))
        full.onBackPressed()
        // The fullscreen result is delivered to the group screen by hand, using the request
        // intent, code and data the fullscreen activity set.
        shadowOf(screen).receiveResult(full.intent, shadowOf(full).resultCode, shadowOf(full).resultIntent)
        // 24 is the 20 documents of the first page plus the 4 loaded while in fullscreen.
        waitUntil("the list has the docs loaded in fullscreen") { docCount() == 24 }
        // The list is scrolled to the end so the last row is laid out and its text can be read.
        docs.scrollToPosition(adapter.itemCount - 1)
        waitUntil("the last document") { "План продаж.txt" in docs.shownTexts() }
    }
}
