// Stand-in for the company's server: groups and their members; documents (folders, files, wiki pages); events and
// attendance; rewards; intranet links and forms; e-mail settings; feedback; logs; file upload and download.
package stub.server

import com.google.gson.JsonObject
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.OffsetDateTime
import javax.imageio.ImageIO

/**
 * Serves groups, documents and wiki pages, events and attendance, badges, intranet links and
 * custom forms, e-mail settings, feedback and files, all from the in-memory company data. Uploads
 * pass through store into db.files under a Db.secret(8) id, and the file routes later read them
 * back by that id. png draws a 128×128 picture for badges, stickers and video previews. Group
 * routes check access through visibleGroup, which relies on canSee. Each CustomForm link in the
 * favorites list gets a new home code, and the CustomForm page uses that code to show who is
 * filling in the form.
 */
fun Call.store(part: Part) = StoredFile(Db.secret(8), part.fileName?.substringAfterLast('/')?.ifEmpty { null } ?: "file",
    part.contentType ?: "application/octet-stream", bytes = part.bytes, createdAt = Db.now(), owner = me.id).also { db.files[it.id] = it }

fun Call.upload() = parts.firstOrNull { it.fileName != null }?.let { store(it) }?.let { f ->
    ok("file_info" to mapOf("id" to f.id, "title" to f.name, "extension" to f.ext, "size" to f.bytes.size.toLong()))
} ?: throw Fail("bad_request", "Файл не передан")

