// Stand-in for the company's server: the state it keeps (companies with their users, groups, posts, events,
// documents, chats ...), loaded from the seed file and changed by the app's calls.
package stub.server

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicLong

class User(
    var id: Long = 0, var login: String = "", var password: String = "", var phone: String = "",
    var firstName: String = "", var lastName: String = "", var position: String = "", var subdivision: String = "",
    var birthDate: String? = null, var phoneWork: String = "", var skype: String = "", var icq: String = "",
    var googleTalk: String = "", var twitter: String = "", var vk: String = "", var facebook: String = "",
    var about: String = "", var hobby: String = "", var education: String = "", var workExperience: String = "",
    var region: String = "", var roomLocation: String = "", var photo: String? = null,
    var active: Boolean = true, var registered: Boolean = true, var createdAt: String = "-300d",
    var follows: MutableSet<Long> = linkedSetOf(), var feedType: String = "Recommended",
    var badges: MutableMap<Long, Int> = linkedMapOf(), var expPoints: Long = 0,
    var apps: MutableSet<String> = linkedSetOf(), var devices: MutableSet<String> = linkedSetOf(),
    var invited: Boolean = false, var rulesAccepted: Int = 1, var email: JsonObject? = null,
) {
    val fullName get() = "$firstName $lastName".trim()
    val alias get() = login.substringBefore('@').ifEmpty { "user$id" }
}

class Group(
    var id: Long = 0, var title: String = "", var description: String = "", var type: String = "Public",
    var owner: Long = 0, var createdAt: String = "-200d", var members: MutableSet<Long> = linkedSetOf(),
    var admins: MutableSet<Long> = linkedSetOf(), var invited: MutableSet<Long> = linkedSetOf(),
    var alias: String = "", var adminsOnlyPost: Boolean = false, var photo: String? = null,
)

class Comment(
    var id: Long = 0, var author: Long = 0, var text: String = "", var createdAt: String = "",
    var likes: MutableList<Long> = mutableListOf(), var files: MutableList<String> = mutableListOf(), var helpful: Boolean = false,
)

class PollOption(var text: String = "", var votes: MutableList<Long> = mutableListOf())
class Poll(var question: String = "", var options: MutableList<PollOption> = mutableListOf(), var allowAdd: Boolean = false)
class Link(var url: String = "", var title: String? = null, var description: String? = null, var image: String? = null)

class Post(
    var id: Long = 0, var author: Long = 0, var group: Long? = null, var type: String = "Text", var title: String? = null,
    var text: String = "", var createdAt: String = "", var likes: MutableList<Long> = mutableListOf(),
    var views: MutableSet<Long> = linkedSetOf(), var files: MutableList<String> = mutableListOf(),
    var wikis: MutableList<Long> = mutableListOf(), var shared: Long? = null, var badge: Long? = null,
    var assignees: MutableList<Long> = mutableListOf(), var poll: Poll? = null, var event: Long? = null,
    var image: String? = null, var cc: MutableList<Long> = mutableListOf(), var pinned: Boolean = false,
    var link: Link? = null, var comments: MutableList<Comment> = mutableListOf(),
)

class Event(
    var id: Long = 0, var owner: Long = 0, var title: String = "", var place: String = "", var date: String = "",
    var durationMinutes: Int = 60, var invited: MutableSet<Long> = linkedSetOf(), var attend: MutableMap<Long, Int> = linkedMapOf(),
)

class Badge(var id: Long = 0, var title: String = "", var description: String = "", var skills: String? = null,
            var color: String = "#F5A623", var monthly: Int = 3, var sent: MutableMap<Long, Int> = linkedMapOf())

class Folder(var id: Long = 0, var group: Long? = null, var parent: Long? = null, var title: String = "")
class Wiki(var id: Long = 0, var group: Long? = null, var folder: Long? = null, var name: String = "", var body: String = "")
class Resource(var id: Long = 0, var resourceId: Long? = null, var type: String = "URL", var title: String = "", var url: String = "")
class LinkCategory(var id: Long = 0, var title: String = "", var resources: MutableList<Resource> = mutableListOf())
class StickerSet(var id: Long = 0, var title: String = "", var stickers: MutableList<Long> = mutableListOf(), var color: String = "#4A90E2")

class Message(
    var id: Long = 0, var author: Long = 0, var text: String = "", var createdAt: String = "", var updatedAt: String? = null,
    var files: MutableList<String> = mutableListOf(), var sticker: Long? = null, var original: Long? = null,
    var kind: String = "MESSAGE", var targets: MutableList<Long> = mutableListOf(), var readBy: MutableSet<Long> = linkedSetOf(),
    var payload: String? = null,
)

class Chat(
    var id: Long = 0, var title: String? = null, var group: Boolean = false, var members: MutableList<Long> = mutableListOf(),
    var admins: MutableSet<Long> = linkedSetOf(), var former: MutableSet<Long> = linkedSetOf(), var hiddenFor: MutableSet<Long> = linkedSetOf(),
    var avatar: String? = null, var createdAt: String = "", var messages: MutableList<Message> = mutableListOf(),
)

class Note(var id: Long = 0, var user: Long = 0, var actor: Long = 0, var type: String = "", var text: String = "",
           var gotoId: Long? = null, var url: String? = null, var createdAt: String = "", var read: Boolean = false)

