/*
 * Tests the in-app messenger: the app talks to the server's chat REST API and SignalR hub, while
 * colleagues are played by calling the same API and hub with their own tokens. Results are checked
 * in server.db under its lock, and waitUntil polls for them because answers arrive on other
 * threads. Sending goes through a service that Robolectric only records, so runStartedService must
 * run after each send for the message to leave. Two private fields are read by reflection:
 * ConnectionService's hub connection and SingleChatActivity's action mode.
 */
package ru.brivavia.chat

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonElement
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.base.pagination.chat.DelegationAdapter
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.chat.chats.single.delegates.NewMessagesBarDelegate
import ru.brivavia.chat.chats.single.future.FutureMessagesService
import ru.brivavia.chat.chats.single.future.message.TextFutureMessage
import ru.brivavia.chat.network.ConnectionService
import ru.brivavia.chat.share.ShareActivity
import ru.brivavia.group.pngFile
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.main.MainPagerAdapter
import ru.brivavia.main.SignedInTest
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.publications.tree
import ru.team.R

/** Иван's in-app chats (his company has a chat API) against the stand-in's chat REST and hub. */
class ChatTest : SignedInTest() {

    /** Whether the app's hub connection (the one its current process made) is up. */
    private fun hubConnected() = Injection.instance?.let { service ->
        (ConnectionService::class.java.getDeclaredField("connection").apply { isAccessible = true }.get(service) as HubConnection?)?.connectionState
    } == HubConnectionState.CONNECTED

    /** Taps the chat list's "new chat" button and item [index] of its menu. */
    private fun newChatMenu(main: MainActivity, index: Int) {
        // The button opens a dialog list. Index 0 starts a group chat and index 1 invites a
        // colleague, as the tests below use them.
        main.findViewById<android.view.View>(R.id.fabNewChat).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
    }

