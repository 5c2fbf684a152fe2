// Stand-in for the company's server: request parsing, routing and JSON answers shared by every handler.
package stub.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.URLDecoder

val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** A refusal the app reads as a ServerError: status "error", the code in "error", the text in "error_messages". */
class Fail(val error: String, val text: String, val http: Int = 200) : Exception(text)

class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

/** One request as the handlers see it. [route] is the path after "/api/" (or the whole path for other URLs). */
class Call(val req: RecordedRequest, val db: Db) {
    val method: String = req.method ?: "GET"
    /** The URL as the app asked for it: MockWebServer names its own address, the Host header names the app's host. */
    val url: HttpUrl = req.requestUrl!!.let { u ->
        val h = req.getHeader("Host") ?: return@let u
        u.newBuilder().host(h.substringBeforeLast(':').trim('[', ']')).port(h.substringAfterLast(':', "").toIntOrNull() ?: 443).build()
    }
    val host: String = url.host
    val route: String = url.encodedPath.let { p ->
        val i = p.indexOf("/api/")
        (if (i >= 0) p.substring(i + 5) else p.removePrefix("/net_home")).trim('/').split('/').joinToString("/") { dec(it) }
    }
    val isApi = url.encodedPath.contains("/api/")
    val vars = HashMap<String, String>()
    val body: ByteArray = req.body.readByteArray()
    private val type = req.getHeader("Content-Type") ?: ""
    private val form: Map<String, List<String>> =
        if (type.startsWith("application/x-www-form-urlencoded")) parseQuery(String(body)) else emptyMap()
    val json: JsonObject? = if (type.contains("json") && body.isNotEmpty())
        runCatching { JsonParser.parseString(String(body)).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull() else null
    val parts: List<Part> by lazy { readParts() }
    val token: String? = req.getHeader("Authorization")?.removePrefix("OAuth")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
    val session: Session? get() = token?.let { db.tokens[it] }
    val co: Company get() = session?.co ?: throw Fail("invalid_token", "Требуется вход", 401)
    /** The signed-in user; one who has not accepted the company's current usage rules gets 403 outside the rules calls. */
    val me: User get() = co.user(session?.userId ?: throw Fail("invalid_token", "Требуется вход", 401)).also { u ->
        if (u.rulesAccepted < co.rulesVersion && RULES_FREE.none { route.startsWith(it) })
            throw Fail("usage_rules_not_accepted", "Примите обновлённые правила использования", 403)
    }
    /** Scheme and host that later URLs handed to the app are built on. */
    val origin get() = "https://$host"

    /** Values of a parameter from the query, the form, the JSON body or a path variable; snake_case and camelCase names both match. */
    fun values(vararg names: String): List<String> {
        for (n in names.flatMap { listOf(it, camel(it)) }.distinct()) {
            vars[n]?.let { return listOf(it) }
            url.queryParameterValues(n).filterNotNull().let { if (it.isNotEmpty()) return it }
            form[n]?.let { return it }
            json?.get(n)?.let { e -> return flat(e) }
        }
        return emptyList()
    }
    fun p(vararg names: String): String? = values(*names).firstOrNull()
    fun str(vararg names: String): String = p(*names) ?: throw Fail("bad_request", "Не указан параметр ${names[0]}")
    fun long(vararg names: String): Long = p(*names)?.trim()?.toLongOrNull() ?: throw Fail("bad_request", "Не указан параметр ${names[0]}")
    fun longOrNull(vararg names: String): Long? = p(*names)?.trim()?.toLongOrNull()
    /** A list given as repeated keys, a JSON array or one comma-separated value. */
    fun list(vararg names: String): List<String> =
        values(*names).flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() && it != "null" }
    fun longs(vararg names: String) = list(*names).mapNotNull { it.toLongOrNull() }

