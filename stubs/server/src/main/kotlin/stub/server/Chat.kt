// Stand-in for the company's server: the chat API on the api host (privatemessages, chains) and the SignalR hub at
// /hub/chat (negotiate, WebSocket, JSON hub protocol with records ending in 0x1E) that pushes chat events to members.
package stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Serves the chat API from the in-memory company data and relays chat events to members' open
 * WebSockets through a SignalR-style hub. A client first POSTs hub/chat/negotiate, which stores
 * its session under a fresh token; the GET hub/chat upgrade removes that token and binds the
 * socket to that company and user. The JSON handshake marks the socket ready and swaps
 * connect_user events. Chat routes change a Chat or its Messages, then call Hub.push, which builds
 * the payload once per receiver so msgJson and chatJson can differ by viewer. Hub socket callbacks
 * lock on db while they run.
 */
const val RS = '\u001e'

/** The SignalR hub: one entry per open WebSocket, each bound to a user by the token given at negotiate. */
class Hub(private val db: Db) {
    var verbose = false
    class Conn(val ws: WebSocket, val co: Company, val userId: Long) { @Volatile var ready = false }
    private val conns = CopyOnWriteArrayList<Conn>()
    private val negotiated = HashMap<String, Session>()
    private val pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-hub-ping").apply { isDaemon = true } }

    /**
     * Pings every ready socket at a fixed 10 seconds, whereas ASP.NET Core SignalR's default
     * keep-alive interval is 15 seconds.
     */
    init { pinger.scheduleAtFixedRate({ conns.filter { it.ready }.forEach { it.ws.send("{\"type\":6}$RS") } }, 10, 10, TimeUnit.SECONDS) }

    fun online(co: Company) = conns.filter { it.ready && it.co == co }.map { it.userId }.toSet()

    /** Sends one invocation of [target] to every open connection of [users]; the argument may depend on the receiver. */
    fun push(co: Company, users: Collection<Long>, target: String, arg: (Long) -> Any?) = conns.filter { it.ready && it.co == co && it.userId in users }
        .forEach { c -> arg(c.userId)?.let { c.ws.send(gson.toJson(mapOf("type" to 1, "target" to target, "arguments" to listOf(it))) + RS) } }

    fun stop() { pinger.shutdownNow(); conns.forEach { it.ws.close(1000, null) }; conns.clear() }

    fun routes(r: Router) {
        r.on("POST hub/chat/negotiate") {
            val s = session?.takeIf { it.userId != null && it.co != null } ?: throw Fail("invalid_token", "Требуется вход", 401)
            val id = Db.secret(8)
            val tok = Db.secret(16)
            negotiated[tok] = s
            mapOf("negotiateVersion" to 1, "connectionId" to id, "connectionToken" to tok,
                "availableTransports" to listOf(mapOf("transport" to "WebSockets", "transferFormats" to listOf("Text", "Binary"))))
        }
        r.on("GET hub/chat") {
            val s = negotiated.remove(p("id")) ?: session?.takeIf { it.userId != null } ?: throw Fail("invalid_token", "Требуется вход", 401)
            MockResponse().withWebSocketUpgrade(listener(s.co!!, s.userId!!))
        }
    }

