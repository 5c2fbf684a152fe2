package ru.brivavia.base.gson

import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import org.threeten.bp.OffsetDateTime
import ru.brivavia.utils.DateTimeParser

object ThreeTenGsonAdapter {

    /**
     * Stores OffsetDateTime as an ISO-8601 string; reading goes through [DateTimeParser], so the
     * result is in the device's offset.
     */
    fun registerOffsetDateTime(builder: GsonBuilder): GsonBuilder =
        builder.registerTypeAdapter(OffsetDateTime::class.java, OffsetDateTimeAdapter.nullSafe())

    private object OffsetDateTimeAdapter : TypeAdapter<OffsetDateTime>() {
        override fun write(out: JsonWriter, value: OffsetDateTime) {
            out.value(value.toString())
        }

        override fun read(reader: JsonReader): OffsetDateTime = DateTimeParser.parse(reader.nextString())
    }
}
