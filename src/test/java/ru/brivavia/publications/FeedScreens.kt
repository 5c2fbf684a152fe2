package ru.brivavia.publications

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.AppTest
import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.auth.LoginBySmsCode
import ru.brivavia.internal.di.Injection

/** Screen helpers shared by the feed, publication and composer tests. */

/** Logs in by phone through the use cases that PhoneLoginActivity and AuthCodeActivity run. */
fun logInByPhone(phone: String) {
    val app = RuntimeEnvironment.getApplication()
    // A fresh install: no session of an earlier test's server (the settings object lives as long as the process)
    Injection.provideNetworkSettings(app).apply { authToken = null; limitedToken = null }
    val state = Injection.providePhoneLoginInteractor(app)
        .execute(LoginByPhone.Params(phone, null, null, MainApp.getVersion())).blockingGet() as AuthState.GetToken
    Injection.provideAuthCodeInteractor(app)
        .execute(LoginBySmsCode.Params(state.url, state.confirmationId, AppTest.server.lastSmsCode(phone)!!)).blockingAwait()
}

/** Lets time pass on the main looper (clicks are debounced, list layouts run on frames). */
fun settle(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Pulls the list to refresh as a swipe does: the spinner shows and the screen's listener runs. */
fun SwipeRefreshLayout.pull() {
    isRefreshing = true
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

fun View.tree(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).tree() } } ?: emptySequence())

fun View.texts() = tree().filter { it.isShown && it is TextView && it.text.isNotBlank() }.map { (it as TextView).text.toString() }.toList()

/** Scrolls [rv] to the item at [pos] and lays it out (no other task runs meanwhile) and returns its view. */
fun RecyclerView.itemAt(pos: Int): View {
    scrollToPosition(pos)
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
    return findViewHolderForAdapterPosition(pos)!!.itemView
}

/** The texts of every item of [rv], scrolling through it. */
fun RecyclerView.allTexts(): List<List<String>> {
    settle(50)
    return (0 until adapter!!.itemCount).map { itemAt(it).texts() }
}

/** Index of the first item whose texts contain [text]. */
fun RecyclerView.indexOfText(text: String) = allTexts().indexOfFirst { t -> t.any { it.contains(text) } }

/** Picks [title] in the popup menu (an appcompat PopupMenu) that the last click opened. */
fun pickPopupItem(title: String) {
    settle(50)
    val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView.tree().first { it is ListView } as ListView
    val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
    list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
    settle(50)
}

/** The open appcompat dialog (AlertDialog of the screens). */
fun dialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

/** Clicks the list item [title] of the open dialog. */
fun dialogItem(title: String) {
    val list = dialog().listView
    val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
    list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
    settle(50)
}

fun dialogOk() {
    dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    settle(50)
}

fun Activity.rv(id: Int): RecyclerView = findViewById(id)