    /** Chooses [name] in the colleague picker that [from] opened, and hands the choice back to [from]. */
    private fun pickColleague(from: android.app.Activity, name: String) {
        // The picker was started for a result by the screen passed in.
        val add = next(from)
        waitUntil("the colleagues") { name in texts(add) }
        // Choosing a row only marks the colleague; vgAddParticipants confirms the choice.
        clickRow(add.findViewById(R.id.rvUsers), name)
        add.findViewById<android.view.View>(R.id.vgAddParticipants).performClick()
        // Robolectric doesn't deliver results between activities, so the picker's result code and
        // intent are passed back by hand, matched by the picker's own intent.
        shadowOf(from).receiveResult(add.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
    }

    /** Runs the service the app started last, as the system does. */
    private fun runStartedService() {
        var intent: Intent? = null
        // Robolectric records startService without running the service. The loop waits until such
        // an intent shows up.
        waitUntil("a started service") { intent = shadowOf(app).nextStartedService; intent != null }
        val cls = Class.forName(intent!!.component!!.className).asSubclass(Service::class.java)
        // The service class is built from the intent and run through create and startCommand with
        // flags 0 and start id 1. Without this step, queued messages never leave the device.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1)
    }

    /**
     * Reads server.db without the lock, so callers wrap it in synchronized(server.db). An unknown
     * id throws.
     */
    private fun chat(id: Long) = server.db.companies[0].chats.first { it.id == id }

    /** Signs in and opens the messenger tab: the chat list. */
    private fun chatsTab(): MainActivity {
        logIn()
        val main = start<MainActivity>(MainActivity.createIntent(app))
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_messenger
        // The chat with the seeded colleague appears only after the list has loaded.
        waitUntil("the chats") { "Мария Петрова" in texts(main) }
        return main
    }

    private fun openChat(main: MainActivity, title: String): SingleChatActivity {
        clickRow(main.findViewById<RecyclerView>(R.id.rvChats), title)
        // Opening a row starts SingleChatActivity, and the cast fails if anything else opened.
        return next(main) as SingleChatActivity
    }

    /** The user of [phone] calls the chat API's [path] with [params] from their own app. */
    private fun callAs(phone: String, path: String, vararg params: Pair<String, String>) {
        // The parameters go out as a form body, and the Authorization header carries "OAuth "
        // followed by that phone's server token, as the app's own requests do.
        val form = FormBody.Builder().apply { params.forEach { (name, value) -> add(name, value) } }.build()
        OkHttpClient().newCall(Request.Builder().url(server.apiUrl + "api/privatemessages/" + path)
            .header("Authorization", "OAuth ${server.tokenFor(phone)}")
            .post(form).build())
            .execute().use { assertTrue(it.body!!.string(), it.isSuccessful) }
    }

    /** A colleague (the user of [phone], Мария by default) writes into chain [chainId] from their own app. */
    private fun colleagueWrites(chainId: Long, text: String, phone: String = MARIA) =
        callAs(phone, "reply", "chain_id" to chainId.toString(), "text" to text)

    @Test
    fun chatListShowsLastMessagesAndUnreadCountsAndOpensAChat() {
        // Messages written before the list opens are already in its first load.
        colleagueWrites(600, "Есть новости")
        colleagueWrites(601, "Есть идея", ALEXEY)
        val main = chatsTab()
        // Мария's messages are unread for Иван (two in the seed); the group's last message names its author
        val unread = synchronized(server.db) { chat(600).messages.filter { it.author != IVAN_ID && IVAN_ID !in it.readBy } }
        val group = synchronized(server.db) { chat(601).title!! }
        // A group's last message is shown with its author's name and a colon in front.
        waitUntil("the list") { texts(main).containsAll(listOf("Есть новости", unread.size.toString(), group, "Алексей Смирнов: Есть идея")) }
        println("Picture: ${snapshot(main, "chat-list")}")

        val single = openChat(main, "Мария Петрова")
        waitUntil("the messages") { "Есть новости" in texts(single) }
        // the bar of new messages stands right before the first unread message
        val items = (single.findViewById<RecyclerView>(R.id.rvMessages).adapter as DelegationAdapter<*>).items
        // The new-messages bar must sit right before the first unread message: the bar's index
        // plus 1 is that message's index.
        assertEquals(items.indexOf(NewMessagesBarDelegate.NEW_MESSAGES) + 1, items.indexOfFirst { (it as? MessageModel)?.id == unread.first().id })
        assertEquals("Мария Петрова", single.title.toString())
        // Opening the chat marks every incoming message as read on the server.
        waitUntil("the messages read on the server") { synchronized(server.db) { chat(600).messages.all { it.author == IVAN_ID || IVAN_ID in it.readBy } } }
        println("Picture: ${snapshot(single, "chat-single")}")
    }

    /** Мария writes [text], and Иван opens their chat from the list: her message is the last one. */
    private fun openChatWithMaria(text: String = "Посмотришь макет?"): SingleChatActivity {
        colleagueWrites(600, text)
        val single = openChat(chatsTab(), "Мария Петрова")
        // Waiting for the text ensures the chat has loaded past the newest message.
        waitUntil("the messages") { text in texts(single) }
        return single
    }

    @Test
    fun messageSentInAChatReachesTheServerAndShows() {
        val single = openChatWithMaria()
        single.findViewById<EditText>(R.id.etMessage).setText("Посмотрю сегодня")
        // A message is only queued by the tap. It leaves when the started service runs.
        single.findViewById<android.view.View>(R.id.ivSend).performClick()
        runStartedService()
        waitUntil("the message on the server") { synchronized(server.db) { chat(600).messages.any { it.text == "Посмотрю сегодня" && it.author == IVAN_ID } } }
        waitUntil("the message shown") { "Посмотрю сегодня" in texts(single) }
        // Sending clears the input field.
        assertEquals("", single.findViewById<EditText>(R.id.etMessage).text.toString())
        // The status is the text right after the message, minus everything up to its first space.
        // The marks are compared as "✓" for sent and "✓✓" for read.
        fun status() = texts(single).let { t -> t[t.indexOf("Посмотрю сегодня") + 1].substringAfter(" ") }
        waitUntil("the message marked sent") { status() == "✓" }

        // Мария reads it in her app: the hub tells Иван's open chat
        waitUntil("Иван's hub connection") { hubConnected() }
        // The hub connection is up before this point, so the read event is pushed to the open chat
        // and not missed.
        val sent = synchronized(server.db) { chat(600).messages.last { it.text == "Посмотрю сегодня" }.id }
        // The colleague marks the message read with their own token.
        OkHttpClient().newCall(Request.Builder().url(server.apiUrl + "api/privatemessages/markasread?ids=$sent")
            .header("Authorization", "OAuth ${server.tokenFor(MARIA)}").post(FormBody.Builder().build()).build()).execute().close()
        waitUntil("the message marked read") { status() == "✓✓" }
    }

    @Test
    fun messagesFromAnotherUserArriveThroughTheHub() {
        val main = chatsTab()
        // Messages are pushed only through a live hub connection, so the test waits for it before
        // writing.
        waitUntil("Иван's new hub connection") { hubConnected() }
        // Reads chat 600's model straight from the adapter, so the unread count is checked as a
        // number and not only as shown text.
        fun shownChat() = (main.findViewById<RecyclerView>(R.id.rvChats).adapter as DelegationAdapter<*>).items.first { (it as? ChatModel)?.id == 600L } as ChatModel
        val unread = shownChat().unreadMessagesCount
        // The colleague's message reaches the list through the hub, with no reload.
        colleagueWrites(600, "Жду ответа")
        // the list moves the chat's last message and counts one more unread
        waitUntil("the list's last message") { texts(main).containsAll(listOf("Жду ответа", (unread + 1).toString())) && shownChat().unreadMessagesCount == unread + 1 }

        val single = openChat(main, "Мария Петрова")
        waitUntil("the messages") { "Жду ответа" in texts(single) }
        // The open chat gets the next message through the hub as well.
        colleagueWrites(600, "Ты здесь?")
        waitUntil("the new message in the open chat") { "Ты здесь?" in texts(single) }
    }

    /** Long-presses the message [text] of [single], as a user chooses it. */
    private fun choose(single: SingleChatActivity, text: String) {
        val list = single.findViewById<RecyclerView>(R.id.rvMessages)
        // Depth-first search for the TextView whose text equals the message text exactly.
        fun find(v: android.view.View): android.view.View? = if (v is android.widget.TextView && v.text.toString() == text) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! throws if the text isn't shown. The climb then goes up to the first
        // long-clickable ancestor, the row, so the long press starts the action mode.
        var view = find(list)!!
        while (!view.isLongClickable) view = view.parent as android.view.View
        view.performLongClick()
    }

    /**
     * The action mode is a private field of the screen, read by reflection. It is null until a
     * message is chosen.
     */
    private fun actionMode(single: SingleChatActivity) =
        SingleChatActivity::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(single) as androidx.appcompat.view.ActionMode

    /** Taps [itemId] in the bar of the chosen messages. */
    private fun chosenAction(single: SingleChatActivity, itemId: Int) {
        val mode = actionMode(single)
        // Checking visibility first makes the test fail when the action isn't offered. The tap is
        // then made through the menu.
        assertTrue(mode.menu.findItem(itemId).isVisible)
        mode.menu.performIdentifierAction(itemId, 0)
    }

    private fun send(single: SingleChatActivity, text: String) {
        single.findViewById<EditText>(R.id.etMessage).setText(text)
        single.findViewById<android.view.View>(R.id.ivSend).performClick()
    }

    @Test
    fun messageIsRepliedToThenEditedThenDeleted() {
        // The colleague's message is chosen here.
        val single = openChatWithMaria("Когда созвонимся?")
        val asked = synchronized(server.db) { chat(600).messages.last { it.text == "Когда созвонимся?" }.id }
        choose(single, "Когда созвонимся?")
        // Мария's message can be answered, not edited or deleted
        assertEquals(listOf(false, false), listOf(R.id.action_edit, R.id.action_delete).map { actionMode(single).menu.findItem(it).isVisible })
        // The reply button in the bar of chosen messages sets the answer to the chosen message.
        single.findViewById<android.view.View>(R.id.tvReplyChosen).performClick()
        send(single, "Да, вечером")
        runStartedService()
        // The lambda reads the server on each call. It returns null once the reply is deleted.
        val reply = { synchronized(server.db) { chat(600).messages.firstOrNull { it.author == IVAN_ID && it.original == asked } } }
        waitUntil("the reply on the server") { reply()?.text == "Да, вечером" }
        waitUntil("the reply shown") { "Да, вечером" in texts(single) }

        choose(single, "Да, вечером")
        chosenAction(single, R.id.action_edit)
        // Edit puts the message's text back into the input. The next send changes that message
        // instead of adding a new one.
        assertEquals("Да, вечером", single.findViewById<EditText>(R.id.etMessage).text.toString())
        send(single, "Да, сегодня вечером")
        waitUntil("the edit on the server") { reply()?.text == "Да, сегодня вечером" }
        waitUntil("the edit shown") { "Да, сегодня вечером" in texts(single) }

        choose(single, "Да, сегодня вечером")
        chosenAction(single, R.id.action_delete)
        // Delete is offered for the user's own message and removes it on the server.
        waitUntil("the reply deleted on the server") { reply() == null }
        waitUntil("the reply gone from the chat") { "Да, сегодня вечером" !in texts(single) }
    }

    @Test
    fun messageWrittenWithoutNetworkWaitsAndGoesOutWhenItIsBack() {
        val single = openChatWithMaria()
        val settings = Injection.provideNetworkSettings(app)
        val online = settings.apiUrl
        // A host under .invalid doesn't resolve, so every send fails until the real address is put
        // back.
        settings.apiUrl = "https://offline.invalid/"
        send(single, "Написано без сети")
        runStartedService()
        // The sleep gives the background attempt time to fail, and idle then runs the main-thread
        // callbacks it posted.
        Thread.sleep(1000)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The failed message stays queued and is shown in the chat, but it never reached the
        // server.
        assertTrue(FutureMessagesService.pendingTextMessages(600).any { it.text == "Написано без сети" })
        assertTrue("Написано без сети" in texts(single))
        assertTrue(synchronized(server.db) { chat(600).messages.none { it.text == "Написано без сети" } })

        // the queue tries again after a while
        settings.apiUrl = online
        // Moving the main looper's clock 10 seconds ahead lets the queue's retry timer fire.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        waitUntil("the message on the server") { synchronized(server.db) { chat(600).messages.any { it.text == "Написано без сети" && it.author == IVAN_ID } } }
        // Once it is sent, the message leaves the queue.
        waitUntil("the queue empty") { FutureMessagesService.pendingTextMessages(600).isEmpty() }
    }

    @Test
    fun messageTheServerRefusesLeavesTheQueueAndTheNextGoesOut() {
        logIn()
        val failed = ArrayList<FutureMessagesService.Failed>()
        // Collects every Failed event the queue posts on the global bus.
        Injection.provideGlobalBus().observeEvents(FutureMessagesService.Failed::class.java).subscribe { failed += it }
        // chat 999 is not Иван's
        FutureMessagesService.send(app, TextFutureMessage(999, "Чужой чат", payload = "p1"))
        // Both messages are queued before the service runs, so chat 999's message is handled
        // first.
        FutureMessagesService.send(app, TextFutureMessage(600, "Следом", payload = "p2"))
        runStartedService()
        waitUntil("the next message on the server") { synchronized(server.db) { chat(600).messages.any { it.text == "Следом" } } }
        // The refusal is reported once, for chat 999 only, and the message queued after it still
        // goes out.
        waitUntil("the refusal reported") { failed.map { it.chatId } == listOf(999L) }
        // A refused message is dropped from the queue, not retried.
        assertTrue(FutureMessagesService.pendingTextMessages(999).isEmpty())
    }

    @Test
    fun fileIsAttachedFromThePickerAndSent() {
        // Storage permissions are granted up front, so the picker opens without a permission
        // prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val single = openChatWithMaria()
        single.findViewById<android.view.View>(R.id.tvAttachFile).performClick()
        // The attach button opens a media screen, which starts a chooser for a result. The test
        // answers that chooser with a file Uri.
        val media = next(single)
        val chooser = shadowOf(media).nextStartedActivityForResult
        // The file is written first, so the Uri points to real content.
        val source = java.io.File(app.filesDir, "Макет.txt").apply { writeText("Версия 2") }
        shadowOf(media).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(source)))
        // The attachment shows in the list under the input before sending.
        waitUntil("the file attached") { single.findViewById<RecyclerView>(R.id.rvAttachedFiles).adapter!!.itemCount == 1 }
        send(single, "Новый макет")
        runStartedService()
        // The message and its one file arrive on the server together.
        waitUntil("the message with its file on the server") { synchronized(server.db) { chat(600).messages.any { it.text == "Новый макет" && it.files.size == 1 } } }
    }

    /** The names of the files attached to the message being written. */
    private fun SingleChatActivity.attached() =
        (findViewById<RecyclerView>(R.id.rvAttachedFiles).adapter as ru.brivavia.base.BaseAdapter<*, *>).items.map { (it as android.net.Uri).lastPathSegment }

    @Test
    fun photoAndVideoFromTheGalleryAreSentInOneMessage() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val single = openChatWithMaria()
        // The content is 2048 bytes counting 0 up to 127, then wrapping around.
        val video = java.io.File(app.cacheDir, "Ролик.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        for ((button, file) in listOf(R.id.tvAttachImage to pngFile("Фото.png"), R.id.tvAttachVideo to video)) {
            // Each button opens a dialog, and item 1 in it leads to the media screen. The chooser
            // there is answered with the file.
            single.findViewById<android.view.View>(button).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
            val media = next(single)
            val chooser = shadowOf(media).nextStartedActivityForResult
            shadowOf(media).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file)))
            // Attachments are matched by the Uri's last path segment, which is the file name.
            waitUntil("${file.name} attached") { file.name in single.attached() }
        }
        single.findViewById<android.view.View>(R.id.ivSend).performClick()
        runStartedService()
        waitUntil("the photo and the video on the server") {
            // Files are mapped by id to their names on the server, so the test checks that both
            // are in one message and in the order attached.
            synchronized(server.db) { chat(600).messages.any { m -> m.files.map { server.db.files[it]?.name } == listOf("Фото.png", "Ролик.mp4") } }
        }
    }

    @Test
    fun stickerIsSentFromTheStickerPanel() {
        val single = openChatWithMaria()
        // The sticker panel fills asynchronously. A tap on its first sticker sends at once, with
        // no send button.
        single.findViewById<android.view.View>(R.id.tvAttachSticker).performClick()
        val stickers = single.findViewById<RecyclerView>(R.id.rvStickers)
        waitUntil("the stickers") { stickers.childCount > 0 }
        stickers.getChildAt(0).performClick()
        // Only the chat's last message is checked: it must be the user's own and carry a sticker.
        waitUntil("the sticker on the server") { synchronized(server.db) { chat(600).messages.lastOrNull()?.let { it.author == IVAN_ID && it.sticker != null } == true } }
    }

    @Test
    fun messageIsForwardedToAnotherChat() {
        val single = openChatWithMaria("Передай всем: собрание в 15:00")
        val notice = synchronized(server.db) { chat(600).messages.last { it.text == "Передай всем: собрание в 15:00" }.id }
        choose(single, "Передай всем: собрание в 15:00")
        // The forward button opens the chat selection screen for a result.
        single.findViewById<android.view.View>(R.id.tvForwardChosen).performClick()
        val selection = next(single)
        // The group is created after the selection screen opened, so the wait below shows the list
        // picks up chats that appear later.
        val group = mariaStartsGroup("Проект")
        waitUntil("the chats to choose") { "Проект" in texts(selection) }
        clickRow(selection.findViewById(R.id.rvChats), "Проект")
        shadowOf(selection).clickMenuItem(R.id.action_done)
        // The selection result is passed back by hand, as in pickColleague.
        shadowOf(single).receiveResult(selection.intent, shadowOf(selection).resultCode, shadowOf(selection).resultIntent)
        runStartedService()
        // A forward is a new message in the group whose original is the forwarded message's id.
        waitUntil("the forward in the group on the server") { synchronized(server.db) { chat(group).messages.any { it.author == IVAN_ID && it.original == notice } } }
    }

    /** Мария starts a group chat [title] with Иван and Алексей: its id. */
    private fun mariaStartsGroup(title: String): Long = OkHttpClient().newCall(Request.Builder().url(server.apiUrl + "api/privatemessages/create_group")
        .header("Authorization", "OAuth ${server.tokenFor(MARIA)}")
        .post(FormBody.Builder().add("title", title).add("user_ids", "$IVAN_ID,3").build()).build())
        .execute().use { assertTrue(it.isSuccessful); synchronized(server.db) { server.db.companies[0].chats.last { it.title == title }.id } }

    @Test
    fun groupChatIsLeftFromItsParticipants() {
        // The colleague creates the group with IVAN_ID and user 3 as members.
        val id = mariaStartsGroup("Обед")
        val single = openChat(chatsTab(), "Обед")
        shadowOf(single).clickMenuItem(R.id.action_chat_participants)
        val participants = next(single)
        waitUntil("the participants") { "Покинуть беседу" in texts(participants) }
        // The "leave chat" item is a row in the participant list, clicked like a user's row.
        clickRow(participants.findViewById(R.id.rvUsers), "Покинуть беседу")
        waitUntil("Иван out of the chat on the server") { synchronized(server.db) { IVAN_ID !in chat(id).members } }
    }

    @Test
    fun groupChatIsStartedFromTheChatList() {
        val main = chatsTab()
        // Item 0 of the new-chat menu starts a group chat.
        newChatMenu(main, 0)
        pickColleague(main, "Дмитрий Орлов")
        val titleDialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Recursive search for the first EditText in the title dialog's views.
        fun editText(v: android.view.View): EditText? = v as? EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
        editText(titleDialog.window!!.decorView)!!.setText("Поездка")
        titleDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val single = next(main) as SingleChatActivity
        // The chat is created on the server with the chosen title and both IVAN_ID and user 6 as
        // members.
        waitUntil("the new chat on the server") { synchronized(server.db) { server.db.companies[0].chats.any { it.title == "Поездка" && it.members.containsAll(listOf(IVAN_ID, 6L)) } } }
        // The new chat opens and takes the chosen title.
        waitUntil("the new chat opened") { single.title.toString() == "Поездка" }
    }

    @Test
    fun colleagueIsInvitedToTheMessengerFromTheChatList() {
        val main = chatsTab()
        // Item 1 of the new-chat menu invites a colleague.
        newChatMenu(main, 1)
        pickColleague(main, "Алексей Смирнов")
        // The pick sets user 3's invited flag on the server.
        waitUntil("Алексей invited on the server") { synchronized(server.db) { server.db.companies[0].user(3).invited } }
    }

    @Test
    fun typingIsShownToTheOtherSideThroughTheHub() {
        val heard = java.util.concurrent.ConcurrentLinkedQueue<String>()
        // A separate hub connection plays the colleague. Its "typing" handler records each event's
        // JSON as text.
        val maria = HubConnectionBuilder.create(server.apiUrl + "hub/chat").withHeader("Authorization", "OAuth ${server.tokenFor(MARIA)}").build()
        maria.on("typing", { heard += it.toString() }, JsonElement::class.java)
        // The colleague's connection is started before the chat opens, so no typing event is
        // missed.
        maria.start().blockingAwait()
        try {
                val single = openChatWithMaria()
            waitUntil("Иван's hub connection") { hubConnected() }
            // Setting text in the input is enough to send a typing event for chain 600.
            single.findViewById<EditText>(R.id.etMessage).setText("Сейчас")
            waitUntil("Мария sees Иван typing") { heard.any { "\"chain_id\":600" in it && "\"typing\":true" in it } }
            // The colleague's own typing event names user 2 in chain 600.
            maria.send("sendTyping", mapOf("user_id" to 2, "chain_id" to 600, "typing" to true))
            // The app bar's subtitle names whoever is typing.
            waitUntil("Иван sees Мария typing") { single.supportActionBar?.subtitle?.contains("Мария Петрова") == true }
        } finally {
            // The colleague's connection is stopped even if an assertion fails.
            maria.stop().blockingAwait()
        }
    }

    @Test
    fun groupChatGetsAnAvatarAndANameFromItsSettings() {
        // The camera and storage permissions are granted, so the avatar menu opens without a
        // permission prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val single = openChat(chatsTab(), synchronized(server.db) { chat(601).title!! })
        // The menu is used only after the chat has loaded its messages.
        waitUntil("the messages") { single.findViewById<RecyclerView>(R.id.rvMessages).adapter!!.itemCount > 0 }
        shadowOf(single).clickMenuItem(R.id.action_chat_settings)
        val rename = next(single)
        // The avatar opens a dialog, where item 1 leads to the media screen and its chooser.
        rename.findViewById<android.view.View>(R.id.ivChatAvatar).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        val media = next(rename)
        val chooser = shadowOf(media).nextStartedActivityForResult
        shadowOf(media).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(pngFile("Логотип.png"))))
        // The avatar counts as stored only when the server has the file and its bytes aren't
        // empty.
        waitUntil("the avatar on the server") { synchronized(server.db) { chat(601).avatar?.let { server.db.files[it]?.bytes?.isNotEmpty() } == true } }

        rename.findViewById<EditText>(R.id.etChatName).setText("Продажи и маркетинг")
        rename.findViewById<android.view.View>(R.id.btnSave).performClick()
        // Saving sends the new name to the server.
        waitUntil("the name on the server") { synchronized(server.db) { chat(601).title } == "Продажи и маркетинг" }
    }

    @Test
    fun participantsOfAGroupChatAreMadeAdminAddedAndRemoved() {
        val single = openChat(chatsTab(), synchronized(server.db) { chat(601).title!! })
        waitUntil("the messages") { single.findViewById<RecyclerView>(R.id.rvMessages).adapter!!.itemCount > 0 }
        shadowOf(single).clickMenuItem(R.id.action_chat_participants)
        val participants = next(single)
        // The header reads "3 участника", the count of members.
        waitUntil("the participants") { texts(participants).containsAll(listOf("Мария Петрова", "Алексей Смирнов", "3 участника")) }
        clickRow(participants.findViewById(R.id.rvUsers), "Алексей Смирнов")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // In a participant's dialog, item 1 makes them an admin.
        dialog.listView.performItemClick(null, 1, 1)
        waitUntil("Алексей an admin on the server") { synchronized(server.db) { 3L in chat(601).admins } }

        shadowOf(participants).clickMenuItem(R.id.action_add)
        // The add action opens the colleague picker, whose result comes back to the participant
        // list.
        pickColleague(participants, "Дмитрий Орлов")
        waitUntil("Дмитрий in the chat on the server") { synchronized(server.db) { 6L in chat(601).members } }
        waitUntil("Дмитрий among the participants") { "Дмитрий Орлов" in texts(participants) }

        // and removed again, after the question
        clickRow(participants.findViewById(R.id.rvUsers), "Дмитрий Орлов")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("Дмитрий out of the chat on the server") { synchronized(server.db) { 6L !in chat(601).members } }
        // Removal goes through item 2 of the dialog and a confirmation. The user then leaves both
        // the server and the shown list.
        waitUntil("Дмитрий gone from the participants") { "Дмитрий Орлов" !in texts(participants) }
    }

    @Test
    fun participantMadeAdminByAnotherAdminGetsTheAddButton() {
        // User 3 becomes the chat's only admin, so the signed-in user starts without admin rights.
        synchronized(server.db) { chat(601).admins.clear(); chat(601).admins += 3L }
        val single = openChat(chatsTab(), synchronized(server.db) { chat(601).title!! })
        // The hub connection must be up first, because the change of admins reaches the open
        // screen only through it.
        waitUntil("Иван's new hub connection") { hubConnected() }
        shadowOf(single).clickMenuItem(R.id.action_chat_participants)
        val participants = next(single)
        waitUntil("the participants") { "Алексей Смирнов" in texts(participants) }
        // Searches the screen's whole view tree for its first Toolbar. Without admin rights, the
        // add item is absent and null comes back.
        fun addButton() = participants.window.decorView.tree().filterIsInstance<androidx.appcompat.widget.Toolbar>().first().menu.findItem(R.id.action_add)
        assertNull(addButton())
        // Алексей, the chat's admin, makes Иван an admin
        callAs(ALEXEY, "add_to_chain_admins", "chain_id" to "601", "user_id" to IVAN_ID.toString())
        // Being made admin through the hub adds the button with no reload.
        waitUntil("the add button") { addButton()?.isVisible == true }
    }

    @Test
    fun textSharedFromAnotherAppIsSentToTheChosenChat() {
        logIn()
        val share = start<ShareActivity>(Intent(app, ShareActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://example.org/отчёт"))
        // A shared text first opens the chat selection screen.
        val selection = next(share)
        waitUntil("the chats to choose") { "Мария Петрова" in texts(selection) }
        clickRow(selection.findViewById(R.id.rvChats), "Мария Петрова")
        shadowOf(selection).clickMenuItem(R.id.action_done)
        // The selection result is passed back by hand. The share screen then opens the chosen
        // chat.
        shadowOf(share).receiveResult(selection.intent, shadowOf(selection).resultCode, shadowOf(selection).resultIntent)
        val single = next(share) as SingleChatActivity
        // The shared text is put into the input and waits there for the user to send it.
        assertEquals("https://example.org/отчёт", single.findViewById<EditText>(R.id.etMessage).text.toString())
        single.findViewById<android.view.View>(R.id.ivSend).performClick()
        runStartedService()
        waitUntil("the shared text on the server") { synchronized(server.db) { chat(600).messages.any { it.text == "https://example.org/отчёт" && it.author == IVAN_ID } } }
    }

    /** Signs in to a company whose network has no chat API (the chat is the companion app) and taps the Messenger tab. */
    private fun messengerTabWithoutAChatApi(): MainActivity {
        logIn()
        // With no API URL saved, the messenger tab shows the companion app instead of the in-app
        // chats.
        Injection.provideNetworkSettings(app).apiUrl = null
        val main = start<MainActivity>(MainActivity.createIntent(app))
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_messenger
        return main
    }

    @Test
    fun messengerTabOffersTheCompanionAppWithoutAChatApi() {
        val main = messengerTabWithoutAChatApi()
        waitUntil("the messenger promo") { "Установите мессенджер и пригласите коллег" in texts(main) }
        main.findViewById<android.view.View>(R.id.btnInstallMessenger).performClick()
        // Without the companion app installed, the button opens a store link carrying the
        // companion's package id.
        assertTrue(started(main).data.toString().contains("id=ru.brivavia.data.chat"))
    }

    @Test
    fun messengerTabOpensTheInstalledCompanionAppAndTheAppLivesOn() {
        val companion = ComponentName("ru.brivavia.data.chat", "ru.brivavia.data.chat.MainActivity")
        shadowOf(app.packageManager).apply {
            // A launchable companion activity is registered, so the launch intent resolves to it.
            addActivityIfNotPresent(companion)
            addIntentFilterForActivity(companion, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // an error that reaches RxJava's global handler ends the app's process on a phone (but for the missing Firebase
        // configuration, which the host's build gives there)
        val errors = ArrayList<Throwable>()
        // Every error that reaches RxJava's global handler is collected, except those whose
        // message mentions FirebaseApp.
        RxJavaPlugins.setErrorHandler { if ("FirebaseApp" !in it.message.orEmpty()) errors += it }
        try {
            val main = messengerTabWithoutAChatApi()
            // The companion app is launched as soon as the tab is chosen.
            assertEquals(companion, started(main).component)
            // the messenger tab's own answers come after the pager has turned back to the feed
            val end = System.currentTimeMillis() + 5000
            // Waits up to 5 seconds, or less if an error arrives first.
            waitUntil("the messenger tab's answers") { errors.isNotEmpty() || System.currentTimeMillis() > end }
            assertEquals(emptyList<Throwable>(), errors)
            // After launching the companion app, the pager turns back to the publications page.
            assertEquals(MainPagerAdapter.PUBLICATIONS_POS, main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem)
        } finally {
            // The global handler is reset, so the collector doesn't carry over into other tests.
            RxJavaPlugins.setErrorHandler(null)
        }
    }

    private companion object {
        /**
         * Phones of the two seeded colleagues. server.tokenFor turns each into that user's token.
         */
        const val MARIA = "+79990000002"
        const val ALEXEY = "+79990000003"
    }
}
