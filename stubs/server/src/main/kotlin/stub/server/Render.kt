// Stand-in for the company's server: the JSON shapes of the app's response classes (network/response/**),
// built from the state for the user who asks.
package stub.server

fun Company.fileUrl(id: String) = "${base}api/v2/files/get/$id"
fun Company.photoUrl(fileId: String?) = fileId?.let { fileUrl(it) }
fun Company.web(path: String) = base + path

fun Company.canSee(p: Post, me: User) = p.group == null || groups.firstOrNull { it.id == p.group }?.let { it.type == "Public" || me.id in it.members } ?: false
fun Company.canSee(g: Group, me: User) = g.type != "PrivateHidden" || me.id in g.members || me.id in g.invited

fun Company.shortUser(id: Long) = users.firstOrNull { it.id == id }.let { u ->
    linkedMapOf("id" to id, "full_name" to (u?.fullName ?: "Удалённый пользователь"), "url_photo" to photoUrl(u?.photo),
        "url_photo_x2" to photoUrl(u?.photo), "main_alias" to u?.alias)
}

fun Company.userJson(u: User, me: User?): Map<String, Any?> = linkedMapOf(
    "id" to u.id, "login" to u.login, "external_id" to u.id.toString(), "created_at" to u.createdAt, "is_active" to u.active,
    "web_url" to web("People/${u.alias}"), "url" to "${base}api/v3/users/by_id/${u.id}",
    "thumbnail_url" to photoUrl(u.photo), "thumbnail_x2_url" to photoUrl(u.photo), "photo_large_url" to photoUrl(u.photo),
    "full_name" to u.fullName, "full_name_short" to "${u.firstName} ${u.lastName.take(1)}.".trim(),
    "birth_date" to u.birthDate?.takeIf { it.isNotEmpty() }, "main_alias" to u.alias, "about_me" to u.about, "education" to u.education,
    "hobby" to u.hobby, "work_experience" to u.workExperience, "subdivision_title" to u.subdivision, "room_location" to u.roomLocation,
    "position" to u.position, "region" to u.region, "exp_points" to u.expPoints, "exp_level" to u.expPoints / 100 + 1,
    "contacts" to linkedMapOf("email" to u.login, "google_talk" to u.googleTalk, "icq" to u.icq, "phone_mobile" to u.phone,
        "phone_work" to u.phoneWork, "skype" to u.skype, "twitter" to u.twitter),
    "is_followed_by_current_user" to (me != null && u.id in me.follows),
    "allow_to_edit_fields" to if (me?.id == u.id) EDITABLE else emptyList(), "default_feed_type" to u.feedType,
    "can_upload_video" to true, "disallow_to_edit_fields" to emptyList<String>(),
    "badges" to u.badges.map { (id, n) -> linkedMapOf("id" to id, "count" to n, "icon" to badgeIcon(id)) },
    "url_photo_x2" to photoUrl(u.photo), "url_photo" to photoUrl(u.photo),
)

val EDITABLE = listOf("first_name", "last_name", "subdivision", "position", "date_Of_Birth", "phone_mobile", "phone_work", "skype",
    "google_Talk", "twitter", "VKUrl", "facebook_Url", "ICQ", "room_Location", "about_Me", "hobby", "education", "work_experience", "region")

fun Company.badgeIcon(id: Long) = "${base}api/v2/files/badge/$id"

fun Company.groupJson(g: Group, me: User) = linkedMapOf(
    "id" to g.id, "createdAt" to g.createdAt, "web_url" to web("Groups/${g.alias}"), "url" to "${base}api/v2/groups/by_id/${g.id}",
    "main_alias" to g.alias, "title" to g.title, "description" to g.description, "type" to g.type, "created_by_user_id" to g.owner,
    "photo_file_url" to photoUrl(g.photo), "photo_file_url_large" to photoUrl(g.photo), "photo_file_url_original" to photoUrl(g.photo),
    "stats" to mapOf("members" to g.members.size, "messages" to posts.count { it.group == g.id }.toLong()),
    "is_joined_by_current_user" to (me.id in g.members), "only_group_admin_can_create_posts" to g.adminsOnlyPost,
)

/** One attachment (AttachmentResponse): images carry "image", videos "video_preview" (its URL holds "ShowVideoPreview"). */
fun Db.attachment(co: Company, id: String): Map<String, Any?>? = files[id]?.let { f ->
    val url = co.fileUrl(f.id)
    val preview = "${co.base}api/v2/files/ShowVideoPreview/${f.id}"
    linkedMapOf("id" to f.id, "name" to f.name, "type" to f.ext, "url" to url, "size" to f.bytes.size.toLong(),
        "image" to if (f.isImage) mapOf("url_small" to url, "url_large" to url) else null,
        "video_preview" to if (f.isVideo) mapOf("url_small" to preview, "url_large" to preview) else null,
        "provider_type" to null, "auth_token" to null)
}

fun Db.files(co: Company, ids: List<String>) = ids.mapNotNull { attachment(co, it) }.let { mapOf("count" to it.size, "data" to it) }

fun Company.likes(ids: List<Long>) = mapOf("count" to ids.size.toLong(), "data" to ids.map { shortUser(it) })

