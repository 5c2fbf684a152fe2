package ru.brivavia.group

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import ru.brivavia.AppTest
import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.GetAvailableCompanies
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.auth.LoginBySmsCode
import ru.brivavia.chat.chats.single.future.toMessageFiles
import ru.brivavia.files.UploadFiles
import ru.brivavia.group.docs.GroupDocsFragment
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.CreatePublicationUseCase
import ru.team.R

/** Иван Иванов: a member of «Продажи» (open) and «Разработка» (closed), owner of «Руководители», not in «Спорт и отдых». */
const val IVAN = "+79990000001"
const val SALES = 10L
const val DEV = 11L

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** The result of [single], while the main looper runs (answers may need it), as a screen would wait for it. */
fun <T : Any> AppTest.await(single: io.reactivex.Single<T>, what: String = "an answer"): T {
    var result: T? = null
    var error: Throwable? = null
    val d = single.subscribe({ result = it }, { error = it })
    try {
        waitUntil(what, 60000) { error?.let { throw it }; result != null }
    } finally {
        d.dispose()
    }
    return result!!
}

/** Logs in as the phone login screens do it: company choice, SMS code from the server's output, session. */
fun AppTest.logIn(phone: String = IVAN, company: String = "Бривавиа") {
    // The app keeps its settings for the life of the process: a session of an earlier server (test class) is dropped as on a fresh install
    Injection.provideNetworkSettings(appContext).apply { authToken = null; limitedToken = null; baseUrl = null; apiUrl = null }
    val companies = await(Injection.provideGetAvailableCompanies(appContext).execute(GetAvailableCompanies.Params(phone)), "companies")
    val state = await(Injection.providePhoneLoginInteractor(appContext)
        .execute(LoginByPhone.Params(phone, null, companies.first { it.title == company }, MainApp.getVersion())), "the SMS")
    assertTrue("login state $state", state is AuthState.GetToken)
    state as AuthState.GetToken
    await(Injection.provideAuthCodeInteractor(appContext)
        .execute(LoginBySmsCode.Params(state.url, state.confirmationId, AppTest.server.lastSmsCode(phone)!!)).toSingleDefault(true), "the session")
}

/** Uploads local files as the post composer does and posts them into [groupId]: they land in the group's documents. */
fun AppTest.postFiles(groupId: Long, files: List<File>, text: String = "Файлы") {
    val infos = await(Injection.provideUploadFiles(appContext).execute(UploadFiles.Params(toMessageFiles(files.map { it.absolutePath }))), "the upload")
    await(Injection.provideCreatePublicationUseCase().execute(CreatePublicationUseCase.Params(groupId, text, infos.map { it.id }.toMutableList())), "the post")
}

/** A small PNG file (the server takes it as an image). */
fun pngFile(name: String): File {
    val bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLUE) }
    return File(appContext.cacheDir, name).apply { outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
}

/** The texts shown inside this view (a list's rows, a dialog), top to bottom. */
fun View.shownTexts(): List<String> {
    val out = ArrayList<String>()
    fun walk(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

/** Taps the row that shows [text] (or the view [childId] inside it). */
fun RecyclerView.tapRow(text: String, childId: Int = View.NO_ID) {
    for (i in 0 until childCount) {
        val row = getChildAt(i)
        val found = ArrayList<View>().also { row.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        if (found.any { (it as TextView).text.toString() == text }) {
            (if (childId == View.NO_ID) row else row.findViewById(childId)).performClick()
            return
        }
    }
    throw AssertionError("no row «$text» in ${shownTexts()}")
}

fun <T : View> Activity.view(id: Int): T = findViewById(id)

fun <T : View> View.view(id: Int): T = findViewById(id)

/** Opens the group screen (as the group list does) on its documents tab and waits for the first page. */
fun AppTest.openGroupDocs(id: Long = SALES, title: String = "Продажи"): Pair<GroupActivity, RecyclerView> {
    val screen = Robolectric.buildActivity(GroupActivity::class.java, GroupActivity.createIntent(appContext, id)).setup().get()
    waitUntil("the group") { screen.view<TextView>(R.id.tvTitle).text == title }
    screen.view<ViewPager>(R.id.vpGroup).currentItem = GroupAdapter.DOCS
    val docs = ArrayList<RecyclerView>()
    waitUntil("documents") {
        if (docs.isEmpty()) screen.supportFragmentManager.fragments.filterIsInstance<GroupDocsFragment>().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.rvDocs)?.let { docs += it }
        docs.firstOrNull()?.shownTexts()?.isNotEmpty() == true
    }
    return screen to docs[0]
}

/** FileProvider keeps the roots of the first app it served for the life of the JVM; each test's app has its own directories. */
fun forgetFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** The file behind a content URI of the app's FileProvider (provider_paths.xml roots). */
fun providedFile(uri: android.net.Uri): File {
    val root = when (uri.pathSegments[0]) {
        "files" -> appContext.filesDir
        "cache" -> appContext.cacheDir
        "external_files" -> appContext.getExternalFilesDir(null)!!
        else -> throw AssertionError("unexpected root in $uri")
    }
    return File(root, uri.pathSegments.drop(1).joinToString("/"))
}
