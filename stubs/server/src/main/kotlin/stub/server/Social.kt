// Stand-in for the company's server: people, profiles and follows; the feed with posts, comments, likes, polls,
// reposts, thanks and announcements; topics; notifications.
package stub.server

import java.time.LocalDate
import java.time.format.DateTimeFormatter

fun Call.notify(to: Long, type: String, text: String, gotoId: Long?, url: String?) {
    if (to == me.id || co.users.none { it.id == to }) return
    co.notes += Note(db.id(), to, me.id, type, "${html(text)} — <b>${html(me.fullName)}</b>", gotoId, url, Db.now())
}

fun Call.notifyMentions(text: String, postId: Long, what: String) =
    MENTION.findAll(text).mapNotNull { m -> co.users.firstOrNull { it.alias == m.groupValues[1] } }.distinct()
        .forEach { notify(it.id, "goto_message", "Вас упомянули $what", postId, co.web("UserItems/Details/$postId")) }

fun Call.users(list: List<User>, size: Int = 20): Map<String, Any?> {
    val n = (p("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val sorted = list.filter { it.active }.sortedBy { it.fullName }
    return ok("users" to sorted.drop((n - 1) * size).take(size).map { co.userJson(it, me) }, "has_more" to (n * size < sorted.size))
}

fun Call.search(text: String?) = text.orEmpty().trim().lowercase().let { q ->
    co.users.filter { it.active && it.registered && (q.isEmpty() || listOf(it.fullName, it.lastName + " " + it.firstName, it.login, it.position, it.subdivision).any { f -> f.lowercase().contains(q) }) }
}

private fun birth(s: String): String? = s.trim().takeIf { it.isNotEmpty() }?.let { v ->
    listOf("yyyy-MM-dd", "dd.MM.yyyy", "dd-MM-yyyy", "dd/MM/yyyy", "d.M.yyyy").firstNotNullOfOrNull {
        runCatching { LocalDate.parse(v.take(10), DateTimeFormatter.ofPattern(it)).toString() }.getOrNull()
    } ?: throw Fail("bad_request", "Неверная дата рождения: $v")
}

fun Call.attachmentIds(vararg names: String) = list(*names).filter { db.files.containsKey(it) }.toMutableList()

fun Call.announcement(p: Post) = linkedMapOf(
    "id" to p.id, "preview_title" to p.title, "title" to p.title, "text" to p.text,
    "small_image_url" to p.image?.let { co.fileUrl(it) }, "large_image_url" to p.image?.let { co.fileUrl(it) },
    "date_created" to p.createdAt, "is_viewed" to (me.id in p.views), "group_id" to (p.group ?: 0L),
    "comments_count" to p.comments.size, "views_count" to p.views.size, "shares_count" to co.posts.count { it.shared == p.id },
    "likes_count" to p.likes.size, "already_liked" to (me.id in p.likes),
)

fun Router.social() {
    on("GET v3/users/by_id/{userId}") { ok("user" to co.userJson(co.user(long("userId")), me)) }
    on("GET v3/users/alias") { ok("user" to co.userJson(co.users.firstOrNull { it.alias.equals(str("alias"), true) } ?: throw Fail("user_not_found", "Пользователь не найден"), me)) }
    on("POST v3/users/update_user") {
        val u = me
        // a refused update leaves the user as it was: what can be refused is checked before anything is written
        if (p("first_name")?.isBlank() ?: u.firstName.isEmpty()) throw Fail("bad_request", "Имя не может быть пустым")
        p("date_Of_Birth")?.let { birth(it) }
        fun set(name: String, f: (String) -> Unit) = p(name)?.let(f)
        set("first_name") { u.firstName = it.trim() }; set("last_name") { u.lastName = it.trim() }
        set("subdivision") { u.subdivision = it }; set("position") { u.position = it }
        set("date_Of_Birth") { u.birthDate = birth(it) }; set("phone_mobile") { u.phone = if (it.isBlank()) "" else phone(it) }
        set("phone_work") { u.phoneWork = it }; set("skype") { u.skype = it }; set("google_Talk") { u.googleTalk = it }
        set("twitter") { u.twitter = it }; set("VKUrl") { u.vk = it }; set("facebook_Url") { u.facebook = it }; set("ICQ") { u.icq = it }
        set("room_Location") { u.roomLocation = it }; set("about_Me") { u.about = it }; set("hobby") { u.hobby = it }
        set("education") { u.education = it }; set("work_experience") { u.workExperience = it }; set("region") { u.region = it }
        ok("user" to co.userJson(u, u))
    }
    on("POST v2/users/upload_photo") { me.photo = store(parts.firstOrNull { it.fileName != null } ?: throw Fail("bad_request", "Нет файла")).id; ok() }
    on("POST v2/users/by_ids") { val ids = longs("ids"); ok("users" to co.users.filter { it.id in ids }.map { co.userJson(it, me) }, "has_more" to false) }
    on("GET v2/users/all") { users(co.users.filter { it.registered && it.id != me.id }) }
    on("GET privatemessages/contacts") { users(co.users.filter { it.registered && it.id != me.id }) }
    on("GET v2/users/autocomplete") { users(search(p("search_text")).filter { it.id != me.id }) }
    on("GET privatemessages/contacts_autocomplete") { users(search(p("search_text")).filter { it.id != me.id }) }
    on("POST v3/users/get_users_installed_app") { val app = p("app_name") ?: "Messenger"; users(co.users.filter { app in it.apps && it.id != me.id }, 100) }
    on("POST privatemessages/invite_user") { co.user(long("user_id")).invited = true; ok() }
    on("GET v2/users/following/{userId}") { val u = co.user(long("userId")); users(co.users.filter { it.id in u.follows }) }
    on("GET v2/users/followers/{userId}") { val id = long("userId"); users(co.users.filter { id in it.follows }) }
    on("GET v2/users/follow/{id}") {
        val u = co.user(long("id"))
        if (u.id == me.id) throw Fail("bad_request", "Нельзя подписаться на себя")
        if (me.follows.add(u.id)) notify(u.id, "new_follower", "Новый подписчик", me.id, co.web("People/${me.alias}"))
        ok()
    }
    on("GET v2/users/unfollow/{id}") { me.follows.remove(long("id")); ok() }
    on("GET v2/users/by_group/{id}") {
        val g = co.group(long("id"))
        if (!co.canSee(g, me)) throw Fail("group_not_found", "Группа не найдена")
        val (items, more) = page(co.users.filter { it.id in g.members }.sortedBy { it.fullName }, size = 20)
        ok("users" to items.map { co.userJson(it, me) }, "load_more_url" to more)
    }
    on("GET v3/settings/chat_api_url") { ok("data" to co.api) }

    // Feed
    on("GET v3/messages/all") { posts(co.posts.filter { it.type != "Announcement" }) }
    on("GET v3/messages/from_user/{id}") { val id = long("id"); posts(co.posts.filter { it.author == id }) }
    on("GET v3/messages/in_group/{id}") {
        val g = co.group(long("id"))
        if (!co.canSee(g, me)) throw Fail("group_not_found", "Группа не найдена")
        posts(co.posts.filter { it.group == g.id })
    }
    on("GET v3/messages/following") { posts(co.posts.filter { it.author in me.follows }) }
    on("GET v3/messages/recommended") {
        val mine = co.groups.filter { me.id in it.members }.map { it.id }.toSet()
        posts(co.posts.filter { it.author in me.follows || it.group in mine || it.author == me.id || it.pinned || it.likes.size + it.comments.size > 0 })
    }
    on("GET v3/messages/announcements") { posts(co.posts.filter { it.type == "Announcement" }) }
    // A label from a brivavia://label/ link comes still percent-encoded (PublicationsListByLabelActivity)
    on("GET v3/messages/by_topic_label/{label}") { val l = Call.dec(str("label")).lowercase(); posts(co.posts.filter { t -> topics(t.text).any { it["label"] == l } }) }
    on("GET v3/users/update_defaultfeedtype") {
        me.feedType = str("feedType").takeIf { it in setOf("AllPublic", "Following", "Recommended") } ?: throw Fail("bad_request", "Неизвестный тип ленты")
        ok()
    }
    fun Call.visible(id: Long) = co.post(id).also { if (!co.canSee(it, me)) throw Fail("message_not_found", "Публикация не найдена") }
    on("GET v3/messages/by_id/{id}") { val p = visible(long("id")); p.views += me.id; ok("message" to postJson(p, 10)) }
    on("GET v3/messages/by_id_plain_text/{id}") { val p = visible(long("id")); ok("message" to postJson(p, 10) + ("body_html" to p.text)) }
    on("GET v3/comments/more/{id}") { ok("comments" to comments(visible(long("id")), 10, longOrNull("before"))) }

    fun Call.create(type: String, group: Long?, text: String, files: MutableList<String>): Post {
        group?.let { co.group(it) }?.let { g ->
            if (me.id !in g.members && g.type != "Public" || g.adminsOnlyPost && me.id !in g.admins) throw Fail("access_denied", "Нет прав публиковать в группе «${g.title}»")
        }
        if (text.isBlank() && files.isEmpty() && type == "Text") throw Fail("bad_request", "Пустая публикация")
        return Post(db.id(), me.id, group, type, null, text, Db.now(), files = files).also {
            co.posts += it
            files.forEach { f -> db.files[f]?.group = group }
            me.expPoints += 5
            notifyMentions(text, it.id, "в публикации")
        }
    }
    on("POST v3/messages/create") {
        val p = create("Text", longOrNull("group_id", "groupId")?.takeIf { it > 0 }, p("text").orEmpty(), attachmentIds("attachment_ids", "attachmentIds", "file_ids"))
        ok("publication_id" to p.id)
    }
    on("POST v3/messages/create_badge") {
        val b = co.badges.firstOrNull { it.id == long("badge_id", "badgeId") } ?: throw Fail("badge_not_found", "Награда не найдена")
        val to = longs("assign_to_user_ids", "assignToUserIds").filter { id -> co.users.any { it.id == id } && id != me.id }
        if (to.isEmpty()) throw Fail("bad_request", "Выберите, кого поблагодарить")
        if ((b.sent[me.id] ?: 0) + to.size > b.monthly) throw Fail("badge_limit", "Награды «${b.title}» больше нет в наличии")
        b.sent[me.id] = (b.sent[me.id] ?: 0) + to.size
        val p = create("Badge", null, p("text").orEmpty(), mutableListOf()).apply { badge = b.id; assignees = to.toMutableList() }
        to.forEach { id -> co.user(id).apply { badges[b.id] = (badges[b.id] ?: 0) + 1; expPoints += 10 }
            notify(id, "goto_message", "Вас поблагодарили: «${b.title}»", p.id, co.web("UserItems/Details/${p.id}")) }
        ok("publication_id" to p.id)
    }
    on("POST v3/messages/share_post") {
        val src = visible(long("shared_post_id", "sharedPostId", "shared_message_id"))
        val p = create("Text", longOrNull("group_id", "groupId", "target_id")?.takeIf { it > 0 }, p("text").orEmpty(), mutableListOf())
        p.shared = src.id
        p.cc = longs("assign_to_user_ids", "assignToUserIds").toMutableList()
        notify(src.author, "goto_message", "Вашей публикацией поделились", p.id, co.web("UserItems/Details/${p.id}"))
        ok()
    }
    for (path in listOf("edit", "edit_announcement")) on("POST v3/messages/$path") {
        val p = visible(long("id"))
        if (p.author != me.id) throw Fail("access_denied", "Редактировать может только автор")
        p.text = str("text")
        p("title")?.let { p.title = it }
        ok("message" to postJson(p, 10))
    }
    on("GET v3/messages/delete/{id}") {
        val p = visible(long("id"))
        if (p.author != me.id && p.group?.let { me.id in co.group(it).admins } != true) throw Fail("access_denied", "Удалить может только автор")
        co.posts.remove(p)
        ok()
    }
    on("GET v3/messages/addlike/{id}") {
        val p = visible(long("id"))
        if (me.id !in p.likes) { p.likes += me.id; notify(p.author, "goto_message", "Вашу публикацию оценили", p.id, co.web("UserItems/Details/${p.id}")) }
        ok()
    }
    on("GET v3/messages/removelike/{id}") { visible(long("id")).likes.remove(me.id); ok() }

    // Comments
    fun Call.comment(id: Long) = co.posts.firstNotNullOfOrNull { p -> p.comments.firstOrNull { it.id == id }?.let { p to it } }
        ?.takeIf { co.canSee(it.first, me) } ?: throw Fail("comment_not_found", "Комментарий не найден")
    on("POST v2/comments/create") {
        val p = visible(long("post_id", "postId", "message_id"))
        val c = Comment(db.id(), me.id, p("text").orEmpty(), Db.now(), files = attachmentIds("attachment_ids", "attachmentIds", "file_ids"))
        if (c.text.isBlank() && c.files.isEmpty()) throw Fail("bad_request", "Пустой комментарий")
        p.comments += c
        me.expPoints += 2
        notify(p.author, "goto_message", "Новый комментарий к вашей публикации", p.id, co.web("UserItems/Details/${p.id}"))
        notifyMentions(c.text, p.id, "в комментарии")
        ok()
    }
    on("GET v3/comments/plain_text/{id}") { ok("data" to comment(long("id")).second.text) }
    on("GET v3/comments/edit") {
        val c = comment(long("commentId")).second
        if (c.author != me.id) throw Fail("access_denied", "Редактировать может только автор")
        c.text = str("text"); ok()
    }
    on("GET v3/comments/delete") {
        val (p, c) = comment(long("commentId"))
        if (c.author != me.id && p.author != me.id) throw Fail("access_denied", "Удалить может только автор")
        p.comments.remove(c); ok()
    }
    on("GET v2/comments/addlike/{id}") {
        val (p, c) = comment(long("id"))
        if (me.id !in c.likes) { c.likes += me.id; notify(c.author, "goto_message", "Ваш комментарий оценили", p.id, co.web("UserItems/Details/${p.id}")) }
        ok()
    }
    on("GET v2/comments/removelike/{id}") { comment(long("id")).second.likes.remove(me.id); ok() }

    // Polls: a person may vote for several options (the app toggles each one on its own)
    fun Call.option(): Pair<Poll, PollOption> {
        val poll = visible(long("message_id")).poll ?: throw Fail("poll_not_found", "В публикации нет опроса")
        return poll to (poll.options.getOrNull(long("option_index").toInt()) ?: throw Fail("bad_request", "Нет такого варианта"))
    }
    on("GET v2/polls/add_vote") { val o = option().second; if (me.id !in o.votes) o.votes += me.id; ok() }
    on("GET v2/polls/remove_vote") { option().second.votes.remove(me.id); ok() }

    // Announcements (stories): one source per group, the company's own source has no group_detail
    on("GET v3/announcements/get") {
        val list = co.posts.filter { it.type == "Announcement" && co.canSee(it, me) }.sortedByDescending { Db.time(it.createdAt) }
        ok("data" to list.groupBy { it.group }.map { (gid, items) ->
            val g = gid?.let { id -> co.groups.firstOrNull { it.id == id } }
            linkedMapOf("id" to (gid ?: 0L), "is_viewed" to items.all { me.id in it.views }, "announcements" to items.map { announcement(it) },
                "group_detail" to g?.let { mapOf("id" to it.id, "title" to it.title, "small_url" to co.photoUrl(it.photo), "large_url" to co.photoUrl(it.photo)) })
        }.sortedBy { it["is_viewed"] as Boolean })
    }
    on("GET v3/announcements/getForGroup") { val g = long("groupId"); ok("data" to co.posts.filter { it.type == "Announcement" && it.group == g && co.canSee(it, me) }.map { announcement(it) }) }
    on("GET v3/announcements/markAsRead") { visible(long("id")).views += me.id; ok() }

    on("GET v3/topics/autocomplete") {
        val q = p("search_text", "text", "query").orEmpty().trim().removePrefix("#").lowercase()
        ok("topics" to co.posts.filter { co.canSee(it, me) }.flatMap { topics(it.text) }.distinctBy { it["label"] }.filter { it["label"]!!.contains(q) }.take(20))
    }

    // Notifications
    fun Call.notes(list: List<Note>) = ok("notifications" to list.sortedByDescending { it.id }.take(p("count")?.toIntOrNull() ?: 20).map { n ->
        val a = co.users.firstOrNull { it.id == n.actor }
        linkedMapOf("id" to n.id, "last_modified_at" to n.createdAt, "is_read" to n.read, "body_html" to n.text, "web_url" to n.url,
            "url_photo" to co.photoUrl(a?.photo), "url_photo_x2" to co.photoUrl(a?.photo), "type" to n.type, "goto_id" to n.gotoId)
    }, "total_unread_count" to co.notes.count { it.user == me.id && !it.read })
    on("GET v2/notifications/get_last_network_notifications") { notes(co.notes.filter { it.user == me.id }) }
    on("GET v2/notifications/get_newer") {
        val d = p("date")?.let { runCatching { Db.time(it) }.getOrNull() }
        notes(co.notes.filter { it.user == me.id && (d == null || Db.time(it.createdAt) > d) })
    }
    on("POST v2/notifications/mark_as_read") { val ids = longs("notification_ids"); co.notes.filter { it.user == me.id && it.id in ids }.forEach { it.read = true }; ok() }
    on("POST v2/notifications/register_android_device") { me.devices += str("registration_id"); me.apps += p("app_name") ?: "BrivaVia"; ok() }
    on("POST v2/notifications/unregister_android_device") { me.devices.remove(p("registration_id")); ok() }
}