    private fun listener(co: Company, userId: Long) = object : WebSocketListener() {
        var conn: Conn? = null
        override fun onOpen(webSocket: WebSocket, response: Response) { conn = Conn(webSocket, co, userId).also { conns += it } }
        // The Java client (5.x) sends its JSON records in binary frames.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(db) {
            if (verbose && !text.startsWith("{\"type\":6}")) println("hub <- $userId: ${text.replace(RS, ' ')}")
            val c = conn ?: return
            for (rec in text.split(RS).filter { it.isNotBlank() }) {
                val m = runCatching { JsonParser.parseString(rec).asJsonObject }.getOrNull() ?: continue
                if (!c.ready) {
                    if (m.has("protocol")) {
                        // An unsupported protocol gets an error record here, but the connection
                        // still stays open and is marked ready on the next line, whereas a SignalR
                        // server closes the connection after sending a handshake error.
                        webSocket.send(if (m["protocol"].asString == "json") "{}$RS" else "{\"error\":\"Поддерживается только протокол json\"}$RS")
                        val before = online(co)
                        c.ready = true
                        before.forEach { id -> webSocket.send(gson.toJson(mapOf("type" to 1, "target" to "connect_user", "arguments" to listOf(id))) + RS) }
                        if (userId !in before) push(co, co.users.map { it.id } - userId, "connect_user") { userId }
                    }
                    continue
                }
                // Only a sendTyping invocation and a close record have any effect, and no
                // completion record is ever sent back, whereas SignalR answers an invocation that
                // carries an invocationId with a completion, or with an error for an unknown
                // target.
                when (m["type"]?.asInt) {
                    1 -> if (m["target"]?.asString == "sendTyping") typing(m["arguments"]?.asJsonArray?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject)
                    7 -> webSocket.close(1000, null)
                }
            }
        }
        fun typing(a: JsonObject?) {
            val ch = co.chats.firstOrNull { it.id == a?.get("chain_id")?.asLong } ?: return
            if (userId !in ch.members) return
            val name = co.users.firstOrNull { it.id == userId }?.fullName ?: ""
            push(co, ch.members - userId, "typing") { mapOf("user_id" to userId, "chain_id" to ch.id, "typing" to (a?.get("typing")?.asBoolean ?: true), "name" to name) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        fun gone() = synchronized(db) {
            conn?.let { conns.remove(it) }
            conn = null
            if (userId !in online(co)) push(co, co.users.map { it.id }, "disconnect_user") { userId }
        }
    }
}

// ChatModel and MessageModel as a given member sees them.
fun Company.chatUser(u: User, viewer: User) = linkedMapOf(
    "id" to u.id, "login" to u.login, "is_active" to u.active, "avatar" to null, "full_name" to u.fullName,
    "full_name_short" to "${u.firstName} ${u.lastName.take(1)}.".trim(), "main_alias" to u.alias,
    "reputation" to mapOf("points" to u.expPoints, "level" to u.expPoints / 100 + 1),
    "info" to mapOf("about" to u.about, "education" to u.education, "hobby" to u.hobby, "work_experience" to u.workExperience,
        "subdivision" to u.subdivision, "room_location" to u.roomLocation, "position" to u.position, "region" to u.region),
    "contacts" to mapOf("email" to u.login, "google_talk" to u.googleTalk, "icq" to u.icq, "phone_mobile" to u.phone,
        "phone_work" to u.phoneWork, "skype" to u.skype, "twitter" to u.twitter),
    "badges" to u.badges.map { (id, n) -> mapOf("id" to id, "count" to n, "image_url" to badgeIcon(id), "isChosen" to false) },
    "edit_settings" to mapOf("allow" to emptyList<String>(), "disallow" to emptyList<String>()),
    "is_followed_by_current_user" to (u.id in viewer.follows), "default_feed_type" to u.feedType, "can_upload_video" to true,
    "url_photo_x2" to photoUrl(u.photo), "url_photo" to photoUrl(u.photo),
)

fun visibleTo(m: Message, viewer: Long) = m.kind != "ADMIN" || viewer in m.targets

fun Company.msgType(m: Message, viewer: Long, db: Db): String = when (m.kind) {
    "MESSAGE" -> if (m.text.isBlank() && m.files.isNotEmpty()) db.files[m.files[0]].let { f ->
        if (f?.isImage == true) "FILE_IMAGE" else if (f?.isVideo == true) "FILE_VIDEO" else "FILE_DOCUMENT" } else "MESSAGE"
    "REMOVE" -> if (viewer in m.targets) "REMOVE_YOU" else "REMOVE_PARTICIPANT"
    "EXIT" -> if (viewer == m.author) "SELF_REMOVE" else "REMOVE_PARTICIPANT"
    "ADD" -> "ADD_PARTICIPANT"
    "ADMIN" -> "YOU_NEW_ADMIN"
    else -> m.kind
}

fun Company.msgJson(ch: Chat, m: Message, viewer: Long, db: Db, nested: Boolean = true): Map<String, Any?> {
    val a = users.firstOrNull { it.id == m.author }
    val original = m.original?.let { id -> chats.flatMap { it.messages }.firstOrNull { it.id == id } }
    val set = m.sticker?.let { s -> stickerSets.firstOrNull { s in it.stickers } }
    val others = ch.members.filter { it != m.author }
    return linkedMapOf("id" to m.id, "author_id" to m.author, "author_avatar_url" to photoUrl(a?.photo), "author_full_name" to a?.fullName,
        "author_alias" to a?.alias, "status" to if (others.isNotEmpty() && others.all { it in m.readBy }) "READ" else "UNREAD",
        "payload" to m.payload, "created_at" to m.createdAt, "created_at_millis" to Db.time(m.createdAt).toInstant().toEpochMilli(),
        "body_html" to html(m.text), "message_type" to msgType(m, viewer, db), "updated_at" to m.updatedAt,
        "original_message" to if (nested && original != null) chats.firstOrNull { c -> c.messages.contains(original) }?.let { msgJson(it, original, viewer, db, false) } else null,
        "chain_id" to ch.id, "attached_files" to mapOf("data" to m.files.mapNotNull { db.attachment(this, it) }),
        "sticker" to set?.let { stickerJson(m.sticker!!, it) })
}

fun Company.stickerJson(id: Long, set: StickerSet) = "${base}api/v2/files/sticker/$id".let { mapOf("id" to id, "set_id" to set.id, "image_url" to it, "image_url_large" to it) }

fun Company.chatJson(ch: Chat, viewer: Long, db: Db): Map<String, Any?> {
    val seen = ch.messages.filter { visibleTo(it, viewer) }
    val other = ch.members.firstOrNull { it != viewer }?.let { id -> users.firstOrNull { it.id == id } }
    return linkedMapOf("chain_id" to ch.id, "title" to (ch.title ?: other?.fullName),
        "unread_messages_count" to seen.count { it.author != viewer && viewer !in it.readBy },
        "last_message" to seen.lastOrNull()?.let { mapOf("message" to msgJson(ch, it, viewer, db)) },
        "chain_avatar_large" to (if (ch.group) photoUrl(ch.avatar) else photoUrl(other?.photo)),
        "is_group_chain" to ch.group, "is_in_chain" to (viewer in ch.members), "admin_list" to ch.admins.toList(),
        "users" to ch.members.mapNotNull { id -> users.firstOrNull { it.id == id } }.map { chatUser(it, user(viewer)) })
}

fun Router.chat(hub: Hub) {
    fun Call.chatOf(id: Long) = co.chat(id).also { if (me.id !in it.members && me.id !in it.former) throw Fail("chain_not_found", "Чат не найден") }
    fun Call.member(id: Long) = chatOf(id).also { if (me.id !in it.members) throw Fail("access_denied", "Вы больше не участник этого чата") }
    fun Call.admin(id: Long) = member(id).also { if (!it.group || me.id !in it.admins) throw Fail("access_denied", "Изменять чат могут только администраторы") }
    fun Call.chatAnswer(ch: Chat) = ok("chat" to co.chatJson(ch, me.id, db))

    /** Stores a message and pushes it ("send_message") to every member; a new chat is announced first ("create_chat"). */
    fun Call.post(ch: Chat, m: Message): Map<String, Any?> {
        m.id = db.id(); m.author = me.id; m.createdAt = Db.now(); m.readBy += me.id
        if (m.kind == "MESSAGE" && m.text.isBlank() && m.files.isEmpty()) throw Fail("bad_request", "Пустое сообщение")
        ch.messages += m
        ch.hiddenFor.clear()
        val to = (ch.members + m.targets).distinct()
        hub.push(co, to, "send_message") { v -> if (visibleTo(m, v)) co.msgJson(ch, m, v, db) else null }
        if (m.kind == "MESSAGE") (ch.members - me.id).forEach { notify(it, "goto_privatemessage", "Новое сообщение", ch.id, co.web("PrivateMessages?chainId=${ch.id}")) }
        return ok("data" to co.msgJson(ch, m, me.id, db))
    }
    fun Call.newChat(users: List<Long>, group: Boolean, title: String?): Chat {
        val ids = (listOf(me.id) + users.map { co.user(it).id }).distinct()
        if (!group) co.chats.firstOrNull { !it.group && it.members.toSet() == ids.toSet() }?.let { return it }
        if (ids.size < 2) throw Fail("bad_request", "Выберите собеседника")
        return Chat(db.id(), title?.ifBlank { null }, group, ids.toMutableList(), if (group) linkedSetOf(me.id) else linkedSetOf(), createdAt = Db.now()).also { ch ->
            co.chats += ch
            hub.push(co, ids, "create_chat") { v -> co.chatJson(ch, v, db) }
        }
    }
    fun Call.text() = p("text", "message").orEmpty()
    fun Call.files(vararg extra: String) = attachmentIds("file_ids", "fileIds", *extra)
    fun Call.stickerId() = long("sticker_id").also { id -> if (co.stickerSets.none { id in it.stickers }) throw Fail("sticker_not_found", "Стикер не найден") }

    on("POST privatemessages/create_private") {
        val ch = newChat(listOf(long("user_id")), false, null)
        if (text().isNotBlank() || files().isNotEmpty()) post(ch, Message(text = text(), files = files(), payload = p("uuid", "payload")))
        chatAnswer(ch)
    }
    on("POST privatemessages/send_sticker_to_contact") {
        val ch = newChat(listOf(long("user_id")), false, null)
        post(ch, Message(sticker = stickerId(), kind = "STICKER", payload = p("uuid", "payload")))
        chatAnswer(ch)
    }
    on("POST privatemessages/create_group") {
        val ch = newChat(longs("assign_to_user_ids", "user_ids"), true, p("title") ?: throw Fail("bad_request", "Укажите название чата"))
        if (text().isNotBlank() || files().isNotEmpty()) post(ch, Message(text = text(), files = files(), payload = p("payload")))
        chatAnswer(ch)
    }
    on("POST privatemessages/reply") { post(member(long("chain_id")), Message(text = text(), files = files(), payload = p("payload"))) }
    on("POST privatemessages/quote") {
        val ch = member(long("chain_id"))
        val q = long("quote_message_id", "message_id")
        if (ch.messages.none { it.id == q }) throw Fail("message_not_found", "Сообщение не найдено")
        post(ch, Message(text = text(), files = files(), original = q, kind = "QUOTE", payload = p("payload")))
    }
    on("POST privatemessages/forward_to_chain") {
        val id = long("message_id")
        co.chats.firstOrNull { c -> (me.id in c.members || me.id in c.former) && c.messages.any { it.id == id } } ?: throw Fail("message_not_found", "Сообщение не найдено")
        post(member(long("chain_id")), Message(original = id, kind = "FORWARD", payload = p("payload")))
    }
    on("POST privatemessages/send_sticker_to_chain") { post(member(long("chain_id")), Message(sticker = stickerId(), kind = "STICKER", payload = p("payload"))) }
    on("PUT privatemessages/messages") {
        val id = long("message_id", "id")
        val ch = co.chats.firstOrNull { c -> me.id in c.members && c.messages.any { it.id == id } } ?: throw Fail("message_not_found", "Сообщение не найдено")
        val m = ch.messages.first { it.id == id }
        if (m.author != me.id || m.kind !in setOf("MESSAGE", "QUOTE")) throw Fail("access_denied", "Изменить можно только своё сообщение")
        m.text = str("text", "message"); m.updatedAt = Db.now()
        hub.push(co, ch.members, "mobile_update_message") { v -> co.msgJson(ch, m, v, db) }
        ok("data" to co.msgJson(ch, m, me.id, db))
    }
    on("DELETE privatemessages/messages") {
        val ch = member(long("chain_id"))
        val ids = longs("message_ids", "messages_ids", "ids")
        val gone = ch.messages.filter { it.id in ids && it.author == me.id }
        if (gone.isEmpty()) throw Fail("access_denied", "Удалить можно только свои сообщения")
        ch.messages.removeAll(gone)
        hub.push(co, ch.members, "deleted_messages") { mapOf("chain_id" to ch.id, "message_ids" to gone.map { it.id }) }
        ok()
    }
    on("DELETE privatemessages/delete/{chainId}") { chatOf(long("chainId")).hiddenFor += me.id; ok() }
    on("POST privatemessages/exit/{chainId}") {
        val ch = member(long("chainId"))
        if (!ch.group) throw Fail("bad_request", "Из личного чата нельзя выйти")
        post(ch, Message(kind = "EXIT", text = "${me.fullName} покинул(а) чат", targets = mutableListOf(me.id)))
        ch.members -= me.id; ch.admins -= me.id; ch.former += me.id
        if (ch.admins.isEmpty()) ch.members.firstOrNull()?.let { ch.admins += it }
        ok()
    }
    on("POST privatemessages/rename_chain") {
        val ch = admin(long("chain_id"))
        ch.title = str("title", "name").trim().ifEmpty { throw Fail("bad_request", "Название не может быть пустым") }
        ok()
    }
    on("POST privatemessages/add_participant") {
        val ch = admin(long("chain_id"))
        val add = longs("user_ids", "user_id").map { co.user(it).id }.filter { it !in ch.members }
        if (add.isEmpty()) throw Fail("bad_request", "Все выбранные уже в чате")
        ch.members += add; ch.former -= add.toSet()
        hub.push(co, add, "create_chat") { v -> co.chatJson(ch, v, db) }
        post(ch, Message(kind = "ADD", text = "${me.fullName} добавил(а): " + add.joinToString { co.user(it).fullName }, targets = add.toMutableList()))
    }
    on("POST privatemessages/remove_participant") {
        val ch = member(long("chain_id"))
        if (me.id !in ch.admins) throw Fail("access_denied", "Удалять участников могут только администраторы")
        val gone = longs("user_ids", "user_id").filter { it in ch.members && it != me.id }
        if (gone.isEmpty()) throw Fail("bad_request", "Некого удалить")
        val r = post(ch, Message(kind = "REMOVE", text = "${me.fullName} удалил(а): " + gone.joinToString { co.user(it).fullName }, targets = gone.toMutableList()))
        ch.members -= gone.toSet(); ch.admins -= gone.toSet(); ch.former += gone
        r
    }
    on("POST privatemessages/add_to_chain_admins") {
        val ch = member(long("chain_id"))
        if (me.id !in ch.admins) throw Fail("access_denied", "Назначать администраторов могут только администраторы")
        val add = longs("user_id", "user_ids").filter { it in ch.members && it !in ch.admins }
        ch.admins += add
        if (add.isNotEmpty()) post(ch, Message(kind = "ADMIN", text = "${me.fullName} назначил(а) вас администратором", targets = add.toMutableList()))
        ok()
    }
    on("POST privatemessages/remove_from_chain_admins") {
        val ch = member(long("chain_id"))
        if (me.id !in ch.admins) throw Fail("access_denied", "Снимать администраторов могут только администраторы")
        ch.admins -= longs("user_id", "user_ids").toSet()
        if (ch.admins.isEmpty()) ch.admins += me.id
        ok()
    }
    on("POST privatemessages/markasread") {
        val ids = longs("ids").toSet()
        co.chats.filter { me.id in it.members }.forEach { ch ->
            val read = ch.messages.filter { it.id in ids && it.author != me.id && it.readBy.add(me.id) }.map { it.id }
            if (read.isNotEmpty()) hub.push(co, ch.members, "marked_as_read") { mapOf("chain_id" to ch.id, "user_id" to me.id, "message_ids" to read) }
        }
        ok()
    }
    fun Call.active(): Map<String, Any?> {
        val list = co.chats.filter { (me.id in it.members || me.id in it.former) && me.id !in it.hiddenFor }
            .sortedByDescending { ch -> (ch.messages.lastOrNull()?.createdAt ?: ch.createdAt).let { Db.time(it) } }
        val (items, more) = page(list, size = 20)
        return ok("data" to items.map { co.chatJson(it, me.id, db) }, "load_more_url" to more)
    }
    on("GET|POST privatemessages/active") { active() }
    on("GET privatemessages/unread") { ok("data" to co.chats.filter { ch -> me.id in ch.members && ch.messages.any { visibleTo(it, me.id) && it.author != me.id && me.id !in it.readBy } }.map { it.id }) }
    on("GET privatemessages/chain/{chainId}") {
        val ch = chatOf(long("chainId"))
        val before = longOrNull("before")
        val older = ch.messages.filter { visibleTo(it, me.id) && (before == null || it.id < before) }
        val shown = older.takeLast(30)
        ok("data" to shown.map { co.msgJson(ch, it, me.id, db) },
            "load_more_url" to if (older.size > shown.size) "${co.api}api/privatemessages/chain/${ch.id}?before=${shown.first().id}" else null)
    }
    on("GET privatemessages/chain_by_id/{chainId}") { chatAnswer(chatOf(long("chainId"))) }
    on("GET privatemessages/chain_by_user_id/{userId}") {
        val ids = setOf(me.id, co.user(long("userId")).id)
        val ch = co.chats.firstOrNull { !it.group && it.members.toSet() == ids }
        ok("chat" to ch?.let { co.chatJson(it, me.id, db) }, "data" to listOfNotNull(ch?.let { co.chatJson(it, me.id, db) }))
    }
    on("GET privatemessages/get_sticker_sets") { ok("data" to co.stickerSets.map { s -> mapOf("id" to s.id, "title" to s.title, "stickers" to s.stickers.map { co.stickerJson(it, s) }) }) }
    on("GET privatemessages/get_sticker_set_by_id/{id}") {
        val s = co.stickerSets.firstOrNull { it.id.toString() == vars["id"] } ?: throw Fail("not_found", "Набор стикеров не найден")
        ok("stickers" to s.stickers.map { co.stickerJson(it, s) })
    }
    on("POST privatemessages/upload_chain_avatar") {
        val ch = admin(long("chain_id"))
        ch.avatar = store(parts.firstOrNull { it.fileName != null } ?: throw Fail("bad_request", "Нет файла")).id
        ok("chat_avatar" to co.photoUrl(ch.avatar))
    }
}