/** A small picture drawn for badges, stickers, video previews and seed images (the stand-in keeps no artwork). */
fun png(color: String, kind: Int): ByteArray {
    val img = BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.color = Color.decode(color)
    if (kind == 0 || kind == 3) g.fillRect(0, 0, 128, 128) else g.fillOval(8, 8, 112, 112)
    g.color = Color.WHITE
    when (kind) {
        0 -> g.fillPolygon(intArrayOf(48, 48, 92), intArrayOf(36, 92, 64), 3)
        3 -> Unit
        1 -> g.fillPolygon(intArrayOf(64, 74, 100, 80, 88, 64, 40, 48, 28, 54), intArrayOf(24, 52, 52, 70, 98, 82, 98, 70, 52, 52), 10)
        else -> { g.fillOval(40, 40, 14, 14); g.fillOval(74, 40, 14, 14); g.fillArc(36, 50, 56, 44, 200, 140) }
    }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

fun Company.eventJson(e: Event, me: User): Map<String, Any?> {
    val owner = users.firstOrNull { it.id == e.owner }
    return linkedMapOf("id" to e.id, "ownerId" to e.owner, "title" to e.title, "place" to e.place, "date" to e.date,
        "duration" to mapOf("days" to e.durationMinutes / 1440, "hours" to e.durationMinutes / 60 % 24, "minutes" to e.durationMinutes % 60, "seconds" to 0),
        "completedDate" to null,
        "eventUsers" to e.attend.map { (id, a) -> users.firstOrNull { it.id == id }.let { u ->
            mapOf("userId" to id, "eventId" to e.id, "attend" to a, "fullName" to (u?.fullName ?: ""), "avatar" to (photoUrl(u?.photo) ?: ""), "userUrl" to (u?.let { web("People/${it.alias}") } ?: ""))
        } },
        "userId" to e.owner, "attend" to (e.attend[me.id] ?: 3), "fullName" to (owner?.fullName ?: ""),
        "userUrl" to (owner?.let { web("People/${it.alias}") } ?: ""),
        "userItemUrlForWeb" to (posts.firstOrNull { it.event == e.id }?.let { web("UserItems/Details/${it.id}") } ?: ""))
}

fun Router.groups() {
    fun Call.visibleGroup(id: Long) = co.group(id).also { if (!co.canSee(it, me)) throw Fail("group_not_found", "Группа не найдена") }
    fun Call.groupList(list: List<Group>): Map<String, Any?> {
        val (items, more) = page(list.filter { co.canSee(it, me) }.sortedBy { it.title.lowercase() }, size = 20)
        return ok("groups" to items.map { co.groupJson(it, me) }, "load_more_url" to more)
    }
    on("GET v2/groups/all") { groupList(co.groups) }
    on("GET v2/groups/by_user/{userId}") { val id = long("userId"); groupList(co.groups.filter { id in it.members }) }
    on("GET v2/groups/autocomplete") {
        val q = p("search_text").orEmpty().trim().lowercase()
        groupList(co.groups.filter { it.title.lowercase().contains(q) && (p("include_all_closed_groups") != "false" || it.type == "Public" || me.id in it.members) })
    }
    on("GET v2/groups/by_id/{id}") { ok("group" to co.groupJson(visibleGroup(long("id")), me)) }
    on("GET v3/groups/alias") { ok("group" to co.groupJson(co.groups.firstOrNull { it.alias.equals(str("alias"), true) && co.canSee(it, me) } ?: throw Fail("group_not_found", "Группа не найдена"), me)) }
    on("GET v3/groups/create") {
        val title = str("title").trim().ifEmpty { throw Fail("bad_request", "Укажите название группы") }
        if (co.groups.any { it.title.equals(title, true) }) throw Fail("group_exists", "Группа «$title» уже есть")
        val type = p("group_type")?.takeIf { it in setOf("Public", "PrivateVisible", "PrivateHidden") } ?: "Public"
        val g = Group(db.id(), title, p("description").orEmpty(), type, me.id, Db.now(), linkedSetOf(me.id), linkedSetOf(me.id))
        g.alias = "group${g.id}"
        co.groups += g
        co.posts += Post(db.id(), me.id, g.id, "GroupCreated", null, "Создана группа «$title»", Db.now())
        ok("group" to co.groupJson(g, me))
    }
    on("POST v2/groups/join") {
        val g = visibleGroup(long("id"))
        if (g.type != "Public" && me.id !in g.invited) throw Fail("access_denied", "Группа «${g.title}» закрыта: попросите участников пригласить вас")
        g.members += me.id; g.invited -= me.id; ok()
    }
    on("POST v2/groups/leave") { val g = visibleGroup(long("id")); g.members -= me.id; g.admins -= me.id; ok() }
    on("POST v2/groups/add_users") {
        val g = visibleGroup(long("group_id"))
        if (me.id !in g.members) throw Fail("access_denied", "Добавлять участников могут только участники группы")
        val direct = g.type == "Public" || me.id in g.admins
        val users = longs("users_ids").distinct().map { co.user(it) }.filter { it.id !in g.members }
        users.forEach { u ->
            if (direct) g.members += u.id else g.invited += u.id
            notify(u.id, if (direct) "added_to_group" else "invited_to_group", if (direct) "Вас добавили в группу «${g.title}»" else "Вас пригласили в группу «${g.title}»", g.id, co.web("Groups/${g.alias}"))
        }
        val shown = users.map { co.userJson(it, me) }
        ok("added_to_group" to if (direct) shown else emptyList(), "invited_to_group" to if (direct) emptyList() else shown)
    }

    // Documents: a folder lists its folders, wiki pages and files; files attached to a group's posts sit in its root.
    on("GET v3/files/all_docs") {
        val folder = longOrNull("parent_folder_id")?.let { id -> co.folders.firstOrNull { it.id == id } ?: throw Fail("folder_not_found", "Папка не найдена") }
        val gid = folder?.group ?: longOrNull("group_id")
        gid?.let { visibleGroup(it) }
        val docs: List<Map<String, Any?>> = co.folders.filter { it.group == gid && it.parent == folder?.id }.map { mapOf("document_type" to "Folder", "folder" to mapOf("folder_id" to it.id, "title" to it.title), "file" to null, "wiki" to null) } +
            co.wikis.filter { it.group == gid && it.folder == folder?.id }.map { mapOf("document_type" to "Wiki", "folder" to null, "file" to null, "wiki" to co.wikiItem(it)) } +
            db.files.values.filter { it.group == gid && it.folder == folder?.id && (gid != null || it.folder != null) }.sortedByDescending { it.createdAt }
                .map { mapOf("document_type" to "File", "folder" to null, "wiki" to null, "file" to db.attachment(co, it.id)) }
        val (items, more) = page(docs, size = 20)
        ok("parent_folder_id" to folder?.id?.toString(), "docs" to items, "load_more_url" to more)
    }
    on("GET v3/wiki/by_id/{id}") {
        val w = co.wikis.firstOrNull { it.id == long("id") } ?: throw Fail("wiki_not_found", "Страница не найдена")
        w.group?.let { visibleGroup(it) }
        ok("wiki" to co.wikiJson(w))
    }

    // Events: attend codes are 0 going, 1 maybe, 2 not going, 3 no answer yet
    fun Call.involved() = co.events.filter { me.id == it.owner || me.id in it.invited || me.id in it.attend }
    fun Call.byYear(list: List<Event>) = ok("data" to list.sortedBy { Db.time(it.date) }.groupBy { Db.time(it.date).year }.map { (y, ev) ->
        mapOf("year" to y, "months" to ev.groupBy { Db.time(it.date).monthValue }.map { (m, e) -> mapOf("month" to m, "events" to e.map { co.eventJson(it, me) }) })
    })
    fun ends(e: Event): OffsetDateTime = Db.time(e.date).plusMinutes(e.durationMinutes.toLong())
    on("GET v3/events/my") { ok("data" to co.events.filter { it.owner == me.id }.sortedBy { Db.time(it.date) }.map { co.eventJson(it, me) }) }
    on("GET v3/events/immediate") { byYear(involved().filter { ends(it) > OffsetDateTime.now() }) }
    on("GET v3/events/invited") { byYear(co.events.filter { me.id in it.invited && ends(it) > OffsetDateTime.now() }) }
    on("GET v3/events/past") { byYear(involved().filter { ends(it) <= OffsetDateTime.now() }) }
    on("POST v3/events/attend") {
        val e = co.events.firstOrNull { it.id == long("event_id", "id") && (me.id == it.owner || me.id in it.invited || me.id in it.attend || it.invited.isEmpty()) }
            ?: throw Fail("event_not_found", "Событие не найдено")
        e.attend[me.id] = when (p("status", "attendance", "attendance_status")) { "Attending" -> 0; "MaybeAttending" -> 1; "NotAttending" -> 2; else -> throw Fail("bad_request", "Неизвестный ответ") }
        ok()
    }

    // Rewards
    fun Badge.json() = linkedMapOf("id" to id, "title" to title, "description" to description, "large_icon" to "", "skills" to (skills ?: ""))
    on("GET v3/badges/by_id/{id}") { val b = co.badges.firstOrNull { it.id == long("id") } ?: throw Fail("badge_not_found", "Награда не найдена"); ok("badge" to b.json() + ("large_icon" to co.badgeIcon(b.id))) }
    on("GET v3/badges/for_send") {
        val id = longOrNull("user_id") ?: me.id
        ok("badges" to co.badges.map { it.json() + ("large_icon" to co.badgeIcon(it.id)) + ("available_amount" to (it.monthly - (it.sent[id] ?: 0)).coerceAtLeast(0)) })
    }

    // Intranet links: custom forms open in a WebView signed in by a fresh home code
    on("GET v2/MobileIntranet/FavoritesJson") {
        ok("links" to co.links.map { c -> mapOf("id" to c.id, "title" to c.title, "resources" to c.resources.map { r ->
            val form = r.type == "CustomForm"
            val code = if (form) Db.secret(8).also { db.homeCodes[it] = co to me.id } else null
            linkedMapOf("id" to r.id, "resource_id" to r.resourceId, "type" to r.type, "title" to r.title, "url" to r.url,
                "grant_type" to if (form) "home_authorization_code" else null, "client_secret" to if (form) "android" else null, "code" to code)
        }) })
    }
    on("GET CustomForm/{id}") {
        val r = db.companies.flatMap { c -> c.links.flatMap { it.resources } }.firstOrNull { it.type == "CustomForm" && it.url.endsWith("/" + vars["id"]) } ?: throw Fail("not_found", "Форма не найдена", 404)
        val who = p("code")?.let { db.homeCodes[it] }?.let { (c, id) -> c.users.firstOrNull { it.id == id }?.fullName } ?: "гость"
        Router.html("<html><head><meta charset=\"utf-8\"><title>${html(r.title)}</title></head><body><h1>${html(r.title)}</h1><p>Заполняет: ${html(who)}</p><form method=\"post\"><textarea name=\"text\"></textarea><button>Отправить</button></form></body></html>")
    }

    // E-mail notification settings (AllEmailSettings keys)
    fun Call.emailSettings(): JsonObject = me.email ?: JsonObject().apply {
        addProperty("UserId", me.id); addProperty("ActivityType", 0)
        listOf("MentionMeInMessage", "ReceiveReplies", "ReceivePrivateMessage", "InvitedToGroup", "GetNewFollowers", "NewMessageInMyFollowers", "NewMessageInAllSite", "LikedPostedMessage")
            .forEach { addProperty("Subscribe$it", it != "NewMessageInAllSite") }
        add("GroupNotifications", gson.toJsonTree(co.groups.filter { me.id in it.members }.map { mapOf("GroupId" to it.id, "GroupName" to it.title, "SubscribeNewMessage" to true) }))
    }
    on("GET v3/settings/email") { ok("data" to emailSettings()) }
    on("POST v3/settings/email") {
        val s = emailSettings().deepCopy()
        (json ?: throw Fail("bad_request", "Нет настроек")).entrySet().forEach { (k, v) -> s.add(k, v) }
        s.addProperty("UserId", me.id)
        me.email = s; ok()
    }

    on("POST v2/feedback/send") {
        val from = session?.let { s -> s.co?.users?.firstOrNull { it.id == s.userId }?.fullName }
        val line = "[FEEDBACK] ${p("app_name").orEmpty()} / ${p("company").orEmpty()} / ${p("email").orEmpty()} / ${p("phone").orEmpty()}${from?.let { " / $it" } ?: ""}: ${str("text")}"
        db.feedback += line; db.say(line); ok()
    }

    // Files
    on("POST v2/files/upload_file") { upload() }
    on("POST v3/videos/upload") { upload() }
    fun Call.file() = db.files[vars["id"] ?: p("fileId", "file_id", "id")] ?: throw Fail("file_not_found", "Файл не найден", 404)
    on("GET v2/files/get/{id}") { file().let { Router.bytes(it.bytes, it.type, it.name) } }
    on("GET Files") { file().let { Router.bytes(it.bytes, it.type, it.name) } }
    on("GET v2/files/ShowVideoPreview/{id}") { file(); Router.bytes(png("#333333", 0), "image/png") }
    on("GET v2/files/badge/{id}") { Router.bytes(png(db.companies.flatMap { it.badges }.firstOrNull { it.id == long("id") }?.color ?: "#F5A623", 1), "image/png") }
    on("GET v2/files/sticker/{id}") {
        val id = long("id")
        Router.bytes(png(db.companies.flatMap { it.stickerSets }.firstOrNull { id in it.stickers }?.color ?: throw Fail("not_found", "Стикер не найден", 404), 2), "image/png")
    }
    on("GET v2/templink/getlink") { val f = file(); ok("url" to co.fileUrl(f.id) + "?temp=" + Db.secret(6)) }
    on("GET v3/files/GetLinkToFileById") {
        val f = file()
        ok("data" to mapOf("id" to f.id, "title" to f.name, "link" to co.fileUrl(f.id), "extension" to f.ext, "size" to f.bytes.size.toLong()))
    }
}

fun Company.wikiJson(w: Wiki): Map<String, Any?> = mapOf("id" to w.id, "name" to w.name, "url" to "${base}api/v3/wiki/by_id/${w.id}", "web_url" to web("Note/${w.id}"), "body_html" to w.body)