fun Company.wikiItem(w: Wiki) = linkedMapOf("id" to w.id, "name" to w.name, "web_url" to web("Note/${w.id}"),
    "url" to "${base}api/v3/wiki/by_id/${w.id}", "body_short_text" to w.body.replace(Regex("<[^>]*>"), " ").trim().take(200))

fun Company.wikiShort(ids: List<Long>) = ids.mapNotNull { id -> wikis.firstOrNull { it.id == id } }.map { wikiItem(it) }
    .let { mapOf("count" to it.size, "data" to it) }

fun Call.commentJson(p: Post, c: Comment) = linkedMapOf(
    "id" to c.id, "created_at" to c.createdAt, "author" to co.shortUser(c.author), "body_html" to co.bodyHtml(c.text),
    "is_manual" to true, "is_helpful" to c.helpful, "is_editable" to (c.author == me.id),
    "attached_files" to db.files(co, c.files), "attached_wikies" to mapOf("count" to 0, "data" to emptyList<Any>()),
    "likes" to co.likes(c.likes),
)

/** A page of comments ending before [before] (newest last); "more" pages go further back. */
fun Call.comments(p: Post, last: Int, before: Long? = null): Map<String, Any?> {
    val older = p.comments.filter { before == null || it.id < before }
    val shown = older.takeLast(last)
    val remains = older.size - shown.size
    return linkedMapOf("count" to p.comments.size.toLong(), "data" to shown.map { commentJson(p, it) },
        "load_more_url" to if (remains > 0) "${co.base}api/v3/comments/more/${p.id}?before=${shown.firstOrNull()?.id ?: (older.last().id + 1)}" else null,
        "count_remains" to remains.toLong())
}

val TAG = Regex("#([\\p{L}\\p{N}_]+)")
val MENTION = Regex("@([\\p{L}\\p{N}_.\\-]+)")

fun Company.bodyHtml(text: String) = html(text)
    .replace(TAG) { "<a href=\"brivavia://label/${it.groupValues[1].lowercase()}\">${it.value}</a>" }
    .replace(MENTION) { m -> users.firstOrNull { it.alias == m.groupValues[1] }?.let { "<a href=\"${web("People/${it.alias}")}\">@${it.fullName}</a>" } ?: m.value }

fun topics(text: String) = TAG.findAll(text).map { it.groupValues[1] }.distinctBy { it.lowercase() }
    .map { mapOf("label" to it.lowercase(), "title" to it) }.toList()

fun Call.postJson(p: Post, lastComments: Int = 3, nested: Boolean = true): Map<String, Any?> {
    val ev = p.event?.let { id -> co.events.firstOrNull { it.id == id } }
    val shared = p.shared?.let { id -> co.posts.firstOrNull { it.id == id } }
    val t = topics(p.text)
    return linkedMapOf(
        "id" to p.id, "title" to p.title, "body_html" to co.bodyHtml(p.text), "attached_files" to db.files(co, p.files),
        "likes" to co.likes(p.likes), "created_at" to p.createdAt, "author" to co.shortUser(p.author), "view_count" to p.views.size,
        "shared_messages" to if (shared != null && nested) mapOf("count" to 1, "data" to listOf(postJson(shared, 0, false))) else mapOf("count" to 0, "data" to emptyList<Any>()),
        "comments" to comments(p, lastComments), "web_url" to co.web("UserItems/Details/${p.id}"),
        "url" to "${co.base}api/v3/messages/by_id/${p.id}", "message_type" to p.type, "is_manual" to true,
        "is_editable" to (p.author == me.id), "attached_wikies" to co.wikiShort(p.wikis),
        "group" to p.group?.let { id -> co.groups.firstOrNull { it.id == id } }?.let { mapOf("id" to it.id, "title" to it.title, "type" to it.type) },
        "attached_badge" to p.badge?.let { mapOf("id" to it, "assigned_to" to p.assignees.map { u -> co.shortUser(u) }, "url_image" to co.badgeIcon(it)) },
        "attached_link" to p.link?.let { mapOf("url" to it.url, "title" to it.title, "description" to it.description, "url_image" to it.image, "url_video" to null) },
        "poll_data" to p.poll?.let { poll -> mapOf("main_html" to html(poll.question), "allow_add_options" to poll.allowAdd,
            "options" to poll.options.map { mapOf("text" to it.text, "votes" to mapOf("count" to it.votes.size, "data" to it.votes)) }) },
        "topics" to mapOf("count" to t.size, "data" to t), "cc_users" to p.cc.map { co.shortUser(it) },
        "is_pinned" to p.pinned, "can_pin_unpin_post" to false,
        "event_data" to ev?.let { mapOf("title" to it.title, "location" to it.place, "datetime" to it.date, "duration_minutes" to it.durationMinutes) },
        "announcement_images" to p.image?.let { mapOf("small_image" to co.fileUrl(it), "large_image" to co.fileUrl(it)) },
        "idea_data" to null,
    )
}

fun Call.posts(all: List<Post>): Map<String, Any?> {
    val (items, more) = page(all.filter { co.canSee(it, me) }.sortedWith(compareByDescending<Post> { it.pinned }.thenByDescending { Db.time(it.createdAt) }.thenByDescending { it.id }))
    return ok("messages" to items.map { postJson(it) }, "load_more_url" to more)
}
