// Stand-in for paperdb's Book (io.paperdb.Book): a small replacement written from the app's calls.
// Each value is stored as JSON together with its class name (and its elements' for lists/sets), so it
// reads back as the type it was written with.
package io.paperdb

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.File
import java.lang.reflect.Method
import java.net.URLDecoder
import java.net.URLEncoder

class Book internal constructor(private val dir: File) {

    /**
     * Unlike paperdb, which serializes with Kryo, values are stored as Gson JSON tagged with their
     * class name, and a failed rename throws IllegalStateException instead of PaperDbException.
     */
    fun <T : Any> write(key: String, value: T): Book = apply {
        synchronized(LOCK) {
            dir.mkdirs()
            val tmp = File(dir, fileName(key) + ".tmp")
            tmp.writeText(encode(value).toString())
            if (!tmp.renameTo(file(key))) error("Can't write $key to $dir")
        }
    }

    /** The stored value, or null when [key] was never written. */
    fun <T> read(key: String): T = read(key, null as T)

    @Suppress("UNCHECKED_CAST")
    fun <T> read(key: String, defaultValue: T): T = synchronized(LOCK) {
        val f = file(key)
        if (!f.exists()) defaultValue else decode(JsonParser.parseString(f.readText())) as T
    }

    fun delete(key: String) {
        synchronized(LOCK) { file(key).delete() }
    }

    fun destroy() {
        synchronized(LOCK) { dir.deleteRecursively() }
    }

    val allKeys: List<String>
        get() = synchronized(LOCK) {
            dir.list()?.filter { it.endsWith(EXT) }?.map { URLDecoder.decode(it.removeSuffix(EXT), "UTF-8") } ?: emptyList()
        }

    private fun file(key: String) = File(dir, fileName(key) + EXT)

    companion object {
        private const val EXT = ".json"
        private val LOCK = Any()

        internal fun fileName(name: String): String = URLEncoder.encode(name, "UTF-8")

        private val gson: Gson = GsonBuilder().registerTypeAdapterFactory(ThreeTenFactory).create()

        private fun encode(value: Any?): JsonElement = JsonObject().apply {
            when (value) {
                null -> addProperty("c", "null")
                is Collection<*> -> {
                    addProperty("c", if (value is Set<*>) "set" else "list")
                    add("v", JsonArray().apply { value.forEach { add(encode(it)) } })
                }
                else -> {
                    addProperty("c", value.javaClass.name)
                    add("v", gson.toJsonTree(value))
                }
            }
        }

        // Any collection reads back as an ArrayList, or as a LinkedHashSet for a Set, whatever
        // class was written, whereas paperdb returns the class that was written.
        private fun decode(e: JsonElement): Any? {
            val o = e.asJsonObject
            return when (val c = o.get("c").asString) {
                "null" -> null
                "list" -> o.getAsJsonArray("v").mapTo(ArrayList()) { decode(it) }
                "set" -> o.getAsJsonArray("v").mapTo(LinkedHashSet()) { decode(it) }
                else -> gson.fromJson(o.get("v"), Class.forName(c))
            }
        }
    }

    /** threetenbp values go through their text form (toString / static parse). */
    private object ThreeTenFactory : TypeAdapterFactory {
        override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            val raw = type.rawType
            if (!raw.name.startsWith("org.threeten.bp.")) return null
            val parse: Method = try {
                raw.getMethod("parse", CharSequence::class.java)
            } catch (e: NoSuchMethodException) {
                return null
            }
            return object : TypeAdapter<T>() {
                override fun write(out: JsonWriter, value: T?) {
                    if (value == null) out.nullValue() else out.value(value.toString())
                }

                @Suppress("UNCHECKED_CAST")
                override fun read(reader: JsonReader): T? {
                    if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return null }
                    return parse.invoke(null, reader.nextString()) as T
                }
            }
        }
    }
}