class Company(
    var id: Long = 0, var title: String = "", var host: String = "", var apiHost: String = "", var openRegistration: Boolean = false,
    var rulesTitle: String = "", var rulesText: String = "", var rulesVersion: Int = 1,
    var users: MutableList<User> = mutableListOf(), var groups: MutableList<Group> = mutableListOf(),
    var posts: MutableList<Post> = mutableListOf(), var events: MutableList<Event> = mutableListOf(),
    var badges: MutableList<Badge> = mutableListOf(), var folders: MutableList<Folder> = mutableListOf(),
    var wikis: MutableList<Wiki> = mutableListOf(), var links: MutableList<LinkCategory> = mutableListOf(),
    var stickerSets: MutableList<StickerSet> = mutableListOf(), var chats: MutableList<Chat> = mutableListOf(),
    var notes: MutableList<Note> = mutableListOf(),
) {
    val base get() = "https://$host/net_home/"
    val api get() = "https://$apiHost/"
    fun user(id: Long) = users.firstOrNull { it.id == id } ?: throw Fail("user_not_found", "Пользователь не найден")
    fun group(id: Long) = groups.firstOrNull { it.id == id } ?: throw Fail("group_not_found", "Группа не найдена")
    fun post(id: Long) = posts.firstOrNull { it.id == id } ?: throw Fail("message_not_found", "Публикация не найдена")
    fun chat(id: Long) = chats.firstOrNull { it.id == id } ?: throw Fail("chain_not_found", "Чат не найден")
    fun byPhone(phone: String) = users.firstOrNull { it.phone.isNotEmpty() && it.phone == phone }
}

class StoredFile(var id: String = "", var name: String = "", var type: String = "", var text: String? = null,
                 var bytes: ByteArray = ByteArray(0), var group: Long? = null, var folder: Long? = null,
                 var createdAt: String = "", var owner: Long = 0, var color: String? = null) {
    val ext get() = name.substringAfterLast('.', "").lowercase()
    val isImage get() = type.startsWith("image/") || ext in setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
    val isVideo get() = type.startsWith("video/") || ext in setOf("mp4", "mov", "3gp", "avi", "mkv", "webm", "m4v")
}

class Session(val co: Company?, val userId: Long?)
class Sms(val id: String, val phone: String, val code: String, val co: Company?, val userId: Long?, var tries: Int = 0)

class Seed(var companies: MutableList<Company> = mutableListOf(), var files: MutableList<StoredFile> = mutableListOf())

/** The whole state: every company, the uploaded files and the sessions. All access goes through one lock (the Db). */
class Db(seedJson: String) {
    val companies: List<Company>
    val files = LinkedHashMap<String, StoredFile>()
    val tokens = HashMap<String, Session>()
    val sms = HashMap<String, Sms>()
    val homeCodes = HashMap<String, Pair<Company, Long>>()
    val pending = HashMap<String, MutableSet<String>>()
    val lastCodes = HashMap<String, String>()
    val mails = HashMap<String, String>()
    val feedback = ArrayList<String>()
    val logs = ArrayList<String>()
    var say: (String) -> Unit = { println(it) }
    private val ids = AtomicLong(1000)

    init {
        val seed = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
            .fromJson(seedJson, Seed::class.java)
        companies = seed.companies
        seed.files.forEach { f ->
            f.text?.let { f.bytes = it.toByteArray() }
            f.color?.let { f.bytes = png(it, 3); f.type = "image/png" }
            f.createdAt = date(f.createdAt); files[f.id] = f
        }
        companies.forEach { co ->
            co.users.forEach { it.createdAt = date(it.createdAt) }
            co.groups.forEach { g -> g.createdAt = date(g.createdAt); g.members.add(g.owner); g.admins.add(g.owner); if (g.alias.isEmpty()) g.alias = "group${g.id}" }
            co.posts.forEach { p -> p.createdAt = date(p.createdAt); p.comments.forEach { it.createdAt = date(it.createdAt) } }
            co.events.forEach { it.date = date(it.date); it.attend.putIfAbsent(it.owner, 0) }
            co.chats.forEach { ch -> ch.createdAt = date(ch.createdAt); ch.messages.forEach { it.createdAt = date(it.createdAt) } }
            co.notes.forEach { it.createdAt = date(it.createdAt) }
        }
    }

    fun id() = ids.incrementAndGet()
    fun token(co: Company?, userId: Long?) = secret(16).also { tokens[it] = Session(co, userId) }
    fun company(host: String) = companies.firstOrNull { it.host == host || it.apiHost == host }

    companion object {
        private val rnd = SecureRandom()
        private val fmt = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val zone: ZoneOffset = ZoneOffset.ofHours(3)
        fun secret(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        fun digits(n: Int) = (1..n).joinToString("") { rnd.nextInt(10).toString() }
        fun now(): String = OffsetDateTime.now(zone).truncatedTo(ChronoUnit.SECONDS).format(fmt)
        /** Seed dates: ISO with offset, or relative to today: "-2d", "+3d10:30", "-5h"; empty means now. */
        fun date(s: String): String {
            val m = Regex("([+-]\\d+)([dhm])(\\d{1,2}:\\d{2})?").matchEntire(s.trim()) ?: return s.ifEmpty { now() }
            val n = m.groupValues[1].toLong()
            val t = OffsetDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES)
            return when (m.groupValues[2]) {
                "h" -> t.plusHours(n)
                "m" -> t.plusMinutes(n)
                else -> m.groupValues[3].takeIf { it.isNotEmpty() }?.let { LocalDate.now(zone).plusDays(n).atTime(LocalTime.parse(it.padStart(5, '0'))).atOffset(zone) } ?: t.plusDays(n)
            }.format(fmt)
        }
        fun time(s: String): OffsetDateTime = OffsetDateTime.parse(s)
    }
}