    private fun flat(e: JsonElement): List<String> = when {
        e.isJsonNull -> emptyList()
        e.isJsonArray -> e.asJsonArray.flatMap { flat(it) }
        e.isJsonPrimitive -> listOf(e.asString)
        else -> listOf(e.toString())
    }

    private fun readParts(): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1) ?: return emptyList()
        val out = ArrayList<Part>()
        MultipartReader(Buffer().write(body), boundary).use { r ->
            while (true) {
                val part = r.nextPart() ?: break
                val cd = part.headers["Content-Disposition"] ?: ""
                fun attr(a: String) = Regex("$a=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                out += Part(attr("name") ?: "", attr("filename"), part.headers["Content-Type"], part.body.readByteArray())
            }
        }
        return out
    }

    companion object {
        val RULES_FREE = listOf("v3/users/by_id", "v3/users/get_usage_rules", "v3/users/accept_usage_rules", "v2/notifications/unregister_android_device")
        fun dec(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
        fun camel(s: String) = Regex("_([a-z])").replace(s) { it.groupValues[1].uppercase() }
        fun parseQuery(q: String): Map<String, List<String>> = q.split('&').filter { it.isNotEmpty() }.map {
            val i = it.indexOf('=')
            if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }.groupBy({ it.first }, { it.second })
    }
}

/** Routes on method and path pattern; "{name}" segments fill Call.vars. */
class Router {
    private class Route(val methods: List<String>, val segs: List<String>, val h: Call.() -> Any?)
    private val routes = ArrayList<Route>()

    fun on(spec: String, h: Call.() -> Any?) {
        val (m, path) = spec.split(' ', limit = 2)
        routes += Route(m.split('|'), path.trim('/').split('/'), h)
    }

    fun dispatch(c: Call): MockResponse {
        val segs = c.route.split('/')
        for (r in routes) {
            if (r.segs.size != segs.size || (c.method !in r.methods && "*" !in r.methods)) continue
            if (r.segs.indices.all { r.segs[it].startsWith("{") || r.segs[it].equals(segs[it], true) }) {
                r.segs.forEachIndexed { i, s -> if (s.startsWith("{")) c.vars[s.trim('{', '}')] = segs[i] }
                return try { answer(r.h(c)) } catch (f: Fail) { error(f) }
            }
        }
        return error(Fail("not_found", "Адрес ${c.method} ${c.url.encodedPath} не найден", 404))
    }

    companion object {
        fun answer(v: Any?): MockResponse = when (v) {
            is MockResponse -> v
            is Map<*, *> -> json(if ("status" in v) v else mapOf("status" to "ok") + (v as Map<String, Any?>))
            null -> json(mapOf("status" to "ok"))
            else -> json(v)
        }
        fun json(v: Any?, code: Int = 200) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(v))
        fun error(f: Fail) = json(mapOf("status" to "error", "error" to f.error, "error_subtype" to null,
            "error_messages" to mapOf(f.error to f.text)), f.http)
        fun bytes(b: ByteArray, type: String, name: String? = null) = MockResponse().setHeader("Content-Type", type)
            .apply { if (name != null) setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + HttpUrl.Builder().scheme("http").host("x").addPathSegment(name).build().encodedPath.drop(1)) }
            .setBody(Buffer().write(b))
        fun html(s: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(s)
    }
}

fun ok(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf("status" to "ok", *pairs)

/** Cuts one page out of [all]; the next page's address repeats the request with a larger offset. */
fun <T> Call.page(all: List<T>, key: String = "load_more_url", size: Int = 10): Pair<List<T>, String?> {
    val p = p("page")?.toIntOrNull()
    val from = p("offset")?.toIntOrNull() ?: if (p != null && p > 1) (p - 1) * size else 0
    val items = all.drop(from).take(size)
    val more = if (from + size < all.size) url.newBuilder().removeAllQueryParameters("page").removeAllQueryParameters("offset")
        .addQueryParameter("offset", (from + size).toString()).build().toString() else null
    return items to more
}

fun html(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>")
